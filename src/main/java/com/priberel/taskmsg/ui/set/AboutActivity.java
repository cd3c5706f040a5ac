/*
 * Shows an about screen with a fixed title; the back toolbar button and the back key both simply
 * close the activity.
 */
package com.priberel.taskmsg.ui.set;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;

/*关于界面*/
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_renxin);
        TextView titleView = (TextView)this.findViewById(R.id.txt_title);
        titleView.setText("关于");
    }

    private void goBack() {
        this.finish();
    }

    /**
     * Click handler for toolbar views; only btn_back acts, and every other view id is ignored.
     */
    public void onToolButtonClick(View v)
    {
        if(v.getId() == R.id.btn_back)
        {
            this.goBack();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }
}
