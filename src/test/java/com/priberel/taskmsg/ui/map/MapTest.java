package com.priberel.taskmsg.ui.map;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.plugin.WebInterface;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.util.ApplicationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        System.clearProperty("baidu.location");
        System.clearProperty("baidu.poi");
        driver.stop();
    }

    /** 网页应用要一个位置：定位后列出附近的地点，按输入的文字筛选，选中的地点（转为GCJ-02）交回页面的回调 */
    @Test
    public void pageGetsThePlacePickedNearTheCurrentLocation() throws Exception {
        System.setProperty("baidu.location", "39.9150|116.4040|北京市东城区东长安街");
        System.setProperty("baidu.poi", "天安门|东长安街|39.9210|116.4104;故宫博物院|景山前街4号|39.9300|116.4098;颐和园|新建宫门路19号|40.0060|116.2820");
        driver.start();
        driver.login("demo", "zhangsan", "123456");
        Intent toPage = new Intent(driver.app(), BlankActivity.class);
        toPage.putExtra("url", "app/card/index.html");
        toPage.putExtra("isRemote", true);
        BlankActivity page = driver.open(BlankActivity.class, toPage);
        final ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webViewBlank));
        ((WebInterface) web.getJavascriptInterface("WebInterface")).showLocation("{callback:'onPlace',tolerance:2000}");
        Intent toMap = shadowOf(page).getNextStartedActivityForResult().intent;

        PoiLocationMapActivity map = driver.open(PoiLocationMapActivity.class, toMap);
        final ListView places = (ListView) map.findViewById(R.id.listview_pos);
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.rows(places.getAdapter(), places).size() == 3;
            }
        }, 10000));
        assertEquals("[我的位置 | 北京市东城区东长安街, 天安门 | 东长安街, 故宫博物院 | 景山前街4号]",
                AppDriver.rows(places.getAdapter(), places).toString());
        ((EditText) map.findViewById(R.id.et_search)).setText("故宫");
        ListView found = (ListView) map.findViewById(R.id.listview_search);
        assertEquals("[故宫博物院 | 景山前街4号]", AppDriver.rows(found.getAdapter(), found).toString());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        map.onToolButtonClick(map.findViewById(R.id.btn_ok));
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());

        shadowOf(page).receiveResult(toMap, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(web.getLastEvaluatedJavascript()).startsWith("onPlace(");
            }
        }, 10000));
        String js = web.getLastEvaluatedJavascript();
        JsonObject place = JsonParser.parseString(js.substring(8, js.length() - 2)).getAsJsonObject();
        assertEquals("故宫博物院", place.get("name").getAsString());
        // 地点的百度坐标（BD-09）转为 GCJ-02
        assertEquals(39.9240, place.get("latitude").getAsDouble(), 0.0005);
        assertEquals(116.4034, place.get("longitude").getAsDouble(), 0.0005);
    }

    /** 聊天等处收到的位置（GCJ-02）在地图上查看，“导航”交给已安装的百度地图，目的地为百度坐标 */
    @Test
    public void navigationHandsTheBaiduCoordinatesToTheBaiduMapApp() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        PackageInfo baiduMap = new PackageInfo();
        baiduMap.packageName = "com.baidu.BaiduMap";
        shadowOf(driver.app().getPackageManager()).installPackage(baiduMap);

        ApplicationHelper.openMapByGc(main, 116.4034, 39.9240, "景山前街4号");
        MapActivity map = driver.open(MapActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        Button navigate = (Button) map.findViewById(R.id.btn_more1);
        assertEquals("导航", navigate.getText().toString());
        map.onToolButtonClick(navigate);
        ListView apps = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
        assertEquals("[百度地图, 高德地图]", AppDriver.rows(apps.getAdapter(), apps).toString());
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        String uri = shadowOf(map).getNextStartedActivity().getData().toString();
        assertTrue(uri, uri.startsWith("baidumap://map/direction?destination=39.930"));
        String[] dest = uri.substring(uri.indexOf('=') + 1).split(",");
        assertEquals(39.9300, Double.parseDouble(dest[0]), 0.0005);
        assertEquals(116.4098, Double.parseDouble(dest[1]), 0.0005);
    }
}
