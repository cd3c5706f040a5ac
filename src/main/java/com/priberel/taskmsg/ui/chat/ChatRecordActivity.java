/*
 * Shows the stored message history of one conversation, either a single contact or a group chosen
 * by the id, name and optional type extras, in pages of 20 with filters for message category, a
 * single day and a keyword. Every reload goes through loadData. It builds one greenDAO condition
 * from the current filter fields, recounts pages on a new selection, and posts the chosen page to
 * the list on the main thread. The page box, the arrow buttons, the search box, the date dialog,
 * the category popup and findNearMsg all change shared fields first and then reach loadData. The
 * isSearchEnable flag lets code set the page or search text without that change starting a second
 * load. Records can be deleted one at a time, cleared for the whole conversation, or exported one
 * Gson JSON string per message.
 */
package com.priberel.taskmsg.ui.chat;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds all filter, paging and jump state for the record screen; the listeners change these fields
 * and loadData reads them.
 */
public class ChatRecordActivity extends BaseActivity {
    private TextView tv_time;
    private Local_user currentUser;
    /**
     * Contact or group id from the intent, defaulting to 0; a single chat matches it against
     * sender and receiver ids, and a group chat matches it against Group_id.
     */
    private int id;
    /**
     * groupType stays null when the intent has no type extra, and that null selects the one-to-one
     * query branch everywhere below.
     */
    private String name,groupType;
    /**
     * Category labels for the popup; their order must match the position lookup in the popup click
     * handler and the label-to-content-type mapping in loadData.
     */
    private String[] itmes = { "全部", "任讯", "图片", "文件", "语音", "视频", "位置" };
    private PopupWindow popMoreMenu;
    /**
     * Chosen category label; only the first label skips the content-type filter, and only it lets
     * a new selection refresh allLists.
     */
    private String curItem = "全部";
    /**
     * Messages of the page on screen, oldest first; the adapter was built on this same list, so it
     * is cleared and refilled in place rather than replaced.
     */
    private List<Msg> lists = new ArrayList<>();
    /**
     * Every message matched by the last new selection made with the first category, oldest first;
     * export and the empty checks use it, and single deletions keep it in step.
     */
    private List<Msg> allLists = new ArrayList<>();
    private ChatRecordAdapter adapter;
    /**
     * Pages are numbered so that page allPage holds the newest 20 messages and page 1 the oldest;
     * the offset in loadData follows this order.
     */
    private int allPage = 0;// 总页数、
    private int lastPage = 1;// 当前页码、
    private EditText ed_curPage;// 分页的textview/edittext
    private TextView tv_allPage;// 总页数显示
    private ImageView pageReduce, pageAdd;// 分页上一页下一页
    private TextView notice;// 没有结果提交显示
    private TextView tv_title;
    private LinearLayout ll_search;
    private EditText et_search;
    private ListView listView;
    private ImageView search_del;
    private String keyword;
    private Handler handler;
    /**
     * Message to jump to, set by findNearMsg and cleared once the next page is shown; while it is
     * set, the keyword filter is skipped and the page is computed from its position.
     */
    private Msg findMsg;
    /**
     * Index of findMsg inside the shown page, counted up from -1 while that page is scanned.
     */
    private int findPosition;
    /**
     * Start and end of the chosen day; both are null when no date filter applies.
     */
    private Date beginTime, endTime;

    private Vibrator mVibrator;// 震动

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_record);
        tv_title = (TextView) findViewById(R.id.txt_title);
        this.notice = (TextView) findViewById(R.id.notice);
        tv_time = (TextView) findViewById(R.id.tv_time);
        listView = (ListView) findViewById(R.id.listview);
        this.tv_allPage = (TextView) findViewById(R.id.allPage);
        this.ed_curPage = (EditText) findViewById(R.id.curPage);
        this.pageReduce = (ImageView) findViewById(R.id.pageReduce);
        this.pageAdd = (ImageView) findViewById(R.id.pageAdd);
        this.ll_search = (LinearLayout) findViewById(R.id.ll_search);
        this.et_search = (EditText) findViewById(R.id.et_search);
        this.search_del = (ImageView) findViewById(R.id.search_del);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Every query below starts by matching this user's id.
        currentUser = this.app.getCurrentUser(false);

        handler = new Handler();
        Intent intent = getIntent();
        id = intent.getIntExtra("id", 0);
        name = intent.getStringExtra("name");
        if (intent.hasExtra("type")){
            groupType = intent.getStringExtra("type");
        }
        tv_title.setText("聊天记录(" + curItem + ")");
        adapter = new ChatRecordAdapter(this, lists);
        listView.setAdapter(adapter);
        onClickListener();
        onMenuSelect();
        initSearchEdit();
        // The page argument 1 is overridden inside loadData, because a new selection opens on the
        // newest page unless a message is being found.
        loadData(true,1, null, null);
    }

    private void onClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long p) {
                // The position indexes lists, the page now on screen.
                final Msg msg =lists.get(position);
                DialogHelper dh=new DialogHelper(ChatRecordActivity.this,"删除记录");
                dh.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        // The row is deleted by its entity, then the in-memory lists are trimmed
                        // by id so both the page and the export list lose it.
                        DaoSession session=DBHelper.getSession(ChatRecordActivity.this,true);
                        MsgDao msgDao=session.getMsgDao();
                        msgDao.delete(msg);
                        lists.remove(position);
                        // Walks backward so removing an entry does not skip the one after it.
                        for (int i = allLists.size() - 1; i >= 0; i--)
                            if (allLists.get(i).getId().equals(msg.getId()))
                                allLists.remove(i);
                        // Page counts are not recomputed here, so allPage keeps its value until
                        // the next new selection.
                        adapter.notifyDataSetChanged();
                        // A single chat passes the id in the last id argument; a group passes
                        // type, id and name in the group positions instead.
                        if (TextUtils.isEmpty(groupType)){
                            MessageHelper.saveMsgGroup("im_msg", null,null,null,null,id,app);
                        }else {
                            MessageHelper.saveMsgGroup("im_msg", null,groupType,id,name,null,app);
                        }
                    }
                });
                return true;
            }
        });

        ed_curPage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A true flag means setPage set this text, so the change is consumed without
                // loading.
                if (isSearchEnable){
                    isSearchEnable = false;
                }else {
                    String str = ed_curPage.getText().toString().trim();
                    // A lone zero is cleared, leaving an empty box that loads nothing.
                    if (str.length() == 1 && str.equals("0")) {
                        ed_curPage.setText("");
                    } else if (str.length() > 1 && str.startsWith("0")) {
                        str = str.substring(1, str.length());
                        ed_curPage.setText(str);
                    } else if (str.length() > 0 && Integer.parseInt(str) > allPage) {
                        ed_curPage.setText(allPage + "");
                    } else if (!TextUtils.isEmpty(str)) {
                        // Any other number is stored as the current page and loaded without a new
                        // count, then the arrows are updated for it.
                        lastPage = Integer.parseInt(str);
                        if (lastPage <= allPage) {
                            loadData(false,lastPage, beginTime, endTime);
                        }
                        arrowChange(lastPage);
                    }
                }
            }
        });
    }

    /**
     * 加载数据、
     */
    private  void loadData(boolean isNewSelect, int page,Date start,Date end) {
        // Besides its arguments, the query depends on curItem, groupType, id, keyword and findMsg,
        // and a new selection also rewrites allPage, lastPage and allLists.
        try {
            // Base filter: the current user's messages, excluding the app_msg type and draft
            // content.
            WhereCondition msgWhere= MsgDao.Properties.User_id.eq(currentUser.getUser_id());
            DaoSession session=DBHelper.getSession(this,true);
            MsgDao msgDao=session.getMsgDao();
            QueryBuilder<Msg> queryBuilder = msgDao.queryBuilder();
            msgWhere=queryBuilder.and(msgWhere,MsgDao.Properties.Type.notEq("app_msg"),
                    MsgDao.Properties.Content_type.notEq("draft"));
            // Maps the chosen label to a Content_type value; the first label adds no content
            // filter.
            if(!curItem.equals("全部")) {
                String type = "";
                if(curItem.equals("任讯")){
                    type = "taskmsg";
                }else if (curItem.equals("图片")){
                    type = "image";
                }else if (curItem.equals("文件")){
                    type = "file";
                }else if (curItem.equals("语音")){
                    type = "voice";
                }else if (curItem.equals("视频")){
                    type = "video";
                }else if (curItem.equals("位置")){
                    type = "location";
                }
                msgWhere=queryBuilder.and(msgWhere,MsgDao.Properties.Content_type.eq(type));
            }
            // Without a group type, a message belongs to the chat if the id is its sender or
            // receiver and it has no group type; otherwise both group type and group id must
            // match.
            if(TextUtils.isEmpty(groupType)){
                msgWhere=queryBuilder.and(msgWhere,queryBuilder.or(MsgDao.Properties.Receiver_id.eq(id), MsgDao.Properties.Sender_id.eq(id)),MsgDao.Properties.Group_type.isNull());
            }else {
                msgWhere=queryBuilder.and(msgWhere,MsgDao.Properties.Group_type.eq(groupType),MsgDao.Properties.Group_id.eq(id));
            }
            // Only start is checked; every caller passes start and end together, both set or both
            // null.
            if (start != null){
                msgWhere=queryBuilder.and(msgWhere,MsgDao.Properties.Msg_time.between(start, end));
            }
            // The keyword is left out while jumping to a message, so the target's page is counted
            // over the unfiltered list.
            if (!TextUtils.isEmpty(keyword) && findMsg == null) {
                msgWhere = queryBuilder.and(msgWhere,MsgDao.Properties.Content.isNotNull(),MsgDao.Properties.Content.like("%"+ keyword +"%"));
            }

            // A new selection first reads every match to count pages, then reads one page below.
            if (isNewSelect) {
                // Newest first, with ties broken by creation time, so index 0 is the newest
                // message.
                List<Msg> curAllLists = queryBuilder.where(msgWhere).orderDesc(MsgDao.Properties.Msg_time,MsgDao.Properties.Create_time).list();
                if (curItem.equals("全部")) {
                    allLists.clear();
                    allLists.addAll(curAllLists);
                    // allLists is kept oldest first, the order used for export.
                    Collections.reverse(allLists);
                    if (findMsg != null) {
                        for (int i = 0; i < curAllLists.size(); i++) {
                            Msg dbMsg = curAllLists.get(i);
                            if(findMsg.getId().equals(dbMsg.getId())) {
                                int count;
                                // Worked example: 45 matches give count 3; if the target sits at
                                // index 25 in newest-first order, page = 3 - 25 / 20 = 2, whose
                                // offset (3 - 2) * 20 = 20 covers indices 20 to 39.
                                if(curAllLists.size() % 20 == 0){
                                    count = curAllLists.size() / 20;
                                }else {
                                    count = curAllLists.size()/ 20 + 1;
                                }
                                page = count - i / 20;
                                break;
                            }
                        }
                    }
                }
                // setPage stores the count and sets lastPage to the newest page, or to page while
                // a message is being found; the page query below then uses that lastPage.
                setPage(curAllLists.size(),page);
                page = lastPage;
            }
            // The offset counts back from the newest page: with allPage 3, page 3 reads rows 0 to
            // 19 and page 1 reads rows 40 to 59 of the newest-first order, where a short final
            // chunk forms the oldest page.
            final List<Msg> datas = queryBuilder.where(msgWhere).orderDesc(MsgDao.Properties.Msg_time,MsgDao.Properties.Create_time).limit(20).offset((allPage - page)*20).list();
            // List and view changes are posted to the handler made in onCreate.
            handler.post(new Runnable() {
                public void run() {
                    // Starting at -1 gives the first message scanned index 0.
                    findPosition=-1;
                    lists.clear();
                    if (datas != null && datas.size() > 0) {
                        // 每一页中的数据都是倒序，需要倒过来显示
                        Collections.reverse(datas);
                        notice.setVisibility(View.GONE);
                        if (findMsg != null) {
                            for (Msg dbmsg : datas) {
                                findPosition++;
                                if(findMsg.getId().equals(dbmsg.getId())) {
                                    // The found message gets play status 8 on the loaded entity
                                    // only; nothing is written back here.
                                    dbmsg.setPlay_status(8);
                                    break;
                                }
                            }
                        }
                        lists.addAll(datas);
                    }else {
                        notice.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetChanged();
                    // After the adapter refresh, the list moves either to the found message or to
                    // the bottom, where the page's newest message sits.
                    if (findMsg != null) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(findPosition);
                            }
                        });
                    }else {
                        scrollToEnd();
                    }
                    // Cleared so later loads apply the keyword again and open on the newest page.
                    findMsg = null;
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 设置页面、
     */
    private void setPage(int count,int page) {
        // An empty result still counts as one page, so setPage never leaves allPage at 0 and the
        // offset for page allPage stays 0.
        if (count < 1){
            count = 1;
        }
        // Ceiling division: 41 messages give 3 pages, 40 give 2.
        if(count % 20 == 0) {
            allPage = count / 20;
        } else {
            allPage = count / 20 + 1;
        }
        lastPage = allPage;
        if (findMsg != null) {
            lastPage = page;
        }
        // Set before setText so the page box watcher skips the load this text change would
        // otherwise start.
        isSearchEnable = true;
        ed_curPage.setText(lastPage + "");
        tv_allPage.setText("/  " + allPage);
        arrowChange(lastPage);
    }

    /**
     * 根据当前页码更新翻页箭头的状态、
     */
    private void arrowChange(final int curPage){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A single page disables both arrows; otherwise the first page disables only the
                // back arrow and the last page only the forward arrow.
                if(allPage == 1){
                    pageReduce.setImageResource(R.drawable.ic_arrow_left_disabled);
                    pageAdd.setImageResource(R.drawable.ic_arrow_right_disabled);
                }else{
                    if(curPage == 1){
                        pageReduce.setImageResource(R.drawable.ic_arrow_left_disabled);
                        pageAdd.setImageResource(R.drawable.ic_arrow_right_normal);
                    }else if(curPage == allPage){
                        pageReduce.setImageResource(R.drawable.ic_arrow_left_normal);
                        pageAdd.setImageResource(R.drawable.ic_arrow_right_disabled);
                    }else{
                        pageReduce.setImageResource(R.drawable.ic_arrow_left_normal);
                        pageAdd.setImageResource(R.drawable.ic_arrow_right_normal);
                    }
                }
            }
        });
    }

    /**
     * One-shot flag shared by both text watchers: when true, the next afterTextChanged resets it
     * and skips loading.
     */
    private boolean isSearchEnable;

    /**
     * 聊天记录搜索
     */
    private void initSearchEdit() {
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit toggles the clear icon, then reloads as a new selection with the
                // current day range.
                keyword = et_search.getText().toString().trim();
                if (keyword.equals("")) {
                    search_del.setVisibility(View.GONE);
                } else {
                    search_del.setVisibility(View.VISIBLE);
                }
                if (isSearchEnable){
                    isSearchEnable = false;
                }else {
                    loadData(true,1, beginTime, endTime);
                }
            }
        });
        search_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text goes through the watcher above, which reloads without a
                // keyword.
                et_search.setText("");
            }
        });
    }

    /**
     * Back closes the screen; the more button drops the category popup below itself.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * 加载弹出框的内容，根据筛选条件展示
     */
    private void onMenuSelect() {
        // Each entry holds the label under text and a click handler under onClick; no img key is
        // added.
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        for (String item : itmes) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("text", item);
            // The handler does not set curItem; the popup click sets it first, so the title and
            // query here already use the new label.
            map.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_title.setText("聊天记录("+curItem+")");
                    loadData(true,1, beginTime, endTime);
                }
            });
            moreMenuList.add(map);
        }
        createMoreMenu(moreMenuList);
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    private void goBack() {
        finish();
    }

    /**
     * 弹出框
     */
    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        // Resets the button to the more icon and hides it until the entries are known; an empty
        // list leaves it hidden.
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });

        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0)
            return;

        // With one entry the button acts as that entry directly, showing its icon if one is given
        // and its text otherwise.
        if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);

            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(),
                        icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }

            View.OnClickListener onClickListener = (View.OnClickListener) menu
                    .get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            // With more entries a popup list is built; a click takes the label from itmes at the
            // same position, so dataList must follow the order of itmes.
            View contentView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView
                    .findViewById(R.id.list_moremenu);

            SimpleAdapter adp = new SimpleAdapter(this, dataList,
                    R.layout.listview_moremenu, new String[] { "img", "text" },
                    new int[] { R.id.img_mormenu, R.id.txt_mormenu });
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long itemId) {
                    curItem = itmes[position];
                    View.OnClickListener onClickListener = (View.OnClickListener) dataList
                            .get(position).get("onClick");
                    onClickListener.onClick(view);
                    if (ChatRecordActivity.this == null || ChatRecordActivity.this.isFinishing())
                        return;
                    popMoreMenu.dismiss();
                }
            });
            popMoreMenu = new PopupWindow(contentView,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Focus, outside touch and a background drawable together let a touch outside the
            // popup close it.
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes audio route changes to the adapter: earphone and Bluetooth states are forwarded, and
     * screen or background events stop playback; unknown types and a missing adapter are ignored.
     */
    @Override
    public void changeAudioModel(String type, boolean isConnected) {
        if (adapter != null) {
            if (type.equals("InsertEar")) {
                adapter.setInsertEar(isConnected);
            } else if (type.equals("BloothEar")) {
                adapter.setBloothEar(isConnected);
            } else if (type.equals("Screen")) {
                adapter.stopAudio();
            } else if (type.equals("Background")) {
                adapter.stopAudio();
            }
        }
    }

    /**
     * 键盘响应事件
     *
     * @param v
     */
    public void onRecordClick(View v) {
        // Every button handled here first vibrates for 40 ms.
        mVibrator.vibrate(40);
        switch (v.getId()) {
            case R.id.pageReduce : // 翻页前后
                // The arrows only change the page box text; its watcher then loads the page and
                // updates the arrows.
                if (lastPage != 1) {
                    lastPage = lastPage - 1;
                    ed_curPage.setText(lastPage + "");
                }
                break;
            case R.id.pageAdd :
                if (allPage != lastPage) {
                    lastPage = lastPage + 1;
                    ed_curPage.setText(lastPage + "");
                }
                break;
            case R.id.ll_time:// 选择时间
                dateshow();
                break;
            case R.id.export:// 聊天记录导出
                // allLists reflects the last new selection made with the first category, including
                // any day or keyword filter then active.
                if (allLists == null || allLists.size() == 0) {
                    Toast.makeText(this, "还没有聊天记录", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The target file is the user's cache directory, then chatRecord/, then the
                // conversation name with a .txt ending.
                final String path = app.getCurrentUser(false)
                        .getCacheDir() + "chatRecord/" + name + ".txt";
                String mes = "确认聊天记录导出到" + path;
                DialogHelper dh = new DialogHelper(this, mes);
                dh.showDelDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        exportChatRecord(path);
                    }
                });
                break;
            case R.id.delete:// 清空记录
                // Clearing is refused while allLists is empty, just like export.
                if (allLists == null || allLists.size() == 0) {
                    Toast.makeText(this, "还没有聊天记录", Toast.LENGTH_SHORT).show();
                    return;
                }
                DialogHelper dialog = new DialogHelper(this, "确认删除该聊天记录");
                dialog.showDelDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        delChatRecord();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 导出聊天记录至native文件
     *
     * @param path
     */
    private void exportChatRecord(String path) {
        FileCacheHelper helper = new FileCacheHelper(this);
        // Each message is passed to saveToNative as one Gson JSON string, oldest first, with the
        // same path for every call.
        for (Msg msg : allLists){
            helper.saveToNative(path, Utility.CreateGson().toJson(msg));
        }
        Toast.makeText(this, "聊天记录导出成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * 清空聊天记录
     */
    private void delChatRecord() {
        try {
            DaoSession session = DBHelper.getSession(this,true);
            QueryBuilder<Msg> queryBuilder = session.getMsgDao().queryBuilder();
            // Same conversation filter as loadData, but without the draft, category, day or
            // keyword filters, so every message of this chat except the app_msg type is deleted.
            WhereCondition msgWhere= MsgDao.Properties.User_id.eq(currentUser.getUser_id());
            msgWhere=queryBuilder.and(msgWhere,MsgDao.Properties.Type.notEq("app_msg"));
            if(TextUtils.isEmpty(groupType)){
                msgWhere=queryBuilder.and(msgWhere,queryBuilder.or(MsgDao.Properties.Receiver_id.eq(id), MsgDao.Properties.Sender_id.eq(id)),MsgDao.Properties.Group_type.isNull());
            }else {
                msgWhere=queryBuilder.and(msgWhere,MsgDao.Properties.Group_type.eq(groupType),MsgDao.Properties.Group_id.eq(id));
            }
            // The bulk delete runs as one SQL statement and leaves entities already loaded in the
            // session cache attached.
            queryBuilder.where(msgWhere).buildDelete().executeDeleteWithoutDetachingEntities();
            MessageHelper.badgeMsg(app);
            Toast.makeText(this, "聊天记录已删除", Toast.LENGTH_SHORT).show();
            // The payload is groupType and id joined by a comma; for a single chat groupType is
            // null, so the text starts with null.
            BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.groupDelete", groupType + "," + id);
            // The screen closes after clearing, so no reload follows.
            goBack();
        }catch (Exception ex){
            // On failure the error is only logged and the screen stays open.
            Utility.DebugError(ex);
        }
    }

    private void scrollToEnd() {
        // Posted so the selection runs after the list has taken the new rows.
        listView.post(new Runnable() {
            public void run() {
                listView.setSelection(listView.getBottom());
            }
        });
    }

    /**
     * 时间日期的选择,并解析成时间戳、
     */
    private void dateshow() {
        Calendar calendar = Calendar.getInstance();
        // No date listener is passed; both buttons are replaced below and read the picker
        // directly.
        final DatePickerDialog mDialog = new DatePickerDialog(this, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DatePicker datePicker = mDialog.getDatePicker();
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();
                        final Calendar c = Calendar.getInstance();
                        // The chosen day becomes a range from 00:00:00 to 23:59:59, which loadData
                        // applies with between on Msg_time.
                        c.set(year, month, day, 0, 0, 0);
                        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
                        beginTime = c.getTime();
                        Calendar calendaend = Calendar.getInstance();
                        calendaend.set(year, month, day, 23, 59, 59);
                        endTime = calendaend.getTime();
                        SimpleDateFormat shdf = new SimpleDateFormat( "yyyy-MM-dd");
                        // The label shows only the date part of the range.
                        String datetime = shdf.format(endTime);
                        tv_time.setText(datetime);
                        // A new day reloads as a new selection, opening on that day's newest page.
                        loadData(true,1, beginTime, endTime);
                    }
                });
        // The negative button removes the day filter rather than just closing the dialog.
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "清空", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        beginTime = null;
                        endTime = null;
                        tv_time.setText("");
                        loadData(true,1, beginTime, endTime);
                    }
                });
        mDialog.show();
    }

    /**
     * Reflects the search box as of the last afterTextChanged, which stores the trimmed keyword.
     */
    public boolean isSearch() {
        //聊天记录已经搜索过
        return !TextUtils.isEmpty(keyword);
    }

    /**
     * 清空筛选条件，定位到指定消息所在的页
     *
     * @param msg 要定位的消息
     */
    public void findNearMsg(final Msg msg) {
        // Stored before posting so loadData, which runs later on the handler, sees it; the posted
        // block then clears category, day and keyword.
        findMsg = msg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                mVibrator.vibrate(40);
                curItem = "全部";
                beginTime = null;
                endTime = null;
                tv_time.setText("");
                tv_title.setText("聊天记录(" + curItem + ")");
                // Set so that clearing the search box does not start its own load; the explicit
                // loadData below runs once instead.
                isSearchEnable = true;
                et_search.setText("");
                // With findMsg set and the first category chosen, loadData counts the target's
                // page, opens it and scrolls to the message.
                loadData(true,1, beginTime, endTime);
            }
        });
    }

    /**
     * Refills allLists with every message of this conversation, oldest first, ignoring category,
     * day and keyword but still excluding app_msg and drafts; errors are only printed.
     */
    public void getAllMsg(Msg msg) {
        try {
            WhereCondition msgWhere= MsgDao.Properties.User_id.eq(currentUser.getUser_id());
            DaoSession session=DBHelper.getSession(this,true);
            MsgDao msgDao=session.getMsgDao();
            QueryBuilder<Msg> queryBuilder = msgDao.queryBuilder();
            msgWhere=queryBuilder.and(msgWhere,MsgDao.Properties.Type.notEq("app_msg"),
                    MsgDao.Properties.Content_type.notEq("draft"));
            if(TextUtils.isEmpty(groupType)){
                msgWhere=queryBuilder.and(msgWhere,queryBuilder.or(MsgDao.Properties.Receiver_id.eq(id), MsgDao.Properties.Sender_id.eq(id)),MsgDao.Properties.Group_type.isNull());
            }else {
                msgWhere=queryBuilder.and(msgWhere,MsgDao.Properties.Group_type.eq(groupType),MsgDao.Properties.Group_id.eq(id));
            }
            List<Msg> curAllLists = queryBuilder.where(msgWhere).orderDesc(MsgDao.Properties.Msg_time,MsgDao.Properties.Create_time).list();
            allLists.clear();
            allLists.addAll(curAllLists);
            Collections.reverse(allLists);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
