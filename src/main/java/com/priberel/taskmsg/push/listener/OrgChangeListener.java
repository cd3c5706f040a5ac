/*
 * Forwards an organisation-structure change push to the app as a local broadcast without payload;
 * the message content is ignored and nothing is stored.
 */
package com.priberel.taskmsg.push.listener;

import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.push.PushMessageListener;
import com.priberel.taskmsg.util.BroadcastHelper;

public class OrgChangeListener extends PushMessageListener {

    public OrgChangeListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(String msg) {
        BroadcastHelper.getInstance().sendNativeBroadcast(service, "com.taskmsg.push.orgStructChange", null);
    }
}
