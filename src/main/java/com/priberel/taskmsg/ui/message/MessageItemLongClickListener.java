package com.priberel.taskmsg.ui.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;

/**
 * Long-press handler for conversation rows. It offers deleting the conversation or toggling its
 * pinned state.
 */
public class MessageItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private MessageAdapter adapter;

    private MessageTabFragment fragment;

    public MessageItemLongClickListener(MessageAdapter adapter,
                                        MessageTabFragment fragment) {
        this.adapter = adapter;
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   final int position, long id) {
        final Context context = view.getContext();
        final Msg_group msg = (Msg_group) adapter.getItem(position);

        try {
            // Index 0 deletes and index 1 toggles the pin. A null top_time means the row is not
            // pinned, so the second label reads "pin" there and "unpin" otherwise.
            String[] items = new String[]{"删除消息",
                    msg.getTop_time() == null ? "置顶" : "取消置顶"};
            DialogHelper dialog = new DialogHelper(context);
            dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
                @Override
                public void onClick(int i) {
                    switch (i) {
                        case 0: {
                            try {
                                DaoSession session = DBHelper.getSession(context, true);
                                QueryBuilder<Msg> qb = session.getMsgDao().queryBuilder();
                                WhereCondition where = MsgDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id());
                                boolean isDel = true;
                                // App messages are matched by type and app code. One-to-one chats
                                // match the other user as either sender or receiver, with no group
                                // type. Group chats match group type and id.
                                if (msg.getType().equals("app_msg")) {
                                    where = qb.and(where, MsgDao.Properties.Type.eq(msg.getType()), MsgDao.Properties.App_code.eq(msg.getApp_code()));
                                } else {
                                    where = qb.and(where, MsgDao.Properties.Type.notEq("app_msg"));
                                    if (TextUtils.isEmpty(msg.getGroup_type())) {
                                        where = qb.and(where, qb.or(MsgDao.Properties.Receiver_id.eq(msg.getOther_id()), MsgDao.Properties.Sender_id.eq(msg.getOther_id())), MsgDao.Properties.Group_type.isNull());
                                    } else {
                                        where = qb.and(where, MsgDao.Properties.Group_type.eq(msg.getGroup_type()), MsgDao.Properties.Group_id.eq(msg.getGroup_id()));
                                        // For group conversations only the Msg_group row is
                                        // removed and their messages stay in the Msg table.
                                        isDel = false;
                                    }
                                }

                                if (isDel) {
                                    // Bulk SQL delete. Msg entities already loaded in the session
                                    // stay attached.
                                    qb.where(where).buildDelete().executeDeleteWithoutDetachingEntities();
                                }

                                session.getMsg_groupDao().delete(msg);

                                adapter.remove(position);

                                // Also drops the row from the fragment's unfiltered search copy,
                                // so a later search cannot bring it back.
                                fragment.updateUi(msg);

                                MessageHelper.badgeMsg(Utility.GetApplication(context));
                            } catch (Exception ex) {
                                Utility.DebugError(ex);
                            }

                            break;
                        }
                        case 1: {
                            try {
                                DaoSession session = DBHelper.getSession(context, true);
                                // Pinning stores the current time, so the most recently pinned row
                                // sorts first under loadData's descending Top_time order.
                                msg.setTop_time(msg.getTop_time() == null ? new Date() : null);
                                session.getMsg_groupDao().update(msg);

                                // Pin state changes the sort order, so the list is reloaded rather
                                // than patched. Passing null to updateUi only clears the search
                                // box.
                                fragment.loadData(null, null);
                                fragment.updateUi(null);
                            } catch (Exception ex) {
                                Utility.DebugError(ex);
                            }
                            break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
