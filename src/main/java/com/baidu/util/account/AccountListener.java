package com.baidu.util.account;

/**
 * A form shown in the account screen: told when the user goes back and when the form is removed.
 */
public interface AccountListener {
    void onBack();

    void onDestory();
}
