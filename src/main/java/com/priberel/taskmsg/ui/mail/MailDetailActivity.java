/*
 * Shows one IMAP message in full and acts on it. onCreate reads the list item and its position
 * from the intent and loads the saved account, then loadData connects on a background thread,
 * opens the message's folder read-write, fetches the message by UID, fills the element with
 * sender, body, inline images and attachments, and posts updateData to build the header rows,
 * attachment rows and web view body. The open folder and store are shared fields that delete,
 * move, read/unread marking and attachment download reuse, so those actions depend on loadData
 * having connected. Leaving always goes through goBack, which applies a pending deletion, closes
 * the connection off the main thread, and lets back report position, deletion and seen state to
 * the caller.
 */
package com.priberel.taskmsg.ui.mail;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.plugin.MeansWebview;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.contact.ContactsElement;
import com.priberel.taskmsg.ui.contact.OutContractsDetailActivity;
import com.priberel.taskmsg.ui.netdisc.SelectDiskFileActivity;
import com.priberel.taskmsg.ui.renxin.RenXinFolderElement;
import com.priberel.taskmsg.ui.renxin.RenXinSendActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.DialogHelper.OnChoiceDialogListener;
import com.priberel.taskmsg.util.DialogHelper.OnDialogListener;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.mail.Flags;
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.internet.MimeUtility;

public class MailDetailActivity extends BaseActivity {
	/**
	 * The list item passed in as "data"; loadData fills in sender, body and attachments, and
	 * reply, forward and edit send it on.
	 */
	private MailElement element;
	private Handler handler;
	private TextView tvName, tv_sender, tv_sender_mail, tv_time, tv_sub,
			tv_content, tv_attach, tv_attachment;
	private ProgressDialog pd;
	/**
	 * List index supplied by the caller, returned unchanged by back so the caller can update that
	 * row.
	 */
	private int position;
	private MeansWebview webView;
	/**
	 * Set and opened READ_WRITE by loadData's background thread and kept open for later actions;
	 * it stays null if the connection fails, and goBack closes it.
	 */
	IMAPFolder folder = null;
	IMAPStore store = null;
	private LinearLayout ll_all, ll_single, ll_receivers, ll_ccs, ll_cc, ll_to,
			ll_attach, ll_defualt, ll_alter;
	private ImageView iv_add, flag1, flag2;
	private PopupWindow popMoreMenu;
	private FrameLayout fl_loading;
	private View attchView;
	/**
	 * IMAP UID of the message inside folder; every action re-fetches the message with it rather
	 * than keeping a Message object.
	 */
	private long uid;
	/**
	 * Folder label of the message; loadData and move map it to a server folder name, and
	 * onMoreClick and onViewShow compare it with fixed labels to choose delete behaviour and menu
	 * layout.
	 */
	private String type;
	private String HOST;
	private String PORT;
	private String PASSWORD;
	private String USERNAME;
	private MailDetailActivity.Receiver receiver = null;
	/**
	 * Maps the generated code of each attachment row to its ProgressBar; a row is added when it is
	 * tapped, and Receiver looks rows up here to show progress.
	 */
	private HashMap<String, Object> otherWidget = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_detail_activity);

		fl_loading = (FrameLayout) findViewById(R.id.fl_loading);
		ll_all = (LinearLayout) findViewById(R.id.ll_all);
		ll_single = (LinearLayout) findViewById(R.id.ll_single);
		ll_receivers = (LinearLayout) findViewById(R.id.ll_receivers);
		ll_ccs = (LinearLayout) findViewById(R.id.ll_ccs);
		ll_cc = (LinearLayout) findViewById(R.id.ll_cc);
		ll_to = (LinearLayout) findViewById(R.id.ll_to);
		ll_attach = (LinearLayout) findViewById(R.id.ll_attach);

		tvName = (TextView) findViewById(R.id.tvName);
		tv_sender = (TextView) findViewById(R.id.tv_sender);
		tv_sender_mail = (TextView) findViewById(R.id.tv_sender_mail);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_sub = (TextView) findViewById(R.id.tv_sub);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_attach = (TextView) findViewById(R.id.tv_attach);
		tv_attachment = (TextView) findViewById(R.id.tv_attachment);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		flag1 = (ImageView) findViewById(R.id.flag1);
		flag2 = (ImageView) findViewById(R.id.flag2);
		webView = (MeansWebview) this.findViewById(R.id.webViewBlank);
		// The body is rendered as HTML in this web view rather than in tv_content.
		WebHelper.InitWebView(webView, this);

		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");
		TextView titleView = (TextView) this.findViewById(R.id.txt_title);
		handler = new Handler();
		Intent intent = this.getIntent();
		// The intent must carry a MailElement under "data", because its type, UID and subject are
		// read right away.
		element = (MailElement) intent.getSerializableExtra("data");
		position = intent.getIntExtra("position", 0);
		type = element.getType();
		uid = element.getUid();
		titleView.setText(element.getSubject());
		// The popup is built here, before any click can reach onViewShow, which needs attchView,
		// ll_alter and ll_defualt to exist.
		onMorePopwindow();
		// Registered here and unregistered in onDestroy.
		initReceiver();
		// Account settings are stored per user under the key user id + "_mail"; credentials must
		// be read before loadData, which uses them.
		MailBean bean = MailUtil.getData(MailDetailActivity.this,
				app.getCurrentUser(false).getUser_id() + "_mail");
		USERNAME = bean.getCurrent_account();
		PASSWORD = bean.getCurrent_password();

		loadData();
	}

	/**
	 * Created by loadData; move reuses it to map a folder label to a server folder name.
	 */
	EmailServiceEnity enity;
	/**
	 * Set by delete and move; goBack then removes the message from the open folder and back
	 * reports "isDele" to the caller.
	 */
	private boolean isDele = false;
	/**
	 * Becomes true once the message's state on the server has changed (SEEN set on open, delete,
	 * move, read/unread toggle); goBack then closes the folder with expunge, otherwise it closes
	 * without expunging.
	 */
	private boolean isFlag = false;
	/**
	 * Whether the more-menu is showing; toggled by onViewShow and reset by the popup's dismiss
	 * listener.
	 */
	private boolean isMore = false;
	/**
	 * Base folders followed by the server's folders, refilled by loadData; the move dialog picks
	 * from it.
	 */
	private List<RenXinFolderElement> folderLists=new ArrayList<RenXinFolderElement>();
	/**
	 * Local cache path of every attachment, added by updateData whether or not the file has been
	 * downloaded yet; forward, edit and the RenXin hand-off pass it on.
	 */
	private List<String> attachLists = new ArrayList<String>();

	@SuppressWarnings("deprecation")
	private void updateData() throws Exception {
		if (TextUtils.isEmpty(element.getSubject())) {
			tv_sub.setText("(无主题)");
		} else {
			tv_sub.setText(element.getSubject());
		}
		String[] sender = element.getFrom().split("<");
		String senderName = sender[0];
		if (senderName.contains("@")) {
			senderName = senderName.substring(0, senderName.indexOf("@"));
		}

		tvName.setText(senderName);
		tv_sender.setText(senderName);
		tv_sender_mail.setText(sender[1].replace(">", ""));
		tv_time.setText(MailUtil.getSentData(element.getSentdata()));
		if (element.getAttachments() != null
				&& element.getAttachments().size() > 0) {
			// The attachment count appears twice: as a badge in tv_attachment and with a unit
			// suffix in tv_attach above the list.
			tv_attachment.setVisibility(View.VISIBLE);
			tv_attachment.setText(element.getAttachments().size() + "");

			tv_attach.setText(element.getAttachments().size() + "个");
			ll_attach.setVisibility(View.VISIBLE);
		} else {
			tv_attachment.setVisibility(View.INVISIBLE);
			ll_attach.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(element.getTo())) {
			ll_to.setVisibility(View.VISIBLE);
			// Each comma-separated recipient gets its own row in the same "Name <address>" form as
			// the sender; tapping the name passes the whole entry to onContract.
			final String[] names = element.getTo().split(",");
			for (final String ns : names) {
				View view = getLayoutInflater().inflate(
						R.layout.mail_detail_item, null);

				TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
				TextView tv_mail = (TextView) view.findViewById(R.id.tv_mail);
				String[] receiver = ns.split("<");
				String name = receiver[0];
				if (name.contains("@")) {
					name = name.substring(0, name.indexOf("@"));
				}
				tv_name.setText(name);
				tv_mail.setText(receiver[1].replace(">", ""));
				tv_name.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onContract(ns);
					}
				});
				ll_receivers.addView(view);
			}
		}

		if (!TextUtils.isEmpty(element.getCc())) {
			ll_ccs.setVisibility(View.VISIBLE);
			// Cc entries are handled the same way as To but go into ll_cc.
			final String[] ccs = element.getCc().split(",");
			for (final String ns : ccs) {
				View view = getLayoutInflater().inflate(
						R.layout.mail_detail_item, null);

				TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
				TextView tv_mail = (TextView) view.findViewById(R.id.tv_mail);
				String[] receiver = ns.split("<");
				String name = receiver[0];
				if (name.contains("@")) {
					name = name.substring(0, name.indexOf("@"));
				}
				tv_name.setText(name);
				tv_mail.setText(receiver[1].replace(">", ""));
				tv_name.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onContract(ns);
					}
				});
				ll_cc.addView(view);
			}
		}
		if (element.getAttachments() != null) {
			for (final Attachment at : element.getAttachments()) {
				// A fresh code per row tags the view and is the key for its ProgressBar in
				// otherWidget and for the netdisk upload.
				final String fileCode = Utility.GetGUID();

				View view = getLayoutInflater().inflate(
						R.layout.mail_loader_item, null);
				view.setTag(fileCode);
				ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
				final TextView tv_path = (TextView) view
						.findViewById(R.id.tv_path);
				LinearLayout attach_layout = (LinearLayout) view
						.findViewById(R.id.attach_layout);
				final ProgressBar pb_transferred = (ProgressBar) view
						.findViewById(R.id.pb_transferred);
				attach_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The bar is registered before openFile so progress broadcasts carrying
						// this code can find it.
						otherWidget.put(fileCode, pb_transferred);
						openFile(at, fileCode);
					}
				});

				attach_layout
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// Long press offers saving the attachment to the netdisk, which is
								// possible only after it has been downloaded into the cache.
								DialogHelper helper = new DialogHelper(
										MailDetailActivity.this, "保存到网盘");
								helper.showDialog(new OnDialogListener() {
									@Override
									public void onClick() {
										try {
											// Attachment names may be MIME-encoded words;
											// decodeText restores them, and File.getName drops any
											// directory part so the cache path stays under the
											// user's "mail/" folder.
											String fileName = new File(MimeUtility
													.decodeText(at
															.getFileName())).getName();
											String path = app
													.getCurrentUser(false)
													.getCacheDir()
													+ "mail/"
													+ fileName;
											File file = new File(path);
											if (file.exists()) {
												saveToNetdisk(path, fileCode);
											} else {
												Toast.makeText(
														MailDetailActivity.this,
														"文件还没有下载，不能保存到网盘",
														Toast.LENGTH_SHORT).show();
											}
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									}
								});
								return true;
							}
						});

				ImageView iv_del = (ImageView) view.findViewById(R.id.iv_del);
				iv_del.setImageResource(R.drawable.img_mail_download);
				try {
					String fileName = new File(MimeUtility
							.decodeText(at.getFileName())).getName();
					tv_path.setText(fileName);
					iv_img.setImageResource(Utility.showFileIcon(tv_path
							.getText().toString()));

					// Same path formula as openFile and the long-press handler, so all three agree
					// on where the cached file lives.
					String path = app.getCurrentUser(false).getCacheDir()
							+ "mail/" + fileName;
					attachLists.add(path);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ll_attach.addView(view);

			}
		}

		webView.getSettings().setDefaultTextEncodingName("utf-8");
		if (!TextUtils.isEmpty(element.getUrl())) {
			if (TextUtils.isEmpty(element.getCharset())) {
				webView.loadData(element.getUrl(), "text/html; charset=utf-8",
						"utf-8");
			} else {
				webView.loadDataWithBaseURL(null,
						getHtmlData(element.getUrl()),
						"text/html; charset=utf-8", "utf-8", null);
			}

		} else if (!TextUtils.isEmpty(element.getContent())) {
			webView.loadData(element.getContent(), "text/html; charset=utf-8",
					"utf-8");
		}
	}

	/**
	 * Wraps a body fragment in a page with a device-width viewport and an img rule of max-width
	 * 100%, so wide inline images shrink to the screen.
	 */
	private String getHtmlData(String bodyHTML) {
		String head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style>"
				+ "</head>";
		return "<html>" + head + "<body>" + bodyHTML + "</body></html>";
	}

	private void loadData() {
		// The loading dialog is shown on the UI thread through the handler, since onCreate calls
		// this before the view is drawn.
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(MailDetailActivity.this);
			}
		});
		// All IMAP work runs on this thread because connecting and fetching block on the network.
		new Thread(new Runnable() {
			@Override
			public void run() {
				enity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
				enity.context = MailDetailActivity.this;
				HOST = enity.getHOST();
				PORT = enity.getPORT();
				Session session = enity.getSession();
				try {
					store = (IMAPStore) session.getStore("imap");
					store.connect(HOST, USERNAME, PASSWORD);
					// type is a display label; the entity maps it to the server folder name, and
					// when no mapping exists the label itself is used.
					String folderName=enity.getMailFolderName(type);
					if(TextUtils.isEmpty(folderName)){
						folderName=type;
					}
					folder = (IMAPFolder) store.getFolder(folderName);
					// READ_WRITE is needed because opening the message sets SEEN and later actions
					// set DELETED and copy messages.
					folder.open(Folder.READ_WRITE);
					// All server folders are listed now so the move dialog can be offered without
					// another network round trip.
					Folder[] allFolder=store.getDefaultFolder().list();
					folderLists.clear();
					folderLists.addAll(enity.getBaseFolders());
					folderLists.addAll(enity.getFolders(allFolder));
					
					Message mes = null;
					mes = folder.getMessageByUID(uid);
					// If the UID no longer exists, nothing is shown; the finally block still
					// dismisses the loading dialog.
					if(mes==null){
						return;
					}
					// Opening the detail marks an unread message as seen on the server, and isFlag
					// makes goBack close the folder with expunge.
					Flags flags = mes.getFlags();
					if (flags.contains(Flag.SEEN)) {
						element.setRead(true);
					} else {
						element.setRead(true);
						mes.setFlag(Flag.SEEN, true);
						isFlag = true;
					}
					element.setFrom(MailUtil.getFrom(mes, true));
					Map<String, String> imageMap = new HashMap<String, String>();
					// getMailContent returns the body and fills imageMap with each inline image
					// reference and the local file it was saved to.
					String content= MailUtil.getMailContent(MailDetailActivity.this, mes, imageMap);
					Iterator<Entry<String, String>> it=imageMap.entrySet().iterator();
					if(!TextUtils.isEmpty(content)){
						element.setContent(content);
					}
					
					// getUrl and getHtml take no message argument, so they are read only after
					// getMailContent has processed this message.
					String url = MailUtil.getUrl();
						if (MailUtil.getHtml()) {
							element.setHtml(MailUtil.getHtml());
							if(url.contains("cid:")){
								// The HTML is saved into charset before rewriting, which is what
								// updateData later tests to pick the wrapped page.
								element.setCharset(url);
								// replace inline cid: references with the local image files
								while (it.hasNext()) {
									Map.Entry<String, String> entry= it.next();
									url = url.replace(entry.getKey(), "file://"+entry.getValue());
								}
							}
							element.setUrl(url);
						}

					// Attachment errors are caught here on their own so the message body still
					// displays.
					try {
						ArrayList<Attachment> attachments = MailUtil
								.getAttachs(mes);

						// An empty list leaves element's attachments unchanged, possibly null,
						// which updateData checks for.
						if (attachments.size() > 0) {
							element.setAttachments(attachments);
							element.setHaveAttach(true);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// updateData touches views, so it is posted to the UI thread; fl_loading is
					// hidden only on this success path.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								updateData();
							} catch (Exception e) {
								e.printStackTrace();
							}
							fl_loading.setVisibility(View.GONE);
							System.out.println("接收完毕！");

						}
					});
				} catch (NoSuchProviderException e) {
					e.printStackTrace();
				} catch (MessagingException e) {
					e.printStackTrace();
					// The cause is told apart only by the exception's message text; other
					// MessagingExceptions are only logged.
					if (e.getMessage() != null
							&& e.getMessage().contains(
									"Failed to load IMAP envelope")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MailDetailActivity.this,
										"数据加载失败,请重新加载", Toast.LENGTH_LONG).show();
							}
						});

					} else if (e.getMessage() != null
							&& e.getMessage().contains("Host is unresolved")) {

						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MailDetailActivity.this, "网络连接失败",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after every outcome, including the early return for a missing message,
					// so the dialog never stays up.
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									MailDetailActivity.this);
						}
					});
				}

			}
		}).start();
	}

	/**
	 * A cached attachment is opened with a viewer app; otherwise it is downloaded on a background
	 * thread through the open folder, and a later tap opens it.
	 */
	private void openFile(final Attachment at, final String fileCode) {
		String fileName = null;
		try {
			fileName = new File(MimeUtility.decodeText(at.getFileName())).getName();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		final String path = app.getCurrentUser(false).getCacheDir() + "mail/"
				+ fileName;
		final File file = new File(path);
		if (!file.exists()) {

			new Thread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					try {
						// The download needs the folder loadData opened; if the connection has
						// closed, only a toast is shown.
						if (!folder.isOpen()) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MailDetailActivity.this,
											"网络连接异常", Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							// fileCode is passed along so the transfer can be tied to this row's
							// ProgressBar.
							MailUtil.save(path, at, fileCode,
									MailDetailActivity.this);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();

		} else {
			// MediaHelper may return null, in which case nothing opens; a failed start means no
			// installed app handles the file.
			Intent intent = MediaHelper.openFile(MailDetailActivity.this, path);
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
					ApplicationHelper.toastShort(MailDetailActivity.this,
							"没有找到适合的程序打开该文件，请先安装");
				}
			}
		}

	}

	public void addUsersClick(View v) {
		onContract(element.getFrom());
	}

	private void onContract(String address) {
		boolean isHave = false;
		ContactsElement ele = null;
		for (ContactsElement oge : app.contactsUsers) {
			if (!TextUtils.isEmpty(oge.getEmail()) && address.contains(oge.getEmail())) {
				ele = oge;
				isHave = true;
			}
		}
		if (isHave) {
			Intent i = new Intent(this, OutContractsDetailActivity.class);
			i.putExtra("data", ele);
			startActivity(i);
		} else {
			DialogHelper dialog = new DialogHelper(this, "添加联系人");
			dialog.showDialog(new OnDialogListener() {
				public void onClick() {
					Intent i = new Intent(MailDetailActivity.this,
							MailContactsActivity.class);
					i.putExtra("data", address);
					startActivity(i);
				}
			});
		}
	}

	/**
	 * Swaps the single-line header for the full header with To and Cc rows; onHideClick swaps
	 * back.
	 */
	public void onDetailClick(View v) {
		ll_all.setVisibility(View.VISIBLE);
		ll_single.setVisibility(View.GONE);
	}

	public void onHideClick(View v) {
		ll_all.setVisibility(View.GONE);
		ll_single.setVisibility(View.VISIBLE);
	}

	/**
	 * Click handler shared by the header and the more-menu items, dispatched on the view id.
	 */
	public void onMoreClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add:
			onViewShow();
			break;
		case R.id.iv_del:
			// In the three fixed folder labels deletion is permanent and needs confirmation;
			// elsewhere goBack(false) copies the message to the folder from
			// EmailServiceEnity.getName before deleting it.
			if (type.equals("已删除") || type.equals("草稿箱")
					|| type.equals("垃圾箱")) {
				String content = "删除后邮件将无法恢复，您确定要删除吗?";
				DialogHelper dialog = new DialogHelper(this, content);
				dialog.showDelDialog(new OnDialogListener() {
					public void onClick() {
						isDele = true;
						isFlag = true;
						goBack(true);
					}
				});
			} else {
				isDele = true;
				isFlag = true;
				goBack(false);
			}

			break;
		case R.id.iv_reply:
			reply("回复");
			popDissmiss();
			break;
		case R.id.iv_move:
			handler.post(new Runnable() {
				@Override
				public void run() {
					try{
					final List<String> datas=new ArrayList<String>();
					for(RenXinFolderElement ele : folderLists){
						// The move list leaves out the current folder and two fixed labels.
						if(!type.equals(ele.getName())&&!ele.getName().equals("已删除")&&(!ele.getName().equals("草稿箱"))){
							datas.add(ele.getName());
						}
					}
					String[] items = new String[datas.size()];
					int i=0;
					for(String s : datas){
						// Only the part after the first "/" is shown, e.g. "INBOX/Work" shows
						// "Work", while datas keeps the full name for move, and both share the
						// same index.
						if(s.contains("/")){
							s=s.substring(s.indexOf("/")+1,s.length());
						}
						items[i++]=s;
					}
					DialogHelper dialog = new DialogHelper(MailDetailActivity.this);
					dialog.showDialogWithImgList(items,new OnChoiceDialogListener() {
						public void onClick(int index) {
							move(datas.get(index));
						}
					});
				}catch(Exception ex){
					ex.printStackTrace();
				}
					
				}});
		
			break;
		case R.id.iv_replyall:
			reply("回复全部");
			popDissmiss();
			break;
		case R.id.iv_forward:
			handler.post(new Runnable() {
				@Override
				public void run() {
					Local_user curUser = app.getCurrentUser(false);
					Integer disable_taskmsg = curUser.getDisable_taskmsg();
					// When disable_taskmsg is 1, forwarding goes straight to the mail composer;
					// otherwise the user picks mail forward (index 0) or a RenXin message.
					if(disable_taskmsg!=null && disable_taskmsg==1){
						forwradAlter("转发");
					}else{
						DialogHelper dialogHelper = new DialogHelper(MailDetailActivity.this, "转发邮件", "转成任讯");
						dialogHelper.showChoiceDialog(new OnChoiceDialogListener() {

							@Override
							public void onClick(int position) {
								if(position == 0){
									forwradAlter("转发");
								}else{
									String content = "";
									if (!TextUtils.isEmpty(element.getUrl())) {
										content = element.getUrl();
										// A body that is only "\r\n" is sent as empty.
										if(content.equals("\r\n")){
											content = "";
										}
									} else if (!TextUtils.isEmpty(element.getContent())) {
										content = element.getContent();
									}
									
									Intent intent = new Intent(MailDetailActivity.this,RenXinSendActivity.class);
									intent.putExtra("mailTitle", element.getSubject());
									intent.putExtra("mailContent", content);
									intent.putExtra("mailFile", (Serializable) attachLists);
									startActivity(intent);
								}
							}
							
						});
					}
					popDissmiss();
				}
			});
			break;
		case R.id.iv_tig:
			tig();
			popDissmiss();
			break;
		// Edit is offered only in drafts (see onViewShow) and reopens the message in the composer.
		case R.id.iv_alter:
			handler.post(new Runnable() {
				@Override
				public void run() {
					forwradAlter("编辑");
					popDissmiss();
				}
			});
			break;
		}
	}

	/**
	 * Toggles the more-menu icon and flag, picks the drafts layout or the default layout, and
	 * shows the popup 20dp and 80dp from the bottom-right corner.
	 */
	private void onViewShow() {
		if (isMore) {
			isMore = false;
			iv_add.setImageResource(R.drawable.img_mail_add);
		} else {
			isMore = true;
			iv_add.setImageResource(R.drawable.img_mail_close);
			if (type.equals("草稿箱")) {
				ll_alter.setVisibility(View.VISIBLE);
				ll_defualt.setVisibility(View.GONE);
			} else {
				ll_alter.setVisibility(View.GONE);
				ll_defualt.setVisibility(View.VISIBLE);
			}
		}
		popMoreMenu.showAtLocation(attchView, Gravity.BOTTOM
				| Gravity.RIGHT, DensityHelper.dip2px(this, 20),
				DensityHelper.dip2px(this, 80));
	}

	public void onToolButtonClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			goBack(false);
			break;

		}
	}

	/**
	 * Listens for the three attachment transfer broadcasts that Receiver handles.
	 */
	private void initReceiver() {
		receiver = new MailDetailActivity.Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taskmsg.attachmentUploadProgress");
		filter.addAction("com.taskmsg.attachmentUploadFinish");
		filter.addAction("com.taskmsg.attachmentUploadFail");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering is wrapped so an exception here cannot break the destroy path.
		try {
			if (this.receiver != null) {
				unregisterReceiver(this.receiver);
			}
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	/**
	 * isRealDel picks permanent deletion over copying to another folder first. When nothing
	 * changed on the server, the connection is closed without expunging and the activity finishes
	 * after 500 ms without waiting for the close. Otherwise a pending deletion is applied, the
	 * folder is closed with expunge so DELETED messages are removed, and back runs when done or on
	 * any error.
	 */
	private void goBack(final boolean isRealDel) {

		if (!isFlag) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (folder != null && folder.isOpen()) {
							folder.close(false);
						}
						if (store != null && store.isConnected()) {
							store.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					MailDetailActivity.this.back();
				}
			}, 500);

		} else {
			new Thread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					try {
						if (isDele) {
							Message mes = folder
									.getMessageByUID(uid);
							if (isRealDel) {
								mes.setFlag(Flag.DELETED, true);
							} else {
								Message[] needCopyMsgs = { mes };
								Folder to_folder = null;

								to_folder = store
										.getFolder(EmailServiceEnity
												.getName(USERNAME));
								// Non-permanent delete copies the message to the folder named from
								// the account, then flags the original DELETED so the expunge
								// below removes it.
								folder.copyMessages(needCopyMsgs, to_folder);
								mes.setFlag(Flag.DELETED, true);
								if (to_folder != null && to_folder.isOpen()) {
									to_folder.close(true);
								}
							}
						}

						if (folder != null && folder.isOpen()) {
							folder.close(true);
						}
						if (store != null && store.isConnected()) {
							store.close();
						}
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								MailDetailActivity.this.back();
							}
						}, 10);

					} catch (Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								MailDetailActivity.this.back();
							}
						});

					}
				}
			}).start();
		}
	}

	/**
	 * Returns the list position, "isDele" only when true, and the current seen state, then
	 * finishes.
	 */
	private void back() {
		Intent intent = new Intent();
		intent.putExtra("position", position);
		if (isDele)
			intent.putExtra("isDele", true);
		intent.putExtra("seen", element.isRead());
		setResult(RESULT_OK, intent);
		MailDetailActivity.this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean repeat;
		// Back is routed through goBack so the connection is closed and the result set; returning
		// true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack(false);
			repeat = true;
		} else {
			repeat = super.onKeyDown(keyCode, event);
		}
		return repeat;
	}

	/**
	 * Attachments are cleared from the element before it is serialized into the intent, and their
	 * cache paths go separately under "attach"; this also clears them on the element held here.
	 */
	private void forwradAlter(String ty) {
		element.setAttachments(null);
		Intent intent = new Intent(MailDetailActivity.this,
				MailSendActivity.class);
		intent.putExtra("type", ty);
		intent.putExtra("data", element);
		intent.putExtra("attach", (Serializable) attachLists);
		startActivityForResult(intent, 1001);
	}

	/**
	 * Copies the message to the chosen folder, then goBack(true) flags the original DELETED and
	 * expunges it, so a move ends as copy plus delete.
	 */
	private void move(final String name) {
		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				try {
					final Message mes = folder.getMessageByUID(uid);
					Message[] needCopyMsgs = { mes };
					// Same label-to-server-name mapping as loadData, falling back to the label
					// itself.
					String folderName=enity.getMailFolderName(name);
					if(TextUtils.isEmpty(folderName)){
						folderName=name;
					}
					Folder to_folder = store
							.getFolder(folderName);
					folder.copyMessages(needCopyMsgs, to_folder);
					isDele=true;
					if (to_folder != null && to_folder.isOpen()) {
						to_folder.close(true);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// isFlag is set on the UI thread just before goBack, which needs it
							// true to take the deleting branch.
							isFlag = true;
							goBack(true);
							Toast.makeText(MailDetailActivity.this, "邮件移动成功!", Toast.LENGTH_SHORT)
									.show();
						}
					});

				} catch (MessagingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}).start();

	}

	/**
	 * Flips SEEN on the server to the opposite of element's read state; flag1 and flag2 show the
	 * unread markers, and isFlag makes goBack expunge on close.
	 */
	private void tig() {

		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				try {
					Message mes = folder.getMessageByUID(uid);
					mes.getFlags();

					if (element.isRead()) {
						element.setRead(false);
						mes.setFlag(Flag.SEEN, false);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								flag1.setVisibility(View.VISIBLE);
								flag2.setVisibility(View.VISIBLE);
								Toast.makeText(MailDetailActivity.this,
										"标记未读成功", Toast.LENGTH_SHORT).show();
							}

						}, 100);
					} else {
						element.setRead(true);
						mes.setFlag(Flag.SEEN, true);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								flag1.setVisibility(View.GONE);
								flag2.setVisibility(View.GONE);
								Toast.makeText(MailDetailActivity.this,
										"标记已读成功", Toast.LENGTH_SHORT).show();
							}

						}, 100);
					}
					isFlag = true;
				} catch (MessagingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 回复和回复全部
	 */
	private void reply(String type) {
		// Attachments are cleared before the element is sent, so the composer gets the message
		// without them; type tells it whether to reply or reply to all.
		element.setAttachments(null);
		Intent intent = new Intent(MailDetailActivity.this,
				MailSendActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("data", element);
		startActivityForResult(intent, 1001);
	}

	/**
	 * Built once from onCreate; focusable with a background drawable and outside touch enabled, so
	 * tapping outside dismisses it, and the dismiss listener restores the icon and isMore.
	 */
	private void onMorePopwindow() {
		attchView = LayoutInflater.from(this).inflate(
				R.layout.popwindow_mailmenu, null);
		ll_defualt = (LinearLayout) attchView.findViewById(R.id.ll_defualt);
		ll_alter = (LinearLayout) attchView.findViewById(R.id.ll_alter);
		popMoreMenu = new PopupWindow(attchView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		popMoreMenu.setOutsideTouchable(true);
		popMoreMenu.setFocusable(true);
		ColorDrawable cd = new ColorDrawable();
		popMoreMenu.setBackgroundDrawable(cd);
		// popwindow开启的动画效果
		popMoreMenu.setAnimationStyle(R.style.mystyle);
		popMoreMenu.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				isMore = false;
				iv_add.setImageResource(R.drawable.img_mail_add);
			}
		});
	}

	private void popDissmiss() {
		// Skipped while finishing so the popup is not dismissed on a window that is going away.
		if (MailDetailActivity.this == null || isFinishing()) {
			return;
		}
		popMoreMenu.dismiss();
	}

	/**
	 * Handles transfer broadcasts by looking up the row's ProgressBar in otherWidget by its
	 * attachment code; UI changes are posted to the handler.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				String args = intent.getStringExtra("args");
				if (action.equals("com.taskmsg.attachmentUploadProgress")) { // 传输进度
					// Progress args are "code,percent", e.g. "ab12,42.5" sets that row's bar to
					// 42.
					String[] strs = args.split(",");
					final String fileCode = strs[0];
					final String progress = strs[1];
					final ProgressBar pb_transferred = (ProgressBar) otherWidget
							.get(fileCode);
					handler.post(new Runnable() {

						@Override
						public void run() {
							// The bar is null when no row with that code has been tapped.
							if (pb_transferred != null) {
								pb_transferred.setVisibility(View.VISIBLE);
								pb_transferred.setProgress(Double.valueOf(
										progress).intValue());
							}
						}
					});

				} else if (action.equals("com.taskmsg.attachmentUploadFinish")) { // 完成传输
					// Finish and fail carry only the code in args; unknown codes are ignored.
					if (otherWidget.containsKey(args)) {
						final ProgressBar pb_transferred = (ProgressBar) otherWidget
								.get(args);
						handler.post(new Runnable() {

							@Override
							public void run() {
								pb_transferred.setVisibility(View.GONE);
								Toast.makeText(MailDetailActivity.this, "保存成功",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else if (action.equals("com.taskmsg.attachmentUploadFail")) { // 传输失败
					if (otherWidget.containsKey(args)) {
						final ProgressBar pb_transferred = (ProgressBar) otherWidget
								.get(args);
						// The failure text comes in the "message" extra and is shown in an alert.
						final String message = intent
								.getStringExtra("message");
						handler.post(new Runnable() {

							@Override
							public void run() {
								pb_transferred.setVisibility(View.GONE);
								ApplicationHelper.Alert(
										MailDetailActivity.this, message);
							}
						});
					}
				}
			} catch (Exception ex) {
				Utility.DebugError(ex);
			}

		}
	}

	/**
	 * Held from saveToNetdisk until onActivityResult, which uploads this file under this code.
	 */
	private String uploadPath;
	private String uploadCode;

	/**
	 * Remembers the file and code, then lets the user pick a netdisk folder; the result arrives in
	 * onActivityResult.
	 */
	private void saveToNetdisk(String path, String code) {
		uploadPath = path;
		uploadCode = code;
		Intent intent = new Intent(this, SelectDiskFileActivity.class);
		intent.putExtra("type", "saveFile");
		startActivityForResult(intent, 1001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Every OK result for request 1001 that carries data is treated as a netdisk folder
			// choice; look and folderId default to 0 when missing.
			if (requestCode == 1001 && data != null) {
				int look = data.getIntExtra("look", 0);
				int folderId = data.getIntExtra("folderId", 0);
				IMHelper.uploadFile(app, look, uploadPath, uploadCode, folderId);
			}
		}
	}
}
