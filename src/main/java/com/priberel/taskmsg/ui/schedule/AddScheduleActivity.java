package com.priberel.taskmsg.ui.schedule;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.photoselector.model.PhotoModel;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.common.DateTimePickDialogUtil;
import com.priberel.taskmsg.plugin.MeansGridView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import com.priberel.taskmsg.ui.renxin.RenXinPicAdapter;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/*
 * 新建/修改日程 (extra "update" = 日程ID; "alarm" = 从日程提醒打开)
 */
public class AddScheduleActivity extends BaseActivity {
    private static final int DEL_PHOTO = 1001;
    private static final String[] REMIND_NAMES = {"不提醒", "开始时", "提前5分钟", "提前15分钟", "提前30分钟", "提前1小时", "提前1天"};
    private static final String[] REMIND_TYPES = {"none", "minute", "minute", "minute", "minute", "hour", "day"};
    private static final int[] REMIND_VALUES = {0, 0, 5, 15, 30, 1, 1};

    private TextView tv_beginTime;
    private TextView tv_endTime;
    private Switch sw_allDay;
    private Switch sw_lookAuth;
    private EditText et_content;
    private TextView tv_remind;
    private ImageView iv_voice;
    private TextView tv_second;
    private Button btn_delete;
    private RenXinPicAdapter picAdapter;
    private Handler handler;
    private Receiver receiver;
    private VoicePlayListener voicePlayListener;

    private int scheduleId;//0 = 新建
    private int remindIndex = 0;
    private ArrayList<String> pics = new ArrayList<String>();//本地路径或服务器文件编码
    private ArrayList<String> imgFileCodes = new ArrayList<String>();//与pics对应的文件编码
    private HashSet<String> uploading = new HashSet<String>();//上传中的文件编码
    private String voicePath;
    private String voiceCode;
    private int voiceSeconds;
    private boolean playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_add);
        handler = new Handler();

        Object update = getIntent().getExtras() == null ? null : getIntent().getExtras().get("update");
        if (update != null && !TextUtils.isEmpty(update.toString()))
            scheduleId = (int) Double.parseDouble(update.toString());
        boolean alarm = getIntent().getBooleanExtra("alarm", false);

        ((Button) findViewById(R.id.btn_back)).setText("返回");
        ((Button) findViewById(R.id.btn_ok)).setText("保存");
        ((TextView) findViewById(R.id.txt_title)).setText(alarm ? "日程提醒" : scheduleId > 0 ? "修改日程" : "新建日程");
        tv_beginTime = (TextView) findViewById(R.id.tv_beginTime);
        tv_endTime = (TextView) findViewById(R.id.tv_endTime);
        sw_allDay = (Switch) findViewById(R.id.sw_allDay);
        sw_lookAuth = (Switch) findViewById(R.id.sw_lookAuth);
        et_content = (EditText) findViewById(R.id.et_content);
        tv_remind = (TextView) findViewById(R.id.tv_remind);
        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        tv_second = (TextView) findViewById(R.id.tv_second);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_delete.setVisibility(scheduleId > 0 ? View.VISIBLE : View.GONE);

        MeansGridView gv_img = (MeansGridView) findViewById(R.id.gv_img);
        picAdapter = new RenXinPicAdapter(this, pics);
        gv_img.setAdapter(picAdapter);
        gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == pics.size()) {
                    MediaHelper.SelectorPhoto(AddScheduleActivity.this, 9 - pics.size(), true);
                } else {
                    Intent intent = new Intent(AddScheduleActivity.this, RenXinImageViewActivity.class);
                    intent.putExtra("image_index", position);
                    intent.putExtra("image_urls", (Serializable) pics);
                    startActivityForResult(intent, DEL_PHOTO);
                }
            }
        });

        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String path) {
                iv_voice.setImageResource(R.drawable.voice_play_left_3);
                playing = false;
            }
        };

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date now = new Date();
        tv_beginTime.setText(df.format(now));
        tv_endTime.setText(df.format(new Date(now.getTime() + 3600 * 1000L)));
        tv_remind.setText(REMIND_NAMES[remindIndex]);
        showVoice();
        initReceiver();
        if (scheduleId > 0)
            loadSchedule();
    }

    // 读取要修改的日程
    private void loadSchedule() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在加载日程，请稍候...");
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    args.put("id", scheduleId);
                    HashMap<String, Object> res = ServerHelper.RequestService("minva", "schedule/get", args, app);
                    if (res.get("code").toString().equals("0")) {
                        Gson gson = Utility.CreateGson();
                        final ScheduleElement element = gson.fromJson(gson.toJson(res.get("thing")), ScheduleElement.class);
                        handler.post(new Runnable() {
                            public void run() {
                                showSchedule(element);
                            }
                        });
                    } else {
                        error = res.containsKey("message") ? res.get("message").toString() : "加载日程失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "加载日程失败：" + e.getMessage();
                }
                final String finalError = error;
                handler.post(new Runnable() {
                    public void run() {
                        UIHelper.dismissLoadingDialog(pd, AddScheduleActivity.this);
                        if (finalError != null)
                            ApplicationHelper.Alert(AddScheduleActivity.this, finalError);
                    }
                });
            }
        }).start();
    }

    private void showSchedule(ScheduleElement element) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (element.getBegin_Time() != null)
            tv_beginTime.setText(df.format(element.getBegin_Time()));
        if (element.getEnd_Time() != null)
            tv_endTime.setText(df.format(element.getEnd_Time()));
        sw_allDay.setChecked(element.getAll_Day() != null && element.getAll_Day() == 1);
        sw_lookAuth.setChecked(element.getLook_Auth() == 1);
        et_content.setText(element.getContent());
        for (int i = 0; i < REMIND_TYPES.length; i++) {
            if (REMIND_TYPES[i].equals(element.getRemind_Type()) && REMIND_VALUES[i] == element.getRemind_Value()) {
                remindIndex = i;
                break;
            }
        }
        tv_remind.setText(REMIND_NAMES[remindIndex]);
        pics.clear();
        imgFileCodes.clear();
        if (element.getImages() != null) {
            pics.addAll(element.getImages());
            imgFileCodes.addAll(element.getImages());
        }
        picAdapter.notifyDataSetChanged();
        if (!TextUtils.isEmpty(element.getVoice_Code()) && element.getVoice_Second() > 0) {
            voiceCode = element.getVoice_Code();
            voiceSeconds = element.getVoice_Second();
            voicePath = app.getCurrentUser(false).getCacheDir() + "attach/" + voiceCode + "/" + voiceCode + ".amr";
            if (!new File(voicePath).exists())
                IMHelper.downloadAttachThread(app, 0, voiceCode, voicePath, null, 0).start();
        }
        showVoice();
    }

    private void showVoice() {
        if (voicePath != null && voiceSeconds != 0) {
            int padding = Math.min(DensityHelper.dip2px(this, 10.0f * voiceSeconds) - DensityHelper.dip2px(this, 5.0f),
                    DensityHelper.dip2px(this, 150.0f));
            iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), padding, iv_voice.getPaddingBottom());
            tv_second.setText(voiceSeconds + "″");
            iv_voice.setVisibility(View.VISIBLE);
            iv_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVoice();
                }
            });
        } else {
            iv_voice.setVisibility(View.GONE);
            tv_second.setText("");
            iv_voice.setOnClickListener(null);
        }
    }

    private void playVoice() {
        if (playing) {
            MediaHelper.StopVoicePlay(this);
            iv_voice.setImageResource(R.drawable.voice_play_left_3);
            playing = false;
        } else if (!new File(voicePath).exists()) {
            Toast.makeText(this, "语音下载中，请稍候", Toast.LENGTH_SHORT).show();
        } else {
            try {
                int mode = Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue()) ? 1 : 0;
                iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                iv_voice.post(new Runnable() {
                    @Override
                    public void run() {
                        anim.start();
                    }
                });
                MediaHelper.PlayVoiceFile(voicePath, mode, this, voicePlayListener);
                playing = true;
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_ok) {
            onSave();
        }
    }

    public void onBeginTimeClick(View v) {
        new DateTimePickDialogUtil(this, tv_beginTime.getText().toString()).dateTimePicKDialog(tv_beginTime);
    }

    public void onEndTimeClick(View v) {
        new DateTimePickDialogUtil(this, tv_endTime.getText().toString()).dateTimePicKDialog(tv_endTime);
    }

    public void onRemindClick(View v) {
        new AlertDialog.Builder(this).setTitle("提醒")
                .setSingleChoiceItems(REMIND_NAMES, remindIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        remindIndex = which;
                        tv_remind.setText(REMIND_NAMES[which]);
                        dialog.dismiss();
                    }
                }).show();
    }

    public void onRecordClick(View v) {
        MediaHelper.OpenAudioRecorder(this);
    }

    public void onDeleteClick(View v) {
        ApplicationHelper.Confirm(this, "确定删除此日程吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request("schedule/delete", null, "正在删除，请稍候...");
            }
        }, null);
    }

    private void onSave() {
        String begin = tv_beginTime.getText().toString();
        String end = tv_endTime.getText().toString();
        boolean allDay = sw_allDay.isChecked();
        String content = et_content.getText().toString();
        if (TextUtils.isEmpty(content) && TextUtils.isEmpty(voiceCode) && imgFileCodes.isEmpty()) {
            et_content.setError("请输入日程内容");
            et_content.requestFocus();
            return;
        }
        if (!uploading.isEmpty()) {
            Toast.makeText(this, "附件上传中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }
        String beginTime = allDay ? begin.substring(0, 10) + " 00:00:00" : begin + ":00";
        String endTime = allDay ? end.substring(0, 10) + " 23:59:59" : end + ":00";
        if (endTime.compareTo(beginTime) < 0) {
            tv_endTime.setError("结束时间不能早于开始时间");
            tv_endTime.requestFocus();
            return;
        }
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("beginTime", beginTime);
        args.put("endTime", endTime);
        args.put("allDay", allDay ? 1 : 0);
        args.put("content", content);
        args.put("remindType", REMIND_TYPES[remindIndex]);
        args.put("remindValue", REMIND_VALUES[remindIndex]);
        args.put("lookAuth", sw_lookAuth.isChecked() ? 1 : 0);
        args.put("images", imgFileCodes.toArray());
        if (!TextUtils.isEmpty(voiceCode)) {
            args.put("voiceCode", voiceCode);
            args.put("voiceSecond", voiceSeconds);
        }
        request(scheduleId > 0 ? "schedule/update" : "schedule/add", args, "正在保存，请稍候...");
    }

    // 保存或删除,成功后返回RESULT_OK
    private void request(final String service, final HashMap<String, Object> data, String msg) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, msg);
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
                    if (data != null)
                        args.putAll(data);
                    if (scheduleId > 0)
                        args.put("id", scheduleId);
                    HashMap<String, Object> res = ServerHelper.RequestService("minva", service, args, app);
                    if (!res.get("code").toString().equals("0"))
                        error = res.containsKey("message") && res.get("message") != null ? res.get("message").toString() : "操作失败";
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "操作失败：" + e.getMessage();
                }
                final String finalError = error;
                handler.post(new Runnable() {
                    public void run() {
                        UIHelper.dismissLoadingDialog(pd, AddScheduleActivity.this);
                        if (finalError != null) {
                            ApplicationHelper.Alert(AddScheduleActivity.this, finalError);
                        } else {
                            setResult(RESULT_OK);
                            goBack();
                        }
                    }
                });
            }
        }).start();
    }

    // 添加图片并上传
    private void addImage(String path) {
        String fileCode = Utility.GetGUID();
        pics.add(path);
        imgFileCodes.add(fileCode);
        uploading.add(fileCode);
        IMHelper.uploadAttach(app, "schedule.image", path, fileCode, 0, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
            List<PhotoModel> photos = data.getExtras() == null ? null : (List<PhotoModel>) data.getExtras().getSerializable("photos");
            if (photos != null) {
                for (PhotoModel photo : photos)
                    addImage(photo.getOriginalPath());
                picAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == DEL_PHOTO) {
            ArrayList<String> left = data.getExtras() == null ? null : (ArrayList<String>) data.getExtras().getSerializable("pics");
            for (int i = pics.size() - 1; i >= 0; i--) {
                if (left == null || !left.contains(pics.get(i))) {
                    uploading.remove(imgFileCodes.get(i));
                    pics.remove(i);
                    imgFileCodes.remove(i);
                }
            }
            picAdapter.notifyDataSetChanged();
        } else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
            voicePath = data.getExtras().getString("path");
            voiceSeconds = data.getIntExtra("second", 0);
            voiceCode = Utility.GetGUID();
            uploading.add(voiceCode);
            showVoice();
            IMHelper.uploadAttach(app, "schedule.voice", voicePath, voiceCode, 0, true);
        }
    }

    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        registerReceiver(receiver, filter);
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String fileCode = intent.getStringExtra("args");
            final boolean fail = "com.taskmsg.attachmentUploadFail".equals(intent.getAction());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (fileCode == null || !uploading.remove(fileCode))
                        return;
                    if (fail) {
                        Toast.makeText(AddScheduleActivity.this, "附件上传失败", Toast.LENGTH_SHORT).show();
                        int i = imgFileCodes.indexOf(fileCode);
                        if (i >= 0) {
                            pics.remove(i);
                            imgFileCodes.remove(i);
                            picAdapter.notifyDataSetChanged();
                        } else if (fileCode.equals(voiceCode)) {
                            voiceCode = null;
                            voicePath = null;
                            voiceSeconds = 0;
                            showVoice();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaHelper.StopVoicePlay(this);
        try {
            if (receiver != null)
                unregisterReceiver(receiver);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    private void goBack() {
        finish();
    }
}
