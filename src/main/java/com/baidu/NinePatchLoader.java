/*
 * Loads a skin by parsing a configuration entry into SkinBitmap regions, then decoding an image
 * entry into one bitmap. The bitmap is optionally converted by the engine for night mode and then
 * cut into a bitmap per region. Regions with a content rectangle become NinePatch objects whose
 * chunk buildChunk writes into the shared static chunkData. Parsing has to run first: the parser
 * callbacks onKeyValues and onSectionKey create the regions array and fill each region, and
 * splitRegions relies on both. The static buffers are shared by all instances; chunkData and
 * intScratch are dropped after each load.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

/**
 * 从配置和整图中切出皮肤区域，有拉伸区的区域生成NinePatch
 */
final public class NinePatchLoader extends ConfigParser {
	public String imagePath;
    public int regionCount = 0;
    /**
     * Indexed from 1 to regionCount; slot 0 is left unused, so the array has regionCount+1
     * entries.
     */
    public SkinBitmap[] regions;
    private Bitmap sourceBitmap;
    /**
     * Copied as the first four bytes of every chunk.
     */
    private final static byte[] PATCH_HEADER = { 1, 2, 2, 9 };
    
    /**
     * Grows only when an image has more pixels than it holds, and is reused across loads.
     */
    public static int[] pixelBuffer;
    public static byte[] intScratch;
    public static byte[] chunkData;
    
    // 生成NinePatch的chunk数据
    public static final void buildChunk(int sx1, int sx2, int sy1,
                int sy2, int dw, int dh) {
        // Fills an 84-byte chunk. Offsets 0x0c and 0x20 get sx1, 0x10 gets dw-sx2, 0x14 and 0x28
        // get sy1, 0x18 gets dh-sy2, 0x1c gets 0, 0x24 gets sx2 and 0x2c gets sy2. From 0x30 to
        // 0x50, only the first byte of each 4-byte slot is set to 1, and bytes 4-11 stay zero.
        // Example: sx1=10, sx2=30, dw=40 gives 10 at 0x0c, 0x10 and 0x20, and 30 at 0x24.
        chunkData = new byte[0x54];
        System.arraycopy(PATCH_HEADER, 0, chunkData, 0, 4);
        for (int i = 0xc; i < chunkData.length; i += 4) {
            switch (i) {
            case 0xc:
            case 0x20:
                writeIntBytes(sx1);
                System.arraycopy(intScratch, 0, chunkData, i, 4);
                break;
            case 0x10:
                writeIntBytes(dw - sx2);
                System.arraycopy(intScratch, 0, chunkData, i, 4);
                break;
            case 0x18:
                writeIntBytes(dh - sy2);
                System.arraycopy(intScratch, 0, chunkData, i, 4);
                break;
            case 0x1c:
                writeIntBytes(0);
                System.arraycopy(intScratch, 0, chunkData, i, 4);
                break;
            case 0x24:
                writeIntBytes(sx2);
                System.arraycopy(intScratch, 0, chunkData, i, 4);
                break;
            case 0x2c:
                writeIntBytes(sy2);
                System.arraycopy(intScratch, 0, chunkData, i, 4);
                break;
            case 0x28:
            case 0x14:
                writeIntBytes(sy1);
                System.arraycopy(intScratch, 0, chunkData, i, 4);
                break;
            default:
                chunkData[i] = 1;
            }
        }
    }
    
    // 按各区域的范围切割整图
    private final void splitRegions() {
        boolean singleRegion = false;
        Bitmap bitmap = null;
        Rect rect = null;
        for (int i = 1; i <= regionCount; i++) {
            if (regions[i] == null) {
                continue;
            }
            rect = regions[i].paddingRect;
            // Only with exactly one region is it checked whether the region covers the whole
            // image; if so, the source is used directly and is not recycled.
            if (regionCount == 1) {
                singleRegion = (sourceBitmap.getWidth() == rect.width() && sourceBitmap
                        .getHeight() == rect.height());
            }
            if (singleRegion) {/* 整图就是唯一的区域 */
                bitmap = sourceBitmap;
            } else {
                // A region that reaches past the image's right or bottom edge is skipped and keeps
                // no bitmap.
                if (rect.right > sourceBitmap.getWidth()
                        || rect.bottom > sourceBitmap.getHeight()) {
                    continue;
                }
                bitmap = Bitmap.createBitmap(sourceBitmap, rect.left, rect.top,
                        rect.width(), rect.height());
            }
            final Rect content = regions[i].contentRect;
            if (content == null) {/* 没有拉伸区 */
                regions[i].bitmap = bitmap;
            } else {
                // Content edges are made relative to the region's top-left corner before the chunk
                // is built.
                buildChunk(content.left - rect.left, content.right
                        - rect.left, content.top - rect.top, content.bottom
                        - rect.top, rect.width(), rect.height());
                regions[i].ninePatch = new NinePatch(bitmap,
                        chunkData, null);
            }
        }
        if (!singleRegion) {
            sourceBitmap.recycle();
        }
    }
    
    // 把整数写入临时4字节缓冲
    private static final void writeIntBytes(int val) {
        // Writes low byte first; for example 258 becomes {2, 1, 0, 0}. The buffer is created again
        // after load clears it.
        if (intScratch == null) {
            intScratch = new byte[4];
        }
        // 低字节在前
        intScratch[3] = (byte)(val >> 24);
        intScratch[2] = (byte)(val >> 16);
        intScratch[1] = (byte)(val >> 8);
        intScratch[0] = (byte)val;
    }
    
    final public void release() {
        // Releases every region and drops the array, so loaded regions cannot be used afterwards.
        for (int i = 1; i <= regionCount; i++) {
            if (regions[i] != null) {
                regions[i].release();
                regions[i] = null;
            }
        }
        regions = null;
    }
    
    @Override
    protected final void onSectionKey(int key) {
        switch (key) {
        case 0x494D47:
            // A region is created only for section numbers within regionCount, so regionCount must
            // already be set from key 43 earlier in the parse.
            if (sectionNumber <= regionCount) {
                regions[sectionNumber] = new SkinBitmap();
            }
            break;
        }
    }
    
    @Override
    protected final void onKeyValues(int key, int sectionKey, int offset) {
        switch (key) {
        case 0x474C4F:
            switch (sectionKey) {
            case 43:
                regionCount = parseDecimal(offset);
                regions = new SkinBitmap[regionCount + 1];
                break;
            }
            break;
        case 0x494D47:
            // Passes the value to the region of the current section; the region must have been
            // created by onSectionKey for that section.
            if (sectionNumber <= regionCount) {
                regions[sectionNumber].parseChunk(
                    sectionKey, line, offset);
            }
            break;
        }
    }
    
    public final void load(String imageName) {
        imagePath = imageName;
        String path = ResourceStrings.decorateLabel(imageName, true);
        // The data field is reused. Entry type 2 is the configuration, parsed first; entry type 4
        // is then read over it as the image bytes.
        data = decodeEntry(path, (byte)2);
        parse(data, true);
        data = decodeEntry(path, (byte)4);
        sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (ImeSettings.hasFeature) {
            // 由引擎做夜间模式的像素转换
            int w = sourceBitmap.getWidth(), h = sourceBitmap.getHeight();
            int total = w * h;
            if (pixelBuffer == null || pixelBuffer.length < total) {
                pixelBuffer = new int[total];
            }
            sourceBitmap.getPixels(pixelBuffer, 0, w, 0,
                                        0, w, h);
            sourceBitmap = null;
            AppState.engine.GlSetNight(pixelBuffer, total);
            sourceBitmap = Bitmap.createBitmap(pixelBuffer, w, h,
                                Bitmap.Config.ARGB_8888);
        }
        splitRegions();
        // The static chunkData and intScratch are cleared along with the source, so these buffers
        // do not outlive a load.
        sourceBitmap = null;
        chunkData = null;
        intScratch = null;
    }
}
