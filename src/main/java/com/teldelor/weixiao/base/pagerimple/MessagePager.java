/*
 * Lists the user's chat conversations from the Hyphenate chat client, newest last message first,
 * and opens a one-to-one chat when an entry is tapped. childView builds the list once during
 * construction. refresh and initData reload it from the chat manager into the same list the
 * adapter holds. refreshAdapter then reorders that list, switches between the list and the empty
 * placeholder, and notifies the adapter.
 */
package com.teldelor.weixiao.base.pagerimple;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.adapter.ChatAllHistoryAdapter;
import com.teldelor.weixiao.base.BasePager;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.ui.MainActivity;
import com.teldelor.weixiao.ui.chat.SingleChatActivity;
import com.teldelor.weixiao.utils.T;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MessagePager extends BasePager implements RequesPath, Constant
{

    private ChatAllHistoryAdapter adapter;
    private InputMethodManager inputMethodManager;
    private List<EMConversation> conversationList;
    private ListView listView;
    private RelativeLayout rl_tost;
    public RelativeLayout errorItem;
    public TextView errorText;

    public MessagePager(MainActivity mainActivity)
    {
        super(mainActivity);
    }

    /**
     * Runs from the base constructor, so it creates the list and the adapter itself rather than
     * relying on field initializers.
     */
    @Override
    public View childView()
    {
        View view = View.inflate(mainActivity,R.layout.pager_message,null);
        inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        errorItem = (RelativeLayout) view.findViewById(R.id.rl_error_item);
        errorText = (TextView) view.findViewById(R.id.tv_connect_errormsg);
        conversationList = new ArrayList<>();
        // The list object is kept and only refilled later, because the adapter holds this same
        // instance.
        conversationList.addAll(loadConversationsWithRecentChat());
        listView = (ListView) view.findViewById(R.id.list);
        rl_tost = (RelativeLayout) view.findViewById(R.id.rl_tost);
        for (int i = 0; i < conversationList.size(); i++) {
        }
        // With no conversations, the layout's default visibility is left as it is.
        if (conversationList != null && conversationList.size() > 0) {
            rl_tost.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        adapter = new ChatAllHistoryAdapter(mainActivity, 1, conversationList);
        listView.setAdapter(adapter);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("消息");

        final String cantChatMsg = mainActivity.getResources().getString(R.string.Cant_chat_with_yourself);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EMConversation conversation = adapter.getItem(position);
                final String username = conversation.getUserName();
                String currName = RequesCode.getUid();
                // Tapping one's own conversation shows a notice instead of opening a chat.
                if (username.equals(currName)) {
                    T.showCenter(cantChatMsg);
                }else {
                    // start chat acitivity
                    Intent intent = new Intent(mainActivity, SingleChatActivity.class);
                    intent.putExtra("userId", username);
                    // Marks the chat screen as opened from this list.
                    intent.putExtra("FROMSOURCE",true);
                    mainActivity.startActivity(intent);
                }
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard; returning false keeps scrolling and
                // item clicks working.
                hideSoftKeyboard();
                return false;
            }
        });
        return view;
    }

    @Override
    public void onStartPager() {
        MobclickAgent.onPageStart("MessagePager");
    }

    @Override
    public void onPageEnd() {
        MobclickAgent.onPageEnd("MessagePager");
    }

    void hideSoftKeyboard() {
        // Skips the call when the window's soft input state is already hidden or nothing has
        // focus, since hiding the keyboard needs a focused view's window token.
        if (mainActivity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (mainActivity.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(mainActivity.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 刷新页面
     */
    public void refreshAdapter() {
        EMConversation emConversation = null;
        // Pulls every entry with user name 1000 out of the list; the index steps back after each
        // removal so the next element is not skipped.
        for (int i = 0; i < conversationList.size(); i++) {
            if ("1000".equals(conversationList.get(i).getUserName())) {
                emConversation = conversationList.get(i);
                conversationList.remove(i);
                i--;
            }
        }
        if (emConversation != null) {
            // The removed conversation is put back at the top, ahead of the time order.
            conversationList.add(0,emConversation);
        }

        // Switches between the list and the empty placeholder.
        if (conversationList.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            rl_tost.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            rl_tost.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refresh() {
        // Refills the same list instance rather than replacing it, so the adapter sees the change.
        conversationList.clear();
        conversationList.addAll(loadConversationsWithRecentChat());
        // refreshAdapter needs the adapter that childView creates.
        if (adapter != null) {
            refreshAdapter();
        }
    }

    /**
     * 获取所有会话
     */
    private List<EMConversation> loadConversationsWithRecentChat()
    {
        Map<String,EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        // Holds the map's lock while iterating over its values.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                // Conversations with no messages are left out, so getLastMessage is only called
                // when a message exists.
                if (conversation.getAllMessages().size() != 0 ) {
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        try
        {
            // If sorting throws, the error is printed and the list is returned in whatever order
            // it was left in.
            sortConversationByLastChatTime(sortList);
        }catch (Exception e) {
            e.printStackTrace();
        }
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long,EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }

    @Override
    public void initData() {
        super.initData();
        refresh();
    }

    /**
     * 根据最后一条消息的时间排序
     *
     * @param conversationList
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList)
    {
        // Sorts by last-message time, newest first: when con2 has the larger time the comparator
        // returns 1, putting con1 after it, so times 100 and 200 end up as 200, 100.
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                // Equal times compare as 0, and since Collections.sort is stable, such pairs keep
                // their input order.
                if (con1.first.equals(con2.first)) {
                    return 0;
                }
                else if (con2.first > con1.first) {
                    return 1;
                }
                else {
                    return -1;
                }
            }

        });
    }

}
