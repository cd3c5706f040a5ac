/*
 * Shows a paged list of work reports with pull-to-refresh, push-to-load-more, a switch between all
 * reports and the user's own, and an emoticon keyboard for posting comments on a report. onCreate
 * builds the list, the refresh header and footer, the action menu and the keyboard, then calls
 * loadData for the first page. loadData fetches a page on a worker thread and posts the result
 * back through the handler, which appends it to the elements list the adapter reads. The paging
 * fields toPage and pageCount and the filter userId are shared by the refresh, load-more and
 * mode-switch paths. A comment is sent against the report stored by setCommentWorkcircle, to the
 * user stored by showKeyBoard.
 */
package com.priberel.taskmsg.ui.workReport;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyReport extends BaseActivity {
    private static final String TAG = "MainActivity";
    private SuperSwipeRefreshLayout swipe_refresh;
    private ListView lv_workcircle;
    private ImageView headerImageView;
    private TextView headerTextView;
    private ProgressBar headerProgressBar;
    private ImageView footerImageView;
    private TextView footerTextView;
    private ProgressBar footerProgressBar;
    public MeansApplication app;
    private ToggleButton tb_allReport, tb_myReport;
    /**
     * Filter sent to the server as userId: null requests all reports, and the current user's id
     * requests only that user's reports.
     */
    private Integer userId;
    /**
     * Created on the main thread in onCreate, so every Runnable posted to it updates views on the
     * UI thread.
     */
    private Handler handler;
    private XhsEmoticonsKeyBoardBar kv_bar;
    private Local_user currentUser = null;
    PopupWindow popMoreMenu;
    private int pageSize = 20;    //每页条数
    /**
     * Number of pages loaded so far, counted from zero; loadData asks the server for toPage + 1
     * and increments it only after a successful response.
     */
    private int toPage = 0;        //目标页码
    private int favorite = 0;
    private int rowsCount = 0;    //总条数
    /**
     * Total page count reported by the last successful response; load-more stops requesting once
     * toPage reaches it.
     */
    private int pageCount = 0;    //总页数
    private boolean isLvChatScrolling = false;
    private String[] pics = null;
    public boolean hasInit = false;
    private List<ReportElement> elements;
    /**
     * Report that the next comment sent from the keyboard is attached to, set through
     * setCommentWorkcircle.
     */
    private ReportElement commentsWorkcircle;
    private MyReportDetailedAdapter adapter;
    /**
     * Recipient of the next comment, stored by showKeyBoard and sent as toUser.
     */
    private Integer toUserId = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_report);
        //获取应用对象
        app = Utility.GetApplication(this);
        //创建消息处理器对象
        handler = new Handler();
        swipe_refresh = findViewById(R.id.swipe_refresh);
        lv_workcircle = findViewById(R.id.lv_workcircle);

        // The adapter keeps the elements list given to setData, so loadData only has to change
        // that list and call notifyDataSetChanged.
        adapter = new MyReportDetailedAdapter(this, this);
        elements = new ArrayList<>();
        adapter.setData(elements);
        lv_workcircle.setAdapter(adapter);
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {     //刷新
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);

                // Resetting to zero with clear set to true makes loadData fetch page 1 and replace
                // the list instead of appending to it.
                toPage = 0;
                loadData(true);

                // loadData only starts a background thread and returns at once, so these two steps
                // run before the response arrives; the loading dialog shown by loadData covers the
                // wait.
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
                // Turns the down arrow upside down once the pull is far enough to trigger a
                // refresh.
                headerImageView.setRotation(enable ? 180 : 0);

            }
        });
        swipe_refresh.setHeaderView(createHeaderView());
        swipe_refresh.setFooterView(createFooterView());

        //加载更多
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);

                // Loads only while pages remain: with pageCount 3, after two loads toPage is 2 and
                // the third page is fetched, after which toPage is 3 and nothing more is
                // requested.
                if (pageCount > toPage) {
                    loadData(false);
                }

                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                // The footer arrow uses the opposite rotation to the header, pointing up at rest
                // and flipping once release would load more.
                footerImageView.setRotation(enable ? 0 : 180);

            }

            @Override
            public void onPushDistance(int distance) {
            }
        });

        Button btn_back = findViewById(R.id.btn_back);
        btn_back.setText("返回");

        TextView txt_title = findViewById(R.id.txt_title);
        txt_title.setText("工作汇报");

        tb_allReport = findViewById(R.id.tb_receive);
        tb_myReport = findViewById(R.id.tb_send);
        //初始化更多菜单
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        //日报
        Map<String, Object> Daily = new HashMap<String, Object>();
        // Each menu entry is a map with a "text" label and an "onClick" listener; createMoreMenu
        // reads these keys, and every entry starts its activity with request code 1001 so
        // onActivityResult reloads the list on return.
        Daily.put("text", "填写日报");
        Daily.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyReport.this, ReportSend.class);
                intent.putExtra("mode", "Daily");
                startActivityForResult(intent, 1001);
            }
        });
        moreMenuList.add(Daily);
        Map<String, Object> weekly = new HashMap<String, Object>();
        weekly.put("text", "填写周报");
        weekly.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyReport.this, ReportSend.class);
                intent.putExtra("mode", "weekly");
                startActivityForResult(intent, 1001);
            }
        });
        moreMenuList.add(weekly);
        Map<String, Object> MonthlyReport = new HashMap<String, Object>();
        MonthlyReport.put("text", "填写月报");
        MonthlyReport.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyReport.this, ReportSend.class);
                intent.putExtra("mode", "month");
                startActivityForResult(intent, 1001);
            }
        });
        moreMenuList.add(MonthlyReport);
        Map<String, Object> Query = new HashMap<String, Object>();
        Query.put("text", "汇报查询");
        Query.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyReport.this, ReportQuery.class);
                startActivityForResult(intent, 1001);
            }
        });
        moreMenuList.add(Query);
        Map<String, Object> ReportStatistics = new HashMap<String, Object>();
        ReportStatistics.put("text", "汇报统计");
        ReportStatistics.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyReport.this, ReportStatistics.class);
                startActivityForResult(intent, 1001);
            }
        });
        moreMenuList.add(ReportStatistics);
        // With five entries here, createMoreMenu takes the popup branch rather than the
        // single-button one.
        createMoreMenu(moreMenuList);
        initKeyboard();
        // hideKeyBoard posts to the handler and uses kv_bar, so it must come after the handler is
        // created and after initKeyboard has looked up kv_bar.
        hideKeyBoard();
        currentUser = app.getCurrentUser(false);
        //默认显示模式
        if (userId == null)
            tb_allReport.setChecked(true);
        else tb_myReport.setChecked(true);
        //加载数据
        this.loadData(true);
        //初始完成
        hasInit = true;

    }

    private View createFooterView() {
        // The views found here are kept in fields because the pull and push listeners update their
        // text, arrow and progress bar later.
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = footerView.findViewById(R.id.footer_pb_view);
        footerImageView = footerView.findViewById(R.id.footer_image_view);
        footerTextView = footerView.findViewById(R.id.footer_text_view);

        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = headerView.findViewById(R.id.pb_view);
        headerTextView = headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * clear true replaces the list with the fetched page and false appends it; the page requested
     * is always toPage + 1, using the current userId, pageSize and favorite values.
     */
    public void loadData(boolean clear) {
        if (handler == null)
            handler = new Handler();
        //加载对话框
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        //显示错误
        final String[] error = {null};
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //创建请求参数
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(MyReport.this), true);
                    reqMap.put("userId", userId);
                    reqMap.put("pageSize", pageSize);
                    reqMap.put("toPage", toPage + 1);
                    reqMap.put("favorite", favorite);
                    //发起请求
                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "report/getList", reqMap, Utility.GetApplication(MyReport.this));
                    // A code of "0" means success; any other code shows the server's message if
                    // one is present and leaves toPage and the list unchanged.
                    if (resMap.get("code").toString().equals("0")) {
                        // toPage is advanced before the list is updated, so a later load-more asks
                        // for the following page even while this one is still being shown.
                        toPage = toPage + 1;
                        HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
                        //分页参数
                        rowsCount = Integer.parseInt(dataPage.get("rowsCount").toString());
                        pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
                        Object[] rowsMap = (Object[]) dataPage.get("rows");
                        //工作汇报
                        final Gson gson = Utility.CreateGson();
                        // The rows arrive as a generic array of maps; writing them back to JSON
                        // and parsing that with a TypeToken turns them into typed ReportElement
                        // objects.
                        String rowsStr = Utility.CreateGson().toJson(rowsMap);
                        final ArrayList<ReportElement> dataList = gson.fromJson(rowsStr, new TypeToken<ArrayList<ReportElement>>() {
                        }.getType());
                        //更新列表内容
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing happens inside the posted Runnable, on the UI thread,
                                // right before the new rows are added, so the adapter never sees
                                // the list emptied while the request is still running.
                                if (clear)
                                    elements.clear();
                                elements.addAll(dataList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else if (resMap.containsKey("message")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(MyReport.this, resMap.get("message").toString());
                            }
                        });
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error[0] = "加载数据失败: " + e.getMessage();
                } finally {
                    // Runs after success, a server message or an exception, so the loading dialog
                    // is always dismissed; the toast appears only when an exception was caught.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MyReport.this);
                            if (error[0] != null)
                                ApplicationHelper.toastShort(MyReport.this, "加载数据失败");
                        }
                    });
                }
            }
        }).start();
    }

    //展示键盘
    public void showKeyBoard(Integer toUserId) {
        // The stored id is read later by OnSendBtnClick as the comment's recipient.
        this.toUserId = toUserId;
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
        kv_bar.getEt_chat().setFocusable(true);
        kv_bar.getEt_chat().setFocusableInTouchMode(true);
        kv_bar.getEt_chat().requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Asks the input method service to toggle the soft keyboard so the user can type into the
        // focused chat field.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void hideKeyBoard() {
        // Posted rather than run directly, so it can be called from any thread and after layout
        // has settled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MyReport.this.kv_bar.hideAutoView();
                MyReport.this.kv_bar.getKeyboardLayout().setVisibility(View.GONE);
            }
        });
    }

    //更多菜单
    List<Map<String, Object>> moreMenuList;

    /**
     * Sets up the top-right button from the menu entries: none leaves it hidden, one makes the
     * button run that entry directly, and two or more make it open a popup list.
     */
    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        Button btnMore = findViewById(R.id.btn_more);
        // Default listener for the popup case, where onToolButtonClick shows popMoreMenu; the
        // single-entry case replaces it below.
        btnMore.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           onToolButtonClick(btnMore);
                                       }
                                   }
        );

        btnMore.setText("");
        //设置按钮图标
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        // Hidden until a branch below decides what it shows, so an empty list leaves no visible
        // button.
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0)
            return;
        //只有一个功能默认是一般按钮功能
        if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            // The optional "img" key holds a drawable resource id; without it the button shows the
            // entry's text instead of an icon.
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                // setCompoundDrawables needs explicit bounds, so the icon is sized to its minimum
                // width and height before it is set.
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        }
        //多个功能显示图标弹出更多菜单
        else {
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = contentView.findViewById(R.id.list_moremenu);
            // Kept in a field so the item click listener can look up the entry for the tapped
            // position.
            moreMenuList = dataList;

            // Maps each entry's "img" and "text" keys to the row's image and text views; entries
            // without "img" leave the image empty.
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,
                    new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, Object> menuMap = moreMenuList.get(position);
                    View.OnClickListener onClickListener = (View.OnClickListener) menuMap.get("onClick");
                    onClickListener.onClick(view);
                    // Dismisses the popup only while the activity is still running, since the
                    // chosen entry may have started another activity.
                    if (MyReport.this != null && !MyReport.this.isFinishing())
                        popMoreMenu.dismiss();
                }
            });
            popMoreMenu = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // A background drawable is set so the outside-touchable popup can be dismissed by
            // tapping outside it.
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }

    }


    //收到
    public void onReceiveButtonClick(View v) {
        // The list reloads only if "my reports" was selected before, so tapping the already active
        // mode does nothing beyond keeping its toggle checked.
        boolean isChanged = tb_myReport.isChecked();
        tb_allReport.setChecked(true);
        tb_myReport.setChecked(false);
        userId = null;
        if (isChanged)
            reloadData();
    }

    //发出
    public void onSendButtonClick(View v) {
        // Same pattern as onReceiveButtonClick: reload only when switching from all reports,
        // filtering by the current user's id.
        boolean isChanged = tb_allReport.isChecked();
        tb_allReport.setChecked(false);
        tb_myReport.setChecked(true);
        userId = this.currentUser.getUser_id();
        if (isChanged)
            reloadData();
    }

    //工具按钮
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // The result code 1001 is set so the calling screen can tell that this screen was
            // closed through its back button.
            setResult(1001);
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            // popMoreMenu is created only in createMoreMenu's multi-entry branch, which is the
            // case where this listener is still attached to the button.
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    private void goBack() {
        this.finish();
    }


    //初始化键盘
    public void initKeyboard() {
        kv_bar = findViewById(R.id.kv_bar);
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
        // Fixed tool button next to the emoticon pages; tapping it deletes from the chat field
        // through kv_bar.del.
        View toolBtnView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_toolbtn_right_simple, null);
        toolBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.del();
            }
        });
        kv_bar.addFixedView(toolBtnView, true);
        kv_bar.setMultimediaVisibility(false);
        kv_bar.setVideoVisibility(false);
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                // Toolbar positions 3, 4 and 5 each open the keyboard page with the same index;
                // other positions are left to the keyboard's own handling.
                if (position == 3) {
                    kv_bar.show(3);
                } else if (position == 4) {
                    kv_bar.show(4);
                } else if (position == 5) {
                    //显示自定义图片
                    kv_bar.show(5);
                }

            }
        });
        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {

            @Override
            public void onItemDisplay(EmoticonBean bean) {

            }

            @Override
            public void onPageChangeTo(int position) {

            }

            @Override
            public void onItemClick(final EmoticonBean bean) {
                // Items with event type 2 are ignored here.
                if (bean.getEventType() == 2L) {
                    return;
                }
            }
        });


        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {

            @Override
            public void OnKeyBoardStateChange(int state, int height) {
            }

            @Override
            public void OnSendBtnClick(String msg) {
                // The text is read straight from the chat field rather than from the msg argument;
                // an empty field sends nothing.
                final String content = kv_bar.getEt_chat().getText().toString();
                if (content.isEmpty()) return;
                WorkcircleDiscuss discuss = new WorkcircleDiscuss();
                discuss.setContent(content);
                discuss.setCreater_id(Utility.GetApplication(MyReport.this).getCurrentUser(false).getUser_id());
                discuss.setCreater_name(Utility.GetApplication(MyReport.this).getCurrentUser(false).getName());
                discuss.setCreatetime(new Date());
                // Built locally so it can be appended to the report's discussion list as soon as
                // the server accepts it, without reloading the page.
                discuss.setTo_user_id(toUserId);

                //清空内容
                kv_bar.getEt_chat().getText().clear();
                hideKeyBoard();
                //发起发送请求
                final ReportElement target = commentsWorkcircle;
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(MyReport.this), true);
                        reqMap.put("msgId", commentsWorkcircle.getId());
                        reqMap.put("content", content);
                        reqMap.put("toUser", toUserId);


                        try {
                            //发起请求
                            HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "report/discuss", reqMap, Utility.GetApplication(MyReport.this));
                            // String.valueOf turns a missing code into "null", which also takes
                            // the failure path and shows the server message through the thrown
                            // exception.
                            if (!"0".equals(String.valueOf(resMap.get("code"))))
                                throw new Exception(String.valueOf(resMap.get("message")));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Updates only the in-memory report; the adapter then redraws
                                    // the list with the new comment.
                                    target.getDiscusses().add(discuss);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                            Utility.DebugError(e);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.toastShort(MyReport.this, "评论发送失败");
                                }
                            });
                        }

                    }
                }).start();
            }

            @Override
            public void OnVideoBtnClick() {

            }

            @Override
            public void OnMultimediaBtnClick() {

            }
        });
        lv_workcircle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyBoard();
                // Returning false lets the list keep handling the touch, so scrolling still works
                // while the keyboard is hidden.
                return false;
            }
        });

    }

    //设置评论消息
    public void setCommentWorkcircle(ReportElement commentWorkcircle) {
        // Called before showKeyBoard so that Send knows which report the comment belongs to; the
        // value stays until replaced.
        this.commentsWorkcircle = commentWorkcircle;
    }

    //刷新数据
    public void reloadData() {
        // Resets paging so the reload fetches page 1 and replaces the current list.
        this.toPage = 0;
        loadData(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity started from the menu uses request code 1001, so returning from any of
        // them reloads the list whatever result code it set.
        if (requestCode == 1001) {
            reloadData();
        }
    }


}
