/*
 * Shows one group of a message's receivers, picked by the "flag" extra, in a list with department
 * labels. onCreate reads the receivers, title, flag and message id from the launching intent, then
 * binds a ReceiversAdapter to the list field `lists` before filling it. onUpdateData loads the
 * organisation's user and department maps, copies the matching receivers into `lists` and notifies
 * the adapter. For each one, setDeps builds the department label when the organisation data is
 * cached. The back button and the back key both close the screen.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReceiversActivity extends BaseActivity {

    private Handler handler;
    private ListView listView;
    private List<ReceiverInfo> receivers = new ArrayList<>();
    /**
     * The adapter holds this exact list object, so it is only cleared and refilled in place, never
     * reassigned.
     */
    private List<ReceiverInfo> lists = new ArrayList<>();
    private ReceiversAdapter adapter;
    private String title;
    private String FLAG;
    private Local_user localUser;
    private int msgId;
    private HashMap<String, Object> users;
    private HashMap<String, Object> deps;
    PopupWindow popMoreMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listattachment);

        handler = new Handler();
        Intent intent = getIntent();
        receivers.clear();
        // Replaces the empty initial list with the serialized list from the intent; the clear
        // above only empties the list being discarded.
        receivers = (List<ReceiverInfo>) intent.getSerializableExtra("receivers");
        title = intent.getStringExtra("title");
        FLAG = intent.getStringExtra("flag");
        msgId = intent.getIntExtra("msgId",0);
        TextView titleView = (TextView)findViewById(R.id.txt_title);
        titleView.setText(title);
        listView = (ListView)findViewById(R.id.lv_attachment);
        adapter = new ReceiversAdapter(this,lists);
        listView.setAdapter(adapter);

        // Must be read before onUpdateData, because setDeps checks this user's org-caching
        // setting.
        localUser = app.getCurrentUser(false);
        onUpdateData();

    }

    private void onUpdateData(){
        try {
            // A failure here is only printed; users and deps then stay unset, and setDeps fails
            // inside its own try, so receivers still show, only without department labels.
            users = (HashMap<String, Object>)app.getOrg().get("users");
            deps = (HashMap<String, Object>)app.getOrg().get("deps");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        lists.clear();
        // The three flag texts select receiver_type 0, 1 and 2 in that order; any other flag
        // leaves the list empty.
        if(FLAG.equals("接收人")) {
            for (ReceiverInfo receive : receivers) {
                if (receive.getReceiver_type() == 0) {
                    setDeps(receive);
                    lists.add(receive);
                }
            }
        }else if(FLAG.equals("抄送人")) {
            for (ReceiverInfo receive : receivers) {
                if(receive.getReceiver_type()==1) {
                    setDeps(receive);
                    lists.add(receive);
                }
            }
        }else if(FLAG.equals("密送人")) {
            for (ReceiverInfo receive : receivers) {
                if(receive.getReceiver_type()==2) {
                    setDeps(receive);
                    lists.add(receive);
                }
            }
        }
        // Needed because `lists` was changed in place rather than handed to the adapter anew.
        adapter.notifyDataSetChanged();


    }

    // Builds the department label of a receiver from the cached organisation data
    private void setDeps(ReceiverInfo receive)
    {
        // Runs only when the org is cached (value other than 1); in the uncached case the adapter
        // builds the label from the receiver's own depCode and depName.
        if(localUser.getClient_not_cache_org() != 1)
        {
            try
            {
                // The users map is keyed by the receiver id as a string.
                HashMap<String, Object> user = (HashMap<String, Object>)users.get(receive.getReceiver_id()+"");
                if(user != null)
                {
                    String depNames = "";
                    // Each user's "deps" entry is an array of department ids, each looked up in
                    // deps by its toString value; ids missing from deps are skipped.
                    Object[] depIds = (Object[])user.get("deps");
                    for(Object depIdObj : depIds)
                    {
                        HashMap<String, Object> dep = (HashMap<String, Object>)deps.get(depIdObj.toString());
                        if(dep != null)
                        {
                            // Puts the separator only between entries, e.g. departments (A1,
                            // Sales) and (B2, Ops) give "[A1 Sales、B2 Ops]".
                            if(!depNames.equals(""))
                                depNames += "、";
                            depNames += dep.get("code").toString() + " " + dep.get("name").toString();
                        }
                    }
                    // If no department was found, the receiver keeps whatever dep it already had.
                    if(!TextUtils.isEmpty(depNames))
                        receive.setDep("[" + depNames + "]");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void goBack() {
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    /**
     * Dispatches toolbar clicks by view id; the back button ends the screen the same way as the
     * back key.
     */
    public void onToolButtonClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            goBack();
        } else if (id == R.id.btn_more) {

        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

}
