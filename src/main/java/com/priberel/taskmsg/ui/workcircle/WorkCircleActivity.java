package com.priberel.taskmsg.ui.workcircle;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.photoselector.model.PhotoModel;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作圈首页：动态列表，发表文字/图片/链接，收藏，消息
 */
public class WorkCircleActivity extends BaseActivity {
    private Handler handler;
    private ListView lv_workcircle;
    private TextView tv_push;
    private SuperSwipeRefreshLayout swipe_refresh;
    private AppWorkCircleAdapter adapter;
    private List<WorkcircleElement> elements;
    private PopupWindow popMoreMenu;
    private TextView headerTextView, footerTextView;
    private ImageView headerImageView, footerImageView;
    private ProgressBar headerProgressBar, footerProgressBar;
    private int pageSize = 20;
    private int toPage = 0;
    private int pageCount = 0;
    private int commentPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_activity);
        handler = new Handler();
        ((TextView) findViewById(R.id.txt_title)).setText("工作圈");
        lv_workcircle = (ListView) findViewById(R.id.lv_workcircle);
        tv_push = (TextView) findViewById(R.id.tv_push);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        elements = new ArrayList<WorkcircleElement>();
        adapter = new AppWorkCircleAdapter(this, elements);
        lv_workcircle.setAdapter(adapter);
        tv_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(WorkCircleActivity.this, WorkcirclePush.class), 1001);
            }
        });
        initRefresh();
        initMenu();
        reloadData();
    }

    /** 记下正在评论的动态，评论返回后追加到该条 */
    public void setCommentWorkcircle(int position) {
        commentPosition = position;
    }

    public void reloadData() {
        toPage = 0;
        loadData(true);
        showPushCount();
    }

    private void showPushCount() {
        int count = WorkcirclePush.queryPushMsgs(this, true).size();
        if (count > 0) {
            tv_push.setText(count + "条新消息");
            tv_push.setVisibility(View.VISIBLE);
        } else {
            tv_push.setVisibility(View.GONE);
        }
    }

    private void loadData(final boolean clear) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean fail = false;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("pageSize", pageSize);
                    reqMap.put("toPage", toPage + 1);
                    reqMap.put("favorite", 0);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "workcircle/getList", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        toPage = toPage + 1;
                        HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
                        pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
                        String rowsStr = Utility.CreateGson().toJson(dataPage.get("rows"));
                        final ArrayList<WorkcircleElement> dataList = Utility.CreateGson().fromJson(rowsStr,
                                new TypeToken<ArrayList<WorkcircleElement>>() {
                                }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (clear) {
                                    elements.clear();
                                }
                                elements.addAll(dataList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        fail = true;
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    fail = true;
                } finally {
                    final boolean failed = fail;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, WorkCircleActivity.this);
                            if (failed) {
                                Toast.makeText(WorkCircleActivity.this, "加载数据失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void initRefresh() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        headerTextView.setText("下拉刷新");
        View footerView = LayoutInflater.from(this).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerProgressBar.setVisibility(View.GONE);
        footerTextView.setText("上拉加载更多...");
        swipe_refresh.setHeaderView(headerView);
        swipe_refresh.setFooterView(footerView);
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                reloadData();
                swipe_refresh.setRefreshing(false);
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                if (pageCount > toPage) {
                    loadData(false);
                }
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {
            }
        });
        lv_workcircle.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstView = view.getChildAt(0);
                boolean top = firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0);
                swipe_refresh.setEnabled(top || pageCount > toPage);
            }
        });
    }

    private void addMenu(List<Map<String, Object>> menus, int img, String text, View.OnClickListener listener) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("img", img);
        map.put("text", text);
        map.put("onClick", listener);
        menus.add(map);
    }

    private void initMenu() {
        final List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
        addMenu(menus, R.drawable.icon_add, "发表文字", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSend("text", null);
            }
        });
        addMenu(menus, R.drawable.file_iocn_picture, "分享图片", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaHelper.SelectorPhoto(WorkCircleActivity.this, 9, true);
            }
        });
        addMenu(menus, R.drawable.icon_attach, "分享链接", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSend("link", null);
            }
        });
        addMenu(menus, R.drawable.heart, "我的收藏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(WorkCircleActivity.this, WorkcircleCollection.class), 1001);
            }
        });
        addMenu(menus, R.drawable.workcircle_praise, "我的动态", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WorkCircleActivity.this, WorkcircleDetailed.class);
                intent.putExtra("userid", app.getCurrentUser(false).getUser_id().intValue());
                intent.putExtra("name", app.getCurrentUser(false).getName());
                startActivityForResult(intent, 1001);
            }
        });
        addMenu(menus, R.drawable.icon_more, "消息", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(WorkCircleActivity.this, WorkcirclePush.class), 1001);
            }
        });
        View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_moremenu, null);
        ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
        listView.setAdapter(new SimpleAdapter(this, menus, R.layout.listview_moremenu,
                new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popMoreMenu.dismiss();
                ((View.OnClickListener) menus.get(position).get("onClick")).onClick(view);
            }
        });
        popMoreMenu = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popMoreMenu.setFocusable(true);
        popMoreMenu.setOutsideTouchable(true);
        popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
    }

    private void openSend(String mode, String[] pics) {
        Intent intent = new Intent(this, WorkcircleSend.class);
        intent.putExtra("mode", mode);
        if (pics != null) {
            intent.putExtra("pic", pics);
        }
        startActivityForResult(intent, 1002);
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // 详情、收藏、消息等页面可能改动了动态
            reloadData();
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1006 && data != null && commentPosition >= 0 && commentPosition < elements.size()) {
            WorkcircleDiscuss discuss = (WorkcircleDiscuss) data.getSerializableExtra("data");
            if (discuss != null) {
                elements.get(commentPosition).getDiscusses().add(discuss);
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 1002) {
            reloadData();
        } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value() && data != null && data.getExtras() != null) {
            List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
            if (photos != null && !photos.isEmpty()) {
                String[] pics = new String[photos.size()];
                for (int i = 0; i < photos.size(); i++) {
                    pics[i] = photos.get(i).getOriginalPath();
                }
                openSend("img", pics);
            }
        }
    }
}
