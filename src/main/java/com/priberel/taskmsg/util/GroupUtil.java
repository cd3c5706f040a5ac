/*
 * Stores and reads per-user group activity rows through a greenDAO Group_recordDao, which the
 * context constructor takes from DBHelper's session. insertGroup builds a row through
 * createGroupRecordMsg, which stamps the id, org, user and both times. updateGroup can refresh the
 * last update time, and getGroupDatas lists the current user's rows with the newest activity
 * first, so touching a group moves it up. queryGroup and getGroupDatas filter on the current
 * user's id from the application, so a user must be logged in. Every public method catches and
 * prints its own exceptions instead of throwing.
 */
package com.priberel.taskmsg.util;

import android.content.Context;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Group_record;
import com.priberel.taskmsg.db.Group_recordDao;
import com.priberel.taskmsg.db.Local_user;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Group_record对外数据接口。
 * 群组活跃数据的维护，用于聊天群组排序
 *
 */
public class GroupUtil {
    private Group_recordDao dao;
	private Context context;
    private MeansApplication app;
	
	/**
	 * With this constructor dao and app stay null, so each method ends in a NullPointerException
	 * that its own catch prints; queries then return null or an empty list.
	 */
	public GroupUtil() {}
	
	public GroupUtil(Context context) {
        this.context = context;
        app = Utility.GetApplication(context);

        DaoSession session = DBHelper.getSession(context, true);
        dao = session.getGroup_recordDao();
    }

    /**
     * 插入群组
     * @param groupId 群id
     * @param groupName 群名称
     * @param groupType 群类型
     * @param memberIds 成员id
     * @param createId 创建者id
     * @param number 数量
     */
    public void insertGroup(int groupId, String groupName, String groupType, String memberIds, int createId, int number) {
        try {
            Group_record record = createGroupRecordMsg();
            record.setGroup_id(groupId);
            record.setName(groupName);
            record.setType(groupType);
            record.setMembers_id(memberIds);
            record.setCreate_id(createId);
            record.setNumber(number);
            // Any failure here, including one from createGroupRecordMsg, is only printed, so the
            // caller cannot tell whether the row was stored.
            dao.insert(record);
            Utility.DebugMsg("-------群聊记录已插入------");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新群组活跃时间数据
     * @param grec 群组数据
     * @return 始终为false
     */
	public boolean updateGroup(Group_record grec) {
		return updateGroup(grec, true);
	}
	
	/**
     * 更新群组数据
     * @param grec 群组数据
     * @param actived 是否同时更新活跃时间
     * @return 始终为false
     */
    public boolean updateGroup(Group_record grec, boolean actived) {
        try {
        	// With actived false the row is saved with its old last update time, so its place in
        	// getGroupDatas does not change.
        	if (actived)
        		grec.setLast_update_time(new Date());
        	
        	dao.update(grec);
        	Utility.DebugMsg("-------群聊活跃时间记录已更新------");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除群组活跃时间记录
     * @param grec 群组数据
     * @return 始终为false
     */
    public boolean deleteGroup(Group_record grec) {
        try {
            dao.delete(grec);
            Utility.DebugMsg("-------群聊记录已删除------");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 按照群id查询活跃群数据
     * @param groupId 群id
     * @param type 类型
     * @return 群组数据，没有时为null
     */
    public Group_record queryGroup(int groupId, String type) {
        try {
            WhereCondition msgWhere = Group_recordDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id());
            QueryBuilder<Group_record> qb = dao.queryBuilder();
            // The user, group id and type conditions are joined with AND; unique() gives null when
            // no row matches and throws when several do, which the catch also turns into null.
            msgWhere = qb.and(msgWhere, Group_recordDao.Properties.Group_id.eq(groupId), Group_recordDao.Properties.Type.eq(type));
            Group_record msg = qb.where(msgWhere).unique();
            return msg;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取群组数据列表
     * @return 群组列表
     */
    public List<Group_record> getGroupDatas() {
        List<Group_record> lists = new ArrayList<Group_record>();
        try {
            WhereCondition msgWhere = Group_recordDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id());

            QueryBuilder<Group_record> qb = dao.queryBuilder();
            // Sorting by last update time descending puts the group touched most recently first;
            // on error the empty list created above is returned.
            lists = qb.where(msgWhere).orderDesc(Group_recordDao.Properties.Last_update_time).list();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * 创建群组数据
     * @return 数据记录
     */
    private Group_record createGroupRecordMsg() {
        Local_user user = app.getCurrentUser(false);

        Group_record chatting_record = new Group_record();
        chatting_record.setId(Utility.GetGUID());
        chatting_record.setOrg_id(user.getOrg_id());
        chatting_record.setUser_id(user.getUser_id());
        // Both times are the same moment, so a new group ranks first in getGroupDatas until
        // another group is updated.
        chatting_record.setLast_update_time(new Date());
        chatting_record.setCreate_time(new Date());
        return chatting_record;
    }
}
