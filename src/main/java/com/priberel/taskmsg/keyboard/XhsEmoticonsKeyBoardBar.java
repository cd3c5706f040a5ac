package com.priberel.taskmsg.keyboard;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.AudioRecorder;
import com.priberel.taskmsg.audio.RecordButton;
import com.priberel.taskmsg.keyboard.bean.EmoticonBean;
import com.priberel.taskmsg.keyboard.utils.EmoticonsKeyboardBuilder;
import com.priberel.taskmsg.keyboard.utils.Utils;
import com.priberel.taskmsg.keyboard.view.AutoHeightLayout;
import com.priberel.taskmsg.keyboard.view.EmoticonsEditText;
import com.priberel.taskmsg.keyboard.view.EmoticonsIndicatorView;
import com.priberel.taskmsg.keyboard.view.EmoticonsPageView;
import com.priberel.taskmsg.keyboard.view.EmoticonsToolBarView;
import com.priberel.taskmsg.keyboard.view.I.IEmoticonsKeyboard;
import com.priberel.taskmsg.keyboard.view.I.IView;

/**
 * 聊天输入栏：文字/语音切换、表情面板、“+”功能面板、发送
 */
public class XhsEmoticonsKeyBoardBar extends AutoHeightLayout implements IEmoticonsKeyboard, View.OnClickListener,
        EmoticonsToolBarView.OnToolBarItemClickListener {

    public static int FUNC_CHILLDVIEW_EMOTICON = 0;
    public static int FUNC_CHILLDVIEW_APPS = 1;

    public interface KeyBoardBarViewListener {
        void OnKeyBoardStateChange(int state, int height);

        void OnSendBtnClick(String msg);

        void OnVideoBtnClick();

        void OnMultimediaBtnClick();
    }

    public int keyHight = 0;// 底部（软键盘或功能面板）当前占用的高度
    public int mChildViewPosition = -1;

    private LinearLayout ll_keyboard;
    private EmoticonsPageView mEmoticonsPageView;
    private EmoticonsIndicatorView mEmoticonsIndicatorView;
    private EmoticonsToolBarView mEmoticonsToolBarView;
    private RelativeLayout rl_input;
    private LinearLayout ly_foot_func;
    private ImageView btn_face;
    private ImageView btn_voice_or_text;
    private RecordButton btn_voice;
    private ImageView btn_multimedia;
    private Button btn_send;
    private EmoticonsEditText et_chat;
    private boolean multimediaVisible = true;
    private KeyBoardBarViewListener mKeyBoardBarViewListener;

    public XhsEmoticonsKeyBoardBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_keyboardbar, this);
        initView();
    }

    private void initView() {
        ll_keyboard = (LinearLayout) findViewById(R.id.ll_keyboard);
        mEmoticonsPageView = (EmoticonsPageView) findViewById(R.id.view_epv);
        mEmoticonsIndicatorView = (EmoticonsIndicatorView) findViewById(R.id.view_eiv);
        mEmoticonsToolBarView = (EmoticonsToolBarView) findViewById(R.id.view_etv);
        rl_input = (RelativeLayout) findViewById(R.id.rl_input);
        ly_foot_func = (LinearLayout) findViewById(R.id.ly_foot_func);
        btn_face = (ImageView) findViewById(R.id.btn_face);
        btn_voice_or_text = (ImageView) findViewById(R.id.btn_voice_or_text);
        btn_voice = (RecordButton) findViewById(R.id.btn_voice);
        btn_multimedia = (ImageView) findViewById(R.id.btn_multimedia);
        btn_send = (Button) findViewById(R.id.btn_send);
        et_chat = (EmoticonsEditText) findViewById(R.id.et_chat);

        setAutoHeightLayoutView(ly_foot_func);
        btn_voice_or_text.setOnClickListener(this);
        btn_multimedia.setOnClickListener(this);
        btn_face.setOnClickListener(this);
        btn_send.setOnClickListener(this);

        mEmoticonsPageView.setOnIndicatorListener(new EmoticonsPageView.OnEmoticonsPageViewListener() {
            @Override
            public void emoticonsPageViewInitFinish(int count) {
                mEmoticonsIndicatorView.init(count);
            }

            @Override
            public void emoticonsPageViewCountChanged(int count) {
                mEmoticonsIndicatorView.setIndicatorCount(count);
            }

            @Override
            public void playTo(int position) {
                mEmoticonsIndicatorView.playTo(position);
            }

            @Override
            public void playBy(int oldPosition, int newPosition) {
                mEmoticonsIndicatorView.playBy(oldPosition, newPosition);
            }
        });
        mEmoticonsPageView.setIViewListener(new IView() {
            @Override
            public void onItemClick(EmoticonBean bean) {
                if (bean.getEventType() == EmoticonBean.FACE_TYPE_DEL) {
                    del();
                } else if (bean.getEventType() != EmoticonBean.FACE_TYPE_USERDEF) {
                    et_chat.requestFocus();
                    int index = et_chat.getSelectionStart();
                    Editable editable = et_chat.getEditableText();
                    if (index < 0) {
                        editable.append(bean.getContent());
                    } else {
                        editable.insert(index, bean.getContent());
                    }
                }
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {
            }

            @Override
            public void onPageChangeTo(int position) {
                mEmoticonsToolBarView.setToolBtnSelect(position);
            }
        });
        mEmoticonsToolBarView.setOnToolBarItemClickListener(this);

        et_chat.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_face.setImageResource(R.drawable.icon_face_nomal);
                    et_chat.setFocusable(true);
                    et_chat.setFocusableInTouchMode(true);
                }
                return false;
            }
        });
        et_chat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        updateSendButton();
    }

    private void updateSendButton() {
        boolean hasText = !TextUtils.isEmpty(et_chat.getText());
        boolean showSend = hasText || !multimediaVisible;
        btn_send.setVisibility(showSend ? VISIBLE : GONE);
        btn_multimedia.setVisibility(!showSend ? VISIBLE : GONE);
    }

    public EmoticonsEditText getEt_chat() {
        return et_chat;
    }

    public View getKeyboardLayout() {
        return ll_keyboard;
    }

    public EmoticonsToolBarView getEmoticonsToolBarView() {
        return mEmoticonsToolBarView;
    }

    public EmoticonsPageView getEmoticonsPageView() {
        return mEmoticonsPageView;
    }

    public void addFixedView(View view, boolean isRight) {
        mEmoticonsToolBarView.addFixedView(view, isRight);
    }

    /** 添加功能面板（如“+”里的应用网格），按添加顺序编号 */
    public void add(View view) {
        view.setVisibility(GONE);
        ly_foot_func.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /** 显示第 position 个功能面板 */
    public void show(int position) {
        int count = ly_foot_func.getChildCount();
        if (position < count) {
            for (int i = 0; i < count; i++) {
                ly_foot_func.getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
            }
            mChildViewPosition = position;
        }
    }

    public void del() {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        et_chat.onKeyDown(KeyEvent.KEYCODE_DEL, event);
    }

    public void clearEditText() {
        et_chat.setText("");
    }

    /** 语音/文字切换按钮 */
    public void setVideoVisibility(boolean visible) {
        btn_voice_or_text.setVisibility(visible ? VISIBLE : GONE);
        if (!visible) switchToText(false);
    }

    public void setMultimediaVisibility(boolean visible) {
        multimediaVisible = visible;
        updateSendButton();
    }

    public void setFaceVisibility(boolean visible) {
        btn_face.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setAudioRecorder(AudioRecorder recorder) {
        btn_voice.setAudioRecord(recorder);
    }

    public void setRecordListener(RecordButton.RecordListener listener) {
        btn_voice.setRecordListener(listener);
    }

    public void setOnKeyBoardBarViewListener(KeyBoardBarViewListener l) {
        this.mKeyBoardBarViewListener = l;
    }

    @Override
    public void setBuilder(EmoticonsKeyboardBuilder builder) {
        mEmoticonsPageView.setBuilder(builder);
        mEmoticonsToolBarView.setBuilder(builder);
    }

    private void switchToText(boolean openSoft) {
        rl_input.setVisibility(VISIBLE);
        btn_voice.setVisibility(GONE);
        btn_voice_or_text.setImageResource(R.drawable.icon_voice_nomal);
        if (openSoft) Utils.openSoftKeyboard(et_chat);
    }

    /** 显示某个功能面板；已显示该面板时切回软键盘 */
    private void toggleFunc(int position) {
        if (mKeyboardState == KEYBOARD_STATE_FUNC && mChildViewPosition == position && ly_foot_func.isShown()) {
            btn_face.setImageResource(R.drawable.icon_face_nomal);
            Utils.openSoftKeyboard(et_chat);
        } else {
            switchToText(false);
            show(position);
            btn_face.setImageResource(position == FUNC_CHILLDVIEW_EMOTICON ? R.drawable.icon_softkeyboard_nomal : R.drawable.icon_face_nomal);
            showView("showSoft");
            Utils.closeSoftKeyboard(mContext);
            keyHight = mAutoViewHeight;
            notifyState(mAutoViewHeight);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_send) {
            if (mKeyBoardBarViewListener != null) mKeyBoardBarViewListener.OnSendBtnClick(et_chat.getText().toString());
        } else if (id == R.id.btn_face) {
            toggleFunc(FUNC_CHILLDVIEW_EMOTICON);
        } else if (id == R.id.btn_multimedia) {
            if (mKeyBoardBarViewListener != null) mKeyBoardBarViewListener.OnMultimediaBtnClick();
            toggleFunc(FUNC_CHILLDVIEW_APPS);
        } else if (id == R.id.btn_voice_or_text) {
            if (rl_input.isShown()) {
                hideAutoView();
                rl_input.setVisibility(GONE);
                btn_voice.setVisibility(VISIBLE);
                btn_voice_or_text.setImageResource(R.drawable.icon_softkeyboard_nomal);
            } else {
                switchToText(true);
            }
            if (mKeyBoardBarViewListener != null) mKeyBoardBarViewListener.OnVideoBtnClick();
        }
    }

    @Override
    public void onToolBarItemClick(int position) {
        mEmoticonsPageView.setPageSelect(position);
    }

    private void notifyState(int height) {
        if (mKeyBoardBarViewListener != null) mKeyBoardBarViewListener.OnKeyBoardStateChange(mKeyboardState, height);
    }

    @Override
    public void hideAutoView() {
        super.hideAutoView();
        keyHight = 0;
        btn_face.setImageResource(R.drawable.icon_face_nomal);
    }

    @Override
    public void OnSoftPop(int height) {
        super.OnSoftPop(height);
        keyHight = height;
        btn_face.setImageResource(R.drawable.icon_face_nomal);
        notifyState(height);
    }

    @Override
    public void OnSoftClose(int height) {
        super.OnSoftClose(height);
        keyHight = mKeyboardState == KEYBOARD_STATE_FUNC ? mAutoViewHeight : 0;
        notifyState(keyHight);
    }

    @Override
    public void OnSoftChanegHeight(int height) {
        super.OnSoftChanegHeight(height);
        keyHight = height;
        notifyState(height);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && ly_foot_func.isShown()) {
            hideAutoView();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
