/*
 * Shows a menu of group actions on a long press and runs the chosen one. Viewing starts an
 * activity right away. Delete, quit and cancel-favorite run GroupElement's blocking server calls
 * on new threads.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.Utility;

public class GroupItemLongClickListener implements AdapterView.OnItemLongClickListener {

    private GroupAdapter groupAdapter;

    public GroupItemLongClickListener(GroupAdapter groupAdapter) {
        this.groupAdapter = groupAdapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        final GroupElement element = (GroupElement) groupAdapter.getItem(position);
        final Context context = view.getContext();
        final MeansApplication app = Utility.GetApplication(context);

        // Menus by row: "user"/"temp" rows get view, delete or quit (chosen by isMine) and cancel
        // favorite; "app" rows get view and cancel favorite; rows of any other type get view only.
        String[] menus = null;
        if (element.getType().equals("用户群组") || element.getType().equals("临时讨论组")) {
            if (element.itemType.equals("user") || element.itemType.equals("temp")) {
                menus = new String[]{"查看群组", element.isMine() ? "删除群组" : "退出群组", "取消群收藏"};
            } else if (element.itemType.equals("app")) {
                menus = new String[]{"查看群组", "取消群收藏"};
            }
        } else {
            menus = new String[]{"查看群组"};
        }

        DialogHelper dialog = new DialogHelper(view.getContext());
        dialog.showDialogList(menus, new DialogHelper.OnChoiceDialogListener() {

            @Override
            public void onClick(int item) {
                // The index is a position in the menus array, so case 1 means cancel favorite for
                // "app" rows but delete or quit for "user"/"temp" rows.
                switch (item) {
                    case 0: {
                        // Uses the same label mapping as GroupItemClickListener; VIewGroupChat
                        // receives both values as strings.
                        String groupType = element.getType();
                        if (groupType.equals("用户群组") || groupType.equals("临时讨论组")) {
                            groupType = element.itemType;
                        } else if (groupType.equals("部门群组")) {
                            groupType = "dep";
                        } else if (groupType.equals("系统群组")) {
                            groupType = "role";
                        }

                        Intent intent = new Intent(context, VIewGroupChat.class);
                        intent.putExtra("groupId", "" + element.getId());
                        intent.putExtra("groupType", groupType);
                        context.startActivity(intent);
                    }
                    break;
                    case 1: {//删除群组/退出群组/取消收藏群组
                        if (element.itemType.equals("app")) {
                            // A thread is needed because the GroupElement methods wait on a server
                            // request.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    GroupElement.cancelFavoriteGroup(element.getId(), app, context);
                                }
                            }).start();
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (element.isMine()) {
                                        // itemType is passed as the group type, so the local
                                        // deletes match rows stored under "user" or "temp".
                                        GroupElement.deleteGroup(element.itemType, element.getId(), app, context);
                                    } else {
                                        GroupElement.quitGroup(element.itemType, element.getId(), app, context);
                                    }
                                }
                            }).start();
                        }
                    }
                    break;
                    // Only the three-entry "user"/"temp" menu reaches this case.
                    case 2: {//从收藏群组中删除
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                GroupElement.cancelFavoriteGroup(element.getId(), app, context);
                            }
                        }).start();
                    }
                    break;
                }
            }

        });
        // Returning true marks the long press as consumed, so the normal item click does not also
        // fire.
        return true;
    }

}
