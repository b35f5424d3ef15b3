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
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pref.HelpScreenTest;
import com.baidu.input.pub.AppState;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen: its two layouts, the routing of its entries, a change reaching the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /** A fresh process whose user has enabled this keyboard and made it the default one. */
    @Before
    public void enableIme() throws Exception {
        FreshProcess.start();
        enableKeyboard();
    }

    /** The user has enabled this keyboard and made it the default one, as when it runs. */
    static void enableKeyboard() {
        Context app = RuntimeEnvironment.getApplication();
        InputMethodInfo info = new InputMethodInfo("com.baidu.padinput", "com.baidu.padinput.ImeService", "Pad", null);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(info));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.baidu.padinput/.ImeService");
    }

    @After
    public void leave() throws Exception {
        FreshProcess.end();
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

    @Test
    public void eachKeyOpensTheScreenOfItsType() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup().get();
        String[] keys = {"general_setting", "virtual", "handwriting", "ciku", "update", "advanced_setting", "help"};
        int[] types = {1, 2, 4, 5, 6, 7, 9};
        for (int i = 0; i < keys.length; i++) {
            config.onPreferenceTreeClick(config.getPreferenceScreen(), config.findPreference(keys[i]));
            Intent next = shadowOf(config).getNextStartedActivity();
            assertEquals(SubCfgActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(types[i], next.getByteExtra("settype", (byte) 0));
        }
        // share: the share text, to any app that takes plain text
        config.onPreferenceTreeClick(config.getPreferenceScreen(), config.findPreference("COMMD"));
        Intent share = shadowOf(config).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(com.baidu.input.pub.ResourceStrings.infoTexts[25], share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(config.mLaunchActivity);

        // each type's screen holds the keys its code looks up; keys of a screen lead on
        String[] held = {"GENERALMOHUYIN", "KEYWAV", "CANDSIZE", "HWbrush", "CIKUBEIFEN", "UPFREQ", "zidingyi", "about", "ci_edit"};
        int[] screens = {1, 2, 3, 4, 5, 6, 7, 9, 11};
        for (int i = 0; i < held.length; i++) {
            SubCfgActivity sub = Robolectric.buildActivity(SubCfgActivity.class,
                    new Intent().putExtra("settype", (byte) screens[i])).setup().get();
            assertNotNull(held[i], sub.findPreference(held[i]));
        }
        SubCfgActivity advanced = Robolectric.buildActivity(SubCfgActivity.class,
                new Intent().putExtra("settype", (byte) 7)).setup().get();
        advanced.onPreferenceTreeClick(advanced.getPreferenceScreen(), advanced.findPreference("phrase"));
        assertEquals(11, shadowOf(advanced).getNextStartedActivity().getByteExtra("settype", (byte) 0));
        String[] second = {"MOHU", "BDUP", "BDDN", "CI0", "IMPORT3", "spedit2", "IMPORT4"};
        for (int type = 12; type <= 18; type++) {
            SecondPreferenceActivity sub = Robolectric.buildActivity(SecondPreferenceActivity.class,
                    new Intent().putExtra("settype", (byte) type)).setup().get();
            assertNotNull(second[type - 12], sub.findPreference(second[type - 12]));
        }
        // outside the headers, about has no screen of its own
        SubCfgActivity about = Robolectric.buildActivity(SubCfgActivity.class,
                new Intent().putExtra("settype", (byte) 10)).setup().get();
        assertEquals(0, about.getPreferenceScreen() == null ? 0 : about.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    @Config(qualifiers = Start.TABLET)
    public void eachHeaderOpensThePageOfItsType() {
        // the keyboard runs when its settings open
        Robolectric.buildService(ImeService.class).create();
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup().get();
        int[] ids = {R.id.preference_headers_main, R.id.header_virtual, R.id.hard_keyboard, R.id.header_handwriting,
                R.id.header_ciku, R.id.header_update, R.id.preferences, R.id.header_help};
        int[] types = {1, 2, 3, 4, 5, 6, 7, 9};
        java.util.List<PreferenceActivity.Header> headers = config.getHeaders();
        for (PreferenceActivity.Header header : headers) {
            int i = java.util.Arrays.stream(ids).boxed().toList().indexOf((int) header.id);
            if (i >= 0) {
                config.switchToHeader(header);
                assertEquals(types[i], header.fragmentArguments.getByte("settype"));
            } else if (header.id == R.id.account_button) {
                config.onHeaderClick(header, headers.indexOf(header));
                assertEquals(Intent.ACTION_SEND, shadowOf(config).getNextStartedActivity().getAction());
            }
        }
        // the about entry of the help page opens the about page with the device's values
        config.switchToHeader(headers.stream().filter(h -> h.id == R.id.header_help).findFirst().get());
        ShadowLooper.idleMainLooper();
        GenPreferenceFragment help = (GenPreferenceFragment) config.getFragmentManager().getFragments().get(0);
        Preference about = help.findPreference("about");
        assertEquals(GenPreferenceFragment.class.getName(), about.getFragment());
        config.onPreferenceStartFragment(help, about);
        ShadowLooper.idleMainLooper();
        GenPreferenceFragment page = (GenPreferenceFragment) config.getFragmentManager().getFragments().get(0);
        assertEquals("v" + AppState.versionName, page.findPreference("VERSION").getSummary());
        assertTrue(page.findPreference("ID").getSummary().toString().matches("\\d{12}"));
        // the pane's titles (Help, About) stand out from the band behind them
        View crumbs = HelpScreenTest.find(config.getWindow().getDecorView(), android.app.FragmentBreadCrumbs.class,
                new java.util.ArrayList<>()).get(0);
        int band = ((android.graphics.drawable.ColorDrawable) crumbs.getBackground()).getColor();
        for (android.widget.TextView title : HelpScreenTest.find(crumbs, android.widget.TextView.class, new java.util.ArrayList<>())) {
            assertTrue(Math.abs(Color.luminance(band) - Color.luminance(title.getCurrentTextColor())) > 0.5f);
        }
    }
}
