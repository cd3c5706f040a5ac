/*
 * Shows a paged list of one file's stored versions and lets the user restore the file to one of
 * them. onCreate reads the file id, the look mode and the current version from the launching
 * Intent, binds the shared elements list to the adapter, sets up pull-to-refresh and
 * push-to-load-more, and then requests the first page. Each server call runs on a new background
 * thread and hands its results back through handler, which also shows and dismisses the loading
 * dialog held in pd. toPage counts the pages already loaded and pageCount comes from the server,
 * and the two together decide whether another page can be requested. A successful restore sets
 * result -1 and closes the screen.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetDiskVersionActivity extends BaseActivity {
	private TextView titleView;
    private Button bt_text;
    private ListView listView;
    private TextView notice;
    private SuperSwipeRefreshLayout swipe_refresh;
    private NetDiskVersionAdapter adapter;
    private List<NetDiskVersionInfo> elements;

    /**
     * Server id of the file whose versions are listed; it is 0 when the Intent carries no "id"
     * extra.
     */
    private int fileId;

    /**
     * Version string passed in by the caller. The adapter compares each row against it to mark the
     * current version, and that row gets no restore action.
     */
    private String currentVersion;

    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
     * thread. The worker threads use it for all view and dialog work.
     */
    private Handler handler;
    /**
     * Each request overwrites this with a new loading dialog, and the posted Runnables dismiss
     * whichever dialog it holds at that moment.
     */
    private ProgressDialog pd;

    private int pageSize = 20;// 页面大小
    /**
     * Number of pages loaded so far, not a 0-based index. The request sends toPage + 1 and each
     * successful load increments it, so after two pages toPage is 2 and the next request asks for
     * page 3.
     */
    private int toPage = 0;// 当前页面
    /**
     * Total page count from the last successful response. Load-more and the scroll listener
     * compare it with toPage.
     */
    private int pageCount = 0;

    /**
     * A value of 1 routes both service calls to "public/" paths; any other value uses "personal/".
     */
    private int look;// 0:查看个人数据;1:查看公共数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_log);

        listView = (ListView) findViewById(R.id.listview);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe);

        elements = new ArrayList<>();
        handler = new Handler();

        Button bt_back = (Button) findViewById(R.id.btn_back);
        bt_back.setText("返回");
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText("版本信息列表");

        Intent intent = getIntent();

        fileId = intent.getIntExtra("id", 0);

        // 查看类型
        look = intent.getIntExtra("look", 0);

        currentVersion = intent.getStringExtra("version");

        // The adapter wraps the same elements list that getListFileVersion fills, so new rows
        // appear after notifyDataSetChanged without setting a new adapter.
        adapter = new NetDiskVersionAdapter(this, currentVersion, elements);
        listView.setAdapter(adapter);

        // Registers the refresh, load-more and scroll listeners and creates the header and footer
        // views that those listeners update.
        onSwipeRefresh();

        // toPage is still 0 here, so page 1 is requested. isClear is true, so the rows replace the
        // empty list.
        getListFileVersion(true);
    }

    public void onToolButtonClick(View view) {
        // Only the back button has an action; a click on btn_ok is matched but does nothing.
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if (view.getId() == R.id.btn_ok) {
        }

    }

    public void revertFileVersion(final NetDiskVersionInfo ele) {
        // Called from an adapter row. Only the positive button sends the restore request with that
        // row's version string; cancel just closes the dialog.
        new AlertDialog.Builder(NetDiskVersionActivity.this)
                .setTitle("恢复版本")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("确定要恢复文件到版本" + ele.getVersion() + "吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        revertFileVersion(ele.getVersion());
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * 获取文件版本列表
     */
    private void getListFileVersion(final boolean isClear) {
        // Asks for page toPage + 1, newest first by descending id. isClear is passed through
        // unchanged and decides later whether the returned rows replace or extend elements.
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);

        reqMap.put("fileId", fileId);// 文件id
        reqMap.put("pageSize", pageSize);// 页面大小
        reqMap.put("toPage", toPage + 1);// 当前页面
        reqMap.put("orderName", "id");
        reqMap.put("orderType", "desc");

        getPublicService("listFileVersion", isClear, reqMap);
    }

    /**
     * 恢复文件到指定版本
     */
    private void revertFileVersion(final String version) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(this), true);

        // The file is sent under the key "id" here, while the list request uses "fileId". The
        // request itself runs on a worker thread in onMyDiskService.
        reqMap.put("id", fileId);// 文件id
        reqMap.put("version", version);// 版本号

        onMyDiskService("netdisk", "revertFile", reqMap);
    }


    private void getPublicService(final String serviceName, final boolean isClear, final HashMap<String, Object> reqMap) {
        // Posted rather than called directly, so the dialog is created on the UI thread. The
        // request thread below starts right away and does not wait for it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(NetDiskVersionActivity.this);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String service = "personal/" + serviceName;

                    // Same service name with a different prefix: for example, "listFileVersion"
                    // becomes "public/listFileVersion" when look is 1 and
                    // "personal/listFileVersion" otherwise.
                    if (look == 1) {
                        service = "public/" + serviceName;
                    }

                    Utility.DebugMsg("获得文件版本信息列表服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));

                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, reqMap, app);

                    // A response without a "code" entry throws NullPointerException here, and the
                    // catch below reports that through a toast.
                    if (resMap.get("code").toString().equals("0")) {
                        // 当前页面加载完成之后累加1为下一次分页数据
                        toPage++;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);

                                Gson gson = Utility.CreateGson();
                                HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap
                                        .get("dataPage");
                                // Refreshed on every successful response, so load-more always
                                // compares toPage against the latest total.
                                pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
                                // Rows arrive as an Object array of maps. Turning them back into
                                // JSON and parsing that with a TypeToken produces typed
                                // NetDiskVersionInfo objects through Gson's field mapping.
                                Object[] rowsMap = (Object[]) dataPage.get("rows");
                                String rowsStr =
                                        Utility.CreateGson().toJson(rowsMap);
                                ArrayList<NetDiskVersionInfo> infos = gson.fromJson(rowsStr,
                                        new TypeToken<ArrayList<NetDiskVersionInfo>>() {
                                        }.getType());

                                // A refresh passes true and drops the old rows. Load-more passes
                                // false and appends, so the list grows page by page in the
                                // server's descending id order.
                                if (isClear) {
                                    elements.clear();
                                }
                                elements.addAll(infos);
                                adapter.notifyDataSetChanged();

                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
                                // When the response has no message, the dialog is dismissed and
                                // nothing is shown.
                                if (resMap.containsKey("message")) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(NetDiskVersionActivity.this,
                                            resMap.get("message").toString());
                                }

                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Every branch, this one included, dismisses pd on the UI thread.
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
                            ApplicationHelper.toastShort(NetDiskVersionActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 我的网盘服务
     */
    private void onMyDiskService(final String appName, final String serviceName, final HashMap<String, Object> reqMap) {

        // Follows the same thread pattern and personal/public path choice as getPublicService.
        // Here the app name is a parameter, the dialog shows a saving message, and success closes
        // the screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(NetDiskVersionActivity.this, "数据保存中,请稍候......");
            }
        });

        new Thread(new Runnable() {
            // Written on the worker thread and read by the Runnable posted from finally, which
            // toasts it only when it is non-empty. It is set only for a non-zero code with no
            // usable message, or when the request throws.
            String error = null;

            @Override
            public void run() {
                try {
                    String service = "personal/" + serviceName;

                    if (look == 1) {
                        service = "public/" + serviceName;
                    }

                    Utility.DebugMsg("恢复版本服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));

                    final HashMap<String, Object> resMap = ServerHelper.RequestService(appName, service, reqMap, Utility.GetApplication(NetDiskVersionActivity.this));

                    // There are three outcomes. A non-zero code with a message shows an alert. A
                    // non-zero code without one leads to a generic failure toast through error.
                    // Code "0" shows a success toast, sets the result and finishes the screen.
                    if (!resMap.get("code").toString().equals("0")) {
                        if (resMap.containsKey("message") && resMap.get("message") != null) {
                            final String message = resMap.get("message").toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
                                    ApplicationHelper.Alert(NetDiskVersionActivity.this, message);
                                }
                            });
                        } else {
                            error = "数据保存失败";
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
                                }
                            });
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
                                Toast.makeText(NetDiskVersionActivity.this, "版本恢复成功!", Toast.LENGTH_SHORT).show();
                                // -1 is Activity.RESULT_OK, so a caller that started this screen
                                // for a result can tell that the file was restored.
                                setResult(-1);
                                goBack();
                            }
                        });
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "数据保存失败：" + e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NetDiskVersionActivity.this);
                        }
                    });
                } finally {
                    // This also runs on success. error stays null in that case, so no toast
                    // appears.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(error)) {
                                ApplicationHelper.toastShort(NetDiskVersionActivity.this, error);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Filled by createHeaderView and createFooterView and updated by the listeners in
     * onSwipeRefresh.
     */
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;

    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    private TextView footerTextView;

    public void onSwipeRefresh() {
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);

                // Resets the page counter so the request asks for page 1 and, with isClear true,
                // replaces the list.
                toPage = 0;
                getListFileVersion(true);

                // Called right after the request thread starts, so the pull indicator closes
                // before the response arrives. The loading dialog covers the wait.
                swipe_refresh.setRefreshing(false);

                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                // When enable is true, the header shows the release hint with the arrow turned 180
                // degrees. When false, it shows the pull hint with the arrow at 0.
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

                // Requests the next page only while fewer pages than pageCount are loaded. For
                // example, with pageCount 3 and toPage 3 nothing is sent and only the footer
                // indicator is reset.
                if (pageCount > toPage) {
                    getListFileVersion(false);
                }

                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                // The rotation runs opposite to the header's: 0 degrees when enable is true and
                // 180 when false.
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int i) {
            }

        });

        // Keeps the swipe layout enabled when the first item sits at the top of the list, or while
        // pages remain to load. Once the last page is loaded and the list has scrolled away from
        // the top, the layout is disabled and neither pull nor push reacts.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int count, int total) {
                View firstView = absListView.getChildAt(first);
                if (first == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else if (pageCount > toPage) {
                    swipe_refresh.setEnabled(true);
                } else {
                    swipe_refresh.setEnabled(false);
                }
            }
        });
    }

    private View createFooterView() {
        // Inflated without a parent and stored in the footer fields that the load-more listener
        // changes. It starts with the arrow visible and the progress bar hidden.
        View footer = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footer.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footer.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footer.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footer;
    }

    private View createHeaderView() {
        // Same setup for the header: its views are kept in fields that the pull listener updates,
        // and it starts with the arrow shown and progress hidden.
        View header = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) header.findViewById(R.id.pb_view);
        headerTextView = (TextView) header.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");

        headerImageView = (ImageView) header.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return header;
    }

    /**
     * 重写android默认的返回键事件
     */
    @Override
    public void onBackKey() {
        // The back key and the back button both end up in goBack, which only finishes the
        // activity.
        goBack();
    }

    /**
     * back button click and back key event
     */
    private void goBack() {
        this.finish();
    }
}
