/*
 * Runs the server request that removes one member from a group, then mirrors the change on screen
 * and in local state. On code "0", it posts the list and title update to the view's thread,
 * rebuilds the member id array and stores it with the group name returned by the server. Finally
 * it records a notice message about the removal. Any exception is logged and shown as a
 * save-failure alert.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.view.View;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;

class GroupViewItemClickListenerClosure implements Runnable {
    final GroupViewItemClickListener listener;
    final Element element;
    final MeansApplication app;
    final View view;
    final Context context;

    GroupViewItemClickListenerClosure(GroupViewItemClickListener listener,
                                      Element element, MeansApplication application,
                                      View view, Context context) {
        this.listener = listener;
        this.element = element;
        this.app = application;
        this.view = view;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            final HashMap<String, Object> requests = new HashMap<String, Object>();
            requests.put("groupId", this.listener.groupId);
            // The member to remove is sent as a single id in string form.
            requests.put("userIdList", "" + this.element.getId());
            HashMap<String, Object> responseData = ServerHelper.RequestService(
                    "sys", "group/deleteUser", requests, this.app);
            if (responseData.get("code").toString().equals("0")) {
                final String groupName = responseData.get("groupName")
                        .toString();
                // The adapter and title are changed through view.post, which runs them on the UI
                // thread that owns the list.
                this.view.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.adapter.getElements().remove(element);
                        listener.activity.changeGroupName(groupName);
                        listener.adapter.notifyDataSetChanged();
                    }
                });

                // Rebuild the member list without the removed user
                Group group = listener.activity.getGroupData();
                // new_users is one shorter and gets every id except the removed one, e.g. [3, 7,
                // 9] minus 7 gives [3, 9]. It is sized for exactly one match.
                int[] users = group.getUsers();
                int[] new_users = new int[users.length - 1];
                int k = 0;
                for (int i = 0; i < users.length; i++) {
                    boolean delFlag = false;
                    if (element.getId() == users[i])
                        delFlag = true;

                    if (!delFlag) {
                        new_users[k] = users[i];
                        k++;
                    }
                }

                Local_user localUser = app.getCurrentUser(false);
                // If the current user's group map holds this group, that copy is updated and an
                // org-structure broadcast goes out; otherwise only the activity's own Group object
                // is updated.
                if (localUser.getGroups() != null && localUser.getGroups().get("" + group.getId()) != null) {
                    Group gp = localUser.getGroups().get("" + group.getId());
                    gp.setUsers(new_users);
                    gp.setName(groupName);

                    BroadcastHelper.getInstance().sendNativeBroadcast(this.app, "com.taskmsg.orgStructChange", "");
                } else {
                    group.setUsers(new_users);
                    group.setName(groupName);
                }

                MessageHelper.setMessageStatus(1);
                // The notice names the removed user through UserHelper and uses the renamed
                // group's type, id and name.
                MessageHelper.insertNoticeMessage(this.app, "您将" + UserHelper.getUserNameById(this.element.getId(), this.context, null) + "移出群聊",
                        group.getType(), group.getId(), group.getName(), null);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
            // The alert carries the exception message after the "save failed" prefix.
            ApplicationHelper.Alert(this.context, "保存失败：" + ex.getMessage());
        }
    }
}
