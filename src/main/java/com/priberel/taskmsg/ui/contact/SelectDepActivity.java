/*
 * Lets the user pick departments from the organisation tree and hands the picked ids back to the
 * caller. onCreate reads the launch options. It then calls initData, which works out which
 * departments the current user may see and flattens them depth-first into elements. Next it
 * pre-checks any ids passed in and binds elements to SelectorDepAdapter. Clicks change the Element
 * check flags in that shared list. In single-select mode a click finishes at once; otherwise the
 * more button built by createMoreMenu triggers ok(), which reads the checked flags back out of
 * elements.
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
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectDepActivity extends BaseActivity {

	/**
	 * Department map from app.getOrg(), keyed by id string; each value is a map read here for
	 * parent_id, name, code and subDeps (an Object[] of child ids).
	 */
	private HashMap<String, Object> deps;
	/**
	 * User map keyed by user id string; only the current user's entry and its deps array are read.
	 */
	private HashMap<String, Object> users;
	/**
	 * Filled by addDep in depth-first order, each department right after its parent, and shared by
	 * the adapter, the click handlers and ok().
	 */
	private ArrayList<Element> elements;//用来显示的原始数据
	
	PopupWindow popMoreMenu;
	List<Map<String, Object>> moreMenuList;
	private Local_user currentUser;
    /**
     * Accumulator for getCurDepSub; reset only in initData, so successive calls within one
     * initData keep adding to it.
     */
    private ArrayList curSubList;
    private SelectorDepAdapter depAdapter;//树适配器
    
    private String ids;
    boolean forWeb;//选择完后返回的数据是格式是否是给web用的[{id:i,name:n,code:c,parentId:p}]
    boolean isMutiSelect;//是否允许多选
    private boolean isSelectAll;//选择时连带子级全部勾上
    /**
     * Ids visible when look_all is off; entries may be Integer or org values and may repeat, and
     * they are only compared by toString.
     */
    private ArrayList canLookDeps;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectdep);
		Intent intent = this.getIntent();
		String title = null;
		if(intent.hasExtra("title")) {
		    title = intent.getStringExtra("title");//标题文字，例如：接收人
		}
		ids = intent.getStringExtra("ids");
		isMutiSelect = intent.getBooleanExtra("isMutiSelect", true);
		isSelectAll = intent.getBooleanExtra("isSelectAll", false);
		forWeb = intent.getBooleanExtra("forWeb", false);
		
		if(TextUtils.isEmpty(title)) {
		    title = "选择部门";
		}
		TextView titleView = (TextView) findViewById(R.id.txt_title);//标题
		titleView.setText(title);
		
		LayoutInflater inflater = getLayoutInflater();
		elements = new ArrayList<Element>();
		currentUser = app.getCurrentUser(false);
		// Must run before the pre-check loop and adapter creation, since both read elements.
		initData();//初始化树形的初始元素数据
		
		if(!TextUtils.isEmpty(ids)) {
		    // Each entry must parse as an int or parseInt throws, e.g. "3,,4" fails on the empty
		    // entry; ids not in the visible tree are ignored.
		    String[] idsArray = ids.split(",");
		    for(String id : idsArray) {
		        for(Element el : elements) {
		            if(el.getId()==Integer.parseInt(id)) {
		                el.setIsChecked(true);
		                break;
		            }
		        }
		    }
		}
		
		ListView treeview = (ListView)findViewById(R.id.treeview);
        depAdapter = new SelectorDepAdapter(elements, inflater);//定制的列表组件，适配器
        treeview.setAdapter(depAdapter);//设置数据
		treeview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Element element = (Element)depAdapter.getItem(position);
                // Single-select clears every flag before checking the clicked row; multi-select
                // just toggles it.
                if(!isMutiSelect) {
                    for(Element e : elements) {
                        e.setIsChecked(false);
                    }
                    element.setIsChecked(true);
                }else element.setIsChecked(!element.isChecked());
                depAdapter.notifyDataSetChanged();
                // Cascades the clicked row's new state down to all its descendants.
                if(isSelectAll) {
                    selectDepAll(element.getId(), element.isChecked());
                }
                // In single-select the choice is returned immediately through ok(), which finishes
                // the activity.
                if(!isMutiSelect) {
                    for(Element e : elements) {
                        if(e.getId()!=element.getId() && e.isChecked()) {
                            e.setIsChecked(false);
                            break;
                        }
                    }
                    try {
                        ok();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
		});
		
		ArrayList<Map<String,Object>> moreMenuList = new ArrayList<Map<String,Object>>();//更多菜单的选项
		
		Button btnMore = (Button)findViewById(R.id.btn_more);
		if(isMutiSelect) {
		    // Long-press on the more button offers check-all (0) or uncheck-all (1) over every
		    // element.
		    btnMore.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	                new AlertDialog.Builder(SelectDepActivity.this)
	                .setItems(new String[] { "全选", "全不选"},
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialoginterface, int i) {
                                    dialoginterface.dismiss();
	                            switch (i) {
	                            case 0:
	                                for(Element e : elements) {
	                                    e.setIsChecked(true);
	                                }
	                                depAdapter.notifyDataSetChanged();
	                                break;
	                            case 1:
	                                for(Element e : elements) {
	                                    e.setIsChecked(false);
	                                }
	                                depAdapter.notifyDataSetChanged();
	                                break;
	                            }
	                        }
	                    }).show();
	                return true;
	            }
	        });
		    // This single entry has no "img", so createMoreMenu shows its text on the button and
		    // wires this listener straight to it.
		    Map<String, Object> mapOk = new HashMap<String, Object>();
		    mapOk.put("text", "确定");
			mapOk.put("onClick", new View.OnClickListener() {//添加点击事件
				public void onClick(View v) {
				    try {
                        ok();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
				}
				
			});
			moreMenuList.add(mapOk);
			createMoreMenu(moreMenuList);
		}
	}
	
    /**
     * Appends, depth-first, every visible department whose parent_id equals parentId, recursing
     * into each at level+1. The whole map is scanned at every level, so sibling order follows
     * HashMap iteration order. A department is visible when look_all is 1 or its id is in
     * canLookDeps. A hidden department stops the descent, so visible children under it are not
     * reached from this call. Missing keys or non-numeric ids throw out to initData.
     */
    private void addDep(HashMap<String, Object> deps, String parentId, int level) throws Exception {
        for(String depId : deps.keySet()) {
            boolean canLook = false;
            canLook = currentUser.getLook_all()==1 ? true : false;
            if(!canLook) {
                for(Object canLookDep : canLookDeps) {
                    if(canLookDep.toString().equals(depId)) {
                        canLook = true;
                        break;
                    }
                }
            }
            if(!canLook) {
                continue;
            }
            
            HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(depId);
            if(dep.get("parent_id").toString().equals(parentId)) {
                String name = dep.get("name").toString();
                Object[] subDeps = (Object[])dep.get("subDeps");
                boolean hasSubDeps = subDeps.length>0;
                Element depEl = new Element("dep",name,level,Integer.parseInt(depId),Integer.parseInt(parentId),
                        hasSubDeps,true,0,0);
                elements.add(depEl);
                addDep(deps, depId, level+1);
            }
        }
    }

    /**
     * Sets isChecked on every descendant of id by recursing on each direct child (parendId equal
     * to id). The node itself is skipped, so a node whose parent id is its own id does not recurse
     * on itself. The adapter is refreshed at each recursion level.
     */
    public void selectDepAll(int id, boolean isChecked) {
        for(Element e : elements) {
            if(e.getId()==id) {
                continue;
            }
            if(e.getParendId()==id) {
                e.setIsChecked(isChecked);
                selectDepAll(e.getId(), isChecked);
            }
        }
        depAdapter.notifyDataSetChanged();
    }
	
	/**
	 * Loads deps and users from the app, rebuilds canLookDeps from the current user's permission
	 * flags, then fills elements from the root (parent_id "0"). The flags add up: bureau,
	 * own-department and led-department visibility are each applied when their flag is 1.
	 */
	private void initData() {
	    deps = (HashMap<String, Object>) app.getOrg().get("deps");
        users = (HashMap<String, Object>) app.getOrg().get("users");
        elements.clear();
        curSubList = new ArrayList();
        
        
        canLookDeps = new ArrayList();
        // The current user's own department ids; stays empty when the user has no entry or no deps
        // key.
        HashMap<String, Object> self = (HashMap<String, Object>) users.get(app.getCurrentUser(false).getUser_id().toString());
        Object[] selftDepIds = new Object[]{};
        if(self!=null && self.containsKey("deps")) {
            selftDepIds = (Object[])self.get("deps");
        }
        ArrayList selftDeps = new ArrayList();//查看本人部门
        for(Object selfDepId : selftDepIds) {
            selftDeps.add(selfDepId);
        }
        boolean canLook = currentUser.getLook_all()==1 ? true : false;
            if(canLook) {
                Utility.DebugMsg("--------查看全部---------");
            }else{
				//查看你所在单位
				if(currentUser.getLook_self_bureau()==1) {
					try {
						//补充找本人上级单位部门、平级单位部门
						ArrayList bureauDeps = getBureauDeps(selftDepIds);//结果有可能有重复的
						canLookDeps.addAll(bureauDeps);
						//补充查看本单位下属部门
						ArrayList subdepIds = getCurDepSub(bureauDeps.toArray());
						canLookDeps.addAll(subdepIds);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
            	if(currentUser.getLook_self_dep()==1) {
            		//查看你所在部门
    				canLookDeps.addAll(selftDeps);
    				//补充查看本部门下属部门
    				ArrayList subdepIds = getCurDepSub(selftDepIds);
    				canLookDeps.addAll(subdepIds);
            	}
            	if(currentUser.getLook_under()==1) {
            		//查看你领导的部门
            		int[] underDepIds = app.getCurrentUser(false).getUnder();
            		ArrayList underDeps = new ArrayList();
            		for(int underDepId : underDepIds) {
            		    underDeps.add(underDepId);
            		}
            		canLookDeps.addAll(underDeps);
            	}
            }
            // Any exception during the tree build is printed and leaves elements as built so far.
            try {
                addDep(deps, "0", 0);//从根部门开始添加，层级为0
                
                //只能查看本部门且本人部门的上级不可见时，从其上级部门开始补充添加
                if(elements.size() < selftDepIds.length
                        && currentUser.getLook_all()==0
                        && currentUser.getLook_self_bureau()==0 && currentUser.getLook_self_dep()==1) {
                    // Fallback for own-department-only users: an own department with a hidden
                    // parent was never reached from the root, so the walk restarts once at each
                    // such distinct parent, at level 0. Parents that are themselves own
                    // departments are skipped. E.g. own deps 5 and 6 both under hidden 2:
                    // addDep(deps, "2", 0) runs once and adds 5, 6 and their visible subtrees.
                    ArrayList addedParentIds = new ArrayList();
                    for(Object selfDepId : selftDepIds) {
                        HashMap<String, Object> selfDep = (HashMap<String,Object>) deps.get(selfDepId.toString());
                        Object parentDepId = selfDep.get("parent_id");
                        if(!parentDepId.toString().equals("0")){
                            boolean isHaveParentChild = false;
                            for(Object sid : selftDepIds) {
                                if(sid.toString().equals(parentDepId.toString())) {
                                    isHaveParentChild = true;
                                    break;
                                }
                            }
                            if(!isHaveParentChild && !addedParentIds.contains(parentDepId.toString())) {//上级部门不在本人部门中
                                addedParentIds.add(parentDepId.toString());
                                String name = selfDep.get("name").toString();
                                Object[] subDeps = (Object[])selfDep.get("subDeps");
                                boolean hasSubDeps = subDeps.length>0;
                                addDep(deps, parentDepId+"", 0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
	}
	
	/**
	 * For each own department, walks parent_id up to "0", adding each ancestor and that ancestor's
	 * children other than the own department. E.g. own 7 under 3 under 1 (parent 0): adds 3, 7's
	 * siblings, 1, and all of 1's children including 3, so results can repeat. An id missing from
	 * deps throws to the caller.
	 */
	private ArrayList getBureauDeps(Object[] selftDepIds) throws Exception{
	    ArrayList result = new ArrayList();
	    for(Object selfDepId : selftDepIds) {
	        HashMap<String, Object> selfDep = (HashMap<String,Object>) deps.get(selfDepId.toString());
	        Object parentDepId = selfDep.get("parent_id");
	        
	        while(!parentDepId.toString().equals("0")) {//直到根还没有结束
	            HashMap<String, Object> parentDep = (HashMap<String,Object>) deps.get(parentDepId.toString());
	            //添加上级部门
                result.add(parentDepId);
                //添加平级部门
                Object[] tempDepIds = (Object[]) parentDep.get("subDeps");
                for(Object tempDepId : tempDepIds) {
                    if(tempDepId.toString().equals(selfDepId.toString())) {
                        continue;
                    }
                    result.add(tempDepId);
                }
                parentDepId = parentDep.get("parent_id");
	        }
	    }
	    return result;
	}
	
	/**
     * 获取子子孙孙级部门
     * @param selftDepIds
     * @return
     */
    private ArrayList getCurDepSub(Object[] selftDepIds) {
        try{
            for(Object selfDepId : selftDepIds) {
                HashMap<String, Object> selfDep = (HashMap<String, Object>) deps.get(selfDepId.toString());
                Object[] subDepids = (Object[])selfDep.get("subDeps");
                for(Object subDepid : subDepids) {
                    curSubList.add(subDepid);
                }
                if(subDepids.length>0) {
                    getCurDepSub(subDepids);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return curSubList;
    }
	
    @Override
	public void createMoreMenu(List<Map<String, Object>> dataList) {
    	Button btnMore = (Button)findViewById(R.id.btn_more);
    	btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
    	btnMore.setText("");
    	btnMore.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_more,0);
		btnMore.setVisibility(View.INVISIBLE);
    	if(dataList.size()==0) {
    		return;
    	}
    	if(dataList.size()==1){//只有一个按钮的菜单
    		HashMap<String,Object> menu = (HashMap) dataList.get(0);
    		Integer iconId = (Integer)menu.get("img");
    		
    		if(iconId==null){
    			btnMore.setText(menu.get("text").toString());
    			btnMore.setCompoundDrawables(null,null,null,null);
    		}else{
    			btnMore.setText("");
    			Drawable icon = getResources().getDrawable(iconId);
    			icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());	
    			btnMore.setCompoundDrawables(null,null,icon,null);
    		}
    		View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
    		btnMore.setOnClickListener(onClickListener);
    		btnMore.setVisibility(View.VISIBLE);
    	}else{//多个选项
    		// 获取PopupWindow实例
        	View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
          
	          ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
	          moreMenuList = dataList;
	          SimpleAdapter adp = new SimpleAdapter(SelectDepActivity.this, moreMenuList, 
	        		    R.layout.listview_moremenu,new String[] { "img", "text" }, // 与下面数组元素要一一对应
	        		    new int[] { R.id.img_mormenu,R.id.txt_mormenu });
	    		listView.setAdapter(adp);
	    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    			@Override
	    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    				View.OnClickListener onClickListener = (View.OnClickListener)moreMenuList.get(position).get("onClick");
		    			onClickListener.onClick(view);
		    			popMoreMenu.dismiss();
	    			}
	    		});
	    		popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    		// 需要设置一下此参数，点击外边可消失
	    		popMoreMenu.setFocusable(true);
	    		popMoreMenu.setOutsideTouchable(true);
	    		popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
	    		btnMore.setVisibility(View.VISIBLE);
    	}
    }
    
    //回退
    private void goBack() {
		finish();
	}
    //系统按钮动作(返回)
  	@Override
  	public void onBackKey(){
  		goBack();
  	}
    
    //工具条按钮点击
  	public void onToolButtonClick(View v) {
  		if(v.getId()==R.id.btn_back){//回退按钮
  			goBack();
  		}else if(v.getId()==R.id.btn_more){
    		this.popMoreMenu.showAsDropDown(v, 0, 0);
    	}
  	}
  	
  	/**
  	 * Collects checked elements in list order and returns them via RESULT_OK (-1) in the "args"
  	 * extra, then finishes. In plain mode, ids 4 and 9 give "4,9". In forWeb mode each becomes
  	 * {id:4,name:'…',code:'…',parentId:1}, joined and wrapped in brackets; code is empty when the
  	 * id is not in deps. Nothing checked gives "" or "[]".
  	 */
  	public void ok() throws Exception {
  	    String result = "";
  	    for(Element el : elements) {
  	        if(el.isChecked()) {
  	            if(forWeb) {
  	                String code = "";
  	                if(deps.containsKey(""+el.getId())) {
  	                    code = (((HashMap<String,Object>)deps.get(""+el.getId())).get("code")).toString();
  	                }
  	                result += ",{id:"+el.getId()+",name:'"+escapeQuoted(el.getContentText())+"',code:'"+escapeQuoted(code)+"',parentId:"+el.getParendId()+"}";
  	            }else{
  	                result += ","+el.getId();
  	            }
  	        }
  	    }
  	    // Every entry starts with a comma, so the first character is dropped.
  	    if(!result.equals("")) {
  	        result = result.substring(1);
  	    }
  	    if(forWeb) {
  	        result = "["+result+"]";
  	    }
  	    Intent data = new Intent();
        data.putExtra("args", result);
        this.setResult(-1, data);
        finish();
  	}

  	//转义单引号字符串中的反斜杠和单引号
  	private static String escapeQuoted(String text) {
  	    if(text==null) {
  	        return null;
  	    }
  	    // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
  	    // not doubled again: it's becomes it\'s. A null name comes back null and concatenates as
  	    // the text "null".
  	    return text.replace("\\", "\\\\").replace("'", "\\'");
  	}
}
