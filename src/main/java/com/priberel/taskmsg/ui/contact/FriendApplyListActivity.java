/*
 * Shows the current user's pending friend requests. Opening the screen clears the friend-request
 * notification, marks the user's "sys_friend" messages as viewed and broadcasts a message-view
 * refresh. The requests are then fetched from the server on a worker thread. Rows are parsed off
 * the UI thread and swapped into the adapter's shared list through listView.post, so the list only
 * changes on the UI thread. Tapping a row opens the profile for an existing friend, or the friend
 * screen in "agree" mode for anyone else. The list reloads on every onRestart.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendApplyListActivity extends BaseActivity {
	/**
	 * The adapter holds this same list instance, so elements must be changed in place and then
	 * followed by notifyDataSetChanged.
	 */
	private ListView listView;  
	private FriendApplyListAdapter adapter;  
	private ArrayList<FriendElement> elements;
    List<Map<String, Object>> moreMenuList;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_apply_list);
        // The tag joins the app-base prefix with the app code, and the id comes from the
        // registered "sys_friend" app entry, so both must match how the friend notification was
        // posted.
        MessageHelper.cancelNotification(FriendApplyListActivity.this, MessageHelper.NotificationTag_APPBASE + "sys_friend", app.appMap.get("sys_friend").getId());

        // Limits the update to the current user's rows for the friend app, so read marks for other
        // apps and other accounts stay untouched.
        String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id()+" and app_code='sys_friend'";
        DBHelper.executeSql(FriendApplyListActivity.this, "update msg set view_status = 1 where " + whereStr, null);
        MessageHelper.saveMsgGroup("app_msg", "sys_friend", null, null, null, null, app);
        // The message group is saved and the broadcast is sent after the SQL update, so any screen
        // reacting to the broadcast sees the new view_status.
        BroadcastHelper.getInstance().sendNativeBroadcast(FriendApplyListActivity.this, "com.taskmsg.chatMsgView", "");

        String title = "好友申请";
        TextView title_text = (TextView) findViewById(R.id.txt_title);
        title_text.setText(title);

        elements = new ArrayList<FriendElement>();
		listView = (ListView) findViewById(R.id.lv_apply);
        adapter = new FriendApplyListAdapter(elements, getLayoutInflater(), this.app);
		listView.setAdapter(adapter);

        loadData();

        // Positions map straight onto elements because the adapter renders that same list one row
        // per entry.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view,  
                                    int position, long id) {
            	FriendElement element = elements.get(position);
                if(app.getOrg().containsKey("friends") && ((HashMap<String, Object>)(app.getOrg().get("friends"))).containsKey(element.getId() + ""))
                {
                	ApplicationHelper.viewUser(view.getContext(), element.getId());
                }else
                {
	                Intent intent = new Intent();
	        		intent.setClass(FriendApplyListActivity.this, ViewFriendUserActivity.class);
	        		intent.putExtra("userid", element.getId());
                    // "agree" mode is used because these rows are incoming requests, unlike the
                    // "apply" mode used from search results.
                    intent.putExtra("mode", "agree");
	        		startActivity(intent);
                }
            }  
        });
        
        // The menu list is always empty here, so createMoreMenu only wires the button and leaves
        // it invisible, and popMoreMenu is not built.
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        createMoreMenu(moreMenuList);
	}

	/**
	 * Clears the list first so stale rows disappear while the loading dialog shows, then fetches
	 * and replaces the rows asynchronously; the background thread starts after the call returns.
	 */
	private void loadData()
	{
		elements.clear();
		adapter.notifyDataSetChanged();
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);

		new Thread(new Runnable() {
			@Override
			public void run() {
				String errText = null;
					try {
                        HashMap<String, Object> argsMap = ServerHelper.createArgsMap(app, true);
                        HashMap<String, Object> retMap = ServerHelper.RequestService("sys", "user/getFriendApplyList", argsMap, app);
                        // Only a code of "0" counts as success; any other code, or an exception,
                        // sets the same failure toast text.
                        if(retMap.get("code").toString().equals("0"))
                        {
                            // Each entry in rows is a map for one request, turned into one
                            // FriendElement.
                            Object[] datas = (Object[]) retMap.get("rows");
                            final ArrayList<FriendElement> loaded = new ArrayList<FriendElement>();
                            SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            for(Object o : datas)
                            {
                                HashMap<String, Object> data = (HashMap<String, Object>) o;
                                String head_code = null;
                                // head_code and content are optional and stay null when absent.
                                // sender_name, sender_id, sender_sex, head_id and send_time are
                                // required, and a missing or non-numeric value throws and is
                                // reported as a load failure.
                                if(data.get("head_code") != null)head_code = data.get("head_code").toString();
                                String content = null;
                                if(data.get("content") != null)content = data.get("content").toString();
                                // send_time must match the yyyy-MM-dd HH:mm:ss pattern; otherwise
                                // parse throws and the whole load fails with nothing added.
                                FriendElement group = new FriendElement(
                                        data.get("sender_name").toString(),                                       //姓名
                                        Integer.parseInt(data.get("sender_id").toString()),                       //userId
                                        Integer.parseInt(data.get("sender_sex").toString()),                      //性别
                                        Integer.parseInt(data.get("head_id").toString()),                         //头像ID
                                        head_code,
                                        content,                                                                  //申请内容
                                        smf.parse(data.get("send_time").toString()));                             //发送时间
                                loaded.add(group);
                            }
                            // The parsed rows are swapped in on the UI thread, so the adapter
                            // never sees the list change on the worker thread.
                            listView.post(new Runnable() {
                                public void run() {
                                    elements.clear();
                                    elements.addAll(loaded);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }else
                        {
                            errText = "加载数据失败";
                        }
				} catch (Exception ex) {
					Utility.DebugError(ex);
					errText = "加载数据失败";
				}finally{
					// The finally block always runs, so the loading dialog is dismissed and the
					// adapter refreshed on both success and failure.
					UIHelper.dismissLoadingDialog(pd, FriendApplyListActivity.this);
					if(errText != null)ApplicationHelper.toastShort(FriendApplyListActivity.this, errText);
					listView.post(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
				}
			}}).start();
	}
	
    @Override
    public void createMoreMenu(List<Map<String, Object>> menuList)
    {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        // The button is reset to the default icon and hidden before the size checks, so any
        // earlier state is cleared even when the list is empty.
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if(menuList.size() == 0)return;
        // With one entry, the entry's "onClick" listener replaces the popup listener set above,
        // and the button shows either its "img" icon or, if none, its "text".
        if(menuList.size() == 1)
        {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> menu = (HashMap<String, Object>) menuList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if(iconId == null)
            {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            }else
            {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set to the icon's minimum size first.
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }

            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
            return;
        }
        View contentView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.popupwindow_moremenu, null);
        ListView lv = (ListView) contentView.findViewById(R.id.list_moremenu);

        // The list is stored in the field because the popup item listener reads each entry's
        // "onClick" from it by position.
        moreMenuList = menuList;
        // The "img" and "text" keys of each entry fill the icon and label views of each popup row.
        SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,
                new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
        lv.setAdapter(adp);

        // 设置listview点击事件
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                @SuppressWarnings("unchecked")
                View.OnClickListener onClickListener = (View.OnClickListener)moreMenuList.get(position).get("onClick");
                onClickListener.onClick(view);
                // The action runs before the popup is dismissed, and dismissal is skipped when
                // that action has started finishing the activity.
                if(FriendApplyListActivity.this == null || FriendApplyListActivity.this.isFinishing())return;
                popMoreMenu.dismiss();
            }
        });

        popMoreMenu = new PopupWindow(contentView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Focusable, outside-touchable and a non-null background together let the popup close when
        // the user taps outside it or presses back.
        popMoreMenu.setFocusable(true);
        popMoreMenu.setOutsideTouchable(true);
        popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
        btnMore.setVisibility(View.VISIBLE);
    }

    /**
     * Only created when the menu has two or more entries.
     */
    PopupWindow popMoreMenu;
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads so that a request accepted or handled on a screen opened from here no longer
		// shows on return.
		loadData();
	}

	private void goBack() {
		finish();
	}

    /**
     * Dispatches by view id: the back button finishes the activity and the more button opens the
     * popup just below itself.
     */
    public void onToolButtonClick(View v) {
        if(v.getId() == R.id.btn_back)
        {
            goBack();
        }else if(v.getId() == R.id.btn_more)
        {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    @Override
    public void onBackKey()
    {
        goBack();
    }
}
