package com.priberel.taskmsg.push.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "msg".
*/
public class MsgDao extends AbstractDao<Msg, String> {

    public static final String TABLENAME = "msg";

    /**
     * Properties of entity Msg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Content = new Property(1, String.class, "content", false, "content");
        public final static Property Type = new Property(2, String.class, "type", false, "type");
        public final static Property Createtime = new Property(3, Date.class, "createtime", false, "createtime");
        public final static Property Sendtime = new Property(4, Date.class, "sendtime", false, "sendtime");
        public final static Property Server_id = new Property(5, Integer.class, "server_id", false, "server_id");
        public final static Property User_id = new Property(6, Integer.class, "user_id", false, "user_id");
        public final static Property Receive_status = new Property(7, Integer.class, "receive_status", false, "receive_status");
        public final static Property View_status = new Property(8, Integer.class, "view_status", false, "view_status");
        public final static Property Group_type = new Property(9, String.class, "group_type", false, "group_type");
        public final static Property Group_id = new Property(10, Integer.class, "group_id", false, "group_id");
        public final static Property Sender_id = new Property(11, Integer.class, "sender_id", false, "sender_id");
    };


    public MsgDao(DaoConfig config) {
        super(config);
    }
    
    public MsgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"msg\" (" + //
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"content\" TEXT," + // 1: content
                "\"type\" TEXT," + // 2: type
                "\"createtime\" INTEGER," + // 3: createtime
                "\"sendtime\" INTEGER," + // 4: sendtime
                "\"server_id\" INTEGER," + // 5: server_id
                "\"user_id\" INTEGER," + // 6: user_id
                "\"receive_status\" INTEGER," + // 7: receive_status
                "\"view_status\" INTEGER," + // 8: view_status
                "\"group_type\" TEXT," + // 9: group_type
                "\"group_id\" INTEGER," + // 10: group_id
                "\"sender_id\" INTEGER);"); // 11: sender_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"msg\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Msg entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        Date createtime = entity.getCreatetime();
        if (createtime != null) {
            stmt.bindLong(4, createtime.getTime());
        }
 
        Date sendtime = entity.getSendtime();
        if (sendtime != null) {
            stmt.bindLong(5, sendtime.getTime());
        }
 
        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            stmt.bindLong(6, server_id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(7, user_id);
        }
 
        Integer receive_status = entity.getReceive_status();
        if (receive_status != null) {
            stmt.bindLong(8, receive_status);
        }
 
        Integer view_status = entity.getView_status();
        if (view_status != null) {
            stmt.bindLong(9, view_status);
        }
 
        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(10, group_type);
        }
 
        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(11, group_id);
        }
 
        Integer sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(12, sender_id);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Msg readEntity(Cursor cursor, int offset) {
        Msg entity = new Msg( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // content
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // createtime
            cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)), // sendtime
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // server_id
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // user_id
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // receive_status
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // view_status
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // group_type
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // group_id
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11) // sender_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Msg entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setContent(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreatetime(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setSendtime(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setServer_id(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUser_id(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setReceive_status(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setView_status(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setGroup_type(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setGroup_id(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setSender_id(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Msg entity, long rowId) {
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Msg entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

}
