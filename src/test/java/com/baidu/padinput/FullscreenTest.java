package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.baidu.input.ime.ImeSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Whether the keyboard takes the whole screen with the extract view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class FullscreenTest {
    private ImeService service;

    @After
    public void finishInput() {
        ImeSettings.exView = false;
        service.onFinishInput();
    }

    @Test
    public void landscapeKeyboardFollowsTheScreenTypeTheSettingAndTheField() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // the extract-view setting on, as the settings screen stores it
        host.getSharedPreferences(host.getPackageName() + "_preferences", 0).edit().putBoolean("EXVIEW", true).commit();
        EditText field = new EditText(host);
        host.setContentView(field);
        service = Start.startInput(field);
        // the landscape keymaps name no screen type: the framework's answer, as the setting allows
        assertTrue(service.onEvaluateFullscreenMode());
        // screen type 2 forbids it, 1 forces it
        service.softKeyboardView.nowMap.keyboardLayout.flagByte = 2;
        assertFalse(service.onEvaluateFullscreenMode());
        ImeSettings.exView = false;
        service.softKeyboardView.nowMap.keyboardLayout.flagByte = 1;
        assertTrue(service.onEvaluateFullscreenMode());
        service.softKeyboardView.nowMap.keyboardLayout.flagByte = 0;

        // a field that asks for no extract view never gets it
        EditText noExtract = new EditText(host);
        noExtract.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface())
                .startInput(noExtract.onCreateInputConnection(info), info);
        service.onStartInputView(info, false);
        ImeSettings.exView = true;
        assertFalse(service.onEvaluateFullscreenMode());
    }

    @Test
    public void portraitKeymapsForbidIt() {
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        service = Start.startInput(field);
        // the slot-0 layout's screen type 2, which the shown keymap takes on
        assertEquals(2, service.softKeyboardView.getScreenType());
    }
}
