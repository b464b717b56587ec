/*
 * Binds one row per conversation: the peer's name and avatar, an unread badge, and a one-line
 * digest of the last message with its time. Rows are recycled through a ViewHolder kept in the
 * view's tag. Each field is therefore either set or cleared on every bind, so a reused row never
 * keeps the previous conversation's values. The database comes from MainActivity when it has one;
 * otherwise the adapter opens its own.
 */
package com.teldelor.weixiao.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.db.ChatDatabase;
import com.teldelor.weixiao.domian.ChatInfoBean;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.chat.SingleMessageAdapter;
import com.teldelor.weixiao.utils.DateUtil;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.json.JSONObject;

import java.util.List;

/**
 * Conversation list of the messages tab. It reads the list object MessagePager owns, so the pager
 * changes that list and calls notifyDataSetChanged. The peer's nickname and avatar come from the
 * chat_list cache; a peer not cached yet shows its id.
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<EMConversation> {
	private LayoutInflater inflater;
	private ChatDatabase database;

	public ChatAllHistoryAdapter(Context context, int textViewResourceId, List<EMConversation> objects) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		// Any other context, or a MainActivity whose database is still null, gets a new
		// ChatDatabase instance.
		if (context instanceof MainActivity && ((MainActivity) context).database != null) {
			database = ((MainActivity) context).database;
		} else {
			database = new ChatDatabase(context);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_chat_history, parent, false);
			holder = new ViewHolder();
			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.tv_unread = (TextView) convertView.findViewById(R.id.tv_unread);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EMConversation conversation = getItem(position);
		String username = conversation.getUserName();
		// This runs one database lookup each time a row is bound. A null result, or an empty
		// field, falls back to the id or to no avatar below.
		ChatInfoBean bean = database.selecttable(username);
		if (bean != null && !TextUtils.isEmpty(bean.nickName)) {
			holder.tv_name.setText(bean.nickName);
		} else {
			holder.tv_name.setText(username);
		}
		if (bean != null && !TextUtils.isEmpty(bean.picUrl)) {
			MyUniversalCache.displayImage(bean.picUrl, holder.iv_avatar);
		} else {
			// The image is cleared because the recycled ImageView may still show another peer's
			// avatar.
			holder.iv_avatar.setImageDrawable(null);
		}

		int unread = conversation.getUnreadMsgCount();
		if (unread > 0) {
			// The badge caps counts above 99, e.g. 150 shows "99+" and 7 shows "7".
			holder.tv_unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
			holder.tv_unread.setVisibility(View.VISIBLE);
		} else {
			// The badge is hidden at zero, so a recycled row never shows a stale count.
			holder.tv_unread.setVisibility(View.GONE);
		}

		EMMessage lastMessage = conversation.getLastMessage();
		if (lastMessage != null) {
			holder.tv_message.setText(getMessageDigest(lastMessage));
			// The time is passed as whole seconds in a decimal string, e.g. a message time of
			// 1234567 ms gives "1234".
			holder.tv_time.setText(DateUtil.getStandardDate(String.valueOf(lastMessage.getMsgTime() / 1000)));
		} else {
			// Both texts are blanked so that a recycled row does not show the last message of
			// another conversation.
			holder.tv_message.setText("");
			holder.tv_time.setText("");
		}
		return convertView;
	}

	private String getMessageDigest(EMMessage message) {
		// A card is checked first, whatever the message type. It shows its title in brackets, or
		// its summary when the title is empty.
		JSONObject card = SingleMessageAdapter.getCard(message);
		if (card != null) {
			String title = SingleMessageAdapter.getCardTitle(card);
			return TextUtils.isEmpty(title) ? SingleMessageAdapter.getCardSummary(card) : "[" + title + "]";
		}
		// Without a card, a text message shows its raw text, images and voice get a bracketed
		// label, and every other type gets an empty string.
		switch (message.getType()) {
			case TXT:
				return ((EMTextMessageBody) message.getBody()).getMessage();
			case IMAGE:
				return "[图片]";
			case VOICE:
				return "[语音]";
			default:
				return "";
		}
	}

	static class ViewHolder {
		ImageView iv_avatar;
		TextView tv_unread;
		TextView tv_name;
		TextView tv_time;
		TextView tv_message;
	}
}
