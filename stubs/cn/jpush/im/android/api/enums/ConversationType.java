// Stand-in for the JMessage SDK's ConversationType: the stand-in service keeps single conversations only.
package cn.jpush.im.android.api.enums;

public enum ConversationType {
    single
}
