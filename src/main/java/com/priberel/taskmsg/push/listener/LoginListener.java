/*
 * Handles the server's login result by first rebroadcasting it to the app and then acting on a few
 * result codes. Code 10 announces a new version with its download address. Code 502 marks the
 * login failed and runs the same logout as a login-elsewhere push. Codes 12 and 13 mark it failed
 * with the server's message and clear the current user; any other code gets only the rebroadcast.
 */
package com.priberel.taskmsg.push.listener;

import com.google.gson.Gson;
import com.priberel.taskmsg.im.messages.LoginRetMsg;
import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.push.PushMessageListener;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.Utility;

public class LoginListener extends PushMessageListener {

    public LoginListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(String msg) {
        Gson gson = Utility.CreateGson(true);
        LoginRetMsg map = gson.fromJson(msg, LoginRetMsg.class);
        int code = map.getCode();

        Utility.DebugMsg("CoreServer登录结果：" + code);

        // A success code without organisation data is replaced by service.lastLoginRet serialized
        // to JSON, so receivers get the last complete result; otherwise the raw message is
        // forwarded.
        if(code == 0 && map.getOrg() == null){
            //结果为0但没有组织信息时，改发上次保存的登录结果
            BroadcastHelper.getInstance().sendNativeBroadcast(service, "com.taskmsg.push.loginRet", Utility.CreateGson().toJson(service.lastLoginRet));
        }else {
            BroadcastHelper.getInstance().sendNativeBroadcast(service, "com.taskmsg.push.loginRet", msg);
        }

        if (code == 10) {
            //10有新的版本
            BroadcastHelper.getInstance().sendNativeBroadcast(service, "com.taskmsg.push.newVersion", map.getDownAddress());
        } else if (code == 502) {
            //已经在别处登录了
            service.setStatus(CoreService.STATUS_LOGINFAIL);
            service.setLoginFailReason("已在别处登录");

            // Reuses LoginOnOtherListener so the logout steps are shared; its argument is not
            // read, so an empty string is passed.
            LoginOnOtherListener listener = new LoginOnOtherListener(service);
            listener.onReceiveMsg("");
        } else if (code == 12) {
            service.setStatus(CoreService.STATUS_LOGINFAIL);
            service.setLoginFailReason(map.getMessage());
            // Setting the current user to null drops the login after a failed result.
            Utility.GetApplication(service).setCurrentUser(null);
        } else if (code == 13  ){
            service.setStatus(CoreService.STATUS_LOGINFAIL);
            service.setLoginFailReason(map.getMessage());

            Utility.GetApplication(service).setCurrentUser(null);
        }
    }
}
