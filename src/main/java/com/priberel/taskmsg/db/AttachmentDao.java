package com.priberel.taskmsg.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "attachment".
*/
public class AttachmentDao extends AbstractDao<Attachment, String> {

    public static final String TABLENAME = "attachment";

    /**
     * Properties of entity Attachment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Server_id = new Property(1, Integer.class, "server_id", false, "server_id");
        public final static Property File_size = new Property(2, Integer.class, "file_size", false, "file_size");
        public final static Property File_transferred_size = new Property(3, Integer.class, "file_transferred_size", false, "file_transferred_size");
        public final static Property Transfer_status = new Property(4, Integer.class, "transfer_status", false, "transfer_status");
    };


    public AttachmentDao(DaoConfig config) {
        super(config);
    }
    
    public AttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"attachment\" (" + //
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"server_id\" INTEGER," + // 1: server_id
                "\"file_size\" INTEGER," + // 2: file_size
                "\"file_transferred_size\" INTEGER," + // 3: file_transferred_size
                "\"transfer_status\" INTEGER);"); // 4: transfer_status
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"attachment\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Attachment entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            stmt.bindLong(2, server_id);
        }
 
        Integer file_size = entity.getFile_size();
        if (file_size != null) {
            stmt.bindLong(3, file_size);
        }
 
        Integer file_transferred_size = entity.getFile_transferred_size();
        if (file_transferred_size != null) {
            stmt.bindLong(4, file_transferred_size);
        }
 
        Integer transfer_status = entity.getTransfer_status();
        if (transfer_status != null) {
            stmt.bindLong(5, transfer_status);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Attachment readEntity(Cursor cursor, int offset) {
        Attachment entity = new Attachment( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // file_size
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // file_transferred_size
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // transfer_status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Attachment entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setFile_size(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setFile_transferred_size(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTransfer_status(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Attachment entity, long rowId) {
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Attachment entity) {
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
