package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account screen registers with the SMS code, signs in, refuses a wrong password, signs out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class AccountActivityTest {
    /** Start's tablet, for the tests of the other packages. */
    public static final String TABLET = Start.TABLET;

    /** Waits for the background requests, delivering their results to the screen. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    public static ConfigActivity settings() throws Exception {
        server.LocalServer.start();
        // a fresh process: the first start seeds the usage store and copies the channel file again
        com.baidu.input.pub.CoreStartTest.awaitBackgroundJobs();
        com.baidu.input.pub.AppState.usageStore = null;
        return Robolectric.buildActivity(ConfigActivity.class,
                new Intent().putExtra("checkimestate", false)).setup().get();
    }

    /** The settings' account entry (a header on a tablet). */
    static PreferenceActivity.Header accountHeader(ConfigActivity settings) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
            PreferenceActivity.Header h = (PreferenceActivity.Header) settings.getListAdapter().getItem(i);
            if (h.id == R.id.preferences_account) {
                return h;
            }
        }
        return null;
    }

    /** What the account entry shows (its title and summary). */
    static String accountText(ConfigActivity settings) {
        PreferenceActivity.Header h = accountHeader(settings);
        return h.title + "\n" + h.summary;
    }

    /** Clicks the settings' account entry and opens the screen it starts. */
    static AccountActivity clickAccount(ConfigActivity settings) {
        settings.onHeaderClick(accountHeader(settings), 0);
        Intent next = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(AccountActivity.class, next).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills the registration form of the screen the settings open and sends it: the SMS code step. */
    static AccountActivity toCodeStep(ConfigActivity settings, String phone, String name, String pass)
            throws Exception {
        AccountActivity a = clickAccount(settings);
        a.findViewById(R.id.account_action).performClick();
        type(a, R.id.phone_number, phone);
        type(a, R.id.account_input, name);
        type(a, R.id.account_passwd_input, pass);
        a.findViewById(R.id.account_submit).performClick();
        await(() -> a.findViewById(R.id.active_code_input) != null);
        return a;
    }

    /** Types the code the server sent to the phone and sends it. */
    static void sendCode(AccountActivity a) throws Exception {
        type(a, R.id.active_code_input, newest("sms"));
        a.findViewById(R.id.active_code_button_right).performClick();
        await(a::isFinishing);
    }

    /** Registers NAME with PHONE through the screen the settings open; returns the finished screen. */
    public static AccountActivity register(ConfigActivity settings, String phone, String name, String pass)
            throws Exception {
        AccountActivity a = toCodeStep(settings, phone, name, pass);
        sendCode(a);
        return a;
    }

    /** Signs out from the settings' account entry. */
    static void signOut(ConfigActivity settings) throws InterruptedException {
        settings.onHeaderClick(accountHeader(settings), 0);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> AccountActivity.getAccountInfo((byte) 0) == null);
    }

    @Test
    public void registersSignsInRefusesAWrongPasswordAndSignsOut() throws Exception {
        ConfigActivity settings = settings();
        AccountActivity a = register(settings, "13800001234", "ann", "secret");
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("result", false));
        assertNotNull(AccountActivity.getAccountInfo((byte) 3));
        settings.onResume();
        assertTrue(accountText(settings).contains(ResourceStrings.infoTexts[80] + " : ann"));

        signOut(settings);
        settings.onResume();
        assertTrue(accountText(settings).contains(ResourceStrings.infoTexts[82]));

        // the form as first opened: its title, the button to the other form, dark text on the white panel
        AccountActivity login = clickAccount(settings);
        assertEquals(ResourceStrings.extraTexts[2], ((TextView) login.findViewById(R.id.account_title)).getText().toString());
        assertEquals(ResourceStrings.extraTexts[1], ((TextView) login.findViewById(R.id.account_action)).getText().toString());
        EditText user = login.findViewById(R.id.account_input);
        for (int color : new int[] {user.getCurrentTextColor(), user.getCurrentHintTextColor(),
                ((TextView) login.findViewById(R.id.account_isphone)).getCurrentTextColor()}) {
            assertTrue(Color.luminance(color) < 0.5f);
        }

        // an empty password is asked for; a wrong one is refused with the server's message
        type(login, R.id.account_input, "ann");
        login.findViewById(R.id.account_submit).performClick();
        TextView error = (TextView) login.findViewById(R.id.account_errorinfo);
        assertEquals(ResourceStrings.extraTexts[7], error.getText().toString());
        type(login, R.id.account_passwd_input, "wrong");
        login.findViewById(R.id.account_submit).performClick();
        await(() -> error.isShown());
        assertEquals("Wrong password", error.getText().toString());
        assertNull(AccountActivity.getAccountInfo((byte) 0));

        type(login, R.id.account_passwd_input, "secret");
        login.findViewById(R.id.account_submit).performClick();
        await(login::isFinishing);
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("result", false));
        assertNotNull(AccountActivity.getAccountInfo((byte) 0));
        settings.onResume();
        assertTrue(accountText(settings).contains(ResourceStrings.infoTexts[80] + " : ann"));
    }

    /** The newest file the server keeps in the folder (an SMS inbox, a picture code). */
    static String newest(String folder) {
        File[] files = new File(server.LocalServer.root, "account/" + folder).listFiles();
        java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
        try {
            return new String(Files.readAllBytes(files[files.length - 1].toPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void codeStepRefusesAWrongCodeAsksThePictureBeforeResendingAndMasksThePhone() throws Exception {
        ConfigActivity settings = settings();
        AccountActivity a = toCodeStep(settings, "13700001111", "cat", "pw2");

        type(a, R.id.active_code_input, "1");
        a.findViewById(R.id.active_code_button_right).performClick();
        TextView error = (TextView) a.findViewById(R.id.account_errorinfo);
        await(() -> error.isShown());
        assertEquals("Wrong SMS code", error.getText().toString());

        // a second code is sent after the resend wait, once the picture code is typed
        View resend = a.findViewById(R.id.active_code_resend_button);
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(resend.isEnabled());
        String first = newest("sms");
        resend.performClick();
        await(() -> com.baidu.CaptchaTask.sendUdp() != null && a.findViewById(R.id.account_vcode_layout).isShown());
        assertEquals(first, newest("sms"));
        type(a, R.id.account_vcode_input, newest("captcha"));
        resend.performClick();
        await(() -> !resend.isEnabled() && !first.equals(newest("sms")));
        sendCode(a);

        // signed in by phone number, the settings show it masked
        signOut(settings);
        AccountActivity login = clickAccount(settings);
        ((android.widget.CheckBox) login.findViewById(R.id.account_isphone)).setChecked(true);
        type(login, R.id.account_input, "13700001111");
        type(login, R.id.account_passwd_input, "pw2");
        login.findViewById(R.id.account_submit).performClick();
        await(login::isFinishing);
        settings.onResume();
        assertTrue(accountText(settings).contains(ResourceStrings.infoTexts[80] + " : 137****1111"));
    }

    @Test
    public void aCodeStepLeftOpenIsTakenUpAgainFromTheSettings() throws Exception {
        ConfigActivity settings = settings();
        toCodeStep(settings, "13500003333", "fay", "pw4");
        // the settings open the code step again, with what was typed before
        AccountActivity again = clickAccount(settings);
        TextView sentTo = (TextView) again.findViewById(R.id.accountset_resend_text);
        assertEquals(ResourceStrings.extraTexts[15] + "13500003333", sentTo.getText().toString());
        sendCode(again);
        assertNotNull(AccountActivity.getAccountInfo((byte) 0));
        signOut(settings);
        AccountActivity login = clickAccount(settings);
        type(login, R.id.account_input, "fay");
        type(login, R.id.account_passwd_input, "pw4");
        login.findViewById(R.id.account_submit).performClick();
        await(login::isFinishing);
    }
}
