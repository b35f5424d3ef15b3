package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.InfoView;
import com.baidu.padinput.SubCfgActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LocalServer;

/** The help screen: help pages, feedback to the server, about. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {
    @org.junit.After
    public void leave() throws Exception {
        com.baidu.padinput.FreshProcess.end();
    }

    SubCfgActivity screen;

    @Before
    public void openHelp() throws Exception {
        com.baidu.padinput.FreshProcess.start();
        LocalServer.start();
        // as ConfigActivity does, which the user passes on the way to this screen
        com.baidu.NetworkTask.initContext(org.robolectric.RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(SubCfgActivity.class, new Intent().putExtra("settype", (byte) 9))
                .setup().get();
    }

    public static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    static String message(AlertDialog dialog) {
        CharSequence text = shadowOf(dialog).getMessage();
        return text == null ? null : text.toString();
    }

    @Test
    public void feedbackIsSentAndTheReplyThanksTheUser() throws Exception {
        FeedbackPref feedback = (FeedbackPref) screen.findPreference("FEEDBACK");
        feedback.performClick(screen.getPreferenceScreen());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = find(form.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        assertEquals("Phone (optional)", fields.get(0).getHint().toString());
        fields.get(0).setText("5550100");
        fields.get(1).setText("me@example.org");
        fields.get(2).setText("Keys are too small");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        String thanks = "Thank you: your feedback was sent.";
        for (int i = 0; i < 200 && !thanks.equals(message(ShadowAlertDialog.getLatestAlertDialog())); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(thanks, message(ShadowAlertDialog.getLatestAlertDialog()));
        File[] kept = new File(LocalServer.root, "feedback").listFiles();
        String report = new String(FileUtil.readFile(kept[kept.length - 1].getPath(), false), StandardCharsets.UTF_8);
        assertTrue(report, report.startsWith("content: Keys are too small\nphone: 5550100\nemail: me@example.org\n"));
        assertEquals("", fields.get(2).getText().toString());

        // an empty text is not sent
        feedback.performClick(screen.getPreferenceScreen());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Please write your feedback first.", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(kept.length, new File(LocalServer.root, "feedback").listFiles().length);
    }

    @Test
    public void withoutANetworkFeedbackOnlyTellsSo() {
        ConnectivityManager net = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null);
        screen.findPreference("FEEDBACK").performClick(screen.getPreferenceScreen());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your feedback could not be sent. Check the network and try again.", message(form));
        assertNull(form.getButton(DialogInterface.BUTTON_POSITIVE).getText().length() > 0 ? "send" : null);
    }

    @Test
    public void helpIsUnpackedAndOpened() {
        screen.findPreference("HELP").performClick(screen.getPreferenceScreen());
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/html", view.getType());
        String page = view.getData().getPath();
        assertEquals(AppState.dataDir + "help.html", page);
        assertTrue(new String(FileUtil.readFile(page, false), StandardCharsets.UTF_8).contains("<h1>Pad Input help</h1>"));

        // no browser: the page opens in the app's own window
        shadowOf(screen.getApplication()).checkActivities(true);
        screen.findPreference("HELP").performClick(screen.getPreferenceScreen());
        AlertDialog own = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(own.isShowing());
        assertEquals("file://" + page, shadowOf(find(own.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsItsLinesWithTheirValues() {
        screen.findPreference("about").performClick(screen.getPreferenceScreen());
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // titled with the app's name and its version without the last part
        assertEquals("Pad Input 1.0", shadowOf(about).getTitle().toString());
        InfoView info = find(about.getWindow().getDecorView(), InfoView.class, new ArrayList<>()).get(0);
        List<String> lines = new ArrayList<>();
        for (TextView line : find(info, TextView.class, new ArrayList<>())) {
            lines.add(line.getText().toString());
        }
        int[] core = AppState.engine.PlGetCoreInfo();
        assertEquals("\tPad Input", lines.get(0));
        assertEquals("v" + AppState.versionName, lines.get(1));
        assertTrue(lines.get(3), lines.get(3).matches("ID:\\d{12}.+"));
        assertEquals("IC:" + core[0] + "-" + core[1], lines.get(4));
        assertFalse(lines.contains("v "));
    }
}
