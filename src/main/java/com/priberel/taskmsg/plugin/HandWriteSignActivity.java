/*
 * Collects a hand-drawn signature and returns the saved image's path to the caller as the "path"
 * extra with RESULT_OK. Saving or clipping first checks that the LinePathView was drawn on, then
 * writes a jpg named by the current time under the user's cache "签名/" folder. The clip button
 * sends that file to a clipping activity, and a path returned from it replaces the saved one
 * before the activity finishes.
 */
package com.priberel.taskmsg.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.clip.clippic.MainActivity;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.widget.LinePathView;
import com.priberel.taskmsg.util.MediaHelper;
import com.photoselector.util.CommonUtils;

import java.io.IOException;

public class HandWriteSignActivity extends BaseActivity {

    private LinePathView lpv;

    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handwrite_sign);

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("手绘签名");

        Button btnOk = (Button) findViewById(R.id.btn_ok);

        lpv = (LinePathView) findViewById(R.id.lpv);
    }

    /**
     * 按钮点击事件
     *
     * @param view
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.btn_ok || view.getId() == R.id.btn_save) {
            // getTouched guards against returning an empty signature.
            if (lpv.getTouched()) {
                if(onSave()==0) {
                    ok();
                }
            } else {
                Toast.makeText(this, "您还没有设置签名!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns 0 on success, or -1 after a toast on IOException. path is set before saving, so it
     * names the new file even when the save fails.
     */
    private int onSave() {
        path = app.getCurrentUser(false).getCacheDir()+"签名/"+System.currentTimeMillis()+".jpg";
        try {
            lpv.save(path);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "保存失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
            return -1;
        }
        return 0;
    }

    /**
     * Resets path as well, so an earlier saved file is not returned after clearing.
     */
    public void clearClick(View v) {
        lpv.clear();
        path = null;
    }

    public void clipClick(View v) {
        if (lpv.getTouched()) {
            if(onSave()==0) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("path", path);
                // onActivityResult uses this ClipPhoto request code to recognise the clipping
                // result.
                CommonUtils.launchActivityForResult(this, intent, MediaHelper.ActivityRequestCode.ClipPhoto.value());
            }
        } else {
            Toast.makeText(this, "您还没有设置签名!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Any other result code, or a result without a "path" extra, leaves this screen open.
        if (resultCode == RESULT_OK) {
            if (requestCode == MediaHelper.ActivityRequestCode.ClipPhoto.value()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null && data.hasExtra("path")) {
                            path = data.getExtras().getString("path");
                            ok();
                        }
                    }
                } ).start();
            }
        }
    }

    /**
     * Sets the result before finish so the caller receives the path.
     */
    private void ok() {
        Intent intent = new Intent();
        intent.putExtra("path", path);
        setResult(RESULT_OK, intent);
        finish();
    }

}
