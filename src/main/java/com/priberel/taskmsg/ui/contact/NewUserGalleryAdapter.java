/*
 * Shows the selected contacts as a strip of rows, each with a name and a round head image fetched
 * through a shared image loader. The strip is kept in step with check toggles through
 * processElement. The adapter keeps the caller's list reference rather than a copy, so adds and
 * removes made here change the caller's list too. Row clicks go to an optional listener, which is
 * read again on every bind.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.UserHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * User list display style
 * 
 */
public class NewUserGalleryAdapter extends
		RecyclerView.Adapter<NewUserGalleryAdapter.ViewHolder> {
	private LayoutInflater mInflater;
	private List<ContactBean> elements;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;
	/**
	 * Only rows bound after this is set get a click handler, because onBindViewHolder checks it on
	 * each bind.
	 */
	private OnItemClickLitener mOnItemClickLitener;

	public interface OnItemClickLitener {
		void onItemClick(View view, int position);
	}

	public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
		this.mOnItemClickLitener = mOnItemClickLitener;
	}

	public NewUserGalleryAdapter(Context context, List<ContactBean> elements) {
		mInflater = LayoutInflater.from(context);
		this.elements = elements;
		this.context = context;
		// RGB_565 uses two bytes per pixel instead of four. Resetting before loading stops a
		// recycled row from briefly showing the previous contact's head. Images are cached in
		// memory only and drawn as circles.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		this.imageLoader = BitmapHelper.getImageLoader(context,
				BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getItemCount() {
		return elements.size();
	}

	/**
	 * inflate view --> ViewHolder
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = mInflater.inflate(R.layout.horizontallistview_selecteduser,
				viewGroup, false);
		ViewHolder viewHolder = new ViewHolder(view);

		viewHolder.mImg = (ImageView) view
				.findViewById(R.id.id_index_gallery_item_image);
		viewHolder.mTxt = (TextView) view
				.findViewById(R.id.id_index_gallery_item_text);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		// The position is captured for the click callback. After processElement shifts items,
		// notifyDataSetChanged rebinds the rows, so the captured value is refreshed.
		final ContactBean element = elements.get(position);
		viewHolder.mTxt.setText(element.getName());
		String headPath = UserHelper.getUserHead(context, element.getId(),
				element.getHead_id(), element.getSex());
		this.imageLoader.displayImage(headPath, viewHolder.mImg,
				this.defaultDisplayImageOptions);
		if (mOnItemClickLitener != null) {
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnItemClickLitener.onItemClick(viewHolder.itemView,
							position);
				}
			});
		}
	}

	/**
	 * ViewHolder subclass
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView mImg;
		TextView mTxt;

		public ViewHolder(View arg0) {
			super(arg0);
		}

	}

	/**
	 * add or delete list item
	 */
	public void processElement(ContactBean bean) {
		boolean has = false;
		int index = -1;
		// Finds the existing entry by comparing int ids, then acts on four cases. If id 7 is
		// checked and absent, it is appended. If it is unchecked and sits at index 2, index 2 is
		// removed. Checked and present, or unchecked and absent, changes nothing. Any exception,
		// such as a null id, is printed and the list is left as it was.
		try {
			for (int i = 0; i < elements.size(); i++) {
				ContactBean element = elements.get(i);
				if (element.getId().intValue() == bean.getId().intValue()) {
					has = true;
					index = i;
					break;
				}
			}
			if (bean.getCheck() && !has) {
				elements.add(bean);
				notifyDataSetChanged();
				// The selected strip is scrolled only when the adapter was built with that
				// activity as its context.
				if (context instanceof NewSelectUserActivity)
					((NewSelectUserActivity) context).scrollSelected();
			} else if (!bean.getCheck() && has) {
				// index is an int, so this removes by position, not by object equality.
				elements.remove(index);
				notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

}
