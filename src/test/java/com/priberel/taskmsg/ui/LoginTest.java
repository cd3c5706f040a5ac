package com.priberel.taskmsg.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.util.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void freshInstallOpensTheLoginScreen() throws Exception {
        AppDriver.resetDatabases();
        TaskmsgActivity main = driver.open(TaskmsgActivity.class, null);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(driver.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedUserOpensTheMainScreenWithTheTabsTheUserMaySee() throws Exception {
        AppDriver.resetDatabases();
        Local_user u = new Local_user("u1");
        u.setUser_id(2);
        u.setName("李四");
        u.setOrg_id(1);
        u.setOrg_code("demo");
        u.setLoginname("lisi");
        u.setLoginmode("username");
        u.setPassword("123456");
        u.setStatus(1);
        u.setLastlogintime(new Date());
        u.setDisable_chat(0);
        u.setDisable_msg_center(0);
        u.setDisable_taskmsg(0);
        u.setDisable_chpwd(0);
        u.setDisable_address_book(1);
        u.setAppcenter_netdisk(1);
        u.setOnly_app_center(0);
        DBHelper.getSession(driver.app(), false).getLocal_userDao().insert(u);

        TaskmsgActivity main = driver.open(TaskmsgActivity.class, null);
        assertTrue(!main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rb_message).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rb_contacts).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rb_more).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rb_netdisk).getVisibility());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_message)).isChecked());
    }

    @Test
    public void loginReachesTheMainScreenWithTheSeededOrgInContacts() throws Exception {
        driver.start();
        final TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        assertNotNull(main);
        ((RadioButton) main.findViewById(R.id.rb_contacts)).setChecked(true);
        final ListView[] list = new ListView[1];
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (android.app.Fragment f : main.getFragmentManager().getFragments())
                    if (f.isVisible() && f.getView() != null && f.getView().findViewById(R.id.listview) != null)
                        list[0] = (ListView) f.getView().findViewById(R.id.listview);
                return list[0] != null && AppDriver.rows(list[0].getAdapter(), list[0]).contains("总经理办公室");
            }
        }, 10000));
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreenWithTheServersMessage() throws Exception {
        driver.start();
        assertNull(driver.login("demo", "zhangsan", "wrong"));
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
    }
}
