package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.NetworkTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.CoreStartTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Fresh words from the server, listed and installed; the user-experience opt-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class UserExperienceActivityTest {

    @Test
    public void freshWordsAreFetchedListedAndInstalled() throws Exception {
        server.LocalServer.start();
        Files.write(new File(server.LocalServer.root, "hotwords.txt").toPath(),
                ("3\tkafei\t咖啡\tA drink\t2026-12-01\thttp://127.0.0.1:8880/w/1\n"
                        + "4\tlvxing\t旅行\tA trip\t2026-12-02\thttp://127.0.0.1:8880/w/2\n").getBytes("UTF-8"));
        CloudCandidateTest.cloudOn(ConnectivityManager.TYPE_WIFI);
        // the app is running: its start-up steps, engine and network context
        Context context = CoreStartTest.start();
        AppState.initEngine(context);
        NetworkTask.initContext(context);

        ListView list = freshWords(2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("旅行", ((TextView) row.findViewById(R.id.t1)).getText().toString());
        assertEquals("A trip", ((TextView) row.findViewById(R.id.t2)).getText().toString());
        // the words came in as a word list (cell) at the newest version
        CellInfo cell = CellManActivityTest.installed(1000);
        assertEquals(4, cell.inner_ver);
        assertEquals(2, cell.ci_count);
        // the next check asks for the words after that version; a newer word joins the earlier ones
        assertEquals(4, AppState.engine.getCellInnerVersion());
        Files.write(new File(server.LocalServer.root, "hotwords.txt").toPath(),
                "5\tpingban\t平板\tA tablet\t2026-12-03\thttp://127.0.0.1:8880/w/3\n".getBytes("UTF-8"),
                java.nio.file.StandardOpenOption.APPEND);
        freshWords(1);
        cell = CellManActivityTest.installed(1000);
        assertEquals(5, cell.inner_ver);
        assertEquals(3, cell.ci_count);
    }

    /** Opens the fresh words page as the settings do and waits for its list of count words. */
    private static ListView freshWords(int count) throws InterruptedException {
        Intent intent = new Intent().putExtra("key", (byte) 3).putExtra("fromsetting", true);
        UserExperienceActivity page = Robolectric.buildActivity(UserExperienceActivity.class, intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        long end = System.currentTimeMillis() + 20000;
        while ((list.getAdapter() == null || list.getAdapter().getCount() < count) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    @Test
    public void optInShowsTheTextAndTheBoxSetsTheUsageFlag() throws Exception {
        CoreStartTest.start();
        AppState.usageStore.setFlag(2060, false);
        UserExperienceActivity page = Robolectric.buildActivity(UserExperienceActivity.class,
                new Intent().putExtra("key", (byte) 1)).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        assertTrue(((TextView) frame.getChildAt(0)).getText().length() > 0);
        CheckBox box = (CheckBox) frame.getChildAt(1);
        assertFalse(box.isChecked());
        box.performClick();
        assertTrue(AppState.usageStore.isFlagSet(2060));
    }
}
