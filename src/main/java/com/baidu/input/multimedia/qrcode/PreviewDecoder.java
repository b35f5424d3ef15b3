/*
 * Receives single preview frames, turns the central part of the first width×height bytes into
 * opaque grey pixels and hands them to the barcode decoder. An empty decode posts NO_RESULT so
 * that the handler requests another frame. Otherwise the decoded bytes are read both as GB2312 and
 * as UTF-8, the reading with fewer suspect bytes wins, and the trimmed text is sent in
 * FOUND_RESULT.
 */
package com.baidu.input.multimedia.qrcode;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;

import com.baidu.android.barcode;

/**
 * 预览解码回调类
 * 对预览取到的图像进行分析,并将结果输出
 */
public final class PreviewDecoder implements Camera.PreviewCallback {

    private Handler handler;
    private int[] pixels; //预览图像的rgb矩阵
    private barcode decoder = new barcode();
    private Rect framingRect;


    /**
     * The buffer is sized from the preview size at construction; onPreviewFrame enlarges it if a
     * later frame is bigger.
     */
    public PreviewDecoder(Handler handler, Camera camera, Rect rect) {
        this.handler = handler;
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        //生成读取数组
        pixels = new int[size.width * size.height];
        framingRect = rect;
    }

    /**
     * 获取预览图像,并进行分析
     */
    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        //YUV灰度图像转换
        if (width * height > pixels.length) //图像大小变化,重新分配内存
        {
            pixels = new int[width * height];
        }

        // Only rows and columns from one fifth to four fifths are filled; 640x480 gives x 128 to
        // 511 and y 96 to 383, and other entries keep earlier values.
        int y1 = height / 5;
        int y2 = height * 4 / 5;
        int x1 = width / 5;
        int x2 = width * 4 / 5;

        //只分析预览图像中央区域的像素点
        for (int y = y1; y < y2; y++) {
            int dy = y * width;
            // Multiplying by 0x10101 copies the grey byte into R, G and B, and ORing 0xff000000
            // makes it opaque, so 0x80 becomes 0xff808080.
            for (int x = x1; x < x2; x++)
                pixels[dy + x] = (0xff & data[dy + x]) * 0x10101 | 0xff000000;
        }

        //图像处理
        byte[] source = new byte[1500];
        // len is used as the count of bytes written into source; zero or less is treated as no
        // code found.
        int len = decoder.decode(pixels, source, width, height);

        if (len <= 0) {//没有数据
            handler.obtainMessage(DecodeHandler.NO_RESULT).sendToTarget();
        } else {
            String str;

            try {
                // Both readings use only the first len-1 bytes.
                String strGbk = new String(source, 0, len - 1, "GB2312");
                String strUTF = new String(source, 0, len - 1, "UTF-8");
                byte[] gbkBtes = strGbk.getBytes("GB2312");

                // A byte above 0xa0 starts a two-byte character and counts when above 0xd7; any
                // other byte counts if it is below 0x20 or is '?', which re-encoding puts in place
                // of unmappable characters.
                int count = 0;

                for (int i = 0; i < gbkBtes.length; i++) {
                    int _int = gbkBtes[i] & 0xff;
                    if (_int > 0xa0) {
                        if (_int < 0xa0 || _int > 0xd7)
                            ++count;
                        i++;
                        continue;
                    } else if (_int < 0x20 || _int == 0x3f)
                        ++count;
                }
                // The UTF-8 reading is re-encoded as GB2312 and scored the same way into count1.
                gbkBtes = strUTF.getBytes("GB2312");
                int count1 = 0;
                for (int i = 0; i < gbkBtes.length; i++) {
                    int _int = gbkBtes[i] & 0xff;
                    if (_int > 0xa0) {
                        if (_int < 0xa0 || _int > 0xd7)
                            ++count1;
                        i++;
                        continue;
                    } else if (_int < 0x20 || _int == 0x3f)
                        ++count1;
                }
                // The lower score wins, and a tie picks UTF-8.
                if (count < count1) str = strGbk;
                else str = strUTF;
            } catch (Exception e) {
                // An encoding error still ends in FOUND_RESULT, with null text.
                str = null;
            }

            if (str != null) {
                try {
                    str = str.trim();
                    str = str.replace("\r", "");
                } catch (Exception e) {
                }
            }
            // A null str reaches handleDecode unchanged through DecodeHandler.
            handler.obtainMessage(DecodeHandler.FOUND_RESULT, str).sendToTarget();
        }
    }
}
