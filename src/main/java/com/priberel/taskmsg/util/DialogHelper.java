/*
 * Builds and shows the app's dialogs from XML layouts: single-message, two-choice and delete
 * prompts, item lists, progress bars for file transfers and a blocking alert. The instance methods
 * read the context, the content strings and the dialog title kept in the fields, so setDialogTitle
 * must be called before a list dialog is shown. Each instance method inflates a layout, shows an
 * AlertDialog, then swaps in the inflated view and wires click handlers that report a choice
 * through one of the nested listener interfaces. The static loading methods share one
 * ProgressDialog in pdLoading, so a new loading dialog first cancels the old one.
 */
package com.priberel.taskmsg.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.common.DateTimePickDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogHelper {

	/**
	 * Used for every inflation and dialog; the static-method tests cast it to Activity only in the
	 * title date-picker path, so there it must be an Activity.
	 */
	private Context context;
	/**
	 * Main message, or the first choice in showChoiceDialog and the prompt in showDelDialog.
	 */
	private String content;
	/**
	 * Header for the list dialogs; empty or null hides the header and its divider line.
	 */
	private String dialogTitle;
	/**
	 * Second choice text, read only by showChoiceDialog.
	 */
	private String content1;

	public DialogHelper(Context context) {
		this.context = context;
	}

	public DialogHelper(Context context, String content) {
		this.context = context;
		this.content = content;
	}

	public DialogHelper(Context context, String content, String content1) {
		this.context = context;
		this.content = content;
		this.content1 = content1;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	/**
	 * Shows the message dialog; a tap anywhere on the msg_dialog layout dismisses it and then
	 * notifies the listener, if one was given.
	 */
	public void showDialog(final OnDialogListener listener) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		// show() must come before setContentView, because AlertDialog installs its own layout when
		// first shown and would otherwise replace the inflated view.
		dialog.show();
		dialog.setContentView(view);
		final RelativeLayout layout = (RelativeLayout) view
				.findViewById(R.id.msg_dialog);
		final TextView text = ((TextView) view.findViewById(R.id.msg_text));
		// With null content the layout's own default text stays.
		if (content != null) {
			text.setText(content);
		}
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick();
			}
		});
	}

	/**
	 * Shows content and content1 as two tappable lines; the first reports 0 and the second reports
	 * 1, each after dismissing.
	 */
	public void showChoiceDialog(final OnChoiceDialogListener listener) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);
		final TextView text = (TextView) view.findViewById(R.id.msg_text);
		final TextView text1 = (TextView) view.findViewById(R.id.text);
		text.setText(content);
		text1.setText(content1);
		// The second text view is hidden in the shared layout, so it has to be made visible here.
		text1.setVisibility(View.VISIBLE);
		text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(0);
			}
		});
		text1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(1);
			}
		});
	}

	/**
	 * Shows a confirm prompt; cancel only dismisses, while ok dismisses and then calls the
	 * listener.
	 */
	public void showDelDialog(final OnDialogListener listener) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.delete_item, null);
		final TextView cancel = (TextView) view.findViewById(R.id.cancel);
		final TextView ok = (TextView) view.findViewById(R.id.ok);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);
		final TextView text = ((TextView) view.findViewById(R.id.msg_text));
		// Unlike showDialog, an empty string also keeps the layout's default prompt.
		if (!TextUtils.isEmpty(content)) {
			text.setText(content);
		}
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick();
			}
		});
	}

	/**
	 * Shows the strings as a list; tapping a row dismisses the dialog and reports its zero-based
	 * position, for example the third string gives 2.
	 */
	public void showDialogList(List<String> s,
			final OnChoiceDialogListener listener) {
		// Each row is a one-entry map whose "text" key SimpleAdapter binds to R.id.text in
		// listview_item.
		final List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < s.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", s.get(i));
			lists.add(map);
		}
		final View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);
		TextView text = (TextView) view.findViewById(R.id.msg_text);
		View line = view.findViewById(R.id.line);
		// No title means the header and divider are both gone; otherwise the title is shown in
		// 18sp blue.
		if (TextUtils.isEmpty(dialogTitle)) {
			line.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		} else {
			text.setText(dialogTitle);
			text.setTextSize(18);
			text.setTextColor(Color.parseColor("#0081ff"));
			line.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
		}
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setVisibility(View.VISIBLE);
		SimpleAdapter adp = new SimpleAdapter(context, lists,
				R.layout.listview_item, new String[] { "text" },
				new int[] { R.id.text });
		listView.setAdapter(adp);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(position);
				}
			}
		});
	}

	/**
	 * Array form of the list dialog above, with the same title handling and the same
	 * dismiss-then-report row clicks.
	 */
	public void showDialogList(String[] s,
			final OnChoiceDialogListener listener) {
		final List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < s.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", s[i]);
			lists.add(map);
		}
		final View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);

		TextView text = (TextView) view.findViewById(R.id.msg_text);
		View line = view.findViewById(R.id.line);
		if (TextUtils.isEmpty(dialogTitle)) {
			line.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		} else {
			text.setText(dialogTitle);
			text.setTextSize(18);
			text.setTextColor(Color.parseColor("#0081ff"));
			line.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
		}

		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setVisibility(View.VISIBLE);
		SimpleAdapter adp = new SimpleAdapter(context, lists,
				R.layout.listview_item, new String[] { "text" },
				new int[] { R.id.text });
		listView.setAdapter(adp);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(position);
				}
			}
		});
	}

	/**
	 * With isCancel false this is the plain array list dialog; with true it uses a layout with a
	 * cancel view and shows no title, whatever dialogTitle holds.
	 */
	public void showDialogList(String[] s, boolean isCancel,
			final OnChoiceDialogListener listener) {
		if (!isCancel) {
			showDialogList(s, listener);
		} else {
			final List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < s.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("text", s[i]);
				lists.add(map);
			}
			final View view = LayoutInflater.from(context).inflate(
					R.layout.custom_dialog_list, null);
			final AlertDialog dialog = new AlertDialog.Builder(context)
					.create();
			dialog.show();
			dialog.setContentView(view);

			// The cancel view only closes the dialog; the listener is not called, so callers get
			// no choice in that case.
			TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
			tv_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			ListView listView = (ListView) view.findViewById(R.id.listview);
			listView.setVisibility(View.VISIBLE);
			SimpleAdapter adp = new SimpleAdapter(context, lists,
					R.layout.listview_item, new String[] { "text" },
					new int[] { R.id.text });
			listView.setAdapter(adp);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					dialog.dismiss();
					if (listener != null) {
						listener.onClick(position);
					}
				}
			});
		}
	}

	/**
	 * List dialog whose title can be tapped to pick a date and time; row taps do not dismiss, the
	 * listener gets the dialog and must close it itself.
	 */
	public void showDialogList(String[] s,
			final OnDialogTitleListener listener) {
		final List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < s.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", s[i]);
			lists.add(map);
		}
		final View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);

		final TextView text = (TextView) view.findViewById(R.id.msg_text);
		View line = view.findViewById(R.id.line);
		if (TextUtils.isEmpty(dialogTitle)) {
			line.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		} else {
			// The title view's tag holds the last picked value, starting empty, and is what is
			// handed to the picker each time it opens.
			text.setTag("");
			text.setText(dialogTitle);
			text.setTextSize(16);
			text.setTextColor(Color.parseColor("#0081ff"));
			line.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
			text.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The picker opens only when the title contains the fixed keyword; for any
					// other title a tap does nothing.
					if (dialogTitle.contains("时间")) {
						DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
								(Activity) context, text.getTag().toString());
						dateTimePicKDialog.dateTimePicKDialog(text);
						// The Runnable runs through the picker's getTime hook after it writes into
						// the title view, and reports the new text to onText.
						dateTimePicKDialog.getTime(new Runnable() {

							@Override
							public void run() {
								if (listener != null) {
									listener.onText(text.getText().toString());
									// An empty pick puts the title back and clears the tag; a
									// non-empty pick is kept as the tag so the next opening starts
									// from it. Both only happen when a listener is set.
									if (TextUtils.isEmpty(text.getText()
											.toString())) {
										text.setText(dialogTitle);
										text.setTag("");
									} else
										text.setTag(text.getText().toString());
								}
							}
						});
					}
				}
			});
		}

		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setVisibility(View.VISIBLE);
		SimpleAdapter adp = new SimpleAdapter(context, lists,
				R.layout.listview_item, new String[] { "text" },
				new int[] { R.id.text });
		listView.setAdapter(adp);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null) {
					listener.onClick(position, dialog);
				}
			}
		});
	}

	/**
	 * Non-cancelable list dialog with a title and cancel button; with a listener, both row taps
	 * and cancel hand over the dialog and closing it is left to the listener, without one they
	 * just dismiss.
	 */
	public void showDialogByMode(final List<String> s, String title,
			final OnDialogClickListener listener) {
		final List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < s.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", s.get(i));
			lists.add(map);
		}
		final View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_select, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		// setCancelable(false) stops back presses and outside taps from closing it, so the cancel
		// button or a row is the only way out.
		dialog.setCancelable(false);
		dialog.show();
		dialog.setContentView(view);

		TextView tv_title = (TextView) view.findViewById(R.id.title);
		TextView btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
		tv_title.setText(title);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCancel(dialog);
				else
					dialog.dismiss();
			}
		});

		ListView listView = (ListView) view.findViewById(R.id.listview);
		SimpleAdapter adp = new SimpleAdapter(context, lists,
				R.layout.listview_item, new String[] { "text" },
				new int[] { R.id.text });
		listView.setAdapter(adp);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null)
					listener.onClick(position, dialog);
				else
					dialog.dismiss();
			}
		});
	}

	/**
	 * Mail-folder picker: each name gets an icon and the header text is fixed; a row tap dismisses
	 * and reports the position.
	 */
	public void showDialogWithImgList(String[] s,
			final OnChoiceDialogListener listener) {
		final List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < s.length; i++) {
			String item = s[i];
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", item);

			// Names are matched exactly against the five fixed folder names, and any other name
			// gets the generic folder icon. Each element must be non-null, as equals is called on
			// it.
			if (item.equals("收件箱"))
				map.put("img", R.drawable.set_mail_receive);
			else if (item.equals("已发送"))
				map.put("img", R.drawable.set_mail_send);
			else if (item.equals("草稿箱"))
				map.put("img", R.drawable.set_mail_save);
			else if (item.equals("已删除"))
				map.put("img", R.drawable.set_mail_del);
			else if (item.equals("垃圾箱"))
				map.put("img", R.drawable.set_mail_laji);
			else
				map.put("img", R.drawable.set_mail_file);
			lists.add(map);
		}
		final View view = LayoutInflater.from(context).inflate(
				R.layout.workcircle_changebg_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(view);

		View line = view.findViewById(R.id.line);
		line.setVisibility(View.VISIBLE);
		TextView text = (TextView) view.findViewById(R.id.msg_text);
		text.setText("移动邮件至");
		text.setTextSize(18);
		text.setTextColor(Color.parseColor("#0081ff"));
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setVisibility(View.VISIBLE);
		SimpleAdapter adp = new SimpleAdapter(context, lists,
				R.layout.mail_folder_item, new String[] { "text", "img" },
				new int[] { R.id.tv_name, R.id.img });
		listView.setAdapter(adp);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(position);
				}
			}
		});
	}

	/**
	 * The one loading dialog shared by dialogLoading and dismissLoading; null when none is
	 * showing.
	 */
	private static ProgressDialog pdLoading = null;

	/**
	 * Shows a progress dialog with the custom layout and an animated spinner and returns it; the
	 * caller keeps the reference and must dismiss it, as it is not stored in pdLoading.
	 */
	public static ProgressDialog showDialog(Context context, String msg,
			boolean cancelable) {
		ProgressDialog pdialog = new ProgressDialog(context, R.style.dialog);
		pdialog.show();
		pdialog.setContentView(R.layout.progress_custom);
		TextView message = (TextView) pdialog.findViewById(R.id.message);
		if (!TextUtils.isEmpty(msg))
			message.setText(msg);
		// loading refresh
		ImageView refreshImage = (ImageView) pdialog
				.findViewById(R.id.refreshImage);
		// The refreshImage background must be an AnimationDrawable, or this cast fails; start()
		// sets the frames running.
		AnimationDrawable spinner = (AnimationDrawable) refreshImage
				.getBackground();
		spinner.start();
		pdialog.setCancelable(cancelable);
		WindowManager.LayoutParams lp = pdialog.getWindow().getAttributes();
		// Dims what lies behind the dialog by 0.2, lighter than the default.
		lp.dimAmount = 0.2f;
		pdialog.getWindow().setAttributes(lp);
		return pdialog;
	}

	/**
	 * Shows a titled message with one button that dismisses it. Called from a thread with no
	 * Looper, it blocks that thread until the dialog is dismissed.
	 */
	public static void Alert(final Context context, final String title,
			final String message) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		// A thread without a Looper cannot build or show a dialog, so one is prepared here and
		// recorded so it can be run and stopped later.
		final boolean ownLooper = Looper.myLooper() == null;
		if (ownLooper) {
			Looper.prepare();
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(title);
		dlg.setMessage(message).setPositiveButton("确定", listener);
		dlg.setCancelable(true);
		AlertDialog v = dlg.create();
		// Dismissing quits the temporary Looper, which makes Looper.loop() below return and lets
		// the method finish.
		if (ownLooper) {
			final Looper looper = Looper.myLooper();
			v.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					looper.quit();
				}
			});
		}
		// If show fails, the error is logged and the method returns before entering the loop, so
		// the thread is not held.
		try {
			v.show();
		} catch (Exception e) {
			Utility.DebugError(e);
			return;
		}
		// loop() handles this thread's messages, including the dialog's, until the dismiss
		// listener quits it.
		if (ownLooper) {
			try {
				Looper.loop();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}

	/*** 下载进度条 **/
	public ProgressDialog downloadDialog(String fileName, boolean showCancel,
			final OnProgressDialogListener listener) {
		// Horizontal, determinate progress bar the caller advances and closes; back presses are
		// ignored because it is not cancelable.
		ProgressDialog downloadDialog = new ProgressDialog(context);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setTitle("正在下载文件");
		downloadDialog.setMessage(fileName);
		downloadDialog.setIcon(R.drawable.icon_attach);
		downloadDialog.setIndeterminate(false);
		downloadDialog.setCancelable(false);
		// The optional cancel button forwards its click to the listener; as a dialog button it
		// also closes the dialog.
		if (showCancel) {
			downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null)
								listener.onClick(dialog, which);
						}
					});
		}
		downloadDialog.show();
		return downloadDialog;
	}

	/*** 上传进度条 **/
	public ProgressDialog uploadDialog(String fileName, boolean showCancel,
			final OnProgressDialogListener listener) {
		// Same as downloadDialog except for the title; the caller drives the progress and
		// dismisses it.
		ProgressDialog uploadDialog = new ProgressDialog(context);
		uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		uploadDialog.setTitle("正在上传文件");
		uploadDialog.setMessage(fileName);
		uploadDialog.setIcon(R.drawable.icon_attach);
		uploadDialog.setIndeterminate(false);
		uploadDialog.setCancelable(false);
		if (showCancel) {
			uploadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null)
								listener.onClick(dialog, which);
						}
					});
		}
		uploadDialog.show();
		return uploadDialog;
	}

	/**
	 * 加载中...
	 */
	public static void dialogLoading(Handler handler, final Context context,
			final String msg) {
		// The work is posted so the dialog is built on the handler's thread, normally the UI
		// thread, whatever thread calls this.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Cancels any earlier loading dialog first, so pdLoading tracks at most one.
				dismissLoading();
				try {
					pdLoading = new ProgressDialog(context);
					pdLoading.setMessage(msg);
					pdLoading.setCancelable(false);
					pdLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// Back cancels the dialog even though setCancelable(false) is set;
							// returning false leaves the key event unconsumed.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.cancel();
							}
							return false;
						}
					});
					pdLoading.show();
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		});
	}

	/**
	 * Cancels the shared loading dialog and waits 100 ms; does nothing when none is tracked.
	 */
	public static void dismissLoading() {
		if (pdLoading != null) {
			try {
				pdLoading.cancel();
				Thread.sleep(100);
			} catch (Exception e) {
				Utility.DebugError(e);
			} finally {
				// Cleared in finally, so a failed cancel still leaves no stale reference and the
				// next call starts fresh.
				pdLoading = null;
			}
		}
	}

	/**
	 * Reports the zero-based row or choice index.
	 */
	public interface OnChoiceDialogListener {
		public void onClick(int which);
	}

	public interface OnDialogListener {
		public void onClick();
	}

	public interface OnProgressDialogListener {
		public void onClick(DialogInterface dialog, int which);
	}

	/**
	 * onClick passes the dialog so the receiver decides when to close it; onText gets the text
	 * picked through the title.
	 */
	public interface OnDialogTitleListener {
		public void onClick(int position, AlertDialog dialog);

		public void onText(String txt);
	}

	/**
	 * Both callbacks receive the dialog and are expected to close it when they are done.
	 */
	public interface OnDialogClickListener {
		public void onClick(int position, AlertDialog dialog);

		public void onCancel(AlertDialog dialog);
	}
}
