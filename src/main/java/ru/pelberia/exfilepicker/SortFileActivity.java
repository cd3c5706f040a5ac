/*
 * Lists the device's files of one category and lets the user pick one or several, returning their
 * full paths to the caller. onCreate reads the category label and the single-item flag, sizes a
 * bitmap cache and starts a background thread that queries FileUtils. The result is posted back
 * through a Handler to the main thread, where the adapter and the click listeners are set up. A
 * tap returns at once with that file unless a long press has switched on multi-choice mode. In
 * that mode taps toggle entries in mSelecteList until the OK button or complete() sends them back
 * under "data".
 */
package ru.pelberia.exfilepicker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SortFileActivity extends Activity {
    private Handler handler;
    private ListView listview;
    private SortFileAdapter adapter;
    /**
     * Replaced by the background query. It may become null, and it stays the empty list from
     * onCreate if the label matches no category.
     */
    private List<String> mFilesList;
    /**
     * The same list object is handed to the adapter in setListView and is the one complete()
     * returns.
     */
    private List<String> mSelecteList;
    private String type;

    private Button btn_ok;
    /**
     * Turned on by the first long press and off by the back key. The adapter exists whenever it is
     * true, because long presses are only wired up after the adapter is set.
     */
    private boolean mIsMultiChoice = false;
    private boolean mOptOnlyOneItem = false;
    private AbsListView mAbsListView;

    // 一级缓存
    private LruCache<String, Bitmap> mBitmapsCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.efp_sortfile_activity);

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        listview = (ListView) findViewById(R.id.listview);
        mFilesList = new ArrayList<>();
        mSelecteList = new ArrayList<>();
        handler = new Handler();

        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        mOptOnlyOneItem = intent.getBooleanExtra("OnlyOneItem", false);
        txt_title.setText(type);

        // Heap limit in KB, with an eighth of it used for the cache. For example, a 256 MB heap
        // gives 262144 KB and a 32768 KB cache. sizeOf also reports KB, so the units match.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        mBitmapsCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return getBitmapSize(bitmap) / 1024;
            }
        };

        onInitData();
    }

    /**
     * Runs the MediaStore query on a new thread so the ContentResolver call does not block the UI
     * thread.
     */
    private void onInitData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }).start();
    }

    private void loadData() {
        if (type.equals("图片")) {
            mFilesList = FileUtils.getSpecificTypeOfFile(this, new String[]{".jpg", ".png", ".bmp", ".jpeg", ".gif"});
        } else if (type.equals("音频")) {
            mFilesList = FileUtils.getSpecificTypeOfFile(this, new String[]{".mp3", ".wav"});
        } else if (type.equals("视频")) {
            mFilesList = FileUtils.getSpecificTypeOfFile(this, new String[]{".mp4", ".avi", ".3gp", ".mov"});
        } else if (type.equals("文档")) {
            mFilesList = FileUtils.getSpecificTypeOfFile(this, new String[]{".txt", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf", ".wps", ".wpt", ".et", ".ett", ".dps", ".dpt"});
        } else if (type.equals("安装包")) {
            mFilesList = FileUtils.getSpecificTypeOfFile(this, new String[]{".apk"});
        } else if (type.equals("压缩包")) {
            mFilesList = FileUtils.getSpecificTypeOfFile(this, new String[]{".rar", ".zip", ".gz", ".tar", ".7z"});
        }

        // The Handler was created on the main thread in onCreate, so the runnable builds the list
        // there. A null or empty result leaves the ListView with no adapter.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mFilesList != null && mFilesList.size() > 0) {
                    setListView();
                }

            }
        });
    }

    private void setListView() {
        adapter = new SortFileAdapter(this, R.layout.efp__list_item, mFilesList, mSelecteList);
        adapter.setBitCache(mBitmapsCache);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The position indexes mFilesList directly, because that is the list the adapter
                // was built from.
                File file = new File(mFilesList.get(position));
                if (mIsMultiChoice) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                        adapter.setItemBackground(view, false);
                        mSelecteList.remove(file.getPath());
                    } else {
                        // 单选时
                        if (mOptOnlyOneItem) {
                            // 清理集合
                            mSelecteList.clear();
                            // 通知刷新
                            adapter.notifyDataSetChanged();
                        }
                        // Caps the selection at 9 paths. A tap on a tenth file shows a toast and
                        // adds nothing.
                        if (mSelecteList.size() >= 9) {
                            Toast.makeText(SortFileActivity.this, "最多只能选择9个文件", Toast.LENGTH_SHORT).show();
                        } else {
                            checkBox.setChecked(true);
                            adapter.setItemBackground(view, true);
                            mSelecteList.add(file.getPath());
                        }
                    }
                } else {
                    // Outside multi-choice mode the selection is empty, since it is cleared when
                    // that mode is left. So the result holds just this one path.
                    mSelecteList.add(file.getPath());
                    complete();
                }
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the press that enters multi-choice returns true, which consumes it. Later
                // long presses return false and are not consumed.
                boolean inMultiChoice = false;
                if (!mIsMultiChoice) {
                    mSelecteList.clear();
                    btn_ok.setVisibility(View.VISIBLE);
                    mIsMultiChoice = true;
                    adapter.setVisible(mIsMultiChoice);
                    adapter.notifyDataSetChanged();
                    inMultiChoice = true;
                }
                return inMultiChoice;
            }
        });
    }

    /**
     * Pressing OK with nothing selected finishes without a result, so the caller sees a cancel.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.btn_ok) {
            if (mSelecteList.size() > 0)
                complete();
            else
                finish();
        }
    }

    /**
     * The extra "sort" is set along with "data". FileManagerActivity forwards this whole intent as
     * its own result.
     */
    private void complete() {
        Intent intent = new Intent();
        intent.putExtra("data", (Serializable) mSelecteList);
        intent.putExtra("sort", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Reports bytes. The fallback multiplies row bytes by height, so a 100×100 ARGB_8888 bitmap
     * gives 400 × 100 = 40000 bytes, which sizeOf turns into 39 KB.
     */
    private int getBitmapSize(Bitmap bitmap) {
        return Build.VERSION.SDK_INT >= 12 ? new OldApiHelper().getBtimapSize(bitmap) : bitmap.getRowBytes() * bitmap.getHeight();
    }

    // API 12 及以上通过 getByteCount 获取 bitmap 大小
    private class OldApiHelper {

        @TargetApi(12)
        private int getBtimapSize(Bitmap bitmap) {
            return bitmap.getByteCount();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean inMultiChoice;
        // Back in multi-choice mode leaves that mode instead of closing the screen. It hides OK,
        // drops the selection, redraws the rows and consumes the key. Otherwise the default
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsMultiChoice) {
            btn_ok.setVisibility(View.GONE);
            mIsMultiChoice = false;
            mSelecteList.clear();
            adapter.setVisible(mIsMultiChoice);
            adapter.notifyDataSetChanged();

            inMultiChoice = true;
        } else {
            inMultiChoice = super.onKeyDown(keyCode, event);
        }

        return inMultiChoice;
    }

}
