package com.priberel.taskmsg.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.CommonUtils;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.plugin.HandWriteSignActivity;
import com.priberel.taskmsg.ui.AudioRecorderActivity;
import com.priberel.taskmsg.ui.ScannerActivity;
import com.priberel.taskmsg.ui.netdisc.SelectDiskFileActivity;
import com.priberel.taskmsg.video.VideoActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.pelberia.exfilepicker.FileManagerActivity;

/**
 * 多媒体：选图、拍照、选文件、扫码、录音、录像、签名、语音播放、打开文件
 * 各选择器均以 ActivityRequestCode 启动，结果回到调用页面的 onActivityResult
 */
public class MediaHelper {

    /**
     * 页面请求码
     */
    public enum ActivityRequestCode {
        AudioCall(3001),
        AudioRecorder(3002),
        BarScanner(3003),
        ClipPhoto(3004),
        DownloadAttach(3005),
        FilesSelector(3006),
        HandSign(3007),
        ImageCapture(3008),
        ImageCaptureCompress(3009),
        LocationMap(3010),
        PhotoSelector(3011),
        TreeData(3012),
        UploadAttach(3013),
        UploadAttachs(3014),
        VideoCall(3015),
        VideoRecord(3016);

        private final int value;

        ActivityRequestCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** 图片选择器：最多可选张数 */
    public static final String KEY_MAX = "key_max";

    /** 最近一次拍照的保存位置 */
    public static Uri PicturePath;

    private static MediaPlayer mediaPlayer;

    /**
     * 打开相册选图，结果：extras "photos"（List&lt;PhotoModel&gt;）
     * @param activity 页面
     * @param max 最多可选张数
     * @param isCompress 是否压缩
     */
    public static void SelectorPhoto(Activity activity, int max, boolean isCompress) {
        Intent intent = new Intent(activity, PhotoSelectorActivity.class);
        intent.putExtra(KEY_MAX, max);
        intent.putExtra("isCompress", isCompress);
        activity.startActivityForResult(intent, ActivityRequestCode.PhotoSelector.value());
    }

    /**
     * 选一张图片用于裁剪头像，结果带 "type"="clip"（LeftFragment 收到后再启动裁剪）
     */
    public static void ClipPhoto(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), PhotoSelectorActivity.class);
        intent.putExtra(KEY_MAX, 1);
        intent.putExtra("type", "clip");
        fragment.startActivityForResult(intent, ActivityRequestCode.PhotoSelector.value());
    }

    /**
     * 拍照，照片路径保存在 PicturePath
     * @param activity 页面
     * @param isCompress 是否压缩（请求码 ImageCaptureCompress，否则 ImageCapture）
     */
    public static void CatchPicture(Activity activity, boolean isCompress) {
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
        File file = new File(FileHelper.getDir("image/"), name);
        PicturePath = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.priberel.taskmsg.fileprovider", file));
        activity.startActivityForResult(intent, isCompress
                ? ActivityRequestCode.ImageCaptureCompress.value() : ActivityRequestCode.ImageCapture.value());
    }

    /**
     * 选择文件，结果：extras "data"（List&lt;String&gt; 文件路径）
     */
    public static void SelectorFiles(Activity activity, int max, boolean allowMultiple, boolean isCompress) {
        SelectorFiles(activity, max, allowMultiple, isCompress, false);
    }

    /**
     * 选择文件，可同时从网盘选，网盘结果：extras "netdisk"（List&lt;NetDiskInfo&gt;）
     * @param activity 页面
     * @param max 最多可选个数
     * @param allowMultiple 是否多选
     * @param isCompress 是否压缩图片
     * @param withNetdisk 是否允许从网盘选择
     */
    public static void SelectorFiles(final Activity activity, final int max, final boolean allowMultiple,
                                     final boolean isCompress, boolean withNetdisk) {
        if (!withNetdisk) {
            selectLocalFiles(activity, max, allowMultiple, isCompress);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("选择文件")
                .setItems(new String[]{"手机文件", "网盘文件"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            selectLocalFiles(activity, max, allowMultiple, isCompress);
                        } else {
                            Intent intent = new Intent(activity, SelectDiskFileActivity.class);
                            intent.putExtra("type", "selectFile");
                            intent.putExtra("allowMultiple", allowMultiple);
                            intent.putExtra("maxNumber", max);
                            activity.startActivityForResult(intent, ActivityRequestCode.FilesSelector.value());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 选择附件（手机文件）
     */
    public static void SelectorAttachs(Activity activity, boolean allowMultiple, boolean isCompress) {
        selectLocalFiles(activity, allowMultiple ? 9 : 1, allowMultiple, isCompress);
    }

    private static void selectLocalFiles(Activity activity, int max, boolean allowMultiple, boolean isCompress) {
        Intent intent = new Intent(activity, FileManagerActivity.class);
        intent.putExtra("OnlyOneItem", !allowMultiple);
        intent.putExtra("maxNumber", max);
        intent.putExtra("isCompress", isCompress);
        activity.startActivityForResult(intent, ActivityRequestCode.FilesSelector.value());
    }

    /**
     * 扫描二维码/条码，结果：extras "value"
     */
    public static void BarcodeScanner(Activity activity) {
        BarcodeScanner(activity, 0, false, false, true);
    }

    /**
     * 连续扫描商品条码
     * @param list 商品列表（json 数组），交给扫码页面
     */
    public static void BarcodeScanner(Activity activity, String list) {
        Intent intent = new Intent(activity, ScannerActivity.class);
        intent.putExtra("codeType", 1);
        intent.putExtra("isMulti", true);
        intent.putExtra("isRepetition", true);
        intent.putExtra("canAlbum", false);
        intent.putExtra("list", list);
        activity.startActivityForResult(intent, ActivityRequestCode.BarScanner.value());
    }

    /**
     * 扫码
     * @param codeType 0：全部，1：仅一维码，2：仅二维码
     * @param isMulti 是否连续扫描多个
     * @param isRepetition 连续扫描时是否检查重复
     * @param canAlbum 是否可从相册识别
     */
    public static void BarcodeScanner(Activity activity, int codeType, boolean isMulti, boolean isRepetition,
                                      boolean canAlbum) {
        Intent intent = new Intent(activity, ScannerActivity.class);
        intent.putExtra("codeType", codeType);
        intent.putExtra("isMulti", isMulti);
        intent.putExtra("isRepetition", isRepetition);
        intent.putExtra("canAlbum", canAlbum);
        activity.startActivityForResult(intent, ActivityRequestCode.BarScanner.value());
    }

    /**
     * 手写签名，结果：extras "path"
     */
    public static void HandSign(Activity activity) {
        activity.startActivityForResult(new Intent(activity, HandWriteSignActivity.class),
                ActivityRequestCode.HandSign.value());
    }

    /**
     * 录音，结果：extras "path"、"second"
     */
    public static void OpenAudioRecorder(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AudioRecorderActivity.class),
                ActivityRequestCode.AudioRecorder.value());
    }

    /**
     * 录制小视频，结果：extras "path"、"second"
     */
    public static void VideoRecord(Activity activity) {
        activity.startActivityForResult(new Intent(activity, VideoActivity.class),
                ActivityRequestCode.VideoRecord.value());
    }

    /**
     * 播放语音文件（同一时间只播放一个）
     * @param path 文件路径
     * @param mode 0：扬声器，1：听筒，2：蓝牙耳机
     * @param context 上下文
     * @param listener 播放结束（或失败）回调，可为null
     */
    public static synchronized void PlayVoiceFile(final String path, int mode, Context context,
                                                  final VoicePlayListener listener) {
        StopVoicePlay(context);
        final AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int stream = AudioManager.STREAM_MUSIC;
        if (am != null) {
            if (mode == 1) {
                am.setMode(Build.VERSION.SDK_INT >= 11 ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL);
                am.setSpeakerphoneOn(false);
                stream = AudioManager.STREAM_VOICE_CALL;
            } else if (mode == 2) {
                am.setMode(Build.VERSION.SDK_INT >= 11 ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                stream = AudioManager.STREAM_VOICE_CALL;
            } else {
                am.setMode(AudioManager.MODE_NORMAL);
            }
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finishPlay(player, am, path, listener);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finishPlay(player, am, path, listener);
                return true;
            }
        });
        try {
            player.setAudioStreamType(stream);
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Utility.DebugError(e);
            finishPlay(player, am, path, listener);
        }
    }

    private static synchronized void finishPlay(MediaPlayer player, AudioManager am, String path,
                                                VoicePlayListener listener) {
        if (mediaPlayer != player) {
            // 已被 StopVoicePlay 或新的播放取代
            return;
        }
        mediaPlayer = null;
        player.release();
        resetAudio(am);
        if (listener != null) {
            listener.onFinish(path);
        }
    }

    /**
     * 停止语音播放并恢复音频模式
     */
    public static synchronized void StopVoicePlay(Context context) {
        if (mediaPlayer == null) {
            return;
        }
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
        player.release();
        resetAudio((AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
    }

    private static void resetAudio(AudioManager am) {
        if (am == null) {
            return;
        }
        if (am.isBluetoothScoOn()) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
        am.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * 按目标尺寸采样读取图片（省内存），文件不完整时为null
     */
    public static Bitmap OptimizeBitmap(String path, int width, int height) {
        return BitmapHelper.compressBitmap(path, width, height);
    }

    /**
     * 生成用系统程序打开文件的 Intent，文件不存在时为null
     */
    public static Intent openFile(Context context, String filePath) {
        return openFile(context, filePath, FileHelper.getExtensionName(filePath));
    }

    /**
     * 生成用系统程序打开文件的 Intent
     * @param filePath 文件路径
     * @param suffix 按此扩展名判断文件类型（文件本身可能没有扩展名）
     */
    public static Intent openFile(Context context, String filePath, String suffix) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        String ext = suffix == null ? "" : suffix.toLowerCase(Locale.ENGLISH);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            if (ext.equals("timg")) {
                type = "image/*";
            } else if (ext.equals("amr")) {
                type = "audio/amr";
            } else {
                type = "*/*";
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Android 7 起 file:// 不能交给别的应用，经 FileProvider 给出 content://
        intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, "com.priberel.taskmsg.fileprovider", file) : Uri.fromFile(file), type);
        return intent;
    }

    /**
     * 网页（旧版 js 接口 WebAppInterface）发起的选择器结果，按 WebInterface 的默认回调名交回页面
     */
    @SuppressWarnings("unchecked")
    public static void OnActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                        WebView webView) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            if (requestCode == ActivityRequestCode.BarScanner.value()) {
                if (data != null) {
                    WebHelper.CallJs(webView, "onScanBarcode('" + escapeJs(data.getStringExtra("value")) + "');");
                }
            } else if (requestCode == ActivityRequestCode.FilesSelector.value()) {
                if (data != null) {
                    List<String> paths = (List<String>) data.getSerializableExtra("data");
                    if (paths != null && !paths.isEmpty()) {
                        WebHelper.CallJs(webView, "onSelectFiles([" + filesJson(paths) + "]);");
                    }
                }
            } else if (requestCode == ActivityRequestCode.PhotoSelector.value()) {
                if (data != null && data.getExtras() != null) {
                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if (photos != null && !photos.isEmpty()) {
                        String[] paths = new String[photos.size()];
                        for (int i = 0; i < paths.length; i++) {
                            paths[i] = photos.get(i).getOriginalPath();
                        }
                        WebHelper.CallJs(webView, "onSelectImages([" + filesJson(Arrays.asList(paths)) + "]);");
                    }
                }
            } else if (requestCode == ActivityRequestCode.ImageCapture.value()
                    || requestCode == ActivityRequestCode.ImageCaptureCompress.value()) {
                String path = CommonUtils.query(activity, PicturePath);
                if (requestCode == ActivityRequestCode.ImageCaptureCompress.value()) {
                    path = BitmapHelper.compressBitmap(activity,
                            Utility.GetApplication(activity).getCurrentUser(false).getUser_id().toString(),
                            path, "timg", 1024, 1024, false);
                }
                if (path != null) {
                    WebHelper.CallJs(webView, "onTakePhoto({path:'" + escapeJs(path) + "',size:" + new File(path).length() + "});");
                }
            } else if (requestCode == ActivityRequestCode.AudioRecorder.value()
                    || requestCode == ActivityRequestCode.VideoRecord.value()) {
                if (data != null && data.hasExtra("path")) {
                    String path = data.getStringExtra("path");
                    int seconds = data.getIntExtra("second", 0);
                    String callback = requestCode == ActivityRequestCode.AudioRecorder.value() ? "onAudioRecord" : "onVideoRecord";
                    WebHelper.CallJs(webView, callback + "({path:'" + escapeJs(path) + "',seconds:" + seconds
                            + ",size:" + new File(path).length() + "});");
                }
            } else if (requestCode == ActivityRequestCode.HandSign.value()) {
                if (data != null && data.hasExtra("path")) {
                    WebHelper.CallJs(webView, "onHandSign('" + escapeJs(data.getStringExtra("path")) + "');");
                }
            } else if (requestCode == ActivityRequestCode.LocationMap.value()) {
                if (data != null && data.hasExtra("location")) {
                    WebHelper.CallJs(webView, "onGetLocation(" + data.getStringExtra("location") + ");");
                }
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    /**
     * [{name,path,size},...] 中括号内的部分
     */
    private static String filesJson(List<String> paths) {
        StringBuilder sb = new StringBuilder();
        for (String path : paths) {
            File file = new File(path);
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("{name:'").append(escapeJs(file.getName())).append("',path:'").append(escapeJs(path))
                    .append("',size:").append(file.exists() ? file.length() : 0).append("}");
        }
        return sb.toString();
    }

    private static String escapeJs(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
    }
}
