/*
 * Helpers for the file picker. getSpecificTypeOfFile queries the MediaStore for files whose paths
 * end with given extensions, and SortFileActivity uses it to fill its category lists. showFileIcon
 * maps a file name's extension to a drawable, with a private parser pulling the extension from the
 * name.
 */
package ru.pelberia.exfilepicker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileUtils {

    /**
     * Returns paths of indexed external files that match any of the extensions, newest
     * modification first. It returns null when a cursor comes back but no row survives the filter,
     * and an empty list when the query gives no cursor at all.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static List<String> getSpecificTypeOfFile(Context context, String[] extension) {
        List<String> fileLists = new ArrayList<>();
        Uri fileUri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE};
        // For {".mp3", ".wav"} the selection becomes "_data LIKE ? OR _data LIKE ?" with arguments
        // "%.mp3" and "%.wav". Each clause therefore matches paths ending in that extension.
        // SQLite LIKE ignores ASCII case, so ".MP3" matches too.
        String selection = "";
        String[] selectionArgs = new String[extension.length];
        for (int i = 0; i < extension.length; i++) {
            if (i != 0)
                selection += " OR ";
            selection += MediaStore.Files.FileColumns.DATA + " LIKE ?";
            selectionArgs[i] = "%" + extension[i];
        }

        // The sort is ascending by modification time. The loop below starts at the last row and
        // steps backwards, so the list comes out newest first.
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(fileUri, projection, selection, selectionArgs, sortOrder);

        if (c != null) {
            if (c.moveToLast()) {
                do {
                    String data = c.getString(0);
                    // Paths containing any of these four directory fragments are left out of the
                    // result.
                    if (!data.contains("tencent/MobileQQ") && !data.contains("tencent/QQfile_recv") && !data.contains("tencent/MicroMsg") && !data.contains("com.tencent.mobileqq")) {
                        fileLists.add(data);
                    }
                } while (c.moveToPrevious());
            }
            c.close();
            // Callers must handle null here; SortFileActivity checks for null before it builds its
            // list.
            if (fileLists.size() <= 0) {
                fileLists = null;
            }
        }
        return fileLists;
    }

    /**
     * Lowercases the name and compares the extension against fixed groups, returning the first
     * matching icon. For example, "Report.DOCX" gives "docx" and the word icon. Unknown
     * extensions, and names with no dot, keep the generic file icon.
     */
    public static int showFileIcon(String filename) {
        String extensionName = getExtensionName(filename.toLowerCase());
        int resId = R.drawable.efp__ic_file;

        if (extensionName.equals("doc") || extensionName.equals("docx") || extensionName.equals("wps") || extensionName.equals("wpt")) {// word处理器
            resId = R.drawable.efp_word;
        } else if (extensionName.equals("xls") || extensionName.equals("xlsx") || extensionName.equals("et") || extensionName.equals("ett")) {// EXCEL电子表格
            resId = R.drawable.efp_excel;
        }
        else if (extensionName.equals("ppt") || extensionName.equals("pptx") || extensionName.equals("dps") || extensionName.equals("dpt")) {// 幻灯片
            resId = R.drawable.efp_ppt;
        } else if (extensionName.equals("pdf")) {// 可移植文件格式
            resId = R.drawable.efp_pdf;
        } else if (extensionName.equals("rar") || extensionName.equals("zip")
                || extensionName.equals("7z") || extensionName.equals("gz")
                || extensionName.equals("tar")) {// 压缩包
            resId = R.drawable.efp_rar;
        } else if (extensionName.equals("exe")) {// 程序
            resId = R.drawable.efp_exe;
        } else if (extensionName.equals("txt")) {// 文本文件
            resId = R.drawable.efp_text;
        } else if (extensionName.equals("bmp") || extensionName.equals("jpg")
                || extensionName.equals("jpeg") || extensionName.equals("png")
                || extensionName.equals("gif") || extensionName.equals("timg")) {// 图片
            resId = R.drawable.efp_img;
        } else if (extensionName.equals("avi") || extensionName.equals("mp4")
                || extensionName.equals("3gp") || extensionName.equals("mov")
                || extensionName.equals("wmv") || extensionName.equals("asf")
                || extensionName.equals("mpeg") || extensionName.equals("mkv")) {// 视频
            resId = R.drawable.efp_video;
        } else if (extensionName.equals("amr") || extensionName.equals("mp3")
                || extensionName.equals("wav")) {// 音乐
            resId = R.drawable.efp_music;
        } else if (extensionName.equals("apk")) {// 安装包
            resId = R.drawable.efp_apk;
        } else if (extensionName.equals("html") || extensionName.equals("htm")) {
            resId = R.drawable.efp_html;
        } else if (extensionName.equals("swf")) {
            resId = R.drawable.efp_flash;
        } else if (extensionName.equals("psd")) {
            resId = R.drawable.efp_ps;
        } else if (extensionName.equals("ai")) {
            resId = R.drawable.efp_ai;
        } else if (extensionName.equals("cdr")) {
            resId = R.drawable.efp_cdr;
        } else if (extensionName.equals("dwt")) {
            resId = R.drawable.efp_cad;
        } else if (extensionName.equals("max") || extensionName.equals("3ds")) {
            resId = R.drawable.efp_3d;
        }
        return resId;
    }

    /**
     * 获取文件扩展名
     */
    @SuppressLint("DefaultLocale")
    private static String getExtensionName(String filename) {
        // Takes the text after the last dot, so "a.tar.gz" gives "gz". A name with no dot, or one
        // ending in a dot, gives "", which matches no icon group.
        int index = filename.lastIndexOf(".");
        return index == -1 ? "" : filename.substring(index + 1, filename.length()).toLowerCase(Locale.getDefault());
    }

}
