package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The key-code and number syntax of the skin and keymap files. */
public class AsciiParserTest {
    private final AsciiParser parser = new AsciiParser() {
    };

    private int code(String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        return parser.decodeChar(data, data.length);
    }

    @Test
    public void decodesKeyCodes() {
        assertEquals('q', code("q"));
        assertEquals(0xF0000 | 36, code("F36"));
        assertEquals(0xB0000 | '3', code("B3"));
        assertEquals(12, code("K12"));
        assertEquals(0x20000, code("Z+sym"));
        assertEquals('中', code("中"));
        assertEquals(0x10000, code("www."));
    }

    @Test
    public void parsesNumberLists() {
        byte[] data = "-4,7,12".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new int[] {-4, 7, 12}, AsciiParser.parseSignedIntList(data, data.length, 3));
        assertArrayEquals(new int[] {4, 7}, AsciiParser.parseIntList(data, data.length, 2));
        byte[] rgb = "1a2B3c".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xFF1A2B3C, parser.parseHexColor(rgb, rgb.length));
    }
}
