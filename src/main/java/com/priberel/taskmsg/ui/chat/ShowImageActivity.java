package com.priberel.taskmsg.ui.chat;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 图片浏览：左右翻页，点击关闭，长按保存本地图片到相册目录。
 * 参数：image_urls/image_index（聊天，isChatMsg=true）或 image/ID（ApplicationHelper.openImage）
 */
public class ShowImageActivity extends BaseActivity {

    private List<String> images = new ArrayList<String>();
    private TextView tv_index;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        List<String> list = (List<String>) getIntent().getSerializableExtra(getIntent().hasExtra("image_urls") ? "image_urls" : "image");
        if (list != null) images.addAll(list);
        int index = getIntent().hasExtra("image_index") ? getIntent().getIntExtra("image_index", 0) : getIntent().getIntExtra("ID", 0);

        imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_gallery);
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        tv_index = (TextView) findViewById(R.id.tv_index);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final String path = images.get(position);
                ImageView iv = new ImageView(ShowImageActivity.this);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageLoader.displayImage(toUri(path), iv, options);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
                iv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        save(path);
                        return true;
                    }
                });
                container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        if (index >= 0 && index < images.size()) viewPager.setCurrentItem(index);
        showIndex(viewPager.getCurrentItem());
    }

    private void showIndex(int position) {
        tv_index.setVisibility(images.size() > 1 ? View.VISIBLE : View.GONE);
        tv_index.setText((position + 1) + "/" + images.size());
    }

    private String toUri(String path) {
        if (path == null) return null;
        if (path.startsWith("/")) return Uri.fromFile(new File(path)).toString();
        return path;
    }

    private void save(final String path) {
        if (path == null || !path.startsWith("/") || !new File(path).exists()) return;
        new DialogHelper(this).showDialogList(Arrays.asList("保存图片"), new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int which) {
                String destDir = FileHelper.getDir("image/");
                String newFileName = FileHelper.getFileNameNoEx(FileHelper.getFileName(path)) + ".jpg";
                if (FileHelper.copyGeneralFile(path, destDir, newFileName)) {
                    ApplicationHelper.toastShort(ShowImageActivity.this, "图片已成功保存到 " + destDir + newFileName);
                } else {
                    ApplicationHelper.toastShort(ShowImageActivity.this, "保存失败");
                }
            }
        });
    }

    private void close() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackKey() {
        close();
    }
}
