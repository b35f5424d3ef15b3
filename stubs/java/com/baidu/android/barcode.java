/*
 * Stand-in for the outside barcode decoder library that PreviewDecoder calls (not part of the
 * project's sources). It does the decoding with com.google.zxing:core: the QR code in an ARGB
 * picture is read, and the code's payload is written out as bytes followed by one zero byte, the
 * way the caller expects (it drops the last byte).
 */
package com.baidu.android;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public final class barcode {

    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    public barcode() {
        // Byte segments without an ECI come back one char per byte, so the bytes are kept as sent.
        hints.put(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * Decodes the QR code in pixels (w x h, ARGB). Returns the count of bytes written to out: the
     * payload and a trailing zero byte; 0 when no code is found.
     */
    public int decode(int[] pixels, byte[] out, int w, int h) {
        Result result;
        try {
            LuminanceSource source = new RGBLuminanceSource(w, h, pixels);
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (Exception e) {
            return 0;
        } finally {
            reader.reset();
        }
        String text = result.getText();
        if (text == null || text.length() == 0) {
            return 0;
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // A code that declares its charset (ECI: symbology modifier 2, 4 or 6) has had all its
        // segments decoded in that charset by zxing; its whole text goes out as UTF-8.
        if ("]Q2]Q4]Q6".contains(String.valueOf(result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER)))) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            payload.write(bytes, 0, bytes.length);
        } else for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= 0xFF) {
                payload.write(c);
            } else {
                // Kanji segments come back decoded; they go out as UTF-8.
                int end = i + 1;
                if (Character.isHighSurrogate(c) && end < text.length()) {
                    end++;
                }
                byte[] bytes = text.substring(i, end).getBytes(StandardCharsets.UTF_8);
                payload.write(bytes, 0, bytes.length);
                i = end - 1;
            }
        }
        byte[] data = payload.toByteArray();
        int len = Math.min(data.length, out.length - 1);
        System.arraycopy(data, 0, out, 0, len);
        out[len] = 0;
        return len + 1;
    }
}
