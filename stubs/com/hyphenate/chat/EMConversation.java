// Stand-in for the Hyphenate IM SDK's EMConversation: the messages with one peer, oldest first, kept in the chat store.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    public enum EMConversationType {Chat}

    private final String id;
    private final EMChatManager manager;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    EMConversation(String id, EMChatManager manager) {
        this.id = id;
        this.manager = manager;
    }

    public String getUserName() {
        return id;
    }

    /** The loaded messages, oldest first (the live list). */
    public List<EMMessage> getAllMessages() {
        return messages;
    }

    public EMMessage getLastMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    public int getAllMsgCount() {
        int stored = manager.count(id, false);
        return stored >= 0 ? stored : messages.size();
    }

    public int getUnreadMsgCount() {
        int stored = manager.count(id, true);
        if (stored >= 0) {
            return stored;
        }
        int unread = 0;
        synchronized (messages) {
            for (EMMessage m : messages) {
                if (m.unread) {
                    unread++;
                }
            }
        }
        return unread;
    }

    public void markAllMessagesAsRead() {
        synchronized (messages) {
            for (EMMessage m : messages) {
                m.unread = false;
            }
        }
        manager.markRead(id);
    }

    /** Up to pageSize stored messages older than startMsgId (null: the newest), oldest first; also put in front of the loaded ones. */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        List<EMMessage> page = manager.loadPage(id, startMsgId, pageSize);
        synchronized (messages) {
            for (int i = page.size() - 1; i >= 0; i--) {
                if (indexOf(page.get(i).msgId) >= 0) {
                    page.remove(i);
                }
            }
            messages.addAll(0, page);
        }
        return page;
    }

    /** Stores the message and adds it to the loaded ones; a message already there is left as it is. */
    public boolean insertMessage(EMMessage message) {
        manager.store(id, message);
        synchronized (messages) {
            if (indexOf(message.msgId) < 0) {
                messages.add(message);
            }
        }
        return true;
    }

    public void removeMessage(String msgId) {
        synchronized (messages) {
            int i = indexOf(msgId);
            if (i >= 0) {
                messages.remove(i);
            }
        }
        manager.delete(msgId);
    }

    private int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).msgId.equals(msgId)) {
                return i;
            }
        }
        return -1;
    }
}
