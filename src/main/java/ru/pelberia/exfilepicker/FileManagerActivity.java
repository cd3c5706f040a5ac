/*
 * Shows a menu of file categories, starts a picker for the chosen one and hands the picked file
 * paths back to its own caller. Each category button calls onSort, which opens SortFileActivity
 * with a category label under "type" and request code 1000. The "all" button opens
 * ExFilePickerActivity with request code 1001. Both forward the caller's "OnlyOneItem" flag.
 * onActivityResult turns either reply into an intent whose "data" extra holds full file paths,
 * sets it as this activity's result and finishes.
 */
package ru.pelberia.exfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件分类管理
 */
public class FileManagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.efp_filemanager_activity);
    }

    /**
     * Closes the menu without calling setResult, so the caller receives the default cancelled
     * result.
     */
    public void onToolButtonClick(View view){
        finish();
    }

    //图片分类
    public void onImgClick(View view){
        onSort("图片");
    }

    //音频分类
    public void onAudioClick(View view){
        onSort("音频");
    }

    //视频分类
    public void onVideoClick(View view){
        onSort("视频");
    }

    //文档分类
    public void onDocClick(View view){
        onSort("文档");
    }

    //安装包分类
    public void onInstallClick(View view){
        onSort("安装包");
    }

    //压缩包
    public void onCompressClick(View view){
        onSort("压缩包");
    }

    //原生（全部）
    public void onNativeClick(View view){
        // Code 1001 is what onActivityResult matches to unpack this picker's parcel reply instead
        // of a "data" list.
        Intent intent=new Intent(this,ExFilePickerActivity.class);
        intent.putExtra("ViewType",1);
        intent.putExtra("DisableNewFolderButton",true);
        intent.putExtra("OnlyOneItem",getIntent().getBooleanExtra("OnlyOneItem",false));
        intent.putExtra("EnableCancelButton",true);
        startActivityForResult(intent,1001);
    }

    /**
     * The label must equal one that SortFileActivity.loadData compares against; any other label
     * runs no query and shows an empty list.
     */
    private void onSort(String type){
        Intent intent=new Intent(this,SortFileActivity.class);
        intent.putExtra("type",type);
        intent.putExtra("OnlyOneItem",getIntent().getBooleanExtra("OnlyOneItem",false));
        startActivityForResult(intent, 1000);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {
                if (data != null) {
                    // The paths are only logged here; the received intent is passed on unchanged
                    // as this activity's result.
                    List<String> lists = (List<String>) data.getSerializableExtra("data");
                    for (String s : lists) {
                        Log.d("----->", s);
                    }
                    //选中的文件路径以"data"返回给调用者（MediaHelper.SelectorFiles）
                    setResult(Activity.RESULT_OK,data);
                    finish();
                }
            }else if(requestCode==1001 && data!=null){
                // This picker replies with one directory and the names chosen in it. Each name is
                // joined to that directory, e.g. "/sdcard/DCIM" and "a.jpg" give
                // "/sdcard/DCIM/a.jpg", so the caller gets the same list of full paths as from
                // request 1000.
                ExFilePickerParcelObject object =(ExFilePickerParcelObject) data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
                // With a count of zero, no result is set and the menu stays open.
                if(object.count>0){
                    ArrayList<String> paths = new ArrayList<String>();
                    for (String name : object.names) {
                        paths.add(new File(object.path, name).getPath());
                    }
                    data.putExtra("data", paths);
                    setResult(Activity.RESULT_OK,data);
                    finish();
                }
            }
        }
    }
}
