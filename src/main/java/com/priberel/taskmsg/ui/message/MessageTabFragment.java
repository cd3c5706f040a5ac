package com.priberel.taskmsg.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.File_record;
import com.priberel.taskmsg.db.File_recordDao;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.db.Msg_groupDao;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseTabFragment;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.renxin.RenXinSendActivity;
import com.priberel.taskmsg.ui.set.SetFeedbackActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.GroupUtil;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.wxapi.WxPayTestActivity;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab listing the current user's conversations (Msg_group rows), with a local text filter over
 * them.
 */
public class MessageTabFragment extends BaseTabFragment {
    /**
     * List shared by reference with the adapter. It holds what is shown, possibly filtered, and is
     * always changed in place, never reassigned.
     */
    private List<Msg_group> msgList;
    private MessageAdapter adapter;

    /**
     * Unfiltered copy of the last non-empty load. search() rebuilds msgList from it.
     */
    private List<Msg_group> datas;

    private File_recordDao recordDao;

    private ListView listViewMsg;
    private LinearLayout ll_search;
    private ImageView delete;
    private EditText editSearch;

    private Handler handler;

    private String members;

    /**
     * This context only serves until onCreateView replaces it with the view's context.
     */
    public static MessageTabFragment newInstance(Context context) {
        MessageTabFragment fragment = new MessageTabFragment();
        fragment.context = context;
        return fragment;
    }

    public MessageTabFragment() {
        title = "消息";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, null);
        context = view.getContext();

        listViewMsg = view.findViewById(R.id.list_message);
        ll_search = view.findViewById(R.id.ll_search);
        initSearchEdit(view);

        handler = new Handler();

        datas = new ArrayList<>();
        //加载消息列表
        msgList = new ArrayList<>();
        DaoSession session = DBHelper.getSession(context, true);
        recordDao = session.getFile_recordDao();
        // Runs before the adapter exists. The null check at the end of loadData covers that first
        // call.
        loadData(null, null);

        adapter = new MessageAdapter(msgList, context);
        listViewMsg.setAdapter(adapter);
        listViewMsg.setOnItemClickListener(new MessageItemClickListener(adapter, this));
        listViewMsg.setOnItemLongClickListener(new MessageItemLongClickListener(adapter, this));

        MessageHelper.badgeMsg(getApp(context));
        MessageHelper.badgeMore(getApp(context), getApp(context).getAppNewMsgCount());

        // The unread count request runs half a second after the view is built.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshTaskMsgUnRead();
            }
        }, 500);

        return view;
    }

    /**
     * appCode and recordId are optional filters, and empty or null skips them. A non-numeric
     * recordId throws before msgList is cleared, so the shown list stays as it was.
     */
    public void loadData(String appCode, String recordId) {
        if (msgList == null) {
            msgList = new ArrayList<>();
            datas = new ArrayList<>();
        }

        try {
            DaoSession session = DBHelper.getSession(context, false);
            Msg_groupDao dao = session.getMsg_groupDao();//会话
            QueryBuilder<Msg_group> qb = dao.queryBuilder();

            WhereCondition where = Msg_groupDao.Properties.User_id.eq(getApp(context).getCurrentUser(false).getUser_id());
            if (!TextUtils.isEmpty(appCode)) {
                where = qb.and(where, Msg_groupDao.Properties.App_code.eq(appCode));
            }
            if (!TextUtils.isEmpty(recordId)) {
                where = qb.and(where, Msg_groupDao.Properties.Record_id.eq(Integer.valueOf(recordId)));
            }

            // Pinned rows come first, newest pin first; SQLite sorts NULL lowest, so unpinned rows
            // fall after them under DESC. Then newest message time, then oldest create time and
            // sender name.
            List<Msg_group> tempList = qb.where(where)
                    .orderDesc(Msg_groupDao.Properties.Top_time, Msg_groupDao.Properties.Msg_time)
                    .orderAsc(Msg_groupDao.Properties.Create_time, Msg_groupDao.Properties.Sender_name)
                    .list();

            // Refilled in place because the adapter holds this same list.
            msgList.clear();
            for (Msg_group msg : tempList) {
                msgList.add(msg);
            }
            // datas is refreshed only for a non-empty result once the view exists. An empty result
            // leaves datas and the search bar as they were.
            if (msgList != null && msgList.size() > 0 && ll_search != null) {
                datas.clear();
                datas.addAll(msgList);
                delete.setVisibility(View.GONE);
                ll_search.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void initSearchEdit(View view) {
        editSearch = view.findViewById(R.id.et_search);
        delete = view.findViewById(R.id.delete);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only input counts as empty and shows the whole list. Other input is
                // passed untrimmed, so its spaces take part in matching.
                if (editSearch.getText().toString().trim().equals("")) {
                    delete.setVisibility(View.GONE);
                    search(null);
                } else {
                    delete.setVisibility(View.VISIBLE);
                    search(editSearch.getText().toString());
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which restores the full list.
                editSearch.setText("");
            }
        });
    }

    /**
     * Case-sensitive substring match on name or content, taken from datas. A null or empty key
     * shows all of datas.
     */
    private void search(String key) {
        msgList.clear();
        if (!TextUtils.isEmpty(key)){
            for (Msg_group msg : datas) {
                if (msg.getName().contains(key) || msg.getContent().contains(key))
                    msgList.add(msg);
            }
        }else{
            msgList.addAll(datas);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Clearing the text triggers search(null), so msgList is rebuilt from datas. Removing msg from
     * datas first keeps a deleted row from reappearing.
     */
    public void updateUi(Msg_group msg){
        //编辑、删除消息后，更新UI
        if (msg != null)
            datas.remove(msg);
        if (datas.size() == 0)
            ll_search.setVisibility(View.GONE);

        editSearch.setText("");
        delete.setVisibility(View.GONE);
    }

    /**
     * The request runs on a worker thread. The count is applied on the main thread through the
     * handler.
     */
    private void refreshTaskMsgUnRead() {
        Utility.DebugMsg("-----------刷新任讯未读数---------------");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/getNewCount", reqMap, getApp(context));
                    // A code of "0" means success. The count must parse as an int, or the
                    // exception is logged and the badge is left unchanged.
                    if (resMap.get("code").toString().equals("0")) {
                        final int unreadNum = Integer.parseInt(resMap.get("count").toString());
                        handler.post(new Runnable() {// 这里使用到了Handler的post方法
                            @Override
                            public void run() {
                                // The reply can arrive after logout, when there is no current user
                                // to update.
                                if (getApp(context).getCurrentUser(false) == null)
                                    return; //已退出登录
                                getApp(context).getCurrentUser(false).setNewTaskMsgCount(unreadNum);
                                MessageHelper.badgeRenxin(getApp(context), unreadNum);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                }
            }
        }).start();
    }

    /**
     * A null or 0 disable flag means the feature is on. Group chat also needs create_group equal
     * to 1 and neither chat nor the message center set to 1. Feedback is always listed. The
     * context must be a TaskmsgActivity.
     */
    @Override
    public void onSelect() {
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

        Local_user curUser = getApp(context).getCurrentUser(false);

        Integer disable_taskmsg = curUser.getDisable_taskmsg();
        Integer disable_chat = curUser.getDisable_chat();
        Integer disable_msg_center = curUser.getDisable_msg_center();

        if (disable_taskmsg == null || disable_taskmsg == 0) {
            Map<String, Object> newTaskMap = new HashMap<String, Object>();
            newTaskMap.put("img", R.drawable.icon_add);
            newTaskMap.put("text", "发送任讯");
            newTaskMap.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, RenXinSendActivity.class);
                    context.startActivity(intent);
                }
            });
            moreMenuList.add(newTaskMap);
        }

        if (curUser.getCreate_group() == 1 && (disable_msg_center == null || disable_msg_center != 1) && (disable_chat == null || disable_chat != 1)) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", R.drawable.icon_add);
            map.put("text", "发起群聊");
            map.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 1000 is matched in onActivityResult.
                    ApplicationHelper.openUserSelector(context, "发起群聊", null, null, true, false, true, true, 1000);
                }
            });
            moreMenuList.add(map);
        }

        Map<String, Object> feedbackMap = new HashMap<>();
        feedbackMap.put("img", R.drawable.icon_add);
        feedbackMap.put("text", "意见反馈");
        feedbackMap.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.launchActivity(context, SetFeedbackActivity.class);
            }
        });
        moreMenuList.add(feedbackMap);

        String org = curUser.getOrg_code();
        if (curUser.getName().equals("王小明") && (org.equals("minva") || org.equals("meansdev"))) {
            Map<String, Object> testMap = new HashMap<>();
            testMap.put("img", R.drawable.icon_add);
            testMap.put("text", "测          试");
            testMap.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(new Intent(context, WxPayTestActivity.class));
                }
            });
            moreMenuList.add(testMap);
        }

        ((TaskmsgActivity) context).createMoreMenu(moreMenuList);
        ((TaskmsgActivity) context).changeTitle(title);
        ((TaskmsgActivity) context).changeLeftIcon(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result carrying "args" holds the users picked for a new group. One carrying
        // "groupType" opens an existing group instead.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000 && data != null) {
            if (data.hasExtra("args")) {
                String args = data.getStringExtra("args");

                if (!TextUtils.isEmpty(args)) {
                    // The current user is always the first id. For example, user 5 picking 8 and 9
                    // gives "5,8,9", and members is the picked names joined by "、".
                    String userIds = "" + getApp(context).getCurrentUser(false).getUser_id();
                    ArrayList<HashMap<String, Object>> lists = Utility.CreateGson().fromJson(args, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType());
                    members = "";
                    for (HashMap<String, Object> hashMap : lists) {
                        if (!members.equals("")) {
                            members += "、";
                        }
                        members += hashMap.get("name");
                        userIds += ("," + hashMap.get("id"));
                    }

                    // The count includes the current user. Picking one person gives two ids and is
                    // rejected, and picking two gives three and passes.
                    if (userIds.split(",").length < 3) {
                        ApplicationHelper.toastShort(getActivity(), "至少需要3个参与者");
                    } else {
                        final String finalUserIds = userIds;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final MeansApplication app = getApp(context);
                                    HashMap<String, Object> reqMap = new HashMap<String, Object>();
                                    reqMap.put("type", "temp");
                                    reqMap.put("userIdList", finalUserIds);

                                    // Runs off the main thread. On code "0" the reply must carry
                                    // groupId and groupName.
                                    final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/add", reqMap, app);
                                    if (resMap.get("code").toString().equals("0")) {
                                        try {
                                            Group group = new Group();
                                            int groupId = Integer.parseInt(resMap.get("groupId").toString());
                                            group.setId(groupId);
                                            group.setName(resMap.get("groupName").toString());

                                            group.setUser_id(app.getCurrentUser(false).getUser_id());
                                            group.setType("temp");

                                            group.setMembersId(finalUserIds);
                                            // The member count is the number of ids, including the
                                            // current user. Every id must parse as an int for the
                                            // group to be built.
                                            String users[] = finalUserIds.split(",");
                                            int[] toUsers = new int[users.length];
                                            for (int i = 0; i < users.length; i++) {
                                                toUsers[i] = Integer.parseInt(users[i]);
                                            }
                                            group.setUsers(toUsers);
                                            group.setMembersCount(users.length);

                                            ApplicationHelper.openChat(context, null, group.getType(), group.getId() + "", group.getName(), null, null);

                                            MessageHelper.setMessageStatus(1);

                                            if (!TextUtils.isEmpty(members))
                                                members.substring(1);
                                            MessageHelper.insertNoticeMessage(app, "您将" + members + "加入群聊", group.getType(), group.getId(), group.getName(), null);
                                            GroupUtil util = new GroupUtil(context);
                                            util.insertGroup(group.getId(), group.getName(), group.getType(), finalUserIds, group.getUser_id(), group.getMembersCount());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // The server's message is shown only when present, and on
                                        // the main thread.
                                        if (resMap.containsKey("message") && resMap.get("message") != null)
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ApplicationHelper.Alert(context, resMap.get("message").toString());
                                                }
                                            });
                                    }
                                } catch (Exception ex) {
                                    // Any failure in the request or in reading the reply shows the
                                    // same network error alert.
                                    Utility.DebugError(ex);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ApplicationHelper.Alert(context, "网络异常,群聊创建失败,请稍候尝试");
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            } else if (data.hasExtra("groupType")) {
                String groupType = data.getStringExtra("groupType");
                String groupId = data.getStringExtra("groupId");
                String groupName = data.getStringExtra("groupName");
                ApplicationHelper.openChat(context, null, groupType, groupId, groupName, null, null);//打开新窗口
            }
        }
    }

    /**
     * All of these chat events simply reload the conversation list from the database.
     */
    public void onChat(String args) {
        loadData(null, null);
    }

    public void onChatMsgView(String args) {
        loadData(null, null);
    }

    public void onAppmsg() {
        loadData(null, null);
    }

    public void onGroupChange(String args) {
        loadData(null, null);
    }

    public void onSendChatMsgSuccess(String args) {
        loadData(null, null);
    }

    public void onSendChatMsgFail(String args) {
        loadData(null, null);
    }

    public void onChatFileStart(String args) {
        loadData(null, null);
    }

    /**
     * Besides reloading, a finished incoming voice or video file is added to the file record
     * table. args is a Msg in JSON form.
     */
    public void onChatFileFinish(String args) {
        loadData(null, null);

        if (TextUtils.isEmpty(args) || recordDao == null)
            return;
        try {
            Msg fileMsg = Utility.CreateGson().fromJson(args, Msg.class);
            if (fileMsg != null) {
                String type = fileMsg.getContent_type();
                String dire = fileMsg.getDirectiond();
                // Only the direction "in" is recorded. Files this user sent are skipped.
                if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(dire) && dire.equals("in")) {
                    if (type.equals("voice") || type.equals("video")) {//增加记录文件列表
                        File_record file_record = createFileRecordMsg(fileMsg);
                        file_record.setType(type);
                        file_record.setFile_path(fileMsg.getFile_path());
                        file_record.setFile_size(fileMsg.getFile_transferred_size());
                        file_record.setFile_name(FileHelper.getFileName(fileMsg.getFile_path()));
                        recordDao.insert(file_record);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public void onChatFileFail(String args) {
        loadData(null, null);
    }

    public void onHeaderChange(String args) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackKey() {
        ((TaskmsgActivity) context).onBackKey();
    }

    /**
     * Builds the shared part of a file record: a fresh GUID id, the current user's org and id, the
     * sender as the other party, the group fields and the chat category. The caller fills in the
     * type and file fields.
     */
    private File_record createFileRecordMsg(Msg fileMsg) {
        MeansApplication app = getApp(context);

        Local_user currentUser = app.getCurrentUser(false);
        File_record file_record = new File_record();
        file_record.setId(Utility.GetGUID());
        file_record.setOrg_id(currentUser.getOrg_id());
        file_record.setUser_id(currentUser.getUser_id());
        file_record.setOther_id(fileMsg.getSender_id());
        file_record.setGroup_id(fileMsg.getGroup_id());
        file_record.setGroup_type(fileMsg.getGroup_type());
        file_record.setGroup_name(fileMsg.getGroup_name());
        file_record.setCreate_time(new Date());
        file_record.setCategory("聊天");
        return file_record;
    }
}
