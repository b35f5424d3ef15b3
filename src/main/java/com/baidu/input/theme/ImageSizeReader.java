/*
 * Reads the pixel width and height of a PNG, GIF, BMP or JPEG image from its header bytes without
 * decoding the image. getSize tries each format's signature check in a fixed order, and each check
 * resets the read offset to 0 so that the next check and the matching size reader start at the
 * first byte. Every read goes through bounded helpers that advance offset only on success and
 * record the outcome in the ok flag, which callers test after a step or a group of steps. Only the
 * first length bytes of the array are considered.
 */
package com.baidu.input.theme;

public final class ImageSizeReader {

    /**
     * Bytes beyond n are ignored; n must not exceed b.length, since the helpers index data up to
     * length.
     */
    public ImageSizeReader(byte[] b, int n) {
        setData(b, n);
    }

    /**
     * On success, writes the width to ret[0] and the height to ret[1], so ret needs at least two
     * slots; on failure ret is left untouched. Detection expects offset to be 0, as it is after
     * construction.
     */
    public boolean getSize(int[] ret) {
        boolean ok = true;

        if (checkPng()) {
            ok = readPngSize();
        } else if (checkGif()) {
            ok = readGifSize();
        } else if (checkBmp()) {
            ok = readBmpHeader();
        } else if (checkJpeg()) {
            ok = readJpegSize();
        } else {
            ok = false;
        }

        if (ok) {
            ret[0] = width;
            ret[1] = height;
        }
        return ok;
    }

    /**
     * Skipping 16 bytes passes the 8-byte signature and the IHDR chunk's length and type, which
     * lands on the width and height, stored big-endian.
     */
    private boolean readPngSize() {
        skip(16);
        if (isOk()) {
            width = readInt(false);
            height = readInt(false);
            // A failed read consumes nothing, so if the width read failed the height read fails
            // too, and one check after both is enough.
            return isOk();
        }
        return false;
    }

    /**
     * Walks the marker segments that follow the 2-byte start marker until it reaches a baseline
     * (0xFFC0) or progressive (0xFFC2) start-of-frame segment.
     */
    private boolean readJpegSize() {
        skip(2);
        int marker, len = 0;
        boolean ok = false;
        while (offset < length) {
            marker = readUnsignedShort(false);
            len = readUnsignedShort(false);

            if (!isOk()) {
                break;
            }

            // In a start-of-frame segment, one precision byte comes before the height and width,
            // both big-endian.
            if (0xFFC0 == marker || 0xFFC2 == marker) {
                skip(1);
                height = readUnsignedShort(false);
                width = readUnsignedShort(false);
                ok = isOk();
                break;
            }

            // The segment length counts its own two bytes, which are already read, so a length of
            // 16 leaves 14 more bytes to skip.
            skip(len - 2);
        }
        return ok;
    }

    /**
     * Reports the size from the first image descriptor, not from the logical screen descriptor.
     */
    private boolean readGifSize() {
        byte b[] = new byte[10];
        short n;

        skip(6);
        // These 7 bytes are the logical screen descriptor, and b[4] is its packed field.
        readBytes(b, (short) 7);

        // Bit 0x80 marks a global color table of 2 << (b[4] & 7) RGB entries; for example, low
        // bits of 7 give 256 entries and 768 bytes to skip.
        if (0 != (b[4] & 0x80)) {
            n = (short) ((2 << (b[4] & 7)) * 3);
            skip(n);
            if (!isOk()) {
                return false;
            }
        }

        // Bytes that are not a trailer, an extension or an image separator are read past one at a
        // time, which also consumes the sub-block terminators.
        do {
            n = readByte();
            if (!isOk()) {
                break;
            }
            if (';' == n) {
                break;
            }

            if ('!' == n) {
                n = readByte();
                if (!isOk()) {
                    break;
                }
                // A comment extension is a chain of sub-blocks, each prefixed by its size and
                // ended by a zero size.
                if ((byte) 0xfe == n) {
                    short blockSize = 1;
                    do {
                        if (blockSize == 0) {
                            break;
                        }
                        blockSize = (short) (readByte() & 0xff);
                        skip(blockSize);
                    } while (isOk());
                }
                // The body of a graphic control extension is skipped using its size byte.
                if ((byte) 0xf9 == n) {
                    skip(readByte() & 0xff);
                    if (!isOk()) {
                        break;
                    }
                }
            }
        } while (',' != n);
        boolean ok = true;

        // The 9-byte image descriptor holds left, top, width and height as little-endian 16-bit
        // values, followed by a packed byte, so the width and height sit in bytes 4 to 7.
        readBytes(b, (short) 9);

        ok = isOk();
        if (ok) {
            // For example, the bytes 0x40 0x01 give 0x40 | (0x01 << 8) = 320.
            width = (b[4] & 0xff) | ((b[5] & 0xff) << 8);
            height = (b[6] & 0xff) | ((b[7] & 0xff) << 8);
        }

        return ok;
    }

    /**
     * Accepts only the 8-byte signature followed by a first chunk of length 13 whose type is IHDR;
     * offset is back at 0 on every return.
     */
    private boolean checkPng() {
        short buf[] = new short[9];

        readUnsignedBytes(buf, (short) 8);

        if (isOk()) {
            short header[] = {0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
            for (int i = 0; i < 8; i++) {
                if (header[i] != buf[i]) {
                    offset = 0;
                    return false;
                }
            }
        } else {
            return false;
        }

        boolean ok = false;
        int n = readInt(false);
        // The IHDR chunk always carries 13 data bytes, so the length field serves as part of the
        // signature.
        if (isOk() && 13 == n) {
            readUnsignedBytes(buf, (short) 4);

            if (isOk()) {
                short header[] = {0x49, 0x48, 0x44, 0x52, 0x00};
                for (int i = 0; i < 4; i++) {
                    if (header[i] != buf[i]) {
                        offset = 0;
                        return ok;
                    }
                }
                ok = true;
            }
        }
        offset = 0;
        return ok;
    }

    /**
     * Accepts data that starts with the JPEG start-of-image bytes 0xFF 0xD8.
     */
    private boolean checkJpeg() {
        short header[] = new short[2];

        readUnsignedBytes(header, (short) 2);
        boolean ok = isOk()
                    && (0xFF == header[0] && 0xD8 == header[1]);

        offset = 0;
        return ok;
    }

    /**
     * Needs six bytes: GIF followed by the version 87a or 89a.
     */
    private boolean checkGif() {
        byte header[] = new byte[10];
        boolean ok = false;

        readBytes(header, (short) 6);
        if (isOk()) {
            String s = new String(header, 0, 3);
            if (s.equals("GIF")) {
                s = new String(header, 3, 3);
                ok = (s.equals("87a") || s.equals("89a"));
            }
        }

        offset = 0;
        return ok;
    }

    /**
     * Accepts the recognised two-letter bitmap signatures; three bytes must be available even
     * though only two are compared.
     */
    private boolean checkBmp() {
        byte header[] = new byte[3];

        boolean ok = false;

        readBytes(header, (short) 3);

        if (!isOk()) {
            offset = 0;
            return false;
        }

        header[2] = 0;
        String s = new String(header, 0, 2);

        if (s.equals("BM") || s.equals("BA")
                || s.equals("CI") || s.equals("CP")
                || s.equals("IC") || s.equals("PT")) {
            ok = true;
        }

        offset = 0;
        return ok;
    }

    /**
     * Skipping 18 bytes passes the 14-byte file header and the 4-byte info header size, reaching
     * the width and height as little-endian 32-bit values.
     */
    private boolean readBmpHeader() {
        skip(18);

        if (!isOk()) {
            return false;
        }

        width = readInt(true);
        height = readInt(true);

        return isOk();
    }

    private byte data[];
    /**
     * offset is the next byte to read and length the usable byte count; width and height hold the
     * last size parsed.
     */
    private int offset, length, width, height;

    /**
     * Holds the result of the most recent read or skip only, so an earlier failure is not
     * remembered.
     */
    private boolean ok;

    /**
     * Advances only when n bytes remain; otherwise offset is unchanged.
     */
    private void skip(int n) {
        if ((length - offset) >= n) {
            offset += n;
            setOk(true);
        } else {
            setOk(false);
        }
    }

    private void setOk(boolean bok) {
        ok = bok;
    }

    private void setData(byte[] b, int len) {
        data = b;
        length = len;
        offset = 0;
    }

    private void readBytes(byte[] b, short len) {
        if ((length - offset) >= len) {
            System.arraycopy(data, offset, b, 0, len);
            offset += len;
            setOk(true);
        } else {
            setOk(false);
        }
    }

    private boolean isOk() {
        return this.ok;
    }

    /**
     * Widens each byte to the range 0..255 so it can be compared with values such as 0x89.
     */
    private void readUnsignedBytes(short[] s, short len) {
        if ((length - offset) >= len) {
            for (int i = 0; i < len; ++i) {
                s[i] = (short) (data[offset + i] & 0xFF);
            }
            offset += len;
            setOk(true);
        } else {
            setOk(false);
        }
    }

    /**
     * Returns 0 with ok false when no byte remains, so callers must test isOk to tell that apart
     * from a real zero byte.
     */
    private byte readByte() {
        byte n = 0;
        if ((length - offset) >= 1) {
            n = data[offset];
            ++offset;
            setOk(true);
        } else {
            setOk(false);
        }
        return n;
    }

    /**
     * With the flag true the first byte is the low byte, and with false it is the high byte; the
     * bytes 0x01 0x40 give 0x0140 = 320 with false and 0x4001 with true.
     */
    private int readUnsignedShort(boolean bigEdian) {
        int ret = 0;

        if ((length - offset) >= 2) {
            int b1 = data[offset] & 0xFF;
            int b2 = data[offset + 1] & 0xFF;

            if (bigEdian) {
                ret = (b1 | (b2 << 8)) & 0xFFFF;
            } else {
                ret = (b2 | (b1 << 8)) & 0xFFFF;
            }
            offset += 2;
            setOk(true);
        } else {
            setOk(false);
        }

        return ret;
    }

    /**
     * Follows the same byte-order rule for four bytes: false treats the first byte as most
     * significant, as PNG does, and true treats it as least significant, as BMP does. Masking each
     * shifted byte removes the sign extension of Java's signed byte.
     */
    private int readInt(boolean bigEdian) {
        int ret = 0;
        if ((this.length - offset) >= 4) {
            byte b1 = data[offset];
            byte b2 = data[offset + 1];
            byte b3 = data[offset + 2];
            byte b4 = data[offset + 3];

            if (bigEdian) {
                ret = ((b4 << 24) & 0xFF000000) | ((b3 << 16) & 0xFF0000) | ((b2 << 8) & 0xFF00) | (b1 & 0xFF);
            } else {
                ret = ((b1 << 24) & 0xFF000000) | ((b2 << 16) & 0xFF0000) | ((b3 << 8) & 0xFF00) | (b4 & 0xFF);
            }
            offset += 4;
            setOk(true);
        } else {
            setOk(false);
        }

        return ret;
    }
}
