/*
 * Shows a shared link in a WebView loaded from the "url" extra. When a nonzero "msgId" extra
 * arrives, it adds a more-menu with forward, favorite and copy-link entries. Forward and favorite
 * run their server requests on worker threads and post a result toast back through a Handler made
 * in onCreate. The menu becomes a popup under btn_more when it holds more than one entry, or a
 * direct button when it holds one. The back button and the hardware back key both finish the
 * activity.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.WebViewActivity;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkcircleWeb extends WebViewActivity {

	public String backKeyJsListener;
	public Boolean enableBack = true;

	/**
	 * Made in onCreate on the main thread; worker threads post their UI work through it.
	 */
	Handler handler = null;
	/**
	 * 0, the default when the extra is absent, means no menu and no message to forward or
	 * favorite.
	 */
	int msgId;
	List<Map<String, Object>> moreMenuList;
	/**
	 * Built only by createMoreMenu when it gets more than one entry; onToolButtonClick shows it.
	 */
	PopupWindow popMoreMenu;
	MeansApplication app;
	String url;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workcircle_web);
		// Turns on hardware acceleration for the window and keeps the soft keyboard hidden on
		// entry.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		handler = new Handler();

		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		msgId=intent.getIntExtra("msgId", 0);
		app=Utility.GetApplication(this);
		
		Button btnBack=(Button)findViewById(R.id.btn_back);
		btnBack.setText("返回");
		TextView textView=(TextView)findViewById(R.id.txt_title);
		textView.setText("分享链接");
		
		// 初始化WebView控件
		webView = (WebView) findViewById(R.id.webViewBlank);
		WebHelper.InitWebView(webView, this);
		webView.setLongClickable(true);
		webView.loadUrl(url);
		
		// Without a message id createMoreMenu is never called, so btn_more keeps its layout
		// settings.
		if(msgId!=0){
			onMoreMenu();
		}
	}
	
	private void onMoreMenu(){
		 // Each entry is a map with "text" and "onClick"; createMoreMenu reads these keys by name.
		 List<Map<String, Object>> moremenu = new ArrayList<Map<String,Object>>(); 
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("text", "转发");
		map.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				forward();
			}
		});
		moremenu.add(map);
		
		
		Map<String,Object> favirote=new HashMap<String,Object>();
		favirote.put("text", "收藏");
		favirote.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				favorite();
			}
		});
		moremenu.add(favirote);
		
		Map<String,Object> copy=new HashMap<String,Object>();
		copy.put("text", "复制链接");
		copy.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The worker thread only posts back to the handler, so the copy itself runs on the
				// main thread.
				new Thread(new Runnable() {
					
					public void run() {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Utility.CopyText(url, WorkcircleWeb.this);
							}
						});

					}
				}).start();			}
		});
		moremenu.add(copy);
		// Three entries, so createMoreMenu takes the popup path.
		createMoreMenu(moremenu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses and resumes the WebView along with the activity.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns args to the caller as the "args" extra with RESULT_OK, then closes.
	 */
	public void result(String args) {
		Intent data = new Intent();
		data.putExtra("args", args);
		setResult(RESULT_OK, data);
		this.finish();
	}

	// 返回方法
	private void goBack() {
		// Closes without setting a result, unlike the on-screen back button.
		this.finish();		
	}

	// 按钮的点击
	public void onToolButtonClick(View view) {
		// The on-screen back button returns RESULT_OK with an empty intent before closing.
		if (view.getId() == R.id.btn_back) {

			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			this.finish();

		} else if (view.getId() == R.id.btn_more) {

			// Anchors the popup directly under the button with no offset; the popup exists only on
			// the multi-entry path.
			popMoreMenu.showAsDropDown(view, 0, 0);

		}
	}
	
	/**
	 * 收藏
	 */
	private void favorite(){
		new Thread(new Runnable() {
			String message = null;
			@Override
			public void run() {
				// The request carries the standard args from createArgsMap plus msgId and goes to
				// the "sys" service's "workcircle/favorite".
				HashMap<String, Object> reqMap = ServerHelper
						.createArgsMap(Utility.GetApplication(WorkcircleWeb.this), true);
				reqMap.put("msgId", msgId);
				try {
					HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", "workcircle/favorite", reqMap,
									Utility.GetApplication(WorkcircleWeb.this));

					// Success is only a "code" whose string form is "0"; otherwise the server's
					// "message" is shown if present, else a fixed failure text.
					if (resMap.containsKey("code")
							&& resMap.get("code").toString().equals("0")) {
						message = "收藏成功";
					}
					else {
						if(resMap.containsKey("message"))
							message = resMap.get("message").toString();
						else
							message = "收藏失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					message = "收藏失败";
				}finally {
					// The finally block makes every outcome, including an exception, end in a
					// toast; the runnable's message field carries the text to the main thread.
					handler.post(new Runnable() {

						@Override
						public void run() {

							Toast.makeText(WorkcircleWeb.this, message,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	
	}
	/**
	 * 转发
	 */
	private void forward(){
		new Thread(new Runnable() {
			String message = null;
			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper
						.createArgsMap(Utility.GetApplication(WorkcircleWeb.this), true);
				reqMap.put("msgId", msgId);
				try {
					HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", "workcircle/forward", reqMap,
									Utility.GetApplication(WorkcircleWeb.this));

					// Unlike favorite, forward ignores any server message and shows only fixed
					// success or failure text.
					if (resMap.containsKey("code")
							&& resMap.get("code").toString().equals("0")) {
						message = "转发成功";
					}
					else {
						message = "转发失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					message = "转发失败";
				}finally {
					handler.post(new Runnable() {

						@Override
						public void run() {

							Toast.makeText(WorkcircleWeb.this, message,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	
	}

	@Override
	public void changeTitle(String title) {
		// 设置TitleText
		final TextView txtTitle = (TextView) this.findViewById(R.id.txt_title);
		// Shortens the title to 16 with Utility.ToLength before showing it.
		txtTitle.setText(Utility.ToLength(title, 16));
	}

	@Override
	public void createMoreMenu(List<Map<String, Object>> moreMenuList) {
		// 设置更多菜单
		final Button btnMore = (Button) this.findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		// Resets the button to an icon with no text and hides it, so an empty list leaves it
		// hidden.
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		// 没有更多菜单
		if (moreMenuList.size() == 0)
			return;
		// 只有一个时，直接按钮显示
		if (moreMenuList.size() == 1) {
			// A single entry skips the popup: the button shows the entry's "img" drawable resource
			// or else its text, and the entry's listener replaces the earlier one.
			HashMap<String, Object> m = (HashMap<String, Object>) moreMenuList
					.get(0);
			Integer img = (Integer) m.get("img");
			if (img == null) {
				btnMore.setText(m.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable drawable = this.getResources().getDrawable(img);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, drawable, null);
			}
			View.OnClickListener ocl = (View.OnClickListener) m.get("onClick");
			btnMore.setOnClickListener(ocl);
			btnMore.setVisibility(View.VISIBLE);
			return;
		}

		// 多个时，弹出菜单
		// 创建更多按钮菜单
		View viewMenu = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.popupwindow_moremenu, null);
		ListView lstMoreMenu = (ListView) viewMenu
				.findViewById(R.id.list_moremenu);
		// Kept in the field so the item-click handler can find each entry's listener by position.
		this.moreMenuList = moreMenuList;
		// 加载Adapter
		SimpleAdapter adp = new SimpleAdapter(
				this,
				this.moreMenuList,
				R.layout.listview_moremenu,
				new String[] { "img", "text" },
				new int[] { R.id.img_mormenu, R.id.txt_mormenu }); 
		
		lstMoreMenu.setAdapter(adp);
		lstMoreMenu
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						View.OnClickListener ocl = (View.OnClickListener) WorkcircleWeb.this.moreMenuList
								.get(pos).get("onClick");
						// Runs the chosen entry's action before closing the popup, and skips the
						// dismiss while the activity is finishing.
						ocl.onClick(view);
						if (WorkcircleWeb.this != null
								&& !WorkcircleWeb.this.isFinishing()) {
							popMoreMenu.dismiss();
						}
					}
				});

		popMoreMenu = new PopupWindow(viewMenu,
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Focus, outside touch and a background drawable together let a tap outside the popup
		// close it.
		popMoreMenu.setFocusable(true);
		popMoreMenu.setOutsideTouchable(true);
		popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
		btnMore.setVisibility(View.VISIBLE);
	}

	/**
	 * @Title: onKeyDown
	 * @Description: 捕捉监听手机返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key closes through goBack, so no result is set, and it reports the key
		// as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes the same path as the hardware back key.
	 */
	public void onBackKey() {
		goBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
