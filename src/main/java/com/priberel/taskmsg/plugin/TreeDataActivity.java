/*
 * Shows a pick list of departments, or of departments with their users, built from the arrays
 * passed in the launching Intent, and returns the chosen entries as a JSON-like array string.
 * onCreate reads the extras, dealData turns the arrays into maps keyed by id, and initData builds
 * Element rows into shared lists that both the tree adapter and the search filter rebuild from.
 * With departments only, the whole tree is flattened at once. With users, only top-level
 * departments appear and taps expand them on demand. Taps go through processElement, which keeps
 * selectedElements keyed by id, and ok() writes the checked entries into the "args" result extra
 * and finishes.
 */
package com.priberel.taskmsg.plugin;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeDataActivity extends BaseActivity {

	/**
	 * Filled from the "data" extra; dealData expects its "dep" value to be an Object[] and treats
	 * a missing "user" value as department-only mode.
	 */
	private HashMap<String, Object> resMap = null;
	/**部门所有数据*/
	private HashMap<String, Object> deps;
	/**人员所有数据*/
	private HashMap<String, Object> users;
	/**树形结构展示List
	 * 如果只传递部门信息(没有用户信息),表示只展示部门信息
	 * 如果传递有用户信息,表示展示部门信息+单位用户信息*/
	private List<Element> elements;
	/**数据集合*/
	private List<Element> elementsData;
	/**确认选择时暂存的已勾选项*/
	private List<Element> searcDatas;
	/**顶层部门节点*/
	private List<Element> originalTreeDatas;
	/**全部节点数据*/
	private List<Element> originalElementDatas;
    /** 标题 */
    private String title;
    /** 是否选择部门下全部数据 默认不会 */
	private boolean isSelectAll = false;
	/** 是否多选 默认不是*/
	private boolean isMutiSelect = false;
	
	private ListView listTree;
	private ListView listSearch;
	private Handler handler;
	/**
	 * Comma-separated ids to preselect; each one is parsed as an integer.
	 */
	private String ids;
	private LinearLayout lineList;
	private LinearLayout lineSearch;
	private TextView select_status;
	private TextView tv_title;
	private TextView tv_num;
	private TreeDataAdapter treeAdapter;
	private TreeDataAdapter searchAdapter;
	/**
	 * Current selection; it is also the backing list of searchAdapter, so changes here show in the
	 * selected-items view after a notify.
	 */
	private ArrayList<Element> selectedElements;
	/**
	 * parentId value of top-level departments; it is compared as a string and also parsed to int
	 * as the Element parent id.
	 */
	private static final String NO_PARENT="-1";
	PopupWindow popMoreMenu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_treedata);
		lineList=(LinearLayout) findViewById(R.id.line_list);
		lineSearch=(LinearLayout) findViewById(R.id.line_search);
		listTree = (ListView) findViewById(R.id.listTree);
		listSearch = (ListView) findViewById(R.id.listSearch);
		tv_title=(TextView) findViewById(R.id.txt_title);
		select_status = (TextView) findViewById(R.id.select_status);
		tv_num=(TextView) findViewById(R.id.tv_num);

		// These lists must exist before dealData runs, because initData clears and refills them
		// and the adapters hold them by reference.
		originalTreeDatas = new ArrayList<Element>();
		originalElementDatas = new ArrayList<Element>();
		elements = new ArrayList<Element>();
		elementsData = new ArrayList<Element>();
		searcDatas = new ArrayList<Element>();
		selectedElements = new ArrayList<Element>();
		handler = new Handler();
		
		Intent intent = this.getIntent();
		if(intent.hasExtra("title")){
			title = intent.getStringExtra("title");
		}
		if(intent.hasExtra("data")){
			resMap = (HashMap<String, Object>) intent.getSerializableExtra("data");
		}
		ids=intent.getStringExtra("ids");
		isMutiSelect = intent.getBooleanExtra("isMutiSelect", false);
		isSelectAll = intent.getBooleanExtra("isSelectAll", false);
		
		tv_title.setText(title);
		// The adapter keeps this same elements list, so the code edits it in place and calls
		// notifyDataSetChanged rather than replacing it.
		treeAdapter=new TreeDataAdapter(this, elements);
		listTree.setAdapter(treeAdapter);
		
		searchAdapter=new TreeDataAdapter(this, selectedElements);
		listSearch.setAdapter(searchAdapter);
		
		initSearchEdit();
		onClickListener();
		try {
			// A parse failure here is only logged, which leaves every list empty.
			dealData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A single menu entry makes createMoreMenu turn btn_more into a plain text button that
		// calls ok() directly.
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String,Object>>();
		Map<String, Object> mapOk = new HashMap<String, Object>();
		mapOk.put("text", "确定");
		mapOk.put("onClick", new View.OnClickListener() {
			public void onClick(View v) {
				ok();
			}
		});
		moreMenuList.add(mapOk);
		createMoreMenu(moreMenuList);
		if (!TextUtils.isEmpty(ids)) {
			try {
				String[] idArgs = ids.split(",");
				// The count comes from the number of split ids, not from how many matched; "3,7"
				// shows 2 even if one id is not found.
				tv_num.setText("选中数量:" + idArgs.length);
				for (String id : idArgs) {
					// In department mode the id is looked up among the flattened rows. In user
					// mode no users are rows yet, so a checked user Element is built from the
					// users map and only added to the selection.
					if (treeAdapter.getIsOnlyDep()) { // 展示部门
						
						for (Element el : elements) {
							if (el.getId()==Integer.parseInt(id)) {
								el.setIsChecked(true);
								processElement(el);
								break;
							}
						}
					}else{	// 展示人员
						for (Object user : users.keySet()) {
						HashMap<String, Object> mapUser = (HashMap<String, Object>) users.get(user.toString());
						if (mapUser!=null) {
							if (user.equals(""+id)) {
								String userName = mapUser.get("name").toString();
								Element userElement = new Element("user", userName, 0, Integer.parseInt(user.toString()), Integer.parseInt(mapUser.get("parentId").toString()), false, false,0,0);
								userElement.setCode(mapUser.get("code").toString());
								userElement.setIsChecked(true);
								processElement(userElement);
								break;
							}
						}
						}
					}
				}
				treeAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Each entry is round-tripped through Gson (toJson, then fromJson with app.mapTypeToken) to
	 * get a map, which is stored under its "id" as a string. LinkedHashMap keeps the input order,
	 * and that order becomes the row order. users stays null when there is no "user" array.
	 */
	private void dealData() throws Exception {
		deps = new LinkedHashMap<String, Object>();
		Gson gson=Utility.CreateGson();
		Object[] dep=(Object[])resMap.get("dep");
		for(Object j:dep){
			HashMap<String, Object> o=gson.fromJson(gson.toJson(j),app.mapTypeToken);
			deps.put(o.get("id").toString(), o);
		}
		if (resMap.get("user") != null) {
			users = new LinkedHashMap<String, Object>();
			Object[] user=(Object[]) resMap.get("user");
			for(Object usr:user){
				HashMap<String, Object> userMap = gson.fromJson(gson.toJson(usr), app.mapTypeToken);
				users.put(userMap.get("id").toString(), userMap);		
			}
		}
		initData(deps, users);
	}

	/**
	 * Clears all four lists first, so a repeated call rebuilds the rows instead of appending to
	 * them.
	 */
	private void initData(HashMap<String, Object> deps, final HashMap<String, Object> users) {
		originalTreeDatas.clear();
		originalElementDatas.clear();
		elements.clear();
		elementsData.clear();

		if (users == null) {
			treeAdapter.setIsOnlyDep(true);
			// 只有deps,添加部门信息
			try {
				addDep(deps, NO_PARENT, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				setTreeData(deps,NO_PARENT, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The refresh is posted to the handler, so it runs after the current onCreate work
		// finishes.
		if (elements.size() > 0) {
			handler.post(new Runnable() {

				public void run() {
					if (users == null) {
						treeAdapter.setIsOnlyDep(true);
					} else {
						treeAdapter.setIsOnlyDep(false);
					}
					treeAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * 得到集团下子级部门 (不包含具体人员)
	 * @param deps
	 * @param parentId
	 * @param typeFlag
	 * @throws Exception
	 */
	private void setTreeData(HashMap<String, Object> deps, String parentId, int typeFlag)throws Exception {
		// Adds only the direct children of parentId at level typeFlag, without recursion; called
		// with NO_PARENT, it yields just the top-level departments. Each row is marked as having
		// children and collapsed, and deeper rows are inserted when tapped.
		for (Object key : deps.keySet()) {
			HashMap<String, Object> map = (HashMap<String, Object>) deps.get(key);
			if (map.get("parentId").toString().equals(parentId)) {

				String depName = map.get("name").toString();
				Element depNode = new Element("dep", depName, typeFlag, Integer.parseInt(key.toString()), Integer.parseInt(parentId), true, false, 0,0);
				elements.add(depNode);
				originalTreeDatas.add(depNode);
				elementsData.add(depNode);
				originalElementDatas.add(depNode);
			}
		}
	}

	private void initSearchEdit() {
		final EditText editSearch= (EditText) findViewById(R.id.et_search);
		final ImageView delete=(ImageView) findViewById(R.id.delete);
		editSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				try {
					// Text that is empty or whitespace restores the full list through
					// searchUserOrDep(null); the delete icon clears the text, which brings control
					// back here.
					if(editSearch.getText().toString().trim().equals("")){
						delete.setVisibility(View.GONE);
						searchUserOrDep(null);
					}else{
						delete.setVisibility(View.VISIBLE);
						searchUserOrDep(editSearch.getText().toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
		});
		delete.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				editSearch.setText("");
				}});
	}

	/**
	 * Department mode filters originalElementDatas with a case-sensitive substring match on
	 * contentText. User mode builds new user Elements from the users map and pre-checks those
	 * whose id is in selectedElements. Selection is always matched by id, not by object.
	 */
	private void searchUserOrDep(String searchStr) throws Exception {
		elements.clear();
		elementsData.clear();
		if (!TextUtils.isEmpty(searchStr)) {
			treeAdapter.setSearch(true);
			if (treeAdapter.getIsOnlyDep()) {
				for (Element el : originalElementDatas) {
					if (el.getContentText().indexOf(searchStr) > -1) {
						elements.add(el);
					}
				}
			} else {
				for (Object user : users.keySet()) {
					HashMap<String, Object> useMap = (HashMap<String, Object>) users.get(user.toString());
					if (useMap != null) {
						if (useMap.get("name").toString().contains(searchStr)) {
							String userName = useMap.get("name").toString();
							Element el = new Element("user", userName, 0, Integer.parseInt(user.toString()), Integer.parseInt(useMap.get("parentId").toString()), false, false,0,0);
							el.setCode(useMap.get("code").toString());
							for (Element element : selectedElements) {
								if (el.getId()==element.getId()) {
									el.setIsChecked(true);
									break;
								}
							}
							elements.add(el);
						}
					}
				}
			}

		} else {
			if (treeAdapter.getIsOnlyDep()) {
				elements.addAll(originalElementDatas);
			} else {
				// Top-level departments are reset to collapsed because their child rows are not
				// part of originalTreeDatas.
				for (Element el : originalTreeDatas) {
					el.setExpanded(false);
				}
				elements.addAll(originalTreeDatas);
				elementsData.addAll(originalElementDatas);
			}
			treeAdapter.setSearch(false);
		}
		treeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Switches to the selected-items view only when at least one entry is selected.
	 */
	public void onSelectClick(View v){
		if(selectedElements.size()>0){
			handler.post(new Runnable() {
				public void run() {
					searchAdapter.setIsOnlyDep(true);
					searchAdapter.setSearch(true);
					lineSearch.setVisibility(View.VISIBLE);
					lineList.setVisibility(View.GONE);
					searchAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	

	public void onSelectStatusClick(View v){
		// The label text doubles as the toggle state; only the checked flags change here, and
		// unchecked entries are dropped later in onSelectOkClick.
		if(select_status.getText().toString().equals("全部取消")){
			select_status.setText("全部选中");
			for (Element element : selectedElements) {
				element.setIsChecked(false);
			}
		}else{
			select_status.setText("全部取消");
			for (Element element : selectedElements) {
				element.setIsChecked(true);
			}
		}
		searchAdapter.notifyDataSetChanged();
	}
	
	public void onSelectOkClick(View v){
		handler.post((new Runnable() {
            public void run() {
               // In user mode the rows in elements may be different objects from those in
               // selectedElements, so the checked state is copied across by id.
               if(!treeAdapter.getIsOnlyDep()){
            	   for (Element el : selectedElements) {
                   	for (Element element : elements) {
       					if (el.getId()==element.getId()) {
       						element.setIsChecked(el.isChecked());
       						break;
       					}
       				}
				}
               }
               searcDatas.clear();
            	for (Element element : selectedElements) {
    				if (element.isChecked()) {
						searcDatas.add(element);	
    				}
    			}
            	// Keeps only the entries that are still checked; with 3 selected and 1 unchecked,
            	// searcDatas holds 2, selectedElements is replaced by those 2 and the count shows
            	// 2.
            	if (searcDatas.size()!=selectedElements.size()) {
            		selectedElements.clear();
    				selectedElements.addAll(searcDatas);
				}
            	tv_num.setText("选中数量:"+searcDatas.size());
            	searchAdapter.setIsOnlyDep(false);
            	searchAdapter.setSearch(false);
            	lineSearch.setVisibility(View.GONE);
				lineList.setVisibility(View.VISIBLE);
				treeAdapter.notifyDataSetChanged();
            }
		}));
	}
	/**
	 * 点击listviewitem监听
	 */
	private void onClickListener(){
		listTree.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				// 选中项
				Element el = elements.get(position);
				try {
					// A user row updates its checkbox directly instead of redrawing the whole
					// list.
					if (el.getType().equals("user")) {
						el.setIsChecked(!el.isChecked());
						CheckBox cb = (CheckBox) view.findViewById(R.id.nodeCheckbox);
						cb.setChecked(el.isChecked());
						// Single-select replaces the selection with this one entry and returns at
						// once through ok().
						if (!isMutiSelect) {
							selectedElements.clear();
							processElement(el);
							ok();
						} else {
							processElement(el);
						}
					} else {
						// Departments can be selected only in department-only mode; in user mode a
						// tap on a department expands or collapses it.
						if (treeAdapter.getIsOnlyDep()) {
							el.setIsChecked(!el.isChecked());
							treeAdapter.notifyDataSetChanged();
							if (!isMutiSelect) {
								selectedElements.clear();
								processElement(el);
								ok();
							} else {
								processElement(el);
								// With isSelectAll, checking a department also checks every
								// descendant and adds each one to the selection.
								if (isSelectAll) {
									selectDepAll(el.getId(), el.isChecked(), null);
								}
							}
						}else{//展开或收起部门
							if (el.isHasChildren()) {
								if (el.isExpanded()) {
									el.setExpanded(false);
									
									ArrayList<Element> nodes1 = new ArrayList<Element>();
									int i = position + 1;
									// 当item的level比当前值大 就是位于该节点下 i<list.size() 
									while ((i < elements.size() )&& el.getLevel() < elements.get(i).getLevel()) {
										nodes1.add(elements.get(i));
										i++;
									}
									elements.removeAll(nodes1);
									treeAdapter.notifyDataSetChanged();
								}else{//闭合状态下 点击部门
									// Inserts the department's users and then its sub-departments
									// directly below it, one level deeper. Each expansion creates
									// new Element objects and appends them to elementsData and
									// originalElementDatas.
									el.setExpanded(true);
							        int i = position+1;
									//获取部门下的人员
									for(Object user:users.keySet()){
										HashMap<String, Object> userMap=(HashMap<String, Object>) users.get(user.toString());
										if(userMap!=null){
											if(userMap.get("parentId").toString().equals(""+el.getId())){
												String userName=userMap.get("name").toString();
												Element userElement=new Element("user", userName, (el.getLevel()+1), Integer.parseInt(user.toString()), el.getId(), false, false,0,0);
												userElement.setCode(userMap.get("code").toString());
												elementsData.add(userElement);
												originalElementDatas.add(userElement);
												
												for (Element element : selectedElements) {
													if (userElement.getId()==element.getId()) {
														userElement.setIsChecked(true);
														break;
													}
												}
												// i advances after each insert, so the children keep
												// the map order below the parent.
												elements.add(i, userElement);
												i++;
											}
										}
									}
									//获取部门下子部门
									for(Object key:deps.keySet()){
										HashMap<String, Object> depMap=(HashMap<String, Object>) deps.get(key);
										if(depMap!=null){
											if(depMap.get("parentId").toString().equals(""+el.getId())){
												String depName=depMap.get("name").toString();
												Element elDep=new Element("dep", depName, (el.getLevel()+1), Integer.parseInt(key.toString()), el.getId(), true, false,0,0);
												elementsData.add(elDep);
												originalElementDatas.add(elDep);
												elements.add(i, elDep);
												i++;
										}
									}
									}
									treeAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		/*
		 * 点击选择的listviewitem监听
		 */
		listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Toggles the entry without removing it. In multi-select, a department with
				// isSelectAll cascades using type "SELECT", which flips the descendants' flags
				// without adding them to the selection.
				Element el = selectedElements.get(position);
				el.setIsChecked(!el.isChecked());
				if (!isMutiSelect) {
					ok();
				} else if (el.getType().equals("dep") && isSelectAll) {
					selectDepAll(el.getId(), el.isChecked(), "SELECT");
				}
				searchAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * 选中所有子节点
	 * @param id
	 * @param isChecked
	 * @param type
	 */
	public void selectDepAll(int id, boolean isChecked,String type) {
		// Recursive walk by parent id over originalElementDatas; the id check prevents a
		// department listed as its own parent from recursing forever. In user mode it reaches only
		// the nodes loaded so far.
		for (Element e : originalElementDatas) {
			if ((e.getId()!=id) && e.getParendId() == id) {
				// selectedElements中本来就有的元素 processElement不会重复加入
				e.setIsChecked(isChecked);
				if (type == null) {
					processElement(e);	
				}
				selectDepAll(e.getId(), isChecked, type);
			}
		}
		treeAdapter.notifyDataSetChanged();
	}
	/**
	 * 根据选中状态更新已选列表
	 * 
	 * @param el
	 */
	public void processElement(Element el) {
		// Linear search by id. A checked entry is added if it is absent, an unchecked one is
		// removed if it is present, and any other case changes nothing, so repeated calls do not
		// create duplicates.
		int index = -1;
		boolean has = false;
		for (int i = 0; i < selectedElements.size(); i++) {
			Element element = selectedElements.get(i);
			if (element.getId()==el.getId()) {
				has = true;
				index = i;
				break;
			}
		}
		if (el.isChecked() && !has) {
			selectedElements.add(el);
		} else if (!el.isChecked() && has) {
			selectedElements.remove(index);
		}
		// The counter label is updated through the handler, after the current click or loop
		// finishes.
		handler.post(new Runnable() {
			public void run() {
				tv_num.setText("选中数量:" + selectedElements.size());
			}
		});
	}
	/**
	 * 获取子部门信息
	 * @param deps
	 * @param parentId
	 * @param typeFlag
	 * @throws Exception
	 */
	private void addDep(HashMap<String, Object> deps, String parentId, int typeFlag)throws Exception {
		// Depth-first, so each department is followed right away by its descendants, which gives
		// the flattened rows tree order. Example: A (parent -1) and B (parent A) become A at level
		// 0, then B at level 1. Rows start expanded.
		for (Object key : deps.keySet()) {
			HashMap<String, Object> map = (HashMap<String, Object>) deps.get(key);
			if (map.get("parentId").toString().equals(parentId)) {

				String depName = map.get("name").toString();
				Element depNode = new Element("dep", depName, typeFlag, Integer.parseInt(key.toString()), Integer.parseInt(parentId), true, true, 0, 0);
				elements.add(depNode);
				originalElementDatas.add(depNode);
				addDep(deps, key.toString(), typeFlag + 1);
			}
		}
		
	}
	/**
	 * 获取子部门及部门中人员信息
	 * @param deps
	 * @param parentId
	 * @param typeFlag
	 * @throws Exception
	 */
	private void addDep(HashMap<String, Object> deps,HashMap<String, Object> users,String parentId, int typeFlag)throws Exception {
		// Records every department and its users, found through the department's "users" id array,
		// in the data lists, but only top-level departments become visible rows. User ids missing
		// from the map are skipped.
		for (Object key : deps.keySet()) {
			HashMap<String, Object> map = (HashMap<String, Object>) deps.get(key);
			// 查询指定父节点下的子节点
			if (map.get("parentId").toString().equals(parentId)) {

				String depName = map.get("name").toString();
				Object[] userIds=(Object[]) map.get("users");
				Element depNode = new Element("dep", depName, typeFlag, Integer.parseInt(key.toString()), Integer.parseInt(parentId), true, false, 0, 0);
				depNode.setCode(map.get("code").toString());
				// 如果parentId=-1,则将当前节点加入节点list,并显示
				// 否则只记录当前节点,但不显示
				elementsData.add(depNode);
				originalElementDatas.add(depNode);
				if (parentId.equals("-1")) {
					elements.add(depNode);
					originalTreeDatas.add(depNode);
				}
				//获取部门下的人员
				for(Object userId:userIds){
					HashMap<String, Object> usMap=(HashMap<String, Object>) users.get(userId.toString());
					if(usMap!=null) {
						String userName=usMap.get("name").toString();
						Element el = new Element("user", userName, typeFlag + 1, Integer.parseInt(userId.toString()), Integer.parseInt(key.toString()), false, false,0,0);
						el.setCode(usMap.get("code").toString());
						elementsData.add(el);
						originalElementDatas.add(el);
					}
				}
				//向下继续递归获取部门信息
				addDep(deps, users,key.toString(), typeFlag + 1);
			}
		}
		
	}
	public void ok() {

		// Builds a string such as [{id:5,name:'A',code:'c',parentId:2}] from the checked entries
		// only, with name and code passed through BlankActivity.escapeJs. The leading comma is
		// stripped, and no checked entry yields "[]".
		String selectStr = "";
		for (Element el : selectedElements) {
			if (el.isChecked()) {
				selectStr+=",{id:"+el.getId()+",name:'"+BlankActivity.escapeJs(el.getContentText())+"',code:'"+BlankActivity.escapeJs(el.getCode())+"',parentId:"+el.getParendId()+"}";
			}
		}
		if (!selectStr.equals("")) {
			selectStr = selectStr.substring(1);
		}
		selectStr = "[" + selectStr+ "]";
		Intent res = new Intent();
		res.putExtra("args", selectStr);
		this.setResult(RESULT_OK, res);
		finish();
	}



	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		this.finish();
	}
	
	/**
	 * popMoreMenu is built only when the menu has two or more entries; with fewer, btn_more gets
	 * its own listener.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back)
			goBack();
		else if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}
	
    @Override
    @SuppressWarnings("deprecation")
	public void createMoreMenu(final List<Map<String, Object>> dataList) {
    	
    	// With zero entries the button stays invisible. With one entry it shows that entry's text
    	// or image and uses its onClick directly. With more, it opens a popup listing each entry's
    	// img and text.
    	final Button btnMore = (Button) this.findViewById(R.id.btn_more);
    	btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });	
    	
    	btnMore.setText("");
    	btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
    	
    	btnMore.setVisibility(View.INVISIBLE);
    	if(dataList.size() == 0) return;
    	if(dataList.size() == 1){
    		HashMap<String, Object> dataModel = (HashMap<String, Object>)dataList.get(0);
    		Integer imgId = (Integer)dataModel.get("img");
    		if(imgId == null){
				btnMore.setText(dataModel.get("text").toString());
				btnMore.setCompoundDrawables(null,null,null,null); 
    		}
    		else{
    			btnMore.setText("");
    			Drawable drawable = this.getResources().getDrawable(imgId);
    			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    			btnMore.setCompoundDrawables(null,null,drawable,null); 
    		}
    		
    		View.OnClickListener onClickListener = (View.OnClickListener)dataModel.get("onClick");
    		btnMore.setOnClickListener(onClickListener);
    		btnMore.setVisibility(View.VISIBLE);
    		return;
    	}
    	
    	
		// 加载PopupWindow布局
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View contentView = inflater.inflate(R.layout.popupwindow_moremenu,
				null);
		ListView listView = (ListView) contentView
				.findViewById(R.id.list_moremenu);

		// 设置Adapter
		String[] from = new String[] { "img", "text" };
		int[] to = new int[] { R.id.img_mormenu, R.id.txt_mormenu };
		SimpleAdapter adp = new SimpleAdapter(this, dataList, R.layout.listview_moremenu, from, to);
		listView.setAdapter(adp);
		// 设置ListView项单击事件
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
        		// Runs the entry's action first and skips the dismiss if that action finished the
        		// activity, as ok() does.
        		View.OnClickListener onClickListener = (View.OnClickListener)dataList.get(position).get("onClick");
        		onClickListener.onClick(view);
        		if(TreeDataActivity.this == null || TreeDataActivity.this.isFinishing()) return;
        		popMoreMenu.dismiss();
        	}
		};
		listView.setOnItemClickListener(onItemClickListener);
		
		// 构造PopupWindow
		popMoreMenu = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popMoreMenu.setFocusable(true);
		popMoreMenu.setOutsideTouchable(true);
		// PopupWindow needs a background drawable for outside touches to dismiss it on older
		// platform versions.
		popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
		
		btnMore.setVisibility(View.VISIBLE);
    }
}
