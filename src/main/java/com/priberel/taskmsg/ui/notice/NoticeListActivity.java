package com.priberel.taskmsg.ui.notice;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.AppBadgeHelper;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of the current user's notices. Opening it clears the notice notification and marks notice
 * messages as read.
 */
public class NoticeListActivity extends BaseActivity {

    private ListView listView;
    private List<NoticeElement> elements;
    private NoticeListAdapter noticeListAdapter;
    private Handler handler;

    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);

        handler = new Handler();
        // Runs before the list loads. The badge update comes last, after the local rows are marked
        // viewed and the group and broadcast are sent.
        MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + "notice", app.appMap.get("notice").getId());
        String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='notice'";
        // Marks every notice message of the current user as viewed.
        DBHelper.executeSql(this, "update msg set view_status = 1 where " + whereStr, null);
        MessageHelper.saveMsgGroup("app_msg", "notice", null, null, null, null, app);
        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.chatMsgView", "");
        AppBadgeHelper.updateBadgeNumber(this);

        String title = "公告通知";
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);

        elements = new ArrayList<NoticeElement>();
        listView = (ListView) findViewById(R.id.lv_notice);
        noticeListAdapter = new NoticeListAdapter(this, elements);
        listView.setAdapter(noticeListAdapter);
        loadData();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes elements directly. elements is only changed on the main
                // thread, so it matches what the adapter shows.
                CommonUtils.launchActivity(NoticeListActivity.this,NoticeDetailActivity.class, "noticeId", elements.get(i).getId().toString());
            }
        });

        // 菜单
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        Map<String, Object> mapNew = new HashMap<String, Object>();
        mapNew.put("img", R.drawable.icon_add);
        mapNew.put("text", "发布公告");
        mapNew.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.launchActivity(NoticeListActivity.this,AddNoticeActivity.class);
            }
        });
        moreMenuList.add(mapNew);
        // A single entry, so btn_more opens AddNoticeActivity directly. The field moreMenuList and
        // popMoreMenu stay unset.
        createMoreMenu(moreMenuList);

    }

    private void loadData() {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper
                            .createArgsMap(app, true);
                    HashMap<String, Object> resMap = ServerHelper
                            .RequestService("notice", "getMyList", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        int notReadCount = 0;
                        if (resMap.containsKey("notReadCount")) {
                            notReadCount = Integer.parseInt(resMap.get("notReadCount").toString());
                        }
                        // The "data" array is serialized back to JSON and parsed again to turn
                        // generic maps into NoticeElement objects.
                        Object[] dataMap = (Object[]) resMap.get("data");
                        Gson gson = Utility.CreateGson();
                        String dataStr = Utility.CreateGson().toJson(dataMap);
                        final List<NoticeElement> dataList = gson.fromJson(dataStr, new TypeToken<ArrayList<NoticeElement>>() {
                        }.getType());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clear, refill and notify run together on the main thread, so the
                                // list never shows a partial result.
                                elements.clear();
                                elements.addAll(dataList);
                                noticeListAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        error = "加载数据失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    // Unlike the failure branch above, the exception message is added to the toast
                    // text.
                    error = "加载数据失败" + ex.getMessage();
                } finally {
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NoticeListActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(NoticeListActivity.this, finalError);
                            }
                        }
                    });

                }
            }
        }).start();
    }

    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0) return;
        if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId.intValue());
                icon.setBounds(0, 0, icon.getMinimumWidth(),
                        icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            //创建List<Map<String, Object>>格式的数据，用以构建ListView的Adapter
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View contentView = inflater.inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            moreMenuList = dataList;
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList,
                    R.layout.listview_moremenu, new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    View.OnClickListener onClickListener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
                    onClickListener.onClick(view);
                    // The entry's handler may be finishing the activity; dismissing is skipped
                    // then.
                    if (NoticeListActivity.this != null && !NoticeListActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });
            popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads on return, e.g. after publishing a notice, so the list is current.
        loadData();
    }

    private void goBack() {
        this.finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }
}
