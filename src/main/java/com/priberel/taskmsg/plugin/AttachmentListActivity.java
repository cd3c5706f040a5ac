/*
 * Shows the attachments of one app record and opens or downloads a file when an item is tapped.
 * The list is fetched from the server on a background thread. Files are kept under the current
 * user's cache directory as attach/<code>/<name>. A file that already exists is opened directly;
 * otherwise a horizontal progress dialog is shown and IMHelper.downloadAttach is asked to fetch
 * it. Progress, finish and failure arrive as broadcasts, which the inner receiver matches against
 * the file code stored at tap time before updating the dialog on the main thread.
 */
package com.priberel.taskmsg.plugin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.common.AttachmentElement;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttachmentListActivity extends BaseActivity{

	// 参数
	private int appDataId;
	private String appCode;

	// 文件列表
	private ListView listView;
	/**
	 * This same list instance is handed to the adapter, so loadData replaces its contents in
	 * place, and the adapter only shows the change after notifyDataSetChanged.
	 */
	private List<AttachmentElement> elements;
	private AttachmentListAdapter attachmentListAdapter;

	// 下载附件时的进度对话框
	private ProgressDialog downloadDialog;

	private Handler handler;
	/**
	 * Code and name of the last attachment whose download was started; a later tap on another
	 * missing file overwrites both.
	 */
	private String fileCode;
	private String fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_listattachment);

		handler = new Handler();

		Intent intent = getIntent();
		if(intent.hasExtra("appDataId")){
			// When the extra is absent appDataId stays 0, and loadData then leaves it out of the
			// request, since only values above 0 are sent.
			appDataId = intent.getIntExtra("appDataId", 0);
		}
		appCode = intent.getStringExtra("appCode");

		String title = "附件列表";

		// 标题
		TextView titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText(title);

		elements = new ArrayList<AttachmentElement>();

		listView = (ListView) findViewById(R.id.lv_attachment);

		// 设置适配器
		attachmentListAdapter = new AttachmentListAdapter(this, elements);
		listView.setAdapter(attachmentListAdapter);

		loadData();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final AttachmentElement attachment = elements.get(position);
				// The path is built by plain string concatenation, so the code and name sent by
				// the server become path segments.
				File file = new File(app.getCurrentUser(false).getCacheDir()+"attach/"+attachment.getCode()+"/"+attachment.getName());
				// A name such as "../x" would resolve outside attach/, so the tap is silently
				// ignored unless the canonical path stays inside it.
				if(!isUnderDir(new File(app.getCurrentUser(false).getCacheDir()+"attach/"), file)){
					return;
				}
				if(file.exists()){
					Intent oIntent = MediaHelper.openFile(AttachmentListActivity.this, file.getPath());
					if(oIntent!=null){
						try {
							startActivity(oIntent);
						} catch (Exception e) {
							e.printStackTrace();
							// startActivity throws when no installed app handles the intent; the
							// toast asks the user to install one.
							ApplicationHelper.toastShort(AttachmentListActivity.this,"没有找到适合的程序打开该文件，请先安装");
						}
					}
				}else{
					// These are stored before the download starts so the receiver can tell which
					// broadcasts belong to this download.
					fileCode = attachment.getCode();
					fileName = attachment.getName();
					downloadDialog = new ProgressDialog(AttachmentListActivity.this);
					downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("正在下载附件");
					downloadDialog.setMessage(attachment.getName());
					downloadDialog.setIcon(R.drawable.icon_attach);
					downloadDialog.setIndeterminate(false);
					// The dialog cannot be cancelled by the user; it stays until a finish or fail
					// broadcast for fileCode dismisses it.
					downloadDialog.setCancelable(false);
					downloadDialog.show();

					// The destination is the same path that passed the isUnderDir check, so the
					// later open finds the file where it was written.
					IMHelper.downloadAttach(app, 0, attachment.getCode(), file.getPath(), appCode, appDataId);
				}
			}
		});

		initReceiver();
	}

	private void loadData() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(AttachmentListActivity.this);
		// The request runs off the main thread, and the list is changed through listView.post
		// because the adapter's data must change on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					if(appDataId>0){
						reqMap.put("appDataId", appDataId);
					}
					reqMap.put("appCode", appCode);

					HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", "app/getAttachList", reqMap, app);

					// A code of "0" means success; any other code, or an exception such as a
					// missing key, marks the load as failed.
					if (resMap.get("code").toString().equals("0")) {
						Object[] dataMap = (Object[]) resMap.get("attachList");
						Gson gson = Utility.CreateGson();
						// The untyped attachList array is serialized back to JSON and parsed with
						// a TypeToken to get typed AttachmentElement objects.
						String dataStr = Utility.CreateGson().toJson(dataMap);
						final List<AttachmentElement> loaded = new ArrayList<AttachmentElement>((ArrayList<AttachmentElement>) gson.fromJson(dataStr,
								new TypeToken<ArrayList<AttachmentElement>>() {
								}.getType()));
						listView.post(new Runnable() {
							@Override
							public void run() {
								elements.clear();
								elements.addAll(loaded);
								attachmentListAdapter.notifyDataSetChanged();//刷新数据
							}
						});
					}
					else
					{
						error = "加载数据失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "加载数据失败";
				} finally {
					// Runs on success and on failure, so the loading dialog is always dismissed.
					UIHelper.dismissLoadingDialog(pd, AttachmentListActivity.this);
					if (error != null) {
						ApplicationHelper.toastShort(AttachmentListActivity.this, "加载数据失败");
					}
				}
			}
		}).start();
	}

	private void goBack(){
		finish();
	}

	/**
	 * The trailing separator keeps sibling names from matching: with base /c/attach/,
	 * /c/attach/5/a.pdf passes but /c/attachments/a does not. An IOException while resolving
	 * either path counts as outside.
	 */
	private static boolean isUnderDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 按钮点击事件
	 *
	 * @param view
	 */
	public void onToolButtonClick(View view) {
		if (view.getId() == R.id.btn_back) {
			goBack();
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	// 接收器
	private AttachmentListActivity.Receiver receiver;

	private void initReceiver() {
		// 接收广播
		receiver = new AttachmentListActivity.Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taskmsg.attachmentDownloadStart");
		filter.addAction("com.taskmsg.attachmentDownloadProgress");
		filter.addAction("com.taskmsg.attachmentDownloadFinish");
		filter.addAction("com.taskmsg.attachmentDownloadFail");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// This check skips unregisterReceiver when initReceiver was never reached.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			// The start broadcast is accepted but needs no action, because the dialog is already
			// shown at tap time.
			if(action.equals("com.taskmsg.attachmentDownloadStart")){

			}
			else if(action.equals("com.taskmsg.attachmentDownloadProgress")){
				// Broadcasts are ignored when no download dialog from this screen is showing.
				if (downloadDialog == null || !downloadDialog.isShowing()) {
					return;
				}

				// args holds "code,progress"; for example "A1,42.7" gives code A1 and progress 42,
				// because intValue truncates.
				final String[] args = intent.getStringExtra("args").split(",");
				String fc = args[0];

				if(fileCode==null||!fc.equals(fileCode)){
					return;
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
					}
				});
			}
			else if(action.equals("com.taskmsg.attachmentDownloadFinish")){
				if (downloadDialog == null || !downloadDialog.isShowing()) {
					return;
				}

				// For finish and fail, args holds only the file code.
				String fc = intent.getStringExtra("args");

				if(fileCode==null||!fc.equals(fileCode)){
					return;
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						downloadDialog.dismiss();
						// Refreshes the list, then opens the file at the path rebuilt from
						// fileCode and fileName, the same path the download was written to.
						attachmentListAdapter.notifyDataSetChanged();

						File file = new File(app.getCurrentUser(false).getCacheDir()+"attach/"+fileCode+"/"+fileName);
						Intent oIntent = MediaHelper.openFile(AttachmentListActivity.this, file.getPath());
						if(oIntent!=null){
							try {
								startActivity(oIntent);
							} catch (Exception e) {
								e.printStackTrace();
								ApplicationHelper.toastShort(AttachmentListActivity.this,"没有找到适合的程序打开该文件，请先安装");
							}
						}
					}
				});
			}
			else if(action.equals("com.taskmsg.attachmentDownloadFail")){
				if (downloadDialog == null || !downloadDialog.isShowing()) {
					return;
				}

				String fc = intent.getStringExtra("args");

				if(fileCode==null||!fc.equals(fileCode)){
					return;
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						// A failure only closes the dialog and shows no message; tapping the item
						// again retries the download.
						downloadDialog.dismiss();
					}
				});
			}
		}
	}

}
