/*
 * Lists the current user's locally recorded files of one type, given by the launching intent, from
 * the File_record table. Records are fetched 20 at a time, newest first, and narrowed by a
 * category picked from the top-right menu and then by a file-name search. datas holds every page
 * loaded for the current query, and elements is the filtered subset the adapter draws, so any
 * change to datas must be followed by search to rebuild elements. A tap opens the file, and a long
 * press offers delete mode, sending it onward, or returning to the conversation it came from.
 * Sending to a chat spans onSend, which stores the path and opens a chat picker, and
 * onActivityResult, which builds a Msg, inserts it and uploads it on a worker thread.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.File_record;
import com.priberel.taskmsg.db.File_recordDao;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.SelectChatActivity;
import com.priberel.taskmsg.ui.mail.MailBean;
import com.priberel.taskmsg.ui.mail.MailHomeActivity;
import com.priberel.taskmsg.ui.mail.MailSendActivity;
import com.priberel.taskmsg.ui.mail.MailUtil;
import com.priberel.taskmsg.ui.renxin.RenXinSendActivity;
import com.priberel.taskmsg.ui.widget.SwipeRefreshView;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetDiskFileRecordActivity extends BaseActivity {
    private ListView listView;
    private SwipeRefreshView swipe_refresh;
    private TextView notice;
    private LinearLayout ll_search;
    private LinearLayout ll_footer;
    /**
     * Filtered list shared with the adapter; the adapter was built on this same instance, so it is
     * only cleared and refilled in place, never reassigned.
     */
    private List<File_record> elements;
    private NetDiskFileRecordAdapter adapter;
    private Handler handler;
    /**
     * Read once from the intent's "type" extra; every query matches File_record.Type against it.
     */
    private String type;
    private String title;
    private EditText et_search;
    private ImageView delete;
    private PopupWindow popMoreMenu;

    private Local_user currentUser;

    private File_recordDao file_recordDao;

    /**
     * Category filter read by loadData; it is compared by exact string with "全部", "聊天", "任讯" and
     * "邮件", and any other value leaves only the user-id condition in the query.
     */
    private String currentSelectType;

    /**
     * Every record loaded for the current query and category; its size is the offset of the next
     * page.
     */
    private List<File_record> datas;

    private Button btn_back;
    private Button btn_more;

    private DaoSession session;
    /**
     * Set by onSend just before the chat picker starts, then read and cleared in onActivityResult,
     * so the path outlives the round trip through the other activity.
     */
    private String sendFilePath;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_netdisk_filerecord);

        listView = (ListView)findViewById(R.id.listview);
        swipe_refresh = (SwipeRefreshView)findViewById(R.id.swipe_refresh);
        notice = (TextView)findViewById(R.id.notice);
        ll_search = (LinearLayout)findViewById(R.id.ll_search);
        ll_footer = (LinearLayout)findViewById(R.id.ll_footer);
        et_search = (EditText)findViewById(R.id.et_search);
        delete = (ImageView)findViewById(R.id.delete);
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_more = (Button)findViewById(R.id.btn_more);
        TextView titleView = (TextView)findViewById(R.id.txt_title);

        elements = new ArrayList<File_record>();
        datas = new ArrayList<File_record>();
        handler = new Handler();

        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        title = intent.getStringExtra("title");
        titleView.setText(title);
        btn_back.setText("返回");

        // The adapter renders elements, so it shows whatever search last placed there, not datas
        // directly.
        adapter = new NetDiskFileRecordAdapter(this, elements);
        listView.setAdapter(adapter);

        // Listeners and the menu are wired before currentUser and file_recordDao are assigned;
        // initMoreMenu fetches the user itself, so it does not depend on that order.
        onClickListener();
        onInitSwipe();
        initSearchEdit();
        initMoreMenu();

        currentSelectType = "全部";
        currentUser = app.getCurrentUser(false);

        session = DBHelper.getSession(this, true);
        file_recordDao = session.getFile_recordDao();

        // Must come after currentUser and file_recordDao are set, because loadData dereferences
        // both when it builds the query.
        loadData(false);
    }

    private void onClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes elements, the filtered list, which is the list the adapter
                // shows.
                final File_record record = elements.get(position);

                // In delete mode a tap only toggles selection; the record's checked flag is what
                // onDeleteClick reads, and the row's checkbox is updated directly so the whole
                // list need not be redrawn.
                if (adapter.getDel()) {
                    record.setChecked(!record.isChecked());
                    CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                    checkbox.setChecked(record.isChecked());
                } else {
                    // A record stores only a path, so the file may have been moved or deleted
                    // since; a missing file gets an alert instead of an open attempt.
                    File file = new File(record.getFile_path());
                    if (file.exists()) {
                        openFile(record.getFile_path());
                    } else {
                        ApplicationHelper.Alert(NetDiskFileRecordActivity.this,"该文件已失效");
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long presses are ignored in delete mode, but true is still returned so the event
                // is consumed and no click follows.
                if (!adapter.getDel()) {
                    final File_record record = elements.get(position);
                    DialogHelper d = new DialogHelper(NetDiskFileRecordActivity.this);
                    // The third label names where the record came from, but each array keeps the
                    // same order, so the switch below always maps 0, 1 and 2 to delete, send and
                    // open.
                    String[] itmes = {"删除","发送到","进入应用"};
                    if (record.getCategory().equals("聊天")) {
                        itmes = new String[]{"删除","发送到","进入聊天"};
                    } else if (record.getCategory().equals("任讯")) {
                        itmes = new String[]{"删除","发送到","进入任讯"};
                    }
                    d.showDialogList(itmes, new DialogHelper.OnChoiceDialogListener() {
                        @Override
                        public void onClick(int position) {
                            switch (position) {
                                case 0:
                                    // Entering delete mode shows the footer, hides the search bar
                                    // and disables the menu button so the category cannot be
                                    // switched mid-selection; the long-pressed record starts
                                    // checked.
                                    ll_footer.setVisibility(View.VISIBLE);
                                    ll_search.setVisibility(View.GONE);
                                    btn_more.setEnabled(false);

                                    adapter.setDel(true);
                                    record.setChecked(true);

                                    adapter.notifyDataSetChanged();
                                    break;
                                case 1:
                                    // The file's existence is checked before any send target is
                                    // offered, since sending needs the file on disk.
                                    File file = new File(record.getFile_path());
                                    if (file.exists()) {
                                        onSend(record);
                                    } else {
                                        ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "该文件已失效,不能进行转发");
                                    }
                                    break;
                                case 2:
                                    openMsg(record);
                                    break;
                            }
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Configures pull-to-refresh to reload from the first page and pull-up to append the next
     * page.
     */
    private void onInitSwipe() {
        // Matches the page size of 20 that loadData passes to limit.
        swipe_refresh.setItemCount(20);
        swipe_refresh.measure(0, 0);
        swipe_refresh.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipe_refresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_dark, android.R.color.holo_red_dark, android.R.color.holo_purple);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both gestures wait 1000 ms on the main-thread handler before querying, so the
                // database work runs on the UI thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData(false);
                    }
                }, 1000);
            }
        });
        swipe_refresh.setOnLoadMoreListener(new SwipeRefreshView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData(true);
                    }
                }, 1000);
            }
        });

    }

    /**
     * Loads one page of records for the current user, type and category into datas, then rebuilds
     * elements through search. A full reload passes false; load-more passes true.
     */
    private void loadData(final boolean isLoadMore) {
        int currentCount = 0;
        // A full reload empties both lists so the offset below restarts at 0.
        if (!isLoadMore) {
            elements.clear();
            datas.clear();
        }
        if (datas != null) {
            // Offset for the query: after two pages of 20, currentCount is 40 and the next call
            // fetches the 41st to 60th newest records.
            currentCount = datas.size();
        }

        try {
            // The user-id condition is always present, so records of other accounts stored on the
            // device never appear.
            WhereCondition msgWhere = File_recordDao.Properties.User_id.eq(currentUser.getUser_id());
            QueryBuilder<File_record> qb = file_recordDao.queryBuilder();
            // "全部" adds only the type match; the other three categories also require Category to
            // equal the selected value.
            if (currentSelectType.equals("全部")) {
                msgWhere = qb.and(msgWhere,File_recordDao.Properties.Type.eq(type));
            } else if (currentSelectType.equals("聊天")) {
                msgWhere = qb.and(msgWhere,File_recordDao.Properties.Category.eq(currentSelectType),File_recordDao.Properties.Type.eq(type));
            } else if (currentSelectType.equals("任讯")) {
                msgWhere = qb.and(msgWhere,File_recordDao.Properties.Category.eq(currentSelectType),File_recordDao.Properties.Type.eq(type));
            } else if (currentSelectType.equals("邮件")) {
                msgWhere = qb.and(msgWhere,File_recordDao.Properties.Category.eq(currentSelectType),File_recordDao.Properties.Type.eq(type));
            }
            // Newest first by Create_time, at most 20 rows, skipping those already loaded, so
            // pages line up as long as no rows are added or removed between calls.
            List<File_record> lists = qb.where(msgWhere)
                    .orderDesc(File_recordDao.Properties.Create_time)
                    .limit(20)
                    .offset(currentCount)
                    .list();
            datas.addAll(lists);
            // The search text is re-applied so new pages are filtered like the rows already shown;
            // text that is blank after trimming means no filter, while other text is passed
            // untrimmed.
            String key = et_search.getText().toString();
            search(key.trim().equals("") ? null : key);

            // Visibility follows datas rather than elements, so the search bar stays visible even
            // when the search matches nothing and the user can still edit it.
            if (datas.size() > 0) {
                ll_search.setVisibility(View.VISIBLE);
                notice.setVisibility(View.GONE);
            } else {
                notice.setVisibility(View.VISIBLE);
                ll_search.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();

            // The refresh or load-more indicator is stopped through the handler, after the list
            // update above has been queued.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isLoadMore) {
                        swipe_refresh.setLoading(false);
                    } else {
                        if (swipe_refresh.isRefreshing()) {
                            swipe_refresh.setRefreshing(false);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any failure in the query or update is printed and swallowed, leaving the lists as
            // they were.
            e.printStackTrace();
        }
    }

    /**
     * Re-filters the loaded records on every edit of the search box and wires the clear icon.
     */
    private void initSearchEdit() {
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1,
                                      int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i,
                                          int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Blank or whitespace-only text hides the clear icon and shows all loaded records;
                // other text is matched as typed, so surrounding spaces count.
                if (et_search.getText().toString().trim().equals("")) {
                    delete.setVisibility(View.GONE);
                    search(null);
                } else {
                    delete.setVisibility(View.VISIBLE);
                    search(et_search.getText().toString());
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged above, which restores the full list,
                // so no extra reset is needed here.
                et_search.setText("");
            }
        });
    }

    /**
     * Rebuilds elements from datas. A key matches when it is a case-sensitive substring of the
     * file name, so "rep" finds "report.doc" but not "Report.doc". Only pages already loaded are
     * searched, and a null or empty key copies every loaded record.
     */
    private void search(String key){
        elements.clear();

        if (!TextUtils.isEmpty(key)) {
            for (File_record data : datas) {
                if (data.getFile_name().contains(key)) {
                    elements.add(data);
                }
            }
        } else {
            elements.addAll(datas);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Offers the two send targets shown in the dialog: a chat, picked through another activity, or
     * 任讯.
     */
    private void onSend(final File_record file_record) {
        DialogHelper d = new DialogHelper(NetDiskFileRecordActivity.this);
        String[] itmes = {"聊天","任讯"};
        d.showDialogList(itmes, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int position) {
                switch (position) {
                    case 0:
                        // For chats, the path waits in sendFilePath while SelectChatActivity runs
                        // under request code 1000; onActivityResult finishes the send.
                        sendFilePath = file_record.getFile_path();
                        CommonUtils.launchActivityForResult(NetDiskFileRecordActivity.this, SelectChatActivity.class,1000);
                        break;
                    case 1:
                        // For 任讯, the path goes straight to RenXinSendActivity as the "filePath"
                        // extra and no result is awaited.
                        Intent intent = new Intent(NetDiskFileRecordActivity.this, RenXinSendActivity.class);
                        intent.putExtra("filePath",file_record.getFile_path());
                        startActivity(intent);
                        break;
                    case 2:
                        MailBean mailBean = MailUtil.getData(NetDiskFileRecordActivity.this, app.getCurrentUser(false).getUser_id() + "_mail");
                        if (mailBean == null) {
                            startActivity(new Intent(NetDiskFileRecordActivity.this, MailHomeActivity.class));
                        } else {
                            Intent intent1 = new Intent(NetDiskFileRecordActivity.this, MailSendActivity.class);
                            intent1.putExtra("filePath",file_record.getFile_path());
                            startActivity(intent1);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Reopens the conversation a file came from, choosing how by the record's category and, for
     * chats, by group type.
     */
    private void openMsg(final File_record file_record) {
        if (file_record.getCategory().equals("聊天")) {
            // 打开相关聊天记录
            if (file_record.getGroup_type() == null &&  file_record.getOther_id() != null) {
                String otherId = file_record.getOther_id().toString();
                ApplicationHelper.openChat(NetDiskFileRecordActivity.this, otherId, null, null, file_record.getGroup_name(), null, null);

            } else {
                // 群聊
                final String groupId = file_record.getGroup_id().toString();
                final String groupType = file_record.getGroup_type();
                // User, temp and app groups live on the server, so a background thread asks
                // "group/get" whether the group still exists before opening it.
                if (groupType.equals("user") || groupType.equals("temp") || groupType.equals("app")) {
                    // 查询该群组是否还在
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                                reqMap.put("groupId", groupId);
                                HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/get", reqMap, app);
                                // Code "0" means the group exists; its members come back as a
                                // comma-separated id string that is compared by text with the
                                // current user's id.
                                if (resMap.get("code").toString().equals("0")) {
                                    // 判断自己是否群成员，如果是则打开对应群，否则提示
                                    Gson gson = Utility.CreateGson();
                                    Group group = gson.fromJson(gson.toJson(resMap.get("group")), new TypeToken<Group>(){}.getType());
                                    if (!TextUtils.isEmpty(group.getMembersId())) {
                                        String[] memberIds = group.getMembersId().split(",");
                                        for (String id : memberIds) {
                                            if (id.equals(currentUser.getUser_id().toString())) {
                                                ApplicationHelper.openChat(NetDiskFileRecordActivity.this, null, file_record.getGroup_type(), groupId, file_record.getGroup_name(), null, null);
                                                return;
                                            }
                                        }
                                        // Reaching here means the user's id was not among the
                                        // members; the alert is posted to the handler because this
                                        // code runs on the worker thread.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "您已经不是该群成员了!");
                                            }
                                        });
                                    }
                                } else {
                                    // Any non-zero code is treated as the group having been
                                    // dissolved, and the alert goes through the handler for the
                                    // same reason.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "该聊天群组已经解散了");
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else if (groupType.equals("role")) {
                    // 查询角色是否还在
                    HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
                    // The alert below covers only a role missing from the map or a missing roles
                    // map.
                    if (roles!=null && roles.containsKey(groupId)) {
                        HashMap<String, Object> role = (HashMap<String, Object>) roles.get(groupId);
                        Object[] userIds = (Object[]) role.get("users");
                        for (Object item : userIds) {
                            if (item.toString().equals(currentUser.getUser_id().toString())) {
                                ApplicationHelper.openChat(NetDiskFileRecordActivity.this, null, file_record.getGroup_type(), groupId, file_record.getGroup_name(), null, null);
                                return;
                            }
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "该聊天群组已经不存在了");
                            }
                        });
                    }
                } else if (groupType.equals("dep")) {
                    // 查询部门是否还在
                    HashMap<String, Object> deps = (HashMap<String, Object>) app.getOrg().get("deps");
                    // Department groups use the same local check, with "deps" in place of "roles".
                    if (deps!=null && deps.containsKey(groupId)) {
                        HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(groupId);
                        Object[] userIds = (Object[]) dep.get("users");
                        for (Object item : userIds) {
                            if (item.toString().equals(currentUser.getUser_id().toString())) {
                                ApplicationHelper.openChat(NetDiskFileRecordActivity.this, null, file_record.getGroup_type(), groupId, file_record.getGroup_name(), null, null);
                                return;
                            }
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(NetDiskFileRecordActivity.this, "该聊天群组已经不存在了");
                            }
                        });
                    }

                }
            }
        } else if (file_record.getCategory().equals("任讯")) {
            // For 任讯 records an other id of exactly 1 means a template, opened with openTemplate;
            // null or any other value opens the regular 任讯 view for the stored group id.
            if (file_record.getOther_id() != null && file_record.getOther_id() == 1) {
                ApplicationHelper.openTemplate(NetDiskFileRecordActivity.this, file_record.getGroup_id(), file_record.getGroup_name());
            } else {
                ApplicationHelper.openRenXin(NetDiskFileRecordActivity.this, file_record.getGroup_id(), file_record.getGroup_name(), false);
            }
        } else if (file_record.getCategory().equals("邮件")) {

        }
    }

    /**
     * 菜单的点击处理</br>
     *
     * @param v：事件来源
     */
    public void onToolButtonClick(View v) {
        // Back simply finishes; the more button drops popMoreMenu below itself, and that popup is
        // built only when the menu has two or more entries.
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId()== R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Deletes each checked record in the visible list from the database right away while
     * collecting it, then removes the collected ones from both lists so a later search cannot
     * bring them back.
     */
    public void onDeleteClick(View v) {
        List<File_record> dels = new ArrayList<File_record>();
        for (File_record data : elements) {
            if (data.isChecked()) {
                dels.add(data);
                file_recordDao.delete(data);
            }
        }
        if (dels.size() > 0) {
            elements.removeAll(dels);
            datas.removeAll(dels);

            // When nothing is left, delete mode is left first and the notice shown after, because
            // onCancelClick makes the search bar visible and it must then be hidden again.
            if (elements.size() > 0) {
                ll_search.setVisibility(View.VISIBLE);
                notice.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                onCancelClick(null);
                notice.setVisibility(View.VISIBLE);
                ll_search.setVisibility(View.GONE);
            }
        } else {
            // With nothing checked, the screen stays in delete mode and only a toast appears.
            Toast.makeText(this, "请选择要删除的文件", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Leaves delete mode and clears the checked flags; the view argument is unused, which is why
     * onDeleteClick can pass null.
     */
    public void onCancelClick(View v) {
        ll_footer.setVisibility(View.GONE);
        ll_search.setVisibility(View.VISIBLE);
        btn_more.setEnabled(true);
        adapter.setDel(false);
        for (File_record item : elements) {
            item.setChecked(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * MediaHelper builds the viewing intent; a null intent means nothing is opened, and an
     * exception from startActivity, such as no app handling the file, becomes a toast.
     */
    private void openFile(String filePath) {
        Intent intent = MediaHelper.openFile(NetDiskFileRecordActivity.this, filePath);
        if (intent == null) return;
        try {
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
        }
    }

    public void onBackKey() {
        goBack();
    }
    private void goBack() {
        finish();
    }

    /**
     * Builds the category entries as maps with the keys "img", "text" and "onClick", which
     * createMoreMenu reads; each entry's listener sets currentSelectType and reloads from the
     * first page.
     */
    private void initMoreMenu() {
        Local_user curUser = app.getCurrentUser(false);
        Integer disable_taskmsg = curUser.getDisable_taskmsg();
        Integer disable_chat = curUser.getDisable_chat();
        Integer disable_msg_center = curUser.getDisable_msg_center();
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

        {
            // The "全部" entry is always added, so the menu never ends up empty.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", R.drawable.icon_add);
            map.put("text", "全       部");
            map.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentSelectType = "全部";
                    loadData(false);
                }
            });
            moreMenuList.add(map);
        }

        // 是否有聊天权限
        if ((disable_msg_center == null || disable_msg_center != 1) && (disable_chat == null || disable_chat != 1)) {
            Map<String, Object> chat = new HashMap<String, Object>();
            chat.put("img", R.drawable.icon_add);
            chat.put("text", "聊      天");
            chat.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentSelectType = "聊天";
                    loadData(false);
                }
            });
            moreMenuList.add(chat);
        }

        // 是否有任讯权限
        if (disable_taskmsg == null || disable_taskmsg != 1) {
            Map<String, Object> taskmsg = new HashMap<String, Object>();
            taskmsg.put("img", R.drawable.icon_add);
            taskmsg.put("text", "任       讯");
            taskmsg.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentSelectType = "任讯";
                    loadData(false);
                }
            });
            moreMenuList.add(taskmsg);
        }

        {
            Map<String, Object> taskmsg = new HashMap<String, Object>();
            taskmsg.put("img", R.drawable.icon_add);
            taskmsg.put("text", "邮件");
            taskmsg.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentSelectType = "邮      件";
                    loadData(false);
                }
            });
        }

        // The button's behaviour depends on how many entries were added above.
        createMoreMenu(moreMenuList);
    }

    /**
     * Configures btn_more from the entry list: hidden with zero entries, a direct action with one,
     * and a popup list with two or more.
     */
    @Override
    public void createMoreMenu(final List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        // 准备事件
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });

        // 根据事件数量来设置按钮属性
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        // The button starts invisible, and only the one-entry and multi-entry branches show it, so
        // an empty list leaves it hidden.
        btnMore.setVisibility(View.INVISIBLE);

        if (dataList.size() == 0) {
            // 如果没有事件，则设置不可见
        } else if (dataList.size() == 1) {
            // 如果只有一个事件，那么就直接赋予按钮处理
            HashMap<String, Object> map = (HashMap<String, Object>) dataList.get(0);
            // 设置按钮显示文字：先显示图片，如果没有图片，则显示文字
            Integer iconId = (Integer) map.get("img");
            if (iconId == null) {
                btnMore.setText(map.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                // setCompoundDrawables uses the drawable's own bounds, unlike the
                // WithIntrinsicBounds call above, so the bounds must be set first or the icon
                // would have zero size.
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            // 设置事件
            View.OnClickListener onClickListener = (View.OnClickListener) map.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            // 设置可见
            btnMore.setVisibility(View.VISIBLE);
        } else {
            // 如果有多个事件，则创建popupwindow选择菜单
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            // 获取listview对象并填充
            final ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            // SimpleAdapter binds each map's "img" and "text" values to the row's image and label,
            // in the order the entries were added.
            final SimpleAdapter adp = new SimpleAdapter(this, dataList, R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            // 设置点击事件
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, Object> map = dataList.get(position);
                    View.OnClickListener onClickListener = (View.OnClickListener) map.get("onClick");
                    // The chosen entry's listener runs before the popup closes; the dismiss is
                    // skipped if the activity is already finishing.
                    onClickListener.onClick(view);
                    if (NetDiskFileRecordActivity.this != null && !NetDiskFileRecordActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });
            // 创建
            popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A focusable popup with a background drawable set is what lets outside touches and
            // the back key dismiss it on older platform versions.
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chat picker's result, request code 1000, is handled here, and only when the
        // user confirmed a chat.
        if (resultCode == RESULT_OK && requestCode == 1000) {
            final String rGroupType = data.getStringExtra("groupType");
            final String rGroupId = data.getStringExtra("groupId");
            final String rGroupName = data.getStringExtra("groupName");
            final String rOtherId = data.getStringExtra("otherId");

            // Ids arrive as strings, and empty ones become null: a result with groupId "" and
            // otherId "57" sends a one-to-one file to receiver 57 with no group.
            sendFileMsg(sendFilePath, "file", TextUtils.isEmpty(rGroupId) ? null : Integer.valueOf(rGroupId),
                    rGroupType, TextUtils.isEmpty(rOtherId) ? null : Integer.valueOf(rOtherId), rGroupName);
            sendFilePath = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The toast confirms that the message was queued; the upload itself is still
                    // running on the thread started in sendFileMsg.
                    ApplicationHelper.toastShort(NetDiskFileRecordActivity.this, "已发送");
                }
            });
        }
    }

    /**
     * Creates an outgoing file message for the chosen chat, stores it, then uploads it in the
     * background; it returns without doing anything if the path or file type is empty.
     */
    public void sendFileMsg(String filePath, String fileType, Integer groupId, String groupType, Integer otherId, String groupName) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(fileType)) {
            return;
        }
        final Msg fileMsg = new Msg();
        fileMsg.setGroup_id(groupId);
        fileMsg.setGroup_type(groupType);
        fileMsg.setGroup_name(groupName);
        fileMsg.setCreate_time(new Date());
        fileMsg.setDirectiond("out");
        // A fresh GUID is the message id, and the message time comes from the server clock rather
        // than the device.
        fileMsg.setId(Utility.GetGUID());
        fileMsg.setMsg_time(ServerHelper.GetServerTime(app));
        fileMsg.setOrg_id(currentUser.getOrg_id());
        fileMsg.setReceiver_id(otherId);
        fileMsg.setSender_id(currentUser.getUser_id());
        fileMsg.setSender_name(currentUser.getName());
        fileMsg.setSender_sex(currentUser.getSex());
        fileMsg.setSender_head_id(currentUser.getHead_id());
        // The message starts in the working transfer state with zero bytes sent, and
        // MessageHelper.sendFile takes it from there.
        fileMsg.setTransfer_status(MessageHelper.Transfer_status_working);
        fileMsg.setUser_id(app.getCurrentUser(false).getUser_id());
        fileMsg.setView_status(1);
        fileMsg.setPlay_status(2);
        fileMsg.setContent(FileHelper.getFileName(filePath));
        fileMsg.setType("im_file");
        fileMsg.setContent_type(fileType);
        fileMsg.setFile_path(filePath);
        fileMsg.setFile_size(FileHelper.getFileSize(filePath));
        fileMsg.setFile_transferred_size((long)0);
        fileMsg.setThumbnail(0);

        DaoSession session = DBHelper.getSession(this, true);
        MsgDao dao = session.getMsgDao();
        // The row is inserted before the upload starts, so the message is already stored locally
        // while the transfer runs.
        dao.insert(fileMsg);

        // 调用消息上传
        new Thread(new Runnable() {
                @Override
                public void run() {
                MessageHelper.sendFile(app, fileMsg);
            }
        }).start();
    }
}
