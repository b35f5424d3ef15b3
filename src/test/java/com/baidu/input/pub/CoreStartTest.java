package com.baidu.input.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start-up steps the service and the settings run before any screen: strings, folders, usage store. */
@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {
    private Context context;

    /** Loads the strings and makes the folders as ImeService.onCreate does, the storage folders under the test's cache. */
    public static Context start() {
        awaitBackgroundJobs();
        Context context = RuntimeEnvironment.getApplication();
        ResourceStrings.loadStrings(context, false, false);
        String storage = context.getCacheDir().getPath() + "/sdcard/";
        ResourceStrings.mainLabels[7] = storage;
        ResourceStrings.mainLabels[8] = storage + "files/";
        DeviceInfo.initDirectories(context);
        DeviceInfo.initDisplay(context.getResources());
        AppState.usageStore = null;
        DeviceInfo.initAppInfo(context);
        return context;
    }

    /** start, then the settings' strings and a fresh engine on this test's own files, as ConfigActivity starts. */
    public static Context startSettings() {
        Context context = start();
        ResourceStrings.loadStrings(context, true, true);
        AppState.engine = null;
        AppState.initEngine(context);
        return context;
    }

    /**
     * Waits for the background jobs an earlier test started (the update check, an install): they read
     * the usage store and the engine, which a new start replaces, and an exception on their thread
     * ends the process through the application's crash handler.
     */
    public static void awaitBackgroundJobs() {
        for (int i = 0; i < 600 && !com.baidu.BackgroundTask.isIdle(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void setUp() {
        context = start();
    }

    @Test
    public void startMakesFoldersAndSeedsTheUsageStore() {
        assertTrue(AppState.isSdCardMounted);
        assertTrue(new File(ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[25]).isDirectory());
        assertEquals(context.getFilesDir().getPath() + "/", AppState.dataDir);
        // a first start seeds the reminder counters and copies the channel file
        assertEquals(5, AppState.usageStore.getByte(1997));
        assertTrue(new File(AppState.dataDir + ResourceStrings.symbolFiles[12]).exists());
    }

    @Test
    public void usageStoreKeepsItsFileAndResetsOnANewVersion() {
        AppState.usageStore.setByte(100, 9);
        AppState.usageStore.setByte(300, 7);
        AppState.usageStore.writeLong((short) 2016, 12345L);
        AppState.usageStore.save(true);
        UsageStore read = new UsageStore();
        assertEquals(7, read.getByte(300));
        assertEquals(12345L, read.readLong((short) 2016));
        // a new version clears the counters from 256 on and keeps the first 256 bytes
        read.updateForVersion("9.9", context);
        assertEquals(0, read.getByte(300));
        assertEquals(9, read.getByte(100));
        assertEquals(909L, read.readLong((short) 0));
    }
}
