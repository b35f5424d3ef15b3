package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The package installer: a VIEW intent for a skin, theme, cell or engine file, or its http address. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class InstallerActivityTest {
    @Before
    public void setUp() throws Exception {
        CoreStartTest.start();
        server.LocalServer.start();
    }

    /** Runs the installer's steps, its download included, until it shows its last message. */
    private static AlertDialog install(String uri) throws InterruptedException {
        InstallerActivity activity = Robolectric.buildActivity(InstallerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (dialog != null && dialog.isShowing()
                    && dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == 0) {
                return dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the installer did not finish");
    }

    @Test
    public void aSkinAtAnAddressIsDownloadedIntoTheSkinFolder() throws Exception {
        // a store file named otherwise: the installer names the skin after the header it holds
        File store = new File(server.LocalServer.root, "store/skin");
        Files.copy(new File(store, "sand.bds").toPath(), new File(store, "s1.bds").toPath());
        AlertDialog done = install("http://127.0.0.1:8880/store/skin/s1.bds");
        assertEquals("The file was installed.", message(done));
        String dir = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[25];
        assertTrue(new File(dir + "sand.bds").isFile());
        // its thumbnail, which the skin list shows
        assertTrue(new File(dir + "sand").isFile());
    }

    private static String message(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void eachKindOfFileGoesWhereItBelongs() throws Exception {
        String cache = RuntimeEnvironment.getApplication().getCacheDir() + "/";
        try (InputStream in = new URL("http://127.0.0.1:8880/store/theme/sea.bdt").openStream()) {
            Files.copy(in, new File(cache + "sea.bdt").toPath());
        }
        assertEquals("The file was installed.", message(install("file://" + cache + "sea.bdt")));
        String themes = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[31];
        assertTrue(new File(themes + "sea.bdt").isFile());
        assertTrue(new File(themes + "sea").isFile());

        // engine data: its entries go into the data folder, none outside it
        try (ZipOutputStream zip = new ZipOutputStream(
                new FileOutputStream(cache + "data.bcd"))) {
            for (String name : new String[] {"extra.dat", "../outside.dat"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
                zip.closeEntry();
            }
        }
        assertEquals("The file was installed.", message(install("file://" + cache + "data.bcd")));
        assertTrue(new File(AppState.dataDir + "extra.dat").isFile());
        assertTrue(!new File(AppState.dataDir + "../outside.dat").exists());

        // a cell dictionary the engine reads no words from
        Files.write(new File(cache + "empty.bdc").toPath(), "nothing".getBytes());
        assertEquals("The cell dictionary holds no words.", message(install("file://" + cache + "empty.bdc")));
        assertTrue(!new File(cache + "empty.bdc").exists());

        // a file that cannot be read is refused
        assertEquals("The file could not be installed.", message(install("file://" + cache + "missing.bds")));
        assertEquals("The file could not be installed.", message(install("file://" + cache + "missing.bcd")));
    }
}
