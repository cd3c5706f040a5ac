/*
 * Builds list rows for one message's attachments, each showing the sender's round avatar and name,
 * the attachment name and readable size, and whether a local copy exists. The constructor prepares
 * the image loader and avatar options once. getView recycles rows through a ViewHolder kept in the
 * view tag and recomputes the cache path on every bind, so a notifyDataSetChanged after a download
 * refreshes the status text. The path is built from the current user's cache directory, the
 * attachment code and the file name.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

public class RenxinAttachAdapter extends BaseAdapter {
    /**
     * Assigned from the constructor argument without copying, so changes the caller makes to that
     * list appear after notifyDataSetChanged.
     */
    private List<Info> attachs;

    private Context context;
    private MeansApplication app;
    private int senderId;
    private String senderName;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;

    public RenxinAttachAdapter(Context _context, List<Info> _attachs, int _senderId, String _senderName) {
        context = _context;
        attachs = _attachs;
        senderId = _senderId;
        senderName = _senderName;

        app = Utility.GetApplication(context);

        // Options shared by every row's avatar: the circle displayer draws it round and the scale
        // type sizes it to the target ImageView.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(false)// 设置下载的图片是否缓存在SD卡中
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return attachs.size();
    }

    @Override
    public Object getItem(int position) {
        return attachs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Info attach = attachs.get(position);
        RenxinAttachAdapter.ViewHolder holder = null;
        // Child views are looked up only when a row is first inflated; a recycled row gets its
        // holder back from the tag and skips the findViewById calls.
        if (convertView == null) {
            holder = new RenxinAttachAdapter.ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_taskattachment, null);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
            holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
            holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.text_status);

            convertView.setTag(holder);
        } else {
            holder = (RenxinAttachAdapter.ViewHolder) convertView.getTag();
        }

        // Every row shows the same sender, because the adapter gets a single sender id and name
        // for the whole list.
        holder.txtTitle.setText(senderName);
        imageLoader.displayImage(UserHelper.getUserHeadPath(senderId, Utility.GetApplication(context)), holder.imgIcon, defaultDisplayImageOptions);
        holder.txtContent.setText(attach.getName());
        // The layout's time view is reused to show the size from attach.getSize(), formatted by
        // FileHelper.
        holder.txtTime.setText(FileHelper.getReadableFileSize(attach.getSize()));

        String fileName = attach.getName();
        // JPG and PNG attachments are looked for under their base name with a ".timg" extension;
        // the test lowercases the name, so "photo.JPG" is matched too.
        if (attach.getName().toLowerCase().endsWith(".jpg") || attach.getName().toLowerCase().endsWith(".png")) {
            fileName = FileHelper.getFileNameNoEx(attach.getName()) + ".timg";
        }
        // The default folder is "taskmsg/file/<code>/"; the type label of the possibly renamed
        // fileName switches it to "image" or "video".
        String filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/file/" + attach.getCode() + "/" + fileName;
        if (Utility.getFileType(fileName).equals("图片")) {
            filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/image/" + attach.getCode() + "/" + fileName;
        } else if (Utility.getFileType(fileName).equals("视频")) {
            filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/video/" + attach.getCode() + "/" + fileName;
        }
        final File file = new File(filePath);
        // Any file at the exact path counts as downloaded; the check runs on each bind rather than
        // being stored.
        if (file.exists()) {
            holder.txtStatus.setText("已下载");
            holder.txtStatus.setTextColor(Color.parseColor("#949494"));
        } else {
            holder.txtStatus.setText("未下载");
            holder.txtStatus.setTextColor(Color.parseColor("#D32F2F"));
        }

        return convertView;
    }

    /**
     * Holds the five child views of one row so getView can rebind without lookups.
     */
    public static class ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtContent;
        TextView txtTime;
        TextView txtStatus;
    }
}
