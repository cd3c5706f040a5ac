/*
 * For any broadcast, it logs the action and then asks ServiceHelper to start the core service. The
 * boot-completed check after that has an empty body.
 */
package com.priberel.taskmsg.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.Utility;

public class EventBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Utility.DebugMsg("收到广播" + intent.getAction());
		// Runs for every action, not only boot completed, because it comes before the action
		// check.
		ServiceHelper.StartCoreService(context);

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
		}
	}
}
