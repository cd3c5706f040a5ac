package com.priberel.taskmsg.audio;

/**
 * 录音方式
 */
public interface RecordStrategy {
    // 准备录音（创建新文件）
    void ready();

    void start();

    void stop();

    // 删除本次录音文件（取消或时间太短）
    void deleteOldFile();

    // 当前音量振幅
    double getAmplitude();

    String getFilePath();
}
