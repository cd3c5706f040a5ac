/*
 * Binds each NetDiskVersionInfo in a list shared with the activity to a row showing the creator,
 * creation time, file name, readable size and version. The row whose version equals the current
 * version passed to the constructor is greyed and has no click action. On every other row, the
 * restore text calls revertFileVersion on the hosting activity, so the context must be a
 * NetDiskVersionActivity. Creator avatars load through ImageLoader as circles, with the path
 * source chosen by the current user's client_not_cache_org flag. Row views are reused through a
 * ViewHolder kept in each view's tag.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 文件版本列表Adapter
 */
public class NetDiskVersionAdapter extends BaseAdapter {
	/**
	 * The same list instance the activity fills, stored by reference. getCount reflects new rows
	 * once the activity calls notifyDataSetChanged.
	 */
	private List<NetDiskVersionInfo> elements;
	private Context context;
	/**
	 * Read once in the constructor. Its client_not_cache_org flag decides how getView locates
	 * avatars.
	 */
	private Local_user localUser;

    /**
     * A single formatter reused for every row's creation time.
     */
    private SimpleDateFormat sdf;

	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;

    private String currentVersion;

    public NetDiskVersionAdapter(Context context, String currentVersion, List<NetDiskVersionInfo> elements) {
		this.context = context;
        this.currentVersion = currentVersion;
		this.elements = elements;
		this.localUser = Utility.GetApplication(context).getCurrentUser(false);

		// Avatars are cached in memory but not on disk, decoded as RGB_565, and drawn as circles
		// stretched to the view size.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);

        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public NetDiskVersionInfo getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever a refresh replaces the rows.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		MeansApplication app = Utility.GetApplication(context);

		// Child views are looked up only when a row is inflated. Recycled rows take the holder
		// from the tag, so every bound property must be set again for each position.
		if (view == null) {
			holder = new ViewHolder();
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.disk_log_item, parent, false);

			holder.text_name = (TextView) view.findViewById(R.id.name);
			holder.text_type = (TextView) view.findViewById(R.id.type);
            holder.text_time = (TextView) view.findViewById(R.id.time);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.text_content = (TextView) view.findViewById(R.id.content);
            holder.text_message = (TextView) view.findViewById(R.id.message);
            holder.ll_version = (LinearLayout) view.findViewById(R.id.ll_version);
            holder.version = (TextView) view.findViewById(R.id.version);
            holder.revert = (TextView) view.findViewById(R.id.revert);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

        final NetDiskVersionInfo element = elements.get(position);
        // An exception during binding is printed, and the row is returned with whatever was set
        // before the failure.
        try {
            holder.text_name.setText(element.getCreater_name());
            holder.text_time.setText(sdf.format(element.getCreate_time()));
            holder.text_content.setText("文件名："+element.getName());
            holder.text_content.setSingleLine(true);
            holder.text_content.setEllipsize(TextUtils.TruncateAt.END);
            // 文件大小
            holder.text_message.setText("文件大小："+ FileHelper.getReadableFileSize(element.getSize().longValue()));
            holder.text_message.setVisibility(View.VISIBLE);
            // 版本
            holder.ll_version.setVisibility(View.VISIBLE);
            holder.version.setText("版本："+element.getVersion());

            // The row matching the version passed in by the activity is marked as current. Only
            // the other rows get a restore listener.
            if (currentVersion.equals(element.getVersion())) {
                holder.revert.setText("当前文件版本");
                holder.revert.setTextColor(Color.parseColor("#bababa"));
                // 复用的行可能还带着其他版本的恢复点击事件
                holder.revert.setOnClickListener(null);
            } else {
                holder.revert.setText("恢复文件到此版本");
                holder.revert.setTextColor(Color.parseColor("#6495ED"));
                // A new listener is created on each bind and captures this position's element, so
                // a reused row always restores its own version.
                holder.revert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((NetDiskVersionActivity)context).revertFileVersion(element);
                    }
                });
            }

			// When the flag is 1, the avatar path is built from the creator's uid, head id and
			// sex. Otherwise it comes from the uid and the application.
			if (this.localUser.getClient_not_cache_org() == 1) {
				String headPath = UserHelper.getUserHead(context, element.getCreate_uid(),
                        element.getHead_id(), element.getSex());
				imageLoader.displayImage(headPath, holder.icon, defaultDisplayImageOptions);
			} else {
				imageLoader.displayImage(UserHelper.getUserHeadPath(element.getCreate_uid(), app),
						holder.icon, defaultDisplayImageOptions);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	public class ViewHolder {
		private TextView text_name;// 姓名
		private TextView text_type;
		private TextView text_time;// 时间
		private ImageView icon;// 头像
		private TextView text_content;// 内容
		private TextView text_message;// 消息

        private LinearLayout ll_version;// 版本
        private TextView version;// 版本号
        private TextView revert;// 恢复
    }

}
