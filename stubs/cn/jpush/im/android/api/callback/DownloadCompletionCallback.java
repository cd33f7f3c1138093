// Stand-in for the JMessage SDK's DownloadCompletionCallback: the answer to a download, status 0 for success.
package cn.jpush.im.android.api.callback;

import java.io.File;

public abstract class DownloadCompletionCallback {

    public abstract void onComplete(int status, String desc, File file);
}
