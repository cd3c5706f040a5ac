package com.priberel.taskmsg.util;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.util.im.AttachDownloader;
import com.priberel.taskmsg.util.im.AttachUploader;
import com.priberel.taskmsg.util.im.DiskFileDownloader;
import com.priberel.taskmsg.util.im.DiskFileUpdateLoader;
import com.priberel.taskmsg.util.im.DiskFileUploader;
import com.priberel.taskmsg.util.im.IMFileReceiver;
import com.priberel.taskmsg.util.im.IMFileSender;

/**
 * IM组件的入口
 */
public class IMHelper {

    /**
     * 发送聊天文件
     * @param mApp 应用上下文
     * @param receiverId 接收人id，为null时按0处理
     * @param fileName 文件名
     * @param fileType 文件类型
     * @param msgId 消息id
     * @param seconds 秒数
     * @param groupType 群类型
     * @param groupId 群id
     */
    public static void sendFile(MeansApplication mApp, Integer receiverId, String fileName, String fileType, String msgId, int seconds, String groupType, int groupId){
        // Unboxing a null receiverId would throw NullPointerException, so it is mapped to 0 before
        // the constructor call.
        IMFileSender sender = new IMFileSender(mApp, receiverId == null ? 0 : receiverId, fileName, fileType, msgId, seconds, groupType, groupId);
        // This method returns once start() returns. No result or failure is reported back through
        // it.
        sender.start();
    }

    /**
     * 接收聊天文件
     * @param mApp 应用上下文
     * @param fileId 文件id
     * @param fileName 文件名
     * @param thumbnail 缩略图标志
     */
    public static void receiveFile(MeansApplication mApp, int fileId, String fileName, int thumbnail) {
        IMFileReceiver receiver = new IMFileReceiver(mApp, fileId, fileName, thumbnail);
        receiver.start();
    }

    /**
     * 接收聊天文件
     * @param mApp 应用上下文
     * @param fileId 文件id
     * @param fileName 文件名
     */
    public static void receiveFile(MeansApplication mApp, int fileId, String fileName) {
        // A thumbnail flag of 0 is passed for callers that do not set one.
        receiveFile(mApp, fileId, fileName, 0);
    }

    /**
     * 上传附件
     * @param mApp 应用上下文
     * @param appCode 应用编码
     * @param fileName 文件名称
     * @param fileCode 文件编码
     * @param recordId 记录id
     * @param onlyOne 是否只保留一个
     */
    public static void uploadAttach(MeansApplication mApp, String appCode, String fileName, String fileCode, int recordId, boolean onlyOne) {
        AttachUploader uploader = new AttachUploader(mApp, appCode, fileName, fileCode, recordId, onlyOne);
        uploader.start();
    }

    /**
     * 下载附件
     * @param mApp 应用上下文
     * @param fileId 附件id
     * @param fileCode 文件编码
     * @param fileName 文件名称
     * @param appCode 应用编码
     * @param recordId 记录id
     */
    public static void downloadAttach(MeansApplication mApp, int fileId, String fileCode, String fileName, String appCode, int recordId) {
        AttachDownloader downloader = new AttachDownloader(mApp, fileId, fileCode, fileName, appCode, recordId);
        downloader.start();
    }

    /**
     * 创建附件下载器，不启动
     * @param mApp 应用上下文
     * @param fileId 附件id
     * @param fileCode 文件编码
     * @param fileName 文件名称
     * @param appCode 应用编码
     * @param recordId 记录id
     */
    public static AttachDownloader downloadAttachThread(MeansApplication mApp, int fileId, String fileCode, String fileName, String appCode, int recordId) {
        // Unlike downloadAttach, the downloader is returned without start(). The caller decides
        // when it runs and keeps a handle to it.
        AttachDownloader downloader = new AttachDownloader(mApp, fileId, fileCode, fileName, appCode, recordId);
        return downloader;
    }

    /**
     * 下载文件
     * @param mApp 应用上下文
     * @param look 查看标志
     * @param fileId 服务器文件id
     * @param fileName 文件名
     * @param createUid 创建人id
     */
    public static void downloadFile(MeansApplication mApp, int look, int fileId, String fileName, int createUid) {
        DiskFileDownloader downloader = new DiskFileDownloader(mApp, look, fileId, fileName, createUid);
        downloader.start();
    }

    /**
     * 上传文件
     * @param mApp 应用上下文
     * @param look 查看标志
     * @param fileName 文件名
     * @param fileCode 文件编码
     * @param id 记录id
     */
    public static void uploadFile(MeansApplication mApp, int look, String fileName, String fileCode, int id) {
        DiskFileUploader uploader = new DiskFileUploader(mApp, look, fileName, fileCode, id);
        uploader.start();
    }
    /**
     * Takes the same arguments as uploadFile, but the uploader is returned without start(). The
     * caller must start it itself.
     */
    public static DiskFileUploader uploadFileThread(MeansApplication mApp, int look, String fileName, String fileCode, int id) {
        DiskFileUploader uploader = new DiskFileUploader(mApp, look, fileName, fileCode, id);
        return uploader;
    }
    /**
     * 更新文件
     * @param mApp 应用上下文
     * @param look 查看标志
     * @param fileName 文件名
     * @param fileCode 文件编码
     * @param fileId 服务器文件id
     */
    public static void updateFile(MeansApplication mApp, int look, String fileName, String fileCode, int fileId) {
        // The target is identified by the server fileId, while uploadFile takes a record id.
        DiskFileUpdateLoader uploader = new DiskFileUpdateLoader(mApp, look, fileName, fileCode, fileId);
        uploader.start();
    }

}
