/*
 * Shows who received a notice and lets the user filter that list by receive status. onCreate reads
 * the notice id from the intent, connects an adapter to the elements list, builds a three-entry
 * filter menu behind the more button, and starts a load. loadData fetches the receivers on a
 * background thread and posts the results to the main thread. There, dataLists keeps the full set
 * and elements holds the rows the adapter shows. onShow filters dataLists into elements by status
 * code, or first loads the data when none is held.
 */
package com.priberel.taskmsg.ui.notice;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知接收人列表界面
 */
public class NoticeReceiverListActivity extends BaseActivity {
	private ListView listView;
	private NoticeReceiverListAdapter receiverListAdapter;
	/**
	 * These are the shown rows. The adapter holds this same list, so it is cleared and refilled in
	 * place and never replaced.
	 */
	private List<NoticeReceiverElement> elements;
	/**
	 * The popup is created only when createMoreMenu receives two or more entries.
	 */
	private PopupWindow popMoreMenu;
	/**
	 * The handler is created on the main thread in onCreate, so the runnables posted by the loader
	 * thread run on the UI thread.
	 */
	private Handler handler;
	private String noticeId;
	/**
	 * Holds the full, unfiltered result of the last successful load. Every filter starts from this
	 * list.
	 */
	private List<NoticeReceiverElement> dataLists;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_listreceiver);

		handler = new Handler();

		// This value is sent unchanged as the noticeId request argument. It is null if the intent
		// carries no such extra.
		noticeId = getIntent().getStringExtra("noticeId");

		String title = "接收人列表";
		TextView titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText(title);

		dataLists = new ArrayList<NoticeReceiverElement>();
		elements = new ArrayList<NoticeReceiverElement>();

		listView = (ListView) findViewById(R.id.lv_receiver);
		receiverListAdapter = new NoticeReceiverListAdapter(NoticeReceiverListActivity.this, elements);
		listView.setAdapter(receiverListAdapter);
		
		onSelect();
		
		// A null status means that every receiver is shown once the data arrives.
		loadData(null);
	}

	/**
	 * 创建按接收状态筛选的菜单
	 */
	private void onSelect() {
		// 创建菜单
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("text", "未接收");
		map1.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShow("0");
			}
		});
		moreMenuList.add(map1);
		
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("text", "已接收");
		map2.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShow("1");
			}
		});
		moreMenuList.add(map2);
		
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("text", "已查看");
		map3.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShow("2");
			}
		});
		moreMenuList.add(map3);
		
		createMoreMenu(moreMenuList);

	}
	
	/**
	 * Keeps each receiver whose status, turned into a string, equals the code. For example,
	 * Integer 1 becomes "1" and matches the second menu entry. If a status is null, the exception
	 * is caught and printed, and elements keeps only the matches found so far.
	 */
	private void onShow(String status) {
		try {
			// 更新筛选
			if (dataLists.size() > 0) {
				elements.clear();
				for (NoticeReceiverElement ele : dataLists) {
					if (ele.getStatus().toString().equals(status)) {
						elements.add(ele);
					}
				}

				// The adapter reads elements directly, so only this notify is needed to redraw.
				receiverListAdapter.notifyDataSetChanged();
			} else
				loadData(status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 加载界面数据
	private void loadData(final String status) {
		// The dialog is shown on the calling UI thread. The final post closes it whether the
		// request succeeded, returned an error code, or threw.
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean bError = false;
				String strError = null;
				try {
					// createArgsMap builds the base request arguments, and the notice id is added
					// to them.
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("noticeId", noticeId);

					HashMap<String, Object> resMap = ServerHelper.RequestService("notice", "getReceivers", reqMap, app);
					// Code "0" counts as success. Any other code shows the server's message if one
					// is present.
					if (resMap.get("code").toString().equals("0")) {
						// The data is expected as an Object[]. It is serialized back to JSON and
						// parsed with a TypeToken to get typed NoticeReceiverElement objects.
						Object[] dataMap = (Object[]) resMap.get("data");
						Gson gson = Utility.CreateGson();
						String dataStr = gson.toJson((Object) dataMap);

						final ArrayList<NoticeReceiverElement> lists = gson.fromJson(dataStr,
								new TypeToken<ArrayList<NoticeReceiverElement>>() {
								}.getType());

						// The lists are changed only on the main thread, because the adapter reads
						// elements while the list lays itself out.
						handler.post(new Runnable() {
							public void run() {
								elements.clear();
								dataLists.clear();
								dataLists.addAll(lists);
								elements.addAll(lists);
								// An empty result takes the else branch even when a filter was
								// requested. This keeps onShow from calling loadData again in a
								// loop.
								if (status != null && dataLists.size() > 0)
									onShow(status);
								else
									receiverListAdapter.notifyDataSetChanged();
							}
						});
					} else {
						if (resMap.containsKey("message") && resMap.get("message") != null) {
							final String message = resMap.get("message").toString();
							handler.post(new Runnable() {
								public void run() {
									ApplicationHelper.Alert(NoticeReceiverListActivity.this, message);
								}
							});
						}
					}
				} catch (Exception e) {
					// Only a thrown exception sets the flag. A non-zero code with no message
					// simply ends once the dialog closes.
					bError = true;
					strError = "加载数据失败" + e.getMessage();
					Utility.DebugError(e);
				}
				// Copied into a final local so the anonymous runnable can capture it.
				final boolean finalError = bError;
				handler.post(new Runnable() {
					public void run() {
						UIHelper.dismissLoadingDialog(pd,NoticeReceiverListActivity.this);
						if (finalError == true)
							ApplicationHelper.toastShort(NoticeReceiverListActivity.this, "加载数据失败");
					}
				});
			}
		}).start();
	}

	private void goBack() {
		this.finish();
	}

	// 工具条按钮按下
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back)
			goBack();
		else if (view.getId() == R.id.btn_more) {
			// popMoreMenu exists only when createMoreMenu built a popup. The three entries added
			// in onSelect make sure it does here.
			popMoreMenu.showAsDropDown(view, 0, 0);
		}
	}

	// 返回按钮
	@Override
	public void onBackKey() {
		goBack();
	}

	// 创建更多按键菜单
	@Override
	public void createMoreMenu(final List<Map<String, Object>> dataList) {
		final Button btnMore = (Button) this.findViewById(R.id.btn_more);

		// 设置按钮为初始状态
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		// The button stays hidden until a branch below finishes setting it up, and stays hidden
		// for an empty list.
		btnMore.setVisibility(View.INVISIBLE);

		if (dataList.size() == 0)
			return;
		// 按钮LOGO和事件绑定
		if (dataList.size() == 1) {
			// The cast requires the entry to be a HashMap; any other Map type throws here.
			HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
			Integer iconId = (Integer) menu.get("img");
			if (iconId == null) {
				btnMore.setText(menu.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable icon = getResources().getDrawable(iconId);
				// setCompoundDrawables draws nothing without explicit bounds, unlike the
				// WithIntrinsicBounds call used above.
				icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, icon, null);
			}

			View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
			btnMore.setOnClickListener(onClickListener);

			btnMore.setVisibility(View.VISIBLE);
		}

		// 创建菜单内容和事件绑定
		else {
			View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu,
					null);
			ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
			// SimpleAdapter binds the "img" and "text" keys of each map to the row's image and
			// text views, in that order.
			SimpleAdapter adp = new SimpleAdapter(this, dataList, R.layout.listview_moremenu, new String[] { "img",
					"text" }, new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			listView.setAdapter(adp);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Runs the chosen entry's listener first, then closes the popup unless the
					// activity is finishing.
					View.OnClickListener onClickListener = (View.OnClickListener) dataList.get(position).get(
							"onClick");
					onClickListener.onClick(view);

					if (NoticeReceiverListActivity.this != null && !NoticeReceiverListActivity.this.isFinishing())
						popMoreMenu.dismiss();
				}
			});

			// The popup is focusable and outside-touchable with a background set, so a touch
			// outside it or the back key dismisses it.
			popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

			btnMore.setVisibility(View.VISIBLE);
		}
	}
}
