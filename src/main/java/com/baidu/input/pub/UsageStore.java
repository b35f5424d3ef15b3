/*
 * Keeps a fixed 2900-byte settings and usage record in memory. It is read from AppState.dataDir
 * plus ResourceStrings.mainLabels[0] when the object is built, and replaced by defaults if the
 * file is missing or has another size. Callers read and write single bytes, flags, and
 * little-endian 16-, 32- and 64-bit values at fixed offsets. Each write adds to dirtyCount, and
 * save writes the whole array when forced or once 128 byte changes have piled up. updateForVersion
 * compares the version stored at offset 0 with the running one and, when they differ, wipes bytes
 * 256 to 2047, sets new defaults, copies an asset file and deletes listed files.
 */
package com.baidu.input.pub;

import android.content.Context;

public final class UsageStore
{
    /**
     * Combines the flags at 1994 and 1995: both set gives 9, only 1994 gives 7, only 1995 gives 8,
     * and neither gives 10.
     */
    public final byte getStateCode()
    {
        byte code = 10;

        if(isFlagSet(1994) && isFlagSet(1995)) {
            code = 9;

        } else if(isFlagSet(1994)) {
            code = 7;

        } else if(isFlagSet(1995)) {
            code = 8;
        }

        return code;
    }

    public final long readLong(short offset)
    {
        long value = 0L;
        short i = 0;

        do {
            if(i >= 8) {
                return value;
            }

            // Little-endian: byte i lands at bit 8*i, so bytes 01 02 00 00 00 00 00 00 read as
            // 0x0201 = 513. Masking with 0xff stops a negative byte from sign-extending.
            value += (long)(data[offset + i] & 0xff) << (i << 3);
            i++;
        } while(true);
    }

    public final void incrementCounter(byte type, int i)
    {
        // Each type from 1 to 14 owns an 88-byte block starting at 336; for example, type 2 with i
        // 5 increments byte 336 + 88 + 5 = 429. Other types are ignored, and i from 0 to 87 stays
        // inside its type's block.
        if(type > 0 && type <= 14) {
            i &= 0xffff;
            incrementByte(i + 336 + (type - 1) * 88);
        }
    }

    public final void setByte(int i, int j)
    {
        data[i] = (byte)j;
        dirtyCount++;
    }

    public final void setFlag(int i, boolean flag)
    {
        if(flag) {
            data[i] = 1;

        } else {
            data[i] = 0;
        }

        dirtyCount++;
    }

    /**
     * The version string becomes a number digit by digit, with each '.' multiplying by ten: "2.5"
     * gives 2, 20, then 205, and "1.10" gives 1010.
     */
    public final void updateForVersion(String version, Context context)
    {
        int length = version.length();
        int number = 0;

        // digits build the number, each '.' shifts it one decimal place
        for(int k = 0; k < length; k++) {
            int ch = version.charAt(k);

            if(ch >= '0' && ch <= '9') {
                ch -= 48;
                number = number * 10 + ch;

            } else if(ch == 46) {
                number *= 10;
            }
        }

        // Nothing happens when the stored version already matches, so the reset runs once per
        // version change. Bytes below 256 and from 2048 on survive it.
        if(readLong((short)0) != (long)number) {
            for(int i = 256; i <= 2047; i++) {
                data[i] = 0;
            }

            writeLong((short)0, number);
            // Offset 2062 gets the current time minus 1,728,000,000 ms, which is 20 days earlier.
            writeLong((short)2062, System.currentTimeMillis() - 1728000000L);
            data[2005] = 1;
            data[2060] = 1;
            data[1997] = 5;
            data[1998] = 5;
            data[1999] = 5;
            data[2002] = 3;
            data[2006] = 1;
            data[2000] = 1;
            data[2001] = 1;
            data[2056] = 5;
            byte bytes[] = FileUtil.readAsset(context, ResourceStrings.symbolFiles[12]);
            int matched = 0;

            // the file is copied unless it starts with eight 0x66 bytes
            if(bytes != null) {
                for(; matched < 8 && bytes[matched] == 102; matched++) {
                    ;
                }
            }

            if(matched != 8) {
                FileUtil.writeFile(AppState.dataDir + ResourceStrings.symbolFiles[12], bytes);
            }

            data[1793] = 1;
            data[1795] = 1;
            data[1796] = 1;
            data[1797] = 1;
            data[2046] = 30;
            data[2047] = 0;
            data[2044] = 30;
            data[2045] = 0;
            String files[] = context.getResources().getStringArray(0x7f080005);
            int count = files.length;

            // Offset 34 holds a first-run time in seconds and is written only while it is still
            // zero. When it was already set, the last three names in the resource list are kept
            // instead of deleted.
            if(readLong((short)34) == 0L) {
                writeLong((short)34, System.currentTimeMillis() / 1000L);

            } else {
                count -= 3;
            }

            // The new record is written to disk before any files are deleted.
            save(true);

            for(int i = 0; i < count; i++) {
                context.deleteFile(files[i]);
            }
        }
    }

    public final void writeLong(short offset, long l)
    {
        short i = 0;

        do {
            if(i >= 8) {
                dirtyCount += 8;
                return;
            }

            // Lowest byte first, the inverse of readLong; all 8 bytes count toward dirtyCount.
            data[offset + i] = (byte)(int)(0xffL & l);
            l >>= 8;
            i++;
        } while(true);
    }

    public final void save(boolean flag)
    {
        // dirtyCount counts byte changes, not calls: each writeLong adds 8, so sixteen of them
        // reach the 128 threshold.
        if(flag || dirtyCount >= 128) {
            dirtyCount = 0;
            FileUtil.writeFile(filePath, data);
        }
    }

    public final boolean isFlagSet(int i)
    {
        return data[i] != 0;
    }

    public final byte getByte(int i)
    {
        return data[i];
    }

    public final void addInt(int i, int k)
    {
        int j = k + readInt(i);

        // A negative sum, including one that overflowed past Integer.MAX_VALUE, leaves the stored
        // value unchanged, so the counter sticks at its limit instead of wrapping.
        if(j >= 0) {
            data[i + 0] = (byte)j;
            data[i + 1] = (byte)(j >> 8);
            data[i + 2] = (byte)(j >> 16);
            data[i + 3] = (byte)(j >> 24);
            dirtyCount += 4;
        }
    }

    public final void incrementInt(int i)
    {
        int j = 1 + readInt(i);

        if(j >= 0) {
            data[i + 0] = (byte)j;
            data[i + 1] = (byte)(j >> 8);
            data[i + 2] = (byte)(j >> 16);
            data[i + 3] = (byte)(j >> 24);
            dirtyCount += 4;
        }
    }

    public final void incrementShort(int i)
    {
        // j is at most 65536 and never negative, so at 65535 both bytes are written as 0 and the
        // counter wraps to 0.
        int j = 1 + readUnsignedShort(i);

        if(j >= 0) {
            data[i + 0] = (byte)j;
            data[i + 1] = (byte)(j >> 8);
            dirtyCount += 2;
        }
    }

    public final int readInt(int i)
    {
        return (0xff & data[i + 0]) | (0xff & data[i + 1]) << 8 | (0xff & data[i + 2]) << 16 | (0xff & data[i + 3]) << 24;
    }

    public final int readUnsignedShort(int i)
    {
        return (0xff & data[i + 0]) | (0xff & data[i + 1]) << 8;
    }

    public final void incrementByte(int i)
    {
        int j = data[i] & 0xff;

        // Saturates at 255 instead of wrapping.
        if(j < 255) {
            data[i] = (byte)(j + 1);
            dirtyCount++;
        }
    }

    public final boolean tryDecrement(int i)
    {
        boolean flag;

        // The byte is compared as signed, so only values 1 to 127 decrement; 0 and unsigned values
        // of 128 or more return false.
        if(data[i] > 0) {
            data[i]--;
            dirtyCount++;
            flag = true;

        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * AppState.dataDir must be set first, and so must the screen fields that load reads when no
     * valid file exists.
     */
    public UsageStore()
    {
        filePath = AppState.dataDir + ResourceStrings.mainLabels[0];
        dirtyCount = 0;
        load();
    }

    /**
     * Example: 1280/720 = 1.78 gives 6, 1.65 gives 5, 720/1280 = 0.56 gives 2, and anything
     * between 0.625 and 1.6 gives 3.
     */
    private final byte ratioLevel(float f)
    {
        if(f >= 1.7) {
            return 6;
        }

        if(f >= 1.6) {
            return 5;
        }

        return f <= 0.625 ? (byte)2 : 3;
    }

    private final void load()
    {
        data = FileUtil.readFile(filePath, false);

        // Any size other than 2900 counts as invalid. The defaults count as pending changes and
        // reach disk on the next forced save or once 128 changes have piled up.
        if(data == null || data.length != 2900) {
            data = new byte[2900];
            setByte(24, 111);
            setByte(25, 15);
            data[26] = 1;
            data[27] = 2;

            // Offsets 30 and 31 get the ratio levels of the two orientations. In portrait, 30
            // takes height over minWidth and 31 the inverse; in landscape the order is swapped.
            if(AppState.isPortrait) {
                float f = (float)AppState.screenHeight / (float)AppState.minWidth;
                data[30] = ratioLevel(f);
                f = (float)AppState.minWidth / (float)AppState.screenHeight;
                data[31] = ratioLevel(f);

            } else {
                float ratio = (float)AppState.minWidth / (float)AppState.screenHeight;
                data[30] = ratioLevel(ratio);
                ratio = (float)AppState.screenHeight / (float)AppState.minWidth;
                data[31] = ratioLevel(ratio);
            }

            byte i = 0;

            do {
                if(i >= 5) {
                    break;
                }

                setByte(i + 128, 1);
                setByte(i + 134, 1);
                i++;
            } while(true);

            // Of the bytes the loop just set, 128, 129, 134 and 135 are overwritten, leaving 130
            // to 132 and 136 to 138 at 1.
            setByte(128, 16);
            setByte(129, 17);
            setByte(133, 0);
            setByte(134, 17);
            setByte(135, 17);
            setByte(139, 0);
            setByte(157, 0);
            setByte(158, 33);
            setByte(156, 32);
            setByte(161, 0);
            setByte(162, 33);
            setByte(160, 32);
            setByte(165, 0);
            setByte(166, 33);
            setByte(164, 32);
            setByte(180, 0);
            i = 0;

            do {
                if(i >= 6) {
                    break;
                }

                // Bytes 140 to 145 and 148 to 153 become 2, except 140, which ends as 1.
                setByte(i + 140, 2);
                setByte(i + 148, 2);

                if(i == 0) {
                    setByte(i + 140, 1);
                }

                i++;
            } while(true);
        }
    }

    private short dirtyCount;
    private byte data[];
    private String filePath;

}
