/*
 * Shows one task fetched from the server and lets the user act on it: play its voice note, confirm
 * it or send feedback, upload attachments, and open the receiver, attachment, chat and feedback
 * screens. onCreate binds views and starts loadData, which fetches the detail on a worker thread
 * and posts the results to the main thread through handler. Those results fill the views, store
 * taskName, groupId and the audio fields, and build the toolbar menu via createMoreMenu.
 * onActivityResult starts attachment uploads, and the Receiver registered in onCreate and removed
 * in onDestroy drives the upload dialog and the attachment count.
 */
package com.priberel.taskmsg.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Views are bound once in onCreate, while the task fields, the visible rows and the toolbar menu
 * are rebuilt by every loadData call, including the one made from onRestart.
 */
public class TaskDetailActivity extends BaseActivity {

    TextView tv_title;
    TextView tv_status;
    TextView tv_receivers;
    TextView tv_sendTime;
    TextView tv_requireFinishTime;
    TextView tv_realFinishTime;
    TextView tv_remindTime;
    TextView tv_confirmTime;
    TextView tv_sender;
    TextView tv_content;

    LinearLayout ll_remindTime;
    LinearLayout ll_receivers;
    LinearLayout ll_requireFinishTime;
    LinearLayout ll_realFinishTime;
    LinearLayout ll_confirmTime;
    LinearLayout ll_sender;

    TextView tv_attach;
    TextView tv_chat;
    TextView tv_discuss;

    List<Map<String, Object>> moreMenuList;
    PopupWindow popMoreMenu;

    /**
     * Built in onCreate on the main thread, so runnables posted to it from worker threads and from
     * the broadcast receiver run on the UI thread where views may be touched.
     */
    Handler handler;

    /**
     * Read from the launching intent and sent with every server request; parsed with
     * Integer.parseInt for voice downloads and uploads, so it must be numeric there.
     */
    String taskId;
    String taskName;
    String groupId;
    /**
     * Stays 0 unless the intent carries the extra; loadData adds it to the request only when it
     * equals 1.
     */
    private int canLookAll;


    private VoicePlayListener voicePlayListener;
    private ImageView iv_voice;
    RelativeLayout rl_voice;
    private TextView tv_second;
    /**
     * Set by loadData only when the response carries both voice_code and voice_second; the path is
     * the user cache dir plus "voice/" plus the code plus ".amr".
     */
    private String audioFileCode, audioFilePath;
    /**
     * Zero hides the voice row in showVoice, as does a null path.
     */
    private int audioSeconds;
    /**
     * Headset flags written by changeAudioModel and read when playback starts to choose the play
     * mode.
     */
    private boolean isInsertEar;
    private boolean isBloothEar;
    /**
     * True between a play start and either its onFinish callback or stopAudio; decides whether a
     * tap on the voice icon stops or starts playback.
     */
    private boolean playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);

        handler = new Handler();

        Intent intent = this.getIntent();
        taskId = intent.getStringExtra("taskId");

        // Without the extra the field keeps its default 0 rather than taking getIntExtra's
        // fallback.
        if (intent.hasExtra("canLookAll")) {
            canLookAll = intent.getIntExtra("canLookAll", 0);
        }

        TextView tv_top_title = (TextView) findViewById(R.id.txt_title);
        tv_top_title.setText("查看任务");

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_receivers = (TextView) findViewById(R.id.tv_receivers);
        tv_sender = (TextView) findViewById(R.id.tv_sender);
        tv_sendTime = (TextView) findViewById(R.id.tv_sendTime);
        tv_requireFinishTime = (TextView) findViewById(R.id.tv_requireFinishTime);
        tv_realFinishTime = (TextView) findViewById(R.id.tv_realFinishTime);
        tv_remindTime = (TextView) findViewById(R.id.tv_remindTime);
        tv_confirmTime = (TextView) findViewById(R.id.tv_confirmTime);
        tv_attach = (TextView) findViewById(R.id.tv_attach);
        tv_chat = (TextView) findViewById(R.id.tv_chat);
        tv_discuss = (TextView) findViewById(R.id.tv_discuss);
        tv_content = (TextView) findViewById(R.id.tv_content);

        ll_remindTime = (LinearLayout) findViewById(R.id.ll_remindTime);
        ll_receivers = (LinearLayout) findViewById(R.id.ll_receivers);
        ll_requireFinishTime = (LinearLayout) findViewById(R.id.ll_requireFinishTime);
        ll_realFinishTime = (LinearLayout) findViewById(R.id.ll_realFinishTime);
        ll_confirmTime = (LinearLayout) findViewById(R.id.ll_confirmTime);
        ll_sender = (LinearLayout) findViewById(R.id.ll_sender);

        LinearLayout ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
        // A null flag counts as enabled; the chat row is hidden if either the message center or
        // chat flag is exactly 1.
        Local_user cur_user = app.getCurrentUser(false);
        Integer disable_chat = cur_user.getDisable_chat();
        Integer disable_msg_center = cur_user.getDisable_msg_center();
        if ((disable_msg_center != null && disable_msg_center == 1) || (disable_chat != null && disable_chat == 1)) {
            ll_chat.setVisibility(View.GONE);
        }

        rl_voice = (RelativeLayout)findViewById(R.id.rl_voice);
        tv_second = (TextView)findViewById(R.id.tv_second);
        iv_voice = (ImageView)findViewById(R.id.iv_voice);

        // Resets the icon to its idle frame and clears playing when a file finishes; its non-null
        // value also gates changeAudioModel and the stop in onDestroy.
        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String path) {
                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                playing = false;
            }
        };

        // The receiver is registered after the request thread is started; upload broadcasts only
        // matter once onActivityResult has shown uploadDialog.
        loadData();
        initReceiver();
    }

    /**
     * Hides and disarms the voice row when there is no audio, otherwise widens the icon in
     * proportion to the clip length and arms a tap handler that downloads, starts or stops
     * playback.
     */
    private void showVoice() {
        if (audioFilePath == null || audioSeconds == 0) {
            // Right padding is reset to 0 so a width from an earlier load does not linger after
            // reloading a task without audio.
            iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), 0, iv_voice.getPaddingBottom());
            rl_voice.setVisibility(View.GONE);
            tv_second.setText("");
            iv_voice.setOnClickListener(null);
            return;
        }

        // Right padding grows 10 dp per second minus 5 dp: a 4 second clip gets the pixel size of
        // about 35 dp, and from 16 seconds on (160 - 5 = 155 dp) it is capped at 150 dp.
        int left = DensityHelper.dip2px(this, audioSeconds * 10) - DensityHelper.dip2px(this, 5);
        if (left > DensityHelper.dip2px(this, 150))
            left = DensityHelper.dip2px(this, 150);
        iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), left, iv_voice.getPaddingBottom());

        tv_second.setText(audioSeconds + "″");

        rl_voice.setVisibility(View.VISIBLE);
        iv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(audioFilePath);
                // A missing file is only requested here; the tap does not play, so the user taps
                // again once the download has written the file.
                if (!file.exists()) {
                    IMHelper.downloadAttach(app, 0, audioFileCode, audioFilePath, "task.voice", Integer.parseInt(taskId));
                    return;
                }

                if (playing) {
                    MediaHelper.StopVoicePlay(TaskDetailActivity.this);
                    iv_voice.setImageResource(R.drawable.voice_play_left_3);
                    playing = false;
                }else {
                    try{
                        // Mode 2 when a Bluetooth headset is flagged, otherwise 1 when a wired
                        // headset is flagged or the user's chatVoiceCall setting parses as true,
                        // else 0; a Bluetooth flag wins over both.
                        int mode = 0;
                        if (isBloothEar) {
                            mode = 2;
                        }else if (isInsertEar || Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())){
                            mode = 1;
                        }

                        // The animated drawable must be set before getDrawable is cast to
                        // AnimationDrawable; starting it in a posted runnable lets the view attach
                        // the drawable first.
                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        iv_voice.post(new Runnable() {
                            @Override
                            public void run() {
                                anim.start();
                            }
                        });
                        // Any exception from starting playback is printed and playing stays false,
                        // though the icon keeps the animation set above.
                        MediaHelper.PlayVoiceFile(audioFilePath, mode, TaskDetailActivity.this, voicePlayListener);
                        playing = true;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows a loading dialog, requests task/getDetail off the main thread, and posts one runnable
     * that fills every view and builds the menu; a finally block always posts the dialog
     * dismissal.
     */
    private void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    // The args map comes from ServerHelper; taskId and, only when it is 1,
                    // canLookAll are added to it.
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("taskId", taskId);
                    if (canLookAll == 1) {
                        reqMap.put("canLookAll", canLookAll);
                    }
                    HashMap<String, Object> resMap = ServerHelper.RequestService("task", "getDetail", reqMap, app);
                    // Code "0" means success; any other code shows the server's message in an
                    // alert, and that path leaves error null so no extra toast appears.
                    if (resMap.get("code").toString().equals("0")) {
                        final HashMap<String, Object> sendInfo = (HashMap<String, Object>) resMap.get("sendInfo");
                        // All field reads from sendInfo happen inside this posted runnable, so a
                        // missing required key such as name throws on the UI thread and not in the
                        // surrounding try.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
                                // The upload entry is added first on every load, so the menu
                                // always holds at least one item and the toolbar button is always
                                // shown.
                                Map<String, Object> mapAttach = new HashMap<String, Object>();
                                mapAttach.put("text", "上传附件");
                                mapAttach.put("onClick", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        MediaHelper.SelectorAttachs(TaskDetailActivity.this, false, false);
                                    }
                                });
                                menuList.add(mapAttach);

                                taskName = sendInfo.get("name").toString();
                                tv_title.setText(taskName);
                                tv_sendTime.setText(sendInfo.get("send_time").toString());

                                if (sendInfo.containsKey("content") && sendInfo.get("content") != null) {
                                    tv_content.setText(sendInfo.get("content").toString());
                                }

                                // Both voice keys must be present and non-null; otherwise the
                                // audio fields keep their previous values.
                                if (sendInfo.containsKey("voice_code") && sendInfo.get("voice_code") != null &&
                                        sendInfo.containsKey("voice_second") && sendInfo.get("voice_second") != null){
                                    audioFileCode = sendInfo.get("voice_code").toString();
                                    audioSeconds = Integer.parseInt(sendInfo.get("voice_second").toString());

                                    Local_user local_user = app.getCurrentUser(false);
                                    audioFilePath = local_user.getCacheDir() + "voice/" + audioFileCode + ".amr";

                                    File file = new File(audioFilePath);
                                    // The download starts as soon as details arrive so the file is
                                    // likely present by the first tap.
                                    if (!file.exists()) {
                                        IMHelper.downloadAttach(app, 0, audioFileCode, audioFilePath, "task.voice", Integer.parseInt(taskId));
                                    }

                                    // Posting again defers showVoice until this runnable has
                                    // finished filling the other views.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showVoice();
                                        }
                                    });
                                }

                                // Only 0, 1 and 2 have labels; any other status leaves the status
                                // text as it was.
                                int statusId = Integer.parseInt(sendInfo.get("status").toString());
                                switch (statusId) {
                                    case 0:
                                        tv_status.setText("未确认");
                                        break;
                                    case 1:
                                        tv_status.setText("已完成");
                                        break;
                                    case 2:
                                        tv_status.setText("已取消");
                                }

                                // Only unconfirmed tasks get a second item: the sender gets the
                                // confirm entry, anyone else the feedback entry, so a status-0
                                // task shows a two-item popup and any other status shows a single
                                // upload button.
                                if (statusId == 0) {
                                    // Sender and current user ids are compared as strings.
                                    if (sendInfo.get("sender_id").toString().equals(app.getCurrentUser(false).getUser_id().toString())) {
                                        Map<String, Object> mapConfirm = new HashMap<String, Object>();
                                        mapConfirm.put("text", "确　　认");
                                        mapConfirm.put("onClick", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                CommonUtils.launchActivity(TaskDetailActivity.this, ConfirmTaskActivity.class, "taskId", taskId);
                                            }
                                        });
                                        menuList.add(mapConfirm);
                                    } else {
                                        Map<String, Object> mapFeedBack = new HashMap<String, Object>();
                                        mapFeedBack.put("text", "反　　馈");
                                        mapFeedBack.put("onClick", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(TaskDetailActivity.this);
                                                final EditText et_content = new EditText(TaskDetailActivity.this);
                                                et_content.setBackgroundResource(R.drawable.edit_white_border);
                                                et_content.setHint("请输入反馈内容");
                                                et_content.setLines(3);
                                                et_content.setGravity(Gravity.TOP);
                                                LinearLayout layout = new LinearLayout(TaskDetailActivity.this);
                                                layout.setOrientation(LinearLayout.VERTICAL);
                                                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                                                layout.setPadding(10, 10, 10, 10);
                                                layout.addView(et_content);

                                                dialog.setView(layout);
                                                dialog.setTitle("请输入反馈内容");
                                                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Empty feedback is dropped silently;
                                                        // whitespace-only text is still sent.
                                                        if (!et_content.getText().toString().equals("")) {
                                                            sendDiscuss(et_content.getText().toString());
                                                        }
                                                    }
                                                });

                                                dialog.setNegativeButton("取消", null);
                                                dialog.show();
                                            }
                                        });

                                        menuList.add(mapFeedBack);
                                    }
                                }

                                // The sender id stored as the tag is read back by
                                // onLineReceiversClick, and the receivers' ids are kept the same
                                // way.
                                tv_sender.setText(sendInfo.get("sender_name").toString());
                                tv_sender.setTag(sendInfo.get("sender_id").toString());
                                tv_receivers.setText(sendInfo.get("receivers_name").toString());
                                tv_receivers.setTag(sendInfo.get("receivers_id").toString());

                                // Each optional time row is only ever made visible here; a later
                                // reload without the value does not hide it again.
                                if (sendInfo.containsKey("remind_time") && sendInfo.get("remind_time") != null) {
                                    tv_remindTime.setText(sendInfo.get("remind_time").toString());
                                    ll_remindTime.setVisibility(View.VISIBLE);
                                }

                                if (sendInfo.containsKey("require_finish_time") && sendInfo.get("require_finish_time") != null) {
                                    tv_requireFinishTime.setText(sendInfo.get("require_finish_time").toString());
                                    ll_requireFinishTime.setVisibility(View.VISIBLE);
                                }

                                if (sendInfo.containsKey("real_finish_time") && sendInfo.get("real_finish_time") != null) {
                                    tv_realFinishTime.setText(sendInfo.get("real_finish_time").toString());
                                    ll_realFinishTime.setVisibility(View.VISIBLE);
                                }

                                if (sendInfo.containsKey("confirm_time") && sendInfo.get("confirm_time") != null) {
                                    tv_confirmTime.setText(sendInfo.get("confirm_time").toString());
                                    ll_confirmTime.setVisibility(View.VISIBLE);
                                }

                                // Counts are shown as text; the upload receiver later parses
                                // tv_attach back to an integer to add one.
                                tv_attach.setText(sendInfo.get("attach_count").toString());
                                tv_chat.setText(sendInfo.get("chat_msg_count").toString());
                                tv_discuss.setText(sendInfo.get("discuss_count").toString());

                                // groupId stays null without this key, which makes onLineChatClick
                                // do nothing.
                                if (sendInfo.containsKey("group_id") && sendInfo.get("group_id") != null) {
                                    groupId = sendInfo.get("group_id").toString();
                                }

                                // The menu is rebuilt from scratch on each load, replacing the
                                // button listener and any earlier popup.
                                createMoreMenu(menuList);
                            }
                        });
                    } else {
                        final String message = resMap.get("message").toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(TaskDetailActivity.this, message);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Exceptions on the worker thread are logged and turned into the generic
                    // load-failed toast shown from the finally block.
                    Utility.DebugError(e);
                    error = "加载数据失败";
                } finally {
                    // The finally block runs on every path, so the loading dialog is dismissed
                    // after success, server error or exception.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, TaskDetailActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(TaskDetailActivity.this, "加载数据失败");
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Posts feedback text for this task through task/discuss on a worker thread, then shows a
     * success toast or an alert with the server's message, falling back to a generic text when
     * that message is absent or empty.
     */
    public void sendDiscuss(final String content) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(TaskDetailActivity.this, "正在保存，请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                reqMap.put("taskId", taskId);
                reqMap.put("content", content);
                try {
                    HashMap<String, Object> resMap = ServerHelper.RequestService("task", "discuss", reqMap, app);
                    if (!resMap.get("code").toString().equals("0")) {
                        String message = "保存失败";
                        // A non-empty server message replaces the default failure text.
                        if (resMap.containsKey("message") && !resMap.get("message").toString().equals("")) {
                            message = resMap.get("message").toString();
                        }
                        final String finalMessage = message;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, TaskDetailActivity.this);
                                ApplicationHelper.Alert(TaskDetailActivity.this, finalMessage);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, TaskDetailActivity.this);
                                ApplicationHelper.toastShort(TaskDetailActivity.this, "提交成功");
                            }
                        });
                    }
                } catch (final Exception e) {
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, TaskDetailActivity.this);
                            // The alert includes the exception's own message after a fixed prefix.
                            ApplicationHelper.Alert(TaskDetailActivity.this, "保存时出错：" + e.getMessage());
                        }
                    });
                } finally {
                    // Posts one more dismissal after whichever branch ran, so the dialog is
                    // dismissed even if a branch throws before posting.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, TaskDetailActivity.this);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Coming back from a screen this activity launched reloads the detail, so status, counts and
     * the menu reflect changes made there.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadData();
    }

    private void goBack() {
        TaskDetailActivity.this.finish();
    }

    /**
     * The more button opens popMoreMenu only when createMoreMenu built it, which happens for two
     * or more menu items; with one item the button runs that item's listener directly.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    //接收人
    public void onLineReceiversClick(View v) {
        // The sender id comes from the tag set by loadData, so this expects the details to have
        // loaded.
        if (!TextUtils.isEmpty(taskId)) {
            Intent receiverIntent = new Intent(this, TaskReceiverListActivity.class);
            receiverIntent.putExtra("taskId", taskId);
            receiverIntent.putExtra("senderId", tv_sender.getTag().toString());
            startActivity(receiverIntent);
        }
    }

    //附件
    public void onLineAttachClick(View v) {
        if (!TextUtils.isEmpty(taskId)) {
            CommonUtils.launchActivity(this, TaskAttachmentListActivity.class, "taskId", taskId);
        }
    }

    //聊天
    public void onLineChatClick(View v) {
        if (!TextUtils.isEmpty(groupId)) {
            // The chat is opened on the task's group with a title made from a fixed prefix and
            // taskName.
            String title = "任务：" + this.taskName;
            ApplicationHelper.openChat(this, null, "app", groupId, title, "task", this.taskId);
        }
    }

    //反馈
    public void onLineDiscussClick(View v) {
        if (!TextUtils.isEmpty(taskId)) {
            CommonUtils.launchActivity(this, TaskDiscussListActivity.class, "taskId", taskId);
        }
    }

    /**
     * Code of the most recently started upload; the receiver ignores broadcasts whose code
     * differs, so only the last file of a multi-file pick updates the dialog.
     */
    private String fileCode;
    private ProgressDialog uploadDialog;

    /**
     * Handles files picked from the attachment selector: each is copied into its own cache folder
     * named by a fresh GUID and uploaded under that GUID as its file code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
            // A RESULT_OK with no intent is ignored.
            if (data == null) return;

            List<String> files = (List<String>) data.getSerializableExtra("data");
            for (String file : files) {
                fileCode = Utility.GetGUID();
                Local_user local_user = app.getCurrentUser(false);
                // Each file gets a separate folder, for example attach/<guid>/, so two picked
                // files with the same name do not overwrite each other in the cache.
                String copyPath = local_user.getCacheDir() + "attach/" + fileCode + "/";
                String fileName = FileHelper.getFileName(file);

                //将文件拷贝到cache中，然后开始上传文件
                if (!FileHelper.copyGeneralFile(file, copyPath, null)) {
                    ApplicationHelper.toastShort(this, "复制文件出错");
                    continue;
                }

                // A dialog still showing from an earlier file is dismissed before the new one
                // replaces it, so at most one upload dialog is visible.
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    uploadDialog.dismiss();
                }
                uploadDialog = new ProgressDialog(this);
                uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                uploadDialog.setTitle("正在上传附件");
                uploadDialog.setMessage(fileName);
                uploadDialog.setIcon(R.drawable.icon_attach);
                uploadDialog.setIndeterminate(false);
                uploadDialog.setCancelable(false);
                uploadDialog.show();

                // The uploaded path is the copy in the cache folder, built from the folder and the
                // original file name.
                IMHelper.uploadAttach(app, "task", copyPath + fileName, fileCode, Integer.parseInt(taskId), false);
            }
        }
    }

    /**
     * Sets the more button from the menu list: hidden for an empty list, a direct text or image
     * button for one item, and a dropdown popup of all items for two or more.
     */
    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        // Default listener routes through onToolButtonClick; the single-item branch replaces it
        // with the item's own listener.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });

        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        // The button starts invisible each time, so an empty list leaves it hidden.
        btnMore.setVisibility(View.INVISIBLE);

        if (dataList.size() == 0) {
            return;
        }
        if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Object objImg = menu.get("img");
            // Items built by loadData carry no img key, so imgId is null and the single upload
            // item appears as a text button.
            Integer imgId = (Integer) objImg;
            if (imgId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                // Bounds are set by hand because setCompoundDrawables, unlike the
                // WithIntrinsicBounds variant, does not size the drawable.
                Drawable drawableRight = getResources().getDrawable(imgId);
                drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, drawableRight, null);
            }

            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            // The list is kept in a field so the item click handler can map a position back to its
            // listener.
            this.moreMenuList = dataList;

            // SimpleAdapter binds each item's img and text entries to the row's image and text
            // views.
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,
                    new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, Object> menu = moreMenuList.get(position);
                    View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
                    // The item's own listener runs first, receiving the clicked row view, and the
                    // popup is closed afterwards.
                    onClickListener.onClick(view);

                    if (TaskDetailActivity.this != null && !TaskDetailActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });

            // The popup wraps its content; focusable and outside-touchable with a background
            // drawable let a touch outside close it.
            popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }
    }

    private TaskDetailActivity.Receiver receiver;

    /**
     * Listens for the four upload broadcasts; registered once in onCreate and unregistered in
     * onDestroy.
     */
    private void initReceiver() {
        receiver = new TaskDetailActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentUploadStart");
        filter.addAction("com.taskmsg.attachmentUploadProgress");
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        registerReceiver(receiver, filter);
    }

    /**
     * Updates the upload dialog from upload broadcasts, acting only while the dialog is showing
     * and only for broadcasts whose file code matches fileCode.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Progress args are "code,percent": for "X,42.7" the code X must equal fileCode, and
            // the percent is parsed as a double and cut to 42.
            if (action.equals("com.taskmsg.attachmentUploadProgress")) {
                if (uploadDialog == null || !uploadDialog.isShowing()) return;
                final String[] args = intent.getStringExtra("args").split(",");
                final String fc = args[0];
                if (fileCode != null && fc.equals(fileCode)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadDialog.setProgress(Double.valueOf(args[1]).intValue());
                        }
                    });
                }
            } else if (action.equals("com.taskmsg.attachmentUploadFinish")) {
                if (uploadDialog == null || !uploadDialog.isShowing()) return;
                // Finish and fail broadcasts carry just the file code as args.
                String fc = intent.getStringExtra("args");
                if (fileCode != null && fc.equals(fileCode)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (TaskDetailActivity.this != null && !TaskDetailActivity.this.isFinishing()) {
                                uploadDialog.dismiss();
                            }

                            try {
                                // On success the attachment count shown by loadData goes up by one
                                // locally; text that does not parse as an integer is logged and
                                // left unchanged.
                                tv_attach.setText("" + (Integer.parseInt(tv_attach.getText().toString()) + 1));
                            } catch (Exception ex) {
                                Utility.DebugError(ex);
                            }
                        }
                    });
                }
            } else if (action.equals("com.taskmsg.attachmentUploadFail")) {
                // A failed upload only closes the dialog; the count is left unchanged.
                if (uploadDialog == null || !uploadDialog.isShowing()) return;
                String fc = intent.getStringExtra("args");
                if (fileCode != null && fc.equals(fileCode)) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (TaskDetailActivity.this != null && !TaskDetailActivity.this.isFinishing()) {
                                uploadDialog.dismiss();
                            }
                        }
                    });
                }
            }

        }
    }

    //关闭播放
    private void stopAudio(){
        // Also resets the icon to its idle frame and clears playing, so the next tap starts
        // playback again.
        MediaHelper.StopVoicePlay(TaskDetailActivity.this);
        iv_voice.setImageResource(R.drawable.voice_play_left_3);
        playing = false;
    }

    @Override
    public void changeAudioModel(String type, boolean isConnected) {
        if (voicePlayListener != null) {
            if (type.equals("InsertEar")) {
                isInsertEar = isConnected;
            } else if (type.equals("BloothEar")) {
                isBloothEar = isConnected;
            }

            stopAudio();
        }
    }

    /**
     * Unregisters the receiver registered in onCreate and stops any voice playback the activity
     * started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (voicePlayListener != null) {
            stopAudio();
        }
    }
}
