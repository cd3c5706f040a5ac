/*
 * Maps Msg objects to rows of the SQLite table "msg" and back, as a greenDAO AbstractDao keyed by
 * a String id. createTable and dropTable run the schema statements. bindValues copies an entity's
 * 41 fields into a prepared statement for writes. readKey and the two readEntity methods copy a
 * cursor row back into objects. All of them rely on one fixed column order: ordinal n in
 * Properties, the nth column in createTable, cursor position offset + n when reading, and
 * statement index n + 1 when binding. Adding, removing or moving a column means changing all four
 * places together, or values land in the wrong fields.
 */
package com.priberel.taskmsg.db;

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

    /**
     * The SQL in createTable and dropTable writes the same table name as a literal instead of
     * using this constant, so both must change together if the name ever changes.
     */
    public static final String TABLENAME = "msg";

    /**
     * Properties of entity Msg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, property name, primary-key flag and column
         * name. Only Id passes true for the flag. The ordinals run from 0 to 40 with no gaps and
         * match the cursor offsets that readEntity uses.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property Server_id = new Property(1, Integer.class, "server_id", false, "server_id");
        public final static Property Org_id = new Property(2, Integer.class, "org_id", false, "org_id");
        public final static Property User_id = new Property(3, Integer.class, "user_id", false, "user_id");
        /**
         * Kept as a plain TEXT value under this exact name; nothing in this DAO limits which
         * strings it may hold.
         */
        public final static Property Directiond = new Property(4, String.class, "directiond", false, "directiond");
        public final static Property Sender_id = new Property(5, Integer.class, "sender_id", false, "sender_id");
        public final static Property Receiver_id = new Property(6, Integer.class, "receiver_id", false, "receiver_id");
        /**
         * Date properties live in INTEGER columns that hold milliseconds since the epoch,
         * converted by bindValues on the way in and by readEntity on the way out.
         */
        public final static Property Msg_time = new Property(7, Date.class, "msg_time", false, "msg_time");
        public final static Property Create_time = new Property(8, Date.class, "create_time", false, "create_time");
        public final static Property Type = new Property(9, String.class, "type", false, "type");
        public final static Property Content_type = new Property(10, String.class, "content_type", false, "content_type");
        public final static Property Content = new Property(11, String.class, "content", false, "content");
        public final static Property File_path = new Property(12, String.class, "file_path", false, "file_path");
        /**
         * Size properties are Long and are read with getLong, so byte counts beyond the int range
         * survive a round trip, unlike the Integer properties, which are read with getInt.
         */
        public final static Property File_size = new Property(13, Long.class, "file_size", false, "file_size");
        public final static Property File_transferred_size = new Property(14, Long.class, "file_transferred_size", false, "file_transferred_size");
        public final static Property Thumbnail = new Property(15, Integer.class, "thumbnail", false, "thumbnail");
        public final static Property Thumbnail_path = new Property(16, String.class, "thumbnail_path", false, "thumbnail_path");
        public final static Property Thumbnail_size = new Property(17, Long.class, "thumbnail_size", false, "thumbnail_size");
        public final static Property Thumbnail_transferred_size = new Property(18, Long.class, "thumbnail_transferred_size", false, "thumbnail_transferred_size");
        public final static Property Seconds = new Property(19, Integer.class, "seconds", false, "seconds");
        public final static Property Transfer_status = new Property(20, Integer.class, "transfer_status", false, "transfer_status");
        public final static Property Thumbnail_transfer_status = new Property(21, Integer.class, "thumbnail_transfer_status", false, "thumbnail_transfer_status");
        public final static Property Retry_times = new Property(22, Integer.class, "retry_times", false, "retry_times");
        public final static Property View_status = new Property(23, Integer.class, "view_status", false, "view_status");
        public final static Property App_code = new Property(24, String.class, "app_code", false, "app_code");
        public final static Property Record_id = new Property(25, Integer.class, "record_id", false, "record_id");
        public final static Property App_data_type = new Property(26, String.class, "app_data_type", false, "app_data_type");
        public final static Property Sender_name = new Property(27, String.class, "sender_name", false, "sender_name");
        public final static Property Sender_sex = new Property(28, Integer.class, "sender_sex", false, "sender_sex");
        public final static Property Sender_head_id = new Property(29, Integer.class, "sender_head_id", false, "sender_head_id");
        public final static Property Group_type = new Property(30, String.class, "group_type", false, "group_type");
        public final static Property Group_id = new Property(31, Integer.class, "group_id", false, "group_id");
        public final static Property Play_status = new Property(32, Integer.class, "play_status", false, "play_status");
        public final static Property TemplateId = new Property(33, Integer.class, "templateId", false, "templateId");
        public final static Property Width = new Property(34, Integer.class, "width", false, "width");
        public final static Property Height = new Property(35, Integer.class, "height", false, "height");
        public final static Property Receivers_count = new Property(36, Integer.class, "receivers_count", false, "receivers_count");
        public final static Property Receivers = new Property(37, String.class, "receivers", false, "receivers");
        public final static Property Sender_dep_code = new Property(38, String.class, "sender_dep_code", false, "sender_dep_code");
        public final static Property Sender_dep_name = new Property(39, String.class, "sender_dep_name", false, "sender_dep_name");
        /**
         * Unlike its neighbours, this field name starts in lower case, so query code must refer to
         * it as Properties.alarm_users.
         */
        public final static Property alarm_users = new Property(40, String.class, "alarm_users", false, "alarm_users");
    };


    /**
     * Constructor without a session; the AbstractDao base takes the database and table metadata
     * from config.
     */
    public MsgDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Variant that also attaches the DAO to a DaoSession, handing both to the AbstractDao base.
     */
    public MsgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, the statement becomes CREATE TABLE IF NOT EXISTS "msg" (...),
        // which does nothing if the table already exists. When it is false, creating an existing
        // table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in ordinal order, and the trailing comments give each ordinal. Only
        // id carries constraints: TEXT PRIMARY KEY NOT NULL, so every row needs a non-null string
        // key and a duplicate key is rejected. Every other column accepts NULL, which is how unset
        // entity fields are stored.
        db.execSQL("CREATE TABLE " + constraint + "\"msg\" (" +
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"server_id\" INTEGER," + // 1: server_id
                "\"org_id\" INTEGER," + // 2: org_id
                "\"user_id\" INTEGER," + // 3: user_id
                "\"directiond\" TEXT," + // 4: directiond
                "\"sender_id\" INTEGER," + // 5: sender_id
                "\"receiver_id\" INTEGER," + // 6: receiver_id
                "\"msg_time\" INTEGER," + // 7: msg_time
                "\"create_time\" INTEGER," + // 8: create_time
                "\"type\" TEXT," + // 9: type
                "\"content_type\" TEXT," + // 10: content_type
                "\"content\" TEXT," + // 11: content
                "\"file_path\" TEXT," + // 12: file_path
                "\"file_size\" INTEGER," + // 13: file_size
                "\"file_transferred_size\" INTEGER," + // 14: file_transferred_size
                "\"thumbnail\" INTEGER," + // 15: thumbnail
                "\"thumbnail_path\" TEXT," + // 16: thumbnail_path
                "\"thumbnail_size\" INTEGER," + // 17: thumbnail_size
                "\"thumbnail_transferred_size\" INTEGER," + // 18: thumbnail_transferred_size
                "\"seconds\" INTEGER," + // 19: seconds
                "\"transfer_status\" INTEGER," + // 20: transfer_status
                "\"thumbnail_transfer_status\" INTEGER," + // 21: thumbnail_transfer_status
                "\"retry_times\" INTEGER," + // 22: retry_times
                "\"view_status\" INTEGER," + // 23: view_status
                "\"app_code\" TEXT," + // 24: app_code
                "\"record_id\" INTEGER," + // 25: record_id
                "\"app_data_type\" TEXT," + // 26: app_data_type
                "\"sender_name\" TEXT," + // 27: sender_name
                "\"sender_sex\" INTEGER," + // 28: sender_sex
                "\"sender_head_id\" INTEGER," + // 29: sender_head_id
                "\"group_type\" TEXT," + // 30: group_type
                "\"group_id\" INTEGER," + // 31: group_id
                "\"play_status\" INTEGER," + // 32: play_status
                "\"templateId\" INTEGER," + // 33: templateId
                "\"width\" INTEGER," + // 34: width
                "\"height\" INTEGER," + // 35: height
                "\"receivers_count\" INTEGER," + // 36: receivers_count
                "\"receivers\" TEXT," + // 37: receivers
                "\"sender_dep_code\" TEXT," + // 38: sender_dep_code
                "\"sender_dep_name\" TEXT," + // 39: sender_dep_name
                "\"alarm_users\" TEXT);"); // 40: alarm_users
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is true, the statement is DROP TABLE IF EXISTS "msg", which does nothing
        // when the table is missing. When it is false, a missing table makes execSQL throw.
        // Dropping removes every stored message row along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"msg\"";
        db.execSQL(sql);
    }

    /**
     * Fills a statement the base class prepared for writing a Msg. Each parameter index is the
     * Properties ordinal plus one, because SQLiteStatement bind indices start at 1 while ordinals
     * start at 0.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Msg entity) {
        // The same statement can be used for entity after entity, and null fields below are
        // skipped rather than bound. Clearing first makes every skipped parameter NULL, so a value
        // bound for the previous entity cannot end up in this row.
        stmt.clearBindings();
 
        // Each field is read through its getter once and bound only when it is non-null, so a null
        // field is written as SQL NULL.
        String id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, and the NOT NULL primary key column does not
            // accept that.
            stmt.bindString(1, id);
        }
 
        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            // Integer values widen to long for bindLong and come back through getInt, so any int
            // value round-trips unchanged; for example, 42 is stored as 42 and read back as 42.
            stmt.bindLong(2, server_id);
        }
 
        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindLong(3, org_id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(4, user_id);
        }
 
        String directiond = entity.getDirectiond();
        if (directiond != null) {
            stmt.bindString(5, directiond);
        }
 
        Integer sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(6, sender_id);
        }
 
        Integer receiver_id = entity.getReceiver_id();
        if (receiver_id != null) {
            stmt.bindLong(7, receiver_id);
        }
 
        Date msg_time = entity.getMsg_time();
        if (msg_time != null) {
            // Stored as epoch milliseconds. A Date whose getTime() is 1500 binds as 1500, and
            // readEntity rebuilds it with new Date(1500). No time zone is stored alongside the
            // value.
            stmt.bindLong(8, msg_time.getTime());
        }
 
        Date create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindLong(9, create_time.getTime());
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(10, type);
        }
 
        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(11, content_type);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(12, content);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(13, file_path);
        }
 
        Long file_size = entity.getFile_size();
        if (file_size != null) {
            // Long values bind without narrowing; a file_size of 5000000000 bytes is stored whole,
            // which an Integer field could not hold.
            stmt.bindLong(14, file_size);
        }
 
        Long file_transferred_size = entity.getFile_transferred_size();
        if (file_transferred_size != null) {
            stmt.bindLong(15, file_transferred_size);
        }
 
        Integer thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindLong(16, thumbnail);
        }
 
        String thumbnail_path = entity.getThumbnail_path();
        if (thumbnail_path != null) {
            stmt.bindString(17, thumbnail_path);
        }
 
        Long thumbnail_size = entity.getThumbnail_size();
        if (thumbnail_size != null) {
            stmt.bindLong(18, thumbnail_size);
        }
 
        Long thumbnail_transferred_size = entity.getThumbnail_transferred_size();
        if (thumbnail_transferred_size != null) {
            stmt.bindLong(19, thumbnail_transferred_size);
        }
 
        Integer seconds = entity.getSeconds();
        if (seconds != null) {
            stmt.bindLong(20, seconds);
        }
 
        Integer transfer_status = entity.getTransfer_status();
        if (transfer_status != null) {
            stmt.bindLong(21, transfer_status);
        }
 
        Integer thumbnail_transfer_status = entity.getThumbnail_transfer_status();
        if (thumbnail_transfer_status != null) {
            stmt.bindLong(22, thumbnail_transfer_status);
        }
 
        Integer retry_times = entity.getRetry_times();
        if (retry_times != null) {
            stmt.bindLong(23, retry_times);
        }
 
        Integer view_status = entity.getView_status();
        if (view_status != null) {
            stmt.bindLong(24, view_status);
        }
 
        String app_code = entity.getApp_code();
        if (app_code != null) {
            stmt.bindString(25, app_code);
        }
 
        Integer record_id = entity.getRecord_id();
        if (record_id != null) {
            stmt.bindLong(26, record_id);
        }
 
        String app_data_type = entity.getApp_data_type();
        if (app_data_type != null) {
            stmt.bindString(27, app_data_type);
        }
 
        String sender_name = entity.getSender_name();
        if (sender_name != null) {
            stmt.bindString(28, sender_name);
        }
 
        Integer sender_sex = entity.getSender_sex();
        if (sender_sex != null) {
            stmt.bindLong(29, sender_sex);
        }
 
        Integer sender_head_id = entity.getSender_head_id();
        if (sender_head_id != null) {
            stmt.bindLong(30, sender_head_id);
        }
 
        String group_type = entity.getGroup_type();
        if (group_type != null) {
            stmt.bindString(31, group_type);
        }
 
        Integer group_id = entity.getGroup_id();
        if (group_id != null) {
            stmt.bindLong(32, group_id);
        }
 
        Integer play_status = entity.getPlay_status();
        if (play_status != null) {
            stmt.bindLong(33, play_status);
        }
 
        Integer templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindLong(34, templateId);
        }
 
        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(35, width);
        }
 
        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(36, height);
        }
 
        Integer receivers_count = entity.getReceivers_count();
        if (receivers_count != null) {
            stmt.bindLong(37, receivers_count);
        }
 
        String receivers = entity.getReceivers();
        if (receivers != null) {
            stmt.bindString(38, receivers);
        }
 
        String sender_dep_code = entity.getSender_dep_code();
        if (sender_dep_code != null) {
            stmt.bindString(39, sender_dep_code);
        }
 
        String sender_dep_name = entity.getSender_dep_name();
        if (sender_dep_name != null) {
            stmt.bindString(40, sender_dep_name);
        }
 
        String alarm_users = entity.getAlarm_users();
        if (alarm_users != null) {
            // Index 41 is the last parameter and matches ordinal 40, the final column in
            // createTable.
            stmt.bindString(41, alarm_users);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the primary key, which is the first of this table's columns at offset. A NULL
        // key comes back as null rather than as a string.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Msg readEntity(Cursor cursor, int offset) {
        // Builds a fresh Msg through its all-field constructor, whose parameter order must match
        // the column order. The offset says where this table's columns begin in the cursor row. At
        // offset 0, id comes from column 0 and alarm_users from column 40; at offset 5, they come
        // from columns 5 and 45. Each column is tested with isNull first, because the primitive
        // getters cannot return null, and without the test a missing value could not be told apart
        // from zero.
        Msg entity = new Msg(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // server_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // org_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // user_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // directiond
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sender_id
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // receiver_id
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // msg_time
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // create_time
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // type
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // content_type
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // content
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // file_path
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // file_size
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // file_transferred_size
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // thumbnail
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // thumbnail_path
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // thumbnail_size
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18), // thumbnail_transferred_size
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // seconds
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // transfer_status
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // thumbnail_transfer_status
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // retry_times
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // view_status
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // app_code
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // record_id
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // app_data_type
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // sender_name
            cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28), // sender_sex
            cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29), // sender_head_id
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // group_type
            cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31), // group_id
            cursor.isNull(offset + 32) ? null : cursor.getInt(offset + 32), // play_status
            cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33), // templateId
            cursor.isNull(offset + 34) ? null : cursor.getInt(offset + 34), // width
            cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35), // height
            cursor.isNull(offset + 36) ? null : cursor.getInt(offset + 36), // receivers_count
            cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37), // receivers
            cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38), // sender_dep_code
            cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39), // sender_dep_name
            cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40) // alarm_users
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Msg entity, int offset) {
        // Refreshes an existing object in place, using the same offsets as the constructor form.
        // Every field is overwritten, including id. A NULL column sets its field to null rather
        // than keeping the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setServer_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setOrg_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setUser_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDirectiond(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSender_id(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setReceiver_id(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        // Timestamps are rebuilt from the stored milliseconds, the reverse of the getTime() call
        // in bindValues.
        entity.setMsg_time(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setCreate_time(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setContent_type(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setContent(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setFile_path(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setFile_size(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setFile_transferred_size(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setThumbnail(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setThumbnail_path(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setThumbnail_size(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setThumbnail_transferred_size(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setSeconds(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setTransfer_status(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setThumbnail_transfer_status(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setRetry_times(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setView_status(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setApp_code(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setRecord_id(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setApp_data_type(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setSender_name(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setSender_sex(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
        entity.setSender_head_id(cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29));
        entity.setGroup_type(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setGroup_id(cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31));
        entity.setPlay_status(cursor.isNull(offset + 32) ? null : cursor.getInt(offset + 32));
        entity.setTemplateId(cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33));
        entity.setWidth(cursor.isNull(offset + 34) ? null : cursor.getInt(offset + 34));
        entity.setHeight(cursor.isNull(offset + 35) ? null : cursor.getInt(offset + 35));
        entity.setReceivers_count(cursor.isNull(offset + 36) ? null : cursor.getInt(offset + 36));
        entity.setReceivers(cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37));
        entity.setSender_dep_code(cursor.isNull(offset + 38) ? null : cursor.getString(offset + 38));
        entity.setSender_dep_name(cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39));
        entity.setAlarm_users(cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40));
     }
    
    @Override
    protected String updateKeyAfterInsert(Msg entity, long rowId) {
        // The key is the string id already set on the entity, so the SQLite rowId produced by the
        // insert is not used. The returned value is simply the entity's current id.
        return entity.getId();
    }
    
    @Override
    public String getKey(Msg entity) {
        // Returns null for a null entity instead of throwing, and also returns null for an entity
        // whose id has not been set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that Msg objects can be changed after they are
        // created. The in-place readEntity above depends on this, since it refreshes objects
        // through their setters.
        return true;
    }
    
}
