package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

/** S17: the account screen registers with the SMS code, signs in, refuses a wrong password, signs out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class AccountActivityTest {
    /** Start's tablet, for the tests of the other packages. */
    public static final String TABLET = Start.TABLET;

    /** Waits for the background requests, delivering their results to the screen. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    public static ConfigActivity settings() throws Exception {
        server.LocalServer.start();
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

    /** Clicks the settings' account entry and opens the screen it starts. */
    static AccountActivity clickAccount(ConfigActivity settings) {
        settings.onHeaderClick(accountHeader(settings), 0);
        Intent next = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(AccountActivity.class, next).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Registers NAME with PHONE through the screen the settings open; returns the finished screen. */
    public static AccountActivity register(ConfigActivity settings, String phone, String name, String pass)
            throws Exception {
        AccountActivity a = clickAccount(settings);
        a.findViewById(R.id.account_action).performClick();
        type(a, R.id.phone_number, phone);
        type(a, R.id.account_input, name);
        type(a, R.id.account_passwd_input, pass);
        a.findViewById(R.id.account_submit).performClick();
        await(() -> a.findViewById(R.id.active_code_input) != null);
        // the code the server sent to the phone
        File inbox = new File(server.LocalServer.root, "account/sms/" + phone);
        type(a, R.id.active_code_input, new String(Files.readAllBytes(inbox.toPath())));
        a.findViewById(R.id.active_code_button_right).performClick();
        await(a::isFinishing);
        return a;
    }

    @Test
    public void registersSignsInRefusesAWrongPasswordAndSignsOut() throws Exception {
        ConfigActivity settings = settings();
        AccountActivity a = register(settings, "13800001234", "ann", "secret");
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("result", false));
        assertNotNull(AccountActivity.getAccountInfo((byte) 3));

        // sign out from the settings' account preference
        settings.onHeaderClick(accountHeader(settings), 0);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> AccountActivity.getAccountInfo((byte) 0) == null);
        settings.onResume();
        assertEquals(ResourceStrings.infoTexts[82], accountHeader(settings).title);

        // a wrong password is refused with the server's message
        AccountActivity login = clickAccount(settings);
        type(login, R.id.account_input, "ann");
        type(login, R.id.account_passwd_input, "wrong");
        login.findViewById(R.id.account_submit).performClick();
        TextView error = (TextView) login.findViewById(R.id.account_errorinfo);
        await(() -> error.isShown());
        assertEquals("Wrong password", error.getText().toString());
        assertNull(AccountActivity.getAccountInfo((byte) 0));

        type(login, R.id.account_passwd_input, "secret");
        login.findViewById(R.id.account_submit).performClick();
        await(login::isFinishing);
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("result", false));
        assertNotNull(AccountActivity.getAccountInfo((byte) 0));
        settings.onResume();
        assertEquals(ResourceStrings.infoTexts[80] + " : ann", accountHeader(settings).title);
    }
}
