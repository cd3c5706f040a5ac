/*
 * Stand-in for com.photoselector.ui.PhotoSelectorActivity of the PhotoSelector library, which no registry serves:
 * lists the pictures of the device's media store, lets the user tick up to "key_max" of them and returns them as
 * the Serializable extra "photos" (ArrayList<PhotoModel>), handing the "type" extra back unchanged.
 */
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.photoselector.model.PhotoModel;

import java.util.ArrayList;

public class PhotoSelectorActivity extends Activity {
    private final ArrayList<String> paths = new ArrayList<String>();
    private ListView listView;
    private int max;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        max = getIntent().getIntExtra("key_max", 1);
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        if (c != null) {
            while (c.moveToNext())
                paths.add(c.getString(0));
            c.close();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.getCheckedItemCount() > max) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(PhotoSelectorActivity.this, "最多选择" + max + "张", Toast.LENGTH_SHORT).show();
                }
            }
        });
        root.addView(ok);
        root.addView(listView);
        setContentView(root);
    }

    private void done() {
        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++)
            if (checked.get(i))
                photos.add(new PhotoModel(paths.get(i)));
        Intent data = new Intent();
        data.putExtra("photos", photos);
        data.putExtra("type", getIntent().getStringExtra("type"));
        setResult(photos.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
        finish();
    }
}
