// Stand-in for the JMessage SDK's BasicCallback: an answer of the IM service, code 0 for success.
package cn.jpush.im.api;

public abstract class BasicCallback {

    public abstract void gotResult(int responseCode, String responseMessage);
}
