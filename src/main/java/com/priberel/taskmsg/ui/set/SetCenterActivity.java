package com.priberel.taskmsg.ui.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;

/*设置中心*/
public class SetCenterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_center);
        TextView titleView = (TextView) this.findViewById(R.id.txt_title);
        titleView.setText("设置");
        Local_user user = app.getCurrentUser(false);
        if (user != null && user.getDisable_chpwd() != null && user.getDisable_chpwd().intValue() == 1) {
            findViewById(R.id.line_set_password).setVisibility(View.GONE);
        }
    }

    public void onSetItemClick(View v) {
        Class<?> cls = null;
        int id = v.getId();
        if (id == R.id.line_set_notify) {
            cls = SetNotifyActivity.class;
        } else if (id == R.id.line_set_chat) {
            cls = SetChatActivity.class;
        } else if (id == R.id.line_set_contact) {
            cls = SetContactActivity.class;
        } else if (id == R.id.line_set_password) {
            cls = ChangePassActivity.class;
        } else if (id == R.id.line_set_permissions) {
            cls = SetPermissionsActivity.class;
        } else if (id == R.id.line_set_feedback) {
            cls = SetFeedbackActivity.class;
        } else if (id == R.id.line_set_about) {
            cls = AboutActivity.class;
        }
        if (cls != null) {
            startActivity(new Intent(this, cls));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private void goBack() {
        this.finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            this.goBack();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }
}
