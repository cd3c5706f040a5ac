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
import com.priberel.taskmsg.ui.LoginActivity;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.chat.ChatActivity;
import com.priberel.taskmsg.ui.mail.MailContactsActivity;
import com.priberel.taskmsg.ui.renxin.RenXinSendActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private AppDriver driver = new AppDriver();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private TaskmsgActivity main;
    private ContactsNewTabFragment tab;
    private ListView list;

    @After
    public void tearDown() {
        // log the push service out, or it reconnects to the next test's server as this test's user and takes its messages
        if (driver.service != null)
            driver.service.quit();
        driver.stop();
    }

    /** Logs in and opens the contacts tab. */
    private void openContacts(String name) throws Exception {
        if (driver.server == null)
            driver.start();
        login(name);
        ((RadioButton) main.findViewById(R.id.rb_contacts)).setChecked(true);
        for (android.app.Fragment f : main.getFragmentManager().getFragments())
            if (f instanceof ContactsNewTabFragment)
                tab = (ContactsNewTabFragment) f;
        list = (ListView) tab.getView().findViewById(R.id.listview);
    }

    /** As openContacts, with the org set (on the server) to be looked up department by department, not cached. */
    private void openContactsNotCached(String name) throws Exception {
        driver.start();
        java.lang.reflect.Field org = driver.server.getState().getClass().getDeclaredField("org");
        org.setAccessible(true);
        ((com.google.gson.JsonObject) org.get(driver.server.getState())).addProperty("client_not_cache_org", 1);
        openContacts(name);
    }

    /** Builds a screen as AppDriver.open does, keeping its controller so that logout can destroy it. */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** From the launcher through the login screen to the main screen, as AppDriver.login does. */
    private void login(String name) throws Exception {
        open(TaskmsgActivity.class, new Intent(driver.app(), TaskmsgActivity.class));
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_orgcode)).setText("demo");
        ((EditText) login.findViewById(R.id.edit_loginname)).setText(name);
        ((EditText) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(driver.waitFor(() -> shadowOf(driver.app()).peekNextStartedActivity() != null, 30000));
        main = next(TaskmsgActivity.class);
    }

    /** Logs out as the drawer does; Android then destroys the finished screens (and their receivers). */
    private void relogin(String name) throws Exception {
        driver.waitFor(() -> false, 1500);    // the main screen's start-up loads finish first
        Utility.GetApplication(driver.app()).logout(false, null);
        driver.waitFor(() -> false, 100);
        for (ActivityController<?> c : opened)
            if (c.get().isFinishing() && !c.get().isDestroyed())
                c.pause().stop().destroy();
        while (shadowOf(driver.app()).getNextStartedActivity() != null) ;
        login(name);
    }

    /** Clicks the contacts list row whose text starts with the given text. */
    private void click(String text) throws Exception {
        click(list, text);
    }

    /** Clicks the row of a list whose text starts with the given text, once it shows. */
    private void click(final AbsListView list, final String text) throws Exception {
        int i = waitRow(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        driver.waitFor(() -> false, 100);
    }

    /** Waits until a row of the list shows the text; returns its position. */
    private int waitRow(final AbsListView list, final String text) throws Exception {
        assertTrue(text + " in " + AppDriver.rows(list.getAdapter(), list), driver.waitFor(() -> index(list, text) >= 0, 10000));
        return index(list, text);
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
        return open(cls, intent);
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

    /** 用户详情里点“发任讯”，任讯发送界面的主送是这个用户 */
    @Test
    public void profileSendsARenxinToTheUser() throws Exception {
        openContacts("zhangsan");
        click("总经理办公室");
        click("研发部");
        click("李四");
        next(ViewUserActivity.class).findViewById(R.id.ll_sendMsg).performClick();
        RenXinSendActivity send = next(RenXinSendActivity.class);
        assertEquals("李四", ((TextView) send.findViewById(R.id.tv_to)).getText().toString());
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
        SelectUserActivity select = open(SelectUserActivity.class, request);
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
        waitRow(list, "客户");

        menu("添加联系人");
        Intent request = shadowOf(driver.app()).getNextStartedActivity();
        MailContactsActivity add = open(MailContactsActivity.class, request);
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
        OutContractsDetailActivity detail = open(OutContractsDetailActivity.class, view);
        assertEquals("13900000009", ((TextView) detail.findViewById(R.id.tv_mobile)).getText().toString());
        assertEquals("客户", ((TextView) detail.findViewById(R.id.tv_group)).getText().toString());
        popupMenu(detail, "删除");
        assertTrue(driver.waitFor(detail::isFinishing, 10000));
        shadowOf(main).receiveResult(view, Activity.RESULT_OK, null);
        HashMap<String, Object> res = ServerHelper.RequestService("contacts", "getList", new HashMap<String, Object>(), Utility.GetApplication(driver.app()));
        assertEquals(0, ((Object[]) res.get("rows")).length);
        assertTrue(index(list, "王总") < 0);
    }

    @Test
    public void friendApplicationIsAgreedFromTheMessageList() throws Exception {
        openContacts("zhangsan");
        menu("添加好友");
        FindUserActivity find = next(FindUserActivity.class);
        ((EditText) find.findViewById(R.id.et_search)).setText("lisi");
        find.onSearchButtonClick(null);
        click((ListView) find.findViewById(R.id.lv_users), "李四");
        ViewFriendUserActivity apply = next(ViewFriendUserActivity.class);
        apply.findViewById(R.id.btn_friend).performClick();
        assertTrue(driver.waitFor(() -> "申请成功，等待对方验证".equals(ShadowToast.getTextOfLatestToast()), 10000));

        relogin("lisi");
        ListView messages = (ListView) main.findViewById(R.id.list_message);
        click(messages, "好友申请");
        FriendApplyListActivity applies = next(FriendApplyListActivity.class);
        click((ListView) applies.findViewById(R.id.lv_apply), "张三");
        ViewFriendUserActivity agree = next(ViewFriendUserActivity.class);
        agree.findViewById(R.id.btn_friend).performClick();
        assertTrue(driver.waitFor(() -> "验证成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        HashMap<String, Object> friends = (HashMap<String, Object>) Utility.GetApplication(driver.app()).getOrg().get("friends");
        assertTrue(friends.containsKey("1"));
    }

    @Test
    public void groupInfoAddsAMemberRenamesAndDissolvesTheGroup() throws Exception {
        openContacts("zhangsan");
        HashMap<String, Object> args = new HashMap<>();
        args.put("type", "temp");
        args.put("userIdList", "2");
        String groupId = ServerHelper.RequestService("sys", "group/add", args, Utility.GetApplication(driver.app())).get("groupId").toString();
        Intent intent = new Intent(driver.app(), VIewGroupChat.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupType", "temp");
        VIewGroupChat info = open(VIewGroupChat.class, intent);
        GridView grid = (GridView) info.findViewById(R.id.grideview);
        waitRow(grid, "李四");
        int add = grid.getCount() - 2;
        grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
        Intent request = shadowOf(driver.app()).getNextStartedActivity();
        SelectUserActivity select = open(SelectUserActivity.class, request);
        ListView tree = (ListView) select.findViewById(R.id.treeview);
        click(tree, "总经理办公室");
        click(tree, "研发部");
        click(tree, "王五");
        select.findViewById(R.id.btn_more).performClick();
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        waitRow(grid, "王五");

        info.onUpdateNameClick(null);
        request = shadowOf(driver.app()).getNextStartedActivity();
        ChatGroupNameActivity name = open(ChatGroupNameActivity.class, request);
        ((EditText) name.findViewById(R.id.edit_motto)).setText("周会");
        name.findViewById(R.id.btn_ok).performClick();
        assertTrue(driver.waitFor(name::isFinishing, 10000));
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, shadowOf(name).getResultIntent());
        assertEquals("周会", ((TextView) info.findViewById(R.id.rename)).getText().toString());
        args.clear();
        args.put("groupId", groupId);
        HashMap<String, Object> group = (HashMap<String, Object>) ServerHelper.RequestService("sys", "group/get", args, Utility.GetApplication(driver.app())).get("group");
        assertEquals("周会", group.get("name"));
        assertEquals("1,2,3", group.get("membersId"));

        info.onExitClick(null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        assertTrue(driver.waitFor(info::isFinishing, 10000));
        assertEquals("群组不存在或已解散", ServerHelper.RequestService("sys", "group/get", args, Utility.GetApplication(driver.app())).get("message"));
    }

    @Test
    public void roleApplicationIsAgreedByAMemberOfTheRole() throws Exception {
        openContacts("zhangsan");
        tab.getView().findViewById(R.id.tb_group).performClick();
        menu("查找群");
        FindGroupActivity find = next(FindGroupActivity.class);
        click((ListView) find.findViewById(R.id.lv_group), "项目组");
        ViewRoleGroupActivity role = next(ViewRoleGroupActivity.class);
        assertTrue(driver.waitFor(() -> "新产品项目组".equals(((TextView) role.findViewById(R.id.tv_description)).getText().toString()), 10000));
        role.findViewById(R.id.btn_join).performClick();
        assertTrue(driver.waitFor(() -> "申请成功，等待验证".equals(ShadowToast.getTextOfLatestToast()), 10000));

        relogin("lisi");
        click((ListView) main.findViewById(R.id.list_message), "入群申请");
        RoleApplyListActivity applies = next(RoleApplyListActivity.class);
        click((ListView) applies.findViewById(R.id.lv_apply), "张三");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> "验证成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        HashMap<String, Object> roles = (HashMap<String, Object>) Utility.GetApplication(driver.app()).getOrg().get("roles");
        assertEquals("[2, 3, 1]", java.util.Arrays.toString((Object[]) ((HashMap<String, Object>) roles.get("2")).get("users")));
    }

    @Test
    public void orgNotCachedIsBrowsedDepartmentByDepartmentFromTheServer() throws Exception {
        openContactsNotCached("wangwu");
        click((ListView) tab.getView().findViewById(R.id.listview_dep), "总经理办公室");
        ContactActivity deps = next(ContactActivity.class);
        ListView rows = (ListView) deps.findViewById(R.id.listview);
        click(rows, "研发部");
        click(rows, "李四");
        ViewUserActivity view = next(ViewUserActivity.class);
        assertTrue(driver.waitFor(() -> "研发经理".equals(((TextView) view.findViewById(R.id.post)).getText().toString()), 10000));
    }

    @Test
    public void depSelectorWithSelectAllReturnsTheDepAndItsSubDeps() throws Exception {
        openContacts("zhangsan");
        ApplicationHelper.openDepSelector(main, "选择部门", null, true, true, false, 1003);
        SelectDepActivity select = next(SelectDepActivity.class);
        click((ListView) select.findViewById(R.id.treeview), "总经理办公室");
        select.findViewById(R.id.btn_more).performClick();
        assertEquals("1,2,3", shadowOf(select).getResultIntent().getStringExtra("args"));
    }

    @Test
    public void userSelectorReturnsAGroupChosenInTheGroupList() throws Exception {
        openContacts("zhangsan");
        ApplicationHelper.openUserSelector(main, "选择接收人", null, null, true, false, 1004);
        SelectUserActivity select = next(SelectUserActivity.class);
        select.onGroupClick(null);
        Intent request = shadowOf(driver.app()).getNextStartedActivity();
        ListGroupActivity groups = open(ListGroupActivity.class, request);
        click(((StickyListHeadersListView) groups.findViewById(R.id.list)).getWrappedList(), "总经理办公室");
        shadowOf(select).receiveResult(request, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("dep,1,总经理办公室", result.getStringExtra("groupType") + "," + result.getStringExtra("groupId") + "," + result.getStringExtra("groupName"));
    }

    @Test
    public void newGroupInAnOrgNotCachedPicksMembersDepartmentByDepartment() throws Exception {
        openContactsNotCached("zhangsan");
        tab.getView().findViewById(R.id.tb_group).performClick();
        menu("新建群组");
        NewGroupActivity create = next(NewGroupActivity.class);
        GridView grid = (GridView) create.findViewById(R.id.grideview);
        int add = grid.getCount() - 2;
        grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
        Intent request = shadowOf(driver.app()).getNextStartedActivity();
        NewSelectUserActivity select = open(NewSelectUserActivity.class, request);
        ListView rows = (ListView) select.findViewById(R.id.listview);
        click(rows, "总经理办公室");
        click(rows, "研发部");
        click(rows, "李四");
        click(rows, "王五");
        select.findViewById(R.id.btn_ok).performClick();
        shadowOf(create).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        ((EditText) create.findViewById(R.id.edit_groupName)).setText("研发讨论");
        create.findViewById(R.id.btn_more).performClick();
        assertTrue(driver.waitFor(create::isFinishing, 10000));
        HashMap<String, Object> args = new HashMap<>();
        args.put("groupId", shadowOf(driver.app()).getNextStartedActivity().getStringExtra("groupId"));
        HashMap<String, Object> group = (HashMap<String, Object>) ServerHelper.RequestService("sys", "group/get", args, Utility.GetApplication(driver.app())).get("group");
        assertEquals("研发讨论:1,2,3", group.get("name") + ":" + group.get("membersId"));
    }

    @Test
    public void depSelectorInAnOrgNotCachedReturnsTheTickedSubDep() throws Exception {
        openContactsNotCached("zhangsan");
        ApplicationHelper.openDepSelector(main, "选择部门", null, true, false, 1003);
        NewSelectDepActivity select = next(NewSelectDepActivity.class);
        ListView rows = (ListView) select.findViewById(R.id.listview);
        click(rows, "总经理办公室");
        int i = waitRow(rows, "研发部");
        rows.getAdapter().getView(i, null, rows).findViewById(R.id.checkbox_dep).performClick();
        select.findViewById(R.id.btn_ok).performClick();
        assertEquals("2", shadowOf(select).getResultIntent().getStringExtra("args"));
    }

    @Test
    public void singleUserSelectorReturnsOnlyTheUserPickedFromTheSearchOverAPreselectedOne() throws Exception {
        openContacts("zhangsan");
        ApplicationHelper.openUserSelector(main, "选择接收人", "3", null, false, true, false, false, 1004);
        SelectUserActivity select = next(SelectUserActivity.class);
        ((EditText) select.findViewById(R.id.et_search)).setText("李四");
        click((ListView) select.findViewById(R.id.listSearch), "李四");
        assertEquals("2", shadowOf(select).getResultIntent().getStringExtra("args"));
    }

    @Test
    public void longClickOnADepStartsAGroupChatWithItsUsers() throws Exception {
        openContacts("zhangsan");
        click("总经理办公室");
        int i = waitRow(list, "研发部");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.msg_dialog).performClick();
        assertTrue(driver.waitFor(() -> shadowOf(driver.app()).peekNextStartedActivity() != null, 10000));
        Intent chat = shadowOf(driver.app()).getNextStartedActivity();
        assertEquals("研发部", chat.getStringExtra("groupName"));
        HashMap<String, Object> args = new HashMap<>();
        args.put("groupId", chat.getStringExtra("groupId"));
        HashMap<String, Object> group = (HashMap<String, Object>) ServerHelper.RequestService("sys", "group/get", args, Utility.GetApplication(driver.app())).get("group");
        assertEquals("user:1,2,3", group.get("type") + ":" + group.get("membersId"));
    }

    @Test
    public void ownerRemovesAMemberFromTheGroupInfo() throws Exception {
        // 群里至少保留3个参与者，删人要4个成员：停用的赵六不在组织缓存里，先在服务端启用他
        driver.start();
        java.lang.reflect.Field users = driver.server.getState().getClass().getDeclaredField("users");
        users.setAccessible(true);
        Object zhaoliu = ((java.util.Map<?, ?>) users.get(driver.server.getState())).get(4);
        java.lang.reflect.Field disabled = zhaoliu.getClass().getDeclaredField("disabled");
        disabled.setAccessible(true);
        disabled.setInt(zhaoliu, 0);
        openContacts("zhangsan");
        HashMap<String, Object> args = new HashMap<>();
        args.put("type", "temp");
        args.put("userIdList", "2,3,4");
        args.put("groupId", ServerHelper.RequestService("sys", "group/add", args, Utility.GetApplication(driver.app())).get("groupId"));
        Intent intent = new Intent(driver.app(), VIewGroupChat.class);
        intent.putExtra("groupId", args.get("groupId").toString());
        intent.putExtra("groupType", "temp");
        VIewGroupChat info = open(VIewGroupChat.class, intent);
        GridView grid = (GridView) info.findViewById(R.id.grideview);
        waitRow(grid, "赵六");
        int del = grid.getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(del, null, grid), del, del);
        Intent request = shadowOf(driver.app()).getNextStartedActivity();
        DeleteUserActivity delete = open(DeleteUserActivity.class, request);
        click((ListView) delete.findViewById(R.id.lv_attachment), "赵六");
        delete.findViewById(R.id.btn_more).performClick();
        assertTrue(driver.waitFor(delete::isFinishing, 10000));
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, shadowOf(delete).getResultIntent());
        assertTrue(index(grid, "赵六") < 0);
        HashMap<String, Object> group = (HashMap<String, Object>) ServerHelper.RequestService("sys", "group/get", args, Utility.GetApplication(driver.app())).get("group");
        assertEquals("1,2,3", group.get("membersId"));
    }

    @Test
    public void roleSelectorListsTheUsersRolesAndReturnsThePicked() throws Exception {
        openContacts("lisi");
        ApplicationHelper.openRoleSelector(main, "选择角色", null, true, false, 1005);
        SelectRoleActivity select = next(SelectRoleActivity.class);
        ListView rows = (ListView) select.findViewById(R.id.treeview);
        click(rows, "项目组");
        assertEquals(2, rows.getAdapter().getCount());
        select.findViewById(R.id.btn_more).performClick();
        assertEquals("2", shadowOf(select).getResultIntent().getStringExtra("args"));
    }

    @Test
    public void singleRoleSelectorReturnsOnlyTheTappedRoleOverAPreselectedOne() throws Exception {
        openContacts("lisi");
        ApplicationHelper.openRoleSelector(main, "选择角色", "1", false, false, 1005);
        SelectRoleActivity select = next(SelectRoleActivity.class);
        click((ListView) select.findViewById(R.id.treeview), "项目组");
        assertEquals("2", shadowOf(select).getResultIntent().getStringExtra("args"));
    }
}
