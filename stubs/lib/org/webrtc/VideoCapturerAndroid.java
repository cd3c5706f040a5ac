/*
 * Stand-in for org.webrtc.VideoCapturerAndroid: a camera capturer. Capture is a device and is not rebuilt (no frame
 * is produced); the capturer remembers which camera it is on, and switchCamera moves to the next camera the
 * system reports, as the library does.
 */
package org.webrtc;

import android.hardware.Camera;

public class VideoCapturerAndroid {
    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private int index;
    volatile boolean running;

    private VideoCapturerAndroid(int index) {
        this.index = index;
    }

    public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler) {
        int n = cameraCount();
        for (int i = 0; i < n; i++) {
            if (name == null || name.isEmpty() || name.equals(CameraEnumerationAndroid.getDeviceName(i))) {
                return new VideoCapturerAndroid(i);
            }
        }
        return new VideoCapturerAndroid(-1);
    }

    private static int cameraCount() {
        try {
            return Camera.getNumberOfCameras();
        } catch (Exception e) {
            return 0;
        }
    }

    public void switchCamera(final CameraSwitchHandler handler) {
        int n = cameraCount();
        if (n < 2) {
            if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        index = (index + 1) % n;
        boolean front = false;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (Exception e) {
            // facing unknown
        }
        if (handler != null) handler.onCameraSwitchDone(front);
    }
}
