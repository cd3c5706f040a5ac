/*
 * Logs each push error; code 500 also quits the core service, while others, such as the reader's
 * 201 to 203, are only logged.
 */
package com.priberel.taskmsg.push.listener;

import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.push.PushErrorListener;
import com.priberel.taskmsg.util.Utility;

public class ErrorListener extends PushErrorListener {

    public ErrorListener(CoreService service) {
        super(service);
    }

    @Override
    public void onError(int errorCode, String msg) {
        Utility.DebugMsg(msg);

        // 错误码500时停止服务
        if (errorCode == 500) {
            service.quit();
        }
    }
}
