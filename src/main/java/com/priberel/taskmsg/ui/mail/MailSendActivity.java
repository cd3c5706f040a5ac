/*
 * Composes and sends an email, either directly over SMTP, or as an IMAP draft, through JavaMail,
 * or by uploading local files and posting the mail to a server "mail/send" service. onCreate reads
 * intent extras (a source mail to reply to, forward or edit, a preset receiver, net-disk or
 * task-message attachments), loads the current account and builds the attach and more-menu popups.
 * Attachments picked in onActivityResult are tracked in filePaths, pics, the audio/video fields
 * and mailFiles. The menu built by onSelect routes "send" to onSend or onServiceSend depending on
 * isServiceSend. In the service path the Receiver counts upload broadcasts in uploadCount until it
 * equals mailFiles.size(), and then toSend posts the mail.
 */
package com.priberel.taskmsg.ui.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.plugin.MeansGridView;
import com.priberel.taskmsg.plugin.MeansWebview;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.netdisc.NetDiskInfo;
import com.priberel.taskmsg.ui.renxin.Info;
import com.priberel.taskmsg.ui.renxin.RenXinPicAdapter;
import com.priberel.taskmsg.ui.renxin.SendInfo;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper2;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;
import com.priberel.taskmsg.video.VideoActivity;
import com.priberel.taskmsg.video.VideoPlayActivity;
import com.photoselector.model.PhotoModel;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * 发邮件
 */
public class MailSendActivity extends BaseActivity {

    private EditText et_subject, et_content;
    /**
     * Recipient fields whose text holds addresses separated by single spaces; onVertify, onSend
     * and onServiceSend all split it with split(" ").
     */
    private MailEditText et_receiver, et_cc, et_bcc;
    private LinearLayout ll_cc_bcc, ll_cc, ll_bcc, ll_voice, ll_exist, ll_pic, ll_video, ll_original,ll_attach;
    private TextView tv_alter, tv_second, tv_sender, voice_delete, video_second;
    private ImageView iv_add, iv_voice, iv_play;
    private MeansWebview webView;
    private Button btn_more;

    private MeansGridView gv_img;

    /**
     * Paths of chosen photos, capped at nine by onPicClick and by the grid's add cell; each path
     * also gets its own MailFileElement in mailFiles.
     */
    private List<String> pics;
    private String sortType;
    /**
     * Account addresses for the sender chooser, index-aligned with accountList; sort_checkedItem
     * is the preselected index, set to the account whose is_default is 1.
     */
    String[] sortTypes;
    private int sort_checkedItem = 0;
    /**
     * Loading dialog shown before a send starts and dismissed by whichever result runnable is
     * posted back.
     */
    private ProgressDialog pd;

    private View attchView;
    private PopupWindow popAttch;
    private PopupWindow popMoreMenu;
    /**
     * Tracks the add button's icon state; the attach popup's dismiss listener resets it to false.
     */
    private boolean isMulti = false;

    /**
     * curType comes from the "type" extra: "转发" is forward, anything containing "回复" is reply,
     * "回复全部" is reply-all, "编辑" is edit.
     */
    private String audioFilePath, videoPath, curType;
    private int audioSeconds;
    private String audioFileCode, videoCode;
    /**
     * Source mail for reply, forward or edit; it stays null for a fresh mail, and onUpdateUi runs
     * only when it is set.
     */
    private MailElement element;
    private RenXinPicAdapter adapter;
    /**
     * HTML of the source mail quoted under the new text; onSend and onServiceSend append it only
     * while it is non-empty, so clearing it drops the quote from the sent body.
     */
    String original = "";
    /**
     * True when the source mail has both a url and a charset value; the body then uses
     * element.getCharset(), and onSend copies the inline image parts from the IMAP original.
     */
    boolean isTextImg = false;
    /**
     * Header block from getTig that is placed before the quoted original.
     */
    String tig = "";
    /**
     * Invalid addresses collected by onVertify; it is a field because a runnable posted later
     * reads it.
     */
    private String errAddr;

    private List<MailAccount> accountList;
    /**
     * SMTP/IMAP credentials, first taken from the saved MailBean and replaced when another account
     * is picked; accountId is set only in onSenderClick and is sent by toSend only when it is
     * non-null.
     */
    private String USERNAME, PASSWORD;
    private Integer accountId;

    /**
     * filePaths holds local file attachments shown in ll_attach; it is the duplicate check, and
     * onSend attaches each entry. forwardFiles holds paths from the "attach" extra, used for
     * forward and edit.
     */
    private List<String> filePaths,forwardFiles;
    /**
     * Every local file (attachment, photo, audio, video) with a generated code and an uploaded
     * flag; onServiceSend uploads the entries not yet uploaded, and Receiver matches upload
     * broadcasts to them by code.
     */
    private List<MailFileElement> mailFiles;
    private VoicePlayListener voicePlayListener;
    /**
     * Whether voice playback is running; voicePlayListener clears it when playback ends.
     */
    private boolean playing;

    private Handler handler;
    /**
     * netdiskLists holds attachments already on the server (net disk or task message), keyed by
     * code; nativeLists is rebuilt on each service send from mailFiles followed by netdiskLists.
     */
    private List<Info> netdiskLists, nativeLists;
    /**
     * When true, send goes through the server and the draft menu item is left out.
     */
    private boolean isServiceSend = false;
    private Receiver receiver = null;// 文件上传完成广播接收器
    /**
     * Number of local files that are uploaded or have failed; toSend fires when it reaches
     * mailFiles.size().
     */
    private int uploadCount = 0;// 附件上传计数器
    /**
     * Payload built on the calling thread by onServiceSend and read by toSend's worker thread.
     */
    MailServiceElement serviceElement;

    /**
     * Views and lists are set up first because onUpdateDiskUi, onUpdateUi and onSelect all use
     * them. Then come the intent extras, the title, the photo grid, the account, the popups, the
     * upload receiver and the menu. The reply/forward/edit prefill follows, and the account list
     * comes last, from the app cache or from the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_send_activity);

        ll_cc_bcc = (LinearLayout) findViewById(R.id.ll_cc_bcc);
        ll_cc = (LinearLayout) findViewById(R.id.ll_cc);
        ll_bcc = (LinearLayout) findViewById(R.id.ll_bcc);
        ll_voice = (LinearLayout) findViewById(R.id.ll_voice);
        ll_pic = (LinearLayout) findViewById(R.id.ll_pic);
        ll_attach = (LinearLayout) findViewById(R.id.ll_attach);
        ll_exist = (LinearLayout) findViewById(R.id.ll_exist);
        ll_original = (LinearLayout) findViewById(R.id.ll_original);
        ll_video = (LinearLayout) findViewById(R.id.ll_video);

        et_subject = (EditText) findViewById(R.id.et_subject);
        et_receiver = (MailEditText) findViewById(R.id.et_receiver);
        et_cc = (MailEditText) findViewById(R.id.et_cc);
        et_bcc = (MailEditText) findViewById(R.id.et_bcc);
        et_content = (EditText) findViewById(R.id.et_content);

        tv_alter = (TextView) findViewById(R.id.tv_alter);
        tv_sender = (TextView) findViewById(R.id.tv_sender);
        tv_second = (TextView) findViewById(R.id.tv_second);

        video_second = (TextView) findViewById(R.id.video_second);

        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        iv_play = (ImageView) findViewById(R.id.iv_play);
        iv_add = (ImageView) findViewById(R.id.iv_add);

        voice_delete = (TextView) findViewById(R.id.voice_delete);

        gv_img = (MeansGridView) findViewById(R.id.gv_pic);// 图片

        webView = (MeansWebview) this.findViewById(R.id.webView);
        WebHelper.InitWebView(webView, this);
        // Consumes every touch by returning true, so the quoted original in the web view is for
        // display only.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ((Button) this.findViewById(R.id.btn_back)).setText("返回");
        btn_more = (Button) this.findViewById(R.id.btn_more);
        TextView titleView = (TextView) this.findViewById(R.id.txt_title);

        // Restores the idle voice icon and clears the playing flag when playback finishes.
        voicePlayListener = new VoicePlayListener() {

            @Override
            public void onFinish(String path) {
                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                playing = false;
            }
        };
        // These lists must exist before the extras are read below, because onUpdateDiskUi adds to
        // netdiskLists and onUpdateUi adds to filePaths and mailFiles.
        filePaths = new ArrayList<String>();
        forwardFiles = new ArrayList<String>();
        pics = new ArrayList<String>();
        accountList = new ArrayList<MailAccount>();
        netdiskLists = new ArrayList<Info>();
        nativeLists = new ArrayList<Info>();
        mailFiles = new ArrayList<MailFileElement>();
        handler = new Handler();
        Intent intent = getIntent();
        // With "type" present, "data" is read as a MailElement and "attach" as an optional list of
        // local paths for forward or edit.
        if (intent.hasExtra("type")) {
            curType = intent.getStringExtra("type");
            element = (MailElement) intent.getSerializableExtra("data");
            if(intent.hasExtra("attach")){
            	forwardFiles = (List<String>)intent.getSerializableExtra("attach");
            }
        }
        
		// A preset address goes straight into the To field.
		if (intent.hasExtra("email")) {
			String email = intent.getStringExtra("email");
			String name = intent.getStringExtra("name");
			et_receiver.setText(email);
		}
		// Either extra switches to the server send path; this must happen before onSelect below,
		// which reads isServiceSend to decide whether to offer the draft item.
		if(intent.hasExtra("netdisk") || intent.hasExtra("taskmsg")){
			isServiceSend = true;
			if(intent.hasExtra("netdisk")){
				NetDiskInfo netdiskInfo = (NetDiskInfo)intent.getSerializableExtra("netdisk");
				NetDiskInfo info =  netdiskInfo;
				onUpdateDiskUi(null, info);	
			}else if(intent.hasExtra("taskmsg")){
				// Task-message path: each Info becomes an attachment row, and here the "data"
				// extra is a SendInfo that supplies subject and body.
				List<Info> attachs = (List<Info>)intent.getSerializableExtra("taskmsg");
				for(Info info:attachs){
					onUpdateDiskUi(info, null);	
				}
				SendInfo sendinfo = (SendInfo)intent.getSerializableExtra("data");
				et_subject.setText(sendinfo.getTitle());
				if (!TextUtils.isEmpty(sendinfo.getContent())) {
					// HTML content ("Y") is shown in the read-only web view and kept in original
					// so it is appended when sending; anything else goes into the editable text
					// field.
					if (sendinfo.getIs_html() != null && sendinfo.getIs_html().equals("Y")) {
						ll_original.setVisibility(View.VISIBLE);
						tv_alter.setVisibility(View.GONE);
						original = sendinfo.getContent();
						webView.loadData(sendinfo.getContent(), "text/html; charset=utf-8", "utf-8");
					}else{
						et_content.setText(sendinfo.getContent());
					}
				}
			}
		}
		
        // Forward and reply modes show curType as the title; every other case shows the compose
        // title.
        if (!TextUtils.isEmpty(curType)) {
            if (curType.equals("转发") || curType.contains("回复")) {
                titleView.setText(curType);
            } else {
                titleView.setText("写邮件");
            }
        } else
            titleView.setText("写邮件");
        adapter = new RenXinPicAdapter(this, pics);
        gv_img.setAdapter(adapter);
        // A position equal to pics.size() is treated as the add cell and opens the selector for
        // the remaining 9 - size slots, e.g. 3 photos leave 6. Any other position opens the viewer
        // with the whole list, and the kept list comes back as request 1001.
        gv_img.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (arg2 == pics.size()) {
                    MediaHelper.SelectorPhoto(MailSendActivity.this, 9 - pics.size(), true);
                } else {
                    Intent intent = new Intent(MailSendActivity.this, RenXinImageViewActivity.class);
                    intent.putExtra("image_index", arg2);
                    intent.putExtra("image_urls", (Serializable) pics);
                    startActivityForResult(intent, 1001);
                }
            }
        });
        // Credentials come from the stored MailBean under the key user id + "_mail"; the sender
        // label shows the account name and is later used as the From address.
        MailBean bean = MailUtil.getData(this, app.getCurrentUser(false).getUser_id()+"_mail");
        USERNAME = bean.getCurrent_account();
        PASSWORD = bean.getCurrent_password();
        
        tv_sender.setText(USERNAME);
        onAttachPopwindow();
        initReceiver();
        onSelect();
        // Prefill runs only for reply, forward or edit, and any exception it throws, such as from
        // an address without "<", is printed so the screen still opens.
        if (element != null)
            try {
                onUpdateUi();
            } catch (Exception e) {
                e.printStackTrace();
            }

        // Cached accounts are used when the app already holds them; otherwise they are fetched in
        // the background by getAccountDatas.
        if (app.mailAccounts.size() > 0) {
            accountList.clear();
            accountList.addAll(app.mailAccounts);
            sortTypes = new String[accountList.size()];
        	for (int i = 0; i < accountList.size(); i++) {
        		if(accountList.get(i).getIs_default()==1){
                	sort_checkedItem = i;
                }
        		sortTypes[i] = accountList.get(i).getAccount();
        	}
        } else {
            getAccountDatas();
        }
    }

    /**
     * 查找所有账号
     */
    private void getAccountDatas() {
        // Runs the "mail/getList" request on a worker thread and fills accountList, sortTypes and
        // sort_checkedItem directly from that thread. The rows arrive as Object[] and go through
        // Gson JSON to become MailAccount objects. A non-zero code is only logged, with a fallback
        // text when the message is empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = ServerHelper.createArgsMap(app, true);
                try {
                    HashMap<String, Object> reqMap = map;
                    HashMap<String, Object> resMap = ServerHelper.RequestService("mail", "getList", reqMap, app);

                    if (resMap.get("code").toString().equals("0")) {
                        Object[] rowsMap = (Object[]) resMap.get("rows");
                        Gson gson = Utility.CreateGson();
                        String rowsStr = gson.toJson(rowsMap);
                        ArrayList<MailAccount> dataList = gson.fromJson(rowsStr, new TypeToken<ArrayList<MailAccount>>() {
                        }.getType());
                        accountList.clear();
                        accountList.addAll(dataList);
                        sortTypes = new String[accountList.size()];
                        for (int i = 0; i < accountList.size(); i++) {
                            if(accountList.get(i).getIs_default()==1){
                            	sort_checkedItem = i;
                            }

                            sortTypes[i] = accountList.get(i).getAccount();
                        }
                    } else {
                        String message;
                        if (resMap.containsKey("message") && !resMap.get("message").toString().equals(""))
                            message = resMap.get("message").toString();
                        else
                            message = "保存失败";
                        Utility.DebugMsg(message);
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).start();
    }

    /**
     * Adds an attachment row for a file that already exists on the server; exactly one argument is
     * expected to be non-null. A task-message Info is kept as it is, while a NetDiskInfo becomes
     * an Info whose code is last_code, whose scope is "personal" when look is 0 and "public"
     * otherwise, and whose update time is formatted as yyyy-MM-dd HH:mm:ss.
     */
    private void onUpdateDiskUi(Info taskmsgInfo, NetDiskInfo netdiskInfo){
    	ll_attach.setVisibility(View.VISIBLE);
    	String fileCode = "", fileName = "";
    	if(taskmsgInfo != null){
    		fileCode = taskmsgInfo.getCode();
    		fileName = taskmsgInfo.getName();
    		netdiskLists.add(taskmsgInfo);
    	}else if(netdiskInfo != null){
    		fileCode = netdiskInfo.getLast_code();
    		fileName = netdiskInfo.getName();
    		Info info =new Info(netdiskInfo.getName(),netdiskInfo.getLast_code(),netdiskInfo.getLast_size(), "netdisk",
    				((netdiskInfo.getLook() == 0) ? "personal" : "public"),netdiskInfo.getCreate_uid(),
    				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(netdiskInfo.getLast_update_time()));
    		netdiskLists.add(info);
    	}
    	View view = getLayoutInflater().inflate(R.layout.renxin_send_attach, null);
		// The row is tagged with the file code so the delete handler can find it again with
		// findViewWithTag.
		view.setTag(fileCode);
		TextView tv_path = (TextView) view.findViewById(R.id.tv_path);
		ImageView iv_del = (ImageView) view.findViewById(R.id.iv_del);
		ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
		iv_img.setImageResource(Utility.showFileIcon(fileName));
		tv_path.setText(fileName);
		final String finalFileCode = fileCode;
		iv_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removal is posted to the handler: it drops the row and the first Info with the
				// same code, and hides the area once neither local nor server attachments remain.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (netdiskLists.size() > 0) {
							ll_attach.removeView(ll_attach.findViewWithTag(finalFileCode));
							for (Info fileinfo : netdiskLists) {
								if (fileinfo.getCode().equals(finalFileCode)) {
									// The break after remove ends the for-each at once, which
									// keeps the list iterator from throwing
									// ConcurrentModificationException.
									netdiskLists.remove(fileinfo);
									break;
								}
							}
						}
						if (filePaths.size() == 0 && netdiskLists.size()==0)
							ll_attach.setVisibility(View.GONE);
					}
				});
			}
		});
		ll_attach.addView(view);
    }
    /**
     * 根据是 回复，回复全部，转发，编辑 修改页面信息
     *
     * @throws Exception
     */
    private void onUpdateUi() throws Exception {
        if (curType.equals("转发")) {
            et_subject.setText("转发：" + element.getSubject());
        } else if (curType.contains("回复")) {
            if (element.getSubject().contains("回复"))
                et_subject.setText(element.getSubject());
            else
                et_subject.setText("回复：" + element.getSubject());
            String[] sender = element.getFrom().split("<");
            et_receiver.appendContent(sender[1].replace(">", ""));

            // Reply-all also adds every To and Cc entry that does not contain the current
            // USERNAME; an address already in the field's text is skipped by a substring check.
            if (curType.equals("回复全部")) {

                if (!TextUtils.isEmpty(element.getTo())) {
                    String[] names = element.getTo().split(",");
                    for (String ns : names) {
                        if (!ns.contains(USERNAME)) {
                            String[] receiver = ns.split("<");
                            if (!et_receiver.getText().toString().contains(receiver[1].replace(">", "")))
                                et_receiver.appendContent(receiver[1].replace(">", ""));
                        }
                    }
                }

                if (!TextUtils.isEmpty(element.getCc())) {
                    String[] ccs = element.getCc().split(",");

                    for (String ns : ccs) {
                        if (!ns.contains(USERNAME)) {
                            String[] receiver = ns.split("<");
                            if (!et_cc.getText().toString().contains(receiver[1].replace(">", "")))
                                et_cc.appendContent(receiver[1].replace(">", ""));
                        }
                    }
                }

                // Shows the CC and BCC rows, because Cc may now be filled.
                onCCANDBCClick(null);
            }
            //附件暂时不处理
        } else {
            // Edit and any other mode copy the subject, To and Cc as they are, with the same
            // "<addr>" parsing and duplicate check.
            et_subject.setText(element.getSubject());
            if (!TextUtils.isEmpty(element.getTo())) {
                String[] names = element.getTo().split(",");
                for (String ns : names) {
                    String[] receiver = ns.split("<");
                    if (!et_receiver.getText().toString().contains(receiver[1].replace(">", "")))
                        et_receiver.appendContent(receiver[1].replace(">", ""));
                }
            }
            if (!TextUtils.isEmpty(element.getCc())) {
                String[] ccs = element.getCc().split(",");
                for (String ns : ccs) {
                    String[] receiver = ns.split("<");
                    if (!et_cc.getText().toString().contains(receiver[1].replace(">", "")))
                        et_cc.appendContent(receiver[1].replace(">", ""));
                }
            }
            onCCANDBCClick(null);
        }
        // The url value is preferred over the content as the quoted original; a non-empty charset
        // alongside the url marks the source as HTML with inline images.
        if (!TextUtils.isEmpty(element.getUrl())) {
            original = element.getUrl();
            if (!TextUtils.isEmpty(element.getCharset())) {
                isTextImg = true;
            }
        } else if (!TextUtils.isEmpty(element.getContent())) {
            original = element.getContent();
        }
        // Computed after original is set, since both are used together when building the body.
        tig = getTig();

		// In edit mode the source text (charset value if present, else original) becomes editable
		// rich text and original is cleared so sending does not append it again. Other modes show
		// header plus original in the web view, wrapped by getHtmlData when a charset value
		// exists.
		if (curType.equals("编辑")){
			if(TextUtils.isEmpty(element.getCharset())){
				et_content.setText(Html.fromHtml(original));
			} else {
				et_content.setText(Html.fromHtml(element.getCharset()));
			}
			original = "";
		}else {
			ll_original.setVisibility(View.VISIBLE);
			if(TextUtils.isEmpty(element.getCharset())){
				webView.loadData(tig + original, "text/html; charset=utf-8", "utf-8");
			} else{
				webView.loadDataWithBaseURL(null, getHtmlData(tig + original), "text/html; charset=utf-8", "utf-8", null);
			}
		}
        // For forward and edit, every file from the "attach" extra that still exists on disk
        // becomes a row like the file picker's, is deduplicated by path, and is registered in
        // filePaths and in mailFiles under a new GUID.
        if ((curType.equals("转发") || curType.equals("编辑")) && forwardFiles.size()>0) {
        	for(String path:forwardFiles){
        		File file = new File(path);
				if (file.exists()) {
					ll_attach.setVisibility(View.VISIBLE);
					// 做附件重复校验
					int index = filePaths.indexOf(path);
					if (index == -1) {
						String fileCode = Utility.GetGUID();
						View view = getLayoutInflater().inflate(R.layout.renxin_send_attach, null);
						view.setTag(fileCode);
						TextView tv_path = (TextView) view.findViewById(R.id.tv_path);
						ImageView iv_del = (ImageView) view.findViewById(R.id.iv_del);
						ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
						iv_img.setImageResource(Utility.showFileIcon(file.getName()));
						tv_path.setText(file.getName());
						iv_del.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (filePaths.size() > 0) {
											ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
											filePaths.remove(path);
											onDelFile(fileCode);
										}
										if (filePaths.size() == 0)
											ll_attach.setVisibility(View.GONE);
									}
								});
							}
						});
						ll_attach.addView(view);
						filePaths.add(path);
						mailFiles.add(new MailFileElement(path, fileCode, false));
					}
				}
        	}
        }
    }

    /**
     * Removes the first mailFiles entry whose code matches; the break stops iteration right after
     * removal. A null code matches nothing.
     */
    private void onDelFile(String code) {
        for (MailFileElement ele : mailFiles) {
            if (ele.getCode().equals(code)) {
                mailFiles.remove(ele);
                break;
            }
        }
    }

    /**
     * Adds rows for a comma-separated path list, e.g. "/a.txt,/b.pdf" gives two rows, skipping
     * paths already in filePaths. Unlike the file picker it does not add to mailFiles, so these
     * files go out only through onSend's filePaths loop.
     */
    private void updateShareUi(String filePath) throws Exception {
        ll_attach.setVisibility(View.VISIBLE);
        String[] paths = filePath.split(",");
        for (final String path : paths) {
            // 做附件重复校验
            int index = filePaths.indexOf(path);
            if (index == -1) {
                File file = new File(path);
                final String fileCode = Utility.GetGUID();
                View view = getLayoutInflater().inflate(R.layout.renxin_send_attach, null);
                view.setTag(fileCode);
                TextView tv_path = (TextView) view.findViewById(R.id.tv_path);
                ImageView iv_del = (ImageView) view.findViewById(R.id.iv_del);
                ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
                iv_img.setImageResource(Utility.showFileIcon(file.getName()));
                tv_path.setText(file.getName());
                iv_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (filePaths.size() > 0) {
                                    ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
                                    filePaths.remove(path);
                                }
                                if (filePaths.size() == 0)
                                    ll_attach.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                ll_attach.addView(view);
                filePaths.add(path);
            }
        }
    }

    /**
     * Wraps the body in a page with a device-width viewport and an img max-width of 100% so that
     * wide images scale down to the web view.
     */
    private String getHtmlData(String bodyHTML) {
        String head = "<head>" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> " + "<style>img{max-width: 100%; width:auto; height:auto;}</style>" + "</head>";
        return "<html>" + head + "<body>" + bodyHTML + "</body>" + "</html>";
    }
    private String getTig() {
        String notice = "";

        try {
            String[] sender = element.getFrom().split("<");
            String senderName = sender[0];
            if (senderName.contains("@"))
                senderName = senderName.substring(0, senderName.indexOf("@"));
            senderName = "&quot;" + senderName + "&quot;&lt;" + sender[1].replace(">", "") + "&gt;";
            String receivers = "";
            if (!TextUtils.isEmpty(element.getTo())) {
                String[] names = element.getTo().split(",");
                for (String ns : names) {
                    String[] receiver = ns.split("<");
                    String name = receiver[0];
                    if (name.contains("@"))
                        name = name.substring(0, name.indexOf("@"));
                    receivers += "&quot;" + name + "&quot;&lt;" + receiver[1].replace(">", "") + "&gt;";
                    receivers += ";";
                }
            }
            notice = MailUtil.getNotice(senderName, MailUtil.getSentData(element.getSentdata()), receivers, element.getSubject());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notice;
    }

    // 编辑后，所有图片、表格和样式都不会显示
    public void onAlterClick(View v) {
        // After confirmation, the typed text, two line breaks, the header and the source (charset
        // value when isTextImg, else original) become one rich-text value in the editable field.
        // Clearing original then stops the send paths from appending the quote a second time.
        DialogHelper dialog = new DialogHelper(MailSendActivity.this, "编辑后，所有图片、表格和样式都不会显示!");
        dialog.showDelDialog(new DialogHelper.OnDialogListener() {

            @Override
            public void onClick() {
                ll_original.setVisibility(View.GONE);
                if (isTextImg)
                    et_content.setText(Html.fromHtml(et_content.getText().toString() + "<br><br>" + tig + element.getCharset()));
                else
                    et_content.setText(Html.fromHtml(et_content.getText().toString() + "<br><br>" + tig + original));
                original = "";
            }
        });
    }

    // 删除原文本
    public void onDelClick(View v) {
        // Clearing original and isTextImg makes both send paths skip the quote and onSend skip the
        // inline image copy.
        DialogHelper dialog = new DialogHelper(MailSendActivity.this, "原始邮件的文本将会删除");
        dialog.showDelDialog(new DialogHelper.OnDialogListener() {

            @Override
            public void onClick() {
                ll_original.setVisibility(View.GONE);
                original = "";
                isTextImg = false;
            }
        });
    }

    // 显示抄送密送
    public void onCCANDBCClick(View v) {
        // Swaps the toggle row for both the CC and the BCC rows; the view argument is not read, so
        // onUpdateUi passes null.
        ll_cc_bcc.setVisibility(View.GONE);
        ll_cc.setVisibility(View.VISIBLE);
        ll_bcc.setVisibility(View.VISIBLE);
    }

    // 选择邮箱
    public void onSenderClick(View v) {
        // The chooser appears only with two or more accounts. A choice replaces USERNAME, PASSWORD
        // and accountId for both send paths and updates the sender label that onSend uses as From.
        if (accountList.size() >= 2) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_custom_title, null);
            TextView message = (TextView) view.findViewById(R.id.title);
            message.setText("选择发件人");
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCustomTitle(view)
                    .setSingleChoiceItems(sortTypes, sort_checkedItem, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sortType = sortTypes[which];
                            sort_checkedItem = which;
                            tv_sender.setText(sortType);
                            USERNAME = sortType;
                            PASSWORD = accountList.get(which).getPassword();
                            accountId = accountList.get(which).getId();
                        }
                    }).show();
        }
    }

    public void onAddToClick(View v) {
        onAddUsers("TO");
    }

    public void onAddCcClick(View v) {
        onAddUsers("CC");
    }

    public void onAddBccClick(View v) {
        onAddUsers("BCC");
    }

    /**
     * Opens the contact picker with the target field type; the result returns as request 1002,
     * where onActivityResult reads "type", "in" and "out".
     */
    private void onAddUsers(String type) {
        Intent intent = new Intent();
        if (app.getCurrentUser(false).getClient_not_cache_org() == 1) {
            intent.setClass(this, SelectMailContactsActivity.class);
        } else {
            intent.setClass(this, SelectMailContactsActivity.class);
        }
        intent.putExtra("type", type);
        intent.putExtra("ids", "");
        intent.putExtra("showSelf", true);
        intent.putExtra("isMutiSelect", true);
        intent.putExtra("forWeb", false);
        startActivityForResult(intent, 1002);
    }

    public void onPlayClick(View v) {
        playVideo(videoPath);
    }

    public void onMicClick(View v) {
        // The recording comes back through onActivityResult under the AudioRecorder request code.
        MediaHelper.OpenAudioRecorder(this);
        popDissmiss();
    }

    public void onVideoClick(View v) {
        Intent intent = new Intent(this, VideoActivity.class);
        startActivityForResult(intent, MediaHelper.ActivityRequestCode.VideoRecord.value());
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        popDissmiss();
    }

    /**
     * The mailFiles entry must be removed before videoCode is cleared, because onDelFile looks it
     * up by that code.
     */
    public void onVideoDeleteClick(View v) {
        onDelFile(videoCode);
        videoCode = null;
        videoPath = null;
        ll_video.setVisibility(View.GONE);
        video_second.setText("");
    }

    public void onPicClick(View v) {
        popDissmiss();
        // Remaining slots are 9 - pics.size(), e.g. 7 chosen photos allow 2 more; at 9 only a
        // toast is shown.
        int number = 9 - pics.size();
        if (number > 0)
            MediaHelper.SelectorPhoto(this, number, true);
        else
            Toast.makeText(MailSendActivity.this, "最多只能选择9张图片", Toast.LENGTH_SHORT).show();
    }

    public void onFileClick(View v) {
        popDissmiss();
        // Uses the same nine-item cap as photos, counted on filePaths.
        int number = 9 - filePaths.size();
        if (number > 0)
            MediaHelper.SelectorFiles(this, number, true, false,true);
        else
            Toast.makeText(MailSendActivity.this, "最多只能选择9个文件", Toast.LENGTH_SHORT).show();
    }

    /**
     * Dismisses only while the activity is not finishing.
     */
    private void popDissmiss() {
        if (this != null && !isFinishing())
            popAttch.dismiss();
    }

    /**
     * Toggles the add icon, then shows the attach popup at the bottom right with offsets of 20 dp
     * and 80 dp; dismissing the popup resets the icon.
     */
    public void onAddClick(View v) {
        if (isMulti) {
            isMulti = false;
            iv_add.setImageResource(R.drawable.img_mail_add);
        } else {
            isMulti = true;
            iv_add.setImageResource(R.drawable.img_mail_close);
        }

        popAttch.showAtLocation(attchView, Gravity.RIGHT | Gravity.BOTTOM, DensityHelper.dip2px(this, 20), DensityHelper.dip2px(this, 80));
    }

    public void onToolButtonClick(View v) {

        // Back simply finishes; "more" drops down the popup menu built by createMoreMenu when
        // there are several items.
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {// 右上角"更多"
            popMoreMenu.showAsDropDown(v, 0, 0);

        }
    }

    private void goBack() {
        finish();
    }

    /**
     * Each menu entry is a map with "text", an optional "img" and an "onClick" listener, which
     * createMoreMenu turns into the button or popup. Send is always present; the draft item only
     * in direct mode. onActivityResult calls this again after switching to service mode, so the
     * menu is rebuilt without the draft item.
     */
    public void onSelect() {
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

        Map<String, Object> sendMap = new HashMap<String, Object>();
        sendMap.put("text", "发        送");
        sendMap.put("onClick", new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	// Net-disk or task-message attachments force the server path; everything else is
            	// built and sent here with JavaMail.
            	if(isServiceSend){
            		//从网盘过来的附件走大附件
            		onServiceSend();
            	}else{
            		//从本地过来的走普通邮件发送
            		onSend(false);
            	}
                
            }
        });
        moreMenuList.add(sendMap);
        
        if(!isServiceSend){
        	Map<String, Object> saveMap = new HashMap<String, Object>();
	        saveMap.put("img", R.drawable.icon_add);
	        saveMap.put("text", "保 存 草 稿");
	        saveMap.put("onClick", new View.OnClickListener() {
	
	            @Override
	            public void onClick(View arg0) {
	            	onSend(true);
	            }
	        });
	        moreMenuList.add(saveMap);
        }
        
        createMoreMenu(moreMenuList);
    }
    private void onServiceSend(){
    	String subject = et_subject.getText().toString();
        String receiver = et_receiver.getText().toString();
        String cc = et_cc.getText().toString();
        String bcc = et_bcc.getText().toString();
        String content = et_content.getText().toString();
        String from = tv_sender.getText().toString();

        // Service send always needs at least one recipient; a failing onVertify stops the chain,
        // so later fields are not checked.
        if (TextUtils.isEmpty(receiver) && TextUtils.isEmpty(cc) && TextUtils.isEmpty(bcc)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ApplicationHelper.Alert(MailSendActivity.this, "请添加接收人员的地址!");
                }
            });
        } else if (onVertify("TO", receiver) && onVertify("CC", cc) && onVertify("BCC", bcc)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pd = UIHelper.showLoadingDialog(MailSendActivity.this, "数据保存中,请稍候......");
                }
            });
            String toUsers = "";
            if (!TextUtils.isEmpty(receiver)) {
            	String[] receivers = receiver.split(" ");
            	for (int i = 0; i < receivers.length; i++) {
            		if(!toUsers.equals("")){
            			toUsers+=";";
            		}
            		int dex = receivers[i].indexOf("@");
            		String address = receivers[i].substring(0,dex)+"<"+receivers[i]+">";
            		toUsers += address;
            	}
            }
            String ccUsers = "";
            if (!TextUtils.isEmpty(cc)) {
            	String[] ccs = cc.split(" ");
            	for (int i = 0; i < ccs.length; i++) {
            		if(!ccUsers.equals("")){
            			ccUsers+=";";
            		}
            		int dex = ccs[i].indexOf("@");
            		String address = ccs[i].substring(0,dex)+"<"+ccs[i]+">";
            		ccUsers += address;
            	}
            }
            String bccUsers = "";
            if (!TextUtils.isEmpty(bcc)) {
            	String[] bccs = bcc.split(" ");
            	for (int i = 0; i < bccs.length; i++) {
            		if(!bccUsers.equals("")){
            			bccUsers+=";";
            		}
            		int dex = bccs[i].indexOf("@");
            		String address = bccs[i].substring(0,dex)+"<"+bccs[i]+">";
            		bccUsers += address;
            	}
            }
            //本地数据
            nativeLists.clear();
            for(MailFileElement ele:mailFiles){
            	File file = new File(ele.getPath());
            	nativeLists.add(new Info(file.getName(),ele.getCode(),file.length()));
            }
            nativeLists.addAll(netdiskLists);
            //组装邮件数据
            serviceElement = new MailServiceElement();
            serviceElement.setSubject(subject);
            serviceElement.setTo(toUsers);
            serviceElement.setCc(ccUsers);
            serviceElement.setBcc(bccUsers);
            // With a quote, the body becomes a charset meta tag, the typed text, a line break, the
            // header and the original; without one it is the typed text alone. The same string is
            // set as both text and HTML.
            if (!TextUtils.isEmpty(original)){
            	String value = "<meta http-equiv=Content-Type content=text/html; charset=utf-8>" + content;
				value += "<br>";
				content = value + tig + original;
            }
        	serviceElement.setText(content);
        	serviceElement.setHtml(content);
        	
        	serviceElement.setAttachments(nativeLists);
        	//上传本地文件
    		uploadCount =0;
    		if(mailFiles.size()>0){
    			for(MailFileElement ele:mailFiles){
    				if(!ele.isHaveUpload()){
    					IMHelper.uploadAttach(app, "mail.file", ele.getPath(), ele.getCode(), 0, false);
    					try {
    						// Waits 100 ms between upload starts, on the calling thread.
    						Thread.sleep(100);
    					} catch (InterruptedException e1) {
    						e1.printStackTrace();
    					}
    				}else{
    					uploadCount += 1;
    					if(uploadCount==mailFiles.size())
    						toSend();
    				}
    			}
    		}else{
    			toSend();
    		}
    		
        }
    }
    /**
     * Posts serviceElement to "mail/send" on a worker thread, adding accountId only when a sender
     * was chosen. Success dismisses the dialog and closes the screen, a non-zero code with a
     * message shows it in an alert, and an exception shows a toast with its message.
     */
    private void toSend(){
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					if(accountId != null)
						reqMap.put("accountId", accountId);
					reqMap.put("mail", serviceElement);
					Utility.DebugMsg("服务："+Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
					HashMap<String, Object> resMap = ServerHelper.RequestService("mail", "send", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
								Toast.makeText(MailSendActivity.this, "邮件发送成功", Toast.LENGTH_SHORT).show();
								MailSendActivity.this.finish();
							}
						});
					} else if (resMap.containsKey("message") && resMap.get("message") != null) {
						final String message = resMap.get("message").toString();
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
								Utility.DebugMsg(message);
								ApplicationHelper.Alert(MailSendActivity.this, message);
							}
						});
					}
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
							Toast.makeText(MailSendActivity.this, "数据发送失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
    	
    }
    /**
     * isDrafts false sends over SMTP; true appends the message to the IMAP drafts folder, and in
     * that case an empty recipient list is allowed.
     */
    private void onSend(final boolean isDrafts) {
        String subject = et_subject.getText().toString();
        String receiver = et_receiver.getText().toString();
        String cc = et_cc.getText().toString();
        String bcc = et_bcc.getText().toString();
        String content = et_content.getText().toString();
        String from = tv_sender.getText().toString();
        Utility.DebugMsg(Html.toHtml(et_content.getText()));
        if (!isDrafts && TextUtils.isEmpty(receiver) && TextUtils.isEmpty(cc) && TextUtils.isEmpty(bcc)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ApplicationHelper.Alert(MailSendActivity.this, "请添加接收人员的地址!");
                }
            });
        } else if (onVertify("TO", receiver) && onVertify("CC", cc) && onVertify("BCC", bcc)) {
            // The posted runnable waits 500 ms on the main thread before showing the loading
            // dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                	try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                    pd = UIHelper.showLoadingDialog(MailSendActivity.this, "数据保存中,请稍候......");
                }
            });
            //发送
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Two sessions are built from the same credentials: SMTP to send, and IMAP to
                    // read the source mail and store drafts.
                    EmailServiceEnity sendEnity = new EmailServiceEnity(USERNAME, PASSWORD, "smtp");
                    sendEnity.context = MailSendActivity.this;
                    Session sendSession = sendEnity.getSession();
                    MimeMessage message = null;
                    final MimeMessage sendMes = new MimeMessage(sendSession);
                    message = sendMes;
                    EmailServiceEnity imapEnity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
                    imapEnity.context = MailSendActivity.this;
                    Session imapSession = imapEnity.getSession();
                    IMAPStore alterStore = null;
                    IMAPFolder alterFolder = null;
                    Message alterMes = null;
                    // Only when inline images must be copied is the source folder opened
                    // read-write and the message fetched by UID. The folder name comes from
                    // getMailFolderName of the element type, falling back to the raw type when
                    // empty. A failure is printed, and alterMes then stays null.
                    if (isTextImg) {
                        try {

                            alterStore = (IMAPStore) imapSession.getStore("imap");
                            alterStore.connect(imapEnity.getHOST(), USERNAME, PASSWORD);
                            String folderName = imapEnity.getMailFolderName(element.getType());
							if(TextUtils.isEmpty(folderName))
								folderName = element.getType();
                            alterFolder = (IMAPFolder) alterStore.getFolder(folderName);
                            alterFolder.open(Folder.READ_WRITE);
                            alterMes = alterFolder.getMessageByUID(element.getUid());
                        } catch (MessagingException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        message.setFrom(new InternetAddress(from));
                        
                        // Addresses are split on single spaces and parsed by InternetAddress; a
                        // parse error is a MessagingException and ends in the failure toast below.
                        if (!TextUtils.isEmpty(receiver)) {
							String[] receivers = receiver.split(" ");
							javax.mail.Address[] tos = new javax.mail.Address[receivers.length];
							for (int i = 0; i < receivers.length; i++) {

								tos[i] = new InternetAddress(receivers[i]);
							}
							message.addRecipients(Message.RecipientType.TO, tos);
						}
						if (!TextUtils.isEmpty(cc)) {
							String[] ccs = cc.split(" ");
							javax.mail.Address[] addCC = new javax.mail.Address[ccs.length];
							for (int i = 0; i < ccs.length; i++) {
								addCC[i] = new InternetAddress(ccs[i]);
							}
							message.addRecipients(Message.RecipientType.CC, addCC);
						}
						if (!TextUtils.isEmpty(bcc)) {
							String[] bccs = bcc.split(" ");
							javax.mail.Address[] addBCC = new javax.mail.Address[bccs.length];
							for (int i = 0; i < bccs.length; i++) {
								addBCC[i] = new InternetAddress(bccs[i]);
							}
							message.addRecipients(Message.RecipientType.BCC, addBCC);
						}
                        
                        message.setSubject(subject);
                        message.setSentDate(new Date());

                        Multipart multipart = new MimeMultipart();
                        BodyPart mdp = new MimeBodyPart();
                        // With a quote, value is the meta tag, content, "<br>", header and source
                        // (charset value when isTextImg). Without one it is reset to the plain
                        // content, dropping the meta tag and "<br>".
                        String value = "<meta http-equiv=Content-Type content=text/html; charset=utf-8>" + content;

                        value += "<br>";
                        if (!TextUtils.isEmpty(original)) {
                            if (isTextImg)
                                value += tig + element.getCharset();
                            else
                                value += tig + original;
                        } else {
                            value = content;
                        }

                        mdp.setContent(value, "text/html;charset=utf-8");
                        multipart.addBodyPart(mdp);
						// For each image part, or application part with a Content-ID, whose
						// bracket-stripped ID appears in the body, a new part shares its
						// DataHandler, keeps its MIME-encoded file name and Content-ID, and gets a
						// null disposition, so the body's cid: references still find it.
						if (isTextImg && value.contains("cid:")) {
							if (alterMes.isMimeType("multipart/*")) {
								Multipart al = (Multipart) alterMes.getContent();
								for (int i = 0; i < al.getCount(); i++) {
									BodyPart mpart = al.getBodyPart(i);
									String contentType = mpart.getContentType();
									if ((contentType.contains("image/"))
											|| ((contentType.toLowerCase().indexOf("application") != -1)
													&& (mpart.getHeader("Content-ID") != null))) {
										String CID = mpart.getHeader("Content-ID")[0].replace("<", "").replace(">","");
										if (value.contains(CID)) {
											BodyPart mBodyPart = new MimeBodyPart();
											DataHandler dataSource = mpart.getDataHandler();
											mBodyPart.setDataHandler(dataSource);
											if (mpart.getFileName() != null)
												mBodyPart.setFileName(MimeUtility.encodeText(mpart.getFileName()));
											mBodyPart.setHeader("Content-ID",mpart.getHeader("Content-ID")[0]);
											mBodyPart.setDisposition(null);

											multipart.addBodyPart(mBodyPart);
										}
									}
								}
							}
						}
                        // Voice is attached only when a path exists and it lasted more than zero
                        // seconds; video, photos and files follow, each turned into one part by
                        // createBp.
                        if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0)
                            multipart.addBodyPart(sendEnity.createBp(audioFilePath));

                        if (!TextUtils.isEmpty(videoPath))
                            multipart.addBodyPart(sendEnity.createBp(videoPath));

                        if (pics.size() > 0) {
                            for (String path : pics) {
                                multipart.addBodyPart(sendEnity.createBp(path));
                            }
                        }

                        if (filePaths.size() > 0) {
                            for (String path : filePaths) {
                                multipart.addBodyPart(sendEnity.createBp(path));
                            }
                        }
                       
                        message.setContent(multipart);

                        // The DRAFT flag is set before saveChanges so the updated headers are part
                        // of what is saved.
                        if (isDrafts)
                            message.setFlag(Flags.Flag.DRAFT, true);
                        message.saveChanges();

                        if (!isDrafts) {

                            // The transport connects with the account credentials and delivers to
                            // all To, Cc and Bcc addresses at once.
                            Transport transport = sendSession.getTransport("smtp");
                            transport.connect(sendEnity.getHOST(), USERNAME, PASSWORD);
                            transport.sendMessage(message, message.getAllRecipients());
                            transport.close();
                        } else {
                            // A draft reuses the IMAP store opened for the inline image copy, or
                            // connects one now. close(true) on the drafts folder expunges deleted
                            // messages as it closes.
                            if (alterFolder == null && alterStore == null) {
                                alterStore = (IMAPStore) imapSession.getStore("imap");
                                alterStore.connect(imapEnity.getHOST(), USERNAME, PASSWORD);
                            }
                            alterFolder = (IMAPFolder) alterStore.getFolder(imapEnity.getMailFolderName("草稿箱"));
                            alterFolder.open(Folder.READ_WRITE);
                            MimeMessage[] draftMessages = {
                                    message
                            };
                            alterFolder.appendMessages(draftMessages);
                            if (alterFolder != null && alterFolder.isOpen()) {
                                alterFolder.close(true);
                            }
                            if (alterStore != null && alterStore.isConnected())
                                alterStore.close();
                        }
                        // Success returns RESULT_OK to the caller and finishes the screen; the
                        // toast text depends on send versus draft.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
                                String mes = "邮件发送成功";
                                if (isDrafts)
                                    mes = "邮件保存成功";
                                Toast.makeText(MailSendActivity.this, mes, Toast.LENGTH_SHORT).show();
                                MailSendActivity.this.setResult(RESULT_OK);
                                goBack();
                            }
                        });
                    } catch (MessagingException e1) {
                        e1.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
                                Toast.makeText(MailSendActivity.this, isDrafts ? "邮件保存失败" : "邮件发送失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.getMessage();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, MailSendActivity.this);
                                Toast.makeText(MailSendActivity.this, isDrafts ? "邮件保存失败" : "邮件发送失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } finally {

                        // Closes without expunge whatever folder and store are still open,
                        // covering the failure paths; after a successful draft save they are
                        // already closed and these checks skip them.
                        if (alterFolder != null && alterFolder.isOpen()) {
                            try {
                                alterFolder.close(false);
                            } catch (MessagingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (alterStore != null && alterStore.isConnected())
                            try {
                                alterStore.close();
                            } catch (MessagingException e) {
                                e.printStackTrace();
                            }
                    }
                }
            }).start();

        }
    }

    private boolean onVertify(String type, String value) {
        if (!TextUtils.isEmpty(value)) {
            errAddr = "";
            String[] res = value.split(" ");
            for (String s : res) {
                if (!Utility.isCheck("email", s)) {
                    errAddr += s + ", ";
                }
            }
            if (!TextUtils.isEmpty(errAddr)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String notice = "以下收件人地址中存在格式错误：\n";
                        if (type.equals("CC"))
                            notice = "以下抄送地址中存在格式错误：\n";
                        else if (type.equals("BCC"))
                            notice = "以下密送地址中存在格式错误：\n";

                        ApplicationHelper.Alert(MailSendActivity.this, notice + errAddr);

                    }
                });
                return false;
            }

        }
        return true;
    }

    /**
     * 创建更多菜单选项
     */
    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) this.findViewById(R.id.btn_more);// 右上角更多
        btnMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if (dataList.size() == 0) {

        } else if (dataList.size() == 1) {// 仅有一个菜单

            // In service mode send is the only item, so the send action sits directly on the
            // title-bar button.
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                String name = menu.get("text").toString().replaceAll(" ", "");
                btnMore.setText(name);
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);

        } else {// 两个以上 的菜单，显示成pop window

            // 创建菜单
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);

            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);

            SimpleAdapter adp = new SimpleAdapter(this, dataList, R.layout.listview_moremenu, new String[]{
                    "img", "text"
            }, new int[]{
                    R.id.img_mormenu, R.id.txt_mormenu
            });
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 调用对应功能
                    View.OnClickListener onClickListener = (View.OnClickListener) dataList.get(position).get("onClick");
                    // The item's listener receives the list row view, not the button.
                    onClickListener.onClick(view);

                    if (MailSendActivity.this != null && !MailSendActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });

            // popMoreMenu exists only in the several-items case; it is focusable and
            // outside-touchable with a background drawable, which older Android versions need for
            // an outside touch to dismiss a PopupWindow.
            popMoreMenu = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    private void onAttachPopwindow() {

        // Built once in onCreate; onAddClick shows it and each media action calls popDissmiss.
        attchView = LayoutInflater.from(this).inflate(R.layout.popwindow_attachmenu, null);
        popAttch = new PopupWindow(attchView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popAttch.setOutsideTouchable(true);
        popAttch.setFocusable(true);
        ColorDrawable cd = new ColorDrawable();
        popAttch.setBackgroundDrawable(cd);
        popAttch.setAnimationStyle(R.style.mystyle);
        // Any dismissal, including an outside touch, resets the add button to its closed state.
        popAttch.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                isMulti = false;
                iv_add.setImageResource(R.drawable.img_mail_add);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled pickers change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
                // A new code is generated for each recording; a valid one (path present, more than
                // zero seconds) gets its bubble view and a mailFiles entry under that code.
                audioFilePath = data.getExtras().getString("path");
                audioSeconds = data.getIntExtra("second", 0);
                audioFileCode = Utility.GetGUID();
                if (TextUtils.isEmpty(audioFilePath) || audioSeconds <= 0)
                    Toast.makeText(this, "录音失败,请重新进行录音!", Toast.LENGTH_SHORT).show();
                else {
                    setVoiceView();
                    ll_voice.setVisibility(View.VISIBLE);
                    mailFiles.add(new MailFileElement(audioFilePath, audioFileCode, false));
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.VideoRecord.value()) {
                // A video needs a path, a length above zero and an existing file; it is then
                // registered under a new code and shown with its length and a thumbnail.
                String path = data.getExtras().getString("path");
                int second = data.getExtras().getInt("second", 0);
                if (TextUtils.isEmpty(path) || second <= 0) {
                    Toast.makeText(this, "视频录制失败,请重新录制!", Toast.LENGTH_SHORT).show();
                } else if (!new File(path).exists())
                    Toast.makeText(this, "视频录制失败,请重新录制!", Toast.LENGTH_SHORT).show();
                else {
                    videoCode = Utility.GetGUID();
                    videoPath = path;
                    mailFiles.add(new MailFileElement(videoPath, videoCode, false));
                    ll_video.setVisibility(View.VISIBLE);
                    video_second.setText(second + "″");
                    Bitmap bitmap = BitmapHelper2.getInstance().createVideoThumbnail(videoPath);
                    iv_play.setImageBitmap(bitmap);
                }

            } else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                // 确认选择的文件
                if (data != null) {
                    // Missing or zero-length files are skipped with a toast, and paths already
                    // present are skipped. Each new file gets a GUID-tagged row whose delete
                    // removes the row, the path and its mailFiles entry, and hides the area once
                    // filePaths is empty.
                    List<String> paths = (List<String>) data.getSerializableExtra("data");

                    ll_attach.setVisibility(View.VISIBLE);
                    for (final String path : paths) {
                        File file = new File(path);
                        if (!file.exists() || file.length() == 0) {
                            Toast.makeText(this, "文件[" + file.getName() + "] 内容为空,无法上传!", Toast.LENGTH_SHORT).show();
                            continue;
                        }
                        // 做附件重复校验
                        int index = filePaths.indexOf(path);
                        if (index == -1) {
                            final String fileCode = Utility.GetGUID();
                            View view = getLayoutInflater().inflate(R.layout.renxin_send_attach, null);
                            view.setTag(fileCode);
                            TextView tv_path = (TextView) view.findViewById(R.id.tv_path);
                            ImageView iv_del = (ImageView) view.findViewById(R.id.iv_del);
                            ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
                            iv_img.setImageResource(Utility.showFileIcon(file.getName()));
                            tv_path.setText(file.getName());
                            iv_del.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (filePaths.size() > 0) {
                                                ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
                                                filePaths.remove(path);
                                                onDelFile(fileCode);
                                            }
                                            if (filePaths.size() == 0)
                                                ll_attach.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            });
                            ll_attach.addView(view);
                            filePaths.add(path);
                            mailFiles.add(new MailFileElement(path, fileCode, false));
                        }
                    }
                    
                    // Net-disk picks switch to the server path, rebuild the menu, and add only
                    // files whose last_code is not yet in netdiskLists.
                    if (data.hasExtra("netdisk")) {
                    	isServiceSend = true;
                    	onSelect();
                    	List<NetDiskInfo> netdisks = (List<NetDiskInfo>) data.getSerializableExtra("netdisk");
                    	for(NetDiskInfo netdiskInfo:netdisks) {
                    		boolean isHave = false;
                    		for(Info info1:netdiskLists){
                    			if(info1.getCode().equals(netdiskInfo.getLast_code())){
                    				isHave = true;
                    				break;
                    			}
                    		}
                    		if(!isHave){
                    			onUpdateDiskUi(null,netdiskInfo);
                    		}
                    	}
                        
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                if (data.getExtras() != null) {
                    // Each photo's original path is appended to pics and gets its own GUID entry
                    // in mailFiles.
                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if (photos == null || photos.isEmpty())
                        return;
                    for (PhotoModel photo : photos) {
                        pics.add(photo.getOriginalPath());
                        mailFiles.add(new MailFileElement(photo.getOriginalPath(), Utility.GetGUID(), false));
                    }
                    if (pics.size() > 0) {
                        ll_pic.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (requestCode == 1001) {
                if (data != null && data.getExtras() != null) {
                    // The viewer returns the photos that were kept. removeAll leaves only the
                    // dropped paths in pics, their mailFiles entries are removed, and then pics is
                    // replaced by the kept list. E.g. [a,b,c] with kept [a,c] drops b. An empty or
                    // null result drops all photos.
                    ArrayList<String> images = (ArrayList<String>) data.getExtras().getSerializable("pics");
                    if (images != null && !images.isEmpty()) {
                        pics.removeAll(images);
                        for (String p : pics) {
                            for (MailFileElement ele : mailFiles) {
                                if (p.equals(ele.getPath())) {
                                    mailFiles.remove(ele);
                                    break;
                                }
                            }
                        }
                        pics.clear();
                        pics.addAll(images);
                        setPicVisible();
                    } else {
                        for (String p : pics) {
                            for (MailFileElement ele : mailFiles) {
                                if (p.equals(ele.getPath())) {
                                    mailFiles.remove(ele);
                                    break;
                                }
                            }
                        }
                        pics.clear();
                        setPicVisible();
                    }
                }
            } else if (requestCode == 1002) {
                if (data != null && data.getExtras() != null) {
                    // "in" holds user ids that are resolved to emails through the server; "out" is
                    // already a JSON list with emails and goes straight to onResult.
                    String type = data.getStringExtra("type");
                    String in = data.getStringExtra("in");
                    String out = data.getStringExtra("out");
                    try {
                        if (!TextUtils.isEmpty(in)) {
                            getUserEmail(type, in);

                        }
                        if (!TextUtils.isEmpty(out)){
                            onResult(type, out);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

    }

    /**
     * Listens for the upload finish and fail broadcasts that drive the service send; onDestroy
     * unregisters it.
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        registerReceiver(receiver, filter);
    }

    private void onResult(String type, String value) throws Exception {
        final StringBuffer buffer = new StringBuffer();
        final Gson gson = Utility.CreateGson();
        ArrayList<HashMap<String, Object>> lists = gson.fromJson(value, new TypeToken<ArrayList<HashMap<String, Object>>>() {
        }.getType());
        if (type.equals("TO")) {
            buffer.append(et_receiver.getText().toString().trim());
            for (HashMap<String, Object> user : lists) {
                if (user.get("email") != null) {
                    String email = user.get("email").toString();
                    if (!buffer.toString().contains(email)) {
                        if (!buffer.toString().equals("")) {
                            buffer.append(" ").append(email);
                            et_receiver.appendContent(email);
                        } else {
                            buffer.append(email);
                            et_receiver.appendContent(email);
                        }
                    }
                }
            }
            et_receiver.setError(null);
        } else if (type.equals("CC")) {
            buffer.append(et_cc.getText().toString().trim());
            for (HashMap<String, Object> user : lists) {
                if (user.get("email") != null) {
                    String email = user.get("email").toString();
                    if (!buffer.toString().contains(email)) {
                        if (!buffer.toString().equals("")) {
                            buffer.append(" ").append(email);
                            et_cc.appendContent(email);
                        } else {
                            buffer.append(email);
                            et_cc.appendContent(email);
                        }
                    }
                }
            }
            et_cc.setError(null);
        } else if (type.equals("BCC")) {
            buffer.append(et_bcc.getText().toString().trim());
            for (HashMap<String, Object> user : lists) {
                if (user.get("email") != null) {
                    String email = user.get("email").toString();
                    if (!buffer.toString().contains(email)) {
                        if (!buffer.toString().equals("")) {
                            buffer.append(" ").append(email);
                            et_bcc.appendContent(email);
                        } else {
                            buffer.append(email);
                            et_bcc.appendContent(email);
                        }
                    }
                }
            }
            et_bcc.setError(null);
        }
    }

    /**
     * Hides the photo area when the list is empty and refreshes the grid either way.
     */
    private void setPicVisible() {
        if (pics.size() > 0) {
            ll_pic.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            ll_pic.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    public void setVoiceView() {
        // The bubble's right padding grows with the length, dip(seconds × 10) − dip(5), capped at
        // dip(150). E.g. 4 s gives dip(40) − dip(5), while 20 s would give dip(200) − dip(5) and
        // is capped.
        int padding = DensityHelper.dip2px(this, audioSeconds * 10) - DensityHelper.dip2px(this, 5);
        if (padding > DensityHelper.dip2px(this, 150))
            padding = DensityHelper.dip2px(this, 150);
        iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), padding, iv_voice.getPaddingBottom());
        tv_second.setText(audioSeconds + "″");
        iv_voice.setVisibility(View.VISIBLE);
        // Deleting drops the mailFiles entry by code before the fields are cleared, and zero
        // seconds also keeps onSend from attaching the voice.
        voice_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDelFile(audioFileCode);
                audioFilePath = null;
                audioFileCode = null;
                audioSeconds = 0;
                ll_voice.setVisibility(View.GONE);
            }
        });
        iv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap stops playback when it is playing; otherwise it starts playback in mode 1
                // when the user's chatVoiceCall setting parses as true, else mode 0, with the
                // frame animation started in a post to the view.
                if (!TextUtils.isEmpty(audioFilePath)) {
                    if (playing) {
                        MediaHelper.StopVoicePlay(MailSendActivity.this);
                        iv_voice.setImageResource(R.drawable.voice_play_left_3);
                        playing = false;
                    } else {
                        try {
                            int mode = 0;
                            String bool = app.getCurrentUser(false).settings.get("chatVoiceCall").getValue();
                            if (Boolean.parseBoolean(bool))
                                mode = 1;

                            iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                            final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                            iv_voice.post(new Runnable() {
                                @Override
                                public void run() {
                                    anim.start();
                                }
                            });
                            MediaHelper.PlayVoiceFile(audioFilePath, mode, MailSendActivity.this, voicePlayListener);
                            playing = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the player only when the path names an existing file; otherwise it shows an alert.
     */
    private void playVideo(String path) {
        File file = null;
        if (!TextUtils.isEmpty(path)) {
            file = new File(path);
        }
        if (file != null && file.exists()) {
            Intent intent = new Intent(MailSendActivity.this, VideoPlayActivity.class);
            intent.putExtra("video_path", path);
            startActivity(intent);
            this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            ApplicationHelper.Alert(this, "播放失败,视频文件不存在");
        }
    }

    /**
     * Resolves the picked user ids to emails with "sys/user/getEmail" on a worker thread. On code
     * 0 it converts the data rows to JSON on the main thread and passes them to onResult only when
     * at least one row came back.
     */
    private void getUserEmail(final String type, final String ids) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("ids", ids);
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/getEmail", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Object[] users = (Object[]) resMap.get("data");
                                Gson gson = Utility.CreateGson();
                                String rowsStr = gson.toJson(users);
                                ArrayList<HashMap<String, Object>> lists = gson.fromJson(rowsStr, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                }.getType());
                                if (lists != null && lists.size() > 0) {
                                    try {
                                        onResult(type, rowsStr);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the BCC field's own resources, and unregisters the upload receiver inside a try so
        // a failed unregister is only logged.
        et_bcc.onDestroy();
        try{
    		if(receiver != null){
    			unregisterReceiver(receiver);
    		}
        }catch(Exception ex){
        	Utility.DebugError(ex);
        }
    }

    /**
     * Drives the service send: each finish or fail broadcast adds one to uploadCount, and toSend
     * runs once the count equals mailFiles.size().
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
    		try{
	            String action = intent.getAction();
	            final String filecode = intent.getStringExtra("args");
	            // Finish marks the entry whose code equals the "args" extra as uploaded; toSend is
	            // checked only when a matching entry is found, and the break stops the loop there.
	            if (action.equals("com.taskmsg.attachmentUploadFinish")) {
	            	uploadCount += 1;
	            	for(MailFileElement ele:mailFiles){
	            		if(ele.getCode().equals(filecode)){
	            			ele.setHaveUpload(true);
	            			if(uploadCount==mailFiles.size())
	            				toSend();
	            			break;
	            		}
	            	}
	                return;
	            }        
	            // A failure still counts, so sending goes ahead; that file's Info stays in the
	            // attachments list built earlier.
	            if (action.equals("com.taskmsg.attachmentUploadFail")) {
	            	uploadCount += 1;
	            	if(uploadCount==mailFiles.size())
	            		toSend();
	            }
           }catch(Exception ex){
        	   Utility.DebugError(ex);
           	}
		}
    }
}
