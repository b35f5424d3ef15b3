package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.KeyEvent;

import com.baidu.input.pub.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hardware key maps the service reads from its assets: keys by Android key code. */
@RunWith(RobolectricTestRunner.class)
public class KeyTableTest {
    private KeyTable read(Context context, String asset) {
        KeyTable table = new KeyTable();
        table.parse(FileUtil.readAsset(context, asset), true);
        return table;
    }

    @Test
    public void keysAreFoundByTheirKeyCode() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigParser.setContext(context);

        KeyTable qwerty = read(context, "keymap/hkqw.ini");
        assertEquals('a', qwerty.findEntry(KeyEvent.KEYCODE_A).getCodeByType((byte) 2));
        assertEquals(0xF0000 | 38, qwerty.findEntry(KeyEvent.KEYCODE_SPACE).getCodeByType((byte) 2));
        // a key the map does not name (delete) is left to the framework or sent as fn 36
        assertNull(qwerty.findEntry(KeyEvent.KEYCODE_DEL));
        assertEquals(0, qwerty.currentIndex);

        // the 12-key pad: a digit key gives its digit and registers its letters with the engine
        KeyTable twelve = read(context, "keymap/hk12.ini");
        KeyPainter seven = twelve.findEntry(KeyEvent.KEYCODE_7);
        assertEquals('7', seven.getCodeByType((byte) 2));
        assertEquals('7', seven.hintCode);
        assertEquals('s', seven.getCodeByType((byte) 4));
    }
}
