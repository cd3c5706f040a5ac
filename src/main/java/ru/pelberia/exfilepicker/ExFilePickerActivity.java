package ru.pelberia.exfilepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 浏览存储卡目录选择文件。
 * 参数：ViewType（0 列表，1 网格）、DisableNewFolderButton、OnlyOneItem、EnableCancelButton。
 * 结果：以 ExFilePickerParcelObject 的类名为键返回 ExFilePickerParcelObject（目录、选中的文件名、数量）
 */
public class ExFilePickerActivity extends Activity {
    private static final int MAX_SELECT = 9;
    private File root, current;
    private final List<String> files = new ArrayList<String>();
    private final List<String> selected = new ArrayList<String>();
    private SortFileAdapter adapter;
    private AbsListView listView;
    private TextView txt_title;
    private Button btn_ok;
    private boolean onlyOneItem;
    private boolean multiChoice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.efp__main_activity);
        Intent intent = getIntent();
        boolean grid = intent.getIntExtra("ViewType", 0) == 1;
        onlyOneItem = intent.getBooleanExtra("OnlyOneItem", false);
        findViewById(R.id.btn_new_folder).setVisibility(intent.getBooleanExtra("DisableNewFolderButton", false) ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_cancel).setVisibility(intent.getBooleanExtra("EnableCancelButton", false) ? View.VISIBLE : View.GONE);
        txt_title = (TextView) findViewById(R.id.txt_title);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        listView = (AbsListView) findViewById(grid ? R.id.gridview : R.id.listview);
        findViewById(grid ? R.id.listview : R.id.gridview).setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        adapter = new SortFileAdapter(this, grid ? R.layout.efp__grid_item : R.layout.efp__list_item, files, selected);
        adapter.setBitCache(cache);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = new File(files.get(position));
                if (file.isDirectory()) {
                    open(file);
                } else if (multiChoice) {
                    toggle(file.getPath());
                } else {
                    selected.clear();
                    selected.add(file.getPath());
                    complete();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (multiChoice || onlyOneItem || new File(files.get(position)).isDirectory()) {
                    return false;
                }
                setMultiChoice(true);
                toggle(files.get(position));
                return true;
            }
        });

        root = Environment.getExternalStorageDirectory();
        open(root);
    }

    private void open(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            Toast.makeText(this, "无法打开该目录", Toast.LENGTH_SHORT).show();
            return;
        }
        current = dir;
        selected.clear();
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        files.clear();
        for (File f : children) {
            if (!f.isHidden()) {
                files.add(f.getPath());
            }
        }
        txt_title.setText(dir.equals(root) ? "存储卡" : dir.getName());
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
    }

    private void toggle(String path) {
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= MAX_SELECT) {
            Toast.makeText(this, "最多只能选择" + MAX_SELECT + "个文件", Toast.LENGTH_SHORT).show();
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
    }

    private void setMultiChoice(boolean multi) {
        multiChoice = multi;
        if (!multi) {
            selected.clear();
        }
        btn_ok.setVisibility(multi ? View.VISIBLE : View.GONE);
        adapter.setVisible(multi);
        adapter.notifyDataSetChanged();
    }

    private void complete() {
        ArrayList<String> names = new ArrayList<String>();
        for (String path : selected) {
            names.add(new File(path).getName());
        }
        Intent data = new Intent();
        data.putExtra(ExFilePickerParcelObject.class.getCanonicalName(),
                new ExFilePickerParcelObject(current.getPath() + File.separator, names, names.size()));
        setResult(RESULT_OK, data);
        finish();
    }

    private void goUp() {
        if (multiChoice) {
            setMultiChoice(false);
        } else if (current != null && !current.equals(root) && current.getParentFile() != null) {
            open(current.getParentFile());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void onToolButtonClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            goUp();
        } else if (id == R.id.btn_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.btn_ok) {
            if (selected.size() > 0) {
                complete();
            } else {
                setMultiChoice(false);
            }
        } else if (id == R.id.btn_new_folder) {
            final EditText et = new EditText(this);
            new AlertDialog.Builder(this).setTitle("新建文件夹").setView(et)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = et.getText().toString().trim();
                            File dir = new File(current, name);
                            if (name.length() == 0 || name.contains("/") || !dir.mkdir()) {
                                Toast.makeText(ExFilePickerActivity.this, "文件夹创建失败", Toast.LENGTH_SHORT).show();
                            } else {
                                open(current);
                            }
                        }
                    }).setNegativeButton("取消", null).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goUp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
