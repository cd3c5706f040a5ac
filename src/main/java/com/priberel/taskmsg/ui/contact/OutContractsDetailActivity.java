/*
 * Shows one external mail contact passed in the "data" extra: a coloured initial badge, its text
 * fields, and a group name looked up in app.contactsGroups. Tapping email or phone rows opens mail
 * compose or the dialer, and a long press copies a field after a confirm dialog. The top-right
 * menu offers edit, which opens MailContactsActivity for result 1003, and delete. Delete calls the
 * server on a background thread, then removes the contact from app.contactsUsers and finishes with
 * RESULT_OK. After an edit the contact is re-read from app.contactsUsers, and isUpdate makes the
 * back button report RESULT_OK as well.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.mail.MailBean;
import com.priberel.taskmsg.ui.mail.MailContactsActivity;
import com.priberel.taskmsg.ui.mail.MailHomeActivity;
import com.priberel.taskmsg.ui.mail.MailSendActivity;
import com.priberel.taskmsg.ui.mail.MailUtil;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  mail external address information Activity
 *
 */
public class OutContractsDetailActivity extends BaseActivity implements View.OnLongClickListener {
    /**
     * Each row container gets this activity as its long-click listener in onCreate. onLongClick
     * tells the rows apart by view id.
     */
    private LinearLayout ll_company, ll_address, ll_email, ll_mobile, ll_tel_short, ll_tel_work,
            ll_tel_home, ll_tel_other;
    private ImageView headImg;
    /**
     * The badge colour is chosen by position modulo 6. For example, position 8 gives 8 % 6 = 2,
     * which picks "#ff9900".
     */
    private String[] headColors = { "#cc0000", "#f000f0", "#ff9900", "#00ddff", "#669900",
            "#0000ff" };;
    private TextView tv_head, tv_username, tv_group, tv_company, tv_address, tv_email, tv_mobile,
            tv_tel_short, tv_tel_work, tv_tel_home, tv_tel_other;
    private PopupWindow popMoreMenu;
    /**
     * updateUi casts this view's background to GradientDrawable. The layout must give it a shape
     * background, or the cast fails inside the caught updateUi call.
     */
    private View img_head;
    /**
     * A copy of app.contactsGroups, used only to resolve the group name in updateUi.
     */
    private ArrayList<ContactsElement> lists;
    private ContactsElement element;
    /**
     * Created on the UI thread in onCreate. The delete thread posts its alerts, toasts and success
     * callback through it so they run on the main thread.
     */
    private Handler handler;
    /**
     * Set only after a successful edit returns, so that leaving through the back button reports
     * RESULT_OK.
     */
    private boolean isUpdate = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outcontracts_detail_activity);

        this.headImg = (ImageView) findViewById(R.id.photo);
        this.img_head = findViewById(R.id.img_head);
        this.tv_head = (TextView) findViewById(R.id.tv_head);
        this.tv_username = (TextView) findViewById(R.id.tv_username);
        this.tv_group = (TextView) findViewById(R.id.tv_group);
        this.tv_company = (TextView) findViewById(R.id.tv_company);
        this.tv_address = (TextView) findViewById(R.id.tv_address);
        this.tv_email = (TextView) findViewById(R.id.tv_email);
        this.tv_mobile = (TextView) findViewById(R.id.tv_mobile);
        this.tv_tel_short = (TextView) findViewById(R.id.tv_tel_short);
        this.tv_tel_work = (TextView) findViewById(R.id.tv_tel_work);
        this.tv_tel_home = (TextView) findViewById(R.id.tv_tel_home);
        this.tv_tel_other = (TextView) findViewById(R.id.tv_tel_other);
        this.ll_company = (LinearLayout) findViewById(R.id.ll_company);
        this.ll_address = (LinearLayout) findViewById(R.id.ll_address);
        this.ll_email = (LinearLayout) findViewById(R.id.ll_email);
        this.ll_mobile = (LinearLayout) findViewById(R.id.ll_mobile);
        this.ll_tel_short = (LinearLayout) findViewById(R.id.ll_tel_short);
        this.ll_tel_work = (LinearLayout) findViewById(R.id.ll_tel_work);
        this.ll_tel_home = (LinearLayout) findViewById(R.id.ll_tel_home);
        this.ll_tel_other = (LinearLayout) findViewById(R.id.ll_tel_other);

        this.ll_company.setOnLongClickListener(this);
        this.ll_address.setOnLongClickListener(this);
        this.ll_email.setOnLongClickListener(this);
        this.ll_mobile.setOnLongClickListener(this);
        this.ll_tel_short.setOnLongClickListener(this);
        this.ll_tel_work.setOnLongClickListener(this);
        this.ll_tel_home.setOnLongClickListener(this);
        this.ll_tel_other.setOnLongClickListener(this);

        TextView btn_back = (TextView) this.findViewById(R.id.btn_back);

        btn_back.setText("返回");
        TextView txt_title = (TextView) this.findViewById(R.id.txt_title);
        txt_title.setText("用户信息");

        this.handler = new Handler();
        this.lists = new ArrayList<ContactsElement>();
        Intent intent = this.getIntent();
        // Every later method dereferences element, so the caller must pass a ContactsElement under
        // "data".
        this.element = (ContactsElement) intent.getSerializableExtra("data");

        // Without the extra, position stays 0. It is used only to pick the badge colour.
        if (intent.hasExtra("position")) {
            this.position = intent.getIntExtra("position", 0);
        }

        this.lists.addAll(this.app.contactsGroups);
        // A failure here, such as a null name or an empty name making charAt(0) throw, is printed
        // so the screen still opens. Fields set before the failure keep their values, and onSelect
        // still runs.
        try{
            updateUi();
        }catch (Exception e){
            e.printStackTrace();
        }
        onSelect();
    }

    private int position;

    private void updateUi() throws Exception {
        this.tv_username.setText(this.element.getName());
        this.tv_email.setText(this.element.getEmail());

        // The photo view is always hidden here; only the initial badge is shown.
        this.headImg.setVisibility(View.GONE);
        this.img_head.setVisibility(View.VISIBLE);
        this.tv_head.setText(this.element.getName().toUpperCase().charAt(0) + "");
        GradientDrawable headGr = (GradientDrawable) this.img_head.getBackground();
        // Uses the same modulo lookup on headColors described on the field.
        headGr.setColor(Color.parseColor(this.headColors[this.position % this.headColors.length]));
        // Each optional field is set to "" when empty. updateUi runs again after an edit, and this
        // clears values left over from the earlier contact data.
        if (!TextUtils.isEmpty(this.element.getAddress())) {
            this.tv_address.setText(this.element.getAddress());
        } else {
            this.tv_address.setText("");
        }
        if (!TextUtils.isEmpty(this.element.getCompany())) {
            this.tv_company.setText(this.element.getCompany());
        } else {
            this.tv_company.setText("");
        }

        if (!TextUtils.isEmpty(this.element.getMobile())) {
            this.tv_mobile.setText(this.element.getMobile());
        } else {
            this.tv_mobile.setText("");
        }
        if (!TextUtils.isEmpty(this.element.getTel_short())) {
            this.tv_tel_short.setText(this.element.getTel_short());
        } else {
            this.tv_tel_short.setText("");
        }

        if (!TextUtils.isEmpty(this.element.getTel_work())) {
            this.tv_tel_work.setText(this.element.getTel_work());
        } else {
            this.tv_tel_work.setText("");
        }

        if (!TextUtils.isEmpty(this.element.getTel_home())) {
            this.tv_tel_home.setText(this.element.getTel_home());
        } else {
            this.tv_tel_home.setText("");
        }

        if (!TextUtils.isEmpty(this.element.getTel_other())) {
            this.tv_tel_other.setText(this.element.getTel_other());
        } else {
            this.tv_tel_other.setText("");
        }

        // Compares group ids as ints, so a null group id throws. There is no break, so the last
        // matching group wins. If no group matches, tv_group keeps its previous text.
        for (int i = 0; i < this.lists.size(); i++) {
            ContactsElement oge = this.lists.get(i);
            if (oge.getId() == this.element.getGroup_id().intValue())
                this.tv_group.setText(oge.getName());
        }
    }

    /**
     * mail send
     * @param v
     */
    public void onEmailClick(View v) {
        // Does nothing unless Utility.isShowMail allows mail. Mail data is read under the key
        // "<userId>_mail". With none saved it opens MailHomeActivity; otherwise it opens compose
        // with this contact's name and email filled in.
        if (Utility.isShowMail(this.app)) {
            MailBean bean = MailUtil.getData(OutContractsDetailActivity.this, this.app
                    .getCurrentUser(false).getUser_id() + "_mail");
            if (bean == null) {
                Intent intent = new Intent(OutContractsDetailActivity.this, MailHomeActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(OutContractsDetailActivity.this, MailSendActivity.class);
                intent.putExtra("name", this.element.getName());
                intent.putExtra("email", this.element.getEmail());
                startActivity(intent);
            }
        }
    }

    /**
     * Dial number
     * @param v
     */
    public void onMobileClick(View v) {
        String tel = null;
        // Maps the tapped row's id to a phone field. An unknown id leaves tel null, and the empty
        // check below then does nothing.
        if (v.getId() == R.id.ll_mobile)
            tel = this.element.getMobile();
        else if (v.getId() == R.id.ll_tel_short)
            tel = this.element.getTel_short();
        else if (v.getId() == R.id.ll_tel_work)
            tel = this.element.getTel_work();
        else if (v.getId() == R.id.ll_tel_home)
            tel = this.element.getTel_home();
        else if (v.getId() == R.id.ll_tel_other)
            tel = this.element.getTel_other();

        if (!TextUtils.isEmpty(tel)) {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * right top button
     */
    public void onSelect() {
        // Builds two menu entries, edit and delete. Each is a map with keys "img", "text" and
        // "onClick", which createMoreMenu reads. Because there are two entries, createMoreMenu
        // takes its popup-list branch.
        List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        Map<String, Object> newTaskMap = new HashMap<String, Object>();
        newTaskMap.put("img", R.drawable.icon_add);
        newTaskMap.put("text", "修改");
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OutContractsDetailActivity.this,
                        MailContactsActivity.class);
                intent.putExtra("type", "修改");
                intent.putExtra("update", OutContractsDetailActivity.this.element);
                // Request code 1003 is matched in onActivityResult to refresh the screen after an
                // edit.
                startActivityForResult(intent, 1003);
            }
        };

        newTaskMap.put("onClick", listener);
        moreMenuList.add(newTaskMap);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("img", R.drawable.icon_add);
        map.put("text", "删除");
        View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local contacts list changes only after the server reports success. That
                // callback runs on the main thread, removes the first entry with this id, and
                // stops at once, so later indexes are not skipped.
                OutContractsDetailActivity.this.onContactsPersonService(new Runnable() {
                    @Override
                    public void run() {
                        for (int k = 0; k < OutContractsDetailActivity.this.app.contactsUsers.size(); k++) {
                            ContactsElement ele = OutContractsDetailActivity.this.app.contactsUsers.get(k);
                            if (ele.getId() == OutContractsDetailActivity.this.element.getId()) {
                                OutContractsDetailActivity.this.app.contactsUsers.remove(k);
                                break;
                            }
                        }
                        // Deleting always reports RESULT_OK, whether or not isUpdate is set.
                        setResult(RESULT_OK);
                        goBack();
                    }
                });
            }
        };

        map.put("onClick", listener2);
        moreMenuList.add(map);
        this.createMoreMenu(moreMenuList);
    }

    /**
     * right top popwindow
     * @param v
     */
    public void onToolButtonClick(View v) {
        // The back button reports RESULT_OK only after an edit. Otherwise it finishes without
        // setting a result.
        if (v.getId() == R.id.btn_back) {
            if(isUpdate){
                setResult(RESULT_OK);
            }
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            // popMoreMenu is created only in the multi-entry branch of createMoreMenu, which the
            // two entries from onSelect always reach.
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    private void goBack() {
        this.finish();
    }
    @Override
    public boolean onLongClick(View v) {
        DialogHelper dialog = new DialogHelper(this, "复制");
        dialog.showDialog(new DialogHelper.OnDialogListener() {
            @Override
            public void onClick() {
                // Row ids not listed here fall through to default and copy nothing.
                switch (v.getId()) {
                    case R.id.ll_mobile:
                        if (!TextUtils.isEmpty(OutContractsDetailActivity.this.element.getMobile()))
                            Utility.CopyText(OutContractsDetailActivity.this.element.getMobile(),
                                    OutContractsDetailActivity.this);
                        break;
                    case R.id.ll_tel_short:
                        if (!TextUtils.isEmpty(OutContractsDetailActivity.this.element.getTel_short()))
                            Utility.CopyText(OutContractsDetailActivity.this.element.getTel_short(),
                                    OutContractsDetailActivity.this);

                        break;
                    case R.id.ll_tel_work:
                        if (!TextUtils.isEmpty(OutContractsDetailActivity.this.element.getTel_work()))
                            Utility.CopyText(OutContractsDetailActivity.this.element.getTel_work(),
                                    OutContractsDetailActivity.this);
                        break;
                    case R.id.ll_tel_home:
                        if (!TextUtils.isEmpty(OutContractsDetailActivity.this.element.getTel_home()))
                            Utility.CopyText(OutContractsDetailActivity.this.element.getTel_home(),
                                    OutContractsDetailActivity.this);
                        break;
                    case R.id.ll_tel_other:
                        if (!TextUtils.isEmpty(OutContractsDetailActivity.this.element.getTel_other()))
                            Utility.CopyText(OutContractsDetailActivity.this.element.getTel_other(),
                                    OutContractsDetailActivity.this);
                        break;
                    case R.id.ll_company:
                        if (!TextUtils.isEmpty(OutContractsDetailActivity.this.element.getCompany()))
                            Utility.CopyText(OutContractsDetailActivity.this.element.getCompany(),
                                    OutContractsDetailActivity.this);
                        break;
                    case R.id.ll_address:
                        if (!TextUtils.isEmpty(OutContractsDetailActivity.this.element.getAddress()))
                            Utility.CopyText(OutContractsDetailActivity.this.element.getAddress(),
                                    OutContractsDetailActivity.this);
                        break;
                    case R.id.ll_email:
                        if (!TextUtils.isEmpty(OutContractsDetailActivity.this.element.getEmail()))
                            Utility.CopyText(OutContractsDetailActivity.this.element.getEmail(),
                                    OutContractsDetailActivity.this);
                        break;
                    default:
                        break;
                }
            }

        });
        return true;
    }

    /**
     * Deletes the contact on the server, then runs the given callback on success.
     */
    private void onContactsPersonService(final Runnable runnable) {
        // The network request runs off the main thread. Every UI change from its outcome is posted
        // through handler.
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Sends the standard arguments plus the contact id to the "contacts" service with
                // the "delete" action.
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
                        OutContractsDetailActivity.this.app, true);
                reqMap.put("id", OutContractsDetailActivity.this.element.getId());
                try {
                    HashMap<String, Object> resMap = ServerHelper.RequestService("contacts",
                            "delete", reqMap, OutContractsDetailActivity.this.app);
                    // A code of "0" means success. Any other code shows an alert with the server's
                    // message, or a fixed fallback text when the message is missing or empty. A
                    // response with no "code" key throws and ends in the catch below.
                    if (!resMap.get("code").toString().equals("0")) {
                        final String message;
                        if (resMap.containsKey("message")
                                && !resMap.get("message").toString().equals(""))
                            message = resMap.get("message").toString();
                        else
                            message = "保存失败";
                        OutContractsDetailActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(OutContractsDetailActivity.this, message);
                            }
                        });
                    } else {
                        OutContractsDetailActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OutContractsDetailActivity.this, "删除成功", Toast.LENGTH_SHORT)
                                        .show();
                                // The caller's callback runs on the main thread, right after the
                                // success toast is shown.
                                runnable.run();
                            }
                        });

                    }
                } catch (final Exception e) {
                    // Network or parsing failures are logged, and their message is shown in a
                    // toast. The contact list and the screen are left unchanged.
                    Utility.DebugError(e);
                    OutContractsDetailActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OutContractsDetailActivity.this,
                                    "人员删除失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK returns are handled; cancelled edits leave the screen as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1003:// contact edited
                    // Picks up the entry with the same id from app.contactsUsers. If none matches,
                    // the old element is kept and redrawn.
                    for (ContactsElement oge : this.app.contactsUsers) {
                        if (oge.getId() == this.element.getId()) {
                            this.element = oge;
                            break;
                        }
                    }
                    try{
                        updateUi();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Marks the edit so a later back press reports RESULT_OK to this screen's
                    // caller.
                    isUpdate = true;
                    break;
            }
        }
    }


    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        final Button btnMore = (Button) this.findViewById(R.id.btn_more);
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
            // no menu items: button stays hidden
        } else if (dataList.size() == 1) {
            // Each entry must be a HashMap here, or the cast throws.
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                // Spaces are stripped from the text label when the entry has no icon.
                String name = menu.get("text").toString().replaceAll(" ", "");
                btnMore.setText(name);
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                // setCompoundDrawables draws nothing unless bounds are set, unlike the
                // WithIntrinsicBounds form used above.
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            android.view.View.OnClickListener onClickListener = (View.OnClickListener) menu
                    .get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            View contentView = LayoutInflater.from(this.getApplicationContext()).inflate(
                    R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            // SimpleAdapter binds each entry's "img" to the image view and its "text" to the
            // label.
            SimpleAdapter adp = new SimpleAdapter(this, dataList, R.layout.listview_moremenu,
                    new String[] { "img", "text" }, new int[] { R.id.img_mormenu,
                    R.id.txt_mormenu });
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row's position indexes dataList. That entry's listener runs
                    // first, and the popup is then dismissed if the activity is not finishing.
                    android.view.View.OnClickListener onClickListener = (View.OnClickListener) ((Map<?, ?>) dataList
                            .get(position)).get("onClick");
                    onClickListener.onClick(view);
                    if (OutContractsDetailActivity.this != null
                            && !OutContractsDetailActivity.this.isFinishing())
                        popMoreMenu.dismiss();
                }
            });
            this.popMoreMenu = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            this.popMoreMenu.setFocusable(true);
            this.popMoreMenu.setOutsideTouchable(true);
            // A background drawable is set together with focusable and outside-touchable so that a
            // touch outside the popup dismisses it.
            this.popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }

    }
}
