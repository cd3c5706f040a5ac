/*
 * Builds a checkable list of people to remind and hands the checked ones back as the activity
 * result. If the intent carries a groupType, the members for "dep" and "role" come from the local
 * org cache. When the current user's client_not_cache_org is 1, those two types come from the
 * server instead. Any other type is loaded through "group/get". Without a groupType, the list is
 * built from the serialized receivers and sender. Worker threads post every change to elements
 * through handler, and updateUi then drops the current user and refreshes the adapter, which
 * shares the same list.
 */
package com.priberel.taskmsg.ui.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.ui.renxin.ReceiverInfo;
import com.priberel.taskmsg.ui.renxin.SendInfo;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatAlarmUserActivity extends BaseActivity{

	private ListView listView;
	private TextView tv_title;
	private Button btn_more;
	private ChatAlarmUserAdapter adapter;
	private FrameLayout loading;
	
	/**
	 * Created on the main thread in initViews, so runnables posted from the worker threads run on
	 * the main thread, where the list and views may be touched.
	 */
	private Handler handler;
	/**
	 * The same list object is given to the adapter, so it is only changed in place (clear, add,
	 * remove) and never reassigned, or the ListView would stop seeing changes.
	 */
	private ArrayList<Element> elements;

	/**
	 * Non-null means loadData loads group members; null means the list is built from receivers and
	 * info.
	 */
	private String groupType;
	private String groupId;
	private Local_user curUser;
	/**
	 * Stays empty unless the intent has "taskmsg_receivers", in which case it is replaced by the
	 * deserialized list.
	 */
	private List<ReceiverInfo> receivers = new ArrayList<ReceiverInfo>();
	/**
	 * Set only together with receivers, and read when groupType is null to add the sender as a
	 * row.
	 */
	private SendInfo info;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_selectuser);

		// initViews must run first, because it reads the extras and creates handler, elements and
		// adapter, which initEvents and loadData use.
		initViews();
		initEvents();
		loadData();
	}

	private void initViews(){

        listView = (ListView)findViewById(R.id.listview);

        tv_title = (TextView)findViewById(R.id.txt_title);

	    btn_more = (Button)findViewById(R.id.btn_more);
	    loading = (FrameLayout)findViewById(R.id.loading);

        tv_title.setText("选择提醒人员");

        btn_more.setText("确定");
		btn_more.setCompoundDrawables(null, null, null, null);//隐藏向下的小箭头
		btn_more.setVisibility(View.VISIBLE);

        handler = new Handler();
		elements = new ArrayList<Element>();

		curUser = app.getCurrentUser(false);


		Intent intent = getIntent();
		groupType = intent.getStringExtra("groupType");
		groupId = intent.getStringExtra("groupId");

		if(intent.hasExtra("taskmsg_receivers")){
			receivers = (List<ReceiverInfo>) intent.getSerializableExtra("taskmsg_receivers");
			info = (SendInfo)intent.getSerializableExtra("taskmsg_sender");
		}

		adapter = new ChatAlarmUserAdapter(this, elements);
        listView.setAdapter(adapter);

	}

	private void initEvents(){

       	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		    	// The position indexes elements directly, matching the adapter, which reads the
		    	// same list.
		    	Element element = elements.get(position);
		    	element.setIsChecked(!element.isChecked());
		    	
		    	// Only the tapped row's check mark is updated here instead of notifying the
		    	// adapter; getView reads isChecked, so recycled rows still show the right state
		    	// later.
		    	ImageView checkBox = (ImageView)view.findViewById(R.id.checkbox);
		    	
		    	checkBox.setVisibility(element.isChecked() ? View.VISIBLE : View.GONE);
		    }
		 });
	}

	//加载数据
	private void loadData(){
		// Any exception, such as a failed cast or parse, is printed and leaves the list as it
		// stood.
		try {
			if(groupType != null){
				loadGroupData();
			} else {
				elements.clear();

				HashMap<String, String> temp = new HashMap<String, String>();

				// temp records ids already added, so a duplicated receiver yields one row; for
				// example, receivers 5, 5, 7 with current user 7 give a single row for 5.
				for(ReceiverInfo receive : receivers){

					if(temp.containsKey(receive.getReceiver_id().toString()))continue;
					if(curUser.getUser_id().intValue() == receive.getReceiver_id().intValue())continue;

					temp.put(receive.getReceiver_id().toString(), "Y");

					Element el = new Element(receive.getReceiver_id().intValue(), receive.getReceiver_name(),"user");
					elements.add(el);
				}

				// The sender is added last, unless it is the current user or was already among the
				// receivers.
				if(curUser.getUser_id().intValue() != info.getSender_id().intValue()
						&& !temp.containsKey(info.getSender_id().toString())) {
					Element el = new Element(info.getSender_id().intValue(), info.getSender_name(), "user");
					elements.add(el);
				}
				
				updateUi() ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//加载群组数据
	private void loadGroupData() throws Exception{

		// users maps id strings to user maps that carry "name"; the dep and role entries hold
		// arrays of ids that are looked up in it.
		HashMap<String, Object> users = (HashMap<String, Object>)app.getOrg().get("users");
		
		if(groupType.equals("dep")){
			HashMap<String, Object> deps = (HashMap<String, Object>)app.getOrg().get("deps");
			
			// With client_not_cache_org equal to 1, members are fetched from the server; depInfo
			// "code,name" is attached to each row, and it stays empty when the department is not
			// in the cache.
			if(curUser.getClient_not_cache_org() == 1){
				String depInfo = "";
				if(deps != null && deps.containsKey(groupId)){
					HashMap<String, Object> dep = (HashMap<String, Object>)deps.get(groupId);
					depInfo = dep.get("code").toString() + "," + dep.get("name").toString();
				}

				this.getCacheUsers("dep", Integer.parseInt(groupId), depInfo);
			} else {
				if(deps != null && deps.containsKey(groupId)){
					HashMap<String,Object> dep = (HashMap<String,Object>)deps.get(groupId);
					Object[] userIds = (Object[])dep.get("users");

					// Ids missing from users are skipped, so no row is produced for them.
					for(Object userId : userIds){

						if(users.containsKey(userId.toString())){
							HashMap<String, Object> user = (HashMap<String, Object>)users.get(userId.toString());
							Element el = new Element(Integer.parseInt(userId.toString()), user.get("name").toString(), "user");
							elements.add(el);
						}
					}
				}
				// Runs even when the department is not found, so the loading overlay is hidden and
				// an empty list is shown.
				updateUi();
			}
		}
		else if(groupType.equals("role")){
			HashMap<String, Object> roles = (HashMap<String, Object>)app.getOrg().get("roles");

			if(curUser.getClient_not_cache_org() == 1){
				// Roles pass no depInfo because each returned row carries its own department code
				// and name.
				this.getCacheUsers("role", Integer.parseInt(groupId),null);
			} else {
				if(roles != null && roles.containsKey(groupId)){
					HashMap<String,Object> role = (HashMap<String,Object>)roles.get(groupId);
					Object[] userIds = (Object[])role.get("users");
					for(Object userId : userIds){
						if(users.containsKey(userId.toString())){
							HashMap<String, Object> user = (HashMap<String, Object>)users.get(userId.toString());
							Element el = new Element(Integer.parseInt(userId.toString()), user.get("name").toString(), "user");
							elements.add(el);
						}
					}
				}
				updateUi();
			}
		}
		else{
			// Every other groupType is loaded from "group/get" on a worker thread while a progress
			// dialog is shown.
			final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在获取信息，请稍候...");
			new Thread(new Runnable() {
				public void run() {
					HashMap<String,Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put("groupId", groupId);

					if(curUser.getClient_not_cache_org() == 1){
						// Asks the server to include member details, which are read below from the
						// group's "members".
						reqMap.put("getUserDetail", 1);
					}
					
					String message = null;
					try {
						HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/get", reqMap, app);
						if(resMap.get("code").toString().equals("0")) {
							Gson gson = Utility.CreateGson();
							
							// The group map is turned back into JSON and parsed with Gson to get a
							// typed Group.
							Group group = gson.fromJson(gson.toJson(resMap.get("group")), new TypeToken<Group>(){}.getType());
							
							if(!TextUtils.isEmpty(group.getMembersId())){
								// membersId is a comma-separated id list, turned by
								// Utility.toIntArray into the users array read below.
								String[] memberIds = group.getMembersId().split(",");
								group.setUsers(Utility.toIntArray(memberIds));
							}
							
							final ArrayList<Element> fetched = new ArrayList<Element>();
							if(curUser.getClient_not_cache_org() == 1){
								
								// Each member is an array of at least seven values; indexes 0, 3
								// and 4 must parse as integers, or the whole load falls into the
								// outer catch.
								for(Object item: (Object[])((HashMap<String,Object>)resMap.get("group")).get("members")){
									Object[] user = (Object[])item;
									
									Element el = new Element("user",Integer.parseInt(user[0].toString()), user[1].toString(), user[2].toString(), Integer.parseInt(user[3].toString()), Integer.parseInt(user[4].toString()), user[5].toString(),user[6].toString());
									fetched.add(el);
								}
							} else {
								
								try{
									int[] userIds = group.getUsers();
									// The HashSet drops duplicate ids, so an id listed twice in
									// membersId yields one row; ids with no user map are skipped.
									Set<Integer> userIdSet = new HashSet<Integer>();
									for(int userId : userIds){
										userIdSet.add(userId);
									}
									
									for(int userId : userIdSet){
										HashMap<String, Object> user = UserHelper.getUserMap(app, userId + "");
										if(user != null){
											Element el = new Element(userId, user.get("name").toString(), "user");
											fetched.add(el);
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							
							// Existing entries are cleared only in the server-detail case;
							// otherwise fetched is appended to elements.
							applyElements(fetched, curUser.getClient_not_cache_org() == 1);
						}
						else{
							message = resMap.get("message").toString();
						}
					} catch (Exception ex) {
						Utility.DebugError(ex);
						message = "获取信息失败:" + ex.getMessage();
					} finally {
						final String finalMessage = message;
						handler.post(new Runnable() {
							public void run() {
								UIHelper.dismissLoadingDialog(loadPd, ChatAlarmUserActivity.this);
								if(!TextUtils.isEmpty(finalMessage)){
									Toast.makeText(ChatAlarmUserActivity.this, finalMessage, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Posts to the main thread, so it can be called from any thread; it removes the current user,
	 * hides the overlay and refreshes the adapter.
	 */
	private void updateUi(){

		handler.post(new Runnable() {
			public void run() {
// Removes the first entry whose id equals the current user's id; the break is needed because
// continuing a for-each after a remove throws ConcurrentModificationException.
for(Element ele : elements){
	if(curUser.getUser_id().intValue() == ele.getId()){
		elements.remove(ele);
		break;
	}
}
				loading.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Moves fetched rows onto the main thread; clear chooses between replacing and appending, and
	 * updateUi then filters out the current user.
	 */
	private void applyElements(final List<Element> fetched, final boolean clear){
		handler.post(new Runnable() {
			public void run() {
				if(clear) elements.clear();
				elements.addAll(fetched);
				updateUi();
			}
		});
	}

	//获取群成员缓存
	private void getCacheUsers(final String type,final int id, final String depInfo){
		// Fetches dep or role members from the server on a worker thread and replaces elements
		// with them on the main thread; failures are shown as an alert or a toast.
		final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在获取群组信息，请稍候...");

		new Thread( new Runnable(){
			@Override
			public void run() {

				String serviceName = "";
				String key = "";

				// type picks the service and the argument name; any value other than "role" or
				// "dep" leaves both empty.
				if(type.equals("role")){
					serviceName = "cache/getRoleUsers";
					key = "roleId";
				} else if(type.equals("dep")){
					key = "depId";
					serviceName = "cache/getDepUsers";
				}


				try{
					final HashMap<String,Object> reqMap = ServerHelper.createArgsMap(app,true);
					reqMap.put(key, id);

					HashMap<String,Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);

					if(resMap.get("code").toString().equals("0")){
						final ArrayList<Element> fetched = new ArrayList<Element>();

						for(Object item: (Object[])resMap.get("users")){
							Object[] user = (Object[])item;

							// Columns 0, 3 and 4 must parse as integers; the last two arguments
							// stay empty, and the department is set just below.
							Element el = new Element("user",Integer.parseInt(user[0].toString()), user[1].toString(), user[2].toString(), Integer.parseInt(user[3].toString()), Integer.parseInt(user[4].toString()), "","");

							if(type.equals("role")){
								el.setDepCode(user[5].toString());
								el.setDepName(user[6].toString());
							} else if(type.equals("dep") && !TextUtils.isEmpty(depInfo)){
								// depInfo holds "code,name"; for example, "D01,Sales" sets code
								// D01 and name Sales, and only the first two pieces are used.
								String[] items = depInfo.split(",");
								el.setDepCode(items[0]);
								el.setDepName(items[1]);
							}

							fetched.add(el);
						}

						handler.post(new Runnable(){

							@Override
							public void run() {
								// Replaces any earlier rows before updateUi refreshes the list.
								elements.clear();
								elements.addAll(fetched);
								updateUi();
							}

						});


					} else {
						// A failure code without a message shows nothing beyond the dialog being
						// dismissed.
						if(resMap.containsKey("message") && resMap.get("message") != null){
							final String message = resMap.get("message").toString();
							handler.post(new Runnable(){
								@Override
								public void run() {
									ApplicationHelper.Alert(ChatAlarmUserActivity.this, message);
								}
							});

						}
					}
				} catch(Exception e){
					Utility.DebugError(e);
					final String error = e.getMessage();
					handler.post(new Runnable(){
						@Override
						public void run() {
							ApplicationHelper.toastShort(ChatAlarmUserActivity.this, "获取信息失败: " + error);
						}
					});
				} finally {
					// Posted last, so on the main thread it runs after the alert or toast runnable
					// posted above.
					handler.post(new Runnable(){
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(loadPd, ChatAlarmUserActivity.this);
						}
					});
				}
			}
		}).start();
	}
	
	
	public void onToolButtonClick(View v){
		// Dispatches title-bar clicks by view id; btn_more is the confirm button prepared in
		// initViews.
		if(v.getId() == R.id.btn_back)
		{
			goBack();
		}
		else if(v.getId() == R.id.btn_more)
		{
			try {
				// An exception from onSave is only printed, and the activity stays open.
				onSave();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void onSave() throws Exception{
		
		ArrayList<Element> lists = new ArrayList<Element>();
		for(Element element : elements){
			if(element.isChecked()){
				lists.add(element);
			}
		}
		
		// With nothing checked, no result is set, so the caller gets the default RESULT_CANCELED
		// with no data.
		if(lists.size() > 0){
			Intent intent = new Intent();
			
			// The ArrayList goes through the Serializable overload, so the caller reads the
			// Element objects back from "list".
			intent.putExtra("list", lists);
			setResult(Activity.RESULT_OK, intent);
		}
		
		goBack();
	}
	
	private void goBack(){
		finish();
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	
}
