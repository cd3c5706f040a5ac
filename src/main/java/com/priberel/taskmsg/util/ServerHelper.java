/*
 * Wraps the client's calls to the server and keeps a cached organisation structure in step with
 * it. JSON requests are built from a map and tagged with app, service and sessionId. They are
 * POSTed to the server's TaskMsgService endpoint and the reply is parsed. Reply code 501 triggers
 * a re-login and up to three delayed retries, and 502 logs the user out. The getOrgInfo reply is
 * reshaped by ArrangeOrgStruct into id-keyed maps, stored on the application, and then patched in
 * place by updateOrgStruct for each change event. Other helpers check or download avatar files,
 * read and update attachment rows, and stream multipart uploads and plain downloads.
 */
package com.priberel.taskmsg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.bean.CommonResult;
import com.priberel.taskmsg.db.Attachment;
import com.priberel.taskmsg.db.AttachmentDao;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Local_userDao;
import com.priberel.taskmsg.util.listener.HttpUploadAttachListener;
import com.priberel.taskmsg.util.pinyin.PinyinFormat;
import com.priberel.taskmsg.util.pinyin.PinyinHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Holds only static helpers; the shared state lives on the MeansApplication passed in, such as the
 * session id, the current user and the cached org map.
 */
public class ServerHelper {
	public static final String AppCode_UserHead = "sys.userHead";

	// 请求服务
	// appName:调用的应用名
	// serviceName:调用的服务名
	// args:传递的参数
	public static HashMap<String, Object> RequestService(String appName,
			String serviceName, HashMap<String, Object> argsMap, MeansApplication app) throws Exception {
		// The string form has already handled 501 and 502. An empty body parses to null and
		// becomes an exception here, and a reply without a code key is rejected, so callers only
		// ever receive maps that contain code.
		String resStr = RequestServiceString(appName, serviceName, argsMap, app);
		Gson gson = Utility.CreateGson();
		HashMap<String, Object> resMap = null;
		if (resStr != null)
			resMap = gson.fromJson(resStr, app.mapTypeToken);
		if (resMap == null)
			throw new Exception("与服务器通讯失败");
		if (!resMap.containsKey("code"))
			throw new Exception("无效的服务器响应");
		return resMap;
	}

	public static String RequestServiceString(String appName,
			String serviceName, HashMap<String, Object> argsMap, MeansApplication app) throws Exception {
		// Starts at retry count 0, so a first call allows up to three retries on 501.
		return RequestServiceString(appName, serviceName, argsMap, app, 0);
	}

	// 请求服务
	// appName:调用的应用名
	// serviceName:调用的服务名
	// args:传递的参数
	public static String RequestServiceString(String appName,
			String serviceName, HashMap<String, Object> argsMap, MeansApplication app,
			int retryTimes) throws Exception {
		// 注意顺序
		argsMap.put("app", appName);
		// These keys are written into the caller's own map, so the caller sees them afterwards;
		// the 501 retry below reuses this same map object.
		argsMap.put("service", serviceName);
		// sessionId is filled from the application only when the caller left it absent or null, so
		// an explicitly supplied session id is sent as is.
		if (argsMap == null || !argsMap.containsKey("sessionId")
				|| argsMap.get("sessionId") == null)
			argsMap.put("sessionId", app.getSessionId());
		Gson gson = Utility.CreateGson();
		String args = gson.toJson(argsMap, argsMap.getClass());
		// The three-argument overload appends TaskMsgService to the server URL and throws when
		// offline or on an IO failure, so the code below only runs once a body has arrived.
		String result = RequestService(app.getServerUrl(), args, app);
		HashMap<String, Object> resMap = null;
		try {
			if (result != null)
				resMap = gson.fromJson(result, app.mapTypeToken);
			// An empty body leaves resMap null; the exception that follows is caught below, and
			// the raw string is still returned.
			if (resMap.containsKey("code")) {
				int code = Integer.parseInt(resMap.get("code").toString());
				switch (code) {
				case 501:
					// At most three retries, each waiting longer: retryTimes 0 sleeps 5000 ms, 1
					// sleeps 10000 ms and 2 sleeps 15000 ms, which adds 30 s in total. A 501 at
					// retryTimes 3 is returned to the caller unchanged.
					if (retryTimes < 3) {
						// 退出请求不重试
						if (appName.equals("sys") && serviceName.equals("quit"))
							break;
						// 否则将重试
						Utility.DebugMsg(serviceName + " Retry：" + retryTimes);
						// The re-login uses the credentials stored on the current user row, so a
						// current user must be present; the login comes before the sleep.
						Local_user currentUser = app.getCurrentUser(false);
						app.login(currentUser.getOrg_code(),
								currentUser.getLoginname(),
								currentUser.getMobile(),
								currentUser.getPassword(),
								currentUser.getLoginmode(), 0);
						// Blocks the calling thread for the delay, on top of the network time.
						Thread.sleep((retryTimes + 1) * 5000);
						// Needed because the null check above would keep the stale session id
						// already in the map; the new login's session replaces it.
						argsMap.put("sessionId", app.getSessionId());
						// The caller receives the reply of the last attempt, not the first 501
						// reply.
						result = RequestServiceString(appName, serviceName,
								argsMap, app, retryTimes + 1);
					}
					break;
				// 502 clears the current user and logs out, except for quit calls, so a quit
				// request that meets 502 does not start a second logout.
				case 502:
					// 账号在别处登录，注销当前用户
					if (serviceName.equals("quit"))
						break;
					app.setCurrentUser(null);
					app.logout(true, "账号在别处登录");
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			// Errors from parsing or from a retry (for example a network failure during the retry)
			// are only logged, and the last assigned result is returned.
			Utility.DebugError(ex);
		}
		return result;
	}

	// 请求服务
	// appName:调用的应用名
	// serviceName:调用的服务名
	// args:传递的参数
	public static String RequestService(String appName, String serviceName,
			String args, MeansApplication app) throws Exception {
		// Starts at retry count 0, giving the same three-retry limit as the map-based overload.
		return RequestService(appName, serviceName, args, app, 0);
	}

	// 请求服务
	// appName:调用的应用名
	// serviceName:调用的服务名
	// args:传递的参数
	public static String RequestService(String appName, String serviceName,
			String args, MeansApplication app, int retryTimes)
			throws Exception {
		Gson gson = Utility.CreateGson();
		// Unlike the map-based overload, sessionId is always overwritten with the application's
		// current session, so any sessionId inside args is ignored.
		HashMap<String, Object> argsMap = gson.fromJson(args, app.mapTypeToken);
		argsMap.put("app", appName);
		argsMap.put("service", serviceName);
		argsMap.put("sessionId", app.getSessionId());
		// argsStr is the tagged JSON that a retry passes back in; that retry parses it again and
		// writes the refreshed session id at the step above.
		String argsStr = gson.toJson(argsMap, argsMap.getClass());
		// Goes through the POST transport, which throws when offline or on an IO failure.
		String result = ServerHelper.RequestService(app.getServerUrl(), argsStr, app);
		HashMap<String, Object> resMap = null;
		try {
			if (result != null)
				resMap = gson.fromJson(result, app.mapTypeToken);
			if (resMap.containsKey("code")) {
				int code = Integer.parseInt(resMap.get("code").toString());
				switch (code) {
				case 501:
					if (retryTimes < 3) {
						// Here only the service name is checked, so a 501 on any app's quit
						// service is never retried.
						if (serviceName.equals("quit"))
							break;
						// 否则将重试
						Utility.DebugMsg(serviceName + " Retry：" + retryTimes);
						Local_user currentUser = app.getCurrentUser(false);
						app.login(currentUser.getOrg_code(),
								currentUser.getLoginname(),
								currentUser.getMobile(),
								currentUser.getPassword(),
								currentUser.getLoginmode(), 0);
						// Same delay schedule as the map-based overload: 5, 10 and then 15 seconds
						// before retries 1 to 3.
						Thread.sleep((retryTimes + 1) * 5000);
						// The recursive call reads app.getSessionId() again, so the session
						// created by the login above is the one sent.
						result = RequestService(appName, serviceName, argsStr,
								app, retryTimes + 1);
					}
					break;
				case 502:
					// 账号在别处登录，注销当前用户
					if (serviceName.equals("quit"))
						break;
					app.setCurrentUser(null);
					// Same logout handling as the map-based overload, with its own message text.
					app.logout(true, "您的账号已在别处登录");
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			// A failed retry or a malformed reply is logged, and the last result string is
			// returned.
			Utility.DebugError(ex);
		}
		return result;
	}

	// 请求服务
	// servicePath:完整路径
	// args:传递的参数
	public static String RequestService(String servicePath, String args, MeansApplication app)
			throws Exception {
		try {
			// A "no" network state throws a plain Exception before any connection; the IOException
			// catch below does not catch it, so its message reaches the caller unchanged.
			if (DeviceHelper.GetNetState(app.getApplicationContext()).equals("no")) {
				throw new Exception("请开启网络！");
			}
			// The service name is appended directly, so servicePath must already end with a path
			// separator.
			URL url = new URL(servicePath + "TaskMsgService");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setUseCaches(false);
			// This header is sent as set; the body written below is the JSON text itself, not
			// key=value pairs.
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			con.setRequestProperty("Charset", "utf-8");
			con.connect();
			try {
				DataOutputStream os = new DataOutputStream(con
						.getOutputStream());
				// A null or empty args string is sent as an empty JSON object.
				os.write((TextUtils.isEmpty(args) ? "{}" : args)
						.getBytes("UTF-8"));
				os.flush();
				os.close();
				// The reply is decoded with the platform default charset, which is UTF-8 on
				// Android.
				BufferedReader br = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
				String readline;
				String ret = "";
				// readLine drops line terminators, so a multi-line reply is joined into one string
				// with no newlines, which still parses as JSON.
				while ((readline = br.readLine()) != null) {
					ret += readline;
				}
				br.close();
				return ret;
			} finally {
				// Disconnects whether reading succeeds or throws.
				con.disconnect();
			}
		} catch (IOException e) {
			Utility.DebugError(e);
			throw new Exception("网络连接失败，请稍后再试！");
		}
	}

	// 请求服务
	// servicePath:完整路径
	public static String RequestService(String servicePath, MeansApplication app) throws Exception {
		try {
			if (DeviceHelper.GetNetState(app.getApplicationContext()).equals("no")) {
				throw new Exception("请开启网络！");
			}
			// Unlike the POST transport, the URL is used exactly as given, with no suffix and no
			// request body.
			URL url = new URL(servicePath);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(false);
			con.setRequestMethod("GET");
			con.setUseCaches(false);
			con.connect();
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
				String readline;
				String ret = "";
				while ((readline = br.readLine()) != null) {
					ret += readline;
				}
				br.close();
				return ret;
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			Utility.DebugError(e);
			throw new Exception("网络连接失败，请稍后再试！");
		}
	}

	/**
	 * 同步所有组织信息
	 */
	public static CommonResult syncOrgInfo(MeansApplication app, Context context,
			boolean saveUser) {
		// stateCode 0 means success, with the raw reply JSON in message. 1 means the server
		// returned a non-zero code, with the server's message. 2 means an exception occurred, with
		// its message.
		CommonResult result = new CommonResult();
		try {
			// The simple map holds only sessionId; the string overload then adds app and service
			// and overwrites sessionId anyway.
			HashMap<String, Object> argsMap = createArgsMap(app, true);
			Gson iGson = Utility.CreateGson();
			String args = iGson.toJson(argsMap);
			// Uses the string overload, so the 501 retry and 502 logout handling apply to this
			// call too.
			String orgStruct = RequestService("sys", "getOrgInfo", args, app);
			Utility.DebugMsg(orgStruct);
			HashMap<String, Object> orgMap = iGson.fromJson(orgStruct,
					app.mapTypeToken);
			// Reshaping runs before the code check, so it needs deps, roles and users arrays in
			// the reply. If they are absent, the exception lands in the outer catch and gives
			// stateCode 2 rather than 1.
			ArrangeOrgStruct(orgMap, app);
			if (orgMap.get("code").toString().equals("0")) {
				// The reshaped map becomes the application's org cache and is persisted through
				// SaveOrgStruct.
				app.setOrg(orgMap);
				app.SaveOrgStruct();
				result.stateCode = 0;
				result.message = orgStruct;
				// When saveUser is set, the current user's org_lastupdatetime is stamped and the
				// row is written. A failure here is only logged, and the result keeps stateCode 0.
				if (saveUser)
					try {
						app.getCurrentUser(false).setOrg_lastupdatetime(new Date());
						Local_userDao local_userDao = DBHelper.getSession(context, true)
								.getLocal_userDao();
						local_userDao.update(app.getCurrentUser(false));
					} catch (Exception e) {
						Utility.DebugError(e);
					}
			} else {
				result.stateCode = 1;
				result.message = orgMap.get("message").toString();
			}
		} catch (Exception e) {
			Utility.DebugError(e);
			result.stateCode = 2;
			result.message = e.getMessage();
		}

		return result;
	}

	/**
	 * Turns the positional row arrays of the reply into LinkedHashMaps keyed by the id string,
	 * which keeps server order. Department rows are id, code, name, parent_id, users and subDeps;
	 * role and user rows have eight columns each. oldMap is rewritten in place: arrays are
	 * replaced by maps, so a second call on the same map would fail on the Object[] casts. Each
	 * JSON array must already be an Object[], which depends on how Utility.CreateGson maps arrays.
	 */
	@SuppressWarnings("rawtypes")
	public static void ArrangeOrgStruct(HashMap oldMap, Context context) {
		//创建部门索引表
		HashMap<String, Object> depMap = new LinkedHashMap<String, Object>();
		//创建角色索引表
		HashMap<String, Object> roleMap = new LinkedHashMap<String, Object>();
		//创建人员索引表
		HashMap<String, Object> userMap = new LinkedHashMap<String, Object>();
		// Always created, so the "friends" key exists after reshaping, as an empty map when the
		// reply had none.
		HashMap<String, Object> friendMap = new LinkedHashMap<String, Object>();
		
		Object[] depsArr = (Object[]) oldMap.get("deps");
		for(Object obj: depsArr){
			Object[] objs = (Object[])obj;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", objs[0]);
			map.put("code", objs[1]);
			map.put("name", objs[2]);
			map.put("parent_id", objs[3]);
			map.put("users", objs[4]);
			map.put("subDeps", objs[5]);
			// A duplicate id replaces the earlier row's value but keeps the earlier insertion
			// position.
			depMap.put(objs[0].toString(), map);
		}
		
		Object[] rolesArr = (Object[]) oldMap.get("roles");
		for(Object obj: rolesArr){
			Object[] objs = (Object[])obj;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", objs[0]);
			map.put("code", objs[1]);
			map.put("name", objs[2]);
			map.put("users", objs[3]);
			map.put("type", objs[4]);
			map.put("head_id", objs[5]);
			map.put("allow_apply_join", objs[6]);
			map.put("description", objs[7]);
			roleMap.put(objs[0].toString(), map);
		}
		
		// Every user starts with imStatus "online", whatever the reply says.
		Object[] usersArr = (Object[]) oldMap.get("users");
		for(Object obj:usersArr){
			Object[] objs = (Object[])obj;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", objs[0]);
			map.put("code", objs[1]);
			map.put("name", objs[2]);
			map.put("head_id", objs[3]);
			map.put("sex", objs[4]);
			map.put("left", objs[5]);
			map.put("right", objs[6]);
			map.put("bottom", objs[7]);
			map.put("imStatus", "online");
			//处理每个用户所属的部门
			ArrayList<Integer> depList = new ArrayList<Integer>();
			// Each user scans every department's member list, so the cost is users × total
			// membership entries. Ids are compared as ints, so "12" and 12 count as the same user.
			for (String depId : depMap.keySet()) {
				HashMap<String, Object> dep = (HashMap<String, Object>) depMap.get(depId);
			    Object[] userIds = (Object[]) dep.get("users");
			    for (Object userId:userIds) {
			    	if (Integer.parseInt(userId.toString()) == Integer.parseInt(objs[0].toString())) {
			    		// Department keys must be integer strings here, because each one is parsed
			    		// into the user's deps list.
			    		depList.add(Integer.valueOf(depId));
			    		break;
					}
				}
			}
			// Stored as Object[] because updateOrgStruct casts a user's deps to Object[] when it
			// edits memberships.
			map.put("deps", depList.toArray());
			
			// cc holds the short pinyin form of the name and fc the full toneless pinyin. If
			// either conversion throws, it is logged and that key is left absent.
			try {
				map.put("cc",
						PinyinHelper.getShortPinyin(objs[2].toString(), context)); // 返回cn
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			try {
				map.put("fc", PinyinHelper.convertToPinyinString(objs[2].toString(),
						"", PinyinFormat.WITHOUT_TONE, context));
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			userMap.put(objs[0].toString(), map);
		}
		
		if(oldMap.containsKey("friends")){
			Object[] friendsArr = (Object[]) oldMap.get("friends");
			for(Object obj:friendsArr){
				Object[] objs = (Object[])obj;
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", objs[0]);
				map.put("code", objs[1]);
				map.put("name", objs[2]);
				map.put("head_id", objs[3]);
				map.put("sex", objs[4]);
				map.put("left", objs[5]);
				map.put("right", objs[6]);
				map.put("bottom", objs[7]);
				map.put("imStatus", "online");
				ArrayList<Integer> depList = new ArrayList<Integer>();
				// Every friend gets the single department id 99; no department entry with that id
				// is added to depMap here.
				depList.add(Integer.valueOf(99));
				map.put("deps", depList.toArray());
				
				try {
					map.put("cc",
							PinyinHelper.getShortPinyin(objs[2].toString(), context)); // 返回cn
				} catch (Exception e) {
					Utility.DebugError(e);
				}
				try {
					map.put("fc", PinyinHelper.convertToPinyinString(objs[2].toString(),
							"", PinyinFormat.WITHOUT_TONE, context));
				} catch (Exception e) {
					Utility.DebugError(e);
				}
				friendMap.put(objs[0].toString(), map);
			}
		}
		// Replaces the arrays in the caller's map; syncOrgInfo then stores this same map on the
		// application.
		oldMap.put("deps", depMap);
		oldMap.put("roles", roleMap);
		oldMap.put("users", userMap);
		oldMap.put("friends", friendMap);
	}
	
	@SuppressWarnings("unchecked")
	public static void updateOrgStruct(String dataType,HashMap<String, Object> newMap,final Context context){
		final MeansApplication app = Utility.GetApplication(context);
		// These are the live nested maps, so edits show through app.getOrg() at once; the puts at
		// the end store the same objects back.
		HashMap<String, Object> deps = (HashMap<String, Object>) app.getOrg().get("deps");
		HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
		HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
		if(dataType.equals("addDep")){//新增部门
			// addDep appends the new id to its parent's subDeps when the parent is cached; for
			// example, parent subDeps [3, 4] with new id 7 becomes [3, 4, 7].
			HashMap<String, Object> subDep = (HashMap<String, Object>) deps.get(newMap.get("parent_id").toString());
			if(subDep!=null){
				Object[] oldDeps = (Object[]) subDep.get("subDeps");
				Object[] newDeps = new Object[oldDeps.length+1];
				System.arraycopy(oldDeps, 0, newDeps, 0, oldDeps.length);
				newDeps[newDeps.length-1] = newMap.get("id");
				subDep.put("subDeps", newDeps);
				deps.put(newMap.get("parent_id").toString(), subDep);
			}
			//普通节点信息保存
			Object[] objects = new Object[] {};
			// newMap itself becomes the department entry, so whatever extra keys the event carried
			// are kept; missing users and subDeps default to an empty array.
			if (!newMap.containsKey("users"))
				newMap.put("users", objects);
			if (!newMap.containsKey("subDeps"))
				newMap.put("subDeps", objects);
			deps.put(newMap.get("id").toString(), newMap);
		} else if(dataType.equals("updateDep")){//修改部门
			// Only code, name and parent_id are replaced; the users and subDeps of the department
			// are kept.
			HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(newMap.get("id").toString());
			Object oldParentId = null;
			if(dep!=null){
				oldParentId = dep.get("parent_id");
				dep.put("code", newMap.get("code"));
				dep.put("name", newMap.get("name"));
				dep.put("parent_id", newMap.get("parent_id"));
				deps.put(newMap.get("id").toString(), dep);
			}
			//把当前节点插入新的父节点
			HashMap<String, Object> subDep = (HashMap<String, Object>) deps.get(newMap.get("parent_id").toString());
			if(subDep!=null){
				Object[] oldDeps = (Object[]) subDep.get("subDeps");
				boolean isHave = false;
				for(Object obj:oldDeps){
					if(obj.toString().equals(newMap.get("id").toString())){
						isHave = true;
						break;
					}
				}
				// Only on a real move: the id is appended to the new parent, then removed from the
				// old parent, either by emptying a list of fewer than two entries or by copying
				// the others, for example [5, 7, 9] without 7 becomes [5, 9].
				if(!isHave){
					Object[] newDeps = new Object[oldDeps.length+1];
					System.arraycopy(oldDeps, 0, newDeps, 0, oldDeps.length);
					newDeps[newDeps.length-1] = newMap.get("id");
					subDep.put("subDeps", newDeps);
					deps.put(newMap.get("parent_id").toString(), subDep);
					//把当前节点从原父节点中删除
					if(oldParentId!=null){
						HashMap<String, Object> oldDep = (HashMap<String, Object>) deps.get(oldParentId.toString());
						if(oldDep!=null){
							Object[] oldD = (Object[]) oldDep.get("subDeps");
							if(oldD.length<2){
								Object[] newDe = new Object[] {};
								oldDep.put("subDeps", newDe);
							} else {
								Object[] newDe = new Object[oldD.length-1];
								int i = 0;
								for(Object obj:oldD){
									if(!obj.toString().equals(newMap.get("id").toString())){
										newDe[i] = obj;
										i++;
									}
								}
								oldDep.put("subDeps", newDe);
							}
							deps.put(oldParentId.toString(), oldDep);
						}
					}
				}
			}
		} else if(dataType.equals("deleteDep")){//删除部门
			// deleteDep removes only the department entry and its link in the parent; its child
			// departments and the users' deps lists are left as they are.
			HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(newMap.get("id").toString());
			if(dep!=null){
				deps.remove(newMap.get("id").toString());
				//将该节点从父节点中删除
				HashMap<String, Object> subDep = (HashMap<String, Object>) deps.get(dep.get("parent_id").toString());
				if(subDep!=null){
					Object[] oldDeps = (Object[]) subDep.get("subDeps");
					if(oldDeps.length<2){
						Object[] newDeps = new Object[] {};
						subDep.put("subDeps", newDeps);
					} else {
						Object[] newDeps = new Object[oldDeps.length-1];
						int i = 0;
						for(Object obj:oldDeps){
							if(!obj.toString().equals(newMap.get("id").toString())){
								newDeps[i] = obj;
								i++;
							}
						}
						subDep.put("subDeps", newDeps);
					}
					// Stored back under the parent's own id.
					deps.put(subDep.get("id").toString(), subDep);
				}
			}
		} else if(dataType.equals("addDepUser")){//部门增加人员
			// addDepUser appends the new ids without checking for duplicates; for example, [1, 2]
			// plus [3] becomes [1, 2, 3]. Each cached user also gets the department id appended to
			// deps.
			HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(newMap.get("id").toString());
			if(dep!=null){
				Object[] oldUsers = (Object[]) dep.get("users");
				Object[] addUsers = (Object[]) newMap.get("users");
				Object[] newUsers = new Object[oldUsers.length+addUsers.length];
				System.arraycopy(oldUsers, 0, newUsers, 0, oldUsers.length);
				System.arraycopy(addUsers, 0, newUsers, oldUsers.length, addUsers.length);
				dep.put("users", newUsers);
				deps.put(newMap.get("id").toString(),dep);
				//人员中增加该部门
				for(Object obj:addUsers){
					HashMap<String, Object> user = (HashMap<String, Object>) users.get(obj.toString());
					if(user!=null){
						Object[] depUsers = (Object[]) user.get("deps");
						Object[] newDepUsers = new Object[depUsers.length+1];
						System.arraycopy(depUsers, 0, newDepUsers, 0, depUsers.length);
						newDepUsers[newDepUsers.length-1] = newMap.get("id");
						user.put("deps", newDepUsers);
						users.put(obj.toString(), user);
					}
				}
			}
		} else if(dataType.equals("deleteDepUser")){//部门删除人员
			HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(newMap.get("id").toString());
			if(dep!=null){
				
				Object[] oldUsers = (Object[]) dep.get("users");
				Object[] deleteUsers = (Object[]) newMap.get("users");
				// The new array is sized on the assumption that every id in users is currently a
				// member; for example, [1, 2, 3] minus [2] gives length 2, which is filled with
				// [1, 3].
				int length = oldUsers.length-deleteUsers.length;
				if(length<1){
					Object[] newUsers = new Object[]{};
					dep.put("users", newUsers);
				} else {
					Object[] newUsers = new Object[length];
					int i = 0;
					for(Object user:oldUsers){
						boolean delete = false;
						for(Object deleteItem:deleteUsers){
							if(deleteItem.toString().equals(user.toString())){
								delete = true;
								break;
							}
						}
						if(!delete){
							newUsers[i] = user;
							i++;
						}
					}
					dep.put("users", newUsers);
				}
				deps.put(newMap.get("id").toString(), dep);
				//人员中删除该部门
				for(Object obj:deleteUsers){
					HashMap<String, Object> user = (HashMap<String, Object>) users.get(obj.toString());
					if(user!=null){
						Object[] depUsers = (Object[]) user.get("deps");
						// A user with fewer than two departments is left with none; otherwise
						// every entry except this department is copied.
						if(depUsers.length<2){
							Object[] newDepUsers = new Object[] {};
							user.put("deps", newDepUsers);
						} else {
							Object[] newDepUsers = new Object[depUsers.length-1];
							int i=0;
							for(Object ob:depUsers){
								if(!ob.toString().equals(newMap.get("id").toString())){
									newDepUsers[i] = ob;
									i++;
								}
							}
							user.put("deps", newDepUsers);
						}
						users.put(obj.toString(), user);
					}
				}
			}
		} else if(dataType.equals("addRole")){//新增角色
			// Only the eight known role fields are copied; any other keys in the event are
			// dropped.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", newMap.get("id"));
			map.put("code", newMap.get("code"));
			map.put("name", newMap.get("name"));
			map.put("users", newMap.get("users"));
			map.put("type", newMap.get("type"));
			map.put("head_id", newMap.get("head_id"));
			map.put("allow_apply_join", newMap.get("allow_apply_join"));
			map.put("description", newMap.get("description"));
			roles.put(newMap.get("id").toString(), map);
		} else if(dataType.equals("updateRole")){//修改角色信息
			// updateRole keeps the role's users array and replaces its descriptive fields.
			HashMap<String, Object> role = (HashMap<String, Object>) roles.get(newMap.get("id").toString());
			if(role!=null){
				role.put("code", newMap.get("code"));
				role.put("name", newMap.get("name"));
				role.put("type", newMap.get("type"));
				role.put("head_id", newMap.get("head_id"));
				role.put("description", newMap.get("description"));
				role.put("allow_apply_join", newMap.get("allow_apply_join"));
				roles.put(newMap.get("id").toString(), role);
			}
		} else if(dataType.equals("deleteRole")){//解散角色
			HashMap<String, Object> role = (HashMap<String, Object>) roles.get(newMap.get("id").toString());
			if(role!=null){
				roles.remove(newMap.get("id").toString());
			}
		} else if(dataType.equals("addRoleUser")){//角色添加人员
			// If the role is cached, the ids are appended. If it is not cached but the event
			// carries a full role object, that object becomes a new role entry.
			HashMap<String, Object> role = (HashMap<String, Object>) roles.get(newMap.get("id").toString());
			if(role!=null){
				Object[] oldUsers = (Object[]) role.get("users");
				Object[] addUsers = (Object[]) newMap.get("users");
				Object[] newUsers = new Object[oldUsers.length+addUsers.length];
				System.arraycopy(oldUsers, 0, newUsers, 0, oldUsers.length);
				System.arraycopy(addUsers, 0, newUsers, oldUsers.length, addUsers.length);
				role.put("users", newUsers);
				roles.put(newMap.get("id").toString(),role);
			} else {
				if(newMap.containsKey("role")&&newMap.get("role")!=null){
					HashMap<String, Object> newRole = (HashMap<String, Object>) newMap.get("role");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", newRole.get("id"));
					map.put("code", newRole.get("code"));
					map.put("name", newRole.get("name"));
					map.put("users", newRole.get("users"));
					map.put("type", newRole.get("type"));
					map.put("head_id", newRole.get("head_id"));
					map.put("allow_apply_join", newRole.get("allow_apply_join"));
					map.put("description", newRole.get("description"));
					roles.put(newRole.get("id").toString(), map);
				}
			}
		} else if(dataType.equals("deleteRoleUser")){//角色删除成员
			HashMap<String, Object> role = (HashMap<String, Object>) roles.get(newMap.get("id").toString());
			if(role!=null){
				Object[] deleteUsers = (Object[]) newMap.get("users");
				//当前用户被移出时直接移除该角色
				boolean isHave = false;
				for(Object userId:deleteUsers){
					if(app.getCurrentUser(false).getUser_id()==Integer.parseInt(userId.toString())){
						isHave = true;
						break;
					}
				}
				if(isHave){
					roles.remove(newMap.get("id").toString());
				} else {
					Object[] oldUsers = (Object[]) role.get("users");
					// Sized on the same assumption as deleteDepUser: every removed id is currently
					// a member of the role.
					int length = oldUsers.length-deleteUsers.length;
					if(length<1){
						Object[] newUsers = new Object[]{};
						role.put("users", newUsers);
					} else {
						Object[] newUsers = new Object[length];
						int i = 0;
						for(Object user:oldUsers){
							boolean delete = false;
							for(Object deleteItem:deleteUsers){
								if(deleteItem.toString().equals(user.toString())){
									delete = true;
									break;
								}
							}
							if(!delete){
								newUsers[i] = user;
								i++;
							}
						}
						role.put("users", newUsers);
					}
					roles.put(newMap.get("id").toString(), role);
				}
			}
		} else if(dataType.equals("addUser")){//添加人员
			// sex defaults to 0 when the event lacks it, mobile is stored under "right", and left
			// and bottom start empty.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", newMap.get("id"));
			map.put("code", newMap.get("code"));
			map.put("name", newMap.get("name"));
			map.put("head_id", newMap.get("head_id"));
			if(!newMap.containsKey("sex")){
				map.put("sex", 0);//默认性别
			}else{
				map.put("sex", newMap.get("sex"));
			}
			map.put("left", "");
			map.put("right", newMap.get("mobile"));
			map.put("bottom", "");
			map.put("imStatus", "online");
			map.put("deps", newMap.get("deps"));
			try {
				map.put("cc",PinyinHelper.getShortPinyin(newMap.get("name").toString(), context));
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			try {
				map.put("fc",PinyinHelper.convertToPinyinString(newMap.get("name").toString(),"", PinyinFormat.WITHOUT_TONE, context));
			} catch (Exception e) {
				Utility.DebugError(e);
			}
			users.put(newMap.get("id").toString(), map);
			//在部门中添加该人员
			Object[] depObj = (Object[]) newMap.get("deps");
			for(Object obj:depObj){
				HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(obj.toString());
				if(dep!=null){
					Object[] oldUsers = (Object[]) dep.get("users");
					Object[] newUsers = new Object[oldUsers.length+1];
					System.arraycopy(oldUsers, 0, newUsers, 0, oldUsers.length);
					newUsers[newUsers.length-1] = newMap.get("id");
					dep.put("users", newUsers);
					deps.put(obj.toString(), dep);
				}
			}
		} else if(dataType.equals("updateUser")){//修改人员
			// The user's deps list is replaced, but the member lists of the departments are not
			// changed in this branch.
			HashMap<String, Object> user = (HashMap<String, Object>) users.get(newMap.get("id").toString());
			if(user!=null){
				user.put("code", newMap.get("code"));
				user.put("name", newMap.get("name"));
				user.put("head_id", newMap.get("head_id"));
				if(!newMap.containsKey("sex")){
					user.put("sex", 0);//默认性别
				}else{
					user.put("sex", newMap.get("sex"));
				}
				user.put("right", newMap.get("mobile"));
				user.put("deps", newMap.get("deps"));
				try {
					user.put("cc",PinyinHelper.getShortPinyin(newMap.get("name").toString(), context));
				} catch (Exception e) {
					Utility.DebugError(e);
				}
				try {
					user.put("fc",PinyinHelper.convertToPinyinString(newMap.get("name").toString(),"", PinyinFormat.WITHOUT_TONE, context));
				} catch (Exception e) {
					Utility.DebugError(e);
				}
				users.put(newMap.get("id").toString(), user);
			}
		} else if(dataType.equals("deleteUsers")||dataType.equals("disableUsers")){//删除多个或禁用多个人员
			Object[] userObj = (Object[]) newMap.get("users");
			for(Object obj:userObj){
				HashMap<String, Object> user = (HashMap<String, Object>) users.get(obj.toString());
				if(user!=null){
					users.remove(obj.toString());
					//将该人员的从部门中删除
					Object[] depObj = (Object[]) user.get("deps");
					for(Object dobj:depObj){
						HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(dobj.toString());
						if(dep!=null){
							Object[] oldUsers = (Object[]) dep.get("users");
							if(oldUsers.length<2){
								Object[] newUsers = new Object[]{};
								dep.put("users", newUsers);
							} else {
								Object[] newUsers = new Object[oldUsers.length-1];
								int i=0;
								for(Object ob:oldUsers){
									if(!ob.toString().equals(user.get("id").toString())){
										newUsers[i] = ob;
										i++;
									}
								}
								dep.put("users", newUsers);
							}
							deps.put(dobj.toString(), dep);
						}
					}
				}
			}
		} else if(dataType.equals("updateUserDep")){//移动人员部门
			// Each occurrence of the old department id in the user's deps array is replaced in
			// place with the new id.
			HashMap<String, Object> user = (HashMap<String, Object>) users.get(newMap.get("user_id").toString());
			HashMap<String, Object> oldDep = (HashMap<String, Object>) deps.get(newMap.get("old_dep_id").toString());
			HashMap<String, Object> newDep = (HashMap<String, Object>) deps.get(newMap.get("new_dep_id").toString());
			if(user!=null){
				Object[] depObj = (Object[]) user.get("deps");
				for(int j = 0; j < depObj.length; j++){
					if(newMap.get("old_dep_id").toString().equals(depObj[j].toString())){
						depObj[j] = newMap.get("new_dep_id");
					}
				}
				user.put("deps", depObj);
				users.put(newMap.get("user_id").toString(), user);
				if (oldDep != null) {
					Object[] oldUsers = (Object[]) oldDep.get("users");
					// Sized on the assumption that the user appears in the old department's list
					// exactly once.
					Object[] newUsers = new Object[oldUsers.length - 1];
					int i = 0;
					for (Object ob : oldUsers) {
						if (!ob.toString().equals(newMap.get("user_id").toString())) {
							newUsers[i] = ob;
							i++;
						}
					}
					oldDep.put("users", newUsers);
					deps.put(newMap.get("old_dep_id").toString(), oldDep);
				}
				if (newDep != null) {
					Object[] depUsers = (Object[]) newDep.get("users");
					Object[] newDepUsers = new Object[depUsers.length + 1];
					System.arraycopy(depUsers, 0, newDepUsers, 0, depUsers.length);
					newDepUsers[newDepUsers.length - 1] = newMap.get("user_id");
					newDep.put("users", newDepUsers);
					deps.put(newMap.get("new_dep_id").toString(), newDep);
				}
			}
		} else if (dataType.equals("enableUsers")) {// 启用多个人员
			// Each item is serialised and parsed back into a map, so the fields are read the same
			// way whatever type Gson produced for the item; it is then added as in addUser.
			Object[] contentArr = (Object[]) newMap.get("content");
			for (Object ob : contentArr) {
				Gson gson = Utility.CreateGson();
				String str = gson.toJson(ob);
				HashMap<String, Object> userMap = (HashMap<String, Object>) gson
						.fromJson(str, app.mapTypeToken);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", userMap.get("id"));
				map.put("code", userMap.get("code"));
				map.put("name", userMap.get("name"));
				map.put("head_id", userMap.get("head_id"));
				if (!userMap.containsKey("sex")) {
					map.put("sex", 0);// 默认性别
				} else {
					map.put("sex", userMap.get("sex"));
				}
				map.put("left", "");
				map.put("right", userMap.get("mobile"));
				map.put("bottom", "");
				map.put("imStatus", "online");
				map.put("deps", userMap.get("deps"));
				try {
					map.put("cc",
							PinyinHelper.getShortPinyin(userMap.get("name")
									.toString(), context));
				} catch (Exception e) {
					Utility.DebugError(e);
				}
				try {
					map.put("fc", PinyinHelper.convertToPinyinString(userMap
							.get("name").toString(), "",
							PinyinFormat.WITHOUT_TONE, context));
				} catch (Exception e) {
					Utility.DebugError(e);
				}
				users.put(map.get("id").toString(), map);
				// 在部门中添加该人员
				Object[] depObj = (Object[]) userMap.get("deps");
				for (Object obj : depObj) {
					HashMap<String, Object> dep = (HashMap<String, Object>) deps
							.get(obj.toString());
					if (dep != null) {
						Object[] oldUsers = (Object[]) dep.get("users");
						Object[] newUsers = new Object[oldUsers.length + 1];
						System.arraycopy(oldUsers, 0, newUsers, 0,
								oldUsers.length);
						newUsers[newUsers.length - 1] = userMap.get("id");
						dep.put("users", newUsers);
						deps.put(obj.toString(), dep);
					}
				}
			}
		} else if (dataType.equals("importOrgInfo")) {
			// Departments are imported before users, so a user can join a department added by the
			// same event. A department is linked to its parent only if that parent is already in
			// deps, so parents must come before their children in the array.
			Object[] depArr = (Object[]) newMap.get("deps");
			for (Object depItem : depArr) {
				Gson gson = Utility.CreateGson();
				String str = gson.toJson(depItem);
				HashMap<String, Object> map = (HashMap<String, Object>) gson.fromJson(
						str, app.mapTypeToken);
				HashMap<String, Object> subDep = (HashMap<String, Object>) deps
						.get(map.get("parent_id").toString());
				if (subDep != null) {
					Object[] oldDeps = (Object[]) subDep.get("subDeps");
					Object[] newDeps = new Object[oldDeps.length + 1];
					System.arraycopy(oldDeps, 0, newDeps, 0, oldDeps.length);
					newDeps[newDeps.length - 1] = map.get("id");
					subDep.put("subDeps", newDeps);
					deps.put(map.get("parent_id").toString(), subDep);
				}
				// 普通节点信息保存
				Object[] objects = new Object[] {};
				if (!map.containsKey("users"))
					map.put("users", objects);
				if (!map.containsKey("subDeps"))
					map.put("subDeps", objects);
				deps.put(map.get("id").toString(), map);
			}
			Object[] userArr = (Object[]) newMap.get("users");
			for (Object ob : userArr) {
				Gson gson = Utility.CreateGson();
				String str = gson.toJson(ob);
				HashMap<String, Object> userMap = (HashMap<String, Object>) gson
						.fromJson(str, app.mapTypeToken);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", userMap.get("id"));
				map.put("code", userMap.get("code"));
				map.put("name", userMap.get("name"));
				map.put("head_id", userMap.get("head_id"));
				if (!userMap.containsKey("sex")) {
					map.put("sex", 0);// 默认性别
				} else {
					map.put("sex", userMap.get("sex"));
				}
				map.put("left", "");
				map.put("right", userMap.get("mobile"));
				map.put("bottom", "");
				map.put("imStatus", "online");
				map.put("deps", userMap.get("deps"));
				try {
					map.put("cc",
							PinyinHelper.getShortPinyin(userMap.get("name")
									.toString(), context));
				} catch (Exception e) {
					Utility.DebugError(e);
				}
				try {
					map.put("fc", PinyinHelper.convertToPinyinString(userMap
							.get("name").toString(), "",
							PinyinFormat.WITHOUT_TONE, context));
				} catch (Exception e) {
					Utility.DebugError(e);
				}
				users.put(map.get("id").toString(), map);
				// 在部门中添加该人员
				Object[] depObj = (Object[]) userMap.get("deps");
				for (Object obj : depObj) {
					HashMap<String, Object> dep = (HashMap<String, Object>) deps
							.get(obj.toString());
					if (dep != null) {
						Object[] oldUsers = (Object[]) dep.get("users");
						Object[] newUsers = new Object[oldUsers.length + 1];
						System.arraycopy(oldUsers, 0, newUsers, 0,
								oldUsers.length);
						newUsers[newUsers.length - 1] = userMap.get("id");
						dep.put("users", newUsers);
						deps.put(obj.toString(), dep);
					}
				}
			}
		}
		// Only deps, roles and users are put back; friends is untouched by every branch.
		app.getOrg().put("deps", deps);
		app.getOrg().put("roles", roles);
		app.getOrg().put("users", users);
		// Persists the edited structure so a later restore sees the change.
		app.SaveOrgStruct();
		CommonResult result = new CommonResult();
		result.stateCode = 0;
		try {
			// Stamping the update time is best effort; a failure is only logged.
			app.getCurrentUser(false).setOrg_lastupdatetime(new Date());
			Local_userDao local_userDao = DBHelper.getSession(context, true)
					.getLocal_userDao();
			local_userDao.update(app.getCurrentUser(false));
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	// 同步所有联系人头像
	public static void SyncUsersHead(final MeansApplication app) {
		// When client_not_cache_org is 1, avatar sync is skipped altogether.
		if (app.getCurrentUser(false).getClient_not_cache_org() == 1) {
			Utility.DebugMsg("-----人数非常大，不进行头像同步----");
			return;
		}
		// Runs on a new background thread, checking each user one after another; errors end the
		// loop and are logged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> users = (HashMap<String, Object>) app
							.getOrg().get("users");
					for (String userId : users.keySet()) {
						HashMap<String, Object> user = UserHelper.getUserMap(
								app, userId);
						CheckUserHead(app, userId, user);
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			}

		}).start();
	}

	// 同步所有群组头像
	public static void SyncGroupHead(final MeansApplication app) {
		// Runs on a new background thread; only roles with a non-null head_id are checked, under
		// the group type "role".
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> roles = (HashMap<String, Object>) app
							.getOrg().get("roles");
					for (String roleId : roles.keySet()) {
						HashMap<String, Object> role = (HashMap<String, Object>) roles
								.get(roleId);
						if (role.containsKey("head_id")
								&& role.get("head_id") != null)
							CheckGroupHead(app, "role", roleId, role.get(
									"head_id").toString());
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			}

		}).start();
	}

	// 更新自己的头像
	public static void updateMySelfHead(MeansApplication app, String userId,
			int headId) {
		// Only positive head ids are handled. If the shared file for that head id already exists,
		// nothing is downloaded, the selfHead copy included.
		if (headId > 0) {
			String headFilePath = FileHelper.getCacheDir("users/head/") + headId + ".timg";
			File file = new File(headFilePath);
			if (!file.exists()) {
				// The old self copy is deleted, then the same attachment is downloaded twice: for
				// user 7 and head 42, into users/selfHead/7.timg and users/head/42.timg.
				String myHeadPath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
				File mfile = new File(myHeadPath);
				if (mfile.exists()) {
					mfile.delete();
				}
				IMHelper.downloadAttach(app, headId, null, myHeadPath, "", 0);
				IMHelper.downloadAttach(app, headId, null, headFilePath, "", 0);
			}
		}
	}

	// 检测联系人头像是否完整
	public static void CheckUserHead(MeansApplication app, String userId,
			HashMap<String, Object> user) {
		// A head_id of 0 means there is no avatar to fetch.
		int headId = Integer.parseInt(user.get("head_id").toString());
		if (headId != 0) {
			String headFilePath = FileHelper.getCacheDir("users/head/") + headId + ".timg";
			// The current user's avatar is stored by user id under selfHead; other users' avatars
			// are stored by head id, so users with the same head id share one file.
			if (userId.equals(app.getCurrentUser(false).getUser_id().toString())) {
				headFilePath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
			}
			File headFile = new File(headFilePath);
			if (!headFile.exists()) {
				IMHelper.downloadAttach(app, headId, null, headFilePath, "", 0);
			} else {
				// Integrity check: decoding a 100×100 version either returns null or throws for a
				// damaged file. Such a file is deleted, the code waits 300 ms and downloads it
				// again.
				Bitmap bmp = null;
				try {
					bmp = MediaHelper
							.OptimizeBitmap(headFilePath, 100, 100);
				} catch (Exception e) {
				}
				if (bmp == null) {
					Utility.DebugMsg("用户" + userId + "头像不完整，重新下载");
					headFile.delete();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					IMHelper.downloadAttach(app, headId, null, headFilePath,
							"", 0);
				}
			}
		}
	}

	// 检测联系人头像是否完整
	public static void CheckUserHead(MeansApplication app, String userId,
			String headId) {
		// The same logic as the map version, but the head id arrives as a string and is compared
		// with "0" as text.
		if (!headId.equals("0")) {
			String headFilePath = FileHelper.getCacheDir("users/head/") + headId + ".timg";
			if (userId.equals(app.getCurrentUser(false).getUser_id().toString())) {
				headFilePath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
			}
			File headFile = new File(headFilePath);
			if (!headFile.exists()) {
				Utility.DebugMsg("用户" + userId + "头像需要下载");
				IMHelper.downloadAttach(app, Integer.parseInt(headId), null,
						headFilePath, "", 0);
			} else {
				Utility.DebugMsg("用户" + userId + "头像已经存在");
				Bitmap bmp = null;
				try {
					bmp = MediaHelper
							.OptimizeBitmap(headFilePath, 100, 100);
				} catch (Exception e) {
				}
				if (bmp == null) {
					Utility.DebugMsg("用户" + userId + "头像不完整，重新下载");
					headFile.delete();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					IMHelper.downloadAttach(app, Integer.parseInt(headId), null,
							headFilePath, "", 0);
				}
			}
		}
	}

	// 检测群组头像是否完整
	public static void CheckGroupHead(MeansApplication app, String groupType,
			String groupId, String headId) {
		if (!headId.equals("0")) {
			// Group avatars are stored in a subfolder per group type and keyed by head id.
			String headFilePath = FileHelper.getCacheDir("groups/head/" + groupType + "/") + headId + ".timg";
			File headFile = new File(headFilePath);
			if (!headFile.exists()) {
				Utility.DebugMsg(groupType + "群组" + groupId + "头像需要下载");
				IMHelper.downloadAttach(app, Integer.parseInt(headId), null,
						headFilePath, "", 0);
			} else {
				Utility.DebugMsg(groupType + "群组" + groupId + "头像已经存在");
				Bitmap bmp = null;
				try {
					bmp = MediaHelper
							.OptimizeBitmap(headFilePath, 100, 100);
				} catch (Exception e) {
				}
				if (bmp == null) {
					Utility.DebugMsg(groupType + "群组" + groupId + "头像不完整，重新下载");
					headFile.delete();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					IMHelper.downloadAttach(app, Integer.parseInt(headId), null,
							headFilePath, "", 0);
				}
			}
		}
	}

	// 获取服务器时间
	public static Date GetServerTime(MeansApplication app) {
		// Adds the stored clock offset in milliseconds; for example, a local 10:00:00.000 with
		// timeDiff 1500 gives 10:00:01.500.
		Date now = new Date();
		now.setTime(now.getTime() + app.getCurrentUser(false).getTimeDiff());
		return now;
	}

	// 创建请求基础参数
	public static HashMap<String, Object> createArgsMap(MeansApplication app,
			boolean isSimple) {
		// With isSimple set, only sessionId is included; otherwise client version, client type,
		// network state and device details are added.
		HashMap<String, Object> argsMap = new HashMap<String, Object>();
		argsMap.put("sessionId", app.getSessionId());
		if (!isSimple) {
			argsMap.put("clientVersion", app.getVersionCode());
			argsMap.put("clientType", "androidphone");
			argsMap.put("netType", DeviceHelper.GetNetState(app
					.getApplicationContext()));
			argsMap.put("deviceId",
					DeviceHelper.GetDeviceId(app.getApplicationContext()));
			argsMap.put("clientOSVersion", DeviceHelper.GetSystemVersion());
			argsMap.put("deviceManufactor",
					DeviceHelper.GetDeviceManufacturer());
			argsMap.put("deviceModel", DeviceHelper.GetDeviceModel());
			argsMap.put("operatorName",
					DeviceHelper.GetOperatorName(app.getApplicationContext()));
		}
		return argsMap;
	}

	/**
	 * Looks up one attachment row by local Id; greenDAO's unique() returns null when no row
	 * matches. Reads here pass false to getSession and writes pass true.
	 */
	public static Attachment LoadAttachmentById(String id, Context c) {
		Attachment attachment = null;
		for (int times = 0; attachment == null && times < 1; times++) {
			try {
				if (times > 0)
					Thread.sleep(200);
				AttachmentDao dao = DBHelper.getSession(c, false)
						.getAttachmentDao();
				QueryBuilder<Attachment> qb = dao.queryBuilder();
				attachment = qb.where(AttachmentDao.Properties.Id.eq(id))
						.unique();
				if (attachment == null)
					Utility.DebugMsg("消息加载_重试第" + times + "次");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return attachment;
	}

	/**
	 * Same lookup as LoadAttachmentById but keyed by the server-side id.
	 */
	public static Attachment LoadAttachmentByServerId(int serverId, Context c) {
		Attachment attachment = null;
		for (int times = 0; attachment == null && times < 1; times++) {
			try {
				if (times > 0)
					Thread.sleep(200);
				AttachmentDao dao = DBHelper.getSession(c, false)
						.getAttachmentDao();
				QueryBuilder<Attachment> qb = dao.queryBuilder();
				attachment = qb
						.where(AttachmentDao.Properties.Server_id.eq(serverId))
						.unique();
				if (attachment == null)
					Utility.DebugMsg("消息加载_重试第" + times + "次");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return attachment;
	}

	/**
	 * Update failures are printed and not rethrown, so the caller cannot tell whether the row was
	 * written.
	 */
	public static void UpdateAttachment(Attachment attachment, Context c) {
		try {
			AttachmentDao dao = DBHelper.getSession(c, true).getAttachmentDao();
			dao.update(attachment);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 通过Servlet动态上传消息附件
	// 请求URL
	public static HashMap<String, Object> uploadAttach(String filePath,
			String appCode, int appDataId, boolean retainExt, 
					MeansApplication app,
			HttpUploadAttachListener listener) throws Exception {
		// Sends the file as a single multipart part named "file", separated by a random UUID
		// boundary, and returns the parsed reply.
		File file = new File(filePath);
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
												// 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型

		// The query carries sessionId and appCode; appDataId is added only when positive and
		// retainExt only when true.
		String requestUrl = app.getFileServerUrl() + "TaskMsgUpload?sessionId=" + app.getSessionId() +
				"&appCode=" + appCode;
		if (appDataId > 0)
			requestUrl += "&appDataId=" + appDataId;
		if (retainExt)
			requestUrl += "&retainExt=" + retainExt;
		HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl)
				.openConnection();
		conn.setReadTimeout(100 * 1000 * 1000); // 读取超时
		conn.setConnectTimeout(100 * 1000 * 1000);// 连接最长时间
		conn.setDoInput(true);// 允许输入
		conn.setDoOutput(true);// 允许输出
		conn.setUseCaches(false); // 不允许使用缓存
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "utf-8");// 设置编码
		conn.setRequestProperty("connection", "keep-alive");
		conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
				+ BOUNDARY);
		OutputStream outputSteam = conn.getOutputStream();

		DataOutputStream dos = new DataOutputStream(outputSteam);
		StringBuffer sb = new StringBuffer();
		sb.append(PREFIX);
		sb.append(BOUNDARY);
		sb.append(LINE_END);
		/**
		 * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件 filename是文件的名字，包含后缀名
		 */
		sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
				+ file.getName() + "\"" + LINE_END);
		sb.append("Content-Type: application/octet-stream; charset=utf-8"
				+ LINE_END);
		sb.append(LINE_END);
		// The part header is encoded with the platform default charset.
		dos.write(sb.toString().getBytes());

		// Listener order: onStart after the part header, onProgress with the running byte count
		// after each chunk, then onFinish once the reply has parsed.
		if (listener != null)
			listener.onStart();

		InputStream is = new FileInputStream(file);
		byte[] bytes = new byte[1024];
		int len = 0;
		long readcount = 0;
		// Copies in 1024-byte chunks; a 2500-byte file reports progress 1024, 2048 and then 2500.
		while ((len = is.read(bytes)) != -1) {
			dos.write(bytes, 0, len);
			readcount += len;
			if (listener != null)
				listener.onProgress(readcount);
		}
		is.close();
		// A CRLF ends the file data, then the closing boundary with its trailing "--" ends the
		// body.
		dos.write(LINE_END.getBytes());
		byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
		dos.write(end_data);
		dos.flush();
		// Reading the status sends the request; anything other than 200 throws with the status in
		// the message.
		int res = conn.getResponseCode();
		if (res != 200)
			throw new Exception("上传失败：" + res);

		String readline;
		String ret = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(
				conn.getInputStream()));
		while ((readline = br.readLine()) != null) {
			ret += readline;
		}

		Gson gson = Utility.CreateGson();
		HashMap<String, Object> resMap = null;
		// An empty reply leaves resMap null and fails as a communication error.
		if (!TextUtils.isEmpty(ret))
			resMap = gson.fromJson(ret, app.mapTypeToken);
		if (resMap == null)
			throw new Exception("与服务器通讯失败");
		if (!resMap.containsKey("code"))
			throw new Exception("无效的服务器响应");
		// With a listener, the reply must contain fileCode and fileId.
		if (listener != null)
			listener.onFinish(resMap.get("fileCode").toString(), resMap.get(
					"fileId").toString());
		return resMap;
	}

	// 通过Servlet动态上传文件附件
	// 请求URL
	public static HashMap<String, Object> uploadToUrl(String uploadUrl,
			String filePath, MeansApplication app, HttpUploadAttachListener listener)
			throws Exception {
		// Same multipart upload as uploadAttach but to a caller-given URL with no added query
		// parameters.
		HashMap<String, Object> resMap = null;
		File file = new File(filePath);
		// The size is taken before sending; onFinish fires only if exactly that many bytes were
		// read.
		long fileSize = file.length();
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
												// 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型

		HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
		conn.setReadTimeout(100 * 1000 * 1000); // 读取超时
		conn.setConnectTimeout(100 * 1000 * 1000);// 连接最长时间
		conn.setDoInput(true);// 允许输入
		conn.setDoOutput(true);// 允许输出
		conn.setUseCaches(false); // 不允许使用缓存
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "utf-8");// 设置编码
		conn.setRequestProperty("connection", "keep-alive");
		conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
				+ BOUNDARY);
		OutputStream outputSteam = conn.getOutputStream();

		DataOutputStream dos = new DataOutputStream(outputSteam);
		StringBuffer sb = new StringBuffer();
		sb.append(PREFIX);
		sb.append(BOUNDARY);
		sb.append(LINE_END);
		/**
		 * 这里重点注意： name里面的值为服务器端需要key 只有这个key
		 * 才可以得到对应的文件 filename是文件的名字，包含后缀名
		 */
		sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
				+ file.getName() + "\"" + LINE_END);
		sb.append("Content-Type: application/octet-stream; charset=utf-8"
				+ LINE_END);
		sb.append(LINE_END);
		dos.write(sb.toString().getBytes());

		if (listener != null)
			listener.onStart();

		InputStream is = new FileInputStream(file);
		byte[] bytes = new byte[1024];
		int len = 0;
		long readcount = 0;
		while ((len = is.read(bytes)) != -1) {
			dos.write(bytes, 0, len);
			readcount += len;
			if (listener != null)
				listener.onProgress(readcount);
		}
		is.close();
		dos.write(LINE_END.getBytes());
		byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
		dos.write(end_data);
		dos.flush();
		/**
		 * 获取响应码 200=成功 当响应成功，获取响应的流
		 */
		int res = conn.getResponseCode();
		if (res != 200)
			throw new Exception("上传失败：" + res);

		String readline;
		String ret = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(
				conn.getInputStream()));
		while ((readline = br.readLine()) != null) {
			ret += readline;
		}

		Gson gson = Utility.CreateGson();
		if (!TextUtils.isEmpty(ret))
			resMap = gson.fromJson(ret, app.mapTypeToken);
		if (resMap == null)
			throw new Exception("与服务器通讯失败");
		if (!resMap.containsKey("code"))
			throw new Exception("无效的服务器响应");
		// For example, a file that grew during the upload makes readcount differ from fileSize, so
		// no onFinish is sent even after a 200 reply.
		if (readcount == fileSize && listener != null)
			listener.onFinish(resMap.get("fileCode").toString(), resMap.get(
					"fileId").toString());
		return resMap;
	}

	// 下载保存文件
	public static HashMap<String, Object> downloadFromUrl(String downloadUrl,
			String filePath, final MeansApplication app, HttpUploadAttachListener listener)
			throws Exception {
		// On success the returned map holds code "0".
		HashMap<String, Object> resMap = new HashMap<String, Object>();
		try {
			if (DeviceHelper.GetNetState(app.getApplicationContext()).equals("no")) {
				throw new Exception("请开启网络！");
			}
			URL url = new URL(downloadUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(false);
			con.setRequestMethod("GET");
			con.setUseCaches(false);
			// Only the connect timeout is set here, at 10 seconds.
			con.setConnectTimeout(10*1000);
			con.connect();
			// 文件的大小
			int fileSize = con.getContentLength();
			if (listener != null)
				listener.fileSize = fileSize;
			int res = con.getResponseCode();
			// A non-200 status throws, and the outer catch below turns it into the generic
			// network-failure exception.
			if (res != 200) {
				resMap.put("code", res + "");
				throw new Exception("下载失败：" + res);
			}
			
			byte[] bytes = new byte[1024];
			int len = 0;
			long readcount = 0;
			
			if (listener != null && readcount == 0)
				listener.onStart();
			InputStream is = con.getInputStream();
			// 根据文件夹路径和文件名路径进行创建文件
			FileOutputStream fos = new FileOutputStream(filePath);
			try {
				// An error while copying is printed by the inner catch, the file is closed, and
				// the map is returned without a code key.
				while ((len = is.read(bytes)) != -1) {
					fos.write(bytes, 0, len);
					readcount += len;
					if (listener != null)
						listener.onProgress(readcount);
				}
				// onFinish receives the literal strings "fileCode" and "fileId", not values from
				// the server.
				if (readcount == fileSize && listener != null)
					listener.onFinish("fileCode", "fileId");
				is.close();
				fos.flush();
				resMap.put("code", "0");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Utility.DebugError(e);
			throw new Exception("网络连接失败，请稍后再试！");
		}
		// Checked after the transfer: with an empty session id the listener gets onError, yet the
		// map is still returned.
		if (TextUtils.isEmpty(app.getSessionId()) && listener != null) {
			listener.onError("下载失败，用户已离线。");
		}
		return resMap;
	}
}
