package com.priberel.taskmsg.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.chat.ChatActivity;
import com.priberel.taskmsg.ui.mail.MailContactsActivity;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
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

    /** Clicks the contacts list row whose text starts with the given text. */
    private void click(String text) throws Exception {
        click(list, text);
    }

    /** Clicks the row of a list whose text starts with the given text, once it shows. */
    private void click(final AbsListView list, final String text) throws Exception {
        assertTrue(text + " in " + AppDriver.rows(list.getAdapter(), list), driver.waitFor(() -> index(list, text) >= 0, 10000));
        int i = index(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        driver.waitFor(() -> false, 100);
    }

    private static int index(AbsListView list, String text) {
        List<String> rows = AppDriver.rows(list.getAdapter(), list);
        for (int i = 0; i < rows.size(); i++)
            if ((" | " + rows.get(i)).contains(" | " + text))
                return i;
        return -1;
    }

    /** Picks an item of the main screen's more-menu. */
    private void menu(String text) throws Exception {
        popupMenu(main, text);
    }

    /** The popup more-menu of a screen: shows it and clicks the item. */
    private void popupMenu(Activity act, String text) throws Exception {
        act.findViewById(R.id.btn_more).performClick();
        PopupWindow popup = shadowOf(driver.app()).getLatestPopupWindow();
        click((ListView) popup.getContentView().findViewById(R.id.list_moremenu), text);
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

    @Test
    public void newNamedGroupIsOnTheServerAndInTheGroupsList() throws Exception {
        openContacts("zhangsan");
        tab.getView().findViewById(R.id.tb_group).performClick();
        menu("新建群组");
        NewGroupActivity create = next(NewGroupActivity.class);
        GridView grid = (GridView) create.findViewById(R.id.grideview);
        int add = grid.getCount() - 2;
        grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
        Intent request = shadowOf(driver.app()).getNextStartedActivity();
        SelectUserActivity select = driver.open(SelectUserActivity.class, request);
        ListView tree = (ListView) select.findViewById(R.id.treeview);
        click(tree, "总经理办公室");
        click(tree, "研发部");
        click(tree, "李四");
        click(tree, "王五");
        select.findViewById(R.id.btn_more).performClick();
        shadowOf(create).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        ((EditText) create.findViewById(R.id.edit_groupName)).setText("项目攻关组");
        create.findViewById(R.id.btn_more).performClick();

        assertTrue(driver.waitFor(create::isFinishing, 10000));
        Intent chat = shadowOf(driver.app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        HashMap<String, Object> args = new HashMap<>();
        args.put("groupId", chat.getStringExtra("groupId"));
        HashMap<String, Object> res = ServerHelper.RequestService("sys", "group/get", args, Utility.GetApplication(driver.app()));
        HashMap<String, Object> group = (HashMap<String, Object>) res.get("group");
        assertEquals("项目攻关组", group.get("name"));
        assertEquals("1,2,3", group.get("membersId"));
        click("用户群组");
        click("项目攻关组");
    }

    @Test
    public void externalContactIsAddedIntoAGroupListedAndDeleted() throws Exception {
        openContacts("zhangsan");
        tab.getView().findViewById(R.id.tb_friend).performClick();
        click("我的好友");
        menu("添加分组");
        AlertDialog named = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(named).getView()).getChildAt(0)).setText("客户");
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> index(list, "客户") >= 0, 10000));

        menu("添加联系人");
        Intent request = shadowOf(driver.app()).getNextStartedActivity();
        MailContactsActivity add = driver.open(MailContactsActivity.class, request);
        ((EditText) add.findViewById(R.id.edit_name)).setText("王总");
        ((EditText) add.findViewById(R.id.edit_email)).setText("wang@client.example");
        ((EditText) add.findViewById(R.id.edit_mobile)).setText("13900000009");
        add.onSelectGroupClick(null);
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(groups).clickOnItem(1);
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(driver.waitFor(add::isFinishing, 10000));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);

        click("客户");
        click("王总");
        Intent view = shadowOf(driver.app()).getNextStartedActivity();
        OutContractsDetailActivity detail = driver.open(OutContractsDetailActivity.class, view);
        assertEquals("13900000009", ((TextView) detail.findViewById(R.id.tv_mobile)).getText().toString());
        assertEquals("客户", ((TextView) detail.findViewById(R.id.tv_group)).getText().toString());
        popupMenu(detail, "删除");
        assertTrue(driver.waitFor(detail::isFinishing, 10000));
        shadowOf(main).receiveResult(view, Activity.RESULT_OK, null);
        HashMap<String, Object> res = ServerHelper.RequestService("contacts", "getList", new HashMap<String, Object>(), Utility.GetApplication(driver.app()));
        assertEquals(0, ((Object[]) res.get("rows")).length);
        assertTrue(index(list, "王总") < 0);
    }
}
