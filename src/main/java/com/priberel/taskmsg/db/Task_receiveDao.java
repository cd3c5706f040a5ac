/*
 * Maps Task_receive entities to rows of the task_receive SQLite table through greenDAO's
 * AbstractDao, keyed by a String id. createTable and dropTable manage the schema. bindValues
 * writes an entity into an insert or update statement, and readKey and the two readEntity methods
 * read a cursor row back. They all rely on one column order: id, then ten nullable columns. The
 * Properties ordinals, the CREATE TABLE column list, the bind positions and the cursor offsets
 * must therefore change together.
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
 * DAO for table "task_receive".
*/
public class Task_receiveDao extends AbstractDao<Task_receive, String> {

    /**
     * The CREATE and DROP statements below spell out this same name literally, so a rename must
     * touch all three places.
     */
    public static final String TABLENAME = "task_receive";

    /**
     * Properties of entity Task_receive.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties{
        /**
         * Each ordinal matches the column position in createTable and the offset used in
         * readEntity. Only Id passes true as the fourth argument, which marks it as the primary
         * key.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property User_id = new Property(1, Integer.class, "user_id", false, "user_id");
        public final static Property Task_id = new Property(2, Integer.class, "task_id", false, "task_id");
        public final static Property Server_id = new Property(3, Integer.class, "server_id", false, "server_id");
        public final static Property Receiver_id = new Property(4, Integer.class, "receiver_id", false, "receiver_id");
        public final static Property Status = new Property(5, Integer.class, "status", false, "status");
        /**
         * Date properties are kept in INTEGER columns holding epoch milliseconds, written in
         * bindValues and read back in readEntity.
         */
        public final static Property Receive_time = new Property(6, Date.class, "receive_time", false, "receive_time");
        public final static Property Open_time = new Property(7, Date.class, "open_time", false, "open_time");
        public final static Property Feedback_time = new Property(8, Date.class, "feedback_time", false, "feedback_time");
        public final static Property Finish_time = new Property(9, Date.class, "finish_time", false, "finish_time");
        public final static Property Confirm_time = new Property(10, Date.class, "confirm_time", false, "confirm_time");
    };


    public Task_receiveDao(DaoConfig config) {
        super(config);
    }
    
    public Task_receiveDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is TEXT PRIMARY KEY NOT NULL, so an entity whose id is null cannot be inserted. The
        // time columns are INTEGER because dates are saved as milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "\"task_receive\" (" + //
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"user_id\" INTEGER," + // 1: user_id
                "\"task_id\" INTEGER," + // 2: task_id
                "\"server_id\" INTEGER," + // 3: server_id
                "\"receiver_id\" INTEGER," + // 4: receiver_id
                "\"status\" INTEGER," + // 5: status
                "\"receive_time\" INTEGER," + // 6: receive_time
                "\"open_time\" INTEGER," + // 7: open_time
                "\"feedback_time\" INTEGER," + // 8: feedback_time
                "\"finish_time\" INTEGER," + // 9: finish_time
                "\"confirm_time\" INTEGER);"); // 10: confirm_time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true turns a missing table into a no-op instead of an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"task_receive\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Task_receive entity) {
        // Clearing first matters because a null field is simply not bound. Without the clear, a
        // reused statement would keep the previous entity's value in that slot instead of NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            // SQLite bind positions start at 1, so each column binds at its property ordinal plus
            // one; id, ordinal 0, binds at 1.
            stmt.bindString(1, id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            // The Integer unboxes to long for bindLong; a null Integer is skipped, so the column
            // receives NULL.
            stmt.bindLong(2, user_id);
        }
 
        Integer task_id = entity.getTask_id();
        if (task_id != null) {
            stmt.bindLong(3, task_id);
        }
 
        Integer server_id = entity.getServer_id();
        if (server_id != null) {
            stmt.bindLong(4, server_id);
        }
 
        Integer receiver_id = entity.getReceiver_id();
        if (receiver_id != null) {
            stmt.bindLong(5, receiver_id);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(6, status);
        }
 
        Date receive_time = entity.getReceive_time();
        if (receive_time != null) {
            // Dates are stored as getTime() milliseconds. For example, a Date one second after the
            // epoch is stored as 1000.
            stmt.bindLong(7, receive_time.getTime());
        }
 
        Date open_time = entity.getOpen_time();
        if (open_time != null) {
            stmt.bindLong(8, open_time.getTime());
        }
 
        Date feedback_time = entity.getFeedback_time();
        if (feedback_time != null) {
            stmt.bindLong(9, feedback_time.getTime());
        }
 
        Date finish_time = entity.getFinish_time();
        if (finish_time != null) {
            stmt.bindLong(10, finish_time.getTime());
        }
 
        Date confirm_time = entity.getConfirm_time();
        if (confirm_time != null) {
            stmt.bindLong(11, confirm_time.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of the row segment starting at offset; a NULL there yields a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Task_receive readEntity(Cursor cursor, int offset) {
        // Every column is tested with isNull before it is read, because getInt or getLong would
        // turn a NULL into 0. A stored receive_time of 1000 becomes new Date(1000).
        Task_receive entity = new Task_receive( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // user_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // task_id
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // server_id
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // receiver_id
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // status
            cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)), // receive_time
            cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)), // open_time
            cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)), // feedback_time
            cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)), // finish_time
            cursor.isNull(offset + 10) ? null : new Date(cursor.getLong(offset + 10)) // confirm_time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Task_receive entity, int offset) {
        // Fills an existing entity from the same column layout, overwriting every field, the id
        // included, and setting a field to null where its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTask_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setServer_id(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setReceiver_id(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setReceive_time(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setOpen_time(cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)));
        entity.setFeedback_time(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
        entity.setFinish_time(cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)));
        entity.setConfirm_time(cursor.isNull(offset + 10) ? null : new Date(cursor.getLong(offset + 10)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Task_receive entity, long rowId) {
        // rowId is ignored because the key is the text id the entity already carries, not SQLite's
        // row id.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Task_receive entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run updates for this entity type.
        return true;
    }

}
