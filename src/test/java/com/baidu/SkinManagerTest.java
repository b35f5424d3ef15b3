package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.CoreStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The keyboard skins of a fresh install load from the shipped assets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinManagerTest {
    private static final int F = 0xF0000;

    @Test
    public void loadsSlotZeroInBothOrientationsFromAssets() {
        // The start-up calls of the service, in its order; the storage folders go under the cache.
        Context ctx = CoreStartTest.start();
        ConfigParser.setContext(ctx);

        SkinManager port = reloadSlotZero();
        assertTrue("no skin files in dataDir, so the assets are read", AppState.isSymbol);
        assertSame(port, SkinManager.current);
        checkQwerty(port, 800, 84);
        assertEquals(2, SkinManager.keyCount);
        assertEquals(-20, SkinManager.scaledOffsets[3]);
        assertEquals(20, SkinManager.scaledOffsets[5]);
        assertEquals(3, port.keyboardConfig.mode);
        assertEquals(10, port.keyboardConfig.settings.cellSpriteId);
        assertNotNull(port.imeConfig.skin.getSlot(port.imeConfig.skin.hintId));
        assertEquals(14, port.barConfig.backgroundId);

        // Keys draw their sprites: an image key face, the background between keys, plain colours
        // and a sub-key icon.
        Bitmap keyboard = port.render(false, false);
        // (the candidate strip takes the top 80 pixels)
        assertEquals(0xFFFAFAFA, keyboard.getPixel(40, 122));
        assertEquals(0xFF37474F, keyboard.getPixel(80, 122));
        assertEquals(0xFF263238, keyboard.getPixel(60, 290));
        assertEquals(0xFF1E88E5, keyboard.getPixel(690, 342));

        // The keymaps the input modes reach first: first code of each.
        int[][] slots = {{11, 'q'}, {6, 'q'}, {10, '\''}, {4, '.'}, {8, '1'}, {9, '1'}};
        for (int[] slot : slots) {
            SkinManager.setInstance((byte) slot[0], true);
            SkinManager skin = SkinManager.instances[slot[0]];
            assertTrue("slot " + slot[0], skin.loaded);
            assertEquals("slot " + slot[0], slot[1], skin.keys[1].defaultCode);
        }

        // After an orientation change the landscape skins load.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        DeviceInfo.initDisplay(ctx.getResources());
        checkQwerty(reloadSlotZero(), 1280, 80);
    }

    /** What the service does when it reloads the skins: release them all, then load slot 0. */
    private static SkinManager reloadSlotZero() {
        SkinManager.releaseAll();
        for (byte i = (byte) (SkinManager.instances.length - 1); i >= 0; --i) {
            SkinManager.setInstance(i, false);
        }
        SkinManager.clearCache();
        SkinManager.recycleRenderBuffers();
        SkinManager.setInstance((byte) 0, true);
        return SkinManager.instances[0];
    }

    private static void checkQwerty(SkinManager skin, int width, int rowHeight) {
        assertEquals(width, skin.layout.bounds.width());
        assertEquals(34, skin.layout.keyCount);
        KeyPainter[] keys = skin.keys;
        int unit = width / 10;
        assertEquals('q', keys[1].defaultCode);
        assertEquals('1', keys[1].upCode);
        assertEquals('q', keys[1].hintCode);
        assertEquals(new Rect(3, 83, unit - 3, 80 + rowHeight - 3), keys[1].bounds);
        assertEquals(new Rect(0, 80, unit, 80 + rowHeight), keys[1].hitRect);
        assertEquals('a', keys[11].defaultCode);
        assertEquals(unit / 2, keys[11].hitRect.left);
        assertEquals(F | 10, keys[20].defaultCode);
        assertTrue(keys[20].hasRepeatKey);
        assertEquals(F | 36, keys[28].defaultCode);
        assertEquals(F | 38, keys[32].defaultCode);
        assertEquals(F | 39, keys[34].defaultCode);
        assertEquals(F | 10, skin.extraKeys[1].defaultCode);
        assertEquals(F | 11, skin.extraKeys[2].defaultCode);
        Sprite face = SkinManager.dictCache.getEntry(keys[1].mainIconId);
        assertEquals(101, face.imageId);
        assertNotNull(SkinManager.dictCache.getImage(face.imageId).ninePatch);
    }
}
