/*
 * Base callback for push errors; subclasses act on code and message via service.
 */
package com.priberel.taskmsg.push;

public abstract class PushErrorListener {
    public CoreService service;

    public PushErrorListener(CoreService service) {
        this.service = service;
    }

    public abstract void onError(int errorCode, String msg);
}
