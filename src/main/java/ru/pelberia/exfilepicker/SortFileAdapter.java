package ru.pelberia.exfilepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 文件列表（完整路径）；目录显示文件夹图标，图片显示缩略图，多选时显示选择框
 */
public class SortFileAdapter extends BaseAdapter {
    private static final int THUMB_SIZE = 96;
    private final Context context;
    private final int layoutRes;
    private final List<String> files;
    private final List<String> selected;
    private LruCache<String, Bitmap> bitCache;
    private boolean visible = false;

    public SortFileAdapter(Context context, int layoutRes, List<String> files, List<String> selected) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.files = files;
        this.selected = selected;
    }

    public void setBitCache(LruCache<String, Bitmap> bitCache) {
        this.bitCache = bitCache;
    }

    /** 是否显示选择框（多选模式） */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setItemBackground(View view, boolean isSelected) {
        view.setBackgroundColor(isSelected ? 0x330081ff : 0x00000000);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public String getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        }
        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        TextView filename = (TextView) view.findViewById(R.id.filename);
        TextView filesize = (TextView) view.findViewById(R.id.filesize);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);

        String path = files.get(position);
        File file = new File(path);
        filename.setText(file.getName());
        boolean isSelected = selected.contains(path);
        checkbox.setVisibility(visible ? View.VISIBLE : View.GONE);
        checkbox.setChecked(isSelected);
        setItemBackground(view, visible && isSelected);
        thumbnail.setTag(path);
        if (file.isDirectory()) {
            filesize.setText("");
            thumbnail.setImageResource(R.drawable.efp__ic_folder);
        } else {
            filesize.setText(Formatter.formatFileSize(context, file.length()));
            thumbnail.setImageResource(FileUtils.showFileIcon(file.getName()));
            if (isImage(path)) {
                Bitmap cached = bitCache == null ? null : bitCache.get(path);
                if (cached != null) {
                    thumbnail.setImageBitmap(cached);
                } else {
                    new ThumbnailTask(thumbnail, path).execute();
                }
            }
        }
        return view;
    }

    private static boolean isImage(String path) {
        String p = path.toLowerCase(Locale.getDefault());
        return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".bmp") || p.endsWith(".gif");
    }

    /** 后台解码缩略图，放入缓存后显示（列表项已被复用时不显示） */
    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView imageView;
        private final String path;

        ThumbnailTask(ImageView imageView, String path) {
            this.imageView = imageView;
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            if (bitCache != null) {
                bitCache.put(path, bitmap);
            }
            if (path.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
