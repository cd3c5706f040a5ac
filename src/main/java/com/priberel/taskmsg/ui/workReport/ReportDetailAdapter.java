/*
 * Binds a list of work reports into list rows and handles the actions a reader takes on each row.
 * getView fills a recycled row through a ViewHolder with the report's type label and date range,
 * text, image grid, author head and name, time, location, a line of praiser names and one TextView
 * per discussion. Deleting and praising send their server request on a background thread, but
 * change the shared report list at once and refresh. Commenting is handed to the owning
 * ReportDetail through setCommentWorkcircle followed by showKeyBoard. Call setData, then
 * notifyDataSetChanged or reflesh, before rows can show.
 */
package com.priberel.taskmsg.ui.workReport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.taskmsg.ui.widget.NoScrollGridView;
import com.priberel.taskmsg.ui.widget.VerticalImageSpan;
import com.priberel.taskmsg.ui.workcircle.GoodView;
import com.priberel.taskmsg.ui.workcircle.WorkcircleDiscuss;
import com.priberel.taskmsg.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import com.priberel.taskmsg.ui.workcircle.WorkcirclePraises;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/************************************************************************
 * 日报列表适配器
 ************************************************************************/
public class ReportDetailAdapter extends BaseAdapter {
    private Context context;//上下文
    private List<ReportElement> mList;//数据
    /**
     * Owning report screen; the comment icon and discussion rows call back into it to set the
     * report being commented on and to open the input keyboard.
     */
    private ReportDetail wtf;

    private DisplayImageOptions userHeadImageOptions;//显示图片的配置
    private ImageLoader imageLoader;//图片加载器
    private String hodler;
    private int msgId=0;
    /**
     * Floating "+1" animation shown over the praise icon by praises; one instance is reused for
     * every row.
     */
    private GoodView mGoodView;


    public ReportDetailAdapter(Context _context,ReportDetail wtf) {
        context = _context;
        this.wtf = wtf;
        mList = new ArrayList<ReportElement>();
        mGoodView=new GoodView(_context);
        // Head images are decoded as RGB_565, cached in memory only (never on disk), and drawn
        // through CircleBitmapDisplayer; resetViewBeforeLoading clears a recycled ImageView before
        // the new head arrives.
        userHeadImageOptions = new DisplayImageOptions
                .Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)//设置图片在加载前重置ImageView
                .cacheInMemory(true)//设置下载的图片是否缓存在内存
                .cacheOnDisk(false)//设置下载的图片是否缓存在SD卡中
                .displayer(new CircleBitmapDisplayer(false))//头像弧形度
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    /*************************************************************************
     * 设置listview数据---刷新listview时调用
     * @param _list
     * @return void
     *************************************************************************/
    public void setData(List<ReportElement> _list){
        // Keeps the caller's list object itself, so delete and praises later change that same
        // list; nothing is redrawn until notifyDataSetChanged or reflesh runs. Until this is
        // called, the list from the constructor is empty and getCount returns 0.
        mList = _list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ReportElement getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across deletions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is given; otherwise the holder stored
        // in its tag is reused, so every field set below must be reset for each position.
        ViewHolder holder = null;
        if (convertView==null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.report_adapter,parent,false);

            holder.gv_img = (NoScrollGridView) convertView.findViewById(R.id.gv_img);
            holder.good=(ImageView) convertView.findViewById(R.id.good);
            holder.comments=(ImageView) convertView.findViewById(R.id.comments);
            holder.iv_userHead = (ImageView) convertView.findViewById(R.id.iv_userHead);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
            holder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.iv_line=(ImageView) convertView.findViewById(R.id.iv_line);
            holder.delete=(TextView) convertView.findViewById(R.id.delete);
            holder.tv_praises = (TextView) convertView.findViewById(R.id.tv_praises);
            holder.ll_discusses =  (LinearLayout) convertView.findViewById(R.id.ll_discusses);
            holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
            holder.tv_end_data = (TextView) convertView.findViewById(R.id.tv_end_data);
            holder.tv_start_data = (TextView) convertView.findViewById(R.id.tv_start_data);
            holder.rl_praises=  (RelativeLayout) convertView.findViewById(R.id.rl_praises);
            holder.container = (LinearLayout) convertView.findViewById(R.id.container);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        //当前用户是否等于日报发布者
        int userid = mList.get(position).getUser_id();

        // getCurrentUser(false) returns the logged-in user; its id is unboxed to int here and
        // compared numerically with report, praiser and creator ids below.
        int user_id = Utility.GetApplication(context).getCurrentUser(false).getUser_id();

        if (userid == user_id){
            holder.delete.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the delete text's space, so the row layout does not
            // shift between own and others' reports.
            holder.delete.setVisibility(View.INVISIBLE);
        }

        final ReportElement rt=getItem(position);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(rt);
            }
        });

        // Reset to the unpraised icon first, because a recycled row may still show the heart from
        // an earlier report.
        holder.good.setImageResource(R.drawable.workcircle_unpraise);
        for (WorkcirclePraises workcirclePraises : rt.getPraises()) {
            if(workcirclePraises.getPraiser_id()==user_id) {
                holder.good.setImageResource(R.drawable.heart);
                break;
            }
        }
        // holder is assigned twice above, so it is not effectively final and cannot be captured by
        // the listener; this final copy can.
        final ViewHolder holder1=holder;
        //点击点赞评论功能
        holder.good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                praises(rt, holder1.good);
            }
        });
        //点击评论
        holder.comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wtf.setCommentWorkcircle(rt);
                wtf.showKeyBoard(null);
            }
        });

        if(mList!=null&&mList.size()>0){
            holder.gv_img.setVisibility(View.VISIBLE);
            // Column count follows the image count: 1 image gives 1 column, 2 or 4 give 2 columns
            // (4 becomes a 2x2 block), and 0, 3 or 5 and more give 3 columns.
            if(rt.getImages().size()==1){
                holder.gv_img.setNumColumns(1);
            }else if(rt.getImages().size()==2||rt.getImages().size()==4){
                holder.gv_img.setNumColumns(2);
            }else{
                holder.gv_img.setNumColumns(3);
            }
            // Type 1 shows only the begin date, type 2 a begin~end range; any other value falls
            // through to the monthly label with a range. Each date string must have at least 10
            // characters or substring throws.
            if(rt.getType()==1){//日报

                holder.tv_type.setText("日报");
                String str = rt.getBegin_date();
                String begin=str.substring(0, 10);
                holder.tv_start_data.setText("("+begin+")");
                // Cleared because a recycled row may still hold the end date of a weekly or
                // monthly report.
                holder.tv_end_data.setText("");
            }else if(rt.getType()==2){//周报

                holder.tv_type.setText("周报");
                String str = rt.getBegin_date();
                String begin=str.substring(0, 10);
                String str1 =rt.getEnd_date();
                String end=str1.substring(0, 10);
                holder.tv_start_data.setText("("+begin+"~");
                holder.tv_end_data.setText(end+")");
            }else{
                String str = rt.getBegin_date();
                String begin=str.substring(0, 10);
                String str1 =rt.getEnd_date();
                String end=str1.substring(0, 10);
                holder.tv_type.setText("月报");
                holder.tv_start_data.setText("("+begin+"~");
                holder.tv_end_data.setText(end+")");
            }
            // Container, user name and head all open ReportIteam for this report id with request
            // code 1001; the cast needs the adapter's context to be an Activity.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ReportIteam.class);
                    intent.putExtra("msgId", rt.getId());
                    ((Activity)context).startActivityForResult(intent, 1001);
                }
            });

            //显示文本
            if (TextUtils.isEmpty(rt.getContent())){
                holder.tv_content.setVisibility(View.GONE);
            }else{
                holder.tv_content.setText(rt.getContent());
                holder.tv_content.setVisibility(View.VISIBLE);
                // Long press offers to copy the raw content, not the displayed text.
                setTextMsgLongClick(holder.tv_content, rt.getContent());
            }

            //显示图片
            holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(rt.getImages(),context)) ;
            holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This position is the index within the image grid, not the list row position
                    // shadowed from getView.
                    imageBrower(position,rt.getImages());
                }
            });

            String userHeadPaht =  UserHelper.getUserHeadPath(rt.getUser_id(),Utility.GetApplication(context),null,null);
            // The head is only requested when UserHelper returns a path.
            if (userHeadPaht!=null){
                imageLoader.displayImage(userHeadPaht, holder.iv_userHead, userHeadImageOptions);
            }
            holder.tv_userName.setText(rt.getUser_name());
            holder.tv_userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ReportIteam.class);
                    intent.putExtra("msgId", rt.getId());
                    ((Activity)context).startActivityForResult(intent, 1001);
                }
            });

            //日报头像点击事件
            holder.iv_userHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ReportIteam.class);
                    intent.putExtra("msgId", rt.getId());
                    ((Activity)context).startActivityForResult(intent, 1001);
                }
            });
            holder.tv_time.setText(DateHelper.HumanDate(rt.getCreatetime(), false, false));


            if (!TextUtils.isEmpty(rt.getLocation())){
                holder.tv_location.setVisibility(View.VISIBLE);
                holder.tv_location.setText(rt.getLocation());
            }else{
                holder.tv_location.setVisibility(View.GONE);
            }

            //显示赞
            holder.tv_praises.setText("");
            if(rt.getPraises() != null && rt.getPraises().size() > 0){
                holder.rl_praises.setVisibility(View.VISIBLE);
                // The single space is a placeholder that the image span covers (range 0 to 1), so
                // the praise icon is drawn in place of that character.
                SpannableString imgSs = new SpannableString(" ");//一个空格
                //设置点赞图标
                Drawable d = context.getResources().getDrawable(R.drawable.workcircle_praise);
                // ImageSpan sizes the icon from its bounds, so they are set to the drawable's own
                // size.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                VerticalImageSpan imgSpan = new VerticalImageSpan(d);
                imgSs.setSpan(imgSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tv_praises.append(imgSs);//设置点赞图标
                holder.tv_praises.append(" ");//添加空格
                //循环添加名字
                for(int i = 0; i < rt.getPraises().size(); i ++){
                    WorkcirclePraises wp = rt.getPraises().get(i);
                    if(TextUtils.isEmpty(wp.getPraiser_name())) continue;

                    SpannableString spanString = new SpannableString(wp.getPraiser_name());
                    // The span only colours the name and removes the underline; its onClick does
                    // nothing.
                    spanString.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(Color.parseColor("#7888a9"));
                            ds.setUnderlineText(false);
                        }
                        @Override
                        public void onClick(View widget) {
                        }
                    }, 0, wp.getPraiser_name().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.tv_praises.append(spanString);
                    if(i < rt.getPraises().size() - 1)
                        holder.tv_praises.append("、");
                }
                // LinkMovementMethod is needed for ClickableSpans to receive touches at all.
                holder.tv_praises.setMovementMethod(LinkMovementMethod.getInstance());
                holder.tv_praises.setBackgroundResource(R.drawable.tapable_dark_selector);
                // Returning true consumes the long press so nothing further handles it on the
                // praise line.
                holder.tv_praises.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
            }else{
                holder.rl_praises.setVisibility(View.GONE);
            }

            //显示评论
            holder.ll_discusses.removeAllViews();
            for (WorkcircleDiscuss wd : rt.getDiscusses()) {
                //加载
                TextView dsTv = new TextView(context);
                // Entries without a creator name are skipped; the TextView made just above is then
                // discarded without being added.
                if (TextUtils.isEmpty(wd.getCreater_name())) continue;
                SpannableString showName;
                // A reply to someone else reads "creator回复target：content", with the target's name
                // looked up by id; no target, or a target equal to the creator, shows just
                // "creator：content". For example creator 5 replying to user 7 shows creator 5's
                // name, 回复, then user 7's name.
                if (wd.getTo_user_id()==null) {
                    showName = setSpannable(wd.getCreater_id(),wd.getCreater_name());
                }else {
                    if (!wd.getTo_user_id().equals(wd.getCreater_id())){
                        showName = setSpannable(wd.getCreater_id(),wd.getCreater_name());
                        dsTv.append(showName);
                        dsTv.append("回复");
                        String toName = UserHelper.getUserNameById(wd.getTo_user_id(),context,null);
                        showName = setSpannable(wd.getTo_user_id(),toName);
                    }else {
                        showName = setSpannable(wd.getCreater_id(),wd.getCreater_name());
                    }
                }

                dsTv.append(showName);
                dsTv.append("：");
                // setContent appends after the names already in dsTv, so the prefix stays in front
                // of the content.
                setContent(dsTv,wd.getContent());
                dsTv.setPadding(DensityHelper.dip2px(context,5),DensityHelper.dip2px(context,2),DensityHelper.dip2px(context,5),DensityHelper.dip2px(context,2));
                dsTv.setMovementMethod(LinkMovementMethod.getInstance());
                dsTv.setBackgroundResource(R.drawable.tapable_dark_selector);
                setTextMsgLongClick(dsTv, wd.getContent()) ;

                dsTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wtf.setCommentWorkcircle(rt);
                        // The comment target is always set to this report, but the keyboard only
                        // opens when the discussion was written by someone else, passing that
                        // author's id as the reply target; tapping one's own discussion opens
                        // nothing.
                        if (wd.getCreater_id() != user_id) {
                            wtf.showKeyBoard(wd.getCreater_id());
                        }
                    }
                });

                holder.ll_discusses.addView(dsTv);

            }

            // The divider shows when the report has at least one discussion or one praise.
            if(rt.getDiscusses().size() > 0 || rt.getPraises().size() > 0)
                holder.iv_line.setVisibility(View.VISIBLE);
            else
                holder.iv_line.setVisibility(View.GONE);
        }

        return convertView;
    }

    //显示列表中内容
    private void setContent(TextView tv_content,String content) {
        // Emoticon parsing runs only when both "[" and "]" occur somewhere in the text; otherwise
        // the content is appended as plain text. content must not be null.
        if (content.contains("[") && content.contains("]")) {
            SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
            // The builder is new, so this starts it with no spans before EmoticonsRexgexUtils adds
            // its own.
            spannableString.clearSpans();
            EmoticonsRexgexUtils.setTextFace(context, tv_content, content,spannableString , -2, -2);
            tv_content.append(spannableString);
        }else {
            tv_content.append(content);
        }
    }

    protected void imageBrower(int position, List<String> urls2) {
        Intent intent = new Intent(context, RenXinImageViewActivity.class);
        // The URL list is sent as a Serializable extra together with the tapped index, so the list
        // object must be serializable at runtime.
        intent.putExtra("image_urls", (Serializable) urls2);
        intent.putExtra("image_index", position);
        intent.putExtra("image_flag", "web");
        context.startActivity(intent);

    }

    /*************************************************************************
     * 删除REPORT
     * @param report
     * @return void
     *************************************************************************/

    public void delete(final ReportElement report){
        //删除弹出框
        DialogHelper dialog = new DialogHelper(context,null);
        // Work happens only after the user confirms the delete dialog.
        dialog.showDelDialog(new DialogHelper.OnDialogListener() {
            @Override
            public void onClick() {
                // The server request runs off the main thread; any exception is only passed to
                // Utility.DebugError and the row is not restored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(context), true);
                        reqMap.put("msgId", report.getId());

                        //提交请求
                        try {
                            ServerHelper.RequestService("minva", "report/delete", reqMap,Utility.GetApplication(context));
                        } catch (Exception e) {
                            Utility.DebugError(e);
                        }
                    }
                }).start();

                // Runs on the calling thread right after the thread is started, without waiting
                // for the server, so the row disappears immediately.
                mList.remove(report);
                reflesh();
            }
        });

    }

    /**
     * 刷新页面
     */
    public void reflesh(){
        // Makes the ListView call getView again for every visible row, re-reading mList.
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views, stored in the row's tag by getView, so findViewById runs only
     * once per inflated row.
     */
    public class ViewHolder
    {
        NoScrollGridView gv_img;
        ImageView good;
        ImageView comments;
        ImageView iv_userHead;
        ImageView iv_line;
        TextView tv_content;
        TextView delete;
        TextView tv_userName;
        TextView tv_location;
        TextView tv_time;
        TextView tv_praises;
        TextView tv_type;
        TextView tv_end_data;
        TextView tv_start_data;
        LinearLayout container;
        LinearLayout ll_discusses;
        RelativeLayout rl_praises;
    }

    /**
     * Wraps the whole name in a span that colours it and removes the underline; clicks on it do
     * nothing. name must not be null, since its length sets the span's end.
     */
    private  SpannableString setSpannable(Integer id, final String name){
        SpannableString dsName = new SpannableString(name);
        dsName.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#7888a9"));
                ds.setUnderlineText(false);
            }
            @Override
            public void onClick(View widget) {
            }
        }, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return dsName;
    }

    /**
     * 长按复制
     * @param tv
     */
    private void setTextMsgLongClick(final TextView tv, final String content) {
        // The returned true consumes the long press, so the row's click listener does not also
        // fire when it ends.
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogHelper dialog = new DialogHelper(tv.getContext(),"复制");
                dialog.showDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        // Copies the content captured when the listener was set, which is the text
                        // passed in, not what the TextView later shows.
                        Utility.CopyText(content,tv.getContext());
                    }
                });
                return true;
            }
        });
    }

    /**
     * 点赞
     */
    public void praises(final ReportElement rt,ImageView good){
        // A second praise from the same user only shows a toast and returns; ids are compared as
        // int values, not as Integer objects.
        for (WorkcirclePraises workcirclePraises : rt.getPraises()) {
            if(workcirclePraises.getPraiser_id().intValue()==Utility.GetApplication(context).getCurrentUser(false).getUser_id().intValue()){
                Toast.makeText(context, "您已经赞过了", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        //绑定到listview 显示在页面
        WorkcirclePraises wp = new WorkcirclePraises();
        wp.setCreatetime(new Date());
        wp.setPraiser_id(Utility.GetApplication(context).getCurrentUser(false).getUser_id());
        wp.setPraiser_name(Utility.GetApplication(context).getCurrentUser(false).getName());

        //上传到服务器
        new Thread(new Runnable() {
            @Override
            public void run() {

                //组织参数
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(context), true);
                reqMap.put("msgId", rt.getId());

                //提交请求
                try {
                    ServerHelper.RequestService("minva", "report/praise", reqMap, Utility.GetApplication(context));
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }).start();

        // The "+1" animation is anchored on the tapped praise icon passed in from getView.
        mGoodView.setTextInfo("+1", Color.parseColor("#ffcc0000"), 18);
        mGoodView.show(good);
        rt.getPraises().add(wp);
        // Redrawing runs getView again, which now finds the current user among the praisers and
        // switches this row's icon to the heart.
        notifyDataSetChanged();
    }

}
