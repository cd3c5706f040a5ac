/*
 * Binds a list of work-circle posts to list rows, each showing the author's head image and name,
 * the text, an image grid, an optional article link, location, tag, time, the names of those who
 * praised it, and the discussion lines. getView reuses rows through a ViewHolder kept in the row's
 * tag, and it resets every field on every call because a recycled row still holds the previous
 * post's state. Taps open other screens through the context cast to Activity, using request code
 * 1006 for the comment screen and 1001 for profile and web screens. Delete, favorite/forward and
 * praise send their requests on new threads through ServerHelper. Delete and praise change the
 * local list at once, while favorite/forward posts a toast back through the Handler.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.annotation.TargetApi;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.widget.AdapterView.OnItemClickListener;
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
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.DialogHelper.OnChoiceDialogListener;
import com.priberel.taskmsg.util.DialogHelper.OnDialogListener;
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

/**
 * Rows come from mList, which starts empty, so getCount is 0 until setData supplies a list.
 */
public class WorkcircleAdapter extends BaseAdapter {
	/**
	 * Used to inflate rows, resolve resources and start screens; several listeners cast it to
	 * Activity, so it must be an Activity or those taps throw ClassCastException.
	 */
	private Context context;
	/**
	 * Held by reference: delete removes from it and praises appends to the element's praise list
	 * in place, so the caller's list changes too.
	 */
	private List<WorkcircleElement> mList;
	/**
	 * The no-argument constructor binds this Handler to the constructing thread's Looper, which is
	 * where onSellect's result toast and reload run.
	 */
	private Handler handler = null;
	/**
	 * Fragment that is told which post is being commented on, is asked to reload after a forward,
	 * and whose activity runs the image viewer transition.
	 */
	private WorkcircleTabFragment wtf;
	/**
	 * One shared instance that floats the "+1" over whichever praise icon was tapped.
	 */
	GoodView mGoodView;
	private DisplayImageOptions userHeadImageOptions;
	private ImageLoader imageLoader;

	public WorkcircleAdapter(Context _context, WorkcircleTabFragment wtf) {
		this.context = _context;
		this.wtf = wtf;
		this.mList = new ArrayList<WorkcircleElement>();
		handler = new Handler();
		mGoodView = new GoodView(_context);
		// resetViewBeforeLoading clears a recycled ImageView before the new head loads, so a row
		// does not briefly show the previous author; heads are cached in memory only, in RGB_565,
		// and drawn as circles.
		userHeadImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// The same loader also draws article images, with its default options rather than the
		// circular head options.
		imageLoader = BitmapHelper.getImageLoader(context,
				BitmapHelper.ImageLoaderType_userHead);
	}

	/**
	 * Only swaps the reference and does not notify; the caller must call reflesh afterwards for
	 * the list to redraw.
	 */
	public void setData(List<WorkcircleElement> _list) {
		this.mList = _list;
	}

	@Override
	public int getCount() {
		return this.mList.size();
	}

	@Override
	public WorkcircleElement getItem(int position) {
		return this.mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so after a delete the ids of the rows below it shift by
		// one.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflating and looking up views happens only for a new row; a recycled row gets its
		// holder back from the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.workcircle_item, parent, false);
			holder.gv_img = (NoScrollGridView) convertView
					.findViewById(R.id.gv_img);
			holder.attachment = (ImageView) convertView
					.findViewById(R.id.iv_attachment);
			holder.tv_tag = (TextView) convertView.findViewById(R.id.tv_tag);
			holder.good = (ImageView) convertView.findViewById(R.id.good);
			holder.comments = (ImageView) convertView
					.findViewById(R.id.comments);
			holder.iv_userHead = (ImageView) convertView
					.findViewById(R.id.iv_userHead);
			holder.collect = (ImageView) convertView.findViewById(R.id.collect);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.iv_article = (ImageView) convertView
					.findViewById(R.id.iv_article);
			holder.tv_article = (TextView) convertView
					.findViewById(R.id.tv_article);
			holder.tv_userName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			holder.tv_location = (TextView) convertView
					.findViewById(R.id.tv_location);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.iv_line = (ImageView) convertView.findViewById(R.id.iv_line);
			holder.delete = (TextView) convertView.findViewById(R.id.delete);
			holder.tv_praises = (TextView) convertView
					.findViewById(R.id.tv_praises);
			holder.ll_discusses = (LinearLayout) convertView
					.findViewById(R.id.ll_discusses);
			holder.ll_article = (LinearLayout) convertView
					.findViewById(R.id.ll_article);
			holder.rl_praises = (RelativeLayout) convertView
					.findViewById(R.id.rl_praises);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Copied into a final local so the name and head click listeners can open this author's
		// profile.
		final int userid = mList.get(position).getUser_id();
		// The current user's id, unboxed to int here, is compared against the post author, the
		// praisers and the discussion creators below.
		int user_id = Utility.GetApplication(context).getCurrentUser(false)
				.getUser_id();

		// 删除
		if (userid == user_id) {
			holder.delete.setVisibility(View.VISIBLE);
		} else {
			holder.delete.setVisibility(View.INVISIBLE);
		}

		final WorkcircleElement element = getItem(position);

		// 判断赞的颜色
		holder.good.setImageResource(R.drawable.workcircle_unpraise);
		for (WorkcirclePraises wp : element.getPraises()) {
			if (wp.getPraiser_id() == user_id) {
				holder.good.setImageResource(R.drawable.heart);
				break;
			}
		}

		// The attachment icon shows only when the post has at least one attachment; a null list
		// counts as none.
		if (element.getAttachs() != null && element.getAttachs().size() > 0) {
			holder.attachment.setVisibility(View.VISIBLE);
		} else {
			holder.attachment.setVisibility(View.GONE);
		}

		holder.attachment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						WorkcircleAttachment.class);
				// The extra key is spelled "attachemnt", and the receiving screen must read that
				// exact key.
				intent.putExtra("attachemnt", element);
				context.startActivity(intent);
			}
		});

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
				// The row's own praise icon is passed along so the +1 animation appears over the
				// icon that was tapped.
				praises(element, holder1.good);

			}

		});

		holder.comments.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The post and its row position are stored on the fragment before the comment
				// screen opens; toUserId 0 here, whereas tapping a discussion line passes that
				// line's creator id.
				wtf.setCommentWorkcircle(element, position);
				Intent intent = new Intent();
				intent.setClass(context, WorkcircleCommentActivity.class);
				intent.putExtra("data", element);
				intent.putExtra("toUserId", 0);
				((Activity) context).startActivityForResult(intent, 1006);
				((Activity) context).overridePendingTransition(R.anim.fade_in,
						R.anim.fade_out);
			}
		});

		holder.collect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without an article URL only "收藏" is offered; with one, a two-item choice maps
				// index 0 to the favorite request and index 1 to the forward request.
				if (TextUtils.isEmpty(element.getArticle_url())) {
					DialogHelper dialog = new DialogHelper(context, "收藏");
					dialog.showDialog(new OnDialogListener() {
						@Override
						public void onClick() {
							onSellect(element.getId(), "workcircle/favorite",
									"收藏");
						}
					});
				} else {
					DialogHelper dialog = new DialogHelper(context, "收藏", "转发");
					dialog.showChoiceDialog(new OnChoiceDialogListener() {

						@Override
						public void onClick(int position) {
							switch (position) {
							case 0:
								onSellect(element.getId(),
										"workcircle/favorite", "收藏");
								break;

							case 1:
								onSellect(element.getId(),
										"workcircle/forward", "转发");
								break;
							}
						}
					});
				}
			}
		});
		if (mList != null && mList.size() > 0) {
			// The grid hides when there are no images; with zero images the size rules below still
			// run but have no visible effect.
			if (element.getImages().size() > 0) {
				holder.gv_img.setVisibility(View.VISIBLE);
			} else {
				holder.gv_img.setVisibility(View.GONE);
			}

			/** 9张图的尺寸调整 */
			ViewGroup.LayoutParams lp = holder.gv_img.getLayoutParams();
			if (element.getImages().size() == 1) {
				holder.gv_img.setNumColumns(1);
				lp.width = DensityHelper
						.dip2px(convertView.getContext(), 120);
				lp.height = DensityHelper
						.dip2px(convertView.getContext(), 120);
				holder.gv_img.setLayoutParams(lp);
			} else if (element.getImages().size() == 2
					|| element.getImages().size() == 4) {
				holder.gv_img.setNumColumns(2);
				lp.width = DensityHelper
						.dip2px(convertView.getContext(), 181);
				lp.height = DensityHelper
						.dip2px(convertView.getContext(), 181);
				holder.gv_img.setLayoutParams(lp);
			} else {
				holder.gv_img.setNumColumns(3);
				lp.width = DensityHelper
						.dip2px(convertView.getContext(), 242);
				lp.height = DensityHelper
						.dip2px(convertView.getContext(), 242);
				holder.gv_img.setLayoutParams(lp);
			}

			// The copy-on-long-press listener is attached only when there is text to copy.
			if (TextUtils.isEmpty(element.getContent())) {
				holder.tv_content.setVisibility(View.GONE);
			} else {
				holder.tv_content.setText(element.getContent());
				holder.tv_content.setVisibility(View.VISIBLE);
				setTextMsgLongClick(holder.tv_content, element.getContent());
			}

			// A fresh image adapter is built on every bind, so a recycled grid never keeps the
			// previous post's images.
			holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element
					.getImages(), context));

			holder.gv_img.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// This position is the tapped image's index inside the grid, not the row
					// position captured by the outer method.
					imageBrower(position, element.getImages());
				}
			});

			// The head image is requested only when UserHelper returns a path for the author.
			String userHeadPaht = UserHelper.getUserHeadPath(
					element.getUser_id(),
					Utility.GetApplication(context), null, null);
			if (userHeadPaht != null) {
				imageLoader.displayImage(userHeadPaht, holder.iv_userHead,
						userHeadImageOptions);
			}
			// The article block is shown only for posts with an article URL; its image shows only
			// when an image URL is present.
			if (TextUtils.isEmpty(element.getArticle_url())) {
				holder.ll_article.setVisibility(View.GONE);
			} else {
				holder.ll_article.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(element.getArticle_image())) {
					holder.iv_article.setVisibility(View.VISIBLE);
					imageLoader.displayImage(element.getArticle_image(),
							holder.iv_article);
				} else {
					holder.iv_article.setVisibility(View.GONE);
				}
				String title = element.getArticle_title();
				// An empty article title falls back to showing the raw URL, so the block is never
				// blank.
				if (TextUtils.isEmpty(title)) {
					title = element.getArticle_url();
				}
				holder.tv_article.setText(title);
				holder.tv_article.getPaint().setFakeBoldText(true);
				holder.ll_article.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(context, WorkcircleWeb.class);
						// Opens the web screen for the article with request code 1001, the same
						// code used for the profile screens.
						intent.putExtra("msgId", element.getId());
						intent.putExtra("url", element.getArticle_url());
						((Activity) context).startActivityForResult(intent,
								1001);
					}
				});
			}
			holder.tv_userName.setText(element.getUser_name());
			holder.tv_userName.getPaint().setFakeBoldText(true);
			holder.tv_userName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context,
							WorkcircleDetailed.class);
					intent.putExtra("userid", userid);
					intent.putExtra("name", element.getUser_name());
					((Activity) context).startActivityForResult(intent,
							1001);
				}
			});

			holder.iv_userHead.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context,
							WorkcircleDetailed.class);
					intent.putExtra("userid", userid);
					intent.putExtra("name", element.getUser_name());
					((Activity) context).startActivityForResult(intent,
							1001);
				}
			});
			// The creation time is turned into display text by DateHelper.HumanDate; the two
			// boolean flags are passed as false.
			holder.tv_time.setText(DateHelper.HumanDate(
					element.getCreatetime(), false, false));
			if (!TextUtils.isEmpty(element.getLocation())) {
				holder.tv_location.setVisibility(View.VISIBLE);
				holder.tv_location.setText(element.getLocation());
			} else {
				holder.tv_location.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(element.gettag())) {
				holder.tv_tag.setVisibility(View.VISIBLE);
				holder.tv_tag.setText(element.gettag());
			} else {
				holder.tv_tag.setVisibility(View.GONE);
			}

			// Cleared first because the names below are appended; a recycled row would otherwise
			// keep the previous post's names.
			holder.tv_praises.setText("");

			if (element.getPraises().size() > 0) {
				holder.rl_praises.setVisibility(View.VISIBLE);
				// A single space carries an image span, so the praise icon sits inline before the
				// first name.
				SpannableString imgSs = new SpannableString(" ");
				Drawable d = context.getResources().getDrawable(
						R.drawable.workcircle_praise);
				// Without bounds the drawable has zero size, and the image span would draw
				// nothing.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				VerticalImageSpan imgSpan = new VerticalImageSpan(d);
				imgSs.setSpan(imgSpan, 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_praises.append(imgSs);
				holder.tv_praises.append(" ");
				// Praisers with empty names are skipped; "、" is added after every name except the
				// one at the last index. For example, A and B give icon, A、B.
				for (int i = 0; i < element.getPraises().size(); i++) {

					final WorkcirclePraises wp = element.getPraises().get(i);
					if (!TextUtils.isEmpty(wp.getPraiser_name())) {
						SpannableString spanString = new SpannableString(
								wp.getPraiser_name());
						spanString.setSpan(new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								// Link colour without underline, the same style setSpannable uses
								// for discussion names.
								ds.setColor(Color.parseColor("#7888a9"));
								ds.setUnderlineText(false);
							}

							@Override
							public void onClick(View widget) {
								Intent intent = new Intent(context,
										WorkcircleDetailed.class);
								// Opens the tapped praiser's profile rather than the post
								// author's.
								intent.putExtra("userid", wp.getPraiser_id());
								intent.putExtra("name", wp.getPraiser_name());
								((Activity) context)
										.startActivityForResult(
												intent,
												1001);
							}
						}, 0, wp.getPraiser_name().length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.tv_praises.append(spanString);
						if (i < element.getPraises().size() - 1) {
							holder.tv_praises.append("、");
						}
					}
				}
				// Without LinkMovementMethod the ClickableSpans would draw but never receive taps.
				holder.tv_praises.setMovementMethod(LinkMovementMethod
						.getInstance());
				holder.tv_praises
						.setBackgroundResource(R.drawable.tapable_dark_selector);
				// The long press is consumed and does nothing, so it is not handled as a long
				// press on the row.
				holder.tv_praises.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
			} else {
				holder.rl_praises.setVisibility(View.GONE);
			}

			// Recycled rows still hold the previous post's discussion views, so they are all
			// removed before rebuilding.
			holder.ll_discusses.removeAllViews();
			for (final WorkcircleDiscuss wd : element.getDiscusses()) {

				TextView dsTv = new TextView(context);
				if (!TextUtils.isEmpty(wd.getCreater_name())) {
					SpannableString showName;
					// Three cases: no target gives "creator：content"; a target different from the
					// creator gives "creator回复target：content", with the target's name looked up by
					// id; a target equal to the creator is shown like no target.
					if (wd.getTo_user_id() == null) {
						showName = setSpannable(wd.getCreater_id(),
								wd.getCreater_name());
					} else if (!wd.getTo_user_id().equals(wd.getCreater_id())) {
						showName = setSpannable(wd.getCreater_id(),
								wd.getCreater_name());
						// The creator part is appended here, and showName then becomes the target,
						// which is appended after "回复" below.
						dsTv.append(showName);
						dsTv.append("回复");
						String toName = UserHelper.getUserNameById(wd.getTo_user_id(), context, null);
						showName = setSpannable(wd.getTo_user_id(), toName);
					} else {
						showName = setSpannable(wd.getCreater_id(),
								wd.getCreater_name());
					}
					dsTv.append(showName);
					dsTv.append("：");
					// setContent appends the text after the name and colon, turning emoticon codes
					// into images when brackets are present.
					setContent(dsTv, wd.getContent());
					dsTv.setPadding(DensityHelper.dip2px(context, 5),
							DensityHelper.dip2px(context, 2),
							DensityHelper.dip2px(context, 5),
							DensityHelper.dip2px(context, 2));
					dsTv.setMovementMethod(LinkMovementMethod.getInstance());
					dsTv.setBackgroundResource(R.drawable.tapable_dark_selector);
					// A long press copies only the comment text, not the names before it.
					setTextMsgLongClick(dsTv, wd.getContent());
					dsTv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							wtf.setCommentWorkcircle(element, position);
							// Tapping a line records the post on the fragment in every case, but
							// opens the reply screen only for lines written by someone else, with
							// that writer as toUserId.
							if (wd.getCreater_id() != user_id) {
								Intent intent = new Intent();
								intent.setClass(context,
										WorkcircleCommentActivity.class);
								intent.putExtra("data",
										element);
								intent.putExtra("toUserId", wd.getCreater_id());
								((Activity) context).startActivityForResult(
										intent,
										1006);
								((Activity) context).overridePendingTransition(
										R.anim.fade_in, R.anim.fade_out);
							}
						}
					});
					holder.ll_discusses.addView(dsTv);
				}
			}
			if (element.getDiscusses().size() > 0
					|| element.getPraises().size() > 0) {
				holder.iv_line.setVisibility(View.VISIBLE);
			} else {
				holder.iv_line.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Builds the name with a clickable span covering all of it that opens that user's profile with
	 * request code 1001; both the id and the name travel as extras.
	 */
	private SpannableString setSpannable(final Integer id, final String name) {
		SpannableString dsName = new SpannableString(name);
		dsName.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.parseColor("#7888a9"));
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(context, WorkcircleDetailed.class);
				intent.putExtra("userid", id);
				intent.putExtra("name", name);
				((Activity) context).startActivityForResult(intent,
						1001);
			}
		}, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return dsName;
	}

	/**
	 * Appends rather than replaces, so any name text already in the view stays in front. Emoticon
	 * parsing runs only when the text contains both "[" and "]"; otherwise the plain text is
	 * appended.
	 */
	private void setContent(TextView tv_content, String content) {
		if (content.contains("[") && content.contains("]")) {
			SpannableStringBuilder style = new SpannableStringBuilder(content);
			style.clearSpans();// should clear old spans

			// EmoticonsRexgexUtils.setTextFace fills the builder with image spans for recognised
			// codes, and the builder is then appended.
			EmoticonsRexgexUtils.setTextFace(context, tv_content, content,
					style, -2, -2);
			tv_content.append(style);
		} else {
			tv_content.append(content);
		}
	}

	/**
	 * Opens the full-screen viewer at the tapped index. The cast to Serializable succeeds only if
	 * the list at run time is Serializable, as ArrayList is. The fade transition is applied
	 * through the fragment's activity.
	 */
	protected void imageBrower(int position, List<String> urls) {
		Intent intent = new Intent(context, RenXinImageViewActivity.class);
		intent.putExtra("image_urls", (Serializable) urls);
		intent.putExtra("image_index", position);

		intent.putExtra("image_flag", "web");

		context.startActivity(intent);
		wtf.getActivity().overridePendingTransition(R.anim.fade_in,
				R.anim.fade_out);
	}

	/**
	 * A long press shows a one-item "复制" dialog that copies the given string, not whatever the
	 * view currently shows.
	 */
	private void setTextMsgLongClick(final TextView tv, final String content) {
		tv.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
				dialog.showDialog(new OnDialogListener() {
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
	 * After confirmation the delete request runs on a new thread, while the post is removed from
	 * mList and the list redrawn at once without waiting for the server; a failed request is only
	 * logged.
	 */
	public void delete(final WorkcircleElement element) {
		DialogHelper dialog = new DialogHelper(context, null);
		dialog.showDelDialog(new OnDialogListener() {
			@Override
			public void onClick() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						HashMap<String, Object> reqMap = ServerHelper
								.createArgsMap(
										Utility.GetApplication(context), true);
						// The server identifies the post by its id under the key msgId, the same
						// key used by favorite, forward and praise.
						reqMap.put("msgId", element.getId());

						try {
							ServerHelper.RequestService("sys",
									"workcircle/delete", reqMap, Utility
											.GetApplication(context));
						} catch (Exception ex) {
							Utility.DebugError(ex);
						}
					}
				}).start();
				// 点击确定从mList中删除一条数据
				mList.remove(element);
				reflesh();
			}
		});
	}

	/**
	 * Only calls notifyDataSetChanged, so it must run on the UI thread like any adapter
	 * notification.
	 */
	public void reflesh() {
		this.notifyDataSetChanged();
	}

	/**
	 * Runs the request on a new thread and always reports back through the Handler. A response
	 * with code "0" gives flag plus "成功" (for example "收藏成功"); otherwise the server's message is
	 * shown if present, else flag plus "失败".
	 */
	private void onSellect(final int msgId, final String questParam,
			final String flag) {
		new Thread(new Runnable() {
			// A field of the runnable, so the posted UI runnable can read the outcome chosen on
			// the worker thread.
			String message = null;

			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
						Utility.GetApplication(context), true);
				reqMap.put("msgId", msgId);

				try {
					HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", questParam, reqMap,
									Utility.GetApplication(context));
					// If the response is null, the call throws inside the try and ends in the
					// catch, which sets the failure message.
					if (resMap.containsKey("code")
							&& resMap.get("code").toString().equals("0")) {
						message = flag + "成功";
					} else {
						if (resMap.containsKey("message")) {
							message = resMap.get("message").toString();
						} else {
							message = flag + "失败";
						}
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					message = flag + "失败";
				} finally {
					// Posted from finally, so a toast appears whether the request succeeded,
					// failed or threw; only a forward also makes the fragment reload its data.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (flag.equals("转发")) {
								wtf.reloadData();
							}
							Toast.makeText(context, message, Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * A second praise by the same user only shows a toast. Otherwise a local praise entry is built
	 * from the current user and added to the list at once, while the server request runs on its
	 * own thread without blocking the UI.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void praises(final WorkcircleElement element, final ImageView good) {

		for (WorkcirclePraises wp : element.getPraises()) {
			// intValue is used on both sides so the ids are compared by value rather than as
			// Integer objects.
			if (wp.getPraiser_id().intValue() == Utility.GetApplication(context)
					.getCurrentUser(false).getUser_id().intValue()) {
				Toast.makeText(context, "您已经赞过了", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		final WorkcirclePraises wp = new WorkcirclePraises();
		wp.setCreatetime(new Date());
		wp.setPraiser_id(Utility.GetApplication(context).getCurrentUser(false)
				.getUser_id());
		wp.setPraiser_name(Utility.GetApplication(context)
				.getCurrentUser(false).getName());

		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
						Utility.GetApplication(context), true);
				reqMap.put("msgId", element.getId());

				try {
					HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", "workcircle/praise", reqMap,
									Utility.GetApplication(context));
					boolean result = resMap.get("code").toString().equals("0");
				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			}
		}).start();

		// Floats a "+1" in red at size 18 above the tapped praise icon.
		mGoodView.setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
		mGoodView.show(good);
		// Adding before notifying makes the rebind show the heart icon and the user's name in the
		// praise line.
		element.getPraises().add(wp);
		notifyDataSetChanged();
	}

	/**
	 * Holds the row's child views, looked up once at inflation, so a recycled row skips
	 * findViewById; it is stored in the row's tag.
	 */
	public class ViewHolder {
		ImageView good;
		ImageView comments;
		ImageView iv_userHead;
		ImageView collect;
		ImageView attachment;
		TextView tv_content;

		ImageView iv_article;
		TextView tv_article;
		ImageView iv_line;
		TextView tv_userName;
		TextView tv_location;
		TextView tv_time;
		TextView tv_praises;
		TextView delete;
		TextView tv_tag;
		LinearLayout ll_article;
		LinearLayout ll_discusses;
		RelativeLayout rl_praises;
		NoScrollGridView gv_img;
	}
}
