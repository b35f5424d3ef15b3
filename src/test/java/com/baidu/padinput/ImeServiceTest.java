package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.baidu.KeyPainter;
import com.baidu.input.ime.keymap.KeyMapController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The keyboard service comes up in a field and shows the keyboard of the shipped skin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class ImeServiceTest {
    @Test
    public void keyboardComesUpWithTheKeysOfTheSkin() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        ImeService service = Start.startInput(field);

        KeyMapController keyboard = service.softKeyboardView.nowMap;
        assertNotNull(keyboard);
        // a text field in landscape opens the QWERTY keyboard: skin/land/k11.ini, keys 1 to 34
        assertEquals(35, keyboard.keys.length);
        KeyPainter q = keyboard.keys[1];
        assertEquals('q', q.getCodeByType((byte) 2));
        assertTrue(q.bounds.width() > 0);

        View view = service.softKeyboardView;
        view.measure(0, 0);
        assertEquals(1280, view.getMeasuredWidth());
        assertTrue(view.getMeasuredHeight() > 0);
        assertNotNull(service.candidateView);
    }
}
