/*
 * Turns a list of RenXinElement items into rows for a message list, reusing row views through a
 * ViewHolder kept in each view's tag. Items with isDir 0 are drawn as folder rows. All other items
 * are drawn as message rows, each with an avatar, a colored status dot, an optional tag color,
 * attachment and reply badges, a time, the title and the last reply summary with emoticons. Two
 * values set from outside, isShow for selection checkboxes and sortType for which time to show,
 * take effect only on the next getView. HumanDate formats a Date as a short time for today and as
 * a full date and time otherwise.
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
import java.util.Map;

public class RenxinAdapter extends BaseAdapter {

	private Context context;

	private List<Msg_group> unReadLists;

	/**
	 * Held by reference, so remove() and outside changes to the same list both show up after
	 * notifyDataSetChanged.
	 */
	private List<RenXinElement> msgList;

	private LayoutInflater inflater;

	/**
	 * When true, every message row shows its checkbox frame, and the tick inside follows each
	 * item's isCheck.
	 */
	private boolean isShow = false;

	private Local_user localUser;

	private ImageLoader imageLoader;

	private DisplayImageOptions defaultDisplayImageOptions;

	/**
	 * Sort label; a value starting with "发送时间" makes message rows show the send time instead of
	 * the last update time.
	 */
	private String sortType;

	public RenxinAdapter(Context context, List<RenXinElement> list, List<Msg_group> unReadLists){
		this.context = context;
		this.msgList = list;
		this.unReadLists = unReadLists;
		// Read once when the adapter is built; rows for sent items use this user's name and id.
		localUser = Utility.GetApplication(context).getCurrentUser(false);
		inflater = LayoutInflater.from(context);

		// Avatars are cached in memory only, cropped to a circle and stretched to fill the image
		// view.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper
				.getImageLoader(context,
						BitmapHelper.ImageLoaderType_userHead);

	}

	@Override
	public int getCount(){
		return msgList.size();
	}

	@Override
	public Object getItem(int i){
		return msgList.get(i);
	}

	@Override
	public long getItemId(int i){
		// The position doubles as the id, so ids shift when items are removed.
		return i;
	}

	/**
	 * Removes from the list shared with the caller, then redraws the rows.
	 */
	public void remove(int position) {
		msgList.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		// A new row inflates the layout and caches every child view in the holder, while a
		// recycled row reuses its holder. Each branch below must therefore set everything it
		// shows, because a recycled view keeps the previous row's state.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_renxin, null);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.img_folder = (ImageView) convertView.findViewById(R.id.img_folder);
			holder.sender_name = (TextView) convertView.findViewById(R.id.sender_name);
			holder.status = convertView.findViewById(R.id.status);
			holder.tag_color = convertView.findViewById(R.id.tag_color);
			holder.iv_attch = (ImageView) convertView.findViewById(R.id.iv_attch);
			holder.discuss = (RelativeLayout) convertView.findViewById(R.id.discuss);
			holder.discuss_count = (TextView) convertView.findViewById(R.id.discuss_count);
			holder.sender_time = (TextView) convertView.findViewById(R.id.sender_time);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
			holder.ll_last = (LinearLayout) convertView.findViewById(R.id.ll_last);
			holder.ll_other = (LinearLayout) convertView.findViewById(R.id.ll_other);
			holder.last_content = (TextView) convertView.findViewById(R.id.last_content);
			holder.last_time = (TextView) convertView.findViewById(R.id.last_time);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
			holder.fl_checkbox = (FrameLayout) convertView.findViewById(R.id.fl_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		convertView.setBackgroundResource(R.drawable.list_message_bg);
		RenXinElement appListData = msgList.get(position);
		// Folder rows show the folder icon and hide the avatar and extra info. They put the title
		// in the name slot, the sender name in the title slot, and always show the send time.
		if(appListData.getIsDir() == 0){//是目录
			holder.img_folder.setVisibility(View.VISIBLE);
			holder.imgIcon.setVisibility(View.INVISIBLE);
			holder.ll_last.setVisibility(View.GONE);
			holder.ll_other.setVisibility(View.INVISIBLE);
			holder.sender_name.setText(appListData.getTitle());
			holder.txtTitle.setText(appListData.getSender_name());
			holder.sender_time.setText(DateHelper.HumanDate(appListData.getSendtime(), true));
		}else{
			holder.img_folder.setVisibility(View.GONE);
			holder.imgIcon.setVisibility(View.VISIBLE);
			holder.ll_other.setVisibility(View.VISIBLE);
			try {
				// userId starts as the local user's id for sent items (type 0). For received items
				// it becomes the other party's id, parsed from a String, so a non-numeric id
				// throws into the catch below and the rest of the row keeps the recycled view's
				// state.
				int userId = localUser.getUser_id();
				if (appListData.getType().intValue() == 0){//发件
					String name = "";
					name = localUser.getName();
					holder.sender_name.setText(name);
				}else{//收件
					holder.sender_name.setText(appListData.getOther_name());
					userId = Integer.parseInt(appListData.getOther_id());
				}

				// With the flag at 1, the head path is built from the user id, head id and sex;
				// otherwise it is looked up from the user id through the application.
				if (localUser.getClient_not_cache_org() == 1) {
					String headPath = UserHelper.getUserHead(context, userId, appListData.getHead_id(), appListData.getSex());
					imageLoader.displayImage(headPath, holder.imgIcon, defaultDisplayImageOptions);
				} else {
					imageLoader.displayImage(
							UserHelper.getUserHeadPath(Integer.valueOf(userId), Utility.GetApplication(context)),
							holder.imgIcon, defaultDisplayImageOptions);
				}

				// Status dot: send_status 0 is blue, or red when receive_status is below 2; 2 is
				// light purple; 3 is grey; 1 and any other value hide the dot.
				int status = appListData.getSend_status();
				boolean bVisible = false;
				final GradientDrawable myGrad = (GradientDrawable) holder.status.getBackground();
				holder.status.setVisibility(View.GONE);
				if (status == 0) {
					bVisible = true;
					myGrad.setColor(Color.parseColor("#0099ff"));
					if (appListData.getReceive_status().intValue() < 2) {// 回执
						bVisible = true;
						myGrad.setColor(Color.parseColor("#f00000"));
					}
				} else if (status == 1) {
					bVisible = false;
				} else if (status == 2) {
					bVisible = true;
					myGrad.setColor(Color.parseColor("#9999ff"));
				} else if (status == 3) {
					bVisible = true;
					myGrad.setColor(Color.parseColor("#999999"));
				}
				if (bVisible) {
					holder.status.setVisibility(View.VISIBLE);
				} else {
					holder.status.setVisibility(View.GONE);
				}

				holder.tag_color.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(appListData.getTag_color())){
					final GradientDrawable tagGrad = (GradientDrawable) holder.tag_color.getBackground();
					holder.tag_color.setVisibility(View.VISIBLE);
					// Three formats are accepted: "rgb(r, g, b)", a seven-character "#rrggbb", and
					// any other form, which is expanded by putting "0" after each character past
					// the first. For example, "rgb(0, 128, 255)" is stripped to "0, 128, 255",
					// split on commas and trimmed, while fewer than three parts gives red. A value
					// that parseColor or parseInt cannot read throws into the catch below.
					if (appListData.getTag_color().toLowerCase().startsWith("rgb(")) {
						final String rgbString = appListData.getTag_color().toLowerCase()
								.replace("rgb(", "").replace(")", "");
						String[] rgbs = rgbString.split(",");
						if (rgbs.length < 3)
							tagGrad.setColor(Color.RED);
						else
							tagGrad.setColor(Color.rgb(Integer
									.parseInt(rgbs[0].trim()), Integer
									.parseInt(rgbs[1].trim()), Integer
									.parseInt(rgbs[2].trim())));
					} else if (appListData.getTag_color().length() == 7) {
						tagGrad.setColor(Color
								.parseColor(appListData.getTag_color()));
					} else {
						// #f90 -> #f09000
						StringBuffer sb = new StringBuffer();
						sb.append("#");
						for (int i = 1; i < appListData.getTag_color().length(); i++) {
							sb.append(String.valueOf(appListData.getTag_color().charAt(i)));
							sb.append("0");
						}
						tagGrad.setColor(Color.parseColor(sb.toString()));
					}
				}

				// The attachment icon shows if the attachment count, photo count or voice seconds
				// is above zero; null counts are treated as zero.
				if ((appListData.getAttch_count() != null && appListData.getAttch_count() > 0)
						|| (appListData.getPhoto_count() != null && appListData.getPhoto_count() > 0)
						|| (appListData.getVoice_seconds() != null && appListData.getVoice_seconds() > 0)
						) {
					holder.iv_attch.setVisibility(View.VISIBLE);
				} else {
					holder.iv_attch.setVisibility(View.GONE);
				}

				if (appListData.getDiscuss_count() != null && appListData.getDiscuss_count() > 0) {

					final GradientDrawable grad = (GradientDrawable) holder.discuss
							.getBackground();
					grad.setColor(Color.parseColor("#949494"));
					holder.discuss.setVisibility(View.VISIBLE);
					// For example, a count of 3 shows "3条回复".
					holder.discuss_count.setText(appListData.getDiscuss_count() + "条回复");

				} else {
					holder.discuss.setVisibility(View.GONE);
				}

				// With no sort type set, rows show the last update time and fall back to the send
				// time when it is null.
				if (!TextUtils.isEmpty(sortType) && sortType.startsWith("发送时间")) {
					holder.sender_time.setText(DateHelper.HumanDate(appListData.getSendtime(), true));
				}else {
					if (appListData.getLast_update() != null) {
						holder.sender_time.setText(DateHelper.HumanDate(appListData.getLast_update(), true));
					} else {
						holder.sender_time.setText(DateHelper.HumanDate(appListData.getSendtime(), true));
					}
				}
				holder.txtTitle.setText(appListData.getTitle());
				if (!TextUtils.isEmpty(appListData.getLast_summary())){
					holder.ll_last.setVisibility(View.VISIBLE);
					setContent(holder.last_content, appListData.getLast_summary());
				}else{
					holder.ll_last.setVisibility(View.GONE);
				}
				if (isShow) {
					holder.fl_checkbox.setVisibility(View.VISIBLE);
					holder.checkbox.setVisibility(appListData.isCheck() ? View.VISIBLE : View.GONE);
				} else {
					holder.fl_checkbox.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				// Any exception stops the rest of this row's setup; the row is still returned with
				// whatever was set before the throw.
				e.printStackTrace();
			}
		}

		return convertView;
	}

	/**
	 * 设置表情
	 *
	 * @param tv_content
	 * @param content
	 */
	private void setContent(TextView tv_content, String content) {
		// The text is set first so getText gives a CharSequence to copy. The copy has its spans
		// cleared and is passed with the raw content to setTextFace. It then replaces the view's
		// text, so whatever setTextFace put into the builder is displayed.
		tv_content.setText(content);
		CharSequence cs = tv_content.getText();
		SpannableStringBuilder style = new SpannableStringBuilder(cs);
		style.clearSpans();
		EmoticonsRexgexUtils.setTextFace(context, tv_content, content, style, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tv_content.setText(style);
	}

	public void setShow(boolean isShow) {
		// Only stores the flag; callers need notifyDataSetChanged before visible rows change.
		this.isShow = isShow;
	}

	public void changeSortType(String sortType) {
		// Only stores the value; it affects rows built after this call.
		this.sortType = sortType;
	}

	public boolean getShow() {
		return isShow;
	}

	/**
	 * Cached in each row view's tag by getView, so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView sender_name;
		TextView sender_time;
		TextView txtTitle;
		TextView discuss_count;
		TextView last_content;
		TextView last_time;
		LinearLayout ll_last;
		LinearLayout ll_other;
		RelativeLayout discuss;
		ImageView checkbox;
		FrameLayout fl_checkbox;
		ImageView img_folder;
		View status;
		View tag_color;
		ImageView iv_attch;
	}

	/**
	 * Formats date as zero-padded "HH:mm" when it falls on today's year, month and day, and as
	 * "yyyy-MM-dd HH:mm" otherwise; seconds are stored but not shown. Example: hour 9 and minute 5
	 * today give "09:05", while month 3, day 7, hour 14, minute 30 on another day give the year
	 * followed by "-03-07 14:30".
	 */
	public String HumanDate(Date date) {
		String dateString = "";
		Calendar calendar_now = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Fields are boxed into a map, so each comparison and padding test unboxes them through an
		// Integer cast.
		Map<String, Object> o = new HashMap<String, Object>();
		o.put("M", calendar.get(Calendar.MONTH) + 1);
		o.put("d", calendar.get(Calendar.DAY_OF_MONTH));
		o.put("h", calendar.get(Calendar.HOUR_OF_DAY));
		o.put("m", calendar.get(Calendar.MINUTE));
		o.put("s", calendar.get(Calendar.SECOND));

		if (calendar.get(Calendar.YEAR) == calendar_now.get(Calendar.YEAR)) {
			if ((Integer) (o.get("M")) == calendar_now.get(Calendar.MONTH) + 1) {
				if ((Integer) (o.get("d")) == calendar_now.get(Calendar.DAY_OF_MONTH)) {

					dateString += ((Integer) (o.get("h")) < 10 ? "0" + o.get("h") : o.get("h")) + ":"
							+ ((Integer) (o.get("m")) < 10 ? "0" + o.get("m") : o.get("m"));
				} else {

					// The two branches below build the same "yyyy-MM-dd HH:mm" string as this one;
					// only a date matching today's year, month and day takes the short form.
					dateString += (calendar.get(Calendar.YEAR)) + "-"
							+ ((Integer) (o.get("M")) < 10 ? "0" + o.get("M") : o.get("M")) + "-"
							+ ((Integer) (o.get("d")) < 10 ? "0" + o.get("d") : o.get("d")) + " "
							+ dateString + "" + ((Integer) (o.get("h")) < 10 ? "0" + o.get("h") : o.get("h")) + ":"
							+ ((Integer) (o.get("m")) < 10 ? "0" + o.get("m") : o.get("m"));
				}
			} else {

				dateString += calendar.get(Calendar.YEAR) + "-"
						+ ((Integer) (o.get("M")) < 10 ? "0" + o.get("M") : o.get("M")) + "-"
						+ ((Integer) (o.get("d")) < 10 ? "0" + o.get("d") : o.get("d")) + " "
						+ dateString + "" + ((Integer) (o.get("h")) < 10 ? "0" + o.get("h") : o.get("h")) + ":"
						+ ((Integer) (o.get("m")) < 10 ? "0" + o.get("m") : o.get("m"));
			}
		} else {

			dateString += calendar.get(Calendar.YEAR) + "-"
					+ ((Integer) (o.get("M")) < 10 ? "0" + o.get("M") : o.get("M")) + "-"
					+ ((Integer) (o.get("d")) < 10 ? "0" + o.get("d") : o.get("d")) + " "
					+ dateString + "" + ((Integer) (o.get("h")) < 10 ? "0" + o.get("h") : o.get("h")) + ":"
					+ ((Integer) (o.get("m")) < 10 ? "0" + o.get("m") : o.get("m"));
		}
		return dateString;
	}

}
