package com.priberel.taskmsg.ui.more;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.plugin.WebAppInterface;
import com.priberel.taskmsg.plugin.WebInterface;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppCenterTest {
    private AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    /** 应用中心的一个分组：打开分组的界面 */
    private CategoryAppActivity openCategory(String name) throws Exception {
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        ((RadioButton) main.findViewById(R.id.rb_more)).setChecked(true);
        final GridView grid = (GridView) main.findViewById(R.id.grid_more);
        // 有横幅时应用列表在1秒后读取
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.rows(grid.getAdapter(), grid).contains("常用工具");
            }
        }, 10000));
        List<String> tiles = AppDriver.rows(grid.getAdapter(), grid);
        assertEquals("[常用工具, 任务安排, 公告通知, 日程安排, 工作汇报, 工作圈, 云盘, 网盘, 邮件, 好友申请, 入群申请, 任讯]", tiles.toString());
        int at = tiles.indexOf(name);
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
        return driver.open(CategoryAppActivity.class, shadowOf(driver.app()).getNextStartedActivity());
    }

    /** 应用中心列出服务端的应用；分组里的网页应用在 BlankActivity 中打开，页面调用的 js 接口起作用 */
    @Test
    public void webAppFromACategoryOpensItsPageAndTheBridgeAnswers() throws Exception {
        driver.start();
        CategoryAppActivity category = openCategory("常用工具");
        GridView apps = (GridView) category.findViewById(R.id.grid_app);
        assertEquals("[我的名片, 群发短信]", AppDriver.rows(apps.getAdapter(), apps).toString());
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);

        final BlankActivity page = driver.open(BlankActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        WebView wv = (WebView) page.findViewById(R.id.webViewBlank);
        final ShadowWebView web = shadowOf(wv);
        String url = web.getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/app/card/index.html?sessionId="));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        String html;
        try (InputStream in = c.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("WebInterface.getCurUserInfo('onUser')"));

        // 页面加载后：WebInterface.setTitle(document.title); WebInterface.getCurUserInfo('onUser')
        WebInterface bridge = (WebInterface) web.getJavascriptInterface("WebInterface");
        bridge.setTitle("我的名片");
        bridge.getCurUserInfo("onUser");
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(web.getLastEvaluatedJavascript()).startsWith("onUser({id:1,name:'张三'");
            }
        }, 10000));
        assertEquals("我的名片", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        // onUser 里：WebAppInterface.requestService(1,'sys','user/get',JSON.stringify({userId:u.id}))
        ((WebAppInterface) web.getJavascriptInterface("WebAppInterface")).requestService(1, "sys", "user/get", "{\"userId\":1}");
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String js = String.valueOf(web.getLastEvaluatedJavascript());
                return js.startsWith("serviceSuccessCallback(1,'") && js.contains("认真做事");
            }
        }, 10000));
        // 服务端的回答含单引号时，回调里的字符串照样完整
        final WebAppInterface appBridge = (WebAppInterface) web.getJavascriptInterface("WebAppInterface");
        appBridge.requestService(2, "sys", "user/updateSelfMotto", "{\"motto\":\"It's done\"}");
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(web.getLastEvaluatedJavascript()).startsWith("serviceSuccessCallback(2,'");
            }
        }, 10000));
        appBridge.requestService(3, "sys", "user/get", "{\"userId\":1}");
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String js = String.valueOf(web.getLastEvaluatedJavascript());
                return js.startsWith("serviceSuccessCallback(3,'") && js.contains("It\\'s done");
            }
        }, 10000));
    }

    /** 群发短信：号码去重后交给系统短信程序 */
    @Test
    public void massSmsHandsTheDistinctNumbersToTheSmsApp() throws Exception {
        driver.start();
        GridView apps = (GridView) openCategory("常用工具").findViewById(R.id.grid_app);
        apps.performItemClick(apps.getAdapter().getView(1, null, apps), 1, 1);
        MassSmsActivity sms = driver.open(MassSmsActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        ((EditText) sms.findViewById(R.id.edit_receivers)).setText("138-0000-0001，13800000002; 13800000001");
        ((EditText) sms.findViewById(R.id.edit_content)).setText("明早九点开会");
        sms.onSendClick(null);
        Intent send = shadowOf(sms).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("smsto:13800000001;13800000002", send.getData().toString());
        assertEquals("明早九点开会", send.getStringExtra("sms_body"));
    }
}
