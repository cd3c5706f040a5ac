/*
 * Builds and sends a new notice from a title, a receiver list and a content text. Receivers come
 * either from a "userId" extra read in onCreate or from the user selector, whose result comes back
 * through onActivityResult under request code 1000. onSave checks the inputs in a fixed order,
 * then calls the "notice"/"send" service on a worker thread. Results go back to the main thread
 * through the handler. receiversId holds the comma-separated ids sent to the server, while the tag
 * on tv_receivers holds what the selector gets back as its preselection.
 */
package com.priberel.taskmsg.ui.notice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddNoticeActivity extends BaseActivity {

    EditText et_title;
    TextView tv_receivers;
    EditText et_content;
    /**
     * Comma-separated receiver ids; while this is null or empty, onSave refuses to send.
     */
    private String receiversId;
    /**
     * Created on the main thread in onCreate, so every Runnable the save thread posts here runs on
     * the UI thread.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_add);

        handler = new Handler();

        TextView titleTxtView = (TextView) findViewById(R.id.txt_title);
        titleTxtView.setText("发布公告");
        Button btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setText("确定");

        et_title = (EditText) findViewById(R.id.et_title);
        tv_receivers = (TextView) findViewById(R.id.tv_receivers);
        et_content = (EditText) findViewById(R.id.et_content);
        // Asks the enclosing parent not to intercept touches, so the content field can scroll its
        // own text inside a scrolling layout; returning false still lets the EditText handle the
        // event.
        et_content.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        Intent intent = getIntent();
        // A non-empty "userId" extra is stored both as receiversId and as the tag, so saving works
        // at once and the selector opens with these ids preselected.
        if (intent.hasExtra("userId")) {
            String userIds = intent.getStringExtra("userId");
            if (!TextUtils.isEmpty(userIds))
            {
                receiversId = userIds;
                tv_receivers.setTag(userIds);
                String userNames = UserHelper.getUserNamesByIds(userIds, this, true, false);
                tv_receivers.setText(userNames);
                tv_receivers.setError(null);
            }
        }
    }

    private void goBack() {
        finish();
    }

    /**
     * Dispatches toolbar clicks by view id; any id other than back or ok is ignored.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if (view.getId() == R.id.btn_ok) {
            onSave();
        }
    }

    public void onSaveClick(View view) {
        onSave();
    }

    /**
     * Checks title, title characters, receivers and content in that order; the first failure marks
     * its field with an error, focuses it and returns without any request.
     */
    private void onSave() {
        final String title = et_title.getText().toString();
        final String content = et_content.getText().toString();

        if (TextUtils.isEmpty(title)) {
            et_title.setError("请输入公告标题");
            et_title.requestFocus();
            return;
        }

        Pattern emoji = Pattern.compile ("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher emojiMatchers = emoji.matcher(et_title.getText());
        if (emojiMatchers.find())
        {
            et_title.setError("不支持输入特殊字符");
            et_title.requestFocus();
            return;
        }

        // receiversId is set only by the "userId" extra or by a selector result.
        if (TextUtils.isEmpty(receiversId)) {
            tv_receivers.setError("请选择接收人");
            tv_receivers.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(content)) {
            et_content.setError("请输入公告内容");
            et_content.requestFocus();
            return;
        }

        // The dialog is shown before the thread starts and is captured by every Runnable the
        // thread posts, so each path can close it.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // title and content are the values read when save was pressed; later edits during
                // the request are not sent.
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                reqMap.put("title", title);
                reqMap.put("receiversId", receiversId);
                reqMap.put("content", content);

                try {
                    HashMap<String, Object> resMap = ServerHelper.RequestService("notice", "send", reqMap, app);
                    // Code "0" means success. Any other code fails and shows the server's
                    // "message" when present and non-empty, otherwise a fixed text.
                    if (!resMap.get("code").toString().equals("0")) {

                        final String message = resMap.containsKey("message") && !resMap.get("message").toString().equals("")
                                ? resMap.get("message").toString() : "保存失败";
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, AddNoticeActivity.this);
                                ApplicationHelper.Alert( AddNoticeActivity.this, message);
                            }
                        });
                        return;
                    }

                    // RESULT_OK tells the caller that the notice was sent before this screen
                    // closes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setResult(Activity.RESULT_OK);
                            AddNoticeActivity.this.finish();
                        }
                    });

                } catch (final Exception e) {
                    // A response without "code" throws when toString is called on null, so it is
                    // reported here like a network error.
                    Utility.DebugError(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, AddNoticeActivity.this);
                            ApplicationHelper.Alert(AddNoticeActivity.this, "保存时出错：" + e.getMessage());
                        }
                    });
                    return;

                } finally {
                    // Runs after the returns above and after success too, so a dismiss is posted
                    // on every path, including success, where no other dismiss is posted.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, AddNoticeActivity.this);
                        }
                    });
                }
            }
        });
        thread.start();

    }

    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * Passes the current tag as the preselection; request code 1000 is the one onActivityResult
     * accepts.
     */
    public void onLineReceiversClick(View view) {

        ApplicationHelper.openUserSelector(this, "选择接收人", tv_receivers.getTag() == null ? "" : tv_receivers.getTag().toString(),
                null,
                false, false,
                true, true, 1000);
    }

    /**
     * Only an OK result for request 1000 is handled; "args" is a JSON array of maps, each read for
     * "id" and "name".
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            String args = data.getStringExtra("args");
            if (!TextUtils.isEmpty(args)) {

                ArrayList<HashMap<String,Object>> lists = Utility.CreateGson().fromJson(args,
                        new TypeToken<ArrayList<HashMap<String,Object>>>(){}.getType());

                // Both strings are rebuilt from scratch, with a comma before every entry except
                // the first: [{id 3, name A}, {id 7, name B}] gives "3,7" and "A,B". An empty
                // array leaves receiversId empty, which blocks saving.
                receiversId = "";
                String userNames = "";
                for(HashMap<String,Object> user : lists)
                {
                    if (!receiversId.equals("")) {
                        receiversId +=",";
                        userNames +=",";
                    }
                    receiversId += user.get("id");
                    userNames += user.get("name");

                }

                tv_receivers.setText(userNames);
                tv_receivers.setError(null);

                // When the current user's getClient_not_cache_org() is 1, the tag keeps "user;"
                // plus the raw JSON; otherwise it keeps the id list. Either form is handed back to
                // the selector next time.
                if (app.getCurrentUser(false).getClient_not_cache_org() == 1) {
                    tv_receivers.setTag("user;" + args);
                }
                else
                    tv_receivers.setTag(receiversId);
            }
        }
    }
}
