/*
 * Builds a chat screen. Its bottom bar combines text input, emoticons, voice recording and a paged
 * grid of function shortcuts, and a row of toggle tabs filters by message kind. onCreate sets
 * currentUser and a main-thread Handler before calling findView, which needs both. findView builds
 * the shortcut list from string arrays, splits it into pages of eight shown as four-column grids
 * in a ViewPager, and keeps a dot indicator in step with the selected page. A tab click clears
 * msgList, sets curType and leaves only the pressed toggle checked.
 */
package com.priberel.taskmsg.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.AudioRecorder;
import com.priberel.taskmsg.audio.RecordButton;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.taskmsg.keyboard.bean.EmoticonBean;
import com.priberel.taskmsg.keyboard.view.EmoticonsToolBarView;
import com.priberel.taskmsg.keyboard.view.I.IView;
import com.priberel.taskmsg.ui.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天首页
 */

public class ChatTestActivity extends BaseActivity {
	private XhsEmoticonsKeyBoardBar kv_bar;

	/**
	 * When non-empty, findView uses the group string arrays and checks the user's disable_taskmsg
	 * flag.
	 */
	private String groupType = "group";
	private ImageView img_tab;
	private LinearLayout ll_navigation;
	private ToggleButton tb_all;

	//4.设置数据源
	private List<View> gridLists;
	private List<Msg> msgList = new ArrayList<>();
	private Local_user currentUser;
	/**
	 * Filled by findView; the page adapters and every grid click listener index into this same
	 * list.
	 */
	private ArrayList<AppBean> mAppBeanList = new ArrayList<>();
	private Handler handler;
	/**
	 * 0 means the navigation panel is hidden and 1 means it is shown; onTabClick flips it.
	 */
	private int navigation=0;
	/**
	 * Set by onChatTabClick to one of all, taskmsg, file, image, voice or video.
	 */
	private String curType = "all";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_test);
		// Order matters: findView reads currentUser for the recorder's cache directory and posts
		// through handler, so both must exist before it runs.
		currentUser = app.getCurrentUser(false);
		handler = new Handler();
		gridLists = new ArrayList<View>();
		findView();
		img_tab = (ImageView)findViewById(R.id.img_tab);
		ll_navigation = (LinearLayout)findViewById(R.id.ll_navigation);
		tb_all = (ToggleButton)findViewById(R.id.tb_all);
		// Starts with the all tab checked, matching the initial curType of "all".
		tb_all.setChecked(true);
	}

	public void findView(){
		kv_bar = (XhsEmoticonsKeyBoardBar)findViewById(R.id.kv_bar);
		//设置表情
		kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View toolBtnView = inflater.inflate(R.layout.view_toolbtn_right_simple, null);

		toolBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				kv_bar.del();
			}
		});
		kv_bar.addFixedView(toolBtnView, true);
		//设置语音录制
		kv_bar.setAudioRecorder(new AudioRecorder(currentUser.getCacheDir()+ "voice/", ChatTestActivity.this));
		// recordEnd's first argument is used as a file path. The check is posted through the
		// main-thread handler because a Toast must be shown on the UI thread.
		kv_bar.setRecordListener(new RecordButton.RecordListener() {
			@Override
			public void recordEnd(final String duration, final int records) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						File file = new File(duration);// 文件对象
						// A missing file or a zero-length file counts as a failed recording.
						if (!file.exists() || file.length() <=0) {
							Toast.makeText(ChatTestActivity.this, "语音录制失败,请重新录制", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			@Override
			public void recordStart() {

			}
		});

		final View view = inflater.inflate(R.layout.view_apps, null);
		kv_bar.add(view);
		String[] funcArray = getResources().getStringArray(R.array.apps_func);
		String[] funcIconArray = getResources().getStringArray(R.array.apps_func_icon);
		boolean isShowTaskMsg = true;
		//群聊
		if (!TextUtils.isEmpty(groupType)) {
			funcArray = getResources().getStringArray(R.array.apps_text_group);
			funcIconArray = getResources().getStringArray(R.array.apps_icon_group);
		// Entries are hidden only when this is exactly 1; null or any other value keeps them.
		Integer disable_taskmsg = app.getCurrentUser(false).getDisable_taskmsg();
			if (disable_taskmsg!= null&&disable_taskmsg==1) {
				isShowTaskMsg = false;
			}
		}

		mAppBeanList.clear();
		AppBean appBean;
		// id keeps the original array index, so after index 2 is skipped the next bean has id 3
		// but sits at list position 2.
		for (int i = 0; i < funcArray.length; i++) {
			if (funcArray[i].contains("任讯") && !isShowTaskMsg) {
				continue;
			}
			appBean = new AppBean();
			appBean.setId(i);
			appBean.setIcon(funcIconArray[i]);
			appBean.setFuncName(funcArray[i]);
			mAppBeanList.add(appBean);
		}

		FrameLayout ll_view = (FrameLayout) view.findViewById(R.id.ll_view);
		//2.2将数据源添加至ViewPager
		final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		final GridView gv_apps = (GridView)view.findViewById(R.id.gv_apps);
		final LinearLayout indicator = (LinearLayout)view.findViewById(R.id.indicator);
		// In the outer view the grid is hidden and the FrameLayout holding the ViewPager is shown
		// instead.
		gv_apps.setVisibility(View.GONE);
		ll_view.setVisibility(View.VISIBLE);

		// Pages of eight, rounded up: 10 items give ceil(1.25) = 2 pages, and 0 items give 0
		// pages.
		final int pageCount = (int)Math.ceil(mAppBeanList.size()*1.0/8);
		//2.1每页一个GridView，添加至数据源

		for(int i = 0; i< pageCount; i++){
			// Each page inflates its own copy of view_apps and uses only its grid. The adapter
			// receives the page index i and the page size 8.
			View itmeView = inflater.inflate(R.layout.view_apps, null);
			GridView gridView = (GridView) itmeView.findViewById(R.id.gv_apps);
			gridView.setNumColumns(4);
			AppsAdapter appsAdapter = new AppsAdapter(this, mAppBeanList, i, 8);
			gridView.setAdapter(appsAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView,
										View itemView, int position, long id) {
					// Maps a cell back to the full list. Cell 2 on page 1 gives 2 + 1*8 = 10.
					int currentItmePosition = position + viewPager.getCurrentItem()*8;
					AppBean appBean = mAppBeanList.get(currentItmePosition);
					Toast.makeText(ChatTestActivity.this, appBean.getFuncName(), Toast.LENGTH_SHORT).show();
					// Branches on the list position, not the bean's id, so after a skipped entry
					// the case numbers follow the shifted list.
					switch (currentItmePosition) {
						case 0://发送文件

									break;
						case 1://相册
									break;
						case 2://拍摄
									break;
						case 3://位置
							break;
						case 4:

							break;
						case 5://转账
					           break;
						case 6://名片
							break;
						case 7://语音输入
							break;
					}
				}
			});
			gridLists.add(itmeView);
		}
		//3.设置Adapter
		MyViewPagerAdapter pagerAdapter = new MyViewPagerAdapter(gridLists);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				updatePageIndicator(indicator, position, pageCount);
			}
		});
		// onPageSelected fires only on a change, so the dots for page 0 are drawn here.
		if (pageCount > 1) {
			updatePageIndicator(indicator, 0, pageCount);
		}

		kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener(){
			@Override
			public void onToolBarItemClick(int position) {
				// Toolbar positions 3, 4 and 5 open the panel with the same number; other
				// positions are ignored here.
				if(position == 3) {
					kv_bar.show(3);
				}else if(position == 4) {
					kv_bar.show(4);
				}else if(position == 5){
					kv_bar.show(5);
				}
			}
		});
		kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
			@Override
			public void onItemDisplay(EmoticonBean bean) {
			}

			@Override
			public void onPageChangeTo(int position) {
			}

			@Override
			public void onItemClick(EmoticonBean bean) {
				if(bean.getEventType() == 2){
				}
			}
		});
		kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
			@Override
			public void OnKeyBoardStateChange(int state, int height) {
			}

			@Override
			public void OnSendBtnClick(String msg) {
				check(msg);
			}

			@Override
			public void OnVideoBtnClick() {

			}

			@Override
			public void OnMultimediaBtnClick() {

			}
		});
		kv_bar.getEt_chat().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

		/**
		 * Rebuilds all dots on each call. The selected dot is sized 30 by 30 pixels, the others
		 * wrap their image, and every dot has 5 px side and 10 px top and bottom margins. With one
		 * page or none the row is hidden.
		 */
		protected final void updatePageIndicator(final LinearLayout indicator, final int index, final int size) {
			indicator.removeAllViews();
			for (int i = 0; i < size; i++) {
				final ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params_linear.setMargins(5, 10, 5, 10);
				if (index == i) {
					params_linear.width = 30;
					params_linear.height = 30;
					imageView.setImageResource(R.drawable.indicator_point_select);
				} else {
					imageView.setImageResource(R.drawable.indicator_point_nomal);
				}
				indicator.addView(imageView, params_linear);
			}
			if (size <= 1) {
				indicator.setVisibility(View.GONE);
			} else {
				indicator.setVisibility(View.VISIBLE);
			}
		}

	/**
	 * Starts a new background thread on each call; the send text is captured as url.
	 */
	private void check(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {

			}
		}).start();
	}

	/**
	 * Each click flips between showing the panel with a down arrow and hiding it with an up arrow.
	 */
	public void onTabClick(View v){
		if(navigation == 0){
			navigation = 1;
			img_tab.setImageResource(R.drawable.arrow_down);
			ll_navigation.setVisibility(View.VISIBLE);
		}else{
			navigation = 0;
			img_tab.setImageResource(R.drawable.arrow_up);
			ll_navigation.setVisibility(View.GONE);
		}
	}

	/**
	 * 聊天页Tab点击事件
	 * @param v
	 */
	public void onChatTabClick(View v){
		// Clearing happens before the type changes, so the list never mixes entries from two
		// types.
		msgList.clear();
		// Toggle buttons flip on their own, so this forces single selection. An id that is not in
		// the tab list unchecks every tab, and the switch below then leaves curType unchanged.
		updateSelectedStatue(v.getId());
		switch (v.getId()){
			case R.id.tb_all://"全部"
				curType = "all";
				break;
			case R.id.tb_taskmsg://"任务"
				curType = "taskmsg";
				break;
			case R.id.tb_file://文件
				curType = "file";

				break;
			case R.id.tb_pic://图片
				curType = "image";
				break;
			case R.id.tb_voice://语音
				curType = "voice";

				break;
			case R.id.tb_video://视频
				curType = "video";
				break;
		}
	}

	/**
	 * 更新选中状态
	 * @param sid 当前选中ID
	 */
	private void updateSelectedStatue(int sid){
		// Must list the same tabs that onChatTabClick handles.
		int[] ids = {R.id.tb_all,R.id.tb_taskmsg,R.id.tb_file,R.id.tb_pic,R.id.tb_voice,R.id.tb_video};
		ToggleButton tb;
		for (int i = 0; i < ids.length;i++){
			tb = (ToggleButton)findViewById(ids[i]);
			if (ids[i] == sid){
				tb.setChecked(true);
			}else{
				tb.setChecked(false);
			}
		}
	}

	//自定义ViewPager适配器
	public class MyViewPagerAdapter extends PagerAdapter{
		/**
		 * Holds the same list object passed in (gridLists), not a copy.
		 */
		private List<View> mViewList;

		public MyViewPagerAdapter(List<View> mViewList) {
			this.mViewList = mViewList;
		}

		/**
		 * 删除页卡
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			// Detaches the prebuilt page view; the view stays in the list and is reused when the
			// page is instantiated again.
			container.removeView(mViewList.get(position));//删除页卡
		}

		/**
		 * 这个方法用来实例化页卡
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity.
			container.addView(mViewList.get(position));//添加页卡
			return mViewList.get(position);
		}

		@Override
		public int getCount() {
			// A null list yields zero pages.
			return mViewList==null?0:mViewList.size();//返回页卡的数量
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
	}
}
