package com.priberel.taskmsg.ui.workcircle;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.dao.query.QueryBuilder;

/**
 * 工作圈消息：别人对我的动态的点赞、评论（本地 Msg 表中 app_code 为 sys_workcircle_praise / sys_workcircle_discuss 的消息）
 */
public class WorkcirclePush extends BaseActivity {
    private static final int MAX_COUNT = 50;
    private Handler handler;
    private ListView listView;
    private TextView notice;
    private WorkcirclePushAdapter adapter;
    private final List<Msg> msgs = new ArrayList<Msg>();
    private final List<WorkcircleElement> elements = new ArrayList<WorkcircleElement>();
    private final List<String> filecodes = new ArrayList<String>();

    /** 查询当前用户的工作圈消息（新的在前） */
    public static List<Msg> queryPushMsgs(Context context, boolean unreadOnly) {
        MeansApplication app = Utility.GetApplication(context);
        try {
            MsgDao msgDao = DBHelper.getSession(context.getApplicationContext(), true).getMsgDao();
            QueryBuilder<Msg> qb = msgDao.queryBuilder();
            qb.where(MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
                    MsgDao.Properties.App_code.in("sys_workcircle_praise", "sys_workcircle_discuss"));
            if (unreadOnly) {
                qb.where(MsgDao.Properties.View_status.eq(0));
            }
            return qb.orderDesc(MsgDao.Properties.Msg_time, MsgDao.Properties.Create_time).limit(MAX_COUNT).list();
        } catch (Exception e) {
            Utility.DebugError(e);
            return new ArrayList<Msg>();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_push_activity);
        ((TextView) findViewById(R.id.txt_title)).setText("消息");
        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setText("清空");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnMore.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.listview);
        notice = (TextView) findViewById(R.id.notice);
        handler = new Handler();
        adapter = new WorkcirclePushAdapter(this);
        adapter.setData(msgs, elements, filecodes);
        listView.setAdapter(adapter);
        loadData();
    }

    private void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        final List<Msg> pushMsgs = queryPushMsgs(this, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Msg> okMsgs = new ArrayList<Msg>();
                final List<WorkcircleElement> okElements = new ArrayList<WorkcircleElement>();
                final List<String> okCodes = new ArrayList<String>();
                HashMap<Integer, WorkcircleElement> cache = new HashMap<Integer, WorkcircleElement>();
                for (Msg msg : pushMsgs) {
                    if (msg.getRecord_id() == null) continue;
                    WorkcircleElement element = cache.get(msg.getRecord_id());
                    if (element == null && !cache.containsKey(msg.getRecord_id())) {
                        element = getWorkcircle(msg.getRecord_id());
                        cache.put(msg.getRecord_id(), element);
                    }
                    if (element == null) continue; // 动态已删除
                    okMsgs.add(msg);
                    okElements.add(element);
                    okCodes.add(element.getImages().size() > 0 ? element.getImages().get(0) : "filecode");
                }
                markViewed(pushMsgs);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIHelper.dismissLoadingDialog(pd, WorkcirclePush.this);
                        msgs.clear();
                        msgs.addAll(okMsgs);
                        elements.clear();
                        elements.addAll(okElements);
                        filecodes.clear();
                        filecodes.addAll(okCodes);
                        adapter.notifyDataSetChanged();
                        notice.setVisibility(msgs.size() > 0 ? View.GONE : View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /** workcircle/get：动态及其赞、评论、图片 */
    private WorkcircleElement getWorkcircle(int msgId) {
        try {
            HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
            reqMap.put("msgId", msgId);
            HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "workcircle/get", reqMap, app);
            if (!resMap.get("code").toString().equals("0") || resMap.get("msg") == null) {
                return null;
            }
            Gson gson = Utility.CreateGson();
            WorkcircleElement element = gson.fromJson(gson.toJson(resMap.get("msg")), WorkcircleElement.class);
            if (resMap.get("praiseList") != null) {
                element.setPraises((List<WorkcirclePraises>) gson.fromJson(gson.toJson(resMap.get("praiseList")),
                        new TypeToken<ArrayList<WorkcirclePraises>>() {
                        }.getType()));
            }
            if (resMap.get("discussList") != null) {
                element.setDiscusses((List<WorkcircleDiscuss>) gson.fromJson(gson.toJson(resMap.get("discussList")),
                        new TypeToken<ArrayList<WorkcircleDiscuss>>() {
                        }.getType()));
            }
            if (resMap.get("images") != null) {
                element.setImages((List<String>) gson.fromJson(gson.toJson(resMap.get("images")),
                        new TypeToken<ArrayList<String>>() {
                        }.getType()));
            }
            return element;
        } catch (Exception e) {
            Utility.DebugError(e);
            return null;
        }
    }

    private void markViewed(List<Msg> list) {
        try {
            MsgDao msgDao = DBHelper.getSession(getApplicationContext(), true).getMsgDao();
            for (Msg msg : list) {
                if (msg.getView_status() == null || msg.getView_status() == 0) {
                    msg.setView_status(1);
                    msgDao.update(msg);
                }
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            setResult(RESULT_OK);
            finish();
        } else if (v.getId() == R.id.btn_more) {
            try {
                MsgDao msgDao = DBHelper.getSession(getApplicationContext(), true).getMsgDao();
                msgDao.deleteInTx(queryPushMsgs(this, false));
            } catch (Exception e) {
                Utility.DebugError(e);
            }
            msgs.clear();
            elements.clear();
            filecodes.clear();
            adapter.notifyDataSetChanged();
            notice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
