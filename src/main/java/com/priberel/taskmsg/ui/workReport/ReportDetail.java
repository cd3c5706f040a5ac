/*
 * Shows a paged list of report entries fetched from the "report/getList" service for one user,
 * filtered by a date range or year-week taken from the launching intent, and lets the user comment
 * on one entry through an emoticon keyboard bar. Pulling down resets the page counter and reloads
 * with clearing. Pushing up appends the next page while the server's page count exceeds the pages
 * already loaded. Network calls run on background threads and hand results back through the shared
 * Handler, which changes the element list and notifies the adapter on the main thread.
 * setCommentWorkcircle and showKeyBoard must be called before a comment is sent, because sending
 * reads the entry and the target user they store.
 */
package com.priberel.taskmsg.ui.workReport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.taskmsg.keyboard.bean.EmoticonBean;
import com.priberel.taskmsg.keyboard.view.EmoticonsToolBarView;
import com.priberel.taskmsg.keyboard.view.I.IView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.EmoticonsUtils;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.ui.workcircle.WorkcircleDiscuss;
import com.priberel.taskmsg.ui.workcircle.WorkcircleTag;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ReportDetail extends BaseActivity {
    private static final String TAG = "MainActivity";
    public MeansApplication app;
    private Local_user currentUser = null;

    private SuperSwipeRefreshLayout swipe_refresh;
    private TextView headerTextView;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView footerTextView;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    private Handler handler;
    private String beginDate;
    private String endDate;
    private String yearWeek;
    private int type;

    private ListView lv_workcircle;

    /**
     * Target user of the next comment, stored by showKeyBoard and sent as "toUser"; stays null
     * until showKeyBoard is called.
     */
    private Integer toUserId = null;

    private int pageSize = 20;
    /**
     * Number of pages already loaded. Requests ask for toPage+1, only a successful response
     * increments it, and the refresh paths reset it to 0.
     */
    private int toPage = 0;
    private int favorite = 0;
    private int rowsCount = 0;
    /**
     * Copied from the last successful response. It is compared with toPage to decide whether more
     * pages exist: with pageCount 3, toPage 2 allows another load, while toPage 3 does not.
     */
    private int pageCount = 0;
    private boolean isLvChatScrolling = false;
    private String[] pics = null;
    /**
     * Set right after the first loadData is started in onCreate, not when that load finishes.
     */
    public boolean hasInit = false;
    private ReportDetailAdapter adapter;
    private List<ReportElement> elements;
    private List<WorkcircleTag> tags;
    private String user;
    private Integer userId;

    private XhsEmoticonsKeyBoardBar kv_bar;
    /**
     * Entry that a sent comment is attached to and whose id is sent as "msgId"; filled only
     * through setCommentWorkcircle.
     */
    private ReportElement commentsWorkcircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workre_port_detail);
        app= Utility.GetApplication(this);
        // Created on the main thread, so every runnable posted to it runs on the UI thread, which
        // is where the list and dialogs are touched.
        handler=new Handler();
        type=getIntent().getIntExtra("type",0);
        // Falls back to 0 when the launching intent carries no "userid" extra.
        userId=getIntent().getIntExtra("userid",0);
        beginDate=getIntent().getStringExtra("beginDate");
        endDate=getIntent().getStringExtra("endDate");
        yearWeek=getIntent().getStringExtra("yearWeek");
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        lv_workcircle = (ListView) findViewById(R.id.lv_workcircle);
        adapter=new ReportDetailAdapter(this,this);
        elements =new ArrayList<ReportElement>();
        tags=new ArrayList<WorkcircleTag>();
        // The adapter keeps this same list instance, so later clear/addAll calls plus
        // notifyDataSetChanged update the view without calling setData again.
        adapter.setData(elements);
        lv_workcircle.setAdapter(adapter);
        //滚动下拉刷新控制
        lv_workcircle.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstView = absListView.getChildAt(firstVisibleItem);
                // Pull-down is allowed when the list is at its top: the first item is visible and
                // its child view is either not laid out or has its top edge at 0.
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    // Away from the top, the swipe layout stays enabled only while unloaded pages
                    // remain, so the push-up footer can still trigger loadMore.
                    if (pageCount>toPage)
                        swipe_refresh.setEnabled(true);
                    else
                        swipe_refresh.setEnabled(false);
                }
            }
        });
        //设置顶部下拉刷新代码
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                //加载数据
                toPage =0;
                loadData(true);
                // loadData only starts a thread and returns, so the refresh indicator is stopped
                // before the data arrives; the loading dialog covers the wait instead.
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);


            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                headerTextView.setText(enable ?  "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });

        swipe_refresh.setHeaderView(createHeaderView());//设置头部
        swipe_refresh.setFooterView(createFooterView());//设置尾部

        //设置上拉加载更多
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView .setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView .setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // A request is made only when the server reported more pages than have been
                // loaded; for example, pageCount 1 after the first load means no request is sent.
                if (pageCount>toPage)
                    loadData(false);
                swipe_refresh.setLoadMore(false);

            }
            @Override
            public void onPushEnable(boolean enable) {

                footerTextView.setText(enable ?  "松开加载" : "上拉加载");
                footerImageView .setVisibility(View.VISIBLE);
                footerImageView .setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance){
            }
        });

        Button btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setText("返回");
        TextView txt_title = (TextView)findViewById(R.id.txt_title);
        txt_title.setText("详情");

        // initKeyboard must run before hideKeyBoard, because the runnable that hideKeyBoard posts
        // uses kv_bar.
        initKeyboard();
        hideKeyBoard();
        currentUser = app.getCurrentUser(false);

        //初始化是加载数据
        loadData(true);
        hasInit = true;
    }
    private View createFooterView() {
        // Inflated with a null parent, then handed to the swipe layout, which places it. The child
        // views found here are kept in fields so the push listener can change them.
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        // 默认
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");

        return footerView;
    }

    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(
                R.layout.pull_refresh_head, null);
        // The child views are kept in fields so the pull listener can update the text, arrow
        // rotation and progress state.
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }



    public void loadData(final boolean clear) {
        // Recreates the handler if it is missing. When that happens, the new Handler binds to the
        // calling thread's looper.
        if (handler == null)
        {
            handler = new Handler();
        }
        // The dialog is shown on the calling thread. It is dismissed in the finally block's posted
        // runnable, so it closes on success, on a server error and on an exception alike.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error=null;
                try
                {
                    final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ReportDetail.this),true);
                    reqMap.put("userId",userId);
                    reqMap.put("pageSize", pageSize);
                    // The server expects 1-based page numbers. Because toPage counts the pages
                    // already loaded, the next page is toPage+1.
                    reqMap.put("toPage", toPage+1);
                    // Each date filter is sent only when it is non-empty, so the server receives
                    // either a range, a year-week, both or neither.
                    if (!TextUtils.isEmpty(beginDate))
                        reqMap.put("beginDate",beginDate);
                    if (!TextUtils.isEmpty(endDate))
                        reqMap.put("endDate",endDate);
                    if (!TextUtils.isEmpty(yearWeek))
                        reqMap.put("yearWeek",yearWeek);
                    reqMap.put("type",type);
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "report/getList", reqMap, Utility.GetApplication(ReportDetail.this));

                    // Only the code "0" counts as success; any other code sets the error. A null
                    // response or a missing key throws, and the catch block turns that into the
                    // same error.
                    if (resMap.get("code").toString().equals("0")) {
                        // Incremented on the background thread as soon as the response succeeds,
                        // before the posted runnable appends the rows.
                        toPage=toPage+1;
                        HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
                        rowsCount=Integer.parseInt(dataPage.get("rowsCount").toString());
                        pageCount=Integer.parseInt(dataPage.get("pageCount").toString());
                        // The rows arrive as an Object[] of generic maps. They are serialized back
                        // to JSON with Gson and parsed with a TypeToken to get a typed
                        // ReportElement list.
                        Object[] rowsMap = (Object[]) dataPage.get("rows");
                        final Gson gson = Utility.CreateGson();
                        String rowsStr = Utility.CreateGson().toJson(rowsMap);
                        final ArrayList<ReportElement> dataList= gson.fromJson(rowsStr, new TypeToken<ArrayList<ReportElement>>() {
                        }.getType());

                        // The list shared with the adapter is changed only inside this posted
                        // runnable, so the change and notifyDataSetChanged happen together on the
                        // UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing inside the same runnable as addAll means the list is
                                // never drawn empty between the two steps during a refresh.
                                if (clear) {
                                    elements.clear();
                                }
                                elements.addAll(dataList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else
                        error="加载数据失败";

                } catch (Exception e) {
                    Utility.DebugError(e);
                    error="加载数据失败";
                }
                finally
                {
                    // error is assigned on several paths, so it is copied into a final local that
                    // the anonymous runnable can capture.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd,ReportDetail.this);
                            if (finalError!=null)
                            {
                                // The same fixed message is shown whatever caused the failure.
                                ApplicationHelper.toastShort(ReportDetail.this, "加载数据失败");
                            }
                        }
                    });
                }

            }
        }).start();
    }
    public void showKeyBoard(Integer toUserId)
    {
        // Stored so OnSendBtnClick can send it as "toUser" and put it on the local comment.
        this.toUserId =toUserId;
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
        kv_bar.getEt_chat().setFocusable(true);
        kv_bar.getEt_chat().setFocusableInTouchMode(true);
        kv_bar.getEt_chat().requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requests the soft keyboard for the focused chat input once the bar is visible.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void hideKeyBoard() {
        // Posted through the handler so it works from any thread. In onCreate, the hide runs after
        // the current message has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                kv_bar.hideAutoView();
                kv_bar.getKeyboardLayout().setVisibility(View.GONE);
            }
        });
    }
    /**
     * Handles only the back button. It returns RESULT_OK with an empty intent, which lets the
     * caller tell a back press from a cancel.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back)
        {
            Intent intent=new Intent();

            setResult(RESULT_OK,intent);
            this.finish();
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives Android's default
     * RESULT_CANCELED.
     */
    private void goBack() {
        this.finish();
    }

    /**
     * 初始化表情及按钮选择事件
     */
    public void initKeyboard() {
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
        // 设置操作栏
        final View toolBtnView = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.view_toolbtn_right_simple, null);
        //设置删除键事件
        toolBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kv_bar.del();
            }
        });
        kv_bar.addFixedView(toolBtnView,true);
        // The multimedia and video buttons are hidden, leaving only text and emoticon input on the
        // bar.
        kv_bar.setMultimediaVisibility(false);
        kv_bar.setVideoVisibility(false);
        //绑定表情面板
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int historypos) {
                // Toolbar positions 3, 4 and 5 open the panel with the same index; clicks on any
                // other position are ignored.
                if (historypos==3)
                {
                    kv_bar.show(3);
                }
                else if (historypos==4)
                {
                    kv_bar.show(4);
                }
                else if (historypos==5)
                {
                    kv_bar.show(5);
                }
            }
        });
        //表情页面监听
        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {

            @Override
            public void onItemDisplay(EmoticonBean bean) {

            }

            @Override
            public void onItemClick(EmoticonBean bean) {
                if(bean.getEventType()== 2L){

                }

            }

            @Override
            public void onPageChangeTo(int item) {

            }
        });
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
            @Override
            public void OnKeyBoardStateChange(int state, int height) {

            }

            @Override
            public void OnSendBtnClick(final String msg) {
                // The text is read from the input field itself rather than taken from the msg
                // parameter.
                final String content= kv_bar.getEt_chat().getText().toString();

                // An empty input sends nothing and leaves the keyboard as it is.
                if (!content.isEmpty()) {
                    final WorkcircleDiscuss discuss =new WorkcircleDiscuss();
                    discuss.setContent(content);
                    // The author is taken from the application's current user at the moment of
                    // sending.
                    discuss.setCreater_id(Utility.GetApplication(ReportDetail.this).getCurrentUser(false).getUser_id());
                    discuss.setCreater_name(Utility.GetApplication(ReportDetail.this).getCurrentUser(false).getName());
                    discuss.setCreatetime(new Date());
                    discuss.setTo_user_id(toUserId);
                    // The input is cleared and the keyboard hidden before the network call, so the
                    // comment shows up at once.
                    kv_bar.getEt_chat().getText().clear();
                    hideKeyBoard();
                    // Captures the selected entry at send time, so a failed send removes the
                    // comment from the entry it was added to.
                    final ReportElement target = commentsWorkcircle;
                    //处理与服务器交互的工作
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ReportDetail.this),true);
                            reqMap.put("msgId",commentsWorkcircle.getId());
                            reqMap.put("content",content);
                            reqMap.put("toUser",toUserId);
                            boolean ok = false;
                            try {
                                final HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "report/discuss", reqMap, Utility.GetApplication(ReportDetail.this));
                                // Success requires a non-null response whose code reads "0". An
                                // exception leaves ok false, so it is handled like a server
                                // rejection.
                                ok = resMap != null && "0".equals(String.valueOf(resMap.get("code")));
                            } catch (Exception e) {
                                Utility.DebugError(e);
                            }
                            if (!ok) {
                                // On failure, the locally added comment is removed again, the list
                                // is refreshed and a toast is shown.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        target.getDiscusses().remove(discuss);
                                        adapter.notifyDataSetChanged();
                                        ApplicationHelper.toastShort(ReportDetail.this, "评论发送失败");
                                    }
                                });
                            }
                        }
                    }).start();
                    // The comment is added right after the thread starts. The rollback is posted
                    // to this same main thread and cannot run until this click handler returns, so
                    // the add always happens before any removal.
                    commentsWorkcircle.getDiscusses().add(discuss);
                    adapter.notifyDataSetChanged();

                }
            }

            @Override
            public void OnVideoBtnClick() {

            }

            @Override
            public void OnMultimediaBtnClick() {

            }
        });

        //点击列表时隐藏键盘
        lv_workcircle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the list hides the keyboard bar. Returning false lets the list
                // still scroll and handle clicks normally.
                hideKeyBoard();
                return false;
            }
        });
    }
    public void setCommentWorkcircle(ReportElement commentWorkcircle)
    {
        // Must be set before a comment is sent, because OnSendBtnClick adds the comment to this
        // entry and reads its id.
        this.commentsWorkcircle =commentWorkcircle;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 with RESULT_OK triggers a reload; the list is then rebuilt from
        // page 1. Any other result leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                toPage=0;
                loadData(true);
            }
        }
    }
}
