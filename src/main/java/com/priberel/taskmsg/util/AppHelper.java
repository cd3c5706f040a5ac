/*
 * Handles system messages whose data type starts with "group/", bringing the current user's group
 * state in line with the server and telling the rest of the app. processGroupMsg reads the group
 * type, name and member ids from the comma-separated content. When the content has fewer than two
 * fields and client_not_cache_org is 1, it reads the group and its user list from the message's
 * other map instead. A group found in the current user's groups map is updated in that map;
 * otherwise updateNativeGroup changes the stored Group_record through GroupUtil. onGroupCallUpdate
 * tells a live WebRTC group call about removals and deletions, and every handled message ends with
 * a groupUpdate broadcast.
 */
package com.priberel.taskmsg.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Group_record;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.db.Msg_groupDao;
import com.priberel.taskmsg.im.messages.AppMsg;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.im.model.User;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.ui.webrtc.AndroidWebRtcClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stateless static helpers; the only shared state they touch is the current user's groups map, the
 * local database session and app-wide broadcasts.
 */
public class AppHelper {

    /**
     * Returns true only when appCode is "sys" and the data type starts with "group/"; any other
     * message returns false with no side effects. Parsing done outside the inner try blocks, such
     * as the parseInt calls in the other-map loop and in the favorite branches, throws out to the
     * caller.
     */
    public static boolean processGroupMsg(Context context,AppMsg appMsg, MeansApplication app) throws Exception {
        boolean ret = false;
        //系统消息
        if(appMsg.getAppCode().equals("sys") && appMsg.getAppDataType()!=null &&
                appMsg.getAppDataType().startsWith("group/")){
            Local_user currentUser = app.getCurrentUser(false);
            // String key used for every lookup in currentUser.getGroups(); it is the numeric data
            // id turned into text.
            String groupId = "" + appMsg.getAppDataId();
            Group group =new Group();
            group.setId(appMsg.getAppDataId());
            // Expected layout is "type,name,id1,id2,..."; for example "2,Team,5,7" gives type "2",
            // name "Team" and member ids 5 and 7. Content with no comma splits into one field and
            // falls through to the other-map branch.
            String[] contents =appMsg.getContent().split(",");
            List<Element> elements = new ArrayList<>();
            if(contents!=null && contents.length>1) {
                group.setType(contents[0]);
                group.setName(contents[1]);
            }else if(currentUser.getClient_not_cache_org()==1) {
                Gson gson = Utility.CreateGson();
                Group curGp = gson.fromJson(gson.toJson( appMsg.getOther().get("group")),new TypeToken<Group>(){}.getType());
                if(curGp!=null) {
                    group.setType(curGp.getType());
                    group.setName(curGp.getName());
                }
                // newUsers is tried first and delUsers second, so one loop builds the element list
                // for both add and delete messages.
                Object[] array = (Object[]) appMsg.getOther().get("newUsers");
                if(array==null) {
                    array = (Object[]) appMsg.getOther().get("delUsers");
                }
                for(Object obj:array) {
                    obj = ((Object[])obj);
                    Object[] objs = (Object[]) obj;
                    // Each entry is an array whose positions 0, 3 and 4 are parsed as ints and
                    // positions 1 and 2 are passed as strings; a non-numeric value throws
                    // NumberFormatException out of the method.
                    Element el = new Element("user",Integer.parseInt(objs[0].toString()),objs[1].toString(), objs[2].toString(),Integer.parseInt(objs[3].toString()),Integer.parseInt(objs[4].toString()),"","");
                    elements.add(el);
                }
            }
            if(appMsg.getAppDataType().equals("group/addUser")) {
                String senderName = "";
                String userNames = "";
                boolean isExist = false;
                // In this mode the names come from the elements built above. The member count adds
                // the number of new elements to the cached count, for example 5 + 2 = 7, or is
                // just the element count when the group is not cached.
                if(currentUser.getClient_not_cache_org()==1) {
                    if(currentUser.getGroups()!=null && currentUser.getGroups().get(groupId)!=null){
                        Group gp = currentUser.getGroups().get(groupId);
                        group.setMembersCount(gp.getMembersCount() + elements.size());
                        isExist = true;
                    }else{
                        group.setMembersCount(elements.size());
                    }
                    for(Element ele:elements) {
                        // Names are joined with "、", and the current user's own entry is shown as
                        // "您".
                        if(!userNames.equals(""))
                            userNames += "、";
                        if(currentUser.getUser_id() == ele.getId()) {
                            userNames += "您";
                        }else{
                            userNames += ele.getContentText();
                        }
                    }
                    senderName = appMsg.getSenderName();
                }else {
                    try {
                        // In the content-driven mode, fields from index 2 onward are the added
                        // user ids, so both arrays get one slot per listed id.
                        String[] addIds = new String[contents.length - 2];
                        int[] addUsers = new int[contents.length - 2];
                        for (int i = 2; i < contents.length; i++) {
                            // A slot whose id matches the sender stays null in addIds, while every
                            // id, the sender's included, goes into addUsers.
                            if (appMsg.getSenderId() != Integer.parseInt(contents[i])) {
                                addIds[i - 2] = contents[i];
                            }
                            addUsers[i - 2] = Integer.parseInt(contents[i]);
                        }
                        if(currentUser.getGroups()!=null && currentUser.getGroups().get(groupId)!=null){
                            Group gp = currentUser.getGroups().get(groupId);
                            int[] users = gp.getUsers();
                            // Appends the added ids after the cached ones; cached [1,2] plus added
                            // [3] gives [1,2,3].
                            int[] newUsers = new int[users.length + addUsers.length];
                            System.arraycopy(users, 0, newUsers, 0, users.length);
                            System.arraycopy(addUsers, 0, newUsers, users.length, addUsers.length);
                            group.setUsers(newUsers);
                            group.setMembersCount(gp.getMembersCount() + addIds.length);
                            isExist = true;
                        }else{
                            group.setUsers(addUsers);
                            group.setMembersCount(addIds.length);
                        }
                        userNames = UserHelper.getUserNamesByIds(addIds, app.getApplicationContext(),false,true);
                        senderName = UserHelper.getUserNameById(appMsg.getSenderId(), app.getApplicationContext(),null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                group.setUser_id(appMsg.getSenderId());
                group.setMembersId("");
                // A cached group is replaced in the map. Otherwise updateNativeGroup inserts a new
                // record or, for an existing one, adds this group's membersCount to the stored
                // number.
                if(isExist){
                    currentUser.getGroups().put(groupId, group);
                }else{
                    updateNativeGroup(context,group,"addUser",0); //更新本地
                }
                // When the current user made the change, the notice names them as "您" instead of
                // by their looked-up name.
                if(currentUser.getUser_id()==appMsg.getSenderId()){
                    senderName ="您";
                }
                // Inserts a local notice, "<sender>将<names>加入群聊", into the group's conversation.
                MessageHelper.insertNoticeMessage(app,appMsg.getSendtime(), senderName + "将"+userNames+"加入群聊",
                        group.getType(), group.getId(), group.getName(), null);
            }else if(appMsg.getAppDataType().equals("group/deleteUser")) {
                boolean deleteMe = false;
                String senderName = "";
                String userNames = "";
                if(currentUser.getClient_not_cache_org()==1) {
                    // deleteMe becomes true when the current user is among the removed elements,
                    // which later switches the branch from a notice to a full local cleanup.
                    for(Element ele:elements) {
                        if(!userNames.equals(""))
                            userNames += "、";
                        if(currentUser.getUser_id() == ele.getId()) {
                            deleteMe = true;
                            userNames += "您";
                        }else{
                            userNames += ele.getContentText();
                        }
                    }
                    senderName = appMsg.getSenderName();
                    if(currentUser.getGroups()!=null && currentUser.getGroups().get(groupId)!=null){
                        Group gp = currentUser.getGroups().get(groupId);
                        gp.setName(group.getName());
                        gp.setMembersId("");
                        // Lowers the cached count by the number of removed elements, for example 7
                        // - 2 = 5, and clears membersId.
                        gp.setMembersCount(gp.getMembersCount() - elements.size());
                        currentUser.getGroups().put(groupId, gp);
                    }else{
                        // For an uncached group the stored record is updated only when someone
                        // else was removed; when the current user was removed, the record is
                        // deleted further down instead.
                        group.setUser_id(appMsg.getSenderId());
                        group.setMembersId(""+appMsg.getSenderId());
                        group.setMembersCount(1);
                        if(!deleteMe) { //更新本地
                            updateNativeGroup(context, group, "deleteUser",elements.size());
                        }
                    }
                }else {
                    try {
                        String[] deleteIds = new String[contents.length - 2];
                        for (int i = 2; i < contents.length; i++) {
                            deleteIds[i - 2] = contents[i];
                        }
                        // The live call is told about the removed ids before the local lists
                        // change.
                        onGroupCallUpdate(app,groupId,appMsg.getAppDataType(),deleteIds);

                        for (int i = 0; i < deleteIds.length; i++) {
                            if (Integer.parseInt(deleteIds[i]) == currentUser.getUser_id()) {
                                deleteMe = true;
                                break;
                            }
                        }
                        if(currentUser.getGroups()!=null && currentUser.getGroups().get(groupId)!=null){
                            Group gp = currentUser.getGroups().get(groupId);
                            int[] users = gp.getUsers();
                            // Sized as users.length minus deleteIds.length, so each removed id is
                            // expected to appear exactly once in users.
                            int[] newUsers = new int[users.length - deleteIds.length];
                            int newIndex = 0;
                            for(int user : users) {
                                boolean delete = false;
                                for(String deleteItem:deleteIds) {
                                    if(Integer.parseInt(deleteItem)==user){
                                        delete = true;
                                        break;
                                    }
                                }
                                // Keeps the members that are not being removed; users [1,2,3] with
                                // deleteIds ["2"] gives [1,3]. The length check skips writes when
                                // every member is removed and the array is empty.
                                if(!delete && newUsers.length>0){
                                    newUsers[newIndex++]= user;
                                }
                            }
                            gp = currentUser.getGroups().get(groupId);
                            gp.setUsers(newUsers);
                            gp.setName(group.getName());
                            gp.setMembersId("");
                            // The cached count drops by the number of listed ids, independent of
                            // how many were actually found in users.
                            gp.setMembersCount(gp.getMembersCount() - deleteIds.length);
                            currentUser.getGroups().put(groupId, gp);
                        }else{
                            group.setUser_id(appMsg.getSenderId());
                            group.setMembersId(""+appMsg.getSenderId());
                            group.setMembersCount(1);
                            if(!deleteMe) { //更新本地
                                updateNativeGroup(context, group, "deleteUser",deleteIds.length);
                            }
                        }
                        userNames = UserHelper.getUserNamesByIds(deleteIds,app.getApplicationContext(),false,true);
                        senderName = UserHelper.getUserNameById(appMsg.getSenderId(),app.getApplicationContext(),null);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // When the current user was removed, the group leaves the map or the stored table,
                // its messages and conversation rows for this user are deleted, and screens get a
                // groupDelete broadcast instead of a notice.
                if(deleteMe){
                    //删除本地表信息
                    if(currentUser.getGroups()!=null && currentUser.getGroups().get(groupId)!=null){
                        currentUser.getGroups().remove(groupId);
                    }else{
                        updateNativeGroup(context, group, "delete",0);
                    }
                    // Each greenDAO query below runs as one bulk DELETE matching user, group type
                    // and group id. Entities already loaded into the session's identity scope are
                    // not detached.
                    DaoSession session = DBHelper.getSession(app.getApplicationContext(),true);
                    session.getMsgDao().queryBuilder().where(
                            MsgDao.Properties.User_id.eq(currentUser.getUser_id()),
                            MsgDao.Properties.Group_type.eq(group.getType()),
                            MsgDao.Properties.Group_id.eq(group.getId())
                    ).buildDelete().executeDeleteWithoutDetachingEntities();
                    session.getMsg_groupDao().queryBuilder().where(
                            Msg_groupDao.Properties.User_id.eq(currentUser.getUser_id()),
                            Msg_groupDao.Properties.Group_type.eq(group.getType()),
                            Msg_groupDao.Properties.Group_id.eq(group.getId())
                    ).buildDelete().executeDeleteWithoutDetachingEntities();
                    //通知群聊更新
                    BroadcastHelper.getInstance().sendNativeBroadcast(app,"com.taskmsg.groupDelete",group.getType()+","+ group.getId());
                }else{
                    if(currentUser.getUser_id()==appMsg.getSenderId()){
                        senderName ="您";
                    }
                    // Inserts the notice "<sender>将<names>移出群聊".
                    MessageHelper.insertNoticeMessage(app,appMsg.getSendtime(), senderName + "将"+userNames+"移出群聊",
                            group.getType(), group.getId(), group.getName(), null);
                }
            }else if(appMsg.getAppDataType().equals("group/update")) {
                // A rename keeps membership: for a cached group the member ids, user list and
                // count are copied from the cached entry, and only the name and type come from the
                // message.
                group.setUser_id(appMsg.getSenderId());
                if(currentUser.getGroups()!=null && currentUser.getGroups().get(groupId)!=null){
                    Group gp = currentUser.getGroups().get(groupId);
                    group.setMembersId(gp.getMembersId());
                    group.setUsers(gp.getUsers());
                    group.setMembersCount(gp.getMembersCount());
                    currentUser.getGroups().put(groupId, group);
                }else{
                    group.setMembersId("");
                    group.setMembersCount(1);
                    // With op "update", an existing record only gets its name changed; a missing
                    // one is inserted with a count of 1.
                    updateNativeGroup(context, group,"update",0);
                }
                String senderName = UserHelper.getUserNameById(appMsg.getSenderId(),app.getApplicationContext(),null);
                if(currentUser.getUser_id()==appMsg.getSenderId()){
                    senderName ="您";
                }
                // Inserts the notice "<sender>将群名称改为<name>".
                MessageHelper.insertNoticeMessage(app,appMsg.getSendtime(), senderName + "将群名称改为"+group.getName(),
                        group.getType(), group.getId(), group.getName(), null);
            }else if(appMsg.getAppDataType().equals("group/delete")) {
                // The whole group is deleted for everyone, so it leaves the map or the stored
                // table no matter who sent the message.
                if(currentUser.getGroups()!=null && currentUser.getGroups().get(groupId)!=null){
                    currentUser.getGroups().remove(groupId);
                }else{
                    updateNativeGroup(context,group,"delete",0);
                }
                // Passing null as the removed list makes the call broadcast carry an empty content
                // string.
                onGroupCallUpdate(app,groupId,appMsg.getAppDataType(),null);
                DaoSession session = DBHelper.getSession(app.getApplicationContext(),true);
                session.getMsgDao().queryBuilder().where(
                        MsgDao.Properties.User_id.eq(currentUser.getUser_id()),
                        MsgDao.Properties.Group_type.eq(group.getType()),
                        MsgDao.Properties.Group_id.eq(group.getId())
                ).buildDelete().executeDeleteWithoutDetachingEntities();
                session.getMsg_groupDao().queryBuilder().where(
                        Msg_groupDao.Properties.User_id.eq(currentUser.getUser_id()),
                        Msg_groupDao.Properties.Group_type.eq(group.getType()),
                        Msg_groupDao.Properties.Group_id.eq(group.getId())
                ).buildDelete().executeDeleteWithoutDetachingEntities();
                //通知群聊更新
                BroadcastHelper.getInstance().sendNativeBroadcast(app,"com.taskmsg.groupDelete",group.getType()+","+group.getId());
            }else if(appMsg.getAppDataType().equals("group/quit")){
                boolean isDelete = false;
                // The sender is the member who left; if that is the current user, the group and
                // its messages are removed locally.
                if(currentUser.getUser_id()==appMsg.getSenderId()) {
                    isDelete = true;
                }


                if(currentUser.getGroups()!=null && currentUser.getGroups().get(groupId)!=null){
                    if(!isDelete) {
                        // Rebuilds the cached user list without the sender, one slot shorter than
                        // before.
                        int[] users = currentUser.getGroups().get(groupId).getUsers();
                        int[] newUsers = new int[users.length - 1];
                        int newIndex = 0;
                        try {
                            for (int i = 0; i < users.length; i++) {
                                if (users[i] != appMsg.getSenderId()) {
                                    newUsers[newIndex++] = users[i];
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        group.setUsers(newUsers);
                        group.setMembersId("");
                        Group gp = currentUser.getGroups().get(groupId);
                        // The owner id is kept from the cached entry, and the count drops by one.
                        group.setUser_id(gp.getUser_id());
                        group.setMembersCount(gp.getMembersCount() - 1);
                        currentUser.getGroups().put(groupId, group);
                    }else{
                        currentUser.getGroups().remove(groupId);
                    }
                }else{
                    // Uncached case: the record is deleted if the current user left; otherwise op
                    // "quit" lowers the stored number by one and refreshes the name.
                    if(isDelete) {
                        updateNativeGroup(context, group, "delete",0);
                    }else{
                        group.setMembersId("");
                        group.setUser_id(appMsg.getSenderId());
                        group.setMembersCount(1);
                        updateNativeGroup(context, group, "quit",0);
                    }
                }
                if(isDelete){
                    //删除本地表信息
                    DaoSession session = DBHelper.getSession(app.getApplicationContext(),true);
                    session.getMsgDao().queryBuilder().where(
                            MsgDao.Properties.User_id.eq(currentUser.getUser_id()),
                            MsgDao.Properties.Group_type.eq(group.getType()),
                            MsgDao.Properties.Group_id.eq(group.getId())
                    ).buildDelete().executeDeleteWithoutDetachingEntities();
                    session.getMsg_groupDao().queryBuilder().where(
                            Msg_groupDao.Properties.User_id.eq(currentUser.getUser_id()),
                            Msg_groupDao.Properties.Group_type.eq(group.getType()),
                            Msg_groupDao.Properties.Group_id.eq(group.getId())
                    ).buildDelete().executeDeleteWithoutDetachingEntities();
                    //通知群聊更新
                    BroadcastHelper.getInstance().sendNativeBroadcast(app,"com.taskmsg.groupDelete",group.getType()+","+ group.getId());
                }else{
                    String senderName = UserHelper.getUserNameById(appMsg.getSenderId(),app.getApplicationContext(),null);
                    if(currentUser.getUser_id()==appMsg.getSenderId()){
                        senderName ="您";
                    }
                    // Inserts the notice "<sender>退出群聊".
                    MessageHelper.insertNoticeMessage(app,appMsg.getSendtime(), senderName+"退出群聊",
                            group.getType(), group.getId(), group.getName(), null);
                }
            }else if(appMsg.getAppDataType().equals("group/favorite")){
                // Member ids start at content index 2; for example "2,Team,5,7" gives [5,7].
                int[] newUsers = new int[contents.length - 2];
                for (int i = 2; i < contents.length; i++) {
                    newUsers[i - 2] = Integer.parseInt(contents[i]);
                }
                group.setUser_id(currentUser.getUser_id());
                group.setUsers(newUsers);
                group.setMembersId("");
                GroupUtil util = new GroupUtil(context);
                // The stored record is read before it is deleted below, so its number can carry
                // the member count over into the in-memory entry.
                Group_record record = util.queryGroup(group.getId(),group.getType());
                if(record!=null){
                    group.setMembersCount(record.getNumber());
                }else{
                    group.setMembersCount(newUsers.length);
                }
                // Moves the group from the stored table into the groups map. This line calls the
                // map directly, so it needs the map to exist.
                app.getCurrentUser(false).getGroups().put(groupId, group);
                updateNativeGroup(context, group, "delete",0);
            }else if(appMsg.getAppDataType().equals("group/cancelFavorite")){
                // The reverse of favorite: the group leaves the in-memory map and is written back
                // to the stored table.
                int[] newUsers = new int[contents.length - 2];
                for (int i = 2; i < contents.length; i++) {
                    newUsers[i - 2] = Integer.parseInt(contents[i]);
                }
                group.setUser_id(currentUser.getUser_id());
                group.setUsers(newUsers);
                group.setMembersId("");
                if(currentUser.getGroups()!=null && currentUser.getGroups().get(groupId)!=null){
                    Group gp = currentUser.getGroups().get(groupId);
                    group.setUser_id(gp.getUser_id());
                    group.setMembersCount(gp.getMembersCount());
                    currentUser.getGroups().remove(groupId);
                }else{
                    group.setMembersCount(newUsers.length);
                }
                // With op "cancelFavorite", updateNativeGroup inserts a record when none exists
                // and leaves an existing record unchanged, because no branch handles that op.
                updateNativeGroup(context, group, "cancelFavorite",0);
            }
            // Sent with an empty payload after every message that passed the sys/group check,
            // including subtypes that match none of the branches above.
            BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.groupUpdate","");
            ret = true;
        }
        return ret;
    }

    /**
     * Looks up the stored Group_record by id and type, then applies ope. With no record, any op
     * except "delete" inserts one built from the group's fields, so membersCount becomes the
     * stored number. Exceptions are printed and not rethrown, so callers continue after a failed
     * database write.
     */
    private static void updateNativeGroup(Context context,Group group,String ope,int delNum){
        try {
            GroupUtil util = new GroupUtil(context);
            Group_record record = util.queryGroup(group.getId(),group.getType());
            if(record==null){
                if(!ope.equals("delete")){ //新建
                    util.insertGroup(group.getId(), group.getName(), group.getType(), group.getMembersId(), group.getUser_id(),group.getMembersCount());
                }
            }else {
                if(ope.equals("delete")){
                    util.deleteGroup(record);
                }else if(ope.equals("quit")){
                    // "quit" lowers the stored number by one, for example 4 becomes 3, and takes
                    // the name from the message.
                    record.setNumber(record.getNumber()-1);
                    record.setName(group.getName());
                    util.updateGroup(record);
                }else if(ope.equals("deleteUser")){
                    // "deleteUser" subtracts delNum. If the result would go negative it falls back
                    // to the group's membersCount, which the callers set to 1; for example stored
                    // 3 with delNum 5 gives -2, so 1 is stored.
                    int count = record.getNumber()-delNum;
                    if(count<0)
                        count = group.getMembersCount();
                    record.setNumber(count);
                    record.setName(group.getName());
                    util.updateGroup(record);
                }else if(ope.equals("addUser")){
                    // "addUser" adds the group's membersCount, which callers set to the number of
                    // added users for uncached groups; for example stored 4 plus 2 gives 6.
                    record.setNumber(group.getMembersCount()+record.getNumber());
                    record.setName(group.getName());
                    util.updateGroup(record);
                }else if(ope.equals("update")){
                    // "update" changes only the name and leaves the stored number as it was.
                    record.setName(group.getName());
                    util.updateGroup(record);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private static void getUsers(final MeansApplication app,final String groupId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                reqMap.put("groupId", groupId);
                try {
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/getUserList", reqMap, app);
                    String code = resMap.get("code").toString();
                    if (code.equals("0")) {
                        Gson gson = Utility.CreateGson();
                        List<User> users = gson.fromJson(gson.toJson(resMap.get("users")), new TypeToken<ArrayList<User>>() {
                        }.getType());
                        if (users != null) {
                            int[] userId = new int[users.size()];
                            for (int i = 0; i < users.size(); i++) {
                                userId[i] = users.get(i).getId();
                            }
                        }
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                }
            }
        }).start();
    }

    /**
     * Acts only while a WebRTC session is alive, its group type is non-empty and its other id
     * equals this group's id. It joins the removed ids into a comma list, for example ["3","8"]
     * gives "3,8", or an empty string when dels is null. It then broadcasts chatMsgCallQuit with
     * args set to the data type and content set to that list.
     */
    private static void onGroupCallUpdate(final MeansApplication app, String groupId,String type,String[] dels){
        if (AndroidWebRtcClient.isWebRtcAlive()) {
            Context context = app.getApplicationContext();
            AndroidWebRtcClient rtcClient = new AndroidWebRtcClient();
            // groupId was built from the numeric data id, so parsing it back is expected to
            // succeed.
            if(!TextUtils.isEmpty(rtcClient.getGroupType()) && rtcClient.getOtherId()==Integer.parseInt(groupId)){
                String content = "";
                if (dels != null) {
                    for (String del:dels){
                        if(!content.equals(""))
                            content +=",";
                        content += del;
                    }
                }
                // The broadcast normally fires after 1 ms. When the float service is running, the
                // converse screen is reopened with the current call details, the float window is
                // stopped, and the broadcast waits 1000 ms.
                int delayed = 1;
                if (ServiceHelper.isServiceWork(context, "com.priberel.taskmsg.ui.webrtc.FloatService")) {
                    delayed = 1000;
                    ApplicationHelper.openConverse(context, rtcClient.getType(), rtcClient.getOtherId(), rtcClient.getServerId(), rtcClient.getSendId(),
                            rtcClient.getRoom(), rtcClient.getPub(), rtcClient.getGroupType(), rtcClient.getUsersId(),rtcClient.isIsReceiver(),false,true);
                    ServiceHelper.stopFloatService(context);//关闭浮动窗口
                }
                //通知前端
                Handler handler = new Handler();
                // Copied into a final local so the anonymous Runnable can read it.
                final String finalContent = content;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.chatMsgCallQuit", new String[]{"args", "content"}, new String[]{type, finalContent});
                    }
                }, 1 * delayed);
            }
        }
    }

}
