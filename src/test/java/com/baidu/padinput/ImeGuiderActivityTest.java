package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.baidu.BackgroundTask;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The first-run guide: turn the keyboard on, pick it, finish; a reminder when left undone. */
@RunWith(RobolectricTestRunner.class)
public class ImeGuiderActivityTest {
    @org.junit.After
    public void leave() throws Exception {
        FreshProcess.end();
    }

    static ImeGuiderActivity openFromSettings() throws Exception {
        FreshProcess.start();
        // it finishes in onCreate, so Android runs none of its later steps
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, new Intent()).create().get();
        assertTrue(config.isFinishing());
        Intent next = shadowOf(config).getNextStartedActivity();
        assertEquals(0, next.getIntExtra("state", -1));
        ImeGuiderActivity guide = Robolectric.buildActivity(ImeGuiderActivity.class, next).setup().get();
        guide.onWindowFocusChanged(true);
        // the contacts import it starts runs on its own thread
        for (int i = 0; i < 100 && !BackgroundTask.isIdle(); i++) {
            Thread.sleep(50);
        }
        return guide;
    }

    @Test
    public void bothStepsDoneOpenTheGestureGuide() throws Exception {
        ImeGuiderActivity guide = openFromSettings();
        Button settings = guide.findViewById(R.id.ime_setting_btn);
        Button picker = guide.findViewById(R.id.ime_picker_btn);
        Button done = guide.findViewById(R.id.set_complete_btn);
        assertEquals("Step 1: turn on Pad Input", settings.getText().toString());
        assertFalse(picker.isEnabled());
        assertFalse(done.isEnabled());

        settings.performClick();
        assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(guide).getNextStartedActivity().getAction());
        assertEquals("Tick Pad Input in the list, then come back", ShadowToast.getTextOfLatestToast());
        // the user turns the keyboard on and comes back
        Context app = guide.getApplicationContext();
        InputMethodInfo info = new InputMethodInfo("com.baidu.padinput", "com.baidu.padinput.ImeService", "Pad", null);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(info));
        guide.onWindowFocusChanged(true);
        assertEquals("Step 1 done: Pad Input is on", settings.getText().toString());
        assertTrue(picker.isEnabled());

        picker.performClick();
        // the user picks it in the system's list: the observer sees the setting change
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.baidu.padinput/.ImeService");
        app.getContentResolver().notifyChange(Settings.Secure.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Step 2 done: Pad Input is chosen", picker.getText().toString());
        assertTrue(done.isEnabled());

        done.performClick();
        assertTrue(guide.isFinishing());
        assertEquals(SoftKeyboardGuiderActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leftUndoneItPostsAReminder() throws Exception {
        ImeGuiderActivity guide = openFromSettings();
        guide.onStop();
        NotificationManager notes = (NotificationManager) guide.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Pad Input is not set up yet: tap to finish",
                shadowOf(notes).getNotification(48424).tickerText.toString());
        assertTrue(guide.isFinishing());
    }
}
