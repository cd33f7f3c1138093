// Stand-in for the JMessage SDK's ImageContent: it keeps the picture, and a thumbnail download
// writes a small copy of it to a file in the app's cache.
package cn.jpush.im.android.api.content;

import android.app.ActivityThread;
import android.graphics.Bitmap;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.IMService;
import cn.jpush.im.android.api.model.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageContent extends MessageContent {

    private static final int THUMBNAIL_SIZE = 100;

    private final Bitmap bitmap;

    public ImageContent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.image;
    }

    /** Answers on the main Looper with the thumbnail's file, its longer side at most THUMBNAIL_SIZE. */
    public void downloadThumbnailImage(Message message, DownloadCompletionCallback callback) {
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File file = new File(ActivityThread.currentApplication().getCacheDir(), "thumbnail_" + message.getId() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            IMService.post(() -> callback.onComplete(0, "download completed", file));
        } catch (IOException e) {
            IMService.post(() -> callback.onComplete(IMService.DOWNLOAD_FAILED, e.toString(), null));
        }
    }
}
