package com.priberel.taskmsg.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        Local_userDao.createTable(db, ifNotExists);
        Local_settingDao.createTable(db, ifNotExists);
        Sys_orgDao.createTable(db, ifNotExists);
        Sys_userDao.createTable(db, ifNotExists);
        Msg_groupDao.createTable(db, ifNotExists);
        MsgDao.createTable(db, ifNotExists);
        Msg_readDao.createTable(db, ifNotExists);
        TaskDao.createTable(db, ifNotExists);
        Task_receiveDao.createTable(db, ifNotExists);
        Task_discussDao.createTable(db, ifNotExists);
        NoticeDao.createTable(db, ifNotExists);
        AttachmentDao.createTable(db, ifNotExists);
        File_recordDao.createTable(db, ifNotExists);
        Group_recordDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        Local_userDao.dropTable(db, ifExists);
        Local_settingDao.dropTable(db, ifExists);
        Sys_orgDao.dropTable(db, ifExists);
        Sys_userDao.dropTable(db, ifExists);
        Msg_groupDao.dropTable(db, ifExists);
        MsgDao.dropTable(db, ifExists);
        Msg_readDao.dropTable(db, ifExists);
        TaskDao.dropTable(db, ifExists);
        Task_receiveDao.dropTable(db, ifExists);
        Task_discussDao.dropTable(db, ifExists);
        NoticeDao.dropTable(db, ifExists);
        AttachmentDao.dropTable(db, ifExists);
        File_recordDao.dropTable(db, ifExists);
        Group_recordDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(Local_userDao.class);
        registerDaoClass(Local_settingDao.class);
        registerDaoClass(Sys_orgDao.class);
        registerDaoClass(Sys_userDao.class);
        registerDaoClass(Msg_groupDao.class);
        registerDaoClass(MsgDao.class);
        registerDaoClass(Msg_readDao.class);
        registerDaoClass(TaskDao.class);
        registerDaoClass(Task_receiveDao.class);
        registerDaoClass(Task_discussDao.class);
        registerDaoClass(NoticeDao.class);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(File_recordDao.class);
        registerDaoClass(Group_recordDao.class);
    }
    
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
