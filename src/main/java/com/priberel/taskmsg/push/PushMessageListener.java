/*
 * Base callback that receives one raw push message string, with the owning service.
 */
package com.priberel.taskmsg.push;

public abstract class PushMessageListener {
    public CoreService service;

    public PushMessageListener(CoreService service) {
        this.service = service;
    }

    public abstract void onReceiveMsg(String message);
}
