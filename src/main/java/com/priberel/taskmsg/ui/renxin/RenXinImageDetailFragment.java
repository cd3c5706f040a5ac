/*
 * Shows one image inside a pager page, and a tap on the photo closes the hosting activity with a
 * fade. newInstance puts the image reference and a source flag into the fragment arguments, and
 * onCreate reads them back and builds the shared display options. onCreateView attaches a
 * PhotoViewAttacher to the image view, and onActivityCreated chooses the source. For "native" the
 * reference is decoded as a local path through Bimp. Otherwise two server URLs carrying the
 * session id are built: the thumbnail loads first, and showDetail then loads the full-size image
 * over it, unless the full image is already cached, in which case the thumbnail step is skipped.
 */
package com.priberel.taskmsg.ui.renxin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.workcircleImage.Bimp;
import com.priberel.taskmsg.ui.workcircleImage.PhotoViewAttacher;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class RenXinImageDetailFragment extends Fragment {
	private String url;
	private String imagePath;
	private String path;
	private String flag;
	private ImageView mImageView;
	private ProgressBar progressBar;
	private DisplayImageOptions displayImageOptions;
	private PhotoViewAttacher mAttacher;

	/**
	 * Arguments placed in the Bundle survive fragment recreation, so url and flag are reread in
	 * onCreate rather than passed through a constructor.
	 */
	public static RenXinImageDetailFragment newInstance(String imageUrl, String flag) {
		RenXinImageDetailFragment f = new RenXinImageDetailFragment();
		Bundle args = new Bundle();
		args.putString("url", imageUrl);
		args.putString("flag", flag);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both values become null; onActivityCreated calls flag.equals, so the
		// fragment must be created through newInstance with a non-null flag.
		url = getArguments() != null ? getArguments().getString("url") : null;
		flag = getArguments() != null ? getArguments().getString("flag") : null;
		// RGB_565 uses two bytes per pixel, and the images are cached on disk but not in memory.
		// ImageScaleType.NONE decodes without downscaling. resetViewBeforeLoading(false) keeps the
		// thumbnail visible while the full image replaces it.
		displayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(false)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.NONE).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image);
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		// The attacher wraps the view found just above, and update() is called on it whenever the
		// layout or scale type changes later.
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				// Closes the whole host activity with the fade animation, not just this page.
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MeansApplication app = Utility.GetApplication(getActivity());
		if(flag.equals("native")){
			mImageView.setBackgroundColor(0xff000000);
			// FILL_PARENT is the same constant as MATCH_PARENT, so the local image fills the frame
			// over the black background.
			mImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
			mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mAttacher.update();
			try {
				// A decoding failure is only printed, leaving the view black and empty.
				mImageView.setImageBitmap(Bimp.revitionImageSize(url));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// The thumbnail URL differs from the full-size URL only by thumbnail=true; both pass
			// url as the fileCode and append the current session id.
			path = app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + url + "&sessionId=" + app.getSessionId();
			imagePath = app.getServerUrl() + "TaskMsgDownload?fileCode=" + url + "&sessionId=" + app.getSessionId();
			// The cache test is made on the full-size URL, so a cached original is shown directly
			// without first fetching the thumbnail.
			if(isImageCacheAvailable(imagePath)){
				showDetail();
			}else {
				//加载网络图片
				ImageLoader imageLoader = BitmapHelper.getImageLoader(getActivity(),BitmapHelper.ImageLoaderType_gallery);
				//显示大图信息开始展示图片
				imageLoader.displayImage(path,mImageView, displayImageOptions,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								// While the thumbnail loads, CENTER_INSIDE shows it whole within
								// the view.
								mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// The full image is requested only after the thumbnail completes;
								// if the thumbnail fails, this callback never fires and showDetail
								// does not run.
								mAttacher.update();
								//显示大图，显示加载原图
								showDetail();
							}
						});
			}
		}
	}

	private void showDetail(){
		// Posting to the view runs the full-size load on the UI thread after the current callback
		// has returned.
		mImageView.post(new Runnable() {

			@Override
			public void run() {
				// Uses the loader that BitmapHelper returns for the splash type, rather than the
				// gallery type used for the thumbnail.
				ImageLoader imageLoader2 = BitmapHelper.getImageLoader(mImageView.getContext(),BitmapHelper.ImageLoaderType_splash);
				imageLoader2.displayImage(imagePath,
						mImageView, displayImageOptions,
						new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The spinner appears only when the full image is not cached, so a cached
						// load completes without flashing it.
						if(!isImageCacheAvailable(imagePath))
							progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// Only the spinner is hidden on failure; the thumbnail remains on screen
						// because the view is not reset before loading.
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						ViewGroup.LayoutParams params = mImageView.getLayoutParams();
						// The cast requires the view's layout params to be
						// FrameLayout.LayoutParams, as when its parent is a FrameLayout; any other
						// type throws ClassCastException.
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
						layoutParams.width = FrameLayout.LayoutParams.FILL_PARENT;
						layoutParams.height = FrameLayout.LayoutParams.FILL_PARENT;
						mImageView.setLayoutParams(layoutParams);
						mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// Called after the size and scale type change, so the attacher picks up
						// the new layout.
						mAttacher.update();
					}
				});
			}
		});
	}

	/**
	 * 判断缓存是否存在 */
	public boolean isImageCacheAvailable(String url){
		// Queries the singleton ImageLoader's disk cache and memory cache for the URL; both
		// lookups must return non-null for the result to be true.
		return (DiskCacheUtils.findInCache(url,ImageLoader.getInstance().getDiskCache()) != null)
				&& (MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()) != null);

	}
}
