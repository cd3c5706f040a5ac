/*
 * Holds the display data for one group row in the contact lists, and provides three static server
 * actions: delete a group, quit a group and cancel a favorite group. Each action posts the groupId
 * to a "sys" endpoint and acts only when the response code reads "0"; otherwise it shows the
 * server's message. Delete and quit share the same local cleanup: remove the current user's
 * messages and conversation rows for the (groupType, groupId) pair, drop the stored group record
 * or else the in-memory map entry, then send the groupDelete and groupUpdate broadcasts. These
 * methods block on the network call, so the long-click listener runs them on worker threads.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.text.TextUtils;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Group_record;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.db.Msg_groupDao;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.GroupUtil;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;

public class GroupElement {
    private String name;
    private int id;
    /**
     * Public and read directly by the listeners, which check it for "user", "temp" or "app". For
     * user and temporary groups it replaces the display type as the chat group type.
     */
    public String itemType;
    private int userCount;
    /**
     * Chooses between deleting and quitting in the long-click menu.
     */
    private boolean isMine;
    /**
     * A display label that the listeners compare against fixed strings to work out the chat group
     * type.
     */
    private String type;
    /**
     * Selection state; neither constructor sets it, so it starts false.
     */
    private boolean checked;
    private long typeId;

    private String typeName;
    private int head_id;
    private int allow_apply_join;
    private String description;

    /**
     * Returns true only when the server answers "0" and every local cleanup step runs without
     * throwing; any exception is logged and yields false.
     */
    public static boolean deleteGroup(String groupType, final int groupId, final MeansApplication application, final Context context) {
        HashMap<String, Object> requests = new HashMap<String, Object>();
        requests.put("groupId", groupId);
        try {
            HashMap<String, Object> responseData = ServerHelper.RequestService(
                    "sys", "group/delete", requests, application);

            // The code is compared as text, so a numeric 0 and a string "0" both count as success.
            if (responseData.get("code").toString().equals("0")) {
                // Remove the group's local messages and conversation entries
                DaoSession daoSession = DBHelper.getSession(context, true);
                // Both deletes are filtered by the current user's id as well as type and id, so
                // rows another local account stored for the same group stay. Running them without
                // detaching leaves any entities already loaded in the DAO session in memory.
                daoSession.getMsgDao().queryBuilder().where(MsgDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
                        MsgDao.Properties.Group_type.eq(groupType), MsgDao.Properties.Group_id.eq(groupId)).buildDelete().executeDeleteWithoutDetachingEntities();
                daoSession.getMsg_groupDao().queryBuilder().where(Msg_groupDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
                        Msg_groupDao.Properties.Group_type.eq(groupType), Msg_groupDao.Properties.Group_id.eq(groupId)).buildDelete().executeDeleteWithoutDetachingEntities();

                // A stored record is deleted through GroupUtil; without one, the in-memory group
                // map is trimmed instead, keyed by the id as a string, e.g. groupId 42 gives key
                // "42".
                GroupUtil groupUtil = new GroupUtil(context);
                Group_record group = groupUtil.queryGroup(groupId, groupType);
                if (group != null) {
                    groupUtil.deleteGroup(group);
                } else {
                    application.getCurrentUser(
                            false).getGroups().remove("" + groupId);
                }

                // The payload is "type,id", e.g. "user,42", so receivers can tell which group went
                // away.
                BroadcastHelper.getInstance().sendNativeBroadcast(application, "com.taskmsg.groupDelete",
                        groupType + "," + groupId);
                // The empty-payload update broadcast is sent after the delete broadcast as a
                // general refresh signal.
                BroadcastHelper.getInstance().sendNativeBroadcast(application, "com.taskmsg.groupUpdate", "");
                return true;
            } else {
                ApplicationHelper.Alert(context, responseData.get("message").toString());
            }
        } catch (Exception err) {
            Utility.DebugError(err);
        }
        return false;
    }

    /**
     * Follows deleteGroup step for step; only the endpoint, "group/quit", differs, so the local
     * cleanup and broadcasts must stay in step with it.
     */
    public static boolean quitGroup(String groupType, final int groupId, final MeansApplication application, final Context context) {
        HashMap<String, Object> requests = new HashMap<String, Object>();
        requests.put("groupId", groupId);
        try {
            HashMap<String, Object> responseData = ServerHelper.RequestService(
                    "sys", "group/quit", requests, application);
            if (responseData.get("code").toString().equals("0")) {
                // Remove the group's local messages and conversation entries
                DaoSession daoSession = DBHelper.getSession(context, true);
                daoSession.getMsgDao().queryBuilder().where(MsgDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
                        MsgDao.Properties.Group_type.eq(groupType), MsgDao.Properties.Group_id.eq(groupId)).buildDelete().executeDeleteWithoutDetachingEntities();
                daoSession.getMsg_groupDao().queryBuilder().where(Msg_groupDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id()),
                        Msg_groupDao.Properties.Group_type.eq(groupType), Msg_groupDao.Properties.Group_id.eq(groupId)).buildDelete().executeDeleteWithoutDetachingEntities();

                GroupUtil groupUtil = new GroupUtil(context);
                Group_record group = groupUtil.queryGroup(groupId, groupType);
                if (group != null) {
                    groupUtil.deleteGroup(group);
                } else {
                    application.getCurrentUser(
                            false).getGroups().remove("" + groupId);
                }

                BroadcastHelper.getInstance().sendNativeBroadcast(application, "com.taskmsg.groupDelete",
                        groupType + "," + groupId);
                BroadcastHelper.getInstance().sendNativeBroadcast(application, "com.taskmsg.groupUpdate", "");
                return true;
            } else {
                ApplicationHelper.Alert(context, responseData.get("message").toString());
            }
        } catch (Exception err) {
            Utility.DebugError(err);

        }
        return false;
    }

    /**
     * Removes the group from the current user's in-memory favorites and makes sure a database
     * record still exists for it, so the group stays known locally. Reports failure only by alert
     * or log, since it returns nothing.
     */
    public static void cancelFavoriteGroup(final int groupId, final MeansApplication application, final Context context) {
        HashMap<String, Object> requests = new HashMap<String, Object>();
        requests.put("groupId", groupId);
        try {
            HashMap<String, Object> responseData = ServerHelper.RequestService(
                    "sys", "group/cancelFavorite", requests, application);
            if (responseData.get("code").toString().equals("0")) {
                // The entry is read before it is removed, so its fields can seed the database
                // record below.
                Group group = application.getCurrentUser(
                        false).getGroups().get("" + groupId);
                application.getCurrentUser(
                        false).getGroups().remove("" + groupId);

                // Keep the group in the local database if it is not stored there yet
                GroupUtil groupUtil = new GroupUtil(context);
                Group_record dbGroup = groupUtil.queryGroup(group.getId(),
                        group.getType());
                if (dbGroup == null) {
                    try {
                        String membersId = "";
                        // The stored membersId string is used when non-empty; otherwise the users
                        // array is joined with commas, e.g. [3, 7, 9] gives "3,7,9".
                        if (TextUtils.isEmpty(group.getMembersId())) {
                            if (group.getUsers() != null) {
                                for (int i = 0; i < group.getUsers().length; i++) {
                                    if (!membersId.equals(""))
                                        membersId += ",";
                                    membersId += group.getUsers()[i];
                                }
                            }
                        } else {
                            membersId = group.getMembersId();
                        }

                        // The member count comes from splitting the id string: "3,7,9" gives 3,
                        // while an empty string still gives 1, because splitting it yields one
                        // element.
                        groupUtil.insertGroup(group.getId(),
                                group.getName(), group.getType(), membersId, group.getUser_id(), membersId.split(",").length);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }

                BroadcastHelper.getInstance().sendNativeBroadcast(application,
                        "com.taskmsg.groupUpdate", "");
            } else {
                ApplicationHelper.Alert(context, responseData.get("message").toString());
            }
        } catch (Exception err) {
            Utility.DebugError(err);

        }
    }

    /**
     * Leaves typeName, head_id, allow_apply_join and description at null or 0.
     */
    public GroupElement(String name, String type, long typeId, int id,
                        int userCount, boolean isMine) {
        this.name = name;
        this.type = type;
        this.typeId = typeId;
        this.id = id;
        this.isMine = isMine;
        this.userCount = userCount;
    }

    public GroupElement(String name, String type, long typeId, int id,
                        int userCount, boolean isMine, String typeName,
                        int head_id, int allow_apply_join, String description) {
        this.name = name;
        this.type = type;
        this.typeId = typeId;
        this.id = id;
        this.isMine = isMine;
        this.userCount = userCount;
        this.typeName = typeName;
        this.head_id = head_id;
        this.allow_apply_join = allow_apply_join;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setIsMine(boolean isMine) {
        this.isMine = isMine;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getHead_id() {
        return head_id;
    }

    public void setHead_id(int head_id) {
        this.head_id = head_id;
    }

    public int getAllow_apply_join() {
        return allow_apply_join;
    }

    public void setAllow_apply_join(int allow_apply_join) {
        this.allow_apply_join = allow_apply_join;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
