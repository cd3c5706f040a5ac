/*
 * Handles taps on rows of the user-selector search list, acting only on elements of type "user". A
 * tap sets the element's checked state, mirrors it on the row's checkbox and on matching entries
 * in the search data, refreshes the tree adapter and passes the element to the selected-people
 * gallery. In single-select mode it also unchecks every other checked user and confirms the choice
 * through the activity.
 */
package com.priberel.taskmsg.ui.contact;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.priberel.taskmsg.R;

import java.util.ArrayList;

/**
 * 搜索项点击监听器
 */

public class SelectorSearchItemClickListener implements AdapterView.OnItemClickListener {
	//搜索适配器
	private SelectorTreeViewAdapter searchAdapter;
	private SelectorTreeViewAdapter treeViewAdapter;
	//已选人员适配器
	private GalleryAdapter adapterSelected;
	private SelectUserActivity activity;
	private boolean isMutiSelect;
	/**
	 * 构造函数
	 * @param searchAdapter
	 * @param treeViewAdapter
	 * @param adapterSelected
	 * @param activity
	 * @param isMutiSelect
	 */
	public SelectorSearchItemClickListener(SelectorTreeViewAdapter searchAdapter,SelectorTreeViewAdapter treeViewAdapter,GalleryAdapter adapterSelected,SelectUserActivity activity,boolean isMutiSelect){
		this.searchAdapter = searchAdapter;
		this.treeViewAdapter = treeViewAdapter;
		this.adapterSelected = adapterSelected;
		this.activity = activity;
		this.isMutiSelect = isMutiSelect;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Element e = (Element)searchAdapter.getItem(pos);
	    ArrayList<Element> elementsData = searchAdapter.getElementsData();
		// Rows of any other type are ignored.
		if (e.getType().equals("user"))
		{
			// Multi-select toggles the state, while single-select always sets it to true.
			e.setIsChecked(!isMutiSelect || !e.isChecked());
     		CheckBox checkBox = (CheckBox) view.findViewById(R.id.nodeCheckbox);                       	
     		checkBox.setChecked(e.isChecked());
     		for(Element o : elementsData)
     		{
     			// Keeps equal entries in the search data consistent with the tapped one.
     			if(o.getType().equals(e.getType()) && o.getId() == e.getId()){
     				o.setIsChecked(e.isChecked());
     			}
     		}
             //通知treeview刷新
     		treeViewAdapter.notifyDataSetChanged();
             //更新已选人员
             adapterSelected.processElement(e);
             if(!isMutiSelect){
            	 for(Element o : elementsData){
            		 // Clears other checked users so single-select ends with only one user
            		 // checked.
            		 if(o.getType().equals("user") && o.getId() != e.getId() && o.isChecked()){
            			 o.setIsChecked(false);
            			 adapterSelected.processElement(o);
            		 }
            	 }
            	 try {
					// Exceptions from confirming are only printed, so the tap itself never fails.
					activity.ok();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
             }
		}
		
	}

}
