package com.priberel.taskmsg.ui.workcircle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.photoselector.model.PhotoModel;
import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkcircleTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void zhangsansPostWithPictureLocationAndTagShowsInLisisFeed() throws Exception {
        driver.start();
        WorkCircleActivity feed = openFromAppCentre("zhangsan");
        menu(feed, "分享图片");
        Intent picker = next();
        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
        photos.add(new PhotoModel(picture().getPath()));
        shadowOf(feed).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
        Intent toSend = next();
        final WorkcircleSend send = driver.open(WorkcircleSend.class, toSend);
        ((EditText) send.findViewById(R.id.et_text)).setText("新产品发布会顺利召开");
        pick(send, R.id.rl_location, WorkcircleMap.class, R.id.et_location, "北京市海淀区");
        pick(send, R.id.rl_tag, WorkcircleLable.class, R.id.et_tag, "产品");
        send.findViewById(R.id.btn_more).performClick();
        assertTrue(await(() -> send.isFinishing(), 20000));

        feed = openFromAppCentre("lisi");
        List<String> rows = rows(feed, "新产品发布会顺利召开");
        assertTrue(rows.toString(), rows.get(0).contains("张三") && rows.get(0).contains("北京市海淀区")
                && rows.get(0).contains("产品"));
        assertEquals(1, ((GridView) row(feed, 0).findViewById(R.id.gv_img)).getAdapter().getCount());
    }

    @Test
    public void lisisPraiseAndCommentReachZhangsanAndShowOnTheDetail() throws Exception {
        driver.start();
        post("周报已提交");
        final WorkCircleActivity feed = openFromAppCentre("lisi");
        rows(feed, "周报已提交");
        row(feed, 0).findViewById(R.id.good).performClick();
        row(feed, 0).findViewById(R.id.comments).performClick();
        Intent toComment = next();
        WorkcircleCommentActivity comment = driver.open(WorkcircleCommentActivity.class, toComment);
        ((EditText) comment.findViewById(R.id.et_comment)).setText("辛苦了");
        comment.findViewById(R.id.btn_more).performClick();
        ShadowActivity sc = shadowOf(comment);
        assertTrue(await(() -> sc.getResultIntent() != null, 10000));
        shadowOf(feed).receiveResult(toComment, sc.getResultCode(), sc.getResultIntent());
        assertTrue(rows(feed, "李四：辛苦了").get(0).contains("李四"));

        final WorkCircleActivity own = openFromAppCentre("zhangsan");
        assertTrue(await(() -> {
            own.reloadData();
            return "2条新消息".equals(((TextView) own.findViewById(R.id.tv_push)).getText().toString());
        }, 10000));
        own.findViewById(R.id.tv_push).performClick();
        WorkcirclePush push = driver.open(WorkcirclePush.class, next());
        final ListView pushList = (ListView) push.findViewById(R.id.listview);
        assertTrue(await(() -> AppDriver.rows(pushList.getAdapter(), pushList).toString().contains("辛苦了"), 10000));
        pushList.getAdapter().getView(0, null, pushList).findViewById(R.id.container).performClick();
        final WorkcircleDetailItem detail = driver.open(WorkcircleDetailItem.class, next());
        assertTrue(await(() -> AppDriver.texts(detail.findViewById(R.id.ll_discusses)).equals("李四：辛苦了"), 10000));
        assertEquals("李四", AppDriver.texts(detail.findViewById(R.id.tv_praises)));
    }

    @Test
    public void favouriteShowsInMyFavouritesUntilCancelled() throws Exception {
        driver.start();
        post("季度总结会议纪要");
        WorkCircleActivity feed = openFromAppCentre("lisi");
        rows(feed, "季度总结会议纪要");
        row(feed, 0).findViewById(R.id.collect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.msg_dialog).performClick();
        assertTrue(await(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        menu(feed, "我的收藏");
        final WorkcircleCollection favourites = driver.open(WorkcircleCollection.class, next());
        rows(favourites, "季度总结会议纪要");
        row(favourites, 0).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        assertTrue(await(() -> list(favourites).getAdapter().getCount() == 0, 10000));
    }

    @Test
    public void lisiDownloadsTheFileAttachedToZhangsansPost() throws Exception {
        driver.start();
        File plan = new File(driver.app().getCacheDir(), "plan.txt");
        FileOutputStream out = new FileOutputStream(plan);
        out.write("第一季度计划".getBytes("UTF-8"));
        out.close();
        post("发表文字", R.id.et_text, "附上本季度计划", send -> {
            send.findViewById(R.id.rl_attachment).performClick();
            ArrayList<String> paths = new ArrayList<String>();
            paths.add(plan.getPath());
            shadowOf(send).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("data", paths));
        });
        WorkCircleActivity feed = openFromAppCentre("lisi");
        rows(feed, "附上本季度计划");
        row(feed, 0).findViewById(R.id.iv_attachment).performClick();
        WorkcircleAttachment attachments = driver.open(WorkcircleAttachment.class, next());
        assertTrue(rows(attachments, "plan.txt").get(0).contains("张三"));
        list(attachments).performItemClick(null, 0, 0);
        final Intent[] view = new Intent[1];
        assertTrue(await(() -> (view[0] = next()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("第一季度计划", new String(driver.read(view[0].getData()), "UTF-8"));
    }

    @Test
    public void zhangsanDeletesHisPostFromTheDetailOnHisOwnTimeline() throws Exception {
        driver.start();
        final WorkCircleActivity feed = post("明天例会取消");
        menu(feed, "我的动态");
        Intent toTimeline = next();
        WorkcircleDetailed timeline = driver.open(WorkcircleDetailed.class, toTimeline);
        rows(timeline, "明天例会取消");
        row(timeline, 1).findViewById(R.id.xiang).performClick();
        final WorkcircleDetailItem detail = driver.open(WorkcircleDetailItem.class, next());
        assertTrue(await(() -> AppDriver.texts(detail.findViewById(R.id.tv_content)).equals("明天例会取消"), 10000));
        detail.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        assertTrue(detail.isFinishing());
        timeline.findViewById(R.id.btn_back).performClick();
        shadowOf(feed).receiveResult(toTimeline, Activity.RESULT_OK, shadowOf(timeline).getResultIntent());
        assertTrue(await(() -> {
            boolean gone = !AppDriver.rows(list(feed).getAdapter(), list(feed)).toString().contains("明天例会取消");
            if (!gone)
                feed.reloadData();
            return gone;
        }, 10000));
    }

    @Test
    public void lisiOpensZhangsansSharedLinkAndForwardsIt() throws Exception {
        driver.start();
        String url = "http://news.example/launch.html";
        post("分享链接", R.id.et_url, url, null);
        final WorkCircleActivity feed = openFromAppCentre("lisi");
        rows(feed, url);
        row(feed, 0).findViewById(R.id.ll_article).performClick();
        Intent toWeb = next();
        WorkcircleWeb web = driver.open(WorkcircleWeb.class, toWeb);
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webViewBlank)).getLastLoadedUrl());
        menu(web, "转发");
        assertTrue(await(() -> "转发成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        web.findViewById(R.id.btn_back).performClick();
        shadowOf(feed).receiveResult(toWeb, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertTrue(await(() -> list(feed).getAdapter().getCount() == 2, 10000));
        String first = AppDriver.rows(list(feed).getAdapter(), list(feed)).get(0);
        assertTrue(first, first.contains("李四") && first.contains(url));
    }

    @Test
    public void aPostForLisiOnlyIsHiddenFromWangwu() throws Exception {
        driver.start();
        post("发表文字", R.id.et_text, "只给李四看", send -> {
            send.findViewById(R.id.rl_lookAuth).performClick();
            shadowOf(send).receiveResult(next(), Activity.RESULT_OK,
                    new Intent().putExtra("args", "[{id:2,name:'李四',code:'U002',sex:2}]"));
            assertEquals("李四", AppDriver.texts(send.findViewById(R.id.tv_lookAuth)));
        });
        WorkCircleActivity feed = openFromAppCentre("wangwu");
        assertTrue(await(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(0, list(feed).getAdapter().getCount());
        rows(openFromAppCentre("lisi"), "只给李四看");
    }

    // ---------------- 帮助 ----------------

    /** 以该用户登录（已登录的先注销），在应用中心点“工作圈” */
    private WorkCircleActivity openFromAppCentre(String user) throws Exception {
        MeansApplication app = (MeansApplication) driver.app();
        if (app.getCurrentUser(false) != null) {
            app.logout(false, null);
            while (next() != null) {
            }
            ShadowToast.reset(); // AppDriver.login stops at the latest toast
        }
        final TaskmsgActivity main = driver.login("demo", user, "123456");
        ((RadioButton) main.findViewById(R.id.rb_more)).setChecked(true);
        final GridView[] grid = new GridView[1];
        final int[] pos = {-1};
        assertTrue(await(() -> {
            grid[0] = (GridView) main.findViewById(R.id.grid_more);
            pos[0] = grid[0] == null ? -1 : AppDriver.rows(grid[0].getAdapter(), grid[0]).indexOf("工作圈");
            return pos[0] >= 0;
        }, 10000));
        grid[0].performItemClick(null, pos[0], 0);
        return driver.open(WorkCircleActivity.class, next());
    }

    private WorkCircleActivity post(String text) throws Exception {
        return post("发表文字", R.id.et_text, text, null);
    }

    /** 张三从工作圈菜单（发表文字 / 分享链接）发表，extra 在发送前再做些选择 */
    private WorkCircleActivity post(String menu, int edit, String text, Consumer<WorkcircleSend> extra) throws Exception {
        WorkCircleActivity feed = openFromAppCentre("zhangsan");
        menu(feed, menu);
        Intent toSend = next();
        final WorkcircleSend send = driver.open(WorkcircleSend.class, toSend);
        ((EditText) send.findViewById(edit)).setText(text);
        if (extra != null)
            extra.accept(send);
        send.findViewById(R.id.btn_more).performClick();
        assertTrue(await(() -> send.isFinishing(), 10000));
        shadowOf(feed).receiveResult(toSend, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        rows(feed, text);
        return feed;
    }

    private View row(Activity a, int i) {
        return list(a).getAdapter().getView(i, null, list(a));
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lv_workcircle);
    }

    /** 像 AppDriver.waitFor，但主线程的时钟也往前走（延时的 post 才会执行） */
    private boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    private Intent next() {
        return shadowOf(driver.app()).getNextStartedActivity();
    }

    /** 工具条“更多”菜单中的一项 */
    private void menu(Activity a, String text) throws Exception {
        a.findViewById(R.id.btn_more).performClick();
        Field f = a.getClass().getDeclaredField("popMoreMenu");
        f.setAccessible(true);
        ListView list = (ListView) ((PopupWindow) f.get(a)).getContentView().findViewById(R.id.list_moremenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("text")))
                list.performItemClick(null, i, i);
    }

    /** 点 trigger 打开选择页，输入文字后点“确定”，把结果交回 */
    private void pick(Activity from, int trigger, Class<? extends Activity> cls, int edit, String text) {
        from.findViewById(trigger).performClick();
        Intent intent = next();
        Activity picker = driver.open(cls, intent);
        ((EditText) picker.findViewById(edit)).setText(text);
        picker.findViewById(R.id.btn_more).performClick();
        shadowOf(from).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** 等到动态列表中有含该文字的一行，返回各行文字 */
    private List<String> rows(final Activity feed, final String text) throws Exception {
        final List<String> rows = new ArrayList<String>();
        await(() -> {
            rows.clear();
            rows.addAll(AppDriver.rows(list(feed).getAdapter(), list(feed)));
            return rows.toString().contains(text);
        }, 10000);
        assertTrue(rows.toString(), rows.toString().contains(text));
        return rows;
    }

    private File picture() throws Exception {
        File f = new File(driver.app().getCacheDir(), "wc.png");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }
}
