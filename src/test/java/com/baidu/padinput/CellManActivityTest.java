package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.NetworkTask;
import com.baidu.input.pref.ListItem;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Cells: the server's list and the installed ones, downloaded, installed, switched and uninstalled. */
@RunWith(RobolectricTestRunner.class)
public class CellManActivityTest {
    private CellManActivity screen;
    private String[] strings;

    @Before
    public void setUp() throws Exception {
        server.LocalServer.start();
        // as ConfigActivity starts, before the settings open this screen
        Context context = CoreStartTest.startSettings();
        NetworkTask.initContext(context);
        File cells = new File(server.LocalServer.root, "cells");
        cells.mkdirs();
        FileUtil.writeFile(cells + "/5001", "bipt\n#name Food\n#guid 5001\nmian'tiao\t面条\nmi'fan\t米饭\n"
                .getBytes(StandardCharsets.UTF_8));
        FileUtil.writeFile(cells + "/5003", "oops|This cell was withdrawn.".getBytes(StandardCharsets.UTF_8));
        FileUtil.writeFile(cells + "/5004", "bdsw\n#name Empty\n#guid 5004\n".getBytes(StandardCharsets.UTF_8));
        strings = FileUtil.loadStringArray(context, "cellman");
        screen = Robolectric.buildActivity(CellManActivity.class, new Intent().putExtra("key", 48424))
                .setup().get();
        rows(3);
    }

    /** Waits for the screen's work (downloads run on their own threads) until it shows that many rows. */
    private ArrayList<View> rows(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        ArrayList<View> rows;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            rows = MyCiActivityTest.find(screen.findViewById(R.id.LinearLayout_Main), ListItem.class);
        } while (rows.size() != count && System.currentTimeMillis() < end);
        assertEquals(count, rows.size());
        return rows;
    }

    /** Taps the download button of the row and waits for the message the screen ends with. */
    private String download(int row) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MyCiActivityTest.find(rows(3).get(row), ImageButton.class).get(0).performClick();
        long end = System.currentTimeMillis() + 10000;
        while ((ShadowAlertDialog.getLatestAlertDialog() == before
                || ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static CellInfo installed(int guid) {
        CellInfo[] cells = new CellInfo[256];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new CellInfo();
        }
        int n = AppState.engine.PlCellGetinfo(cells);
        for (int i = 0; i < n; i++) {
            if (cells[i].server_guid == guid) {
                return cells[i];
            }
        }
        return null;
    }

    @Test
    public void aServerCellIsDownloadedInstalledSwitchedAndUninstalled() throws Exception {
        // the server's three cells are offered, not installed; the word table (guid 100001) is not listed
        assertEquals(strings[0], screen.getTitle());
        TextView summary = (TextView) MyCiActivityTest.find(rows(3).get(0), TextView.class).get(1);
        assertEquals(strings[4], summary.getText().toString());
        String message = download(0);
        assertEquals(strings[12] + "Food", message);
        assertEquals(2, installed(5001).ci_count);

        // the installed cell's switch goes to the engine at once
        ListItem food = (ListItem) rows(3).get(2);
        MyCiActivityTest.find(food, ToggleButton.class).get(0).performClick();
        assertFalse(installed(5001).isEnabel());

        // its details offer the uninstall
        food.performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(details).getMessage().toString().startsWith(strings[5] + "Food"));
        details.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        rows(3);
        assertEquals(null, installed(5001));
    }

    @Test
    public void aDownloadNeedsTheCellMagicAndAnInstallableFile() throws Exception {
        // a reply without the magic shows the server's text after its '|'
        assertEquals("This cell was withdrawn.", download(1));
        // a cell file without words is refused by the engine with reason 1
        assertEquals(strings[18], download(2));
        assertEquals(null, installed(5004));
    }

    @Test
    public void anEmptyServerListShowsNoCellToDownload() throws Exception {
        for (File cell : new File(server.LocalServer.root, "cells").listFiles()) {
            cell.delete();
        }
        new File(AppState.userId).delete();
        screen = Robolectric.buildActivity(CellManActivity.class, new Intent().putExtra("key", 48424))
                .setup().get();
        MultiMediaActivityTest.waitFor(() -> new File(AppState.userId).exists());
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows(0).size());
    }

    @Test
    public void anInstalledCellIsUpdatedFromTheServer() throws Exception {
        download(0);
        // the server gets a newer version of the cell
        FileUtil.writeFile(server.LocalServer.root + "/cells/5001", ("bipt\n#name Food\n#guid 5001\n#inner 2\n"
                + "mian'tiao\t面条\nmi'fan\t米饭\njiao'zi\t饺子\n").getBytes(StandardCharsets.UTF_8));
        // its details ask whether to check for an update: yes finds, downloads and installs it
        rows(3).get(2).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 10000;
        while ((ShadowAlertDialog.getLatestAlertDialog() == details
                || ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(strings[12] + "Food",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, installed(5001).ci_count);
        assertEquals(2, installed(5001).inner_ver);
    }
}
