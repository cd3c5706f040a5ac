package com.priberel.taskmsg.ui.workcircle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作圈附件列表
 */
public class WorkcircleAttachmentAdapter extends BaseAdapter {
    private Context context;
    private List<WorkcircleAttachs> attachs = new ArrayList<WorkcircleAttachs>();

    public WorkcircleAttachmentAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<WorkcircleAttachs> attachs) {
        this.attachs = attachs;
    }

    @Override
    public int getCount() {
        return attachs.size();
    }

    @Override
    public WorkcircleAttachs getItem(int position) {
        return attachs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.workcircle_attach_item, parent, false);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_size = (TextView) view.findViewById(R.id.tv_size);
            holder.tv_info = (TextView) view.findViewById(R.id.tv_info);
            holder.tv_status = (TextView) view.findViewById(R.id.tv_status);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        WorkcircleAttachs attach = attachs.get(position);
        holder.tv_name.setText(attach.getName());
        holder.icon.setImageResource(Utility.showFileIcon(attach.getName()));
        holder.tv_size.setText(FileHelper.getReadableFileSize(attach.getSize()));
        String info = attach.getUploader_name() == null ? "" : attach.getUploader_name() + "  ";
        holder.tv_info.setText(info + DateHelper.HumanDate(attach.getUpload_time(), false));
        // 已下载到本地的附件（图片以 .timg 保存）
        String name = attach.getName();
        if (name != null && name.endsWith(".jpg")) {
            name = FileHelper.getFileNameNoEx(name) + ".timg";
        }
        MeansApplication app = Utility.GetApplication(context);
        File file = new File(app.getCurrentUser(false).getCacheDir() + "attach/" + attach.getCode() + "/" + name);
        holder.tv_status.setText(file.exists() ? "已下载" : "");
        return view;
    }

    class ViewHolder {
        ImageView icon;
        TextView tv_name, tv_size, tv_info, tv_status;
    }
}
