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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.ShareUtil;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天消息列表：收到的消息在左、发出的在右，通知居中；文字、图片、语音、文件、视频、位置、通话、任讯，
 * 显示传输进度、失败重发和已读状态，长按弹出操作菜单
 */
public class ChattingListAdapter extends BaseAdapter {

    private static final int TYPE_IN = 0;
    private static final int TYPE_OUT = 1;
    private static final int TYPE_NOTICE = 2;
    private static final long REVOKE_TIME = 2 * 60 * 1000;// 撤回时限
    private static final long TIME_GAP = 5 * 60 * 1000;// 超过5分钟显示时间

    private ChatActivity activity;
    private List<Msg> elements;
    private LayoutInflater inflater;
    private MeansApplication app;
    private ImageLoader imageLoader;
    private DisplayImageOptions headOptions;
    private DisplayImageOptions imageOptions;

    public ChattingListAdapter(ChatActivity activity, List<Msg> elements) {
        this.activity = activity;
        this.elements = elements;
        this.inflater = LayoutInflater.from(activity);
        this.app = Utility.GetApplication(activity);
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
                .showImageOnLoading(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    public void addData(Msg msg, boolean notify, boolean fromHead) {
        if (fromHead) {
            elements.add(0, msg);
        } else {
            elements.add(msg);
        }
        if (notify) notifyDataSetChanged();
    }

    /** 发出超过2分钟，不能撤回 */
    public boolean isOvertime(Msg msg) {
        Date time = msg.getMsg_time() != null ? msg.getMsg_time() : msg.getCreate_time();
        if (time == null) return true;
        Date now = ServerHelper.GetServerTime(app);
        if (now == null) now = new Date();
        return now.getTime() - time.getTime() > REVOKE_TIME;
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
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Msg msg = elements.get(position);
        String type = msg.getContent_type();
        if ("notice".equals(type) || "draft".equals(type)) return TYPE_NOTICE;
        return "out".equals(msg.getDirectiond()) ? TYPE_OUT : TYPE_IN;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewHolder holder;
        if (convertView == null) {
            int layout = viewType == TYPE_NOTICE ? R.layout.chat_item_notice
                    : viewType == TYPE_OUT ? R.layout.chat_item_right : R.layout.chat_item_left;
            convertView = inflater.inflate(layout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Msg msg = elements.get(position);
        try {
            // 时间
            Date time = msg.getMsg_time();
            Date prev = position > 0 ? elements.get(position - 1).getMsg_time() : null;
            boolean showTime = time != null && (prev == null || time.getTime() - prev.getTime() > TIME_GAP);
            holder.tv_time.setVisibility(showTime ? View.VISIBLE : View.GONE);
            if (showTime) holder.tv_time.setText(DateHelper.HumanDate(time, true));

            if (viewType == TYPE_NOTICE) {
                boolean draft = "draft".equals(msg.getContent_type());
                holder.tv_notice.setVisibility(draft ? View.GONE : View.VISIBLE);
                if (draft) holder.tv_time.setVisibility(View.GONE);
                holder.tv_notice.setText(msg.getContent());
                return convertView;
            }
            bindHead(holder, msg, viewType);
            bindContent(holder, msg, position);
            bindStatus(holder, msg, position, viewType);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        return convertView;
    }

    private void bindHead(ViewHolder holder, final Msg msg, int viewType) {
        final Integer userId = viewType == TYPE_OUT ? app.getCurrentUser(false).getUser_id() : msg.getSender_id();
        String headPath = UserHelper.getUserHead(activity, userId, msg.getSender_head_id(), msg.getSender_sex());
        imageLoader.displayImage(headPath, holder.iv_head, headOptions);
        boolean isGroup = !TextUtils.isEmpty(activity.groupType);
        holder.tv_name.setVisibility(isGroup && viewType == TYPE_IN ? View.VISIBLE : View.GONE);
        holder.tv_name.setText(msg.getSender_name());
        holder.iv_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId != null) ApplicationHelper.viewUser(activity, userId);
            }
        });
        holder.iv_head.setOnLongClickListener(isGroup && viewType == TYPE_IN ? new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.at(msg.getSender_id());// 长按头像@此人
                return true;
            }
        } : null);
    }

    private void bindContent(final ViewHolder holder, final Msg msg, final int position) {
        holder.tv_text.setVisibility(View.GONE);
        holder.iv_image.setVisibility(View.GONE);
        holder.ll_voice.setVisibility(View.GONE);
        holder.ll_file.setVisibility(View.GONE);
        holder.iv_unread.setVisibility(View.GONE);
        String type = msg.getContent_type();
        String content = msg.getContent() == null ? "" : msg.getContent();
        View.OnClickListener click = null;

        if ("image".equals(type) || "video".equals(type)) {
            holder.iv_image.setVisibility(View.VISIBLE);
            String path = !TextUtils.isEmpty(msg.getThumbnail_path()) && new File(msg.getThumbnail_path()).exists()
                    ? msg.getThumbnail_path() : msg.getFile_path();
            if ("image".equals(type) && !TextUtils.isEmpty(path) && new File(path).exists()) {
                imageLoader.displayImage(Uri.fromFile(new File(path)).toString(), holder.iv_image, imageOptions);
            } else {
                imageLoader.cancelDisplayTask(holder.iv_image);
                holder.iv_image.setImageResource("video".equals(type) ? R.drawable.icon_video_msg : R.drawable.default_image);
            }
            click = "image".equals(type) ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onImageClick(position);
                }
            } : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onMsgClick(msg);
                }
            };
        } else if ("voice".equals(type)) {
            holder.ll_voice.setVisibility(View.VISIBLE);
            int seconds = msg.getSeconds() == null ? 0 : msg.getSeconds();
            holder.tv_voice.setText(seconds + "''");
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.ll_voice.getLayoutParams();
            lp.width = DensityHelper.dip2px(activity, Math.min(70 + seconds * 3, 200));
            holder.ll_voice.setLayoutParams(lp);
            holder.iv_voice.setImageResource(msg.getPlay_status() != null && msg.getPlay_status() == 1
                    ? R.drawable.voice_playing : R.drawable.voice_play);
            if ("in".equals(msg.getDirectiond()) && msg.getPlay_status() != null && msg.getPlay_status() == 0)
                holder.iv_unread.setVisibility(View.VISIBLE);
            click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onMsgClick(msg);
                }
            };
        } else if ("file".equals(type)) {
            holder.ll_file.setVisibility(View.VISIBLE);
            holder.iv_file.setImageResource(Utility.showFileIcon(content));
            holder.tv_file_name.setText(content);
            holder.tv_file_size.setText(msg.getFile_size() == null ? "" : FileHelper.getReadableFileSize(msg.getFile_size()));
            click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onMsgClick(msg);
                }
            };
        } else if ("location".equals(type)) {
            holder.tv_text.setVisibility(View.VISIBLE);
            holder.tv_text.setText("[位置] " + (TextUtils.isEmpty(msg.getLocation_addr()) ? content : msg.getLocation_addr()));
            click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onMsgClick(msg);
                }
            };
        } else if ("call".equals(type)) {
            holder.tv_text.setVisibility(View.VISIBLE);
            holder.tv_text.setText(content);
            final String callType = content.contains("视频") ? "视频" : "语音";
            click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onConverse(callType, position);
                }
            };
        } else if ("taskmsg".equals(type)) {
            holder.tv_text.setVisibility(View.VISIBLE);
            int dex = content.indexOf(",");
            final int msgId = dex > 0 ? Integer.parseInt(content.substring(0, dex)) : 0;
            final String title = content.substring(dex + 1);
            holder.tv_text.setText("[任讯] " + title);
            click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onTaskMsgDetail(msgId, title);
                }
            };
        } else {// text
            holder.tv_text.setVisibility(View.VISIBLE);
            holder.tv_text.setText(content);
            if (content.contains("[") && content.contains("]")) {
                SpannableStringBuilder builder = new SpannableStringBuilder(content);
                EmoticonsRexgexUtils.setTextFace(activity, holder.tv_text, content, builder, -2, -2);
                holder.tv_text.setText(builder);
            }
        }
        holder.ll_bubble.setOnClickListener(click);
        holder.ll_bubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu(msg, position);
                return true;
            }
        });
    }

    private void bindStatus(ViewHolder holder, final Msg msg, final int position, int viewType) {
        int ts = msg.getTransfer_status() == null ? MessageHelper.Transfer_status_success : msg.getTransfer_status();
        boolean isFile = "im_file".equals(msg.getType());
        // 进度
        if (isFile && ts == MessageHelper.Transfer_status_working) {
            holder.pb_transferred.setVisibility(View.VISIBLE);
            long size = msg.getFile_size() == null ? 0 : msg.getFile_size();
            long done = msg.getFile_transferred_size() == null ? 0 : msg.getFile_transferred_size();
            holder.pb_transferred.setIndeterminate(size <= 0);
            if (size > 0) holder.pb_transferred.setProgress((int) (done * 100 / size));
        } else if (!isFile && ts == MessageHelper.Transfer_status_working && viewType == TYPE_OUT) {
            holder.pb_transferred.setVisibility(View.VISIBLE);
            holder.pb_transferred.setIndeterminate(true);
        } else {
            holder.pb_transferred.setVisibility(View.GONE);
        }
        // 失败：发出的重发，收到的重新下载
        boolean fail = ts == MessageHelper.Transfer_status_fail;
        holder.iv_fail.setVisibility(fail ? View.VISIBLE : View.GONE);
        holder.iv_fail.setOnClickListener(!fail ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("out".equals(msg.getDirectiond())) {
                    activity.reSendMsg(msg);
                } else {
                    activity.downloadMsgFile(msg);
                }
            }
        });
        // 已读状态
        holder.tv_read.setVisibility(View.GONE);
        holder.tv_read.setOnClickListener(null);
        if (viewType == TYPE_OUT && ts == MessageHelper.Transfer_status_success && msg.getServer_id() != null
                && !"call".equals(msg.getContent_type()) && !"taskmsg".equals(msg.getContent_type())
                && !activity.isCloseRead) {
            List<Integer> reads = MessageHelper.getMsgReadLists(activity, msg.getServer_id());
            int readCount = reads == null ? 0 : reads.size();
            holder.tv_read.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(activity.groupType)) {
                int total = msg.getReceivers_count() == null ? 0 : msg.getReceivers_count();
                int unread = total - readCount;
                holder.tv_read.setText(unread <= 0 ? "全部已读" : unread + "人未读");
                holder.tv_read.setTextColor(unread <= 0 ? Color.parseColor("#999999") : Color.parseColor("#3b8ed8"));
                holder.tv_read.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onViewMsgStatusList(position);
                    }
                });
            } else {
                holder.tv_read.setText(readCount > 0 ? "已读" : "未读");
                holder.tv_read.setTextColor(readCount > 0 ? Color.parseColor("#999999") : Color.parseColor("#3b8ed8"));
            }
        }
    }

    private void showMenu(final Msg msg, final int position) {
        final List<String> lists = new ArrayList<String>();
        String type = msg.getContent_type();
        int ts = msg.getTransfer_status() == null ? MessageHelper.Transfer_status_success : msg.getTransfer_status();
        boolean sendable = "out".equals(msg.getDirectiond()) || ts == MessageHelper.Transfer_status_success;
        Integer disableTaskmsg = app.getCurrentUser(false).getDisable_taskmsg();
        if ("text".equals(type)) lists.add("复制");
        if (!"call".equals(type) && !"taskmsg".equals(type) && sendable) {
            lists.add("转发");
            if (disableTaskmsg == null || disableTaskmsg == 0) lists.add("发送任讯");
        }
        if ("im_file".equals(msg.getType()) && ts == MessageHelper.Transfer_status_success) {
            if ("image".equals(type)) lists.add("保存图片");
            lists.add("保存到网盘");
        }
        if ("out".equals(msg.getDirectiond()) && msg.getServer_id() != null && !"call".equals(type) && !isOvertime(msg))
            lists.add("撤回");
        lists.add("删除");
        new DialogHelper(activity).showDialogList(lists, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int which) {
                String item = lists.get(which);
                if (item.equals("复制")) {
                    Utility.CopyText(msg.getContent(), activity);
                } else if (item.equals("转发")) {
                    activity.forwardMsg(msg);
                } else if (item.equals("发送任讯")) {
                    activity.sendRenxin(msg);
                } else if (item.equals("保存图片")) {
                    activity.saveImage(msg);
                } else if (item.equals("保存到网盘")) {
                    activity.saveAsNetdisk(msg);
                } else if (item.equals("撤回")) {
                    if (ShareUtil.getBoolean(activity, "isSendMsgByHttp")) {
                        activity.revokeMsg(position);
                    } else {
                        activity.revokeByIM(msg);
                    }
                } else if (item.equals("删除")) {
                    activity.deleteMsg(position);
                }
            }
        });
    }

    static class ViewHolder {
        TextView tv_time, tv_notice, tv_name, tv_text, tv_voice, tv_file_name, tv_file_size, tv_read;
        ImageView iv_head, iv_image, iv_voice, iv_file, iv_fail, iv_unread;
        LinearLayout ll_bubble, ll_voice, ll_file;
        ProgressBar pb_transferred;

        ViewHolder(View v) {
            tv_time = (TextView) v.findViewById(R.id.tv_time);
            tv_notice = (TextView) v.findViewById(R.id.tv_notice);
            tv_name = (TextView) v.findViewById(R.id.tv_name);
            tv_text = (TextView) v.findViewById(R.id.tv_text);
            tv_voice = (TextView) v.findViewById(R.id.tv_voice);
            tv_file_name = (TextView) v.findViewById(R.id.tv_file_name);
            tv_file_size = (TextView) v.findViewById(R.id.tv_file_size);
            tv_read = (TextView) v.findViewById(R.id.tv_read);
            iv_head = (ImageView) v.findViewById(R.id.iv_head);
            iv_image = (ImageView) v.findViewById(R.id.iv_image);
            iv_voice = (ImageView) v.findViewById(R.id.iv_voice);
            iv_file = (ImageView) v.findViewById(R.id.iv_file);
            iv_fail = (ImageView) v.findViewById(R.id.iv_fail);
            iv_unread = (ImageView) v.findViewById(R.id.iv_unread);
            ll_bubble = (LinearLayout) v.findViewById(R.id.ll_bubble);
            ll_voice = (LinearLayout) v.findViewById(R.id.ll_voice);
            ll_file = (LinearLayout) v.findViewById(R.id.ll_file);
            pb_transferred = (ProgressBar) v.findViewById(R.id.pb_transferred);
        }
    }
}
