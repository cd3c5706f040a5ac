/*
 * Handles taps in the group member grid, whose last two entries are the add and delete buttons.
 * The delete button toggles a delete mode that hides the add button, and in that mode tapping a
 * user removes them unless it is the current user or too few members would remain.
 */
package com.priberel.taskmsg.ui.contact;

import android.view.View;
import android.widget.AdapterView;

import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.Utility;

public class GroupAddItemClickListener implements AdapterView.OnItemClickListener {
    private GroupAddAdapter adapter;

    public GroupAddItemClickListener(GroupAddAdapter adapter) {
        this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

        Element element = (Element) adapter.getItem(position);
		if (element.getType().equals("btnAdd")) {
			// Collects user ids as ",5,9" and strips the leading comma to give "5,9", which is
			// passed to the user selector so current members are preselected.
			String userIds = "";
            for(Element el : adapter.getElements())
            {
                if(el.getType().equals("user"))
                {
                    userIds += "," + el.getId();
                }
            }
            if(!userIds.equals(""))userIds = userIds.substring(1);
			ApplicationHelper.openUserSelector(view.getContext(),
					"添加成员", userIds, null, false,
					false, 1000);
		} else if (element.getType().equals("btnDel")) {
            // Leaving delete mode inserts a new add button just before the last element, the
            // delete button, restoring the add/delete pair at the end.
            if(adapter.delMode)
            {
                adapter.delMode = false;
                adapter.getElements().add(adapter.getCount() - 1, new Element("btnAdd", "", 0, 0, 0, false, false, 0, 0));
                adapter.notifyDataSetChanged();
            }else {
                // Entering delete mode removes the element just before the last one, the add
                // button, and only when there are more than two elements, so there is at least one
                // entry besides the two buttons.
                if (adapter.getCount() > 2) {
                    adapter.delMode = true;
                    adapter.getElements().remove(adapter.getCount() - 2);
                    adapter.notifyDataSetChanged();
                }
            }
		} else if (element.getType().equals("user")) {
            if(adapter.delMode)
            {
                if(element.getId() == Utility.GetApplication(view.getContext()).getCurrentUser(false).getUser_id())
                {
                    ApplicationHelper.toastShort(view.getContext(), "您不能删除自己");
                }
                else if(adapter.getElements().size() <= 4)
                {
                    ApplicationHelper.toastShort(view.getContext(), "至少保留3个参与者");
                }
                else {
                    adapter.getElements().remove(element);
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                ApplicationHelper.viewUser(view.getContext(), element.getId());
            }
        }
	}
}
