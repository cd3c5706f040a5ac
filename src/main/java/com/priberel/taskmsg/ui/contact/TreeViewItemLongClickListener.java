/*
 * Handles long presses on the contact tree. For a user node other than the current user, it shows
 * a dialog titled with the node text. Its list offers a chat entry when chat is enabled, and phone
 * numbers once they load. The numbers come from the user/get service on a background thread and
 * are added to nameList and valueList through the Handler, so the two lists grow together.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreeViewItemLongClickListener implements AdapterView.OnItemLongClickListener  {
    private TreeViewAdapter treeViewAdapter;
    /**
     * Bound to the thread that builds this listener. Worker results are posted through it so the
     * dialog's lists change on that thread.
     */
    private Handler handler;
    
    public TreeViewItemLongClickListener(TreeViewAdapter treeViewAdapter) {
        this.treeViewAdapter = treeViewAdapter;
        handler = new Handler();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {

        final Context context = view.getContext();
        final Element element = (Element) treeViewAdapter.getItem(position);
        // Only user nodes other than the signed-in user get the menu; any other long press shows
        // nothing but is still consumed.
        if(element.getType().equals("user") && Utility.GetApplication(context).getCurrentUser(false).getUser_id() != element.getId())
        {
        	LinearLayout linearLayoutMain = new LinearLayout(context);
			linearLayoutMain.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			ListView listView = new ListView(context);
			// nameList feeds the dialog rows, and valueList holds the bare numbers in the same
			// order. When the chat entry leads nameList, the two are offset by one.
			final List<String> nameList = new ArrayList<String>();
			final ArrayList<String> valueList = new ArrayList<String>();
			if(Utility.GetApplication(context).getCurrentUser(false).getDisable_chat() == 0)
			{
				nameList.add("发起聊天");
			}
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.listitem_simple, R.id.tv_text, nameList);
			listView.setAdapter(adapter);
			linearLayoutMain.addView(listView);
			
			final AlertDialog dialog = new AlertDialog.Builder(context).setView(linearLayoutMain)
					.setTitle(element.getContentText()).show();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {
					// The chat check is repeated to find the offset. With chat enabled, row 0
					// opens chat and row 2 dials valueList[1]; with chat disabled, row 0 dials
					// valueList[0].
					if(Utility.GetApplication(context).getCurrentUser(false).getDisable_chat() == 0)
					{
						if(i == 0)
						{
							ApplicationHelper.openChat(context, ""+element.getId(), null,null, "", null,null);
						}
						else
						{
							Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+valueList.get(i-1))); 
							callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							context.startActivity(callIntent);
						}
					}
					else
					{
						Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+valueList.get(i))); 
						callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(callIntent);
					}
					// The dialog closes after any choice.
					dialog.dismiss();
				}
			});
	
	        // The dialog is already showing, with at most the chat entry. Numbers are appended
	        // when the reply arrives.
	        new Thread(new Runnable() {
	
	            @Override
	            public void run() {
	            	HashMap<String, Object> argsMap = new HashMap<String, Object>();
	            	argsMap.put("userId", element.getId());
	                try{
	                	HashMap<String, Object> retMap = ServerHelper.RequestService("sys","user/get",
								argsMap, Utility.GetApplication(context));
						final HashMap<String, Object> tMap = (HashMap<String, Object>)retMap.get("user");
	                	// A code of "0" means success. mobile, tel_short and tel_work are each
	                	// added only when present and not blank, in that order.
	                	if(retMap.get("code").toString().equals("0"))
	    				{
	                		handler.post(new Runnable() {
	                            public void run() {
							if(tMap.get("mobile") != null && !TextUtils.isEmpty(tMap.get("mobile").toString()))
							{
								nameList.add("拨打手机："+tMap.get("mobile"));
								valueList.add(tMap.get("mobile").toString());
							}
							if(tMap.get("tel_short") != null && !TextUtils.isEmpty(tMap.get("tel_short").toString()))
							{
								nameList.add("拨打小号："+tMap.get("tel_short"));
								valueList.add(tMap.get("tel_short").toString());
							}
							if(tMap.get("tel_work") != null && !TextUtils.isEmpty(tMap.get("tel_work").toString()))
							{
								nameList.add("拨打办公电话："+tMap.get("tel_work"));
								valueList.add(tMap.get("tel_work").toString());
							}
	                            	adapter.notifyDataSetChanged();
	                            }
	                        });
	    				}
	                }catch(Exception e){
	                	// On failure the error is logged and the dialog keeps whatever entries it
	                	// has.
	                	Utility.DebugError(e);
	                }finally{
	                	// Whatever the outcome, another refresh is posted while the dialog is
	                	// still showing.
	                	if(dialog != null && dialog.isShowing())
	                	{
	                		handler.post(new Runnable() {
	                            public void run() {
	                            	adapter.notifyDataSetChanged();
	                            }
	                        });
	                	}
	            	}
	            }
	
	        }).start ();
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

}
