// Stand-in for the JMessage SDK's JMessageClient: the client's calls that the module makes, on top of
// the in-memory IM service of the stand-in (model/IMService).
package cn.jpush.im.android.api;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.IMService;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

public class JMessageClient {

    private static final String SDK_VERSION = "1.0.0-standin";

    /**
     * Fixed in this stub; the SDK reports the version of the library itself.
     */
    public static String getSdkVersionString() {
        return SDK_VERSION;
    }

    /** The receiver's onEvent(MessageEvent) is called, on the main Looper, for each message delivered here. */
    public static void registerEventReceiver(Object receiver) {
        IMService.addReceiver(receiver);
    }

    public static void unRegisterEventReceiver(Object receiver) {
        IMService.removeReceiver(receiver);
    }

    public static int getAllUnReadMsgCount() {
        return IMService.unreadCount();
    }

    /**
     * Here the callback is answered before the call returns; the SDK answers later, once its
     * server has replied.
     */
    public static void register(String username, String password, BasicCallback callback) {
        IMService.answer(callback, IMService.register(username, password));
    }

    public static void login(String username, String password, BasicCallback callback) {
        IMService.answer(callback, IMService.login(username, password));
    }

    public static void logout() {
        IMService.logout();
    }

    public static UserInfo getMyInfo() {
        return IMService.myInfo();
    }

    public static void updateMyInfo(UserInfo.Field field, UserInfo info, BasicCallback callback) {
        IMService.answer(callback, IMService.updateMyInfo(field, info));
    }

    public static void updateUserPassword(String oldPassword, String newPassword, BasicCallback callback) {
        IMService.answer(callback, IMService.updatePassword(oldPassword, newPassword));
    }

    public static List<Conversation> getConversationList() {
        return IMService.conversations();
    }

    public static Conversation getSingleConversation(String username) {
        return IMService.conversation(username, false);
    }

    public static Message createSingleTextMessage(String username, String text) {
        Conversation conversation = Conversation.createSingleConversation(username);
        return conversation == null ? null : conversation.createSendMessage(new TextContent(text));
    }

    public static void sendMessage(Message message) {
        IMService.send(message);
    }
}
