/*
 * Listens to the device's sensor angle and asks the Activity to switch to the matching portrait or
 * landscape orientation when the current one differs. The context must be an Activity, since each
 * change casts it, and callbacks arrive only after enable() is called on the listener.
 */
package com.priberel.taskmsg.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * 方向助手，根据设备方向切换屏幕方向
 */
public class OrientoinHelper extends OrientationEventListener {
    private Context context;

    public OrientoinHelper(Context context) {
        super(context);
        this.context = context;
    }

    public OrientoinHelper(Context context, int rate) {
        super(context, rate);
        this.context = context;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // The current configuration is read on every callback so that a request is only made when
        // the screen seems to differ from the target.
        int screenOrientation = context.getResources().getConfiguration().orientation;

        // Angles of exactly 45, 135, 225 or 315, and -1 when the device lies flat, match no branch
        // and leave the screen alone.
        if ((orientation >= 0) && (orientation < 45)) {
            if (screenOrientation != Configuration.ORIENTATION_PORTRAIT && orientation != 9) {
                ((Activity) context).setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
            }
        } else if ((orientation > 45) && (orientation < 135)) {
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                ((Activity) context).setRequestedOrientation((ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE));
            }
        } else if ((orientation > 135) && (orientation < 225)) {
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                ((Activity) context).setRequestedOrientation((ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT));
            }
        } else if ((orientation > 225) && (orientation < 315)) {
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                ((Activity) context).setRequestedOrientation((ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
            }
        } else if (orientation > 315) {
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && orientation != 9) {
                ((Activity) context).setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }
}
