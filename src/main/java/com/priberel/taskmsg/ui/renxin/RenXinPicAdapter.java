package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.List;

/*
 * 图片九宫格: 本地图片路径或服务器文件编码,最后一格为添加按钮
 */
public class RenXinPicAdapter extends BaseAdapter {
    private Context context;
    private List<String> pics;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;

    public RenXinPicAdapter(Context context, List<String> pics) {
        this.context = context;
        this.pics = pics;
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                .build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_gallery);
    }

    @Override
    public int getCount() {
        return pics.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < pics.size() ? pics.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_published_grida, parent, false);
            image = (ImageView) convertView.findViewById(R.id.item_grida_image);
            convertView.setTag(image);
        } else {
            image = (ImageView) convertView.getTag();
        }
        image.setVisibility(View.VISIBLE);
        if (position == pics.size()) {
            // 最后一格显示添加图片按钮,满9张时隐藏
            imageLoader.displayImage("drawable://" + R.drawable.icon_addpic, image, defaultDisplayImageOptions);
            if (position == 9)
                image.setVisibility(View.GONE);
        } else {
            String pic = pics.get(position);
            if (pic.contains("/") || pic.contains(".")) {
                imageLoader.displayImage("file://" + pic, image, defaultDisplayImageOptions);
            } else {
                MeansApplication app = Utility.GetApplication(context);
                imageLoader.displayImage(app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + pic
                        + "&sessionId=" + app.getSessionId(), image, defaultDisplayImageOptions);
            }
        }
        return convertView;
    }
}
