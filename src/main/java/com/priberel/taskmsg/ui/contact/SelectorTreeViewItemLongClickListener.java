/*
 * Offers bulk selection of a department's users on long press in the tree list. Users, departments
 * without children, and departments for which Element.getDepUsers finds no users are left alone,
 * and the press is not consumed. Otherwise a dialog titled with the department's text lets the
 * user check or uncheck every listed user in the full data. Each changed user is reported to the
 * selection strip, and the list is refreshed.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * 部门列表项长按监听器
 */

public class SelectorTreeViewItemLongClickListener implements AdapterView.OnItemLongClickListener {
	//部门适配器
	private SelectorTreeViewAdapter treeViewAdapter;
	//已选人员适配器
	private GalleryAdapter adapterSelected;
	public SelectorTreeViewItemLongClickListener(SelectorTreeViewAdapter treeViewAdapter,GalleryAdapter adapterSelected){
		this.treeViewAdapter = treeViewAdapter;
		this.adapterSelected = adapterSelected;	        
	}
	/* 
	 * 长按事件
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		Element e = (Element)treeViewAdapter.getItem(pos);
		 treeViewAdapter.getElements();
		 ArrayList<Element> elementsData = treeViewAdapter.getElementsData();
		 //长按员工的情况不予处理
		 if (e.getType().equals("user"))
         {
             return false;
         }
         else
         {
             //没有下级的部门，长按无效
             if (!e.isHasChildren())
             {
                 return false;
             }
             else {
                 //获取当前部门的所有员工列表
                 String empList = Element.getDepUsers(e.getId(), elementsData);
                 //部门下没有员工时不处理
                 if (empList.equals(""))
                 {
                     return false;
                 }
                 else
                 {
                     // The id string is treated as comma-prefixed: ",5,9" becomes "5,9" and splits
                     // into 5 and 9.
                     final String finalUserIds = empList.substring(1);                     
                     Context ctx = view.getContext();
                     new AlertDialog.Builder(ctx).setItems(new String[]{"选中本部门" , "取消本部门选中"}, 
             				new DialogInterface.OnClickListener(){
             					public void onClick(DialogInterface dialog, int which){
             					dialog.dismiss();
             					String [] ids = finalUserIds.split(",");
								// Each user in the full data is matched against every listed id; a
								// match sets the flag from the chosen item (0 checks, 1 clears)
								// and ends the inner loop for that user.
								for(Element o : elementsData)
		             			{
		             				if(o.getType().equals("user")){
		             					for(String userId : ids){
		             						// A non-numeric id token throws here, inside the
		             						// dialog callback.
		             						if(o.getId() == Integer.parseInt(userId)){
				                 				o.setIsChecked(which == 0 ? true : false);
				                 				 //更新已选人员
				                                adapterSelected.processElement(o);
			                                    break;
		             						}
		             					}
		             				}
		             			}
								treeViewAdapter.notifyDataSetChanged();
             			}                     		
             		}).setTitle(e.getContentText()).show();
                     // Returning true consumes the long press once the dialog is shown.
                     return true;
                 }
             }
         }
	}

}
