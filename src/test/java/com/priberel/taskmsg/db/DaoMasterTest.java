package com.priberel.taskmsg.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DaoMasterTest {

    private DaoSession open() {
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "test.db", null).getWritableDatabase();
        return new DaoMaster(db).newSession();
    }

    @Test
    public void createsEveryTable() {
        DaoSession session = open();
        Set<String> tables = new HashSet<String>();
        Cursor c = session.getDatabase().rawQuery("select name from sqlite_master where type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        for (String t : new String[]{"local_user", "local_setting", "sys_org", "sys_user", "msg_group", "msg", "msg_read",
                "task", "task_receive", "task_discuss", "notice", "attachment", "file_record", "group_record"}) {
            assertTrue(t, tables.contains(t));
        }
    }

    @Test
    public void msgGroupRoundTripWithTheMessageListQuery() {
        DaoSession session = open();
        Date now = new Date();
        for (int i = 0; i < 3; i++) {
            Msg_group g = new Msg_group();
            g.setId("g" + i);
            g.setUser_id(7);
            g.setType(i == 2 ? "app_msg" : "chat_msg");
            g.setOther_id(100 + i);
            g.setName("张三" + i);
            g.setUnread_count(i);
            g.setMsg_time(new Date(now.getTime() + i * 1000));
            session.getMsg_groupDao().insert(g);
        }
        // MessageHelper's query: the user's groups other than app messages, newest first
        QueryBuilder<Msg_group> qb = session.getMsg_groupDao().queryBuilder();
        WhereCondition w = Msg_groupDao.Properties.User_id.eq(7);
        w = qb.and(w, Msg_groupDao.Properties.Type.notEq("app_msg"));
        List<Msg_group> list = qb.where(w).orderDesc(Msg_groupDao.Properties.Msg_time).list();
        assertEquals(2, list.size());
        assertEquals("g1", list.get(0).getId());
        assertEquals("张三1", list.get(0).getName());
        assertEquals(Integer.valueOf(101), list.get(0).getOther_id());
        assertEquals(now.getTime() + 1000, list.get(0).getMsg_time().getTime());
    }
}
