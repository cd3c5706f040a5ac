package com.priberel.taskmsg.ui.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.db.Msg_groupDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.dao.query.QueryBuilder;

/**
 * 会话转发：从最近的聊天会话中选择一个，返回 groupType、groupId、groupName、otherId、otherInfo("性别,头像id")
 */
public class SelectChatActivity extends BaseActivity {

    private List<Msg_group> msgList = new ArrayList<Msg_group>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_chat);
        ((TextView) findViewById(R.id.txt_title)).setText("选择会话");
        ListView listView = (ListView) findViewById(R.id.listview);
        TextView notice = (TextView) findViewById(R.id.notice);

        loadData();
        notice.setVisibility(msgList.size() == 0 ? View.VISIBLE : View.GONE);
        listView.setAdapter(new ChatSelectorAdapter(msgList, this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirm(msgList.get(position));
            }
        });
    }

    private void loadData() {
        try {
            Msg_groupDao dao = DBHelper.getSession(this, false).getMsg_groupDao();
            QueryBuilder<Msg_group> qb = dao.queryBuilder();
            qb.where(Msg_groupDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
                    qb.or(Msg_groupDao.Properties.Type.eq("im_msg"), Msg_groupDao.Properties.Type.eq("im_file")))
                    .orderDesc(Msg_groupDao.Properties.Top_time, Msg_groupDao.Properties.Msg_time);
            msgList.addAll(qb.list());
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    private String getName(Msg_group msg) {
        return TextUtils.isEmpty(msg.getName())
                ? UserHelper.getUserNameById(msg.getOther_id(), this, msg.getSender_name()) : msg.getName();
    }

    private void confirm(final Msg_group msg) {
        new AlertDialog.Builder(this).setTitle("发送给").setMessage(getName(msg))
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        data.putExtra("groupType", msg.getGroup_type());
                        data.putExtra("groupId", msg.getGroup_id() == null ? null : msg.getGroup_id().toString());
                        data.putExtra("groupName", getName(msg));
                        data.putExtra("otherId", msg.getOther_id() == null ? null : msg.getOther_id().toString());
                        if (TextUtils.isEmpty(msg.getGroup_type()) && msg.getSender_sex() != null && msg.getSender_head_id() != null)
                            data.putExtra("otherInfo", msg.getSender_sex() + "," + msg.getSender_head_id());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }).setNegativeButton("取消", null).show();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) finish();
    }

    @Override
    public void onBackKey() {
        finish();
    }
}
