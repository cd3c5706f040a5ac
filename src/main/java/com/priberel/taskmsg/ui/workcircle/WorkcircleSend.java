/*
 * Lets the user compose and post a work-circle entry in one of three modes, chosen by the
 * launching intent's "mode" extra: text, images or link. onCreate shapes the form for the mode and
 * wires each row to a picker activity. The pickers' answers come back through onActivityResult and
 * fill the shared state: pics, attachList, look, userIds and the row labels. The single "send"
 * action runs send, which checks the input for the mode and then calls onUpload to post the entry
 * on a worker thread. When the server returns an entry id and there are images or attachments,
 * uploadFile starts one upload per file and records its code in uploadings; the Receiver removes
 * codes as uploads end and closes the screen once none remain.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.app.ProgressDialog;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.plugin.MeansGridView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:工作圈发送
 */
public class WorkcircleSend extends BaseActivity implements OnClickListener {

    /**
     * et_url is shown only in link mode, and its text is sent as "url" only in that mode.
     */
    private EditText et_text, et_url;
    private LinearLayout ll_attach;
    private RelativeLayout rl_location, rl_tag, rl_lookAuth, rl_attachment;
    private TextView tv_location, tv_tag, tv_lookAuth;
    /**
     * mode is read once in onCreate and compared with "text", "img" and "link" throughout; userIds
     * is the comma-joined id list from the user selector and is only read when look is 1.
     */
    private String mode, userIds;
    /**
     * look is 0 for public visibility and 1 once at least one user is picked; it is sent as
     * "lookAuth" and starts at 0.
     */
    private int look;
    /**
     * pd is created by a runnable posted in onUpload and dismissed by later posts on the success,
     * error or last-upload paths.
     */
    private ProgressDialog pd;
    /**
     * The handler is created on the main thread, so runnables posted from the worker thread and
     * the receiver run on the UI thread.
     */
    private Handler handler;
    /**
     * attachList holds local paths of the chosen attachments; duplicates are rejected when added,
     * and the attachment row stops offering the picker at 9 entries.
     */
    private List<String> attachList;
    /**
     * pics holds the local image paths shown in the grid; the grid adapter draws one cell per
     * entry plus a trailing add cell.
     */
    private ArrayList<String> pics;
    private MeansGridView gv_img;
    private GridAdapter imgAdapter;
    private Receiver receiver = null;
    /**
     * uploadings maps each started upload's file code to a marker value that nothing reads; only
     * the keys matter, and an empty map after a finish or fail broadcast ends the screen.
     */
    private HashMap uploadings = new HashMap();

    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_send);
        // The launching intent must supply "mode"; every mode check below calls equals on this
        // value.
        mode = getIntent().getStringExtra("mode");
        handler = new Handler();
        pics = new ArrayList<String>();
        attachList = new ArrayList<String>();

        et_text = (EditText) findViewById(R.id.et_text);// 内容
        et_url = (EditText) findViewById(R.id.et_url);// 链接
        gv_img = (MeansGridView) findViewById(R.id.gv_img);
        rl_lookAuth = (RelativeLayout) findViewById(R.id.rl_lookAuth);// 谁能看
        ll_attach = (LinearLayout) findViewById(R.id.ll_attach);// 附件区域
        tv_lookAuth = (TextView) findViewById(R.id.tv_lookAuth);
        rl_attachment = (RelativeLayout) findViewById(R.id.rl_attachment);// 附件
        rl_tag = (RelativeLayout) findViewById(R.id.rl_tag);// 标签
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        rl_location = (RelativeLayout) findViewById(R.id.rl_location);// 位置
        tv_location = (TextView) findViewById(R.id.tv_location);
        // On an intranet the location row is hidden, so tv_location stays empty, but its text is
        // still sent.
        if (app.isIntranet()) {
            rl_location.setVisibility(View.GONE);
        }
        String title = "";
        if (mode.equals("text")) {
            title = "发表文字";
        } else if (mode.equals("img")) {
            // In img mode the intent must carry a "pic" string array; its entries seed the grid.
            pics.clear();
            for (String pic : getIntent().getStringArrayExtra("pic")) {
                pics.add(pic);
            }
            gv_img.setVisibility(View.VISIBLE);

            imgAdapter = new GridAdapter(this);
            gv_img.setAdapter(imgAdapter);
            // The grid's height is set from its rows here and again every time pics changes, so it
            // shows all rows at once.
            setGridViewHeightBasedOnChildren(gv_img);
            imgAdapter.notifyDataSetChanged();
            gv_img.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The cell at index pics.size() is the add cell. It asks for up to 9 -
                    // pics.size() more photos, so with 3 pictures it allows 6. Any other cell
                    // opens the viewer on the whole list, which returns the edited list under
                    // request 1004.
                    if (position == pics.size()) {
                        MediaHelper.SelectorPhoto(WorkcircleSend.this, 9 - pics.size(), true);
                    } else {
                        Intent intent = new Intent(WorkcircleSend.this, RenXinImageViewActivity.class);
                        intent.putExtra("image_index", position);
                        intent.putExtra("image_urls", pics);
                        startActivityForResult(intent, 1004);
                    }
                }
            });
            title = "分享图片";
        } else if (mode.equals("link")) {
            et_url.setVisibility(View.VISIBLE);
            rl_location.setVisibility(View.GONE);
            rl_attachment.setVisibility(View.GONE);
            rl_tag.setVisibility(View.GONE);
            title = "分享链接";
        }
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        rl_location.setOnClickListener(this);
        rl_attachment.setOnClickListener(this);
        rl_lookAuth.setOnClickListener(this);
        rl_tag.setOnClickListener(this);

        // 让输入框自身滚动，不被父容器拦截触摸事件
        et_text.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the EditText still handle the touch itself after the parent
                // has been told not to intercept it.
                return false;
            }
        });

        // The menu has one entry, so createMoreMenu puts "发送" directly on the toolbar button, and
        // that button calls send.
        List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        Map<String, Object> mapOk = new HashMap<String, Object>();
        mapOk.put("text", "发送");
        mapOk.put("onClick", new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                send();
            }
        });
        moreMenuList.add(mapOk);
        createMoreMenu(moreMenuList);

        // The receiver is registered here and unregistered in onDestroy; it has to be listening
        // before any upload can finish.
        initReceiver();
    }

    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        {
            // The button is first reset to an icon and hidden, then set up by entry count: none
            // keeps it hidden, one turns it into that entry, and more fill a popup list. Each
            // entry maps "text", an optional "img" drawable id and an "onClick" listener.
            final Button btnMore = (Button) findViewById(R.id.btn_more);
            btnMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This default listener opens the popup; the single-entry branch replaces it
                    // with the entry's own listener.
                    onToolButtonClick(btnMore);
                }
            });

            btnMore.setText("");
            btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
            btnMore.setVisibility(View.INVISIBLE);

            if (dataList.size() == 0) {
                // 没有任何操作，则不显示“更多”菜单
                return;
            }
            else if (dataList.size() == 1) {
                // 只有一个菜单，则直接把菜单显示在工具条上
                @SuppressWarnings("unchecked")
                HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
                Integer iconId = (Integer) menu.get("img");
                if (iconId == null) {
                    // Without an "img" id the button shows the entry's "text", which must then be
                    // present.
                    btnMore.setText(menu.get("text").toString());
                    btnMore.setCompoundDrawables(null, null, null, null);
                }
                else {
                    btnMore.setText("");
                    Drawable icon = getResources().getDrawable(iconId);
                    // setCompoundDrawables draws nothing unless bounds are set, so the icon gets
                    // its minimum size as bounds.
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    btnMore.setCompoundDrawables(null, null, icon, null);
                }
                View.OnClickListener onClickListener = (OnClickListener) menu.get("onClick");
                btnMore.setOnClickListener(onClickListener);
                btnMore.setVisibility(View.VISIBLE);
            }
            else {
                // 多个菜单项，则显示“更多”菜单
                LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
                View contentView = layoutInflater.inflate(R.layout.popupwindow_moremenu, null);
                ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);

                // The list is kept in a field so the item listener can look up the clicked entry's
                // onClick by position.
                moreMenuList = dataList;
                SimpleAdapter adp = new SimpleAdapter(this,
                        moreMenuList,
                        R.layout.listview_moremenu,
                        new String[] { "img", "text" },
                        new int[] { R.id.img_mormenu, R.id.txt_mormenu });
                listView.setAdapter(adp);
                listView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        @SuppressWarnings("unchecked")
                        OnClickListener onClickListener = (OnClickListener) moreMenuList.get(position).get("onClick");
                        onClickListener.onClick(view);
                        // The popup is dismissed only while the activity is not finishing, since
                        // the entry's action may already have closed it.
                        if (WorkcircleSend.this != null && !WorkcircleSend.this.isFinishing()) {
                            popMoreMenu.dismiss();
                        }
                    }
                });
                popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popMoreMenu.setFocusable(true);
                popMoreMenu.setOutsideTouchable(true);
                // A background drawable is set so that touches outside the focusable popup dismiss
                // it.
                popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
                btnMore.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * popMoreMenu is only created when there are two or more entries. With the single entry built
     * in onCreate, the button's listener is replaced, so the btn_more path of onToolButtonClick is
     * not reached from that button.
     */
    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;

    /**
     * The back button leaves through onFinsh, which reports RESULT_OK even though nothing was
     * posted.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            onFinsh();
        }
        else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
            return;
        }
    }

    @Override
    public void onClick(View v) {
        // Each row opens its picker under its own request code: 1003 for tags, 1002 for users,
        // 1001 for location and the media helper's file selector code for attachments.
        switch (v.getId()) {
            case R.id.rl_tag:// 标签
                Intent intent = new Intent(this, WorkcircleLable.class);
                startActivityForResult(intent, 1003);
                break;
            case R.id.rl_lookAuth:

                // ids stays null while the label reads "公开", so the selector opens with nothing
                // preselected. Otherwise the view's tag holds the earlier choice, as comma ids or
                // as "user;" plus the selector's JSON, depending on the user setting.
                String ids = null;
                if (!tv_lookAuth.getText().toString().equals("公开")) {
                    ids = tv_lookAuth.getTag().toString();
                }
                ApplicationHelper.openUserSelector(this, "选择用户", ids, null, false, false, true, true, 1002);
                break;
            case R.id.rl_location:// 位置
                intent = new Intent(this, WorkcircleMap.class);
                startActivityForResult(intent, 1001);
                break;
            case R.id.rl_attachment:// 附件
                // Remaining attachment slots: with 7 files attached the selector may add 2 more,
                // and with 9 it is not opened.
                int number = 9 - attachList.size();
                if (number > 0) {
                    MediaHelper.SelectorFiles(this, number, true, false);
                } else {
                    Toast.makeText(this, "最多只能选择9个文件", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void send() {
        // Img mode needs at least one picture, text mode needs a body and link mode needs a URL.
        // The body may be empty in img and link modes, because onUpload fills in a placeholder.
        if (mode.equals("img") && (pics != null && pics.size() == 0)) {
            Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
        }
        else if (mode.equals("text") && TextUtils.isEmpty(et_text.getText().toString())) {
            et_text.setError("请输入内容");
            et_text.requestFocus();
        }
        else if (mode.equals("link") && TextUtils.isEmpty(et_url.getText().toString())) {
            et_url.setError("请输入链接地址");
            et_url.requestFocus();
        }
        else {
            onUpload();
        }
    }

    /**
     * 提交工作圈内容
     */
    public void onUpload() {
        // Showing the dialog through the handler queues it ahead of any dismiss the worker posts
        // later, since both go through the same queue.
        handler.post(new Runnable() {
            public void run() {
                pd = UIHelper.showLoadingDialog(WorkcircleSend.this);
            }
        });
        Thread th = new Thread(new Runnable() {
            // error is set only in the catch block and read by the runnable posted from finally;
            // it stays null on every non-exception path.
            String error = null;

            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
                        Utility.GetApplication(WorkcircleSend.this), true);
                if (mode.equals("img")) {
                }
                // An empty body becomes a fixed placeholder in img and link modes; text mode
                // cannot reach here empty because send rejects it.
                if (mode.equals("img") && TextUtils.isEmpty(et_text.getText().toString())) {
                    reqMap.put("content", "分享了一组图片...");
                } else if (mode.equals("link") && TextUtils.isEmpty(et_text.getText().toString())) {
                    reqMap.put("content", "分享了一条链接...");
                } else {
                    reqMap.put("content", et_text.getText().toString());
                }
                // Location and tag are sent as the label text shown on screen, which is empty if
                // nothing was chosen.
                reqMap.put("location", tv_location.getText().toString());
                reqMap.put("lookAuth", look);
                reqMap.put("tag", tv_tag.getText().toString());
                // With restricted visibility each id becomes an {type: "user", id} entry, so
                // userIds "12,34" yields two authInfo entries.
                if (look == 1) {
                    String userStrings[] = userIds.split(",");
                    Object[] authInfos = new Object[userStrings.length];
                    int i = 0;
                    for (String uId : userStrings) {
                        HashMap<String, Object> auth = new HashMap<String, Object>();
                        auth.put("type", "user");
                        auth.put("id", uId);
                        authInfos[i] = auth;
                        i += 1;
                    }
                    reqMap.put("authInfo", authInfos);
                }
                if (mode.equals("link")) {
                    reqMap.put("url", et_url.getText().toString());
                }
                try {
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "workcircle/add", reqMap, Utility.GetApplication(WorkcircleSend.this));
                    // The response must contain "code", and "0" means the entry was created.
                    String code = resMap.get("code").toString();
                    if (code.equals("0")) {
                        handler.post(new Runnable() {
                            public void run() {
                                // The count is taken on the UI thread after success. Link mode or
                                // nothing to upload closes at once. Otherwise the dialog stays
                                // open, and the Receiver closes it when the last upload ends.
                                int size = pics.size() + attachList.size();
                                if (mode.equals("link") || size == 0) {
                                    // 没有图片、附件需要上传
                                    UIHelper.dismissLoadingDialog(pd, WorkcircleSend.this);
                                    onFinsh();
                                } else {
                                    // wcMsgId is the new entry's id; every upload is tied to it.
                                    int appDataId = Integer.parseInt(resMap.get("wcMsgId").toString());
                                    Utility.DebugMsg("wcMsgId: " + appDataId);
                                    uploadFile(appDataId);// 调用上传
                                }
                            }
                        });
                    } else {
                        // A failure code raises an alert only when the response carries "message".
                        if (resMap.containsKey("message")) {
                            handler.post(new Runnable() {
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd, WorkcircleSend.this);
                                    ApplicationHelper.Alert(WorkcircleSend.this, resMap.get("message").toString());
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "提交数据失败: " + e.getMessage();
                } finally {
                    // This runnable is posted on every path but acts only when an exception set
                    // error, dismissing the dialog and showing a toast.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (error != null) {
                                UIHelper.dismissLoadingDialog(pd, WorkcircleSend.this);
                                ApplicationHelper.toastShort(WorkcircleSend.this, error);
                            }
                        }
                    });
                }
            }
        });
        th.start();
    }

    /**
     * Returns RESULT_OK with an empty intent and closes the activity.
     */
    private void onFinsh() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 上传图片、附件
     *
     * @param appDataId
     */
    private void uploadFile(int appDataId) {
        // Runs on the UI thread and starts every image upload before any attachment upload, adding
        // each code to uploadings.
        for (String uri : pics) {
            addImage(uri, appDataId);// 添加图片
        }
        for (String attach : attachList) {
            addAttach(attach, appDataId);// 添加附件
        }
    }

    /**
     * 添加图片
     *
     * @param path
     */
    public void addImage(String path, int appDataId) {
        // Each upload gets a fresh GUID as its file code. The Receiver matches the "args" extra of
        // the end broadcast against this code; images use the "workcircle.image" category and
        // attachments "workcircle.attach".
        String fileCode = Utility.GetGUID();
        IMHelper.uploadAttach(Utility.GetApplication(this), "workcircle.image", path, fileCode, appDataId, false);
        // The code is recorded after uploadAttach returns.
        uploadings.put(fileCode, "Y");
    }

    /**
     * 添加附件
     *
     * @param path
     */
    public void addAttach(String path, int appDataId) {
        String fileCode = Utility.GetGUID();
        IMHelper.uploadAttach(Utility.GetApplication(this), "workcircle.attach", path, fileCode, appDataId, false);
        uploadings.put(fileCode, "Y");
    }

    /**
     * 根据列表大小，确定列表显示的高度。
     *
     * @param listView 网格视图
     */
    public static void setGridViewHeightBasedOnChildren(GridView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter the height is left unchanged.
        if (listAdapter == null) {
            return;
        }

        // The loop steps one row of 4 columns at a time and measures only each row's first cell
        // with unspecified specs, adding that height. For example, 4 pictures plus the add cell
        // give 5 cells, so cells 0 and 4 are measured for two rows, and 25 px is added to the sum.
        int col = 4;
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i += col) {
            // 获取listview的每一个item
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            // 获取item的高度和
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + 25;
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and each block below checks its own request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001 && data != null) {
                // location
                tv_location.setText(data.getStringExtra("location"));
            }
            if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value() && data != null && data.getExtras() != null) {

                // The photo selector's results are appended as original file paths, after the
                // pictures already present.
                List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                if (photos == null || photos.isEmpty())
                    return;
                for (PhotoModel photo : photos) {
                    pics.add(photo.getOriginalPath());
                }
                setGridViewHeightBasedOnChildren(gv_img);
                imgAdapter.notifyDataSetChanged();
            }

            // The user selector returns "args" as a JSON list of maps with "id" and "name". For
            // [{id:1,name:A},{id:2,name:B}], userIds becomes "1,2" and the label becomes "A,B".
            if (requestCode == 1002) {
                String args = data.getStringExtra("args");
                if (!TextUtils.isEmpty(args)) {
                    ArrayList<HashMap<String, Object>> lists = Utility.CreateGson().fromJson(
                            args, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                            }.getType());
                    userIds = "";
                    String userNames = "";
                    for (HashMap<String, Object> user : lists) {
                        if (!userIds.equals("")) {
                            userIds += ",";
                            userNames += ",";
                        }
                        userIds += user.get("id");
                        userNames += user.get("name");
                    }
                    // An empty list resets to public (look 0), and it also clears any earlier
                    // error shown on the label.
                    if (!TextUtils.isEmpty(userIds)) {
                        tv_lookAuth.setText(userNames);
                        look = 1;
                    } else {
                        tv_lookAuth.setText("公开");
                        look = 0;
                    }
                    tv_lookAuth.setError(null);
                    // The tag is stored in the form handed back to the selector as the
                    // preselection on the next open: the raw JSON with a "user;" prefix, or the
                    // plain comma id list.
                    if (app.getCurrentUser(false).getClient_not_cache_org() == 1)
                        tv_lookAuth.setTag("user;" + args);
                    else
                        tv_lookAuth.setTag(userIds);
                } else {
                    // Empty or missing args mean public visibility; userIds keeps its old value,
                    // but it is not read while look is 0.
                    tv_lookAuth.setText("公开");
                    look = 0;
                }
            }
            if (requestCode == 1003) {
                if (data != null && tv_tag != null) {
                    tv_tag.setText(data.getStringExtra("name"));
                }
            }
            // The viewer returns the full remaining list, which replaces pics; an empty or missing
            // list clears every picture.
            if (requestCode == 1004 && data != null && data.getExtras() != null) {
                @SuppressWarnings("unchecked")
                ArrayList<String> images = (ArrayList<String>) data.getExtras().getSerializable("pics");

                if (images == null || images.isEmpty()) {
                    pics.clear();
                    setGridViewHeightBasedOnChildren(gv_img);
                    imgAdapter.notifyDataSetChanged();
                    return;
                }
                pics.clear();
                for (String pic : images) {
                    pics.add(pic);
                }
                setGridViewHeightBasedOnChildren(gv_img);
                imgAdapter.notifyDataSetChanged();
            }
            if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value() && data != null) {
                // Each returned path is skipped with a toast if the file is missing or empty, or
                // if it is already in attachList; a new one is added and given its own row.
                List<String> paths = (List<String>) data.getSerializableExtra("data");
                for (String path : paths) {
                    final File file = new File(path);
                    if (!file.exists() || file.length() == 0) {
                        Toast.makeText(this, "文件[" + file.getName() + "] 内容为空,无法上传!", Toast.LENGTH_SHORT).show();
                        continue;
                    }
                    int dex = attachList.indexOf(path);
                    if (dex == -1) {
                        attachList.add(path);

                        // This GUID only tags the row so the delete button can find it; uploads
                        // get separate codes in addAttach.
                        final String fileCode = Utility.GetGUID();
                        final String path2 = path;
                        View file_view = getLayoutInflater().inflate(R.layout.workcircle_send_attach, null);
                        file_view.setTag(fileCode);
                        ll_attach.addView(file_view);
                        RelativeLayout rl_attach = (RelativeLayout) file_view.findViewById(R.id.rl_attach);
                        TextView attch_name = (TextView) file_view.findViewById(R.id.attch_name);
                        TextView attach_size = (TextView) file_view.findViewById(R.id.attach_size);
                        TextView attach_del = (TextView) file_view.findViewById(R.id.attach_del);
                        ImageView icon_image = (ImageView) file_view.findViewById(R.id.icon_image);
                        attch_name.setText(file.getName());
                        icon_image.setImageResource(Utility.showFileIcon(file.getName()));
                        attach_size.setText(FileHelper.getReadableFileSize(file.length()));
                        rl_attach.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        attach_del.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        // Deleting removes both the row and the path, so the freed
                                        // slot counts again in the attachment limit.
                                        ll_attach.removeView(ll_attach.findViewWithTag(fileCode));
                                        attachList.remove(path2);// 删除附件
                                    }
                                });
                            }
                        });
                    } else {
                        Toast.makeText(this, "文件已添加", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        // Finish and fail broadcasts are handled the same way, so a failed upload also counts as
        // done.
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        registerReceiver(receiver, filter);
    }

    protected void onDestroy() {
        super.onDestroy();

        // Unregistering is wrapped in try/catch so a failure is logged instead of breaking the
        // destroy.
        try {
            if (receiver != null)
                this.unregisterReceiver(receiver);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    // 附件上传广播响应
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each end broadcast removes its code if present. Whenever the map is empty
            // afterwards, the dialog is dismissed and the screen closes 500 ms later; the entry
            // itself was already created by then.
            try {
                if (intent.getAction().equals("com.taskmsg.attachmentUploadFinish")
                        || intent.getAction().equals("com.taskmsg.attachmentUploadFail")) {// 上传结束
                    String filecode = intent.getStringExtra("args");
                    if (uploadings.containsKey(filecode)) {
                        uploadings.remove(filecode);
                    }
                    if (uploadings.size() == 0) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, WorkcircleSend.this);
                                onFinsh();
                            }
                        }, 500);
                    }
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }

    }

    /**
     * Feeds the picture grid from pics, with one extra trailing cell for adding pictures.
     */
    public class GridAdapter extends BaseAdapter {
        private boolean shape;
        private Context context;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public GridAdapter(Context context) {
            this.context = context;
            // Images are decoded as RGB_565, cached in memory and on disk, and scaled exactly to
            // the cell.
            defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).cacheInMemory(true)
                    .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).build();
            imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_gallery);
        }

        private DisplayImageOptions defaultDisplayImageOptions;
        private ImageLoader imageLoader;

        public void update() {
        }

        @Override
        public int getCount() {
            // One extra cell for the add button, so 3 pictures make 4 cells.
            return pics.size() + 1;
        }

        @Override
        public Object getItem(int arg0) {

            return null;
        }

        @Override
        public long getItemId(int arg0) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New cells are inflated once and keep their ImageView in a ViewHolder tag, so
            // recycled cells skip the lookup.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_published_grida, parent, false);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_grida_image);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 最后一格为“添加图片”按钮，满9张时隐藏
            if (position == pics.size()) {
                imageLoader.displayImage("drawable://2130837814", holder.image, defaultDisplayImageOptions);
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                imageLoader.displayImage("file://" + pics.get(position), holder.image, defaultDisplayImageOptions);
            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
        }
    }

}
