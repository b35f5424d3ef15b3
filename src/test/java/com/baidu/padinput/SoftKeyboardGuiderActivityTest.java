package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The gesture guide: five pages turned by a finger swipe, then closed by one more. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class SoftKeyboardGuiderActivityTest {
    @org.junit.After
    public void leave() throws Exception {
        FreshProcess.end();
    }

    /** A finger swipe across the pages, as the touch screen reports it. */
    static void swipe(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 4, 300, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 300, 0));
    }

    @Test
    public void swipesTurnTheFivePages() throws Exception {
        FreshProcess.start();
        SubCfgActivity keyboard = Robolectric.buildActivity(SubCfgActivity.class,
                new Intent().putExtra("settype", (byte) 2)).setup().get();
        keyboard.onPreferenceTreeClick(keyboard.getPreferenceScreen(), keyboard.findPreference("SOFTGUIDE"));
        SoftKeyboardGuiderActivity guide = ConfigActivityTest.follow(keyboard, SoftKeyboardGuiderActivity.class);

        TextView title = guide.findViewById(R.id.title);
        ViewFlipper pages = guide.findViewById(R.id.guider_view_flipper);
        View finish = guide.findViewById(R.id.guider_finish);
        assertEquals(guide.getString(R.string.guide_title_1), title.getText().toString());
        assertTrue(pages.getChildAt(4).getBackground() != null);
        swipe(pages, 900, 100);
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(guide.getString(R.string.guide_title_2), title.getText().toString());
        swipe(pages, 100, 900);
        assertEquals(0, pages.getDisplayedChild());
        for (int i = 0; i < 4; i++) {
            assertEquals(View.INVISIBLE, finish.getVisibility());
            swipe(pages, 900, 100);
        }
        assertEquals(guide.getString(R.string.guide_title_5), title.getText().toString());
        assertEquals(View.VISIBLE, finish.getVisibility());
        assertFalse(guide.isFinishing());
        swipe(pages, 900, 100);
        assertTrue(guide.isFinishing());
    }
}
