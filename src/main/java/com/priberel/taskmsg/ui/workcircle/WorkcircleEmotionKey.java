/*
 * Works as a bottom input bar that switches between the system soft keyboard and an emoticon panel
 * for an EmoticonsEditText supplied through setEdit. The constructor inflates emotion_key_view
 * into this layout and links the emoticon pages to the page indicator and the toolbar. Swiping
 * pages moves the indicator and selects the toolbar tab, and tapping a tab selects a page. The
 * inherited mKeyboardState records which input is up: showKey sets 102, and closing or reopening
 * the soft keyboard sets 100. The face button and the back key switch between the two.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priberel.taskmsg.R;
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
import com.priberel.taskmsg.util.Utility;

public class WorkcircleEmotionKey extends AutoHeightLayout implements
		IEmoticonsKeyboard, View.OnClickListener,
		EmoticonsToolBarView.OnToolBarItemClickListener {
	/**
	 * Indexes of ly_foot_func children used by show(); showKey passes the emoticon index 0.
	 */
	public static int FUNC_CHILLDVIEW_EMOTICON = 0;
	public static int FUNC_CHILLDVIEW_APPS = 1;

	private LinearLayout ll_keyboard;//包含了键盘

	private EmoticonsPageView mEmoticonsPageView;//emotion（表情视图）
	private EmoticonsIndicatorView mEmoticonsIndicatorView;
	private EmoticonsToolBarView mEmoticonsToolBarView;

	private LinearLayout ly_foot_func;//他是表情和加号的父布局
	// 公共view
	private ImageView btn_face;// 切换键盘表情图标
	private EmoticonsEditText et_chat;//输入框
	private RelativeLayout rl_emotion;//表情布局

	/**
	 * Index of the footer child that show() last made visible; it stays -1 until show runs with a
	 * valid index.
	 */
	public int mChildViewPosition = -1;

	public WorkcircleEmotionKey(Context context, AttributeSet attrs) {//从xml获取控件
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.emotion_key_view, this);
		initView();
	}

	/**
	 * 所有控件初始化
	 */
	private void initView() {
		ll_keyboard = (LinearLayout) findViewById(R.id.ll_keyboard);//从xml获取控件键盘
		mEmoticonsPageView = (EmoticonsPageView) findViewById(R.id.view_epv);//获取控件表情视图
		mEmoticonsIndicatorView = (EmoticonsIndicatorView) findViewById(R.id.view_eiv);//获取指标（点）
		mEmoticonsToolBarView = (EmoticonsToolBarView) findViewById(R.id.view_etv);//获取控件
		ly_foot_func = (LinearLayout) findViewById(R.id.ly_foot_func);//获取控件表情和加号显示的地方
		btn_face = (ImageView) findViewById(R.id.btn_face);//获取控件表情图标(开始时)
		rl_emotion = (RelativeLayout) findViewById(R.id.rl_emotion);//获取控件键盘布局

		this.setAutoHeightLayoutView(ly_foot_func);
		btn_face.setOnClickListener(this);//表情和键盘的显示隐藏
		
		mEmoticonsPageView.setOnIndicatorListener(new EmoticonsPageView.OnEmoticonsPageViewListener() {//设置指标监听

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

		mEmoticonsPageView.setIViewListener(new IView() {//设置控件监听（他是表情）

			@Override
			public void onItemClick(EmoticonBean bean) {//点击表情
				// Emoticon taps do nothing until setEdit has supplied an edit text. Focus is
				// forced first so the edit lands in that field.
				if (et_chat != null ) {
					et_chat.setFocusable(true);
					et_chat.setFocusableInTouchMode(true);
					et_chat.requestFocus();
					// Event type 1 sends a delete key press, as backspace would, and type 2 does
					// nothing. Any other type inserts the bean's content at the cursor, or appends
					// it when getSelectionStart is negative.
					if (bean.getEventType() == 1L) {//删除图标
						KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_DEL);
						et_chat.onKeyDown(KeyEvent.KEYCODE_DEL, event);
					} else if(bean.getEventType() != 2L){//插入表情内容
						int index = et_chat.getSelectionStart();
						Editable editable = et_chat.getEditableText();
						if (index < 0) {
							editable.append(bean.getContent());						
						} else {
							editable.insert(index, bean.getContent());
						}
						  
					}
				}
			      
			}

			@Override
			public void onItemDisplay(EmoticonBean bean) {

			}

			@Override
			public void onPageChangeTo(int position) {
				mEmoticonsToolBarView.setToolBtnSelect(position);//同步工具栏选中项
			}
		});

		mEmoticonsToolBarView
				.setOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {

					@Override
					public void onToolBarItemClick(int position) {
							mEmoticonsPageView.setPageSelect(position);//设置页面被选中的部分
					}
				});

		// Touching the emoticon area closes both the panel and the soft keyboard and resets the
		// face icon. Returning false leaves the touch unconsumed, so the touched views still
		// handle it.
		rl_emotion.setOnTouchListener(new View.OnTouchListener() {//选择表情时键盘隐藏功能。根据返回值判断

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideAutoView();//隐藏表情和键盘（显示键盘）
				Utils.closeSoftKeyboard(mContext);//隐藏键盘（让软键盘  隐藏 ）
				btn_face.setImageResource(R.drawable.icon_face_nomal);
				return false;
			}
		});
	}

	/**
	 * 设置EditText控件
	 * 
	 */
	public void setEdit(EmoticonsEditText editText) {
		// Must be called before showKey, and before the face button switches back to the keyboard,
		// because both use et_chat without a null check.
		et_chat = editText;
	}

	public LinearLayout getKeyboardLayout() {
		return this.ll_keyboard;
	}

	public EmoticonsToolBarView getEmoticonsToolBarView() {
		return mEmoticonsToolBarView;
	}//被其他类调用，主要用于获取工具栏

	public EmoticonsPageView getEmoticonsPageView() {
		return mEmoticonsPageView;
	}//被其他类调用 主要用于获取表情视图

	public void addToolView(int icon) {
		// Icons are added only for positive resource ids.
		if (mEmoticonsToolBarView != null && icon>0)
		{
			mEmoticonsToolBarView.addData(icon);
		}
	}
	
	public void addFixedView(View view, boolean toRight) {
		if (mEmoticonsToolBarView != null)
			mEmoticonsToolBarView.addFixedView(view, toRight);
	}
	
	/**
	 * 删除操作
	 */
	public void del() {
		if (et_chat != null) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL);
			et_chat.onKeyDown(KeyEvent.KEYCODE_DEL, event);
		}
	}

	@Override
	public void setBuilder(EmoticonsKeyboardBuilder builder) {
		// Both views get the same builder, so toolbar tabs and emoticon pages match by position.
		mEmoticonsPageView.setBuilder(builder);//设置了表情的界面
		mEmoticonsToolBarView.setBuilder(builder);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK://返回按钮
			// Back closes the footer panel when it is on screen and consumes the event. Otherwise
			// the key goes through the default dispatch, so back behaves as usual.
			if (ly_foot_func != null && ly_foot_func.isShown()) {//对键盘进行隐藏
				hideAutoView();
				btn_face.setImageResource(R.drawable.icon_face_nomal);
				flag = true;
			} else {
				flag = super.dispatchKeyEvent(event);
			}
			break;
		default:
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_face:
			// States 100 and 103 open the emoticon panel. State 102, which showKey sets, reopens
			// the soft keyboard and records 100. Any other state leaves the button inert.
			switch (mKeyboardState) {
			case 100:
			case 103:{//显示表情面板
				showKey();
			}
				break;
			case 102: {//从表情面板切回软键盘
				btn_face.setImageResource(R.drawable.icon_face_nomal);
				Utils.openSoftKeyboard(et_chat);
				mKeyboardState = 100;
			}
				break;

			default:
				break;
			}

			break;
		}
	}

	//展示表情键盘
	public void showKey() {
		// Needs setEdit first. It shows footer child 0 and swaps the button to the keyboard icon.
		// It also closes the soft keyboard so the panel takes its place, and records 102 so the
		// next tap goes back to typing.
		et_chat.requestFocus();
		show(FUNC_CHILLDVIEW_EMOTICON);
		btn_face.setImageResource(R.drawable.icon_softkeyboard_nomal);
		showView("showSoft");//把底部头部显示出来
		Utils.closeSoftKeyboard(mContext);
		mKeyboardState = 102;
	}
	/**
	 * 添加功能视图
	 */
	public void add(View view) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Views are appended in call order, so their index in ly_foot_func is what show() later
		// receives.
		ly_foot_func.addView(view, params);
	}

	/**
	 * 显示哪个控件。（表情和+好）
	 */
	public void show(int position) {
		int count = ly_foot_func.getChildCount();
		// An index at or past the child count changes nothing. For example, with two children
		// show(1) hides child 0, shows child 1 and sets mChildViewPosition to 1.
		if (position < count ) {
			for (int i = 0; i < count; i++) {//当点击表情时，位置为0
				if (i == position) {
					ly_foot_func.getChildAt(i).setVisibility(View.VISIBLE);//显示表情视图
					mChildViewPosition = i;
				} else {
					ly_foot_func.getChildAt(i).setVisibility(View.GONE);
				}
			}
		}
	}
		
	public ImageView getBtnFace() {
		return this.btn_face;
	}

	@Override
	public void OnSoftPop(int height) {
		super.OnSoftPop(height);
		// The icon change is posted so it runs after the current callback, on the UI thread.
		this.post(new Runnable() {
			@Override
			public void run() {
				btn_face.setImageResource(R.drawable.icon_face_nomal);
		
				Utility.DebugMsg("OnSoftPop");
			}
		});
	}

	@Override
	public void OnSoftClose(int height) {
		super.OnSoftClose(height);
		// After the soft keyboard closes, the state returns to 100, so the next face-button tap
		// opens the emoticon panel.
		btn_face.setImageResource(R.drawable.icon_softkeyboard_nomal);
		this.mKeyboardState = 100;
	}

	@Override
	public void OnSoftChanegHeight(int height) {
		super.OnSoftChanegHeight(height);
		Utility.DebugMsg("OnSoftChanegHeight");
	}

	@Override
	public void onToolBarItemClick(int position) {
	}

}
