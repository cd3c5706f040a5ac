/*
 * Stand-in for org.webrtc.CameraEnumerationAndroid: names the cameras the way the library does, from the
 * android.hardware.Camera information (no camera is opened).
 */
package org.webrtc;

import android.hardware.Camera;

public class CameraEnumerationAndroid {
    static String getDeviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index, info);
        } catch (Exception e) {
            return null;
        }
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    static String getNameOfDevice(int facing) {
        int n;
        try {
            n = Camera.getNumberOfCameras();
        } catch (Exception e) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) return getDeviceName(i);
            } catch (Exception e) {
                // skip a camera that cannot be queried
            }
        }
        return null;
    }

    public static String getNameOfFrontFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
}
