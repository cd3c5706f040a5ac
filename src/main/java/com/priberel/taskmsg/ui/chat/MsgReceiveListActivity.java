package com.priberel.taskmsg.ui.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 群消息的已读/未读成员列表
 */
public class MsgReceiveListActivity extends BaseActivity {

    private int serverId;
    private String groupId;
    private String groupType;
    private Local_user curUser;
    private Handler handler = new Handler();

    private ArrayList<Element> members = new ArrayList<Element>();
    private ArrayList<Element> readList = new ArrayList<Element>();
    private ArrayList<Element> unreadList = new ArrayList<Element>();
    private ArrayList<Element> shown = new ArrayList<Element>();
    private ChatAlarmUserAdapter adapter;
    private TextView tv_read, tv_unread, notice;
    private View loading;
    private boolean showRead = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_receive_list);
        ((TextView) findViewById(R.id.txt_title)).setText("消息接收人");
        serverId = getIntent().getIntExtra("serverId", 0);
        groupId = getIntent().getStringExtra("groupId");
        groupType = getIntent().getStringExtra("groupType");
        curUser = app.getCurrentUser(false);

        tv_read = (TextView) findViewById(R.id.tv_read);
        tv_unread = (TextView) findViewById(R.id.tv_unread);
        notice = (TextView) findViewById(R.id.notice);
        loading = findViewById(R.id.loading);
        ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new ChatAlarmUserAdapter(this, shown);
        listView.setAdapter(adapter);

        loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    loadMembers();
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "获取群成员失败:" + e.getMessage();
                }
                final String finalError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                        if (finalError != null) notice.setText(finalError);
                        splitByRead();
                    }
                });
            }
        }).start();
    }

    /** 群成员（不含自己）：角色/部门取组织缓存或服务端缓存，其它群组取 group/get */
    @SuppressWarnings("unchecked")
    private void loadMembers() throws Exception {
        List<Element> list = new ArrayList<Element>();
        boolean noCache = curUser.getClient_not_cache_org() == 1;
        if ((groupType.equals("role") || groupType.equals("dep")) && !noCache) {
            HashMap<String, Object> groups = (HashMap<String, Object>) app.getOrg().get(groupType.equals("role") ? "roles" : "deps");
            if (groups != null && groups.containsKey(groupId)) {
                Object[] userIds = (Object[]) ((HashMap<String, Object>) groups.get(groupId)).get("users");
                addUsers(list, userIds);
            }
        } else if (groupType.equals("role") || groupType.equals("dep")) {
            HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
            reqMap.put(groupType.equals("role") ? "roleId" : "depId", Integer.parseInt(groupId));
            HashMap<String, Object> resMap = ServerHelper.RequestService("sys",
                    groupType.equals("role") ? "cache/getRoleUsers" : "cache/getDepUsers", reqMap, app);
            if (!resMap.get("code").toString().equals("0")) throw new Exception(String.valueOf(resMap.get("message")));
            addTuples(list, (Object[]) resMap.get("users"));
        } else {
            HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
            reqMap.put("groupId", groupId);
            if (noCache) reqMap.put("getUserDetail", 1);
            HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/get", reqMap, app);
            if (!resMap.get("code").toString().equals("0")) throw new Exception(String.valueOf(resMap.get("message")));
            HashMap<String, Object> groupMap = (HashMap<String, Object>) resMap.get("group");
            if (noCache && groupMap.get("members") != null) {
                addTuples(list, (Object[]) groupMap.get("members"));
            } else {
                Gson gson = Utility.CreateGson();
                Group group = gson.fromJson(gson.toJson(groupMap), Group.class);
                if (!TextUtils.isEmpty(group.getMembersId())) addUsers(list, group.getMembersId().split(","));
            }
        }
        for (Element el : list) {
            if (el.getId() != curUser.getUser_id().intValue()) members.add(el);
        }
    }

    private void addUsers(List<Element> list, Object[] userIds) {
        Set<String> ids = new LinkedHashSet<String>();
        for (Object id : userIds) ids.add(id.toString().trim());
        for (String id : ids) {
            if (TextUtils.isEmpty(id)) continue;
            HashMap<String, Object> user = UserHelper.getUserMap(app, id);
            String name = user != null ? user.get("name").toString() : UserHelper.getUserNameById(Integer.valueOf(id), this, id);
            list.add(new Element(Integer.parseInt(id), name, "user"));
        }
    }

    // 服务端人员元组 [id, code, name, head_id, sex, ...]
    private void addTuples(List<Element> list, Object[] users) {
        if (users == null) return;
        for (Object item : users) {
            Object[] u = (Object[]) item;
            list.add(new Element("user", Integer.parseInt(u[0].toString()), u[1].toString(), u[2].toString(),
                    Integer.parseInt(u[3].toString()), Integer.parseInt(u[4].toString()), "", ""));
        }
    }

    private void splitByRead() {
        List<Integer> reads = MessageHelper.getMsgReadLists(this, serverId);
        readList.clear();
        unreadList.clear();
        for (Element el : members) {
            if (reads != null && reads.contains(el.getId())) {
                readList.add(el);
            } else {
                unreadList.add(el);
            }
        }
        tv_read.setText("已读(" + readList.size() + ")");
        tv_unread.setText("未读(" + unreadList.size() + ")");
        showList(showRead);
    }

    private void showList(boolean read) {
        showRead = read;
        tv_read.setTextColor(read ? Color.parseColor("#3b8ed8") : Color.parseColor("#555555"));
        tv_unread.setTextColor(!read ? Color.parseColor("#3b8ed8") : Color.parseColor("#555555"));
        shown.clear();
        shown.addAll(read ? readList : unreadList);
        adapter.notifyDataSetChanged();
        notice.setVisibility(shown.size() == 0 ? View.VISIBLE : View.GONE);
    }

    public void onTabClick(View v) {
        showList(v.getId() == R.id.tv_read);
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) finish();
    }

    @Override
    public void onBackKey() {
        finish();
    }
}
