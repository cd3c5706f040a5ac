/*
 * Binds a list of schedule entries to list rows, showing each entry's day of month and time
 * coloured by weekday, optional text, an image grid sized by image count, and an optional voice
 * clip. The clip plays from the user's cache, or is downloaded first when missing. Each element's
 * playing flag holds the playback state: changeVoiceStatus clears it on the other elements and
 * queues a list refresh, so rows rebind their icons. A broadcast receiver registered in the
 * constructor follows attachment downloads, drives the progress dialog and plays the clip named by
 * audioCode once it arrives. The owner must call unregisterReceiver when done, and setInsertEar,
 * setBloothEar or stopAudio stop playback and clear every row's flag.
 */
package com.priberel.taskmsg.ui.schedule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.widget.NoScrollGridView;
import com.priberel.taskmsg.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.im.AttachDownloader;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ScheduleAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, register the receiver and start activities. It is cast to Activity for
     * editing and checked against ScheduleActivity for long presses.
     */
    private Context context;
    /**
     * The caller's list is stored by reference, so changes the caller makes show only after
     * notifyDataSetChanged.
     */
    private List<ScheduleElement> elements;
    private LayoutInflater inflater;
    /**
     * Progress dialog of the latest download. The receiver updates and dismisses it, and ignores
     * progress while it is null or hidden.
     */
    private ProgressDialog downloadDialog;
    /**
     * Created in the constructor, so posted work runs on the constructing thread's looper, which
     * must be the UI thread for the view updates posted here.
     */
    private Handler handler;
    /**
     * Voice code of the last clicked clip. The download-finish broadcast plays this code's file
     * and then sets it to null.
     */
    private String audioCode;
    /**
     * Supplies the cache directory for clip paths and the chatVoiceCall setting used to pick the
     * play mode.
     */
    private Local_user localUser;
    private Receiver receiver;
    /**
     * Replaced on every voice click. It is also reused when a finished download starts playback,
     * so the row clicked last gets the icon reset.
     */
    private VoicePlayListener voicePlayListener;
    private AnimationDrawable anim;
    /**
     * Written only by the download-finish path: 2 when isBloothEar is set, 1 when isInsertEar is
     * set or chatVoiceCall parses as true, otherwise 0.
     */
    private int mode;
    private boolean playing;
    /**
     * Set through setInsertEar and setBloothEar, and read each time a play mode is chosen.
     */
    private boolean isInsertEar;
    private boolean isBloothEar;

    /**
     * The handler is created before initReceiver, and the receiver is registered right away, so
     * every adapter built needs a matching unregisterReceiver call.
     */
    public ScheduleAdapter(Context context,
                           List<ScheduleElement> elements) {
        this.context = context;
        this.elements = elements;
        handler = new Handler();
        initReceiver();
        inflater = LayoutInflater.from(context);
        localUser = Utility.GetApplication(context).getCurrentUser(false);
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public ScheduleElement getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, not the element's own id.
        return position;
    }

    /**
     * Rows are recycled through a ViewHolder stored as the view tag. All binding runs inside one
     * try, so an exception is printed and the row is returned partly bound.
     */
    @Override
    public View getView(final int position, View doneRowView, ViewGroup parent) {
        final ViewHolder holder;
        if (doneRowView == null) {
            holder = new ViewHolder();
            doneRowView = inflater
                    .inflate(R.layout.activity_schedule_adapter, null);
            // 缓存View
            holder.iv_voice = (ImageView) doneRowView
                    .findViewById(R.id.iv_voice);
            holder.ivShowPoint = (ImageView) doneRowView.findViewById(R.id.iv_showpoint);
            holder.tvShowDay    = (TextView) doneRowView.findViewById(R.id.tv_show_day);
            holder.tvShowTime    = (TextView) doneRowView.findViewById(R.id.tv_show_time);
            holder.tvShowTitle   = (TextView) doneRowView.findViewById(R.id.tv_show_title);
            holder.tv_second   = (TextView) doneRowView.findViewById(R.id.tv_second);
            holder.ll_voice    = (LinearLayout) doneRowView.findViewById(R.id.ll_voice);
            holder.gv_img = (NoScrollGridView) doneRowView.findViewById(R.id.gv_img);

            doneRowView.setTag(holder);
        } else {
            holder = (ViewHolder) doneRowView.getTag();
        }
        final ScheduleElement element = elements.get(position);
        try {
            // The grid is square and its size follows the image count: 1 image gives 1 column at
            // 120dp, 2 or 4 give 2 columns at 181dp, and 3 or 5 and up give 3 columns at 242dp.
            // For example, 4 images lay out as 2 by 2.
            if (element.getImages() != null && element.getImages().size() > 0) {
                holder.gv_img.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = holder.gv_img.getLayoutParams();
                if (element.getImages().size() == 1) {
                    holder.gv_img.setNumColumns(1);
                    lp.width = DensityHelper.dip2px(doneRowView.getContext(), 120f);
                    lp.height = DensityHelper.dip2px(doneRowView.getContext(), 120f);
                    holder.gv_img.setLayoutParams(lp);
                } else if (element.getImages().size() == 2 || element.getImages().size() == 4) {
                    holder.gv_img.setNumColumns(2);
                    lp.width = DensityHelper.dip2px(doneRowView.getContext(), 181f);
                    lp.height = DensityHelper.dip2px(doneRowView.getContext(), 181f);
                    holder.gv_img.setLayoutParams(lp);
                } else {
                    holder.gv_img.setNumColumns(3);
                    lp.width = DensityHelper.dip2px(doneRowView.getContext(), 242f);
                    lp.height = DensityHelper.dip2px(doneRowView.getContext(), 242f);
                    holder.gv_img.setLayoutParams(lp);
                }
                // A new adapter and new listeners are set on every bind because the recycled row
                // may have shown another element.
                holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element.getImages(), context));
                holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        imageBrower(position, element.getImages());
                    }
                });
                holder.gv_img.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        // Long press opens editing only when the adapter lives in a
                        // ScheduleActivity; it still consumes the event otherwise.
                        if (context instanceof ScheduleActivity) ((ScheduleActivity) context).updateSchedule(element);
                        return true;
                    }
                });

            } else {
                holder.gv_img.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(element.getContent())) {
                holder.tvShowTitle.setVisibility(View.VISIBLE);
                holder.tvShowTitle.setText(element.getContent());
                setTextMsgLongClick(holder.tvShowTitle , element);
            } else holder.tvShowTitle.setVisibility(View.GONE);
            // 设置日期
            Date d = element.getBegin_Time();//从日程详细数据里获取日期
            // getDay gives 0 for Sunday through 6 for Saturday, and each day gets its own dot
            // drawable and text colour. For example, a Wednesday entry gets 3 and wednesdaypoint.
            int day = d.getDay();//获取星期
            if (day == 0) {//匹配对应星期的图片和字体颜色
                holder.ivShowPoint.setBackgroundResource(R.drawable.sundaypoint);
                holder.tvShowDay.setTextColor(holder.tvShowDay.getResources().getColor(R.color.holo_blue_light));
                holder.tvShowTime.setTextColor(holder.tvShowTime.getResources().getColor(R.color.holo_blue_light));
            } else if (day == 1) {
                holder.ivShowPoint.setBackgroundResource(R.drawable.mondaypoint);
                holder.tvShowDay.setTextColor(holder.tvShowDay.getResources().getColor(R.color.holo_red_dark));
                holder.tvShowTime.setTextColor(holder.tvShowTime.getResources().getColor(R.color.holo_red_dark));
            } else if (day == 2) {
                holder.ivShowPoint.setBackgroundResource(R.drawable.tusedaypoint);
                holder.tvShowDay.setTextColor(holder.tvShowDay.getResources().getColor(R.color.holo_orange_dark));
                holder.tvShowTime.setTextColor(holder.tvShowTime.getResources().getColor(R.color.holo_orange_dark));
            } else if (day == 3) {
                holder.ivShowPoint.setBackgroundResource(R.drawable.wednesdaypoint);
                holder.tvShowDay.setTextColor(holder.tvShowDay.getResources().getColor(R.color.holo_orange_light));
                holder.tvShowTime.setTextColor(holder.tvShowTime.getResources().getColor(R.color.holo_orange_light));
            } else if (day == 4) {
                holder.ivShowPoint.setBackgroundResource(R.drawable.thursdaypoint);
                holder.tvShowDay.setTextColor(holder.tvShowDay.getResources().getColor(R.color.holo_green_dark));
                holder.tvShowTime.setTextColor(holder.tvShowTime.getResources().getColor(R.color.holo_green_dark));
            } else if (day == 5) {
                holder.ivShowPoint.setBackgroundResource(R.drawable.fridaypoint);
                holder.tvShowDay.setTextColor(holder.tvShowDay.getResources().getColor(R.color.holo_green_light));
                holder.tvShowTime.setTextColor(holder.tvShowTime.getResources().getColor(R.color.holo_green_light));
            } else if (day == 6) {
                holder.ivShowPoint.setBackgroundResource(R.drawable.saturdaypoint);
                holder.tvShowDay.setTextColor(holder.tvShowDay.getResources().getColor(R.color.holo_blue));
                holder.tvShowTime.setTextColor(holder.tvShowTime.getResources().getColor(R.color.holo_blue));
            }
            // Day of month is shown as two digits and time in 24-hour form. For all-day entries
            // (getAll_Day of 1) the time is replaced by 全天 after formatting.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfd = new SimpleDateFormat("dd");
            holder.tvShowDay.setText(sdfd.format(d));
            holder.tvShowTime.setText(sdf.format(d));
            if(element.getAll_Day()==1){
                holder.tvShowTime.setText("全天");
            }

            // The voice bar shows only when a voice code exists and the length is positive; a
            // length of 0 hides it.
            if (!TextUtils.isEmpty(element.getVoice_Code())
                    && element.getVoice_Second() > 0) {
                holder.ll_voice.setVisibility(View.VISIBLE);
                holder.tv_second.setText(element.getVoice_Second() + "″");
                // Bar width is length times 10dp, minus 5dp, capped at 150dp, and applied as right
                // padding. For example, 8 seconds gives 80dp minus 5dp, or 75dp; 20 seconds gives
                // 195dp, cut to 150dp.
                int voicePx = DensityHelper.dip2px(context,
                        element.getVoice_Second() * 10)
                        - DensityHelper.dip2px(context, 5);
                if (voicePx > DensityHelper.dip2px(context, 150)) {
                    voicePx = DensityHelper.dip2px(context, 150);
                }
                holder.iv_voice.setPadding(holder.iv_voice.getPaddingLeft(),
                        holder.iv_voice.getPaddingTop(), voicePx,
                        holder.iv_voice.getPaddingBottom());
                holder.iv_voice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The finish callback resets only this row's icon and flag.
                        voicePlayListener = new VoicePlayListener() {
                            @Override
                            public void onFinish(String path) {
                                holder.iv_voice
                                        .setImageResource(R.drawable.voice_play_left_3);
                                element.setPlaying(false);
                            }
                        };

                        audioCode = element.getVoice_Code();
                        // Cached clips live at cacheDir + "attach/" + code + "/" + code + ".amr";
                        // the download below writes to the same path.
                        final String audioPath = localUser.getCacheDir()
                                + "attach/"
                                + audioCode + "/" + audioCode + ".amr";
                        final File file = new File(audioPath);
                        if (file.exists()) {
                            playAudioFile(holder.iv_voice, audioPath, element);
                        } else {
                            // Before downloading, the other rows' flags are cleared and any
                            // playing voice is stopped.
                            changeVoiceStatus(element);
                            MediaHelper.StopVoicePlay(context);
                            // 开始下载
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final String path = file.getPath();
                                    final AttachDownloader downloader = IMHelper
                                            .downloadAttachThread(
                                                    Utility.GetApplication(context),
                                                    0, audioCode, path, null, 0);
                                    DialogHelper dialogHelper = new DialogHelper(context);
                                    // downloadDialog is assigned before downloader.start, so the
                                    // dialog exists when the first progress broadcasts arrive.
                                    downloadDialog = dialogHelper
                                            .downloadDialog(element.getVoice_Code(), true,
                                                    new DialogHelper.OnProgressDialogListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Cancelling stops the download and deletes the
                                                            // partial file, so the next click does not find a
                                                            // half-written file and play it.
                                                            dialog.cancel();
                                                            downloader.cancel();// 终止下载文件
                                                            File file = new File(path);
                                                            if (file.exists()) {
                                                                file.delete();
                                                            }
                                                        }
                                                    });

                                    downloader.start();
                                }
                            });
                        }
                    }
                });
                holder.iv_voice.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (context instanceof ScheduleActivity) ((ScheduleActivity) context).updateSchedule(element);
                        return true;
                    }
                });
                // A recycled row may still hold the animated icon, so rows that are not playing
                // are reset to the static icon; playing rows keep theirs.
                if (!element.isPlaying()) {
                    holder.iv_voice
                            .setImageResource(R.drawable.voice_play_left_3);
                }
            } else {
                holder.ll_voice.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return doneRowView;
    }

    /**
     * Listens for the four download broadcasts. They are not filtered by voice code, so any
     * attachment download in the app reaches this receiver.
     */
    private void initReceiver() {
        receiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.taskmsg.attachmentDownloadStart");
        intentFilter.addAction("com.taskmsg.attachmentDownloadProgress");
        intentFilter.addAction("com.taskmsg.attachmentDownloadFinish");
        intentFilter.addAction("com.taskmsg.attachmentDownloadFail");
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * Changing the output route stops playback and clears every row, so the next play picks its
     * mode from the new flags.
     */
    public void setInsertEar(boolean isInsertEar) {
        this.isInsertEar = isInsertEar;
        MediaHelper.StopVoicePlay(context);
        changeVoiceStatus(null);
    }

    public void setBloothEar(boolean isBloothEar) {
        this.isBloothEar = isBloothEar;
        MediaHelper.StopVoicePlay(context);
        changeVoiceStatus(null);
    }

    public void stopAudio() {
        MediaHelper.StopVoicePlay(context);
        changeVoiceStatus(null);
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, for example on a second call;
     * the exception is caught and printed.
     */
    public void unregisterReceiver() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles playback. If the element is playing, it stops and resets the icon. Otherwise it
     * clears the other rows, waits 300 ms, stops any current voice, picks a mode, starts the icon
     * animation, plays the file and marks the element as playing.
     */
    private void playAudioFile(final ImageView iv_voice, final String audioPath,
                               final ScheduleElement element) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (element.isPlaying()) {
                    MediaHelper.StopVoicePlay(context);
                    iv_voice.setImageResource(R.drawable.voice_play_left_3);
                    element.setPlaying(false);
                } else {
                    changeVoiceStatus(element);
                    // This runs after the refresh queued by changeVoiceStatus. That rebind shows
                    // this row as not playing, with the static icon, before the animation is set
                    // here.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MediaHelper.StopVoicePlay(context);
                            try {
                                // A local mode, separate from the field, chosen by the same rule:
                                // Bluetooth flag gives 2, inserted earpiece or chatVoiceCall gives
                                // 1, otherwise 0.
                                int mode = 0;
                                if (isBloothEar) {
                                    mode = 2;
                                } else if (isInsertEar
                                        || Boolean.parseBoolean(localUser.settings
                                        .get("chatVoiceCall")
                                        .getValue())) {
                                    mode = 1;
                                }
                                iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                                final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
                                // The animation is started in a later post, after the animated
                                // drawable has been set on the view.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        anim.start();
                                    }
                                });
                                MediaHelper.PlayVoiceFile(audioPath, mode,
                                        context, voicePlayListener);
                                element.setPlaying(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300);
                }
            }
        });
    }

    /**
     * With null, every element's flag is cleared. Otherwise every element with a different id is
     * cleared and the given element's own flag is left as it is. Ids are compared as int values.
     * The refresh is posted rather than run inline.
     */
    private void changeVoiceStatus(ScheduleElement element) {
        for (ScheduleElement ele : elements) {
            if (element == null) {
                ele.setPlaying(false);
            } else if (element.getId().intValue() != ele.getId().intValue()) {
                ele.setPlaying(false);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Handles download broadcasts. The start action is received but does nothing.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.taskmsg.attachmentDownloadStart")) {

            } else if (action.equals("com.taskmsg.attachmentDownloadProgress")) {

                if (downloadDialog != null && downloadDialog.isShowing()) {
                    // The args extra is comma-separated, and its second field is read as a double
                    // and cut to an int for the progress. For example, "a,42.7" sets 42.
                    String[] args = intent.getStringExtra("args").split(",");
                    final String[] args1 = args;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            downloadDialog.setProgress(Double.valueOf(args1[1]).intValue());
                        }
                    });
                }
            } else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (downloadDialog != null && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }
                        // Only a download started from a voice click sets audioCode. Every element
                        // with that code is marked as playing, the cached file is played with the
                        // chosen mode, and audioCode is then cleared so later finish broadcasts do
                        // not replay it.
                        if (!TextUtils.isEmpty(audioCode)) {
                            for (ScheduleElement ele : elements) {
                                if (!TextUtils.isEmpty(ele.getVoice_Code())
                                        && ele.getVoice_Code()
                                        .equals(audioCode)) {
                                    ele.setPlaying(true);
                                }
                            }
                            try {
                                String audioPath = localUser.getCacheDir()
                                        + "attach/"
                                        + audioCode + "/" + audioCode + ".amr";
                                mode = 0;
                                if (isBloothEar) {
                                    mode = 2;
                                } else if (isInsertEar
                                        || Boolean.parseBoolean(localUser.settings
                                        .get("chatVoiceCall")
                                        .getValue())) {
                                    mode = 1;
                                }
                                MediaHelper.PlayVoiceFile(audioPath, mode,
                                        context, voicePlayListener);
                                audioCode = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else if (action.equals("com.taskmsg.attachmentDownloadFail")) {

                // On failure the dialog is dismissed; playing flags and audioCode are left
                // unchanged.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            downloadDialog.dismiss();
                        }
                    });
                }
            }
        }

    }
    /**
     * Caches one row's views so that recycled rows skip the findViewById lookups.
     */
    public class ViewHolder{
        LinearLayout ll_voice;
        TextView tv_second;
        ImageView iv_voice;
        ImageView ivShowPoint;
        TextView tvShowDay;
        TextView tvShowTime;
        TextView tvShowTitle;
        NoScrollGridView gv_img;
    }
    /**
     * Opens the image viewer at the tapped index. The list is cast to Serializable for the extra,
     * and the image_flag is set to "web".
     */
    protected void imageBrower(int position, List<String> urls2) {
        // urls2是图片路径集合，position是用户当前点击的图片的下标，发送intent传值显示大图
        Intent intent = new Intent(context, RenXinImageViewActivity.class);
        intent.putExtra("image_urls", (Serializable) urls2);
        intent.putExtra("image_index", position);
        intent.putExtra("image_flag", "web");
        context.startActivity(intent);
    }
    /**
     * A long press shows a two-choice dialog. Choice 0 copies the text. Any other choice opens
     * AddScheduleActivity with the element id under "update", using request code RESULT_FIRST_USER
     * + 1000, which is 1001. The context must be an Activity.
     */
    private void setTextMsgLongClick(final TextView tv , final ScheduleElement ele) {
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogHelper dialogHelper = new DialogHelper(tv.getContext(), "复制", "修改");
                dialogHelper.showChoiceDialog(new DialogHelper.OnChoiceDialogListener() {
                    @Override
                    public void onClick(int position) {
                        if (position == 0) {
                            Utility.CopyText(ele.getContent(), tv.getContext());
                        }
                        else{
                            Intent intent = new Intent(context, AddScheduleActivity.class);
                            intent.putExtra("update", ele.getId());
                            ((Activity) context).startActivityForResult(intent, Activity.RESULT_FIRST_USER + 1000);
                        }
                    }
                });
                return true;
            }
        });
    }

}
