/*
 * Shows a user's saved work-circle posts as list rows, with a button on each row to remove that
 * post from the saved list. Each row shows the author's head image and name, the text, an image
 * grid, an optional article link, the time, the location and a tag. The praise, comment and
 * collect controls are hidden on every row. setData must be called before the list asks for rows.
 * Cancelling a row goes through a confirm dialog, then a worker thread sends the request, then the
 * shared Handler removes the row and refreshes on the adapter's thread. Taps on images, the
 * article, the name or the head start other activities, and the context is cast to Activity to
 * start some of them.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.app.Activity;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.widget.NoScrollGridView;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class WorlcircleCollectionAdapter extends BaseAdapter {
	private Context context;
	private List<WorkcircleElement> mList;
	private int msgId = 0;
	/**
	 * Bound to the thread that builds the adapter; the cancel worker posts its list change and its
	 * error toast through it, so neither runs on the worker thread.
	 */
	private Handler handler;
	/**
	 * Head images are cropped to a circle, cached only in memory and decoded as RGB_565; the
	 * article image is loaded without these options.
	 */
	private DisplayImageOptions userHeadImageOptions;
	/**异步加载图片*/
    private ImageLoader imageLoader;

	/**
	 * The collection screen serves both as the Context and, through later casts, as the Activity
	 * used for startActivityForResult and overridePendingTransition.
	 */
	public WorlcircleCollectionAdapter(WorkcircleCollection workcircleCollection) {
		this.context = workcircleCollection;
		handler = new Handler();
		userHeadImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
	}
	
	/**
	 * Keeps the caller's list reference, so the removals made in cancelCollection also shrink the
	 * caller's list.
	 */
	public void setData(List<WorkcircleElement> _list){
		mList = _list;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public WorkcircleElement getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id changes when an earlier row is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its views looked up once; recycled rows reuse the holder
		// stored in the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.workcircle_item, parent, false);
			holder.gv_img = (NoScrollGridView) convertView
					.findViewById(R.id.gv_img);
			holder.delete = (TextView) convertView.findViewById(R.id.delete);
			holder.lan = (RelativeLayout) convertView
					.findViewById(R.id.rl_praises);
			holder.lan1 = (LinearLayout) convertView
					.findViewById(R.id.ll_discusses);
			holder.xian = (ImageView) convertView.findViewById(R.id.iv_line);
			holder.good = (ImageView) convertView.findViewById(R.id.good);
			holder.comments = (ImageView) convertView
					.findViewById(R.id.comments);
			holder.collect = (ImageView) convertView.findViewById(R.id.collect);
			holder.iv_userHead = (ImageView) convertView.findViewById(R.id.iv_userHead);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.iv_article = (ImageView) convertView.findViewById(R.id.iv_article);
			holder.tv_article = (TextView) convertView.findViewById(R.id.tv_article);
			holder.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
			holder.tv_tag = (TextView) convertView.findViewById(R.id.tv_tag);
			holder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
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
		// These states are set again on every bind, so a recycled row always shows the saved-post
		// layout whatever it showed before.
		holder.collect.setVisibility(View.INVISIBLE);
		holder.good.setVisibility(View.INVISIBLE);
		holder.comments.setVisibility(View.INVISIBLE);
		holder.xian.setVisibility(View.GONE);
		holder.lan.setVisibility(View.GONE);
		holder.lan1.setVisibility(View.GONE);
		holder.delete.setText("取消收藏");
		holder.delete.setVisibility(View.VISIBLE);
		// A new listener is set on each bind, so the captured element always matches the row's
		// current position.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelCollection(element);
			}
		});
		// Captured for the name and head click handlers below.
		final int userid = mList.get(position).getUser_id();
		if (mList == null || mList.size() <= 0) {
			return convertView;
		}
		holder.gv_img.setVisibility(View.VISIBLE);
			// Column count follows the image count. One image gives 1 column. Two or four give 2
			// columns, so four images form a 2x2 block. Zero, three or five and more give 3
			// columns.
			if (element.getImages().size() == 1) {
				holder.gv_img.setNumColumns(1);
			} else if (element.getImages().size() == 2
					|| element.getImages().size() == 4) {
				holder.gv_img.setNumColumns(2);
			} else {
				holder.gv_img.setNumColumns(3);
			}
			// 处理图片加载
			holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element
					.getImages(), context));
			// 处理图片浏览事件
			holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Here position is the index of the tapped image inside the grid, not the row
					// position.
					imageBrower(position, element.getImages());
				}
			});
			//设置头像
			String userHeadPaht = UserHelper.getUserHeadPath(element.getUser_id(),Utility.GetApplication(context), null ,null);
            // With no head path, no load is started for this row.
            if(userHeadPaht != null){
            	imageLoader.displayImage(userHeadPaht, holder.iv_userHead, userHeadImageOptions);                    	
            }
        	//设置内容
            if(TextUtils.isEmpty(element.getContent())){
            	holder.tv_content.setVisibility(View.GONE);
            } else {
            	holder.tv_content.setText(element.getContent());
            	holder.tv_content.setVisibility(View.VISIBLE);
            	// The long-press copy offers the element's content, as captured at this bind.
            	setTextMsgLongClick(holder.tv_content,element.getContent());
            }
            //设置文频，图片，网页
            if(TextUtils.isEmpty(element.getArticle_url())){
            	holder.ll_article.setVisibility(View.GONE);
            } else {
            	holder.ll_article.setVisibility(View.VISIBLE);
            	if(!TextUtils.isEmpty(element.getArticle_image())){
            		holder.iv_article.setVisibility(View.VISIBLE);
            		imageLoader.displayImage(element.getArticle_image(), holder.iv_article);
            	} else {
            		holder.iv_article.setVisibility(View.GONE);
            	}
            	String title = element.getArticle_title();
            	if (TextUtils.isEmpty(title)) {
            		// An article with no title shows its URL as the link text.
            		title = element.getArticle_url();
            	}
            	holder.tv_article.setText(title);
            	holder.tv_article.getPaint().setFakeBoldText(true);
            	holder.ll_article.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(context, WorkcircleWeb.class);
						// The web screen gets both the post id and the article URL.
						intent.putExtra("msgId", element.getId());
						intent.putExtra("url", element.getArticle_url());
						context.startActivity(intent);
					}
				});
            }
            //设置用户名
            holder.tv_userName.setText(element.getUser_name());
            holder.tv_userName.getPaint().setFakeBoldText(true);
            holder.tv_userName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intentuser = new Intent(context, WorkcircleDetailed.class);
					intentuser.putExtra("userid",userid);
					intentuser.putExtra("name",element.getUser_name());
            		((Activity)context).startActivityForResult(intentuser,1001);
				}
			});
            //设置用户头像
            holder.iv_userHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intentuser = new Intent(context, WorkcircleDetailed.class);
					intentuser.putExtra("userid",userid);
					intentuser.putExtra("name",element.getUser_name());
            		((Activity)context).startActivityForResult(intentuser,1001);
				}
			});
            // Both flags given to HumanDate are false.
            holder.tv_time.setText(DateHelper.HumanDate(element.getCreatetime(), false, false));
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
		return convertView;
	}

	/**
	 * Nothing happens until the user confirms. The request then runs on a new thread, and only a
	 * reply whose code is "0" removes the element and refreshes the list.
	 */
	public void cancelCollection(final WorkcircleElement element) {
		DialogHelper dialog = new DialogHelper(context, "确定要取消收藏吗?");
		dialog.showDelDialog(new DialogHelper.OnDialogListener() {
			@Override
			public void onClick() {
				new Thread(new Runnable() {
					// Set on the worker thread and read later in the Runnable posted from finally;
					// it stays null on success, so no toast is shown then.
					String error = null;
	
					public void run() {
						// 将参数准备好
						HashMap<String, Object> reqMap = ServerHelper
								.createArgsMap(Utility
										.GetApplication(context),
										true);
						reqMap.put("msgId",
								element.getId());
						try {
							HashMap<String, Object> resMap = ServerHelper
									.RequestService("sys",
											"workcircle/cancelFavorite", reqMap,
											Utility
											.GetApplication(context));
							// Success needs a "code" entry whose string form is exactly "0". Any
							// other reply becomes an error, using the server's "message" entry
							// when one is present.
							if (resMap.containsKey("code")
									&& resMap.get("code").toString().equals("0")) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// The removal and the notify run together on the handler's
										// thread. List.remove(Object) drops the first entry equal
										// to element.
										mList.remove(element);
										reflesh();
									}
								});
							} else
								if (resMap.containsKey("message"))
									error = "取消收藏失败: " + resMap.get("message").toString();
								else
									error = "取消收藏失败";
						} catch (Exception e) {
							Utility.DebugError(e);
							error = "取消收藏失败: " + e.getMessage();
						} finally {
							// Posted whether the request succeeded, failed or threw, so an error
							// set in either the else branch or the catch reaches the user as a
							// toast.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (!TextUtils.isEmpty(error)) {
										Toast.makeText(context, error,
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}
				}).start();
			}
		});
	}

	public void reflesh() {
		notifyDataSetChanged();
	}

	/**
	 * Some fields refer to the same view through two names: lan and rl_praises, lan1 and
	 * ll_discusses, and xian and iv_line.
	 */
	public class ViewHolder {
		NoScrollGridView gv_img;
		ImageView good;
		ImageView comments;
		TextView delete;
		TextView tv_praises;
		TextView tv_time;
		TextView tv_location;
		TextView tv_tag;
		TextView tv_article;
		TextView tv_content;
		TextView tv_userName;
		ImageView xian;
		ImageView collect;
		ImageView iv_article;
		ImageView iv_userHead;
		ImageView iv_line;
		LinearLayout lan1;
		LinearLayout ll_discusses;
		LinearLayout ll_article;
		RelativeLayout lan;
		RelativeLayout rl_praises;
	}

	// 处理文本点击复制功能
	private void setTextMsgLongClick(final TextView tv, final String content) {
		// Returning true consumes the long press, so no normal click fires after the copy dialog.
		tv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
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

	// 图片浏览
	protected void imageBrower(int position, List<String> urls2) {
		// Opens the viewer at the tapped image. The URL list goes as a Serializable extra, and the
		// "web" flag is passed alongside it.
		Intent intent = new Intent(context, RenXinImageViewActivity.class);
		intent.putExtra("image_urls", (Serializable) urls2);
		intent.putExtra("image_index", position);
		intent.putExtra("image_flag", "web");
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.fade_in,
				R.anim.fade_out);
	}

}
