package com.priberel.taskmsg.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "msg_read".
*/
public class Msg_readDao extends AbstractDao<Msg_read, String> {

    public static final String TABLENAME = "msg_read";

    /**
     * Properties of entity Msg_read.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Msg_id = new Property(1, Integer.class, "msg_id", false, "msg_id");
        public final static Property Org_id = new Property(2, Integer.class, "org_id", false, "org_id");
        public final static Property User_id = new Property(3, Integer.class, "user_id", false, "user_id");
        public final static Property Receiver_id = new Property(4, Integer.class, "receiver_id", false, "receiver_id");
        public final static Property Type = new Property(5, String.class, "type", false, "type");
        public final static Property Content_type = new Property(6, String.class, "content_type", false, "content_type");
        public final static Property Status = new Property(7, Integer.class, "status", false, "status");
        public final static Property Read_time = new Property(8, Date.class, "read_time", false, "read_time");
    };


    public Msg_readDao(DaoConfig config) {
        super(config);
    }
    
    public Msg_readDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"msg_read\" (" + //
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"msg_id\" INTEGER," + // 1: msg_id
                "\"org_id\" INTEGER," + // 2: org_id
                "\"user_id\" INTEGER," + // 3: user_id
                "\"receiver_id\" INTEGER," + // 4: receiver_id
                "\"type\" TEXT," + // 5: type
                "\"content_type\" TEXT," + // 6: content_type
                "\"status\" INTEGER," + // 7: status
                "\"read_time\" INTEGER);"); // 8: read_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"msg_read\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Msg_read entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        Integer msg_id = entity.getMsg_id();
        if (msg_id != null) {
            stmt.bindLong(2, msg_id);
        }
 
        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindLong(3, org_id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(4, user_id);
        }
 
        Integer receiver_id = entity.getReceiver_id();
        if (receiver_id != null) {
            stmt.bindLong(5, receiver_id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }
 
        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(7, content_type);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(8, status);
        }
 
        Date read_time = entity.getRead_time();
        if (read_time != null) {
            stmt.bindLong(9, read_time.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Msg_read readEntity(Cursor cursor, int offset) {
        Msg_read entity = new Msg_read( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // msg_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // org_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // user_id
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // receiver_id
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // content_type
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // status
            cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)) // read_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Msg_read entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMsg_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setOrg_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setUser_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setReceiver_id(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setContent_type(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setRead_time(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Msg_read entity, long rowId) {
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Msg_read entity) {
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
