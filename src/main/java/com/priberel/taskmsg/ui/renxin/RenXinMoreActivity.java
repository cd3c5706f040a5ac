/*
 * Lets the user toggle five permissions for an item: reply, forward, confirm-finish, circulate and
 * manual confirm. Each arrives in the intent as an int flag, with 1 meaning on and 1 used when
 * missing. The matching switch starts in that state, and its listener writes 1 or 0 back into the
 * field. Turning confirm-finish off also forces manual confirm off and makes that switch
 * unclickable. OK returns all five values plus ALLOW=true with RESULT_OK, while the back button
 * and back key finish without setting a result.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;

public class RenXinMoreActivity extends BaseActivity {
	private Switch switch_reply;
	private Switch switch_forward;
	private Switch switch_confirm;
	private Switch switch_circulate;
	private Switch switch_hand;

	/**
	 * Each flag is 1 for on and 0 for off; these initial values are overwritten from the intent in
	 * onCreate.
	 */
	private int allow_reply = 1;
	private int allow_forward = 1;
	private int allow_confirm = 1;
	private int allow_circulate = 1;
	private int allow_hand = 1;

	/**
	 * ALLOW is always put as true in a saved result, alongside the five flag keys.
	 */
	public final static String ALLOW = "allow";
	public final static String ALLOW_REPLY = "allow_reply";
	public final static String ALLOW_FORWARD = "allow_forward";
	public final static String ALLOW_CONFIRM = "allow_confirm";
	public final static String ALLOW_CIRCULATE = "allow_circulate";
    public final static String ALLOW_HAND = "allow_hand";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renxin_more);

		Button btn = (Button) findViewById(R.id.btn_back);
		btn.setText("返回");

		TextView txt = (TextView) findViewById(R.id.txt_title);
		txt.setText("任讯设置");

		btn = (Button) findViewById(R.id.btn_ok);
		btn.setText("确定");

		// 获取开关控件
		switch_reply = (Switch) findViewById(R.id.allow_reply);
		switch_forward = (Switch) findViewById(R.id.allow_forward);
		switch_confirm = (Switch) findViewById(R.id.confirm_finish);
		switch_circulate = (Switch) findViewById(R.id.confirm_circulate);
		switch_hand = (Switch) findViewById(R.id.confirm_hand);

		// 传递设置参数
		Intent intent = getIntent();
		// A missing extra reads as 1, so its switch starts checked.
		allow_reply = intent.getIntExtra(RenXinMoreActivity.ALLOW_REPLY, 1);
		allow_forward = intent.getIntExtra(RenXinMoreActivity.ALLOW_FORWARD, 1);
		allow_confirm = intent.getIntExtra(RenXinMoreActivity.ALLOW_CONFIRM, 1);
		allow_circulate = intent.getIntExtra(RenXinMoreActivity.ALLOW_CIRCULATE, 1);
        allow_hand=intent.getIntExtra(RenXinMoreActivity.ALLOW_HAND,1);

		// The initial state is set before any listener is attached, so it fires no listener. If
		// the intent brings confirm 0 with hand 1, the manual switch starts checked and stays
		// clickable until confirm-finish is toggled.
		switch_reply.setChecked(allow_reply == 1);
		switch_forward.setChecked(allow_forward == 1);
		switch_confirm.setChecked(allow_confirm == 1);
		switch_circulate.setChecked(allow_circulate == 1);
        switch_hand.setChecked(allow_hand == 1);

		// 回复
		switch_reply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					allow_reply = 1;
				} else {
					allow_reply = 0;
				}
			}
		});
		// 转发
		switch_forward.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					allow_forward = 1;
				} else {
					allow_forward = 0;
				}
			}
		});
		// 传阅
		switch_circulate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					allow_circulate = 1;
				} else {
					allow_circulate = 0;
				}
			}
		});
		// 确认完成；关闭时同时关闭手动确认
		switch_confirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					allow_confirm = 1;
                    // Re-enabling taps does not turn manual confirm back on; the user must check
                    // it again.
                    switch_hand.setClickable(true);
				} else {
					allow_confirm = 0;
                    // allow_hand is cleared directly, and setChecked(false) also reaches the hand
                    // listener when the switch was checked, which sets the same 0.
                    allow_hand = 0;
                    switch_hand.setChecked(false);
                    // Non-clickable stops user taps only; setChecked from code still changes the
                    // switch.
                    switch_hand.setClickable(false);
				}
			}
		});
		// 手动确认
		switch_hand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					allow_hand = 1;
				} else {
					allow_hand = 0;
				}
			}
		});
	}

	// 按钮单击事件
	public void onToolButtonClick(View v) {
		// Dispatches by view id; clicks from any other view are ignored.
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			onSave();
		}
	}

	// 返回设置结果
	private void onSave() {
		// The result carries the current field values, which the switch listeners keep in step
		// with each switch.
		Intent intent = new Intent();
		intent.putExtra(ALLOW, true);
		intent.putExtra(ALLOW_REPLY, allow_reply);
		intent.putExtra(ALLOW_FORWARD, allow_forward);
		intent.putExtra(ALLOW_CONFIRM, allow_confirm);
		intent.putExtra(ALLOW_CIRCULATE, allow_circulate);
        intent.putExtra(ALLOW_HAND, allow_hand);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		this.finish();
	}
}
