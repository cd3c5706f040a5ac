package com.priberel.taskmsg.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "file_record".
*/
public class File_recordDao extends AbstractDao<File_record, String> {

    public static final String TABLENAME = "file_record";

    /**
     * Properties of entity File_record.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Org_id = new Property(1, Integer.class, "org_id", false, "org_id");
        public final static Property User_id = new Property(2, Integer.class, "user_id", false, "user_id");
        public final static Property Group_id = new Property(3, Integer.class, "group_id", false, "group_id");
        public final static Property Other_id = new Property(4, Integer.class, "other_id", false, "other_id");
        public final static Property Type = new Property(5, String.class, "type", false, "type");
        public final static Property Category = new Property(6, String.class, "category", false, "category");
        public final static Property Group_type = new Property(7, String.class, "group_type", false, "group_type");
        public final static Property Group_name = new Property(8, String.class, "group_name", false, "group_name");
        public final static Property File_name = new Property(9, String.class, "file_name", false, "file_name");
        public final static Property File_path = new Property(10, String.class, "file_path", false, "file_path");
        public final static Property File_size = new Property(11, Long.class, "file_size", false, "file_size");
        public final static Property Create_time = new Property(12, Date.class, "create_time", false, "create_time");
    };


    public File_recordDao(DaoConfig config) {
        super(config);
    }
    
    public File_recordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"file_record\" (" + //
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"org_id\" INTEGER," + // 1: org_id
                "\"user_id\" INTEGER," + // 2: user_id
                "\"group_id\" INTEGER," + // 3: group_id
                "\"other_id\" INTEGER," + // 4: other_id
                "\"type\" TEXT," + // 5: type
                "\"category\" TEXT," + // 6: category
                "\"group_type\" TEXT," + // 7: group_type
                "\"group_name\" TEXT," + // 8: group_name
                "\"file_name\" TEXT," + // 9: file_name
                "\"file_path\" TEXT," + // 10: file_path
                "\"file_size\" INTEGER," + // 11: file_size
                "\"create_time\" INTEGER);"); // 12: create_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"file_record\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, File_record entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindLong(2, org_id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(3, user_id);
        }
 
        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(4, group_id);
        }
 
        Integer other_id = entity.getOther_id();
        if (other_id != null) {
            stmt.bindLong(5, other_id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(7, category);
        }
 
        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(8, group_type);
        }
 
        String group_name = entity.getGroup_name();
        if (group_name != null) {
            stmt.bindString(9, group_name);
        }
 
        String file_name = entity.getFile_name();
        if (file_name != null) {
            stmt.bindString(10, file_name);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(11, file_path);
        }
 
        Long file_size = entity.getFile_size();
        if (file_size != null) {
            stmt.bindLong(12, file_size);
        }
 
        Date create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(13, create_time.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public File_record readEntity(Cursor cursor, int offset) {
        File_record entity = new File_record( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // org_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // user_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // group_id
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // other_id
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // category
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // group_type
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // group_name
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // file_name
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // file_path
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // file_size
            cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12)) // create_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, File_record entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setOrg_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUser_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setGroup_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setOther_id(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCategory(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGroup_type(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGroup_name(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFile_name(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFile_path(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFile_size(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setCreate_time(cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(File_record entity, long rowId) {
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(File_record entity) {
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
