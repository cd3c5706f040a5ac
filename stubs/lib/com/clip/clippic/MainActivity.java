/*
 * Stand-in for com.clip.clippic.MainActivity, the image-cropping screen of a clip library that no registry serves.
 * Cropping is not rebuilt: it answers RESULT_OK with the image it was given, unchanged, in the extra "path" (the
 * first one when given a "|"-separated list), and RESULT_CANCELED when given none.
 */
package com.clip.clippic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("path", path.split("\\|")[0]));
        }
        finish();
    }
}
