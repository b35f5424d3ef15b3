/*
 * Shows a settings screen whose preferences come from a PrefManager built with the "settype"
 * extra. Before that, onCreate sets up shared AppState and DeviceInfo state, and reads an optional
 * title and the "menulogo" flag. Clicking one of the three preference types keyed BDDN, BDUP or
 * BDDEL stores it. A later successful onActivityResult with request code 8, 9 or 10 then calls
 * excute on the matching stored preference. When the activity stops it finishes, unless
 * launchActivity was set and it was not started from the menu logo. onDestroy dismisses open
 * dialogs and saves the usage store.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.baidu.input.pref.BaiduDelPref;
import com.baidu.input.pref.BaiduDnPref;
import com.baidu.input.pref.BaiduUpPref;
import com.baidu.input.pref.PrefManager;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.InfoView;
import com.baidu.input.pub.UsageStore;
import com.baidu.input.pub.FileUtil;

public final class SubCfgActivity extends PreferenceActivity {
    private PrefManager prefManager;
    private BaiduDnPref downPref;
    private BaiduUpPref upPref;
    private BaiduDelPref deletePref;
    /**
     * From the "menulogo" extra; when true, onStop finishes even if launchActivity was set.
     */
    public boolean startFromMenuLogo;
    public boolean launchActivity;
    /**
     * True from the end of onCreate until onDestroy starts.
     */
    public boolean isActived;
    private AlertDialog aboutDialog;
    
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ResourceStrings.loadStrings(this, true, true);
        DeviceInfo.initDirectories(this);
        // An existing store is kept; onDestroy saves whichever store is current.
        if (AppState.usageStore == null) {
            AppState.usageStore = new UsageStore();
        }

        DeviceInfo.initDisplay(getResources());
        DeviceInfo.initAppInfo(this);
        AppState.initEngine(this);
        DeviceInfo.buildUserAgent(this);

        final Intent intent = getIntent();
        byte subcfg_type = 0;
        // Without an intent the type stays 0 and no title or menu-logo flag is read.
        if (intent != null) {
            subcfg_type = intent.getByteExtra(
                    "settype", (byte) 0);
            String settings = intent.getStringExtra("title");
            startFromMenuLogo  = intent.getBooleanExtra("menulogo", false);
            // An empty or absent title keeps the default title.
            if (settings != null && settings.equals("") == false)
                setTitle(settings);
        } else {
            subcfg_type = 0;
        }

        // File preparation runs only while the SD card is mounted.
        if (AppState.isSdCardMounted)
            FileUtil.prepare(this);
        prefManager = new PrefManager(this, subcfg_type, false, true);
        prefManager.setMenuLogo(startFromMenuLogo);

        isActived = true;
        DeviceInfo.initProxy(this);
    } 
    
    @Override
    protected void onStart() {
        super.onStart();
        launchActivity = false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop
     */
    protected void onStop() {
        super.onStop();

        // With launchActivity set, one stop is allowed through and the flag resets; the menu-logo
        // case always finishes.
        if (!launchActivity || startFromMenuLogo)
            finish();
        else 
            launchActivity = false;
     }

    protected final void onDestroy() {
        isActived = false;
        super.onDestroy();

        // This may be the about dialog, since showAboutDialog stores it here as well.
        if (AppState.alertDialog != null) {
            AppState.alertDialog.dismiss();
            AppState.alertDialog = null;
        }

        if (aboutDialog != null) {
            aboutDialog.dismiss();
            aboutDialog = null;
        }

        AppState.usageStore.save(false);
        System.gc();
    }
    
    /**
     * Acts only when the result is RESULT_OK and the returned intent carries "result" true.
     * Request codes 8, 9 and 10 go to the download, upload and delete preferences. Each is called
     * only if that preference was clicked earlier on this screen, e.g. code 9 calls
     * upPref.excute().
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        boolean result = false;
        if (data != null) {
            result = data.getBooleanExtra("result", false);
        }

        if (resultCode != Activity.RESULT_OK || !result) {
            return;
        }
        switch (requestCode) {
            case 8:
                if (downPref != null) {
                    downPref.excute();
                }
                break;
            case 9:
                if (upPref != null) {
                    upPref.excute();
                }
                break;
            case 10:
                if (deletePref != null) {
                    deletePref.excute();
                }
                break;
            default:
                break;
        }
    }
    
    /* (non-Javadoc)
     * @see android.preference.PreferenceActivity#onPreferenceTreeClick
     */
    public final boolean onPreferenceTreeClick(
            PreferenceScreen preferenceScreen,
            Preference preference) {
        final String key = preference.getKey();
        if (key != null) {
            // The preference is cast by key, so a BDDN key must belong to a BaiduDnPref, and
            // likewise for BDUP and BDDEL.
            if (key.equals("BDDN")) { 
                downPref = (BaiduDnPref) preference;
            } else if (key.equals("BDUP")) { 
                upPref = (BaiduUpPref) preference;
            } else if (key.equals("BDDEL")) { 
                deletePref = (BaiduDelPref) preference;
            }
        }
        // Every click, with or without a key, marks the configuration as changed before
        // PrefManager handles it.
        AppState.configDirty = true;
        prefManager.handlePreferenceClick(preferenceScreen, preference);
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    /**
     * The dialog is built once and reused. It is also stored in AppState.alertDialog so onDestroy
     * dismisses it.
     */
    public final void showAboutDialog() {
        if (aboutDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppState.channel);
            builder.setIcon(2130837630);
            final InfoView about = new InfoView(this, "ABOUT");
            // The dialog is built only when the info view reports ready; otherwise nothing is
            // cached, so the next call tries to build it again.
            if (about.isReady) {
                builder.setView(about);
                aboutDialog = builder.create();
            } else {
                aboutDialog = null;
            }
        }

        AppState.alertDialog = aboutDialog;
        aboutDialog.show();
    }
}
