/*
 * Lets the user pick mail recipients for one address field (TO, CC or BCC) from two sources: an
 * organisation tree built from the maps in app.getOrg() and filtered by the current user's look
 * flags, and external contact groups taken from app.contactsGroups and app.contactsUsers. onCreate
 * reads the intent extras and calls initData, which fills canLookDeps and canLookUsers and then
 * recurses through addDep to build elementsData. It then pre-checks the users in "ids" and wires
 * the tree, the search list, the horizontal selected strip and the external list. Checked state
 * sits on Element objects in three lists that the click handlers keep in step. ok returns the
 * choices as result extras, and goBack clears the shared flags on the app lists before finishing.
 */
package com.priberel.taskmsg.ui.mail;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.contact.ContactsElement;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.ui.contact.GalleryAdapter;
import com.priberel.taskmsg.ui.contact.SelectorTreeViewAdapter;
import com.priberel.taskmsg.ui.contact.SelectorTreeViewItemLongClickListener;
import com.priberel.taskmsg.ui.widget.MeansListView;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectMailContactsActivity extends BaseActivity {
	
	/**
	 * Holds the tree and external lists; afterTextChanged swaps it with lineSearch, so only one of
	 * the two is visible at a time.
	 */
	private ScrollView scrollView;
	private LinearLayout lineSearch;
	
	/**
	 * All external contacts; rows only appear in outGroupElements while their group is expanded.
	 */
	private ArrayList<ContactsElement> outUsersData;
	/**
	 * Flat rows for the external list: group rows at level 0, each followed by its members while
	 * expanded.
	 */
	private ArrayList<ContactsElement> outGroupElements;
    private MeansListView listview_out;
    private SelectMailContactsAdapter outAdapter;
	
	/**
	 * Its look_* flags and user id decide which departments and users initData and search admit.
	 */
	private Local_user currentUser;
	
	/**
	 * Rows given to the tree adapter; addDep puts only departments whose parent is "0" here.
	 */
	private ArrayList<Element> elements;
	private SelectorTreeViewAdapter treeViewAdapter;
	
	/**
	 * Organisation maps keyed by id string; each value is itself a HashMap of fields such as
	 * "name", "parent_id", "subDeps", "users" or "deps".
	 */
	private HashMap<String, Object> deps;
	private HashMap<String, Object> users;
    private Object[] hiddenUsers;
	
	/**
	 * Every visible department and user, in the depth-first order addDep produces.
	 */
	private ArrayList<Element> elementsData;
	/**
	 * Rebuilt by search on each text change; its entries are new Element objects, separate from
	 * those in elementsData.
	 */
	private ArrayList<Element> searchElements;
	private ArrayList<Element> selectedElements;
	/**
	 * Raw id lists that may mix Integer and other objects, so every comparison goes through
	 * toString.
	 */
	private ArrayList canLookDeps;
	private ArrayList canLookUsers;
	private RecyclerView recyclerSelected;
	private GalleryAdapter adapterSelected;
    private SelectorTreeViewAdapter searchAdapter;
    
    /**
     * Must be present in the intent, because onCreate calls equals on it directly.
     */
    private String type;//TO CC BCC
    private boolean showSelf;
    boolean isMutiSelect;
    /**
     * Comma-separated user ids to pre-check, for example "12,30".
     */
    private String ids;
    /**
     * Switches the "in" result of ok from plain ids to bracketed objects that carry names and
     * emails.
     */
    boolean forWeb;
    /**
     * Set only by createMoreMenu when it is given two or more entries, and read by its popup item
     * handler.
     */
    List<Map<String, Object>> moreMenuList;
    PopupWindow popMoreMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_contracts_activity);
		
        Intent intent = this.getIntent();
        // The defaults are: isMutiSelect true, showSelf and forWeb false.
        type = intent.getStringExtra("type");
        ids = intent.getStringExtra("ids");
        showSelf = intent.getBooleanExtra("showSelf", false);
        isMutiSelect = intent.getBooleanExtra("isMutiSelect", true);
        forWeb = intent.getBooleanExtra("forWeb", false);
        
        String title = "";
        // Any value other than the three handled here leaves the title empty.
        if(type.equals("TO")){
        	title = "选择收件人";
        }else if(type.equals("CC")){
        	title = "选择抄送人";
        }else if(type.equals("BCC")){
        	title = "选择密送人";
        }
        TextView titleView = (TextView)findViewById(R.id.txt_title);
        titleView.setText(title);
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		lineSearch = (LinearLayout)findViewById(R.id.line_search);
		
		recyclerSelected = (RecyclerView) findViewById(R.id.id_recyclerview_horizontal);
		
		LayoutInflater inflater = getLayoutInflater();
		// currentUser must be set before initData, because addDep reads its look flags and user
		// id.
		currentUser  = app.getCurrentUser(false);
        elements = new ArrayList<>();
        elementsData = new ArrayList<>();
        searchElements = new ArrayList<>();
        selectedElements = new ArrayList<>();
        
        //其他页面数据
        outUsersData = new ArrayList<>();
        outGroupElements = new ArrayList<>();
        // Placeholder group with id 0, shown until the block at the end of onCreate replaces it
        // with app.contactsGroups.
        outGroupElements.add(new ContactsElement(0,"我的好友",0));
        		
        // Runs before the selected-strip adapter and the pre-selection loop, so that elementsData
        // already holds the users they look for.
        initData();
        		
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerSelected.setLayoutManager(linearLayoutManager);
		adapterSelected = new GalleryAdapter(this,selectedElements);
		// Tapping a chip unselects it. The matching row is found by type and id in each list,
		// because search rows are different objects from the ones in elementsData. Each list's
		// checked flag is cleared, then the chip is removed.
		adapterSelected.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
            	Element delElement = selectedElements.get(position);
            	for (Element el : elementsData){
            		if(el.getType().equals(delElement.getType()) && el.getId() == delElement.getId()){
            			el.setIsChecked(false);
            			break;
            		}
            	}
            	for (Element el : searchElements){
            		if(el.getType().equals(delElement.getType()) && el.getId() == delElement.getId()){
            			el.setIsChecked(false);
            			searchAdapter.notifyDataSetChanged();
            			break;
            		}
            	}
            	for (Element el : elements){
            		if(el.getType().equals(delElement.getType()) && el.getId() == delElement.getId()){
            			el.setIsChecked(false);
            			treeViewAdapter.notifyDataSetChanged();
            			break;
            		}
            	}
            	// Removal comes after the loops, since position indexes selectedElements and
            	// delElement is read from it first.
            	selectedElements.remove(position);
            	adapterSelected.notifyDataSetChanged();
            }
        });
		recyclerSelected.setAdapter(adapterSelected);
		
		// Example: with "12,30", each id is parsed and the first user element with that id is
		// checked and passed to processElement. Ids missing from elementsData are skipped, and a
		// non-numeric id throws NumberFormatException from parseInt.
		if(!TextUtils.isEmpty(ids)){
			String[] idsArray = ids.split(",");
			for(String id : idsArray){
				for (Element el : elementsData){
                	if(el.getType().equals("user") && el.getId() ==  Integer.parseInt(id)){
                		el.setIsChecked(true);
                		adapterSelected.processElement(el);
                		break;
                	}
                }
			}
		}
        
        MeansListView treeview = (MeansListView) findViewById(R.id.treeview);
        treeViewAdapter = new SelectorTreeViewAdapter(elements, elementsData, inflater);
        SelectMailTreeItemLongClickListener treeViewItemClickListener = new SelectMailTreeItemLongClickListener(treeViewAdapter, adapterSelected,this,isMutiSelect);
        treeview.setAdapter(treeViewAdapter);
        treeview.setOnItemClickListener(treeViewItemClickListener);
        // Long-press handling is attached only in multi-select mode.
        if(isMutiSelect){
        	treeview.setOnItemLongClickListener(new SelectorTreeViewItemLongClickListener(treeViewAdapter, adapterSelected));
        }
        
        searchAdapter =  new SelectorTreeViewAdapter(searchElements, elementsData, inflater);
        ListView listSearch = (ListView)findViewById(R.id.listSearch);
        listSearch.setAdapter(searchAdapter);
        SelectMailContractsItemClickListener searchItemClickListener = new SelectMailContractsItemClickListener(searchAdapter, treeViewAdapter, adapterSelected,this,isMutiSelect);
        listSearch.setOnItemClickListener(searchItemClickListener); 
        
      //其他页面初始化
		listview_out = (MeansListView) findViewById(R.id.listview_out) ;
		outAdapter =new SelectMailContactsAdapter(this, outGroupElements);
        listview_out.setAdapter(outAdapter);
        listview_out.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	  // A group row (level 0) toggles expansion, while a member row toggles its checked
        	  // flag.
        	  final ContactsElement oge = outGroupElements.get(position);
        	  if(oge.getLevel() == 0){
        		  if(oge.isExpanded()){
        			  oge.setExpanded(false);
        			  // Collapsing removes the rows after the group until it reaches a row at the
        			  // same or a lower level. Example: a group at 2 with members at 3–5 and
        			  // another group at 6 loses rows 3–5.
        			  ArrayList<ContactsElement> elementsToDel = new ArrayList<>();
        			  for(int i=position+1;i<outGroupElements.size();i++){
        				  if(oge.getLevel() >= outGroupElements.get(i).getLevel()){
        					  break;
        				  }
        				  elementsToDel.add(outGroupElements.get(i));

                    }
        			  outGroupElements.removeAll(elementsToDel);
        			  outAdapter.notifyDataSetChanged();
        		  }else{
        			  oge.setExpanded(true);
        			  //加子类
        			  int addCount = 1;
        			  for(ContactsElement ele : outUsersData){
        				  if(ele.getGroup_id().intValue() == oge.getId()){
        					  outGroupElements.add(position+addCount, ele);
        					  addCount ++;
        				  }
        			  }
        			  outAdapter.notifyDataSetChanged();
        		  }
        	  }else{
        		  oge.setIsChecked(oge.isChecked() ? false : true);
    			  outAdapter.notifyDataSetChanged();
        	  }
          }
        });
        listview_out.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
		     public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		    	// On a group row, a dialog offers two choices: which 0 checks every member of the
		    	// group in outUsersData, and 1 unchecks them. Returning true consumes the long
		    	// press for member rows as well.
		    	final ContactsElement oge = outGroupElements.get(position);
		  		 if(oge.getLevel() == 0){
		  			AlertDialog.Builder  builder = new AlertDialog.Builder(SelectMailContactsActivity.this)
		  			         .setItems(new String[]{"选中本组","取消本组选中"} , new DialogInterface.OnClickListener() {
		  						public void onClick(DialogInterface dialog, int which) {
		  							dialog.dismiss();
		  							for(ContactsElement ele : outUsersData){
		  		        				  if(oge.getId() == ele.getGroup_id().intValue()){
		  		        					  ele.setIsChecked(which == 0 ? true : false);
		  		        				  }
		  		        			  }
		  			    			  outAdapter.notifyDataSetChanged();
		  			    			  
		  						 }
		  					});
		  			 builder.setTitle(oge.getName()).show();
		  		 }
		  		 
		    	 return true;
		     }

		 });
		 initSearchEdit();
        
        // Local menu entries, handed to createMoreMenu below.
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        
        Button btnMore = (Button)findViewById(R.id.btn_more);
        if(isMutiSelect){
        	// Long press on the more button offers select all or none over the organisation users.
        	btnMore.setOnLongClickListener(new View.OnLongClickListener(){
    			@Override
    			public boolean onLongClick(View view) {
    				  AlertDialog.Builder  builder = new AlertDialog.Builder(SelectMailContactsActivity.this)
    		                .setItems(new String[]{"全选","全不选"} , new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    								 dialog.dismiss();
    								 switch(which){
    								   case 0:
    								    	// Select all checks every user element in elementsData
    								    	// and hands each one to processElement; case 1 does
    								    	// the same with false.
    								    	for (Element el : elementsData){
    								    		if(el.getType().equals("user")){
    								    			el.setIsChecked(true);
    								    			adapterSelected.processElement(el);
    								    		}
    								    	}
    								    	treeViewAdapter.notifyDataSetChanged();
    								    	searchAdapter.notifyDataSetChanged();
    								    	break;
    								   case 1:
    									   for (Element el : elementsData){
    								    		if(el.getType().equals("user")){
    								    			el.setIsChecked(false);
    								    			adapterSelected.processElement(el);
    								    		}
    								    	}
    								    	treeViewAdapter.notifyDataSetChanged();
    								    	searchAdapter.notifyDataSetChanged();
    								    	break;
    								 }
    							 }
    						});
    				 builder.show();
    				 return true;
    			}
    			 	
    		 });
        	
        	
        	// createMoreMenu reads the keys "text" and "onClick". With no "img" key and only this
        	// one entry, the button shows the text and calls ok directly.
        	HashMap<String, Object> mapOk = new HashMap<String, Object>();
        	mapOk.put("text", "确定");
        	mapOk.put("onClick", new View.OnClickListener() {
    			public void onClick(View v) {
    				// If ok throws, the stack trace is printed and the activity stays open.
    				try{
    				  ok();
    				}catch(Exception e){
    					e.printStackTrace();
    				}
    			}
    		});
        	moreMenuList.add(mapOk);
        	
        	createMoreMenu(moreMenuList);
        }
		 
		//外部联系人
        if(app.contactsGroups.size() < 1){
        	Utility.DebugMsg("获取外部联系人分组");
        }else{
        	outGroupElements.clear();
			outGroupElements.addAll(app.contactsGroups);
        	for(ContactsElement element : outGroupElements){
        		element.setExpanded(false);
        	}
			outAdapter.notifyDataSetChanged();
            
        }
        //获取所有用户信息,不包括分组信息
        if(app.contactsUsers.size() < 1){
        	Utility.DebugMsg("获取当前用户的所有外部联系人");
        }else{
    		// Holds references to the app's contact objects, so checked flags set here show up in
    		// app.contactsUsers until goBack clears them.
    		outUsersData.clear();
    		outUsersData.addAll(app.contactsUsers);
        }
	}
	
	/**
	 * Scrolls the strip to its newest chip; public so that code adding chips from outside can call
	 * it.
	 */
	public void scrollSelected(){
		recyclerSelected.scrollToPosition(selectedElements.size()-1);;
	}

	private void initSearchEdit(){
		final EditText editSearch = (EditText)findViewById(R.id.et_search);
		
		final Drawable searchIcon = getResources().getDrawable( android.R.drawable.ic_search_category_default);
		// Scales the search icon to half its minimum size and the clear icon to two-thirds of it.
		// For example, a minimum width of 48 gives 24 and 32.
		searchIcon.setBounds(0, 0, searchIcon.getMinimumWidth() - searchIcon.getMinimumWidth()/2, searchIcon.getMinimumHeight() - searchIcon.getMinimumHeight()/2);
		final Drawable clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		clearIcon.setBounds(0, 0, clearIcon.getMinimumWidth() - clearIcon.getMinimumWidth()/3, clearIcon.getMinimumHeight() - clearIcon.getMinimumHeight()/3);
		editSearch.setCompoundDrawables(searchIcon, null, null, null);
		editSearch.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only text counts as empty: search(null) empties the results and the
				// tree view returns. Any other text shows the clear icon and the result list.
				if(editSearch.getText().toString().trim().equals("")){
					editSearch.setCompoundDrawables(searchIcon, null, null, null);
					search(null);
					lineSearch.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
				}else{
					editSearch.setCompoundDrawables(searchIcon, null, clearIcon, null);
					scrollView.setVisibility(View.GONE);
					lineSearch.setVisibility(View.VISIBLE);
					search(editSearch.getText().toString());
				}
				
			}
			
		});
		
		editSearch.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// On release, a touch whose raw X falls within the right drawable's width of the
				// field's right edge clears the text. That in turn fires afterTextChanged, which
				// restores the tree.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (editSearch.getCompoundDrawables()[2] != null) {
						 if (event.getRawX() >= editSearch.getRight() -  editSearch.getCompoundDrawables()[2].getBounds().width()) {
							editSearch.setText("");
							return true;
						} 
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * With a null or empty keyword the results stay empty. Otherwise each visible user is matched
	 * against the lowercased keyword: by lowercased name, then by the "cc" field, then by the "fc"
	 * field. "cc" and "fc" are compared as stored, and "fc" is tried only for keys longer than one
	 * character.
	 */
	private void search(String keyword) {
		searchElements.clear();
		if(!TextUtils.isEmpty(keyword)){
	        String key = keyword.toLowerCase();
	        for (Element element : elementsData) {
	            if(element.getType().equals("user")){
	                String userId = element.getId() + "";
	                // Users are skipped when they are the current user (unless showSelf is set) or
	                // when their id appears in hiddenUsers.
	                if(!showSelf && userId.equals(app.getCurrentUser(false).getUser_id().toString())){
	                	continue;
	                }
	                HashMap user = (HashMap)users.get(userId);
	                if(hiddenUsers != null){
	                	boolean hiddenFlag = false;
	                	for (Object hiddenUserId : hiddenUsers) {
	                		if(userId.toString().equals(hiddenUserId.toString())){
	                            hiddenFlag = true;
	                        }
						}
	                	if(hiddenFlag){
	                		continue;
	                	}
	                }
	                // A user is visible when look_all is 1, when their id is in canLookUsers, or
	                // when any of their "deps" ids is in canLookDeps.
	                boolean flag = currentUser.getLook_all() == 1;
	                if(!flag){
		                for (Object canlookUser : canLookUsers) {
		                    if(canlookUser.toString().equals(userId)){
		                        flag = true;
		                        break;
		                    }
		                }
	                }
	                if(!flag){
		                Object[] depIds = (Object[])user.get("deps");
		                for (Object canLookDep : canLookDeps) {
		                    for (Object userDepId : depIds) {
		                        if(canLookDep.toString().equals(userDepId.toString())){
		                            flag = true;
		                            break;
		                        }
		                    }
		                    if(flag){
		                        break;
		                    }
		                }
	                }

	                if(!flag){
	                    continue;
	                }
	                String userName = user.get("name").toString();
	                int sex = Integer.parseInt(user.get("sex").toString());
	                int headId = Integer.parseInt(user.get("head_id").toString());
	                // The result row is a fresh level-0 element with parent 0, carrying the source
	                // element's checked state. Later ticks on it reach elementsData only through
	                // the click listeners.
	                Element userEl = new Element("user", userName, 0, Integer.parseInt(userId), 0, false, false, sex, headId);
	                userEl.setIsChecked(element.isChecked());
	                String dName = userName.toLowerCase();
	                
	                if(dName.indexOf(key) > -1){
	                	searchElements.add(userEl);
	                    continue;
	                }
	                if(user.containsKey("cc") &&
	                        user.get("cc").toString().indexOf(key) > -1){
	                	searchElements.add(userEl);
	                    continue;
	                }
	                if(key.length() > 1 &&
	                        user.containsKey("fc") &&
	                        user.get("fc").toString().indexOf(key) > -1){
	                	searchElements.add(userEl);
	                }
	            }
	        }
	       }
        searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Adds every visible department whose parent_id equals parentId at the given level, then its
	 * users at level+1, then recurses with its id as the new parent. The order is department, its
	 * users, then its subdepartments. Sibling order follows HashMap iteration. A department that
	 * fails the check cuts off its whole subtree.
	 */
	private void addDep(HashMap<String, Object> deps, HashMap<String, Object> users, String parentId, int level) throws Exception{
        for (String depId : deps.keySet()) {
            boolean canLook;
            // A department is visible when look_all is 1 or when its id is in canLookDeps.
            canLook = currentUser.getLook_all() == 1;
            if(!canLook){
            	for (Object canLookDep : canLookDeps) {
	                if(canLookDep.toString().equals(depId)){
	                    canLook = true;
	                    break;
	                }
		        }
            }
            if(canLook){
                HashMap dep = (HashMap)deps.get(depId);
                if(dep.get("parent_id").toString().equals(parentId)){
                    String name = dep.get("name").toString();
                    Object[] subDeps = (Object[])dep.get("subDeps");
                    Object[] depUsers = (Object[])dep.get("users");
                    // hasChild counts the raw subDeps and users arrays, before any hidden or
                    // visibility filtering.
                    boolean hasChild = subDeps.length > 0 || depUsers.length > 0;
                    Element depEl = new Element("dep", name, level, Integer.parseInt(depId), Integer.parseInt(parentId), hasChild, false, 0, 0);
                    elementsData.add(depEl);
                    if(parentId.equals("0")){
                    	elements.add(depEl);
                    }
                    for (Object userId : depUsers) {
                    	if(!showSelf && userId.toString().equals(app.getCurrentUser(false).getUser_id().toString())){
		                	continue;
		                }
                        if(hiddenUsers != null){
		                	boolean hiddenFlag = false;
		                	for (Object hiddenUserId : hiddenUsers) {
			                    if(userId.toString().equals(hiddenUserId.toString())){
			                        hiddenFlag = true;
			                    }
			                }
		                	if(hiddenFlag){
		                		continue;
		                	}
		                }
                        boolean look;
                        // The department has already passed the same test here, so look always
                        // ends up true. In effect, every non-hidden user of a listed department is
                        // added, once for each department they belong to.
                        look = currentUser.getLook_all() == 1;
                        if(!look) {
	                        for (Object canlookUser : canLookUsers) {
	                            if (canlookUser.toString().equals(userId.toString())) {
	                                look = true;
	                                break;
	                            }
		                    }
                        }
                        if(!look) {
	                        for (Object canLookDep : canLookDeps) {
	                            if (canLookDep.toString().equals(depId)) {
	                                look = true;
	                                break;
	                            }
		                    }
                        }
                        if(look){
	                        HashMap user = (HashMap)users.get(userId.toString());
	                        String userName = user.get("name").toString();
	                        int sex = Integer.parseInt(user.get("sex").toString());
	                        int headId = Integer.parseInt(user.get("head_id").toString());
	                        Element userEl = new Element("user", userName, level + 1, Integer.parseInt(userId.toString()), Integer.parseInt(depId), false, false, sex, headId);
	                        elementsData.add(userEl);
                        }
                    }

                    addDep(deps, users, depId, level + 1);
                }
            }
        }
	}
	
	/**
	 * Rebuilds visibility from the current user's flags. look_self_bureau adds departments from
	 * getBureauDeps, look_self_dep adds the user's own departments, look_under adds the ids from
	 * getUnder, and look_leader adds the users from getLeader. addDep then builds from the root
	 * "0". If it throws, the trace is printed and the elements added so far remain.
	 */
	private void initData(){
		deps = (HashMap<String, Object>)app.getOrg().get("deps");
		users = (HashMap<String, Object>)app.getOrg().get("users");
		hiddenUsers = (Object[])app.getOrg().get("hiddenUsers");
		elements.clear();
        elementsData.clear();
        canLookDeps = new ArrayList();
        canLookUsers = new ArrayList();

        // The bureau and own-department rules apply only when the current user appears in the
        // users map.
        HashMap<String, Object> self = (HashMap<String, Object>)users.get(currentUser.getUser_id().toString());
        if(self != null) {
            Object[] selftDepIds = (Object[])self.get("deps");
            ArrayList selftDeps = new ArrayList();
            for (Object selfDepId : selftDepIds) {
                selftDeps.add(selfDepId);
            }
            if(currentUser.getLook_self_bureau() == 1){
                //遍历获取本系及上级
                try {
                    ArrayList bureauDeps = getBureauDeps(selftDepIds);
                    canLookDeps.addAll(bureauDeps);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(currentUser.getLook_self_dep() == 1){
                canLookDeps.addAll(selftDeps);
            }
        }
        if(currentUser.getLook_under() == 1){
            int[] underDepIds = currentUser.getUnder();
            ArrayList underDeps = new ArrayList();
            for (int underDepId : underDepIds) {
                underDeps.add(underDepId);
            }
            canLookDeps.addAll(underDeps);
        }
        if(currentUser.getLook_leader() == 1){
            int[] leaderIds = currentUser.getLeader();
            ArrayList leaders = new ArrayList();
            for (int leaderId : leaderIds) {
                    leaders.add(leaderId);
            }
            canLookUsers.addAll(leaders);
        }
        try {
			addDep(deps, users, "0", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each of the user's departments, walks up the parent_id chain until "0". Each ancestor is
	 * added along with every one of its subDeps other than the starting department. Example: own 7
	 * under 3, where 3 has subDeps 7 and 8 and its parent is 0, gives 3 and 8. Duplicates across
	 * departments are kept.
	 */
	private ArrayList getBureauDeps(Object[] selftDepIds) throws Exception{
        ArrayList result =  new ArrayList();

        for (Object selfDepId : selftDepIds) {
            Object parentDepId = ((HashMap)deps.get(selfDepId.toString())).get("parent_id");
            while(!parentDepId.toString().equals("0")){
                HashMap<String, Object> parentDep = (HashMap<String, Object>)deps.get(parentDepId.toString());
                result.add(parentDepId);
                Object[] tempDepIds = (Object[])parentDep.get("subDeps");
                for (Object tempDepId : tempDepIds) {
                    if(!tempDepId.toString().equals(selfDepId.toString())){
                        result.add(tempDepId);
                    }
                }
                parentDepId = ((HashMap)deps.get(parentDepId.toString())).get("parent_id");
            }
        }

        return result;
	}
	
	/**
	 * The guard skips calls that come before onCreate has built the adapters. The rebuilt elements
	 * start unchecked, while selectedElements is left as it is.
	 */
	public void onOrgStructChange() {
		if(elements != null && elementsData != null && treeViewAdapter != null){
			initData();
			treeViewAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void createMoreMenu(List<Map<String, Object>> dataList) {
		final Button btnMore = (Button)findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if (dataList.size() == 0) {			
			
		}else{			
			if (dataList.size() == 1) {
				HashMap<String, Object> item = (HashMap<String, Object>)dataList.get(0);
				Integer iconId = (Integer)item.get("img");
				if (iconId == null) {
					btnMore.setText(item.get("text").toString());	
					btnMore.setCompoundDrawables(null, null, null, null);
				}else{
					btnMore.setText("");
					Drawable icon = getResources().getDrawable(iconId);
			    	icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
			    	btnMore.setCompoundDrawables(null, null, icon, null);
				}
				View.OnClickListener onClickListener = (View.OnClickListener)item.get("onClick");
				btnMore.setOnClickListener(onClickListener);
				
				btnMore.setVisibility(View.VISIBLE);
			}else{
				View contentView =LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
				final ListView listView = (ListView)contentView.findViewById(R.id.list_moremenu);
				moreMenuList = dataList;
				// Maps each entry's "img" and "text" onto the row's image and text views.
				SimpleAdapter adp = new SimpleAdapter(this, moreMenuList,R.layout.listview_moremenu, new String[] { "img", "text" }, new int[] { R.id.img_mormenu,R.id.txt_mormenu });
				listView.setAdapter(adp);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						View.OnClickListener onClickListener = (View.OnClickListener)moreMenuList.get(position).get("onClick");
						// The chosen entry's action runs first. The popup is dismissed only if the
						// activity is not finishing, as it will be after ok.
						onClickListener.onClick(view);
						if(SelectMailContactsActivity.this == null || SelectMailContactsActivity.this.isFinishing()){
						}else{
							popMoreMenu.dismiss();
						}
					}
				});
				popMoreMenu = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popMoreMenu.setFocusable(true);  
				popMoreMenu.setOutsideTouchable(true);
				popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
				btnMore.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Builds the "in" extra from selectedElements. When forWeb is set, only users that have an
	 * "email" in the users map are included, as bracketed objects; otherwise it is the plain ids,
	 * so ids 5 and 9 give "5,9". The leading comma is cut with substring(1). The "out" extra lists
	 * checked external contacts as a bracketed array, or "" when none are checked.
	 */
	public void ok() throws Exception{
		String inRes = "";
		for(Element el : selectedElements){
			if(forWeb){
				if(users.containsKey(el.getId() + "")){
	    			HashMap<String, Object> user = (HashMap)users.get(el.getId() + "");
	    			if(user.get("email") != null){
	    				String email = user.get("email").toString();
	    				inRes += ",{id:" + el.getId() + ",name:'"+escapeJs(el.getContentText()) + "',email:'" + escapeJs(email) + "'}";
	    			}
	    		}
			}else{
				inRes += "," + el.getId();
			}
		}
		if(!inRes.equals("")){
			inRes = inRes.substring(1);
			if(forWeb){
				inRes = "[" + inRes + "]";
			}
		}
		String outRes = "";
		for(ContactsElement ele : outUsersData){
			if(ele.isChecked()){
				outRes += ",{id:" + ele.getId() + ",name:'"+escapeJs(ele.getName()) + "',email:'" + escapeJs(ele.getEmail()) + "'}";
			}
		}
		if(!outRes.equals("")){
			outRes = outRes.substring(1);
			outRes = "[" + outRes + "]";
		}
		
		Intent data = new Intent();
		data.putExtra("type", type);
		data.putExtra("in", inRes);
		data.putExtra("out", outRes);
		setResult(RESULT_OK, data);
		goBack();
	}
	
	/**
	 * Backslashes are escaped first so that the backslashes added by later replacements are not
	 * doubled. Example: O'Neil becomes O\'Neil. A null value becomes "null" through
	 * String.valueOf.
	 */
	private static String escapeJs(Object value) {
		String s = String.valueOf(value);
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back goes through goBack so the shared flags are reset. No result is set on this path,
		// so the caller gets RESULT_CANCELED.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Clears expanded and checked on the app-wide contact objects that this screen shares, so the
	 * next opening starts collapsed and unchecked.
	 */
	private void goBack(){
		for(ContactsElement ele : app.contactsGroups){
			ele.setExpanded(false);
		}
		for(ContactsElement ele : app.contactsUsers){
			ele.setIsChecked(false);
		}
		this.finish();
	}
	
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		}else if (v.getId() == R.id.btn_more) {
			// popMoreMenu is built only when createMoreMenu receives two or more entries.
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}
	
}
