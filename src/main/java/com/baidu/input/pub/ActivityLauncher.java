/*
 * Closes the input view when called from the IME service, then builds an Intent for a numeric
 * launch index and starts it. Index 4 starts the "com.baidu.search" app's launch intent when one
 * exists, and otherwise sends a search key event. The other indices set either a system action
 * with optional data or one of the app's own activities with fixed extras. Index 26 is started for
 * a result from an Activity caller. Indices 2 and 9 start at once and return, and all the rest
 * share one flag step before starting.
 */
package com.baidu.input.pub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.padinput.CellManActivity;
import com.baidu.padinput.CikuManActivity;
import com.baidu.padinput.ConfigActivity;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.SearchActivity;
import com.baidu.padinput.SoftKeyboardGuiderActivity;
import com.baidu.padinput.SubCfgActivity;
import com.baidu.padinput.ThemeActivity;
import com.baidu.padinput.UpdateActivity;
import com.baidu.padinput.UserExperienceActivity;

import java.io.File;

/**
 * Dispatcher for launching targets by IME.
 */
public final class ActivityLauncher {
    /**
     * Launch a target by specific index.
     * @param context application context
     * @param launchIndex index of the target
     * @param data data which will be provided together with the target
     */
    public static final void launchTarget(Context context, byte launchIndex,
            String data) {
        if (context instanceof ImeService) {
            ((ImeService) context).hideInput(true);
        }
        // when set, failures to start the target are ignored
        boolean lanuchInput = false;
        // True only for index 4 when a launch intent was found, which makes the switch below be
        // skipped so that intent is started as it is.
        boolean searchInstalled = false;
        Intent intent = null;
        if (launchIndex == 4) {
            try {
                intent = context.getPackageManager()
                        .getLaunchIntentForPackage("com.baidu.search");
                // getLaunchIntentForPackage returns null when the package is absent, so the null
                // check decides the outcome, and an exception is treated the same way.
                searchInstalled = intent != null;
            } catch (Exception e) {
                searchInstalled = false;
            }
            if (!searchInstalled) {
                ((ImeService) context).sendDownUpKeyEvents(84);
                return;
            }
        }
        if (!searchInstalled) {
            intent = new Intent();
            switch (launchIndex) {
            case 8:
                intent.setAction("android.intent.action.VIEW");
                // Here data is taken as a file path, and the package-archive MIME type lets the
                // system installer handle the view.
                intent.setDataAndType(Uri.fromFile(new File(data)),
                        "application/vnd.android.package-archive");
                lanuchInput = true;
                break;
            case 3:
                intent.setAction("android.intent.action.VIEW");
                intent.setType("vnd.android-dir/mms-sms");
                intent.putExtra("sms_body", data);
                lanuchInput = true;
                break;
            case 27:
                // From API level 14 the Wi-Fi settings screen opens; below it the general wireless
                // settings screen opens.
                if (AppState.apiLevel >= 14) {
                    intent.setAction("android.settings.WIFI_SETTINGS");
                } else {
                    intent.setAction("android.settings.WIRELESS_SETTINGS");
                }
                lanuchInput = true;
                break;
            case 7:
            case 30:
                intent.setAction("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(data),
                        "text/html");
                // Both indices open data as an HTML URI, but only 30 ignores a failure to start,
                // so index 7 lets the exception reach the caller.
                if (30 == launchIndex) {
                    lanuchInput = true;
                }
                break;
            case 14:
                intent.setClass(context, CellManActivity.class);
                intent.putExtra("key", 48424);
                break;
            case 6:
                intent.setAction("android.settings.INPUT_METHOD_SETTINGS");
                lanuchInput = true;
                break;
            case 28:
                intent.setClass(context, SoftKeyboardGuiderActivity.class);
                break;
            case 9:
                intent.setClass(context, ThemeActivity.class);
                intent.putExtra("key", 48424);
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is required to start an
                // activity from a non-Activity context such as the service. Returning here skips
                // the multiple-task flag and the failure handling below.
                intent.setFlags(268435456);
                context.startActivity(intent);

                return;
            case 1:
                intent.setClass(context, UserExperienceActivity.class);
                intent.putExtra("fromsetting", true);
                intent.putExtra("key", (byte) 3);
                break;
            case 29:
                intent.setClass(context, UserExperienceActivity.class);
                intent.putExtra("key", (byte) 3);
                break;
            case 5:
                intent.setClass(context, CikuManActivity.class);
                intent.putExtra("key", 48424);
                break;
            case 12:
                intent.setClass(context, UpdateActivity.class);
                intent.putExtra("type", (byte) 12);
                intent.putExtra("key", 48424);
                break;
            case 15:
                intent.setClass(context, UpdateActivity.class);
                intent.putExtra("type", (byte) 15);
                intent.putExtra("key", 48424);
                break;
            case 26:
                intent.setClass(context, SearchActivity.class);
                intent.putExtra("type", (byte) 1);
                break;
            case 11:
                intent.setClass(context, SubCfgActivity.class);
                intent.putExtra("settype", (byte) 2);
                break;
            case 13:
                intent.setClass(context, SubCfgActivity.class);
                intent.putExtra("settype", (byte) 11);
                intent.putExtra("menulogo", true);
                break;
            case 2:
                intent.setClass(context, ConfigActivity.class);
                intent.putExtra("checkimestate", false);
                // Added rather than set, then started directly, so this index also bypasses the
                // shared flag step below.
                intent.addFlags(268435456);
                context.startActivity(intent);
                return;
            default:
                break;
            }
        }
        // Casts context to Activity and requests result code 1, so the caller for index 26 must be
        // an Activity, and no new-task flag is added.
        if (launchIndex == 26) {
            ((Activity) context).startActivityForResult(intent, 1);
        } else {
            // setFlags replaces every flag already on the intent, including those of the search
            // app's launch intent, and then 134217728, Intent.FLAG_ACTIVITY_MULTIPLE_TASK, is
            // added.
            intent.setFlags(268435456);
            intent.addFlags(134217728);
            // Index 7 and the app's own activities leave lanuchInput false, so a failure to start
            // them propagates to the caller.
            if (lanuchInput) {
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            } else {
                context.startActivity(intent);
            }
        }
    }
}
