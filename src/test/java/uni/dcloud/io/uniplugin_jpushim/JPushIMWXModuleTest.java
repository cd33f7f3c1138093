/*
 * Drives each JS method of the module under Robolectric against the in-memory IMService, and
 * checks the values it hands its JSCallbacks. Each test gets a fresh module from setUp, with three
 * setup callbacks, two new users and alice logged in. The ok and fail recorders are shared by
 * every call in a test, so checks read last() or count the values. Sends are answered by tasks
 * posted to the main Looper, so a test calls idle() before it looks at delivery, send responses,
 * downloads or receive. Logging in as another user switches the single session that IMService
 * keeps for the process.
 */
package uni.dcloud.io.uniplugin_jpushim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The module as the app runtime calls it, with the stand-in IM service behind it. */
@RunWith(RobolectricTestRunner.class)
public class JPushIMWXModuleTest {

    /** A JS function: keeps what the module gives it. */
    static class Recorder implements JSCallback {
        /**
         * Every value in arrival order. invoke and invokeAndKeepAlive both append, so the tests
         * can't tell a one-shot answer from a kept-alive one.
         */
        final List<Object> values = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }

        /**
         * Throws when nothing has arrived yet, and throws a ClassCastException when the latest
         * value is not a JSONObject, such as the JSONArray that getAllConversations gives.
         */
        JSONObject last() {
            return (JSONObject) values.get(values.size() - 1);
        }
    }

    /**
     * JUnit builds a new test object per test, so every field here, the recorders included, starts
     * empty in each test.
     */
    private final JPushIMWXModule_bak1 module = new JPushIMWXModule_bak1();
    private final Recorder receive = new Recorder();
    private final Recorder sendResponse = new Recorder();
    private final Recorder download = new Recorder();
    /**
     * Shared by every call in a test, so one method's answer can sit under another's; checks use
     * last() or a count.
     */
    private final Recorder ok = new Recorder();
    private final Recorder fail = new Recorder();
    // The service lives as long as the process: each test has users of its own.
    private final String alice = "alice" + System.nanoTime();
    private final String bob = "bob" + System.nanoTime();

    @Before
    public void setUp() {
        // The module gets an instance built on the Robolectric application before any JS method
        // runs, as Example does.
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        // Registering for events comes before the logins, so messages delivered when a user logs
        // in reach the receive recorder.
        module.setup(receive, sendResponse, download);
        register(alice);
        register(bob);
        login(alice, "pw");
        // Drops the two register answers and the login answer, so tests that count ok, or expect
        // it empty, see only their own calls. fail is left as is, since these calls all succeed.
        ok.values.clear();
    }

    /**
     * Pairs alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, and a key
     * that is not a String throws ClassCastException.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private void register(String username) {
        module.registerWithUsername(json("username", username, "password", "pw"), ok, fail);
    }

    private void login(String username, String password) {
        module.loginWithUsername(json("username", username, "password", password), ok, fail);
    }

    private void send(String username, String content) {
        // Only one callback is given, so a refused send also answers through ok.
        module.sendSingleTextMessage(json("username", username, "content", content), ok);
        // Runs IMService's posted send task, which stores the message in the recipient's
        // conversation before the test goes on.
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main Looper: send completions, onEvent deliveries and
        // download answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A recorder of its own, so index 0 is this call's answer. The list must arrive before the
     * method returns.
     */
    private JSONArray conversations() {
        Recorder list = new Recorder();
        module.getAllConversations(list);
        return (JSONArray) list.values.get(0);
    }

    /**
     * Reads ok even when the module answered through fail, so a failure here shows up as an older
     * answer or a cast error.
     */
    private JSONArray messagesWith(String username) {
        module.getAllMessages(username, ok, fail);
        return ok.last().getJSONArray("data");
    }

    private JSONObject myInfo() {
        module.getMyInfo(ok, fail);
        return ok.last().getJSONObject("data");
    }

    @Test
    public void setupKeepsTheCallbacksAndRegistersForEvents() {
        // The very objects passed in are kept, not copies.
        assertSame(receive, module.receiveNotifCallback);
        assertSame(sendResponse, module.onSendMessageResponseCallback);
        assertSame(download, module.messageDownloadCallback);
        // bob is not logged in, so the message waits undelivered with the service.
        send(bob, "hi");
        // The login switches the session to bob and posts one onEvent per stored message. idle
        // then runs it, which gives exactly one value.
        login(bob, "pw");
        idle();
        assertEquals(1, receive.values.size());
    }

    @Test
    public void getVersionAnswersTheSdkVersion() {
        Recorder version = new Recorder();
        module.getVersion(version);
        // Compared with the client's own version string, whatever it is.
        assertEquals(JMessageClient.getSdkVersionString(), version.values.get(0));
    }

    @Test
    public void registerTakesANewNameAndRefusesATakenOne() {
        // The suffix makes a name no other test has taken.
        module.registerWithUsername(json("username", alice + "x", "password", "pw"), ok, fail);
        assertEquals(0, ok.last().getIntValue("errorCode"));
        // The answer comes from IMService's USER_EXISTS code, whose text the module passes through
        // unchanged.
        register(alice);
        assertNotEquals(0, fail.last().getIntValue("errorCode"));
        assertEquals("user already exists", fail.last().getString("errorMsg"));
    }

    @Test
    public void loginTakesTheRightPasswordOnly() {
        // Logging in again as bob replaces alice's session, which myInfo then shows.
        login(bob, "pw");
        assertEquals(0, ok.last().getIntValue("errorCode"));
        assertEquals(bob, myInfo().getString("username"));
        login(bob, "wrong");
        assertEquals("wrong password", fail.last().getString("errorMsg"));
        login("nobody" + System.nanoTime(), "pw");
        assertEquals("user does not exist", fail.last().getString("errorMsg"));
        // Both refusals, and no others, reached fail, since setUp's calls all succeeded.
        assertEquals(2, fail.values.size());
    }

    @Test
    public void logoutEndsTheSession() {
        module.logout(ok, fail);
        assertEquals(0, ok.last().getIntValue("errorCode"));
        module.getMyInfo(ok, fail);
        // After logout IMService gives null for my info, and the module answers with its own
        // message, not the service's "not logged in".
        assertEquals("未登陆IM用户", fail.last().getString("errorMsg"));
    }

    @Test
    public void getMyInfoShowsTheUserLoggedIn() {
        JSONObject info = myInfo();
        assertEquals(alice, info.getString("username"));
        // A freshly registered profile reads back as empty strings, not nulls.
        assertEquals("", info.getString("nickname"));
        assertEquals("", info.getString("signature"));
        assertEquals("", info.getString("avatar"));
    }

    @Test
    public void updateUserInfoStoresEachNonEmptyField() {
        module.updateUserInfo(json("nickname", "Alice", "gender", 1, "signature", "hello"), ok, fail);
        // One answer for the whole call, not one per field.
        assertEquals(1, ok.values.size());
        // An empty nickname leaves "Alice" as it was, while the signature is still replaced.
        module.updateUserInfo(json("nickname", "", "signature", "again"), ok, fail);
        module.updateUserInfo(json("gender", 1), ok, fail);
        module.logout(ok, fail);
        // Reading the profile after a new login shows what the service stored, not what the module
        // may still hold.
        login(alice, "pw");
        JSONObject info = myInfo();
        assertEquals("Alice", info.getString("nickname"));
        // Gender 1 reads back as the female value.
        assertEquals("female", info.get("gender").toString());
        assertEquals("again", info.getString("signature"));
    }

    @Test
    public void updateUserPasswordNeedsTheOldOne() {
        module.updateUserPassword(json("oldPassword", "wrong", "newPassword", "new"), ok, fail);
        assertEquals("wrong password", fail.last().getString("errorMsg"));
        module.updateUserPassword(json("oldPassword", "pw", "newPassword", "new"), ok, fail);
        assertEquals(0, ok.last().getIntValue("errorCode"));
        login(alice, "pw");
        assertEquals("wrong password", fail.last().getString("errorMsg"));
        login(alice, "new");
        assertEquals("success", ok.last().getString("errorMsg"));
    }

    @Test
    public void skipToSingleChatMakesTheConversationOnce() {
        // The second call finds the conversation the first one made, since IMService creates one
        // only when none with bob exists.
        module.skipToSingleChat(bob, ok, fail);
        module.skipToSingleChat(bob, ok, fail);
        JSONObject data = ok.last().getJSONObject("data");
        // bob has no nickname, so the title falls back to his username.
        assertEquals(bob, data.getString("title"));
        assertEquals(bob, data.getJSONObject("fromUser").getString("username"));
        assertEquals(1, conversations().size());
    }

    @Test
    public void getAllConversationsListsTheNewestFirst() {
        String carol = "carol" + System.nanoTime();
        register(carol);
        // Each send adds a message, and that moves its conversation to the front of alice's list.
        send(bob, "to bob");
        send(carol, "to carol");
        assertEquals(carol, conversations().getJSONObject(0).getString("title"));
        // bob's conversation goes back in front of carol's once it has the newest message.
        send(bob, "again");
        JSONObject first = conversations().getJSONObject(0);
        assertEquals(bob, first.getJSONObject("fromUser").getString("username"));
        assertEquals("again", first.getString("lastMessage"));
        // The sender's own messages don't count as unread.
        assertEquals(0, first.getIntValue("unreadCound"));
        assertEquals("single", first.get("chatType").toString());
    }

    @Test
    public void getSingleConversationAnswersTheLatestMessage() {
        module.getSingleConversation(bob, ok, fail);
        // Before any message the conversation has no latest message, and the module answers fail.
        assertEquals("暂无记录", fail.last().getString("errorMsg"));
        send(bob, "first");
        send(bob, "latest");
        module.getSingleConversation(bob, ok, fail);
        // data is the SDK Message itself, not a JSON copy of it.
        Message latest = (Message) ok.last().get("data");
        assertEquals("latest", ((TextContent) latest.getContent()).getText());
    }

    @Test
    public void sendSingleTextMessageReachesTheOtherUserUnread() {
        // The surrounding spaces are trimmed before sending.
        module.sendSingleTextMessage(json("username", bob, "content", " hi "), ok);
        JSONObject sent = ok.last().getJSONObject("data");
        assertEquals("hi", sent.getString("messageString"));
        assertEquals("text", sent.getString("messageType"));
        assertEquals(alice, sent.getString("fromName"));
        idle();
        // Content that is only spaces is refused with errorCode 1, through ok, the one callback
        // the method takes.
        module.sendSingleTextMessage(json("username", bob, "content", "  "), ok);
        assertEquals(1, ok.last().getIntValue("errorCode"));
        // The first message, the only one stored with bob, is delivered now and stays unread.
        login(bob, "pw");
        JSONObject conversation = conversations().getJSONObject(0);
        assertEquals("hi", conversation.getString("lastMessage"));
        assertEquals(1, conversation.getIntValue("unreadCound"));
    }

    @Test
    public void sendSingleImageMessageAnswersThroughTheSetupCallbacks() {
        // A small PNG as a data URL. The module turns it into a bitmap for ImageContent.
        module.sendSingleImageMessage(json("username", bob, "content", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg=="), ok);
        assertEquals(0, ok.last().getIntValue("errorCode"));
        // Runs the send completion and the thumbnail download, which answer through sendResponse
        // and download rather than ok.
        idle();
        assertEquals("image", sendResponse.last().getString("messageType"));
        assertEquals(5, sendResponse.last().getIntValue("status"));
        // The download callback carries the thumbnail file as Base64, and it must decode back to a
        // bitmap.
        byte[] thumbnail = Base64.decode(download.last().getString("content"), Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
        login(bob, "pw");
        assertEquals("image", messagesWith(alice).getJSONObject(0).getString("messageType"));
    }

    @Test
    public void getAllMessagesListsOldestFirst() {
        send(bob, "one");
        send(bob, "two");
        // Messages come oldest first, in the order they were added.
        JSONArray messages = messagesWith(bob);
        assertEquals("one", messages.getJSONObject(0).getString("messageString"));
        assertEquals("two", messages.getJSONObject(1).getString("messageString"));
        assertEquals(5, messages.getJSONObject(1).getIntValue("status"));
    }

    @Test
    public void getMessagesAnswersOnePageNewestFirst() {
        send(bob, "one");
        send(bob, "two");
        send(bob, "three");
        // Newest first the list is three, two, one. Offset 1 with limit 5 gives sublist(1, min(6,
        // 3)), that is two and one.
        module.getMessages(json("username", bob, "offset", 1, "limit", 5), ok, fail);
        JSONArray page = ok.last().getJSONArray("data");
        assertEquals(2, page.size());
        assertEquals("two", page.getJSONObject(0).getString("messageString"));
        // Offset 3 clamps to sublist(3, 3), which is empty. The module answers that through fail,
        // but with errorCode 0 and an empty data array.
        module.getMessages(json("username", bob, "offset", 3, "limit", 5), ok, fail);
        assertEquals(0, fail.last().getIntValue("errorCode"));
        assertEquals(0, fail.last().getJSONArray("data").size());
    }

    @Test
    public void setHaveReadMarksTheMessageRead() {
        send(bob, "one");
        send(bob, "two");
        login(bob, "pw");
        // The module answers ids with a "msg_" prefix, and setHaveRead takes the bare number.
        String messageId = messagesWith(alice).getJSONObject(0).getString("messageId").substring("msg_".length());
        module.setHaveRead(json("username", alice, "messageId", messageId), ok, fail);
        assertEquals(0, ok.last().getIntValue("errorCode"));
        assertTrue(messagesWith(alice).getJSONObject(0).getBooleanValue("flag"));
        // Reading one of the two messages lowers bob's unread count from 2 to 1.
        assertEquals(1, conversations().getJSONObject(0).getIntValue("unreadCound"));
    }

    @Test
    public void clearUnreadCountResetsTheConversation() {
        send(bob, "one");
        send(bob, "two");
        login(bob, "pw");
        Recorder cleared = new Recorder();
        module.clearUnreadCount(alice, cleared);
        // Run as bob, whose only conversation is the one with alice, so it sits at index 0.
        assertEquals(0, cleared.last().getIntValue("errorCode"));
        assertEquals(0, conversations().getJSONObject(0).getIntValue("unreadCound"));
    }

    @Test
    public void anIncomingMessageReachesReceiveWhenItsUserIsLoggedIn() {
        send(bob, "hi");
        // Nothing arrives while bob is logged out, because the message waits with the service
        // until his client logs in.
        assertEquals(0, receive.values.size());
        // The login queues the onEvent; the following idle() runs it, and only then does receive
        // get the message.
        login(bob, "pw");
        idle();
        JSONObject received = receive.last();
        assertTrue(received.getBooleanValue("isReceived"));
        assertEquals(8, received.getIntValue("status"));
        assertEquals(alice, received.getString("fromName"));
        assertEquals("hi", received.getString("messageString"));
    }

    @Test
    public void emptyFieldsAndMissingConversationsFail() {
        module.registerWithUsername(json("username", "", "password", "pw"), ok, fail);
        module.registerWithUsername(json("username", "x", "password", ""), ok, fail);
        module.loginWithUsername(json("username", "", "password", "pw"), ok, fail);
        module.loginWithUsername(json("username", alice, "password", ""), ok, fail);
        module.updateUserPassword(json("oldPassword", "pw", "newPassword", ""), ok, fail);
        module.updateUserPassword(json("oldPassword", "", "newPassword", "new"), ok, fail);
        module.getSingleConversation("", ok, fail);
        module.getAllMessages("", ok, fail);
        module.getMessages(json("username", "", "offset", 0, "limit", 5), ok, fail);
        // alice has sent nothing to bob, so no conversation exists for either lookup.
        module.getAllMessages(bob, ok, fail);
        module.getMessages(json("username", bob, "offset", 0, "limit", 5), ok, fail);
        // Two registers, two logins, two password changes, three empty usernames and two lookups
        // of a missing conversation make 11, and ok stays empty since setUp cleared it.
        assertEquals(11, fail.values.size());
        for (Object answer : fail.values) {
            assertEquals(1, ((JSONObject) answer).getIntValue("errorCode"));
        }
        assertTrue(ok.values.isEmpty());
    }
}
