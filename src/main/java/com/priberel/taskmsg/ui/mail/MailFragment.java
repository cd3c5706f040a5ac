/*
 * Shows one IMAP mail folder as a list, loaded in pages of up to 20 messages with the highest
 * message numbers first. The list supports pull-to-refresh, push-to-load-more, a local search by
 * sender or subject, and a multi-select mode for marking read or unread, deleting and moving.
 * loadData and onMethod each open their own IMAPStore connection on a background thread and post
 * every UI change back through the handler. The shared state is `elements` (what the adapter
 * shows), `datas` (everything loaded, which search filters from) and the paging counters. The
 * hosting context must be a MailMainActivity, because menus, title, folder list and unread badge
 * are all pushed to it by casting.
 */
package com.priberel.taskmsg.ui.mail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseTabFragment;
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
 * 邮件fragment
 */

public class MailFragment extends BaseTabFragment{
    /**
     * Both fields are looked up from the same view id, so they refer to the same ListView.
     */
    private ListView listView, listSearch;
    private TextView notice,titleView;
    private EditText editSearch;
    private Button bt_text;
    /**
     * `elements` backs the adapter and may be a filtered subset during search; `datas` holds every
     * loaded message so search(null) can restore the full list. Both lists receive the same
     * MailElement objects, so removing or updating one object affects what each list sees.
     */
    private List<MailElement> elements,datas;
    private MailListAdapter adapter;
    private ProgressDialog pd;
    private Handler handler;
    private String HOST;
    private String USERNAME;
    private String PASSWORD;
    private String PORT;
    /**
     * Used to compute pageCount; the start of each fetched range is computed with a literal 20 in
     * loadData, so the two must stay equal.
     */
    private int pageSize = 20;
    /**
     * Number of pages already fetched; loadData computes the next range from it and then
     * increments it, so 0 means "start from the newest message".
     */
    private int toPage = 0; // 当前页数
    /**
     * Total pages in the open folder, recomputed on every load; load-more and the scroll listener
     * compare it with toPage to decide whether more pages remain.
     */
    private int pageCount = 0; // 总页数
    private int start = 1; // 当前起始值
    private int end = 1; // 当前结束位置
    /**
     * Counts unseen messages over all pages loaded since the last reset; it is only reported to
     * the activity while viewing the 收件箱 folder.
     */
    private int unread = 0; //未读邮件数
    private LinearLayout ll_bottom;
    private TextView tv_move,tv_sign,tv_del;
    /**
     * True while multi-select mode is active (entered by long click, left by the cancel menu item
     * or after an operation finishes).
     */
    public boolean isChecked = false;
    /**
     * Display name of the current folder; it is mapped to a server folder name through
     * EmailServiceEnity.getMailFolderName, falling back to the name itself.
     */
    private String type; //类型
    private SuperSwipeRefreshLayout swipe_refresh;
    private ProgressBar headerProgressBar, footerProgressBar;
    private ImageView headerImageView, footerImageView;
    private TextView headerTextView, footerTextView;
    /**
     * Base folders plus the server folders found during the last load; onMoveClick offers these as
     * move targets.
     */
    private List<RenXinFolderElement> folderLists = new ArrayList<>();
    /**
     * Shared by loadData and onMethod and reassigned by each run, so a run's finally block closes
     * whatever folder and store the fields hold at that moment.
     */
    IMAPFolder folder = null;
    IMAPStore store = null;

    /**
     * The initial title 收件箱 also becomes the initial folder type in onCreateView.
     */
    public MailFragment() {
        this.title ="收件箱";
    }

    /**
     * Stores the given context before any view exists; onCreateView later replaces it with the
     * inflated view's context.
     */
    public static MailFragment newInstance(Context context) {
        MailFragment newFragment = new MailFragment();
        newFragment.context = context;
        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set-up order matters here: onSelect casts context to MailMainActivity, the adapter must
        // exist before the listeners use it, and the credentials must be read before loadData
        // starts its background thread.
        View view=inflater.inflate(R.layout.mail_fragment,null);
        context = view.getContext();
        swipe_refresh = (SuperSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        listView = (ListView) view.findViewById(R.id.listview);
        listSearch = (ListView) view.findViewById(R.id.listview);
        notice = (TextView) view.findViewById(R.id.notice);
        ll_bottom = (LinearLayout) view.findViewById(R.id.ll_bottom);
        tv_move = (TextView) view.findViewById(R.id.tv_move);
        tv_sign = (TextView) view.findViewById(R.id.tv_sign);
        tv_del = (TextView) view.findViewById(R.id.tv_del);
        // The first folder shown is whatever the title holds, which is 收件箱 unless the title was
        // changed before the view was created.
        type = title;
        onSelect();
        handler = new Handler();
        elements = new ArrayList<>();
        datas = new ArrayList<>();
        adapter = new MailListAdapter(context, elements);
        listView.setAdapter(adapter);
        // In normal mode a tap opens the detail screen with the element and its index in
        // `elements`; onActivityResult uses that index (request 1002) to update or remove the same
        // row. In select mode a tap only toggles the row's checkbox.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                final MailElement element = elements.get(position);
                if (!adapter.getShow()){
                    Intent intent =new Intent(context,MailDetailActivity.class);
                    intent.putExtra("data",element);
                    intent.putExtra("position",position);
                    startActivityForResult(intent,1002);
                }else{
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
        // A long press enters select mode. Move and mark are hidden in 草稿箱, and in 草稿箱, 已删除 and
        // 垃圾箱 the delete label changes to 彻底删除. This matches onMethod, which flags messages
        // deleted in place for those three folders and copies them elsewhere first for all other
        // folders.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                isChecked =true;
                adapter.setShow(true);
                adapter.notifyDataSetChanged();
                if(type.equals("草稿箱")){
                    tv_move.setVisibility(View.GONE);
                    tv_sign.setVisibility(View.GONE);
                }else{
                    tv_move.setVisibility(View.VISIBLE);
                    tv_sign.setVisibility(View.VISIBLE);
                }
                if(type.equals("草稿箱")||type.equals("已删除")||type.equals("垃圾箱")){
                    tv_del.setText("彻底删除");
                }else{
                    tv_del.setText("删除");
                }
                ll_bottom.setVisibility(View.VISIBLE);
                ((MailMainActivity) context).onSlideVisible(false);
                // Swaps the title-bar menu for a single cancel item that leaves select mode.
                changeMenu();
                return true;
            }
        });

        initSearchEdit(view);
        onSwipeRefresh();
        // The account and password are stored per app user under the key "<user id>_mail" and are
        // read by every later background connection.
        MailBean bean = MailUtil.getData(context,getApp(context).getCurrentUser(false).getUser_id() + "_mail");
        USERNAME = bean.getCurrent_account();
        PASSWORD = bean.getCurrent_password();
        loadData(true);
        return  view;
    }

    /**
     * Switches to another folder, optionally reloading credentials after an account change. It
     * runs on the handler so the list clearing and the counter resets happen on the main thread
     * before the reload begins; toPage and unread must be zeroed or the new folder would be paged
     * and counted from the old folder's position.
     */
    public void changeFragment(final String type,final boolean isChangeAccount){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isChangeAccount){
                    MailBean bean = MailUtil.getData(context, getApp(context).getCurrentUser(false).getUser_id() + "_mail");
                    USERNAME = bean.getCurrent_account();
                    PASSWORD = bean.getCurrent_password();
                }
                MailFragment.this.type = type;
                MailFragment.this.title = type;
                onSelect();
                elements.clear();
                datas.clear();
                adapter.notifyDataSetChanged();
                toPage =0;
                unread=0;
                loadData(true);
            }
        });
    }

    /**
     * Fetches the next page of the current folder on a new thread. With isClear true the fetched
     * page replaces the list (refresh or folder change); with false it is appended (load more).
     */
    private void loadData(final boolean isClear) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog reference is kept in the shared `pd` field, which the finally block
                // dismisses.
                pd = UIHelper.showLoadingDialog(context);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh session and store connection are created for each load and closed in the
                // finally block, so no connection is kept between calls.
                EmailServiceEnity enity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
                enity.context = context;
                HOST = enity.getHOST();
                PORT = enity.getPORT();
                Session session = enity.getSession();
                try {
                    store = (IMAPStore) session.getStore("imap");
                    store.connect(HOST, USERNAME, PASSWORD);
                    /**
                     * 邮箱文件夹名称
                     * */
                    String typeName = enity.getMailFolderName(type);
                    // When the enity has no mapping for the display name, the display name itself
                    // is used as the IMAP folder name.
                    if (TextUtils.isEmpty(typeName))
                        typeName = type;
                    Utility.DebugMsg("------->" + typeName);
                    folder = (IMAPFolder) store.getFolder(typeName);
                    folder.open(Folder.READ_WRITE);
                    // The full folder list is re-read on every load: it is sent to the activity
                    // for its folder menu, and folderLists is rebuilt from the base folders plus
                    // the server folders for onMoveClick.
                    Folder defaultFolder = store.getDefaultFolder();
                    Folder[] folderList = defaultFolder.list();
                    final List<RenXinFolderElement> lists = enity.getFolders(folderList);
                    ((MailMainActivity)context).updateFolders(lists);
                    folderLists.clear();
                    folderLists.addAll(enity.getBaseFolders());
                    folderLists.addAll(enity.getFolders(folderList));
                    // Paging from the newest end. Example with 45 messages: pageCount = 45/20 + 1
                    // = 3. With toPage 0, end = 45 and start = 26; with toPage 1, end = 25 and
                    // start = 6; with toPage 2, end = 5 and start = -14, clamped to 1. After the
                    // third fetch toPage is 3, so load more stops.
                    int msgCount = folder.getMessageCount();
                    if (msgCount % pageSize == 0) {
                        pageCount = msgCount / pageSize;
                    } else {
                        pageCount = msgCount / pageSize + 1;
                    }
                    if(toPage==0){
                        end = msgCount;
                    }else{
                        end = msgCount-(toPage*pageSize);
                    }
                    start = end-20+1;
                    if (start<1){
                        start=1;
                    }
                    Message[] mes = folder.getMessages(start,end);
                    // Incremented only after a successful fetch, so a failed load leaves the same
                    // page to be requested again.
                    toPage++;
                    final List<MailElement> lists1 = new ArrayList<>();
                    for (int i=0;i<mes.length;i++){
                        Message mm = mes[i];
                        MailElement element = new MailElement();
                        element.setMsgnum(mm.getMessageNumber());
                        Flags flags = mm.getFlags();
                        // Unseen messages are counted while building the page, so `unread` grows
                        // with each page appended until a refresh or folder change resets it.
                        if(flags.contains(Flags.Flag.SEEN)){
                            element.setRead(true);
                        }else{
                            element.setRead(false);
                            unread ++;
                        }
                        // The UID is stored so onMethod can find the message again on a new
                        // connection, where message numbers may have changed.
                        element.setUid(MailFragment.this.folder.getUID(mm));
                        element.setSubject(MailUtil.getSubject(mm.getSubject()));
                        element.setFrom(MailUtil.getFrom(mm,false));
                        element.setTo(MailUtil.getMailAddress(mm,"TO"));
                        element.setCc(MailUtil.getMailAddress(mm,"CC"));
                        element.setSentdata(mm.getSentDate());
                        element.setType(type);
                        // A failure while checking for attachments is only printed, so one
                        // unreadable message still appears in the list instead of failing the
                        // whole page.
                        try {
                            boolean isAttach = MailUtil.isContainAttach(mm);
                            element.setHaveAttach(isAttach);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lists1.add(element);
                    }
                    // All list changes happen on the main thread, where the adapter is notified.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getMessages returns the range in ascending message number, so
                            // reversing it puts the highest number at the top; appended pages
                            // continue below with lower numbers.
                            Collections.reverse(lists1);
                            if (isClear){
                                elements.clear();
                                datas.clear();
                            }
                            elements.addAll(lists1);
                            datas.addAll(lists1);
                            adapter.notifyDataSetChanged();
                            System.out.println("接收完毕！");
                            // The empty-state notice is shown only when nothing is in the list
                            // after the update.
                            if (elements.size()>0){
                                notice.setVisibility(View.GONE);
                            }else{
                                notice.setVisibility(View.VISIBLE);
                            }
                            // The badge is updated only for 收件箱 and only when the count is
                            // positive, so an inbox with no unread mail leaves the previous badge
                            // value unchanged.
                            if(unread>0&&type.equals("收件箱")){
                                ((MailMainActivity)context).updateUnreadNUm(unread);
                            }
                        }
                    });
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (MessagingException e) {
                    e.printStackTrace();
                    if (e.getMessage() != null && e.getMessage().contains("Failed to load IMAP envelope")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "数据加载失败,请重新刷新加载", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (e.getMessage() != null && e.getMessage().contains("Host is unresolved")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } finally {
                    // The finally block runs on success and on failure, so the loading dialog is
                    // always dismissed. The folder is closed with false, so nothing flagged
                    // deleted is expunged by a plain load.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, context);
                        }
                    });
                    try {
                        if (folder != null && folder.isOpen()) folder.close(false);
                        if (store != null && store.isConnected()) store.close();
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Shrinks the system search icon to half its minimum size and shows it at the start of the
     * search field. The field then filters the list on every text change and shows the clear
     * button only while the field holds non-blank text.
     */
    private void initSearchEdit(View view){
        editSearch = (EditText) view.findViewById(R.id.et_search);
        final ImageView delete = (ImageView) view.findViewById(R.id.delete);
        Drawable drawable = getResources().getDrawable(android.R.drawable.ic_search_category_default);
        drawable.setBounds(0, 0, drawable.getMinimumWidth() - (drawable.getMinimumWidth() / 2), drawable.getMinimumHeight() - (drawable.getMinimumHeight() / 2));
        editSearch.setCompoundDrawables(drawable, null, null, null);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Blank or whitespace-only input counts as empty and restores the full list; any
                // other input is passed untrimmed to search.
                if (editSearch.getText().toString().trim().equals("")) {
                    delete.setVisibility(View.GONE);
                    search(null);
                } else {
                    delete.setVisibility(View.VISIBLE);
                    search(editSearch.getText().toString());
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which hides the button and restores
                // the unfiltered list.
                editSearch.setText("");
            }
        });
    }

    /**
     * Filters the loaded messages in place without contacting the server. Matching is a
     * case-sensitive substring test on sender and subject, so "Bob" matches "Bob Lee" but not
     * "bob". An empty or null key restores every loaded message.
     */
    private void search(String key){
        if (TextUtils.isEmpty(key)){
            elements.clear();
            elements.addAll(datas);
        }else{
            elements.clear();
            for (MailElement ele :datas){
                if (ele.getFrom().contains(key)||ele.getSubject().contains(key)){
                    elements.add(ele);}}
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Wires the swipe layout: pull down resets paging and reloads the first page, push up appends
     * the next page while one remains, and the scroll listener decides when the layout may take
     * gestures.
     */
    public void onSwipeRefresh() {
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // Any search text is cleared before reloading, because the reload rebuilds both
                // lists and a stale filter would no longer match the text shown in the field.
                if (!TextUtils.isEmpty(editSearch.getText().toString()))
                    editSearch.setText("");
                // Refresh starts again from the newest page and recounts unread mail from zero.
                toPage =0;
                unread=0;
                loadData(true);
                // loadData returns as soon as its thread has started, so the spinner is stopped
                // right away and the loading dialog covers the actual wait.
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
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
                // A page is requested only while pages remain (toPage < pageCount), and search is
                // cleared first so the appended page is not hidden by the current filter.
                if (pageCount>toPage){
                    if (!TextUtils.isEmpty(editSearch.getText().toString()))
                        editSearch.setText("");
                    loadData(false);
                }
                // Stopped immediately for the same reason as the refresh: loading progress is
                // shown by the dialog.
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
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstView = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    if (pageCount>toPage){
                        swipe_refresh.setEnabled(true);
                    }else {
                        swipe_refresh.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Builds the push-up footer; its view references are kept in fields so the load-more listener
     * can update the text, icon and progress bar.
     */
    private View createFooterView() {
        View footerView = LayoutInflater.from(
                swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer,
                null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.img_mail_add);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    /**
     * Builds the pull-down header with the same approach; the pull listener rotates its icon to
     * 180 when release would trigger a refresh.
     */
    private View createHeaderView() {
        View headerView = LayoutInflater.from(
                swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head,
                null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.img_mail_add);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * Request 1001 comes from the compose screen opened by the menu and causes a full reload from
     * the newest page. Request 1002 comes from the detail screen: "position" indexes `elements`,
     * so a deleted message is removed from `elements` and that same object from `datas`; otherwise
     * only its read state is updated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode==Activity.RESULT_OK){
            if (requestCode==1001){
                toPage=0;
                unread = 0;
                loadData(true);
            }else if (requestCode==1002){
                int pos = data.getIntExtra("position",0);
                if (data.hasExtra("isDele")){
                    // elements.remove(pos) returns the removed element, so the same object is then
                    // removed from `datas` as well.
                    datas.remove(elements.remove(pos));
                }else{
                    boolean read = data.getBooleanExtra("seen",false);
                    elements.get(pos).setRead(read);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Installs the normal title-bar menu, with one item that opens the compose screen as request
     * 1001. It then sets the title to the folder name with everything up to and including its
     * first "/" removed; for example "a/b/c" becomes "b/c".
     */
    @Override
    public void onSelect() {
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<>();
        Map<String, Object> tempMap = new HashMap<String, Object>();
        tempMap.put("img", R.drawable.error);
        tempMap.put("text", "");
        tempMap.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //处理点击事件
                Intent intent =new Intent(context, MailSendActivity.class);
                startActivityForResult(intent,1001);
            }
        });
        moreMenuList.add(tempMap);
        ((MailMainActivity) context).createMoreMenu(moreMenuList);
        String name=type;
        if (name.contains("/")){
            name=name.substring(name.indexOf("/")+1,name.length());
        }
        ((MailMainActivity) context).changeTitle(name);
    }


    /**
     * The cancel item reverses what the long press did: it leaves select mode, hides the bottom
     * bar, restores sliding and the normal menu, and unchecks every visible element.
     */
    private void changeMenu(){
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<>();
        Map<String, Object> tempMap = new HashMap<String, Object>();
        tempMap.put("text","取消");
        tempMap.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isChecked = false;
                adapter.setShow(false);
                adapter.notifyDataSetChanged();
                ll_bottom.setVisibility(View.GONE);
                ((MailMainActivity) context).onSlideVisible(true);
                onSelect();
                for(MailElement ele :elements){
                    if (ele.isChecked()){
                        ele.setChecked(false);
                    }
                }
            }
        });
        moreMenuList.add(tempMap);
        ((MailMainActivity) context).createMoreMenu(moreMenuList);
    }

    /**
     * Offers one action based on the selection. If any checked message is unread, the choice is
     * mark-as-read; otherwise mark-as-unread. For example, two checked messages, one of them
     * unread, give 标为已读, while an all-read selection or no selection gives 标为未读.
     */
    public void onSignClick(){
        boolean isHave = false;
        for (MailElement ele :elements){
            if (ele.isChecked()){
                if (ele.isRead()){
                    continue;
                }
                isHave = true;
                break;
            }
        }
        final String[] finalItems;
        if (isHave){
            finalItems =new String[]{"标为已读"};
        }else{
            finalItems =new String[]{"标为未读"};
        }
        DialogHelper dialog = new DialogHelper(context);
        dialog.showDialogList(finalItems, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int which) {
                if (finalItems[which].equals("标为未读")){
                    onMethod("标记","标为未读");
                }else{
                    onMethod("标记","标为已读");
                }
            }
        });
    }

    /**
     * Delete needs no extra argument; onMethod picks between flagging in place and copying first
     * based on the current folder.
     */
    public void onDelClick(){
        onMethod("删除",null);
    }

    /**
     * Lists every known folder except the current one and except 已删除 and 草稿箱. The dialog shows
     * names without their leading path segment, but the full name at the same index is passed to
     * onMethod, so both lists must keep the same order.
     */
    public void onMoveClick(){
        // This local list shadows the `datas` field and holds only folder names.
        final List<String> datas =new ArrayList<>();
        for (RenXinFolderElement ele :folderLists){
            if (!type.equals(ele.getName())){
                if (ele.getName().equals("已删除")||ele.getName().equals("草稿箱")){
                    continue;
                }
                datas.add(ele.getName());
            }
        }
        String[] items = new String[datas.size()];
        int q = 0;
        for (String name :datas){
            if (name.contains("/")){
                name=name.substring(name.indexOf("/")+1,name.length());
            }
            items[q]=name;
            q++;
        }
        DialogHelper dialog = new DialogHelper(context);
        dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int which) {
                onMethod("移动",datas.get(which));
            }
        });
    }

    /**
     * Runs a batch operation on the checked messages of the current folder over a new connection.
     * With tag 标记 it sets or clears the SEEN flag according to ope; with 删除 it deletes; with 移动 it
     * copies to the folder named by ope and then flags the originals deleted. Nothing runs if no
     * message is checked.
     */
    private void onMethod(final String tag,final String ope){
        // The selection is captured on the main thread before the worker starts, so later taps do
        // not change which messages the operation touches.
        final List<MailElement> lists =new ArrayList<>();
        for(MailElement ele :elements){
            if (ele.isChecked()){
                lists.add(ele);
            }
        }
        if (lists.size()<1){
            Toast.makeText(context,"请选择邮件",Toast.LENGTH_SHORT).show();
        }else{
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pd = UIHelper.showLoadingDialog(context);
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EmailServiceEnity enity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
                    enity.context = context;
                    HOST = enity.getHOST();
                    PORT = enity.getPORT();
                    Session session = enity.getSession();
                    try {
                        store = (IMAPStore) session.getStore("imap");
                        store.connect(HOST, USERNAME, PASSWORD);
                    /**
                     * 邮箱文件夹名称
                     * */
                        String typeName = enity.getMailFolderName(type);
                        if (TextUtils.isEmpty(typeName))
                            typeName = type;
                        folder = (IMAPFolder) store.getFolder(typeName);
                        folder.open(Folder.READ_WRITE);
                        if (tag.equals("标记")){
                            for (MailElement me :lists){
                                if(me.isChecked()){
                                   // Messages are looked up by the UID saved in loadData, since
                                   // this is a new connection and message numbers may differ.
                                   Message mes = folder.getMessageByUID(me.getUid());
                                    if (ope.equals("标为未读")){
                                        mes.setFlag(Flags.Flag.SEEN, false);
                                    }else{
                                        mes.setFlag(Flags.Flag.SEEN, true);
                                    }
                                }
                            }
                        }else if (tag.equals("删除")){
                            // In 草稿箱, 已删除 and 垃圾箱, messages are only flagged deleted, and the
                            // folder close in the finally block removes them for good. In any
                            // other folder they are first copied into the folder named by
                            // EmailServiceEnity.getName for this account and then flagged deleted.
                            if(type.equals("草稿箱")||type.equals("已删除")||type.equals("垃圾箱")){
                                for (MailElement e :lists){
                                    Message mes = folder.getMessageByUID(e.getUid());
                                    mes.setFlag(Flags.Flag.DELETED,true);
                                }
                            }else{
                                List<Message> mlists = new ArrayList<>();
                                Message[] needCopyMsgs = new Message[lists.size()];
                                int z = 0;
                                for(MailElement e :lists){
                                    Message mes = folder.getMessageByUID(e.getUid());
                                    needCopyMsgs[z]=mes;
                                    mlists.add(mes);
                                    z++;
                                }
                                Folder to_folder = store.getFolder(EmailServiceEnity.getName(USERNAME));
                                // Copying happens before flagging, so if the copy throws the
                                // originals are left unflagged and the removal step is skipped.
                                folder.copyMessages(needCopyMsgs, to_folder);
                                if (to_folder != null && to_folder.isOpen()) to_folder.close(true);
                                for (Message me :mlists){
                                    me.setFlag(Flags.Flag.DELETED, true);
                                }
                            }
                        }else if (tag.equals("移动")){
                            List<Message> mlists = new ArrayList<>();
                            Message[] needCopyMsgs = new Message[lists.size()];
                            int z = 0;
                            for(MailElement e :lists){
                                Message mes = folder.getMessageByUID(e.getUid());
                                needCopyMsgs[z]=mes;
                                mlists.add(mes);
                                z++;
                            }
                            // The move target is mapped the same way as the current folder:
                            // through getMailFolderName, falling back to the name itself.
                            String name=enity.getMailFolderName(ope);
                            if (TextUtils.isEmpty(name))
                                name = ope;
                            Folder to_folder = store.getFolder(name);
                            folder.copyMessages(needCopyMsgs, to_folder);
                            if (to_folder != null && to_folder.isOpen()) to_folder.close(true);
                            for (Message me :mlists){
                                me.setFlag(Flags.Flag.DELETED, true);
                            }
                        }

                        // The local list is updated only after the server calls succeed. Marking
                        // changes each selected element's read state; delete and move drop the
                        // selected objects from both lists. Select mode is then left in the same
                        // way as the cancel menu item.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (tag.equals("标记")){
                                    for (MailElement me :lists){
                                        me.setRead(!ope.equals("标为未读"));
                                    }
                                }else{
                                    elements.removeAll(lists);
                                    datas.removeAll(lists);
                                }
                                adapter.notifyDataSetChanged();
                                isChecked = false;
                                adapter.setShow(false);
                                adapter.notifyDataSetChanged();
                                ll_bottom.setVisibility(View.GONE);
                                ((MailMainActivity) context).onSlideVisible(true);
                                onSelect();
                                for(MailElement ele :elements){
                                    if (ele.isChecked()){
                                        ele.setChecked(false);
                                    }
                                }
                            }
                        });
                    } catch (NoSuchProviderException e) {
                        e.printStackTrace();
                    } catch (MessagingException e) {
                        e.printStackTrace();
                        if (e.getMessage()!=null&&e.getMessage().contains("Failed to load IMAP envelope")){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,"数据加载失败,请重新刷新加载",Toast.LENGTH_LONG).show();
                                }
                            });
                        }else if (e.getMessage()!=null&&e.getMessage().contains("Host is unresolved")){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,"网络连接失败",Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } finally {
                        // Unlike loadData, the folder is closed with true, so messages flagged
                        // deleted above are expunged when the operation finishes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd,context);
                            }
                        });
                        try {
                            if (folder != null && folder.isOpen()) folder.close(true);
                            if (store != null && store.isConnected()) store.close();
                        } catch (MessagingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Back handling is passed on to the hosting MailMainActivity.
     */
    @Override
    public void onBackKey() {
        ((MailMainActivity)context).onBackKey();
    }
}
