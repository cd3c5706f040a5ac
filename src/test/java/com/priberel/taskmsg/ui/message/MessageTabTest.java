package com.priberel.taskmsg.ui.message;

import android.widget.ListView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.chat.ImClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {
    private AppDriver driver = new AppDriver();
    private ImClient lisi;
    private ListView list;

    @After
    public void tearDown() throws Exception {
        if (lisi != null)
            lisi.close();
        driver.stop();
    }

    /** zhangsan on his message tab; lisi's client sends him a text; returns the server's reply. */
    private String lisiWrites(String text) throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        list = (ListView) main.findViewById(R.id.list_message);
        lisi = new ImClient("lisi", "123456");
        String ret = lisi.send("{\"app\":\"sys\",\"service\":\"sendChatMsg\",\"receiverId\":1,"
                + "\"content\":\"" + text + "\",\"contentType\":\"text\",\"msgId\":\"\"}");
        assertTrue(ret, ret.contains("\"code\":0"));
        return ret;
    }

    private void waitRows(final String shown, final String gone) throws Exception {
        driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String rows = AppDriver.rows(list.getAdapter(), list).toString();
                return rows.contains(shown) && (gone == null || !rows.contains(gone));
            }
        }, 15000);
        String rows = AppDriver.rows(list.getAdapter(), list).toString();
        assertTrue(rows, rows.contains(shown) && (gone == null || !rows.contains(gone)));
    }

    @Test
    public void chatFromAnotherUserReachesTheMessageTab() throws Exception {
        lisiWrites("明天上午开会");
        waitRows("李四 | ", null);
        waitRows("明天上午开会", null);
    }

    @Test
    public void messageRevokedByItsSenderTurnsIntoANotice() throws Exception {
        String ret = lisiWrites("这条发错了");
        waitRows("这条发错了", null);
        String id = ret.replaceAll(".*\"msgId\":(\\d+).*", "$1");
        String revoked = lisi.send("{\"app\":\"sys\",\"service\":\"chat/revokeMsg\",\"msgId\":" + id + "}");
        assertTrue(revoked, revoked.contains("\"code\":0"));
        waitRows("李四撤回了一条消息", "这条发错了");
    }

    /** Long-presses a row of the message tab and picks the menu item. */
    private void rowMenu(int position, String item) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        ListView menu = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
        int i = AppDriver.rows(menu.getAdapter(), menu).indexOf(item);
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
    }

    @Test
    public void longPressPinsAndDeletesConversations() throws Exception {
        lisiWrites("明天上午开会");
        try (ImClient wangwu = new ImClient("wangwu", "123456")) {
            wangwu.send("{\"app\":\"sys\",\"service\":\"sendChatMsg\",\"receiverId\":1,\"content\":\"在吗\",\"contentType\":\"text\",\"msgId\":\"\"}");
        }
        waitRows("在吗", null);
        waitRows("明天上午开会", null);
        String second = AppDriver.rows(list.getAdapter(), list).get(1);
        rowMenu(1, "置顶");
        assertEquals(second, AppDriver.rows(list.getAdapter(), list).get(0));
        rowMenu(0, "删除消息");
        List<String> rows = AppDriver.rows(list.getAdapter(), list);
        assertTrue(rows.toString(), rows.size() == 1 && !rows.contains(second));
    }
}
