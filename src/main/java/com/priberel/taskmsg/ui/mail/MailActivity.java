package com.priberel.taskmsg.ui.mail;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.renxin.RenXinFolderElement;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.Store;

/**
 * 邮箱首页：当前账号的文件夹列表（收件箱未读数），点击进入邮件列表
 */
public class MailActivity extends BaseActivity {
    private ListView listView;
    private TextView tv_account;
    private MailAdapter adapter;
    private List<RenXinFolderElement> folders;
    private Handler handler;
    private PopupWindow popMoreMenu;
    private String USERNAME, PASSWORD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_activity);
        ((TextView) findViewById(R.id.txt_title)).setText("邮箱");
        tv_account = (TextView) findViewById(R.id.tv_account);
        listView = (ListView) findViewById(R.id.listview);
        handler = new Handler();
        folders = new ArrayList<RenXinFolderElement>();
        adapter = new MailAdapter(this, folders);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MailActivity.this, MailListActivity.class);
                intent.putExtra("type", folders.get(position).getName());
                startActivityForResult(intent, 1001);
            }
        });

        Intent intent = getIntent();
        if (intent.hasExtra("username") && intent.hasExtra("password")) {
            // 从账户列表切换账号
            EmailServiceEnity enity = new EmailServiceEnity(intent.getStringExtra("username"), intent.getStringExtra("password"), "imap");
            enity.saveMailInfo(this, mailKey(), false);
        }
        initMenu();
        if (loadAccount()) {
            loadFolders();
        }
    }

    private String mailKey() {
        return app.getCurrentUser(false).getUser_id() + "_mail";
    }

    private boolean loadAccount() {
        MailBean bean = MailUtil.getData(this, mailKey());
        if (bean == null || TextUtils.isEmpty(bean.getCurrent_account())) {
            startActivity(new Intent(this, MailHomeActivity.class));
            finish();
            return false;
        }
        USERNAME = bean.getCurrent_account();
        PASSWORD = bean.getCurrent_password();
        tv_account.setText(USERNAME);
        folders.clear();
        EmailServiceEnity enity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
        folders.addAll(enity.getBaseFolders());
        adapter.notifyDataSetChanged();
        return true;
    }

    /** 连接IMAP，读取自定义文件夹和收件箱未读数 */
    private void loadFolders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Store store = null;
                try {
                    EmailServiceEnity enity = new EmailServiceEnity(USERNAME, PASSWORD, "imap");
                    enity.context = MailActivity.this;
                    store = enity.getSession().getStore("imap");
                    store.connect(enity.getHOST(), USERNAME, PASSWORD);
                    final List<RenXinFolderElement> lists = new ArrayList<RenXinFolderElement>();
                    lists.addAll(enity.getBaseFolders());
                    lists.addAll(enity.getFolders(store.getDefaultFolder().list()));
                    Folder inbox = store.getFolder("INBOX");
                    lists.get(0).setUnread_num(inbox.getUnreadMessageCount());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            folders.clear();
                            folders.addAll(lists);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (final Exception e) {
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String msg = e.getMessage() != null && e.getMessage().contains("Host is unresolved") ? "网络连接失败" : "邮箱连接失败,请检查账号设置";
                            Toast.makeText(MailActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    try {
                        if (store != null && store.isConnected()) store.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void initMenu() {
        ArrayList<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("img", R.drawable.icon_add);
        map.put("text", "写邮件");
        map.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MailActivity.this, MailSendActivity.class));
            }
        });
        menus.add(map);
        map = new HashMap<String, Object>();
        map.put("img", R.drawable.icon_more);
        map.put("text", "切换账户");
        map.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MailActivity.this, MailAccountActivity.class), 1002);
            }
        });
        menus.add(map);
        map = new HashMap<String, Object>();
        map.put("img", R.drawable.error);
        map.put("text", "退出邮箱");
        map.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailUtil.removeData(MailActivity.this, mailKey());
                finish();
            }
        });
        menus.add(map);
        createMoreMenu(menus);
    }

    @Override
    public void createMoreMenu(final List<Map<String, Object>> dataList) {
        Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_moremenu, null);
        ListView menuList = (ListView) contentView.findViewById(R.id.list_moremenu);
        menuList.setAdapter(new SimpleAdapter(this, dataList, R.layout.listview_moremenu,
                new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu}));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
        btnMore.setVisibility(View.VISIBLE);
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            onBackKey();
        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        onBackKey();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            loadFolders(); // 刷新未读数
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            // 账号已切换
            if (loadAccount()) {
                loadFolders();
            }
        }
    }
}
