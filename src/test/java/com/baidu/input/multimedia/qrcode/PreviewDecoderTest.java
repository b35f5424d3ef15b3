package com.baidu.input.multimedia.qrcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.padinput.MultiMediaActivityTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A camera frame's QR code is decoded, its text read in the charset its bytes fit. */
@RunWith(RobolectricTestRunner.class)
public class PreviewDecoderTest {
    @Test
    public void framesGiveTheirTextInTheCharsetItsBytesFit() throws Exception {
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                messages.add(Message.obtain(message));
            }
        };
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        PreviewDecoder decoder = new PreviewDecoder(handler, camera, new Rect());
        String chinese = "\u4e8c\u7ef4\u7801 ok";
        // a code holding GB2312 bytes with no charset named (each byte a Latin-1 character)
        String gbBytes = new String(chinese.getBytes("GB2312"), "ISO-8859-1");
        String[] sent = {gbBytes, chinese, "  plain text\r\n"};
        String[] read = {chinese, chinese, "plain text"};
        for (int i = 0; i < sent.length; i++) {
            decoder.onPreviewFrame(MultiMediaActivityTest.previewFrame(sent[i], size.width, size.height,
                    i == 0 ? "ISO-8859-1" : "UTF-8"), camera);
            ShadowLooper.idleMainLooper();
            assertEquals(DecodeHandler.FOUND_RESULT, messages.get(i).what);
            assertEquals(read[i], messages.get(i).obj);
        }
        // a frame with no code asks for the next one
        decoder.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
        ShadowLooper.idleMainLooper();
        assertEquals(DecodeHandler.NO_RESULT, messages.get(3).what);
    }
}
