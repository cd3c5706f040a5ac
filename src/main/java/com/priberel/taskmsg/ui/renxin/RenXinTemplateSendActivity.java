/*
 * Builds a fill-in form from a message template's field list. The user fills it through in-place
 * editors and child pickers, then either sends it to the server or saves it as a local draft.
 * onCreate takes the fields from the launching intent (the forward case) or fetches them in
 * loadData, and onUpdateData inflates one row per field and records a descriptor map for it in
 * lists. Each picker stores the tapped field's index in currentIndex, and onActivityResult writes
 * the returned value into lists.get(currentIndex - 1). onSend validates the rows and builds the
 * request, onService posts it, and updateFile then uploads local voice, file and image items under
 * the returned message id. Receiver finishes the screen once the pending-upload map has emptied,
 * and onSave writes the same rows to the draft cache that onUpdateData reads back when draft_id is
 * given.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.bean.Location;
import com.priberel.taskmsg.common.DateTimePickDialogUtil;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.File_record;
import com.priberel.taskmsg.db.File_recordDao;
import com.priberel.taskmsg.plugin.MeansGridView;
import com.priberel.taskmsg.ui.AudioRecorderActivity;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.map.PoiLocationMapActivity;
import com.priberel.taskmsg.ui.netdisc.NetDiskInfo;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenXinTemplateSendActivity extends BaseActivity {

    /**
     * Request codes for the option-list picker, the map location picker, the user/department
     * selector and the image viewer. onActivityResult also handles 1004 for the tag/folder picker,
     * 1005 for the reminder screen, and the MediaHelper request codes for scanning, recording,
     * file, photo and camera results.
     */
    private static final int DATA_LIST = 1000;
    private static final int LOCATION = 1001;
    private static final int USER_DEP = 1002;
    private static final int DEL_PHOTO = 1003;

    /**
     * Template settings, including the tag, archive and remind switches and the permission flags.
     * It comes from the intent extra or from loadData. onSend takes its permission flags from here
     * only when sendinfo is null.
     */
    private TemplateInfo templateInfo;
    /**
     * Non-null only when the intent carries sendinfo, meaning the form is prefilled from an
     * existing message. Its title gets an FW: prefix in the 主题 field, and its content, barcode,
     * location and voice are copied into their fields. Its permission flags are sent in place of
     * the template's.
     */
    private SendInfo sendinfo;
    private int template_id;
    private String title;
    /**
     * Field definitions in display order. A bean's index is treated as its 1-based position,
     * because picker results are looked up as lists.get(index - 1). If indices and positions
     * differ, results land in the wrong row.
     */
    private List<TemplateBean> fieldLists;
    private LinearLayout template_layout;

    /**
     * One descriptor map per rendered field, in fieldLists order. Each map holds name, type,
     * isMulti and not_null, plus the widget(s) holding the value under widget, widget1 and
     * widget2. Switches also keep value, and selector results keep user_dep. onSend, onSave and
     * onActivityResult read field values only through these maps.
     */
    private List<HashMap<String, Object>> lists = new ArrayList<>();
    /**
     * Message id returned by taskmsg/send. createFileRecordMsg stores it as the group id of every
     * File_record, so onService sets it before updateFile writes any record.
     */
    private int msgId;
    /**
     * Subject text accepted by the last onSend pass; createFileRecordMsg uses it as the group name
     * of file records.
     */
    private String subject;

    /**
     * Chosen tag as an id/name/color map. Null means no tag, and the tag is only sent or saved
     * when this is non-null.
     */
    private HashMap<String, Object> tagMap;

    /**
     * Voice field payload of the form {code, seconds}; null means no recording. A non-null value
     * satisfies a required voice field and is what onSend puts into the request.
     */
    private HashMap<String, Object> video = null;
    /**
     * Local recording path, duration in seconds and upload code. addVoice uploads only when the
     * path is non-empty and the duration is above 0. A voice taken from a forwarded message
     * therefore has a code but no path: it is referenced in the request but not uploaded again,
     * and it cannot be played here.
     */
    private String audioFilePath;
    private int audioSeconds;
    private String audioFileCode;
    /**
     * Selected place; filled from sendinfo, a draft or the LOCATION result, and sent as longitude,
     * latitude and addrStr.
     */
    private Location location = null;

    /**
     * Parallel lists: attachs[i] describes the file whose fileLits[i] entry is either a local path
     * or an existing server code. An entry containing / or . is treated as a local path still to
     * be uploaded; anything else is a server code. updateFile and onSend pair the two lists by
     * index, so additions and removals must keep their lengths and order aligned.
     */
    private List<Info> attachs = new ArrayList<Info>();
    private List<String> fileLits = new ArrayList<>();

    /**
     * Same pairing for the photo field: photoLists[i] is the Info for photoPics[i], which is
     * either a local image path or a server code. The grid adapter is built on the photoPics list
     * instance.
     */
    private List<Info> photoLists = new ArrayList<Info>();
    private List<String> photoPics = new ArrayList<>();

    /**
     * Same pairing for the camera field: takeLists[i] is the Info for takePics[i]. The camera grid
     * adapter shows takePics.
     */
    private List<Info> takeLists = new ArrayList<Info>();
    private List<String> takePics = new ArrayList<>();

    /**
     * Loading dialog shared by loading, sending and uploading. It is opened and closed through
     * UIHelper on the main thread.
     */
    private ProgressDialog pd;
    private Handler handler;
    private File_recordDao recordDao;
    private DaoSession session;

    /**
     * Id of the selected tag as text. It is passed to the tag picker as the preselected value, and
     * an empty string means no tag.
     */
    private String currentTagId = "";

    /**
     * Counts down pending uploads. Each finish or fail broadcast carries a file code in args,
     * which is removed from uploadings. When the map is empty, the dialog is closed and the screen
     * finishes with RESULT_OK after 500 ms. A failed upload ends the wait the same way a finished
     * one does.
     */
    public class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                // 附件上传结束时
                if (intent.getAction().equals("com.taskmsg.attachmentUploadFinish")
                        || intent.getAction().equals("com.taskmsg.attachmentUploadFail")) {
                    String filecode = intent.getStringExtra("args");
                    if (uploadings.containsKey(filecode)) {
                        uploadings.remove(filecode);
                    }

                    if (uploadings.size() == 0) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
                                Intent intent = new Intent();
                                RenXinTemplateSendActivity.this.setResult(RESULT_OK, intent);
                                goBack();
                            }
                        }, 500);
                    }
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
    }

    private Receiver receiver;

    // 初始化广播接收者
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        // Registered in onCreate before any send and removed in onDestroy, so upload results are
        // only handled while this screen exists.
        this.registerReceiver(receiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renxin_template_send);

        template_layout = (LinearLayout) findViewById(R.id.template_layout);
        ((Button) findViewById(R.id.btn_back)).setText("返回");
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        // File records for uploads are inserted through this DAO in setFileRecord.
        session = DBHelper.getSession(this, true);
        recordDao = session.getFile_recordDao();

        handler = new Handler();
        fieldLists = new ArrayList<>();

        Intent intent = getIntent();
        template_id = intent.getIntExtra("id", 0);
        title = intent.getStringExtra("name");
        if (intent.hasExtra("template"))
            templateInfo = (TemplateInfo) intent.getSerializableExtra("template");

        // With sendinfo present, the field definitions and the forwarded attachments and photos
        // come from the intent, so fieldLists is non-empty and no template request is made.
        if (intent.hasExtra("sendinfo")) {
            sendinfo = (SendInfo) intent.getSerializableExtra("sendinfo");
            fieldLists = (List<TemplateBean>) intent.getSerializableExtra("fields");
            attachs = (List<Info>) intent.getSerializableExtra("attach");
            forwardPhotos = (List<Info>) intent.getSerializableExtra("photo");
        }

        if (intent.hasExtra("data_list")) {
            data_list = (HashMap<String, Object>) intent.getSerializableExtra("data_list");
        }

        if (intent.hasExtra("draft_id")) {
            draftId = intent.getIntExtra("draft_id", 0);
            draftName = intent.getStringExtra("draft_name");
        }

        titleView.setText(title);

        // The menu and the receiver are set up before the form is built, so both send and save are
        // reachable and upload broadcasts are caught.
        onSelect();
        initReceiver();

        // The 100 ms delay lets the loading dialog show before onUpdateData builds all rows on the
        // main thread. Exceptions from building are only printed.
        if (fieldLists.size() > 0) {
            pd = UIHelper.showLoadingDialog(this, "正在加载界面,请稍候......");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        onUpdateData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100);

        } else {
            loadData();
        }
    }

    /**
     * Fetches the template and its fields on a worker thread, then builds the form on the main
     * thread through handler. The response's template map and fields array are turned into typed
     * beans by serializing them back to JSON and parsing with Gson. A non-zero code shows the
     * server message if there is one, and an exception shows a toast. In both cases the dialog
     * closes and the form stays empty.
     */
    private void loadData() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(RenXinTemplateSendActivity.this, "正在获取模板数据,请稍候......");
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Load Data
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("id", template_id);
                    reqMap.put("getFields", true);
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/getTemplate", reqMap, app);
                    // A code of "0" means success; any other code leaves fieldLists as it was.
                    if (resMap.get("code").toString().equals("0")) {
                        HashMap<String, Object> tem = (HashMap<String, Object>) resMap.get("template");
                        Gson gson = Utility.CreateGson();
                        String rowsStr = gson.toJson(tem);
                        templateInfo = gson.fromJson(rowsStr, TemplateInfo.class);

                        // The fields arrive as an Object[] and are parsed into a new list, which
                        // replaces fieldLists rather than filling the cleared one.
                        Object[] fields = (Object[]) resMap.get("fields");
                        String fieldStr = gson.toJson(fields);
                        fieldLists.clear();
                        fieldLists = gson.fromJson(fieldStr, new TypeToken<ArrayList<TemplateBean>>() {
                        }.getType());

                        // onUpdateData creates and touches views, so it is posted to the
                        // main-thread handler instead of running on this worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onUpdateData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
                                if (resMap.containsKey("message"))
                                    ApplicationHelper.Alert(RenXinTemplateSendActivity.this, resMap.get("message").toString());
                            }
                        });
                    }

                } catch (final Exception e) {
                    Utility.DebugError(e);
                    final String error = "获取模板数据失败: " + e.getMessage();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
                            if (error != null)
                                ApplicationHelper.toastShort(RenXinTemplateSendActivity.this, error);
                        }
                    });
                }
            }
        }).start();
    }

    private HashMap<String, Object> data_list;
    private HashMap<String, Object> otherWidget = new HashMap<>();

    /**
     * Inflates one renxin_common_template row per field into template_layout and reveals the
     * sub-layout for the field's type. It wires the row's click handlers, fills initial values and
     * adds the field's descriptor to lists. Initial values come first from the forwarded message
     * or data_list, then from the draft, so a draft value overrides both. Only lists is cleared,
     * not template_layout, so the method expects to run once per screen.
     */
    private void onUpdateData() throws Exception {
        HashMap<String, Object> draftMap = null;
        // A restored draft is the JSON that onSave wrote under draftName in the taskmsg_drafts
        // cache. It uses field names as keys, plus extra keys such as 语音_code, 附件_P, 图片_P, 拍照_P,
        // 标签, 文件夹 and remind_type.
        if (draftId > 0) {
            FileCacheHelper renxinCache = new FileCacheHelper(this);
            String args = null;
            try {
                args = renxinCache.get("taskmsg_drafts", draftName);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            draftMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        }

        lists.clear();
        for (final TemplateBean bean : fieldLists) {
            final View view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
            // The row is tagged with the field index; barcode result views inside the row reuse
            // the same index as their tag.
            view.setTag(bean.getIndex());
            template_layout.addView(view);

            View upper_space = view.findViewById(R.id.upper_space);
            View lower_space = view.findViewById(R.id.lower_space);
            // Spacing flags of 1 reveal the spacer views above or below the row.
            if (bean.getTop_spacing() == 1)
                upper_space.setVisibility(View.VISIBLE);
            if (bean.getBottom_spacing() == 1)
                lower_space.setVisibility(View.VISIBLE);

            final String type = bean.getType();
            // Descriptor for this field. isMulti and not_null keep the bean's numeric flags, which
            // later code compares as the strings "0" and "1".
            final HashMap<String, Object> map = new HashMap<>();
            map.put("name", bean.getName());
            map.put("type", type);
            map.put("isMulti", bean.getMulti());
            map.put("not_null", bean.getNot_null());

            // Single-line text. The 主题 field is the subject that onSend and onSave insist on.
            if (type.equals("text")) {
                LinearLayout ll_single_text = (LinearLayout) view.findViewById(R.id.ll_single);
                View flag = view.findViewById(R.id.option_single);
                TextView tv = (TextView) view.findViewById(R.id.tv_single);
                EditText et1 = (EditText) view.findViewById(R.id.et_single1);
                EditText et2 = (EditText) view.findViewById(R.id.et_single2);
                ll_single_text.setVisibility(View.VISIBLE);

                if (bean.getNot_null() == 1)
                    flag.setVisibility(View.VISIBLE);

                // With show_label 0, the first input is used, with "请输入" plus the name as its
                // hint. Otherwise a label and the second input are shown. Whichever input is used
                // becomes widget.
                if (bean.getShow_label() == 0) {
                    et1.setVisibility(View.VISIBLE);
                    et1.setHint("请输入" + bean.getName());
                    map.put("widget", et1);
                    // The subject takes the forwarded title with an FW: prefix, so a title "Weekly
                    // report" becomes "FW:Weekly report". Other text fields take their data_list
                    // value instead.
                    if (bean.getName().equals("主题")) {
                        if (sendinfo != null && !TextUtils.isEmpty(sendinfo.getTitle())) {
                            et1.setText("FW:" + sendinfo.getTitle());
                        }
                    } else {
                        String value = onValues(bean.getId());
                        if (value != null)
                            et1.setText(value);
                    }

                    // A draft entry under the field name overrides any forwarded or data_list
                    // value.
                    if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                        et1.setText(draftMap.get(bean.getName()).toString());
                    }
                } else {
                    tv.setVisibility(View.VISIBLE);
                    et2.setVisibility(View.VISIBLE);
                    tv.setText(bean.getName());
                    map.put("widget", et2);

                    if (bean.getName().equals("主题")) {
                        if (sendinfo != null && !TextUtils.isEmpty(sendinfo.getTitle())) {
                            et2.setText("FW:" + sendinfo.getTitle());
                        }
                    } else {
                        String value = onValues(bean.getId());
                        if (value != null)
                            et2.setText(value);
                    }

                    if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                        et2.setText(draftMap.get(bean.getName()).toString());
                    }
                }

            } else if (type.equals("textarea")) {
                LinearLayout ll_area_text = (LinearLayout) view.findViewById(R.id.ll_area);
                View flag = view.findViewById(R.id.option_area);
                EditText et = (EditText) view.findViewById(R.id.et_area);
                ll_area_text.setVisibility(View.VISIBLE);

                if (bean.getNot_null() == 1)
                    flag.setVisibility(View.VISIBLE);

                et.setHint("请输入" + bean.getName());
                map.put("widget", et);
                // The 内容 field takes the forwarded message content. Other textareas take their
                // data_list value, and a draft value then overrides either.
                if (bean.getName().equals("内容")) {
                    if (sendinfo != null && !TextUtils.isEmpty(sendinfo.getContent())) {
                        et.setText(sendinfo.getContent());
                    }
                } else {
                    String value = onValues(bean.getId());
                    if (value != null)
                        et.setText(value);
                }

                if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                    et.setText(draftMap.get(bean.getName()).toString());
                }

            } else if (type.equals("switch")) {
                LinearLayout ll_switch = (LinearLayout) view.findViewById(R.id.ll_switch);
                View option_switch = view.findViewById(R.id.option_switch);
                TextView tv_switch = (TextView) view.findViewById(R.id.tv_switch);
                Switch switch_widget = (Switch) view.findViewById(R.id.switch_widget);
                map.put("widget", switch_widget);

                ll_switch.setVisibility(View.VISIBLE);
                if (bean.getNot_null() == 1)
                    option_switch.setVisibility(View.VISIBLE);

                tv_switch.setText(bean.getName());
                // texts and values are comma-separated pairs. texts gives the on label first and
                // the off label second. values gives the unchecked value first and the checked
                // value second, as onSend and onSave read them. With values "0,1", an unchecked
                // switch is sent as 0 and a checked one as 1.
                String[] texts = bean.getTexts().split(",");
                switch_widget.setTextOff(texts[1]);
                switch_widget.setTextOn(texts[0]);

                map.put("value", bean.getValues());
                switch_widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });

                // A draft value equal to values[0] unchecks the switch and one equal to values[1]
                // checks it. Any other value leaves the default state.
                if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                    String[] values = bean.getValues().split(",");
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].equals(draftMap.get(bean.getName()).toString())) {
                            if (i == 0)
                                switch_widget.setChecked(false);
                            else if (i == 1)
                                switch_widget.setChecked(true);
                        }
                    }
                }

            } else if (type.equals("number") || type.equals("money") || type.equals("password") || type.equals("email") || type.equals("mobile") || type.equals("tel") || type.equals("postCode") || type.equals("idCard")) {
                LinearLayout ll_widget2 = (LinearLayout) view.findViewById(R.id.ll_widget2);
                View option_tag2 = view.findViewById(R.id.option_tag2);
                TextView label2 = (TextView) view.findViewById(R.id.label2);
                EditText edit2 = (EditText) view.findViewById(R.id.edit2);
                map.put("widget", edit2);

                ll_widget2.setVisibility(View.VISIBLE);
                if (bean.getNot_null() == 1)
                    option_tag2.setVisibility(View.VISIBLE);

                label2.setText(bean.getName());

                // Input length caps by type: 15 for number and money, 30 for password, 50 for
                // email, 11 for mobile, 13 for tel, 6 for postCode and 18 for idCard. The content
                // format is checked separately by Utility.isCheck in onSend.
                if (type.equals("number") || type.equals("money")) {
                    edit2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                } else if (type.equals("password")) {
                    edit2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
                    edit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if (type.equals("email")) {
                    edit2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
                    edit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (type.equals("mobile")) {
                    edit2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    edit2.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (type.equals("tel")) {
                    edit2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                    edit2.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if (type.equals("postCode")) {
                    edit2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    edit2.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (type.equals("idCard")) {
                    edit2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
                    edit2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }

                String value = onValues(bean.getId());
                if (value != null)
                    edit2.setText(value);

                if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                    edit2.setText(draftMap.get(bean.getName()).toString());
                }

            } else if (type.equals("user") || type.equals("dep") || type.equals("location")
                    || type.equals("barcode") || type.equals("date") || type.equals("time")
                    || type.equals("datetime") || type.equals("list") || type.equals("voice")
                    || type.equals("file")) {
                LinearLayout ll_widget1 = (LinearLayout) view.findViewById(R.id.ll_widget1);
                View option_tag1 = view.findViewById(R.id.option_tag1);
                ImageView icon = (ImageView) view.findViewById(R.id.icon1);
                TextView label1 = (TextView) view.findViewById(R.id.label1);
                TextView text1 = (TextView) view.findViewById(R.id.text1);
                ImageView iv_voice = (ImageView) view.findViewById(R.id.iv_voice);
                TextView tv_second = (TextView) view.findViewById(R.id.tv_second);
                TextView voice_del = (TextView) view.findViewById(R.id.voice_del);

                map.put("widget", text1);

                ll_widget1.setVisibility(View.VISIBLE);
                if (bean.getNot_null() == 1)
                    option_tag1.setVisibility(View.VISIBLE);

                label1.setText(bean.getName());

                // show_icon 0 hides the leading icon. Otherwise the icon is chosen by type; date,
                // time, datetime and list have no icon assigned here and keep the layout's
                // default.
                if (bean.getShow_icon() == 0) {
                    icon.setVisibility(View.GONE);
                } else {
                    if (type.equals("user"))
                        icon.setImageResource(R.drawable.renxin_person);
                    else if (type.equals("dep"))
                        icon.setImageResource(R.drawable.renxin_depart);
                    else if (type.equals("location"))
                        icon.setImageResource(R.drawable.renxin_location);
                    else if (type.equals("barcode"))
                        icon.setImageResource(R.drawable.renxin_scan);
                    else if (type.equals("voice"))
                        icon.setImageResource(R.drawable.renxin_voice);
                    else if (type.equals("file"))
                        icon.setImageResource(R.drawable.renxin_attach);
                }

                // Option list: tapping opens RenXinDataListActivity with the bean and the current
                // selection, which is the comma list of values kept in text1's tag. The result
                // comes back as DATA_LIST.
                if (type.equals("list")) {
                    ll_widget1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentIndex = bean.getIndex();

                            Intent intent = new Intent(RenXinTemplateSendActivity.this, RenXinDataListActivity.class);
                            intent.putExtra("data_list", bean);
                            if (text1.getTag() != null)
                                intent.putExtra("check_values", text1.getTag().toString());
                            startActivityForResult(intent, DATA_LIST);
                        }
                    });

                    // The prefill value is a comma list of option values, mapped to display texts
                    // by position. Example: values "1,2,3", texts "A,B,C" and selection "3,1" give
                    // the shown text "C、A" and the tag "3,1". Selected values with no match are
                    // skipped.
                    String value = onValues(bean.getId());
                    if (value != null) {
                        String[] texts = bean.getTexts().split(",");
                        String[] values = bean.getValues().split(",");
                        String[] selects = value.split(",");

                        String content = "";
                        for (String select : selects) {
                            for (int i = 0; i < values.length; i++) {
                                if (values[i].equals(select)) {
                                    if (!content.equals(""))
                                        content += "、";
                                    content += texts[i];
                                }
                            }
                        }

                        text1.setText(content);
                        text1.setTag(value);
                    }

                    // The draft selection is mapped the same way and replaces any data_list
                    // selection.
                    if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                        String draft = draftMap.get(bean.getName()).toString();
                        String[] texts = bean.getTexts().split(",");
                        String[] values = bean.getValues().split(",");
                        String[] selects = draft.split(",");

                        String content = "";
                        for (String select : selects) {
                            for (int i = 0; i < values.length; i++) {
                                if (values[i].equals(select)) {
                                    if (!content.equals(""))
                                        content += "、";
                                    content += texts[i];
                                }
                            }
                        }

                        text1.setText(content);
                        text1.setTag(draft);
                    }

                } else if (type.equals("barcode")) {
                    // For barcodes, widget is the row layout, whose tag holds the scanned code or
                    // null when there is none. widget1 is the text view that shows validation
                    // errors.
                    map.put("widget", ll_widget1);
                    map.put("widget1", text1);
                    ll_widget1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentIndex = bean.getIndex();
                            MediaHelper.BarcodeScanner(RenXinTemplateSendActivity.this);
                        }
                    });

                    String code = "";
                    if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                        code = draftMap.get(bean.getName()).toString();
                    } else if (sendinfo != null && !TextUtils.isEmpty(sendinfo.getBarcode())) {
                        code = sendinfo.getBarcode();
                    }

                    // A code from the draft or the forwarded message is shown in an inserted
                    // result view tagged with the field index, so a later scan can find and
                    // replace it. The layout's tag is the code that onSend and onSave read.
                    if (!TextUtils.isEmpty(code)) {
                        final View barcode_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
                        if (ll_widget1.getTag() != null) {
                            ll_widget1.removeView(ll_widget1.findViewWithTag(bean.getIndex()));
                        }
                        ll_widget1.setTag(code);
                        barcode_view.setTag(bean.getIndex());
                        ll_widget1.addView(barcode_view);

                        LinearLayout ll_barcode = (LinearLayout) barcode_view.findViewById(R.id.ll_barcode);
                        TextView code_text = (TextView) barcode_view.findViewById(R.id.code_text);
                        TextView copy = (TextView) barcode_view.findViewById(R.id.copy);
                        TextView open = (TextView) barcode_view.findViewById(R.id.open);
                        TextView delete = (TextView) barcode_view.findViewById(R.id.delete);

                        ll_barcode.setVisibility(View.VISIBLE);
                        code_text.setText(code);

                        ll_barcode.setOnClickListener(null);

                        final String finalCode = code;
                        copy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utility.CopyText(finalCode, RenXinTemplateSendActivity.this);
                            }
                        });

                        open.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(finalCode));
                                startActivity(intent);
                            }
                        });

                        // Deleting removes the result view and clears the layout tag. A required
                        // barcode field then fails validation again.
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ll_widget1.removeView(barcode_view);
                                ll_widget1.setTag(null);
                            }
                        });
                    }

                } else if (type.equals("location")) {
                    // Opens the map location picker with a radius of 1000 and records which field
                    // asked, so the LOCATION result fills this row.
                    ll_widget1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentIndex = bean.getIndex();

                            Intent intent = new Intent(RenXinTemplateSendActivity.this, PoiLocationMapActivity.class);
                            intent.putExtra("radius", 1000);
                            CommonUtils.launchActivityForResult(RenXinTemplateSendActivity.this, intent, LOCATION);
                        }
                    });

                    // Forwarded coordinates arrive as strings and are parsed to doubles. A
                    // forwarded address without valid numbers would throw here.
                    if (sendinfo != null && !TextUtils.isEmpty(sendinfo.getLocation_address())) {
                        location = new Location();
                        location.setAddrStr(sendinfo.getLocation_address());
                        location.setLatitude(Double.parseDouble(sendinfo.getLocation_latitude()));
                        location.setLongitude(Double.parseDouble(sendinfo.getLocation_longitude()));
                        text1.setText(sendinfo.getLocation_address());
                    }

                    // A draft stores the whole Location object, which is rebuilt from the draft
                    // map by serializing it back to JSON and parsing it as Location.
                    if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                        Gson gson = Utility.CreateGson();
                        String loc = gson.toJson(draftMap.get(bean.getName()));
                        location = gson.fromJson(loc, Location.class);
                        location.setAddrStr(location.getAddrStr());
                        location.setLatitude(location.getLatitude());
                        location.setLongitude(location.getLongitude());
                        text1.setText(location.getAddrStr());
                    }

                } else if (type.equals("date") || type.equals("time") || type.equals("datetime")) {
                    String value = onValues(bean.getId());
                    if (value != null)
                        text1.setText(value);

                    if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                        text1.setText(draftMap.get(bean.getName()).toString());
                    }

                    // date uses a DatePickerDialog whose 完成 button writes yyyy-MM-dd and whose 清空
                    // button clears the text. time uses a 24-hour TimePicker written as HH:mm.
                    // datetime hands text1 and its current text to DateTimePickDialogUtil and
                    // records finishTimeIndex for the reminder screen.
                    ll_widget1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentIndex = bean.getIndex();
                            if (type.equals("date")) {
                                Calendar calendar = Calendar.getInstance();

                                final DatePickerDialog mDialog = new DatePickerDialog(RenXinTemplateSendActivity.this, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                mDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DatePicker datePicker = mDialog.getDatePicker();
                                        int year = datePicker.getYear();
                                        int month = datePicker.getMonth();
                                        int day = datePicker.getDayOfMonth();

                                        Calendar resultC = Calendar.getInstance();
                                        // DatePicker months are zero-based like Calendar months,
                                        // so they are passed through unchanged; for example,
                                        // picking March gives month 2 and formats as -03-.
                                        resultC.set(year, month, day);
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                        text1.setText(sdf.format(resultC.getTime()));
                                        text1.setError(null);
                                    }
                                });

                                mDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "清空", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        text1.setText("");
                                        text1.setError(null);
                                    }
                                });
                                mDialog.show();

                            } else if (type.equals("time")) {
                                Calendar calendar = Calendar.getInstance();

                                AlertDialog.Builder builder = new AlertDialog.Builder(RenXinTemplateSendActivity.this);
                                final TimePicker timePicker = new TimePicker(RenXinTemplateSendActivity.this);
                                timePicker.setIs24HourView(true);
                                timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                                timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                                builder.setView(timePicker);

                                builder.setPositiveButton("完成", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        int hour = timePicker.getCurrentHour();
                                        int minute = timePicker.getCurrentMinute();
                                        Calendar resultC = Calendar.getInstance();
                                        resultC.set(Calendar.HOUR_OF_DAY, hour);
                                        resultC.set(Calendar.MINUTE, minute);
                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                        text1.setText(sdf.format(resultC.getTime()));
                                        text1.setError(null);
                                    }
                                });
                                builder.setNegativeButton("清空", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        text1.setText("");
                                        text1.setError(null);
                                    }
                                });
                                builder.show();

                            } else {
                                // finishTimeIndex is only set when a datetime picker is opened, so
                                // the reminder screen gets no finish time before that.
                                finishTimeIndex = bean.getIndex();

                                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(RenXinTemplateSendActivity.this, text1.getText().toString());
                                dateTimePicKDialog.dateTimePicKDialog(text1);
                                text1.setError(null);
                            }
                        }
                    });

                    // A 要求完成时间 field hosts the reminder row under itself.
                    if (type.equals("datetime") && bean.getName().equals("要求完成时间")) {
                        try {
                            onUpdateRemindUi(view, draftMap);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                } else if (type.equals("user") || type.equals("dep")) {
                    // Opens the user or department selector with the current tag as the
                    // preselection. Multi flag 1 allows several picks, and the result comes back
                    // as USER_DEP.
                    ll_widget1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentIndex = bean.getIndex();
                            boolean isMutiSelect;
                            if (bean.getMulti() == 1)
                                isMutiSelect = true;
                            else
                                isMutiSelect = false;
                            // An empty tag stands for no preselection, because the selector
                            // receives the tag's text.
                            if (text1.getTag() == null) text1.setTag("");
                            if (type.equals("user"))
                                ApplicationHelper.openUserSelector(RenXinTemplateSendActivity.this, "选择人员", text1.getTag().toString(), null, false, false, isMutiSelect, true, USER_DEP);
                            else if (type.equals("dep"))
                                ApplicationHelper.openDepSelector(RenXinTemplateSendActivity.this, "选择部门", text1.getTag().toString(), isMutiSelect, true, USER_DEP);
                        }
                    });

                    // Finds which user field hosts the tag/folder and reminder rows. It is the
                    // last user field named 接收人, 抄送 or 密送 in field order. The scan also notes
                    // whether a datetime 要求完成时间 field exists. It only runs for user fields, so
                    // userName stays empty for dep fields.
                    String userName = "";
                    boolean isHaveFinishTime = false;
                    if (type.equals("user"))
                        for (TemplateBean cBean : fieldLists) {
                            if (cBean.getType().equals("user") && (cBean.getName().equals("接收人") || cBean.getName().equals("抄送") || cBean.getName().equals("密送"))) {
                                userName = cBean.getName();
                            }

                            if (cBean.getType().equals("datetime") && cBean.getName().equals("要求完成时间")) {
                                isHaveFinishTime = true;
                            }
                        }

                    // The reminder row goes under the recipient field only when no finish-time
                    // field will host it.
                    if (userName.equals(bean.getName())) {
                        try {
                            onUpdateTagOrDirUi(view, draftMap);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        if (!isHaveFinishTime) {
                            try {
                                onUpdateRemindUi(view, draftMap);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    String name = bean.getName();
                    // && binds before ||, so the data_list prefill applies to every dep field and
                    // to user fields other than 接收人, 抄送 and 密送.
                    if (!name.equals("接收人") && !name.equals("抄送") && !name.equals("密送") || type.equals("dep")) {
                        // 从数据列表过来的接收人
                        String value = onValues(bean.getId());
                        if (value != null) {
                            String userIds = "";
                            String userNames = "";

                            // A value containing [ and ] is read as a JSON array of {id, name},
                            // with ids joined by , and names by 、. Example:
                            // [{"id":"5","name":"A"},{"id":"7","name":"B"}] shows A、B with the tag
                            // 5,7. Otherwise the value is read as one JSON object.
                            if (value.contains("[") && value.contains("]")) {
                                ArrayList<HashMap<String, Object>> datas = Utility.CreateGson().fromJson(value, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                }.getType());

                                for (HashMap<String, Object> dep : datas) {
                                    if (!userIds.equals("")) {
                                        userIds += ",";
                                        userNames += "、";
                                    }

                                    userIds += dep.get("id");
                                    userNames += dep.get("name");
                                }
                            } else {
                                HashMap<String, Object> hm = Utility.CreateGson().fromJson(value, app.mapTypeToken);
                                userIds += hm.get("id");
                                userNames += hm.get("name");
                            }

                            text1.setText(userNames);
                            text1.setTag(userIds);
                        }
                    }

                    // The draft keeps the raw selector JSON, which is always parsed as an array.
                    // Names are joined with , here, as in the USER_DEP result.
                    if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                        String value = draftMap.get(bean.getName()).toString();
                        if (!TextUtils.isEmpty(value)) {
                            String ids = "";
                            String names = "";
                            ArrayList<HashMap<String, Object>> datas = Utility.CreateGson().fromJson(value, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                            }.getType());

                            for (HashMap<String, Object> data : datas) {
                                if (!ids.equals("")) {
                                    ids += ",";
                                    names += ",";
                                }
                                ids += data.get("id");
                                names += data.get("name");
                            }

                            text1.setText(names);
                            // With the client's no-org-cache flag at 1, the tag holds type;json
                            // instead of the ids, which matches what onActivityResult stores for
                            // the same case.
                            if (app.getCurrentUser(false).getClient_not_cache_org() == 1) {
                                text1.setTag(type + ";" + value);
                            } else {
                                text1.setTag(ids);
                            }

                            // user_dep is the only source onSend and onSave read for user and dep
                            // values, so a restored selection must be put here too.
                            map.put("user_dep", value);

                            // Recipient lists feed the reminder screen, which receives to, cc and
                            // bcc users.
                            if (type.equals("user")) {
                                if (bean.getName().equals("接收人")) {
                                    toList.clear();
                                    toList.addAll(datas);
                                } else if (bean.getName().equals("抄送")) {
                                    ccList.clear();
                                    ccList.addAll(datas);
                                } else if (bean.getName().equals("密送")) {
                                    bccList.clear();
                                    bccList.addAll(datas);
                                }
                            }
                        }
                    }
                } else if (type.equals("voice")) {
                    map.put("widget", iv_voice);
                    map.put("widget1", tv_second);
                    map.put("widget2", voice_del);

                    // Resets the play icon and the playing flag when playback ends. Only one
                    // listener is held in the field, and it is passed to every play call.
                    voicePlayListener = new VoicePlayListener() {
                        @Override
                        public void onFinish(String path) {
                            iv_voice.setImageResource(R.drawable.voice_play_left_3);
                            playing = false;
                        }
                    };

                    // Opens the recorder in taskmsg mode; the result comes back under the
                    // AudioRecorder request code.
                    ll_widget1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentIndex = bean.getIndex();
                            Intent intent = new Intent(RenXinTemplateSendActivity.this, AudioRecorderActivity.class);
                            intent.putExtra("taskmsg", true);
                            startActivityForResult(intent, MediaHelper.ActivityRequestCode.AudioRecorder.value());
                        }
                    });

                    // Removing the recording clears the payload, path and duration; showVoice then
                    // hides the bubble and the delete button.
                    voice_del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentIndex = bean.getIndex();
                            video = null;
                            audioFilePath = null;
                            audioSeconds = 0;
                            showVoice();
                        }
                    });

                    // A forwarded voice has a code and a duration but no local path, so tapping
                    // the bubble does nothing and addVoice does not upload it again.
                    if (sendinfo != null && !TextUtils.isEmpty(sendinfo.getVoice_code())) {
                        video = new HashMap<>();
                        video.put("code", sendinfo.getVoice_code());
                        video.put("seconds", sendinfo.getVoice_seconds());
                        audioSeconds = sendinfo.getVoice_seconds();
                        audioFileCode = sendinfo.getVoice_code();
                        setVoiceView(iv_voice, tv_second, voice_del);
                    }

                    // A draft voice is detected by 语音_code. The local path is restored only if the
                    // draft saved one, and 语音_second must be an integer string.
                    if (draftId > 0 && draftMap.containsKey("语音_code")) {
                        if (draftMap.containsKey("语音_path")) {
                            audioFilePath = draftMap.get("语音_path").toString();
                        }

                        audioSeconds = Integer.parseInt(draftMap.get("语音_second").toString());
                        audioFileCode = draftMap.get("语音_code").toString();
                        video = new HashMap<>();
                        video.put("code", audioFileCode);
                        video.put("seconds", audioSeconds);
                        if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0) {
                        }
                        setVoiceView(iv_voice, tv_second, voice_del);
                    }

                } else if (type.equals("file")) {
                    // For files, widget is the row layout that receives one attachment view per
                    // file, and widget1 is the text view that shows validation errors.
                    map.put("widget", ll_widget1);
                    map.put("widget1", text1);
                    ll_widget1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentIndex = bean.getIndex();
                            boolean isMutiSelect;
                            if (bean.getMulti() == 1)
                                isMutiSelect = true;
                            else
                                isMutiSelect = false;

                            // A single-file field that already holds one file refuses more, and a
                            // multi field stops at 9. Otherwise the selector may return up to 9
                            // minus the current count; a multi field holding 4 files allows 5
                            // more.
                            if (!isMutiSelect && fileLits.size() == 1) {
                                Toast.makeText(RenXinTemplateSendActivity.this, "最多只能选择1个文件", Toast.LENGTH_SHORT).show();
                            } else if (isMutiSelect && fileLits.size() == 9) {
                                Toast.makeText(RenXinTemplateSendActivity.this, "最多只能选择9个文件", Toast.LENGTH_SHORT).show();
                            } else {
                                MediaHelper.SelectorFiles(RenXinTemplateSendActivity.this, 9 - fileLits.size(), isMutiSelect, false, true);
                            }
                        }
                    });

                    // Forwarded attachments are already on the server, so their codes go into
                    // fileLits in place of paths and updateFile skips them.
                    if (attachs != null && attachs.size() > 0) {
                        for (int i = 0; i < attachs.size(); i++) {
                            final String fileCode = attachs.get(i).getCode();
                            View file_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
                            file_view.setTag(fileCode);
                            ll_widget1.addView(file_view);

                            RelativeLayout rl_attach = (RelativeLayout) file_view.findViewById(R.id.rl_attach);
                            TextView attch_name = (TextView) file_view.findViewById(R.id.attch_name);
                            TextView attach_size = (TextView) file_view.findViewById(R.id.attach_size);
                            TextView attach_del = (TextView) file_view.findViewById(R.id.attach_del);
                            ImageView icon_image = (ImageView) file_view.findViewById(R.id.icon_image);

                            rl_attach.setVisibility(View.VISIBLE);
                            attch_name.setText(attachs.get(i).getName());
                            icon_image.setImageResource(Utility.showFileIcon(attachs.get(i).getName()));
                            attach_size.setText(FileHelper.getReadableFileSize(attachs.get(i).getSize()));

                            rl_attach.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });

                            // Deletion is posted to the handler. It removes the row view, the code
                            // from fileLits and the matching Info from attachs, keeping the
                            // parallel lists aligned.
                            attach_del.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View arg0) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            ll_widget1.removeView(ll_widget1.findViewWithTag(fileCode));
                                            fileLits.remove(fileCode);

                                            for (Info info : attachs) {
                                                if (info.getCode().equals(fileCode)) {
                                                    attachs.remove(info);
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }
                            });

                            fileLits.add(fileCode);
                        }
                    }

                    // 附件_P holds the saved fileLits and the field-name key holds the saved
                    // attachs. Both come back from the draft map as Object[] and are re-parsed
                    // into typed lists. attachs is rebuilt from them in the same order, so the
                    // pairing by index survives.
                    if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                        attachs.clear();
                        Gson gson = Utility.CreateGson();
                        String fieldStr = gson.toJson((Object[]) draftMap.get("附件_P"));
                        fileLits = gson.fromJson(fieldStr, new TypeToken<ArrayList<String>>() {
                        }.getType());
                        String advJson = gson.toJson((Object[]) draftMap.get(bean.getName()));

                        ArrayList<Info> datas = gson.fromJson(advJson, new TypeToken<ArrayList<Info>>() {
                        }.getType());
                        for (int i = 0; i < fileLits.size(); i++) {
                            // Local-path entries get a fresh upload code, while server entries
                            // keep the code saved with them. The row view is tagged with that code
                            // for deletion.
                            String fileCode = Utility.GetGUID();
                            if (fileLits.get(i).contains("/") || fileLits.get(i).contains(".")) {

                            } else {
                                fileCode = datas.get(i).getCode();
                            }

                            View file_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
                            final String finalFileCode = fileCode;
                            file_view.setTag(fileCode);
                            ll_widget1.addView(file_view);

                            RelativeLayout rl_attach = (RelativeLayout) file_view.findViewById(R.id.rl_attach);
                            TextView attch_name = (TextView) file_view.findViewById(R.id.attch_name);
                            TextView attach_size = (TextView) file_view.findViewById(R.id.attach_size);
                            TextView attach_del = (TextView) file_view.findViewById(R.id.attach_del);
                            ImageView icon_image = (ImageView) file_view.findViewById(R.id.icon_image);

                            rl_attach.setVisibility(View.VISIBLE);
                            attch_name.setText(datas.get(i).getName());
                            icon_image.setImageResource(Utility.showFileIcon(datas.get(i).getName()));
                            attach_size.setText(FileHelper.getReadableFileSize(datas.get(i).getSize()));

                            final int finalI = i;
                            final String finalPath = fileLits.get(i);
                            rl_attach.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });

                            attach_del.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View arg0) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            ll_widget1.removeView(ll_widget1.findViewWithTag(finalFileCode));
                                            if (finalPath.contains("/") || finalPath.contains(".")) {
                                                fileLits.remove(finalPath);
                                            } else {
                                                fileLits.remove(finalFileCode);
                                            }

                                            for (Info info : attachs) {
                                                if (info.getCode().equals(finalFileCode)) {
                                                    attachs.remove(info);
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }
                            });

                            // Local files get a new Info with the name and size read from disk;
                            // server entries reuse the saved Info.
                            if (fileLits.get(i).contains("/") || fileLits.get(i).contains(".")) {
                                File file = new File(fileLits.get(i));
                                Info info = new Info();
                                info.setName(file.getName());
                                info.setSize(file.length());
                                info.setCode(fileCode);
                                attachs.add(info);
                            } else {
                                attachs.add(datas.get(i));
                            }
                        }
                    }
                }

            } else if (type.equals("photo")) {
                // isHave marks that a photo field exists. Forwarded photos and code-only images
                // restored in DEL_PHOTO then belong to the photo lists instead of the camera
                // lists.
                isHave = true;

                // Forwarded photos are server items, so their codes go into photoPics and
                // updateFile does not upload them.
                if (forwardPhotos != null && forwardPhotos.size() > 0) {
                    for (Info info : forwardPhotos) {
                        photoPics.add(info.getCode());
                        photoLists.add(info);
                    }
                }

                // Draft photos replace both lists from 图片_P and the field-name key. This happens
                // before the adapter is created, so the adapter sees the restored list instance.
                if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                    Gson gson = Utility.CreateGson();
                    String fieldStr = gson.toJson((Object[]) draftMap.get("图片_P"));
                    photoPics = gson.fromJson(fieldStr, new TypeToken<ArrayList<String>>() {
                    }.getType());
                    String advJson = gson.toJson((Object[]) draftMap.get(bean.getName()));
                    photoLists = gson.fromJson(advJson, new TypeToken<ArrayList<Info>>() {
                    }.getType());
                }

                LinearLayout ll_pic = (LinearLayout) view.findViewById(R.id.ll_pic);
                View option_pic = view.findViewById(R.id.option_pic);
                MeansGridView gv_img = (MeansGridView) view.findViewById(R.id.gv_pic);

                // The adapter keeps this photoPics instance. Later changes clear and add to the
                // list rather than reassigning it, which keeps the grid in step after
                // notifyDataSetChanged.
                RenXinPicAdapter adapter = new RenXinPicAdapter(this, photoPics);
                gv_img.setAdapter(adapter);
                gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        currentIndex = bean.getIndex();
                        // The position equal to the picture count is the add cell after the last
                        // picture. A single field picks 1 photo and a multi field picks up to 9
                        // minus the current count. Tapping a picture opens the viewer with the
                        // whole list, and the result comes back as DEL_PHOTO.
                        if (position == photoPics.size()) {
                            if (bean.getMulti() == 0)
                                MediaHelper.SelectorPhoto(RenXinTemplateSendActivity.this, 1, true);
                            else
                                MediaHelper.SelectorPhoto(RenXinTemplateSendActivity.this, 9 - photoPics.size(), true);
                        } else {
                            Intent intent = new Intent(RenXinTemplateSendActivity.this, RenXinImageViewActivity.class);
                            intent.putExtra("image_index", position);
                            intent.putExtra("image_urls", (Serializable) photoPics);
                            startActivityForResult(intent, DEL_PHOTO);
                        }
                    }
                });

                ll_pic.setVisibility(View.VISIBLE);
                if (bean.getNot_null() == 1)
                    option_pic.setVisibility(View.VISIBLE);

                // widget holds the adapter, so photo results can notify the grid.
                map.put("widget", adapter);

            } else if (type.equals("camera")) {
                // Scans all fields for a photo field, because the camera row may be built before
                // the photo row sets isHave.
                for (TemplateBean bean1 : fieldLists) {
                    if (bean1.getType().equals("photo")) {
                        isHave = true;
                        break;
                    }
                }

                // Forwarded photos go to the camera lists only when the template has no photo
                // field.
                if (!isHave && forwardPhotos != null && forwardPhotos.size() > 0) {
                    for (Info info : forwardPhotos) {
                        takePics.add(info.getCode());
                        takeLists.add(info);
                    }
                }

                if (draftId > 0 && draftMap.containsKey(bean.getName())) {
                    Gson gson = Utility.CreateGson();
                    String fieldStr = gson.toJson((Object[]) draftMap.get("拍照_P"));
                    takePics = gson.fromJson(fieldStr, new TypeToken<ArrayList<String>>() {
                    }.getType());
                    String advJson = gson.toJson((Object[]) draftMap.get(bean.getName()));
                    takeLists = gson.fromJson(advJson, new TypeToken<ArrayList<Info>>() {
                    }.getType());
                }

                LinearLayout ll_pic = (LinearLayout) view.findViewById(R.id.ll_pic);
                View option_pic = view.findViewById(R.id.option_pic);
                MeansGridView gv_img = (MeansGridView) view.findViewById(R.id.gv_pic);

                RenXinPicAdapter adapter = new RenXinPicAdapter(this, takePics);
                gv_img.setAdapter(adapter);
                gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        currentIndex = bean.getIndex();
                        // The add cell starts a capture; each capture adds one picture.
                        if (position == takePics.size()) {
                            MediaHelper.CatchPicture(RenXinTemplateSendActivity.this, true);
                        } else {
                            Intent intent = new Intent(RenXinTemplateSendActivity.this, RenXinImageViewActivity.class);
                            intent.putExtra("image_index", position);
                            intent.putExtra("image_urls", (Serializable) takePics);
                            startActivityForResult(intent, DEL_PHOTO);
                        }
                    }
                });

                ll_pic.setVisibility(View.VISIBLE);
                if (bean.getNot_null() == 1)
                    option_pic.setVisibility(View.VISIBLE);

                map.put("widget", adapter);
            }

            lists.add(map);
        }

        // Closes the loading dialog 200 ms after all rows are built, if one was shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pd != null)
                    UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
            }
        }, 200);
    }

    /**
     * Looks up a prefill value for a field id in data_list, whose keys take the form field_<id>.
     * Example: key field_12 holding "abc" returns "abc" for id 12. The first key matching the id
     * decides: an empty value stops the search and yields null, as does a missing entry. The rest
     * of each key must parse with Integer.parseInt.
     */
    private String onValues(int id) throws Exception {
        if (data_list != null) {
            for (String key : data_list.keySet()) {
                if (key.contains("field_") && data_list.get(key) != null) {
                    String s = data_list.get(key).toString();
                    int field_id = Integer.parseInt(key.replace("field_", ""));
                    if (id == field_id) {
                        if (!TextUtils.isEmpty(s))
                            return s;
                        else
                            break;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Folder selection is kept in three forms. currentDirsIds is the comma-joined ids used as the
     * picker's preselection, dirLists holds the id/name maps saved in drafts, and dirList (below)
     * holds the integer ids sent to the server. All three are reset together.
     */
    private String currentDirsIds = "";
    private ArrayList<HashMap<String, Object>> dirLists = new ArrayList<>();

    /**
     * Shows the tag and/or folder rows inside the given field row when the template allows tagging
     * or archiving. It registers their views in otherWidget for the 1004 result and restores a
     * draft's selection. Null allow flags count as not allowed.
     */
    private void onUpdateTagOrDirUi(View view, HashMap<String, Object> draftMap) throws Exception {
        if (templateInfo != null && ((templateInfo.getAllow_tag() != null && templateInfo.getAllow_tag() == 1) || (templateInfo.getAllow_archive() != null && templateInfo.getAllow_archive() == 1))) {
            LinearLayout ll_folder = (LinearLayout) view.findViewById(R.id.ll_folder);
            ll_folder.setVisibility(View.VISIBLE);

            // Tapping the tag row opens the tag picker; its delete button clears tagMap and
            // currentTagId, so no tag is sent or saved.
            if (templateInfo.getAllow_tag() != null && templateInfo.getAllow_tag() == 1) {
                RelativeLayout rl_tag = (RelativeLayout) view.findViewById(R.id.rl_tag);
                final TextView tagName = (TextView) view.findViewById(R.id.tagName);
                final View tag_color = view.findViewById(R.id.tag_color);
                final TextView tag_delete = (TextView) view.findViewById(R.id.tag_delete);

                rl_tag.setVisibility(View.VISIBLE);

                otherWidget.put("tag_name", tagName);
                otherWidget.put("tag_color", tag_color);
                otherWidget.put("tag_delete", tag_delete);
                rl_tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTagOrDir("标签", 1004);
                    }
                });

                tag_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tagMap = null;
                        tag_color.setVisibility(View.GONE);
                        tagName.setText("标签");
                        currentTagId = "";
                        tag_delete.setVisibility(View.GONE);
                    }
                });

                if (draftId > 0 && draftMap.containsKey("标签")) {
                    tagMap = (HashMap<String, Object>) draftMap.get("标签");
                    String color = tagMap.get("color").toString();
                    tag_delete.setVisibility(View.VISIBLE);
                    tagName.setText(tagMap.get("name").toString());
                    // The tag dot's background must be a GradientDrawable so its fill color can be
                    // changed.
                    GradientDrawable tagGrad = (GradientDrawable) tag_color.getBackground();
                    // Tag colors may be rgb(r,g,b), a 7-character #rrggbb, or another # form that
                    // gets a 0 after each character, so #f0a becomes #f000a0. An rgb value with
                    // fewer than three parts falls back to red.
                    if (color.toLowerCase().startsWith("rgb(")) {
                        String rgbString = color.toLowerCase().replace("rgb(", "").replace(")", "");
                        String[] rgbs = rgbString.split(",");

                        if (rgbs.length < 3) {
                            tagGrad.setColor(Color.RED);
                        } else {
                            tagGrad.setColor(Color.rgb(Integer.parseInt(rgbs[0].trim()), Integer.parseInt(rgbs[1].trim()), Integer.parseInt(rgbs[2].trim())));
                        }
                    } else {
                        if (color.length() == 7) {
                            tagGrad.setColor(Color.parseColor(color));
                        } else {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("#");
                            for (int i = 1; i < color.length(); i++) {
                                buffer.append(String.valueOf(color.charAt(i)));
                                buffer.append("0");
                            }
                            tagGrad.setColor(Color.parseColor(buffer.toString()));
                        }
                    }
                    tag_color.setVisibility(View.VISIBLE);

                    currentTagId = tagMap.get("id").toString();
                }
            }

            // The folder row opens the folder picker; its delete button clears all three folder
            // forms.
            if (templateInfo.getAllow_archive() != null && templateInfo.getAllow_archive() == 1) {
                LinearLayout ll_dir = (LinearLayout) view.findViewById(R.id.ll_dir);
                final TextView dirName = (TextView) view.findViewById(R.id.dirName);
                final TextView dir_delete = (TextView) view.findViewById(R.id.dir_delete);

                ll_dir.setVisibility(View.VISIBLE);

                otherWidget.put("dir_name", dirName);
                otherWidget.put("dir_delete", dir_delete);
                ll_dir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTagOrDir("文件夹", 1004);
                    }
                });

                dir_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dirLists.clear();
                        dirList.clear();
                        dirName.setText("文件夹");
                        currentDirsIds = "";
                        dir_delete.setVisibility(View.GONE);
                    }
                });

                // Draft folders come back as an Object[] of maps. Their ids must parse as
                // integers. Names are joined with 、 and ids with ,, so folders 3 A and 8 B show
                // A、B with currentDirsIds 3,8.
                if (draftId > 0 && draftMap.containsKey("文件夹")) {
                    Object[] fields = (Object[]) draftMap.get("文件夹");
                    Gson gson = Utility.CreateGson();
                    String fieldStr = gson.toJson(fields);
                    dirLists.clear();
                    dirLists = gson.fromJson(fieldStr, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType());
                    dir_delete.setVisibility(View.VISIBLE);
                    String names = "";
                    currentDirsIds = "";
                    dirList.clear();
                    for (HashMap<String, Object> map : dirLists) {
                        if (!names.equals("")) {
                            names += "、";
                            currentDirsIds += ",";
                        }

                        names += map.get("name").toString();
                        currentDirsIds += Integer.parseInt(map.get("id").toString());

                        dirList.add(Integer.parseInt(map.get("id").toString()));
                    }
                    dirName.setText(names);
                }
            }
        }
    }

    /**
     * Shows the reminder row when the template allows reminders. Tapping it opens
     * RemindConfigActivity, whose result arrives as 1005. The delete button clears remindType, and
     * remindType alone decides whether reminder settings are sent or saved.
     */
    private void onUpdateRemindUi(View view, HashMap<String, Object> draftMap) throws Exception {
        if (templateInfo != null && templateInfo.getAllow_remind() != null && templateInfo.getAllow_remind() == 1) {
            LinearLayout ll_remind = (LinearLayout) view.findViewById(R.id.ll_remind);
            final TextView tv_remind_time = (TextView) view.findViewById(R.id.tv_remind_time);
            final TextView tv_remind_users = (TextView) view.findViewById(R.id.tv_remind_users);
            final TextView remind_delete = (TextView) view.findViewById(R.id.remind_delete);

            ll_remind.setVisibility(View.VISIBLE);

            otherWidget.put("remind_time", tv_remind_time);
            otherWidget.put("remind_users", tv_remind_users);
            otherWidget.put("remind_delete", remind_delete);
            ll_remind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String time = "";
                    // finishTimeIndex is 0 until a datetime picker has been opened. The time is
                    // only taken when that field is named 要求完成时间.
                    if (finishTimeIndex != 0) {
                        TextView finishTime = (TextView) lists.get(finishTimeIndex - 1).get("widget");
                        String title = lists.get(finishTimeIndex - 1).get("name").toString();
                        if (!TextUtils.isEmpty(title) && title.equals("要求完成时间")) {
                            time = finishTime.getText().toString();
                        }
                    }

                    Intent intent = new Intent(RenXinTemplateSendActivity.this, RemindConfigActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("FINISH_TIME", time);
                    bundle.putBoolean("isTemplateRemind", true);

                    // One list holding the to, cc and bcc lists, in that order.
                    ArrayList toUsers = new ArrayList<>();
                    toUsers.add(toList);
                    toUsers.add(ccList);
                    toUsers.add(bccList);

                    bundle.putParcelableArrayList("to_users", toUsers);
                    intent.putExtras(bundle);

                    CommonUtils.launchActivityForResult(RenXinTemplateSendActivity.this, intent, 1005);
                }
            });

            // The other reminder fields keep their values after deletion, but they are ignored
            // while remindType is empty.
            remind_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_remind_time.setText("");
                    tv_remind_users.setText("");
                    remind_delete.setVisibility(View.GONE);
                    remindType = "";
                }
            });

            // When a draft has remind_type, it must also hold remind_workdate, remind_users and
            // remind_names; range and time are optional.
            if (draftId > 0 && draftMap.containsKey("remind_type")) {
                remindType = draftMap.get("remind_type").toString();
                remind_workdate = Boolean.parseBoolean(draftMap.get("remind_workdate").toString());
                remindUser = draftMap.get("remind_users").toString();
                remindNames = draftMap.get("remind_names").toString();
                if (draftMap.containsKey("remind_range"))
                    remindRange = draftMap.get("remind_range").toString();
                if (draftMap.containsKey("remind_time"))
                    remindTime = draftMap.get("remind_time").toString();
                tv_remind_users.setText(remindNames);
                remind_delete.setVisibility(View.VISIBLE);
                // Codes: 00 is one-off at remindTime, 01 to 04 are fixed lead times, 10 is daily,
                // 11 is weekly on remindRange, and 12 is monthly on day remindRange. 13 is yearly,
                // where remindRange is month-day, so 3-15 at 09:00 renders 每年3月15日09:00提醒.
                String text = "";
                if (remindType.equals("00"))
                    text = remindTime + "提醒";
                else if (remindType.equals("01"))
                    text = "提前10分钟提醒";
                else if (remindType.equals("02"))
                    text = "提前30分钟提醒";
                else if (remindType.equals("03"))
                    text = "提前1小时提醒";
                else if (remindType.equals("04"))
                    text = "提前1天提醒";
                else if (remindType.equals("10"))
                    text = "每天" + remindTime + "提醒";
                else if (remindType.equals("11"))
                    text = "每周" + remindRange + remindTime + "提醒";
                else if (remindType.equals("12"))
                    text = "每月" + remindRange + "号" + remindTime + "提醒";
                else if (remindType.equals("13")) {
                    String[] date = remindRange.split("-");
                    text = "每年" + date[0] + "月" + date[1] + "日" + remindTime + "提醒";
                }

                tv_remind_time.setText(text);
            }
        }
    }

    /**
     * Opens RenXinMoveActivity in selection mode for either 标签 or 文件夹, passing the current ids as
     * value so they appear selected. Both modes return through the same request code and are told
     * apart by the type extra.
     */
    private void onTagOrDir(String type, int requestCode) {
        Intent intent = new Intent(RenXinTemplateSendActivity.this, RenXinMoveActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("msgIds", "");
        intent.putExtra("getInfo", true);
        intent.putExtra("isSend", true);

        // A value is only passed when something is selected; an empty selection opens the picker
        // without one.
        if (type.equals("标签") && !TextUtils.isEmpty(currentTagId)) {
            intent.putExtra("value", currentTagId);
        }

        if (type.equals("文件夹") && !TextUtils.isEmpty(currentDirsIds)) {
            intent.putExtra("value", currentDirsIds);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the upload receiver; errors, such as one from a receiver that was never
        // registered, are only logged.
        super.onDestroy();
        try {
            if (receiver != null)
                unregisterReceiver(receiver);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Folder ids as integers, sent as the 文件夹 array in onSend.
     */
    private List<Integer> dirList = new ArrayList<>();

    /**
     * True while the recording plays; a tap on the bubble then stops playback instead of starting
     * it again.
     */
    private boolean playing;

    /**
     * Reminder settings from the 1005 result or a draft. remindType is a two-character code, and
     * an empty or null value means no reminder.
     */
    private boolean remind_workdate;
    private String remindType;
    private String remindRange;
    private String remindTime;
    private String remindUser;
    private String remindNames;

    /**
     * Index of the last datetime field whose picker was opened; 0 means none.
     */
    private int finishTimeIndex = 0;
    /**
     * 1-based index of the field whose picker or action was last used; onActivityResult and
     * showVoice address lists with currentIndex - 1.
     */
    private int currentIndex = 0;
    /**
     * True once a photo field is known to exist; it routes forwarded and code-only images to the
     * photo lists.
     */
    private boolean isHave = false;
    /**
     * Server-side picture Infos from a forward, plus draft entries added on DEL_PHOTO. They are
     * used to restore code-only entries that come back from the image viewer.
     */
    private List<Info> forwardPhotos = new ArrayList<>();

    /**
     * Current recipients of the 接收人, 抄送 and 密送 fields as id/name maps, passed to the reminder
     * screen.
     */
    private ArrayList<HashMap<String, Object>> toList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> ccList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> bccList = new ArrayList<>();

    /**
     * Shared playback listener, created when a voice row is built.
     */
    private VoicePlayListener voicePlayListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == DATA_LIST) {
                // The shown text holds the option texts, and the tag keeps the comma list of
                // values that onSend and onSave send.
                String values = data.getStringExtra("values");
                String texts = data.getStringExtra("texts");

                TextView tv = (TextView) lists.get(currentIndex - 1).get("widget");
                tv.setText(texts);
                tv.setTag(values);

                ((TextView) lists.get(currentIndex - 1).get("widget")).setError(null);

            } else if (requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()) {
                TextView tv = (TextView) lists.get(currentIndex - 1).get("widget1");
                tv.setError(null);

                final String code = data.getExtras().getString("value");

                // Replaces any earlier scan result view, which is tagged with the field index, and
                // stores the new code as the layout's tag for onSend and onSave.
                final LinearLayout layout = (LinearLayout) lists.get(currentIndex - 1).get("widget");
                final View barcode_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
                if (layout.getTag() != null) {
                    layout.removeView(layout.findViewWithTag(currentIndex));
                }

                layout.setTag(code);
                barcode_view.setTag(currentIndex);
                layout.addView(barcode_view);

                final LinearLayout ll_barcode = (LinearLayout) barcode_view.findViewById(R.id.ll_barcode);
                TextView code_text = (TextView) barcode_view.findViewById(R.id.code_text);
                TextView copy = (TextView) barcode_view.findViewById(R.id.copy);
                TextView open = (TextView) barcode_view.findViewById(R.id.open);
                TextView delete = (TextView) barcode_view.findViewById(R.id.delete);

                ll_barcode.setVisibility(View.VISIBLE);
                code_text.setText(code);
                // The open button is only offered for codes starting with http, which are then
                // viewed through an ACTION_VIEW intent.
                if (code.startsWith("http")) {
                    open.setVisibility(View.VISIBLE);
                } else {
                    open.setVisibility(View.GONE);
                }

                ll_barcode.setOnClickListener(null);

                copy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utility.CopyText(code, RenXinTemplateSendActivity.this);
                    }
                });

                open.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(code));
                        startActivity(intent);
                    }
                });

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layout.removeView(barcode_view);
                        layout.setTag(null);
                    }
                });

            } else if (requestCode == LOCATION) {
                // A location named other than 我的位置 shows and sends its name as the address; 我的位置
                // keeps the address the picker returned.
                location = Utility.CreateGson().fromJson(data.getStringExtra("location"), Location.class);
                if (location != null) {
                    TextView tv = (TextView) lists.get(currentIndex - 1).get("widget");
                    if (!location.getName().equals("我的位置")) {
                        location.setAddrStr(location.getName());
                    }

                    tv.setText(location.getAddrStr());
                    tv.setError(null);
                }

            } else if (requestCode == USER_DEP) {
                // The selector returns a JSON array of {id, name}. Ids and names are both joined
                // with ,; for example, users 5 A and 7 B show A,B with the tag 5,7, or type;json
                // when the org is not cached on the client.
                String userData = data.getStringExtra("args");
                if (!TextUtils.isEmpty(userData)) {
                    String userIds = "";
                    String userNames = "";
                    ArrayList<HashMap<String, Object>> users = Utility.CreateGson().fromJson(userData, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType());
                    for (HashMap<String, Object> user : users) {
                        if (!userIds.equals("")) {
                            userIds += ",";
                            userNames += ",";
                        }

                        userIds += user.get("id");
                        userNames += user.get("name");
                    }

                    TextView tv = (TextView) lists.get(currentIndex - 1).get("widget");
                    tv.setText(userNames);
                    tv.setError(null);

                    String type = lists.get(currentIndex - 1).get("type").toString();
                    if (app.getCurrentUser(false).getClient_not_cache_org() == 1) {
                        tv.setTag(type + ";" + userData);
                    } else {
                        tv.setTag(userIds);
                    }

                    // user_dep keeps the raw JSON, which is what onSend parses and onSave stores.
                    lists.get(currentIndex - 1).put("user_dep", userData);

                    String wigetName = lists.get(currentIndex - 1).get("name").toString();

                    // Only user fields named 接收人, 抄送 or 密送 update the recipient lists used by the
                    // reminder screen.
                    if (type.equals("user")) {
                        if (wigetName.equals("接收人")) {
                            toList.clear();
                            toList.addAll(users);
                        } else if (wigetName.equals("抄送")) {
                            ccList.clear();
                            ccList.addAll(users);
                        } else if (wigetName.equals("密送")) {
                            bccList.clear();
                            bccList.addAll(users);
                        }
                    }
                }

            } else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
                TextView tv = (TextView) lists.get(currentIndex - 1).get("widget1");
                tv.setError(null);

                // Each new recording gets a fresh upload code. It is only accepted when the path
                // is non-empty, the duration is positive and the file exists with content;
                // otherwise a toast asks for a new recording.
                audioFilePath = data.getExtras().getString("path");
                audioSeconds = data.getIntExtra("second", 0);
                audioFileCode = Utility.GetGUID();

                if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0) {
                    File file = new File(audioFilePath);
                    if (file.exists() && file.length() > 0) {
                        video = new HashMap<>();
                        video.put("code", audioFileCode);
                        video.put("seconds", audioSeconds);

                        showVoice();
                    } else {
                        Toast.makeText(this, "录音失败,请重新进行录音!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "录音失败,请重新进行录音!", Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                if (data != null) {
                    // Each chosen path is skipped with a toast when the file has no content or is
                    // already in fileLits. Otherwise it gets a fresh code, a row view, an Info and
                    // a fileLits entry, appended together to keep the pairing.
                    List<String> paths = (List<String>) data.getSerializableExtra("data");
                    TextView tv = (TextView) lists.get(currentIndex - 1).get("widget1");
                    tv.setError(null);

                    for (String filePath : paths) {
                        final File file = new File(filePath);
                        if (file == null || file.length() == 0) {
                            Toast.makeText(this, "文件[" + file.getName() + "] 内容为空,无法上传!", Toast.LENGTH_SHORT).show();
                            continue;
                        }

                        int index = fileLits.indexOf(filePath);
                        if (index != -1) {
                            Toast.makeText(this, "文件已添加", Toast.LENGTH_SHORT).show();
                            continue;
                        }

                        final String fileCode = Utility.GetGUID();
                        final LinearLayout layout = (LinearLayout) lists.get(currentIndex - 1).get("widget");
                        View file_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
                        file_view.setTag(fileCode);
                        layout.addView(file_view);

                        RelativeLayout rl_attach = (RelativeLayout) file_view.findViewById(R.id.rl_attach);
                        TextView attch_name = (TextView) file_view.findViewById(R.id.attch_name);
                        TextView attach_size = (TextView) file_view.findViewById(R.id.attach_size);
                        TextView attach_del = (TextView) file_view.findViewById(R.id.attach_del);
                        ImageView icon_image = (ImageView) file_view.findViewById(R.id.icon_image);

                        rl_attach.setVisibility(View.VISIBLE);
                        attch_name.setText(file.getName());
                        icon_image.setImageResource(Utility.showFileIcon(file.getName()));
                        attach_size.setText(FileHelper.getReadableFileSize(file.length()));

                        rl_attach.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        attach_del.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View arg0) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        layout.removeView(layout.findViewWithTag(fileCode));
                                        fileLits.remove(filePath);

                                        for (Info info : attachs) {
                                            if (info.getCode().equals(fileCode)) {
                                                attachs.remove(info);
                                                break;
                                            }
                                        }
                                    }
                                });
                            }
                        });

                        // attachs and fileLits are appended in the same step, so index i of both
                        // refers to this file.
                        Info info = new Info();
                        info.setName(file.getName());
                        info.setSize(file.length());
                        info.setCode(fileCode);
                        attachs.add(info);
                        fileLits.add(filePath);
                    }

                    // Net-disk files are already on the server, so their last_code goes into
                    // fileLits in place of a path, which keeps them out of updateFile's uploads.
                    // Their Info records the source netdisk, personal when look is 0 and public
                    // otherwise.
                    if (data.hasExtra("netdisk")) {
                        List<NetDiskInfo> lists = (List<NetDiskInfo>) data.getSerializableExtra("netdisk");
                        for (final NetDiskInfo netdiskInfo : lists) {
                            final String fileCode = netdiskInfo.getLast_code();
                            final LinearLayout layout = (LinearLayout) this.lists.get(currentIndex - 1).get("widget");
                            View file_view = getLayoutInflater().inflate(R.layout.renxin_common_template, null);
                            file_view.setTag(fileCode);
                            layout.addView(file_view);

                            RelativeLayout rl_attach = (RelativeLayout) file_view.findViewById(R.id.rl_attach);
                            TextView attch_name = (TextView) file_view.findViewById(R.id.attch_name);
                            TextView attach_size = (TextView) file_view.findViewById(R.id.attach_size);
                            TextView attach_del = (TextView) file_view.findViewById(R.id.attach_del);
                            ImageView icon_image = (ImageView) file_view.findViewById(R.id.icon_image);

                            rl_attach.setVisibility(View.VISIBLE);
                            attch_name.setText(netdiskInfo.getName());
                            icon_image.setImageResource(Utility.showFileIcon(netdiskInfo.getName()));
                            attach_size.setText(FileHelper.getReadableFileSize(netdiskInfo.getLast_size()));

                            rl_attach.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });

                            attach_del.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View arg0) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            layout.removeView(layout.findViewWithTag(fileCode));
                                            fileLits.remove(fileCode);
                                            for (Info info : attachs) {
                                                if (info.getCode().equals(fileCode)) {
                                                    attachs.remove(info);
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }
                            });

                            Info info = new Info(netdiskInfo.getName(), netdiskInfo.getLast_code(), netdiskInfo.getLast_size(), "netdisk", netdiskInfo.getLook() == 0 ? "personal" : "public", netdiskInfo.getCreate_uid(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(netdiskInfo.getLast_update_time()));
                            attachs.add(info);
                            fileLits.add(fileCode);
                        }
                    }

                }

            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                if (data.getExtras() != null) {
                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if (photos != null && !photos.isEmpty()) {
                        // A single-select photo field replaces its pictures with the new pick,
                        // while a multi field appends. Each photo is added by its original path.
                        String isMulti = lists.get(currentIndex - 1).get("isMulti").toString();
                        RenXinPicAdapter adapter = (RenXinPicAdapter) lists.get(currentIndex - 1).get("widget");
                        String type = lists.get(currentIndex - 1).get("type").toString();

                        if (isMulti.equals("0")) {
                            photoPics.clear();
                            photoLists.clear();
                        }

                        for (PhotoModel model : photos)
                            updatePic(type, model.getOriginalPath());
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
                // The captured picture is compressed to a jpg within 1024 by 1024 through
                // BitmapHelper, and the returned path is what gets added and later uploaded.
                String path = BitmapHelper.compressBitmap(RenXinTemplateSendActivity.this, app.getCurrentUser(false).getUser_id().toString(), CommonUtils.query(app.getApplicationContext(), MediaHelper.PicturePath), "jpg", 1024, 1024, false);

                String isMulti = lists.get(currentIndex - 1).get("isMulti").toString();
                RenXinPicAdapter adapter = (RenXinPicAdapter) lists.get(currentIndex - 1).get("widget");
                String type = lists.get(currentIndex - 1).get("type").toString();
                // A single-select camera field keeps only the latest capture.
                if (isMulti.equals("0")) {
                    takePics.clear();
                    takeLists.clear();
                }
                updatePic(type, path);
                adapter.notifyDataSetChanged();

            } else if (requestCode == DEL_PHOTO) {
                // The viewer returns the pictures still kept, and the field's lists are rebuilt
                // from them. Local paths are re-added through updatePic with fresh codes. Server
                // codes are looked up in forwardPhotos to recover their Info.
                if (data != null && data.getExtras() != null) {
                    try {
                        ArrayList<String> images = (ArrayList<String>) data.getExtras().getSerializable("pics");
                        RenXinPicAdapter adapter = (RenXinPicAdapter) lists.get(currentIndex - 1).get("widget");
                        String type = lists.get(currentIndex - 1).get("type").toString();
                        if (type.equals("photo")) {
                            // In draft mode the current Info entries are copied into forwardPhotos
                            // first, because restored server pictures can only be found there
                            // during the rebuild.
                            if (draftId > 0)
                                forwardPhotos.addAll(photoLists);
                            photoPics.clear();
                            photoLists.clear();
                        } else {
                            if (draftId > 0)
                                forwardPhotos.addAll(takeLists);
                            takeLists.clear();
                            takePics.clear();
                        }

                        if (images != null && images.size() > 0) {
                            for (String imagePath : images) {
                                if (imagePath.contains(".") || imagePath.contains("/")) {
                                    updatePic(type, imagePath);
                                } else {
                                    // Code-only entries go to the photo lists when a photo field
                                    // exists and to the camera lists otherwise, whichever grid was
                                    // opened.
                                    if (isHave) {
                                        for (Info info1 : forwardPhotos) {
                                            if (info1.getCode().equals(imagePath)) {
                                                photoLists.add(info1);
                                                photoPics.add(imagePath);
                                                break;
                                            }
                                        }
                                    } else {
                                        for (Info info1 : forwardPhotos) {
                                            if (info1.getCode().equals(imagePath)) {
                                                takeLists.add(info1);
                                                takePics.add(imagePath);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            } else if (requestCode == 1004) {
                String type = data.getStringExtra("type");
                // info is the picker's full element list; only checked elements count.
                List<RenXinFolderElement> Lists = (List<RenXinFolderElement>) data.getSerializableExtra("info");
                try {
                    if (type.equals("标签")) {
                        TextView tagName = (TextView) otherWidget.get("tag_name");
                        TextView tagDelete = (TextView) otherWidget.get("tag_delete");
                        View tagColor = (View) otherWidget.get("tag_color");

                        tagDelete.setVisibility(View.VISIBLE);
                        // If several tags are checked, the last checked one becomes the tag; an
                        // empty selection still shows the delete button but leaves the previous
                        // tag.
                        for (RenXinFolderElement e1 : Lists) {
                            if (e1.isChecked()) {
                                tagName.setText(e1.getName());
                                GradientDrawable tagGrad = (GradientDrawable) tagColor.getBackground();
                                if (e1.getColor().toLowerCase().startsWith("rgb(")) {
                                    String rgbString = e1.getColor().toLowerCase().replace("rgb(", "").replace(")", "");
                                    String[] rgbs = rgbString.split(",");

                                    if (rgbs.length < 3) {
                                        tagGrad.setColor(Color.RED);
                                    } else {
                                        tagGrad.setColor(Color.rgb(Integer.parseInt(rgbs[0].trim()), Integer.parseInt(rgbs[1].trim()), Integer.parseInt(rgbs[2].trim())));
                                    }
                                } else {
                                    if (e1.getColor().length() == 7) {
                                        tagGrad.setColor(Color.parseColor(e1.getColor()));
                                    } else {
                                        StringBuffer color = new StringBuffer();
                                        color.append("#");
                                        for (int i = 1; i < e1.getColor().length(); i++) {
                                            color.append(String.valueOf(e1.getColor().charAt(i)));
                                            color.append("0");
                                        }
                                        tagGrad.setColor(Color.parseColor(color.toString()));
                                    }
                                }
                                tagColor.setVisibility(View.VISIBLE);

                                tagMap = new HashMap<>();
                                tagMap.put("id", e1.getId());
                                tagMap.put("name", e1.getName());
                                tagMap.put("color", e1.getColor());

                                currentTagId = e1.getId() + "";
                            }
                        }
                    }

                    if (type.equals("文件夹")) {
                        TextView dirName = (TextView) otherWidget.get("dir_name");
                        TextView dirDelete = (TextView) otherWidget.get("dir_delete");

                        dirDelete.setVisibility(View.VISIBLE);
                        String names = "";
                        currentDirsIds = "";
                        dirLists.clear();
                        dirList.clear();
                        // Checked folders are collected in list order into the three folder forms;
                        // names use 、 and ids use ,.
                        for (RenXinFolderElement e1 : Lists) {
                            if (e1.isChecked()) {
                                if (!names.equals("")) {
                                    names += "、";
                                    currentDirsIds += ",";
                                }
                                names += e1.getName();
                                currentDirsIds += e1.getId();
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("id", e1.getId());
                                map.put("name", e1.getName());
                                dirLists.add(map);
                                dirList.add(e1.getId());
                            }
                        }
                        dirName.setText(names);
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            } else if (requestCode == 1005) {
                // remind_workdate defaults to true when the extra is missing; NAMES holds the
                // display names of the reminded users.
                remindType = data.getStringExtra("remind_type");
                remindRange = data.getStringExtra("remind_range");
                remindTime = data.getStringExtra("remind_time");
                remind_workdate = data.getBooleanExtra("remind_workdate", true);
                remindUser = data.getStringExtra("remind_users");
                remindNames = data.getStringExtra("NAMES");

                // An empty remindType means no reminder was chosen, so the row is left as it was.
                if (!TextUtils.isEmpty(remindType)) {
                    final TextView remind_time = (TextView) otherWidget.get("remind_time");
                    final TextView remind_users = (TextView) otherWidget.get("remind_users");
                    final TextView remind_delete = (TextView) otherWidget.get("remind_delete");

                    remind_users.setText(remindNames);
                    remind_delete.setVisibility(View.VISIBLE);
                    String text = "";
                    if (remindType.equals("00"))
                        text = remindTime + "提醒";
                    else if (remindType.equals("01"))
                        text = "提前10分钟提醒";
                    else if (remindType.equals("02"))
                        text = "提前30分钟提醒";
                    else if (remindType.equals("03"))
                        text = "提前1小时提醒";
                    else if (remindType.equals("04"))
                        text = "提前1天提醒";
                    else if (remindType.equals("10"))
                        text = "每天" + remindTime + "提醒";
                    else if (remindType.equals("11"))
                        text = "每周" + remindRange + remindTime + "提醒";
                    else if (remindType.equals("12"))
                        text = "每月" + remindRange + "号" + remindTime + "提醒";
                    else if (remindType.equals("13")) {
                        String[] date = remindRange.split("-");
                        text = "每年" + date[0] + "月" + date[1] + "日" + remindTime + "提醒";
                    }

                    remind_time.setText(text);
                }
            }
        }
    }

    /**
     * Appends a local image to the photo or camera pair of lists with a fresh code and its on-disk
     * name and size. Any type other than photo goes to the camera lists, and callers notify the
     * grid adapter afterwards.
     */
    private void updatePic(String type, String imagePath) {
        String picCode = Utility.GetGUID();
        Info info = new Info();
        final File file = new File(imagePath);
        info.setName(file.getName());
        info.setSize(file.length());
        info.setCode(picCode);
        if (type.equals("photo")) {
            photoPics.add(imagePath);
            photoLists.add(info);
        } else {
            takePics.add(imagePath);
            takeLists.add(info);
        }
    }

    /**
     * Redraws the voice widgets of the field at currentIndex. A playable recording, meaning a path
     * and a non-zero duration, is drawn by setVoiceView. Otherwise the bubble is hidden, its right
     * padding reset to 0 and the duration cleared.
     */
    private void showVoice() {
        ImageView iv_voice = (ImageView) lists.get(currentIndex - 1).get("widget");
        TextView tv_second = (TextView) lists.get(currentIndex - 1).get("widget1");
        TextView voice_del = (TextView) lists.get(currentIndex - 1).get("widget2");

        if (!TextUtils.isEmpty(audioFilePath) && audioSeconds != 0) {
            setVoiceView(iv_voice, tv_second, voice_del);
        } else {
            iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), 0, iv_voice.getPaddingBottom());
            iv_voice.setVisibility(View.GONE);
            tv_second.setText("");
            voice_del.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the voice bubble by duration, shows the seconds with a ″ mark, shows the delete button
     * and makes the bubble toggle playback.
     */
    public void setVoiceView(ImageView iv_voice, TextView tv_second, TextView voice_del) {
        // The right padding grows with duration: 8 seconds give dip2px(80) minus dip2px(5). Longer
        // clips are clamped to dip2px(150).
        int padding = DensityHelper.dip2px(this, audioSeconds * 10) - DensityHelper.dip2px(this, 5);
        if (padding > DensityHelper.dip2px(this, 150))
            padding = DensityHelper.dip2px(this, 150);
        iv_voice.setPadding(iv_voice.getPaddingLeft(), iv_voice.getPaddingTop(), padding, iv_voice.getPaddingBottom());
        tv_second.setText(audioSeconds + "\u2033");

        iv_voice.setVisibility(View.VISIBLE);
        voice_del.setVisibility(View.VISIBLE);

        iv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no local path, as for a forwarded voice, a tap does nothing.
                if (TextUtils.isEmpty(audioFilePath))
                    return;
                try {
                    if (playing) {
                        MediaHelper.StopVoicePlay(RenXinTemplateSendActivity.this);
                        iv_voice.setImageResource(R.drawable.voice_play_left_3);
                        playing = false;
                    } else {
                        // The mode is 1 when the user's chatVoiceCall setting is true and 0
                        // otherwise, and it is passed to PlayVoiceFile.
                        int mode = 0;
                        String bool = app.getCurrentUser(false)
                                .settings.get("chatVoiceCall").getValue();
                        if (Boolean.parseBoolean(bool)) {
                            mode = 1;
                        }

                        // The animation is started through post, after the animated drawable has
                        // been set on the view.
                        iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                        AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                        iv_voice.post(new Runnable() {
                            @Override
                            public void run() {
                                anim.start();
                            }
                        });

                        MediaHelper.PlayVoiceFile(audioFilePath, mode, RenXinTemplateSendActivity.this, voicePlayListener);
                        playing = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts uploads for the items that are still only on the device, all bound to appDataId, the
     * new message id. Voice goes first, then files, photos and camera pictures. Entries without /
     * or . are server items and are skipped. Each started upload adds its code to uploadings,
     * which Receiver counts down.
     */
    private void updateFile(int appDataId) {
        // 上传语音，可能存在0个文件的情况
        addVoice(appDataId);

        for (int i = 0; i < attachs.size(); i++) {
            Info info = attachs.get(i);
            // fileLits[i] decides whether attachs[i] is uploaded, and the Info's code becomes the
            // upload's file code.
            if (fileLits.get(i).contains("/") || fileLits.get(i).contains(".")) {
                addAttach(fileLits.get(i), info.getCode(), appDataId);
            }
        }

        for (int i = 0; i < photoLists.size(); i++) {
            Info info = photoLists.get(i);
            if (photoPics.get(i).contains("/") || photoPics.get(i).contains(".")) {
                addImage(photoPics.get(i), info.getCode(), appDataId);
            }
        }

        for (int i = 0; i < takeLists.size(); i++) {
            Info info = takeLists.get(i);
            if (takePics.get(i).contains("/") || takePics.get(i).contains(".")) {
                addImage(takePics.get(i), info.getCode(), appDataId);
            }
        }
    }

    /**
     * Codes of uploads started by this screen; each value is "Y" and only the keys matter.
     */
    private HashMap uploadings = new HashMap<>();

    /**
     * Starts a photo upload under taskmsg.photo, marks its code as pending and records the file in
     * the local file_record table.
     */
    public void addImage(String path, String filecode, int appDataId) {
        IMHelper.uploadAttach(app, "taskmsg.photo", path, filecode, appDataId, false);
        uploadings.put(filecode, "Y");
        setFileRecord("image", path);
    }

    /**
     * Same as addImage for attachments, under taskmsg.file.
     */
    public void addAttach(String path, String filecode, int appDataId) {
        IMHelper.uploadAttach(app, "taskmsg.file", path, filecode, appDataId, false);
        uploadings.put(filecode, "Y");
        setFileRecord("file", path);
    }

    /**
     * Uploads the recording under taskmsg.voice only when a local file with a positive duration
     * exists.
     */
    public void addVoice(int appDataId) {
        if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0) {
            IMHelper.uploadAttach(app, "taskmsg.voice", audioFilePath, audioFileCode, appDataId, false);
            uploadings.put(audioFileCode, "Y");
            setFileRecord("voice", audioFilePath);
        }
    }

    // 标题栏按钮
    public void onToolButtonClick(View v) {
        // btn_back closes the screen without saving; btn_more opens the popup menu built by
        // createMoreMenu.
        if (v.getId() == R.id.btn_back) {
            // 返回
            goBack();

        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Starts true. onSend sets it false when any file, photo or camera entry is a local path, and
     * onService sets it false when a recording exists. False means the screen waits for uploads
     * instead of finishing at once.
     */
    private boolean isNoFile = true;

    /**
     * Validates fields in order and stops at the first problem. The widget is marked with an error
     * and focused, or a toast is shown for image fields. Values go into reqMap keyed by the field
     * name. The subject and the 接收人 field are checked whatever their not_null flag; other fields
     * are only required when not_null is 1. Counts, tag, folders, reminder settings and permission
     * flags are added after the loop, and the request goes to onService.
     */
    private void onSend() throws Exception {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
        reqMap.put("templateId", template_id);

        for (HashMap<String, Object> map : lists) {
            String type = map.get("type").toString();
            String isMulti = map.get("isMulti").toString();
            String not_null = map.get("not_null").toString();
            String name = map.get("name").toString();

            // The subject is required even when its field is not marked not_null, and the accepted
            // text is kept for the file records.
            if (type.equals("text") && name.equals("主题")) {
                EditText et = (EditText) map.get("widget");
                String value = et.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    et.setError("主题不能为空");
                    et.requestFocus();
                    return;
                } else {
                    subject = value;
                }

            } else if (type.equals("user") && name.equals("接收人")) {
                // The recipient is checked by its shown text, so a selection shows up as a
                // non-empty name list.
                TextView tv = (TextView) map.get("widget");
                String value = tv.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    tv.setError("请选择接收人");
                    tv.requestFocus();
                    return;
                }
            }

            // Required-field checks by widget kind: text inputs and picker texts must be
            // non-empty, and a barcode needs a code on its layout. Voice needs a payload, files
            // need at least one attachment, and photo and camera need at least one picture.
            if (not_null.equals("1")) {
                if (type.equals("text") || type.equals("textarea") || type.equals("number") || type.equals("money") || type.equals("password") || type.equals("email") || type.equals("mobile") || type.equals("tel") || type.equals("postCode") || type.equals("idCard")) {
                    EditText et = (EditText) map.get("widget");
                    String value = et.getText().toString();
                    if (TextUtils.isEmpty(value)) {
                        et.setError("请添加" + name);
                        et.requestFocus();
                        return;
                    }

                } else if (type.equals("user") || type.equals("dep") || type.equals("location") || type.equals("date") || type.equals("time") || type.equals("datetime") || type.equals("list")) {
                    TextView tv = (TextView) map.get("widget");
                    String value = tv.getText().toString();
                    if (TextUtils.isEmpty(value)) {
                        tv.setError("请添加" + name);
                        tv.requestFocus();
                        return;
                    }

                } else if (type.equals("barcode")) {
                    LinearLayout layout = (LinearLayout) map.get("widget");
                    TextView tv = (TextView) map.get("widget1");
                    if (layout.getTag() == null) {
                        tv.setError("还没有进行扫码");
                        tv.requestFocus();
                        return;
                    }

                } else if (type.equals("voice")) {
                    TextView tv = (TextView) map.get("widget1");
                    if (video == null) {
                        tv.setError("请添加语音");
                        tv.requestFocus();
                        return;
                    }

                } else if (type.equals("file")) {
                    TextView tv = (TextView) map.get("widget1");
                    if (attachs.size() < 1) {
                        tv.setError("请添加" + name);
                        tv.requestFocus();
                        return;
                    }

                } else if (type.equals("photo")) {
                    if (photoLists.size() < 1) {
                        Toast.makeText(this, "请添加图片", Toast.LENGTH_SHORT).show();
                        return;
                    }

                } else if (type.equals("camera")) {
                    if (takeLists.size() < 1) {
                        Toast.makeText(this, "请添加拍照图片", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            // Non-empty values of these typed fields must pass Utility.isCheck for their type.
            if (type.equals("money") || type.equals("email") || type.equals("mobile") || type.equals("number") || type.equals("tel") || type.equals("postCode") || type.equals("idCard")) {
                EditText et = (EditText) map.get("widget");
                String value = et.getText().toString();
                if (!TextUtils.isEmpty(value)) {
                    boolean isRight = Utility.isCheck(type, value);
                    if (!isRight) {
                        et.setError(name + "输入项格式不正确");
                        et.requestFocus();
                        return;
                    }
                }
            }

            if (type.equals("text") || type.equals("textarea") || type.equals("number") || type.equals("money") || type.equals("password") || type.equals("email") || type.equals("mobile") || type.equals("tel") || type.equals("postCode") || type.equals("idCard")) {
                EditText et = (EditText) map.get("widget");
                String value = et.getText().toString();
                if (!TextUtils.isEmpty(value)) {
                    // Text values matching any of the pattern's character ranges, including U+2600
                    // to U+27FF, are rejected. Accepted non-empty values are sent under the field
                    // name.
                    Pattern pattern = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    Matcher emojiMatcher = pattern.matcher(value);
                    if (emojiMatcher.find()) {
                        et.setError(name + "输入项" + "不支持输入特殊字符");
                        et.requestFocus();
                        return;
                    }
                    reqMap.put(name, value);
                }
            }

            // A filled 要求完成时间 is parsed as yyyy-MM-dd HH:mm and must lie after the current time.
            if (type.equals("datetime") && name.equals("要求完成时间")) {
                TextView tv = (TextView) map.get("widget");
                String value = tv.getText().toString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                Date reqTime = null, now = new Date();

                if (!TextUtils.isEmpty(value)) {
                    try {
                        reqTime = sdf.parse(value);
                    } catch (ParseException e1) {
                        Utility.DebugError(e1);
                    }

                    if (!reqTime.after(now)) {
                        tv.setError("要求完成时间应该在当前时间之后");
                        tv.requestFocus();
                        return;
                    }
                }
            }

            if (type.equals("switch")) {
                // The switch sends values[1] when checked and values[0] when not, matching the
                // pairing set up in onUpdateData.
                Switch switch_select = (Switch) map.get("widget");
                String value = map.get("value").toString();
                String[] values = value.split(",");
                if (switch_select.isChecked()) {
                    reqMap.put(name, values[1]);
                } else {
                    reqMap.put(name, values[0]);
                }

            }

            // Selector fields are sent from user_dep. Single-select fields send one {id, name} map
            // taken from the first entry, and multi-select fields send an array of such maps.
            if ((type.equals("user") || type.equals("dep")) && map.containsKey("user_dep")) {
                String value = map.get("user_dep").toString();
                if (!TextUtils.isEmpty(value)) {
                    ArrayList<HashMap<String, Object>> data = Utility.CreateGson().fromJson(value, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType());
                    Utility.DebugMsg(value);

                    // An empty array adds nothing, and continue skips the remaining steps for this
                    // field only.
                    if (data.size() == 0)
                        continue;

                    if (isMulti.equals("0")) {
                        HashMap<String, Object> hm = new HashMap<>();
                        hm.put("id", data.get(0).get("id"));
                        hm.put("name", data.get(0).get("name"));
                        reqMap.put(name, hm);

                    } else {
                        ArrayList<HashMap<String, Object>> user_deps = new ArrayList<>();
                        for (HashMap<String, Object> d : data) {
                            HashMap<String, Object> hm = new HashMap<>();
                            hm.put("id", d.get("id"));
                            hm.put("name", d.get("name"));
                            user_deps.add(hm);
                        }

                        reqMap.put(name, user_deps.toArray());
                    }
                }
            }

            if (type.equals("list")) {
                // The list field sends its comma list of selected values, for example 2,3.
                TextView tv = (TextView) map.get("widget");
                if (tv.getTag() != null) {
                    String value = tv.getTag().toString();
                    reqMap.put(name, value);
                }
            }

            // The location is sent as a map of longitude, latitude and addrStr under the field
            // name.
            if (type.equals("location") && location != null) {
                HashMap<String, Object> hm = new HashMap<>();
                hm.put("longitude", location.getLongitude());
                hm.put("latitude", location.getLatitude());
                hm.put("addrStr", location.getAddrStr());

                reqMap.put(name, hm);
            }

            if (type.equals("date") || type.equals("time") || type.equals("datetime")) {
                TextView tv = (TextView) map.get("widget");
                String value = tv.getText().toString();
                if (!TextUtils.isEmpty(value)) {
                    reqMap.put(name, value);
                }
            }

            if (type.equals("barcode")) {
                LinearLayout layout = (LinearLayout) map.get("widget");
                if (layout.getTag() != null) {
                    String value = layout.getTag().toString();
                    reqMap.put(name, value);
                }
            }

            // The voice payload {code, seconds} is sent even when the recording is still to be
            // uploaded, since its code is already fixed.
            if (type.equals("voice") && video != null) {
                reqMap.put(name, video);
            }

            // A single-select field looks only at the first entry: a server item is sent as its
            // Info, while a local one is left for the upload step. Multi-select fields send the
            // server items as an array and leave local ones to updateFile. Example: fileLits
            // ["docs/a.pdf", "k9"] sends only attachs[1] and sets isNoFile false.
            if (type.equals("file") && attachs.size() > 0) {
                if (isMulti.equals("0")) {
                    Info attachInfo = attachs.get(0);
                    if (fileLits.get(0).contains("/") || fileLits.get(0).contains(".")) {
                        isNoFile = false;
                    } else {
                        reqMap.put(name, attachInfo);
                    }

                } else {
                    List<Info> files = new ArrayList<Info>();
                    for (int i = 0; i < fileLits.size(); i++) {
                        if (fileLits.get(i).contains("/") || fileLits.get(i).contains(".")) {
                            isNoFile = false;
                        } else {
                            files.add(attachs.get(i));
                        }
                    }

                    if (files.size() > 0) {
                        reqMap.put(name, files.toArray());
                    }
                }
            }

            // Photo and camera fields follow the same single/multi rule, pairing photoPics with
            // photoLists and takePics with takeLists.
            if (type.equals("photo") && photoLists.size() > 0) {
                if (isMulti.equals("0")) {
                    Info photoInfo = photoLists.get(0);
                    if (photoPics.get(0).contains("/") || photoPics.get(0).contains(".")) {
                        isNoFile = false;
                    } else {
                        reqMap.put(name, photoInfo);
                    }
                } else {
                    List<Info> photos = new ArrayList<Info>();
                    for (int i = 0; i < photoPics.size(); i++) {
                        if (photoPics.get(i).contains("/") || photoPics.get(i).contains(".")) {
                            isNoFile = false;
                        } else {
                            photos.add(photoLists.get(i));
                        }
                    }

                    if (photos.size() > 0) {
                        reqMap.put(name, photos.toArray());
                    }
                }
            }

            if (type.equals("camera") && takeLists.size() > 0) {
                if (isMulti.equals("0")) {
                    Info cameraInfo = takeLists.get(0);
                    if (takePics.get(0).contains("/") || takePics.get(0).contains(".")) {
                        isNoFile = false;
                    } else {
                        reqMap.put(name, cameraInfo);
                    }
                } else {
                    List<Info> takes = new ArrayList<Info>();
                    for (int i = 0; i < takePics.size(); i++) {
                        if (takePics.get(i).contains("/") || takePics.get(i).contains(".")) {
                            isNoFile = false;
                        } else {
                            takes.add(takeLists.get(i));
                        }
                    }

                    if (takes.size() > 0) {
                        reqMap.put(name, takes.toArray());
                    }
                }
            }
        }

        // attachCount counts every file, local or server; photoCount adds the photo and camera
        // entries.
        reqMap.put("attachCount", fileLits.size());
        reqMap.put("photoCount", photoPics.size() + takePics.size());

        // Tag and folders are only sent when chosen; folders go as an array of integer ids.
        if (tagMap != null) {
            reqMap.put("标签", tagMap);
        }

        if (dirList.size() > 0) {
            reqMap.put("文件夹", dirList.toArray());
        }

        // Reminder settings are sent only when a reminder type is set.
        if (!TextUtils.isEmpty(remindType)) {
            reqMap.put("remind_type", remindType);
            reqMap.put("remind_range", remindRange);
            reqMap.put("remind_time", remindTime);
            reqMap.put("remind_workdate", remind_workdate);
            reqMap.put("remind_users", remindUser);
        }

        // Permission flags come from the forwarded message when there is one, otherwise from the
        // template.
        if (sendinfo != null) {
            reqMap.put("允许回复", sendinfo.getAllow_reply());
            reqMap.put("允许转发", sendinfo.getAllow_forward());
            reqMap.put("要求办结确认", sendinfo.getConfirm_finish());
            reqMap.put("允许传阅", sendinfo.getAllow_circulate());
            reqMap.put("允许交办", sendinfo.getAllow_assign());
        } else {
            reqMap.put("允许回复", templateInfo.getAllow_reply());
            reqMap.put("允许转发", templateInfo.getAllow_forward());
            reqMap.put("要求办结确认", templateInfo.getConfirm_finish());
            reqMap.put("允许传阅", templateInfo.getAllow_circulate());
            reqMap.put("允许交办", templateInfo.getAllow_assign());
        }

        Utility.DebugMsg("send-template：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
        onService(reqMap);
    }

    /**
     * Posts the request to taskmsg/send on a worker thread and handles the reply on the main
     * thread. On code 0 it reads taskmsgId. With nothing to upload it finishes at once with
     * RESULT_OK; otherwise it starts updateFile and leaves the loading dialog for Receiver to
     * close. Failures show the server message, 发送失败, or the exception text.
     */
    private void onService(final HashMap<String, Object> reqMap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(RenXinTemplateSendActivity.this, "正在保存，请稍候...");
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/send", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A recording with a local path and positive duration always needs
                                // an upload, even when no file or image does.
                                boolean isVoice = false;
                                if (!TextUtils.isEmpty(audioFilePath) && audioSeconds > 0)
                                    isVoice = true;

                                if (isVoice)
                                    isNoFile = false;

                                // msgId is set before updateFile, because each upload writes a
                                // File_record with it as its group id.
                                msgId = Integer.parseInt(resMap.get("taskmsgId").toString());
                                if (isNoFile) {
                                    UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    goBack();
                                } else {
                                    int appDataId = Integer.parseInt(resMap.get("taskmsgId").toString());
                                    Utility.DebugMsg("" + appDataId);
                                    updateFile(appDataId);
                                }
                            }
                        });
                    } else {
                        // An empty or missing server message falls back to 发送失败.
                        String message;
                        if (resMap.containsKey("message") && !resMap.get("message").toString().equals(""))
                            message = resMap.get("message").toString();
                        else
                            message = "发送失败";

                        final String finalMessage = message;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
                                ApplicationHelper.Alert(RenXinTemplateSendActivity.this, finalMessage);
                            }
                        });
                    }

                } catch (final Exception e) {
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinTemplateSendActivity.this);
                            ApplicationHelper.Alert(RenXinTemplateSendActivity.this, "发送失败：" + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes the form as a JSON draft into the taskmsg_drafts cache under draftName, then closes
     * with RESULT_OK. Only the subject is required. Values are stored in the shapes onUpdateData
     * reads back: raw user_dep JSON, the Location object, voice under 语音_path, 语音_code and
     * 语音_second, and each file or image field as its Info list plus the parallel path/code list
     * under 附件_P, 图片_P or 拍照_P.
     */
    private void onSave() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        FileCacheHelper renxinCache = new FileCacheHelper(this);
        // An existing draft keeps its id and name and is overwritten. A new one gets the cache's
        // current file count plus one as its id and renxin_ followed by the millisecond clock as
        // its name.
        int fileSize = draftId;
        if (fileSize < 1) {
            fileSize = renxinCache.getFileSize("taskmsg_drafts") + 1;
            draftName = "renxin_" + System.currentTimeMillis();
        }

        HashMap<String, Object> reqMap = new HashMap<>();
        reqMap.put("draft_id", fileSize);
        reqMap.put("draft_name", draftName);
        reqMap.put("template_id", template_id);
        reqMap.put("title", title);
        reqMap.put("sender_id", app.getCurrentUser(false).getUser_id().intValue());
        reqMap.put("sender_time", sdf.format(new Date()));

        // Unlike onSend, only the subject and the special-character rule are checked here;
        // required fields and formats are not.
        for (HashMap<String, Object> map : lists) {
            String type = map.get("type").toString();
            String name = map.get("name").toString();

            if (type.equals("text") && name.equals("主题")) {
                EditText et = (EditText) map.get("widget");
                if (TextUtils.isEmpty(et.getText().toString())) {
                    et.setError("主题不能为空");
                    et.requestFocus();
                    return;
                }
            }

            if (type.equals("text") || type.equals("textarea") || type.equals("number") || type.equals("money") || type.equals("password") || type.equals("email") || type.equals("mobile") || type.equals("tel") || type.equals("postCode") || type.equals("idCard")) {
                EditText et = (EditText) map.get("widget");
                String value = et.getText().toString();
                if (!TextUtils.isEmpty(value)) {
                    String regEx = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
                    Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    Matcher emojiMatcher = pattern.matcher(value);
                    if (emojiMatcher.find()) {
                        et.setError(name + "输入项" + "不支持输入特殊字符");
                        et.requestFocus();
                        return;
                    }
                    reqMap.put(name, value);
                }
            }

            // The raw selector JSON is saved, so onUpdateData can rebuild names, tag and recipient
            // lists from it.
            if ((type.equals("user") || type.equals("dep")) && map.containsKey("user_dep")) {
                String value = map.get("user_dep").toString();
                if (!TextUtils.isEmpty(value)) {
                    reqMap.put(name, value);
                }
            }

            if (type.equals("switch")) {
                Switch switch_select = (Switch) map.get("widget");
                String value = map.get("value").toString();
                String[] values = value.split(",");
                if (switch_select.isChecked()) {
                    reqMap.put(name, values[1]);
                } else {
                    reqMap.put(name, values[0]);
                }

            }

            if (type.equals("list")) {
                TextView tv = (TextView) map.get("widget");
                if (tv.getTag() != null) {
                    String value = tv.getTag().toString();
                    reqMap.put(name, value);
                }
            }

            // The whole Location object is saved; onUpdateData parses it back as Location.
            if (type.equals("location") && location != null) {
                reqMap.put(name, location);
            }

            if (type.equals("date") || type.equals("time") || type.equals("datetime")) {
                TextView tv = (TextView) map.get("widget");
                String value = tv.getText().toString();
                if (!TextUtils.isEmpty(value)) {
                    reqMap.put(name, value);
                }
            }

            if (type.equals("barcode")) {
                LinearLayout layout = (LinearLayout) map.get("widget");
                if (layout.getTag() != null) {
                    String value = layout.getTag().toString();
                    reqMap.put(name, value);
                }
            }

            // The path is saved only when the recording is local; a forwarded voice keeps its code
            // and duration alone.
            if (type.equals("voice") && video != null) {
                if (!TextUtils.isEmpty(audioFilePath)) {
                    reqMap.put("语音_path", audioFilePath);
                }
                reqMap.put("语音_code", audioFileCode);
                reqMap.put("语音_second", audioSeconds);
            }

            // Tag, folders and reminder are put again on every pass with the same values, so they
            // reach the draft whenever the form has at least one field.
            if (tagMap != null) {
                reqMap.put("标签", tagMap);
            }

            if (dirLists.size() > 0) {
                reqMap.put("文件夹", dirLists);
            }

            // Both lists of a pair are saved so the pairing by index can be restored.
            if (type.equals("file") && attachs.size() > 0) {
                reqMap.put(name, attachs);
                reqMap.put("附件_P", fileLits);
            }

            if (type.equals("photo") && photoLists.size() > 0) {
                reqMap.put(name, photoLists);
                reqMap.put("图片_P", photoPics);
            }

            if (type.equals("camera") && takeLists.size() > 0) {
                reqMap.put(name, takeLists);
                reqMap.put("拍照_P", takePics);
            }

            if (!TextUtils.isEmpty(remindType)) {
                reqMap.put("remind_type", remindType);
                reqMap.put("remind_range", remindRange);
                reqMap.put("remind_time", remindTime);
                reqMap.put("remind_workdate", remind_workdate);
                reqMap.put("remind_users", remindUser);
                reqMap.put("remind_names", remindNames);
            }
        }

        // The map is serialized with the app's map type token and stored in the cache under
        // draftName.
        String args = Utility.CreateGson().toJson(reqMap, app.mapTypeToken);
        try {
            renxinCache.save("taskmsg_drafts", draftName, args);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RenXinTemplateSendActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } catch (IOException e1) {
            // A write failure is only logged, and the screen stays open.
            e1.printStackTrace();
        }
    }

    /**
     * Closing goes through finish alone, without setting a result here; callers that report
     * success set RESULT_OK first.
     */
    private void goBack() {
        finish();
    }

    // 初始化工具栏上的按钮菜单项
    public void onSelect() {
        // The menu has two entries, send and save draft, so createMoreMenu builds the popup list.
        // Exceptions from onSend and onSave are only printed.
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

        Map<String, Object> sendMap = new HashMap<String, Object>();
        sendMap.put("img", R.drawable.icon_add);
        sendMap.put("text", "发        送");
        sendMap.put("onClick", new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    onSend();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        moreMenuList.add(sendMap);

        Map<String, Object> saveMap = new HashMap<String, Object>();
        saveMap.put("img", R.drawable.icon_add);
        saveMap.put("text", "保 存 草 稿");
        saveMap.put("onClick", new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    onSave();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        moreMenuList.add(saveMap);

        createMoreMenu(moreMenuList);
    }

    private PopupWindow popMoreMenu;

    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) this.findViewById(R.id.btn_more);

        // 主菜单事件
        btnMore.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 处理菜单项单击
                onToolButtonClick(btnMore);
            }
        });

        // 功能菜单项
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        // The button stays invisible until one of the branches below has configured it.
        btnMore.setVisibility(View.INVISIBLE);

        if (dataList.size() == 0)
            return;

        if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                String name = menu.get("text").toString().replaceAll(" ", "");
                btnMore.setText(name);
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Resources res = getResources();
                Drawable icon = res.getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);

        } else {
            // 初始化PopupWindow
            LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
            View contentView = inflater.inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            SimpleAdapter adp = new SimpleAdapter(this, dataList,
                    R.layout.listview_moremenu, new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> map = (HashMap<String, Object>) dataList.get(position);
                    View.OnClickListener onClickListener = (View.OnClickListener) map.get("onClick");
                    onClickListener.onClick(view);
                    if (RenXinTemplateSendActivity.this != null && !RenXinTemplateSendActivity.this.isFinishing())
                        popMoreMenu.dismiss();
                }
            });

            popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // A background drawable is set so touches outside the popup can dismiss it.
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a File_record for the current user with a fresh GUID id, grouped under msgId and
     * subject, with other_id 1 and the category 任讯.
     */
    private File_record createFileRecordMsg() {
        File_record file_record = new File_record();
        file_record.setId(Utility.GetGUID());
        file_record.setOrg_id(app.getCurrentUser(false).getOrg_id());
        file_record.setUser_id(app.getCurrentUser(false).getUser_id());
        file_record.setOther_id(1);
        file_record.setGroup_id(msgId);
        file_record.setGroup_name(subject);
        file_record.setCreate_time(new Date());
        file_record.setCategory("任讯");

        return file_record;
    }

    /**
     * Fills the type, path, size and name from the file on disk and inserts the row. File.length
     * gives 0 for a missing file.
     */
    private void setFileRecord(String type, String path) {
        File file = new File(path);
        File_record file_record = createFileRecordMsg();

        file_record.setType(type);
        file_record.setFile_path(path);
        file_record.setFile_size(file.length());
        file_record.setFile_name(file.getName());

        recordDao.insert(file_record);
    }

    /**
     * A draftId above 0 means the screen was opened from a draft. onUpdateData then reads
     * draftName from the cache, and onSave overwrites the same entry.
     */
    private int draftId = 0;
    private String draftName = "";
}
