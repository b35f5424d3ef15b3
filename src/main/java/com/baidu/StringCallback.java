package com.baidu;

/**
 * String result callback.
 */
public interface StringCallback {

    void onResult(String result);

}
