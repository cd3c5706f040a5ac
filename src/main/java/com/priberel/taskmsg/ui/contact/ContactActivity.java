/*
 * Shows a company directory one department at a time and lets the user drill down into
 * subdepartments. Each load asks the server for the current department's subdepartments and users,
 * then lists the departments first and the users after them. A stack of visited departments
 * (depIdHis) decides which department is requested: tapping a department pushes it, back pops it
 * and reloads, and back at the root closes the screen. After a load, users can be reordered
 * online-first by a second request, and their head photos are fetched one at a time through a
 * queue that broadcasts advance. The shown list (elements) belongs to the adapter, and the full
 * copy (elementsData) is what search filters from.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactActivity extends BaseActivity {
    /**
     * Root department id taken from the launching intent; it is used only while depIdHis is empty.
     */
    private int depId;
    /**
     * Stack of departments the user has opened from the root, holding only id and name. The last
     * entry is the department currently shown.
     */
    private ArrayList<ContactBean> depIdHis;
    private ListView listView;
    private SuperSwipeRefreshLayout swipe_refresh;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    /**
     * The same list instance is handed to ContactAdapter, so it is cleared and refilled in place
     * rather than replaced; assigning a new list would leave the adapter showing stale rows.
     */
    private List<ContactBean> elements;
    /**
     * Unfiltered copy of the last load, which search reads from to rebuild elements.
     */
    private List<ContactBean> elementsData;
    private Handler handler;
    private ContactAdapter adapter;
    private EditText et_serach;
    private ImageView img_delete;
    private ContactActivity.Receiver receiver;
    private String title;
    private TextView tv_title;
    private TextView tv_notice;
    private Local_user localUser;
    /**
     * Queue of users whose head photos still need checking. Only the first entry is processed at a
     * time, and Receiver removes it when the download-finished broadcast arrives.
     */
    private List<ContactBean> headPhotos = new ArrayList<ContactBean>();
    /**
     * True while the first headPhotos entry is being processed; it keeps onUpdateHeadPhoto from
     * starting a second download in parallel.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        listView = (ListView) findViewById(R.id.listview);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        et_serach = (EditText) findViewById(R.id.et_search);
        img_delete = (ImageView) findViewById(R.id.delete);
        tv_title = (TextView) findViewById(R.id.txt_title);
        tv_notice = (TextView) findViewById(R.id.notice);

        swipe_refresh.setHeaderView(createHeaderView());
        localUser = app.getCurrentUser(false);
        handler = new Handler();
        depIdHis = new ArrayList<>();
        elements = new ArrayList<>();
        elementsData = new ArrayList<>();

        //事件
        onClickListener();
        //搜索
        initSearchEdit();
        //头像更新广播
        initReceiver();
        //填充控件
        adapter = new ContactAdapter(this, elements);
        // The adapter must exist before loadData runs, because the posted result calls
        // adapter.notifyDataSetChanged.
        listView.setAdapter(adapter);
        //获取部门信息
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        // When the extra is missing, 0 is sent as the department id.
        depId = intent.getIntExtra("depId", 0);
        tv_title.setText(title);
        //加载数据
        loadData();
    }

    /**
     * Runs the network call on a new thread and applies the result on the main thread through
     * handler. A new ProgressDialog is shown for every call, and the finally block always posts
     * its dismissal, whether the call succeeds, returns an error message or throws.
     */
    private void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    // getDepId is read on the worker thread at request time, so the department
                    // requested is the top of depIdHis when the thread runs.
                    reqMap.put("depId", getDepId());
                    //通讯录列表
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "dep/getSubDepAndUsers", reqMap, app);
                    // A response without "code" throws a NullPointerException here, which the
                    // catch block turns into the load-failed toast.
                    if (resMap.get("code").toString().equals("0")) {
                        Gson gson = Utility.CreateGson();
                        Object[] deps = (Object[]) resMap.get("deps");
                        // The server returns plain objects, so they are serialized back to JSON
                        // and parsed again to get typed ContactBean lists.
                        final ArrayList<ContactBean> dpeLists = gson.fromJson(gson.toJson(deps), new TypeToken<ArrayList<ContactBean>>() {
                        }.getType());
                        for (ContactBean bean : dpeLists) {
                            // Only departments get a category. Users keep whatever category the
                            // JSON gave them, and search and the click handler rely on a
                            // department being marked "dep".
                            bean.setCategory("dep");
                        }
                        Object[] users = (Object[]) resMap.get("users");
                        final ArrayList<ContactBean> userLists = gson.fromJson(gson.toJson(users), new TypeToken<ArrayList<ContactBean>>() {
                        }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Both lists are rebuilt in the same order (departments, then
                                // users), so elementsData mirrors elements right after a load.
                                elementsData.clear();
                                elements.clear();
                                elements.addAll(dpeLists);
                                elements.addAll(userLists);
                                elementsData.addAll(elements);
                                //更新头像
                                headPhotos.clear();
                                // A new load replaces the photo queue, but isLoading is not reset
                                // here; a photo already in progress still finishes and advances
                                // the new queue through Receiver.
                                headPhotos.addAll(userLists);
                                //排序人员在线状态
                                if (userLists.size() > 0) {
                                    //获取用户权限
                                    String rightKey = localUser.getUser_cell_right_info();
                                    // Online status is fetched only when the current user's
                                    // right-hand cell is configured as "net_status", which is the
                                    // key the adapter uses to render the status text.
                                    if (!TextUtils.isEmpty(rightKey) && rightKey.equals("net_status")) {
                                        getOnlineStatus(userLists);
                                    }
                                }

                                adapter.notifyDataSetChanged();
                                // The notice view is shown only when the department has neither
                                // subdepartments nor users.
                                if (elements.size() == 0) {
                                    tv_notice.setVisibility(View.VISIBLE);
                                } else {
                                    tv_notice.setVisibility(View.GONE);
                                }
                                //开始下载头像
                                onUpdateHeadPhoto();
                            }
                        });
                    } else if (resMap.containsKey("message") && resMap.get("message") != null) {
                        final String message = resMap.get("message").toString();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Utility.DebugMsg(message);
                                ApplicationHelper.Alert(ContactActivity.this, message);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = "数据加载失败: " + e.getMessage();
                } finally {
                    // error is copied into a final local so the posted Runnable can read it.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, ContactActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(ContactActivity.this, finalError);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks the server for the status of each user in userLists and then reorders the shown list so
     * users come online first, then offline, in their original relative order. Departments stay at
     * the front, because the users are removed and appended again after them.
     */
    private void getOnlineStatus(final ArrayList<ContactBean> userLists) {
        // Ids are collected in list order, and the response's status array is read by the same
        // index, so statuses[i] is taken as the status of userLists.get(i).
        final List<Integer> userIds = new ArrayList<>();
        for (ContactBean bean : userLists) {
            userIds.add(bean.getId());
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("usersId", userIds.toArray());
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/getOnlineStatus", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        Object[] statuses = (Object[]) resMap.get("status");
                        List<ContactBean> onlines = new ArrayList<>();
                        List<ContactBean> unOnlines = new ArrayList<>();
                        for (int i = 0; i < userLists.size(); i++) {
                            ContactBean element = userLists.get(i);
                            // Status "0" means offline; any other value counts as online. For
                            // example, statuses ["1","0","2"] for users A, B, C give onlines [A,
                            // C] and unOnlines [B], so the list ends with A, C, B.
                            element.setOnlineStatus(statuses[i].toString());
                            if (element.getOnlineStatus().equals("0")) {
                                unOnlines.add(element);
                            } else {
                                onlines.add(element);
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If a newer load or a goBack has replaced elementsData, these
                                // user objects are no longer present, and the stale result is
                                // dropped instead of being merged into another department's list.
                                if (!elementsData.containsAll(userLists)) {
                                    return;
                                }
                                // removeAll and addAll move the same bean instances, so an active
                                // search filter is overwritten by the full reordered user list.
                                elements.removeAll(userLists);
                                elements.addAll(onlines);
                                elements.addAll(unOnlines);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        Utility.DebugMsg(resMap.get("message").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initSearchEdit() {
        et_serach.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only input counts as empty and restores the full list. Non-blank
                // input is passed untrimmed, so "Li " matches only names containing "Li " with the
                // space.
                if (et_serach.getText().toString().trim().equals("")) {
                    img_delete.setVisibility(View.GONE);
                    search("");
                } else {
                    img_delete.setVisibility(View.VISIBLE);
                    search(et_serach.getText().toString());
                }
            }
        });
        img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_serach.setText("");
            }
        });

    }

    /**
     * Filters elements from elementsData by a plain, case-sensitive substring match on the name.
     * Only entries with a null category match, so departments never appear in search results, and
     * an empty key restores every entry.
     */
    private void search(String key) {
        if (!TextUtils.isEmpty(key)) {
            // A key containing any character in these ranges shows an error on the field and
            // leaves the current list unchanged.
            Pattern pattern = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher emojiMatcher = pattern.matcher(key);
            if (emojiMatcher.find()) {
                et_serach.setError("不支持输入特殊字符");
                et_serach.requestFocus();
                return;
            }


            elements.clear();
            for (ContactBean bean : elementsData) {
                // For example, the key "an" keeps a user named "Dan" but drops a department named
                // "Sales and Planning", because that department has category "dep".
                if (bean.getCategory() == null && bean.getName().contains(key)) {
                    elements.add(bean);
                }
            }
        } else {
            elements.clear();
            elements.addAll(elementsData);
        }
        // elements is already changed when this runs, so the adapter is refreshed on the next
        // main-loop pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the pull-to-refresh header in its idle state: the down arrow is visible and the
     * spinner is hidden. onPullEnable and onRefresh later update the header fields kept here.
     */
    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(
                R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView
                .findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView
                .findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView
                .findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * Returns the department to load: the top of depIdHis, or the intent's depId when the stack is
     * empty. For example, with root 5 and stack [12, 34], this returns 34.
     */
    private Integer getDepId() {
        Integer id;
        if (depIdHis.size() > 0) {
            ContactBean bean = depIdHis.get(depIdHis.size() - 1);
            id = bean.getId();
        } else {
            id = depId;
        }
        return id;
    }

    public void onToolButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                goBack();
                break;
            default:
                break;
        }
    }

    /**
     * Moves one level up the department stack and reloads that level, or closes the activity when
     * already at the root.
     */
    private void goBack() {
        // Clearing the queue makes Receiver ignore any finish broadcast still in flight, because
        // it only acts while headPhotos is non-empty; the reload then refills the queue.
        headPhotos.clear();
        isLoading = false;
        if (depIdHis.size() == 0) {
            finish();
        } else {
            // After the pop, the title comes from the new top entry, or from the original intent
            // title when the stack is empty.
            depIdHis.remove(depIdHis.size() - 1);
            if (depIdHis.size() > 0) {
                ContactBean bean = depIdHis.get(depIdHis.size() - 1);
                tv_title.setText(bean.getName());
            } else {
                tv_title.setText(title);
            }
            loadData();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key is always consumed, so system back goes through goBack and walks up the
        // stack before the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void onClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ContactBean ele = elements.get(i);
                if (ele.getCategory() != null && ele.getCategory().equals("dep")) {
                    // Pushes the tapped department before loadData, because loadData reads the
                    // stack top through getDepId to choose the department.
                    depIdHis.add(new ContactBean(ele.getId(), ele.getName()));
                    tv_title.setText(ele.getName());
                    loadData();
                } else {
                    Intent intent = new Intent(ContactActivity.this, ViewUserActivity.class);
                    intent.putExtra("userid", ele.getId());
                    startActivity(intent);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstView = absListView.getChildAt(firstVisibleItem);
                // Pull-to-refresh is enabled only while the first row is at the very top of the
                // list. When firstVisibleItem is 0, child 0 is that row, and a null child (empty
                // list) also allows refreshing.
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    swipe_refresh.setEnabled(false);
                }
            }
        });

        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // loadData returns right after starting its thread, so the refresh indicator and
                // header spinner are reset at once; the loading dialog is what shows progress.
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                loadData();
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);

            }

            @Override
            public void onPullDistance(int i) {

            }

            @Override
            public void onPullEnable(boolean canPullDown) {
                headerTextView.setText(canPullDown ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                // The arrow turns to point up when releasing would trigger a refresh, and back
                // down otherwise.
                headerImageView.setRotation(canPullDown ? 180 : 0);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initReceiver registered in onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private void initReceiver() {
        receiver = new ContactActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        // This action marks one head-photo step as finished, whether it comes from the download
        // path or from onUpdateHeadPhoto's own fallback broadcast.
        filter.addAction("com.taskmsg.attachmentDownloadFinishById");
        registerReceiver(receiver, filter);
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each matching broadcast finishes the first queued user and starts the next, so
            // photos are handled strictly one after another.
            if (intent.getAction().equals(
                    "com.taskmsg.attachmentDownloadFinishById")
                    && headPhotos.size() > 0) {
                try {
                    String args = intent.getStringExtra("args");
                    if (!TextUtils.isEmpty(args)) {
                        // A non-empty args value means a photo changed, so rows are redrawn; the
                        // empty args that onUpdateHeadPhoto sends skip the redraw.
                        adapter.notifyDataSetChanged();
                    }
                    // Removes the entry that onUpdateHeadPhoto was processing and clears isLoading
                    // so the next call is not blocked.
                    headPhotos.remove(0);
                    isLoading = false;
                    onUpdateHeadPhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Processes the first queued user, if any and if nothing is in progress. Users with no photo,
     * and failed checks, send the finish broadcast themselves so the queue keeps moving.
     */
    private void onUpdateHeadPhoto() {
        if (headPhotos.size() == 0 || isLoading) return;
        isLoading = true;
        ContactBean bean = headPhotos.get(0);
        // A head_id of null or 0 means there is no photo to fetch.
        if (bean.getHead_id() == null || bean.getHead_id() == 0) {
            Utility.DebugMsg("----------用户 " + bean.getName() + " 无头像---------------");
            BroadcastHelper.getInstance().sendNativeBroadcast(this,
                    "com.taskmsg.attachmentDownloadFinishById", "");
        } else {
            try {
                UserHelper.CheckUserHead(this, bean.getName(), bean.getId(), bean.getHead_id());
            } catch (Exception e) {
                // A throwing check is treated like a missing photo, so one bad user does not stall
                // the rest of the queue.
                BroadcastHelper.getInstance().sendNativeBroadcast(this,
                        "com.taskmsg.attachmentDownloadFinishById", "");
            }
        }

    }
}
