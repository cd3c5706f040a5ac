package com.priberel.taskmsg.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "group_record".
*/
public class Group_recordDao extends AbstractDao<Group_record, String> {

    public static final String TABLENAME = "group_record";

    /**
     * Properties of entity Group_record.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Org_id = new Property(1, Integer.class, "org_id", false, "org_id");
        public final static Property User_id = new Property(2, Integer.class, "user_id", false, "user_id");
        public final static Property Group_id = new Property(3, Integer.class, "group_id", false, "group_id");
        public final static Property Create_id = new Property(4, Integer.class, "create_id", false, "create_id");
        public final static Property Number = new Property(5, Integer.class, "number", false, "number");
        public final static Property Type = new Property(6, String.class, "type", false, "type");
        public final static Property Name = new Property(7, String.class, "name", false, "name");
        public final static Property Members_id = new Property(8, String.class, "members_id", false, "members_id");
        public final static Property Create_time = new Property(9, Date.class, "create_time", false, "create_time");
        public final static Property Last_update_time = new Property(10, Date.class, "last_update_time", false, "last_update_time");
    };


    public Group_recordDao(DaoConfig config) {
        super(config);
    }
    
    public Group_recordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"group_record\" (" + //
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"org_id\" INTEGER," + // 1: org_id
                "\"user_id\" INTEGER," + // 2: user_id
                "\"group_id\" INTEGER," + // 3: group_id
                "\"create_id\" INTEGER," + // 4: create_id
                "\"number\" INTEGER," + // 5: number
                "\"type\" TEXT," + // 6: type
                "\"name\" TEXT," + // 7: name
                "\"members_id\" TEXT," + // 8: members_id
                "\"create_time\" INTEGER," + // 9: create_time
                "\"last_update_time\" INTEGER);"); // 10: last_update_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"group_record\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Group_record entity) {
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
 
        Integer create_id = entity.getCreate_id();
        if (create_id != null) {
            stmt.bindLong(5, create_id);
        }
 
        Integer number = entity.getNumber();
        if (number != null) {
            stmt.bindLong(6, number);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(8, name);
        }
 
        String members_id = entity.getMembers_id();
        if (members_id != null) {
            stmt.bindString(9, members_id);
        }
 
        Date create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(10, create_time.getTime());
        }
 
        Date last_update_time = entity.getLast_update_time();
        if (last_update_time != null) {
            stmt.bindLong(11, last_update_time.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Group_record readEntity(Cursor cursor, int offset) {
        Group_record entity = new Group_record( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // org_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // user_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // group_id
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // create_id
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // number
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // type
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // name
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // members_id
            cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)), // create_time
            cursor.isNull(offset + 10) ? null : new Date(cursor.getLong(offset + 10)) // last_update_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Group_record entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setOrg_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUser_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setGroup_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCreate_id(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setNumber(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMembers_id(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCreate_time(cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)));
        entity.setLast_update_time(cursor.isNull(offset + 10) ? null : new Date(cursor.getLong(offset + 10)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Group_record entity, long rowId) {
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Group_record entity) {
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
