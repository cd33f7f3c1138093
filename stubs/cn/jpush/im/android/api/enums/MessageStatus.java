// Stand-in for the JMessage SDK's MessageStatus: where a message is on its way out or in.
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
    send_draft, send_going, send_fail, send_success, receive_going, receive_success, receive_fail;

    public static boolean isReceiveStatus(MessageStatus status) {
        return status == receive_going || status == receive_success || status == receive_fail;
    }
}
