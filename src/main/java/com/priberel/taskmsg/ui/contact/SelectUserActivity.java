/*
 * Lets the user pick people from the organisation tree in app.getOrg(), then returns their ids to
 * the caller as an "args" result extra, or returns a chosen group instead. onCreate reads the
 * intent options. initData works out which departments and users the current user may see, and
 * flattens the permitted tree into elementsData, with root departments also in elements. The tree
 * list, the search list and the horizontal strip of selected people all work from the checked
 * flags of those Element objects. Typing in the search box swaps the tree panel for the search
 * panel and rebuilds searchElements from elementsData. The confirm entry calls ok(), which returns
 * selectedElements either as comma-separated ids or, for forWeb callers, as a JavaScript-style
 * array literal.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectUserActivity extends BaseActivity {

	private LinearLayout ll_group;
	private LinearLayout lineList;
	private LinearLayout lineSearch;
	/**
	 * Department and user maps from the org data, keyed by id as a string. Department entries are
	 * read for parent_id, name, subDeps and users; user entries for name, sex, head_id, deps and,
	 * when present, cc, fc and code.
	 */
	private HashMap<String, Object> deps;
	private HashMap<String, Object> users;
	/**
	 * Ids of users left out of both the tree and the search results; null means nobody is hidden.
	 */
	private Object[] hiddenUsers;

	private Local_user currentUser;
	/**
	 * Root department nodes that the tree adapter shows at the top. elementsData holds every
	 * permitted node, departments and users, in depth-first order.
	 */
	private ArrayList<Element> elements;
	private ArrayList<Element> elementsData;
	/**
	 * Search results are rebuilt in place by search(). The selected-strip list below is shared
	 * with adapterSelected.
	 */
	private ArrayList<Element> searchElements;
    private ArrayList<Element> selectedElements;
	private SelectorTreeViewAdapter searchAdapter;
	private SelectorTreeViewAdapter treeViewAdapter;

	/**
	 * Accumulator filled by getCurDepSub across its recursive calls and returned by it. Every
	 * caller gets this same list, so initData resets it before each rebuild.
	 */
	private ArrayList curSubList;// 用于存放当前部门的所有子部门id

	/**
	 * Department ids whose members the current user may see when look_all is not 1. canLookUsers
	 * holds single user ids that are visible whatever their department. Both may hold duplicates,
	 * which only repeat comparisons.
	 */
	private ArrayList canLookDeps;
	private ArrayList canLookUsers;

	private RecyclerView recyclerSelected;
	private GalleryAdapter adapterSelected;
    private boolean showGroup;
    private boolean showSelf;
    /**
     * Multi-select defaults to true when the caller does not pass isMutiSelect.
     */
    boolean isMutiSelect;
    boolean forWeb;
    private String ids;
    private String limitIds;

    /**
     * Scrolls the horizontal selected strip to its last entry.
     */
    public void scrollSelected(){
		recyclerSelected.scrollToPosition(selectedElements.size() - 1);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectuser);
        //获取标题
        Intent intent = getIntent();
        String title=null;
        if(intent.hasExtra("title"))
            title = intent.getStringExtra("title");
        // ids is a comma-separated list of user ids to preselect, for example "12,40".
        ids = intent.getStringExtra("ids");
        limitIds = intent.getStringExtra("limitIds");
        //获取是否显示群组
        showGroup = intent.getBooleanExtra("showGroup", false);
        //获取是否显示自己
        showSelf = intent.getBooleanExtra("showSelf", false);
        //获取是否允许多选
        isMutiSelect = intent.getBooleanExtra("isMutiSelect",true);
        forWeb = intent.getBooleanExtra("forWeb", false);
        if(TextUtils.isEmpty(title))
        	title = "选择用户";
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText(title);

        ll_group =(LinearLayout)findViewById(R.id.ll_group);

        lineList = (LinearLayout)findViewById(R.id.line_list);
		lineSearch = (LinearLayout)findViewById(R.id.line_search);

        recyclerSelected = (RecyclerView)findViewById(R.id.id_recyclerview_horizontal);

		LayoutInflater inflater = getLayoutInflater();

        if(showGroup)
            ll_group.setVisibility(View.VISIBLE);

        // currentUser must be set before initData, because the permission checks in initData,
        // addDep and search all read its look flags.
        currentUser = app.getCurrentUser(false);
		elements = new ArrayList<Element>();
		elementsData = new ArrayList<Element>();
		searchElements = new ArrayList<Element>();
        selectedElements = new ArrayList<Element>();
		// initData runs before the adapters and the preselection loop, which all need elementsData
		// filled.
		initData();

        //初始化水平列表数据
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerSelected.setLayoutManager(linearLayoutManager);
        adapterSelected = new GalleryAdapter(this, selectedElements);
        //添加监听
        adapterSelected.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {

            // Tapping a chip deselects that person. In each of the three lists, the first node
            // with the same type and id is unchecked and that list is refreshed; then the chip is
            // removed.
            @Override
            public void onItemClick(View view, int position) {
                try{
                    Element el = selectedElements.get(position);
                    for(Element element : elementsData){
                        if(element.getType().equals(el.getType())&&element.getId() == el.getId()){
                            element.setIsChecked(false);
                            break;
                        }
                    }
                    for(Element element : searchElements){
                        if(element.getType().equals(el.getType())&&element.getId() == el.getId()){
                            element.setIsChecked(false);
                            // Only a list that actually held the person is refreshed.
                            searchAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    for(Element element : elements){
                        if(element.getType().equals(el.getType())&&element.getId() == el.getId()){
                            element.setIsChecked(false);
                            treeViewAdapter.notifyDataSetChanged();
                            break;
                        }
                    }

                    // Removal comes last, so position still points at el while the lists are
                    // searched.
                    selectedElements.remove(position);
                    adapterSelected.notifyDataSetChanged();
                }catch(Exception ee){
                    ee.printStackTrace();
                }
            }
        });
        //设置适配器
        recyclerSelected.setAdapter(adapterSelected);

        // Each id is parsed, and the first user node in elementsData with that id is checked and
        // passed to processElement so it appears in the strip. Ids with no visible user node are
        // ignored.
        if(!TextUtils.isEmpty(ids)){
            String[] idArray = ids.split(",");
            for(String id:idArray){
                for(Element element : elementsData){
                    if(element.getType().equals("user")&&element.getId() == Integer.parseInt(id)){
                        element.setIsChecked(true);
                        adapterSelected.processElement(element);
                        break;
                    }
                }
            }
        }

        ListView treeview = (ListView) findViewById(R.id.treeview);
		// The tree adapter gets both the root list and the full node list. The click listener also
		// gets the strip adapter and the multi-select flag. Long-press handling is attached only
		// in multi-select mode.
		treeViewAdapter = new SelectorTreeViewAdapter(elements, elementsData,
				inflater);
        SelectorTreeViewItemClickListener listener
				= new SelectorTreeViewItemClickListener(treeViewAdapter, adapterSelected, this,isMutiSelect);
		treeview.setAdapter(treeViewAdapter);
		treeview.setOnItemClickListener(listener);
		if (isMutiSelect) {
			treeview.setOnItemLongClickListener(
					new SelectorTreeViewItemLongClickListener(treeViewAdapter, adapterSelected));
		}

        // search() clears and refills searchElements rather than replacing it, so this adapter
        // keeps seeing the current results.
        searchAdapter = new SelectorTreeViewAdapter(searchElements, elementsData, inflater);
        ListView listSearch =  (ListView) findViewById(R.id.listSearch);
        listSearch.setAdapter(searchAdapter);
        SelectorSearchItemClickListener listendSearchItem = new SelectorSearchItemClickListener(searchAdapter, treeViewAdapter, adapterSelected, this,isMutiSelect);
        listSearch.setOnItemClickListener(listendSearchItem);

		initSearchEdit();

        //more menu
        List<Map<String,Object>> moreMenuList = new ArrayList<Map<String, Object>>();

		Button btn_more = (Button)findViewById(R.id.btn_more);
		// Select all/none and the confirm entry exist only in multi-select mode. Otherwise
		// createMoreMenu is never called and btn_more keeps its layout state.
		if (isMutiSelect) {
			btn_more.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Long-pressing btn_more offers select all (0) or select none (1). Both touch
					// only user nodes in elementsData: each one's flag is set and the node is
					// passed to processElement, then the tree and search lists are refreshed.
					AlertDialog dlg = new AlertDialog.Builder(SelectUserActivity.this)
							.setItems(new String[]{"全选", "全不选"},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.dismiss();
											switch (i) {
												case 0:
													for (Element element : elementsData) {
														if (element.getType().equals("user")) {
															element.setIsChecked(true);
															adapterSelected.processElement(element);
														}
													}
													treeViewAdapter.notifyDataSetChanged();
													searchAdapter.notifyDataSetChanged();
													break;
												case 1:
													for (Element element : elementsData) {
														if (element.getType().equals("user")) {
															element.setIsChecked(false);
															adapterSelected.processElement(element);
														}
													}
													treeViewAdapter.notifyDataSetChanged();
													searchAdapter.notifyDataSetChanged();
													break;
											}
										}
									}).show();
					return true;
				}
			});

			// The menu gets a single entry. So createMoreMenu turns btn_more into a text button
			// that calls ok() directly instead of opening a popup.
			Map<String, Object> map4 = new HashMap<String, Object>();
			map4.put("text", "确定");
			map4.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						ok();
					}
					catch(Exception ee){
						ee.printStackTrace();
					}
				}
			});
			moreMenuList.add(map4);

			createMoreMenu(moreMenuList);
		}
	}

	private void initSearchEdit() {
        //搜索框
        final EditText editSearch = (EditText)findViewById(R.id.et_search);
        //搜索框默认显示搜索图标，有内容显示删除图标

        //搜索图标
        Drawable searchIcon = getResources().getDrawable(android.R.drawable.ic_search_category_default);
        // The search icon is drawn at half its minimum size; a width of 48 becomes 48 - 24 = 24.
        searchIcon.setBounds(0, 0, searchIcon.getMinimumWidth()-searchIcon.getMinimumWidth()/2, searchIcon.getMinimumHeight()-searchIcon.getMinimumHeight()/2);

        //删除图标
        final Drawable clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // The clear icon is drawn at two thirds of its minimum size; a width of 48 becomes 48 - 16
        // = 32.
        clearIcon.setBounds(0, 0, clearIcon.getMinimumWidth()-clearIcon.getMinimumWidth()/3, clearIcon.getMinimumHeight()-clearIcon.getMinimumHeight()/3);

        //设置搜索框初始状态(搜索图标)
        editSearch.setCompoundDrawables(searchIcon, null, null, null);

        //搜索输入监听
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // An empty or whitespace-only box restores the tree panel, drops the clear icon
                // and empties the results through search(null). Any other text shows the search
                // panel and searches on the untrimmed text.
                if(editSearch.getText().toString().trim().equals("")){
                    editSearch.setCompoundDrawables(searchIcon, null, null, null);
                    try{
                        search(null);
                    }catch(Exception ee){
                        ee.printStackTrace();
                    }

                    lineSearch.setVisibility(View.GONE);
                    lineList.setVisibility(View.VISIBLE);
                }else{
                    editSearch.setCompoundDrawables(searchIcon, null, clearIcon, null);
                    //隐藏列表和显示搜索框
                    lineList.setVisibility(View.GONE);
                    lineSearch.setVisibility(View.VISIBLE);
                    //结果查询
                    try{
                        search(editSearch.getText().toString());
                    }catch(Exception ee){
                        ee.printStackTrace();
                    }
                }
            }
        });
        //搜索框触摸监听
        editSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right drawable, which is set only while
                // the box has text. A release whose raw x lies within the clear icon's width of
                // the view's right edge clears the box. That fires afterTextChanged, which
                // restores the tree panel.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && editSearch.getCompoundDrawables()[2]!=null&&event.getRawX() >= (editSearch.getRight() - editSearch
                        .getCompoundDrawables()[2].getBounds().width())) {
                    editSearch.setText("");
                    return true;
                }
                return false;
            }
        });
	}

    /**
     * Rebuilds searchElements from the user nodes of elementsData. A user matches when the
     * lower-cased key occurs in the lower-cased name, else in cc, else in fc for keys of two or
     * more characters. For key "li", a user named "Li Ming" matches on the name. The current user
     * is skipped unless showSelf is set, and so are hidden users and users failing the visibility
     * rules. A null or empty key leaves the list empty.
     */
    private void search(String key)throws Exception{
        searchElements.clear();
        if(!TextUtils.isEmpty(key)){
            key=key.toLowerCase();
            for(Element element : elementsData){
                if(element.getType().equals("user")){
                    String id =""+ element.getId();
                    if(!showSelf&&id.equals(app.getCurrentUser(false).getUser_id().toString()))
                        continue;
                    HashMap<String, Object> user = (HashMap<String, Object>)users.get(id);
                    // 判断是否为隐藏人员
                    if (hiddenUsers != null) {
                        boolean isHiddenUser = false;
                        for (Object hiddenId : hiddenUsers) {
                            if (id.toString().equals(hiddenId.toString()))
                                isHiddenUser = true;
                        }
                        if (isHiddenUser)
                            continue;
                    }
                    // A user is visible if look_all is 1, if the user is in canLookUsers, or if
                    // any of the user's deps is in canLookDeps.
                    boolean haveLimit = currentUser.getLook_all() == 1?true:false;
                    if(!haveLimit){
                        for(Object oid : canLookUsers){
                            if(oid.toString().equals(id)){
                                haveLimit = true;
                                break;
                            }
                        }
                    }
                    if(!haveLimit){
                        Object[] depIds = (Object[])user.get("deps");
                        for(Object userDepId : depIds){
                            for(Object limitId : canLookDeps){
                                if(limitId.toString().equals(userDepId.toString())){
                                    haveLimit = true;
                                    break;
                                }
                            }
                            if(haveLimit)
                                break;
                        }
                    }

                    if(haveLimit) {
                        String name = user.get("name").toString();
                        int sex = Integer.parseInt(user.get("sex").toString());
                        int head_id = Integer.parseInt(user.get("head_id").toString());
						// Results are new Element objects at level 0 and parent 0. They carry over
						// only the checked flag of the tree node as it was when the search ran.
						Element el = new Element("user", name, 0, Integer.parseInt(id), 0, false, false, sex, head_id);
						el.setIsChecked(element.isChecked());
                        String pinyin = name.toLowerCase();
                        if (pinyin.indexOf(key) > -1) {
                            searchElements.add(el);
                            continue;
                        }

                        if (user.containsKey("cc")) {
                            pinyin = user.get("cc").toString();
                            if (pinyin.indexOf(key) > -1) {
                                searchElements.add(el);
                                continue;
                            }
                        }
                        // fc is checked only for keys of two or more characters, so a one-letter
                        // key matches on name or cc alone.
                        if(key.length()>1&&user.containsKey("fc")){
                            pinyin = user.get("fc").toString();
                            if(pinyin.indexOf(key)>-1){
                                searchElements.add(el);
                                continue;
                            }
                        }
                    }
                }
            }
        }
        searchAdapter.notifyDataSetChanged();
    }

	/**
	 * 添加部门到数据源中
	 *
	 * @param deps
	 * @param users
	 * @param parentId
	 * @param level
	 */
	private void addDep(HashMap<String, Object> deps,
                        HashMap<String, Object> users, String parentId, int level)
            throws Exception {
		// Scans every department. Each permitted one whose parent_id equals parentId adds a
		// department node at level, then its visible users at level + 1, then recurses into its
		// own children at level + 1. Descendants are reached only through a visited parent, so
		// skipping a department skips its whole subtree. Only nodes added when parentId is "0"
		// also go into elements.
		Iterator i = deps.keySet().iterator();
		while (i.hasNext()) {
			String id = i.next().toString();
			// 判断该部门是不是在权限范围内
			boolean lookDep = currentUser.getLook_all() == 1 ? true : false;

			if (!lookDep) {
				for (Object limitId : canLookDeps) {
					if (limitId.toString().equals(id)) {
						lookDep = true;
						break;
					}
				}
			}
			if (!lookDep)
				continue;
			HashMap<String, Object> dep = (HashMap<String, Object>) deps
					.get(id);
			String pId = dep.get("parent_id").toString();
			if (pId.equals(parentId)) {
				String name = dep.get("name").toString();
				Object[] subDeps = (Object[]) dep.get("subDeps");
				Object[] depUsers = (Object[]) dep.get("users");
				// isHaveChild is based on the raw subDeps and users arrays, before hidden-user or
				// permission filtering.
				boolean isHaveChild = false;
				if (subDeps.length > 0 || depUsers.length > 0)
					isHaveChild = true;
				Element e = new Element("dep", name, level,
						Integer.parseInt(id), Integer.parseInt(parentId),
						isHaveChild, false, 0, 0);
				elementsData.add(e);
				if (parentId.equals("0"))
					elements.add(e);

				// 添加用户
				for (Object userId : depUsers) {
					if(!showSelf&&userId.toString().equals(app.getCurrentUser(false).getUser_id().toString()))
						continue;

                    // 判断是否为隐藏人员
                    if (hiddenUsers != null) {
                        boolean isHiddenUser = false;
                        for (Object hiddenId : hiddenUsers) {
                            if (userId.toString().equals(hiddenId.toString()))
                                isHiddenUser = true;
                        }
                        if (isHiddenUser)
                            continue;
                    }

					// A user under this department is visible if look_all is 1, if the user is in
					// canLookUsers, or if this department is in canLookDeps.
					boolean lookUser = currentUser.getLook_all() == 1 ? true
							: false;
					if (!lookUser) {
						for (Object limitId : canLookUsers) {
							if (limitId.toString().equals(userId.toString())) {
								lookUser = true;
								break;
							}
						}
					}

					if (!lookUser) {
						for (Object limitDepId : canLookDeps) {
							if (limitDepId.toString().equals(id)) {
								lookUser = true;
								break;
							}
						}
					}

					if (lookUser) {
						HashMap<String, Object> u = (HashMap<String, Object>) users
								.get(userId.toString());
                        // User ids listed in a department but absent from the users map are
                        // skipped.
                        if (u == null)
                            continue;
						String userName = u.get("name").toString();
						int sex = Integer.parseInt(u.get("sex").toString());
						int head_id = Integer.parseInt(u.get("head_id")
								.toString());
						Element userEl = new Element("user", userName, level + 1,
								Integer.parseInt(userId.toString()),
								Integer.parseInt(id), false, false, sex,
								head_id);
						elementsData.add(userEl);
					}
				}

				addDep(deps, users, id, level + 1);
			}
		}
	}

	/**
	 * 初始化所有组织机构数据
	 */
	private void initData() {
		// Re-reads the org maps on every call so onOrgStructChange can rebuild from fresh data.
		// elements and elementsData are cleared, not replaced, so the adapters keep their list
		// objects.
		deps = (HashMap<String, Object>) app.getOrg().get("deps");
		users = (HashMap<String, Object>) app.getOrg().get("users");
		hiddenUsers = (Object[]) app.getOrg().get("hiddenUsers");
		elements.clear();
		elementsData.clear();

		// Reset here because getCurDepSub appends to this shared list.
		curSubList = new ArrayList();

		canLookDeps = new ArrayList();
		canLookUsers = new ArrayList();
		// 获取本人所在部门
		HashMap<String, Object> self = (HashMap<String, Object>) users
				.get(currentUser.getUser_id().toString());
		Object[] selftDepIds = new Object[0];
		if (self != null) {
			if (self.containsKey("deps")) {
				selftDepIds = (Object[]) self.get("deps");
			}
		}

		ArrayList selftDeps = new ArrayList();
		for (Object id : selftDepIds)
			selftDeps.add(id);

		// Without look_all, the flags add up. look_self_bureau adds every ancestor of the user's
		// own departments with their other children and all descendants. look_self_dep adds the
		// own departments and their descendants. look_under adds the ids from getUnder, and
		// look_leader adds the user ids from getLeader.
		boolean lookAll = currentUser.getLook_all() == 1 ? true : false;
		if (lookAll)
			Utility.DebugMsg("--------查看全部---------");
		else {
			if (currentUser.getLook_self_bureau() == 1) {
				// 添加本人所在部门的所有上级部门及上级部门的其他下级部门
				try {
					ArrayList bureauDeps = getBureauDeps(selftDepIds);
					canLookDeps.addAll(bureauDeps);

					// 添加这些部门的所有下级部门
					ArrayList subdepIds = getCurDepSub(bureauDeps.toArray());

					canLookDeps.addAll(subdepIds);

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if (currentUser.getLook_self_dep() == 1) {
				canLookDeps.addAll(selftDeps);
				// 添加本人所在部门的下级部门
				ArrayList subdepIds = getCurDepSub(selftDepIds);
				canLookDeps.addAll(subdepIds);
			}
			if (currentUser.getLook_under() == 1) {
				int[] under = currentUser.getUnder();
				ArrayList depIds = new ArrayList();
				for (int id : under)
					depIds.add(id);
				canLookDeps.addAll(depIds);
			}
			if (currentUser.getLook_leader() == 1) {
				int[] leader = currentUser.getLeader();
				ArrayList userIds = new ArrayList();
				for (int id : leader)
					userIds.add(id);
				canLookUsers.addAll(userIds);
			}
		}

		try {
			addDep(deps, users, "0", 0);
            //防止无权限用户登录时无组织结构
			if(elements.size()<selftDepIds.length&&currentUser.getLook_all() == 0&&currentUser.getLook_self_bureau() == 0&&currentUser.getLook_self_dep()==1){
				ArrayList addedParentIds = new ArrayList();
				for(Object id:selftDepIds) {
					HashMap<String, Object> dep = (HashMap<String, Object>)deps.get(id.toString());
					Object parentId = dep.get("parent_id");
					if(!parentId.toString().equals("0")){
						//判断自己所在部门的父部门是否在所在部门中
						boolean havaParentDepInSelf = false;
						for(Object sid:selftDepIds) {
							if(sid.toString().equals(parentId.toString())) {
								havaParentDepInSelf = true;
								break;
							}
						}
						if(!havaParentDepInSelf){
							//如果自己所在部门的父部门不在所在部门中，则添加该父部门（及以下），且父部门作为根目录
							String name = dep.get("name").toString();
							dep.get("code");
							Object[] subDeps = (Object[]) dep.get("subDeps");
							Object[] depUsers = (Object[]) dep.get("users");

							boolean isHaveChild = false;
							if (subDeps.length > 0 || depUsers.length > 0)
								isHaveChild = true;
							boolean isExpanded = false;
							// addedParentIds stops two own departments under the same parent from
							// adding that parent's children twice.
							if(!addedParentIds.contains(parentId.toString())){
								addedParentIds.add(parentId.toString());
								addDep(deps, users, parentId + "", 0);
							}

							Element e = new Element("dep", name, 0,
									Integer.parseInt(id.toString()), 0,
									isHaveChild, isExpanded, 0, 0);
							elements.add(e);

						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查找部门节点及上级部门节点数据
	 * 
	 * @return
	 */
	private ArrayList getBureauDeps(Object[] selftDepIds) throws Exception {
		// For each own department, climbs parent_id links until 0, adding each ancestor and every
		// child of it except the starting department. Example: department 5 sits under 2, which
		// sits under 1. Parent 2 with subDeps [5, 6] adds 2 and 6; parent 1 with subDeps [2, 3]
		// adds 1, 2 and 3, giving [2, 6, 1, 2, 3]. A department or parent id absent from deps
		// throws, and initData catches it.
		ArrayList result = new ArrayList();
		for (Object self : selftDepIds) {
			HashMap<String, Object> selfDep = (HashMap<String, Object>) deps.get(self.toString());
			Object parentId = selfDep.get("parent_id");
			while (!parentId.toString().equals("0")) {
				HashMap<String, Object> parentDep = (HashMap<String, Object>) deps.get(parentId.toString());
				result.add(parentId);

				Object[] tempDepIds = (Object[]) parentDep.get("subDeps");
				for (Object id : tempDepIds) {
					if (!id.toString().equals(self.toString()))
						result.add(id);
				}

				parentId = parentDep.get("parent_id");
			}
		}
		return result;
	}

	/**
	 * 获取指定部门的所有下级部门id
	 * 
	 * @return
	 */
	private ArrayList getCurDepSub(Object[] selftDepIds) {
		// Collects every descendant id of the given departments into curSubList, depth first. For
		// [1], with 1 having children [2, 3] and 2 having [4], the list gains 2, 4, 3. An
		// exception ends the loop of the call where it happens, while outer calls carry on.
		try {
			for (Object selfDepId : selftDepIds) {
				HashMap<String, Object> selfDep = (HashMap<String, Object>) deps.get(selfDepId.toString());
				Object[] subDepIds = (Object[]) selfDep.get("subDeps");
				for (Object id : subDepIds)
					curSubList.add(id);
				if (subDepIds.length > 0)
					getCurDepSub(subDepIds);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return curSubList;
	}


    PopupWindow popMoreMenu;
    List<Map<String,Object>> moreMenuList;

	/**
	 * Rebuilds the tree when org data changes, and does nothing if called before onCreate has made
	 * the lists and the tree adapter. The search results and the selected strip are left as they
	 * are.
	 */
	public void onOrgStructChange(){
		if(elements == null || elementsData == null || treeViewAdapter == null)
			return;

		initData();
		treeViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets up btn_more from maps holding "text", an optional "img" resource id and an "onClick"
	 * listener. The button starts hidden, with a default click that opens the popup. With no items
	 * it stays hidden. With one item it shows that item's text or icon and runs its listener
	 * directly. With several, a dropdown PopupWindow lists them and closes after a tap unless the
	 * activity is finishing.
	 */
	@Override
	public void createMoreMenu(List<Map<String, Object>> list){
		final Button btn_more = (Button)findViewById(R.id.btn_more);
		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btn_more);
			}
		});

		btn_more.setText("");
		btn_more.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		// INVISIBLE rather than GONE keeps the button's space in the title bar.
		btn_more.setVisibility(View.INVISIBLE);

		if (list.size() == 0)
			return;

		if (list.size() == 1) {
			HashMap<String,Object> map = (HashMap<String,Object>)list.get(0);
			Integer resId = (Integer) map.get("img");
			if (resId == null) {
				btn_more.setText(map.get("text").toString());
				btn_more.setCompoundDrawables(null, null,null,null);
			}
			else {
				btn_more.setText("");
				Drawable iconMenu = getResources().getDrawable(resId);
				iconMenu.setBounds(0, 0, iconMenu.getMinimumWidth(), iconMenu.getMinimumHeight());
				btn_more.setCompoundDrawables(null, null, iconMenu, null);
			}

			View.OnClickListener l = (View.OnClickListener)map.get("onClick");
			btn_more.setOnClickListener(l);
			btn_more.setVisibility(View.VISIBLE);
		}
		else {
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
			ListView list_moremenu=(ListView)view.findViewById(R.id.list_moremenu);
			moreMenuList = list;
			SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[]{"img","text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
			list_moremenu.setAdapter(adp);
			list_moremenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

					Map<String,Object> map = moreMenuList.get(position);
					View.OnClickListener l = (View.OnClickListener)map.get("onClick");
					l.onClick(view);
					if(!SelectUserActivity.this.isFinishing())
						popMoreMenu.dismiss();
				}
			});
			popMoreMenu = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true); // 设置popupwindow可获取焦点
			popMoreMenu.setOutsideTouchable(true); // 设置popupwindow外部可点击
			// A background drawable is set so touches outside can dismiss the popup.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

			btn_more.setVisibility(View.VISIBLE);
		}
	}

    private void goBack(){
        finish();
    }

    /**
     * Handles btn_back and btn_more clicks; btn_more shows popMoreMenu under the button.
     */
    public void onToolButtonClick(View v){
        int id = v.getId();
        if(id == R.id.btn_back)
            goBack();
        else if(id ==R.id.btn_more)
        {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Builds the result string in selection order. Plain mode joins ids with commas, so ids 3 and
     * 7 give "3,7". forWeb mode emits {id:3,name:'…',code:'…',sex:1} per person, escaping name and
     * code with BlankActivity.escapeJs and leaving code empty for ids not in users, then wraps the
     * list in brackets. An empty selection gives "" or "[]".
     */
    public void ok()throws Exception{
        String args = "";
        try{
            for(Element element : selectedElements) {
                if (forWeb) {
                    String code = "";
                    if (users.containsKey(element.getId() + "")) {
                        HashMap<String, Object> user = (HashMap<String, Object>) users
                                .get(element.getId() + "");
                        code = user.get("code").toString();
                    }
                    args = args + ",{id:" + element.getId() + ",name:'" + BlankActivity.escapeJs(element.getContentText()) + "',code:'" + BlankActivity.escapeJs(code) + "',sex:" + element.getSex() + "}";

                } else
                    args = args + "," + element.getId();
            }
            if(!args.equals(""))
                args = args.substring(1);
            if(forWeb)
                args ="[" + args + "]";
        }catch(Exception ee){
            // A failure while building is only logged; the result is still sent with whatever args
            // held by then.
            ee.printStackTrace();
        }
        Intent data= new Intent();
        data.putExtra("args", args);
        setResult(RESULT_OK, data);
        finish();
    }

	/**
	 * 点击选择组按钮
	 * @param v
	 */
	public void onGroupClick(View v){
		// Opens the group list in select mode with request code 1000, which onActivityResult
		// checks for.
		Intent intent = new Intent(this, ListGroupActivity.class);
		intent.putExtra("selectMode", true);
		CommonUtils.launchActivityForResult(this, intent, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A chosen group also ends this screen, returning the group instead of selected people.
		if(resultCode==RESULT_OK&&requestCode==1000)//选择组织机构人员
		{
			String groupType = data.getStringExtra("groupType");
			String groupId = data.getStringExtra("groupId");
			String groupName = data.getStringExtra("groupName");
			okWithGroup(groupType,groupId,groupName);
		}
	}

	/**
	 * 返回组选人员
	 * @param groupType
	 * @param groupId
	 * @param groupName
	 */
	public void okWithGroup(String groupType, String groupId, String groupName){
		// The result carries groupType, groupId and groupName but no args extra.
		Intent data= new Intent();
		data.putExtra("groupType", groupType);
		data.putExtra("groupId", groupId);
		data.putExtra("groupName", groupName);
		setResult(RESULT_OK, data);
		finish();
	}

    @Override
    public void onBackKey(){
        goBack();
    }
}
