/*
 * Shows one work report with its images, text, date range, praises and comments, and lets the user
 * praise it, comment on it, reply to comments, delete it and step to the previous or next report.
 * onCreate binds the views and listeners and then calls loadData, which fetches the report on a
 * worker thread and posts the results to the main-thread handler; the onUpdate methods then fill
 * each section. The report id in data, the loaded element and the praise, comment and image lists
 * are state shared by all of these. Navigation changes data and reloads, while praise and comment
 * actions change the lists at once and send their request in the background.
 */
package com.priberel.taskmsg.ui.workReport;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.priberel.taskmsg.ui.workcircle.GoodView;
import com.priberel.taskmsg.ui.workcircle.WorkcircleDiscuss;
import com.priberel.taskmsg.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import com.priberel.taskmsg.ui.workcircle.WorkcirclePraises;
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

/**
 * Every server call here passes the report id as msgId and runs on a plain Thread. Any view change
 * is posted back through handler.
 */
public class ReportIteam extends BaseActivity {
    private static final String TAG = "MainActivity";
    private LinearLayout container;
    private XhsEmoticonsKeyBoardBar kv_bar;
    private TextView tv_praises;
    private RelativeLayout rl_praises;
    private LinearLayout ll_discusses;
    private ImageView good, comments, iv_line;
    private NoScrollGridView gv_img;
    private ImageView iv_userHead;
    private TextView tv_content;
    private ImageView iv_article;
    private TextView tv_article, tv_userName, tv_location, tv_time;
    private List<WorkcirclePraises> praises;
    private List<WorkcircleDiscuss> discusses;
    /**
     * Id of the report on screen, read first from the msgId extra (0 if absent). Previous and next
     * navigation overwrite it, and the load, comment and praise requests send it.
     */
    private int data;
    private List<String> images;

    private Handler handler;
    private GoodView mGoodView;
    /**
     * The most recently loaded report, assigned on the loader thread. The delete, navigation and
     * onUpdate methods read it, so they assume a load has completed.
     */
    private ReportElement element;
    /**
     * Options for the author avatar: circular display, RGB_565 bitmaps and a memory cache only.
     * View reset before loading keeps a recycled image from showing while the new one loads.
     */
    private DisplayImageOptions userHeadImageOptions;
    private ImageLoader imageLoader;
    /**
     * Target of the next comment. Null makes the comment top-level; a user id makes it a reply. It
     * keeps its value until showKeyBoard sets it again.
     */
    private Integer toUserId = null;
    private LinearLayout ll_article;
    private TextView tv_type;
    private TextView delete, tv_end_data, tv_start_data;
    private Button before, next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = "详情";
        setContentView(R.layout.report_detail_iteam);
        // The id is read before loadData runs at the end of onCreate, because loadData sends it as
        // msgId.
        data = getIntent().getIntExtra("msgId", 0);
        delete = (TextView) findViewById(R.id.delete);
        tv_end_data = (TextView) findViewById(R.id.tv_end_data);
        tv_start_data = (TextView) findViewById(R.id.tv_start_data);
        tv_type = (TextView) findViewById(R.id.tv_type);
        before = (Button) findViewById(R.id.before);
        next = (Button) findViewById(R.id.next);

        tv_praises = (TextView) findViewById(R.id.tv_praises);
        rl_praises = (RelativeLayout) findViewById(R.id.rl_praises);
        ll_discusses = (LinearLayout) findViewById(R.id.ll_discusses);
        good = (ImageView) findViewById(R.id.good);
        comments = (ImageView) findViewById(R.id.comments);
        iv_line = (ImageView) findViewById(R.id.iv_line);
        gv_img = (NoScrollGridView) findViewById(R.id.gv_img);
        iv_userHead = (ImageView) findViewById(R.id.iv_userHead);
        tv_content = (TextView) findViewById(R.id.tv_content);
        iv_article = (ImageView) findViewById(R.id.iv_article);
        tv_article = (TextView) findViewById(R.id.tv_article);
        tv_userName = (TextView) findViewById(R.id.tv_userName);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_time = (TextView) findViewById(R.id.tv_time);
        ll_article = (LinearLayout) findViewById(R.id.ll_article);
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
        container = (LinearLayout) findViewById(R.id.container);
        // Stays invisible until the finally block in loadData shows it, whether or not the load
        // succeeded.
        container.setVisibility(View.INVISIBLE);
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSetdateNext();
            }
        });

        before.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSetdateBefore();
            }
        });
        good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                onSetPraises();
            }
        });
        comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null clears any reply target left by an earlier tap on a comment, so
                // this button always starts a top-level comment.
                showKeyBoard(null);
            }
        });
        praises = new ArrayList<WorkcirclePraises>();
        discusses = new ArrayList<WorkcircleDiscuss>();
        images = new ArrayList<String>();
        // Created on the main thread, so runnables posted from worker threads run on the UI
        // thread, where views may be touched.
        handler = new Handler();
        mGoodView = new GoodView(this);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                delete(element);
            }
        });
        userHeadImageOptions = new DisplayImageOptions.Builder()//UIL图片载入属性设置
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead);
        initKeyboard();
        // Must come after the lists and handler above are created, because the loader thread
        // assigns the lists and posts through the handler.
        loadData();
    }

    /**
     * Asks for confirmation first. On confirm it starts report/delete for this report's id and
     * then calls onDeal straight away, without waiting for the reply. Exceptions from the request
     * are only logged.
     */
    public void delete(final ReportElement element) {
        DialogHelper dialog = new DialogHelper(this, null);
        dialog.showDelDialog(new DialogHelper.OnDialogListener() {
            public void onClick() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Object> reqMap;
                        reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ReportIteam.this), true);
                        reqMap.put("msgId", element.getId());
                        try {
                            ServerHelper.RequestService("minva", "report/delete", reqMap, Utility.GetApplication(ReportIteam.this));
                        } catch (Exception e) {
                            Utility.DebugError(e);
                        }
                    }
                }).start();
                onDeal();
            }
        });
    }

    /**
     * Returns RESULT_OK to the caller with an empty intent and closes the screen.
     */
    private void onDeal() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only the btn_back id closes the screen; clicks from any other view do nothing.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            this.finish();
        }
    }

    /**
     * Shows a loading dialog, then fetches report/get for the current data id on a worker thread.
     * A code of "0" means success. Each call replaces element and all three lists, so it doubles
     * as a refresh after navigation or after returning from ReportDetail.
     */
    public void loadData() {
        final ProgressDialog pd = UIHelper
                .showLoadingDialog(ReportIteam.this);
        new Thread(new Runnable() {
            public void run() {
                String err = null;
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ReportIteam.this), true);
                    reqMap.put("msgId", data);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "report/get", reqMap, Utility.GetApplication(ReportIteam.this));
                    // Any other code, a missing code, or a missing or wrongly typed field in the
                    // response makes err non-null, and the finally block turns that into a toast.
                    if (resMap.get("code").toString().equals("0")) {
                        HashMap<String, Object> msg = (HashMap<String, Object>) resMap.get("msg");
                        Gson gson = Utility.CreateGson();
                        // The msg map is written back to JSON and parsed as ReportElement, so Gson
                        // maps its keys onto the element's fields.
                        String rowsStr = Utility.CreateGson().toJson(msg);
                        Utility.DebugMsg(rowsStr);
                        element = gson.fromJson(rowsStr, ReportElement.class);

                        // praiseList, discussList and images arrive as Object arrays, so each is
                        // turned into JSON and parsed again into a typed ArrayList through a
                        // TypeToken.
                        Object[] praiseList = (Object[]) resMap.get("praiseList");
                        gson = Utility.CreateGson();
                        rowsStr = Utility.CreateGson().toJson(praiseList);
                        Utility.DebugMsg(rowsStr);
                        praises = gson.fromJson(rowsStr, new TypeToken<ArrayList<WorkcirclePraises>>() {
                        }.getType());
                        Object[] discussList = (Object[]) resMap.get("discussList");
                        gson = Utility.CreateGson();
                        rowsStr = Utility.CreateGson().toJson(discussList);
                        Utility.DebugMsg(rowsStr);
                        discusses = gson.fromJson(rowsStr, new TypeToken<ArrayList<WorkcircleDiscuss>>() {
                        }.getType());

                        Object[] image = (Object[]) resMap.get("images");
                        gson = Utility.CreateGson();
                        rowsStr = Utility.CreateGson().toJson(image);
                        Utility.DebugMsg(rowsStr);
                        images = gson.fromJson(rowsStr, new TypeToken<ArrayList<String>>() {
                        }.getType());

                        // Fills the sections in this order. onUpdateMsg reads praises to pick the
                        // heart icon, and onUpdateDiscuss reads the praise count to decide the
                        // divider, and both lists are already set before this post.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onUpdateImage();
                                onUpdateMsg();
                                onUpdateTime();
                                onUpdatePraise();
                                onUpdateDiscuss();
                            }
                        });
                    } else {
                        err = "加载数据失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    err = "加载数据失败";
                } finally {
                    final String finalError = err;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            container.setVisibility(View.VISIBLE);
                            UIHelper
                                    .dismissLoadingDialog(pd, ReportIteam.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(ReportIteam.this,
                                        "加载数据失败");
                            }
                        }
                    });
                }
            }
        }).

                start();
    }

    /**
     * Sets up the emoticon bar: its emoticon builder, a delete key added as a fixed view, no
     * multimedia or video buttons, toolbar tabs, the send handler, and hiding the keyboard on a
     * touch.
     */
    public void initKeyboard() {
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View btnDeleteView = inflater.inflate(
                R.layout.view_toolbtn_right_simple, null);
        // The extra toolbar button deletes from the bar's input through kv_bar.del().
        btnDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.del();
            }
        });
        kv_bar.addFixedView(btnDeleteView, true);
        kv_bar.setMultimediaVisibility(false);
        kv_bar.setVideoVisibility(false);
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(
                new EmoticonsToolBarView.OnToolBarItemClickListener() {
                    @Override
                    public void onToolBarItemClick(int position) {
                        // Only toolbar positions 3, 4 and 5 switch the bar to the page with the
                        // same index; taps on other positions are ignored.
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
            public void onItemClick(EmoticonBean bean) {
                // Emoticons of event type 2 are matched here, but the branch does nothing.
                if (bean.getEventType() == 2L) {
                }
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {
            }

            @Override
            public void onPageChangeTo(int position) {
            }
        });
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
            @Override
            public void OnKeyBoardStateChange(int state, int height) {
            }

            // Reads the text from the input field rather than the msg argument. Empty text sends
            // nothing. Otherwise it builds a local comment from the current user and toUserId,
            // clears the input and hides the keyboard before the request.
            @Override
            public void OnSendBtnClick(final String msg) {
                final String content = kv_bar.getEt_chat().getText().toString();
                if (!content.isEmpty()) {
                    final WorkcircleDiscuss discuss = new WorkcircleDiscuss();
                    discuss.setContent(content);
                    discuss.setCreater_id(Utility.GetApplication(ReportIteam.this).getCurrentUser(false).getUser_id());
                    discuss.setCreater_name(Utility.GetApplication(ReportIteam.this).getCurrentUser(false).getName());
                    discuss.setCreatetime(new Date());
                    discuss.setTo_user_id(toUserId);
                    kv_bar.getEt_chat().getText().clear();
                    hideKeyBoard();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, Object> reqMap;
                            reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ReportIteam.this), true);
                            // The reply target travels as toUser; null means a top-level comment.
                            reqMap.put("msgId", data);
                            reqMap.put("content", content);
                            reqMap.put("toUser", toUserId);
                            boolean ok = false;
                            try {
                                HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "report/discuss", reqMap, Utility.GetApplication(ReportIteam.this));
                                // Only a code of "0" counts as success. String.valueOf turns a
                                // missing code into "null", so that case is a failure without
                                // throwing.
                                ok = "0".equals(String.valueOf(resMap.get("code")));
                                hideKeyBoard();
                            } catch (Exception e) {
                                Utility.DebugError(e);
                            }
                            // On failure, including an exception, the comment that was added below
                            // is removed again and the list redrawn on the UI thread.
                            if (!ok) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        discusses.remove(discuss);
                                        onUpdateDiscuss();
                                        ApplicationHelper.toastShort(ReportIteam.this, "评论发送失败");
                                    }
                                });
                            }
                        }
                    }).start();
                    // The comment is shown at once, before the server answers. This add runs on
                    // the UI thread, and the failure path removes the same object later through
                    // the handler.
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
        // Any touch on the content area hides the keyboard. Returning true consumes the touch.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyBoard();
                return true;
            }
        });
    }

    /**
     * Stores the reply target for the next send, shows the input area, focuses the text field and
     * toggles the soft keyboard open.
     */
    public void showKeyBoard(Integer toUserId) {
        this.toUserId = toUserId;
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
        kv_bar.getEt_chat().setFocusable(true);
        kv_bar.getEt_chat().setFocusableInTouchMode(true);
        kv_bar.getEt_chat().requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(
                0,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Hides only the bar's own panel through hideAutoView; it does not call InputMethodManager.
     */
    public void hideKeyBoard() {
        kv_bar.hideAutoView();
    }

    /**
     * Fills the header from element. It loads the avatar only when a path is found and shows
     * delete only to the report's author. It shows the red heart if the current user is already in
     * praises and resets the icon first, so a reload for another report does not keep the old
     * heart.
     */
    private void onUpdateMsg() {
// 头像地址
        String userHeadPaht = UserHelper.getUserHeadPath(element.getUser_id(), Utility.GetApplication(this), null, null);
        if (userHeadPaht != null) {
            imageLoader.displayImage(userHeadPaht, iv_userHead, userHeadImageOptions);
        }
        int user_id = Utility.GetApplication(this).getCurrentUser(false).getUser_id();
        if (element.getUser_id() == user_id) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.INVISIBLE);
        }
        good.setImageResource(R.drawable.workcircle_unpraise);
        for (WorkcirclePraises wp : praises) {
            if (wp.getPraiser_id() == user_id) {
                good.setImageResource(R.drawable.heart);
                break;
            }
        }

        if (TextUtils.isEmpty(element.getContent())) {
            tv_content.setVisibility(View.GONE);
        } else {
            tv_content.setText(element.getContent());
            tv_content.setVisibility(View.VISIBLE);
            // Long-pressing the text offers a copy dialog.
            setTextMsgLongClick(tv_content, element.getContent());
        }
        tv_userName.setText(element.getUser_name());
        // Tapping the author's name or avatar closes this screen.
        tv_userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_userHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both false flags are passed to DateHelper.HumanDate together with the creation time.
        tv_time.setText(DateHelper.HumanDate(element.getCreatetime(), false, false));
        if (!TextUtils.isEmpty(element.getLocation())) {
            tv_location.setVisibility(View.VISIBLE);
            tv_location.setText(element.getLocation());
        } else {
            tv_location.setVisibility(View.GONE);
        }
    }


    /**
     * nid is the id of the next report, and null means there is none, so a toast is shown instead.
     * Otherwise data switches to that id and the whole screen is reloaded.
     */
    private void onSetdateNext() {
        hideKeyBoard();
        if (element.getNid() == null)
            Toast.makeText(this, "已经是最后一条", Toast.LENGTH_SHORT).show();
        else {
            data = element.getNid();
            loadData();
        }
    }

    /**
     * Mirror of onSetdateNext using pid, the id of the previous report.
     */
    private void onSetdateBefore() {
        hideKeyBoard();
        if (element.getPid() == null)
            Toast.makeText(this, "已经是第一条", Toast.LENGTH_SHORT).show();
        else {
            data = element.getPid();
            loadData();
        }
    }

    /**
     * The first ten characters of each date string give the day part. Type 1 (daily report) shows
     * only the begin day, as "(begin)". Type 2 (weekly) and any other type (shown as monthly) show
     * "(begin~" in the start view and "end)" in the end view. Each date string must be at least
     * ten characters long.
     */
    private void onUpdateTime() {
        if (element.getType() == 1) {
            tv_type.setText("日报");
            String str = element.getBegin_date();
            String begin = str.substring(0, 10);
            tv_start_data.setText("(" + begin + ")");
            tv_end_data.setText("");
        } else if (element.getType() == 2) {
            tv_type.setText("周报");

            String str = element.getBegin_date();
            String begin = str.substring(0, 10);
            String str1 = element.getEnd_date();
            String end = str1.substring(0, 10);
            tv_start_data.setText("(" + begin + "~");
            tv_end_data.setText(end + ")");
        } else {
            String str = element.getBegin_date();
            String begin = str.substring(0, 10);
            String str1 = element.getEnd_date();
            String end = str1.substring(0, 10);
            tv_type.setText("月报");
            tv_start_data.setText("(" + begin + "~");
            tv_end_data.setText(end + ")");
        }
    }

    /**
     * Rebuilds the praise line from nothing: a praise icon, a space, then each praiser name as a
     * link, joined by "、". For example, praisers A and B give the icon followed by "A、B". The row
     * is hidden when the list is null or empty.
     */
    private void onUpdatePraise() {
        tv_praises.setText("");
        if (praises != null && praises.size() > 0) {
            rl_praises.setVisibility(View.VISIBLE);
            // The icon is drawn by a VerticalImageSpan placed over a single space character, sized
            // to the drawable's intrinsic bounds.
            SpannableString imgSs = new SpannableString(" ");
            Drawable d = getResources()
                    .getDrawable(R.drawable.workcircle_praise);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            VerticalImageSpan imgSpan = new VerticalImageSpan(d);
            imgSs.setSpan(imgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_praises.append(imgSs);
            tv_praises.append(" ");
            for (int i = 0; i < praises.size(); i++) {
                final WorkcirclePraises wp = praises.get(i);
                // Praisers with an empty name are skipped and get no link.
                if (!TextUtils.isEmpty(wp.getPraiser_name())) {
                    SpannableString spanString = new SpannableString(
                            wp.getPraiser_name());
                    spanString.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(Color.parseColor("#7888a9"));
                            ds.setUnderlineText(false); // 去掉下划线
                        }

                        @Override
                        public void onClick(View widget) {
                            hideKeyBoard();
                            // Opens ReportDetail for the praiser with request code 1001;
                            // onActivityResult reloads when that screen returns RESULT_OK.
                            Intent intent = new Intent(ReportIteam.this, ReportDetail.class);
                            intent.putExtra("userid", wp.getPraiser_id());
                            intent.putExtra("name", wp.getPraiser_name());
                            startActivityForResult(intent, 1001);
                        }
                    }, 0, wp.getPraiser_name().length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_praises.append(spanString);
                    if (i < praises.size() - 1) {
                        tv_praises.append("、");
                    }
                }
            }
            // LinkMovementMethod is needed for taps to reach the ClickableSpans.
            tv_praises.setMovementMethod(LinkMovementMethod.getInstance());
            tv_praises.setBackgroundResource(R.drawable.tapable_dark_selector);
            // Consumes long presses on the praise line without doing anything.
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
     * Refuses a second praise by the same user, matched by comparing int values of the ids.
     * Otherwise it builds the praise locally, starts report/praise in the background and at once
     * plays the +1 animation, sets the heart and redraws the line. Request errors are only logged.
     */
    public void onSetPraises() {
        for (WorkcirclePraises wp : praises) {
            if (wp.getPraiser_id().intValue() == Utility.GetApplication(this).getCurrentUser(false).getUser_id().intValue()) {
                Toast.makeText(this, "您已经赞过了", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        final WorkcirclePraises wp = new WorkcirclePraises();
        wp.setCreatetime(new Date());
        wp.setPraiser_id(Utility.GetApplication(this).getCurrentUser(false).getUser_id());
        wp.setPraiser_name(Utility.GetApplication(this).getCurrentUser(false).getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> reqMap;
                reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ReportIteam.this), true);
                reqMap.put("msgId", data);
                try {
                    ServerHelper.RequestService("minva", "report/praise", reqMap, Utility.GetApplication(ReportIteam.this));
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).

                start();
        mGoodView.setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
        mGoodView.show(good);
        good.setImageResource(R.drawable.heart);
        praises.add(wp);
        onUpdatePraise();
    }

    /**
     * Rebuilds the comment list as one TextView per comment, skipping comments with no creator
     * name. After the list, the divider line is hidden only when there are neither comments nor
     * praises.
     */
    private void onUpdateDiscuss() {
        ll_discusses.removeAllViews();
        for (final WorkcircleDiscuss wd : discusses) {
            TextView dsTv = new TextView(this);
            if (!TextUtils.isEmpty(wd.getCreater_name())) {
                SpannableString showName;
                // With no target, or a target equal to the creator, the row reads
                // "Creator：content". With a different target it reads "Creator回复Target：content",
                // and the target's name is looked up by id through UserHelper.
                if (wd.getTo_user_id() == null) {
                    showName = setSpannable(wd.getCreater_id(),
                            wd.getCreater_name());
                } else if (!wd.getTo_user_id().equals(wd.getCreater_id())) {
                    showName = setSpannable(wd.getCreater_id(),
                            wd.getCreater_name());
                    dsTv.append(showName);
                    dsTv.append("回复");
                    String toName = UserHelper.getUserNameById(
                            wd.getTo_user_id(), this, null);
                    showName = setSpannable(wd.getTo_user_id(), toName);
                } else {
                    showName = setSpannable(wd.getCreater_id(),
                            wd.getCreater_name());
                }
                dsTv.append(showName);
                dsTv.append("：");
                // Appends the content after the name prefix already in the view, turning bracketed
                // emoticon codes into images where present.
                setContent(dsTv, wd.getContent());
                dsTv.setPadding(DensityHelper.dip2px(this, 5),
                        DensityHelper.dip2px(this, 2),
                        DensityHelper.dip2px(this, 5),
                        DensityHelper.dip2px(this, 2));
                dsTv.setMovementMethod(LinkMovementMethod.getInstance());
                dsTv.setBackgroundResource(R.drawable.tapable_dark_selector);
                setTextMsgLongClick(dsTv, wd.getContent());
                // Tapping another user's comment opens the keyboard with that user as the reply
                // target. Tapping your own comment does nothing.
                dsTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int userId = Utility.GetApplication(ReportIteam.this).getCurrentUser(false).getUser_id();
                        if (wd.getCreater_id() != userId) {
                            showKeyBoard(wd.getCreater_id());
                        }
                    }
                });
                ll_discusses.addView(dsTv);
            }
        }
        if (discusses.size() <= 0 && praises.size() <= 0) {
            iv_line.setVisibility(View.GONE);
        } else {
            iv_line.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the image grid with a column count chosen by image count: 1 image uses 1 column, 2 or
     * 4 images use 2 columns (so 4 fill a 2×2 grid), and 3, 5 or more images use 3 columns. With
     * no images the grid is hidden.
     */
    private void onUpdateImage() {
        if (images != null && images.size() > 0) {
            gv_img.setVisibility(View.VISIBLE);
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
                    // 图片地址
                    imageBrower(position, images);
                }
            });
        } else {
            gv_img.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps a name in a colored link without an underline that opens ReportDetail for that user
     * with request code 1001. The name must be non-null, since its length sets the span's range.
     */
    private SpannableString setSpannable(final Integer id, final String name) {
        SpannableString dsName = new SpannableString(name);
        dsName.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#7888a9"));
                ds.setUnderlineText(false); // 去掉下划线
            }

            @Override
            public void onClick(View widget) {
                hideKeyBoard();
                Intent intent = new Intent(ReportIteam.this, ReportDetail.class);
                intent.putExtra("userid", id);
                intent.putExtra("name", name);
                startActivityForResult(intent, 1001);
            }
        }, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return dsName;
    }

    private void setContent(TextView tv_content, String content) {
        // Only text containing both "[" and "]" goes through emoticon parsing, which writes its
        // result into the builder. Other text is appended as it is.
        if (content.contains("[") && content.contains("]")) {
            CharSequence c = content;
            SpannableStringBuilder style = new SpannableStringBuilder(c);
            style.clearSpans();
            EmoticonsRexgexUtils.setTextFace(this, tv_content, content, style,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv_content.append(style);
        } else {
            tv_content.append(content);
        }
    }

    /**
     * Passes the whole URL list plus the tapped index to the viewer, with the flag "web" as
     * image_flag. The list is passed as Serializable, which the ArrayList from Gson satisfies.
     */
    protected void imageBrower(int position, List<String> urls2) {
        Intent intent = new Intent(this, RenXinImageViewActivity.class);
        intent.putExtra("image_urls", (Serializable) urls2);
        intent.putExtra("image_index", position);
        intent.putExtra("image_flag", "web");
        startActivity(intent);
    }

    /**
     * A long press hides the keyboard and opens a copy dialog that copies the given content.
     * Returning true consumes the press so no click follows.
     */
    private void setTextMsgLongClick(TextView tv, final String content) {
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hideKeyBoard();
                DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
                dialog.showDialog(new DialogHelper.OnDialogListener() {
                    public void onClick() {
                        Utility.CopyText(content, tv.getContext());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Only a RESULT_OK return from a ReportDetail screen started with 1001 reloads the current
     * report. Other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                loadData();
            }
        }
    }

}
