/*
 * Downloads an image from a URL made of a resource prefix plus the given parameter, and decodes it
 * into a Bitmap held in a static field shared by all instances. sendUdp returns that bitmap, and
 * clearBitmap recycles and drops it. The loading flag is set when a task is created.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.input.pub.ResourceStrings;

import java.io.ByteArrayInputStream;

// 下载验证码图片并缓存为Bitmap
final public class CaptchaTask extends NetworkTask {
    private static Bitmap bitmap;
    
    public static boolean loading;
    
    public CaptchaTask(ListUiCallback connector, String param) {
        super(connector);
        taskType = 1;
        url = new StringBuilder(ResourceStrings.tabLabels[30])
            .append(param).toString();
        loading = true;
    }
    
    public final static Bitmap sendUdp() {
        return bitmap;
    }
    
    final public static void clearBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
    
    @Override
    protected final void dispatchResult(byte[] data) {
        // Null data keeps the previous bitmap and sends no callback. Otherwise the old bitmap is
        // recycled before the new one replaces it, and the UI gets type 1 with "true".
        if (data != null) {
            if (bitmap != null) {
                clearBitmap();
            }
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            if (callback != null) {
                callback.toUI(1, new String[] { "true" });
            }
        }
    }
}
