/*
 * Opens the chat for a tapped group row, then finishes the group list activity.
 */
package com.priberel.taskmsg.ui.contact;

import android.view.View;
import android.widget.AdapterView;

import com.priberel.taskmsg.util.ApplicationHelper;

public class GroupItemClickListener implements AdapterView.OnItemClickListener {
    private GroupAdapter groupAdapter;
    private ListGroupActivity activity;

    public GroupItemClickListener(ListGroupActivity activity, GroupAdapter groupAdapter) {
        this.groupAdapter = groupAdapter;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps the display label to a chat group type: the first two labels defer to itemType, the
        // department label gives "dep" and the system label gives "role". Any other label passes
        // through unchanged.
        GroupElement element = (GroupElement) groupAdapter.getItem(position);
        String groupType = element.getType();
        if (groupType.equals("用户群组") || groupType.equals("临时讨论组")) {
            groupType = element.itemType;
        } else if (groupType.equals("部门群组")) {
            groupType = "dep";
        } else if (groupType.equals("系统群组")) {
            groupType = "role";
        }
        int groupId = element.getId();
        // The id is passed as a string. Finishing the activity takes the list off the back stack.
        ApplicationHelper.openChat(view.getContext(), null, groupType, "" + groupId, element.getName(), null, null);
        activity.finish();
    }
}
