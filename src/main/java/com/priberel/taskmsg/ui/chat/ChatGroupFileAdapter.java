/*
 * Renders a chat's file list from Msg rows, each showing sender, time and either a task-message
 * entry or a file entry with readable size, type icon and transfer progress. getView binds a
 * recycled row, then onClick attaches tap and long-press handlers that call back into the owning
 * ChatActivity, and processProgressBar decides whether the bar shows thumbnail or file progress.
 * Positions bound here are later handed to deleteMsg, so they index the same elements list the
 * activity holds.
 */
package com.priberel.taskmsg.ui.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话文件Adapter
 * 
 */
public class ChatGroupFileAdapter extends BaseAdapter {

	private ChatActivity activity;

	private List<Msg> elements;

	private Local_user localUser;

	public ChatGroupFileAdapter(ChatActivity activity, List<Msg> elements) {
		this.activity = activity;
		this.elements = elements;
		// Fetched once here; every long-press menu reads disable_taskmsg from this instance to
		// decide whether 发送任讯 is offered.
		this.localUser = Utility.GetApplication(activity).getCurrentUser(false);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so it does not follow a message when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.chat_group_selectfile_tiem, parent, false);
			holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
			holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
			holder.text_title = (TextView) convertView.findViewById(R.id.text_title);
			holder.text_size = (TextView) convertView.findViewById(R.id.text_size);
			holder.text_sender = (TextView) convertView.findViewById(R.id.text_sender);
			holder.text_time = (TextView) convertView.findViewById(R.id.text_time);
			holder.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Msg bean = elements.get(position);

		try {
			// Reset first because a recycled view may carry a file row's visible size text and
			// progress bar into a task row.
			convertView.setBackgroundResource(R.drawable.list_message_bg);
			holder.text_size.setVisibility(View.GONE);
			holder.pb_transferred.setVisibility(View.GONE);
			holder.text_time.setText(DateHelper.HumanDate(bean.getMsg_time(), true));
			holder.text_sender.setText("来自:" + bean.getSender_name());
			String contentType = bean.getContent_type();
			if (contentType.equals("taskmsg")) {
				holder.iv_img.setImageResource(R.drawable.app_taskmsg);
				String content = bean.getContent();
				// Task content is expected as id,title split at the first comma: "42,Plan, v2"
				// gives msgId 42 and title "Plan, v2"; with no comma substring throws and the
				// catch below ends binding.
				int dex = content.indexOf(",");
				final int msgId = Integer.parseInt(content.substring(0, dex));
				final String title = content.substring(dex + 1, content.length());
				holder.text_title.setText(title);
				// Listeners are re-set on every bind so a recycled row never keeps handlers that
				// capture a previous message.
				this.onClick(holder.ll_item, bean, position, msgId, title);
			} else if (contentType.equals("file")) {
				holder.text_size.setText(FileHelper.getReadableFileSize(bean.getFile_size()));
				holder.iv_img.setImageResource(Utility.showFileIcon(bean.getContent()));
				holder.text_title.setText(bean.getContent());
				holder.text_size.setVisibility(View.VISIBLE);
				// The click handler reads msgId and title only for task messages, so a file row
				// passes 0 and null.
				this.onClick(holder.ll_item, bean, position, 0, null);
				processProgressBar(holder.pb_transferred, bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Shows the bar only for im_file messages whose file or thumbnail transfer is working; when
	 * both are, thumbnail progress wins. Percent is transferred times 100 over total, so 300 of
	 * 1200 gives 25, and it is applied through post rather than set during the bind.
	 */
	private void processProgressBar(final ProgressBar pb, final Msg bean) {
		if (bean.getType().equals("im_file")
				&& (bean.getTransfer_status().intValue() == MessageHelper.Transfer_status_working
						|| (bean.getThumbnail().intValue() == 1 && bean
								.getThumbnail_transfer_status().intValue() == MessageHelper.Transfer_status_working))) {
			pb.setVisibility(View.VISIBLE);
			if (bean.getThumbnail().intValue() == 1
					&& bean.getThumbnail_transfer_status().intValue() == MessageHelper.Transfer_status_working) {
				if (bean.getThumbnail_transferred_size() != null
						&& bean.getThumbnail_size() != null) {
					final int progress = (int) (bean
							.getThumbnail_transferred_size() * 100 / bean
							.getThumbnail_size());
					pb.post(new Runnable() {

						@Override
						public void run() {
							pb.setProgress(progress);
						}
					});
				}

			} else if (bean.getTransfer_status().intValue() == MessageHelper.Transfer_status_working
					&& bean.getFile_transferred_size() != null
					&& bean.getFile_size() != null
					&& bean.getFile_transferred_size() > 0) {
				// Reached only with a positive transferred count; at zero bytes the bar is visible
				// but its progress is left unchanged.
				final int progress = (int) (bean.getFile_transferred_size()
						* 100 / bean.getFile_size());
				pb.post(new Runnable() {

					@Override
					public void run() {
						pb.setProgress(progress);
					}
				});
			}
		} else {
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds tap and long-press on the row; msgId and title are captured so the tap opens a task
	 * message without parsing content again.
	 */
	private void onClick(LinearLayout ll, final Msg bean, final int position,
			final int msgId, final String title) {
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bean.getContent_type().equals("taskmsg")) {
					activity.onTaskMsgDetail(msgId, title);
				} else if (bean.getContent_type().equals("file")) {
					activity.onMsgClick(bean);
				}
			}
		});

		ll.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Delete is always first and is the only choice for task messages. Other rows add
				// forward, 发送任讯 when disable_taskmsg is null or 0, and 保存到网盘 when the transfer
				// status is Transfer_status_success, but only if the message is outgoing or its
				// transfer status equals 2.
				final List<String> lists = new ArrayList();
				Integer disable_taskmsg = localUser.getDisable_taskmsg();
				lists.add("删除");
				if (!bean.getContent_type().equals("taskmsg")) {
					if (bean.getDirectiond().equals("out")
							|| bean.getTransfer_status().intValue() == 2) {
						lists.add("转发");
						if (disable_taskmsg == null || disable_taskmsg == 0) {
							lists.add("发送任讯");
						}
						if (bean.getTransfer_status().intValue() == MessageHelper.Transfer_status_success) {
							lists.add("保存到网盘");
						}
					}
				}
				DialogHelper dialog = new DialogHelper(activity);
				dialog.showDialogList(lists, new DialogHelper.OnChoiceDialogListener() {

					@Override
					public void onClick(int which) {
						// Choices are matched by label text, so these strings must stay identical
						// to those added above.
						String itme = lists.get(which);
						if (itme.equals("删除")) {
							activity.deleteMsg(position);
						} else if (itme.equals("转发")) {
							activity.forwardMsg(bean);
						} else if (itme.equals("发送任讯")) {
							activity.sendRenxin(bean);
						} else if (itme.equals("保存到网盘")) {
							activity.saveAsNetdisk(bean);
						}
					}
				});
				// Returning true consumes the long press so the tap handler does not also fire.
				return true;
			}
		});
	}

	/**
	 * Caches the row's child views on the row's tag so each recycled row skips findViewById.
	 */
	public class ViewHolder {
		private LinearLayout ll_item;
		private ImageView iv_img;
		private TextView text_title;
		private TextView text_size;
		private TextView text_sender;
		private TextView text_time;
		private ProgressBar pb_transferred;
	}
}
