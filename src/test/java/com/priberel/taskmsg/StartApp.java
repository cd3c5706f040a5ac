package com.priberel.taskmsg;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priberel.taskmsg.ui.TaskmsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The README's start command (not part of `mvn test`: its name matches no test pattern):
 * starts the backend replacement and the app under Robolectric as Android would, logs in through the login
 * screen and prints what the main screen shows.
 *   mvn -B test -Dtest=StartApp -Dorg=demo -Duser=zhangsan -Dpassword=123456
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        final AppDriver driver = new AppDriver().start();
        try {
            final TaskmsgActivity main = driver.login(System.getProperty("org", "demo"),
                    System.getProperty("user", "zhangsan"), System.getProperty("password", "123456"));
            if (main == null) {
                System.out.println("登录失败：" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                return;
            }
            driver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return false;
                }
            }, 3000);
            System.out.println("标题: " + ((TextView) main.findViewById(R.id.txt_title)).getText());
            RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_tab);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tabs.getChildCount(); i++) {
                RadioButton tab = (RadioButton) tabs.getChildAt(i);
                if (tab.getVisibility() == View.VISIBLE)
                    sb.append(tab.isChecked() ? "[" + tab.getText() + "] " : tab.getText() + " ");
            }
            System.out.println("页签: " + sb.toString().trim());
            print("消息", main, R.id.list_message, R.id.rb_message, driver);
            print("通讯录", main, R.id.listview, R.id.rb_contacts, driver);
        } finally {
            driver.stop();
        }
    }

    private void print(String name, TaskmsgActivity main, int listId, int tabId, AppDriver driver) throws Exception {
        ((RadioButton) main.findViewById(tabId)).setChecked(true);
        driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 1500);
        ListView list = null;
        for (android.app.Fragment f : main.getFragmentManager().getFragments())
            if (f.isVisible() && f.getView() != null && f.getView().findViewById(listId) != null)
                list = (ListView) f.getView().findViewById(listId);
        System.out.println(name + ":");
        for (String row : AppDriver.rows(list == null ? null : list.getAdapter(), list))
            System.out.println("  " + row);
    }
}
