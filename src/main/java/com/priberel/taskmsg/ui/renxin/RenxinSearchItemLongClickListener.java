/*
 * Responds to long presses in the renxin search results, taking the pressed RenXinElement from a
 * RenXinSearchAdapter. Depending on its isDir and type, it opens either a folder action list whose
 * choices call RenXinActivity, or a confirmation that removes the message from the active tag or
 * folder. Removal in delete() runs off the main thread, and every outcome is posted back through
 * the Handler made in the constructor, whether a reload, an alert or a toast. The msgType passed
 * in selects both the confirmation title and the server service called.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;

public class RenxinSearchItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private RenXinSearchAdapter adapter;
    private String msgType;
    private int msgTypeId;
    RenXinActivity renXinActivity;
    
    /**
     * Bound to the looper of the thread running the constructor, and new Handler() throws on a
     * thread without one; posts from delete() reach the UI only if that thread is the main thread.
     */
    private Handler handler;
    MeansApplication app;
    public RenxinSearchItemLongClickListener(RenXinActivity renXinActivity, RenXinSearchAdapter adapter,String msgType, int msgTypeId) {
        this.adapter = adapter;
        this.msgType = msgType;
        this.msgTypeId = msgTypeId;
        this.renXinActivity = renXinActivity;
        handler = new Handler();
        app = Utility.GetApplication(renXinActivity);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view,
            int position, long id) {
        // The menu actions cast this context to RenXinActivity, which throws ClassCastException if
        // the list is hosted by anything else.
        final Context context = view.getContext();
        final RenXinElement element = (RenXinElement) adapter.getItem(position);
        // Entries with isDir 0 get the edit/delete menu; all others may get the removal
        // confirmation instead.
        if (element.getIsDir()==0) {
            String[] items = {"修改","删除"};
            // The permissions entry at index 2 is added only for type 1.
            if (element.getType() == 1) {
                items = new String[]{"修改","删除","权限"};
            }
            DialogHelper dialog = new DialogHelper(view.getContext());
            dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
                @Override
                public void onClick(int i) {
                    switch (i)
                    {
                        case 0: // "修改"
                            ((RenXinActivity)context).dealFolderDialog("修改", element.getId(), element.getTitle());
                             break;
                        case 1: // "删除"
                            ((RenXinActivity)context).dealFolder("删除", element.getId(), null);
                             break;
                        // Index 2 only exists for type 1, so the label sent with the element id is
                        // "公共文件夹".
                        case 2://"权限"
                            String mes = "我的文件夹";
                            if (element.getType() == 1) {
                                mes = "公共文件夹";
                            }
                            Intent intent = new Intent(context,RenXinAuthListActivity.class);
                            intent.putExtra("id", element.getId());
                            intent.putExtra("type", mes);
                            context.startActivity(intent);
                            
                            break;
                        default:
                            break;
                    }
                }
            });
        } else if (element.getType() !=2){
            // Type 2 entries never reach here. For the rest, an exact "标签" picks the tag wording
            // and any msgType containing "文件夹" picks the folder wording; anything else opens no
            // dialog.
            if (msgType.equals("标签") || msgType.contains("文件夹")) {
                String title ="";
                if (msgType.equals("标签")){
                    title = "取消标签";
                } else if (msgType.contains("文件夹")){
                    title ="移除文件夹";
                }
                
                DialogHelper dialog = new DialogHelper(context,title);
                dialog.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        // Runs only after the user confirms, and the element id becomes the msg_id
                        // sent to the server.
                        delete(view.getContext(), element.getId());
                    }
                });
            }
        }
        // Reported as handled on every path, including when nothing was shown.
        return true;
    }
    
    /**
     * Sends the removal request on a fresh thread. Code "0" triggers renXinActivity.onLoad(), and
     * a non-zero code alerts the server's message when one is present. An exception, including a
     * response that lacks a code entry, is logged and reported in a toast.
     */
    public void delete(final Context context, final int msgId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String serviceName = null;
               
                // The base argument map from ServerHelper gets msg_id and, for folders, dir_id
                // added.
                HashMap<String,Object> reqMap = ServerHelper.createArgsMap(app,true);
                reqMap.put("msg_id", msgId);
                if (msgType.equals("标签")){
                    serviceName = "taskmsg/tag/deleteMsg";
                } else if (msgType.contains("文件夹")){
                    serviceName = "taskmsg/dir/deleteMsg";
                    // dir_id is the activity's msgTypeId as it stands when the thread runs.
                    reqMap.put("dir_id", renXinActivity.msgTypeId);
                } 
                try
                {
                    HashMap<String,Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
                    if (resMap.get("code").toString().equals("0"))
                    {
                        // ok
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                renXinActivity.onLoad();
                            }
                        });
                        
                    }
                    else
                    {
                        // Without a non-null message the failure stays silent, because error is
                        // still null and the toast is skipped.
                        if (resMap.containsKey("message")&&(resMap.get("message") != null))
                        {
                            final String message = resMap.get("message").toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(context, message);
                                }
                            });
                        }
                    }
                    
                }
                catch (Exception e)
                {
                    Utility.DebugError(e);
                   // For example, msgType "我的文件夹" with exception text "timeout" produces
                   // "我的文件夹取消失败：timeout".
                   error = msgType+"取消失败：" +e.getMessage();
                } finally {
                    // Posted on success and failure alike; the toast appears only when the catch
                    // has set error.
                    final Object errorOnFailure = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                                if (!TextUtils.isEmpty((String) errorOnFailure)) {
                                    Toast.makeText(context, (String) errorOnFailure, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                }
            }
        }).start();
    }
}
