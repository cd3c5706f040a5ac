package com.priberel.taskmsg.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇（加速度传感器）
 * 检测到一次摇动后自动暂停，调用 setShake(true) 后继续检测
 */
public class ShakeHelper implements SensorEventListener {
    // 去掉重力后的加速度超过该值（m/s²）视为摇动
    private static final float SHAKE_THRESHOLD = 8f;

    private SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private boolean shake = true;

    public ShakeHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    /**
     * 设置是否响应摇动
     */
    public void setShake(boolean shake) {
        this.shake = shake;
    }

    /**
     * 停止监听传感器
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!shake || onShakeListener == null || event.values == null || event.values.length < 3) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (acceleration > SHAKE_THRESHOLD) {
            shake = false;
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
