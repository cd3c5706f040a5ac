/*
 * Android screen for picking people by walking a department tree, on single-select or multi-select
 * terms. It opens on the top-level departments from the app's cached org map. Tapping a department
 * pushes it onto a history stack, and `loadData` then fetches that department's sub-departments
 * and users on a worker thread. Results are posted back through `handler` into the visible list,
 * its unfiltered copy and the running selection, which is shown as a horizontal strip. Back pops
 * one level, or closes the screen once it is at the root. Confirming returns either an id list or
 * a bracketed object list in the "args" extra; picking a group from another screen returns that
 * group instead.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewSelectUserActivity extends BaseActivity {

    private Handler handler;
    private LinearLayout ll_group;

    private SuperSwipeRefreshLayout swipe_refresh;
    private ListView listView;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private String title = "选择人员";
    /**
     * Stack of departments the user has drilled into; the last entry is the department whose
     * contents are shown, and an empty stack means the root level.
     */
    private ArrayList<ContactBean> depIdHis;
    /**
     * Preselected users from the caller, expected as "user;" followed by either a JSON object or a
     * JSON array of objects.
     */
    private String ids;
    private String limitIds;
    private boolean showSelf;
    /**
     * When true, `ok` emits a bracketed object list with escaped names and codes instead of a
     * comma-separated id list.
     */
    boolean forWeb;
    /**
     * Defaults to true when the extra is absent; when false, one tap on a user confirms
     * immediately.
     */
    boolean isMutiSelect;

    /**
     * Rows currently shown by `adapter`; the adapter holds this same list, so it is mutated in
     * place and followed by `notifyDataSetChanged` rather than replaced.
     */
    private List<ContactBean> elements;
    /**
     * Unfiltered copy of the current level, kept so that clearing the search can restore
     * `elements`.
     */
    private List<ContactBean> elementsData;
    /**
     * Users chosen so far, shared with the horizontal gallery adapter and read by `ok` to build
     * the result.
     */
    private List<ContactBean> selsctEles;

    private NewSelectUserAdapter adapter;
    private Local_user localUser;

    private EditText et_serach;
    private ImageView img_delete;

    private TextView tv_title, tv_notice;
    private Button btn_ok;

    private RecyclerView recycler;
    private NewUserGalleryAdapter adapterSelected;

    private boolean showGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_select_user);
        ll_group = (LinearLayout) findViewById(R.id.ll_group);
        listView = (ListView) findViewById(R.id.listview);
        recycler = (RecyclerView) findViewById(R.id.recycle);
        et_serach = (EditText) findViewById(R.id.et_search);
        img_delete = (ImageView) findViewById(R.id.delete);
        tv_title = (TextView) findViewById(R.id.txt_title);
        tv_notice = (TextView) findViewById(R.id.notice);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        Intent intent = getIntent();
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        }
        ids = intent.getStringExtra("ids");
        limitIds = intent.getStringExtra("limitIds");
        showGroup = intent.getBooleanExtra("showGroup", false);
        showSelf = intent.getBooleanExtra("showSelf", false);
        isMutiSelect = intent.getBooleanExtra("isMutiSelect", true);
        forWeb = intent.getBooleanExtra("forWeb", false);
        if (showGroup)
            ll_group.setVisibility(View.VISIBLE);
        tv_title.setText(title);
        btn_ok.setText("确定");
        handler = new Handler();
        depIdHis = new ArrayList<ContactBean>();
        elements = new ArrayList<ContactBean>();
        elementsData = new ArrayList<ContactBean>();
        selsctEles = new ArrayList<ContactBean>();
        adapter = new NewSelectUserAdapter(this, elements);
        listView.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(linearLayoutManager);
        adapterSelected = new NewUserGalleryAdapter(this, selsctEles);
        recycler.setAdapter(adapterSelected);


        onClickListener();
        initSearchEdit();
        // Each preselected user becomes a selection entry before any list loads; `loadData` later
        // fills in sex and head id from server data when the same id appears.
        if (!TextUtils.isEmpty(ids)) {
            try {
                String[] args = ids.split(";");
                // Only the "user" prefix is handled; any other prefix leaves the selection empty,
                // and malformed JSON or ids are caught below and only logged.
                if (args[0].equals("user")) {
                    // A value containing both brackets is treated as an array, e.g.
                    // "user;[{id:3,name:'A'}]"; otherwise it is parsed as a single object.
                    if (args[1].contains("[") && args[1].contains("]")) {
                        // 多个用户
                        ArrayList<HashMap<String, Object>> lists = Utility
                                .CreateGson()
                                .fromJson(
                                        args[1],
                                        new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                        }.getType());
                        for (HashMap<String, Object> user : lists) {
                            ContactBean bean = new ContactBean(Integer.parseInt(user.get("id").toString()), user.get("name").toString());
                            if (user.get("sex") != null)
                                bean.setSex(Integer.parseInt(user.get("sex").toString()));
                            if (user.get("head_id") != null)
                                bean.setHead_id(Integer.parseInt(user.get("head_id").toString()));
                            selsctEles.add(bean);
                        }
                    } else {
                        HashMap<String, Object> user = Utility.CreateGson().fromJson(args[1], app.mapTypeToken);
                        ContactBean bean = new ContactBean(Integer.parseInt(user.get("id").toString()), user.get("name").toString());
                        if (user.get("sex") != null)
                            bean.setSex(Integer.parseInt(user.get("sex").toString()));
                        if (user.get("head_id") != null)
                            bean.setHead_id(Integer.parseInt(user.get("head_id").toString()));
                        selsctEles.add(bean);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        localUser = app.getCurrentUser(false);
        onInitDeps();
    }

    /**
     * Rebuilds the root level from the app's org map, keeping only departments whose parent_id is
     * "0". The visible list and its copy are both replaced, and the notice view is hidden even
     * when no department qualifies.
     */
    private void onInitDeps() {
        try {
            HashMap<String, Object> deps = (HashMap<String, Object>) app
                    .getOrg().get("deps");
            elements.clear();
            elementsData.clear();
            for (String depId : deps.keySet()) {
                HashMap<String, Object> dep = (HashMap) deps.get(depId);
                int id = Integer.parseInt(dep.get("id").toString());
                String name = dep.get("name").toString();
                String code = dep.get("code").toString();
                if (dep.get("parent_id").toString().equals("0")) {
                    elements.add(new ContactBean(id, name, code, "dep"));
                }
            }
            // The copy is taken after the loop so that a search at the root level can restore
            // every top-level department.
            elementsData.addAll(elements);
            handler.post(new Runnable() {
                public void run() {
                    tv_notice.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the server for the subdepartments and users of the department at the top of `depIdHis`,
     * so the stack must be non-empty when this is called. The network call runs on a new thread.
     * All list mutation happens inside runnables posted to `handler`, so the adapter's list is
     * changed only there.
     */
    private void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper
                            .createArgsMap(app, true);
                    reqMap.put("depId", getDepId());
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "dep/getSubDepAndUsers", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        // 成功
                        Gson gson = Utility.CreateGson();
                        Object[] deps = (Object[]) resMap.get("deps");
                        ArrayList<ContactBean> dpeLists = (ArrayList<ContactBean>) gson.fromJson(gson.toJson(deps), new TypeToken<ArrayList<ContactBean>>() {
                        }.getType());
                        for (ContactBean bean : dpeLists) {
                            // Marks each department so that the adapter and the click handler
                            // treat it as a drill-down row and not as a selectable user.
                            bean.setCategory("dep");
                        }
                        Object[] users = (Object[]) resMap.get("users");
                        final ArrayList<ContactBean> userLists = (ArrayList<ContactBean>) gson.fromJson(gson.toJson(users), new TypeToken<ArrayList<ContactBean>>() {
                        }.getType());
                        handler.post(new Runnable() {
                            public void run() {
                                elementsData.clear();
                                elements.clear();
                                elements.addAll(dpeLists);
                                for (ContactBean ele : userLists) {
                                    // Skips the signed-in user unless `showSelf` was requested.
                                    // Matching a selected id copies the server's sex and head id
                                    // into the selection entry and marks the row checked, so rows
                                    // already chosen appear ticked.
                                    if (showSelf || ele.getId().intValue() != localUser.getUser_id().intValue()) {
                                        for (ContactBean bean : selsctEles) {
                                            if (ele.getId().intValue() == bean.getId().intValue()) {
                                                bean.setSex(ele.getSex());
                                                bean.setHead_id(ele.getHead_id());
                                                ele.setCheck(true);
                                                break;
                                            }
                                        }

                                        adapterSelected.notifyDataSetChanged();
                                        elements.add(ele);
                                    }
                                }
                                elementsData.addAll(elements);
                                adapter.notifyDataSetChanged();
                                // The notice view signals an empty department, e.g. one with no
                                // sub-departments and no users other than the current user.
                                if (elements.size() == 0)
                                    tv_notice.setVisibility(View.VISIBLE);
                                else
                                    tv_notice.setVisibility(View.GONE);
                            }
                        });
                    } else if (resMap.containsKey("message")
                            && resMap.get("message") != null) {
                        final String message = resMap.get("message")
                                .toString();
                        handler.post(new Runnable() {
                            public void run() {
                                Utility.DebugMsg(message);
                                ApplicationHelper.Alert(
                                        NewSelectUserActivity.this, message);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = "数据加载失败: " + e.getMessage();
                } finally {
                    // The finally block always dismisses the dialog, and it shows a toast only
                    // when an exception set `error`.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd,
                                    NewSelectUserActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(
                                        NewSelectUserActivity.this, finalError);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_ok) {
            ok();
        }
    }

    /**
     * Opens the group list in select mode with request code 1000, which `onActivityResult` matches
     * to return the chosen group.
     */
    public void onGroupClick(View view) {
        Intent intent = new Intent(this, ListGroupActivity.class);
        intent.putExtra("selectMode", true);
        CommonUtils.launchActivityForResult(this, intent, 1000);
    }

    /**
     * Pops one level of the department stack. With [A, B], back reloads A from the server. With
     * [A], the stack empties and the root is rebuilt locally. With an empty stack, the screen
     * closes.
     */
    private void goBack() {
        if (depIdHis.size() == 0)
            finish();
        else {
            depIdHis.remove(depIdHis.size() - 1);
            if (depIdHis.size() > 0) {
                loadData();
            } else {
                onInitDeps();
            }
        }
    }

    public void scrollSelected() {
        recycler.scrollToPosition(selsctEles.size() - 1);
    }

    /**
     * Returns a group in place of individual users; the caller gets groupType, groupId and
     * groupName, with no "args" extra.
     */
    public void okWithGroup(String groupType, String groupId, String groupName) {
        Intent data = new Intent();
        data.putExtra("groupType", groupType);
        data.putExtra("groupId", groupId);
        data.putExtra("groupName", groupName);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Concatenates the selection with a leading comma per entry and then drops the first
     * character. For ids 5 and 7 this gives ",5,7", then "5,7". In web mode it gives a bracketed
     * list such as "[{id:5,name:'A',code:'x',sex:1,head_id:2}]". An empty selection yields "" or
     * "[]" and still finishes with RESULT_OK.
     */
    public void ok() {
        String result = "";
        try {
            for (ContactBean el : selsctEles) {
                if (forWeb) {
                    result += ",{id:" + el.getId() + ",name:'" + BlankActivity.escapeJs(el.getName()) + "',code:'" + BlankActivity.escapeJs(el.getCode()) + "',sex:" + el.getSex() + ",head_id:" + el.getHead_id() + "}";
                } else {
                    result += "," + el.getId();
                }

            }
            if (!result.equals(""))
                result = result.substring(1);
            if (forWeb) {
                result = "[" + result + "]";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent data = new Intent();
        data.putExtra("args", result);

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled group pick is ignored, so the user stays on this screen with the current
        // selection intact.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1000:
                okWithGroup(data.getStringExtra("groupType"), data.getStringExtra("groupId"), data.getStringExtra("groupName"));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The hardware back key is consumed and navigates up one department level, instead of
        // always closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;

    }

    private void initSearchEdit() {
        et_serach.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only input counts as empty and restores the full level, while any
                // other input is passed to `search` untrimmed.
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
            public void onClick(View v) {
                // Clearing the text triggers `afterTextChanged`, which hides this icon and
                // restores the full list.
                et_serach.setText("");
            }
        });
    }

    /**
     * Filters the visible list in place from `elementsData`. Only entries with a null category
     * whose name contains the key are kept, so department rows disappear while a search is active.
     * Input matching the character-range pattern shows an error on the field and leaves the list
     * unchanged.
     */
    private void search(String key) {
        if (!TextUtils.isEmpty(key)) {
            String pattern = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
            Pattern emoji = Pattern.compile(pattern,
                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            Matcher emojiMatcher = emoji.matcher(key);
            if (emojiMatcher.find()) {
                et_serach.setError("不支持输入特殊字符");
                et_serach.requestFocus();
                return;
            }
            elements.clear();
            for (ContactBean bean : elementsData) {
                if (bean.getCategory() == null && bean.getName().contains(key))
                    elements.add(bean);
            }

        } else {
            elements.clear();
            elements.addAll(elementsData);
        }
        handler.post(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

    }

    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * Reads the last pushed department; an empty stack would throw, so callers invoke it only
     * after a push or while the stack is non-empty.
     */
    private Integer getDepId() {
        ContactBean bean = depIdHis.get(depIdHis.size() - 1);
        return bean.getId();
    }

    private void onClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactBean ele = elements.get(position);
                // Department rows drill down by pushing an id-and-name entry and fetching its
                // contents; any other row is a user.
                if (ele.getCategory() != null && ele.getCategory().equals("dep")) {
                    depIdHis.add(new ContactBean(ele.getId(), ele.getName()));
                    loadData();
                } else {
                    // In single-select mode this always sets the flag to true; in multi-select
                    // mode it toggles the current state.
                    ele.setCheck(!isMutiSelect || !ele.getCheck());
                    // Single-select replaces the whole selection with the tapped user and confirms
                    // at once via `ok`.
                    if (!isMutiSelect) {
                        selsctEles.clear();
                        if (ele.getCheck()) {
                            selsctEles.add(ele);
                            adapterSelected.notifyDataSetChanged();
                        }
                        ok();
                    } else {
                        ((CheckBox) view.findViewById(R.id.check_user)).setChecked(ele.getCheck());
                        adapterSelected.processElement(ele);
                    }
                }
            }
        });
        // Long presses are consumed with no action, so they do not fall through to the normal
        // click.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });

        // Tapping a chip in the selection strip unticks the matching visible row (first id match
        // only) and then removes the chip by position. A selected user who is not in the current
        // level is just removed from the selection.
        adapterSelected.setOnItemClickLitener(new NewUserGalleryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                final ContactBean bean = selsctEles.get(position);
                for (ContactBean el : elements) {
                    if (el.getId().intValue() == bean.getId().intValue()) {
                        el.setCheck(false);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                selsctEles.remove(position);
                adapterSelected.notifyDataSetChanged();
            }
        });
    }

}
