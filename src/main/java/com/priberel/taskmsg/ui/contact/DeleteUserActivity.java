/*
 * Lets the user pick members to remove from a group chat. onCreate reads the member list from the
 * "data" extra plus optional "group" and "isNewGroup" extras, and onData drops the add/delete
 * button entries and moves the current user to the top. Tapping a row toggles its checked flag,
 * except on the current user. On confirm, onSave splits the members into checked ids and the
 * members who remain. A new group simply gets the remaining list back; otherwise at least 3 must
 * remain, and group/deleteUser is called on a worker thread, then the cached or stored group is
 * updated, a broadcast and notice are sent and the result is returned.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Group_record;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.ChatAlarmUserAdapter;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.GroupUtil;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteUserActivity extends BaseActivity {

    private ChatAlarmUserAdapter adapter;
    /**
     * lists is the raw list from the intent, elements the filtered list the adapter shows and
     * toggles, and currentLists the unchecked members collected by onSave.
     */
    private ArrayList<Element> lists, elements;
    private ArrayList<Element> currentLists;
    private ListView listview;
    private Button btn_more;
    private TextView titleView;
    private Group group;
    private Handler handler;
    private Local_user localUser;

    /**
     * ids joins the removed user ids with commas for the request; persons joins their display
     * texts for the notice message; both are rebuilt on every save.
     */
    private String ids, persons;
    private boolean isNewGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listattachment);

        listview = (ListView) findViewById(R.id.lv_attachment);
        titleView = (TextView) findViewById(R.id.txt_title);
        btn_more = (Button) findViewById(R.id.btn_more);

        elements = new ArrayList<>();
        currentLists = new ArrayList<>();

        // Created on the main thread, so runnables posted from the worker thread run on the UI
        // thread.
        handler = new Handler();

        titleView.setText("删除群成员");
        btn_more.setText("确定");
        // Removes the button's icons so it shows only its text.
        btn_more.setCompoundDrawables(null, null, null, null);
        btn_more.setVisibility(View.VISIBLE);

        Intent intent = getIntent();

        // The "data" extra is required: onData iterates it directly.
        lists = (ArrayList<Element>) intent.getSerializableExtra("data");

        if (intent.hasExtra("group"))
            group = (Group) intent.getSerializableExtra("group");

        if (intent.hasExtra("isNewGroup"))
            isNewGroup = intent.getBooleanExtra("isNewGroup", false);

        localUser = app.getCurrentUser(false);

        adapter = new ChatAlarmUserAdapter(this, elements);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter wraps the same list, so the clicked index maps straight into
                // elements.
                Element element = elements.get(i);

                if (element.getId() == localUser.getUser_id())
                    ApplicationHelper.toastShort(view.getContext(), "您不能删除自己");
                else {
                    // Only the checked flag changes; the list is redrawn to show it.
                    element.setIsChecked(!element.isChecked());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Failures while loading the list are only logged, leaving an empty list.
        try {
            onData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example: lists [btnAdd, A, self, B, btnDel] becomes elements [self, A, B].
     */
    private void onData() throws Exception {
        int currentUserId = localUser.getUser_id();
        Element ele = null;

        for (Element e : lists) {
            if (e.getType().equals("btnAdd") || e.getType().equals("btnDel"))
                continue;
            else {
                if (e.getId() == currentUserId)
                    ele = e;
                else
                    elements.add(e);
            }
        }

        // The current user is put first so the entry that cannot be removed sits at the top.
        if (ele != null)
            elements.add(0, ele);

        adapter.notifyDataSetChanged();
    }

    /**
     * Dispatches the title-bar buttons by view id: back closes the screen, the confirm button
     * saves.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            try {
                onSave();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void onSave() throws Exception {
        // Reset so that repeated confirm taps do not add to the previous attempt.
        ids = "";
        persons = "";
        currentLists.clear();

        for (Element element : elements) {
            if (element.isChecked()) {
                // Separators go only between entries: checked ids 5 and 9 give "5,9".
                if (!ids.equals("")) {
                    ids += ",";
                    persons += "、";
                }

                ids += element.getId();
                persons += element.getContentText();
            } else
                currentLists.add(element);
        }

        if (TextUtils.isEmpty(ids))
            Toast.makeText(this, "还没有选择要删除的人员", Toast.LENGTH_SHORT).show();
        else {
            // A group that is still being created has nothing on the server yet, so the remaining
            // members are just handed back.
            if (isNewGroup) {
                Intent intent = new Intent();

                intent.putExtra("data", currentLists);
                setResult(RESULT_OK, intent);
                finish();
            } else if (currentLists.size() < 3)
                Toast.makeText(this, "至少保留3个参与者", Toast.LENGTH_SHORT).show();
            else {
                final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");

                // The network request runs off the main thread; every UI change from here is
                // posted through handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HashMap<String, Object> reqMap = new HashMap<>();

                            reqMap.put("groupId", group.getId());
                            reqMap.put("userIdList", ids);

                            HashMap<String, Object> resMap = ServerHelper.RequestService("sys",
                                    "group/deleteUser", reqMap, app);

                            // A code of "0" means success; a missing code throws and ends in the
                            // catch branch below.
                            if (resMap.get("code").toString().equals("0")) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIHelper.dismissLoadingDialog(loadPd, DeleteUserActivity.this);
                                    }
                                });

                                // The group's name and member count are taken from the server
                                // reply rather than from local data.
                                String groupName = resMap.get("groupName").toString();
                                int count = Integer.parseInt(resMap.get("membersCount").toString());
                                int k = 0;
                                // The new member array holds the ids of the members who were not
                                // checked.
                                int[] newUsers = new int[currentLists.size()];

                                for (Element ele : currentLists)
                                    newUsers[k++] = ele.getId();

                                group.setMembersId("");
                                group.setUsers(newUsers);
                                group.setName(groupName);
                                group.setMembersCount(count);

                                // If the group is in the user's in-memory map it is replaced
                                // there; otherwise a stored group record, if one exists, gets the
                                // new members, name and count.
                                if (localUser.getGroups() != null && localUser.getGroups().get("" + group.getId()) != null)
                                    localUser.getGroups().put("" + group.getId(), group);
                                else {
                                    GroupUtil util = new GroupUtil(DeleteUserActivity.this);
                                    Group_record record = util.queryGroup(group.getId(), group.getType());

                                    if (record != null) {
                                        record.setMembers_id(group.getMembersId());
                                        record.setName(group.getName());
                                        record.setNumber(group.getMembersCount());

                                        util.updateGroup(record);
                                    }
                                }

                                // Broadcast so other screens holding this group can refresh.
                                BroadcastHelper.getInstance().sendNativeBroadcast(app,
                                        "com.taskmsg.groupUpdate", "");

                                MessageHelper.setMessageStatus(1);
                                // Records a local notice naming the removed members in this
                                // group's conversation.
                                MessageHelper.insertNoticeMessage(app, "您将" + persons + "移出群聊",
                                        group.getType(), group.getId(), group.getName(), null);

                                // The caller receives the updated group and the remaining members.
                                Intent intent = new Intent();

                                intent.putExtra("group", group);
                                intent.putExtra("data", currentLists);

                                setResult(RESULT_OK, intent);
                                finish();
                            } else if (resMap.containsKey("message")) {
                                final String message = resMap.get("message").toString();

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIHelper.dismissLoadingDialog(loadPd, DeleteUserActivity.this);
                                        ApplicationHelper.Alert(DeleteUserActivity.this, message);
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIHelper.dismissLoadingDialog(loadPd, DeleteUserActivity.this);
                                        ApplicationHelper.Alert(DeleteUserActivity.this, "删除失败");
                                    }
                                });
                            }
                        } catch (final Exception ex) {
                            // Any failure, including a missing reply field, closes the dialog and
                            // shows the exception message.
                            Utility.DebugError(ex);
                            final String error = ex.getMessage();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(loadPd, DeleteUserActivity.this);
                                    ApplicationHelper.Alert(DeleteUserActivity.this, "删除失败：" + error);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Closes without setting a result, so the caller gets RESULT_CANCELED.
     */
    private void goBack() {
        finish();
    }

    @Override
    public void onBackKey() {
        goBack();
    }
}
