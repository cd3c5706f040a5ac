/*
 * Shows one contact's profile. onCreate reads the "userid" extra, shows any cached Sys_user row
 * from the local database at once, then fetches the same user from the server on a background
 * thread, saves it, and redraws. Redraws always go through a Handler created on the main thread.
 * The shared user field is read by the click handlers, the long-press copy dialogs and the avatar
 * broadcast receiver, so most of them check it for null first: it stays null until either the
 * cache or the server supplies it. The bottom action bar follows the current account's disable
 * flags, and the toolbar "more" button is built from a one-entry menu that shares the contact card
 * by SMS.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Sys_user;
import com.priberel.taskmsg.db.Sys_userDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.mail.MailBean;
import com.priberel.taskmsg.ui.mail.MailHomeActivity;
import com.priberel.taskmsg.ui.mail.MailSendActivity;
import com.priberel.taskmsg.ui.mail.MailUtil;
import com.priberel.taskmsg.ui.renxin.RenXinSendActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewUserActivity extends BaseActivity {
	private PopupWindow popMoreMenu;
	private ImageView photo;
	private TextView textUserName, textViewDepName, textViewEmail, textViewMobile, textViewPost, tv_tel_short, tv_tel_work,
			tv_tel_home, tv_tel_other, textViewMotto, tv_netstatus;

	/**
	 * Starts as the locally cached record, or null. The background fetch fills or creates it and
	 * later callbacks read it, so they see whichever version arrived last.
	 */
	private Sys_user user;
	private LinearLayout line_set_chat;
	private LinearLayout line_bootom;// 这是底部的聊天和任务的linearlayout
	private LinearLayout ll_chat;
	private LinearLayout ll_sendMsg;// 发送任务
    private LinearLayout mobilePhone;//手机电话
    private LinearLayout mobileShortPhone;
    private LinearLayout workPhone;
    private LinearLayout homePhone;
    private LinearLayout otherPhone;
    private LinearLayout meail;
	/**
	 * Stays -1 when the intent carries no "userid" extra. The database query and server request
	 * then run with -1.
	 */
	private int userId = -1;
	/**
	 * Created in onCreate on the main thread, so every runnable posted to it updates views on the
	 * UI thread, even when it is posted from the fetch thread.
	 */
	private Handler handler;
	private Receiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_viewuser);

        //控件初始化
        meail = (LinearLayout) findViewById(R.id.line_set_message);
        otherPhone = (LinearLayout)findViewById(R.id.ll_tel_other);
        homePhone = (LinearLayout)findViewById(R.id.ll_tel_home);
        workPhone = (LinearLayout)findViewById(R.id.ll_tel_work);
        mobileShortPhone = (LinearLayout) findViewById(R.id.ll_tel_short);
        mobilePhone = (LinearLayout)findViewById(R.id.ll_mobile);

		photo = (ImageView) findViewById(R.id.photo);
		textUserName = (TextView) findViewById(R.id.username);
		textViewDepName = (TextView) findViewById(R.id.dep);
		textViewEmail = (TextView) findViewById(R.id.email);
		textViewMobile = (TextView) findViewById(R.id.mobile);
		textViewPost = (TextView) findViewById(R.id.post);
		textViewMotto = (TextView) findViewById(R.id.motto);
		tv_tel_short = (TextView) findViewById(R.id.tv_tel_short);
		tv_tel_work = (TextView) findViewById(R.id.tv_tel_work);
		tv_tel_home = (TextView) findViewById(R.id.tv_tel_home);
		tv_tel_other = (TextView) findViewById(R.id.tv_tel_other);
		tv_netstatus = (TextView) findViewById(R.id.netstatus);
		line_set_chat = (LinearLayout) findViewById(R.id.line_set_chat);
		line_bootom = (LinearLayout) findViewById(R.id.line_bootom);
		ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
		ll_sendMsg = (LinearLayout) findViewById(R.id.ll_sendMsg);
		TextView txt = (TextView) findViewById(R.id.txt_title);
		txt.setText("用户信息");

        //各项指标初始化的时候处理长按事件
        setTextMsgLongClick(mobilePhone,0);
        setTextMsgLongClick(mobileShortPhone,1);
        setTextMsgLongClick(workPhone,2);
        setTextMsgLongClick(homePhone,3);
        setTextMsgLongClick(otherPhone,4);
        setTextMsgLongClick(meail,5);

		// Must exist before showUser and before the fetch thread starts, because both post
		// runnables through it.
		handler = new Handler();
		
		// Must run before showUser, whose runnable uses imageLoader and defaultDisplayImageOptions
		// to draw the avatar.
		initImg();
		userId = getIntent().getIntExtra("userid", -1);

		try {
			final Sys_userDao dao = DBHelper.getSession(this, false)
					.getSys_userDao();
			// limit(1) plus unique() yields one matching row by server id, or null when the user
			// was never cached.
			user = dao.queryBuilder()
					.where(Sys_userDao.Properties.Server_id.eq(userId)).limit(1)
					.unique();
			if (user != null) {
				showUser();
			}
			// The network call runs off the main thread. Any failure inside it, including a parse
			// error, is only printed, and the cached view stays as it was.
			new Thread(new Runnable() {
				public void run() {

					try {
						getUserFromServer(userId, dao);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			Utility.DebugError(e);
		}

		initReceiver();//处理头像改变监听
		setBottomView();//处理自己查看

        //分享名片
        ArrayList<Map<String, Object>> moreMenuList=new ArrayList<Map<String,Object>>();
        Map<String,Object> newTaskMap;
        newTaskMap=new HashMap<String, Object>();
        newTaskMap.put("text","分享名片");
        newTaskMap.put("onClick",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    shareCard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        moreMenuList.add(newTaskMap);
        createMoreMenu(moreMenuList);
	}

    private DisplayImageOptions defaultDisplayImageOptions;
	/**
	 * Avatars are decoded as RGB_565, cached in memory only, drawn as circles and stretched to the
	 * view size. imageLoader is also assigned here.
	 */
	private void initImg() {
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
		imageLoader=BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_userHead);
	}

	/**
	 * 设置底部布局的显示
	 */
	private void setBottomView() {
		// The three flags are nullable Integers, and null counts as "not disabled". Each check
		// tests for null before unboxing, because comparing a null Integer to 1 would throw.
		Local_user curUser = app.getCurrentUser(false);
		Integer disable_taskmsg = curUser.getDisable_taskmsg();
		Integer disable_chat = curUser.getDisable_chat();
		Integer disable_msg_center = curUser.getDisable_msg_center();

		// 禁用信息中心
		if (disable_msg_center != null && disable_msg_center == 1) {
			line_set_chat.setVisibility(View.GONE);
			if (disable_taskmsg != null && disable_taskmsg == 1) {
				line_bootom.setVisibility(View.GONE);
			} else {

				ll_chat.setVisibility(View.GONE);

			}
		} else if (userId == curUser.getUser_id()) {
			line_set_chat.setVisibility(View.GONE);
			if (disable_taskmsg != null && disable_taskmsg == 1) {
				line_bootom.setVisibility(View.GONE);
			} else {

				ll_chat.setVisibility(View.GONE);

			}
		} else if (disable_chat != null && disable_chat == 1) {

			line_set_chat.setVisibility(View.GONE);
			if (disable_taskmsg != null && disable_taskmsg == 1) {
				line_bootom.setVisibility(View.GONE);
			} else {

				ll_chat.setVisibility(View.GONE);

			}
		} else {

			// Only the last branch keeps the chat button. Here, at most the send-task button is
			// hidden.
			if (disable_taskmsg != null && disable_taskmsg == 1) {

				ll_sendMsg.setVisibility(View.GONE);
			}
		}

	}

    /**
     * 长按手机按键复制事件
     */
    private void setTextMsgLongClick(final LinearLayout tv, final int type) {
        // A long press opens a "copy" confirmation, and confirming copies the field picked by
        // type. user is read when the dialog is confirmed, so it reflects a server refresh that
        // arrived in the meantime.
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
                dialog.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        // Nothing is copied while no user is loaded, or when the chosen field is
                        // empty.
                        if (user != null) {
                            switch (type) {
                                case 0:// 手机
                                    if (!TextUtils.isEmpty(user.getMobile())) {
                                        Utility.CopyText(user.getMobile(), tv.getContext());
                                    }
                                    break;
                                case 1:
                                    if (!TextUtils.isEmpty(user.getTel_short())) {
                                        Utility.CopyText(user.getTel_short(), tv.getContext());
                                    }
                                    break;
                                case 2:// 工作
                                    if (!TextUtils.isEmpty(user.getTel_work())) {
                                        Utility.CopyText(user.getTel_work(), tv.getContext());
                                    }
                                    break;
                                case 3:// ZHUJIA
                                    if (!TextUtils.isEmpty(user.getTel_home())) {
                                        Utility.CopyText(user.getTel_home(), tv.getContext());
                                    }
                                    break;
                                case 4:// qita
                                    if (!TextUtils.isEmpty(user.getTel_other())) {
                                        Utility.CopyText(user.getTel_other(), tv.getContext());
                                    }
                                    break;
                                case 5: // emall
                                    if (!TextUtils.isEmpty(user.getEmail())) {
                                        Utility.CopyText(user.getEmail(), tv.getContext());
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
                // Returning true consumes the long press, so the row's normal click (dialing in
                // onMobileClick) is not also triggered.
                return true;
            }
        });
    }


	/**
	 * Runs on the fetch thread. A response code of "0" means success. If no cached row existed, a
	 * new Sys_user is created with a fresh GUID as its local id and the requested server id.
	 */
	private void getUserFromServer(final int userId, Sys_userDao dao)
			throws Exception {
		HashMap<String, Object> argsMap = new HashMap<String, Object>();
		argsMap.put("userId", userId);//获取这条数据
		final HashMap<String, Object> resMap = ServerHelper.RequestService("sys",
				"user/get", argsMap, app);
		if (resMap.get("code").toString().equals("0")) {
			if (user == null) {
				user = new Sys_user();
				user.setId(Utility.GetGUID());
				user.setServer_id(userId);
			}
			// dep_name may appear both at the top level and inside "user". The nested value is
			// written later, so it wins when both are present.
			if (resMap.get("dep_name") != null) {
				user.setDep_name(resMap.get("dep_name").toString());
			}
			HashMap<String, Object> userMap = (HashMap<String, Object>) resMap
					.get("user");
			user.setCode(userMap.get("code").toString());
			user.setName(userMap.get("name").toString());
			// Optional fields are overwritten only when their key is present, so a missing key
			// keeps the cached value.
			if (userMap.get("post") != null) {
				user.setPost(userMap.get("post").toString());
			}
			if (userMap.get("motto") != null) {
				user.setMotto(userMap.get("motto").toString());
			}
			if (userMap.get("email") != null) {
				user.setEmail(userMap.get("email").toString());
			}
			if (userMap.get("mobile") != null) {
				user.setMobile(userMap.get("mobile").toString());
			}
			if (userMap.get("tel_short") != null) {
				user.setTel_short(userMap.get("tel_short").toString());
			}
			if (userMap.get("tel_work") != null) {
				user.setTel_work(userMap.get("tel_work").toString());
			}
			if (userMap.get("tel_home") != null) {
				user.setTel_home(userMap.get("tel_home").toString());
			}
			if (userMap.get("tel_other") != null) {
				user.setTel_other(userMap.get("tel_other").toString());
			}
			if (userMap.get("sex") != null) {
				// sex, dep_id and head_id are parsed from their string form. A non-numeric value
				// throws, and that exception reaches the thread's catch before anything is saved.
				user.setSex(Integer.valueOf(userMap.get("sex").toString()));
			}
			if (userMap.get("dep_id") != null) {
				user.setDep_id(Integer.valueOf(userMap.get("dep_id").toString()));
			}
			if (userMap.get("dep_name") != null) {
				user.setDep_name(userMap.get("dep_name").toString());
			}
			if (userMap.get("head_id") != null) {
				user.setHead_id(Integer.valueOf(userMap.get("head_id")
						.toString()));
				ServerHelper.CheckUserHead(app, "" + userId, userMap);
			}
			if (userMap.get("netstatus") != null) {
				user.setNetstatus(userMap.get("netstatus").toString());
			}

			// The record is persisted before the redraw, so the next visit can show it from the
			// cache.
			dao.insertOrReplace(user);
			showUser();

			// 更新组织架构
			HashMap<String, Object> users = (HashMap<String, Object>) app
					.getOrg().get("users");
			HashMap<String, Object> cacheUser = null;
			if (users.containsKey("" + userId)) {
				cacheUser = (HashMap<String, Object>) users.get("" + userId);
			} else if (app.getOrg().containsKey("friends")) {
				HashMap<String, Object> firends = (HashMap<String, Object>) app
						.getOrg().get("friends");
				if (firends != null) {
					cacheUser = (HashMap<String, Object>) firends.get("" + userId);
				}
			}

			if (cacheUser != null) {
				cacheUser.put("code", user.getCode());
				cacheUser.put("name", user.getName());
				cacheUser.put("sex", user.getSex());
				cacheUser.put("head_id", user.getHead_id());
				app.SaveOrgStruct();
			}
		} else {
			// On failure the server's message is shown as a Toast, posted to the main thread
			// because this method runs on a worker thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ViewUserActivity.this,
							resMap.get("message").toString(),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

    private  ImageLoader imageLoader;
	/**
	 * Called both from onCreate (main thread) and from the fetch thread. It always posts, so all
	 * view updates happen on the UI thread, and the runnable reads user when it runs.
	 */
	private void showUser() {
		if (user != null) {
			handler.post(new Runnable() {
				public void run() {
					textViewMobile.setText(user.getMobile());
					tv_tel_short.setText(user.getTel_short());
					tv_tel_work.setText(user.getTel_work());
					tv_tel_home.setText(user.getTel_home());
					tv_tel_other.setText(user.getTel_other());
					textViewPost.setText(user.getPost());
					textViewDepName.setText(user.getDep_name());
					textViewEmail.setText(user.getEmail());
					textViewMotto.setText(user.getMotto());
					textUserName.setText(user.getName());
					tv_netstatus.setText(user.getNetstatus());
					try {
						// An avatar failure is only printed, so the text fields above stay filled
						// in.
						String headPath = UserHelper.getUserHead(ViewUserActivity.this, userId, user.getHead_id(), user.getSex());
						imageLoader.displayImage(headPath, photo, defaultDisplayImageOptions);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}

	/**
	 * -1 is Activity.RESULT_OK.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			setResult(-1);
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	/**
	 * Maps the clicked row to a phone field. Any other view id leaves tel null and nothing
	 * happens. ACTION_DIAL only opens the dialer with the number filled in; it does not place the
	 * call.
	 */
	public void onMobileClick(View v) {
		if (user != null) {
			String tel = null;
			if (v.getId() == R.id.ll_mobile) {
				tel = user.getMobile();
			} else if (v.getId() == R.id.ll_tel_short) {
				tel = user.getTel_short();
			} else if (v.getId() == R.id.ll_tel_work) {
				tel = user.getTel_work();
			} else if (v.getId() == R.id.ll_tel_home) {
				tel = user.getTel_home();
			} else if (v.getId() == R.id.ll_tel_other) {
				tel = user.getTel_other();
			}

			if (tel != null && !TextUtils.isEmpty(tel)) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ tel));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				this.startActivity(intent);
			}
		}
	}

	/**
	 * 聊天点击事件
	 */
	public void onChatClick(View v) {
		// The display name comes from the on-screen text view, which is empty until a user has
		// been shown. The profile closes after the chat opens.
		ApplicationHelper.openChat(ViewUserActivity.this, "" + userId, null,
				null, textUserName.getText().toString(), null, null);
		finish();
	}

	/**
	 * 任务点击事件
	 */
	public void onTaskClick(View v) {
		// The target user id is passed as a string under "userId", and this profile closes
		// afterwards.
		Intent intent = new Intent(ViewUserActivity.this,
				RenXinSendActivity.class);
		intent.putExtra("isRebackMessage", true);
		intent.putExtra("userId", "" + userId);
		startActivity(intent);
		finish();
	}

	/**
	 * 邮件处理事件
	 */
	public void onEmailClick(View v) {
		// Does nothing when mail is not enabled. The saved mail account is stored under "<current
		// user id>_mail". With no saved account the mail home screen opens so the user can log in
		// first. Otherwise a compose screen opens, but only when this contact has an email
		// address.
		if (Utility.isShowMail(app)) {
			MailBean bean = MailUtil.getData(this, app.getCurrentUser(false)
					.getUser_id() + "_mail");
			if (bean == null) {
				// 无法直接进入邮件，需要先登录
				Intent intent = new Intent(ViewUserActivity.this,
						MailHomeActivity.class);
				startActivity(intent);
			} else {
				if (user != null && !TextUtils.isEmpty(user.getEmail())) {
					Intent intent = new Intent(ViewUserActivity.this,
							MailSendActivity.class);
					intent.putExtra("name", user.getName());
					intent.putExtra("email", user.getEmail());
					startActivity(intent);
				}
			}
		}
	}

    /**
     * 分享名片，发送一条短信作为名片
     */
    public void shareCard() throws Exception {
        // Adds one labelled line for each non-empty field. Example: a user with only a name and a
        // mobile number gives two lines, "姓名：…" and "电话：…". With no user loaded the body is empty.
        StringBuffer buffer = new StringBuffer();
        if (user != null) {
            if (!TextUtils.isEmpty(user.getName())) {
                buffer.append("姓名：").append(user.getName()).append("\n");
            }
            if (!TextUtils.isEmpty(user.getDep_name())) {
                buffer.append("部门：").append(user.getDep_name()).append("\n");
            }
            if (!TextUtils.isEmpty(user.getPost())) {
                buffer.append("职务：").append(user.getPost()).append("\n");
            }
            if (!TextUtils.isEmpty(user.getMobile())) {
                buffer.append("电话：").append(user.getMobile()).append("\n");
            }
            if (!TextUtils.isEmpty(user.getEmail())) {
                buffer.append("邮箱：").append(user.getEmail()).append("\n");
            }
            if (!TextUtils.isEmpty(user.getTel_short())) {
                buffer.append("内部小号：").append(user.getTel_short()).append("\n");
            }
        }
        // An smsto: URI with no number lets the messaging app ask for the recipient.
        Uri smsToUri = Uri.parse("smsto:");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        sendIntent.putExtra("sms_body", buffer.toString());
        startActivity(sendIntent);
    }


	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		finish();
	}

	/**
	 * Listens for finished attachment downloads so the avatar can be redrawn once its file
	 * arrives. Registered here in onCreate and unregistered in onDestroy.
	 */
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taskmsg.attachmentDownloadFinishById");
		registerReceiver(receiver, filter);
	}

	/**
	 * 头像下载完成后，刷新头像
	 */
	public class Receiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.taskmsg.attachmentDownloadFinishById")) {
				String args = intent.getStringExtra("args");
				if (user != null && !TextUtils.isEmpty(args)) {
					if (user.getHead_id() != null
							&& user.getHead_id() == Integer.parseInt(args)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								String headPath = UserHelper.getUserHead(ViewUserActivity.this, userId, user.getHead_id(), user.getSex());
								imageLoader.displayImage(headPath, photo, defaultDisplayImageOptions);
							}
						});
					}
				}
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void createMoreMenu(final List<Map<String, Object>> dataList) {
		final Button btnMore = (Button)findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_more,0);
		// INVISIBLE rather than GONE keeps the button's space in the toolbar layout.
		btnMore.setVisibility(View.INVISIBLE);
		if (dataList.size()==0) {
			return;
		}
		if (dataList.size()==1) {
			HashMap<String, Object> menu=(HashMap<String, Object>)dataList.get(0);
			Integer iconId=(Integer)menu.get("img");
			if (iconId == null) {
				String name=menu.get("text").toString().replaceAll(" ","");
				btnMore.setText(name);
				btnMore.setCompoundDrawables(null,null,null,null);
			}
			else {
				btnMore.setText("");
				Drawable icon=getResources().getDrawable(iconId);
				icon.setBounds(0,0,icon.getMinimumWidth(),icon.getMinimumHeight());
				btnMore.setCompoundDrawables(null,null,icon,null);
			}
			View.OnClickListener onClickListener = (View.OnClickListener)menu.get("onClick");
			btnMore.setOnClickListener(onClickListener);
			btnMore.setVisibility(View.VISIBLE);
			return;
		}
		
		
		View contentView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
		ListView list_menu=(ListView)contentView.findViewById(R.id.list_moremenu);
		// Binds each entry's "img" and "text" values to the icon and label of one list row.
		SimpleAdapter adp=new SimpleAdapter(this, dataList, R.layout.listview_moremenu,
				new String[] { "img", "text" }, new int[] {R.id.img_mormenu,R.id.txt_mormenu});
		list_menu.setAdapter(adp);
		list_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				View.OnClickListener onClickListener=(View.OnClickListener)dataList.get(position).get("onClick");
				onClickListener.onClick(view);
				// The item's action may have finished the activity; in that case the popup is left
				// alone instead of being dismissed.
				if(ViewUserActivity.this == null || ViewUserActivity.this.isFinishing()) return;
				popMoreMenu.dismiss();
			}
		});
		popMoreMenu=new PopupWindow(contentView,  LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popMoreMenu.setFocusable(true);  
		popMoreMenu.setOutsideTouchable(true);  
		// A background is set together with outside-touchable, so a tap outside the popup
		// dismisses it.
		popMoreMenu.setBackgroundDrawable(new BitmapDrawable());  
		btnMore.setVisibility(View.VISIBLE);
	}
}
