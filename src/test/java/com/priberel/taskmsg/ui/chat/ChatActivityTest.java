package com.priberel.taskmsg.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.taskmsg.AppDriver;
import com.photoselector.model.PhotoModel;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.contact.NewGroupActivity;
import com.priberel.taskmsg.ui.map.PoiLocationMapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private AppDriver driver = new AppDriver();
    private ImClient lisi;
    private String tabRow;

    @After
    public void tearDown() throws Exception {
        if (lisi != null)
            lisi.close();
        driver.stop();
    }

    /** zhangsan logs in, lisi writes to him (a single chat unless the target names a group), and he opens that
     * chat from his message tab; tabRow keeps what the tab showed. */
    private ChatActivity openChatFromMessageTab(String target, String text) throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        lisi = new ImClient("lisi", "123456");
        lisi.send("{\"app\":\"sys\",\"service\":\"sendChatMsg\"," + target + ",\"content\":\"" + text
                + "\",\"contentType\":\"text\",\"msgId\":\"\"}");
        final ListView list = (ListView) main.findViewById(R.id.list_message);
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        }, 15000));
        tabRow = AppDriver.rows(list.getAdapter(), list).get(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(driver.app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        return driver.open(ChatActivity.class, intent);
    }

    private ChatActivity openChatFromMessageTab() throws Exception {
        return openChatFromMessageTab("\"receiverId\":1", "明天上午开会");
    }

    /** Waits until the chat's rows show the text; fails with the rows shown. */
    private void waitRows(ChatActivity chat, final String text) throws Exception {
        final ListView list = (ListView) chat.findViewById(R.id.list_msg);
        driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.rows(list.getAdapter(), list).toString().contains(text);
            }
        }, 15000);
        String rows = AppDriver.rows(list.getAdapter(), list).toString();
        assertTrue(rows, rows.contains(text));
    }

    private void send(ChatActivity chat, String text) {
        ((XhsEmoticonsKeyBoardBar) chat.findViewById(R.id.kv_bar)).getEt_chat().setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    /** Long-presses the last chat row and picks the menu item. */
    private void lastRowMenu(ChatActivity chat, String item) {
        ListView list = (ListView) chat.findViewById(R.id.list_msg);
        int last = list.getAdapter().getCount() - 1;
        list.getAdapter().getView(last, null, list).findViewById(R.id.ll_bubble).performLongClick();
        ListView menu = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
        List<String> items = AppDriver.rows(menu.getAdapter(), menu);
        int i = items.indexOf(item);
        assertTrue(items.toString(), i >= 0);
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
    }

    @Test
    public void textSentInTheChatReachesTheOtherUser() throws Exception {
        ChatActivity chat = openChatFromMessageTab();
        waitRows(chat, "明天上午开会");
        send(chat, "好的，准时到");
        // the server's reply gives the message its id: it shows as sent, not yet read
        waitRows(chat, "未读 | 好的，准时到");
        String inbox = lisi.http("getNewMsg", "");
        assertTrue(inbox, inbox.contains("\"content\":\"好的，准时到\"") && inbox.contains("\"senderId\":1"));
    }

    @Test
    public void revokedTextNeverReachesTheOtherUser() throws Exception {
        ChatActivity chat = openChatFromMessageTab();
        send(chat, "发错了");
        waitRows(chat, "未读 | 发错了");
        lastRowMenu(chat, "撤回");
        waitRows(chat, "你撤回了一条消息");
        String inbox = lisi.http("getNewMsg", "");
        assertFalse(inbox, inbox.contains("发错了"));
    }

    private static byte[] png(int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(1, 1, 0xff0000);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test
    public void pictureSentFromTheChatReachesTheOtherUserThroughTheFileSocket() throws Exception {
        ChatActivity chat = openChatFromMessageTab();
        byte[] png = png(64, 48);
        File photo = new File(driver.app().getCacheDir(), "photo.png");
        Files.write(photo.toPath(), png);
        // 图片 in the apps panel opens the photo selector, which returns the picked photo
        GridView apps = (GridView) chat.findViewById(R.id.gv_apps);
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        Intent selector = shadowOf(chat).getNextStartedActivityForResult().intent;
        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
        photos.add(new PhotoModel(photo.getPath()));
        shadowOf(chat).receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
        waitRows(chat, "未读");
        String inbox = lisi.http("getNewMsg", "");
        assertTrue(inbox, inbox.contains("\"fileName\":\"photo.png\""));
        int id = Integer.parseInt(inbox.replaceAll("(?s).*\"type\":\"fileMsg\",\"id\":(\\d+).*", "$1"));
        assertArrayEquals(png, lisi.receiveFile(id));
    }

    /** 拍照：相机得到 FileProvider 的 content:// 位置（file:// 交给别的应用会在启动时出错），照片写到那里后聊天把它发给对方 */
    @Test
    public void pictureTakenWithTheCameraReachesTheOtherUser() throws Exception {
        ChatActivity chat = openChatFromMessageTab();
        GridView apps = (GridView) chat.findViewById(R.id.gv_apps);
        apps.performItemClick(apps.getAdapter().getView(1, null, apps), 1, 1);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content", ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        Files.write(new File(MediaHelper.PicturePath.getPath()).toPath(), png(64, 48));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        waitRows(chat, "未读");
        String inbox = lisi.http("getNewMsg", "");
        assertTrue(inbox, inbox.contains("\"fileType\":\"image\""));
        int id = Integer.parseInt(inbox.replaceAll("(?s).*\"type\":\"fileMsg\",\"id\":(\\d+).*", "$1"));
        assertEquals(64, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(lisi.receiveFile(id))).getWidth());
    }

    @Test
    public void pictureFromTheOtherUserIsDownloadedThroughTheFileSocketAndShown() throws Exception {
        ChatActivity chat = openChatFromMessageTab();
        byte[] png = png(400, 300);
        assertTrue(lisi.sendFile(1, "plan.png", "image", png).contains("\"code\":0"));
        final ListView list = (ListView) chat.findViewById(R.id.list_msg);
        // its thumbnail comes first by itself
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Msg m = (Msg) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
                return "image".equals(m.getContent_type()) && m.getThumbnail_transfer_status() == 2;
            }
        }, 15000));
        final Msg msg = (Msg) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertTrue(new File(msg.getThumbnail_path()).length() > 0);
        // a click downloads the picture and opens the viewer on it
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.ll_bubble).performClick();
        final Intent[] viewer = new Intent[1];
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                viewer[0] = shadowOf(driver.app()).getNextStartedActivity();
                return viewer[0] != null;
            }
        }, 15000));
        assertEquals(ShowImageActivity.class.getName(), viewer[0].getComponent().getClassName());
        assertArrayEquals(png, Files.readAllBytes(new File(msg.getFile_path()).toPath()));
        ShowImageActivity show = driver.open(ShowImageActivity.class, viewer[0]);
        assertFalse(show.isFinishing());
    }

    @Test
    public void mentionPickedInAGroupChatReachesTheMentionedUser() throws Exception {
        // lisi mentions zhangsan in the role group 所有人: zhangsan's message tab tells him
        ChatActivity chat = openChatFromMessageTab("\"groupType\":\"role\",\"groupId\":1,\"atUserIds\":[1]", "@张三 请看方案");
        assertTrue(tabRow, tabRow.contains("[有人@我]") && tabRow.contains("所有人"));
        // typing @ opens the member picker; zhangsan picks lisi
        ((XhsEmoticonsKeyBoardBar) chat.findViewById(R.id.kv_bar)).getEt_chat().setText("@");
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        ChatAlarmUserActivity picker = driver.open(ChatAlarmUserActivity.class, pick);
        ListView members = (ListView) picker.findViewById(R.id.listview);
        List<String> names = AppDriver.rows(members.getAdapter(), members);
        assertFalse(names.toString(), names.contains("张三"));
        int i = names.indexOf("李四");
        members.performItemClick(members.getAdapter().getView(i, null, members), i, i);
        picker.findViewById(R.id.btn_more).performClick();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        chat.findViewById(R.id.btn_send).performClick();
        waitRows(chat, "3人未读 | @李四");
        String inbox = lisi.http("getNewMsg", "");
        assertTrue(inbox, inbox.contains("\"atUserIds\":[2]") && inbox.contains("\"groupType\":\"role\""));
    }

    @Test
    public void messageForwardedToAnotherConversationReachesItsUser() throws Exception {
        ChatActivity chat = openChatFromMessageTab();
        waitRows(chat, "明天上午开会");
        try (ImClient wangwu = new ImClient("wangwu", "123456")) {
            wangwu.send("{\"app\":\"sys\",\"service\":\"sendChatMsg\",\"receiverId\":1,\"content\":\"在吗\",\"contentType\":\"text\",\"msgId\":\"\"}");
            assertTrue(driver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return DBHelper.getSession(driver.app(), true).getMsg_groupDao().count() == 2;
                }
            }, 15000));
            // 转发 on lisi's message lists the conversations; zhangsan picks wangwu's and confirms
            lastRowMenu(chat, "转发");
            Intent select = shadowOf(chat).getNextStartedActivityForResult().intent;
            final SelectChatActivity selector = driver.open(SelectChatActivity.class, select);
            ListView list = (ListView) selector.findViewById(R.id.listview);
            int i = AppDriver.rows(list.getAdapter(), list).indexOf("王五");
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(driver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return selector.isFinishing();
                }
            }, 5000));
            shadowOf(chat).receiveResult(select, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
            final String[] inbox = new String[1];
            assertTrue(driver.waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    inbox[0] = wangwu.http("getNewMsg", "");
                    return inbox[0].contains("明天上午开会");
                }
            }, 15000));
            assertTrue(inbox[0], inbox[0].contains("\"senderId\":1") && inbox[0].contains("\"receiverId\":3"));
        }
    }

    /** Sends a reply in the chat and opens its history (聊天信息 → the single chat's info screen → 聊天记录) once it lists both messages. */
    private ChatRecordActivity openHistory(ChatActivity chat) throws Exception {
        send(chat, "好的，准时到");
        waitRows(chat, "未读 | 好的，准时到");
        chat.findViewById(R.id.btn_more).performClick();
        NewGroupActivity info = driver.open(NewGroupActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        info.findViewById(R.id.ll_record).performClick();
        ChatRecordActivity record = driver.open(ChatRecordActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        final ListView list = (ListView) record.findViewById(R.id.listview);
        driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        }, 5000);
        return record;
    }

    @Test
    public void historyFromTheChatInfoScreenListsAndSearchesTheMessages() throws Exception {
        ChatRecordActivity record = openHistory(openChatFromMessageTab());
        final ListView list = (ListView) record.findViewById(R.id.listview);
        String rows = AppDriver.rows(list.getAdapter(), list).toString();
        assertTrue(rows, rows.contains("明天上午开会") && rows.contains("好的，准时到"));
        ((EditText) record.findViewById(R.id.et_search)).setText("准时");
        driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        }, 5000);
        rows = AppDriver.rows(list.getAdapter(), list).toString();
        assertTrue(rows, rows.contains("好的，准时到") && !rows.contains("明天上午开会"));
    }

    /** 聊天记录里长按删除的一条，导出时不再写出 */
    @Test
    public void historyExportLeavesOutARecordDeletedByLongPress() throws Exception {
        ChatRecordActivity record = openHistory(openChatFromMessageTab());
        ListView list = (ListView) record.findViewById(R.id.listview);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.msg_dialog).performClick();
        record.findViewById(R.id.export).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        File export = new File(Utility.GetApplication(driver.app()).getCurrentUser(false).getCacheDir() + "chatRecord/李四.txt");
        String text = new String(Files.readAllBytes(export.toPath()), "UTF-8");
        assertTrue(text, text.contains("好的，准时到") && !text.contains("明天上午开会"));
    }

    @Test
    public void groupReadReceiptsShowWhoHasRead() throws Exception {
        ChatActivity chat = openChatFromMessageTab("\"groupType\":\"role\",\"groupId\":1", "下午三点开会");
        send(chat, "收到");
        waitRows(chat, "3人未读 | 收到");
        final ListView list = (ListView) chat.findViewById(R.id.list_msg);
        int last = list.getAdapter().getCount() - 1;
        Msg sent = (Msg) list.getAdapter().getItem(last);
        lisi.send("{\"app\":\"sys\",\"service\":\"readMsg\",\"msgId\":" + sent.getServer_id() + ",\"receiverId\":1,\"msgType\":\"chatMsg\"}");
        waitRows(chat, "2人未读 | 收到");
        // the count opens the list of the group's readers
        list.getAdapter().getView(last, null, list).findViewById(R.id.tv_read).performClick();
        MsgReceiveListActivity readers = driver.open(MsgReceiveListActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        final TextView readTab = (TextView) readers.findViewById(R.id.tv_read);
        driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return readTab.getText().toString().equals("已读(1)");
            }
        }, 5000);
        assertEquals("未读(2)", ((TextView) readers.findViewById(R.id.tv_unread)).getText().toString());
        readTab.performClick();
        ListView names = (ListView) readers.findViewById(R.id.listview);
        assertEquals("[李四]", AppDriver.rows(names.getAdapter(), names).toString());
    }

    @Test
    public void locationPickedOnTheMapReachesTheOtherUser() throws Exception {
        ChatActivity chat = openChatFromMessageTab();
        // 位置 in the apps panel opens the map, which returns the picked place
        GridView apps = (GridView) chat.findViewById(R.id.gv_apps);
        apps.performItemClick(apps.getAdapter().getView(3, null, apps), 3, 3);
        Intent map = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(PoiLocationMapActivity.class.getName(), map.getComponent().getClassName());
        shadowOf(chat).receiveResult(map, Activity.RESULT_OK,
                new Intent().putExtra("location", "{\"longitude\":116.397,\"latitude\":39.909,\"name\":\"天安门\"}"));
        waitRows(chat, "未读 | [位置] 116.397,39.909,android");
        String inbox = lisi.http("getNewMsg", "");
        assertTrue(inbox, inbox.contains("\"contentType\":\"location\"") && inbox.contains("116.397,39.909,android"));
    }

    @Test
    public void voiceFromTheOtherUserDownloadsByItselfAndPlaysWithAReadReceipt() throws Exception {
        ChatActivity chat = openChatFromMessageTab();
        byte[] voice = "#!AMR\n0123456789".getBytes("UTF-8");
        String sent = lisi.sendFile(1, "v1.amr", "voice", voice);
        final ListView list = (ListView) chat.findViewById(R.id.list_msg);
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Msg m = (Msg) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
                return "voice".equals(m.getContent_type()) && m.getTransfer_status() == 2;
            }
        }, 15000));
        Msg msg = (Msg) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertArrayEquals(voice, Files.readAllBytes(new File(msg.getFile_path()).toPath()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(msg.getFile_path()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.ll_bubble).performClick();
        assertEquals(Integer.valueOf(1), ((Msg) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getPlay_status());
        final String id = sent.replaceAll(".*\"msgId\":(\\d+).*", "$1");
        final StringBuilder inbox = new StringBuilder();
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                inbox.append(lisi.http("getNewMsg", ""));
                return inbox.toString().contains("\"appDataType\":\"fileMsg\"");
            }
        }, 15000));
        assertTrue(inbox.toString(), inbox.toString().contains("\"appDataId\":" + id + ","));
    }
}
