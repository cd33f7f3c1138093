/*
 * Bridges the JMessage instant-messaging SDK to JavaScript as a Weex module, turning SDK users,
 * conversations and messages into fastjson objects handed to JS callbacks. setup must run first:
 * it stores three long-lived JS callbacks and registers the module for SDK events, which then
 * arrive through onEvent until onActivityDestroy unregisters it. Most JS methods answer through
 * success and failure callbacks with an errorCode and errorMsg pair, where 0 means success.
 * processMessageToArray is the single converter from a Message to JSON; receiving, sending and
 * history calls all reuse it. Image thumbnails are fetched asynchronously and pushed later as
 * Base64 through messageDownloadCallback.
 */
package uni.dcloud.io.uniplugin_jpushim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *  @Description  JMessage的weex模块
 */
public class JPushIMWXModule_bak1 extends WXModule {

    /**
     * Log tag shared by every Log.e call in this module.
     */
    public static final String TAG = "JMessage";

    /**
     * Set from the Weex instance in setup; stays null until setup runs.
     */
    private Context mContext;
    /**
     * Holds the last message built by CreateSingleTextMessage, replaced on each call.
     */
    private Message message;

    /**
     * Stored by setup and invoked with invokeAndKeepAlive for each incoming MessageEvent, so one
     * JS function receives every later message.
     */
    public JSCallback receiveNotifCallback;
    /**
     * Fired by SendMessage only when a send completes with response code 0.
     */
    public JSCallback onSendMessageResponseCallback;
    /**
     * Receives the Base64 thumbnail of each image message once its asynchronous download succeeds.
     */
    public JSCallback messageDownloadCallback;
    public JSCallback openNotificationCallback;

    /**
     * 设置监听
     * @param receiveNotifCallback 消息接收回调
     */
    @JSMethod(uiThread = true)
    public void setup(JSCallback receiveNotifCallback, JSCallback onSendMessageResponseCallback, JSCallback messageDownloadCallback) {
        this.receiveNotifCallback = receiveNotifCallback;
        this.onSendMessageResponseCallback = onSendMessageResponseCallback;
        this.messageDownloadCallback = messageDownloadCallback;
        // The context comes from the Weex instance that owns this module, so it is only available
        // after the module is bound to an instance.
        this.mContext = mWXSDKInstance.getContext();
        // Registration makes the SDK deliver MessageEvent objects to onEvent; it must follow the
        // callback assignments above, or an early event could reach a null callback.
        JMessageClient.registerEventReceiver(this);
    }

    @Override
    public void onActivityDestroy() {
        // Unregistering stops SDK events from reaching this module once its activity is gone,
        // which also ends the stream of receiveNotifCallback calls.
        JMessageClient.unRegisterEventReceiver(this);
    }

    /**
     * 消息通知回调
     */
    public void onEvent(MessageEvent event) {
        // Called by the SDK event receiver registered in setup, so it depends on setup having
        // stored receiveNotifCallback.
        Log.e(TAG, "未读消息数 onEvent==========: " + JMessageClient.getAllUnReadMsgCount());
        Log.e(TAG, "onEvent receiveNotifCallback: " + this.receiveNotifCallback);
        // haveHead is false here; the result is the same single message object that the history
        // methods build.
        JSONObject dataArr = processMessageToArray(event.getMessage(), false);
        Log.e(TAG, "onEvent jumpToActivity222: " + dataArr + "|" + this.receiveNotifCallback);
        Log.e(TAG, "onEvent receiveNotifCallback数量: " + dataArr.size());
        // invokeAndKeepAlive keeps the JS function registered, so every later message event reuses
        // it.
        this.receiveNotifCallback.invokeAndKeepAlive(dataArr);
    }

    /**
     * 文件转Base64
     * @param pFile
     */
    public static String file2Base64(File pFile) {
        // Returns null for a null file and also when opening or reading fails, so callers get null
        // rather than an exception.
        if (pFile == null) {
            return null;
        }
        FileInputStream fis = null;
        byte[] bt = null;
        try {
            fis = new FileInputStream(pFile);
            // The buffer is sized from available() and filled by one read call, then encoded
            // without line breaks.
            bt = new byte[fis.available()];
            fis.read(bt);
            return Base64.encodeToString(bt, Base64.NO_WRAP);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed whether encoding returned or an exception was caught; a close
            // failure is only printed.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取SDK版本号 *
     * @param callback callback
     */
    @JSMethod(uiThread = false)
    public JSCallback getVersion(JSCallback callback) {

        // Invokes the callback once with the SDK version string and returns the same callback
        // object.
        callback.invoke(JMessageClient.getSdkVersionString());

        return callback;
    }

    /**
     * 用户名注册
     *
     * @param options
     */
    @JSMethod(uiThread = false)
    public void registerWithUsername(JSONObject options, final JSCallback jsSuccessCallback, final JSCallback jsFailCallback) {
        // Only an exact empty string is rejected here; a missing key gives null, which passes
        // these checks and goes to the SDK call.
        final JSONObject map = new JSONObject();
        if ("".equals(options.getString("username"))) {
            map.put("errorCode", 1);
            map.put("errorMsg", "用户名不能为空");
            jsFailCallback.invoke(map);
            return;
        }
        if ("".equals(options.getString("password"))) {
            map.put("errorCode", 1);
            map.put("errorMsg", "密码不能为空");
            jsFailCallback.invoke(map);
            return;
        }

        // The SDK reports asynchronously; status 0 goes to the success callback and any other
        // status, with its description, to the failure callback.
        JMessageClient.register(options.getString("username"), options.getString("password"), new BasicCallback() {
            @Override
            public void gotResult(int status, String desc) {
                JSONObject map = new JSONObject();
                map.put("errorCode", status);
                map.put("errorMsg", desc);
                if (status == 0) {
                    jsSuccessCallback.invoke(map);
                } else {
                    jsFailCallback.invoke(map);
                }
            }
        });
    }

    /**
     * 用户名登录
     *
     * @param options
     */
    @JSMethod(uiThread = false)
    public void loginWithUsername(JSONObject options, final JSCallback jsSuccessCallback, final JSCallback jsFailCallback) {
        // Same validation as registerWithUsername: only an empty username or password is rejected
        // before the SDK is called.
        final JSONObject map = new JSONObject();
        if ("".equals(options.getString("username"))) {
            map.put("errorCode", 1);
            map.put("errorMsg", "用户名不能为空");
            jsFailCallback.invoke(map);
            return;
        }
        if ("".equals(options.getString("password"))) {
            map.put("errorCode", 1);
            map.put("errorMsg", "密码不能为空");
            jsFailCallback.invoke(map);
            return;
        }
        // Login result is passed through as errorCode and errorMsg, split by status 0 into success
        // or failure.
        JMessageClient.login(options.getString("username"), options.getString("password"), new BasicCallback() {
            @Override
            public void gotResult(int status, String desc) {
                JSONObject map = new JSONObject();
                map.put("errorCode", status);
                map.put("errorMsg", desc);
                if (status == 0) {
                    jsSuccessCallback.invoke(map);
                } else {
                    jsFailCallback.invoke(map);
                }
            }
        });
    }

    /**
     * 用户退出登录
     *
     * @param jsSuccessCallback
     * @param jsFailCallback
     */

    @JSMethod(uiThread = false)
    public void logout(JSCallback jsSuccessCallback, JSCallback jsFailCallback) {
        // logout is treated as synchronous: success is always reported right after it, and
        // jsFailCallback is never invoked.
        JMessageClient.logout();
        JSONObject map = new JSONObject();
        map.put("errorCode", 0);
        map.put("errorMsg", "用户已退出登录");
        jsSuccessCallback.invoke(map);
    }

    /**
     * 获取用户信息
     *
     * @param jsSuccessCallback
     * @param jsFailCallback
     */
    @JSMethod(uiThread = false)
    public void getMyInfo(JSCallback jsSuccessCallback, JSCallback jsFailCallback) {
        // getMyInfo returns null when no user is logged in; a UserInfo without a user name is
        // treated the same way.
        UserInfo myInfo = JMessageClient.getMyInfo();
        if (myInfo == null) {
            JSONObject map1 = new JSONObject();
            map1.put("data", null);
            map1.put("errorCode", 1);
            map1.put("errorMsg", "未登陆IM用户");
            jsFailCallback.invoke(map1);
        } else if (myInfo.getUserName() == null) {
            JSONObject map1 = new JSONObject();
            map1.put("data", null);
            map1.put("errorCode", 1);
            map1.put("errorMsg", "未登陆IM用户");
            jsFailCallback.invoke(map1);
        } else {
            // Null nickname, signature and avatar become empty strings so JS always gets strings
            // for them; gender is put as the SDK enum.
            JSONObject map = new JSONObject();
            map.put("username", myInfo.getUserName());
            map.put("nickname", myInfo.getNickname() == null ? "" : myInfo.getNickname());
            map.put("gender", myInfo.getGender());
            map.put("signature", myInfo.getSignature() == null ? "" : myInfo.getSignature());
            map.put("avatar", myInfo.getAvatar() == null ? "" : myInfo.getAvatar());
            JSONObject map1 = new JSONObject();
            map1.put("data", map);
            map1.put("errorCode", 0);
            map1.put("errorMsg", "获取信息成功");
            jsSuccessCallback.invoke(map1);
        }

    }

    /**
     * 用户资料更改
     *
     * @param info
     * @param jsSuccessCallback
     * @param jsFailCallback
     */
    @JSMethod(uiThread = false)
    public void updateUserInfo(JSONObject info, final JSCallback jsSuccessCallback, final JSCallback jsFailCallback) {
        // Without a logged-in user nothing is sent and only the failure callback fires.
        UserInfo myInfo = JMessageClient.getMyInfo();
        if (myInfo == null) {
            JSONObject map1 = new JSONObject();
            map1.put("data", null);
            map1.put("errorCode", 1);
            map1.put("errorMsg", "未登陆IM用户");
            jsFailCallback.invoke(map1);
            return;
        }
        // Each changed field is sent as its own updateMyInfo request, in the order nickname,
        // gender, signature. All of them share the one myInfo object. pending counts the requests
        // not yet answered, plus this call itself; the last one to finish reports success, the
        // first failure reports failure, and nothing is reported after it.
        final AtomicInteger pending = new AtomicInteger(1);
        // An empty or missing nickname leaves that field untouched and sends no request for it.
        if (!TextUtils.isEmpty(info.getString("nickname"))) {
            myInfo.setNickname(info.getString("nickname"));
            // Example: with nickname and signature given, pending goes 1 to 2 to 3, the method's
            // own decrement brings it to 2, and the second callback to succeed drops it to 0 and
            // reports success.
            pending.incrementAndGet();
            JMessageClient.updateMyInfo(UserInfo.Field.nickname, myInfo, new BasicCallback() {
                @Override
                public void gotResult(int status, String desc) {
                    JSONObject map = new JSONObject();
                    if (status == 0) {
                        map.put("errorCode", 0);
                        map.put("errorMsg", "修改成功");
                        if (pending.decrementAndGet() == 0) {
                            jsSuccessCallback.invoke(map);
                        }
                    } else {
                        map.put("errorCode", status);
                        map.put("errorMsg", desc);
                        // getAndSet(-1) marks the batch as failed, so later successes can never
                        // count down to 0 and only the first failure reaches JS.
                        if (pending.getAndSet(-1) > 0) {
                            jsFailCallback.invoke(map);
                        }
                    }
                }

            });
        }

        // gender is applied whenever the key holds an integer; 1 maps to female and any other
        // value, such as 0 or 2, maps to male.
        if (info.getInteger("gender") != null) {
            myInfo.setGender(info.getInteger("gender") == 1 ? UserInfo.Gender.female : UserInfo.Gender.male);
            pending.incrementAndGet();
            JMessageClient.updateMyInfo(UserInfo.Field.gender, myInfo, new BasicCallback() {
                @Override
                public void gotResult(int status, String desc) {
                    JSONObject map = new JSONObject();
                    if (status == 0) {
                        map.put("errorCode", 0);
                        map.put("errorMsg", "修改成功");
                        if (pending.decrementAndGet() == 0) {
                            jsSuccessCallback.invoke(map);
                        }
                    } else {
                        map.put("errorCode", status);
                        map.put("errorMsg", desc);
                        if (pending.getAndSet(-1) > 0) {
                            jsFailCallback.invoke(map);
                        }
                    }
                }

            });
        }

        // As with nickname, an empty or missing signature is skipped.
        if (!TextUtils.isEmpty(info.getString("signature"))) {
            myInfo.setSignature(info.getString("signature"));
            pending.incrementAndGet();
            JMessageClient.updateMyInfo(UserInfo.Field.signature, myInfo, new BasicCallback() {
                @Override
                public void gotResult(int status, String desc) {
                    JSONObject map = new JSONObject();
                    if (status == 0) {
                        map.put("errorCode", 0);
                        map.put("errorMsg", "修改成功");
                        if (pending.decrementAndGet() == 0) {
                            jsSuccessCallback.invoke(map);
                        }
                    } else {
                        map.put("errorCode", status);
                        map.put("errorMsg", desc);
                        if (pending.getAndSet(-1) > 0) {
                            jsFailCallback.invoke(map);
                        }
                    }
                }

            });

        }

        // This summary result is sent only when no update above is still waiting or has failed.
        JSONObject map = new JSONObject();
        // If no field was given, pending drops from 1 to 0 here and this summary is the only
        // success reported.
        map.put("errorCode", 0);
        map.put("errorMsg", "更新信息成功");
        if (pending.decrementAndGet() == 0) {
            jsSuccessCallback.invoke(map);
        }
    }


    /**
     * 修改用户密码
     *
     * @param options         oldPassword、newPassword
     * @param jsSuccessCallback
     * @param jsFailCallback
     */
    @JSMethod(uiThread = false)
    public void updateUserPassword(JSONObject options, final JSCallback jsSuccessCallback, final JSCallback jsFailCallback) {
        // Both passwords must be non-empty strings; newPassword is checked first, so its message
        // wins when both are empty.
        final JSONObject map = new JSONObject();
        if ("".equals(options.getString("newPassword"))) {
            map.put("errorCode", 1);
            map.put("errorMsg", "新密码不能为空");
            jsFailCallback.invoke(map);
            return;
        }
        if ("".equals(options.getString("oldPassword"))) {
            map.put("errorCode", 1);
            map.put("errorMsg", "旧密码不能为空");
            jsFailCallback.invoke(map);
            return;
        }

        // The SDK is called with old password first, then new; the result is reported
        // asynchronously by status.
        JMessageClient.updateUserPassword(options.getString("oldPassword"), options.getString("newPassword"), new BasicCallback() {
            @Override
            public void gotResult(int status, String desc) {
                JSONObject map = new JSONObject();
                if (status == 0) {
                    map.put("errorCode", 0);
                    map.put("errorMsg", "修改成功");
                    jsSuccessCallback.invoke(map);
                } else {
                    map.put("errorCode", status);
                    map.put("errorMsg", desc);
                    jsFailCallback.invoke(map);
                }
            }

        });
    }


    /**
     * 依据用户id创建一个单聊会话 *
     *
     * @param id              *
     * @param jsSuccessCallback *
     * @param jsFailCallback    *
     */
    @JSMethod(uiThread = false)
    public void skipToSingleChat(String id, JSCallback jsSuccessCallback, JSCallback jsFailCallback) {

        // Only a null id is rejected here; an empty string is passed to createSingleConversation.
        JSONObject map = new JSONObject();
        if (id == null) {
            map.put("errorCode", 1);
            map.put("errorMsg", "用户名不能为空");
            jsFailCallback.invoke(map);
            return;
        }
        Conversation cv = Conversation.createSingleConversation(id);
        if (cv == null) {
            map.put("errorCode", 1);
            map.put("errorMsg", "创建会话失败");
            jsFailCallback.invoke(map);
            return;
        } else {
            JSONObject map1 = new JSONObject();
            // The target is cast to UserInfo because a single conversation targets a user; when it
            // is null, fromUser is sent as an empty object.
            UserInfo userInfo = (UserInfo) cv.getTargetInfo();
            if (userInfo != null) {
                map1.put("nickname", userInfo.getNickname());
                map1.put("signature", userInfo.getSignature());
                map1.put("username", userInfo.getUserName());
                map1.put("avatar", userInfo.getAvatar());
                map1.put("gender", userInfo.getGender());
            }

            JSONObject map2 = new JSONObject();
            map2.put("title", cv.getTitle());
            map2.put("fromUser", map1);
            map.put("data", map2);
            map.put("errorCode", 0);
            map.put("errorMsg", "创建会话成功");
            jsSuccessCallback.invoke(map);
        }
    }

    /**
     * 获取所有会话
     *
     * @param jsSuccessCallback *
     */
    @JSMethod(uiThread = false)
    public void getAllConversations(JSCallback jsSuccessCallback) {
        // Builds one entry per conversation in the order getConversationList returns them.
        JSONArray list = new JSONArray();
        for (Conversation cv : JMessageClient.getConversationList()) {
            JSONObject map = new JSONObject();
            // Only single conversations fill fromUser; other conversation types get an empty
            // fromUser object.
            if (cv.getType() == ConversationType.single) {
                UserInfo userInfo = (UserInfo) cv.getTargetInfo();
                map.put("username", userInfo.getUserName());
                map.put("nickname", userInfo.getNickname());
                map.put("signature", userInfo.getSignature());
                map.put("avatar", userInfo.getAvatar());
                map.put("gender", userInfo.getGender());
            }
            JSONObject map1 = new JSONObject();
            map1.put("title", cv.getTitle());
            map1.put("lastMessage", cv.getLatestText());
            map1.put("lastTime", cv.getLastMsgDate());
            map1.put("fromUser", map);
            // The key is spelled unreadCound, and JS code reading the count must use that
            // spelling.
            map1.put("unreadCound", cv.getUnReadMsgCnt());
            map1.put("chatType", cv.getType());
            list.add(map1);
        }
        // invokeAndKeepAlive lets the same JS function be called again by later
        // getAllConversations calls.
        jsSuccessCallback.invokeAndKeepAlive(list);
    }


    /**
     * 获取单个用户会话 *
     *
     * @param username
     * @param jsSuccessCallback
     * @param jsFailCallback
     */
    @JSMethod(uiThread = false)
    public void getSingleConversation(String username, JSCallback jsSuccessCallback, JSCallback jsFailCallback) {
        // Only an empty string is rejected; the conversation lookup then decides between success
        // and no record.
        final JSONObject map = new JSONObject();
        if ("".equals(username)) {
            map.put("errorCode", 1);
            map.put("errorMsg", "用户名不能为空");
            jsFailCallback.invoke(map);
            return;
        }
        Conversation cv = JMessageClient.getSingleConversation(username);
        if (cv != null) {
            // data holds the SDK Message object itself, not the JSON form built by
            // processMessageToArray.
            map.put("data", cv.getLatestMessage());
            map.put("errorCode", 0);
            map.put("errorMsg", "获取会话成功");
            jsSuccessCallback.invoke(map);
        } else {
            map.put("data", null);
            map.put("errorCode", 1);
            map.put("errorMsg", "暂无记录");
            jsFailCallback.invoke(map);
        }
    }

    /**
     * 创建单聊文本消息 *
     *
     * @param username 对方用户名 *
     * @param content  消息内容 *
     * @return Message
     */
    private Message CreateSingleTextMessage(String username, String content) {
        // Stores the created message in the message field as well as returning it.
        message = JMessageClient.createSingleTextMessage(username, content);
        return message;
    }

    /**
     * Base64转图片
     *
     * @param base64String
     * @return
     */
    public static Bitmap base64ToBitmap(String base64String) {
        // The input must contain a comma; the text between the first and second comma is decoded,
        // as in a data URL such as a base64 image prefix followed by its payload.
        String[] imgInfo = base64String.split(",");
        byte[] imageFile = Base64.decode(imgInfo[1], Base64.DEFAULT);
        // Returns whatever BitmapFactory decodes from the bytes, which is null when they are not
        // an image.
        return BitmapFactory.decodeByteArray(imageFile, 0, imageFile.length);
    }

    private Message CreateSingleImageMessage(String username, String base64String) {
        // An existing conversation is reused and a new one is created only when none exists, so
        // the image message always has a conversation to belong to.
        Conversation conv = JMessageClient.getSingleConversation(username);
        if (conv == null) {
            conv = Conversation.createSingleConversation(username);
        }

        // The image is decoded from Base64 into a Bitmap before ImageContent is built from it.
        return conv.createSendMessage(new ImageContent(base64ToBitmap(base64String)));
    }


    /**
     * Registers the completion callback before calling sendMessage, so the result cannot arrive
     * before a listener is attached.
     */
    public void SendMessage(Message msg, final JSCallback jsSuccessCallback) {
        // 设置消息发送完成的回调
        msg.setOnSendCompleteCallback(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                // Only response code 0 produces a JS event; other codes end without any callback.
                if (responseCode == 0) {
                    // 消息发送成功
                    JSONObject dataArr = processMessageToArray(msg, false);
                    // The message is converted after completion, so its status reflects the
                    // finished send.
                    onSendMessageResponseCallback.invokeAndKeepAlive(dataArr);
                }
            }
        });
        JMessageClient.sendMessage(msg);
    }


    /**
     * 发送文本消息 *
     *
     * @param options           options *
     * @param jsSuccessCallback * 消息发送的回调会被执行
     */
    @JSMethod(uiThread = false)
    public void sendSingleTextMessage(JSONObject options, JSCallback jsSuccessCallback) {

        // 获取用户名
        String username = options.getString("username");
        // 获取消息内容
        String content = options.getString("content") == null ? "" : options.getString("content").trim();
        //返回给js的数据
        JSONObject map = new JSONObject();
        // Validation errors are reported through the same callback as success, with errorCode 1,
        // because this method takes no failure callback.
        if (TextUtils.isEmpty(username)) {
            map.put("errorCode", 1);
            map.put("errorMsg", "用户名不能为空");
            jsSuccessCallback.invoke(map);
            return;
        }
        // content is trimmed first, so whitespace-only text is rejected as empty.
        if (TextUtils.isEmpty(content)) {
            map.put("errorCode", 1);
            map.put("errorMsg", "内容不能为空");
            jsSuccessCallback.invoke(map);
            return;
        }
        // 创建一个文本消息
        Message message = JMessageClient.createSingleTextMessage(username, content);
        // 发送消息
        JMessageClient.sendMessage(message);

        // The JSON is built right after sendMessage returns, so its status is whatever the message
        // holds at that moment rather than the final send result.
        JSONObject map1 = processMessageToArray(message, false);
        map.put("data", map1);
        map.put("errorCode", 0);
        map.put("errorMsg", "已发送");
        jsSuccessCallback.invoke(map);
    }

    /**
     * 发送图片消息
     *
     * @param options           options
     * @param jsSuccessCallback jsSuccessCallback
     */
    @JSMethod(uiThread = false)
    public void sendSingleImageMessage(JSONObject options, JSCallback jsSuccessCallback) {
        //返回给js的数据
        JSONObject map = new JSONObject();
        // Only null values are rejected here; an empty content string goes on to Base64 decoding.
        if (options.getString("username") == null) {
            map.put("errorCode", 1);
            map.put("errorMsg", "用户名不能为空");
            jsSuccessCallback.invoke(map);
        } else if (options.getString("content") == null) {
            map.put("errorCode", 1);
            map.put("errorMsg", "内容不能为空");
            jsSuccessCallback.invoke(map);
        } else {
            // 创建图片消息
            Message imageMessage = CreateSingleImageMessage(options.getString("username"), options.getString("content"));
            // The final send result arrives later through onSendMessageResponseCallback, set up
            // inside SendMessage.
            SendMessage(imageMessage, jsSuccessCallback);
            // Reported right after sending starts, so errorCode 0 means the send was started, not
            // that it was delivered.
            map.put("errorCode", 0);
            map.put("errorMsg", "已发送");
            jsSuccessCallback.invoke(map);
        }
    }


    /**
     * 获取所有消息 *
     *
     * @param username 用户名 *
     * @param jsSuccessCallback * 拉取成功 *
     * @param jsFailCallback    * 拉取失败 *
     */
    @JSMethod(uiThread = false)
    public void getAllMessages(@NonNull String username, JSCallback jsSuccessCallback, JSCallback jsFailCallback) {
        // 对方为空
        JSONObject map = new JSONObject();
        // Each failure path here sends data as null along with errorCode 1.
        if ("".equals(username)) {
            map.put("data", null);
            map.put("errorCode", 1);
            map.put("errorMsg", "用户名不能为空");
            jsFailCallback.invoke(map);
            return;
        }
        // 获取会话
        Conversation cv = JMessageClient.getSingleConversation(username);
        // A missing conversation and an empty conversation are reported with different messages:
        // no record versus empty.
        if (cv == null) {
            // 未获取到会话
            map.put("data", null);
            map.put("errorCode", 1);
            map.put("errorMsg", "暂无记录");
            jsFailCallback.invoke(map);
            return;
        }
        // getAllMessage returns the whole local history, all converted in one pass.
        List<Message> ms = cv.getAllMessage();
        if (ms.size() < 1) {
            // 会话消息个数为空
            map.put("data", null);
            map.put("errorCode", 1);
            map.put("errorMsg", "empty");
            jsFailCallback.invoke(map);
            return;
        }

        // haveHead is true for history; the converter builds the same fields either way.
        JSONArray msArr = new JSONArray();
        for (Message message : ms) {
            msArr.add(processMessageToArray(message, true));
        }
        map.put("data", msArr);
        map.put("errorCode", 0);
        map.put("errorMsg", "拉取消息成功");
        jsSuccessCallback.invoke(map);
    }

    /**
     * 根据条件获取指定单聊会话内的消息记录
     *
     * @param options           一并传入对象 offset 起始位置，limit从起始位置之后所要获取的消息记录数
     * @param jsSuccessCallback jsSuccessCallback
     * @param jsFailCallback    jsFailCallback
     */
    @JSMethod(uiThread = false)
    public void getMessages(JSONObject options, JSCallback jsSuccessCallback, JSCallback jsFailCallback) {
        // Unlike getAllMessages, a missing conversation here omits the data key.
        JSONObject map = new JSONObject();
        String username = options.getString("username");
        // A missing username is null and passes this check, reaching getSingleConversation.
        if ("".equals(username)) {
            map.put("data", null);
            map.put("errorCode", 1);
            map.put("errorMsg", "用户名不能为空");
            jsFailCallback.invoke(map);
            return;
        }
        // 获取会话
        Conversation cv = JMessageClient.getSingleConversation(username);
        // Messages come newest first; getIntValue yields 0 for a missing offset or limit key.
        if (cv == null) {
            // 未获取到会话
            map.put("errorCode", 1);
            map.put("errorMsg", "获取会话失败");
            jsFailCallback.invoke(map);
            return;
        }
        //  通过getMessagesFromNewest接口可以遍历会话内所有 从新到旧 的消息。
        List<Message> ms = cv.getMessagesFromNewest(options.getIntValue("offset"), options.getIntValue("limit"));
        // An empty page goes to the failure callback with errorCode 0 and an empty array, so JS
        // should check data rather than only the callback used.
        if (ms.size() < 1) {
            // 会话消息个数为空
            map.put("data", new JSONArray());
            map.put("errorCode", 0);
            map.put("errorMsg", "empty");
            jsFailCallback.invoke(map);
            return;
        }

        JSONArray msArr = new JSONArray();
        for (Message message : ms) {
            msArr.add(processMessageToArray(message, true));
        }
        map.put("data", msArr);
        map.put("errorCode", 0);
        map.put("errorMsg", "拉取消息成功");
        jsSuccessCallback.invoke(map);

    }

    /**
     * 设置用户消息已读
     * @param options options
     * @param jsSuccessCallback callback
     * @param jsFailCallback callback
     */
    @JSMethod(uiThread = false)
    public void setHaveRead(JSONObject options, JSCallback jsSuccessCallback, JSCallback jsFailCallback) {
        // Both values are read as strings; only null is rejected, not empty strings.
        String username = options.getString("username");
        String messageId = options.getString("messageId");

        JSONObject map = new JSONObject();
        if (username == null) {
            map.put("errorCode", 1);
            map.put("errorMsg", "用户名不能为空");
            jsFailCallback.invoke(map);
            return;
        }
        if (messageId == null) {
            map.put("errorCode", 1);
            map.put("errorMsg", "消息ID不能为空");
            jsFailCallback.invoke(map);
            return;
        }
        // The lookup is by username, so the message id is resolved only inside that user's single
        // conversation.
        Conversation cv = JMessageClient.getSingleConversation(username);
        if (cv == null) {
            map.put("errorCode", 1);
            map.put("errorMsg", "获取会话失败");
            jsFailCallback.invoke(map);
            return;
        }
        // messageId is taken in the "msg_42" form produced by processMessageToArray, or as the
        // plain integer string "42".
        Message message = cv.getMessage(Integer.parseInt(messageId.replace("msg_", "")));
        // When no message has that id, neither callback is invoked.
        if (message != null) {
            // setHaveRead reports asynchronously; its status and description are passed through
            // unchanged.
            message.setHaveRead(new BasicCallback() {
                @Override
                public void gotResult(int status, String desc) {
                    JSONObject map = new JSONObject();
                    //处理消息
                    map.put("errorCode", status);
                    map.put("errorMsg", desc);
                    if (status == 0) {
                        jsSuccessCallback.invoke(map);
                    } else {
                        jsFailCallback.invoke(map);
                    }
                }
            });
        }
    }

    /**
     * 用来重置某个会话中所有未读消息的个数。
     *
     * @param username          username
     * @param jsSuccessCallback genSuccessCallback
     */
    @JSMethod(uiThread = false)
    public void clearUnreadCount(String username, JSCallback jsSuccessCallback) {
        // Every outcome is reported through the one callback, told apart by errorCode 0 or 1.
        JSONObject map = new JSONObject();
        // Obtains the conversation through createSingleConversation, so the conversation is found
        // by username.
        Conversation conversation = Conversation.createSingleConversation(username);
        if (conversation == null) {
            map.put("errorCode", 1);
            map.put("errorMsg", "获取会话失败");
            jsSuccessCallback.invoke(map);
            return;
        }
        // resetUnreadCount returns a boolean, which picks errorCode 0 or 1.
        if (conversation.resetUnreadCount()) {
            map.put("errorCode", 0);
            map.put("errorMsg", "会话未读消息已重置");
            jsSuccessCallback.invoke(map);
        } else {
            map.put("errorCode", 1);
            map.put("errorMsg", "重置失败");
            jsSuccessCallback.invoke(map);
        }
    }

    /**
     * 处理Message 返回JSONObject
     *
     * @param message  message
     * @param haveHead 标记是否需要头像
     * @return JSONObject
     */
    private JSONObject processMessageToArray(final Message message, boolean haveHead) {
        // 消息类型转为字符串
        String messageType = "";
        // 消息类型描述
        String messageString = "";
        // 状态转化
        int statusCode = 0;
        // statusCode and statusString keep 0 and an empty string for any status the switch below
        // does not list.
        String statusString = "";
        String isReceivedString;
        String flagString;
        // 消息类型映射
        if (message.getContentType() == ContentType.eventNotification) {

            // 事件消息
            EventNotificationContent content = (EventNotificationContent) message.getContent();

            // 获取到事件(加人/减人/加群/等等一系列信息通过文本形式返回):
            messageString = content.getEventText();

        } else {
            // Content types not listed here leave messageType and messageString empty.
            switch (message.getContentType()) {
                // 文本消息
                case text:
                    // Text is the only type whose real content goes into messageString; the others
                    // get a fixed label.
                    messageType = "text";
                    TextContent textContent = (TextContent) message.getContent();
                    messageString = textContent.getText();
                    break;
                // 图片消息
                case image:
                    // The JSON is returned at once with the label, while the thumbnail arrives
                    // later through the download callback, so every conversion of an image message
                    // starts a download.
                    messageType = "image";
                    messageString = "【图片】";
                    ImageContent imageContent = (ImageContent) message.getContent();
                    // 异步下载缩略图，完成后以Base64回传给js
                    imageContent.downloadThumbnailImage(message, new DownloadCompletionCallback() {
                        // onComplete runs asynchronously after this method has returned.
                        @Override
                        public void onComplete(int status, String desc, File file) {
                            /*
                            status――文件下载状态返回的状态码，0成功
                            desc――状态描述
                            file――文件类
                            */
                            if (status == 0) {
                                // This payload carries the bare numeric messageId together with
                                // serverMessageId, so JS must match it to the earlier message by
                                // those keys.
                                JSONObject map = new JSONObject();
                                map.put("serverMessageId", message.getServerMessageId());
                                map.put("messageId", message.getId());
                                map.put("content", file2Base64(file));
                                map.put("type", "image");
                                // A failed download sends nothing to JS.
                                messageDownloadCallback.invokeAndKeepAlive(map);
                            }

                        }
                    });

                    break;
                // 语音消息
                case voice:
                    messageType = "voice";
                    messageString = "【语音】";
                    break;
                case custom:
                    messageType = "customize";
                    messageString = "【自定义消息】";
                    break;
                case file:
                    messageType = "file";
                    messageString = "【文件】";
                    break;
                case location:
                    messageType = "location";
                    messageString = "【位置】";
                    break;
            }
        }
        // Maps SDK statuses to numeric codes; for example send_success gives 5 and receive_success
        // gives 8.
        switch (message.getStatus()) {
            // 消息初始状态
            case send_draft:
                // send_draft keeps statusCode 0 but sets its own description.
                statusString = "发送息创建时的初始状态";
                break;
            // 消息正在发送过程中
            case send_going:
                statusCode = 1;
                statusString = "消息正在发送过程中. UI 一般显示进度条";
                break;
            //消息发送失败
            case send_fail:
                // Send codes are 1, 4 and 5, and receive codes are 6, 8 and 9, so values 2, 3 and
                // 7 never come from this switch.
                statusCode = 4;
                statusString = "消息发送失败";
                break;
            // 消息发送成功
            case send_success:
                statusCode = 5;
                statusString = "消息发送成功";
                break;
            // 接收中的消息（还在处理）
            case receive_going:
                statusCode = 6;
                statusString = "接收中的消息（还在处理）";
                break;
            // 接收成功
            case receive_success:
                statusCode = 8;
                statusString = "接收发送成功";
                break;
            case receive_fail:
                statusCode = 9;
                statusString = "接收发送失败";
                break;
        }

        // 是否为接收消息
        if (message.getContentType() == ContentType.eventNotification) {
            // Event notifications are labelled as events, although isReceived below is still taken
            // from the message status.
            isReceivedString = "事件";
        } else {
            // Example: a receive_success message gives the receive label and isReceived true;
            // send_success gives the send label and false.
            isReceivedString = MessageStatus.isReceiveStatus(message.getStatus()) ? "接收" : "发送";
        }
        // 是否已读
        flagString = message.haveRead() ? "已读" : "未读";

        // 用户
        UserInfo fromUser = message.getFromUser();

        // fromUser is an empty object when the message has no sender, and fromName is then an
        // empty string.
        JSONObject map = new JSONObject();
        if(fromUser != null){
            map.put("username", fromUser.getUserName());
            map.put("nickname", fromUser.getNickname());
            map.put("signature", fromUser.getSignature());
            map.put("avatar", fromUser.getAvatar());
            map.put("gender", fromUser.getGender());
        }


        // The target is a UserInfo for single conversations; for any other target, toUser is sent
        // as an empty object.
        UserInfo toUser = message.getTargetInfo() instanceof UserInfo ? (UserInfo) message.getTargetInfo() : null;
        // mapTo uses the same five keys as the sender map so JS can read both the same way.
        JSONObject mapTo = new JSONObject();
        if (toUser != null) {
            mapTo.put("username", toUser.getUserName());
            mapTo.put("nickname", toUser.getNickname());
            mapTo.put("signature", toUser.getSignature());
            mapTo.put("avatar", toUser.getAvatar());
            mapTo.put("gender", toUser.getGender());
        }

        // messageId is sent as "msg_" plus the local id, so local id 42 becomes "msg_42", the form
        // that setHaveRead takes back. The thumbnail download callback sends the bare numeric id
        // instead.
        JSONObject msg = new JSONObject();

        // 服务端消息id
        msg.put("serverMessageId", message.getServerMessageId());
        // 消息id
        msg.put("messageId", "msg_" + message.getId());
        // 消息类型
        msg.put("messageType", messageType);
        // 消息描述
        msg.put("messageString", messageString);
        // 发送者的用户名
        msg.put("fromName", fromUser == null ? "" : fromUser.getUserName());
        // 发送者
        msg.put("fromUser", map);
        // 接受者
        msg.put("toUser", mapTo);
        // 是否是接收的消息
        msg.put("isReceived", MessageStatus.isReceiveStatus(message.getStatus()));
        // 是否是接收的消息的描述
        msg.put("isReceivedString", isReceivedString);
        // 发送时间戳
        msg.put("timestamp", message.getCreateTime());
        // 是否已读
        msg.put("flag", message.haveRead());
        // 是否已读的描述
        msg.put("flagString", flagString);
        // 消息状态
        msg.put("status", statusCode);
        // 消息状态描述
        msg.put("statusString", statusString);

        // The returned object has no content beyond messageString; image data arrives separately,
        // as noted above.
        return msg;
    }

}
