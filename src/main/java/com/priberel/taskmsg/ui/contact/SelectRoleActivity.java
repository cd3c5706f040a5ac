/*
 * Shows the organisation's roles as a checkable list and returns the chosen ones to the caller as
 * the "args" extra of a RESULT_OK result. onCreate reads the title, the preselected ids, the
 * single-or-multi mode and the web mode from the launching intent. It then builds elements through
 * initData, marks the preselected entries, and wires up the list and the top-right button. A list
 * tap in single-select mode and the button's 确定 entry both end in ok(). ok() turns the checked
 * elements into a comma-separated id string or a JS-style array literal and finishes the activity.
 * The roles map loaded by initData is kept so ok() can look up each role's code.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.BlankActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 角色选择页面
 */

public class SelectRoleActivity extends BaseActivity{
	/**
	 * When true, ok() returns an array literal with id, name and code per role instead of a plain
	 * id list; read from the "forWeb" extra, default false.
	 */
	boolean forWeb;
	//角色列表
	private ArrayList<GroupElement> elements;
	//角色适配器
	private SelectorRoleAdapter roleAdapter;
	//导航栏弹出菜单 相关定义
	PopupWindow popMoreMenu;
	List<Map<String, Object>> moreMenuList;
	//选中角色id列表
	private String ids;
	/**
	 * Defaults to true when the "isMutiSelect" extra is absent; false makes a single tap select
	 * one role and return at once.
	 */
	boolean isMutiSelect;
	//角色列表数据
	private HashMap<String, Object> roles;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectdep);
		Intent intent = this.getIntent();
		String title =null;
		if(intent.hasExtra("title")){
			title = intent.getStringExtra("title");
		}
		ids = intent.getStringExtra("ids");
		isMutiSelect = intent.getBooleanExtra("isMutiSelect",true);
		forWeb = intent.getBooleanExtra("forWeb",false);
		if (TextUtils.isEmpty(title)) {
			title = "选择角色";
		}
		TextView titleView=(TextView)findViewById(R.id.txt_title);
		titleView.setText(title);
		LayoutInflater inflater = getLayoutInflater();
		elements=new ArrayList<GroupElement>();
		// A failure while loading is only printed, so the list shows whatever elements were added
		// before the exception, possibly none.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each id token is compared with the element id as text, so "3,7" checks roles 3 and 7,
		// while a token with a space such as " 7" matches nothing; repeated tokens are harmless.
		if(!TextUtils.isEmpty(ids)){
			String[] ids2 = ids.split(",");
			for(String s:ids2){
				for(GroupElement e:elements){
					if((""+e.getId()).equals(s)){
						e.setChecked(true);
						break;
					}
				}
			}
		}
		
		ListView listView=(ListView)this.findViewById(R.id.treeview);
		roleAdapter=new SelectorRoleAdapter(elements,inflater);
		listView.setAdapter(roleAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				GroupElement e=(GroupElement)roleAdapter.getItem(pos);
				// Single-select clears every row before checking the tapped one, so exactly one
				// role is checked when ok() runs right after.
				if(!isMutiSelect){
					for(GroupElement el:elements){
						el.setChecked(false);
					}
					e.setChecked(true);
				}else e.setChecked(!e.isChecked());
				roleAdapter.notifyDataSetChanged();
				if(!isMutiSelect){
					try {
						ok();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		
		// 创建导航栏更多按钮弹出菜单
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		// The long press offering select-all and select-none is registered only in multi-select
		// mode.
		Button btnMore = (Button) this.findViewById(R.id.btn_more);
		if(isMutiSelect){
			btnMore.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					new AlertDialog.Builder(SelectRoleActivity.this).setItems(
							new String[]{"全选", "全不选"}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									switch (which) {
										case 0:
											for (GroupElement element : elements) {
												element.setChecked(true);
											}
											roleAdapter.notifyDataSetChanged();
											break;
										case 1:
											for (GroupElement element : elements) {
												element.setChecked(false);
											}
											roleAdapter.notifyDataSetChanged();
											break;
									}
								}
							}
					).show();
					return true;
				}
			});
		}
		 // With this single menu entry, createMoreMenu turns the button itself into a 确定 text
		 // button whose click runs ok().
		 Map<String, Object> mapOk = new HashMap<String, Object>();
	     mapOk.put("text", "确定");
	     mapOk.put("onClick", new View.OnClickListener(){
	         public void onClick(View v) {
	        	 try {
					ok();
				} catch (Exception e) {
					e.printStackTrace();
				}
	         }});
	     moreMenuList.add(mapOk);
		createMoreMenu(moreMenuList);
	}
	/**
	 * 获取角色列表数据
	 * @throws Exception
	 */
	private void initData()throws Exception{
		// Rebuilds elements from scratch; the list order follows the roles map's key iteration,
		// which HashMap does not fix.
		elements.clear();
		roles = (HashMap<String, Object>)app.getOrg().get("roles");
		String type = "系统群组";
		long typeId = 3;
		for(String roleId:roles.keySet()){
			HashMap<String, Object> role = (HashMap<String, Object>)roles.get(roleId);
			// The "users" entry must be an Object[]; its length is the count passed to
			// GroupElement.
			Object[] userIds = (Object[])(role.get("users"));
			int len = userIds.length;
			String typeName = role.get("type")==null?null:role.get("type").toString();
			String description = role.get("description")==null?null:role.get("description").toString();
			// Missing head_id and allow_apply_join default to 0; present values must parse as
			// integers, or the loop stops with an exception.
			int head_id = role.get("head_id")==null?0:Integer.parseInt(role.get("head_id").toString());
			int i = role.get("allow_apply_join")==null?0:Integer.parseInt(role.get("allow_apply_join").toString());
			// Every role gets the same type label and typeId 3; the map key is parsed as the
			// element id, so a non-numeric key throws.
			GroupElement el = new GroupElement(role.get("name").toString(), type,typeId, Integer.parseInt(roleId), len, false,typeName,head_id,i,description);
			elements.add(el);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.priberel.taskmsg.ui.BaseActivity#createMoreMenu(java.util.List)
	 */
	@Override
	public void createMoreMenu(List<Map<String, Object>> dataList) {
		 // Lays out the top-right button from dataList. No entries leave it invisible, one entry
		 // makes the button perform that entry directly, and two or more attach a drop-down popup
		 // listing the entries.
		 Button btnMore = (Button) this.findViewById(R.id.btn_more);
		 btnMore.setOnClickListener(new Button.OnClickListener(){
	            public void onClick(View v) {
	            	SelectRoleActivity.this.onToolButtonClick(btnMore);
	            }});
	            btnMore.setText("");
	            btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.icon_more, 0);
	            btnMore.setVisibility(View.INVISIBLE);
	            if (dataList.size() == 0) return;
	            if (dataList.size() == 1) {
	                // Each entry must be a HashMap holding "text", an optional Integer "img", and
	                // a View.OnClickListener under "onClick".
	                HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
	                Integer iconId = (Integer)menu.get("img");
	                if (iconId==null) {
	                	btnMore.setText(menu.get("text").toString());
	                	btnMore.setCompoundDrawables(null, null,null, null);
	                }else{
	                	btnMore.setText("");
	                	// Bounds are set to the icon's minimum size because setCompoundDrawables,
	                	// unlike the WithIntrinsicBounds variant, relies on bounds already set on
	                	// the drawable.
	                	Drawable icon = getResources().getDrawable(iconId);
	                	icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
	                	btnMore.setCompoundDrawables(null, null,icon,null);
	                }
	                View.OnClickListener onClickListener = (View.OnClickListener)menu.get("onClick");
	                // Replaces the listener set above, so with one entry the button runs that
	                // entry instead of reaching onToolButtonClick.
	                btnMore.setOnClickListener(onClickListener);
	                btnMore.setVisibility(View.VISIBLE);
	            }
	            else{
	            	View contentView = LayoutInflater.from(getApplicationContext())
	            			.inflate(R.layout.popupwindow_moremenu, null);
	            	ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
	            	moreMenuList = dataList;
	            	// The "img" and "text" keys of each entry fill the row's image and text views.
	            	SimpleAdapter adp = new SimpleAdapter(this,moreMenuList,R.layout.listview_moremenu, 
	            			new String[]{"img", "text"},new int[]{R.id.img_mormenu,R.id.txt_mormenu});
	            	listView.setAdapter(adp);
	            	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            		@Override
	        			public void onItemClick(AdapterView<?> parent, View view, int pos,
	        					long id) {
	            			// Runs the chosen entry's listener with the row view, then closes the
	            			// popup.
	            			View.OnClickListener onClickListener = (View.OnClickListener)moreMenuList.get(pos).get("onClick");
	            			onClickListener.onClick(view);
	            			popMoreMenu.dismiss();
	        			}
					});
	            	popMoreMenu = new PopupWindow(contentView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	            	popMoreMenu.setFocusable(true);
	            	popMoreMenu.setOutsideTouchable(true);
	            	// A background is set so that, together with setOutsideTouchable, a touch
	            	// outside the popup dismisses it.
	            	popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
	            	btnMore.setVisibility(View.VISIBLE);
	            }
	            
	}
	
	private void goBack(){
		finish();
		
	}
	
	public void onToolButtonClick(View v) {
		 if(v.getId() == R.id.btn_back){
			 this.goBack();
		 }else if(v.getId() == R.id.btn_more){
			 // popMoreMenu is created only when createMoreMenu received two or more entries, so
			 // this branch depends on that.
			 this.popMoreMenu.showAsDropDown(v,0,0);
		 }

	}
	//确认选择，输出id列表或者id和name列表（在web端时使用）
	public void ok()throws Exception{
		// Example: checked roles 3 and 7 give ",3,7", trimmed to "3,7"; with forWeb they give
		// "[{id:3,name:'…',code:'…'},{id:7,name:'…',code:'…'}]".
		String result = "";
		
    	for (GroupElement el : elements)
    	{
                if (el.isChecked()){
                  if(this.forWeb){
                	  String code = "";
                	  	// A role missing from the map contributes an empty code.
                	  	if(roles.containsKey(""+el.getId())){
                		 HashMap<String, Object> role = (HashMap<String, Object>)roles.get(""+el.getId());
                		 code = role.get("code").toString();
                	  	}
                	  	result += (",{id:" + el.getId() + ",name:'" + BlankActivity.escapeJs(el.getName()) + "',code:'"+BlankActivity.escapeJs(code)+"'}");
	
                  }else result += ("," + el.getId());
                }
    	}
    	// Drops the leading comma; with nothing checked the result stays "", or becomes "[]" in
    	// web mode.
    	if (!result.equals("")){
    		result = result.substring(1);
    	}
    	if(this.forWeb){
    		result = "["+result+"]";
    	}
    	Intent data = new Intent();
    	data.putExtra("args",result);
    	this.setResult(RESULT_OK,data);
		finish();
	}

	/**
	 * Back closes the page without calling setResult, so the caller receives no args extra.
	 */
	@Override
	public void onBackKey() {
		this.goBack();		
	}

}
