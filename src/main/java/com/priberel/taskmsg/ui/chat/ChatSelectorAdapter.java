/*
 * Lists conversations as a title and round avatar. The title is the conversation name or, when
 * that is empty, a user name looked up by other id with sender name as fallback. Avatars come from
 * a user-head URI for one-to-one chats and a fixed drawable for groups. A row whose title view
 * already carries this conversation's hash code is not rebound.
 */
package com.priberel.taskmsg.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 会话转发
 */
public class ChatSelectorAdapter extends BaseAdapter {

	private Context context;
	private List<Msg_group> msgList;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;
	private Local_user localUser;

	public ChatSelectorAdapter(List<Msg_group> msgList, Context context) {
		this.msgList = msgList;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// Read once; its client_not_cache_org flag picks the avatar source for every one-to-one
		// row.
		this.localUser = Utility.GetApplication(context).getCurrentUser(false);
		// 图片
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// Avatars are cropped to circles, stretched to exact size and cached in memory only, with
		// disk caching off.
		imageLoader = BitmapHelper.getImageLoader(context,
				BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int i) {
		return msgList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		final Msg_group msg = msgList.get(position);

		final ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so layout attributes on the item's root are not
			// applied.
			view = inflater.inflate(R.layout.listitem_chatgroup, null);
			holder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) view.findViewById(R.id.text_title);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The tag holds the last bound conversation's hash as an Integer; comparing its string
		// with msg.hashCode() + "" (say "7312" against "7312") skips the name lookup and image
		// request when the view is bound to the same item again.
		String tag = holder.txtTitle.getTag() == null ? null : holder.txtTitle
				.getTag().toString();
		if (tag == null || !tag.equals(msg.hashCode() + "")) {
			holder.txtTitle.setTag(msg.hashCode());
			if (TextUtils.isEmpty(msg.getName())) {
				holder.txtTitle.setText(UserHelper.getUserNameById(
						msg.getOther_id(), context, msg.getSender_name()));
			} else {
				holder.txtTitle.setText(msg.getName());
			}

			// 根据群组类型选择头像
			if (TextUtils.isEmpty(msg.getGroup_type())) {
				// 不是群组，我显示用户头像。
				
				String uri = null;
				// An empty group_type marks a one-to-one chat. When client_not_cache_org is 1 the
				// URI is built from the other user's id, head id and sex; otherwise it is a path
				// looked up by the other id alone.
				if( localUser.getClient_not_cache_org() == 1 ) {
					uri = UserHelper.getUserHead(context,
							msg.getOther_id(), msg.getSender_head_id(),
							msg.getSender_sex());
				} else {
					uri = UserHelper.getUserHeadPath(msg.getOther_id(), Utility.GetApplication(context));
				}

				imageLoader.displayImage(uri, holder.imgIcon,
						defaultDisplayImageOptions);
			} else {
				// Every group row shares one fixed drawable as its avatar.
				imageLoader.displayImage(
						"drawable://2130837961",
						holder.imgIcon, defaultDisplayImageOptions);
			}
		}
		return view;
	}

	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
	}

}
