// Stand-in, not a class of the real SDK: the IM service behind the stand-in JMessage SDK, in memory
// and one for the process, with the one client of this process on top of it (the user logged in
// here and the registered event receivers). What the real SDK gets back from its network
// (send completion, event delivery, downloads) is posted to the main Looper.
package cn.jpush.im.android.api.model;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IMService {

    public static final int OK = 0;
    public static final int EMPTY_FIELD = 1;
    public static final int USER_EXISTS = 2;
    public static final int NO_SUCH_USER = 3;
    public static final int WRONG_PASSWORD = 4;
    public static final int NOT_LOGGED_IN = 5;
    public static final int DOWNLOAD_FAILED = 6;
    private static final String[] TEXTS = {"success", "username or password is empty", "user already exists",
            "user does not exist", "wrong password", "not logged in", "download failed"};

    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, UserInfo> profiles = new HashMap<>();
    /** Each user's conversations, the one with the newest message first. */
    private static final Map<String, List<Conversation>> conversations = new HashMap<>();
    /** Messages stored with a user that the user's client has not been given yet. */
    private static final Map<String, List<Message>> undelivered = new HashMap<>();
    private static final List<Object> receivers = new ArrayList<>();
    private static String loggedIn;
    private static int lastMessageId;
    private static long lastServerMessageId;

    private IMService() {
    }

    public static void answer(BasicCallback callback, int code) {
        callback.gotResult(code, TEXTS[code]);
    }

    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static int register(String username, String password) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return EMPTY_FIELD;
        }
        if (passwords.containsKey(username)) {
            return USER_EXISTS;
        }
        passwords.put(username, password);
        profiles.put(username, new UserInfo(username));
        return OK;
    }

    public static int login(String username, String password) {
        if (!passwords.containsKey(username)) {
            return NO_SUCH_USER;
        }
        if (!passwords.get(username).equals(password)) {
            return WRONG_PASSWORD;
        }
        loggedIn = username;
        deliverUndelivered();
        return OK;
    }

    public static void logout() {
        loggedIn = null;
    }

    /** A copy of the logged-in user's profile, or null when nobody is logged in. */
    public static UserInfo myInfo() {
        return loggedIn == null ? null : profiles.get(loggedIn).copy();
    }

    public static int updateMyInfo(UserInfo.Field field, UserInfo info) {
        if (loggedIn == null) {
            return NOT_LOGGED_IN;
        }
        profiles.get(loggedIn).update(field, info);
        return OK;
    }

    public static int updatePassword(String oldPassword, String newPassword) {
        if (loggedIn == null) {
            return NOT_LOGGED_IN;
        }
        if (!passwords.get(loggedIn).equals(oldPassword)) {
            return WRONG_PASSWORD;
        }
        passwords.put(loggedIn, newPassword);
        return OK;
    }

    /** A copy of a user's profile; a bare one, with the name alone, for a name without an account. */
    static UserInfo userInfo(String username) {
        UserInfo profile = profiles.get(username);
        return profile == null ? new UserInfo(username) : profile.copy();
    }

    /** The logged-in user's conversations, newest first; none when nobody is logged in. */
    public static List<Conversation> conversations() {
        return new ArrayList<>(conversationsOf(loggedIn));
    }

    /** The logged-in user's conversation with target, made when create is set; null when nobody is logged in. */
    public static Conversation conversation(String target, boolean create) {
        return loggedIn == null ? null : conversation(loggedIn, target, create);
    }

    private static Conversation conversation(String owner, String target, boolean create) {
        List<Conversation> list = conversationsOf(owner);
        for (Conversation conversation : list) {
            if (conversation.targetName().equals(target)) {
                return conversation;
            }
        }
        if (!create) {
            return null;
        }
        Conversation conversation = new Conversation(owner, target);
        list.add(0, conversation);
        return conversation;
    }

    private static List<Conversation> conversationsOf(String owner) {
        return owner == null ? new ArrayList<>() : conversations.computeIfAbsent(owner, name -> new ArrayList<>());
    }

    static void moveToFront(String owner, Conversation conversation) {
        List<Conversation> list = conversationsOf(owner);
        list.remove(conversation);
        list.add(0, conversation);
    }

    public static int unreadCount() {
        int count = 0;
        for (Conversation conversation : conversationsOf(loggedIn)) {
            count += conversation.getUnReadMsgCnt();
        }
        return count;
    }

    static int nextMessageId() {
        return ++lastMessageId;
    }

    /** Sets the message going; the service's answer comes later, on the main Looper. */
    public static void send(Message message) {
        message.sent(MessageStatus.send_going, 0);
        post(() -> {
            String recipient = message.targetName();
            int code;
            if (!profiles.containsKey(recipient)) {
                code = NO_SUCH_USER;
                message.sent(MessageStatus.send_fail, 0);
            } else {
                code = OK;
                message.sent(MessageStatus.send_success, ++lastServerMessageId);
                String sender = message.getFromUser().getUserName();
                Conversation inbox = conversation(recipient, sender, true);
                undelivered.computeIfAbsent(recipient, name -> new ArrayList<>()).add(inbox.add(message.receivedIn(inbox)));
                if (recipient.equals(loggedIn)) {
                    deliverUndelivered();
                }
            }
            if (message.onSendComplete != null) {
                answer(message.onSendComplete, code);
            }
        });
    }

    public static void addReceiver(Object receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public static void removeReceiver(Object receiver) {
        receivers.remove(receiver);
    }

    /** Gives the logged-in user's client its new messages: onEvent(MessageEvent) on each receiver. */
    private static void deliverUndelivered() {
        List<Message> messages = undelivered.remove(loggedIn);
        if (messages == null) {
            return;
        }
        for (Message message : messages) {
            for (Object receiver : new ArrayList<>(receivers)) {
                post(() -> {
                    try {
                        receiver.getClass().getMethod("onEvent", MessageEvent.class).invoke(receiver, new MessageEvent(message));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("onEvent(MessageEvent) of " + receiver + " failed", e);
                    }
                });
            }
        }
    }
}
