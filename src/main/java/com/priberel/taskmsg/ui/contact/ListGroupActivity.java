/*
 * Shows the current user's group chats as a list with sticky headers and lets the user open a
 * group or, in select mode, pick one and return it to the caller. initData fills one shared
 * elements list from four sources, in this order: the user's own groups, saved temporary
 * discussion groups, departments the user belongs to, and organisation roles. GroupAdapter
 * displays that same list. When a "com.taskmsg.groupUpdate" broadcast arrives, the list is rebuilt
 * in place. Toolbar actions are collected as maps holding "img", "text" and "onClick" and handed
 * to createMoreMenu, which turns them into a single button or a popup menu.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Group_record;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.GroupUtil;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ListGroupActivity extends BaseActivity {
	/**
	 * Both flags come from intent extras and default to true; initData reads them to decide
	 * whether department and temporary groups are listed.
	 */
	private boolean isShowDep;
	private boolean isShowTemp;
	private StickyListHeadersListView listView;
	private ArrayList<GroupElement> elements;
	private GroupAdapter groupAdapter;

	private Local_user currentUser;
	/**
	 * When true, tapping a row returns that group to the caller instead of opening it, and the
	 * create and find menu entries are left out.
	 */
	private boolean selectMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listgroup);
		
		currentUser = app.getCurrentUser(false);

		Intent intent=this.getIntent();
		selectMode = intent.getBooleanExtra("selectMode", false);
		isShowDep = intent.getBooleanExtra("isShowDep", true);
		isShowTemp = intent.getBooleanExtra("isShowTemp", true);
		// Comma-separated ids of groups to pre-check; some users instead receive a "type;payload"
		// form, which is handled below.
		String ids = intent.getStringExtra("ids");
		
		String title = null;
		if(TextUtils.isEmpty(title)){title = "群聊";}
		TextView txtTitle = (TextView)findViewById(R.id.txt_title);
		txtTitle.setText(title);
		
		Local_user u = app.getCurrentUser(false);
		
		elements = new ArrayList<GroupElement>();
		
		try {
			// The list must be filled before the ids are matched against element ids.
			initData();

			if(!TextUtils.isEmpty(ids)){
				String[] _ids = ids.split(",");
				// For these users, ids is split on ";". If the first part is "user" or "dep", the
				// plain comma split of the whole string is kept. Otherwise the second part is read
				// either as a JSON array of objects, taking each "id", or as a comma list. For
				// example, "role;3,8" gives {"3","8"}.
				if(u.getClient_not_cache_org() == 1){
					String[] _ret = ids.split(";");
					if(_ret[0].equals("user") || _ret[0].equals("dep")){
						
					}else{
						 if(_ret[1].startsWith("[") && _ret[1].endsWith("]")){
							 
							 ArrayList<HashMap<String,Object>> data_ret = (ArrayList<HashMap<String,Object>>)Utility.CreateGson()
								.fromJson(_ret[1],new TypeToken<ArrayList<HashMap<String,Object>>>(){}.getType());
							 
							 _ids = new String[data_ret.size()];
							 int i=0;
							 for(HashMap<String,Object> object: data_ret){
								 _ids[i++] = object.get("id").toString();
							 }
							 
						 }else{
							_ids = _ret[1].split(",");
						 }
						
						
					}
					
				}
				
				int length = _ids.length;
				// Each id checks the first element whose id matches and sets isHave. A non-numeric
				// id throws, and the catch below ends the marking at that point.
				for(int j=0; j<length; j++){
					String id = _ids[j];
					for(GroupElement el : elements){
						if(el.getId() == Integer.parseInt(id)){
							el.setChecked(true);
							isHave = true;
							break;
						}
					}
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		listView = (StickyListHeadersListView) findViewById(R.id.list);
		groupAdapter = new GroupAdapter(this, elements);
		listView.setAdapter(groupAdapter);
		if(selectMode){
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					GroupElement el = elements.get(position);
					Intent data = new Intent();
					String groupType = el.getType();
					// Maps the category label to the type the caller expects. User and temporary
					// rows give their own itemType, such as "user", "temp" or "app"; departments
					// give "dep" and system groups give "role".
					if(groupType.equals("用户群组") || groupType.equals("临时讨论组")){
						groupType = el.itemType;
					}else if(groupType.equals("部门群组")){
						groupType = "dep";
					}else if(groupType.equals("系统群组")){
						groupType = "role";
					}
					data.putExtra("groupType", groupType);
					// The id is sent as a String, so callers must parse it back.
					data.putExtra("groupId", el.getId()+"");
					data.putExtra("groupName", el.getName());
					setResult(RESULT_OK, data);
					finish();
				}
				
			});
			
			
		}else{
			listView.setOnItemClickListener(new GroupItemClickListener(this,groupAdapter));
			listView.setOnItemLongClickListener(new GroupItemLongClickListener(groupAdapter));
		}

		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		initReceiver();
		
		ArrayList<Map<String,Object>> menuData = new ArrayList<Map<String,Object>>();
		
		if(!selectMode){
			// Each entry is a map read by createMoreMenu: "img" holds a drawable resource, "text"
			// the label and "onClick" the handler.
			if(currentUser.getCreate_group() == 1){
				Map<String,Object> mapAdd = new HashMap<String,Object>();
				mapAdd.put("img", R.drawable.icon_add);
				mapAdd.put("text", "新建群组");
				mapAdd.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CommonUtils.launchActivity(ListGroupActivity.this, NewGroupActivity.class, "type", "user");
					}
				});
				menuData.add(mapAdd);
			}

			// The null check comes first because unboxing a null Integer in the comparison would
			// throw.
			if(currentUser.getAllow_add_friend() != null && currentUser.getAllow_add_friend() == 1){
				Map<String,Object> mapFind = new HashMap<String,Object>();
				mapFind.put("img", android.R.drawable.ic_menu_search);
				mapFind.put("text", "查找群");
				mapFind.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CommonUtils.launchActivity(ListGroupActivity.this, FindGroupActivity.class);
					}
				});
				menuData.add(mapFind);
			}
		}

		// Offered only when a preselection matched a listed group. It returns RESULT_OK with no
		// extras, which the caller can read as clearing its selection.
		if(!TextUtils.isEmpty(ids) && isHave ){
			Map<String,Object> mapFind = new HashMap<String,Object>();
			mapFind.put("text", "取消");
			mapFind.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					setResult(RESULT_OK, data);
					finish();
				}
			});
			menuData.add(mapFind);
		}
		createMoreMenu(menuData);
	}


	private void initData() throws Exception {
		currentUser = app.getCurrentUser(false);
		// The list is cleared rather than replaced because GroupAdapter holds this same instance,
		// so notifyDataSetChanged shows the rebuilt content.
		elements.clear();

		//用户群组
		String groupType =  "用户群组";
		long icon = 1;
		HashMap<String, Group> groups = currentUser.groups;
		if (groups != null) {
			for (Group group : groups.values()) {
				
				// A group with an empty type is logged and skipped; only the types "user", "temp"
				// and "app" are listed in this section.
				if(TextUtils.isEmpty(group.getType())){
					Utility.DebugMsg("无效群组：" + group.getName());
					continue;
				}
				if(group.getType().equals("user") || group.getType().equals("temp") || group.getType().equals("app")){
					
					// The last argument marks groups the current user created, by comparing the
					// group's user_id with the current user's id.
					GroupElement el = new GroupElement(group.getName(),groupType,icon,group.getId(),group.getUsers().length,group.getUser_id() == currentUser.getUser_id().intValue());
					el.itemType = group.getType();
					elements.add(el);
				}
				
			}
		}

		//临时讨论组
		if(isShowTemp){
			groupType = "临时讨论组";
			icon = 2;
			GroupUtil util = new GroupUtil(this);
			List<Group_record> groupLists = util.getGroupDatas();
			if(groupLists != null && groupLists.size() > 0){
				for(Group_record gr : groupLists){
					// Records from GroupUtil carry their own member count and creator id, so no
					// lookup in the organisation data is needed.
					boolean isMyCreate = gr.getCreate_id().intValue() == currentUser.getUser_id().intValue();
					GroupElement el = new GroupElement(gr.getName(),groupType,icon,gr.getGroup_id(),gr.getNumber(),isMyCreate);
					el.itemType = gr.getType();
					elements.add(el);
				}
			}
		}

		// This map of organisation users is used to count only members who still exist in it, for
		// both departments and roles.
		HashMap<String,Object> users = (HashMap<String,Object>)app.getOrg().get("users");
		//部门群组
		if(isShowDep){
			groupType = "部门群组";
			icon = 3;                         
			HashMap<String, Object> deps = (HashMap<String,Object>)app.getOrg().get("deps");
			Iterator it = deps.keySet().iterator();
			while(it.hasNext()){
				String depId = (String)it.next();
				HashMap<String, Object> dep= (HashMap<String,Object>)deps.get(depId);
				boolean isMyDep = false;
				Object[] userIds = (Object[]) dep.get("users");
				int _count = 0;
				// Example: a department with users [5,7,9], where the org users map holds "5" and
				// "9" and the current user is 7, gets a count of 2 and is listed because isMyDep
				// becomes true.
				for(Object userId: userIds){
					if(users.containsKey(userId.toString())){
						_count++;
					}

					if(Integer.parseInt(userId.toString()) == currentUser.getUser_id().intValue()){
						isMyDep = true;
					}
				}

				if(isMyDep){
					GroupElement el = new GroupElement(dep.get("name").toString(),groupType,icon,Integer.parseInt(depId),_count,false);
					elements.add(el);
				}
			}
		}

		//系统群组(包括角色群组)
		groupType = "系统群组";
		icon = 4;
		// Unlike departments, every role is listed whether or not the current user belongs to it.
		HashMap<String, Object> roles = (HashMap<String,Object>)app.getOrg().get("roles");
		Iterator<String> it = roles.keySet().iterator();
		while(it.hasNext()){
			String roleId = it.next();
			HashMap<String, Object> role= (HashMap<String,Object>)roles.get(roleId);
			Object[] userIds = (Object[]) role.get("users");
			int _count = 0;
			for(Object userId: userIds){
				if(users.containsKey(userId.toString())){
					_count++;
				}
			}
			String type = (role.get("type") == null) ? null : role.get("type").toString();
			String description = (role.get("description")==null)?null:role.get("description").toString();
			// Optional fields default to null or 0 when absent; a present value that is not
			// numeric throws and ends initData.
			int head_id = (role.get("head_id") == null) ? 0 : Integer.parseInt(role.get("head_id").toString());
			int allow_apply_join = (role.get("allow_apply_join") == null) ? 0 : Integer.parseInt(role.get("allow_apply_join").toString());
			String roleName = role.get("name").toString();
			GroupElement el = new GroupElement(roleName,groupType,icon,Integer.parseInt(roleId),_count,false,type,head_id,allow_apply_join,description);

			// The role named "所有人" is built but never added, so it does not appear in the list.
			if(roleName.equals("所有人")){
				//“所有人”不列出

			}else{
				elements.add(el);
			}
		}
	}

	//接收群组更新广播
	private Receiver receiver = null;

	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.taskmsg.groupUpdate");

		this.registerReceiver(receiver, intentFilter);
	}

	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String args = intent.getStringExtra("args");

			if (action.equals("com.taskmsg.groupUpdate")) {
				onOrgStructChange();
			}
		}
	}

	/**
	 * Also public for direct calls. The adapter is notified even when initData throws partway, so
	 * the list then shows whatever was added before the failure.
	 */
	public void onOrgStructChange() {
		if (elements != null) {
			try {
				initData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			groupAdapter.notifyDataSetChanged();
		}
	}

	List<Map<String, Object>> moreMenuList;
	PopupWindow popMoreMenu;
	private boolean isHave = false;
	
	@Override
	public void createMoreMenu(List<Map<String, Object>> btnMenus) {
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		// The button starts hidden with only the more icon; it becomes visible only when at least
		// one entry exists, so with zero entries it stays hidden.
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_more,0);
		btnMore.setVisibility(View.INVISIBLE);

		if (btnMenus.size() != 0) {
			if (btnMenus.size() == 1) {
				// With a single entry, the button itself becomes that action: it shows the entry's
				// icon, or its text when there is no "img", and it replaces the popup listener set
				// above. popMoreMenu is then never created.
				HashMap<String, Object> data = (HashMap<String, Object>) btnMenus.get(0);
				Integer icon = (Integer) data.get("img");
				if (icon == null) {
					btnMore.setText(data.get("text").toString());
					btnMore.setCompoundDrawables(null,null,null,null);
				}else{
					btnMore.setText("");
					Drawable drawable = getResources().getDrawable(icon);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnMore.setCompoundDrawables(null, null, drawable, null);
				}

				View.OnClickListener listener = (View.OnClickListener) data.get("onClick");
				btnMore.setOnClickListener(listener);
				btnMore.setVisibility(View.VISIBLE);
			} else {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View view = inflater.inflate(R.layout.popupwindow_moremenu, null);
				ListView listMenu = (ListView) view.findViewById(R.id.list_moremenu);

				// Kept in a field so the item click can look up the handler by position.
				moreMenuList = btnMenus;
				SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,
						new String[] { "img", "text" }, new int[] { R.id.img_mormenu, R.id.txt_mormenu });
				listMenu.setAdapter(adp);
				listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						View.OnClickListener listener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
						listener.onClick(view);
						// The handler runs before the popup is dismissed, so an action that
						// finishes the activity still dismisses the popup afterwards.
						popMoreMenu.dismiss();
					}
				});

				popMoreMenu = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popMoreMenu.setFocusable(true);
				popMoreMenu.setOutsideTouchable(true);
				// Setting a background lets outside touches and back presses close the popup on
				// older Android versions.
				popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

				btnMore.setVisibility(View.VISIBLE);
			}
		}

	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			// This branch is reached only when a popup was built in createMoreMenu, because in the
			// other cases the button is either hidden or has had its listener replaced.
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}


	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
}
