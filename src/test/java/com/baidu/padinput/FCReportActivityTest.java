package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.input.pub.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LocalServer;

/** A crash: the prompt with the log, the report sent to the server, then the process ends. */
@RunWith(RobolectricTestRunner.class)
public class FCReportActivityTest {
    /**
     * Where the code ends the process, the test's thread gets an exception instead and any other
     * thread stops for good; the latch counts the exits asked for.
     */
    static final class NoExit extends SecurityManager {
        final Thread test = Thread.currentThread();
        volatile CountDownLatch exits = new CountDownLatch(1);

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            exits.countDown();
            if (Thread.currentThread() == test) {
                throw new SecurityException("exit " + status);
            }
            while (true) {
                LockSupport.park();
            }
        }
    }

    NoExit noExit;

    @Before
    public void trapExit() throws Exception {
        FreshProcess.start();
        noExit = new NoExit();
        System.setSecurityManager(noExit);
    }

    @After
    public void releaseExit() throws Exception {
        FreshProcess.end();
        System.setSecurityManager(null);
    }

    /** The app's handler takes an uncaught exception and opens the prompt with its log. */
    static Intent crash() {
        ImeApplication app = (ImeApplication) RuntimeEnvironment.getApplication();
        try {
            app.uncaughtException(Thread.currentThread(), new IllegalStateException("keys gone"));
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        }
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(FCReportActivity.class.getName(), prompt.getComponent().getClassName());
        return prompt;
    }

    @Test
    public void theLogIsSentAndTheProcessEnds() throws Exception {
        LocalServer.start();
        Intent prompt = crash();
        assertTrue(prompt.getStringExtra("crashlog").startsWith("java.lang.IllegalStateException: keys gone"));
        ActivityController<FCReportActivity> controller = Robolectric.buildActivity(FCReportActivity.class, prompt).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.crash_report), shadowOf(dialog).getMessage().toString());
        noExit.exits = new CountDownLatch(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        // closing the prompt does not end the process while the report is on its way
        controller.pause().stop().destroy();

        assertTrue(noExit.exits.await(20, TimeUnit.SECONDS));
        File[] logs = new File(LocalServer.root, "crash").listFiles();
        String log = new String(FileUtil.readFile(logs[logs.length - 1].getPath(), false), StandardCharsets.UTF_8);
        assertEquals(prompt.getStringExtra("crashlog"), log);
    }

    @Test
    public void withoutANetworkOrALogTheProcessJustEnds() {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        ActivityController<FCReportActivity> controller = Robolectric.buildActivity(FCReportActivity.class, crash()).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.crash_no_network), shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        try {
            controller.pause().stop().destroy();
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        }

        FCReportActivity empty = Robolectric.buildActivity(FCReportActivity.class, new Intent()).create().get();
        assertTrue(empty.isFinishing());
    }
}
