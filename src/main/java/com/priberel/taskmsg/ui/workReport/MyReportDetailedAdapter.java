/*
 * Binds a list of report entries to list rows, each showing the author, the report type and its
 * date range, the text, an image grid, a praise line and the comments, and handles the actions on
 * each row. getView reuses inflated rows through ViewHolder tags and sets every view again on each
 * call, so each field has to be set on every branch. Delete and praise change mList, or an entry's
 * praise list, on the spot. They send the matching request on a new thread without waiting for its
 * result, then call notifyDataSetChanged so the rows redraw. Comment taps pass the entry to the
 * owning MyReport through setCommentWorkcircle and showKeyBoard, and name taps start ReportDetail,
 * which needs context to be an Activity.
 */
package com.priberel.taskmsg.ui.workReport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.taskmsg.ui.widget.NoScrollGridView;
import com.priberel.taskmsg.ui.widget.VerticalImageSpan;
import com.priberel.taskmsg.ui.workcircle.GoodView;
import com.priberel.taskmsg.ui.workcircle.WorkcircleDiscuss;
import com.priberel.taskmsg.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import com.priberel.taskmsg.ui.workcircle.WorkcirclePraises;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyReportDetailedAdapter extends BaseAdapter {

	/**
	 * Rows in display order. setData replaces this reference and delete removes from it, so the
	 * list passed in must support remove.
	 */
	private List<ReportElement> mList;
	private Context context;
	/**
	 * Owning screen: it receives the entry being commented on and opens the input. The comment
	 * icon passes null to showKeyBoard, and tapping another user's comment passes that user's id.
	 */
	private MyReport wtf;
	/**
	 * One shared instance plays the +1 animation over whichever heart was tapped.
	 */
	private GoodView mGoodView;
	private String hodler;
	private int msgId=0;

	private DisplayImageOptions userHeadImageOptions;
	private ImageLoader imageLoader;

	public MyReportDetailedAdapter(Context _context,final MyReport wtf) {
		this.context=_context;
		this.wtf=wtf;
		this.mList = new ArrayList<ReportElement>();
		this.mGoodView = new GoodView(_context);
		// The image view is reset before each load so a recycled row does not keep showing the
		// previous author's avatar while the new one loads.
		this.userHeadImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		this.imageLoader = BitmapHelper.getImageLoader(_context, BitmapHelper.ImageLoaderType_userHead);
	}

	/**
	 * Does not notify the list; call reflesh afterwards so the rows redraw.
	 */
	public void setData(List<ReportElement> _list) {
		mList = _list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ReportElement getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when a row above is deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.report_adapter, parent,false);
			holder.gv_img = (NoScrollGridView) convertView
					.findViewById(R.id.gv_img);
			holder.good = (ImageView) convertView.findViewById(R.id.good);
			holder.comments = (ImageView) convertView
					.findViewById(R.id.comments);
			holder.iv_userHead = (ImageView) convertView
					.findViewById(R.id.iv_userHead);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.tv_userName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			holder.tv_location = (TextView) convertView
					.findViewById(R.id.tv_location);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.iv_line = (ImageView) convertView.findViewById(R.id.iv_line);
			holder.delete=(TextView) convertView.findViewById(R.id.delete);
			holder.tv_praises = (TextView) convertView
					.findViewById(R.id.tv_praises);
			holder.ll_discusses = (LinearLayout) convertView
					.findViewById(R.id.ll_discusses);
			holder.tv_type=(TextView) convertView.findViewById(R.id.tv_type);
			holder.tv_end_data=(TextView) convertView.findViewById(R.id.tv_end_data);
			holder.tv_start_data=(TextView) convertView.findViewById(R.id.tv_start_data);
			holder.rl_praises=(RelativeLayout) convertView.findViewById(R.id.rl_praises);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Delete is shown only on the current user's own entries. INVISIBLE keeps the button's
		// space in the layout on other rows.
		final int userid=mList.get(position).getUser_id();
		int user_id=Utility.GetApplication(context).getCurrentUser(false).getUser_id();
		if(userid==user_id){
			holder.delete.setVisibility(View.VISIBLE);
		}else{
			holder.delete.setVisibility(View.INVISIBLE);
		}

		final ReportElement item = getItem(position);

		try {

			final ReportElement element = item;
			//判断用户是否点赞
			holder.good.setImageResource(R.drawable.workcircle_unpraise);
			for (WorkcirclePraises wp : element.getPraises()) {
				if(wp.getPraiser_id() == user_id){
					holder.good.setImageResource(R.drawable.heart);
					break;
				}
			}
			holder.delete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					delete(element);
				}
			});
			final ViewHolder holder1 = holder;
			holder.good.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					praises(element, holder1.good);
				}
			});
			holder.comments.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//评论
					wtf.setCommentWorkcircle(element);
					wtf.showKeyBoard(null);
				}
			});

			// All binding below runs only when the list is non-empty, which holds whenever a row
			// is requested.
			if (mList != null&& mList.size() > 0) {
				holder.gv_img.setVisibility(View.VISIBLE);
				// Column count follows the image count: 1 gives 1 column, 2 or 4 give 2, and 0, 3,
				// 5 or more give 3 (for example, 4 images form a 2x2 grid).
				if (element.getImages().size() == 1) {
					holder.gv_img.setNumColumns(1);
				} else if (element.getImages().size() == 2
						|| element.getImages().size() == 4) {
					holder.gv_img.setNumColumns(2);
				} else {
					holder.gv_img.setNumColumns(3);
				}
				// Type 1 shows only the begin date. Type 2 and every other value show begin~end.
				// Each date keeps its first ten characters, so a shorter string throws and the
				// outer catch ends the binding of this row.
				if(element.getType() == 1){
					holder.tv_type.setText("日报");
					String str = element.getBegin_date();
					String begin=str.substring(0, 10);
					holder.tv_start_data.setText("("+begin+")");
					holder.tv_end_data.setText("");
				}else if(element.getType()==2){
					holder.tv_type.setText("周报");
					String str = element.getBegin_date();
					String begin=str.substring(0, 10);
					String str1 = element.getEnd_date();
					String end=str1.substring(0, 10);
					holder.tv_start_data.setText("("+begin+"~");
					holder.tv_end_data.setText(end+")");
				}else{
					String str = element.getBegin_date();
					String begin=str.substring(0, 10);
					String str1 = element.getEnd_date();
					String end=str1.substring(0, 10);
					holder.tv_type.setText("月报");
					holder.tv_start_data.setText("("+begin+"~");
					holder.tv_end_data.setText(end+")");
				}
				// Empty content hides the text view. Otherwise a long press offers to copy the raw
				// content.
				if (TextUtils.isEmpty(element.getContent())) {
					holder.tv_content.setVisibility(View.GONE);

				} else {
					holder.tv_content.setText(element.getContent());
					holder.tv_content.setVisibility(View.VISIBLE);
					setTextMsgLongClick(holder.tv_content, element.getContent());
				}
				
				// A new grid adapter is set on each bind. A tap opens the image viewer at the
				// tapped index over this entry's image list.
				holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element.getImages(), context));
				holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						imageBrower(position, element.getImages());
					}
				});

				//提取用户头像
				String userHeadPaht = UserHelper.getUserHeadPath(element.getUser_id(), Utility.GetApplication(context), null, null);
				// The avatar is loaded only when a path is found for the author.
				if (userHeadPaht != null)
					imageLoader.displayImage(userHeadPaht,
							holder.iv_userHead, userHeadImageOptions);
				holder.tv_userName.setText(element.getUser_name());
				// The name and the avatar both open ReportDetail for this author with request code
				// 1001.
				holder.tv_userName.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ReportDetail.class);
						intent.putExtra("userid", userid);
						intent.putExtra("name", element.getUser_name());
						((Activity) context).startActivityForResult(intent, 1001);
					}
				});
				holder.iv_userHead.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ReportDetail.class);
						intent.putExtra("userid", userid);
						intent.putExtra("name", element.getUser_name());
						((Activity) context).startActivityForResult(intent, 1001);
						
					}
				});
				//长安编辑
				holder.iv_userHead.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						// A long press on the avatar opens ReportIteam with this entry's id as
						// msgId.
						Intent intent = new Intent(context, ReportIteam.class);
						intent.putExtra("msgId", element.getId());
						((Activity) context).startActivityForResult(intent, 1001);
						return true;
					}
				});
				holder.tv_time.setText(DateHelper.HumanDate(element.getCreatetime(), false, false));
				if(!TextUtils.isEmpty(element.getLocation())){
					holder.tv_location.setVisibility(View.VISIBLE);
					holder.tv_location.setText(element.getLocation());
				}else{
					holder.tv_location.setVisibility(View.GONE);
				}
				//处理点赞信息
				holder.tv_praises.setText("");
				// Builds one line: an icon, a space, then each praiser's name as a clickable span
				// that opens ReportDetail. For praisers A, B and C the text reads icon A、B、C.
				// Praises with an empty name are skipped.
				if (element.getPraises() != null
						&& element.getPraises().size() > 0) {
					holder.rl_praises.setVisibility(View.VISIBLE);
					// A single space carries the image span so the icon sits inline with the
					// names.
					SpannableString imgSs = new SpannableString(" ");
					Drawable d = context.getResources().getDrawable(R.drawable.workcircle_praise);
					// ImageSpan draws at the drawable's bounds, so they must be set to its
					// intrinsic size.
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					//设置自定义Span
					VerticalImageSpan imgSpan = new VerticalImageSpan(d);
					imgSs.setSpan(imgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.tv_praises.append(imgSs);
					holder.tv_praises.append(" ");
					for (int i = 0; i < element.getPraises().size(); i++) {
						final WorkcirclePraises wp = element.getPraises().get(
								i);
						if(TextUtils.isEmpty(wp.getPraiser_name())){
							continue;
						}
						SpannableString spanString = new SpannableString(wp.getPraiser_name());
						spanString.setSpan(new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setColor(Color.parseColor("#7888a9"));
								ds.setUnderlineText(false);
							}
							@Override
							public void onClick(View widget) {
								Intent intent =new Intent(context, ReportDetail.class);
								intent.putExtra("userid", wp.getPraiser_id());
								intent.putExtra("name", wp.getPraiser_name());
								((Activity) context).startActivityForResult(intent, 1001);
							}
						}, 0, wp.getPraiser_name().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.tv_praises.append(spanString);
						
						// The separator goes after every praise except the last one, decided by
						// index.
						if(i<element.getPraises().size() - 1){
							holder.tv_praises.append("、");
						}
					}
				    // Without LinkMovementMethod the ClickableSpans would not receive taps.
				    holder.tv_praises.setMovementMethod(LinkMovementMethod.getInstance());
				    holder.tv_praises.setBackgroundResource(R.drawable.tapable_dark_selector);
				    
				    //长按禁用点赞功能
				    holder.tv_praises.setOnLongClickListener(new OnLongClickListener() {
						
						// Returning true consumes the long press on the praise line so no other
						// handler runs.
						@Override
						public boolean onLongClick(View v) {
							return true;
						}
					});

				} else {
					holder.rl_praises.setVisibility(View.GONE);
				}

				// A recycled row still holds the previous entry's comment views, so they are
				// cleared first.
				holder.ll_discusses.removeAllViews();

				// Each comment becomes a TextView. When to_user_id is set and differs from the
				// creator it reads "creator回复target：content". Otherwise it reads
				// "creator：content". Comments with no creator name are skipped.
				for (final WorkcircleDiscuss wd : element.getDiscusses()) {
					TextView dsTv = new TextView(context);

					if (TextUtils.isEmpty(wd.getCreater_name())) {
						continue;
					}

					SpannableString showName = null;

					if(wd.getTo_user_id()==null){
						showName = setSpannable(wd.getCreater_id(),wd.getCreater_name());
					}else{
						//如果创建人与回复人不同
						if(!wd.getTo_user_id().equals(wd.getCreater_id()))
						{
							//评论创建人
							showName = setSpannable(wd.getCreater_id(),wd.getCreater_name());
							dsTv.append(showName);
							
							dsTv.append("回复");
							
							//被评论用户
							String toName=UserHelper.getUserNameById(wd.getTo_user_id(), context, null);
							showName = setSpannable(wd.getTo_user_id(),toName);
						}
						else{
							showName = setSpannable(wd.getCreater_id(),wd.getCreater_name());
						}
					}

					dsTv.append(showName);
					dsTv.append("：");
					// The content is appended after the names, so setContent must append rather
					// than replace.
					setContent(dsTv,wd.getContent());

					dsTv.setPadding(DensityHelper.dip2px(context, 5), DensityHelper.dip2px(context, 2), DensityHelper.dip2px(context, 5), DensityHelper.dip2px(context, 2));
					dsTv.setMovementMethod(LinkMovementMethod.getInstance());
					dsTv.setBackgroundResource(R.drawable.tapable_dark_selector);
					// A long press copies only the comment content, not the names in front of it.
					setTextMsgLongClick(dsTv, wd.getContent());
					
					// A tap marks this entry for commenting. The keyboard opens, set to reply to
					// the comment's author, only when that author is not the current user. A tap
					// on one's own comment does nothing more.
					dsTv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							//评论
							wtf.setCommentWorkcircle(element);
							if(wd.getCreater_id().intValue()!=user_id)
							{
								wtf.showKeyBoard(wd.getCreater_id());
							}
						}
					});
					holder.ll_discusses.addView(dsTv);
				}
				
				// The divider shows when the entry has at least one comment or praise. These
				// counts include the items skipped above for empty names.
				if (element.getDiscusses().size() <= 0&& element.getPraises().size() <= 0) {
					holder.iv_line.setVisibility(View.GONE);
				} else {
					holder.iv_line.setVisibility(View.VISIBLE);
				}

			}

		} catch (Exception e) {
			// Any exception while binding is printed and the row is returned as far as it was
			// bound.
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Appends content to the view. When it contains both '[' and ']' it goes through
	 * EmoticonsRexgexUtils.setTextFace on a span builder first, which turns bracketed tokens into
	 * faces. Plain text is appended as is.
	 */
	private void setContent(TextView tv_content, final String content) {
        if(content.contains("[")&&content.contains("]")){
            SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
            spannableString.clearSpans();
            EmoticonsRexgexUtils.setTextFace(this.context, tv_content, content, spannableString,-2,-2);
            tv_content.append(spannableString);
        } else {
        	tv_content.append(content);
        }
    }
	
	/**
	 * Cached child views of one inflated row, stored as the row's tag.
	 */
	public class ViewHolder {
		RelativeLayout rl_praises;
		NoScrollGridView gv_img;
		ImageView good;
		ImageView comments;
		ImageView iv_userHead;
		TextView tv_content;
		TextView tv_userName;
		TextView tv_location;
		TextView tv_time;
		ImageView iv_line;
		TextView delete;
		TextView tv_praises;
		LinearLayout ll_discusses;
		TextView tv_type;
		TextView tv_end_data;
		TextView tv_start_data;
	}

	/**
	 * Wraps the whole name in a ClickableSpan with the same colour and no underline as the praiser
	 * names. A tap opens ReportDetail for id with request code 1001.
	 */
	private SpannableString setSpannable(final Integer id,final String name){
		SpannableString dsName = new SpannableString(name);
		dsName.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.parseColor("#7888a9"));
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				Intent intent =new Intent(context,ReportDetail.class);
				intent.putExtra("userid", id);
				intent.putExtra("name", name);
				((Activity) context).startActivityForResult(intent, 1001);
			}
		}, 0,name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return dsName;
	}

	/**
	 * A long press shows a copy dialog, and confirming it copies content to the clipboard.
	 * Returning true consumes the long press so no click follows it.
	 */
	private void setTextMsgLongClick(final TextView tv, final String content) {
		tv.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
				dialog.showDialog(new DialogHelper.OnDialogListener() {

					@Override
					public void onClick() {
						Utility.CopyText(content, tv.getContext());
					}
				});
				return true;
			}
		});

	}
	/**
	 * Opens the image viewer at the tapped index. The cast requires the list to be Serializable at
	 * runtime for the Intent extra.
	 */
	protected void imageBrower(int position, List<String> urls2) {
		Intent intent = new Intent(context,
				 RenXinImageViewActivity.class);
		intent.putExtra("image_urls", (Serializable) urls2);
		intent.putExtra("image_index", position);
		intent.putExtra("image_flag", "web");
		context.startActivity(intent);
	}

	/**
	 * After the user confirms, the report/delete request runs on a background thread. A failure is
	 * only logged through Utility.DebugError.
	 */
	public void delete(final ReportElement element) {
		DialogHelper dialog = new DialogHelper(context, null);
		dialog.showDelDialog(new DialogHelper.OnDialogListener() {

			@Override
			public void onClick() {
				new Thread(new Runnable() {

					@Override
					public void run() {
						HashMap<String, Object> reqMap = ServerHelper
								.createArgsMap(
										Utility.GetApplication(context), true);
						reqMap.put("msgId", element.getId());
						try {
							ServerHelper.RequestService("minva",
									"report/delete", reqMap,
									Utility.GetApplication(context));
						} catch (Exception e) {
							Utility.DebugError(e);
						}
					}
				}).start();
				// The row is removed and redrawn right after the request starts, not after it
				// completes, so the list changes even when the server call fails.
				mList.remove(element);
				reflesh();
			}
		});
		
	}

	/**
	 * Redraws every row from mList.
	 */
	public void reflesh() {
		notifyDataSetChanged();
	}

	/**
	 * A second praise by the same user only shows a toast and returns. Otherwise it sends
	 * report/praise on a background thread, plays the +1 animation over the tapped heart and adds
	 * a local praise record.
	 */
	public void praises(final ReportElement element, ImageView good) {
		//判断用户是否点过赞
		for (WorkcirclePraises wp : element.getPraises()) {
			// Both ids are unboxed, so a null praiser id here throws.
			if (wp.getPraiser_id().intValue() == Utility.GetApplication(context).getCurrentUser(false)
					.getUser_id().intValue()) {
				Toast.makeText(context, "您已经赞过了", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		//加入点赞人
		final WorkcirclePraises wp = new WorkcirclePraises();
		wp.setCreatetime(new Date());
		wp.setPraiser_id(Utility.GetApplication(context).getCurrentUser(false).getUser_id());
		wp.setPraiser_name(Utility.GetApplication(context).getCurrentUser(false).getName());
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(context), true);
				reqMap.put("msgId", element.getId());
				try {
					ServerHelper.RequestService("minva", "report/praise",reqMap, Utility.GetApplication(context));
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();
		// 显示点赞动画
		mGoodView.setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
		mGoodView.show(good);
		// The praise is added before the server answers, and notifyDataSetChanged rebinds the row
		// from it.
		element.getPraises().add(wp);
		notifyDataSetChanged();
	}

}
