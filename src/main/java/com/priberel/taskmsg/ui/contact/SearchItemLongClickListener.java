/*
 * On a long press of a "user" search result, shows a dialog of actions for that user: a chat entry
 * when chat is not disabled for the current user, followed by dial entries for the user's phone
 * numbers. The dialog opens at once with only the chat entry. A background thread then fetches the
 * user's record from the server and posts the numbers back to the main thread, where they are
 * appended to the same lists that back the dialog's adapter. nameList holds the labels and
 * valueList the matching numbers, so a tapped row index maps to a number.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchItemLongClickListener implements
        AdapterView.OnItemLongClickListener {
    private SearchAdapter searchAdapter;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the listener,
     * which must be the UI thread for the adapter update to be valid.
     */
    private Handler handler;

    public SearchItemLongClickListener(SearchAdapter searchAdapter) {
        this.searchAdapter = searchAdapter;
        handler = new Handler();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        final Context context = view.getContext();
        final Element element = (Element) searchAdapter.getItem(position);
        if (element.getType().equals("user")) {
            LinearLayout linearLayoutMain = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            linearLayoutMain.setLayoutParams(layoutParams);

            final ListView listView = new ListView(context);

            final List<String> nameList = new ArrayList<String>();
            final ArrayList<String> valueList = new ArrayList<String>();

            // When chat is allowed it takes row 0, which shifts every dial row one place ahead of
            // its index in valueList.
            if (Utility.GetApplication(context).getCurrentUser(false).getDisable_chat() == 0) {
                nameList.add("发起聊天");
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context, R.layout.listitem_simple, R.id.tv_text, nameList);
            listView.setAdapter(adapter);

            linearLayoutMain.addView(listView);

            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(linearLayoutMain).setTitle(element.getContentText())
                    .show();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The disable flag is read again on tap and must match the value used to build
                    // the list, or the index offset is wrong; e.g. with chat enabled and numbers
                    // [mobile, tel_work], row 2 dials valueList.get(1), the work number.
                    if (Utility.GetApplication(context).getCurrentUser(false).getDisable_chat() == 0) {
                        if (i == 0) {
                            //发起聊天
                            ApplicationHelper.openChat(context, "" + element.getId(), null, null, "", null, null);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + valueList.get(i - 1)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + valueList.get(i)));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }

                    dialog.dismiss();
                }
            });

            // The network request runs off the UI thread. Results are first gathered in local
            // lists and only added to nameList and valueList on the main thread, so the adapter
            // never sees its list change from the background.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> argsMap = new HashMap<String, Object>();
                    final List<String> names = new ArrayList<String>();
                    final List<String> values = new ArrayList<String>();

                    //必传，要查看的用户id
                    argsMap.put("userId", element.getId());

                    try {
                        HashMap<String, Object> resMap = ServerHelper
                                .RequestService("sys", "user/get", argsMap,
                                        Utility.GetApplication(context));
                        HashMap<String, Object> userMap = (HashMap<String, Object>) resMap
                                .get("user");

                        // Numbers are added only on a "0" result code and only when non-null and
                        // non-empty, in the fixed order mobile, short number, work phone, which
                        // keeps labels and values index-aligned.
                        if (resMap.get("code").toString().equals("0")) {
                            if (userMap.get("mobile") != null &&
                                    !TextUtils.isEmpty(userMap.get("mobile").toString())) {
                                names.add("拨打手机：" + userMap.get("mobile"));
                                values.add(userMap.get("mobile").toString());
                            }

                            if (userMap.get("tel_short") != null &&
                                    !TextUtils.isEmpty(userMap.get("tel_short").toString())) {
                                names.add("拨打小号：" + userMap.get("tel_short"));
                                values.add(userMap.get("tel_short").toString());
                            }

                            if (userMap.get("tel_work") != null &&
                                    !TextUtils.isEmpty(userMap.get("tel_work").toString())) {
                                names.add("拨打办公电话：" + userMap.get("tel_work"));
                                values.add(userMap.get("tel_work").toString());
                            }
                        }
                    } catch (Exception ex) {
                        Utility.DebugError(ex);
                    } finally {
                        // Results are posted only while the dialog is still showing, whether the
                        // request succeeded, returned nothing or threw; a dismissed dialog gets no
                        // update.
                        if (dialog != null && dialog.isShowing()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    nameList.addAll(names);
                                    valueList.addAll(values);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }).start();

        }
        // Returning true consumes the long press for every element, non-user ones included, so no
        // regular click fires afterwards.
        return true;
    }

}
