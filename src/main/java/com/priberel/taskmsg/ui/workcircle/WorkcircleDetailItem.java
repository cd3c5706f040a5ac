/*
 * Shows one work-circle post, chosen by the "msgId" intent extra, with its image grid, text,
 * linked article, likes, comments and attachment icon. It also lets the current user like,
 * comment, favorite, copy text or delete the post. onCreate finds the views, wires the buttons,
 * builds the single-entry more menu, sets up the emoticon keyboard bar and finally calls loadData.
 * loadData fetches the post on a background thread and posts the five onUpdate renderers to the
 * main-thread handler. Like and comment add to the in-memory praises and discusses lists and
 * re-render at once, while their requests run on separate threads. Screens opened with request
 * code 1001 cause a full reload when they return RESULT_OK.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.app.Activity;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.taskmsg.keyboard.bean.EmoticonBean;
import com.priberel.taskmsg.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.taskmsg.keyboard.view.EmoticonsToolBarView;
import com.priberel.taskmsg.keyboard.view.I.IView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.EmoticonsUtils;
import com.priberel.taskmsg.ui.widget.NoScrollGridView;
import com.priberel.taskmsg.ui.widget.VerticalImageSpan;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the loaded post and its four related lists in fields, so that the renderers, the click
 * handlers and later reloads all read the same state.
 */
public class WorkcircleDetailItem extends BaseActivity {
    private LinearLayout container;
    private XhsEmoticonsKeyBoardBar kv_bar;
    /**
     * Created in onCreate; onSetPraises uses it to float a red "+1" above the like button.
     */
    GoodView mGoodView;
    private static final String TAG = "MainActivity";

    private WorkcircleElement element;
    private List<WorkcirclePraises> praises;
    private List<WorkcircleDiscuss> discusses;
    private List<String> images;
    private List<String> attachs;

    private Integer userId = null;
    private DisplayImageOptions userHeadImageOptions;
    private ImageLoader imageLoader;

    private Handler handler;
    private TextView headerTextView;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView footerTextView;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    private boolean isLvChatScrolling = false;

    // 图片九宫格gridview绑定
    private NoScrollGridView gv_img;
    private ImageView iv_userHead, iv_article, attachment, good, comments, iv_line;
    private TextView tv_tag, tv_content, tv_article, tv_userName, tv_time, tv_praises, tv_location, delete, back,
            shoucang;
    private LinearLayout ll_discusses, ll_article;
    private RelativeLayout rl_praises;

    // 小图路径数组
    private String[] pics = null;

    /**
     * Post id taken from the "msgId" extra, which defaults to 0 when the extra is absent. It is
     * sent as "msgId" in every request: get, favorite, praise and discuss. Delete uses
     * element.getId() instead.
     */
    private int data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = "详情";
        this.setContentView(R.layout.workcircle_detail);

        // Read before any request is built, because every background thread started below captures
        // this field.
        data = getIntent().getIntExtra("msgId", 0);

        delete = (TextView) findViewById(R.id.delete);
        attachment = (ImageView) findViewById(R.id.fujian);
        tv_praises = (TextView) findViewById(R.id.tv_praises);
        rl_praises = (RelativeLayout) findViewById(R.id.rl_praises);
        ll_discusses = (LinearLayout) findViewById(R.id.ll_discusses);

        good = (ImageView) findViewById(R.id.good);
        comments = (ImageView) findViewById(R.id.comments);
        iv_line = (ImageView) findViewById(R.id.iv_line);
        gv_img = (NoScrollGridView) findViewById(R.id.gv_img);
        iv_userHead = (ImageView) findViewById(R.id.iv_userHead);
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        tv_content = (TextView) findViewById(R.id.tv_content);
        iv_article = (ImageView) findViewById(R.id.iv_article);
        tv_article = (TextView) findViewById(R.id.tv_article);
        tv_userName = (TextView) findViewById(R.id.tv_userName);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_time = (TextView) findViewById(R.id.tv_time);
        ll_article = (LinearLayout) findViewById(R.id.ll_article);
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        container = (LinearLayout) findViewById(R.id.container);
        // Stays invisible until the finally block in loadData posts VISIBLE, so the half-bound
        // views are not shown while the loading dialog is up.
        container.setVisibility(View.INVISIBLE);

        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);

        // Each menu entry is a map with a "text" key, an optional "img" drawable id and an
        // "onClick" listener. With exactly this one entry, createMoreMenu turns btn_more itself
        // into the favorite button instead of building a popup.
        ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        Map<String, Object> mapOk = new HashMap<String, Object>();
        mapOk.put("text", "收藏");
        mapOk.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The favorite request runs off the main thread. The runnable's own message field
                // carries the outcome to the toast that the finally block posts.
                new Thread(new Runnable() {
                    String message = null;

                    @Override
                    public void run() {
                        HashMap<String, Object> reqMap = ServerHelper
                                .createArgsMap(Utility.GetApplication(WorkcircleDetailItem.this), true);
                        reqMap.put("msgId", data);
                        try {
                            HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "workcircle/favorite",
                                    reqMap, Utility.GetApplication(WorkcircleDetailItem.this));
                            // A code of "0" counts as success. Otherwise the server's message is
                            // shown, and when the response has no message a generic failure text
                            // is used instead.
                            if (resMap.containsKey("code") && resMap.get("code").toString().equals("0")) {
                                message = "收藏成功";
                            } else if (resMap.containsKey("message")) {
                                message = resMap.get("message").toString();
                            } else {
                                message = "收藏失败";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utility.DebugError(e);
                            message = "收藏失败: " + e.getMessage();
                        } finally {
                            // Posted in every outcome, including an exception, so exactly one
                            // toast appears per tap. Toasts must be shown on the main thread,
                            // which is why it goes through the handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(WorkcircleDetailItem.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        moreMenuList.add(mapOk);

        this.createMoreMenu(moreMenuList);
        // 点赞事件
        good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                onSetPraises();
            }
        });

        // 评论
        comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyBoard(null);
            }
        });

        // 先初始化需要使用的数据
        praises = new ArrayList<WorkcirclePraises>();
        // These lists start empty so that onSetPraises and the comment sender can iterate and
        // append before loadData replaces them with the server's lists.
        discusses = new ArrayList<WorkcircleDiscuss>();
        images = new ArrayList<String>();
        attachs = new ArrayList<String>();
        // Created on the main thread during onCreate, so runnables posted to it from worker
        // threads run on the UI thread. It must exist before loadData starts its thread at the end
        // of onCreate.
        handler = new Handler();
        mGoodView = new GoodView(this);

        // element is read when the button is tapped, not now. By then it holds the post
        // deserialized by loadData.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                delete(element);
            }
        });

        // userHead展示的options
        userHeadImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

        // 初始化imageloader用于图片查看
        imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead);

        // 评论初始化
        initKeyboard();

        // 刚打开的时候，加载当前信息
        loadData();
    }

    /**
     * Asks for confirmation first. On confirm, the delete request starts on its own thread and
     * onDeal closes the screen right away, without waiting for the response; request exceptions
     * are only logged.
     */
    public void delete(final WorkcircleElement element) {
        DialogHelper dialog = new DialogHelper(this, null);
        dialog.showDelDialog(new DialogHelper.OnDialogListener() {
            @Override
            public void onClick() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Object> reqMap = ServerHelper
                                .createArgsMap(Utility.GetApplication(WorkcircleDetailItem.this), true);
                        reqMap.put("msgId", element.getId());
                        try {
                            ServerHelper.RequestService("sys", "workcircle/delete", reqMap,
                                    Utility.GetApplication(WorkcircleDetailItem.this));
                        } catch (Exception e) {
                            Utility.DebugError(e);
                        }
                    }
                }).start();
                // Runs immediately after the thread is started, so the caller receives RESULT_OK
                // whatever the server later answers.
                onDeal();
            }
        });
    }

    /**
     * Returns RESULT_OK with an empty intent, so the screen that opened this one knows it should
     * refresh.
     */
    private void onDeal() {
        Intent intent = new Intent();
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * Built only when the menu has two or more entries; the single-entry path never creates it.
     */
    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;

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
        // Hidden by default, so an empty list leaves no dangling button; each non-empty branch
        // makes it visible again.
        btnMore.setVisibility(View.INVISIBLE);

        if (dataList.size() != 0) {
            if (dataList.size() == 1) {
                HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
                // When the entry has no "img" key, the button shows the entry's text instead of an
                // icon. The favorite entry built in onCreate takes this path.
                Integer iconId = (Integer) menu.get("img");
                if (iconId == null) {
                    btnMore.setText(menu.get("text").toString());
                    btnMore.setCompoundDrawables(null, null, null, null);
                } else {
                    btnMore.setText("");
                    Drawable icon = getResources().getDrawable(iconId);
                    // setCompoundDrawables uses the drawable's own bounds, so they must be set
                    // first or the icon would not be drawn at its size.
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    btnMore.setCompoundDrawables(null, null, icon, null);
                }

                View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
                // Replaces the onToolButtonClick listener set above, so in the single-entry case a
                // tap runs the action directly and never touches popMoreMenu.
                btnMore.setOnClickListener(onClickListener);
                btnMore.setVisibility(View.VISIBLE);
            } else {
                // inflate popupWindow
                View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu,
                        null);
                ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
                // Kept in a field so the item click listener can look up the tapped entry's
                // "onClick" by position.
                moreMenuList = dataList;
                // SimpleAdapter binds each map's "img" and "text" values to the row's image and
                // text views by matching array positions.
                SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,
                        new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
                listView.setAdapter(adp);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        View.OnClickListener onClickListener = (View.OnClickListener) moreMenuList.get(position)
                                .get("onClick");
                        onClickListener.onClick(view);

                        // The entry's own action may have finished the activity, so the popup is
                        // dismissed only while the activity is still alive.
                        if (WorkcircleDetailItem.this != null && !WorkcircleDetailItem.this.isFinishing())
                            popMoreMenu.dismiss();
                    }
                });

                popMoreMenu = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                popMoreMenu.setFocusable(true);
                popMoreMenu.setOutsideTouchable(true);
                // A non-null background is what lets outside touches and the back key dismiss a
                // focusable PopupWindow on older platform versions.
                popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
                btnMore.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * btn_more only reaches this path in the multi-entry case, where popMoreMenu has been built;
     * the popup drops down directly under the button.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            this.finish();
        } else if (v.getId() == R.id.btn_more) {
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * Fetches the post, its likes, comments, image URLs and attachment names in one
     * "workcircle/get" call, then renders them on the main thread. It is called once from onCreate
     * and again after any 1001 screen returns OK.
     */
    public void loadData() {
        // The dialog is shown on the calling thread and dismissed later through the handler from
        // the finally block.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper
                            .createArgsMap(Utility.GetApplication(WorkcircleDetailItem.this), true);
                    reqMap.put("msgId", data);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "workcircle/get", reqMap,
                            Utility.GetApplication(WorkcircleDetailItem.this));
                    // If the "code" key is missing, the get call throws inside the try block and
                    // the request ends as a failure.
                    if (resMap.get("code").toString().equals("0")) {
                        HashMap<String, Object> msg = (HashMap<String, Object>) resMap.get("msg");
                        Gson gson = Utility.CreateGson();
                        // The untyped map is turned back into JSON and then parsed into a
                        // WorkcircleElement, which converts the loose server map into the typed
                        // bean.
                        String rowsStr = Utility.CreateGson().toJson(msg);
                        Utility.DebugMsg(rowsStr);
                        element = gson.fromJson(rowsStr, WorkcircleElement.class);
                        // Each list arrives as an Object[] and goes through the same JSON round
                        // trip to become a typed ArrayList. This replaces the field outright, so
                        // any likes or comments added locally since the last load are replaced by
                        // the server's copy.
                        Object[] praiseList = (Object[]) resMap.get("praiseList");
                        Gson gson1 = Utility.CreateGson();
                        String rowsStr1 = Utility.CreateGson().toJson(praiseList);
                        Utility.DebugMsg(rowsStr1);
                        praises = gson1.fromJson(rowsStr1, new TypeToken<ArrayList<WorkcirclePraises>>() {
                        }.getType());

                        Object[] discussList = (Object[]) resMap.get("discussList");
                        Gson gson2 = Utility.CreateGson();
                        String rowsStr2 = Utility.CreateGson().toJson(discussList);
                        Utility.DebugMsg(rowsStr2);
                        discusses = gson2.fromJson(rowsStr2, new TypeToken<ArrayList<WorkcircleDiscuss>>() {
                        }.getType());

                        Object[] image = (Object[]) resMap.get("images");
                        Gson gson3 = Utility.CreateGson();
                        String rowsStr3 = Utility.CreateGson().toJson(image);
                        Utility.DebugMsg(rowsStr3);
                        images = gson3.fromJson(rowsStr3, new TypeToken<ArrayList<String>>() {
                        }.getType());

                        Object[] attach = (Object[]) resMap.get("attachs");
                        Gson gson4 = Utility.CreateGson();
                        String rowsStr4 = Utility.CreateGson().toJson(attach);
                        Utility.DebugMsg(rowsStr4);
                        attachs = gson4.fromJson(rowsStr4, new TypeToken<ArrayList<String>>() {
                        }.getType());

                        // Renderers run only on success, in this order. onUpdateMsg reads praises
                        // to set the heart icon, and onUpdateDiscuss reads praises.size() for the
                        // separator line, so both lists must already be assigned here.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onUpdateImage();
                                onUpdateMsg();
                                onUpdatePraise();
                                onUpdateDiscuss();
                                onUpdateAttach();
                            }
                        });

                    } else {
                        error = "加载数据失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "加载数据失败";
                } finally {
                    // Runs on success and on failure alike, so the loading dialog never stays open
                    // and the content area is always revealed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            container.setVisibility(View.VISIBLE);
                            UIHelper.dismissLoadingDialog(pd, WorkcircleDetailItem.this);
                        }
                    });
                    // error is set in both failure paths, the non-"0" code and an exception, and
                    // either one leads to the same failure toast.
                    if (error != null) {
                        ApplicationHelper.toastShort(WorkcircleDetailItem.this, "加载数据失败");
                    }
                }
            }
        }).start();
    }

    /**
     * Configures the emoticon bar: an extra fixed tool button, tool bar page switching, the send
     * handler, and hiding the keyboard when the content area is touched.
     */
    public void initKeyboard() {
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toolBtnView = inflater.inflate(R.layout.view_toolbtn_right_simple, null);
        // 特殊布局使用
        toolBtnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fixed tool button does nothing on its own; it forwards each tap to
                // kv_bar.del().
                kv_bar.del();
            }
        });
        kv_bar.addFixedView(toolBtnView, true);

        // Multimedia and video buttons are hidden, which matches their empty callbacks below.
        kv_bar.setMultimediaVisibility(false);
        kv_bar.setVideoVisibility(false);

        // 添加内容布局监听
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                // Only tool bar positions 3, 4 and 5 switch the bar to the matching page; taps on
                // any other position are ignored.
                if (position == 3) {
                    kv_bar.show(3);
                } else if (position == 4) {
                    kv_bar.show(4);
                } else if (position == 5) {
                    kv_bar.show(5);
                }
            }
        });

        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {

            @Override
            public void onItemDisplay(EmoticonBean data) {
            }

            @Override
            public void onItemClick(EmoticonBean data) {
                // 选中后的事件发生，走到了删除按钮
                if (data.getEventType() == 2L) {
                    return;
                }
            }

            @Override
            public void onPageChangeTo(int position) {
            }
        });

        // 输入框添加新的事件监听（非EmoticonsKeyBoardBarListener）
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {

            @Override
            public void OnKeyBoardStateChange(int state, int height) {
            }

            @Override
            public void OnSendBtnClick(String msg) {
                // 发送消息（评论）
                final String content = kv_bar.getEt_chat().getText().toString();
                if (!content.isEmpty()) {
                    // Builds the local copy of the comment from the current user's id and name and
                    // the current time. The reply target is toUserId, which is null when the
                    // comment button opened the keyboard.
                    final WorkcircleDiscuss discuss = new WorkcircleDiscuss();
                    discuss.setContent(content);
                    discuss.setCreater_id(Utility.GetApplication(WorkcircleDetailItem.this).getCurrentUser(false)
                            .getUser_id());
                    discuss.setCreater_name(Utility.GetApplication(WorkcircleDetailItem.this).getCurrentUser(false)
                            .getName());
                    discuss.setCreatetime(new Date());
                    discuss.setTo_user_id(toUserId);
                    // Cleared before the request starts; content is already captured in a final
                    // local, so clearing does not affect what is sent.
                    kv_bar.getEt_chat().getText().clear();

                    hideKeyBoard();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, Object> reqMap = ServerHelper
                                    .createArgsMap(Utility.GetApplication(WorkcircleDetailItem.this), true);
                            reqMap.put("msgId", data);
                            reqMap.put("content", content);
                            // toUser is null for a top-level comment, or holds the id of the
                            // comment author being answered.
                            reqMap.put("toUser", toUserId);
                            try {
                                ServerHelper.RequestService("sys", "workcircle/discuss", reqMap,
                                        Utility.GetApplication(WorkcircleDetailItem.this));
                                hideKeyBoard();
                            } catch (Exception e) {
                                Utility.DebugError(e);
                            }
                        }
                    }).start();
                    // The comment is shown at once, without waiting for the request. The next
                    // loadData replaces discusses with the server's list.
                    discusses.add(discuss);
                    onUpdateDiscuss();
                }
            }

            @Override
            public void OnVideoBtnClick() {
            }

            @Override
            public void OnMultimediaBtnClick() {
            }
        });

        // Any touch on the content area closes the emoticon keyboard, and returning true consumes
        // the event.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyBoard();
                return true;
            }
        });
    }

    // 评论
    private Integer toUserId = null;

    /**
     * Remembers who the next comment answers. null means a top-level comment from the comment
     * button, while a tapped comment row passes that comment author's id. It then focuses the
     * input and raises the soft keyboard.
     */
    public void showKeyBoard(Integer toUserId) {
        this.toUserId = toUserId;
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
        kv_bar.getEt_chat().setFocusable(true);
        kv_bar.getEt_chat().setFocusableInTouchMode(true);
        kv_bar.getEt_chat().requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the input method's current state, so it opens the keyboard when it
        // is closed.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Delegates to kv_bar.hideAutoView(); almost every tap handler on this screen calls it before
     * acting.
     */
    public void hideKeyBoard() {
        kv_bar.hideAutoView();
    }

    /**
     * Binds the post header and body from element, so it needs loadData to have set element first.
     */
    private void onUpdateMsg() {
        // 头像
        String userHeadPaht = UserHelper.getUserHeadPath(element.getUser_id(),
                Utility.GetApplication(WorkcircleDetailItem.this), null, null);
        // When no head path is found, the avatar load is skipped and the view keeps whatever it
        // already shows.
        if (userHeadPaht != null) {
            imageLoader.displayImage(userHeadPaht, iv_userHead, userHeadImageOptions);
        }
        // The current user's id decides two things: whether the delete link is visible, and
        // whether the heart icon shows this user's like.
        final int user_id = Utility.GetApplication(WorkcircleDetailItem.this).getCurrentUser(false).getUser_id();

        // 员工自己的话，可以删除动态
        if (element.getUser_id() == user_id) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.INVISIBLE);
        }

        // 我是否已经点赞
        for (WorkcirclePraises wp : praises) {
            // Switches to the filled heart at the first like by the current user. Nothing here
            // switches it back, so an unliked post keeps the layout's icon.
            if (wp.getPraiser_id() == user_id) {
                good.setImageResource(R.drawable.heart);
                break;
            }
        }

        // An empty tag hides its view with GONE, so it takes no space in the layout.
        if (!TextUtils.isEmpty(element.gettag())) {
            tv_tag.setVisibility(View.VISIBLE);
            tv_tag.setText(element.gettag());
        } else {
            tv_tag.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(element.getContent())) {
            tv_content.setVisibility(View.GONE);
        } else {
            tv_content.setText(element.getContent());
            tv_content.setVisibility(View.VISIBLE);
            // Long-pressing the post text offers to copy it to the clipboard.
            setTextMsgLongClick(tv_content, element.getContent());
        }
        // The article box appears only when there is an article URL; its thumbnail and title are
        // then each optional.
        if (TextUtils.isEmpty(element.getArticle_url())) {
            ll_article.setVisibility(View.GONE);
        } else {
            ll_article.setVisibility(View.VISIBLE);
            // 缩略图
            if (!TextUtils.isEmpty(element.getArticle_image())) {
                iv_article.setVisibility(View.VISIBLE);
                imageLoader.displayImage(element.getArticle_image(), iv_article);
            } else {
                iv_article.setVisibility(View.GONE);
            }
            // 标题
            String title = element.getArticle_title();
            // An article without a title shows its URL as the link text.
            if (TextUtils.isEmpty(title))
                title = element.getArticle_url();
            tv_article.setText(title);
            tv_article.getPaint().setFakeBoldText(true);

            ll_article.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 点击事件
                    hideKeyBoard();
                    Intent intent = new Intent();
                    intent.setClass(WorkcircleDetailItem.this, WorkcircleWeb.class);
                    intent.putExtra("msgId", element.getId());
                    intent.putExtra("url", element.getArticle_url());
                    // Request code 1001 makes onActivityResult reload the post if the web screen
                    // returns RESULT_OK.
                    WorkcircleDetailItem.this.startActivityForResult(intent, 1001);
                }
            });
        }

        // 用户姓名
        tv_userName.setText(element.getUser_name());
        tv_userName.getPaint().setFakeBoldText(true);
        // Tapping the author's name or avatar closes this screen rather than opening a profile.
        tv_userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorkcircleDetailItem.this.finish();
            }
        });

        // 头像
        iv_userHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorkcircleDetailItem.this.finish();
            }
        });

        // The creation time is shown in the human-readable form produced by DateHelper.HumanDate.
        tv_time.setText(DateHelper.HumanDate(element.getCreatetime(), false, false));

        if (!TextUtils.isEmpty(element.getLocation())) {
            tv_location.setVisibility(View.VISIBLE);
            tv_location.setText(element.getLocation());
        } else {
            tv_location.setVisibility(View.GONE);
        }
    }

    /**
     * Builds all likes into one TextView: a like icon, a space, then clickable praiser names
     * joined by "、". For example, praisers A, B and C give the icon, a space, then "A、B、C". With
     * no likes the whole row is hidden.
     */
    private void onUpdatePraise() {
        // The view is built with append, so it must be emptied first or a re-render would double
        // the names.
        tv_praises.setText("");// 先置空
        if (praises != null && praises.size() > 0) {
            rl_praises.setVisibility(View.VISIBLE);
            // The single space is a placeholder character that the image span draws over;
            // VerticalImageSpan centers the icon vertically in the line.
            SpannableString imgSs = new SpannableString(" ");// 空格作为图片位置，便于图片垂直居中
            Drawable d = getResources().getDrawable(R.drawable.workcircle_praise);
            // Image spans draw using the drawable's bounds, so the drawable is sized to its
            // intrinsic width and height.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            VerticalImageSpan imgSpan = new VerticalImageSpan(d);
            imgSs.setSpan(imgSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_praises.append(imgSs);
            tv_praises.append(" ");
            // 名字
            for (int i = 0; i < praises.size(); i++) {
                final WorkcirclePraises wp = praises.get(i);
                // Praisers with an empty name get no span at all. The separator is added when the
                // index is not the last one in the full list.
                if (!TextUtils.isEmpty(wp.getPraiser_name())) {
                    SpannableString spanString = new SpannableString(wp.getPraiser_name());
                    spanString.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(Color.parseColor("#7888a9"));
                            ds.setUnderlineText(false);
                        }

                        @Override
                        public void onClick(View widget) {
                            // 点击事件
                            hideKeyBoard();
                            // Tapping a name opens WorkcircleDetailed for that praiser. Because
                            // the request code is 1001, a RESULT_OK return reloads this post.
                            Intent intent = new Intent(WorkcircleDetailItem.this, WorkcircleDetailed.class);
                            intent.putExtra("userid", wp.getPraiser_id());
                            intent.putExtra("name", wp.getPraiser_name());
                            WorkcircleDetailItem.this.startActivityForResult(intent, 1001);
                        }
                    }, 0, wp.getPraiser_name().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_praises.append(spanString);
                    if (i < praises.size() - 1) {
                        tv_praises.append("、");
                    }
                }
            }

            // Without LinkMovementMethod, taps on ClickableSpans would not reach their onClick.
            tv_praises.setMovementMethod(LinkMovementMethod.getInstance());
            tv_praises.setBackgroundResource(R.drawable.tapable_dark_selector);
            // Consumes long presses and does nothing, so the likes row has no long-press action.
            tv_praises.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        } else {
            rl_praises.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the current user like the post once. If an existing praise has this user's id, it shows
     * a toast and stops. Ids are compared with intValue() so two separate Integer objects with the
     * same value match.
     */
    public void onSetPraises() {
        WorkcirclePraises wp;
        for (WorkcirclePraises wp1 : praises) {
            if (wp1.getPraiser_id().intValue() == Utility.GetApplication(this).getCurrentUser(false).getUser_id()
                    .intValue()) {
                Toast.makeText(this, "您已经赞过了", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The local praise gets the current user's id and name and the current time, so it can be
        // rendered without a server round trip.
        wp = new WorkcirclePraises();
        wp.setCreatetime(new Date());
        wp.setPraiser_id(Utility.GetApplication(this).getCurrentUser(false).getUser_id());
        wp.setPraiser_name(Utility.GetApplication(this).getCurrentUser(false).getName());

        // The praise request runs on its own thread and its response is not read; exceptions are
        // only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper
                        .createArgsMap(Utility.GetApplication(WorkcircleDetailItem.this), true);
                reqMap.put("msgId", data);
                try {
                    ServerHelper.RequestService("sys", "workcircle/praise", reqMap,
                            Utility.GetApplication(WorkcircleDetailItem.this));
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).start();

        // Sets the floating "+1" in red at size 18, then mGoodView.show(good) displays it above
        // the like button.
        mGoodView.setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
        mGoodView.show(good);
        good.setImageResource(R.drawable.heart);
        // Added locally and re-rendered at once. A later loadData replaces praises with the
        // server's list.
        praises.add(wp);

        onUpdatePraise();
    }

    /**
     * Rebuilds every comment row from scratch, so it is safe to call again after a local comment
     * is appended.
     */
    private void onUpdateDiscuss() {
        ll_discusses.removeAllViews();
        for (final WorkcircleDiscuss wd : discusses) {
            TextView dsTv = new TextView(this);
            // A comment whose creator name is empty produces no row at all.
            if (!TextUtils.isEmpty(wd.getCreater_name())) {
                SpannableString dsName = null;
                // There are three cases. With no reply target the row reads "Creator：text". With a
                // target who differs from the creator it reads "Creator回复Target：text". When the
                // target equals the creator it reads like a plain comment. For example, creator 5
                // answering user 7 gives two clickable names around "回复".
                if (wd.getTo_user_id() == null) {
                    dsName = setSpannable(wd.getCreater_id(), wd.getCreater_name());
                } else if (!wd.getTo_user_id().equals(wd.getCreater_id())) {
                    dsName = setSpannable(wd.getCreater_id(), wd.getCreater_name());
                    dsTv.append(dsName);
                    dsTv.append("回复");

                    // The comment stores only the target's id, so the name is looked up through
                    // UserHelper before the span is built.
                    String toName = UserHelper.getUserNameById(wd.getTo_user_id(), this, null);
                    dsName = setSpannable(wd.getTo_user_id(), toName);
                } else {
                    dsName = setSpannable(wd.getCreater_id(), wd.getCreater_name());
                }
                dsTv.append(dsName);

                dsTv.append("：");
                // Appended after the name and colon; setContent appends rather than replaces,
                // which keeps the prefix.
                setContent(dsTv, wd.getContent());
                dsTv.setPadding(DensityHelper.dip2px(this, 5), DensityHelper.dip2px(this, 2),
                        DensityHelper.dip2px(this, 5), DensityHelper.dip2px(this, 2));
                dsTv.setMovementMethod(LinkMovementMethod.getInstance());
                dsTv.setBackgroundResource(R.drawable.tapable_dark_selector);
                setTextMsgLongClick(dsTv, wd.getContent());

                // Tapping a row opens the keyboard to answer that row's author. The current user's
                // own comments are skipped, so nobody answers themselves.
                dsTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int userId = Utility.GetApplication(WorkcircleDetailItem.this).getCurrentUser(false).getUser_id();
                        if (wd.getCreater_id() != userId) { // 排除自己
                            showKeyBoard(wd.getCreater_id());
                        }
                    }
                });
                ll_discusses.addView(dsTv);
            }
        }

        // 顶部线条
        if (discusses.size() > 0 || praises.size() > 0) {
            // The separator line above the likes and comments block is shown when either list has
            // at least one entry.
            iv_line.setVisibility(View.VISIBLE);
        } else {
            iv_line.setVisibility(View.GONE);
        }
    }

    // 图片九宫格展示
    private void onUpdateImage() {
        // Chooses grid columns from the image count: 1 image uses 1 column, 2 or 4 images use 2
        // columns, and any other count uses 3. For example, 4 images give a 2×2 grid and 5 images
        // give a row of 3 and a row of 2. When there are no images, the grid is left as it is.
        if (images != null && images.size() > 0) {
            gv_img.setVisibility(View.VISIBLE);
            // 列数
            if (images.size() == 1) {
                gv_img.setNumColumns(1);
            } else if (images.size() == 2 || images.size() == 4) {
                gv_img.setNumColumns(2);
            } else {
                gv_img.setNumColumns(3);
            }

            gv_img.setAdapter(new WorkcircleImageGridAdapter(images, this));
            gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideKeyBoard();
                    // Opens the full-screen viewer on the whole URL list, starting at the tapped
                    // cell.
                    imageBrower(position, images);
                }
            });
        }
    }

    /**
     * Wraps a user's name in a ClickableSpan that opens WorkcircleDetailed for that id with
     * request code 1001. It is used for both the author and the reply target in comment rows.
     */
    private SpannableString setSpannable(final Integer id, final String name) {
        SpannableString dsName = new SpannableString(name);
        dsName.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // Uses the same link color as the praiser names, with no underline.
                ds.setColor(Color.parseColor("#7888a9"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                // 点击事件
                hideKeyBoard();
                Intent intent = new Intent(WorkcircleDetailItem.this, WorkcircleDetailed.class);
                intent.putExtra("userid", id);
                intent.putExtra("name", name);
                WorkcircleDetailItem.this.startActivityForResult(intent, 1001);
            }
        }, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return dsName;
    }

    /**
     * Shows the attachment icon only when the post has at least one attachment. The click passes
     * the whole element under the "attachemnt" key, and the attachment screen reads that same key.
     */
    private void onUpdateAttach() {
        if (attachs != null && attachs.size() > 0) {
            attachment.setVisibility(View.VISIBLE);
        } else {
            attachment.setVisibility(View.GONE);
        }

        // 附件点击查看
        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                Intent intent = new Intent(WorkcircleDetailItem.this, WorkcircleAttachment.class);
                intent.putExtra("attachemnt", element);
                WorkcircleDetailItem.this.startActivityForResult(intent, 1001);
            }
        });
    }

    /**
     * Appends content to the given view. Text containing both "[" and "]" goes through the
     * emoticon formatter; any other text is appended as is.
     */
    private void setContent(final TextView tv_content, String content) {
        if (content.contains("[") && content.contains("]")) {
            CharSequence text = content;
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // Removes any spans from the fresh builder before it is passed on.
            style.clearSpans();// should clear old spans
            // EmoticonsRexgexUtils.setTextFace receives the view, the raw text and the builder
            // with wrap-content sizes; the builder is then appended, not set.
            EmoticonsRexgexUtils.setTextFace(this, tv_content, content, style,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv_content.append(style);
        } else {
            tv_content.append(content);
        }
    }

    // 文字消息长按事件
    private void setTextMsgLongClick(final TextView tv, final String content) {
        // Long-pressing opens a dialog whose one action copies this text to the clipboard.
        // Returning true consumes the press, so the view's click listener does not also fire.
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                hideKeyBoard();
                DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
                dialog.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        // 复制到剪切板
                        Utility.CopyText(content, tv.getContext());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Opens the image viewer with the URL list, the start index and the "web" flag. images comes
     * from Gson as an ArrayList, which is what makes the Serializable cast succeed at runtime.
     */
    protected void imageBrower(int position, List<String> urls2) {
        Intent intent = new Intent(this, RenXinImageViewActivity.class);
        intent.putExtra("image_urls", (Serializable) urls2);
        intent.putExtra("image_index", position);
        intent.putExtra("image_flag", "web");
        startActivity(intent);
        // Replaces the default activity transition with a fade in and fade out.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Request code 1001 is used by the article, profile and attachment screens. Any of them
     * returning RESULT_OK reloads the whole post, replacing local likes and comments with the
     * server's data, while other request codes and results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1001: {
                    loadData();
                    break;
                }
            }
        }
    }
}
