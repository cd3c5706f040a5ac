package com.priberel.taskmsg.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

//文件操作
public class FileHelper {
    //应用在存储卡上的根目录
    private static String getRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/TaskMsg/";
    }

    //缓存目录，如 getCacheDir("users/selfHead/")
    public static String getCacheDir(String sub) {
        String dir = getRoot() + "cache/" + sub;
        new File(dir).mkdirs();
        return dir;
    }

    //存储卡上的公开目录，如 getDir("image/")
    public static String getDir(String sub) {
        String dir = getRoot() + sub;
        new File(dir).mkdirs();
        return dir;
    }

    //复制文件到目录，newName为空时保持原文件名
    public static boolean copyGeneralFile(String src, String dstDir, String newName) {
        File from = new File(src);
        if (!from.isFile())
            return false;
        File dir = new File(dstDir);
        dir.mkdirs();
        File to = new File(dir, newName == null || newName.length() == 0 ? from.getName() : newName);
        if (to.getAbsolutePath().equals(from.getAbsolutePath()))
            return true;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            Utility.DebugError(e);
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Utility.DebugError(e);
            }
        }
    }

    //移动文件到目录
    public static void cutGeneralFile(String src, String dstDir, String newName) {
        if (copyGeneralFile(src, dstDir, newName)) {
            File to = new File(dstDir, newName == null || newName.length() == 0 ? getFileName(src) : newName);
            if (!to.getAbsolutePath().equals(new File(src).getAbsolutePath()))
                new File(src).delete();
        }
    }

    //删除文件或目录（含子目录）
    public static void deleteGeneralFile(String path) {
        delete(new File(path));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    //扩展名（不含点）
    public static String getExtensionName(String fileName) {
        if (fileName == null)
            return "";
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        return dot > slash && dot > -1 ? fileName.substring(dot + 1) : "";
    }

    //路径中的文件名
    public static String getFileName(String path) {
        if (path == null)
            return "";
        return path.substring(path.lastIndexOf('/') + 1);
    }

    //不含扩展名的文件名
    public static String getFileNameNoEx(String fileName) {
        if (fileName == null)
            return "";
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        return dot > slash && dot > -1 ? fileName.substring(0, dot) : fileName;
    }

    public static Long getFileSize(String path) {
        File f = new File(path);
        return f.isFile() ? f.length() : 0L;
    }

    //可读的文件大小
    public static String getReadableFileSize(long size) {
        if (size <= 0)
            return "0B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + units[group];
    }
}
