/*
 * Binds a list of work-circle posts to rows of the workcircle_xiang layout, one row per element.
 * setData supplies the list, and getCount and getItem read it directly, so it must be set before
 * the adapter is attached. getView reuses recycled rows through a ViewHolder kept in the view tag.
 * On every bind it resets the visibility of each optional part, then fills in the text, tag,
 * article preview, image grid and a relative date, and wires clicks that open the post detail or
 * its attachments.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.widget.NoScrollGridView;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class WorkcircleDetailedAdapter extends BaseAdapter {
	
	private List<WorkcircleElement> mList;
	
	/**
	 * Caches one row's child views so findViewById runs only when the row is first inflated. The
	 * holder is stored with setTag and read back for recycled rows.
	 */
	public class ViewHolder {
		LinearLayout show;//条目布局，点击进入详情
		NoScrollGridView gv_img; // workcircle_img_item
		TextView tv_userName, tv_content, tv_time,
				tv_location;// 工友圈人名，地址
		ImageView iv_userHead, iv_line;// 用户头像,分隔线
		ImageView iv_article;//文章图片
		TextView tv_article;//文章标题
		LinearLayout ll_article;//原文场景
		TextView delete;// 删除
		LinearLayout ll_discusses;
		RelativeLayout lan;// 赞的布局
		LinearLayout lan1;// 评论
		TextView day;
		TextView month;
		TextView chakan; // 查看附件的控件
		TextView tv_tag;  //查看tag
		ImageView xian;
		ImageView comments;// 赞/评论
		ImageView good;// 赞/评论
		RelativeLayout rl_praises;// 赞的相对布局
		TextView tv_praises;  //赞的控件
	}
	
	private Context context;
	private int msgId = 0;
	
	/**
	 * The post list starts unset here, so setData must follow. The context is kept for inflation
	 * and for starting activities, and the loader is fetched with the user-head type.
	 */
	public WorkcircleDetailedAdapter(WorkcircleDetailed workcircleDetailed) {
		this.context = workcircleDetailed;
		
		userHeadImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true).cacheInMemory(true)
		.cacheOnDisk(false).displayer(new CircleBitmapDisplayer(false))
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.build();
		
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
	}

	public void setData(List<WorkcircleElement> _list) {
		mList = _list;
	}

	@Override
	public int getCount() {
		// Reads mList with no null check, so setData must have been called first.
		return mList.size();
	}

	@Override
	public WorkcircleElement getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			
			holder = new ViewHolder();
			// The row is inflated with attachToRoot false because the list view adds rows itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.workcircle_xiang, parent,false);
			holder.show = (LinearLayout) convertView.findViewById(R.id.xiang);
			holder.gv_img = (NoScrollGridView) convertView.findViewById(R.id.gv_img);
			holder.chakan = (TextView) convertView.findViewById(R.id.chakan);
			holder.day = (TextView) convertView.findViewById(R.id.day);
			holder.month = (TextView) convertView.findViewById(R.id.month);
			holder.delete = (TextView) convertView.findViewById(R.id.delete);
			holder.lan = (RelativeLayout) convertView.findViewById(R.id.rl_praises);
			holder.lan1 = (LinearLayout) convertView.findViewById(R.id.ll_discusses);
			holder.xian = (ImageView) convertView.findViewById(R.id.iv_line);
			holder.good = (ImageView) convertView.findViewById(R.id.good);
			holder.comments = (ImageView) convertView.findViewById(R.id.comments);
			holder.tv_tag = (TextView) convertView.findViewById(R.id.tv_tag);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.iv_article = (ImageView) convertView.findViewById(R.id.iv_article);
			holder.tv_article = (TextView) convertView.findViewById(R.id.tv_article);
			holder.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
			holder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
			holder.iv_line = (ImageView) convertView.findViewById(R.id.iv_line);
			holder.tv_praises = (TextView) convertView.findViewById(R.id.tv_praises);
			holder.ll_discusses = (LinearLayout) convertView.findViewById(R.id.ll_discusses);
			holder.ll_article = (LinearLayout) convertView.findViewById(R.id.ll_article);
			holder.rl_praises = (RelativeLayout) convertView.findViewById(R.id.rl_praises);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final WorkcircleElement element = getItem(position);
		
		//第一个显示的布局
		holder.show.setOnClickListener(new View.OnClickListener()//（点击跳到详情）
		{
			@Override
			public void onClick(View v) {
				// The listener is set again on every bind so a recycled row opens the element now
				// at this position. The context is cast to Activity so the result comes back under
				// request code 1001, with the post id sent as "msgId".
				Intent intent = new Intent(context, WorkcircleDetailItem.class);
				intent.putExtra("msgId", element.getId());
				((Activity) context).startActivityForResult(intent, 1001);
			}
		});
		
		//通用的部分
		if (element.getAttachs() != null && element.getAttachs().size()>0) {
			// Both branches set visibility because a recycled row keeps the previous post's state.
			// The attachment link appears only when there is at least one attachment.
			holder.chakan.setVisibility(View.VISIBLE);
		}else {
			holder.chakan.setVisibility(View.GONE);
		}
		
		//控件要隐藏
		holder.good.setVisibility(View.INVISIBLE);
		// These icons, the divider and the praise and comment areas are forced hidden on every
		// bind, so this list never shows them.
		holder.comments.setVisibility(View.INVISIBLE);
		holder.xian.setVisibility(View.GONE);
		holder.lan.setVisibility(View.GONE);
		holder.lan1.setVisibility(View.GONE);
		if (mList != null && mList.size()>0) {
			
			holder.gv_img.setVisibility(View.VISIBLE);
			// The column count follows the number of images. One image gives one column, and two
			// or four give two, so four images form a 2x2 square. Any other count, including 0, 3
			// or 5, gives three columns. WorkcircleImageGridAdapter sizes its cells by the same
			// counts.
			if (element.getImages().size()==1) {
				holder.gv_img.setNumColumns(1);
			}else {
				if (element.getImages().size()==2 || element.getImages().size()==4) {
					holder.gv_img.setNumColumns(2);
				}else {
					holder.gv_img.setNumColumns(3);
				}
			}
			
			holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element.getImages(), context));
			//设置gridview不接触时间
			holder.gv_img.setClickable(false);
			holder.gv_img.setPressed(false);
			holder.gv_img.setEnabled(false);
			
			holder.chakan.setOnClickListener(new View.OnClickListener()//点击查看的作用效果
			{
				@Override
				public void onClick(View v) {
					// The whole element is passed as an extra under the key "attachemnt", so the
					// attachment screen must read that exact key.
					Intent intent = new Intent(context, WorkcircleAttachment.class);
					intent.putExtra("attachemnt", element);
					context.startActivity(intent);
				}
			});
			
			
			holder.tv_content.setText(element.getContent());
			// Only null hides the content; an empty string leaves the view visible but blank.
			if (element.getContent() == null) {
				holder.tv_content.setVisibility(View.GONE);
			}else {
				holder.tv_content.setVisibility(View.VISIBLE);
			}
			
			if (!TextUtils.isEmpty(element.gettag())) {
				holder.tv_tag.setVisibility(View.VISIBLE);
				holder.tv_tag.setText(element.gettag());
			}else {
				holder.tv_tag.setVisibility(View.GONE);
			}
			
			// The article block appears only when a URL exists, and its picture loads only when an
			// image URL is present.
			if (TextUtils.isEmpty(element.getArticle_url())) {
				holder.ll_article.setVisibility(View.GONE);
			}else {
				holder.ll_article.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(element.getArticle_image())) {
					holder.iv_article.setVisibility(View.VISIBLE);
					imageLoader.displayImage(element.getArticle_image(), holder.iv_article);
				}else {
					holder.iv_article.setVisibility(View.GONE);
				}
				
				String article_url;
				String article_title = element.getArticle_title();
				// The label prefers the title and falls back to the URL, so a post with an empty
				// title shows its raw article URL as the link text.
				if (TextUtils.isEmpty(article_title)) {
					article_url = element.getArticle_url();
				}else {
					article_url = article_title;
				}
				
				holder.tv_article.setText(article_url);
				holder.tv_article.getPaint().setFakeBoldText(true);
			}
			
			holder.tv_userName.setText(element.getUser_name());
			holder.tv_userName.getPaint().setFakeBoldText(true);
			
			//对时间进行修饰
			String day = null;
			String month = null;
			String chi = null;
			
			Calendar calendarNow= Calendar.getInstance();
			Calendar calendar = Calendar.getInstance();
			
			calendar.setTime(element.getCreatetime());
			HashMap<String, Integer> birthHashMap = new HashMap<String, Integer>();
			
			//获取月份，0是1月
			birthHashMap.put("M", calendar.get(Calendar.MONTH)+1);//月份
			birthHashMap.put("d", calendar.get(Calendar.DAY_OF_MONTH));//获取日期
			
			// Today's date gives 今天 (today). In the same month, a day one less than today gives 昨天
			// (yesterday). Anything else shows a zero-padded day and a month label. For example,
			// if today is 20 March, a post from 5 March shows day "05" and month "3月", and one
			// from 19 March shows 昨天.
			if (calendar.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR)){//同年
				if (birthHashMap.get("M") == calendarNow.get(Calendar.MONTH) + 1) {//同月
					if (birthHashMap.get("d") == calendarNow.get(Calendar.DAY_OF_MONTH)) {//同日
						chi = "今天";
					}else if (birthHashMap.get("d") == (calendarNow.get(Calendar.DAY_OF_MONTH) - 1)) {
						chi = "昨天";
					}else {
						day = birthHashMap.get("d") < 10 ? "0" + String.valueOf(birthHashMap.get("d")) : birthHashMap.get("d")+"";
						month = birthHashMap.get("M") + "月";
					}
					
				}else {
					day = birthHashMap.get("d") < 10 ? "0" + String.valueOf(birthHashMap.get("d")) : birthHashMap.get("d")+"";
					month = birthHashMap.get("M") + "月";
				}
				
			}else {
				day = birthHashMap.get("d") < 10 ? "0" + String.valueOf(birthHashMap.get("d")) : birthHashMap.get("d")+"";
				month = birthHashMap.get("M") + "月";
			}
			
			//第几天
			if (chi != null) {
				holder.day.setText(chi);
				holder.day.getPaint().setFakeBoldText(true);
				holder.month.setText("");
			}else {
				holder.day.setText(day);
				holder.month.setText(month);
				holder.day.getPaint().setFakeBoldText(true);
				holder.month.getPaint().setFakeBoldText(true);
			}
			
			if (!TextUtils.isEmpty(element.getLocation())) {
				holder.tv_location.setVisibility(View.VISIBLE);
				holder.tv_location.setText(element.getLocation());
			}else {
				holder.tv_location.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	/**
	 * Round, memory-only display options built in the constructor.
	 */
	private DisplayImageOptions userHeadImageOptions;
	/**
	 * Loader used for the article picture.
	 */
	private ImageLoader imageLoader;
}
