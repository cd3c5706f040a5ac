package com.priberel.taskmsg.ui.netdisc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.LeftFragment;
import com.priberel.taskmsg.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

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
        main = driver.login("demo", "zhangsan", "123456");
        assertNotNull(main);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void newFolderAndUploadedFileAreListedInMyFiles() throws Exception {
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
        assertTrue(driver.waitFor(() -> "27B/1.00GB".equals(((TextView) home.findViewById(R.id.text_space)).getText().toString()), 5000));
    }

    @Test
    public void fileDownloadedBackHasTheUploadedBytes() throws Exception {
        byte[] bytes = new byte[5000];
        new Random(7).nextBytes(bytes);
        NetdiskActivity disk = openMyFiles();
        upload(disk, "data.bin", bytes);
        waitRows(disk, "data.bin");
        // the copy kept on upload is gone (storage cleared): opening the file downloads it from the disk
        deleteAll(new File(cacheDir(), "netdisk"));
        clickRow((ListView) disk.findViewById(R.id.lv_netdisc), "data.bin");
        final Intent[] view = new Intent[1];
        assertTrue(driver.waitFor(() -> {
            for (Intent i; (i = shadowOf(driver.app()).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction()))
                    view[0] = i;
            return view[0] != null;
        }, 10000));
        assertArrayEquals(bytes, Files.readAllBytes(new File(view[0].getData().getPath()).toPath()));
    }

    @Test
    public void fileSharedWithAUserIsSeenInHisOtherShares() throws Exception {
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
        assertTrue(driver.waitFor(() -> AppDriver.rows(owners.getAdapter(), owners).toString().contains("李四"), 5000));

        switchUser("lisi");
        NetDiskHomeActivity home = driver.open(NetDiskHomeActivity.class, null);
        home.findViewById(R.id.ll_share_otherfile).performClick();
        OtherShareActivity others = driver.open(OtherShareActivity.class, shadowOf(home).getNextStartedActivity());
        final ListView people = (ListView) others.findViewById(R.id.listview);
        assertTrue(driver.waitFor(() -> AppDriver.rows(people.getAdapter(), people).contains("张三的共享"), 5000));
        clickRow(people, "张三的共享");
        MyShareActivity shared = driver.open(MyShareActivity.class, shadowOf(others).getNextStartedActivity());
        final ListView files = (ListView) shared.findViewById(R.id.listview);
        assertTrue(driver.waitFor(() -> AppDriver.rows(files.getAdapter(), files).toString().contains("方案.txt"), 5000));
    }

    @Test
    public void folderIsRenamedAndDeleted() throws Exception {
        final NetdiskActivity disk = openMyFiles();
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
        assertTrue(driver.waitFor(() -> rows(disk).isEmpty() && disk.findViewById(R.id.notice).getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void editedFileIsSubmittedAsNewVersionAndRevertedToTheFirst() throws Exception {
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
        assertTrue(driver.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        assertTrue(AppDriver.rows(list.getAdapter(), list).get(0).contains("版本：2 | 当前文件版本"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.revert).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> versions.isFinishing(), 5000));
        shadowOf(disk).receiveResult(toVersions, shadowOf(versions).getResultCode(), null);
        waitRows(disk, "计划.txt | 2B");
    }

    @Test
    public void publicFolderGivenToOneUserIsHiddenFromTheOthers() throws Exception {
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
        assertTrue(driver.waitFor(() -> auth.isFinishing(), 5000));
        shadowOf(auths).receiveResult(toAuth, Activity.RESULT_OK, null);
        final ListView owners = (ListView) auths.findViewById(R.id.listview);
        assertTrue(driver.waitFor(() -> AppDriver.rows(owners.getAdapter(), owners).toString().contains("李四"), 5000));

        switchUser("wangwu");
        assertEquals(0, rows(openDisk(R.id.ll_public_file)).size());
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

    /** 左侧栏“切换账号”，再以另一用户登录 */
    private void switchUser(String name) throws Exception {
        for (android.app.Fragment f : main.getFragmentManager().getFragments())
            if (f instanceof LeftFragment)
                ((LeftFragment) f).onLogoutClick();
        driver.waitFor(() -> false, 300);
        while (shadowOf(driver.app()).getNextStartedActivity() != null)
            ;
        main = driver.login("demo", name, "123456");
        assertNotNull(main);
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
        driver.waitFor(() -> disk.findViewById(R.id.notice).getVisibility() == View.VISIBLE || rows(disk).size() > 0, 5000);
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
        }, 10000));
    }
}
