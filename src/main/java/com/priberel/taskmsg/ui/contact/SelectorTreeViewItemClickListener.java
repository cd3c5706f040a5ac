/*
 * Handles taps on the user picker's tree list. A user row is checked or toggled, the change is
 * mirrored into the full data, and the element is passed to the selection strip. In single-select
 * mode every other checked user is cleared before the activity's ok() runs. A department with
 * children expands or collapses by inserting into or removing from the adapter's visible list,
 * using node levels and parent ids from the full data. Any exception is only printed.
 */
package com.priberel.taskmsg.ui.contact;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.priberel.taskmsg.R;

import java.util.ArrayList;

/**
 * 部门列表项点击监听器
 */

public class SelectorTreeViewItemClickListener implements AdapterView.OnItemClickListener {

	//部门适配器
	private SelectorTreeViewAdapter treeViewAdapter;
	//已选人员适配器
	private GalleryAdapter adapterSelected;
	private SelectUserActivity activity;
	private boolean isMutiSelect;
	/**
	 * 构造函数
	 * @param treeViewAdapter
	 * @param adapterSelected
	 * @param activity
	 * @param isMutiSelect
	 */
	public SelectorTreeViewItemClickListener(SelectorTreeViewAdapter treeViewAdapter,GalleryAdapter adapterSelected,SelectUserActivity activity,boolean isMutiSelect){
		this.treeViewAdapter = treeViewAdapter;
		this.adapterSelected = adapterSelected;
		this.activity = activity;
		this.isMutiSelect = isMutiSelect;
	}
	/* 
	 * 点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Element e = (Element)treeViewAdapter.getItem(pos);
         //集成本地两份数据，一个效果数据，一个原始数据
         ArrayList<Element> elements = treeViewAdapter.getElements();
         ArrayList<Element> elementsData = treeViewAdapter.getElementsData();
         // A department row without children matches neither branch below, so tapping it changes
         // nothing.
         try{
             //点击员工时切换选中状态
             if (e.getType().equals("user"))
             {

                 // Single-select always sets true, so tapping an already checked user keeps it
                 // checked; multi-select flips the current state.
                 e.setIsChecked(!isMutiSelect || !e.isChecked());

                 CheckBox checkBox = (CheckBox) view.findViewById(R.id.nodeCheckbox);

                 checkBox.setChecked(e.isChecked());

                 // Only the first full-data entry with the same type and id is updated.
                 for (Element o : elementsData)
                 {
                     if (o.getType().equals(e.getType()) && o.getId() == e.getId())
                     {
                         o.setIsChecked(e.isChecked());
                         break;
                     }
                 }
                 //更新已选人员
                 adapterSelected.processElement(e);
                 if (!isMutiSelect)//单选的直接退出
                 {
                     // Unchecks and reports each other checked user, so only the tapped user
                     // remains when ok() builds the result.
                     for (Element o : elementsData)
                     {
                         if (o.getType().equals("user") && o.getId() != e.getId() && o.isChecked())
                         {
                        	 o.setIsChecked(false);
                        	 adapterSelected.processElement(o);
                         }
                     }
                     activity.ok();
                     return;
                 }
             }
             else if(e.isHasChildren())
             {
                 //收起
                 if (e.isExpanded()) {
                	 
                     e.setExpanded(false);
                     ArrayList<Element> elementsToDel = new ArrayList<Element>();
                     // Collects the consecutive rows below that have a deeper level. Example: a
                     // department at pos 2, level 1, followed by rows of level 2, 3 and 1, removes
                     // the two deeper rows and stops at the level-1 row.
                     for (int iPos = pos + 1; iPos < elements.size(); iPos++)
                     {
                         //级别比当前部门大的即为其下级项
                         if (e.getLevel() < elements.get(iPos).getLevel())
                         {
                             elementsToDel.add(elements.get(iPos));
                         }
                         else break;
                     }

                     elements.removeAll(elementsToDel);
                     treeViewAdapter.notifyDataSetChanged();
             }
             //展开
             else {
                     e.setExpanded(true);
                     //为实现层次展开
                       int iPos = 1;
                       for (Element o : elementsData)
                       {
                           if (o.getParendId() == e.getId())
                           {
                               // Children are inserted collapsed, so their own descendants stay
                               // hidden until tapped.
                               o.setExpanded(false);
                               elements.add(pos + iPos, o);
                               iPos++;
                           }
                       }

                       treeViewAdapter.notifyDataSetChanged();
               }
         }
         
     }catch(Exception ex){
    	 ex.printStackTrace();
     }

	}
}
