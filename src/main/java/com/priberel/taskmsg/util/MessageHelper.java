package com.priberel.taskmsg.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_setting;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.db.Msg_groupDao;
import com.priberel.taskmsg.db.Msg_read;
import com.priberel.taskmsg.db.Msg_readDao;
import com.priberel.taskmsg.im.messages.AppMsg;
import com.priberel.taskmsg.im.messages.BroadcastMsg;
import com.priberel.taskmsg.im.messages.ChatMsg;
import com.priberel.taskmsg.im.messages.FileMsg;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.chat.ChatActivity;
import com.priberel.taskmsg.ui.more.App;
import com.priberel.taskmsg.ui.netdisc.MyShareActivity;
import com.priberel.taskmsg.ui.netdisc.NetdiskActivity;
import com.priberel.taskmsg.ui.notice.NoticeListActivity;
import com.priberel.taskmsg.ui.renxin.RenXinDetailActivity;
import com.priberel.taskmsg.ui.renxin.RenXinTemplateDetailActivity;
import com.priberel.taskmsg.ui.schedule.AddScheduleActivity;
import com.priberel.taskmsg.ui.task.TaskListActivity;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MessageHelper {
	
	public static int Transfer_status_no=0;
	public static int Transfer_status_working=1;
	public static int Transfer_status_success=2;
	public static int Transfer_status_fail=3;
	public static Integer userSex; //发信人sex
	public static Integer userHeadId; //发信人头像
	
	/**
	 * 群消息通知tag
	 */
	public static String NotificationTag_Chat_GROUPBASE="chat_group_";
	public static String NotificationTag_Chat_Group_No=NotificationTag_Chat_GROUPBASE+"no";
	public static String NotificationTag_Chat_Group_User=NotificationTag_Chat_GROUPBASE+"user";
	public static String NotificationTag_Chat_Group_Dep=NotificationTag_Chat_GROUPBASE+"dep";
	public static String NotificationTag_Chat_Group_Role=NotificationTag_Chat_GROUPBASE+"role";
	public static String NotificationTag_Chat_Group_Temp=NotificationTag_Chat_GROUPBASE+"temp";
	/**
	 * 应用消息通知tag
	 */
	public static String NotificationTag_APPBASE="app_";
	
	private static String noticeMessage; //线下推送需要传送的内容
	private static Date LastNotifyTime; //最后一次执行通知时间
	
	public static void setContent(String msg){
		noticeMessage=msg;
	}
	
	private static int status=0;
	public static void setMessageStatus(int messageStatus){
		status=messageStatus;
	}
	
	public static void insertNoticeMessage(MeansApplication app,String content
			,String groupType,Integer groupId,String groupName,Integer otherId){
		insertNoticeMessage(app, null,content,groupType,groupId,groupName,otherId);
	}
	
	/**
	 * 将推送消息添加到本地消息
	 * @param app
	 * @param time 消息时间，为null时使用当前时间
	 * @param content
	 * @param groupType 群类型；单聊为null
	 * @param groupId  群标识，单聊为null
	 * @param groupName
	 * @param otherId 对方标识
	 */
	public static void insertNoticeMessage(MeansApplication app,Date time,String content
			,String groupType,Integer groupId,String groupName,Integer otherId){
		Msg msg=new Msg();
		msg.setGroup_id(groupId);
		msg.setGroup_type(groupType);
		
		if(time==null){
			msg.setCreate_time(new Date());
		}
		else{
			msg.setCreate_time(time);
		}
		msg.setDirectiond("in");
		msg.setId(Utility.GetGUID());
		
		if(time==null){
			msg.setMsg_time(ServerHelper.GetServerTime(app));
		}
		else{
			msg.setMsg_time(time);
		}
		msg.setOrg_id(app.getCurrentUser(false).getOrg_id());
		msg.setReceiver_id(otherId);
		msg.setSender_id(app.getCurrentUser(false).getUser_id());
		msg.setTransfer_status(Transfer_status_success);
		msg.setUser_id(app.getCurrentUser(false).getUser_id());
		if(status==0){
			msg.setView_status(0);
		}else{
			msg.setView_status(1);
			status=0;
		}
		msg.setContent_type("notice");
		msg.setType("im_msg");
		msg.setContent(content);
		msg.setPlay_status(0);
		msg.setGroup_name(groupName);
		
		DaoSession session=DBHelper.getSession(app.getApplicationContext(), true);
		MsgDao dao=session.getMsgDao();
		dao.insert(msg);
		
		saveMsgGroup("im_msg",null, groupType, groupId, groupName, otherId,app);
		BroadcastHelper.getInstance().sendNativeBroadcast(app,
				"com.taskmsg.chatMsg", Utility.CreateGson().toJson(msg));
	}
	
	/**
	 * 发送消息，参数与Msg对应
	 * @param app
	 * @param msg
	 */
	public static void sendChatMsg(MeansApplication app,Msg msg){
		sendChatMsg(app,msg.getId(),msg.getContent()
				,msg.getContent_type()
				,msg.getReceiver_id(),msg.getGroup_type()
				,msg.getGroup_id(),msg.getGroup_name()
				,msg.getApp_code(), msg.getRecord_id());
	}
	/**
	 * 发送消息，同时保存到本地sqlite
	 * @param app
	 * @param id
	 * @param content
	 * @param contentType
	 * @param otherId
	 * @param groupType
	 * @param groupId
	 * @param groupName 群名称
	 * @param appCode
	 * @param recordId 应用相关参数
	 */
	public static void sendChatMsg(MeansApplication app,String id,String content
			,String contentType,Integer otherId,String groupType
			,Integer groupId,String groupName
			,String appCode,Integer recordId){
		Utility.DebugMsg("发送文字消息："+id);
		//保存到本地sqlite
		saveMsgGroup("im_msg",appCode, groupType, groupId, groupName, otherId,app);
		
		//上传服务
		HashMap<String,Object> resMap=null;
		try{
			Gson gson=Utility.CreateGson();
			HashMap<String,Object> argsMap=ServerHelper.createArgsMap(app,true);
			//没设置群表示单聊
			if(TextUtils.isEmpty(groupType)){
				argsMap.put("receiverId", otherId);
			}
			else{
				argsMap.put("groupType", groupType);
				argsMap.put("groupId", groupId.toString());
			}
			argsMap.put("content", content);
			argsMap.put("contentType", contentType);
			
			if(!TextUtils.isEmpty(appCode)){
				argsMap.put("appCode", appCode);
			}
			if(recordId!=null){
				argsMap.put("appDataId", recordId.toString());
			}
			
			String args=gson.toJson(argsMap);
			String result=ServerHelper.RequestService("sys", "sendChatMsg",  args,app);
			resMap=gson.fromJson(result, app.mapTypeToken);
			Utility.DebugMsg(result);
		}
		catch(Exception e){
			Utility.DebugError(e);
		}
		
		Msg dbMsg=loadMsgById(id, app.getApplicationContext());
		
		if(resMap!=null && resMap.get("code").toString().equals("0")){
			//保存成功
			if(dbMsg!=null){
				int server_id=Integer.parseInt(resMap.get("msgId").toString());
				int receivers_count=Integer.parseInt(resMap.get("receiversCount").toString());
				dbMsg.setServer_id(server_id);
				dbMsg.setReceivers_count(receivers_count);
				dbMsg.setTransfer_status(Transfer_status_success);
				UpdateMsg(dbMsg, app.getApplicationContext());
			}
			//发送成功通知
			BroadcastHelper.getInstance().sendNativeBroadcast(app,
					"com.taskmsg.sendChatMsgSuccess",
					new String[]{"args","serverId","receiversCount"},
					new String[]{id,resMap.get("msgId").toString()
					,resMap.get("receiversCount").toString()});
		}
		else{
			try{
				resMap.get("code").toString().equals("0");
			}
			catch(Exception e){
				e.printStackTrace();
			}
			if(dbMsg!=null){
				dbMsg.setTransfer_status(Transfer_status_fail);
				UpdateMsg(dbMsg, app.getApplicationContext());
			}
			//发送失败通知
			BroadcastHelper.getInstance().sendNativeBroadcast(app,
					"com.taskmsg.sendChatMsgFail",id);
		}
	}
	
	/**
	 * 发送文件，参数与Msg对应
	 * @param app
	 * @param msg
	 */
	public static void sendFile(MeansApplication app,Msg msg){
		sendFile(app,msg.getId(),msg.getReceiver_id()
				,msg.getGroup_type(),msg.getGroup_id(),msg.getGroup_name()
				,msg.getApp_code(),msg.getRecord_id(),msg.getFile_path()
				,msg.getContent_type(),msg.getSeconds());
	}
	/**
	 * 发送文件
	 * @param app
	 * @param id
	 * @param otherId
	 * @param groupType
	 * @param groupId
	 * @param groupName
	 * @param appCode
	 * @param recordId 应用相关参数
	 * @param content 文件路径
	 * @param contentType 文件类型
	 * @param seconds 录音时长
	 */
	public static void sendFile(MeansApplication app,String id,Integer otherId,String groupType
			,Integer groupId,String groupName
			,String appCode,Integer recordId
			,String content,String contentType,Integer seconds){
		Utility.DebugMsg("发送文件消息："+id);
		saveMsgGroup("im_msg",appCode, groupType, groupId, groupName, otherId,app);
		
		//上传服务
		groupId=groupId==null?0:groupId;
		int scds=seconds==null?0:seconds;
		IMHelper.sendFile(app, otherId, content, contentType, id, scds, groupType, groupId);
	}
	
	public static void receiveFile(MeansApplication app,int fileId,String fileName,int thumbnail){
		Utility.DebugMsg("接收文件："+fileId);
		IMHelper.receiveFile(app, fileId, fileName, thumbnail);
	}
	
	/**
	 * 加载会话框对象
	 * @param appCode 应用Code，为null表示单聊或群聊
	 * @param otherId 对方标识，appCode不为null时不用传
	 * @param c
	 * @return
	 */
	public static Msg_group loadMsgGroup(String type,String appCode,String groupType,Integer groupId,Integer otherId,Integer userId,Context c){
		return loadMsgGroup(type,appCode,true,null, groupType, groupId, otherId, userId, c);
	}
	/**
	 * 加载会话框对象
	 * @param type 消息类型 app_msg=应用消息
	 * @param appCode 应用Code，为null表示单聊或群聊
	 * @param groupAppMsg 相同应用的消息是否在同一个会话框中
	 * @param recordId 应用数据标识
	 * @param otherId 对方标识，appCode不为null时不用传
	 * @param c
	 * @return
	 */
	public static Msg_group loadMsgGroup(String type,String appCode,boolean groupAppMsg,Integer recordId,String groupType,Integer groupId,Integer otherId,Integer userId,Context c){
		Msg_group result=null;
		
		try{
			DaoSession session=DBHelper.getSession(c.getApplicationContext(), false);
			Msg_groupDao dao=session.getMsg_groupDao();
			QueryBuilder<Msg_group> qb=dao.queryBuilder();
			
			WhereCondition wApp=Msg_groupDao.Properties.User_id.eq(userId);
			
			//如果是应用消息，那么是appCode
			if(type.equals("app_msg")){
				//如果appCode相同，但是不想在同一个会话框中显示，那么还要加入记录标识
				if(!groupAppMsg && recordId!=null){
					wApp=qb.and(wApp,Msg_groupDao.Properties.Type.eq(type)
							,Msg_groupDao.Properties.App_code.eq(appCode)
							,Msg_groupDao.Properties.Record_id.eq(recordId));
				}
				else{
					wApp=qb.and(wApp,Msg_groupDao.Properties.Type.eq(type)
							,Msg_groupDao.Properties.App_code.eq(appCode));
				}
			}
			else{
				wApp=qb.and(wApp,Msg_groupDao.Properties.Type.notEq("app_msg"));
				if(TextUtils.isEmpty(groupType)){
					//单聊
					wApp=qb.and(wApp,Msg_groupDao.Properties.Other_id.eq(otherId)
							,Msg_groupDao.Properties.Group_type.isNull());
				}
				else{
					//群
					wApp=qb.and(wApp,Msg_groupDao.Properties.Group_type.eq(groupType)
							,Msg_groupDao.Properties.Group_id.eq(groupId));
				}
			}
			
			
			result=qb.where(wApp).limit(1).unique();
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
		
		return result;
	}
	/**
	 * 根据服务器编号加载一条消息
	 * @param serverId
	 * @param c
	 * @return
	 */
	public static Msg loadMsgByServerId(int serverId,Context c){
		Msg dbMsg=null;
		
		try{
			MsgDao dao=DBHelper.getSession(c, false).getMsgDao();
			QueryBuilder<Msg> qb=dao.queryBuilder();
			dbMsg=qb.where(MsgDao.Properties.Server_id.eq(serverId)
					,MsgDao.Properties.User_id.eq(Utility.GetApplication(c).getCurrentUser(false).getUser_id()))
					.limit(1)
					.unique();
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
		return dbMsg;
	}
	/**
	 * 加载一条消息
	 * @param id
	 * @param c
	 * @return
	 */
	public static Msg loadMsgById(String id,Context c){
		Msg dbMsg=null;
		
		try{
			MsgDao dao=DBHelper.getSession(c, false).getMsgDao();
			QueryBuilder<Msg> qb=dao.queryBuilder();
			dbMsg=qb.where(MsgDao.Properties.Id.eq(id)).unique();
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
		return dbMsg;
	}
	
	/**
	 * 获取未读消息数
	 * @param c
	 * @return
	 */
	public static int getUnreadMsgCount(Context c){
		int result = 0;
		
		try{
			Msg_groupDao dao=DBHelper.getSession(c, false).getMsg_groupDao();
			QueryBuilder<Msg_group> qb=dao.queryBuilder();
			List<Msg_group> unreadList = qb.where(Msg_groupDao.Properties.Unread_count.gt(0)
					, Msg_groupDao.Properties.User_id.eq(Utility.GetApplication(c).getCurrentUser(false).getUser_id()))
					.list();
			
			//过滤消息免打扰群
			int count = 0;
			Local_user local_user=Utility.GetApplication(c).getCurrentUser(false);
			for(Msg_group group:unreadList){
				boolean isGroupMute=isGroupMute(local_user,group.getGroup_type(), group.getGroup_id());
				if(!isGroupMute){
					count+=group.getUnread_count();
				}
			}
			result=count;
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
		return result;
	}
	
	/**
	 * 重置所有处于发送中的消息为发送失败
	 * @param c
	 */
	public static void repairMsgTransferStatus(Context c){
		try{
			SQLiteDatabase db = DBHelper.getSession(c, true).getDatabase();
			//正在发送中的消息全部更新为发送失败
			String sql = "update msg set transfer_status=3 where transfer_status=1";
			db.execSQL(sql);
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
	}
	
	/**
	 * 重置播放中的音讯为已播放，防止因程序崩溃后
	 * @param c
	 */
	public static void repairMsgPlayStatus(Context c){
		try{
			SQLiteDatabase db = DBHelper.getSession(c, true).getDatabase();
			//播放中的音讯全部更新为已播放
			String sql = "update msg set play_status=2 where play_status=1";
			db.execSQL(sql);
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
	}
	
	/**
	 * 批量更新消息为已读状态
	 * @param c
	 * @param userId 用户Id
	 * @param serverIds 消息服务器编号，多个使用逗号分隔
	 */
	public static void updateMsgReadStatus(Context c,int userId,String serverIds){
		String sql = "update msg set play_status=2 where user_id="+userId+" and server_id in ("+serverIds+")";
		try{
			SQLiteDatabase db = DBHelper.getSession(c, true).getDatabase();
			db.execSQL(sql);
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
	}
	
	/**
	 * 保持会话框
	 * @param type 消息类型
	 * @param appCode 应用Code
	 * @param groupType
	 * @param groupId
	 * @param groupName
	 * @param otherId
	 * @param app 
	 */
	public static void saveMsgGroup(String type,String appCode,String groupType,Integer groupId,String groupName,Integer otherId,MeansApplication app){
		saveMsgGroup(type,appCode, true,null,groupType, groupId, groupName, otherId,app);
	}
	/**
	 * 保持会话框
	 * @param type
	 * @param appCode
	 * @param groupAppMsg 相同应用的消息是否在同一个会话框中
	 * @param recordId 应用数据标识，只有在groupAppMsg=false情况生效
	 * @param groupType
	 * @param groupId
	 * @param groupName 群名称
	 * @param otherId
	 * @param app 
	 */
	public static void saveMsgGroup(String type,String appCode,boolean groupAppMsg,Integer recordId,String groupType,Integer groupId,String groupName,Integer otherId,MeansApplication app){
		saveMsgGroup(type, appCode, groupAppMsg, recordId, null, groupType, groupId, groupName, otherId, app);
	}
	/**
	 * 保持会话框
	 * @param type
	 * @param appCode
	 * @param groupAppMsg 相同应用的消息是否在同一个会话框中
	 * @param recordId 应用数据标识，只有在groupAppMsg=false情况生效
	 * @param appDataType 应用数据类别
	 * @param groupType
	 * @param groupId
	 * @param groupName 群名称
	 * @param otherId
	 * @param app 
	 */
	public static void saveMsgGroup(String type,String appCode,boolean groupAppMsg,Integer recordId,String appDataType,String groupType,Integer groupId,String groupName,Integer otherId,MeansApplication app){
		if(type.equals("app_msg")){
			App theApp=app.appMap.get(appCode);
			if(theApp!=null){
				groupAppMsg=theApp.isMsgGroup();
			}
		}
		Local_user currentUser = app.getCurrentUser(false);
		
		try{
			Msg_group msgGroup=loadMsgGroup(type,appCode,groupAppMsg, recordId,groupType,groupId,otherId, currentUser.getUser_id(),app.getApplicationContext());
			if(msgGroup==null){
				msgGroup=new Msg_group();
				msgGroup.setId(Utility.GetGUID());
				msgGroup.setType(type);
				msgGroup.setApp_code(appCode);
				msgGroup.setApp_data_type(appDataType);
				msgGroup.setGroup_type(groupType);
				msgGroup.setGroup_id(groupId);
				msgGroup.setOther_id(otherId);
				msgGroup.setName(groupName);
				msgGroup.setTop_flag(0);	//默认非顶置
				msgGroup.setUser_id(app.getCurrentUser(false).getUser_id());
			}
			
			//发信人性别、头像赋值
			if (!type.equals("app_msg")) {  
				if (userSex != null) {
					msgGroup.setSender_sex(userSex);
					userSex = null;
				}
				if (userHeadId != null) {
					msgGroup.setSender_head_id(userHeadId);
					userHeadId = null;
				}
			}
			
			DaoSession session=DBHelper.getSession(app.getApplicationContext(), true);
			
			MsgDao msgDao=session.getMsgDao();
			QueryBuilder<Msg> qb=msgDao.queryBuilder();
			
			WhereCondition wApp=MsgDao.Properties.User_id.eq(currentUser.getUser_id());
			//应用消息，按分组间会话
			if(type.equals("app_msg")){
				//如果appCode相同，但是不想在同一个会话框中显示，那么还要加入记录标识
				if(!groupAppMsg && recordId!=null){
					wApp=qb.and(wApp,MsgDao.Properties.Type.eq(type)
							,MsgDao.Properties.App_code.eq(appCode)
							,MsgDao.Properties.Record_id.eq(recordId));
				}
				else{
					wApp=qb.and(wApp,MsgDao.Properties.Type.eq(type)
							,MsgDao.Properties.App_code.eq(appCode));
				}
			}
			else{
				wApp=qb.and(wApp,MsgDao.Properties.Type.notEq("app_msg"));
				if(TextUtils.isEmpty(groupType)){
					//单聊
					wApp=qb.and(wApp,qb.or(MsgDao.Properties.Receiver_id.eq(otherId)
							,MsgDao.Properties.Sender_id.eq(otherId)),MsgDao.Properties.Group_type.isNull());
				}
				else{
					//群
					wApp=qb.and(wApp,MsgDao.Properties.Group_type.eq(groupType)
							,MsgDao.Properties.Group_id.eq(groupId));
				}
			}
			
			//最后一条收发消息，应用消息按App来分组，其他按对象来分组
			Msg lastMsg=qb.where(wApp).orderDesc(MsgDao.Properties.Msg_time).orderDesc(MsgDao.Properties.Create_time).limit(1).unique();
			//会话框显示的未读数，应用消息按类来分组
			List<Msg> unreadList=msgDao.queryBuilder().where(MsgDao.Properties.View_status.eq(0),wApp).list();
			if(unreadList!=null){
				msgGroup.setUnread_count(unreadList.size());
			}
			
			if(lastMsg!=null){
				msgGroup.setType(lastMsg.getType());
				msgGroup.setApp_code(lastMsg.getApp_code());
				msgGroup.setApp_data_type(lastMsg.getApp_data_type());
				msgGroup.setGroup_type(lastMsg.getGroup_type());
				msgGroup.setGroup_id(lastMsg.getGroup_id());
				msgGroup.setRecord_id(lastMsg.getRecord_id());
				msgGroup.setContent(lastMsg.getContent());
				msgGroup.setCreate_time(lastMsg.getCreate_time());
				msgGroup.setMsg_time(lastMsg.getMsg_time());
				msgGroup.setSender_id(lastMsg.getSender_id());
				msgGroup.setContent_type(lastMsg.getContent_type());
				msgGroup.setDirectiond(lastMsg.getDirectiond());
				msgGroup.setOrg_id(lastMsg.getOrg_id());
				msgGroup.setSender_name(lastMsg.getSender_name());
				if(lastMsg.getTemplateId()!=null){
					msgGroup.setTemplateId(lastMsg.getTemplateId());
				}
				
				if((type.equals("app_msg") && TextUtils.isEmpty(msgGroup.getName())) || TextUtils.isEmpty(msgGroup.getName())){
					msgGroup.setName(lastMsg.getSender_name());
				}
				if (!TextUtils.isEmpty(lastMsg.getAlarm_users())
						&& lastMsg.getAlarm_users().equals("at")) {
					msgGroup.setAt_status(0); //消息中有@自己存在
				}
				if (lastMsg.getView_status().intValue() != 0) {
					msgGroup.setAt_status(1); //已读状态更新为已读
				}
				msgGroup.setTransfer_status(lastMsg.getTransfer_status());
			}
			else if(msgGroup.getCreate_time()!=null){
				//设置默认内容，会话列表要用到
				msgGroup.setContent_type("text");
				msgGroup.setContent("");
				msgGroup.setApp_data_type(appDataType);
			}
			
			if(type.equals("app_msg")){
				//如果是应用消息，且按组来展示，那么显示名称应为应用名称
				App theApp=app.appMap.get(appCode);
				if(theApp!=null && theApp.isMsgGroup()){
					msgGroup.setSender_name(theApp.getApp_name());
					msgGroup.setName(theApp.getApp_name());
				}
			}
			else{
				String gName;
				gName=getMsgGroupName(app,groupType, groupId, groupName, otherId);
				if(!TextUtils.isEmpty(gName)){
					msgGroup.setName(gName);
				}
			}
			
			Msg_groupDao dao=session.getMsg_groupDao();
			if (msgGroup.getContent() != null)
			{
				if (!msgGroup.getType().equals("app_msg") || !msgGroup.getContent().equals("")) //过滤内容为空的应用消息
				{
					dao.insertOrReplace(msgGroup);
				}
			}
			
		}
		catch(Exception ex){
			Utility.DebugError(ex);
		}
	}
	
	/**
	 * 保存消息
	 * @param msg
	 * @param c
	 */
	public static void UpdateMsg(Msg msg,Context c){
		try {
			DaoSession session = DBHelper.getSession(c, true);
			MsgDao dao = session.getMsgDao();
			dao.update(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void saveMsg_Read(MeansApplication app,Msg msg)
	{
		DaoSession session=DBHelper.getSession(app.getApplicationContext(), true);
		Msg_readDao dao=session.getMsg_readDao();
		Msg_read msg_read=new Msg_read();
		msg_read.setId(msg.getId());
		msg_read.setMsg_id(msg.getServer_id());
		msg_read.setOrg_id(msg.getOrg_id());
		msg_read.setUser_id(msg.getUser_id());
		msg_read.setReceiver_id(msg.getSender_id());
		msg_read.setType(msg.getType());
		msg_read.setRead_time(msg.getMsg_time());
		msg_read.setContent_type(msg.getContent_type());
		msg_read.setStatus(1);
		dao.insert(msg_read);
		BroadcastHelper.getInstance().sendNativeBroadcast(app,"com.taskmsg.chatMsgView", "");
	}
	
	/**
	 * 获取消息阅读记录
	 * @param context
	 * @param id 消息编号
	 * @return
	 */
	public static List<Msg_read> getMsgReadList(Context context,Integer id)
	{
		List<Msg_read> result=null;
		if (id == null)
			return result;
		
		try
		{
			Msg_readDao dao=DBHelper.getSession(context, false).getMsg_readDao();
			QueryBuilder<Msg_read> qb=dao.queryBuilder();
			WhereCondition wApp=Msg_readDao.Properties.User_id.eq(Utility.GetApplication(context).getCurrentUser(false).getUser_id());
			wApp=qb.and(wApp, Msg_readDao.Properties.Msg_id.eq(id));
			result=qb.where(wApp).list();
		}catch(Exception ex){
			Utility.DebugError(ex);
		}
		return result;
	}
	
	public static List<Integer> getMsgReadLists(Context context,Integer id)
	{
		       if (id == null)
				return null;
			
		    List<Integer> lists = new ArrayList<Integer>();
		    HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		    
			try
			{
				 DaoSession session = DBHelper.getSession(context, false);
				 String sql = "SELECT DISTINCT * FROM msg_read WHERE " + Msg_readDao.Properties.User_id.columnName + "=? AND " + Msg_readDao.Properties.Msg_id.columnName + "=?";
			     int userId=Utility.GetApplication(context).getCurrentUser(false).getUser_id();
			     
				 Cursor c = session.getDatabase().rawQuery(sql,  new String[] { String.valueOf(userId),String.valueOf(id) });
			
				if (c != null){
					try {
							if (c.moveToFirst())
							{
								 do {
									
									int receiveId =c.getInt(c.getColumnIndex("receiver_id"));
									long time =c.getLong(c.getColumnIndex("read_time"));
									Date readTime=new Date(time);//将long值传给date
									
									if (!map.containsKey(receiveId + ""))
									{
										 map.put(receiveId + "", true); 
										 lists.add(receiveId);
									}
								
								} while (c.moveToNext());
							}
						} finally {
							if (c != null) {
								c.close();
							}
						}
				}
				return lists;
			}catch(Exception ex){
				  Utility.DebugError(ex);
			}
			return null;
	}
	
	
	/**
	 * 获取群名称
	 * @param app
	 * @param groupType
	 * @param groupId
	 * @param givenGroupName 指定的群名称
	 * @param otherId 单聊时的对方标识
	 * @return
	 */
	public static String getMsgGroupName(MeansApplication app,String groupType,Integer groupId,String givenGroupName,Integer otherId){
		String result=null;
		
		try{
			//单聊
			if(TextUtils.isEmpty(groupType)){
				HashMap<String, Object> user = UserHelper.getUserMap(app, otherId.toString());
        		if (user == null)
        			result = givenGroupName;
        		else
				   result = user.get("name").toString();
			}
			else{
				
				if(TextUtils.isEmpty(givenGroupName)){
					Local_user currentUser=app.getCurrentUser(false);
					if(groupType.equals("user")){
						if (currentUser.getGroups().containsKey(groupId.toString()))
							result = currentUser.getGroups().get(groupId.toString()).getName();
					}
					else if(groupType.equals("temp"))
					{
						if (currentUser.getGroups().containsKey(groupId.toString()))
							result = currentUser.getGroups().get(groupId.toString()).getName();
					}
					else if(groupType.equals("dep")){
						HashMap<String,Object> depMap=(HashMap<String, Object>) app.getOrg().get("deps");
						if(depMap.containsKey(groupId.toString())){
							result=((HashMap<String,Object>)depMap.get(groupId.toString())).get("name").toString();
						}
					}
					else if(groupType.equals("role")){
						HashMap<String,Object> roleMap=(HashMap<String, Object>) app.getOrg().get("roles");
						if(roleMap.containsKey(groupId.toString())){
							result=((HashMap<String,Object>)roleMap.get(groupId.toString())).get("name").toString();
						}
					}
				}
				else{
					result=givenGroupName;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 消息通知
	 * @param bMsg
	 */
	public static void NotifyMsg(BroadcastMsg bMsg,MeansApplication app){
		try {
			//手机端消息直接通知；否则对方已读的消息不通知
			boolean alert = false;
			if (!TextUtils.isEmpty(bMsg.getClientType())
					&& bMsg.getClientType().equals("mobile")) {
				alert = true;
			} else {
				if (bMsg.getLastReadId() >= bMsg.getId()) {
					return;
				}
				else if(Boolean.parseBoolean(bMsg.getPcOnline())){
					//如果用户选择PC在线时不提示，那么就不提示
					boolean notifyPcOnline=isNotifyPcOnline(app);
					if(notifyPcOnline){
						return;
					}
				}
			}
			
			Utility.DebugMsg("准备通知"+bMsg.getType()+"消息"+bMsg.getId());

			if (app.getCurrentUser(false) == null) {
				Utility.DebugMsg("当前本地用户信息为空");
				return;
			}

			final HashMap<String, Local_setting> settings = app
					.getCurrentUser(false).settings;
			final Local_setting notify=settings.get("notify");
			Local_setting notifyDetail = settings.get("notifyDetail");
			Local_setting noDisturb = settings.get("noDisturb");
			Local_setting noDisturbStart = settings.get("noDisturbStart");
			Local_setting noDisturbEnd = settings.get("noDisturbEnd");
			Local_setting notifySound = settings.get("notifySound");
			Local_setting notifyVibrating = settings.get("notifyVibrating");
			
			//自己发出的消息不提醒
			if(!alert && bMsg.getSenderId()==app.getCurrentUser(false).getUser_id()){
				return;
			}
			
			if (Boolean.parseBoolean(notify.getValue())) {
				boolean detail = Boolean.parseBoolean(notifyDetail.getValue());
				boolean sound = Boolean.parseBoolean(notifySound.getValue());
				boolean vibrating = Boolean.parseBoolean(notifyVibrating
						.getValue());

				if (isNoDisturb(noDisturb, noDisturbStart, noDisturbEnd)) {
					sound = false;
					vibrating = false;
				}

				if (bMsg instanceof ChatMsg) {
					ChatMsg msg = (ChatMsg) bMsg;
					notifyChatMsg(app, msg, sound, vibrating, detail);
				} else if (bMsg instanceof FileMsg) {
					FileMsg msg = (FileMsg) bMsg;
					notifyFileMsg(app, msg, sound, vibrating);
				} else if (bMsg instanceof AppMsg) {
					AppMsg msg = (AppMsg) bMsg;
					notifyAppMsg(app, msg, sound, vibrating);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 即时消息通知
	 * @param msg
	 * @param sound
	 * @param vibrating
	 */
	public static void notifyChatMsg(MeansApplication app,ChatMsg msg,boolean sound,boolean vibrating,boolean notifyDetail){
		// 过滤摄像头等本地处理的消息
		if(!msg.getContentType().equals("call") && !msg.getContentType().equals("quit")
				&& !msg.getContentType().equals("camera")
				&& !msg.getContentType().equals("switch")
				&& !msg.getContentType().equals("busy"))
		{
			String groupType=msg.getGroupType();
			int groupId=msg.getGroupId();
			int otherId=msg.getSenderId();
			String text="";
			if (msg.getContentType()!=null && msg.getContentType().equals("location")) {
				text = "[位置]";
			}
			else if(notifyDetail){
				text=msg.getContent();
			}
			
			String statusNotiticationTag;
			int notifyId;
			if(TextUtils.isEmpty(groupType)){
				//个人消息
				statusNotiticationTag=MessageHelper.NotificationTag_Chat_Group_No;
				notifyId=otherId;
			}
			else{
				statusNotiticationTag=MessageHelper.NotificationTag_Chat_GROUPBASE+groupType;
				//群消息显示发送方名称
				if(!TextUtils.isEmpty(msg.getSenderName()))
					text=msg.getSenderName()+": "+text;
				notifyId=groupId;
			}
			String title;
			if(TextUtils.isEmpty(groupType)){
				title=msg.getSenderName();
			}
			else{
				title=msg.getGroupName();
			}
			
			//查找未读消息数
			Integer unreadCount=null;
			if(ApplicationHelper.isUIRunning(app)){
				try{
					Msg_group msgGroup=MessageHelper.loadMsgGroup(msg.getType(),null, msg.getGroupType(),Integer.valueOf(msg.getGroupId()),Integer.valueOf(msg.getSenderId()), app.getCurrentUser(false).getUser_id(),app);
					if(msgGroup!=null){
						unreadCount=msgGroup.getUnread_count();
					}
				}
				catch(Exception ex){
					Utility.DebugError(ex);
				}
			}
			
			try {
				MessageHelper.showStatusNotification(app.getApplicationContext(),
						statusNotiticationTag, notifyId, msg.getId(), title,
						text, unreadCount, Utility.CreateGson().toJson(msg),
						sound, vibrating);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 文件消息
	 * @param msg
	 * @param sound
	 * @param vibrating
	 */
	public static void notifyFileMsg(MeansApplication app,FileMsg msg,boolean sound,boolean vibrating){
		String groupType=msg.getGroupType();
		int groupId=msg.getGroupId();
		int otherId=msg.getSenderId();
		
		String text="[文件]";
		if(msg.getFileType()!=null){
			if(msg.getFileType().equals("voice")){
				text="[语音]";
			}
			else if(msg.getFileType().equals("image")){
				text="[图片]";
			}
			else if(msg.getFileType().equals("file")){
				text="[文件]";
			}
		}
		
		String statusNotiticationTag;
		int notifyId;
		if(TextUtils.isEmpty(groupType)){
			//个人消息
			statusNotiticationTag=MessageHelper.NotificationTag_Chat_Group_No;
			notifyId=otherId;
		}
		else{
			statusNotiticationTag=MessageHelper.NotificationTag_Chat_GROUPBASE+groupType;
			//群消息显示发送方名称
			if(!TextUtils.isEmpty(msg.getSenderName()))
				text=msg.getSenderName()+": "+text;
			notifyId=groupId;
		}
		String title;
		if(TextUtils.isEmpty(groupType)){
			title=msg.getSenderName();
		}
		else{
			title=msg.getGroupName();
		}
		
		//查找未读消息数
		Integer unreadCount=null;
		if(ApplicationHelper.isUIRunning(app)){
			try{
				Msg_group msgGroup=MessageHelper.loadMsgGroup(msg.getType(),null, msg.getGroupType(),Integer.valueOf(msg.getGroupId()),Integer.valueOf(msg.getSenderId()), app.getCurrentUser(false).getUser_id(),app);
				if(msgGroup!=null){
					unreadCount=msgGroup.getUnread_count();
				}
			}
			catch(Exception ex){
				Utility.DebugError(ex);
			}
		}
		
		try {
			MessageHelper.showStatusNotification(app.getApplicationContext(),
					statusNotiticationTag, notifyId, msg.getId(), title,
					text, unreadCount, Utility.CreateGson().toJson(msg),
					sound, vibrating);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 应用消息
	 * @param msg
	 * @param sound
	 * @param vibrating
	 */
	public static void notifyAppMsg(MeansApplication app,AppMsg msg,boolean sound,boolean vibrating){
		if (!app.appMap.containsKey(msg.getAppCode())
				&& !msg.getAppCode().equals("sys")
				&& !msg.getAppCode().equals("sys.orgChange")
				&& !msg.getAppCode().equals("sys.ReadRet")) {				
			app.syncApps(); //手动同步应用
		}
		if (app.appMap.containsKey(msg.getAppCode())) {
			App theApp = app.appMap.get(msg.getAppCode());
			
			//查找未读消息数
			Integer unreadCount=null;
			if(ApplicationHelper.isUIRunning(app)){
				try{
					Msg_group msgGroup=MessageHelper.loadMsgGroup(msg.getType(),msg.getAppCode(), null,null,Integer.valueOf(msg.getSenderId()), app.getCurrentUser(false).getUser_id(),app);
					if(msgGroup!=null){
						unreadCount=msgGroup.getUnread_count();
					}
				}
				catch(Exception ex){
					Utility.DebugError(ex);
				}
			}
			
			try {
				MessageHelper.showStatusNotification(app.getApplicationContext(),
						MessageHelper.NotificationTag_APPBASE+ msg.getAppCode(), theApp.getId()
						, msg.getId(), theApp.getApp_name(), msg.getMessage(),unreadCount
						, Utility.CreateGson().toJson(msg), sound, vibrating);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 是否免打扰
	 * @param noDisturb
	 * @param noDisturbStart
	 * @param noDisturbEnd
	 * @return
	 */
	public static boolean isNoDisturb(Local_setting noDisturb,Local_setting noDisturbStart,Local_setting noDisturbEnd){
		boolean result=true;
		//免打扰
		if (Boolean.parseBoolean(noDisturb.getValue())) {
			// 免打扰时段
			String start = "23:00";
			String end = "08:00";

			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if (noDisturbStart != null && noDisturbStart.getValue() != null)
				start = noDisturbStart.getValue();
			if (noDisturbEnd != null && noDisturbEnd.getValue() != null)
				end = noDisturbEnd.getValue();

			Date now = new Date();
			Calendar startDate = Calendar.getInstance();
			Calendar endDate = Calendar.getInstance();
			try {
				startDate.setTime(fmt2.parse(fmt.format(now) + " " + start
						+ ":00"));
			} catch (ParseException e) {
				Utility.DebugError(e);
			}
			try {
				endDate.setTime(fmt2
						.parse(fmt.format(now) + " " + end + ":00"));
			} catch (ParseException e) {
				Utility.DebugError(e);
			}

			if ((endDate.after(startDate) && now.after(startDate.getTime()) && now.before(endDate.getTime()))
					|| (endDate.before(startDate) && (now.after(startDate
							.getTime()) || now.before(endDate.getTime())))) {
			}
			else{
				//如果当前时间不在免打扰时段，那么认为不是免打扰时间
				result=false;
			}
		} else {
			result=false;
		}
		return result;
	}
	
	/**
	 * 状态通知，消息提醒
	 * @param context
	 * @param notifyTag
	 * @param notifyId
	 * @param number 未读数，为null表示忽略
	 */
	public static void showStatusNotification(Context context,
			String notifyTag, int notifyId, int msgId, String title,
			String content,Integer number,String args, boolean sound, boolean vibrate)
			throws Exception {
		Intent notificationIntent = null;
		//如果未运行UI进程，需要启动UI进程
		if (!ApplicationHelper.isUIRunning(context)) { 
			Utility.DebugMsg("UI进程未运行...");
			notificationIntent = new Intent(context, TaskmsgActivity.class);
			notificationIntent.setAction("android.intent.action.MAIN");
			notificationIntent.addCategory("android.intent.category.LAUNCHER");
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			notificationIntent.putExtra("fromNotify", true);
			notificationIntent.putExtra("notifyTag", notifyTag);
			notificationIntent.putExtra("notifyId", notifyId);
			if(notifyTag.startsWith(NotificationTag_APPBASE)){
				notificationIntent.putExtra("args", noticeMessage);
			}
			else{
				notificationIntent.putExtra("args", args);
			}
		} 
		else // 否则直接打开对应界面
		{
			if(notifyTag.startsWith(NotificationTag_Chat_GROUPBASE)){
				ChatMsg chatMsg=Utility.CreateGson().fromJson(args, ChatMsg.class);
				notificationIntent = new Intent(context, ChatActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);// 如果是已经打开了就直接激活
				notificationIntent.putExtra("otherId", ""+chatMsg.getSenderId());
				notificationIntent.putExtra("groupType",chatMsg.getGroupType());
				notificationIntent.putExtra("groupId",""+chatMsg.getGroupId());
				notificationIntent.putExtra("groupName", chatMsg.getGroupName());
				
				notificationIntent.putExtra("appCode", "");
				notificationIntent.putExtra("recordId", "");
			}
			else if(notifyTag.startsWith(NotificationTag_APPBASE)){
				Utility.DebugMsg("信息"+args);
				
				AppMsg appMsg=Utility.CreateGson().fromJson(args, AppMsg.class);
				if(appMsg.getAppCode().equals("task")){
					notificationIntent = new Intent(context, TaskListActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);// 如果是已经打开了就直接激活
				}
				else if (appMsg.getAppCode().equals("notice")) {
					notificationIntent = new Intent(context, NoticeListActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);// 如果是已经打开了就直接激活
				}
				else if(appMsg.getAppCode().equals("netdisk.share")){
					notificationIntent = new Intent(context, MyShareActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);// 如果是已经打开了就直接激活
					
					String type=appMsg.getSenderName();
					if(TextUtils.isEmpty(type)){
						type=UserHelper.getUserNameById(appMsg.getSenderId(), context, "")+"的共享";
					}
					else{
						type=type+"的共享";
					}
					
					notificationIntent.putExtra("type", type);
					notificationIntent.putExtra("create_uid", appMsg.getSenderId());
					notificationIntent.putExtra("curType", appMsg.getAppDataType());
					notificationIntent.putExtra("dataId", appMsg.getAppDataId()); //共享记录ID
				}
				else if(appMsg.getAppCode().equals("netdisk.update")){
					notificationIntent = new Intent(context, NetdiskActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);// 如果是已经打开了就直接激活
					if (appMsg.getAppDataType().equals("personal")){
						notificationIntent = new Intent(context, MyShareActivity.class);
						String type=appMsg.getSenderName();
						if (TextUtils.isEmpty(type)) {
							type = UserHelper.getUserNameById(appMsg.getSenderId(), context, "") + "的共享";
						} else {
							type = type + "的共享";
						}
						notificationIntent.putExtra("type", type);
						notificationIntent.putExtra("create_uid",appMsg.getSenderId());
						notificationIntent.putExtra("curType", appMsg.getAppDataType()); // personal
						notificationIntent.putExtra("dataId", appMsg.getAppDataId()); // 共享记录ID
					}
					else{
						notificationIntent.putExtra("LOOK", 1);
						notificationIntent.putExtra("TITLE", "公共文件");
						notificationIntent.putExtra("OPEN_FOLDER_ID", appMsg.getAppDataId());
					}
				}
				else if(appMsg.getAppCode().equals("schedule")){//如果是日程消息
					notificationIntent = new Intent(context, AddScheduleActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);// 如果是已经打开了就直接激活
					notificationIntent.putExtra("update", appMsg.getAppDataId());
					notificationIntent.putExtra("alarm", true);
				}
				else if(appMsg.getAppCode().equals("taskmsg")){//任信消息
					try {
						String titleName="";
						boolean isTemplateId = false;
						boolean deleteFlag=false; //是否为删除消息
						String dataType=appMsg.getAppDataType();
						if(dataType.equals("send") || dataType.equals("reply") 
								|| dataType.equals("confirm") || dataType.equals("remind")
								|| dataType.equals("pause")
								|| dataType.equals("cancel")
								|| dataType.equals("restore")
								){
							//任信收发消息，非一对一线下推送消息的数据结构
							Type mapTypeToken = new TypeToken<HashMap<String, Object>>(){}.getType();
					    	HashMap<String, Object> resMap = Utility.CreateGson().fromJson(
					    			noticeMessage, mapTypeToken);
					    	
					    	HashMap<String,Object> info=(HashMap<String, Object>) resMap.get("content");
					    	titleName = info.get("title").toString();
					    	if(info.containsKey("templateId") && info.get("templateId")!=null && Integer.parseInt(info.get("templateId").toString()) > 0){
							    isTemplateId = true;
							}
						}
						else if(dataType.equals("delete")){
							deleteFlag=true;
							titleName = appMsg.getContent();
						}
						else{
							titleName = appMsg.getContent();
						}
						
						if(isTemplateId){
							notificationIntent = new Intent(context, RenXinTemplateDetailActivity.class);
						}
						else{
						    notificationIntent = new Intent(context, RenXinDetailActivity.class);
						}
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);// 如果是已经打开了就直接激活
						notificationIntent.putExtra("msgId", appMsg.getAppDataId());
						notificationIntent.putExtra("title", titleName);
						notificationIntent.putExtra("notice", true);
						if(deleteFlag)
							notificationIntent.putExtra("delete", deleteFlag);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
					String url="";
					App theApp=Utility.GetApplication(context).appMap.get(appMsg.getAppCode());
					if(theApp==null){
						url="";
					}
					else{
						url=theApp.getUrl();
					}
					//如果是非列表页，只显示详细页，那么用DetailUrl
					if(theApp!=null && !theApp.isMsgGroup() && !TextUtils.isEmpty(theApp.getDetailUrl())){
						url=theApp.getDetailUrl();
					}
					
					if(appMsg.getAppDataId()!=0){
						url=url.replace("{appDataId}", ""+appMsg.getAppDataId());
					}
					else{
						url=url.replace("{appDataId}", "");
					}
					if(!TextUtils.isEmpty(appMsg.getAppDataType())){
						url=url.replace("{appDataType}", appMsg.getAppDataType());
					}
					else{
						url=url.replace("{appDataType}", "");
					}
					
					notificationIntent = new Intent(context,BlankActivity.class);
					notificationIntent.putExtra("url", url);
					notificationIntent.putExtra("defaultBackText", "");
					notificationIntent.putExtra("defaultTitle", theApp==null?"":theApp.getApp_name());
					notificationIntent.putExtra("isRemote", true);
					
					notificationIntent.putExtra("fromNotify", true);
					//为了对应应用消息未读统计
					notificationIntent.putExtra("appCode", theApp==null?"":theApp.getApp_code());
					notificationIntent.putExtra("appDataId", appMsg.getAppDataId());
					notificationIntent.putExtra("appDataType", appMsg.getAppDataType());
				}
			}
		}

		PendingIntent pendingIntent = PendingIntent.getActivity(
				context,msgId
				, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notification_icon)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
		.setContentTitle(title)
		.setContentText(content)
		.setAutoCancel(true)
		.setTicker(title)
		.setPriority(Notification.PRIORITY_HIGH)
		.setOngoing(false)
		.setWhen(System.currentTimeMillis())
		.setContentIntent(pendingIntent);
		if(number!=null){
			builder.setNumber(number);
		}
		Notification baseNF=builder
		.build();
		
		//小米、华为角标
		String osName=DeviceHelper.GetDeviceManufacturer();
		int unreadCount=getUnreadMsgCount(context);
		unreadCount=Math.max(0, Math.min(unreadCount, 99));
		if(number!=null && osName.equals("Xiaomi")){
			//先尝试使用内部方法，设置扩展不可用时使用AppBadgeHelper
			try{
				Field field = baseNF.getClass().getDeclaredField("extraNotification");
				if (field != null) {
					Object extraNotification = field.get(baseNF);
					Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
					method.invoke(extraNotification, number);
				}
			}
			catch(Exception e){
				Utility.DebugError(e);
				AppBadgeHelper.setXiaoMiBadgeNumber(context, unreadCount);
			}
		}
		else if(osName.equals("HUAWEI")){
			AppBadgeHelper.setHuaWeiBadgeNumber(context, unreadCount);
		}
		
		boolean canAlert=true;
		if(LastNotifyTime!=null){
			long mm_space=System.currentTimeMillis()-LastNotifyTime.getTime();
			if(mm_space<=3000){
				//3秒内不再提醒
				canAlert=false;
			}
		}
		
		if (sound && canAlert){
			baseNF.defaults |= Notification.DEFAULT_SOUND;
		}
		if (vibrate && canAlert){
			baseNF.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
	    NotificationManager nm =
	    	      (NotificationManager) context.getSystemService(
	    	        Context.NOTIFICATION_SERVICE);
	    nm.notify(notifyTag,notifyId, baseNF);
	    
	    LastNotifyTime=new Date();
	}
	
	/**
	 * 取消某次通知
	 * 
	 * @param context
	 * @param tag
	 * @param id
	 */
	public static void cancelNotification(Context context, String tag, int id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(tag, id);
	}
	
	/**
	 * 消息未读数设置
	 * @param app
	 */
	public static void badgeMsg(final MeansApplication app){
		int unreadCount=getUnreadMsgCount(app.getApplicationContext());
		//超过99显示99+
		unreadCount=Math.max(0, Math.min(unreadCount, 99));
		
		if(app.mainActivity!=null){
			final int finalUnreadCount=unreadCount;
			String txt = "";
			if (finalUnreadCount > 0) {
				txt += finalUnreadCount;
			}
			final String finalTxt = txt;
			
			app.mainActivity.handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (app.mainActivity.badgeMsg != null) {
							app.mainActivity.badgeMsg.setText(finalTxt);
							app.mainActivity.badgeMsg.setTextSize(11);
							app.mainActivity.badgeMsg.setGravity(Gravity.CENTER);
							if (finalUnreadCount > 0) {
								if (finalUnreadCount > 9) {
									app.mainActivity.badgeMsg.setBackgroundResource(R.drawable.badge_round);
								} else {
									app.mainActivity.badgeMsg.setBackgroundResource(R.drawable.bg_round_red);
								}
								app.mainActivity.badgeMsg.show();
							} else {
								app.mainActivity.badgeMsg.hide();
							}
						}
					} catch (Exception ex) {
						Utility.DebugError(ex);
					}
				}
			});
			
			try{
				BadgeHelper.setBadgeCount(app.getApplicationContext(), unreadCount);
			}
			catch(Exception ex){
				Utility.DebugError(ex);
			}
		}
	}
	
	/**
	 * 任信待签、待复未读数设置
	 * @param app
	 * @param unread 未读条数
	 */
	public static void badgeRenxin(final MeansApplication app, int unread){
		int unreadCount=unread;
		//超过99显示99+
		unreadCount=Math.max(0, Math.min(unreadCount, 99));
		
		if(app.mainActivity!=null){
			final int finalUnreadCount=unreadCount;
			String txt = "";
			if (finalUnreadCount > 0) {
				txt += finalUnreadCount;
			}
			final String finalTxt = txt;
			
			app.mainActivity.handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (app.mainActivity.badgeRenxin != null) {
							app.mainActivity.badgeRenxin.setText(finalTxt);
							app.mainActivity.badgeRenxin.setTextSize(11);
							app.mainActivity.badgeRenxin.setGravity(Gravity.CENTER);
							if (finalUnreadCount > 0) {
								if (finalUnreadCount > 9) {
									app.mainActivity.badgeRenxin.setBackgroundResource(R.drawable.badge_round);
								} else {
									app.mainActivity.badgeRenxin.setBackgroundResource(R.drawable.bg_round_red);
								}
								app.mainActivity.badgeRenxin.show();
							} else {
								app.mainActivity.badgeRenxin.hide();
							}
						}
					} catch (Exception ex) {
						Utility.DebugError(ex);
					}
				}
			});
			
			try{
				BadgeHelper.setBadgeCount(app.getApplicationContext(), unreadCount);
			}
			catch(Exception ex){
				Utility.DebugError(ex);
			}
		}
	}
	
	/**
	 * 邮件未读数设置
	 * @param app
	 * @param unread 未读条数
	 */
	public static void badgeMail(final MeansApplication app, int unread){
		int unreadCount=unread;
		//超过99显示99+
		unreadCount=Math.max(0, Math.min(unreadCount, 99));
		
		if(app.mainActivity!=null){
			final int finalUnreadCount=unreadCount;
			String txt = "";
			if (finalUnreadCount > 0) {
				txt += finalUnreadCount;
			}
			final String finalTxt = txt;
			
			app.mainActivity.handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (app.mainActivity.badgeMail != null) {
							app.mainActivity.badgeMail.setText(finalTxt);
							app.mainActivity.badgeMail.setTextSize(11);
							app.mainActivity.badgeMail.setGravity(Gravity.CENTER);
							if (finalUnreadCount > 0) {
								if (finalUnreadCount > 9) {
									app.mainActivity.badgeMail.setBackgroundResource(R.drawable.badge_round);
								} else {
									app.mainActivity.badgeMail.setBackgroundResource(R.drawable.bg_round_red);
								}
								app.mainActivity.badgeMail.show();
							} else {
								app.mainActivity.badgeMail.hide();
							}
						}
					} catch (Exception ex) {
						Utility.DebugError(ex);
					}
				}
			});
			
			try{
				BadgeHelper.setBadgeCount(app.getApplicationContext(), unreadCount);
			}
			catch(Exception ex){
				Utility.DebugError(ex);
			}
		}
	}
	
	/**
	 * 记录设置
	 * @param app
	 * @param unreadCount
	 */
	public static void badgeWorkcircle(final MeansApplication app,int unreadCount) {
		// 超过99显示99+
		unreadCount = Math.max(0, Math.min(unreadCount, 99));

		if (app.mainActivity != null && app.mainActivity.badgeWorkcircle != null) {
			final int finalUnreadCount = unreadCount;
			String txt = "";
			if (finalUnreadCount > 0) 
			{
				txt += finalUnreadCount;
			}
			final String finalTxt = txt;
			app.mainActivity.handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (app.mainActivity.badgeWorkcircle != null) {
							app.mainActivity.badgeWorkcircle.setText(finalTxt);
							app.mainActivity.badgeWorkcircle.setTextSize(11);
							app.mainActivity.badgeWorkcircle.setGravity(Gravity.CENTER);
							
							if (finalUnreadCount > 0) 
							{
								if (finalUnreadCount > 9) 
						         {
									app.mainActivity.badgeWorkcircle.setBackgroundResource(R.drawable.badge_round);
						        } else 
						        {
						    	  app.mainActivity.badgeWorkcircle.setBackgroundResource(R.drawable.bg_round_red);
						        }
						        app.mainActivity.badgePoint.setVisibility(View.GONE);
								app.mainActivity.badgeWorkcircle.show();
							}
							else 
							{
								app.mainActivity.badgeWorkcircle.hide();
							}
						}
					} catch (Exception ex) {
						Utility.DebugError(ex);
					}
				}
			});
			
			try
		    {
		      BadgeHelper.setBadgeCount(app.getApplicationContext(), unreadCount);
		    }
		    catch (Exception ex)
		    {
		      ex.printStackTrace();
		    }
		 }
	}	
	
	/**
	 * 更多设置
	 * @param app
	 * @param unreadCount
	 */
	public static void badgeMore(final MeansApplication app,int unreadCount) 
	{
		      // 超过99显示99+
		      unreadCount = Math.max(0, Math.min(unreadCount, 99));

		      if (app.mainActivity != null && app.mainActivity.badgeMore != null) {
		        final int finalUnreadCount = unreadCount;
		        String txt = "";
		        if (finalUnreadCount > 0) 
		        {
		          txt += finalUnreadCount;
		        }
		        final String finalTxt = txt;
		        app.mainActivity.handler.post(new Runnable() {
		          
		          @Override
		          public void run() {
		            try {
		              if (app.mainActivity.badgeMore != null) {
		            	  app.mainActivity.badgeMore.setText(finalTxt);
		            	  app.mainActivity.badgeMore.setTextSize(11);
		            	  app.mainActivity.badgeMore.setGravity(Gravity.CENTER);
		                
		                if (finalUnreadCount > 0) 
		                {
		                  if (finalUnreadCount > 9) 
		                  {
		                	  app.mainActivity.badgeMore.setBackgroundResource(R.drawable.badge_round);
		                  } else 
		                  {
		                	  app.mainActivity.badgeMore.setBackgroundResource(R.drawable.bg_round_red);
		                  }
		                  app.mainActivity.badgeMore.show();
		                }
		                else 
		                {
		                	app.mainActivity.badgeMore.hide();
		                }
		              }
		            } catch (Exception ex) {
		            	Utility.DebugError(ex);
		            }
		          }
		        });
		        
		        try
		        {
		          BadgeHelper.setBadgeCount(app.getApplicationContext(), unreadCount);
		        }
		        catch (Exception ex)
		        {
		          ex.printStackTrace();
		        }
		      }
	}
	
	
	/**
	 * 是否为免打扰群
	 * @param groupType
	 * @param groupId
	 * @return 默认false
	 */
	public static boolean isGroupMute(Local_user local_user,String groupType,Integer groupId) {
		try
		{
			if (!TextUtils.isEmpty(groupType) && local_user != null) {
				int[] muteRoles = local_user.getMuteRoles();
				int[] muteGroups = local_user.getMuteGroups();
	
				if (muteGroups != null)
					for (int mg : muteGroups) {
						if (mg == groupId.intValue())
							return true;
					}
				if (muteRoles != null)
					for (int mr : muteRoles) {
						if (mr == groupId.intValue())
							return true;
					}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * 是否开启在PC在线时不通知
	 * @param app
	 * @return
	 */
	public static boolean isNotifyPcOnline(MeansApplication app){
		boolean result=true;
		try{
			Local_setting notifyPcOnline=app.getCurrentUser(false).settings.get("notifyPcOnline");
			if(notifyPcOnline!=null){
				result=Boolean.parseBoolean(notifyPcOnline.getValue());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
}
