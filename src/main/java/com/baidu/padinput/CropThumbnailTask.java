/*
 * Builds the default crop rectangle for the crop activity. run stores the crop view's image
 * matrix, derives a scale factor from a scaled copy of the source bitmap, inverts that factor, and
 * posts a HighlightUpdater to the activity's handler. addCropOverlay passes the stored matrix to a
 * new CropOverlay, so it needs run to have stored the matrix first. The overlay is centred on the
 * image and keeps the activity's aspect ratio when one is set.
 */
package com.baidu.padinput;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.baidu.input.theme.CropOverlay;

class CropThumbnailTask implements Runnable {
    final SimpleCropImageActivity activity;
    /**
     * Image matrix of the crop view, captured in run and handed to the overlay's setup.
     */
    Matrix matrix;
    /**
     * Starts at 1. createScaledBitmap shrinks it to fit a 256-pixel width, and run then inverts
     * it.
     */
    float scale;

    CropThumbnailTask(SimpleCropImageActivity activity) {
        this.activity = activity;
        scale = 1f;
    }


    final void addCropOverlay() {
        CropOverlay cropOverlay = new CropOverlay(activity.cropImageView);
        int imageWidth = activity.sourceBitmap.getWidth();
        int imageHeight = activity.sourceBitmap.getHeight();
        Rect imageRect = new Rect(0, 0, imageWidth, imageHeight);

        // 裁剪区域的默认值,距边框的最小距离
        // 如果定义了输出的宽高比例，那么按照这个比例设置，否则取图片的长宽最小的设置
        int cropWidth = Math.min(imageWidth, imageHeight) * 4 / 5;
        // The rectangle is square by default: for a 1000x600 image the side is 600*4/5 = 480.
        int cropHeight = cropWidth;
        // With a ratio set, the side on the larger aspect term keeps the default and the other
        // shrinks: aspect 16:9 gives height 480*9/16 = 270.
        if (activity.aspectX != 0 && activity.aspectY != 0) {
            if (activity.aspectX > activity.aspectY) {
                cropHeight = cropWidth * activity.aspectY / activity.aspectX;
            } else {
                cropWidth = cropHeight * activity.aspectX / activity.aspectY;
            }
        }

        // The rectangle is centred: (1000-480)/2 = 260 from the left and (600-270)/2 = 165 from
        // the top.
        int left = (imageWidth - cropWidth) / 2;
        int top = (imageHeight - cropHeight) / 2;
        RectF cropOverlayRf = new RectF(left, top, left + cropWidth, top + cropHeight);
        // The final flag is true only when both aspect values are non-zero.
        cropOverlay.setup(matrix, imageRect, cropOverlayRf, false, activity.aspectX != 0 && activity.aspectY != 0 );
        activity.cropImageView.add(cropOverlay);
    }


    private Bitmap createScaledBitmap() {
        if (null == activity.sourceBitmap) {
            return null;
        } else {
            // Only bitmaps wider than 256 pixels shrink: width 1024 gives scale 0.25, while
            // narrower ones keep their current scale.
            if (activity.sourceBitmap.getWidth() > 256) {
                scale = 256f / (float) activity.sourceBitmap.getWidth();
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            return Bitmap.createBitmap(activity.sourceBitmap, 0, 0, activity.sourceBitmap
                    .getWidth(), activity.sourceBitmap.getHeight(), matrix, true);
        }
    }

    public void run() {
        matrix = activity.cropImageView.getImageMatrix();
        Bitmap croppedImage = createScaledBitmap();
        // The inversion turns the 0.25 from a 1024-wide image into 4.
        scale = 1 / scale;
        if (croppedImage != null) {
            // Bitmap.createBitmap can return the source itself when no change is needed, and this
            // check keeps the source from being recycled.
            if (croppedImage != activity.sourceBitmap) {
                croppedImage.recycle();
            }
        }

        // Posting to the handler moves the overlay update onto the handler's thread.
        activity.handler.post(new HighlightUpdater(this));
    }
}
