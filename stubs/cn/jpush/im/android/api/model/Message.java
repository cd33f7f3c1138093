// Stand-in for the JMessage SDK's Message: one message as its owner's conversation holds it.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.api.BasicCallback;

public class Message {

    private final Conversation conversation;
    private final int id;
    private final String fromName;
    private final String targetName;
    private final MessageContent content;
    private final long createTime;
    private long serverMessageId;
    private MessageStatus status;
    private boolean read;
    BasicCallback onSendComplete;

    Message(Conversation conversation, String fromName, String targetName, MessageContent content,
            MessageStatus status, boolean read, long createTime) {
        this.conversation = conversation;
        this.id = IMService.nextMessageId();
        this.fromName = fromName;
        this.targetName = targetName;
        this.content = content;
        this.status = status;
        this.read = read;
        this.createTime = createTime;
    }

    /** The copy that the recipient's conversation keeps: received and unread. */
    Message receivedIn(Conversation recipientConversation) {
        Message received = new Message(recipientConversation, fromName, targetName, content,
                MessageStatus.receive_success, false, createTime);
        received.serverMessageId = serverMessageId;
        return received;
    }

    void sent(MessageStatus status, long serverMessageId) {
        this.status = status;
        this.serverMessageId = serverMessageId;
    }

    String targetName() {
        return targetName;
    }

    public int getId() {
        return id;
    }

    public long getServerMessageId() {
        return serverMessageId;
    }

    public MessageContent getContent() {
        return content;
    }

    public ContentType getContentType() {
        return content.getContentType();
    }

    public MessageStatus getStatus() {
        return status;
    }

    public boolean haveRead() {
        return read;
    }

    public UserInfo getFromUser() {
        return IMService.userInfo(fromName);
    }

    /**
     * In this stub the target is always looked up by name through IMService.userInfo, whereas the
     * JMessage SDK returns a GroupInfo rather than a UserInfo when the message's target is a
     * group.
     */
    public Object getTargetInfo() {
        return IMService.userInfo(targetName);
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setOnSendCompleteCallback(BasicCallback callback) {
        onSendComplete = callback;
    }

    /** Marks this message read, lowering its conversation's unread count once. */
    public void setHaveRead(BasicCallback callback) {
        if (!read) {
            read = true;
            conversation.messageRead();
        }
        IMService.answer(callback, IMService.OK);
    }
}
