/*
 * Binds a list of Msg_group conversation summaries to list rows and reuses inflated rows through a
 * ViewHolder kept in each row's tag. Each getView call chooses the row background from the pin
 * state. It then picks an icon and title for an app message, a one-to-one chat or a group, and
 * builds a preview line from the content type. Last come a time label and an unread badge, which a
 * muted group turns into a dot. The constructor reads organisation roles, the current user and two
 * image option sets once, and every row shares them. If filling a row throws, the exception is
 * printed and the partly filled row is still returned.
 */
package com.priberel.taskmsg.ui.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.taskmsg.ui.more.App;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    /**
     * The caller's list is stored by reference, so getItem, getCount and remove all work on that
     * same list and its order.
     */
    private List<Msg_group> msgList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Role entries are keyed by group id as a string, and each value is a map that may hold
     * "head_id". This can be null, which getView checks before looking up a role.
     */
    private HashMap<String, Object> roles;
    /**
     * Taken once at construction. When its client_not_cache_org flag is 1, heads and sender names
     * come from the fields stored on each message instead of the org lookup.
     */
    private Local_user localUser;

    private DisplayImageOptions defaultDisplayImageOptions = null;
    private DisplayImageOptions remoteAppImageOptions = null;
    private ImageLoader imageLoader;

    public MessageAdapter(List<Msg_group> msgList, Context context) {
        this.msgList = msgList;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        roles = (HashMap<String, Object>) Utility.GetApplication(context)
                .getOrg().get("roles");
        localUser = Utility.GetApplication(context).getCurrentUser(false);

        // Memory-only circular options, used for built-in drawables and user or group heads.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // Remote app icons are fetched by URL, so they are also cached on disk and show
        // placeholder drawables while loading and on failure.
        remoteAppImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.app_loading)
                .showImageOnFail(R.drawable.app_default).cacheInMemory(true)
                .cacheOnDisk(true).displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper
                .getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return msgList.size();
    }

    @Override
    public Object getItem(int position) {
        return msgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it shifts for later rows after remove.
        return position;
    }

    /**
     * The index must be within 0..size-1 or the list throws. The refresh call makes the ListView
     * rebind rows against the shortened list.
     */
    public void remove(int index) {
        msgList.remove(index);
        MessageAdapter.this.notifyDataSetChanged();

    }

    /**
     * Caches the child views of one row. Because rows are recycled, getView resets or overwrites
     * these on every bind so state from a previous entry does not show.
     */
    public static class ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtContent;
        TextView txtTime;
        TextView txtBadge;
        TextView txtDraft;
        ImageView imgMutePoint;
        TextView txtMuteUnread;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_message, null);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
            holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
            holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
            holder.txtDraft = (TextView) convertView.findViewById(R.id.tv_draft);
            holder.txtBadge = (TextView) convertView.findViewById(R.id.text_badge);
            holder.imgMutePoint = (ImageView) convertView.findViewById(R.id.img_mute_point);
            holder.txtMuteUnread = (TextView) convertView.findViewById(R.id.tv_mute_unread);
            // Stores the holder so a recycled convertView can return it through getTag instead of
            // repeating the findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Msg_group msg = msgList.get(position);

        try {
            // A non-null top_time marks a pinned conversation, which gets the top background.
            if (msg.getTop_time() == null) {
                convertView.setBackgroundResource(R.drawable.list_message_bg);
            } else {
                convertView
                        .setBackgroundResource(R.drawable.list_message_bg_top);
            }

            holder.txtTitle.setTag(msg.hashCode());
            // These markers are hidden again on each bind because a recycled row keeps its old
            // visibility. Later branches show them only when the entry needs them.
            holder.txtDraft.setVisibility(View.GONE);
            holder.imgMutePoint.setVisibility(View.GONE);
            holder.txtMuteUnread.setText("");

            MeansApplication app = Utility.GetApplication(context);
            // Set only in the group branch, so app messages and one-to-one chats always show a
            // plain badge.
            boolean isCheckMute = false; // 是否需要检查免打扰
            // App entries look up the registered App by app code. An unknown code falls back to
            // the stored name and a built-in drawable.
            if (msg.getType().equals("app_msg")) {
                App theApp = app.appMap.get(msg.getApp_code());
                if (theApp == null) {
                    holder.txtTitle.setText(msg.getName());
                    String iconPath = "drawable://2130837577";
                    imageLoader.displayImage(iconPath, holder.imgIcon,
                            defaultDisplayImageOptions);
                } else {
                    String iconPath;
                    // With no icon path, the icon is a drawable resource id loaded with
                    // memory-only options. Otherwise the path is treated as remote and loaded with
                    // the disk-cached options chosen in the call below.
                    if (TextUtils.isEmpty(theApp.getIcon_path())) {
                        iconPath = "drawable://" + theApp.getIcon_id();
                    } else {
                        iconPath = theApp.getIcon_path();
                    }
                    // A path ending in an empty sessionId parameter gets the current session id
                    // appended, so "...&sessionId=" becomes "...&sessionId=" followed by that id.
                    if (iconPath.endsWith("&sessionId=")) {
                        iconPath += app.getSessionId();
                    }

                    imageLoader.displayImage(iconPath, holder.imgIcon,
                            TextUtils.isEmpty(theApp.getIcon_path()) ? defaultDisplayImageOptions
                                    : remoteAppImageOptions);
                    // An app grouped into one conversation shows the app's name, while a
                    // per-record entry shows the entry's own name.
                    if (theApp.isMsgGroup()) {
                        holder.txtTitle.setText(theApp.getApp_name());
                    } else {
                        holder.txtTitle.setText(msg.getName());
                    }
                }
            } else {
                // With no stored name, the title is resolved from other_id, and sender_name is the
                // fallback.
                if (TextUtils.isEmpty(msg.getName())) {
                    String curName = UserHelper.getUserNameById(
                            msg.getOther_id(), context, msg.getSender_name());
                    holder.txtTitle.setText(curName);
                } else {
                    holder.txtTitle.setText(msg.getName());
                }

                // An empty group_type means a one-to-one chat, so the icon is the other user's
                // head.
                if (TextUtils.isEmpty(msg.getGroup_type())) {
                    String headPath;
                    if (localUser.getClient_not_cache_org() == 1) {
                        headPath = UserHelper.getUserHead(context,
                                msg.getOther_id(), msg.getSender_head_id(),
                                msg.getSender_sex());
                    } else {
                        headPath = UserHelper.getUserHeadPath(
                                msg.getOther_id(), app);
                    }
                    imageLoader.displayImage(headPath, holder.imgIcon,
                            defaultDisplayImageOptions);
                } else {
                    // Group chats are the only entries whose unread badge is checked against mute
                    // settings later.
                    isCheckMute = true;
                    String headPath = "drawable://2130837961"; // 默认图标

                    // For role groups, the role is found by comparing its key to the group id
                    // string. A missing head_id passes 0 to getGroupHeadPath. Other group types,
                    // or a role with no match, keep the default icon.
                    if (msg.getGroup_type().equals("role") && roles != null) {
                        for (String roleKey : roles.keySet()) {
                            if (msg.getGroup_id().toString().equals(roleKey)) {
                                HashMap<String, Object> role = (HashMap<String, Object>) roles
                                        .get(roleKey);
                                headPath = UserHelper.getGroupHeadPath(role
                                        .get("head_id") == null ? 0
                                        : Integer.parseInt(role.get("head_id")
                                        .toString()));
                                break;
                            }
                        }
                    }
                    imageLoader.displayImage(headPath, holder.imgIcon,
                            defaultDisplayImageOptions);
                }
            }

            // Grey is the default preview colour. The voice branch and the failed-send check below
            // can override it.
            holder.txtContent.setTextColor(Color.parseColor("#999999"));
            String senderName = "";
            // Only group previews get a sender prefix, and only when the sender is not the current
            // user. For example, a sender named "Li" gives "Li: " before the label or text.
            if (!TextUtils.isEmpty(msg.getGroup_type())
                    && msg.getSender_id() != null
                    && msg.getSender_id().intValue() != app.getCurrentUser(
                    false).getUser_id().intValue()) {

                if (localUser.getClient_not_cache_org() == 1) {
                    senderName = msg.getSender_name();
                } else {
                    senderName = UserHelper.getUserNameById(
                            msg.getSender_id(), context, msg.getSender_name());
                }
                if (!TextUtils.isEmpty(senderName)) {
                    senderName = senderName + ": ";
                }
            }
            if (msg.getContent_type().equals("image")) {
                holder.txtContent.setText(senderName + "[图片]");
            } else if (msg.getContent_type().equals("location")) {
                holder.txtContent.setText(senderName + "[位置]");
            } else if (msg.getContent_type().equals("voice")) {
                holder.txtContent.setText(senderName + "[语音]");
                // For an incoming voice preview, the newest message of this user's conversation is
                // queried, excluding app messages. It is ordered by msg_time and then create_time,
                // and a play_status of 0 turns the preview green. This runs one database query
                // each time such a row is bound.
                if (msg.getDirectiond().equals("in")) {
                    DaoSession daoSession = DBHelper.getSession(
                            app.getApplicationContext(), true);
                    MsgDao msgDao = daoSession.getMsgDao();
                    QueryBuilder<Msg> qb = msgDao.queryBuilder();
                    WhereCondition msgWhere = MsgDao.Properties.User_id.eq(app
                            .getCurrentUser(false).getUser_id());
                    msgWhere = qb.and(msgWhere,
                            MsgDao.Properties.Type.notEq("app_msg"));
                    // In a one-to-one chat, the other user may be either the sender or the
                    // receiver, and group_type must be null. In a group, both the group type and
                    // the group id must match.
                    if (TextUtils.isEmpty(msg.getGroup_type())) {
                        msgWhere = qb.and(
                                msgWhere,
                                qb.or(MsgDao.Properties.Receiver_id.eq(msg
                                                .getOther_id()),
                                        MsgDao.Properties.Sender_id.eq(msg
                                                .getOther_id())),
                                MsgDao.Properties.Group_type.isNull());
                    } else {
                        msgWhere = qb.and(msgWhere,
                                MsgDao.Properties.Group_type.eq(msg
                                        .getGroup_type()),
                                MsgDao.Properties.Group_id.eq(msg.getGroup_id()));
                    }

                    // With limit(1), unique yields the single newest row, or null when the
                    // conversation has no matching message.
                    Msg lastMsg = qb.where(msgWhere)
                            .orderDesc(MsgDao.Properties.Msg_time)
                            .orderDesc(MsgDao.Properties.Create_time)
                            .limit(1).unique();
                    if (lastMsg != null && lastMsg.getPlay_status() != null
                            && lastMsg.getPlay_status().intValue() == 0) {
                        holder.txtContent.setTextColor(Color.parseColor("#008B00"));
                    }
                }
            } else if (msg.getContent_type().equals("file")) {
                holder.txtContent.setText(senderName + "[文件]"
                        + msg.getContent());
            } else if (msg.getContent_type().equals("notice")) {
                holder.txtContent.setText(msg.getContent());
            } else if (msg.getContent_type().equals("text")) {
                setContent(holder.txtContent, senderName + msg.getContent());
            } else if (msg.getContent_type().equals("video")) {
                holder.txtContent.setText(senderName + "[小视频]");
            } else if (msg.getContent_type().equals("call")) {
                holder.txtContent.setText(msg.getContent());
            } else if (msg.getContent_type().equals("taskmsg")) {
                String content = msg.getContent();
                // Task message content is read as "prefix,title", and only the text after the
                // first comma is shown. With no comma, indexOf gives -1 and substring(0) keeps the
                // whole content.
                int dex = content.indexOf(",");
                String title = content.substring(dex + 1, content.length());
                holder.txtContent.setText(senderName + "[任讯] " + title);
            } else if (msg.getContent_type().equals("draft")) {
                // Drafts show a marker and go through setContent so emoticons render in the
                // preview.
                holder.txtDraft.setText("[草稿]");
                holder.txtDraft.setVisibility(View.VISIBLE);
                setContent(holder.txtContent, msg.getContent());
            }

            // 外发消息错误
            if (msg.getDirectiond() != null
                    && msg.getDirectiond().equals("out")
                    && msg.getTransfer_status() != null
                    && msg.getTransfer_status().intValue() == 3
                    && !msg.getContent_type().equals("text")
                    && !msg.getContent_type().equals("call")) {
                // Outgoing messages with transfer_status 3, other than text and call, get a "! "
                // prefix and red text. This replaces any colour set above.
                holder.txtContent.setText("! " + holder.txtContent.getText());
                holder.txtContent.setTextColor(Color.parseColor("#EE0000"));
            }

            holder.txtTime.setText(DateHelper.HumanDate(msg.getMsg_time(),
                    false, false));
            // An at_status of 0 marks an unseen mention. It reuses the draft label, so it replaces
            // the draft marker when both apply.
            boolean isAtUser = false;
            if (msg.getAt_status() != null && msg.getAt_status().intValue() == 0) {
                isAtUser = true;
                holder.txtDraft.setText("[有人@我]");
                holder.txtDraft.setVisibility(View.VISIBLE);
            }

            // Counts above 99 show "99+" in smaller text. For example, 150 shows "99+" at size 9,
            // and 42 shows "42" at size 11.
            if (msg.getUnread_count() != null
                    && msg.getUnread_count().intValue() > 0) {
                if (msg.getUnread_count().intValue() > 99) {
                    holder.txtBadge.setText("99+");
                    holder.txtBadge.setTextSize(9);
                } else {
                    holder.txtBadge.setText(msg.getUnread_count().toString());
                    holder.txtBadge.setTextSize(11);
                }

                // In a muted group, the badge is hidden and a dot is shown. The count text moves
                // into the mute label, as in "[42条] ", unless a mention label is already shown.
                if (isCheckMute) {
                    if (MessageHelper.isGroupMute(app.getCurrentUser(false),
                            msg.getGroup_type(), msg.getGroup_id())) {
                        if (!isAtUser) {
                            holder.txtMuteUnread.setText("["
                                    + holder.txtBadge.getText().toString()
                                    + "条] ");
                        }
                        holder.txtBadge.setVisibility(View.GONE);
                        holder.imgMutePoint.setVisibility(View.VISIBLE);
                    } else {
                        holder.txtBadge.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.txtBadge.setVisibility(View.VISIBLE);
                }
            } else {
                holder.txtBadge.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // The row is returned even after a failure, so the list can still draw it with
            // whatever fields were already set.
            ex.printStackTrace();
        }

        return convertView;
    }

    /**
     * Sets the plain text, copies it into a builder with its spans cleared, and lets
     * EmoticonsRexgexUtils add face spans for the content. The styled builder then replaces the
     * plain text.
     */
    public void setContent(TextView tv_content, String content) {
        tv_content.setText(content);
        CharSequence span = tv_content.getText();

        SpannableStringBuilder builder = new SpannableStringBuilder(span);
        builder.clearSpans();

        EmoticonsRexgexUtils.setTextFace(context, tv_content, content,
                builder, -2, -2);

        tv_content.setText(builder);
    }
}
