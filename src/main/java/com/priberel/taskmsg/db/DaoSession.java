/*
 * Builds and holds one DAO for each of 14 entity tables over a single SQLiteDatabase, which is the
 * greenDAO session pattern. The constructor first clones each DAO's shared DaoConfig and gives the
 * copy an identity scope of the requested type. It then builds each DAO on its own copy and
 * registers it against its entity class. After construction the set of DAOs is fixed: getters
 * return the same instances, and clear() empties every per-DAO identity scope at once.
 */
package com.priberel.taskmsg.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * Session-private copies of the configs from the map passed in. The DAOs below and clear()
     * reach each identity scope through these references, so each one must stay the clone, not the
     * shared map entry.
     */
    private final DaoConfig local_userDaoConfig;
    private final DaoConfig local_settingDaoConfig;
    private final DaoConfig sys_orgDaoConfig;
    private final DaoConfig sys_userDaoConfig;
    private final DaoConfig msg_groupDaoConfig;
    private final DaoConfig msgDaoConfig;
    private final DaoConfig msg_readDaoConfig;
    private final DaoConfig taskDaoConfig;
    private final DaoConfig task_receiveDaoConfig;
    private final DaoConfig task_discussDaoConfig;
    private final DaoConfig noticeDaoConfig;
    private final DaoConfig attachmentDaoConfig;
    private final DaoConfig file_recordDaoConfig;
    private final DaoConfig group_recordDaoConfig;

    /**
     * One DAO per config above, each created once in the constructor and handed out unchanged by
     * the getters, so callers within a session share these instances.
     */
    private final Local_userDao local_userDao;
    private final Local_settingDao local_settingDao;
    private final Sys_orgDao sys_orgDao;
    private final Sys_userDao sys_userDao;
    private final Msg_groupDao msg_groupDao;
    private final MsgDao msgDao;
    private final Msg_readDao msg_readDao;
    private final TaskDao taskDao;
    private final Task_receiveDao task_receiveDao;
    private final Task_discussDao task_discussDao;
    private final NoticeDao noticeDao;
    private final AttachmentDao attachmentDao;
    private final File_recordDao file_recordDao;
    private final Group_recordDao group_recordDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from any other session built from the
        // same map; without it, sessions would share cached entities. A map without a
        // Local_userDao entry makes get return null, and clone() then throws NullPointerException,
        // so every DAO class used below must be present.
        local_userDaoConfig = daoConfigMap.get(Local_userDao.class).clone();
        // The identity scope must exist on the config before the DAO is built from it, since the
        // DAO takes the config in its constructor.
        local_userDaoConfig.initIdentityScope(type);

        local_settingDaoConfig = daoConfigMap.get(Local_settingDao.class).clone();
        local_settingDaoConfig.initIdentityScope(type);

        sys_orgDaoConfig = daoConfigMap.get(Sys_orgDao.class).clone();
        sys_orgDaoConfig.initIdentityScope(type);

        sys_userDaoConfig = daoConfigMap.get(Sys_userDao.class).clone();
        sys_userDaoConfig.initIdentityScope(type);

        msg_groupDaoConfig = daoConfigMap.get(Msg_groupDao.class).clone();
        msg_groupDaoConfig.initIdentityScope(type);

        msgDaoConfig = daoConfigMap.get(MsgDao.class).clone();
        msgDaoConfig.initIdentityScope(type);

        msg_readDaoConfig = daoConfigMap.get(Msg_readDao.class).clone();
        msg_readDaoConfig.initIdentityScope(type);

        taskDaoConfig = daoConfigMap.get(TaskDao.class).clone();
        taskDaoConfig.initIdentityScope(type);

        task_receiveDaoConfig = daoConfigMap.get(Task_receiveDao.class).clone();
        task_receiveDaoConfig.initIdentityScope(type);

        task_discussDaoConfig = daoConfigMap.get(Task_discussDao.class).clone();
        task_discussDaoConfig.initIdentityScope(type);

        noticeDaoConfig = daoConfigMap.get(NoticeDao.class).clone();
        noticeDaoConfig.initIdentityScope(type);

        attachmentDaoConfig = daoConfigMap.get(AttachmentDao.class).clone();
        attachmentDaoConfig.initIdentityScope(type);

        file_recordDaoConfig = daoConfigMap.get(File_recordDao.class).clone();
        file_recordDaoConfig.initIdentityScope(type);

        group_recordDaoConfig = daoConfigMap.get(Group_recordDao.class).clone();
        group_recordDaoConfig.initIdentityScope(type);

        // Each DAO receives its own cloned config plus this session, which ties it to this
        // session's database and identity scope.
        local_userDao = new Local_userDao(local_userDaoConfig, this);
        local_settingDao = new Local_settingDao(local_settingDaoConfig, this);
        sys_orgDao = new Sys_orgDao(sys_orgDaoConfig, this);
        sys_userDao = new Sys_userDao(sys_userDaoConfig, this);
        msg_groupDao = new Msg_groupDao(msg_groupDaoConfig, this);
        msgDao = new MsgDao(msgDaoConfig, this);
        msg_readDao = new Msg_readDao(msg_readDaoConfig, this);
        taskDao = new TaskDao(taskDaoConfig, this);
        task_receiveDao = new Task_receiveDao(task_receiveDaoConfig, this);
        task_discussDao = new Task_discussDao(task_discussDaoConfig, this);
        noticeDao = new NoticeDao(noticeDaoConfig, this);
        attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
        file_recordDao = new File_recordDao(file_recordDaoConfig, this);
        group_recordDao = new Group_recordDao(group_recordDaoConfig, this);

        // Registering by entity class lets the inherited AbstractDaoSession methods find the right
        // DAO from an entity object or class alone; an entity class left unregistered would not be
        // found by those methods.
        registerDao(Local_user.class, local_userDao);
        registerDao(Local_setting.class, local_settingDao);
        registerDao(Sys_org.class, sys_orgDao);
        registerDao(Sys_user.class, sys_userDao);
        registerDao(Msg_group.class, msg_groupDao);
        registerDao(Msg.class, msgDao);
        registerDao(Msg_read.class, msg_readDao);
        registerDao(Task.class, taskDao);
        registerDao(Task_receive.class, task_receiveDao);
        registerDao(Task_discuss.class, task_discussDao);
        registerDao(Notice.class, noticeDao);
        registerDao(Attachment.class, attachmentDao);
        registerDao(File_record.class, file_recordDao);
        registerDao(Group_record.class, group_recordDao);
    }
    
    /**
     * Empties all 14 identity scopes, so later loads read rows from the database and build new
     * objects instead of returning cached instances. Entities loaded before the call are no longer
     * the ones the session hands back for the same key.
     */
    public void clear() {
        local_userDaoConfig.getIdentityScope().clear();
        local_settingDaoConfig.getIdentityScope().clear();
        sys_orgDaoConfig.getIdentityScope().clear();
        sys_userDaoConfig.getIdentityScope().clear();
        msg_groupDaoConfig.getIdentityScope().clear();
        msgDaoConfig.getIdentityScope().clear();
        msg_readDaoConfig.getIdentityScope().clear();
        taskDaoConfig.getIdentityScope().clear();
        task_receiveDaoConfig.getIdentityScope().clear();
        task_discussDaoConfig.getIdentityScope().clear();
        noticeDaoConfig.getIdentityScope().clear();
        attachmentDaoConfig.getIdentityScope().clear();
        file_recordDaoConfig.getIdentityScope().clear();
        group_recordDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the DAO built in the constructor; repeated calls give the same instance.
     */
    public Local_userDao getLocal_userDao() {
        return local_userDao;
    }

    public Local_settingDao getLocal_settingDao() {
        return local_settingDao;
    }

    public Sys_orgDao getSys_orgDao() {
        return sys_orgDao;
    }

    public Sys_userDao getSys_userDao() {
        return sys_userDao;
    }

    public Msg_groupDao getMsg_groupDao() {
        return msg_groupDao;
    }

    public MsgDao getMsgDao() {
        return msgDao;
    }

    public Msg_readDao getMsg_readDao() {
        return msg_readDao;
    }

    public TaskDao getTaskDao() {
        return taskDao;
    }

    public Task_receiveDao getTask_receiveDao() {
        return task_receiveDao;
    }

    public Task_discussDao getTask_discussDao() {
        return task_discussDao;
    }

    public NoticeDao getNoticeDao() {
        return noticeDao;
    }

    public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

    public File_recordDao getFile_recordDao() {
        return file_recordDao;
    }

    public Group_recordDao getGroup_recordDao() {
        return group_recordDao;
    }

}
