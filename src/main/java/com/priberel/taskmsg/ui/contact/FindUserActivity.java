/*
 * Lets the user search for people by keyword and shows matches with avatars. onCreate wires the
 * list to a FinderAdapter sharing the elements list and to a FinderItemClickListener, but runs no
 * search, so the list starts empty. search clears the list, skips the request for an empty
 * keyword, and otherwise queries "user/find" on a worker thread. It then posts the parsed
 * FriendElement list back to the UI thread. The toolbar "more" button is built by createMoreMenu
 * from a menu list, which onCreate leaves empty.
 */
package com.priberel.taskmsg.ui.contact;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

public class FindUserActivity extends BaseActivity {
	private ListView lv_users;
	private EditText et_search;
	private FinderAdapter finderAdapter;
	/**
	 * Shared by reference with finderAdapter and refilled in place, so notifyDataSetChanged is
	 * enough to show new results.
	 */
	private ArrayList<FriendElement> elements;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finduser);

		// 初始化标题
		final String title = "查找好友";
		TextView tv_title = (TextView) findViewById(R.id.txt_title);
		tv_title.setText(title);
		lv_users = (ListView) findViewById(R.id.lv_users);
		et_search = (EditText) findViewById(R.id.et_search);
		LayoutInflater inflater = getLayoutInflater();
		elements = new ArrayList<FriendElement>();
		// The inflater is passed so the adapter can inflate rows, and app so it can build avatar
		// download URLs.
		finderAdapter = new FinderAdapter(elements, inflater, app);
		lv_users.setAdapter(finderAdapter);
		lv_users.setOnItemClickListener(new FinderItemClickListener(finderAdapter, this));
		initSearchEdit();
		List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
		// With an empty list the more button stays invisible and popMoreMenu is never created.
		createMoreMenu(dataList);
	}

	private void initSearchEdit() {
		Drawable drawableLeft = getResources().getDrawable(android.R.drawable.ic_search_category_default);
		// Integer halving: a 48px icon becomes 24px in each dimension.
		drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth() - drawableLeft.getMinimumWidth() / 2,
				drawableLeft.getMinimumHeight() - drawableLeft.getMinimumHeight() / 2);
		Drawable drawableRight = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// Two thirds of the size: 48 becomes 32. Only drawableLeft is attached, so the right slot
		// stays null.
		drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth() - drawableRight.getMinimumWidth() / 3,
				drawableRight.getMinimumHeight() - drawableRight.getMinimumHeight() / 3);
		et_search.setCompoundDrawables(drawableLeft, null, null, null);
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Clears the text when the release falls within the right drawable's width from the right
		// edge. This needs a right compound drawable, and this method sets none.
		et_search.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (et_search.getCompoundDrawables()[2] != null) {
						boolean isTouch = event.getRawX() >= (et_search.getRight() - et_search
								.getCompoundDrawables()[2].getBounds().width());
						if (isTouch) {
							et_search.setText("");
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	private void search(final String keyword) {
		// The list empties on every call, so an empty keyword just blanks the results without a
		// request or a toast.
		elements.clear();
		finderAdapter.notifyDataSetChanged();
		if(TextUtils.isEmpty(keyword)){
			// 什么都不做
		} else {
			final ProgressDialog pd = UIHelper.showLoadingDialog(this);
			new Thread(new Runnable() {
				public void run() {
					boolean isSucess = false;
					final ArrayList<FriendElement> found = new ArrayList<FriendElement>();
					try {
						final HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
						// Sent under "keyword", unlike the group search, which uses "name".
						args.put("keyword", keyword);
						final HashMap<String, Object> result = ServerHelper.RequestService("sys", "user/find", args, app);
						// Any code other than "0" counts as a failure and triggers the toast.
						if (result.get("code").toString().equals("0")) {
							@SuppressWarnings("unchecked")
							Object[] users = (Object[])result.get("users");
							found.clear();
							for(Object oUser : users){
								@SuppressWarnings("unchecked")
								HashMap<String, Object> user = (HashMap<String, Object>)oUser;
								// head_code is the only optional field; null leaves the row on the
								// sex-based default avatar.
								String head_code = null;
								if(user.get("head_code") != null){
									head_code = user.get("head_code").toString();
								}
								// name, id, sex and head_id are required: a missing or non-numeric
								// value throws and jumps to the catch.
								FriendElement el = new FriendElement(
										user.get("name").toString(),
										Integer.parseInt(user.get("id").toString()),
										Integer.parseInt(user.get("sex").toString()),
										Integer.parseInt(user.get("head_id").toString()),
										head_code
								);
								found.add(el);
							}
							isSucess = true;
						} else {
							isSucess = false;
						}
					} catch (Exception e) {
						Utility.DebugError(e);
						isSucess = false;
					} finally {
						// Runs on every outcome. On an exception mid-loop, the users parsed so far
						// are still posted.
						final boolean f_isSucess = isSucess;
						// 取消进度对话框
						UIHelper.dismissLoadingDialog(pd, FindUserActivity.this);
						if (!f_isSucess) {
							ApplicationHelper.toastShort(FindUserActivity.this, "加载数据失败");
						}
						// The swap happens on the UI thread via post because elements backs the
						// adapter.
						lv_users.post(new Runnable() {
							@Override
							public void run() {
								elements.clear();
								elements.addAll(found);
								finderAdapter.notifyDataSetChanged();
							}
						});
					}
				}

			}).start();
		}
	}

	// 查询按钮
	public void onSearchButtonClick(View view) {
		search(et_search.getText().toString());
	}
	
	List<Map<String, Object>> moreMenuList;
	/**
	 * Only set when createMoreMenu gets two or more entries; showing it needs that case.
	 */
	PopupWindow popMoreMenu;

	/**
	 * 创建弹出的工具条菜单
	 */
	@SuppressLint("InflateParams") @Override
	public void createMoreMenu(List<Map<String, Object>> dataList){
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Default handler; the single-entry case replaces it with the entry's own
				// listener.
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if(dataList.size() != 0){
			if(dataList.size() == 1){
				// The single entry must be a HashMap holding "text" or "img", plus "onClick".
				HashMap<String,Object> firstMenu = (HashMap<String, Object>) dataList.get(0);
				Integer imgId = (Integer) firstMenu.get("img");
				if(imgId == null){
					btnMore.setText(firstMenu.get("text").toString());
					btnMore.setCompoundDrawables(null, null, null, null);
				}
				else{
					btnMore.setText("");
					Drawable drawableRight = getResources().getDrawable(imgId);
					drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
					btnMore.setCompoundDrawables(null, null, drawableRight, null);
				}
				OnClickListener click = (OnClickListener) firstMenu.get("onClick");
				btnMore.setOnClickListener(click);
				btnMore.setVisibility(View.VISIBLE);
			}
			else{
				LayoutInflater lInflater = LayoutInflater.from(getApplicationContext());// 获取LayoutInflater对象
				View contentView = lInflater.inflate(R.layout.popupwindow_moremenu, null);
				ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
				// Stored so the item-click handler can fetch the clicked entry's listener by
				// position.
				moreMenuList = dataList;
				SimpleAdapter adp = new SimpleAdapter(this,
						moreMenuList,//数据来源
						R.layout.listview_moremenu,//ListItem的XML实现
						//动态数组与ImageItem对应的子项
						new String[] { "img", "text" },
						//ImageItem的XML文件里面的一个ImageView和一个TextView的ID
						new int[] { R.id.img_mormenu, R.id.txt_mormenu });
				listView.setAdapter(adp);
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Map<String, Object> menu;
						menu = moreMenuList.get(position);
						OnClickListener onClickListener = (OnClickListener) menu.get("onClick");
						// The entry's listener runs first and the popup is dismissed after it
						// returns.
						onClickListener.onClick(view);
						popMoreMenu.dismiss();
					}
				});
				popMoreMenu = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				popMoreMenu.setFocusable(true);
				popMoreMenu.setOutsideTouchable(true);
				popMoreMenu.setBackgroundDrawable(new BitmapDrawable());//PopupWindow设置一个背景才能在触屏的时候拦截WindowManager
				btnMore.setVisibility(View.VISIBLE);
			}
		}
	}

	private void goBack(){
		finish();
	}
	
	public void onToolButtonClick(View view) {
		if(view.getId() == R.id.btn_back){
			goBack();
		} else if(view.getId() == R.id.btn_more){
			// Anchors the popup directly below the more button with no offset.
			popMoreMenu.showAsDropDown(view, 0, 0);
		}
	}
	
	@Override
	public void onBackKey() {
		goBack();
	}
}
