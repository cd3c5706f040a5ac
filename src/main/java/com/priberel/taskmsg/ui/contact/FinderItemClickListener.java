/*
 * Routes a tap on a search result by friendship: a user already in the organization's "friends"
 * map opens the normal profile view, and anyone else opens ViewFriendUserActivity in "apply" mode
 * so a friend request can be sent.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;

public class FinderItemClickListener implements AdapterView.OnItemClickListener {
    private FinderAdapter finderAdapter;
    private FindUserActivity act;

    public FinderItemClickListener(FinderAdapter finderAdapter, FindUserActivity act) {
        this.finderAdapter = finderAdapter;
        this.act = act;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

        FriendElement element = (FriendElement) finderAdapter.getItem(position);
		// The friends map is keyed by the user id as a string, so the int id is concatenated with
		// "" before the lookup; if the org has no "friends" entry, the user is treated as a
		// non-friend.
		if (Utility.GetApplication(act).getOrg().containsKey("friends")
				&& ((HashMap<String, Object>) (Utility.GetApplication(act)
						.getOrg().get("friends"))).containsKey(element.getId()
						+ "")) {
			ApplicationHelper.viewUser(view.getContext(), element.getId());
		} else {
			Intent intent = new Intent();
			intent.setClass(act, ViewFriendUserActivity.class);
			intent.putExtra("userid", element.getId());
			intent.putExtra("mode", "apply");
			act.startActivity(intent);
		}
	}

}
