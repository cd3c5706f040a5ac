/*
 * Shows a picker built from a TemplateBean passed in the "data_list" extra; its comma-separated
 * texts and values become one DataListBean row each. In single mode a tap returns that row's value
 * and text at once. In multi mode taps toggle checks, and the OK button returns all checked rows
 * joined together. Values given in "check_values" start checked. In scan mode the list is forced
 * to multi display, OK is hidden and taps do nothing.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class RenXinDataListActivity extends BaseActivity {
	private RenXinDataListAdapter adapter;
	private ListView listview;
	private TemplateBean templateBean;

	private String checkValues;

	private boolean isMulti = false;
	private boolean isScan = false;

	private List<DataListBean> datas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renxin_data_list);
		
		this.listview = (ListView) findViewById(R.id.listview);
		TextView textView = (TextView) findViewById(R.id.txt_title);
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		
		templateBean = (TemplateBean) this.getIntent().getSerializableExtra("data_list");
		if (this.getIntent().hasExtra("check_values")) {
			checkValues = this.getIntent().getStringExtra("check_values");
		}
		if (this.getIntent().hasExtra("isScan")) {
			isScan = this.getIntent().getBooleanExtra("isScan", false);
		}

		textView.setText(templateBean.getName());

		if (templateBean.getMulti() == 0) {
			btn_ok.setVisibility(View.GONE);
			isMulti = false;
		} else {
			btn_ok.setVisibility(View.VISIBLE);
			isMulti = true;
		}
		
		// Scan mode overrides the template setting: the adapter gets multi display, but OK is
		// hidden and the click listener ignores taps, so no result is returned from this screen.
		if (isScan) {
			btn_ok.setVisibility(View.GONE);
			isMulti = true;
		}

		datas = new ArrayList<DataListBean>();
		adapter = new RenXinDataListAdapter(this, datas, isMulti);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!isScan){
					DataListBean bean = RenXinDataListActivity.this.datas.get(position);
					if (isMulti) {
						// Toggles the check in place on the list the adapter also holds, then
						// redraws it.
						RenXinDataListActivity.this.datas.get(position).setCheck(!bean.isCheck());
						adapter.notifyDataSetChanged();
					} else {
						Intent intent = new Intent();
						intent.putExtra("values", bean.getValue());
						intent.putExtra("texts", bean.getText());
						setResult(RESULT_OK, intent);
						goBack();
					}
				}
			}
		});
		
		this.initData();
	}

	private void initData() {
		// split drops trailing empty strings, so "a,b," yields two entries. A text with no
		// matching value gets an empty value: texts "a,b,c" with values "1,2" give c the value "".
		String[] texts = templateBean.getTexts().split(",");
		String[] values = templateBean.getValues().split(",");

		for (int i = 0; i < texts.length; i++) {
			DataListBean datalist = new DataListBean();
			datalist.setText(texts[i]);
			datalist.setValue(i < values.length ? values[i] : "");
			datalist.setCheck(false);
			this.datas.add(datalist);
		}

		// Every row whose value equals any preset value is checked; "1,3" checks the rows valued 1
		// and 3, and unknown values are ignored.
		if (!TextUtils.isEmpty(this.checkValues)) {
			String[] check_values = this.checkValues.split(",");
			for (DataListBean data : this.datas) {
				for (String value : check_values) {
					if (data.getValue().equals(value)) {
						data.setCheck(true);
					}
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			ok();
		}
	}

	private void ok() {
		String values = "";
		String texts = "";
		for (DataListBean bean : this.datas) {
			if (bean.isCheck()) {
				// Separators go before every item but the first: checked rows (1, A) and (3, C)
				// give values "1,3" and texts "A、C".
				if (!values.equals("")) {
					values += ",";
					texts += "、";
				}
				values += bean.getValue();
				texts += bean.getText();
			}
		}

		// With nothing checked, the activity stays open and shows a toast instead of returning an
		// empty result.
		if (TextUtils.isEmpty(values)) {
			Toast.makeText(this, "还没有选择数据", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("values", values);
			intent.putExtra("texts", texts);
			setResult(RESULT_OK, intent);
			goBack();
		}
	}

	private void goBack() {
		finish();
	}
}
