package com.priberel.taskmsg.plugin;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BlankActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttachmentListTest {
    private AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    /** 网页应用为一条数据上传附件，再打开这条数据的附件列表，点开附件时从服务端下载后打开 */
    @Test
    public void attachmentUploadedByAPageIsListedAndOpensAfterDownload() throws Exception {
        driver.start();
        driver.login("demo", "zhangsan", "123456");
        Intent toPage = new Intent(driver.app(), BlankActivity.class);
        toPage.putExtra("url", "app/card/index.html");
        toPage.putExtra("isRemote", true);
        BlankActivity page = driver.open(BlankActivity.class, toPage);
        final ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webViewBlank));
        final WebInterface bridge = (WebInterface) web.getJavascriptInterface("WebInterface");

        final File report = new File(driver.app().getCacheDir(), "周报.txt");
        Files.write(report.toPath(), "本周完成：信令服务".getBytes(StandardCharsets.UTF_8));
        // 页面的 js 接口调用在 WebView 的后台线程上
        new Thread(new Runnable() {
            public void run() {
                bridge.uploadAttach("{filePath:'" + report.getPath() + "',appCode:'card',appDataId:7,callback:'onUploaded'}");
            }
        }).start();
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(web.getLastEvaluatedJavascript()).startsWith("onUploaded(");
            }
        }, 10000));

        bridge.showAttachList("{appCode:'card',appDataId:7}");
        final AttachmentListActivity list = driver.open(AttachmentListActivity.class, shadowOf(page).getNextStartedActivity());
        final ListView rows = (ListView) list.findViewById(R.id.lv_attachment);
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter().getCount() == 1;
            }
        }, 10000));
        String row = AppDriver.rows(rows.getAdapter(), rows).get(0);
        assertTrue(row, row.startsWith("张三 | 27B ") && row.endsWith(" | 周报.txt | 未下载"));

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        final Intent[] open = new Intent[1];
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                open[0] = shadowOf(list).getNextStartedActivity();
                return open[0] != null;
            }
        }, 10000));
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        assertEquals("content", open[0].getData().getScheme()); // file:// 交给别的应用在 Android 7 起会出错
        assertEquals("本周完成：信令服务", new String(driver.read(open[0].getData()), StandardCharsets.UTF_8));
    }
}
