package com.baidu.input.pref;

import static com.baidu.padinput.AccountActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.AccountActivity;
import com.baidu.padinput.AccountActivityTest;
import com.baidu.padinput.ConfigActivity;
import com.baidu.padinput.R;
import com.baidu.padinput.SecondPreferenceActivity;
import com.baidu.padinput.UserExperienceActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account's words are backed up, restored and deleted on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AccountActivityTest.TABLET)
public class CloudBackupTest {
    /** The screen of a ciku key (13 backup, 14 restore), as the settings open it. */
    static SecondPreferenceActivity screen(int settype) {
        return Robolectric.buildActivity(SecondPreferenceActivity.class,
                new Intent().putExtra("settype", (byte) settype)).setup().get();
    }

    /** A preference starts its job only when no background job runs. */
    static void click(SecondPreferenceActivity screen, String key) throws InterruptedException {
        await(com.baidu.BackgroundTask::isIdle);
        Preference pref = screen.findPreference(key);
        pref.performClick(screen.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the alert of that title (not a progress) and returns it. */
    static AlertDialog alert(String title) throws InterruptedException {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing()
                    && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The text of the result alert, which is then closed. */
    static String result(String title) throws InterruptedException {
        AlertDialog alert = alert(title);
        alert.dismiss();
        return shadowOf(alert).getMessage().toString();
    }

    static String words() throws Exception {
        String path = AppState.cacheDir + "words.txt";
        AppState.engine.exportCk(path, (byte) 0);
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_16LE);
    }

    @Test
    public void backsUpRestoresAndDeletesTheWordsOfTheAccount() throws Exception {
        ConfigActivity settings = AccountActivityTest.settings();
        AccountActivityTest.register(settings, "13900005678", "bob", "pw1");
        File list = new File(AppState.cacheDir, "mine.txt");
        Files.write(list.toPath(), "nihao\t你好\t3\nhello\thello\t2\n".getBytes(StandardCharsets.UTF_8));
        AppState.engine.importCk(list.getPath(), 1);
        // signed out on this device: the backup first asks for the sign-in, then goes on
        AccountActivity.saveAccountInfo(null, null, null, null);

        SecondPreferenceActivity up = screen(13);
        click(up, "BDUP");
        Intent login = shadowOf(up).getNextStartedActivityForResult().intent;
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, login).setup().get();
        AccountActivityTest.type(a, R.id.account_input, "bob");
        AccountActivityTest.type(a, R.id.account_passwd_input, "pw1");
        a.findViewById(R.id.account_submit).performClick();
        await(a::isFinishing);
        shadowOf(up).receiveResult(login, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        String done = ResourceStrings.infoTexts[32];
        assertEquals(ResourceStrings.infoTexts[7] + done + "\n" + ResourceStrings.infoTexts[8] + done,
                result(ResourceStrings.infoTexts[4]));
        File kept = new File(server.LocalServer.root, "account/backup/bob");
        assertTrue(new File(kept, "0").exists() && new File(kept, "1").exists());

        // the words are lost on the device and restored from the account
        AppState.engine.PlCleanCK(1000);
        assertFalse(words().contains("你好"));
        SecondPreferenceActivity down = screen(14);
        click(down, "BDDN");
        String back = ResourceStrings.infoTexts[39];
        assertEquals(ResourceStrings.infoTexts[7] + back + "\n" + ResourceStrings.infoTexts[8] + back,
                result(ResourceStrings.infoTexts[38]));
        assertTrue(words().contains("你好") && words().contains("hello"));

        // deleted on the server after the confirmation
        click(down, "BDDEL");
        alert(ResourceStrings.infoTexts[27]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Backup deleted\nBackup deleted", result(ResourceStrings.infoTexts[23]));
        assertFalse(new File(kept, "0").exists() || new File(kept, "1").exists());
    }

    @Test
    public void aRestoreOverTheSizeLimitIsRefused() throws Exception {
        ConfigActivity settings = AccountActivityTest.settings();
        AccountActivityTest.register(settings, "13600002222", "eve", "pw3");
        // a backup whose words take 700 KB: over the 640 KB a screen of this density takes
        File kept = new File(server.LocalServer.root, "account/backup/eve");
        kept.mkdirs();
        Files.write(new File(kept, "0").toPath(), AppState.engine.encodeBuffer(new byte[700 * 1024]));
        click(screen(14), "BDDN");
        assertEquals(ResourceStrings.infoTexts[33], result(ResourceStrings.infoTexts[27]));

        // the second list over the limit is refused the same way
        new File(kept, "0").delete();
        Files.write(new File(kept, "1").toPath(), AppState.engine.encodeBuffer(new byte[700 * 1024]));
        click(screen(14), "BDDN");
        assertEquals(ResourceStrings.infoTexts[33], result(ResourceStrings.infoTexts[27]));

        // nothing kept: the server's refusal is shown for each list
        new File(kept, "1").delete();
        click(screen(14), "BDDN");
        assertEquals(ResourceStrings.infoTexts[7] + "：No backup\n" + ResourceStrings.infoTexts[8] + "：No backup",
                result(ResourceStrings.infoTexts[38]));
    }

    @Test
    public void syncSendsTheWordsAndTheServerKeepsTheMergedList() throws Exception {
        AccountActivityTest.settings();
        File list = new File(AppState.cacheDir, "sync.txt");
        Files.write(list.toPath(), "lvxing\t旅行\t3\n".getBytes(StandardCharsets.UTF_8));
        AppState.engine.importCk(list.getPath(), 1);
        // the words go up only once the user leaves the user-experience program (on at first start)
        ViewGroup content = Robolectric.buildActivity(UserExperienceActivity.class,
                new Intent().putExtra("key", (byte) 1)).setup().get().findViewById(android.R.id.content);
        CheckBox joined = (CheckBox) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(1);
        joined.performClick();
        assertFalse(joined.isChecked());
        click(screen(13), "SYNCCK");
        assertEquals(ResourceStrings.infoTexts[57], result(ResourceStrings.infoTexts[52]));
        File synced = new File(server.LocalServer.root, "sync/" + AppState.engine.PlGetCoreInfo()[0] + ".txt");
        assertTrue(new String(Files.readAllBytes(synced.toPath()), StandardCharsets.UTF_8).contains("旅行"));
    }
}
