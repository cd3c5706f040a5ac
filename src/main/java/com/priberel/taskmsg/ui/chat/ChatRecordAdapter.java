package com.priberel.taskmsg.ui.chat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

/**
 * 聊天记录列表：发送人、时间和内容；语音可播放；搜索结果中点击一条定位到它所在的完整记录页（play_status==8 高亮）
 */
public class ChatRecordAdapter extends BaseAdapter {

    private ChatRecordActivity activity;
    private List<Msg> elements;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions headOptions;
    private DisplayImageOptions imageOptions;
    private boolean isInsertEar = false;
    private boolean isBloothEar = false;
    private String playingId;// 正在播放的语音消息

    public ChatRecordAdapter(ChatRecordActivity activity, List<Msg> elements) {
        this.activity = activity;
        this.elements = elements;
        this.inflater = LayoutInflater.from(activity);
        imageLoader = BitmapHelper.getImageLoader(activity, BitmapHelper.ImageLoaderType_chat);
        headOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    public void setInsertEar(boolean insertEar) {
        this.isInsertEar = insertEar;
    }

    public void setBloothEar(boolean bloothEar) {
        this.isBloothEar = bloothEar;
    }

    public void stopAudio() {
        if (playingId != null) {
            MediaHelper.StopVoicePlay(activity);
            playingId = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_record_item, parent, false);
            holder = new ViewHolder();
            holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
            holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.ll_voice = (LinearLayout) convertView.findViewById(R.id.ll_voice);
            holder.iv_voice = (ImageView) convertView.findViewById(R.id.iv_voice);
            holder.tv_voice = (TextView) convertView.findViewById(R.id.tv_voice);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Msg msg = elements.get(position);
        try {
            holder.ll_item.setBackgroundColor(msg.getPlay_status() != null && msg.getPlay_status() == 8
                    ? Color.parseColor("#fff3cd") : Color.TRANSPARENT);
            String headPath = UserHelper.getUserHead(activity, msg.getSender_id(), msg.getSender_head_id(), msg.getSender_sex());
            imageLoader.displayImage(headPath, holder.iv_head, headOptions);
            holder.tv_name.setText(msg.getSender_name());
            holder.tv_time.setText(msg.getMsg_time() == null ? "" : DateHelper.HumanDate(msg.getMsg_time(), true));
            bindContent(holder, msg);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.isSearch()) {
                    activity.findNearMsg(msg);// 在搜索结果中点击：定位到完整记录
                } else if ("voice".equals(msg.getContent_type())) {
                    playOrStop(msg);
                } else if ("image".equals(msg.getContent_type()) && exists(msg.getFile_path())) {
                    ApplicationHelper.openImage(activity, msg.getFile_path());
                }
            }
        });
        return convertView;
    }

    private void bindContent(ViewHolder holder, Msg msg) {
        holder.tv_content.setVisibility(View.VISIBLE);
        holder.iv_image.setVisibility(View.GONE);
        holder.ll_voice.setVisibility(View.GONE);
        String type = msg.getContent_type();
        String content = msg.getContent() == null ? "" : msg.getContent();
        if ("image".equals(type)) {
            holder.tv_content.setVisibility(View.GONE);
            holder.iv_image.setVisibility(View.VISIBLE);
            String path = exists(msg.getThumbnail_path()) ? msg.getThumbnail_path() : msg.getFile_path();
            imageLoader.displayImage(exists(path) ? Uri.fromFile(new File(path)).toString() : null, holder.iv_image, imageOptions);
        } else if ("voice".equals(type)) {
            holder.tv_content.setVisibility(View.GONE);
            holder.ll_voice.setVisibility(View.VISIBLE);
            holder.tv_voice.setText((msg.getSeconds() == null ? 0 : msg.getSeconds()) + "''");
            holder.iv_voice.setImageResource(msg.getId().equals(playingId) ? R.drawable.voice_playing : R.drawable.voice_play);
        } else if ("file".equals(type) || "video".equals(type)) {
            holder.tv_content.setText(("video".equals(type) ? "[视频] " : "[文件] ") + content
                    + (msg.getFile_size() == null ? "" : " (" + FileHelper.getReadableFileSize(msg.getFile_size()) + ")"));
        } else if ("location".equals(type)) {
            holder.tv_content.setText("[位置] " + (TextUtils.isEmpty(msg.getLocation_addr()) ? content : msg.getLocation_addr()));
        } else if ("taskmsg".equals(type)) {
            holder.tv_content.setText("[任讯] " + content.substring(content.indexOf(",") + 1));
        } else {
            holder.tv_content.setText(content);
            if (content.contains("[") && content.contains("]")) {
                SpannableStringBuilder builder = new SpannableStringBuilder(content);
                EmoticonsRexgexUtils.setTextFace(activity, holder.tv_content, content, builder, -2, -2);
                holder.tv_content.setText(builder);
            }
        }
    }

    private boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    private void playOrStop(Msg msg) {
        if (msg.getId().equals(playingId)) {
            stopAudio();
            return;
        }
        if (!exists(msg.getFile_path())) {
            ApplicationHelper.Alert(activity, "播放失败,语音文件不存在");
            return;
        }
        if (playingId != null) MediaHelper.StopVoicePlay(activity);
        int mode = isBloothEar ? 2 : (isInsertEar ? 1 : 0);
        playingId = msg.getId();
        MediaHelper.PlayVoiceFile(msg.getFile_path(), mode, activity, new VoicePlayListener() {
            @Override
            public void onFinish(String path) {
                playingId = null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
        notifyDataSetChanged();
    }

    static class ViewHolder {
        LinearLayout ll_item, ll_voice;
        ImageView iv_head, iv_image, iv_voice;
        TextView tv_name, tv_time, tv_content, tv_voice;
    }
}
