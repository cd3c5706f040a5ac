/*
 * Shows one IMAP mail folder, named by the "type" intent extra, as a paged and searchable list,
 * and lets the user mark, delete or move selected messages. loadData and onMailMethod each open a
 * new IMAP connection on a worker thread. Both reuse the store and folder fields, and they post
 * list and widget changes back through handler to the main thread. Each loaded page is appended to
 * datas, the full set, while elements is what the adapter shows and is refiltered from datas by
 * search. A long click puts the adapter into selection mode and swaps the toolbar's more menu for
 * a cancel entry until onCancel restores it. Pull-down resets paging to the first page, and
 * pull-up fetches the next older page while pages remain.
 */
package com.priberel.taskmsg.ui.mail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.renxin.RenXinFolderElement;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;

/**
 * 邮件列表
 */
public class MailListActivity extends BaseActivity {
    private TextView titleView;
    private ListView listView;

    /**
     * Folder name from the "type" intent extra. It is used as the title, as the server folder name
     * when getMailFolderName has no mapping for it, and to switch the behaviour for "草稿箱" and
     * "已删除".
     */
    private String type;
    /**
     * Rows the adapter shows: either every loaded message or the subset that matches the current
     * search. Selection, clicks and detail results all index into this list.
     */
    private List<MailElement> elements;
    /**
     * Every message loaded so far, across all pages, kept so search can rebuild elements. Both
     * lists hold the same MailElement objects, so removeAll applies a removal to both.
     */
    private List<MailElement> datas;
    /**
     * Move targets, refilled on every loadData and empty until the first load finishes.
     */
    private List<RenXinFolderElement> folderLists;
    private MailListAdapter adapter;
    private Handler handler;
    /**
     * Messages fetched per page.
     */
    private int pageSize = 15;
    /**
     * Number of pages already loaded. It selects the next page to fetch, is incremented after each
     * fetch and is reset to 0 before a full reload.
     */
    private int toPage = 0;
    /**
     * Total pages in the folder, recomputed from the message count on every load. Paging continues
     * only while it exceeds toPage.
     */
    private int pageCount = 0;
    /**
     * Inclusive range of IMAP message numbers for the last fetched page; message numbers start at
     * 1.
     */
    private int start = 1;
    private int end = 1;
    private TextView notice;
    private LinearLayout ll_bottom;
    private ImageView iv_del, iv_read, iv_sel, iv_move;
    private boolean isSelectAll = false;
    private ListView listSearch;
    private EditText editSearch;
    /**
     * Reused by loadData and onMailMethod: each worker task reassigns these and closes them in its
     * finally block.
     */
    IMAPFolder folder = null;
    IMAPStore store = null;
    private Button bt_text;
    private SuperSwipeRefreshLayout swipe_refresh;

    /**
     * HOST and PORT are read again from EmailServiceEnity on every task. USERNAME and PASSWORD
     * come from the stored MailBean in onCreate.
     */
    private String HOST;
    private String PORT;
    private String USERNAME;
    private String PASSWORD;
    /**
     * Loading dialog, shown before and dismissed after each worker task, both through handler.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mail_list_activity);
        swipe_refresh = (SuperSwipeRefreshLayout) this.findViewById(R.id.swipe_refresh);
        listView = (ListView) findViewById(R.id.listview);
        listSearch = (ListView) findViewById(R.id.listview);

        notice = (TextView) findViewById(R.id.notice);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        iv_del = (ImageView) findViewById(R.id.iv_del);
        iv_read = (ImageView) findViewById(R.id.iv_read);
        iv_sel = (ImageView) findViewById(R.id.iv_sel);
        iv_move = (ImageView) findViewById(R.id.iv_move);

        TextView titleView = (TextView) findViewById(R.id.txt_title);
        // Before it is shown as the title, the type loses everything up to and including its first
        // '/', so "INBOX/Work" shows as "Work".
        type = getIntent().getStringExtra("type");
        String title = type;
        if (title.contains("/")) {
            title = title.substring(title.indexOf("/") + 1, title.length());
        }
        titleView.setText(title);

        handler = new Handler();
        elements = new ArrayList<MailElement>();
        datas = new ArrayList<MailElement>();
        folderLists = new ArrayList<RenXinFolderElement>();
        // The adapter is bound to elements, so search, paging and removals need only
        // notifyDataSetChanged afterwards.
        adapter = new MailListAdapter(this, elements);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes elements, which may be a search-filtered subset. Outside
                // selection mode the row opens MailDetailActivity, and its result (request 1002)
                // is applied back at the same position.
                final MailElement element = elements.get(position);
                if (!adapter.getShow()) {
                    Intent intent = new Intent(
                            MailListActivity.this, MailDetailActivity.class);
                    intent.putExtra("data", element);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 1002);
                } else {
                    // In selection mode a click toggles the row's checked state instead. The
                    // toggle is posted to the handler, so it runs on a later pass of the main
                    // loop.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            element.setChecked(!element.isChecked());
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Entering selection mode resets select-all to off and shows the unselected icon;
                // onCancel later unchecks the rows.
                isSelectAll = false;
                iv_sel.setImageResource(R.drawable.icon_mail_nosel);
                adapter.setShow(true);
                adapter.notifyDataSetChanged();
                // In the "草稿箱" folder only delete and select-all remain; the move and mark buttons
                // are hidden.
                if (type.equals("草稿箱")) {
                    iv_move.setVisibility(View.GONE);
                    iv_read.setVisibility(View.GONE);
                } else {
                    iv_move.setVisibility(View.VISIBLE);
                    iv_read.setVisibility(View.VISIBLE);
                }
                ll_bottom.setVisibility(View.VISIBLE);
                // Replaces the compose entry with a text cancel entry that calls onCancel.
                changeMenu();
                return true;
            }
        });
        // Installs the compose entry as the single more-menu item, then wires search and pull
        // refresh before any data arrives.
        onSelect();
        initSearchEdit();
        onSwipeRefresh();

        // Credentials must be read before loadData, because its worker thread connects with
        // USERNAME and PASSWORD. The MailBean is keyed by the current user's id plus "_mail".
        MailBean bean = MailUtil.getData(MailListActivity.this, app.getCurrentUser(false).getUser_id() + "_mail");
        USERNAME = bean.getCurrent_account();
        PASSWORD = bean.getCurrent_password();

        // Loads the first page into the still-empty lists.
        loadData(false);
    }

    /**
     * Fetches the next page on a worker thread and appends it. With isClear both lists are emptied
     * first, and callers pair that with toPage = 0 for a full reload.
     */
    private void loadData(final boolean isClear) {
        // The dialog is shown through the handler, so this works from any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(MailListActivity.this);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                Session session = null;
                // Each load builds its own session and connection, which the finally block closes
                // again.
                EmailServiceEnity enity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
                enity.context = MailListActivity.this;
                HOST = enity.getHOST();
                PORT = enity.getPORT();
                session = enity.getSession();
                try {
                    store = (IMAPStore) session.getStore("imap");
                    store.connect(HOST, USERNAME, PASSWORD);

                    // Maps the display name to the server folder name; when there is no mapping,
                    // the type itself is used.
                    String mailBoxName = enity.getMailFolderName(type);
                    if(TextUtils.isEmpty(mailBoxName)){
                        mailBoxName = type;
                    }
                    Utility.DebugMsg("------->" + mailBoxName);
                    folder = (IMAPFolder) store.getFolder(mailBoxName);
                    // Read-only access is enough for listing.
                    folder.open(Folder.READ_ONLY);
                    Folder root = store.getDefaultFolder();

                    // folderLists receives EmailServiceEnity's base folders first, then those it
                    // derives from every folder under the server root, for the move dialog.
                    Folder[] allFolders = root.list();
                    folderLists.clear();
                    folderLists.addAll(enity.getBaseFolders());
                    folderLists.addAll(enity.getFolders(allFolders));

                    Message[] msgs = null;
                    // Ceiling division: 40 messages give 40 / 15 = 2 with a remainder, so 3 pages.
                    int msgCount = folder.getMessageCount();
                    if (msgCount % pageSize == 0) {
                        pageCount = msgCount / pageSize;
                    } else {
                        pageCount = msgCount / pageSize + 1;
                    }
                    // Pages are counted back from the highest-numbered message. With 40 messages,
                    // toPage 0 gives end 40 and start 26, and toPage 1 gives end 25 and start 11.
                    // toPage 2 gives end 10 and start -4, clamped to 1, which is a short last
                    // page.
                    if (toPage == 0) {
                        end = msgCount;
                    } else {
                        end = msgCount - (toPage * pageSize);
                    }
                    start = end - pageSize + 1;
                    if (start < 1) {
                        start = 1;
                    }

                    msgs = folder.getMessages(start, end);
                    // The page counts as loaded before the UI update. After the third page in the
                    // 40-message example, toPage equals pageCount and load-more stops fetching.
                    toPage++;
                    final List<MailElement> lists = new ArrayList<MailElement>();
                    // Each Message becomes a MailElement holding its number, its read state from
                    // the SEEN flag, its UID, header fields and the folder type. The UID is what
                    // the write operations use later to find the message again.
                    for (Message mes : msgs) {
                        MailElement element = new MailElement();
                        element.setMsgnum(mes.getMessageNumber());
                        Flags flags = mes.getFlags();
                        if (flags.contains(Flags.Flag.SEEN)) {
                            element.setRead(true);
                        } else {
                            element.setRead(false);
                        }
                        element.setUid(folder.getUID(mes));
                        element.setSubject(MailUtil.getSubject(mes.getSubject()));
                        element.setFrom(MailUtil.getFrom(mes, false));
                        element.setTo(MailUtil.getMailAddress(mes, "TO"));
                        element.setCc(MailUtil.getMailAddress(mes, "CC"));
                        element.setSentdata(mes.getSentDate());
                        element.setType(type);
                        // A failing attachment check only leaves haveAttach unset; the message is
                        // still listed.
                        try {
                            boolean isAttach = MailUtil.isContainAttach(mes);
                            element.setHaveAttach(isAttach);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lists.add(element);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Messages arrive in ascending number order. Reversing puts the newest
                            // first, and since each later page is older, appending keeps the whole
                            // list newest to oldest.
                            Collections.reverse(lists);
                            // Clearing happens here, only after a successful fetch, so a failed
                            // refresh leaves the old rows on screen.
                            if (isClear) {
                                elements.clear();
                                datas.clear();
                            }
                            elements.addAll(lists);
                            datas.addAll(lists);
                            adapter.notifyDataSetChanged();
                            System.out.println("接收完毕！");
                            // The empty-folder notice appears only when nothing is displayed.
                            if (elements.size() > 0) {
                                notice.setVisibility(View.GONE);
                            } else {
                                notice.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (MessagingException e) {
                    e.printStackTrace();
                    // Only two failure messages get a toast: an envelope loading failure asks for
                    // a refresh, and an unresolved host reports a network failure. Other errors
                    // are only printed.
                    if (e.getMessage() != null && e.getMessage().contains("Failed to load IMAP envelope")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MailListActivity.this, "数据加载失败,请重新刷新加载", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (e.getMessage() != null && e.getMessage().contains("Host is unresolved")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MailListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and on failure, so the loading dialog is always dismissed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MailListActivity.this);
                        }
                    });
                    try {
                        // Closed with expunge false, since the folder was opened read-only.
                        if (folder != null && folder.isOpen()) {
                            folder.close(false);
                        }
                        if (store != null && store.isConnected()) {
                            store.close();
                        }
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Wires live search, so every text change refilters elements from datas.
     */
    private void initSearchEdit() {
        editSearch = (EditText) findViewById(R.id.et_search);
        final ImageView delete = (ImageView) findViewById(R.id.delete);
        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is blank after trimming restores the full list. Non-blank text is
                // searched untrimmed, so leading and trailing spaces take part in matching.
                if (editSearch.getText().toString().trim().equals("")) {
                    delete.setVisibility(View.GONE);
                    search(null);
                } else {
                    delete.setVisibility(View.VISIBLE);
                    search(editSearch.getText().toString());
                }
            }
        });

        // Clearing the text fires afterTextChanged, which hides this icon and restores the list.
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 清除搜索框
                editSearch.setText("");
            }
        });
    }

    /**
     * Rebuilds elements from datas. A null or empty key copies everything; otherwise only messages
     * whose sender or subject contains the key as a case-sensitive substring are kept, so "rep"
     * matches "reply" but not "Report". Only pages already loaded are searched.
     */
    private void search(String key) {
        if (TextUtils.isEmpty(key)) {
            elements.clear();
            elements.addAll(datas);
        } else {
            elements.clear();
            for (MailElement ele : datas) {
                if (ele.getFrom().contains(key)
                        || ele.getSubject().contains(key)) {
                    elements.add(ele);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 工具按钮点击事件
     *
     * @param v
     */
    public void onToolButtonClick(View v) {
        // Toolbar dispatch: back finishes with RESULT_OK, and more opens the popup menu below the
        // button.
        if (v.getId() == R.id.btn_back) { //返回
            goBack();
        } else if (v.getId() == R.id.btn_more) { //更多
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Default toolbar state is a single icon entry, so createMoreMenu puts the icon on the more
     * button itself. A tap opens MailSendActivity with request 1001, and on RESULT_OK the list
     * reloads from the first page.
     */
    private void onSelect() {
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        Map<String, Object> tempMap = null;
        tempMap = new HashMap<String, Object>();
        tempMap.put("img", R.drawable.icon_add);
        tempMap.put("text", "");
        tempMap.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MailListActivity.this, MailSendActivity.class);
                startActivityForResult(intent, 1001);
            }
        });
        moreMenuList.add(tempMap);
        createMoreMenu(moreMenuList);
    }

    /**
     * Selection-mode toolbar is a single text entry, so the more button shows the text with no
     * icon.
     */
    private void changeMenu() {
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        Map<String, Object> tempMap = null;

        tempMap = new HashMap<String, Object>();
        tempMap.put("text", "取消");
        tempMap.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });
        moreMenuList.add(tempMap);
        createMoreMenu(moreMenuList);
    }

    /**
     * Leaves selection mode on the main thread, so it can be called from a worker thread, as
     * onMailMethod does. It redraws the list, which is how mark results become visible, reinstalls
     * the compose entry and unchecks the rows in elements.
     */
    private void onCancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setShow(false);
                adapter.notifyDataSetChanged();
                ll_bottom.setVisibility(View.GONE);
                if (elements.size() > 0) {
                    notice.setVisibility(View.GONE);
                } else {
                    notice.setVisibility(View.VISIBLE);
                }
                onSelect();
                for (MailElement ele : elements) {
                    if (ele.isChecked()) {
                        ele.setChecked(false);
                    }
                }
            }
        });
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * Both the back key and the back button finish with RESULT_OK.
     */
    private void goBack() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * 删除，标记，移动，全选按钮点击事件
     * @param v
     */
    public void onMethodClick(View v) {
        if (v.getId() == R.id.iv_read) { //标记
            onSignClick();
        } else if (v.getId() == R.id.iv_del) { //删除
            onDelClick();
        } else if (v.getId() == R.id.iv_move) { //移动
            onMoveClick();
        } else if (v.getId() == R.id.iv_sel) { //全选
            onAllClick();
        }
    }


    /**
     * Toggles select-all over elements only, so with a search active only the matching rows are
     * checked; the icon follows the new state.
     */
    private void onAllClick() {
        if (isSelectAll) {
            isSelectAll = false;
            iv_sel.setImageResource(R.drawable.icon_mail_nosel);
            for (MailElement ele : elements) {
                ele.setChecked(false);
            }
        } else {
            isSelectAll = true;
            iv_sel.setImageResource(R.drawable.icon_mail_sel);
            for (MailElement ele : elements) {
                ele.setChecked(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Offers a single action. If any checked row is unread it offers "标为已读", otherwise "标为未读"; two
     * checked rows, one read and one unread, give "标为已读". With nothing checked, "标为未读" is shown
     * and onMethod then reports that no mail is selected.
     */
    public void onSignClick() {
        boolean isHave = false;
        for (MailElement ele : elements) {
            if (ele.isChecked() && !ele.isRead()) {
                isHave = true;
                break;
            }
        }
        String[] items;
        if (isHave) {
            items = new String[]{"标为已读"};
        } else {
            items = new String[]{"标为未读"};
        }

        DialogHelper dialog = new DialogHelper(this);
        final String[] finalItems = items;
        dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int n) {
                // Maps the chosen label back to the operation string that onMailMethod compares
                // against.
                if (finalItems[n].equals("标为未读")) {
                    onMethod("标记", "标为未读");
                } else {
                    onMethod("标记", "标为已读");
                }
            }
        });
    }

    /**
     * ope is not used for delete; onMethod decides whether a confirmation is needed.
     */
    public void onDelClick() {
        onMethod("删除", null);
    }

    /**
     * Move targets exclude the current folder, "已删除" and "草稿箱". The local datas, which hides the
     * field of the same name, keeps full folder names, while the shown items drop everything up to
     * the first '/'. Index n therefore maps back to the full name: "INBOX/Work" is shown as "Work"
     * but passed on as "INBOX/Work".
     */
    public void onMoveClick() {

        try {
            final List<String> datas = new ArrayList<String>();
            for (RenXinFolderElement ele : folderLists) {
                if (type.equals(ele.getName()) || ele.getName().equals("已删除") || ele.getName().equals("草稿箱")) {
                    continue;
                }
                datas.add(ele.getName());
            }

            String[] items = new String[datas.size()];
            int i = 0;
            for (String s : datas) {
                if (s.contains("/")) {
                    s = s.substring(s.indexOf("/") + 1, s.length());
                }
                items[i++] = s;
            }
            DialogHelper dialog = new DialogHelper(this);
            dialog.showDialogWithImgList(items, new DialogHelper.OnChoiceDialogListener() {
                @Override
                public void onClick(int n) {
                    // The full name goes to onMailMethod, which maps it through getMailFolderName
                    // in the same way as the source folder.
                    onMethod("移动", datas.get(n));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Collects the checked rows from elements; if none are checked, a toast appears and no server
     * call is made. tag names the operation (mark, delete or move), and ope is its argument.
     */
    private void onMethod(final String tag, final String ope) {
        final List<MailElement> lists = new ArrayList<MailElement>();
        for (MailElement ele : elements) {
            if (ele.isChecked()) {
                lists.add(ele);
            }
        }
        if (lists.size() < 1) {
            Toast.makeText(this, "请选择邮件", Toast.LENGTH_SHORT).show();
            return;
        }
        // Deleting inside the "已删除" folder is permanent, so it goes through a confirmation dialog
        // first; every other case proceeds directly.
        if (tag.equals("删除") && type.equals("已删除")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String content = "删除后邮件将无法恢复，您确定要删除吗?";
                    DialogHelper dialog = new DialogHelper(MailListActivity.this, content);
                    dialog.showDelDialog(new DialogHelper.OnDialogListener() {
                        @Override
                        public void onClick() {
                            onMailMethod(tag, ope, lists);
                        }
                    });
                }
            });
        } else {
            onMailMethod(tag, ope, lists);
        }
    }

    /**
     * Applies tag to the given rows on the server from a worker thread. Each message is looked up
     * by UID in the folder, which is opened read-write. Removals are mirrored in elements and
     * datas on the main thread.
     */
    private void onMailMethod(final String tag, final String ope, final List<MailElement> lists) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(MailListActivity.this);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                Session session = null;
                EmailServiceEnity enity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
                enity.context = MailListActivity.this;
                HOST = enity.getHOST();
                PORT = enity.getPORT();
                session = enity.getSession();
                try {
                    store = (IMAPStore) session.getStore("imap");
                    store.connect(HOST, USERNAME, PASSWORD);
                    String mailBoxName = enity.getMailFolderName(type);
                    if(TextUtils.isEmpty(mailBoxName)){
                        mailBoxName = type;
                    }
                    folder = (IMAPFolder) store.getFolder(mailBoxName);
                    // Write access is needed for flag changes. The finally block closes the folder
                    // with expunge true, so messages flagged DELETED are removed from it.
                    folder.open(Folder.READ_WRITE);
                    if (tag.equals("标记")) {
                        // The local read state is updated along with the SEEN flag, and onCancel
                        // at the end redraws the rows.
                        for (MailElement me : lists) {
                            if (me.isChecked()) {
                                Message mes = folder.getMessageByUID(me.getUid());
                                if (ope.equals("标为未读")) {
                                    me.setRead(false);
                                    mes.setFlag(Flags.Flag.SEEN, false);
                                } else {
                                    me.setRead(true);
                                    mes.setFlag(Flags.Flag.SEEN, true);
                                }
                            }
                        }
                    } else if (tag.equals("删除")) {
                        // In the deleted folder, the DELETED flag plus the expunging close removes
                        // the messages for good.
                        if (type.equals("已删除")) {
                            for (MailElement e : lists) {
                                Message mes = folder.getMessageByUID(e.getUid());
                                mes.setFlag(Flags.Flag.DELETED, true);
                            }
                        } else {
                            // 先复制到已删除文件夹，再在当前文件夹标记删除
                            List<Message> mlists = new ArrayList<Message>();
                            Message[] needCopyMsgs = new Message[lists.size()];
                            int i = 0;
                            for (MailElement e : lists) {
                                Message mes = folder.getMessageByUID(e.getUid());
                                needCopyMsgs[i++] = mes;
                                mlists.add(mes);
                            }
                            // The target folder name comes from EmailServiceEnity.getName for this
                            // account.
                            Folder to_folder = store.getFolder(EmailServiceEnity.getName(USERNAME));
                            // Copies first, then flags the originals; if the copy throws, no flags
                            // are set and the originals stay.
                            folder.copyMessages(needCopyMsgs, to_folder);
                            // Closed only when open; this code never opens it.
                            if (to_folder != null && to_folder.isOpen()) {
                                to_folder.close(true);
                            }
                            for (Message me : mlists) {
                                me.setFlag(Flags.Flag.DELETED, true);
                            }
                        }
                        // Rows are dropped locally only after the server calls returned without an
                        // exception.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.removeAll(lists);
                                datas.removeAll(lists);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else if (tag.equals("移动")) {
                        List<Message> mlists = new ArrayList<Message>();
                        Message[] needCopyMsgs = new Message[lists.size()];
                        int i = 0;
                        for (MailElement e : lists) {
                            Message mes = folder.getMessageByUID(e.getUid());
                            needCopyMsgs[i++] = mes;
                            mlists.add(mes);
                        }
                        // The chosen folder name is mapped the same way as the source folder; an
                        // unmapped name is used as it is.
                        String name = enity.getMailFolderName(ope);
                        if (TextUtils.isEmpty(name)) {
                            name = ope;
                        }

                        Folder to_folder = store.getFolder(name);
                        folder.copyMessages(needCopyMsgs, to_folder);
                        if (to_folder != null && to_folder.isOpen()) {
                            to_folder.close(true);
                        }
                        // A move is a copy plus the DELETED flag on the originals, which the
                        // expunging close in finally then removes.
                        for (Message me : mlists) {
                            me.setFlag(Flags.Flag.DELETED, true);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.removeAll(lists);
                                datas.removeAll(lists);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Reached only when every step succeeded. onCancel posts its work to the
                    // handler, so the UI changes still run on the main thread.
                    onCancel();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (MessagingException e) {
                    e.printStackTrace();
                    if (e.getMessage() != null && e.getMessage().contains("Failed to load IMAP envelope")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MailListActivity.this, "数据加载失败,请重新刷新加载", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (e.getMessage() != null && e.getMessage().contains("Host is unresolved")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MailListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Dismissal is posted whatever the outcome.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MailListActivity.this);
                        }
                    });
                    try {
                        if (folder != null && folder.isOpen()) {
                            // true expunges the messages flagged DELETED above.
                            folder.close(true);
                        }
                        if (store != null && store.isConnected()) {
                            store.close();
                        }
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Installs pull-down refresh, pull-up load-more and the scroll listener that decides when the
     * swipe layout is enabled.
     */
    public void onSwipeRefresh() {
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // A full reload first clears the search text and selection mode, so the new rows
                // are neither filtered nor shown with old checks.
                if (!TextUtils.isEmpty(editSearch.getText().toString())) {
                    editSearch.setText("");
                }
                if (adapter.getShow()) {
                    onCancel();
                }
                // Restarts paging from the newest page; the lists are cleared once the data
                // arrives.
                toPage = 0;
                loadData(true);
                // The swipe spinner stops at once, and the dialog from loadData covers the fetch
                // itself.
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                // The arrow turns 180 degrees when releasing would refresh.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
        // These calls build the header and footer views and fill the widget fields that the
        // listeners use once a pull starts.
        swipe_refresh.setHeaderView(createHeaderView());
        swipe_refresh.setFooterView(createFooterView());
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);

                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // More is fetched only while pages remain. Clearing the search first makes
                // elements equal to datas again, so the appended page lands in both lists in the
                // same order.
                if (pageCount > toPage) {
                    if (!TextUtils.isEmpty(editSearch.getText().toString())) {
                        editSearch.setText("");
                    }
                    if (adapter.getShow()) {
                        onCancel();
                    }
                    loadData(false);
                }
                // Load-more ends at once; the loading dialog covers the fetch.
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {

            }

        });

        // 只在列表位于顶部或还有更多页时启用刷新控件
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first child is the first row only when firstVisibleItem is 0. Enabling at
                // the top allows pull-down refresh, and enabling while pages remain allows pull-up
                // loading.
                boolean enable = false;
                View firstView = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    // check if the top of the first item is visible
                    enable = true;
                } else if (pageCount > toPage) {
                    enable = true;
                }
                swipe_refresh.setEnabled(enable);
            }
        });
    }

    /**
     * Header widgets created in createHeaderView and updated by the refresh listener.
     */
    private TextView headerTextView;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;

    /**
     * Footer widgets created in createFooterView and updated by the load-more listener.
     */
    private TextView footerTextView;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;

    //创建列表底部加载Footer
    private View createFooterView() {
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        // The footer starts by showing the arrow, not the spinner.
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    //创建列表头部刷新Header
    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Request 1001, from sending, reloads from the first page;
        // request 1002, from the detail screen, updates the row at the clicked position.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                toPage = 0;
                loadData(true);
            } else if (requestCode == 1002) {
                // position is the index in elements saved when the row was clicked, and the row is
                // looked up there.
                int position = data.getIntExtra("position", 0);
                if (data.hasExtra("isDele")) {
                    // An "isDele" extra removes the row from elements and the same object from
                    // datas. Otherwise the "seen" extra, which defaults to false, sets the row's
                    // read state.
                    datas.remove(elements.remove(position));
                } else {
                    boolean isRead = data.getBooleanExtra("seen", false);
                    elements.get(position).setRead(isRead);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /* 构造工具栏上的更多菜单 */
    private PopupWindow popMoreMenu;

    /**
     * Builds the toolbar more button from dataList, where each entry is a map with an optional
     * "img", a "text" and an "onClick" listener. No entries leave the button invisible. One entry
     * puts its icon, or its text with spaces removed, on the button itself and uses its listener
     * directly; two or more fill a popup list that onToolButtonClick shows.
     */
    @Override
    public void createMoreMenu(final List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        // Default wiring to the popup; the single-entry case below replaces this listener.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });

        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if (dataList.size() == 0) {
            return;
        } else if (dataList.size() == 1) {
            // An entry without "img" must carry "text".
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                String name = menu.get("text").toString().replaceAll(" ", "");
                btnMore.setText(name);
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                // setBounds is needed because setCompoundDrawables, unlike the WithIntrinsicBounds
                // variant, uses the bounds already set on the drawable.
                Drawable icon = getResources().getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(),
                        icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            SimpleAdapter adp = new SimpleAdapter(this, dataList, R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The entry's own listener runs first; the popup is then dismissed unless the
                    // activity is finishing.
                    Map<String, Object> data = dataList.get(position);
                    View.OnClickListener onClickListener = (View.OnClickListener) data.get("onClick");
                    onClickListener.onClick(view);

                    if (MailListActivity.this == null || MailListActivity.this.isFinishing()) {
                        return;
                    }
                    popMoreMenu.dismiss();
                }
            });

            // Focusable, outside-touchable and a background drawable together let a touch outside
            // the popup dismiss it.
            popMoreMenu = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }
}
