/*
 * A broadcast receiver with an empty onReceive, so any broadcast delivered to it does nothing.
 */
package com.priberel.taskmsg.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DaemonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
