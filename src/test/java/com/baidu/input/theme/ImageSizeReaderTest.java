package com.baidu.input.theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The size a picked photo is classified by, read from the headers of each format. */
public class ImageSizeReaderTest {
    private static byte[] image(String format, int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    @Test
    public void readsTheSizeOfEachFormatAndRefusesOthers() throws Exception {
        for (String format : new String[] {"png", "gif", "bmp", "jpg"}) {
            byte[] data = image(format, 321, 123);
            int[] size = new int[2];
            assertTrue(format, new ImageSizeReader(data, data.length).getSize(size));
            assertArrayEquals(format, new int[] {321, 123}, size);
        }
        int[] size = {7, 7};
        byte[] text = "not a picture at all".getBytes();
        assertFalse(new ImageSizeReader(text, text.length).getSize(size));
        // a PNG cut before its header's size fields
        byte[] cut = Arrays.copyOf(image("png", 321, 123), 18);
        assertFalse(new ImageSizeReader(cut, cut.length).getSize(size));
        assertArrayEquals(new int[] {7, 7}, size);
    }
}
