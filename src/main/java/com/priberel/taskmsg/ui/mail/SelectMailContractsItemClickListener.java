/*
 * Handles taps on the contact picker's search result list. A tap on a user entry flips its checked
 * flag and updates the row's checkbox. It copies the flag to every search entry with the same type
 * and id, redraws the tree list and passes the entry to the gallery adapter of chosen contacts.
 * Without multi-select it then finishes through the activity's ok(). Other entries are ignored.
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
 * 选人界面 搜索列表单击事件
 */
public class SelectMailContractsItemClickListener implements AdapterView.OnItemClickListener {

	private SelectorTreeViewAdapter searchAdapter;
	private SelectorTreeViewAdapter treeViewAdapter;
	private GalleryAdapter adapterSelected;
	private SelectMailContactsActivity activity;
	private boolean isMutiSelect;

	public SelectMailContractsItemClickListener(
			SelectorTreeViewAdapter searchAdapter,
			SelectorTreeViewAdapter treeViewAdapter,
			GalleryAdapter adapterSelected, SelectMailContactsActivity activity,
			boolean isMutiSelect) {
		this.searchAdapter = searchAdapter;
		this.treeViewAdapter = treeViewAdapter;
		this.adapterSelected = adapterSelected;
		this.activity = activity;
		this.isMutiSelect = isMutiSelect;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try {
			Element e = (Element) searchAdapter.getItem(position);
			ArrayList<Element> elementsData = searchAdapter.getElementsData();

			// Only entries whose type prints as "user" can be selected; group entries fall through
			// with no effect.
			if (e.getType().toString().equals("user")) {
				// 只对用户层做单选操作
				e.setIsChecked(!e.isChecked()); // 1. 更改状态
				CheckBox cb = (CheckBox) view.findViewById(R.id.nodeCheckbox);
				cb.setChecked(e.isChecked()); // 2. 更改CheckBox状态

				// 更改原始数据内部状态
				for (Element el : elementsData) {
					// There is no break here, so every entry sharing the type and id is updated
					// and duplicates stay in step.
					if (el.getType().equals(e.getType())
							&& el.getId() == e.getId()) {
						el.setIsChecked(e.isChecked());
					}
				}

				this.treeViewAdapter.notifyDataSetChanged(); // 4. 刷新原TreeView界面状态

				// 对已添加到上部Gallery的数据进行加减
				this.adapterSelected.processElement(e);

				// 不能多选，要不，点击项目直接结束
				if (isMutiSelect) {
					return;
				} else {
					try {
						// In single-select mode the first chosen user completes the picker; a
						// failure in ok() is only printed.
						this.activity.ok();
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
