package com.priberel.taskmsg.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.priberel.taskmsg.db.DaoMaster;
import com.priberel.taskmsg.db.DaoSession;

//两个数据库：界面用的主库，推送服务用的推送库
public class DBHelper {
    private static final String DB_NAME = "taskmsg.db";
    private static final String PUSH_DB_NAME = "taskmsg_push.db";

    private static DaoSession session;
    private static com.priberel.taskmsg.push.db.DaoSession pushSession;

    //主库会话；refresh为true时先清空实体缓存，确保读到库中（可能被另一进程改过的）最新数据
    public static synchronized DaoSession getSession(Context context, boolean refresh) {
        if (session == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME, null);
            session = new DaoMaster(helper.getWritableDatabase()).newSession();
        } else if (refresh) {
            session.clear();
        }
        return session;
    }

    //推送库会话
    public static synchronized com.priberel.taskmsg.push.db.DaoSession getPushSession(Context context, boolean refresh) {
        if (pushSession == null) {
            com.priberel.taskmsg.push.db.DaoMaster.DevOpenHelper helper =
                    new com.priberel.taskmsg.push.db.DaoMaster.DevOpenHelper(context.getApplicationContext(), PUSH_DB_NAME, null);
            pushSession = new com.priberel.taskmsg.push.db.DaoMaster(helper.getWritableDatabase()).newSession();
        } else if (refresh) {
            pushSession.clear();
        }
        return pushSession;
    }

    //在主库上执行SQL
    public static void executeSql(Context context, String sql, String[] bindArgs) {
        SQLiteDatabase db = getSession(context, false).getDatabase();
        if (bindArgs == null)
            db.execSQL(sql);
        else
            db.execSQL(sql, bindArgs);
    }
}
