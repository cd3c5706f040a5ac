/*
 * Renders RenXinElement records as list rows. Folder entries (isDir 0) show a folder icon, title,
 * sender and time. Other entries show an avatar, a colored status dot, an optional tag color,
 * attachment and discussion badges, a chosen time, the title, a summary and a selection mark. The
 * list is held by reference, so remove() changes the caller's list. setShow() and changeSortType()
 * only store values that getView reads, so rows already drawn change only on the next redraw.
 * RenXinSearchItemClickListener reads the selection flag through getShow() and changes elements
 * before asking this adapter to refresh.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RenXinSearchAdapter extends BaseAdapter {
    /**
     * Stored by reference in the constructor, not copied; getCount, getItem and getView all index
     * into it, and remove() edits it in place.
     */
    private List<RenXinElement> msgList;

    private List<Msg_group> unReadLists;
    /**
     * Set by changeSortType; when it begins with 发送时间, message rows show the send time, otherwise
     * the last update time.
     */
    private String sortType;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Selection mode: when true, message rows show their checkbox frame, and the click listener
     * toggles checks instead of opening items.
     */
    private boolean isShow = false;
    /**
     * Fetched once at construction and used only for its client_not_cache_org setting, while
     * getView fetches the current user again for its id and name.
     */
    private Local_user localUser;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    public RenXinSearchAdapter(Context context,
                         List<RenXinElement> msgList, List<Msg_group> unReadLists) {
        this.context = context;
        this.msgList = msgList;
        this.unReadLists = unReadLists;

        this.inflater = LayoutInflater.from(context);
        localUser = Utility.GetApplication(context).getCurrentUser(false);

        // Avatars are decoded as RGB_565, kept in memory but not on disk, stretched exactly to the
        // view and drawn through CircleBitmapDisplayer.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // Loader comes from BitmapHelper set up for user heads and is shared by every row.
        imageLoader = BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return msgList.size();
    }

    @Override
    public Object getItem(int i) {
        return msgList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift after remove().
        return i;
    }

    /**
     * Deletes from the shared list and redraws; a position outside the list makes List.remove
     * throw.
     */
    public void remove(int position) {
        msgList.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new view is inflated, with its children cached in a ViewHolder tag, only when no
        // recycled view is passed in; otherwise the tagged holder is reused, so each visibility
        // and text below must be set on every bind.
        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.listview_renxin, null);
            viewHolder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            viewHolder.img_folder = (ImageView) view.findViewById(R.id.img_folder);
            viewHolder.sender_name = (TextView) view.findViewById(R.id.sender_name);
            viewHolder.status = view.findViewById(R.id.status);
            viewHolder.tag_color = view.findViewById(R.id.tag_color);
            viewHolder.iv_attch = (ImageView) view.findViewById(R.id.iv_attch);
            viewHolder.discuss = (RelativeLayout) view.findViewById(R.id.discuss);
            viewHolder.discuss_count = (TextView) view.findViewById(R.id.discuss_count);
            viewHolder.sender_time = (TextView) view.findViewById(R.id.sender_time);
            viewHolder.txtTitle = (TextView) view.findViewById(R.id.text_title);
            viewHolder.ll_last = (LinearLayout) view.findViewById(R.id.ll_last);
            viewHolder.ll_other = (LinearLayout) view.findViewById(R.id.ll_other);
            viewHolder.last_content = (TextView) view.findViewById(R.id.last_content);
            viewHolder.last_time = (TextView) view.findViewById(R.id.last_time);
            viewHolder.checkbox = (ImageView) view.findViewById(R.id.checkbox);
            viewHolder.fl_checkbox = (FrameLayout) view.findViewById(R.id.fl_checkbox);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Reset on every bind so recycled rows start from the same background.
        view.setBackgroundResource(R.drawable.list_message_bg);
        RenXinElement element = msgList.get(i);

        // isDir 0 is a folder: the avatar keeps its space as INVISIBLE, the summary row is removed
        // and the other-info row hidden, and the title goes into sender_name while the sender name
        // goes into txtTitle, the reverse of message rows.
        if(element.getIsDir()==0) {
            viewHolder.img_folder.setVisibility(View.VISIBLE);
            viewHolder.imgIcon.setVisibility(View.INVISIBLE);
            viewHolder.ll_last.setVisibility(View.GONE);
            viewHolder.ll_other.setVisibility(View.INVISIBLE);
            viewHolder.sender_name.setText(element.getTitle());
            viewHolder.txtTitle.setText(element.getSender_name());
            viewHolder.sender_time.setText(DateHelper.HumanDate(element.getSendtime(), true));
        }else {
            viewHolder.img_folder.setVisibility(View.GONE);
            viewHolder.imgIcon.setVisibility(View.VISIBLE);
            viewHolder.ll_other.setVisibility(View.VISIBLE);

            // An exception from here on, such as a non-numeric other_id or a tag color
            // Color.parseColor rejects, is printed, and every view not yet set keeps what the
            // recycled row had.
            try {
                // Starts as the current user's id and is replaced by the other party's id for
                // non-zero types; it selects the avatar below.
                int user_id = Utility.GetApplication(context).getCurrentUser(false).getUser_id();
                String name = null;

                // Type 0 shows the current user's own name and avatar; any other type shows the
                // other party's.
                if (element.getType() == 0) {
                    name = Utility.GetApplication(context)
                            .getCurrentUser(false).getName();
                    viewHolder.sender_name.setText(name);
                } else {
                    //处理接收方姓名
                    viewHolder.sender_name.setText(element.getOther_name());
                    // parseInt throws NumberFormatException on a null or non-numeric id, which
                    // skips the rest of the row through the catch.
                    user_id =  Integer.parseInt(element.getOther_id());
                }

                // With client_not_cache_org equal to 1, the avatar path also uses the head id and
                // sex; otherwise it is built from the user id and application only.
                if(localUser.getClient_not_cache_org() == 1){
                    String path = UserHelper.getUserHead(context, user_id, element.getHead_id(),element.getSex());
                    imageLoader.displayImage(path, viewHolder.imgIcon, defaultDisplayImageOptions);
                }else {
                    imageLoader.displayImage(
                            UserHelper.getUserHeadPath(user_id, Utility.GetApplication(context)),
                            viewHolder.imgIcon, defaultDisplayImageOptions);
                }



                //处理状态
                int status = element.getSend_status();
                boolean showStatus = false;
                // The dot's background is cast to GradientDrawable so its fill can be recolored,
                // which requires the layout to give it a shape background.
                GradientDrawable myGrad = (GradientDrawable) viewHolder.status.getBackground();
                viewHolder.status.setVisibility(View.GONE);
                // Send status 0 shows the dot, with a second color replacing the first while
                // receive_status is below 2. Status 1 hides it, 2 and 3 have their own colors, and
                // any other value leaves showStatus false. For example, status 0 with
                // receive_status 1 shows #f00000, and after the click listener raises
                // receive_status to 2 the dot shows #0099ff.
                if (status == 0) {
                    showStatus = true;
                    myGrad.setColor(Color.parseColor("#0099ff"));

                    if (element.getReceive_status() < 2){
                        showStatus = true;
                        myGrad.setColor(Color.parseColor("#f00000"));
                    }
                }else if(status == 1){
                    showStatus = false;
                }else if (status == 2) {
                    showStatus = true;
                    myGrad.setColor(Color.parseColor("#9999ff"));
                }else if (status == 3) {
                    showStatus = true;
                    myGrad.setColor(Color.parseColor("#999999"));
                }

                if (showStatus) {
                    viewHolder.status.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.status.setVisibility(View.GONE);
                }

                // Hidden first so a recycled row without a tag color drops the previous row's
                // marker.
                viewHolder.tag_color.setVisibility(View.GONE);
                if(!TextUtils.isEmpty(element.getTag_color())){
                    GradientDrawable myGrad2 = (GradientDrawable) viewHolder.tag_color.getBackground();
                    viewHolder.tag_color.setVisibility(View.VISIBLE);

                    // A 7-character value like #12ab34 is parsed as is. Any other length gets a 0
                    // after each character past the first, so #f80 becomes #f08000, and a result
                    // parseColor rejects throws into the catch.
                    if(element.getTag_color().length() == 7){
                        myGrad2.setColor(Color.parseColor(element.getTag_color()));
                    }else{
                        StringBuffer sb = new StringBuffer();
                        sb.append("#");
                        for(int j=1;j<element.getTag_color().length();j++)
                        {
                            sb.append(String.valueOf(element.getTag_color().charAt(j)));
                            sb.append("0");
                        }
                        myGrad2.setColor(Color.parseColor(sb.toString()));
                    }
                }

                // The attachment icon shows when any of the attachment count, photo count or voice
                // seconds is non-null and above zero.
                if((element.getAttch_count() != null && element.getAttch_count() > 0) || (element.getPhoto_count() != null && element.getPhoto_count() > 0) || (element.getVoice_seconds()!=null && element.getVoice_seconds() > 0)){
                    viewHolder.iv_attch.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.iv_attch.setVisibility(View.GONE);
                }

                //讨论
                if(element.getDiscuss_count()!=null&&element.getDiscuss_count()>0) {
                    myGrad = (GradientDrawable) viewHolder.discuss.getBackground();
                    myGrad.setColor(Color.parseColor("#949494"));
                    viewHolder.discuss.setVisibility(View.VISIBLE);
                    viewHolder.discuss_count.setText(element.getDiscuss_count()+"");
                }else {
                    viewHolder.discuss.setVisibility(View.GONE);
                }


                // Unless the sort label starts with 发送时间, the last update time is preferred,
                // falling back to the send time when it is null.
                if(!TextUtils.isEmpty(sortType)&&sortType.startsWith("发送时间")){
                    viewHolder.sender_time.setText(DateHelper.HumanDate(element.getSendtime(), true));
                }else {
                    if (element.getLast_update() != null) {
                        viewHolder.sender_time.setText(DateHelper.HumanDate(element.getLast_update(), true));
                    } else {
                        viewHolder.sender_time.setText(DateHelper.HumanDate(element.getSendtime(), true));
                    }
                }


                viewHolder.txtTitle.setText(element.getTitle());


                // The summary row appears only for a non-empty summary, which is drawn through
                // setContent.
                if(!TextUtils.isEmpty(element.getLast_summary())){
                    viewHolder.ll_last.setVisibility(View.VISIBLE);
                    setContent(viewHolder.last_content, element.getLast_summary());
                }else {
                    viewHolder.ll_last.setVisibility(View.GONE);
                }

                // In selection mode the frame always shows and the check image only for checked
                // elements; outside it the whole frame is GONE.
                if (isShow) {
                    viewHolder.fl_checkbox.setVisibility(View.VISIBLE);
                    viewHolder.checkbox.setVisibility(element.isCheck() ? View.VISIBLE : View.GONE);
                }else {
                    viewHolder.fl_checkbox.setVisibility(View.GONE);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * Sets the plain text, copies it into a builder and clears any spans it carried. It then
     * passes the builder to EmoticonsRexgexUtils.setTextFace with the content and -2 for its last
     * two arguments, and shows the builder, so the view displays whatever that call added.
     */
    private void setContent(TextView tv, String sender_content){
        tv.setText(sender_content);
        CharSequence imageSpan = tv.getText();
        SpannableStringBuilder sp = new SpannableStringBuilder(imageSpan);
        sp.clearSpans();// should clear old spans
        EmoticonsRexgexUtils.setTextFace(context, tv, sender_content, sp, -2, -2);

        tv.setText(sp);
    }

    /**
     * Stores the flag only; visible rows change on the next notifyDataSetChanged.
     */
    public void setShow(boolean show){
        isShow = show;
    }

    /**
     * Like setShow, this takes effect only when rows are next bound.
     */
    public void changeSortType(String sortType){
        this.sortType = sortType;
    }

    public boolean getShow(){
        return isShow;
    }

    /**
     * Child views cached per inflated row so findViewById runs once per row view rather than on
     * every bind.
     */
    public static class ViewHolder {
        ImageView imgIcon;
        ImageView img_folder;
        TextView sender_name;
        TextView sender_time;
        TextView txtTitle;
        LinearLayout ll_last;
        LinearLayout ll_other;
        TextView last_content;
        TextView last_time;
        View status;
        ImageView checkbox;
        FrameLayout fl_checkbox;
        View tag_color;
        RelativeLayout discuss;
        TextView discuss_count;
        ImageView iv_attch;

    }

    /**
     * Returns HH:mm when the date falls on today's year, month and day, and yyyy-MM-dd HH:mm
     * otherwise, padding each field below 10 with a leading 0. For example, 7:05 today gives
     * 07:05, and 6:04 on day 9 of month 3 in year Y gives Y-03-09 06:04. Seconds are collected but
     * not printed.
     */
    public String HumanDate(Date date) {
        Calendar nows = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        HashMap<String, Integer> data = new HashMap<String, Integer>();
        // Calendar.MONTH is 0-based, so 1 is added here and in the comparison with the current
        // month.
        data.put("M", (cal.get(Calendar.MONTH) + 1)); // 获取月份
        data.put("d", cal.get(Calendar.DATE)); // 获取日
        data.put("h", cal.get(Calendar.HOUR_OF_DAY)); // 小时
        data.put("m", cal.get(Calendar.MINUTE)); // 分
        data.put("s", cal.get(Calendar.SECOND)); // 秒

        String dt = "";
        // All three branches that are not today build the same string; dt is still empty when
        // appended after the space, so it adds nothing.
        if (cal.get(Calendar.YEAR) == nows.get(Calendar.YEAR)) { // 同一年
            if (data.get("M") == (nows.get(Calendar.MONTH) + 1)) {// 同一月
                if (data.get("d") == nows.get(Calendar.DATE)) {// 日
                    dt = dt + (data.get("h") < 10 ? "0" + data.get("h") : data.get("h"))
                            + ":"
                            + (data.get("m") < 10 ? "0" + data.get("m") : data
                                    .get("m"));

                } else { // eg:2014-05-08 18:32
                    dt = cal.get(Calendar.YEAR) + "-"
                            + (data.get("M") < 10 ? "0" + data.get("M") : data.get("M")) + "-"
                            + (data.get("d") < 10 ? "0" + data.get("d") : data.get("d"))
                            + " " + dt
                            + (data.get("h") < 10 ? "0" + data.get("h") : data.get("h"))
                            + ":"
                            + (data.get("m") < 10 ? "0" + data.get("m") : data
                                    .get("m"));
                }

            } else { // eg:2014-05-08 18:32
                dt = cal.get(Calendar.YEAR) + "-"
                        + (data.get("M") < 10 ? "0" + data.get("M") : data.get("M")) + "-"
                        + (data.get("d") < 10 ? "0" + data.get("d") : data.get("d"))
                        + " " + dt
                        + (data.get("h") < 10 ? "0" + data.get("h") : data.get("h"))
                        + ":"
                        + (data.get("m") < 10 ? "0" + data.get("m") : data.get("m"));
            }

        } else {// 不同年 eg:2014-05-08 18:32
            dt = cal.get(Calendar.YEAR) + "-"
                    + (data.get("M") < 10 ? "0" + data.get("M") : data.get("M")) + "-"
                    + (data.get("d") < 10 ? "0" + data.get("d") : data.get("d"))
                    + " " + dt
                    + (data.get("h") < 10 ? "0" + data.get("h") : data.get("h"))
                    + ":"
                    + (data.get("m") < 10 ? "0" + data.get("m") : data.get("m"));
        }

        return dt;
    }
}
