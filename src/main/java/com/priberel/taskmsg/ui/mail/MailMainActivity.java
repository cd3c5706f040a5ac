package com.priberel.taskmsg.ui.mail;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.renxin.RenXinFolderElement;

import java.util.List;
import java.util.Map;

/**
 * 邮箱主界面（侧滑）：左侧 MailLeftFragment 为文件夹/账号列表，内容区 MailFragment 为邮件列表
 */
public class MailMainActivity extends BaseActivity {
    private DrawerLayout drawerLayout;
    private MailLeftFragment leftFragment;
    private MailFragment mailFragment;
    private TextView titleView;
    private PopupWindow popMoreMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MailUtil.getData(this, app.getCurrentUser(false).getUser_id() + "_mail") == null) {
            startActivity(new Intent(this, MailHomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.mail_main_activity);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        titleView = (TextView) findViewById(R.id.txt_title);
        leftFragment = MailLeftFragment.newInstance(this);
        mailFragment = MailFragment.newInstance(this);
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_left, leftFragment)
                .replace(R.id.fl_content, mailFragment)
                .commit();
    }

    /** 多选模式下禁止侧滑 */
    public void onSlideVisible(boolean visible) {
        drawerLayout.setDrawerLockMode(visible ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        findViewById(R.id.iv_menu).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void changeFragment(String type, boolean isChangeAccount) {
        mailFragment.changeFragment(type, isChangeAccount);
    }

    public void closeLeft() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void onMenuClick(View v) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeLeft();
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void updateFolders(List<RenXinFolderElement> folders) {
        leftFragment.updateFolders(folders);
    }

    public void updateUnreadNUm(int unread) {
        leftFragment.updateUnreadNUm(unread);
    }

    /** 邮件列表底部：移动、标记、删除 */
    public void onMailMethodClick(View v) {
        if (v.getId() == R.id.tv_move) {
            mailFragment.onMoveClick();
        } else if (v.getId() == R.id.tv_sign) {
            mailFragment.onSignClick();
        } else if (v.getId() == R.id.tv_del) {
            mailFragment.onDelClick();
        }
    }

    @Override
    public void changeTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void createMoreMenu(final List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0) {
            return;
        }
        if (dataList.size() == 1) {
            Map<String, Object> menu = dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                btnMore.setText(menu.get("text").toString().replaceAll(" ", ""));
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            btnMore.setOnClickListener((View.OnClickListener) menu.get("onClick"));
        } else {
            View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            listView.setAdapter(new SimpleAdapter(this, dataList, R.layout.listview_moremenu,
                    new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu}));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    popMoreMenu.dismiss();
                    ((View.OnClickListener) dataList.get(position).get("onClick")).onClick(view);
                }
            });
            popMoreMenu = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setText("");
            btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popMoreMenu.showAsDropDown(v, 0, 0);
                }
            });
        }
        btnMore.setVisibility(View.VISIBLE);
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            onBackKey();
        }
    }

    @Override
    public void onBackKey() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeLeft();
        } else if (mailFragment.isChecked) {
            // 多选模式：先退出多选（"取消"菜单）
            findViewById(R.id.btn_more).performClick();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onBackKey();
    }
}
