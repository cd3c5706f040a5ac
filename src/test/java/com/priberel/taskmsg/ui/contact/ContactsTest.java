package com.priberel.taskmsg.ui.contact;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private AppDriver driver = new AppDriver();
    private TaskmsgActivity main;
    private ContactsNewTabFragment tab;
    private ListView list;

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Logs in and opens the contacts tab. */
    private void openContacts(String name) throws Exception {
        driver.start();
        main = driver.login("demo", name, "123456");
        ((RadioButton) main.findViewById(R.id.rb_contacts)).setChecked(true);
        for (android.app.Fragment f : main.getFragmentManager().getFragments())
            if (f instanceof ContactsNewTabFragment)
                tab = (ContactsNewTabFragment) f;
        list = (ListView) tab.getView().findViewById(R.id.listview);
    }

    /** Clicks the list row whose text starts with the given text. */
    private void click(final String text) throws Exception {
        assertTrue(text, driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return index(text) >= 0;
            }
        }, 10000));
        int i = index(text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        driver.waitFor(() -> false, 100);
    }

    private int index(String text) {
        List<String> rows = AppDriver.rows(list.getAdapter(), list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(text))
                return i;
        return -1;
    }

    private <T extends android.app.Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(driver.app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return driver.open(cls, intent);
    }

    @Test
    public void orgTreeOpensTheUsersDetailsFromTheServer() throws Exception {
        openContacts("zhangsan");
        click("总经理办公室");
        click("研发部");
        click("李四");
        final ViewUserActivity view = next(ViewUserActivity.class);
        assertTrue(driver.waitFor(() -> "13800000002".equals(((TextView) view.findViewById(R.id.mobile)).getText().toString()), 10000));
        assertEquals("李四", ((TextView) view.findViewById(R.id.username)).getText().toString());
        assertEquals("研发部", ((TextView) view.findViewById(R.id.dep)).getText().toString());
        assertEquals("研发经理", ((TextView) view.findViewById(R.id.post)).getText().toString());
    }
}
