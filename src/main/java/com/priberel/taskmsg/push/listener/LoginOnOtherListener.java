/*
 * Reacts to a login-elsewhere notice by sending a local broadcast with no payload and then
 * clearing the application's current user; the message text is not read.
 */
package com.priberel.taskmsg.push.listener;

import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.push.PushMessageListener;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.Utility;

public class LoginOnOtherListener extends PushMessageListener {

    public LoginOnOtherListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(String msg) {
        Utility.DebugMsg("账号在别处登录");
        BroadcastHelper.getInstance().sendNativeBroadcast(service, "com.taskmsg.push.loginOther", null);

        try {
            //在别处登录，注销，将用户登录信息释放掉
            Utility.DebugMsg("push service注销" + service.getLoginName());

            // A failure here is only logged, after the broadcast has already gone out.
            Utility.GetApplication(service).setCurrentUser(null);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }
}
