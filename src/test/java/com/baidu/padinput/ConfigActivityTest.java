package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen (job S1): its two layouts, the routing of its entries, a change reaching the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /** A fresh process whose user has enabled this keyboard and made it the default one. */
    @Before
    public void enableIme() {
        freshProcess();
        Context app = RuntimeEnvironment.getApplication();
        InputMethodInfo info = new InputMethodInfo("com.baidu.padinput", "com.baidu.padinput.ImeService", "Pad", null);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(info));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.baidu.padinput/.ImeService");
    }

    /** The statics an earlier test's app left behind do not carry over into a new process. */
    static void freshProcess() {
        AppState.engine = null;
        AppState.usageStore = null;
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void phoneOpensOnePaneAndRoutesEachEntryToItsScreen() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup().get();
        assertFalse(config.onIsMultiPane());
        // no hardware keyboard here: its entry is dropped
        assertNull(config.findPreference("hard_keyboard"));
        Preference general = config.findPreference("general_setting");
        config.onPreferenceTreeClick(config.getPreferenceScreen(), general);

        SubCfgActivity sub = follow(config, SubCfgActivity.class);
        assertEquals("General", sub.getTitle().toString());
        Preference mohu = sub.findPreference("GENERALMOHUYIN");
        sub.onPreferenceTreeClick(sub.getPreferenceScreen(), mohu);

        SecondPreferenceActivity second = follow(sub, SecondPreferenceActivity.class);
        CheckBoxPreference fuzzy = (CheckBoxPreference) second.findPreference("MOHU");
        assertNotNull(second.findPreference("MH10"));
        fuzzy.performClick(second.getPreferenceScreen());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(second).getBoolean("MOHU", false));
    }

    @Test
    @Config(qualifiers = Start.TABLET)
    public void tabletOpensHeadersAndAChangeReachesTheKeyboard() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup().get();
        assertTrue(config.onIsMultiPane());
        java.util.List<PreferenceActivity.Header> headers = config.getHeaders();
        PreferenceActivity.Header virtual = null;
        for (PreferenceActivity.Header h : headers) {
            if (h.id == R.id.header_virtual) {
                virtual = h;
            }
        }
        config.onHeaderClick(virtual, headers.indexOf(virtual));
        ShadowLooper.idleMainLooper();
        GenPreferenceFragment page = (GenPreferenceFragment) config.getFragmentManager().getFragments().get(0);
        CheckBoxPreference hints = (CheckBoxPreference) page.findPreference("showhint");
        hints.performClick(page.getPreferenceScreen());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(config).getBoolean("showhint", true));
        assertTrue(AppState.configDirty);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        Start.startInput(field);
        assertFalse(ImeSettings.showHint);
    }
}
