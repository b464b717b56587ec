/*
 * Binds one conversation's EMMessage list to ListView rows. Each refresh method goes through
 * runOnMain to refreshList, which reloads every message of the fragment's current peer from
 * EMClient, marks them read and notifies the list. getView chooses the sent or received layout and
 * shows a time line when messages are far apart. It then sets the avatar and exactly one content
 * area: card, text, image or voice. A long press opens a menu whose choice returns through
 * chatActivity.onActivityResult. Pictures come from ImageCache or LoadImageTask and are sized to
 * the static maxHW.
 */
package com.teldelor.weixiao.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.callback.SingleVoicePlayClickListener;
import com.teldelor.weixiao.domian.OtherInfoBean;
import com.teldelor.weixiao.event.FormatContent;
import com.teldelor.weixiao.event.MyUniversalCache;
import com.teldelor.weixiao.event.im.ChatEvent;
import com.teldelor.weixiao.task.LoadImageTask;
import com.teldelor.weixiao.utils.DateUtil;
import com.teldelor.weixiao.utils.ImageCache;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Messages of one conversation, oldest first: text, image, voice and card rows, sent on the right
 * and received on the left. The list is a copy taken on each refresh, so it only changes on the UI
 * thread; refreshes asked for from other threads are posted there.
 */
public class SingleMessageAdapter extends BaseAdapter {
	/** Longest side of a picture row, set by SingleChatFragment before the first bind. */
	public static float maxHW;
	/** Rows further apart than this get a time line above them. */
	private static final long TIME_GAP = 5 * 60 * 1000;

	private Context context;
	private SingleChatFragment fragment;
	private LayoutInflater inflater;
	/**
	 * Starts empty, so getCount is 0 before the first refresh. It is only ever replaced as a
	 * whole, never changed in place.
	 */
	private EMMessage[] messages = new EMMessage[0];
	/**
	 * Null until setOtherInfo is called. Until then received rows show no avatar and an empty
	 * nickname.
	 */
	private OtherInfoBean.OtherDataEntity otherInfo;
	/**
	 * Bound to the main looper so that runOnMain can post work from any thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/** chatType is 1 (single chat), the only kind this screen shows. */
	public SingleMessageAdapter(Context context, String toChatUsername, int chatType, SingleChatFragment fragment) {
		// toChatUsername and chatType are not kept. refreshList asks the fragment for the peer
		// each time.
		this.context = context;
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
	}

	public void setOtherInfo(OtherInfoBean.OtherDataEntity otherInfo) {
		this.otherInfo = otherInfo;
	}

	public void refresh() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				refreshList();
			}
		});
	}

	/**
	 * After the reload the last row is selected so the newest message shows. Nothing is selected
	 * when the conversation is empty.
	 */
	public void refreshSelectLast() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				refreshList();
				if (messages.length > 0) {
					fragment.getListView().setSelection(messages.length - 1);
				}
			}
		});
	}

	public void refreshSeekTo(final int position) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				refreshList();
				// The position is applied after the reload, so it indexes the new array.
				fragment.getListView().setSelection(position);
			}
		});
	}

	private void runOnMain(Runnable r) {
		// On the UI thread the work runs at once, so the caller sees the new list when the call
		// returns. From any other thread it is posted and runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}

	private void refreshList() {
		// The fragment's peer can change (request code 4), so the conversation is looked up each time.
		EMConversation conversation = EMClient.getInstance().chatManager()
				.getConversation(fragment.getToChatUsername(), EMConversation.EMConversationType.Chat, true);
		List<EMMessage> all = conversation.getAllMessages();
		// The adapter reads this array snapshot, not the SDK's live list.
		messages = all.toArray(new EMMessage[all.size()]);
		// What the open chat shows has been read, also messages that arrive while it is open.
		conversation.markAllMessagesAsRead();
		// Called after the array is replaced so the ListView re-reads getCount and every row.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.length;
	}

	@Override
	public EMMessage getItem(int position) {
		return messages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, matching the two row layouts inflated in getView.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Sent rows are type 0 and received rows type 1. The ListView therefore hands back a
		// recycled view only for the same direction, which is why the cast to that layout's
		// ViewHolder holds.
		return getItem(position).direct() == EMMessage.Direct.SEND ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EMMessage message = getItem(position);
		boolean send = message.direct() == EMMessage.Direct.SEND;
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(send ? R.layout.row_sent_message : R.layout.row_received_message, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The first row always shows a time. Later rows show one only when more than TIME_GAP
		// (300000 ms) after the row above. For example 10:00:00 then 10:05:01 is a gap of 301000
		// and shows the time, while exactly 10:05:00 gives 300000, which is not greater, and hides
		// it.
		if (position == 0 || message.getMsgTime() - getItem(position - 1).getMsgTime() > TIME_GAP) {
			holder.tv_time.setText(DateUtil.getFormatedCurrDateTime(message.getMsgTime()));
			holder.tv_time.setVisibility(View.VISIBLE);
		} else {
			holder.tv_time.setVisibility(View.GONE);
		}

		String avatar;
		if (send) {
			// The sender's own avatar comes from the hosting chat activity. tv_userid is set only
			// for received rows.
			avatar = fragment.chatActivity.avatar;
		} else {
			avatar = otherInfo != null ? otherInfo.avatar : null;
			holder.tv_userid.setText(otherInfo != null ? otherInfo.nickname : "");
		}
		if (!TextUtils.isEmpty(avatar)) {
			MyUniversalCache.displayImage(avatar, holder.iv_userhead);
		} else {
			// Cleared so that a recycled row does not keep an earlier avatar.
			holder.iv_userhead.setImageDrawable(null);
		}

		// All four content areas are hidden first because a recycled row may have shown another
		// kind of message. The branch below shows exactly one of them again.
		holder.tv_chatcontent.setVisibility(View.GONE);
		holder.fl_picture.setVisibility(View.GONE);
		holder.ll_voice.setVisibility(View.GONE);
		holder.ll_card.setVisibility(View.GONE);
		// The card attribute is checked before the message type, so a text message that carries a
		// card is drawn as a card and offers no copy item.
		JSONObject card = getCard(message);
		boolean canCopy = false;
		if (card != null) {
			holder.ll_card.setVisibility(View.VISIBLE);
			holder.tv_card_title.setText(getCardTitle(card));
			holder.tv_card_summary.setText(getCardSummary(card));
		} else if (message.getType() == EMMessage.Type.TXT) {
			canCopy = true;
			holder.tv_chatcontent.setVisibility(View.VISIBLE);
			String text = ((EMTextMessageBody) message.getBody()).getMessage();
			FormatContent.FormatText(context, text != null ? text : "", holder.tv_chatcontent);
		} else if (message.getType() == EMMessage.Type.IMAGE) {
			holder.fl_picture.setVisibility(View.VISIBLE);
			showImage(message, send, holder.iv_picture);
		} else if (message.getType() == EMMessage.Type.VOICE) {
			holder.ll_voice.setVisibility(View.VISIBLE);
			EMVoiceMessageBody voiceBody = (EMVoiceMessageBody) message.getBody();
			// The voice length is followed by a double quote, so 12 shows as 12".
			holder.tv_length.setText(voiceBody.getLength() + "\"");
			holder.ll_voice.setOnClickListener(new SingleVoicePlayClickListener(message, holder.iv_voice, this, fragment.chatActivity));
		}

		// A new listener is bound on each call so that it holds this row's current position and
		// copy flag. It is set on the bubble and on each content view.
		View.OnLongClickListener menu = new MenuListener(position, canCopy);
		holder.ll_bubble.setOnLongClickListener(menu);
		holder.tv_chatcontent.setOnLongClickListener(menu);
		holder.iv_picture.setOnLongClickListener(menu);
		holder.ll_voice.setOnLongClickListener(menu);
		return convertView;
	}

	/**
	 * Chooses the file to show. That is the thumbnail, or for a sent picture whose thumbnail path
	 * is null or missing, the picture's local file.
	 */
	private void showImage(EMMessage message, boolean send, ImageView iv) {
		EMImageMessageBody imgBody = (EMImageMessageBody) message.getBody();
		String thumbPath = imgBody.thumbnailLocalPath();
		// A sent picture may have no thumbnail file; its own file is shown instead.
		if (send && (thumbPath == null || !new File(thumbPath).exists())) {
			thumbPath = imgBody.getLocalUrl();
		}
		// A null path becomes "" so the cache lookup is skipped and LoadImageTask receives a
		// non-null string.
		if (thumbPath == null) {
			thumbPath = "";
		}
		// On a cache hit the size and bitmap are set at once and no task is started.
		Bitmap bitmap = thumbPath.length() > 0 ? ImageCache.getInstance().get(thumbPath) : null;
		if (bitmap != null) {
			setImageSize(bitmap, iv);
			iv.setImageBitmap(bitmap);
			return;
		}
		// On a cache miss the size from an earlier bind is reset to wrap_content and a gallery
		// placeholder is shown.
		iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		iv.setImageResource(android.R.drawable.ic_menu_gallery);
		// While a received image is still in progress, no load starts and only the placeholder
		// shows.
		if (!send && message.status() == EMMessage.Status.INPROGRESS) {
			return;
		}
		// Passes the thumbnail, local and remote paths together with the view, activity, message
		// and maxHW to the background task.
		new LoadImageTask().execute(thumbPath, imgBody.getLocalUrl(), imgBody.getRemoteUrl(),
				EMMessage.ChatType.Chat, iv, fragment.chatActivity, message, maxHW);
	}

	/** Fits the longer side of a cached picture to maxHW, as LoadImageTask does for a new one. */
	private void setImageSize(Bitmap bitmap, ImageView iv) {
		// For example, with maxHW 400 a 300x600 bitmap is taller, so it gets 200x400. A 600x300 or
		// a square bitmap takes the else branch, giving 400x200 or 400x400. A zero side leaves the
		// layout params unchanged.
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		if (height > width) {
			iv.setLayoutParams(new FrameLayout.LayoutParams((int) (maxHW * width / height), (int) maxHW));
		} else {
			iv.setLayoutParams(new FrameLayout.LayoutParams((int) maxHW, (int) (maxHW * height / width)));
		}
	}

	/**
	 * Long press: copy (text only) and delete. The choice goes to the chat's request code 3 handler
	 * with result code 1 (copy) or 2 (delete) and the row's "position".
	 */
	private class MenuListener implements View.OnLongClickListener {
		/**
		 * The position is fixed when the row is bound and refers to the messages array at that
		 * moment.
		 */
		private int position;
		private boolean canCopy;

		MenuListener(int position, boolean canCopy) {
			this.position = position;
			this.canCopy = canCopy;
		}

		@Override
		public boolean onLongClick(View v) {
			final String[] items = canCopy ? new String[]{"复制", "删除"} : new String[]{"删除"};
			new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent data = new Intent();
					data.putExtra("position", position);
					// The chosen label is compared instead of the index because "删除" is at index 0
					// or 1 depending on canCopy. A copy choice gives result code 1 and any other
					// gives 2.
					fragment.chatActivity.onActivityResult(3, "复制".equals(items[which]) ? 1 : 2, data);
				}
			}).show();
			// Returning true consumes the long press.
			return true;
		}
	}

	/** The card JSON of a message sent by ChatEvent.sendCardJsonObject, or null for other messages. */
	public static JSONObject getCard(EMMessage message) {
		// A missing attribute gives the null default, and both that and malformed JSON yield null.
		// Such a message is then drawn by its type.
		String json = message.getStringAttribute(ChatEvent.CARD_ATTR, null);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public static String getCardTitle(JSONObject card) {
		return card.optString("title");
	}

	public static String getCardSummary(JSONObject card) {
		// content is preferred. desc is used when content is missing or empty, so {"desc":"d"}
		// gives "d".
		String content = card.optString("content");
		return TextUtils.isEmpty(content) ? card.optString("desc") : content;
	}

	/**
	 * Built from either row layout, so getView relies on both layouts containing every one of
	 * these ids.
	 */
	static class ViewHolder {
		TextView tv_time;
		ImageView iv_userhead;
		TextView tv_userid;
		LinearLayout ll_bubble;
		TextView tv_chatcontent;
		FrameLayout fl_picture;
		ImageView iv_picture;
		LinearLayout ll_voice;
		ImageView iv_voice;
		TextView tv_length;
		LinearLayout ll_card;
		TextView tv_card_title;
		TextView tv_card_summary;

		ViewHolder(View view) {
			tv_time = (TextView) view.findViewById(R.id.tv_time);
			iv_userhead = (ImageView) view.findViewById(R.id.iv_userhead);
			tv_userid = (TextView) view.findViewById(R.id.tv_userid);
			ll_bubble = (LinearLayout) view.findViewById(R.id.ll_bubble);
			tv_chatcontent = (TextView) view.findViewById(R.id.tv_chatcontent);
			fl_picture = (FrameLayout) view.findViewById(R.id.fl_picture);
			iv_picture = (ImageView) view.findViewById(R.id.iv_picture);
			ll_voice = (LinearLayout) view.findViewById(R.id.ll_voice);
			iv_voice = (ImageView) view.findViewById(R.id.iv_voice);
			tv_length = (TextView) view.findViewById(R.id.tv_length);
			ll_card = (LinearLayout) view.findViewById(R.id.ll_card);
			tv_card_title = (TextView) view.findViewById(R.id.tv_card_title);
			tv_card_summary = (TextView) view.findViewById(R.id.tv_card_summary);
		}
	}
}
