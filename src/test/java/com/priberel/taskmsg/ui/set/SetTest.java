package com.priberel.taskmsg.ui.set;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.LoginActivity;
import com.priberel.taskmsg.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetTest {
    private AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    /** 侧栏里的一项（布局中 android:onClick="btnClick"）打开的界面 */
    private Intent drawerItem(TaskmsgActivity main, int id) {
        main.btnClick(main.findViewById(id));
        return shadowOf(driver.app()).getNextStartedActivity();
    }

    private String sessionId() {
        return ((MeansApplication) driver.app()).getSessionId();
    }

    /** 以某会话直接调用服务端的服务，看服务端记下的结果 */
    private static String service(String sessionId, String app, String service, String args) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/TaskMsgService").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"app\":\"" + app + "\",\"service\":\"" + service + "\",\"sessionId\":\"" + sessionId
                + "\"," + args + "}").getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void newMottoReachesTheServerAndTheDrawer() throws Exception {
        driver.start();
        final TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        assertEquals("认真做事", ((TextView) main.findViewById(R.id.motto)).getText().toString());
        final SetMottoActivity set = driver.open(SetMottoActivity.class, drawerItem(main, R.id.line_motto));
        ((EditText) set.findViewById(R.id.edit_motto)).setText("今日事今日毕");
        set.findViewById(R.id.btn_save).performClick();
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return set.isFinishing() && "今日事今日毕".equals(((TextView) main.findViewById(R.id.motto)).getText().toString());
            }
        }, 10000));
        assertTrue(service(sessionId(), "sys", "user/get", "\"userId\":1").contains("\"motto\":\"今日事今日毕\""));
    }

    @Test
    public void changedPasswordIsTheOneThatLogsInAfterLogout() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "lisi", "123456");
        final ChangePassActivity set = driver.open(ChangePassActivity.class, drawerItem(main, R.id.line_changepass));
        ((EditText) set.findViewById(R.id.edit_oldPass)).setText("123456");
        ((EditText) set.findViewById(R.id.edit_newPass)).setText("lisi2024");
        ((EditText) set.findViewById(R.id.edit_rePass)).setText("lisi2024");
        set.findViewById(R.id.btn_save).performClick();
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return set.isFinishing();
            }
        }, 10000));
        drawerItem(main, R.id.line_logout);
        // driver.login 等到界面切换或出现提示：先清掉修改密码时的提示
        ShadowToast.reset();
        assertNull(driver.login("demo", "lisi", "123456"));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertNotNull(driver.login("demo", "lisi", "lisi2024"));
    }

    @Test
    public void logoutFromTheDrawerEndsTheSessionAndShowsTheLoginScreen() throws Exception {
        driver.start();
        final TaskmsgActivity main = driver.login("demo", "wangwu", "123456");
        final String sid = sessionId();
        assertTrue(service(sid, "sys", "user/get", "\"userId\":3").startsWith("{\"code\":0"));
        Intent next = drawerItem(main, R.id.line_logout);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return main.isFinishing() && service(sid, "sys", "user/get", "\"userId\":3").startsWith("{\"code\":501");
            }
        }, 10000));
    }

    @Test
    public void contactChangedInTheSettingsCentreReachesTheServer() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        SetCenterActivity centre = driver.open(SetCenterActivity.class, drawerItem(main, R.id.line_set));
        centre.onSetItemClick(centre.findViewById(R.id.line_set_contact));
        final SetContactActivity set = driver.open(SetContactActivity.class, shadowOf(centre).getNextStartedActivity());
        assertEquals("13800000001", ((EditText) set.findViewById(R.id.edit_mobile)).getText().toString());
        ((EditText) set.findViewById(R.id.edit_mobile)).setText("13912345678");
        ((EditText) set.findViewById(R.id.edit_email)).setText("zs@demo.example");
        set.findViewById(R.id.btn_save).performClick();
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return set.isFinishing();
            }
        }, 10000));
        String user = service(sessionId(), "sys", "user/get", "\"userId\":1");
        assertTrue(user, user.contains("\"mobile\":\"13912345678\"") && user.contains("\"email\":\"zs@demo.example\""));
    }

    @Test
    public void loginSettingsGiveTheLoginScreenItsOrgCode() throws Exception {
        driver.open(TaskmsgActivity.class, null);
        final LoginActivity login = driver.open(LoginActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        login.onSetClick(null);
        SetLoginActivity set = driver.open(SetLoginActivity.class, shadowOf(login).getNextStartedActivity());
        ((EditText) set.findViewById(R.id.edit_orgcode)).setText("demo");
        set.onToolButtonClick(set.findViewById(R.id.btn_ok));
        assertTrue(set.isFinishing());
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "demo".equals(((EditText) login.findViewById(R.id.edit_orgcode)).getText().toString());
            }
        }, 5000));
    }

    @Test
    public void feedbackIsAcceptedByTheServer() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "wangwu", "123456");
        SetCenterActivity centre = driver.open(SetCenterActivity.class, drawerItem(main, R.id.line_set));
        centre.onSetItemClick(centre.findViewById(R.id.line_set_feedback));
        final SetFeedbackActivity set = driver.open(SetFeedbackActivity.class, shadowOf(centre).getNextStartedActivity());
        ((EditText) set.findViewById(R.id.edit_content)).setText("希望通讯录支持按拼音搜索");
        ((EditText) set.findViewById(R.id.edit_mobile)).setText("13800000003");
        ((EditText) set.findViewById(R.id.edit_email)).setText("wangwu@demo.example");
        ShadowToast.reset();
        set.findViewById(R.id.btn_save).performClick();
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return set.isFinishing();
            }
        }, 10000));
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
    }
}
