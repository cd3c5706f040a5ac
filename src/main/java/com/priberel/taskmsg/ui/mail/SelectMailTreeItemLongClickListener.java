/*
 * Handles taps on the contact tree. A user entry toggles its selection, while a node with children
 * expands or collapses in place. Selection flips the flag, updates the checkbox, mirrors the flag
 * to the first matching entry in the full data and hands the entry to the gallery adapter. In
 * single-select mode it also unchecks one other checked user and calls the activity's ok().
 * Expanding inserts the node's direct children from the full data right after it in the visible
 * list, and collapsing removes the run of deeper rows that follow it. Both lists belong to the
 * adapter and are changed in place before notifyDataSetChanged.
 */
package com.priberel.taskmsg.ui.mail;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.ui.contact.GalleryAdapter;
import com.priberel.taskmsg.ui.contact.SelectorTreeViewAdapter;

import java.util.ArrayList;

/**
 * 选人界面 长按用户 - 选中当前用户
 */
public class SelectMailTreeItemLongClickListener implements AdapterView.OnItemClickListener {
    private SelectorTreeViewAdapter treeViewAdapter;
    private GalleryAdapter adapterSelected;
    private SelectMailContactsActivity activity;
    private boolean isMutiSelect;

    public SelectMailTreeItemLongClickListener(
            SelectorTreeViewAdapter treeViewAdapter,
            GalleryAdapter adapterSelected,
            SelectMailContactsActivity activity,
            boolean isMutiSelect) {
        this.treeViewAdapter = treeViewAdapter;
        this.adapterSelected = adapterSelected;
        this.activity = activity;
        this.isMutiSelect = isMutiSelect;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Positions index the visible rows in elements, while elementsData holds every entry and
        // supplies children when a node opens.
        Element e = (Element) treeViewAdapter.getItem(position);
        ArrayList<Element> elements = treeViewAdapter.getElements();
        ArrayList<Element> elementsData = treeViewAdapter.getElementsData();

        if (e.getType().toString().equals("user")) {
            // 只对用户层做单选操作

            e.setIsChecked(e.isChecked() ? false : true);  // 1. 更改状态
            CheckBox cb = (CheckBox) view.findViewById(R.id.nodeCheckbox);
            cb.setChecked(e.isChecked());  // 2. 更改CheckBox状态

            // 更改原始数据内部状态
            for (Element el : elementsData) {
                if (el.getType().equals(e.getType())
                        && el.getId() == e.getId()) {
                    el.setIsChecked(e.isChecked());
                    // Stops at the first entry with the same type and id, unlike the search-list
                    // handler, which updates every match.
                    break;
                }
            }

            // 3. 为Gallery添加当前选中
            this.adapterSelected.processElement(e);


            // 不能多选，要不，点击项目直接结束
            if (isMutiSelect) {
                return;
            } else {
                // 单选，先去除之前选中的
                for (Element el : elementsData) {
                    if (!el.getType().equals("user")) {
                        continue;
                    }
                    if (el.getId() == e.getId()) {
                        continue;
                    }
                    if (el.isChecked()) {
                        el.setIsChecked(false);
                        adapterSelected.processElement(el);
                        break;
                    }
                }
                try {
                    this.activity.ok();
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // User entries never reach the expand and collapse code below.
                return;
            }
        }

        if (e.isHasChildren()) {
            try {
                if (e.isExpanded()) {
                    // 收缩
                    e.setExpanded(false);
                    ArrayList<Element> elementsToDel = new ArrayList<Element>();
                    // Collects the unbroken run of rows deeper than this node, grandchildren
                    // included. For example, a level-1 node at position 3 with rows 4 and 5 at
                    // level 2 and row 6 at level 1 loses rows 4 and 5.
                    for (int i = position + 1; i < elements.size(); i++) {
                        if (e.getLevel() < elements.get(i).getLevel()) {
                            elementsToDel.add(elements.get(i));
                        } else {
                            break;
                        }
                    }
                    elements.removeAll(elementsToDel);
                    treeViewAdapter.notifyDataSetChanged();

                } else {
                    // 展开
                    e.setExpanded(true);
                    // Direct children go in right after the node, at position+1, position+2 and so
                    // on, in elementsData order. Each is marked collapsed because its own children
                    // are not inserted.
                    int i = 1;
                    for (Element item : elementsData) {
                        if (item.getParendId() == e.getId()) {
                            item.setExpanded(false);
                            elements.add(position + i, item);
                            i++;
                        }
                    }
                    treeViewAdapter.notifyDataSetChanged();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

    }

}
