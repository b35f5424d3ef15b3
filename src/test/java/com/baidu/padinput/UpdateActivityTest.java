package com.baidu.padinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.baidu.BackgroundTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The update check on input start, and the update screen that downloads the new package and opens the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class UpdateActivityTest {

    /** Runs the main looper until an activity is started or the time is up. */
    static Intent awaitStarted(long millis) throws InterruptedException {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + millis;
        while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return app.getNextStartedActivity();
    }

    /** The server offers version 5 (the app is 1); on Wi-Fi, settings read. */
    static byte[] release() throws Exception {
        server.LocalServer.start();
        File release = new File(server.LocalServer.root, "release");
        release.mkdirs();
        byte[] apk = new byte[200000];
        new Random(7).nextBytes(apk);
        Files.write(new File(release, "5_2.0.apk").toPath(), apk);
        Files.write(new File(release, "5_2.0.txt").toPath(), "Faster typing".getBytes("UTF-8"));
        CloudCandidateTest.cloudOn(ConnectivityManager.TYPE_WIFI);
        AppState.notification = null;
        return apk;
    }

    /** On input start the day's statistics go up and the update check posts its notice. */
    @Test
    public void inputStartUploadsStatisticsAndNoticesTheNewVersion() throws Exception {
        // a check begun by an earlier service in this JVM ends first
        long end = System.currentTimeMillis() + 20000;
        while (!BackgroundTask.isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        release();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        Start.startInput(field);
        end = System.currentTimeMillis() + 20000;
        while ((AppState.notification == null || !BackgroundTask.isIdle()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(AppState.notification);
        assertEquals(2, AppState.messageCategory);
        assertTrue(AppState.usageStore.isFlagSet(1994));
        Intent open = Shadows.shadowOf(AppState.notification.contentIntent).getSavedIntent();
        assertEquals(UpdateActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(new File(server.LocalServer.root, "stats").list().length > 0);
    }

    @Test
    public void newVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = release();
        CoreStartTest.start();
        // the check on input start found a newer version (UpdateChecker sets flag 1994)
        AppState.usageStore.setFlag(1994, true);

        Robolectric.buildActivity(UpdateActivity.class, new Intent().putExtra("key", 48424)).setup();
        Intent installer = awaitStarted(20000);
        assertNotNull(installer);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        // once only, though the last progress report was still queued
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
