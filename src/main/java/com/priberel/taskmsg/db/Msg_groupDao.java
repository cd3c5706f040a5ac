package com.priberel.taskmsg.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "msg_group".
*/
public class Msg_groupDao extends AbstractDao<Msg_group, String> {

    public static final String TABLENAME = "msg_group";

    /**
     * Properties of entity Msg_group.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Org_id = new Property(1, Integer.class, "org_id", false, "org_id");
        public final static Property User_id = new Property(2, Integer.class, "user_id", false, "user_id");
        public final static Property Type = new Property(3, String.class, "type", false, "type");
        public final static Property App_code = new Property(4, String.class, "app_code", false, "app_code");
        public final static Property App_data_type = new Property(5, String.class, "app_data_type", false, "app_data_type");
        public final static Property Group_type = new Property(6, String.class, "group_type", false, "group_type");
        public final static Property Group_id = new Property(7, Integer.class, "group_id", false, "group_id");
        public final static Property Other_id = new Property(8, Integer.class, "other_id", false, "other_id");
        public final static Property Record_id = new Property(9, Integer.class, "record_id", false, "record_id");
        public final static Property TemplateId = new Property(10, Integer.class, "templateId", false, "templateId");
        public final static Property Name = new Property(11, String.class, "name", false, "name");
        public final static Property Content = new Property(12, String.class, "content", false, "content");
        public final static Property Content_type = new Property(13, String.class, "content_type", false, "content_type");
        public final static Property Directiond = new Property(14, String.class, "directiond", false, "directiond");
        public final static Property Sender_id = new Property(15, Integer.class, "sender_id", false, "sender_id");
        public final static Property Sender_name = new Property(16, String.class, "sender_name", false, "sender_name");
        public final static Property Sender_sex = new Property(17, Integer.class, "sender_sex", false, "sender_sex");
        public final static Property Sender_head_id = new Property(18, Integer.class, "sender_head_id", false, "sender_head_id");
        public final static Property Transfer_status = new Property(19, Integer.class, "transfer_status", false, "transfer_status");
        public final static Property Unread_count = new Property(20, Integer.class, "unread_count", false, "unread_count");
        public final static Property At_status = new Property(21, Integer.class, "at_status", false, "at_status");
        public final static Property Top_flag = new Property(22, Integer.class, "top_flag", false, "top_flag");
        public final static Property Create_time = new Property(23, Date.class, "create_time", false, "create_time");
        public final static Property Msg_time = new Property(24, Date.class, "msg_time", false, "msg_time");
        public final static Property Top_time = new Property(25, Date.class, "top_time", false, "top_time");
    };


    public Msg_groupDao(DaoConfig config) {
        super(config);
    }
    
    public Msg_groupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"msg_group\" (" + //
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"org_id\" INTEGER," + // 1: org_id
                "\"user_id\" INTEGER," + // 2: user_id
                "\"type\" TEXT," + // 3: type
                "\"app_code\" TEXT," + // 4: app_code
                "\"app_data_type\" TEXT," + // 5: app_data_type
                "\"group_type\" TEXT," + // 6: group_type
                "\"group_id\" INTEGER," + // 7: group_id
                "\"other_id\" INTEGER," + // 8: other_id
                "\"record_id\" INTEGER," + // 9: record_id
                "\"templateId\" INTEGER," + // 10: templateId
                "\"name\" TEXT," + // 11: name
                "\"content\" TEXT," + // 12: content
                "\"content_type\" TEXT," + // 13: content_type
                "\"directiond\" TEXT," + // 14: directiond
                "\"sender_id\" INTEGER," + // 15: sender_id
                "\"sender_name\" TEXT," + // 16: sender_name
                "\"sender_sex\" INTEGER," + // 17: sender_sex
                "\"sender_head_id\" INTEGER," + // 18: sender_head_id
                "\"transfer_status\" INTEGER," + // 19: transfer_status
                "\"unread_count\" INTEGER," + // 20: unread_count
                "\"at_status\" INTEGER," + // 21: at_status
                "\"top_flag\" INTEGER," + // 22: top_flag
                "\"create_time\" INTEGER," + // 23: create_time
                "\"msg_time\" INTEGER," + // 24: msg_time
                "\"top_time\" INTEGER);"); // 25: top_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"msg_group\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Msg_group entity) {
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
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
 
        String app_code = entity.getApp_code();
        if (app_code != null) {
            stmt.bindString(5, app_code);
        }
 
        String app_data_type = entity.getApp_data_type();
        if (app_data_type != null) {
            stmt.bindString(6, app_data_type);
        }
 
        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(7, group_type);
        }
 
        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(8, group_id);
        }
 
        Integer other_id = entity.getOther_id();
        if (other_id != null) {
            stmt.bindLong(9, other_id);
        }
 
        Integer record_id = entity.getRecord_id();
        if (record_id != null) {
            stmt.bindLong(10, record_id);
        }
 
        Integer templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindLong(11, templateId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(12, name);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(13, content);
        }
 
        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(14, content_type);
        }
 
        String directiond = entity.getDirectiond();
        if (directiond != null) {
            stmt.bindString(15, directiond);
        }
 
        Integer sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(16, sender_id);
        }
 
        String sender_name = entity.getSender_name();
        if (sender_name != null) {
            stmt.bindString(17, sender_name);
        }
 
        Integer sender_sex = entity.getSender_sex();
        if (sender_sex != null) {
            stmt.bindLong(18, sender_sex);
        }
 
        Integer sender_head_id = entity.getSender_head_id();
        if (sender_head_id != null) {
            stmt.bindLong(19, sender_head_id);
        }
 
        Integer transfer_status = entity.getTransfer_status();
        if (transfer_status != null) {
            stmt.bindLong(20, transfer_status);
        }
 
        Integer unread_count = entity.getUnread_count();
        if (unread_count != null) {
            stmt.bindLong(21, unread_count);
        }
 
        Integer at_status = entity.getAt_status();
        if (at_status != null) {
            stmt.bindLong(22, at_status);
        }
 
        Integer top_flag = entity.getTop_flag();
        if (top_flag != null) {
            stmt.bindLong(23, top_flag);
        }
 
        Date create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(24, create_time.getTime());
        }
 
        Date msg_time = entity.getMsg_time();
        if (msg_time != null) {
            stmt.bindLong(25, msg_time.getTime());
        }
 
        Date top_time = entity.getTop_time();
        if (top_time != null) {
            stmt.bindLong(26, top_time.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Msg_group readEntity(Cursor cursor, int offset) {
        Msg_group entity = new Msg_group( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // org_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // user_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // app_code
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // app_data_type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // group_type
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // group_id
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // other_id
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // record_id
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // templateId
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // name
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // content
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // content_type
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // directiond
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // sender_id
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // sender_name
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // sender_sex
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // sender_head_id
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // transfer_status
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // unread_count
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // at_status
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // top_flag
            cursor.isNull(offset + 23) ? null : new Date(cursor.getLong(offset + 23)), // create_time
            cursor.isNull(offset + 24) ? null : new Date(cursor.getLong(offset + 24)), // msg_time
            cursor.isNull(offset + 25) ? null : new Date(cursor.getLong(offset + 25)) // top_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Msg_group entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setOrg_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUser_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setApp_code(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setApp_data_type(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGroup_type(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGroup_id(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setOther_id(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setRecord_id(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setTemplateId(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setContent(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setContent_type(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDirectiond(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSender_id(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setSender_name(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSender_sex(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setSender_head_id(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setTransfer_status(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setUnread_count(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setAt_status(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setTop_flag(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setCreate_time(cursor.isNull(offset + 23) ? null : new Date(cursor.getLong(offset + 23)));
        entity.setMsg_time(cursor.isNull(offset + 24) ? null : new Date(cursor.getLong(offset + 24)));
        entity.setTop_time(cursor.isNull(offset + 25) ? null : new Date(cursor.getLong(offset + 25)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Msg_group entity, long rowId) {
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Msg_group entity) {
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
