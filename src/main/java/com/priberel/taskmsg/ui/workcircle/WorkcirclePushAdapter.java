/*
 * Binds a work-circle push list: each row shows the sender's avatar and name, either a text body
 * or a server-downloaded image, and either a praise icon or the text of the matching discussion
 * reply. Rows are built from three parallel lists that setData stores and getView reads at the
 * same position. Row views are recycled through a ViewHolder kept in the view tag. Tapping a row
 * opens WorkcircleDetailItem for that element and waits for a result.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.taskmsg.ui.widget.NoScrollGridView;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Date;
import java.util.List;

public class WorkcirclePushAdapter extends BaseAdapter {
	/**
	 * mList, elements and filecodes are parallel: index i of each describes row i, so each needs
	 * at least getCount() entries.
	 */
	private List<com.priberel.taskmsg.db.Msg> mList;
	private List<String> filecodes;
	private List<WorkcircleElement> elements;
	private Handler handler;
	private Context context;
	private WorkcircleElement element;
	private ImageLoader imageLoader;
	private DisplayImageOptions userHeadImageOptions;

	// 将数据绑定到mList中
	public void setData(List<Msg> result, List<WorkcircleElement> elements,
			List<String> filecodes) {
		// Keeps the caller's lists as given; it does not call notifyDataSetChanged itself.
		mList = result;
		this.elements = elements;
		this.filecodes = filecodes;
	}

	public WorkcirclePushAdapter(WorkcirclePush workcirclePush) {
		context = workcirclePush;
		// Avatar options: RGB_565 bitmaps, memory cache only, a circular displayer, and a reset
		// before loading so a recycled row does not briefly show the previous sender's avatar.
		this.userHeadImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.displayer(new CircleBitmapDisplayer(false))
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.build();
		// One loader serves both the avatar and the content image.
		this.imageLoader = BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		// The row count comes from elements alone, so setData must run before the list first asks
		// for a count.
		return elements.size();
	}

	@Override
	public WorkcircleElement getItem(int position) {
		WorkcircleElement element = elements.get(position);
		return element;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		handler = new Handler();
		ViewHolder holder = null;
		// A null convertView means no row can be reused: inflate one and cache its child views in
		// a holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.worickrcle_push, parent, false);
			holder.gv_img = (NoScrollGridView) convertView
					.findViewById(R.id.gv_img);
			holder.neirong = (TextView) convertView.findViewById(R.id.neirong);
			holder.content_image = (ImageView) convertView
					.findViewById(R.id.content_image);
			holder.good = (ImageView) convertView.findViewById(R.id.good);
			holder.iv_userHead = (ImageView) convertView
					.findViewById(R.id.iv_userHead);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.tv_userName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.container);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Msg msg = mList.get(position);
		// The element field is overwritten on every call, so the listener captures this row's
		// element in a local instead.
		element = elements.get(position);
		final WorkcircleElement clickedElement = element;
		holder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WorkcircleDetailItem.class);
				// The element id goes in as "msgId", and request code 1001 lets the hosting
				// activity, the WorkcirclePush passed to the constructor, recognise the result.
				intent.putExtra("msgId", clickedElement.getId());
				((Activity)context).startActivityForResult(intent, 1001);
			}
		});
		if (mList != null && mList.size() > 0) {

			try {

				String path = UserHelper.getUserHeadPath(
						msg.getSender_id(),
						Utility.GetApplication(context), null, null);
				if (path != null) {
					imageLoader.displayImage(path, 
							holder.iv_userHead, userHeadImageOptions);
				}
				holder.tv_userName.setText(UserHelper.getUserNameById(
						msg.getSender_id(), context,msg.getContent()));
				final String filecode = filecodes.get(position);
				// The literal "filecode" marks a row with no attachment: hide the image and show
				// the element's text, hiding that too when it is empty.
				if (filecode.equals("filecode")) {
					holder.content_image.setVisibility(View.GONE);
					if (TextUtils.isEmpty(element.getContent())) {
						holder.tv_content.setVisibility(View.GONE);
					} else {
						holder.tv_content.setVisibility(View.VISIBLE);
						holder.tv_content.setText(element.getContent());
					}
				} else {
					holder.content_image.setVisibility(View.VISIBLE);
					holder.tv_content.setVisibility(View.GONE);
					MeansApplication app = Utility.GetApplication(context);
					
					// Other codes become a download URL, e.g. fileCode "abc" gives serverUrl +
					// "TaskMsgDownload?fileCode=abc&sessionId=" + the current session id, loaded
					// with the loader's default options.
					imageLoader.displayImage(app.getServerUrl()
							+ "TaskMsgDownload?fileCode=" + filecode
							+ "&sessionId=" + app.getSessionId(), holder.content_image);

				}
				// Praise messages show the icon and the element's creation time instead of any
				// reply text.
				if (msg.getApp_code().equals("sys_workcircle_praise")) {
					holder.good.setVisibility(View.VISIBLE);
					holder.neirong.setVisibility(View.GONE);
					holder.tv_time.setText(DateHelper.HumanDate(element.getCreatetime(),false,false)); 
				} else {
					holder.good.setVisibility(View.GONE);
					holder.neirong.setVisibility(View.VISIBLE);
					String neiglieng = "";
					// Scans the discussions from last to first for one created by this message's
					// sender at exactly the message time in milliseconds; the first hit supplies
					// the text and time. With no hit the text is empty and tv_time is not set
					// here.
					for (int i = element.getDiscusses().size() - 1; i >= 0; i--) {
						int pid = element.getDiscusses().get(i).getCreater_id();
						Date creadt = element.getDiscusses().get(i).getCreatetime();
						if ((pid == msg.getSender_id().intValue())
								&& (msg.getMsg_time().getTime() == creadt
										.getTime())) {
							neiglieng = element.getDiscusses().get(i)
									.getContent();
							holder.tv_time.setText(DateHelper.HumanDate(creadt,false,false)); 
							break;
						}
					}
					//如果有表情就进行处理，否则不处理
					if(neiglieng.contains("[")&&neiglieng.contains("]")){
						
						// Only text holding both "[" and "]" goes through emoticon parsing into a
						// span; plain text is set directly.
						SpannableStringBuilder span = new SpannableStringBuilder(neiglieng);
						span.clearSpans();
						EmoticonsRexgexUtils.setTextFace(context,holder.neirong,neiglieng,span,FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
						holder.neirong.setText(span);
					}else{
						holder.neirong.setText(neiglieng);
					}
				}

			} catch (Exception e) {
				// Any failure while binding is printed and the row is returned with whatever was
				// set before it.
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		private NoScrollGridView gv_img;
		private TextView neirong;
		private ImageView good;
		private ImageView content_image, iv_userHead;
		private TextView tv_userName, tv_content, tv_time;
		private RelativeLayout container;
	}

}
