/*
 * Lists the current user's saved drafts, newest first, from JSON files in the taskmsg_drafts cache
 * directory. A tapped draft reopens in the template send screen or the plain send screen,
 * depending on its template id. A long press deletes the draft's file and its row after a
 * confirmation dialog. The more button offers creating a new message through the same two screens.
 * The edit request (1002) and the new request (1001) both reload the list from disk when they
 * return RESULT_OK.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 任信草稿箱
 */
public class RenXinDraftsActivity extends BaseActivity {
	private Handler handler;
    private RenxinAdapter adapter;
	private FileCacheHelper renxinCache;

    private ListView listView;
    
    private List<RenXinElement> elements;
    
    private TextView titleView;
    private TextView notice;
    
	private PopupWindow popMoreMenu;

	/**
	 * Cache directory used by both loading and deleting; each file holds one draft as a JSON map.
	 */
	private static final String dirName="taskmsg_drafts";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.renxin_drafts);

        this.listView = (ListView) this.findViewById(R.id.listview);

        this.titleView = (TextView) this.findViewById(R.id.txt_title);
        this.notice = (TextView) this.findViewById(R.id.notice);
        
        this.titleView.setText("草稿箱");
	
        this.elements = new ArrayList<RenXinElement>();
        this.handler = new Handler();

        // The adapter holds this same elements list, so initData refills it in place and then only
        // calls notifyDataSetChanged.
        adapter = new RenxinAdapter(this, this.elements, new ArrayList<>()); 

        this.listView.setAdapter(adapter);
        
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RenXinElement ele = RenXinDraftsActivity.this.elements.get(position);
				int templateId = ele.getTemplate_id();
				// Drafts saved from a template carry a positive template_id and reopen in the
				// template send screen; 0 or less means the plain send screen.
				if (templateId > 0) {
					Intent intent = new Intent(RenXinDraftsActivity.this, RenXinTemplateSendActivity.class);
					intent.putExtra("id", ele.getTemplate_id());
					intent.putExtra("name", ele.getHeadName());
					intent.putExtra("draft_id", ele.getId());
					intent.putExtra("draft_name", ele.getDraftName());
					startActivityForResult(intent, 1002);
				} else {
					Intent intent = new Intent(RenXinDraftsActivity.this, RenXinSendActivity.class);
					intent.putExtra("draft_id", ele.getId());
					intent.putExtra("draft_name", ele.getDraftName());
					startActivityForResult(intent, 1002);
				}
			}
		});
        
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				DialogHelper dialog=new DialogHelper(RenXinDraftsActivity.this, "删除草稿");
				dialog.showDialog(new DialogHelper.OnDialogListener(){
					@Override
					public void onClick() {
						// position is captured when the press happens, and the file name is the
						// draft_name loaded into that element.
						renxinCache.delete(dirName, elements.get(position).getDraftName());
						elements.remove(position);
		        		adapter.notifyDataSetChanged();
					}
				});
				return true;
			}
        });
        
        // Builds the more menu before any data loads, so the button is set up even if loading
        // fails.
        this.onSelect();
		
        try {
			this.initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

    private void initData() throws Exception{
    	// Clearing first lets onActivityResult call this method again without duplicating rows.
    	this.elements.clear();
    	// The cache helper is created here, so the delete handler relies on initData having run
    	// first.
    	this.renxinCache = new FileCacheHelper(this);
    	
    	// A null listing leaves the list cleared without refreshing the adapter or the notice.
    	if (renxinCache.getFiles(dirName)!=null) {
    		String[] files=renxinCache.getFiles(dirName);
        	for (int i=0;i<files.length;i++) {
            	// Each file is parsed on its own. A bad file, such as one with an unparsable
            	// sender_time or no draft_id, is skipped and the rest still load.
            	try {
            		String args=renxinCache.get(dirName,files[i]);
            		HashMap<String, Object> resMap = ((HashMap<String, Object>)Utility.CreateGson().fromJson(args,this.app.mapTypeToken));
            	
    				// Only drafts whose sender_id equals the current user's id are listed; the
    				// others stay on disk.
    				if (Integer.parseInt(resMap.get("sender_id").toString())==this.app.getCurrentUser(false).getUser_id()) {	            	
		            	//添加到列表
		    			RenXinElement e = new RenXinElement();
		    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		    			e.setType(0);
		    		
		    			e.setId(Integer.parseInt(resMap.get("draft_id").toString()));
		    			e.setDraftName(resMap.get("draft_name").toString());
		    			//模板发送,已发模板id!=0
		    			e.setTemplate_id(Integer.parseInt(resMap.get("template_id").toString()));
		    			e.setOther_id(resMap.get("sender_id").toString());
		    			// Every draft row gets the same fixed values here: type 0 and send status
		    			// -1.
		    			e.setSend_status(-1);
		    			e.setSendtime(sdf.parse(resMap.get("sender_time").toString()));
		    			
		    			if (resMap.containsKey("title"))
		    				e.setHeadName(resMap.get("title").toString());
		    	
		    			if (resMap.containsKey("主题"))
		    				e.setTitle(resMap.get("主题").toString());
		    			
		    			if (resMap.containsKey("内容"))
		    				e.setLast_summary("["+this.app.getCurrentUser(false).getName()+"]"+resMap.get("内容").toString());
		    		
		    			if (resMap.containsKey("标签"))
		    				e.setTag_color(((HashMap<String, Object>)resMap.get("标签")).get("color").toString());
		    		
		    			// The voice code key decides whether seconds are read, but the seconds
		    			// come from the 语音_second key, which must also exist or this draft is
		    			// skipped.
		    			if (resMap.containsKey("语音_code"))
		    				e.setVoice_seconds(Integer.parseInt(resMap.get("语音_second").toString()));
		    		
		    			// Counts act as flags here: any photo or capture key gives 1, whatever the
		    			// number of images.
		    			if (resMap.containsKey("图片_P")|| resMap.containsKey("拍照_P"))
		    				e.setPhoto_count(1);
		    		
		    			if (resMap.containsKey("附件_P"))
		    				e.setAttch_count(1);
		    		
		    			this.elements.add(e);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			} 		
            }
	
        	//Sort
			Collections.sort(this.elements, new Comparator<RenXinElement>(){
				@Override
				public int compare(RenXinElement object1, RenXinElement object2) {
					// Comparing date2 to date1 sorts in descending order, so a draft from 10:30 is
					// listed above one from 09:00.
					Date date1 = object1.getSendtime();
					Date date2 = object2.getSendtime();
					return date2.compareTo(date1);
				}
			});		
			
			adapter.notifyDataSetChanged();

	        // The notice is shown only when no draft passed the user filter.
	        if(this.elements.size() == 0){
	            notice.setVisibility(View.VISIBLE);
	        }else{
	            notice.setVisibility(View.GONE);
	        }
    	}
    }
	       
    //更多按钮
	public void onSelect(){       	
        //初始化更多选择
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        Map<String, Object> newMap = new HashMap<String, Object>();
        newMap.put("img", R.drawable.icon_add);
        // The spaces are for the popup layout; the single-button branch strips them.
        newMap.put("text", "新        建");
        newMap.put("onClick", new View.OnClickListener() {          
            @Override
            public void onClick(View v){
            	newCreate();
            }
        });
        moreMenuList.add(newMap);
        
        // With exactly one entry, createMoreMenu puts the icon on the button and wires this
        // listener to it directly.
        this.createMoreMenu(moreMenuList);		 
	}
	
    @Override
    public void createMoreMenu(final List<Map<String, Object>> dataList){
    	//更多菜单按钮
        final Button btnMore=(Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener(){          
            @Override
            public void onClick(View v){
            	RenXinDraftsActivity.this.onToolButtonClick(btnMore);
            }
        });
        
        // The button starts hidden and without text; only the non-empty branches below make it
        // visible.
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        
        // An empty menu leaves the button invisible, with its listener still pointing at
        // onToolButtonClick.
        if(dataList.size() == 0)
        	return;
        
        //单个菜单
        else if(dataList.size() == 1){
        	HashMap<String, Object> menu = (HashMap<String, Object>)dataList.get(0);

        	Integer iconId = (Integer)menu.get("img");
        	// Without an icon, the text becomes the label with spaces removed, so "新        建"
        	// shows as "新建".
        	if (iconId == null) {
        		String name = menu.get("text").toString().replaceAll(" ", "");
        		btnMore.setText(name);
        		btnMore.setCompoundDrawables(null, null, null, null);
        	}
        	else{
        		btnMore.setText("");
        		Drawable icon = this.getResources().getDrawable(iconId);
        		// setCompoundDrawables needs explicit bounds, unlike the intrinsic-bounds call
        		// above.
        		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        		btnMore.setCompoundDrawables(null, null, icon, null);
        	}
        	
            View.OnClickListener onClickListener = (View.OnClickListener)menu.get("onClick");
            // Replaces the listener set above, so a tap runs the single item's action and no popup
            // is involved.
            btnMore.setOnClickListener(onClickListener);

            btnMore.setVisibility(View.VISIBLE);
        }
        
        //多个菜单PopUp
        else{      	
			View contentView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu,null);
			ListView listView=(ListView) contentView.findViewById(R.id.list_moremenu);
            SimpleAdapter adp = new SimpleAdapter(this,
            		dataList,//需要绑定的数据
                    R.layout.listview_moremenu,//每一行的布局
                    //动态数组中的数据源的键对应到定义布局的View中
                    new String[] {"img","text"},
                    new int[] {R.id.img_mormenu,R.id.txt_mormenu}
                );
            listView.setAdapter(adp);  
            
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int which,long id) {
                    View.OnClickListener onClickListener = 
                    		(View.OnClickListener) dataList.get(which).get("onClick");
                    onClickListener.onClick(v);
                    	
					// The action may finish the activity; the popup is dismissed only when it has
					// not.
					if(RenXinDraftsActivity.this == null || RenXinDraftsActivity.this.isFinishing()){
						return;
					}
					popMoreMenu.dismiss();
				}
			});
				
			popMoreMenu=new PopupWindow(contentView,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Being focusable and having a background drawable lets touches outside close the
			// popup.
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());       
			btnMore.setVisibility(View.VISIBLE);  
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
        	// Both request codes reload from disk; posting defers the reload to a later turn of
        	// the message loop.
        	if (requestCode == 1001 || requestCode == 1002){
        		this.handler.post(new Runnable(){

					@Override
					public void run() {
						try {
							initData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
        		});
        	}
        }
    }
    
	public void newCreate(){
		final String[] menu={"默认模板","自定义模板"};
		DialogHelper dialog=new DialogHelper(this);
		dialog.showDialogList(menu,new DialogHelper.OnChoiceDialogListener(){
			@Override
			public void onClick(int i) {
		        // Choice 0 opens the plain send screen and 1 the template list. Both use request
		        // 1001, so a result of RESULT_OK reloads the drafts.
		        switch(i){				
			        case 0://默认模板
			        {
					    Intent intent=new Intent(RenXinDraftsActivity.this,RenXinSendActivity.class);
					    startActivityForResult(intent,1001);
                    	break;
			        }
				
			        case 1://自定义模板
			    	{
					    Intent intent=new Intent(RenXinDraftsActivity.this,RenXinTemplateActivity.class);
					    startActivityForResult(intent,1001);
					    break;    			
			    	}

			        default:
			        	break;
		        }
			}
		});
	}
	
	//返回及更多按钮
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			this.goBack();
		} else if (v.getId() == R.id.btn_more) {
			// popMoreMenu is assigned only by the multi-item branch of createMoreMenu.
			this.popMoreMenu.showAsDropDown(v,0,0);
		}
	}
	
	private void goBack() {
		// Returns RESULT_OK on every exit through this path, whether or not anything changed.
		this.setResult(RESULT_OK);
	    this.finish();	
	}
}
