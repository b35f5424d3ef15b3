/*
 * Static bitmap and task helpers for the theme screens. scaleAndCrop fits a source bitmap to a
 * target size in one of two ways: it centres a small source on a new canvas, or it scales the
 * source to cover the target and then centre-crops it; it can also recycle the inputs it no longer
 * needs. showProgressTask shows a non-cancelable indeterminate progress dialog and runs a task on
 * a new thread through BackgroundTask.
 */
package com.baidu.input.theme;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;

import java.io.Closeable;

public class ImageUtils {
    private ImageUtils() {
    }

    /**
     * 图片缩放并且剪裁以适应指定的目标大小
     */
    public static Bitmap scaleAndCrop(Matrix matrix, Bitmap source, int dst_width, int dst_height,
                                      boolean filter, boolean recycle) {

        // 创建新的目标bitmap
        Bitmap target;

        // A negative delta means the source is smaller than the target in that dimension.
        int deltaW = source.getWidth() - dst_width;
        int deltaH = source.getHeight() - dst_height;

        // 不放大且原始bitmap小于目标大小时
        if (!filter && (deltaW < 0 || deltaH < 0)) {
            target = Bitmap.createBitmap(dst_width, dst_height,
                    Bitmap.Config.ARGB_8888);
            // 按照居中进行图片绘制
            Canvas canvas = new Canvas(target);

            // 算出绘制区域
            int left = Math.max(0, deltaW / 2);
            // The source rectangle is the centred region, at most the target size. For example, a
            // 100x40 source into 60x60 gives deltaW 40 and deltaH -20, so bounds run from (20,0)
            // to (80,40).
            int top = Math.max(0, deltaH / 2);
            Rect bounds = new Rect(left, top, left
                    + Math.min(dst_width, source.getWidth()), top
                    + Math.min(dst_height, source.getHeight()));

            // 算出绘制位置
            int dLeft = (dst_width - bounds.width()) / 2;
            // Continuing the example, dLeft is (60-60)/2 = 0 and dTop is (60-40)/2 = 10, so the
            // strip is drawn from (0,10) to (60,50).
            int dTop = (dst_height - bounds.height()) / 2;
            canvas.drawBitmap(source, bounds, new Rect(dLeft, dTop, dst_width
                    - dLeft, dst_height - dTop), null);
            // 释放原始bitmap
            if (recycle) {
                source.recycle();
            }

        } else {
			float w = source.getWidth();
			float h = source.getHeight();
			Matrix m ;

			// The scale is taken on the axis that makes the source cover the target. A source with
			// a wider aspect than the target is scaled to the target height; otherwise it is
			// scaled to the target width.
			if ((w / h) > ((float) dst_width / dst_height)) {
				m = null;
				float scale = (float) dst_height / h;
				// Scales from 0.9 to 1 inclusive skip resizing, and the crop below trims the
				// excess. When a scale is needed, the caller's matrix is changed.
				if (scale < 0.9F || scale > 1) {
					m = matrix;
					m.setScale(scale, scale);
				}
			} else {
				m = null;
				float scale = (float) dst_width / w;
				if (scale < 0.9F || scale > 1) {
					m = matrix;
					m.setScale(scale, scale);
				}
			}

            Bitmap scaledBitmap = m != null ? Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true) : source;
            if (recycle && scaledBitmap != source) {
                // 释放原始bitmap
                source.recycle();
            }

            // 计算偏移值以便居中裁剪
            int dx = Math.max(0, scaledBitmap.getWidth() - dst_width);
            // The excess is split evenly on both sides to centre the crop. createBitmap throws
            // unless the scaled bitmap is at least dst_width by dst_height.
            int dy = Math.max(0, scaledBitmap.getHeight() - dst_height);
            target = Bitmap.createBitmap(scaledBitmap, dx / 2, dy / 2,
                    dst_width, dst_height);

            // 释放缩放的bitmap，此处要判断是否是原始bitmap（当不需要缩放的情况下，scaledBitmap会直接等于原始bitmap）
            if (target != scaledBitmap && (recycle || scaledBitmap != source)) {
                scaledBitmap.recycle();
            }
        }

        return target;
    }

    /**
     * Returns right after starting the thread. The dialog and the handler go to BackgroundTask
     * together with the task.
     */
    public static void showProgressTask(final MonitoredActivity activity, String
            title, String message, final Runnable task, Handler handler) {

        final ProgressDialog dialog = ProgressDialog.show(activity, title,
                message, true, false);
        Thread thread = new Thread(new BackgroundTask(
                activity, task, dialog, handler));
        thread.start();
    }

    /**
     * Null is ignored, and any Throwable from close is discarded.
     */
    public static void closeQuietly(Closeable obj) {
        try {
            if (obj != null) {
                obj.close();
            }
        } catch (Throwable e) {

        }
    }
}
