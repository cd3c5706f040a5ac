/*
 * Supplies images for Html text. It returns an empty URLDrawable at once and loads the image
 * asynchronously. When loading completes, it stores the bitmap and sizes the drawable to a 40 dp
 * square. It then re-sets the TextView's own text so the layout is rebuilt with the image.
 */
package com.priberel.taskmsg.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.priberel.taskmsg.util.DensityHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 网络图片文本下载器
 * 
 */
public class URLImageParser implements Html.ImageGetter {
	TextView mTextView;
	Context context;

	public URLImageParser(TextView t, Context c) {
		mTextView = t;
		context=c;
	}

	@Override
	public Drawable getDrawable(String source) {
		final URLDrawable urlDrawable = new URLDrawable();
		ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				urlDrawable.bitmap = loadedImage;
				// Every image gets the same 40 by 40 dp bounds, whatever its real size; a
				// Drawable's default bounds are empty, so it would not show otherwise.
				urlDrawable.setBounds(0, 0, DensityHelper.dip2px(context, 40), DensityHelper.dip2px(context, 40));
				mTextView.invalidate();

				mTextView.setText(mTextView.getText()); // Invalidates entire
														// textView
			}
		});

		return urlDrawable;
	}
}
