package com.priberel.taskmsg.ui.netdisc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.push.db.Msg;
import com.priberel.taskmsg.push.db.MsgDao;
import com.priberel.taskmsg.ui.LeftFragment;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import taskmsgserver.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetdiskTest {
    private AppDriver driver = new AppDriver();
    private TaskmsgActivity main;

    @Before
    public void setUp() throws Exception {
        driver.start();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void newFolderAndUploadedFileAreListedInMyFiles() throws Exception {
        login("zhangsan");
        NetdiskActivity disk = openMyFiles();
        menu(disk, "新建");
        choose("新建文件夹");
        input("项目资料");
        waitRows(disk, "项目资料");
        upload(disk, "周报.txt", "本周完成了云盘上传".getBytes(StandardCharsets.UTF_8));
        waitRows(disk, "周报.txt");
        // what the disk keeps: a fresh screen lists the folder first, then the file
        List<String> rows = rows(openMyFiles());
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("项目资料 |") && rows.get(1).startsWith("周报.txt |"));
        // and the home counts the file's bytes against the user's space
        final NetDiskHomeActivity home = driver.open(NetDiskHomeActivity.class, null);
        assertTrue(driver.waitFor(() -> "27B/1.00GB".equals(((TextView) home.findViewById(R.id.text_space)).getText().toString()), 15000));
    }

    @Test
    public void fileDownloadedBackHasTheUploadedBytes() throws Exception {
        login("zhangsan");
        byte[] bytes = new byte[5000];
        new Random(7).nextBytes(bytes);
        NetdiskActivity disk = openMyFiles();
        upload(disk, "data.bin", bytes);
        waitRows(disk, "data.bin");
        // the copy kept on upload is gone (storage cleared): opening the file downloads it from the disk
        deleteAll(new File(cacheDir(), "netdisk"));
        clickRow((ListView) disk.findViewById(R.id.lv_netdisc), "data.bin");
        assertArrayEquals(bytes, viewedBytes());
    }

    @Test
    public void fileSharedWithAUserIsSeenInHisOtherShares() throws Exception {
        login("zhangsan");
        NetdiskActivity disk = openMyFiles();
        upload(disk, "方案.txt", "第一版方案".getBytes(StandardCharsets.UTF_8));
        waitRows(disk, "方案.txt");
        longPress(disk, "方案.txt");
        choose("分享到");
        choose("内部共享");
        final ShareAuthActivity share = driver.open(ShareAuthActivity.class, shadowOf(disk).getNextStartedActivity());
        share.findViewById(R.id.btn_ok).performClick();
        choose("选择人员");
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("args", "2"));
        final ListView owners = (ListView) share.findViewById(R.id.listview);
        assertTrue(driver.waitFor(() -> AppDriver.rows(owners.getAdapter(), owners).toString().contains("李四"), 15000));

        switchUser("lisi");
        NetDiskHomeActivity home = driver.open(NetDiskHomeActivity.class, null);
        home.findViewById(R.id.ll_share_otherfile).performClick();
        OtherShareActivity others = driver.open(OtherShareActivity.class, shadowOf(home).getNextStartedActivity());
        final ListView people = (ListView) others.findViewById(R.id.listview);
        assertTrue(driver.waitFor(() -> AppDriver.rows(people.getAdapter(), people).contains("张三的共享"), 15000));
        clickRow(people, "张三的共享");
        MyShareActivity shared = driver.open(MyShareActivity.class, shadowOf(others).getNextStartedActivity());
        final ListView files = (ListView) shared.findViewById(R.id.listview);
        assertTrue(driver.waitFor(() -> AppDriver.rows(files.getAdapter(), files).toString().contains("方案.txt"), 15000));
        // the share allows downloading: opening the file fetches 张三's bytes
        clickRow(files, "方案.txt");
        assertEquals("第一版方案", new String(viewedBytes(), StandardCharsets.UTF_8));
    }

    /** 外部链接：页面上有文件名和下载它的链接，不需登录 */
    @Test
    public void externalLinkPageDownloadsTheSharedFile() throws Exception {
        login("zhangsan");
        NetdiskActivity disk = openMyFiles();
        upload(disk, "报价.txt", "单价100元".getBytes(StandardCharsets.UTF_8));
        waitRows(disk, "报价.txt");
        longPress(disk, "报价.txt");
        choose("分享到");
        choose("外部链接");
        Intent chooser = started(Intent.ACTION_CHOOSER, 15000);
        URL link = new URL(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        String page = new String(link.openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<h3>报价.txt</h3>"));
        String href = page.substring(page.indexOf("href=\"") + 6, page.indexOf('"', page.indexOf("href=\"") + 6));
        assertEquals("单价100元", new String(new URL(link, href).openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void fileSentToAChatReachesTheOtherUser() throws Exception {
        login("zhangsan");
        NetdiskActivity disk = openMyFiles();
        upload(disk, "纪要.txt", "会议纪要".getBytes(StandardCharsets.UTF_8));
        waitRows(disk, "纪要.txt");
        longPress(disk, "纪要.txt");
        choose("分享到");
        choose("聊天");
        shadowOf(disk).receiveResult(shadowOf(disk).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("otherId", "2"));
        assertTrue(driver.waitFor(() -> "文件已成功分享到聊天".equals(ShadowToast.getTextOfLatestToast()), 15000));

        switchUser("lisi");
        final MsgDao received = DBHelper.getPushSession(driver.app(), false).getMsgDao();
        assertTrue(driver.waitFor(() -> {
            for (Msg m : received.loadAll())
                if (m.getUser_id() == 2 && "fileMsg".equals(m.getType()) && m.getContent().contains("纪要.txt"))
                    return true;
            return false;
        }, 20000));
    }

    @Test
    public void folderIsRenamedAndDeletedFromTheNetdiskTab() throws Exception {
        // the org shows the disk as a main-screen tab instead of in the app centre
        Field org = State.class.getDeclaredField("org");
        org.setAccessible(true);
        ((JsonObject) org.get(driver.server.getState())).addProperty("appcenter_netdisk", 0);
        login("zhangsan");
        ((RadioButton) main.findViewById(R.id.rb_netdisk)).setChecked(true);
        main.findViewById(R.id.ll_my_file).performClick();
        final NetdiskActivity disk = driver.open(NetdiskActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        menu(disk, "新建");
        choose("新建文件夹");
        input("旧名称");
        waitRows(disk, "旧名称");
        longPress(disk, "旧名称");
        choose("重命名");
        input("新名称");
        waitRows(disk, "新名称");
        assertEquals(1, rows(disk).size());
        longPress(disk, "新名称");
        choose("删除");
        driver.waitFor(() -> disk.findViewById(R.id.ll_footer).getVisibility() == View.VISIBLE, 2000);
        clickRow((ListView) disk.findViewById(R.id.lv_netdisc), "新名称");
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) disk.findViewById(R.id.ll_footer)).getChildAt(0).performClick();
        assertTrue(driver.waitFor(() -> rows(disk).isEmpty() && disk.findViewById(R.id.notice).getVisibility() == View.VISIBLE, 15000));
    }

    @Test
    public void editedFileIsSubmittedAsNewVersionAndRevertedToTheFirst() throws Exception {
        login("zhangsan");
        final NetdiskActivity disk = openMyFiles();
        upload(disk, "计划.txt", "v1".getBytes(StandardCharsets.UTF_8));
        waitRows(disk, "计划.txt");
        // the user edits the local copy, then 修改提交
        Files.write(find(new File(cacheDir(), "netdisk"), "计划.txt").toPath(), "v2 更长".getBytes(StandardCharsets.UTF_8));
        longPress(disk, "计划.txt");
        choose("修改提交");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows(disk, "计划.txt | 9B");
        longPress(disk, "计划.txt");
        choose("版本");
        Intent toVersions = shadowOf(disk).getNextStartedActivityForResult().intent;
        final NetDiskVersionActivity versions = driver.open(NetDiskVersionActivity.class, toVersions);
        final ListView list = (ListView) versions.findViewById(R.id.listview);
        assertTrue(driver.waitFor(() -> list.getAdapter().getCount() == 2, 15000));
        assertTrue(AppDriver.rows(list.getAdapter(), list).get(0).contains("版本：2 | 当前文件版本"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.revert).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> versions.isFinishing(), 15000));
        shadowOf(disk).receiveResult(toVersions, shadowOf(versions).getResultCode(), null);
        waitRows(disk, "计划.txt | 2B");
        longPress(disk, "计划.txt");
        choose("日志");
        NetDiskLogActivity log = driver.open(NetDiskLogActivity.class, shadowOf(disk).getNextStartedActivity());
        final ListView logs = (ListView) log.findViewById(R.id.listview);
        assertTrue(driver.waitFor(() -> logs.getAdapter().getCount() == 3, 15000));
        assertTrue(AppDriver.rows(logs.getAdapter(), logs).get(0).contains("恢复版本"));
    }

    @Test
    public void passwordedPublicFolderOpensForOthersOnlyWithThePassword() throws Exception {
        login("zhangsan");
        NetdiskActivity disk = openDisk(R.id.ll_public_file);
        menu(disk, "新建");
        choose("新建文件夹");
        input("合同");
        waitRows(disk, "合同");
        longPress(disk, "合同");
        choose("设置密码");
        final NetDiskPasswordActivity pw = driver.open(NetDiskPasswordActivity.class, shadowOf(disk).getNextStartedActivityForResult().intent);
        ((EditText) pw.findViewById(R.id.edit_newPass)).setText("8888");
        ((EditText) pw.findViewById(R.id.edit_rePass)).setText("8888");
        pw.findViewById(R.id.btn_ok).performClick();
        assertTrue(driver.waitFor(() -> pw.isFinishing(), 15000));

        switchUser("lisi");
        final NetdiskActivity other = openDisk(R.id.ll_public_file);
        waitRows(other, "合同");
        clickRow((ListView) other.findViewById(R.id.lv_netdisc), "合同");
        input("1234");
        assertTrue(driver.waitFor(() -> "密码不正确".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 15000));
        clickRow((ListView) other.findViewById(R.id.lv_netdisc), "合同");
        input("8888");
        assertTrue(driver.waitFor(() -> other.findViewById(R.id.notice).getVisibility() == View.VISIBLE && rows(other).isEmpty(), 15000));
    }

    @Test
    public void publicFolderGivenToOneUserIsHiddenFromTheOthers() throws Exception {
        login("zhangsan");
        NetdiskActivity disk = openDisk(R.id.ll_public_file);
        menu(disk, "新建");
        choose("新建文件夹");
        input("财务");
        waitRows(disk, "财务");
        longPress(disk, "财务");
        choose("权限");
        NetDiskAuthListActivity auths = driver.open(NetDiskAuthListActivity.class, shadowOf(disk).getNextStartedActivity());
        auths.findViewById(R.id.btn_ok).performClick();
        Intent toAuth = shadowOf(auths).getNextStartedActivityForResult().intent;
        final NetDiskAuthActivity auth = driver.open(NetDiskAuthActivity.class, toAuth);
        ((View) auth.findViewById(R.id.text_owner).getParent()).performClick();
        choose("选择人员");
        shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("args", "[{\"id\":2,\"name\":\"李四\"}]"));
        ((Switch) auth.findViewById(R.id.switch_read)).setChecked(true);
        auth.findViewById(R.id.btn_ok).performClick();
        assertTrue(driver.waitFor(() -> auth.isFinishing(), 15000));
        shadowOf(auths).receiveResult(toAuth, Activity.RESULT_OK, null);
        final ListView owners = (ListView) auths.findViewById(R.id.listview);
        assertTrue(driver.waitFor(() -> AppDriver.rows(owners.getAdapter(), owners).toString().contains("李四"), 15000));

        switchUser("wangwu");
        assertEquals(0, rows(openDisk(R.id.ll_public_file)).size());
    }

    /** 应用中心“网盘”（旧版）：新建文件夹，上传的文件列出，改名，移进文件夹，删除 */
    @Test
    public void oldNetdiscFileIsRenamedMovedIntoAFolderAndDeleted() throws Exception {
        login("zhangsan");
        final NetdiscActivity disc = driver.open(NetdiscActivity.class, driver.openApp(main, "网盘"));
        final ListView list = (ListView) disc.findViewById(R.id.lv_netdisc);
        ListView menu = (ListView) disc.popMoreMenu.getContentView().findViewById(R.id.list_moremenu);
        clickRow(menu, "新建文件夹");
        input("资料");
        waitListed(list, "资料");
        File file = new File(driver.app().getFilesDir(), "报告.txt");
        Files.write(file.toPath(), "第一季度报告".getBytes(StandardCharsets.UTF_8));
        clickRow(menu, "上传文件");
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(file.getPath());
        shadowOf(disc).receiveResult(shadowOf(disc).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", paths));
        waitListed(list, "资料", "报告.txt");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 重命名
        input("总结.txt");
        waitListed(list, "资料", "总结.txt");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 移动
        clickRow(list, "资料");
        waitListed(list);
        ((ViewGroup) disc.findViewById(R.id.ll_footer)).getChildAt(0).performClick(); // 移动到此
        waitListed(list, "总结.txt");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 删除
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitListed(list);
        disc.findViewById(R.id.btn_back).performClick();
        waitListed(list, "资料");
    }

    /** 旧版网盘的列表正是这些名称，且都已登记在服务端（有 id） */
    private void waitListed(final ListView list, String... names) throws Exception {
        final String want = java.util.Arrays.toString(names);
        assertTrue(want + " not " + AppDriver.rows(list.getAdapter(), list), driver.waitFor(() -> {
            List<String> got = new ArrayList<String>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                NetdiscElement e = (NetdiscElement) list.getAdapter().getItem(i);
                got.add(e.getId() == null ? "?" : "folder".equals(e.getType()) ? e.getName() : e.getFile_name());
            }
            return got.toString().equals(want);
        }, 20000));
    }

    // ---------------- 操作 ----------------

    private String cacheDir() {
        return ((MeansApplication) driver.app()).getCurrentUser(false).getCacheDir();
    }

    private static File find(File dir, String name) {
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            File f = children[i].getName().equals(name) ? children[i] : find(children[i], name);
            if (f != null)
                return f;
        }
        return null;
    }

    private void login(String name) throws Exception {
        main = driver.login("demo", name, "123456");
        assertNotNull(main);
    }

    /** the bytes of the file the app opens in a viewer (ACTION_VIEW) once it is downloaded */
    private byte[] viewedBytes() throws Exception {
        return driver.read(started(Intent.ACTION_VIEW, 20000).getData());
    }

    /** the screen with this action that the app starts, passing over the others started before it */
    private Intent started(String action, long timeoutMs) throws Exception {
        final Intent[] found = new Intent[1];
        assertTrue(driver.waitFor(() -> {
            for (Intent i; (i = shadowOf(driver.app()).getNextStartedActivity()) != null; )
                if (action.equals(i.getAction()))
                    found[0] = i;
            return found[0] != null;
        }, timeoutMs));
        return found[0];
    }

    /** 左侧栏“切换账号”，再以另一用户登录 */
    private void switchUser(String name) throws Exception {
        for (android.app.Fragment f : main.getFragmentManager().getFragments())
            if (f instanceof LeftFragment)
                ((LeftFragment) f).onLogoutClick();
        driver.waitFor(() -> false, 300);
        while (shadowOf(driver.app()).getNextStartedActivity() != null)
            ;
        ShadowToast.reset();
        login(name);
    }

    private static void longPress(NetdiskActivity disk, String name) {
        ListView list = (ListView) disk.findViewById(R.id.lv_netdisc);
        int i = 0;
        while (!rows(disk).get(i).startsWith(name + " |"))
            i++;
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteAll(children[i]);
        f.delete();
    }

    /** 云盘首页（应用中心的“云盘”）里点“我的文件” */
    private NetdiskActivity openMyFiles() throws Exception {
        return openDisk(R.id.ll_my_file);
    }

    private NetdiskActivity openDisk(int tile) throws Exception {
        NetDiskHomeActivity home = driver.open(NetDiskHomeActivity.class, null);
        home.findViewById(tile).performClick();
        NetdiskActivity disk = driver.open(NetdiskActivity.class, shadowOf(home).getNextStartedActivityForResult().intent);
        driver.waitFor(() -> disk.findViewById(R.id.notice).getVisibility() == View.VISIBLE || rows(disk).size() > 0, 15000);
        return disk;
    }

    /** 右上角菜单里的一项 */
    private void menu(NetdiskActivity disk, String text) {
        disk.findViewById(R.id.btn_more).performClick();
        ListView list = (ListView) disk.popMoreMenu.getContentView().findViewById(R.id.list_moremenu);
        clickRow(list, text);
    }

    /** DialogHelper 的列表对话框里选一项 */
    private void choose(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        clickRow((ListView) dialog.findViewById(R.id.listview), text);
    }

    private static void clickRow(ListView list, String text) {
        List<String> rows = AppDriver.rows(list.getAdapter(), list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).replace(" ", "").equals(text) || rows.get(i).startsWith(text + " |")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError(text + " not in " + rows);
    }

    /** 输入框对话框：填入文字，点确定 */
    private void input(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEdit(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEdit(((ViewGroup) v).getChildAt(i));
            if (e != null)
                return e;
        }
        return null;
    }

    /** 菜单“上传文件”，在文件选择页选中这个文件 */
    private File upload(NetdiskActivity disk, String name, byte[] content) throws Exception {
        File file = new File(driver.app().getFilesDir(), name);
        Files.write(file.toPath(), content);
        menu(disk, "上传文件");
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(file.getPath());
        shadowOf(disk).receiveResult(shadowOf(disk).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", paths));
        return file;
    }

    private static List<String> rows(NetdiskActivity disk) {
        ListView list = (ListView) disk.findViewById(R.id.lv_netdisc);
        return AppDriver.rows(list.getAdapter(), list);
    }

    private void waitRows(final NetdiskActivity disk, final String name) throws Exception {
        assertTrue(name + " not in " + rows(disk), driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) disk.findViewById(R.id.lv_netdisc);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (AppDriver.texts(row).startsWith(name + " |")
                            && row.findViewById(R.id.pb_transferred).getVisibility() != View.VISIBLE)
                        return true;
                }
                return false;
            }
        }, 20000));
    }
}
