package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.BackgroundTask;
import com.baidu.KeyPainter;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;

import java.lang.reflect.Field;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Pinyin the local words do not cover goes to the cloud; its answer shows and commits. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class CloudCandidateTest {

    /** Cloud input on (the settings screen stores it and marks the settings changed), on Wi-Fi. */
    static void cloudOn(int networkType) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString("YUNSHURU", "2").commit();
        AppState.configDirty = true;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Touches the soft keys of the letters. */
    static void type(ImeService service, String letters) {
        for (char c : letters.toCharArray()) {
            for (KeyPainter k : service.softKeyboardView.nowMap.keys) {
                if (k != null && k.getCodeByType((byte) 2) == c) {
                    long t = SystemClock.uptimeMillis();
                    float x = k.bounds.centerX();
                    float y = k.bounds.centerY();
                    service.softKeyboardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    service.softKeyboardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
                    ShadowLooper.idleMainLooper();
                    break;
                }
            }
        }
    }

    /**
     * Lets the 300 ms pause pass, waits for the cloud's answer and delivers it. The keyboard's
     * window is not attached under Robolectric, so what the answer posts to the keyboard view waits
     * in the view's queue: it runs here on the main thread, as the attached view would run it.
     */
    static void awaitCloud(View keyboard) throws Exception {
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        long end = System.currentTimeMillis() + 8000;
        while ((AppState.composingCount & 0xF) == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Field queue = View.class.getDeclaredField("mRunQueue");
        queue.setAccessible(true);
        Object actions = queue.get(keyboard);
        if (actions != null) {
            actions.getClass().getMethod("executeActions", Handler.class)
                    .invoke(actions, new Handler(Looper.getMainLooper()));
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cloudCandidateShowsAndCommits() throws Exception {
        server.LocalServer.start();
        cloudOn(ConnectivityManager.TYPE_WIFI);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        field.requestFocus();
        ImeService service = Start.startInput(field);
        // the local words cover only "jintian" of it
        type(service, "wohekafei");
        awaitCloud(service.softKeyboardView);

        int slot = -1;
        CoreString[] shown = service.candidateView.candler.candidates;
        for (int i = 0; i < service.candidateView.candler.itemCount; i++) {
            if (shown[i].index == CoreString.INDEX_CLOUD) {
                slot = i;
            }
        }
        assertTrue(slot >= 0);
        assertEquals("我喝咖啡", shown[slot].value);
        service.candidateView.submit(slot);
        ShadowLooper.idleMainLooper();
        assertEquals("我喝咖啡", field.getText().toString());
        // the update check the input start began ends before the next test
        long end = System.currentTimeMillis() + 20000;
        while (!BackgroundTask.isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
