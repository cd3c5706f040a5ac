/*
 * Shows a server-loaded list of directories ("文件夹" type) or tags ("标签" type) so the user can pick
 * entries, then either returns the choice to the caller or attaches the messages in msgIds to it
 * on the server. getFolder fetches the list on a background thread, builds it in a local list and
 * posts it to the main thread through handler, so elements is only changed there. The adapter
 * holds the same elements instance, so refilling it and calling notifyDataSetChanged redraws the
 * rows. Directory browsing keeps a stack of entered directory ids in folderHis, which the back
 * handling pops. onSave collects the checked ids and names, then finishes with a result or calls
 * addMsg.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RenXinMoveActivity extends BaseActivity {

	private ListView listview;
	private RenXinMoveAdapter adapter;
	private List<RenXinFolderElement> elements;
	private TextView titleView;
	private TextView notice;
	private Handler handler;
	private String type;
	private String msgIds;
	/**
	 * Stack of directory ids the user has opened; the last entry is the parent whose children are
	 * loaded, and an empty stack means the top level.
	 */
	private List<Integer> folderHis = new ArrayList<Integer>();
	private String title;
	/**
	 * Set by onSave to the checked names joined with "、" and sent back by addMsg as the "name"
	 * extra.
	 */
	private String currentName = "";
	private String currentColor;
	private Button btn_ok;
	private FrameLayout loading;
	/**
	 * Holds one tag id in tag mode, or comma-separated directory ids in directory mode; getFolder
	 * uses it to pre-check rows.
	 */
	private String values;// 已选择的
	private List<RenXinFolderElement> basicTags;
	/**
	 * These three flags are set when the extra is present at all, whatever its value.
	 */
	private boolean isGetId = false;
	private boolean isGetInfo = false;
	private boolean isSend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renxin_move);
		listview = (ListView) findViewById(R.id.listview);
		titleView = (TextView) findViewById(R.id.txt_title);
		notice = (TextView) findViewById(R.id.notice);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		loading = (FrameLayout) findViewById(R.id.loading);
		handler = new Handler();

		elements = new ArrayList<RenXinFolderElement>();
		basicTags = new ArrayList<RenXinFolderElement>();
		// Must run before init, because init copies basicTags into elements in tag mode.
		initTagData();
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		msgIds = intent.getStringExtra("msgIds");
		if (intent.hasExtra("isSend")) {
			isSend = true;
		}
		if (intent.hasExtra("getId")) {
			isGetId = true;
		}
		if (intent.hasExtra("getInfo")) {
			isGetInfo = true;
		}
		if (intent.hasExtra("value")) {
			values = intent.getStringExtra("value");
		}
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Four built-in tags with fixed ids -1 to -4 and hex colors; they are placed ahead of the
	 * server's tags both in init and after each tag load.
	 */
	public void initTagData() {
		basicTags.clear();
		basicTags.add(new RenXinFolderElement("紧急且重要", -1, "#cc0000"));
		basicTags.add(new RenXinFolderElement("紧急不重要", -2, "#f000f0"));
		basicTags.add(new RenXinFolderElement("重要不紧急", -3, "#ff9900"));
		basicTags.add(new RenXinFolderElement("不紧急不重要", -4, "#00ddff"));
	}

	private void init() throws Exception {
		// Filter mode takes priority over info mode, which takes priority over the type; addMsg
		// reuses title in its progress and error texts.
		if (isGetId) {
			title = "过滤";
		} else if (isGetInfo) {
			title = type;
		} else {
			if (type.equals("文件夹")) {
				title = "归档";
			} else if (type.equals("标签")) {
				title = "标记";
			}
		}
		titleView.setText(title);
		btn_ok.setText("确定");
		elements.clear();
		// Tag mode shows the built-in tags at once, before the server reply arrives.
		if (type.equals("标签")) {
			elements.addAll(basicTags);
		}
		adapter = new RenXinMoveAdapter(this, elements, type);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RenXinFolderElement element = elements.get(position);
				// Single choice by id: clicking a row with id 5 checks every row with id 5 and
				// unchecks all others.
				if (isGetId) {
					for (RenXinFolderElement e : elements) {
						if (element.getId().intValue() == e.getId().intValue()) {
							e.setIsChecked(true);
						} else {
							e.setIsChecked(false);
						}
					}
					adapter.notifyDataSetChanged();
				} else {
					if (type.equals("文件夹")) {
						// A clickable row is a directory pre-checked from values outside send mode
						// and is treated as already holding the messages; head rows do nothing,
						// and any other row is pushed onto the history and its children are
						// loaded.
						if (element.isClickable()) {
							Toast.makeText(RenXinMoveActivity.this, "消息已经归档到此文件夹",
									Toast.LENGTH_SHORT).show();
						} else if (!element.isHead()) {
							folderHis.add(element.getId());
							getFolder();
						}
					} else if (type.equals("标签")) {
						for (RenXinFolderElement e : elements) {
							if (element.getId().intValue() == e.getId().intValue()) {
								e.setIsChecked(true);
							} else {
								e.setIsChecked(false);
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		getFolder();
	}

	public void getFolder() {
		final ProgressDialog getPd = UIHelper.showLoadingDialog(this, "正在获取" + type
				+ "列表,请稍候......");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				String serviceName = null;
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
						app, true);
				if (type.equals("文件夹")) {
					serviceName = "taskmsg/dir/getListSubDir";
					// getFolderId gives 0 when no directory has been opened.
					reqMap.put("parentDirId", getFolderId());
				} else if (type.equals("标签")) {
					serviceName = "taskmsg/tag/getList";
				}
				try {
					final HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", serviceName, reqMap, app);
					// Only a code of "0" counts as success; other codes fall through to the server
					// message alert below.
					if (resMap.get("code").toString().equals("0")) {
						Gson dirGson = Utility.CreateGson();
						final ArrayList<RenXinFolderElement> arrs = new ArrayList<RenXinFolderElement>();
						if (type.equals("标签")) {
							// The raw array is turned back into JSON and parsed with a TypeToken
							// to get a typed list of elements.
							Object[] dirMap = (Object[]) resMap.get("list");
							String dirStr = dirGson.toJson(dirMap);
							ArrayList<RenXinFolderElement> dirList = dirGson
									.fromJson(
											dirStr,
											new TypeToken<ArrayList<RenXinFolderElement>>() {
											}.getType());
							arrs.clear();
							arrs.addAll(basicTags);
							arrs.addAll(dirList);
						} else {
							Object[] priDirMap = (Object[]) resMap
									.get("privateDir");
							String priStr = dirGson.toJson(priDirMap);
							ArrayList<RenXinFolderElement> priList = dirGson
									.fromJson(
											priStr,
											new TypeToken<ArrayList<RenXinFolderElement>>() {
											}.getType());
							arrs.clear();
							// A head row is added only when its group is non-empty; for example
							// two private and no public directories give three rows: one head and
							// two entries.
							if (priList != null && priList.size() > 0) {// 私人
								arrs.add(new RenXinFolderElement(true,
										"我的文件夹"));
								arrs.addAll(priList);
							}
							Object[] pubDirMap = (Object[]) resMap
									.get("publicDir");
							String pubStr = dirGson.toJson(pubDirMap);
							ArrayList<RenXinFolderElement> pubList = dirGson
									.fromJson(
											pubStr,
											new TypeToken<ArrayList<RenXinFolderElement>>() {
											}.getType());
							if (pubList != null && pubList.size() > 0) {// 公共
								arrs.add(new RenXinFolderElement(true, "公共文件夹"));
								arrs.addAll(pubList);
							}
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									elements.clear();
									elements.addAll(arrs);
									// Pre-checking runs only when there are rows and a preselected
									// value was passed in.
									if (elements.size() > 0
											&& !TextUtils.isEmpty(values)) {
										if (type.equals("标签")) {
											for (RenXinFolderElement e : elements) {
												if (e.getId() == Integer
														.parseInt(values)) {
													e.setIsChecked(true);
												}
											}
										} else if (type.equals("文件夹")) {
											String[] dirIds = values.split(",");
											for (RenXinFolderElement e : elements) {
												if (!e.isHead()) {
													for (int i = 0; i < dirIds.length; i++) {
														if (e.getId() == Integer
																.parseInt(dirIds[i])) {
															e.setIsChecked(true);
															// In send mode pre-checked directories stay
															// toggleable; otherwise they are marked clickable,
															// which the click handlers treat as already
															// archived.
															if (!isSend) {
																e.setClickable(true);
															}
														}
													}
												}
											}
										}
									}
									// The notice view appears only when the loaded list is empty.
									if (elements.size() > 0) {
										notice.setVisibility(View.GONE);
									} else {
										notice.setVisibility(View.VISIBLE);
									}
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						if (resMap.containsKey("message")
								&& (resMap.get("message") != null)) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(
											RenXinMoveActivity.this,
											resMap.get("message").toString());
								}
							});
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = type + "列表获取失败:" + e.getMessage();
				} finally {
					// The finally block runs after success, a server error code and an exception
					// alike, so the dialog is always dismissed; the loading view is shown only
					// when an exception set the error text.
					final String finalError = error;
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(getPd,
									RenXinMoveActivity.this);
							if (!TextUtils.isEmpty(finalError)) {
								loading.setVisibility(View.VISIBLE);
								ApplicationHelper.toastShort(
										RenXinMoveActivity.this, finalError);
							} else {
								loading.setVisibility(View.GONE);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The parameters shadow the type and msgIds fields; id is the comma-joined id string built by
	 * onSave.
	 */
	public void addMsg(final String type, final String id, final String msgIds) {
		final ProgressDialog addPd = UIHelper.showLoadingDialog(this, "正在" + title
				+ "消息,请稍候......");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				String serviceName = null;
				if (type.equals("文件夹")) {
					serviceName = "taskmsg/dir/addMsg";
				} else if (type.equals("标签")) {
					serviceName = "taskmsg/tag/addMsg";
				}
				try {
					HashMap<String, Object> reqMap = ServerHelper
							.createArgsMap(app, true);
					if (type.equals("文件夹")) {
						// The id goes under dir_id or tag_id depending on the type, and the
						// message ids go unchanged under msg_id.
						reqMap.put("dir_id", id);
					} else if (type.equals("标签")) {
						reqMap.put("tag_id", id);
					}
					reqMap.put("msg_id", msgIds);
					final HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", serviceName, reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(addPd,
										RenXinMoveActivity.this);
								// The result carries currentName from onSave and the whole
								// elements list; a color is added only for tags.
								Intent intent = new Intent();
								intent.putExtra("type", type);
								intent.putExtra("id", id);
								intent.putExtra("name", currentName);
								intent.putExtra("info",
										(Serializable) elements);
								if (type.equals("标签")) {
									intent.putExtra("color", currentColor);
								}
								RenXinMoveActivity.this.setResult(
										Activity.RESULT_OK, intent);
								RenXinMoveActivity.this.finish();
							}
						});
					} else {
						// A server message is shown as an alert; without one, a generic error text
						// is set for the finally block to toast.
						if (resMap.containsKey("message")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(
											RenXinMoveActivity.this,
											resMap.get("message").toString());
								}
							});
						} else {
							error = "消息" + title + "失败";
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "消息" + title + "失败:" + e.getMessage();
				} finally {
					final String finalError = error;
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(addPd,
									RenXinMoveActivity.this);
							if (finalError != null) {
								ApplicationHelper.toastShort(
										RenXinMoveActivity.this, finalError);
							}
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Called from the adapter's checkbox area and toggles one row, so several directories can be
	 * checked at once, unlike the single choice of row clicks.
	 */
	public void onSelect(int position) {
		RenXinFolderElement element = elements.get(position);
		if (element.isClickable()) {
			Toast.makeText(this, "消息已经归档到此文件夹", Toast.LENGTH_SHORT).show();
		} else {
			element.setIsChecked(!element.isChecked());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Joins the checked rows in list order; for example checked rows with ids 3 and 7 and names A
	 * and B give ids "3,7" and currentName "A、B".
	 */
	public void onSave() throws Exception {
		String ids = "";
		currentName = "";
		for (RenXinFolderElement e : elements) {
			if (e.isChecked()) {
				if (!ids.equals("")) {
					ids += ",";
					currentName += "、";
				}
				ids += e.getId();
				currentName += e.getName();
				if (type.equals("标签")) {
					// With several checked tags, currentColor ends as the color of the last one.
					currentColor = e.getColor();
				}
			}
		}
		// If nothing is checked, a toast is shown and the activity stays open.
		if (!TextUtils.isEmpty(ids)) {
			if (isGetId) {
				Intent intent = new Intent();
				intent.putExtra("id", ids);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else if (isGetInfo) {
				Intent intent = new Intent();
				intent.putExtra("type", type);
				intent.putExtra("info", (Serializable) elements);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				addMsg(type, ids, msgIds);
			}
		} else {
			ApplicationHelper.toastShort(this, "还没有选择" + type);
		}
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {// 后退
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			try {
				onSave();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onRefreshClick(View v) {
		getFolder();
	}

	/**
	 * Leaves one directory level and reloads its parent's children, or closes the screen when
	 * already at the top level.
	 */
	private void goBack() {
		if (folderHis.size() == 0) {
			finish();
		} else {
			folderHis.remove(folderHis.size() - 1);
			getFolder();
		}
	}

	/**
	 * For example, a history of [12, 34] gives 34, and an empty history gives 0.
	 */
	private Integer getFolderId() {
		return folderHis.size() > 0 ? folderHis.get(folderHis.size() - 1) : 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed to goBack and the method returns false without calling the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return false;
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
