package com.priberel.taskmsg.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//应用私有目录下的文本缓存：目录/文件 -> 内容
public class FileCacheHelper {
    private final File root;

    public FileCacheHelper(Context context) {
        root = new File(context.getFilesDir(), "cache");
    }

    public void save(String dir, String file, String content) throws IOException {
        File d = new File(root, dir);
        d.mkdirs();
        write(new File(d, file), content, false);
    }

    public void save(String file, String content) throws IOException {
        root.mkdirs();
        write(new File(root, file), content, false);
    }

    public String get(String dir, String file) throws IOException {
        return read(new File(new File(root, dir), file));
    }

    //save(file, content) 保存的内容
    public String get(String file) throws IOException {
        return read(new File(root, file));
    }

    public boolean isExist(String file) {
        return new File(root, file).isFile();
    }

    private static String read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public boolean isExist(String dir, String file) {
        return new File(new File(root, dir), file).isFile();
    }

    public void delete(String dir, String file) {
        new File(new File(root, dir), file).delete();
    }

    //目录下的文件名，目录不存在时为null
    public String[] getFiles(String dir) {
        return new File(root, dir).list();
    }

    //目录下的文件数
    public int getFileSize(String dir) {
        String[] files = getFiles(dir);
        return files == null ? 0 : files.length;
    }

    //将内容追加为一行写到指定路径（导出用）
    public void saveToNative(String path, String content) {
        try {
            File f = new File(path);
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            write(f, content + "\n", true);
        } catch (IOException e) {
            Utility.DebugError(e);
        }
    }

    private static void write(File f, String content, boolean append) throws IOException {
        OutputStream out = new FileOutputStream(f, append);
        try {
            out.write((content == null ? "" : content).getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
