// Stand-in for the JMessage SDK's Conversation: a single conversation of its owner with one other user.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Conversation {

    private final String ownerName;
    private final String targetName;
    /** Oldest first. */
    private final List<Message> messages = new ArrayList<>();
    private int unreadCount;
    private long lastMsgDate = System.currentTimeMillis();

    Conversation(String ownerName, String targetName) {
        this.ownerName = ownerName;
        this.targetName = targetName;
    }

    /** The logged-in user's conversation with username, found or made; null when nobody is logged in. */
    public static Conversation createSingleConversation(String username) {
        return IMService.conversation(username, true);
    }

    String targetName() {
        return targetName;
    }

    Message add(Message message) {
        messages.add(message);
        lastMsgDate = message.getCreateTime();
        if (!message.haveRead()) {
            unreadCount++;
        }
        IMService.moveToFront(ownerName, this);
        return message;
    }

    void messageRead() {
        if (unreadCount > 0) {
            unreadCount--;
        }
    }

    public Message createSendMessage(MessageContent content) {
        return add(new Message(this, ownerName, targetName, content, MessageStatus.send_draft, true,
                System.currentTimeMillis()));
    }

    /**
     * Always single in this stub; the SDK also has group conversations.
     */
    public ConversationType getType() {
        return ConversationType.single;
    }

    public Object getTargetInfo() {
        return IMService.userInfo(targetName);
    }

    /** The target's nickname, or the username where it has none. */
    public String getTitle() {
        String nickname = IMService.userInfo(targetName).getNickname();
        return nickname == null || nickname.isEmpty() ? targetName : nickname;
    }

    public Message getLatestMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The latest message's text, or its content type in brackets where it has no text. */
    public String getLatestText() {
        Message latest = getLatestMessage();
        if (latest == null) {
            return "";
        }
        return latest.getContent() instanceof TextContent
                ? ((TextContent) latest.getContent()).getText() : "[" + latest.getContentType() + "]";
    }

    public long getLastMsgDate() {
        return lastMsgDate;
    }

    public int getUnReadMsgCnt() {
        return unreadCount;
    }

    /**
     * Always true here, since nothing can fail; the SDK's result reports whether the reset
     * succeeded.
     */
    public boolean resetUnreadCount() {
        unreadCount = 0;
        return true;
    }

    public List<Message> getAllMessage() {
        return new ArrayList<>(messages);
    }

    public List<Message> getMessagesFromNewest(int offset, int limit) {
        List<Message> newest = getAllMessage();
        Collections.reverse(newest);
        return newest.subList(Math.min(offset, newest.size()), Math.min(offset + limit, newest.size()));
    }

    public Message getMessage(int id) {
        for (Message message : messages) {
            if (message.getId() == id) {
                return message;
            }
        }
        return null;
    }
}
