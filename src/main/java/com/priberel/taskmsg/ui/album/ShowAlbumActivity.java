/*
 * Shows one album level as a grid of folders and photos loaded from the server, and handles
 * navigating into folders, renaming, deleting, moving, setting covers, uploading new photos, and
 * downloading photos to open them or send them to a chat. Each album request runs on its own new
 * Thread and posts back through the main-thread handler, usually by reloading the current folder
 * with getAlbumList. folderHis is a stack of entered folder ids: getFolderId reads its top (0 at
 * the root), and goBack pops it. Transfer progress arrives as broadcasts that Receiver matches, by
 * file code, against three maps of in-flight elements.
 */
package com.priberel.taskmsg.ui.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.SelectChatActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowAlbumActivity extends BaseActivity {
    private GridView gv_ShowAlbum;
    private Handler handler;
    /**
     * Backing list shared with ShowAlbumAdapter. It is only changed on the main thread, and
     * reloads clear and refill it in place so the adapter keeps the same list object; uploadFile
     * inserts placeholders at index 0.
     */
    private List<AlbumElement> albumElementList;
    private ShowAlbumAdapter showAlbumAdapter;
    /**
     * Stack of folder ids entered by tapping, outermost first. Empty means the root, which
     * getFolderId reports as 0. onMoveClick also scans it to stop a folder being moved into itself
     * or below itself.
     */
    private ArrayList<Integer> folderHis;
    /**
     * Registered in initReceiver and unregistered in onDestroy; null until then, which onDestroy
     * checks.
     */
    private ShowAlbumActivity.Receiver receiver = null;
    /**
     * Sort string sent as "order" to album/getList. It starts from the intent's "order" extra and
     * the sort entry switches it between "name" and "createtime desc".
     */
    private String order = null;
    /**
     * Id of the folder last entered by a tap. The sort entry reloads with this field, while goBack
     * and the refresh after each edit read getFolderId() from the stack.
     */
    private Integer folderId = 0;

    /**
     * In-flight uploads keyed by the GUID file code made in uploadFile. Receiver updates the
     * progress of the matching placeholder and removes the entry when the upload finishes.
     */
    private HashMap<String, AlbumElement> uploadings;

    /**
     * Downloads started by a tap, keyed by file code; when one finishes, Receiver opens the file.
     */
    private HashMap<String, AlbumElement> openDownloadings;
    /**
     * Downloads started from the send menu, keyed by file code; when one finishes, Receiver
     * resumes sending through sendOrDownloadFile.
     */
    private HashMap<String, AlbumElement> sendDownloadings;

    /**
     * Move bar with the confirm and cancel actions. It is visible only while a move chosen from
     * the long-press menu is pending.
     */
    private LinearLayout ll_footer;
    /**
     * Element picked for a move. onMoveClick reads it after the user has navigated to the target
     * folder; only onMoveCancelClick clears it.
     */
    private AlbumElement movealbum;

    /**
     * Album scope from the intent, "0" for the personal album and "1" for the public one by the
     * titles set in onCreate. It is parsed with Integer.parseInt for every request, and in scope
     * "1" the edit actions are limited to the creator.
     */
    private String lookAuth;

    /**
     * Dropdown created by createMoreMenu only when it gets two or more entries, and shown by
     * onToolButtonClick.
     */
    PopupWindow popMoreMenu;
    /**
     * Entry map for the sort toggle. Its "text" always names the mode the next click switches to.
     */
    Map<String, Object> sortMenu;
    /**
     * Entry list that the popup's item clicks index into. createMoreMenu assigns it in the
     * multi-entry branch; initMoreMenu builds its own local list of the same name.
     */
    List<Map<String, Object>> moreMenuList;

    /**
     * Local path of a file waiting for the user to pick a chat. It is set before
     * SelectChatActivity is launched with request 1000, and onActivityResult sends it and then
     * sets it back to null.
     */
    private String sendFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.showStatusBar(this);
        this.setContentView(R.layout.activity_showalbum);
        Button btnBack = (Button) this.findViewById(R.id.btn_back);
        btnBack.setText("返回");
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        gv_ShowAlbum = (GridView) findViewById(R.id.gv_show_album);
        ll_footer = (LinearLayout) findViewById(R.id.ll_footer);

        albumElementList = new ArrayList<AlbumElement>();
        folderHis = new ArrayList<Integer>();

        handler = new Handler();
        // The intent must carry "lookAuth", since the equals calls below and the later
        // Integer.parseInt calls dereference it directly.
        final Intent intent = getIntent();
        if (intent != null) {
            lookAuth = intent.getStringExtra("lookAuth");

            if (lookAuth.equals("0")) {
                txtTitle.setText("个人相册");
            } else if (lookAuth.equals("1")) {
                txtTitle.setText("公共相册");
            }

            order = intent.getStringExtra("order");
        }

        // The adapter gets the same list instance that reloads refill, so notifyDataSetChanged is
        // enough to redraw.
        showAlbumAdapter = new ShowAlbumAdapter(this, albumElementList, app);
        gv_ShowAlbum.setAdapter(showAlbumAdapter);
        // A tap on a folder pushes its id and loads that level. A tap on a photo opens it, or
        // downloads it first. Upload placeholders have type "file", so neither branch runs for
        // them.
        gv_ShowAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                AlbumElement albumElement = albumElementList.get(position);
                if (albumElement.getType() == "folders") {
                    folderHis.add(albumElement.getId());

                    folderId = albumElement.getId();
                    getAlbumList(folderId, null);
                } else if (albumElement.getType() == "photos") {
                    openOrDownloadFile(albumElement);
                }
            }
        });
        // Long press builds an action menu from the album scope, the element type and, in the
        // public album, whether the current user created the element.
        gv_ShowAlbum.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                final AlbumElement albumElement = albumElementList.get(i);
                int creat_id = albumElement.getCreator_id();
                Integer userId = app.getCurrentUser(false).getUser_id();
                // menus holds the labels in display order, and menuMap maps each shown position
                // back to its label. That way the chosen item can be turned into a fixed action
                // code whatever subset of actions was shown.
                final String[] menus;
                final HashMap<Integer, String> menuMap = new HashMap<Integer, String>();
                if (lookAuth.equals("1")) {
                    // userId is an Integer and creat_id an int, so Java unboxes userId and this is
                    // a numeric comparison.
                    if (userId == creat_id) {//创建者自己
                        if (albumElement.getType().equals("folders")) {
                            menus = new String[] {"重命名", "删除", "移动"};
                            menuMap.put(0, "重命名");
                            menuMap.put(1, "删除");
                            menuMap.put(2, "移动");
                        } else if (albumElement.getType().equals("photos")) {
                            menus = new String[] {"重命名", "删除", "移动", "发送给联系人", "设置封面"};
                            menuMap.put(0, "重命名");
                            menuMap.put(1, "删除");
                            menuMap.put(2, "移动");
                            menuMap.put(3, "发送给联系人");
                            menuMap.put(4, "设置封面");
                        } else {
                            menus = null;
                        }
                    } else {
                        //非创建者只能发送照片
                        if (albumElement.getFile_name() != null) {
                            menus = new String[] {"发送给联系人"};
                            menuMap.put(0, "发送给联系人");
                        } else {
                            menus = null;
                        }
                    }
                } else if (lookAuth.equals("0")) {
                    if (albumElement.getType().equals("folders")) {
                        menus = new String[] {"重命名", "删除", "移动"};
                        menuMap.put(0, "重命名");
                        menuMap.put(1, "删除");
                        menuMap.put(2, "移动");
                    } else if (albumElement.getType().equals("photos")) {
                        menus = new String[] {"重命名", "删除", "移动", "发送给联系人", "设置封面"};
                        menuMap.put(0, "重命名");
                        menuMap.put(1, "删除");
                        menuMap.put(2, "移动");
                        menuMap.put(3, "发送给联系人");
                        menuMap.put(4, "设置封面");
                    } else {
                        menus = null;
                    }
                } else {
                    menus = null;
                }
                // When no menu applies nothing is shown, but the press is still consumed by
                // returning true.
                if (menus != null) {
                    final DialogHelper dialog = new DialogHelper(ShowAlbumActivity.this);
                    dialog.showDialogList(menus, new DialogHelper.OnChoiceDialogListener() {
                        @Override
                        public void onClick(int position) {
                            // Turns the shown position into an action code: 0 rename, 1 delete, 2
                            // move, 3 send, 4 cover. For example, a non-creator in the public
                            // album sees only the send item at position 0; its label maps to code
                            // 3, so the switch runs the send branch.
                            if (menuMap.get(position).equals("重命名")) {
                                position = 0;
                            } else if (menuMap.get(position).equals("删除")) {
                                position = 1;
                            } else if (menuMap.get(position).equals("移动")) {
                                position = 2;
                            } else if (menuMap.get(position).equals("发送给联系人")) {
                                position = 3;
                            } else if (menuMap.get(position).equals("设置封面")) {
                                position = 4;
                            }

                            switch (position) {
                                case 0:
                                    // The rename dialog is prefilled with the folder name or, for
                                    // a photo, the file name.
                                    final EditText et = new EditText(ShowAlbumActivity.this);
                                    et.setBackgroundResource(R.drawable.edit_white_border);
                                    if (albumElement.getName() != null) {
                                        et.setText(albumElement.getName());
                                    } else if (albumElement.getFile_name() != null) {
                                        et.setText(albumElement.getFile_name());
                                    }
                                    LinearLayout ll = new LinearLayout(ShowAlbumActivity.this);
                                    ll.setPadding(20, 30, 20, 30);
                                    ll.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                                    new AlertDialog.Builder(ShowAlbumActivity.this).setTitle("重命名").setIcon(android.R.drawable.ic_dialog_info).setView(ll)
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Only folders get a name from getAlbumList and only
                                                    // photos get a file name, so this picks the folder
                                                    // or photo endpoint.
                                                    if (albumElement.getName() != null) {
                                                        renameFolder(et.getText().toString(), albumElement.getId());
                                                    } else if (albumElement.getFile_name() != null) {
                                                        renamePhoto(et.getText().toString(), albumElement.getId());
                                                    }
                                                }
                                            }).setNegativeButton("取消", null).show();
                                    break;
                                case 1:
                                    // The confirmation text falls back to the file name because
                                    // photos have no name.
                                    String albumName = !TextUtils.isEmpty(albumElement.getName()) ? albumElement.getName() : albumElement.getFile_name();
                                    new AlertDialog.Builder(ShowAlbumActivity.this).setMessage("确定要删除 [" + albumName + "]吗?").setTitle("删除")
                                            .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // getAlbumList sets parent_id only on folders, so a
                                                    // non-null value marks a folder and null marks a
                                                    // photo.
                                                    if (albumElement.getParent_id() != null) {
                                                        deleteFolder(albumElement.getId());
                                                    } else {
                                                        deletePhoto(albumElement.getId());
                                                    }
                                                }
                                            }).setNegativeButton("取消", null).show();
                                    break;
                                case 2:
                                    // A move takes two steps: remember the element and show the
                                    // footer here, then the user browses to the target folder and
                                    // taps confirm, which runs onMoveClick with the folder shown
                                    // at that moment.
                                    movealbum = albumElement;
                                    ll_footer.setVisibility(View.VISIBLE);
                                    break;
                                case 3:
                                    // Sends the local copy if one exists; otherwise it downloads
                                    // first and continues when the download finishes.
                                    sendOrDownloadFile(albumElement);
                                    break;
                                case 4:
                                    new AlertDialog.Builder(ShowAlbumActivity.this).setMessage("确定要将此图片设置为封面吗?").setTitle("设置封面")
                                            .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // A cover needs the photo's file code. getFolder_id
                                                    // may be null for a photo at the root, and
                                                    // setFolderCover then uses the user-cover endpoint.
                                                    if (albumElement.getFile_code() != null) {
                                                        setFolderCover(albumElement.getFile_code(), albumElement.getFolder_id());
                                                    }
                                                }
                                            }).setNegativeButton("取消", null).show();
                                    break;
                            }
                        }
                    });
                }
                return true;
            }
        });

        // The menu and the receiver are set up before the first load; getAlbumList returns at once
        // because its work runs on a thread.
        initMoreMenu();
        initReceiver();
        getAlbumList(folderId, null);

        // These maps are created after registerReceiver. onReceive runs on the main thread,
        // though, so it cannot run before onCreate returns, and the maps exist by then.
        uploadings = new HashMap<String, AlbumElement>();

        openDownloadings = new HashMap<String, AlbumElement>();
        sendDownloadings = new HashMap<String, AlbumElement>();
    }

    /**
     * Each menu entry is a map with a "text" label and an "onClick" listener, plus an optional
     * "img" resource id; createMoreMenu turns the list into either a single button or a dropdown.
     */
    private void initMoreMenu() {
        List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        sortMenu = new HashMap<String, Object>();
        sortMenu.put("text", "时间排序");
        sortMenu.put("onClick", new View.OnClickListener() {
            public void onClick(View v) {
                // The label shows the mode a click switches to. Starting from the time-sort label,
                // the first click sets order to "createtime desc" and changes the label to name
                // sort; the next click sets "name" and changes it back.
                if (sortMenu.get("text").equals("名称排序")) {
                    order = "name";
                    sortMenu.put("text", "时间排序");
                    getAlbumList(folderId, null);
                } else {
                    order = "createtime desc";
                    sortMenu.put("text", "名称排序");
                    getAlbumList(folderId, null);
                }
            }
        });

        Map<String, Object> addPhotos = new HashMap<String, Object>();
        addPhotos.put("text", "添加照片");
        addPhotos.put("onClick", new View.OnClickListener() {
            public void onClick(View v) {
                // The selected photos come back in onActivityResult under the photo-selector
                // request code, and each one is then uploaded.
                MediaHelper.SelectorPhoto(ShowAlbumActivity.this, 1, false);
            }
        });
        moreMenuList.add(addPhotos);

        Map<String, Object> newFloder = new HashMap<String, Object>();
        newFloder.put("text", "新建目录");
        newFloder.put("onClick", new View.OnClickListener() {
            public void onClick(View v) {
                final EditText et = new EditText(ShowAlbumActivity.this);
                et.setBackgroundResource(R.drawable.edit_white_border);
                LinearLayout ll = new LinearLayout(ShowAlbumActivity.this);
                ll.setPadding(20, 30, 20, 30);
                ll.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                new AlertDialog.Builder(ShowAlbumActivity.this).setTitle("新建文件夹").setIcon(android.R.drawable.ic_input_add).setView(ll)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // addFolder sends getFolderId() as parentId rather than this 0, so
                                // the new folder is created in the folder currently shown.
                                addFolder(et.getText().toString(), 0, Integer.parseInt(lookAuth));
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
        moreMenuList.add(newFloder);

        createMoreMenu(moreMenuList);
    }

    @Override
    public void createMoreMenu(List<Map<String, Object>> data) {
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        // Resets the button to an add icon and hides it; only the one-entry and multi-entry
        // branches make it visible.
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_add, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if (data.size() == 0) {
            return;
        }

        if (data.size() == 1) {
            // Entries must be HashMap instances; any other Map type fails this cast.
            HashMap<String, Object> menu = (HashMap<String, Object>) data.get(0);

            Integer iconId = (Integer) menu.get("img");

            if (iconId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                // setCompoundDrawables uses the drawable's current bounds, unlike the
                // WithIntrinsicBounds variant used above, so the bounds are set to the minimum
                // size first.
                Drawable icon = getResources().getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());

                btnMore.setCompoundDrawables(null, null, icon, null);
            }

            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            // This replaces the listener set above, so in the one-entry case onToolButtonClick is
            // never reached from this button.
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);

            this.moreMenuList = data;
            // SimpleAdapter binds the "img" and "text" keys of each entry to the row's image and
            // text views by position in these two arrays.
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[] {"img", "text"},
                    new int[] {R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, Object> menu = (HashMap<String, Object>) moreMenuList.get(position);
                    View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
                    onClickListener.onClick(view);

                    // The entry's action runs first, then the popup closes, unless the activity is
                    // already finishing.
                    if (!(ShowAlbumActivity.this == null || ShowAlbumActivity.this.isFinishing())) {
                        ShowAlbumActivity.this.popMoreMenu.dismiss();
                    }
                }
            });

            popMoreMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // A background drawable is set so that, with outside-touchable enabled, touching
            // outside the popup dismisses it.
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the back and more buttons. popMoreMenu exists only after the multi-entry branch of
     * createMoreMenu, and that is also the only case where the more button's listener still leads
     * here.
     */
    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {// 返回
            goBack();
        } else if (view.getId() == R.id.btn_more) {// 更多菜单
            popMoreMenu.showAsDropDown(view, 0, 0);
        }
    }

    /**
     * Goes up one level, or leaves the screen at the root. With a stack of [5, 9], the first back
     * loads folder 5, the second loads the root (0), and the third finishes the activity.
     */
    private void goBack() {
        if (folderHis.size() == 0) {
            this.finish();
        } else {
            folderHis.remove(folderHis.size() - 1);
            getAlbumList(getFolderId(), null);
        }
    }

    /**
     * The hardware back key goes through the same folder stack instead of closing the screen right
     * away.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * 获取目录、文件列表
     */
    public void getAlbumList(final int folderId, final String keyword) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread() {
            String error = null;
            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    reqMap.put("lookAuth", Integer.parseInt(lookAuth));
                    reqMap.put("folderId", folderId);
                    if (keyword != null) {
                        reqMap.put("keyword", keyword);
                    }
                    reqMap.put("order", order);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/getList", reqMap, Utility.GetApplication(ShowAlbumActivity.this));
                    String resultCode = resMap.get("code").toString();
                    if (resultCode.equals("0")) {
                        // Casting a missing value yields null without error; the containsKey and
                        // null check below then skip the loop.
                        Object[] folders = (Object[]) resMap.get("folders");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final ArrayList<AlbumElement> albumElementlist = new ArrayList<AlbumElement>();
                        if (resMap.containsKey("folders") && resMap.get("folders") != null) {
                            for (Object folderObj : folders) {
                                HashMap<String, Object> folder = (HashMap<String, Object>) folderObj;
                                AlbumElement albumElement = new AlbumElement();
                                // Every field goes through toString and parse. A missing required
                                // key throws NullPointerException, which the catch below turns
                                // into an error toast.
                                albumElement.setId(Integer.valueOf(folder.get("id").toString()));
                                albumElement.setOrg_id(Integer.valueOf(folder.get("org_id").toString()));
                                albumElement.setParent_id(Integer.valueOf(folder.get("parent_id").toString()));
                                albumElement.setName(folder.get("name").toString());
                                albumElement.setLook_auth(Integer.valueOf(folder.get("look_auth").toString()));
                                albumElement.setCreator_id(Integer.valueOf(folder.get("creator_id").toString()));
                                albumElement.setCreator_name(folder.get("creator_name").toString());
                                // Dates must match "yyyy-MM-dd HH:mm:ss"; a ParseException is
                                // caught like any other failure.
                                albumElement.setCreatetime(sdf.parse(folder.get("createtime").toString()));
                                albumElement.setType("folders");
                                // The cover code is optional; it stays unset when the server sends
                                // none.
                                if (folder.get("cover_code") != null) {
                                    String cover_code = folder.get("cover_code").toString();
                                    albumElement.setConver_code(cover_code);
                                }
                                albumElementlist.add(albumElement);
                            }
                        }
                        Object[] photos = (Object[]) resMap.get("photos");
                        if (resMap.containsKey("photos") && resMap.get("photos") != null) {
                            for (Object photoObj : photos) {
                                HashMap<String, Object> photo = (HashMap<String, Object>) photoObj;
                                AlbumElement albumElement = new AlbumElement();
                                albumElement.setId(Integer.valueOf(photo.get("id").toString()));
                                albumElement.setOrg_id(Integer.valueOf(photo.get("org_id").toString()));
                                albumElement.setFile_code(photo.get("file_code").toString());
                                // folder_id is optional on photos. It stays null when absent,
                                // which setFolderCover treats as the user-cover case.
                                if (photo.get("folder_id") != null) {
                                    albumElement.setFolder_id(Integer.valueOf(photo.get("folder_id").toString()));
                                }
                                albumElement.setFile_name(photo.get("file_name").toString());
                                albumElement.setLook_auth(Integer.valueOf(photo.get("look_auth").toString()));
                                albumElement.setCreator_id(Integer.valueOf(photo.get("creator_id").toString()));
                                albumElement.setCreator_name(photo.get("creator_name").toString());
                                albumElement.setCreatetime(sdf.parse(photo.get("createtime").toString()));
                                albumElement.setType("photos");
                                albumElementlist.add(albumElement);
                            }
                        }
                        // The list is built off the main thread and swapped in on it, because the
                        // adapter and GridView may only see changes on the UI thread.
                        handler.post(new Runnable() {
                            public void run() {
                                albumElementList.clear();
                                albumElementList.addAll(albumElementlist);
                                showAlbumAdapter.notifyDataSetChanged();
                            }
                        });

                    } else {
                        error = "获取列表失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "获取列表失败：" + ex.getMessage();
                } finally {
                    // The finally block runs on success, on a non-zero code and on exceptions
                    // alike, so the loading dialog is always dismissed and any error is shown.
                    handler.post(new Runnable() {
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, ShowAlbumActivity.this);
                            if (error != null) {
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, error);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 增加照片
     */
    public void addPhoto(final String name, final String code) {
        new Thread() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    reqMap.put("fileName", name);
                    reqMap.put("fileCode", code);
                    reqMap.put("lookAuth", Integer.parseInt(lookAuth));
                    // The folder id is read when this request runs, not when the upload started,
                    // so the photo goes into whatever folder is shown when the upload ends.
                    reqMap.put("folderId", getFolderId());

                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/addPhoto", reqMap, Utility.GetApplication(ShowAlbumActivity.this));

                    String resultCode = resMap.get("code").toString();
                    if (resultCode.equals("0")) {
                        handler.post(new Runnable() {
                            public void run() {
                                getAlbumList(getFolderId(), null);
                            }
                        });
                    } else {
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "添加图片失败";
                        }
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "添加图片失败：" + ex.getMessage();
                } finally {
                    if (error != null) {
                        final String finalError = error;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, finalError);
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * 增加目录
     */
    public void addFolder(final String name, final int parentId, final int lookAuth) {
        if (TextUtils.isEmpty(name)) {
            Toast toast = Toast.makeText(this, "目录名称不能为空", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            new Thread() {
                String error = null;
                int folderId = 0;

                @Override
                public void run() {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                    try {
                        reqMap.put("name", name);
                        reqMap.put("parentId", getFolderId());
                        reqMap.put("lookAuth", lookAuth);
                        HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/addFolder", reqMap, Utility.GetApplication(ShowAlbumActivity.this));
                        String resultCode = resMap.get("code").toString();
                        if (resultCode.equals("0")) {
                            // Only a successful add reloads the list.
                            handler.post(new Runnable() {
                                public void run() {
                                    getAlbumList(getFolderId(), null);
                                }
                            });
                        } else {
                            if (resMap.containsKey("message")) {
                                error = resMap.get("message").toString();
                            } else {
                                error = "添加目录失败";
                            }
                        }
                    } catch (Exception ex) {
                        Utility.DebugError(ex);
                        error = "添加目录失败：" + ex.getMessage();
                    }
                }
            }.start();
        }
    }

    /**
     * 修改照片名称
     */
    public void renamePhoto(final String fileName, final int id) {
        new Thread() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    reqMap.put("fileName", fileName);
                    reqMap.put("id", id);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/renamePhoto", reqMap, Utility.GetApplication(ShowAlbumActivity.this));
                    String resultCode = resMap.get("code").toString();
                    if (!resultCode.equals("0")) {
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "照片重命名失败";
                        }
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "照片重命名失败：" + ex.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumList(getFolderId(), null);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 修改目录名称
     */
    public void renameFolder(final String name, final int id) {
        new Thread() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    reqMap.put("name", name);
                    reqMap.put("id", id);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/renameFolder", reqMap, Utility.GetApplication(ShowAlbumActivity.this));
                    String resultCode = resMap.get("code").toString();
                    if (!resultCode.equals("0")) {
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "目录重命名失败";
                        }
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "目录重命名失败：" + ex.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumList(getFolderId(), null);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 删除照片
     */
    public void deletePhoto(final int id) {
        new Thread() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    reqMap.put("id", id);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/deletePhoto", reqMap, Utility.GetApplication(ShowAlbumActivity.this));
                    String resultCode = resMap.get("code").toString();
                    if (!resultCode.equals("0")) {
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "删除照片失败";
                        }
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "删除照片失败：" + ex.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumList(getFolderId(), null);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 删除目录
     */
    public void deleteFolder(final int id) {
        new Thread() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    reqMap.put("id", id);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/deleteFolder", reqMap, Utility.GetApplication(ShowAlbumActivity.this));
                    String resultCode = resMap.get("code").toString();
                    if (!resultCode.equals("0")) {
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "删除目录失败";
                        }
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "删除目录失败：" + ex.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumList(getFolderId(), null);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 获取目录列表
     */
    public void getListFolder(final int lookAuth, final int folderId, final String order) {
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    reqMap.put("lookAuth", lookAuth);
                    reqMap.put("folderId", folderId);
                    reqMap.put("order", order);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/getListFolder", reqMap, Utility.GetApplication(ShowAlbumActivity.this));
                    String resultCode = resMap.get("code").toString();
                    if (resultCode.equals("0")) {
                        Object[] folders = (Object[]) resMap.get("folders");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final ArrayList<AlbumElement> albumElementlist = new ArrayList<AlbumElement>();
                        for (Object folderObj : folders) {
                            HashMap<String, Object> folder = (HashMap<String, Object>) folderObj;
                            AlbumElement albumElement = new AlbumElement();
                            albumElement.setId(Integer.valueOf(folder.get("id").toString()));
                            albumElement.setOrg_id(Integer.valueOf(folder.get("org_id").toString()));
                            albumElement.setParent_id(Integer.valueOf(folder.get("parent_id").toString()));
                            albumElement.setName(folder.get("name").toString());
                            albumElement.setLook_auth(Integer.valueOf(folder.get("look_auth").toString()));
                            albumElement.setCreator_id(Integer.valueOf(folder.get("creator_id").toString()));
                            albumElement.setCreator_name(folder.get("creator_name").toString());
                            albumElement.setCreatetime(sdf.parse(folder.get("createtime").toString()));
                            albumElement.setConver_code(folder.get("conver_code").toString());
                            albumElementlist.add(albumElement);
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                albumElementList.clear();
                                albumElementList.addAll(albumElementlist);
                                showAlbumAdapter.notifyDataSetChanged();
                            }
                        });

                    } else {
                        error = "获取目录列表失败";
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "获取目录列表失败：" + ex.getMessage();
                } finally {
                    // Here the dialog is dismissed from the worker thread inside finally, while
                    // the error toast is posted to the main thread.
                    UIHelper.dismissLoadingDialog(pd, ShowAlbumActivity.this);
                    if (error != null) {
                        final String finalError = error;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, finalError);
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Moves movealbum into the folder shown now. If the folder being moved appears in folderHis,
     * the current folder is that folder or one below it, so the move is refused. For example,
     * moving folder 7 while the stack is [3, 7, 12] is refused.
     */
    public void onMoveClick(View v) {
        if (movealbum.getType().equals("folders")) {
            for (Integer hisId : folderHis) {
                if (hisId.intValue() == movealbum.getId().intValue()) {
                    ApplicationHelper.toastShort(this, "不能移动到子目录中");
                    return;
                }
            }
        }
        // Compares the item's current parent with the target and prompts the user to choose a
        // different folder when they are the same.
        if (movealbum.getType().equals("folders")) {
            if (movealbum.getParent_id() == getFolderId()) {
                ApplicationHelper.toastShort(this, "请选择路径");
            }
        } else if (movealbum.getType().equals("photos")) {
            if (movealbum.getFolder_id() == getFolderId()) {
                ApplicationHelper.toastShort(this, "请选择路径");
            }
        }

        // Photos go to album/movePhoto with the target as "folderId"; folders go to
        // album/moveFolder with the target as "parentId".
        String service = "movePhoto";
        String folderKey = "folderId";
        if (movealbum.getType().equals("folders")) {
            folderKey = "parentId";
            service = "moveFolder";
        }
        final String finalFolderKey = folderKey;
        final String finalService = service;
        new Thread() {
            String error = null;

            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                // The id and target are read on the worker thread when it runs. movealbum is not
                // cleared by a finished move, only by onMoveCancelClick.
                reqMap.put("id", movealbum.getId());
                reqMap.put(finalFolderKey, getFolderId());
                try {

                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/" + finalService, reqMap, Utility.GetApplication(ShowAlbumActivity.this));

                    // Unlike the other requests, a missing "code" counts as a failure here instead
                    // of throwing.
                    if (resMap.containsKey("code") && resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getAlbumList(getFolderId(), null);
                            }
                        });
                    } else {
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "移动失败";
                        }
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = "移动失败：" + ex.getMessage();
                } finally {
                    // The move bar is hidden after every attempt, successful or not.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ll_footer.setVisibility(View.GONE);
                            if (error != null) {
                                ApplicationHelper.toastShort(ShowAlbumActivity.this, error);
                            }
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * Drops the pending move without a request.
     */
    public void onMoveCancelClick(View v) {
        ll_footer.setVisibility(View.GONE);
        movealbum = null;
    }

    /**
     * 设置目录封面
     */
    public void setFolderCover(final String coverCode, final Integer folderId) {
        new Thread() {
            @Override
            public void run() {
                String service = "setUserCover";//用户封面
                HashMap<String, Object> map = ServerHelper.createArgsMap(Utility.GetApplication(ShowAlbumActivity.this), true);
                try {
                    HashMap<String, Object> reqMap = map;
                    try {
                        if (folderId != null && folderId > 0) {
                            //目录封面
                            service = "setFolderCover";
                            reqMap.put("id", folderId);
                        }
                        reqMap.put("coverCode", coverCode);
                        HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "album/" + service, reqMap, Utility.GetApplication(ShowAlbumActivity.this));
                        String resultCode = resMap.get("code").toString();
                        if (!resultCode.equals("0")) {
                            if (resMap.containsKey("message")) {
                                String error = resMap.get("message").toString();
                            }
                        }
                    } catch (Exception ex) {
                        Utility.DebugError(ex);
                        String error = "设置目录封面失败：" + ex.getMessage();
                    }
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAlbumList(getFolderId(), null);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Handles two results: photos picked from the selector, which are each uploaded, and request
     * 1000 from SelectChatActivity, which names the chat that gets sendFilePath. Any result other
     * than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // 明确返回的类型
                        List<PhotoModel> mDataList = (List<PhotoModel>) bundle.getSerializable("photos");
                        if (mDataList != null && !mDataList.isEmpty()) {
                            // 遍历
                            for (PhotoModel model : mDataList) {
                                // Each photo is uploaded from its original path, so every photo
                                // gets its own placeholder and its own upload.
                                uploadFile(model.getOriginalPath());
                            }
                        }
                    }
                }
            } else if (requestCode == 1000) {
                // The request-1000 branch reads extras from data without a null check, so this
                // result must come with an intent.
                String rGroupType = data.getStringExtra("groupType");
                String rGroupId = data.getStringExtra("groupId");
                String rGroupName = data.getStringExtra("groupName");
                String rOtherId = data.getStringExtra("otherId");

                // Empty group or other ids become null instead of going to Integer.valueOf.
                // sendFileMsg returns early when sendFilePath is empty.
                sendFileMsg(sendFilePath, "file", TextUtils.isEmpty(rGroupId) ? null : Integer.valueOf(rGroupId), rGroupType,
                        TextUtils.isEmpty(rOtherId) ? null : Integer.valueOf(rOtherId), rGroupName);
                sendFilePath = null;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationHelper.toastShort(ShowAlbumActivity.this, "已发送");
                    }
                });
            }
        }
    }

    /**
     * Images, picked by extension, go to the app's image viewer. Anything else gets an intent from
     * MediaHelper; when no app can handle it, startActivity throws and a toast asks the user to
     * install one.
     */
    private void openFile(String filePath) {
        String suffix = FileHelper.getExtensionName(filePath);
        if (suffix.equals("jpg") || suffix.equals("gif") || suffix.equals("png") || suffix.equals("jpeg") || suffix.equals("bmp") || suffix.equals("timg")) {
            ApplicationHelper.openImage(this, filePath);
        } else {
            Intent intent = MediaHelper.openFile(ShowAlbumActivity.this, filePath);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
                }
            }
        }
    }

    /**
     * Copies the file into the cache under attach/<new GUID>/, puts a placeholder of type "file"
     * at the top of the grid with progress 0, tracks it in uploadings, and starts the attachment
     * upload. Receiver then follows the progress, and on finish calls addPhoto to register the
     * file. A failed copy only shows a toast.
     */
    public void uploadFile(String path) {
        String fileCode = Utility.GetGUID();
        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + fileCode + "/";
        String fileName = FileHelper.getFileName(path);
        if (FileHelper.copyGeneralFile(path, fileDir, null)) {
            // The copy is taken to be at fileDir plus the source's file name, and its size comes
            // from that File.
            File file = new File(fileDir + fileName);
            AlbumElement albumElement = new AlbumElement();
            albumElement.setCreatetime(new Date());
            albumElement.setCreator_name(Utility.GetApplication(this).getCurrentUser(false).getName());
            albumElement.setFile_code(fileCode);
            albumElement.setFile_name(file.getName());
            albumElement.setFile_size(file.length());
            albumElement.setLook_auth(Integer.parseInt(lookAuth));
            albumElement.setProgress(0.0);
            albumElement.setTransferring(1);
            albumElement.setCreator_id(app.getCurrentUser(false).getUser_id());
            albumElement.setType("file");
            albumElementList.add(0, albumElement);
            uploadings.put(fileCode, albumElement);
            showAlbumAdapter.notifyDataSetChanged();
            IMHelper.uploadAttach(Utility.GetApplication(this), "album.photo", fileDir + fileName, fileCode, 0, true);
        } else {
            ApplicationHelper.toastShort(this, "复制文件出错");
        }
    }

    /**
     * All four actions carry an "args" extra. Progress actions send "fileCode,progress", and
     * finish actions send just the file code.
     */
    private void initReceiver() {
        receiver = new ShowAlbumActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentUploadProgress");
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentDownloadProgress");
        filter.addAction("com.taskmsg.attachmentDownloadFinish");
        registerReceiver(receiver, filter);
    }

    private void sendOrDownloadFile(AlbumElement albumElement) {
        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + albumElement.getFile_code() + "/";
        if (!isInsideDir(app.getCurrentUser(false).getCacheDir() + "attach/", fileDir + albumElement.getFile_name())) {
            ApplicationHelper.toastShort(this, "文件路径无效");
            return;
        }
        File file = new File(fileDir + albumElement.getFile_name());
        if (file.exists()) {//发送文件
            sendFilePath = fileDir + albumElement.getFile_name();
            CommonUtils.launchActivityForResult(this, SelectChatActivity.class, 1000);
        } else {//下载文件
            albumElement.setTransferring(1);
            sendDownloadings.put(albumElement.getFile_code(), albumElement);
            showAlbumAdapter.notifyDataSetChanged();
            IMHelper.downloadAttach(app, 0, albumElement.getFile_code(), fileDir + albumElement.getFile_name(), "album.photo", albumElement.getId());
        }
    }

    /**
     * 在聊天中发送文件消息
     */
    public void sendFileMsg(String filePath, String fileContentType, Integer groupId, final String groupType, Integer otherId, String groupName) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(fileContentType)) {
            return;
        }
        final Msg fileMsg = new Msg();
        fileMsg.setGroup_id(groupId);
        fileMsg.setGroup_type(groupType);
        fileMsg.setGroup_name(groupName);

        fileMsg.setCreate_time(new Date());
        fileMsg.setDirectiond("out");
        fileMsg.setId(Utility.GetGUID());
        fileMsg.setMsg_time(ServerHelper.GetServerTime(app));
        fileMsg.setOrg_id(app.getCurrentUser(false).getOrg_id());
        fileMsg.setReceiver_id(otherId);
        fileMsg.setSender_id(app.getCurrentUser(false).getUser_id());
        fileMsg.setSender_name(app.getCurrentUser(false).getName());
        fileMsg.setSender_sex(app.getCurrentUser(false).getSex());
        fileMsg.setSender_head_id(app.getCurrentUser(false).getHead_id());
        // The message starts as in transfer with 0 bytes sent, and the sending code updates these.
        fileMsg.setTransfer_status(MessageHelper.Transfer_status_working);

        fileMsg.setUser_id(app.getCurrentUser(false).getUser_id());
        fileMsg.setView_status(1);
        fileMsg.setPlay_status(2);
        fileMsg.setContent(FileHelper.getFileName(filePath));
        fileMsg.setType("im_file");
        fileMsg.setContent_type(fileContentType);
        fileMsg.setFile_path(filePath);
        fileMsg.setFile_size(FileHelper.getFileSize(filePath));
        fileMsg.setFile_transferred_size(Long.valueOf(0));
        fileMsg.setThumbnail(0);

        // The insert runs on the calling thread before the send thread starts, so the record is
        // already stored when sendFile runs.
        DaoSession session = DBHelper.getSession(this, true);
        MsgDao dao = session.getMsgDao();
        dao.insert(fileMsg);

        new Thread() {
            @Override
            public void run() {
                MessageHelper.sendFile(app, fileMsg);
            }
        }.start();
    }

    /**
     * Same path and containment check as sendOrDownloadFile. An existing file is opened at once;
     * otherwise the download is tracked in openDownloadings, and Receiver opens the file when it
     * finishes.
     */
    private void openOrDownloadFile(AlbumElement albumElement) {
        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + albumElement.getFile_code() + "/";
        if (!isInsideDir(app.getCurrentUser(false).getCacheDir() + "attach/", fileDir + albumElement.getFile_name())) {
            ApplicationHelper.toastShort(this, "文件路径无效");
            return;
        }
        File file = new File(fileDir + albumElement.getFile_name());
        if (file.exists()) {//打开文件
            openFile(fileDir + albumElement.getFile_name());
        } else {//下载文件
            albumElement.setTransferring(1);
            openDownloadings.put(albumElement.getFile_code(), albumElement);
            showAlbumAdapter.notifyDataSetChanged();
            IMHelper.downloadAttach(app, 0, albumElement.getFile_code(), fileDir + albumElement.getFile_name(), "album.photo", albumElement.getId());
        }
    }

    /**
     * Top of the folder stack, or 0 at the root. For example, [3, 7] gives 7 and [] gives 0.
     */
    private Integer getFolderId() {
        return folderHis.size() > 0 ? folderHis.get(folderHis.size() - 1) : 0;
    }

    /**
     * Canonical paths resolve "." and ".." parts and symbolic links before the prefix test. Adding
     * the separator stops a sibling such as /c/attach2/f from passing for /c/attach. If
     * canonicalization fails, the result is false, so callers refuse the path.
     */
    private boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException ex) {
            Utility.DebugError(ex);
            return false;
        }
    }

    /**
     * Exceptions from unregistering, such as a receiver that was never registered, are logged and
     * ignored so destruction completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Inner class, so it reads the activity's transfer maps and adapter directly. It is registered
     * without a handler and so runs on the main thread. File codes not in any map, such as
     * transfers started elsewhere, are ignored. Any exception, such as a missing extra or badly
     * formed args, is logged and the broadcast is dropped.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String args = intent.getStringExtra("args");
                if (action.equals("com.taskmsg.attachmentUploadProgress")) {
                    // args without a comma gives a one-element array, and strs[1] throws; the
                    // outer catch absorbs it.
                    String[] strs = args.split(",");
                    String fileCode = strs[0];
                    String progress = strs[1];
                    if (uploadings.containsKey(fileCode)) {//上传中
                        AlbumElement albumElement = uploadings.get(fileCode);
                        albumElement.setProgress(Double.parseDouble(progress));
                        showAlbumAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.taskmsg.attachmentUploadFinish")) {
                    // Marks the placeholder as no longer transferring, registers the file with the
                    // album, and stops tracking it. The grid refresh that addPhoto triggers on
                    // success replaces the placeholder.
                    if (uploadings.containsKey(args)) {
                        AlbumElement albumElement = uploadings.get(args);
                        albumElement.setTransferring(0);
                        addPhoto(albumElement.getFile_name(), args);
                        uploadings.remove(args);
                        showAlbumAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.taskmsg.attachmentDownloadProgress")) {
                    // 下载中
                    // 更新进度
                    String[] strs = args.split(",");
                    String fileCode = strs[0];
                    String progress = strs[1];
                    // The open map is checked first, so a code in both maps only updates the
                    // element started by a tap.
                    if (openDownloadings.containsKey(fileCode)) {//单击打开文件
                        AlbumElement albumElement = openDownloadings.get(fileCode);
                        albumElement.setProgress(Double.parseDouble(progress));
                        showAlbumAdapter.notifyDataSetChanged();
                    } else if (sendDownloadings.containsKey(fileCode)) {//单击发送文件
                        AlbumElement albumElement = sendDownloadings.get(fileCode);
                        albumElement.setProgress(Double.parseDouble(progress));
                        showAlbumAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {
                    // 下载完成
                    if (openDownloadings.containsKey(args)) {
                        AlbumElement albumElement = openDownloadings.get(args);
                        // 修改数据
                        albumElement.setTransferring(0);
                        // Rebuilds the path the same way openOrDownloadFile did, so the file just
                        // downloaded is the one opened.
                        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + albumElement.getFile_code() + "/";
                        openDownloadings.remove(args);
                        showAlbumAdapter.notifyDataSetChanged();
                        openFile(fileDir + albumElement.getFile_name());
                    } else if (sendDownloadings.containsKey(args)) {
                        AlbumElement albumElement = sendDownloadings.get(args);
                        // 修改数据
                        albumElement.setTransferring(0);
                        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + albumElement.getFile_code() + "/";
                        // Hands off to sendOrDownloadFile, which now finds the file, sets
                        // sendFilePath to the same path and opens the chat picker.
                        sendFilePath = fileDir + albumElement.getFile_name();
                        sendDownloadings.remove(args);
                        showAlbumAdapter.notifyDataSetChanged();
                        sendOrDownloadFile(albumElement);
                    }
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
    }

}
