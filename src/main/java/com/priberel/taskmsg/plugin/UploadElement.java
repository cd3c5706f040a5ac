package com.priberel.taskmsg.plugin;

/*
 * 批量上传中的一个文件
 */
public class UploadElement {
    private String code;//本地传输编码
    private String name;
    private String path;
    private int progress;
    private boolean finish;
    private boolean retainExt;
    private String fileCode;//上传完成后服务器文件编码
    private String fileId;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public boolean isFinish() { return finish; }
    public void setFinish(boolean finish) { this.finish = finish; }
    public boolean isRetainExt() { return retainExt; }
    public void setRetainExt(boolean retainExt) { this.retainExt = retainExt; }
    public String getFileCode() { return fileCode; }
    public void setFileCode(String fileCode) { this.fileCode = fileCode; }
    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
}
