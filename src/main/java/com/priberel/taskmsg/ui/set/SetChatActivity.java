/*
 * Chat settings screen with two switches. The voice-call switch is stored per user in the local
 * settings table under sort "chat"; the send-type switch lives in shared preferences as
 * isSendMsgByHttp with the opposite sense. onCreate restores both states before attaching
 * listeners, so restoring does not trigger a save. A confirm dialog clears the user's chat
 * messages, their group and read rows and the voice and image cache folders, then tells the chat
 * view to refresh.
 */
package com.priberel.taskmsg.ui.set;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_setting;
import com.priberel.taskmsg.db.Local_settingDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ShareUtil;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/*聊天设置*/
public class SetChatActivity extends BaseActivity {
    /**
     * switchSendType checked means isSendMsgByHttp is false, and unchecked means true.
     */
    private Switch  switchChatVoiceCall,switchSendType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_chat);

        TextView titleView = (TextView) this.findViewById(R.id.txt_title);
        titleView.setText("聊天设置");

        Button btnOk = (Button)findViewById(R.id.btn_ok);
        btnOk.setVisibility(View.GONE);

        switchChatVoiceCall = (Switch)this.findViewById(R.id.switch_chatVoiceCall);
        switchSendType = (Switch)this.findViewById(R.id.switch_send_type);
        try {
            DaoSession session = DBHelper.getSession(this, true);
            Local_settingDao settingDao = session.getLocal_settingDao();
            // Only rows for the current user with sort "chat" are loaded; an exception on one row
            // is logged and the loop moves on to the next.
            List<Local_setting> loclSetting = settingDao.queryBuilder().where(Local_settingDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()), Local_settingDao.Properties.Sort.eq("chat")).list();
            for(Local_setting sc : loclSetting) {
                try {
                    String code = sc.getCode();
                    String value = sc.getValue();
                    // Codes other than chatVoiceCall are skipped; Boolean.parseBoolean yields
                    // false for any value except "true" in any letter case.
                    if (code.equals("chatVoiceCall")) {
                        switchChatVoiceCall.setChecked(Boolean.parseBoolean(value));
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        // Shows the preference inverted on the switch and writes the same value back, so the key
        // is stored after the first visit.
        if(ShareUtil.getBoolean(this, "isSendMsgByHttp")==false){
            switchSendType.setChecked(true);
            ShareUtil.putBoolean(this, "isSendMsgByHttp", false);
        }
        else{
            switchSendType.setChecked(false);
            ShareUtil.putBoolean(this, "isSendMsgByHttp", true);
            }

        // Attached after the initial setChecked calls, so loading the saved state does not fire
        // these listeners.
        switchChatVoiceCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stored as "true" or "false"; the display name only matters when a new row has to
                // be created.
                onVertify("chatVoiceCall","使用听筒播放语音",String.valueOf(b).toLowerCase());
            }
        });
        switchSendType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written straight to preferences on each change, with no database row or
                // broadcast.
                ShareUtil.putBoolean(SetChatActivity.this, "isSendMsgByHttp", !isChecked);
            }
        });
    }
    //保存设置
    private void onVertify(String code, String name,String value) {
        try {
            DaoSession session = DBHelper.getSession(this, true);
            Local_settingDao localSettingDao = session.getLocal_settingDao();
            QueryBuilder<Local_setting> localer = localSettingDao.queryBuilder();
            Local_setting st = localer.where(Local_settingDao.Properties.Code.eq(code),
                    Local_settingDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id())).limit(1).unique();
            if (st == null) {
                app.addUserSetting(localSettingDao, app.getCurrentUser(false), "chat", code, name, value);
            } else {
                st.setValue(value);
                localSettingDao.insertOrReplace(st);
                app.getCurrentUser(false).settings.put(code, st);
            }
            Thread.sleep(100);
            BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.localSettingChange",code);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    private void goBack(){
        this.finish();
    }

    public void onToolButtonClick(View v)
    {
        if(v.getId() == R.id.btn_back)
        {
            this.goBack();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * Tapping the row toggles the switch, which fires its listener and saves just like a direct
     * tap.
     */
    public void onLineVoiceCallClick(View v)
    {
        switchChatVoiceCall.toggle();
    }
    public void onLineTypeClick(View v)
    {
        switchSendType.toggle();
    }

    //清空聊天记录
    public void onClearChatButtonClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("清空的聊天记录无法恢复，确定要执行此操作吗？");
        builder.setTitle("提示");

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            // The three deletes share one transaction: read marks, then im_msg and im_file
            // messages, then their msg_group rows, all for the current user_id. If any statement
            // throws, setTransactionSuccessful is skipped and endTransaction in finally rolls all
            // three back.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //执行
                String deleteReadSql = "delete from msg_read where user_id=" + app.getCurrentUser(false).getUser_id();
                String deleteSql = "delete from msg where user_id=" + app.getCurrentUser(false).getUser_id() + " and type in ('im_msg','im_file')";
                String deleteCenterSql = "delete from msg_group where user_id=" + app.getCurrentUser(false).getUser_id() + " and type in ('im_msg','im_file')";

                DaoSession session = null;
                ProgressDialog pd = UIHelper.showLoadingDialog(SetChatActivity.this,"正在删除消息");
                try {
                    session = DBHelper.getSession(SetChatActivity.this, true);
                    session.getDatabase().beginTransaction();
                    session.getDatabase().execSQL(deleteReadSql);
                    session.getDatabase().execSQL(deleteSql);
                    session.getDatabase().execSQL(deleteCenterSql);
                    session.getDatabase().setTransactionSuccessful();
                    Toast.makeText(SetChatActivity.this, "清除成功", Toast.LENGTH_SHORT).show();

                    // Notifies the chat message view and calls badgeMsg once the deletes have run;
                    // failures removing the cache folders are logged separately and do not undo
                    // the deletes.
                    BroadcastHelper.getInstance().sendNativeBroadcast(SetChatActivity.this.app, "com.taskmsg.chatMsgView", null);
                    MessageHelper.badgeMsg(SetChatActivity.this.app);
                    try {
                        FileHelper.deleteGeneralFile(app.getCurrentUser(false).getCacheDir() + "voice/");
                        FileHelper.deleteGeneralFile(app.getCurrentUser(false).getCacheDir() + "image/");
                    } catch (Exception err) {
                        Utility.DebugError(err);
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                } finally {
                    // The dialog is dismissed and the transaction ended whether or not the deletes
                    // succeeded; any error from endTransaction is swallowed.
                    UIHelper.dismissLoadingDialog(pd, SetChatActivity.this);
                    try {
                        session.getDatabase().endTransaction();
                    } catch (Exception ierr) {
                        //ignore
                    }
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
