package com.priberel.taskmsg.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.Utility;

/**
 * 群组信息页成员网格点击：添加成员、切换删除模式、删除成员（服务端）、查看成员
 */
public class GroupViewItemClickListener implements AdapterView.OnItemClickListener {

    ViewGroupActivity activity;
    GroupAddAdapter adapter;
    String groupId;

    public GroupViewItemClickListener(ViewGroupActivity activity, GroupAddAdapter adapter, String groupId) {
        this.activity = activity;
        this.adapter = adapter;
        this.groupId = groupId;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        final Element element = (Element) adapter.getItem(position);
        final Context ctx = view.getContext();
        if (element.getType().equals("btnAdd")) {
            String userIds = "";
            for (Element el : adapter.getElements()) {
                if (el.getType().equals("user")) userIds += "," + el.getId();
            }
            if (!userIds.equals("")) userIds = userIds.substring(1);
            ApplicationHelper.openUserSelector(ctx, "添加成员", userIds, null, false, false, 1000);
        } else if (element.getType().equals("btnDel")) {
            if (adapter.delMode) {
                adapter.delMode = false;
                adapter.getElements().add(adapter.getCount() - 1, new Element("btnAdd", "", 0, 0, 0, false, false, 0, 0));
            } else if (adapter.getCount() > 2) {
                adapter.delMode = true;
                adapter.getElements().remove(adapter.getCount() - 2);
            }
            adapter.notifyDataSetChanged();
        } else if (element.getType().equals("user")) {
            final MeansApplication app = Utility.GetApplication(ctx);
            if (!adapter.delMode) {
                ApplicationHelper.viewUser(ctx, element.getId());
            } else if (element.getId() == app.getCurrentUser(false).getUser_id()) {
                ApplicationHelper.toastShort(ctx, "您不能删除自己");
            } else {
                new AlertDialog.Builder(ctx).setMessage("确定将" + element.getContentText() + "移出群聊？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new Thread(new GroupViewItemClickListenerClosure(GroupViewItemClickListener.this,
                                        element, app, view, ctx)).start();
                            }
                        }).setNegativeButton("取消", null).show();
            }
        }
    }
}
