package com.baidu.padinput;

import android.preference.PreferenceManager;

import com.baidu.BackgroundTask;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Tests share one class loader, so the app's statics would carry from one test to the next. A
 * test starts as a new process does, without the engine and usage store of an earlier one, and
 * leaves the shared state as it found it.
 */
public final class FreshProcess {
    private static final Map<Field, Object> SAVED = new HashMap<>();

    private FreshProcess() {
    }

    public static void start() throws Exception {
        SAVED.clear();
        for (Class<?> type : new Class<?>[] {AppState.class, ImeSettings.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    SAVED.put(field, field.get(null));
                }
            }
        }
        com.baidu.input.pub.CoreStartTest.awaitBackgroundJobs();
        AppState.engine = null;
        AppState.usageStore = null;
        AppState.zoomLevel = 0;
    }

    public static void end() throws Exception {
        // background jobs of the test (the update check, the contacts import) end first
        for (int i = 0; i < 600 && !BackgroundTask.isIdle(); i++) {
            Thread.sleep(50);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        for (Map.Entry<Field, Object> saved : SAVED.entrySet()) {
            saved.getKey().set(null, saved.getValue());
        }
    }
}
