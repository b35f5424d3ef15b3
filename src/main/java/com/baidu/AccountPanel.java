package com.baidu;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.baidu.padinput.R;

/**
 * The account screen built on the device's own accounts: the account of this app's type that the
 * system holds, and the panel the screen shows for it.
 */
public final class AccountPanel {
    private final Activity activity;

    public AccountPanel(Activity activity) {
        this.activity = activity;
    }

    /** The name of the first device account of this app's type, or null when there is none. */
    public final String getAccountName() {
        try {
            Account[] accounts = AccountManager.get(activity)
                    .getAccountsByType(activity.getPackageName());
            if (accounts != null && accounts.length > 0) {
                return accounts[0].name;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public final void setup() {
        activity.setContentView(R.layout.account_panel);
    }
}
