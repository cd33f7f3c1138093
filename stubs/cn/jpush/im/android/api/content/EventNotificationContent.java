// Stand-in for the JMessage SDK's EventNotificationContent: the text of a group event. The stand-in
// service keeps single conversations only and makes no such events.
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public abstract class EventNotificationContent extends MessageContent {

    public abstract String getEventText();

    @Override
    public ContentType getContentType() {
        return ContentType.eventNotification;
    }
}
