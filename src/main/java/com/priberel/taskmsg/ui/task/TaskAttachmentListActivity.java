/*
 * Lists the attachments of one task, named by the "taskId" intent extra, and opens or downloads
 * them on tap. onCreate binds an adapter to the shared elements list, starts loadData and
 * registers the broadcast receiver. loadData fetches the list on a worker thread and swaps it into
 * elements on the UI thread. A tap opens the cached file if it exists; otherwise it stores the
 * attachment code in fileCode, shows a progress dialog and starts a download. Receiver matches
 * download broadcasts against fileCode to advance or close that dialog.
 */
package com.priberel.taskmsg.ui.task;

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

public class TaskAttachmentListActivity extends BaseActivity {
	  /**
	   * The adapter holds this same instance, so it is only cleared and refilled in place on the
	   * UI thread, followed by notifyDataSetChanged.
	   */
	  private List<AttachmentElement> elements;
	  private AttachmentListAdapter attachmentListAdapter;
	  
	  private ListView listView;
	  /**
	   * Created in onCreate on the main thread, so everything posted through it runs there.
	   */
	  private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);
		handler = new Handler();
		// Must hold an integer string, because a download later passes it through
		// Integer.parseInt.
		taskId=getIntent().getStringExtra("taskId");
		String title="附件列表";
		
		TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);
		elements=new ArrayList<AttachmentElement>();
		listView = (ListView) findViewById(R.id.lv_attachment);
		attachmentListAdapter=new AttachmentListAdapter(this,elements);
		listView.setAdapter(attachmentListAdapter);
		loadData();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AttachmentElement attachment=elements.get(position);
				// Cache layout is attachDir + code + "/" + name; for code "A1" and name "r.pdf"
				// the file is <cacheDir>attach/A1/r.pdf.
				String attachDir=app.getCurrentUser(false).getCacheDir()+"attach/";
				File file=new File(attachDir+attachment.getCode()+"/"+attachment.getName());
				// An attachment name that resolves outside the attach directory, for example one
				// containing "../", makes the tap do nothing.
				if (!isInsideDir(new File(attachDir), file)) {
					return;
				}
				if (file.exists()) {
					// 打开内置或手机内安装的查看器
					Intent intent = MediaHelper.openFile(TaskAttachmentListActivity.this, file.getPath());
					if (intent != null) {
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							ApplicationHelper.toastShort(TaskAttachmentListActivity.this, "没有找到适合的程序打开该文件，请先安装");
						}
					}
				} else {
					// Only the most recent download is tracked, so broadcasts for any other code
					// are ignored.
					fileCode=attachment.getCode();

					downloadDialog = new ProgressDialog(TaskAttachmentListActivity.this);
					downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("正在下载附件");
					downloadDialog.setMessage(attachment.getName());
					downloadDialog.setIcon(R.drawable.icon_attach);
					downloadDialog.setIndeterminate(false);
					downloadDialog.setCancelable(false);
					downloadDialog.show();
					// The target is the same path checked above, so once the download is complete
					// the next tap on the row opens the file directly.
					IMHelper.downloadAttach(app, 0, attachment.getCode(),
							file.getPath(), "task", Integer.parseInt(taskId));
				}
			}
		});
		initReceiver();
	}

	private String taskId,fileCode;
	private ProgressDialog downloadDialog;

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * stops a sibling such as "attach2" from matching "attach". For base /c/attach, the file
	 * /c/attach/../x resolves to /c/x and gives false. An IOException also gives false.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void loadData() {
		// 读取数据
		final ProgressDialog pd=UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> reqMap=ServerHelper.createArgsMap(app,true);
					reqMap.put("taskId", taskId);
					HashMap<String, Object> resMap=ServerHelper.RequestService("task", "getAttachList", reqMap, app);
					// Only a code of "0" counts as success. Any other value, or an exception while
					// reading the response, leaves error set.
					if(resMap.get("code").toString().equals("0")){
						Object[] dataMap=(Object[]) resMap.get("attachList");
						Gson gson=Utility.CreateGson();
						// Round-trips the untyped array through JSON so that Gson can rebuild it
						// as typed AttachmentElement objects.
						String dataStr=Utility.CreateGson().toJson(dataMap);
								
						final ArrayList<AttachmentElement> loaded=(ArrayList<AttachmentElement>)gson.fromJson(dataStr,new TypeToken<ArrayList<AttachmentElement>>(){}.getType());
						
						// The list is swapped on the UI thread because the adapter reads elements
						// there.
						listView.post(new Runnable() {
							@Override
							public void run() {
								elements.clear();
								elements.addAll(loaded);
								attachmentListAdapter.notifyDataSetChanged();
								
							}
						});
					}else{
						error = "加载数据失败";
					}
				}catch(Exception exp){
					Utility.DebugError(exp);
					error = "加载数据失败";
				}finally{
					// Runs on both success and failure, so the loading dialog is always closed;
					// the toast appears only when error was set.
					final String finalError = error;
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, TaskAttachmentListActivity.this);
							if (finalError != null) {
								ApplicationHelper.toastShort(TaskAttachmentListActivity.this, "加载数据失败");
							}
						}
					});
				}
			}
		}).start();

	}

	private void goBack() {
        finish();
    }
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
    }
	
    @Override
	public void onBackKey() {
        goBack();
	}

	private Receiver receiver;
	/**
	 * Registered once in onCreate and paired with unregisterReceiver in onDestroy.
	 */
	private void initReceiver()
	{
		receiver=new Receiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.taskmsg.attachmentDownloadStart");
		filter.addAction("com.taskmsg.attachmentDownloadProgress");
		filter.addAction("com.taskmsg.attachmentDownloadFinish");
		filter.addAction("com.taskmsg.attachmentDownloadFail");
		registerReceiver(receiver, filter);
	}
	
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The start broadcast is accepted but needs no handling, because the dialog is already
			// shown when the tap starts the download.
			if (action.equals("com.taskmsg.attachmentDownloadStart")) {
				
			} else if (action.equals("com.taskmsg.attachmentDownloadProgress")) {
				if (downloadDialog != null
						&& downloadDialog.isShowing()) {
					// args: 文件编码,进度
					final String[] args = intent
							.getStringExtra("args").split(",");

					final String fc = args[0];
					if (fileCode != null&&fc.equals(fileCode)){
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
							}
						});
					}
				}
			} else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {
				if (downloadDialog != null
						&& downloadDialog.isShowing()) {
					final String fc = intent
							.getStringExtra("args");

					if (fileCode != null&&fc.equals(fileCode)){
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (TaskAttachmentListActivity.this != null
										&& !TaskAttachmentListActivity.this.isFinishing()) {
									downloadDialog.dismiss();
								}
								// Redraws the rows after a completed download.
								attachmentListAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			} else if (action.equals("com.taskmsg.attachmentDownloadFail")) {
				if (downloadDialog != null
						&& downloadDialog.isShowing()) {
					final String fc = intent
							.getStringExtra("args");

					if (fileCode != null&&fc.equals(fileCode)){
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (TaskAttachmentListActivity.this != null
										&& !TaskAttachmentListActivity.this.isFinishing()) {
									// On failure the dialog closes without a message.
									downloadDialog.dismiss();
								}
							}
						});
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The null check covers the case where onCreate ended before initReceiver ran.
		if(receiver!=null)
			unregisterReceiver(receiver);
	}
}
