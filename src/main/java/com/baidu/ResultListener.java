/*
 * Callback through which the location engine delivers each new result string to its registered
 * listeners.
 */
package com.baidu;

interface ResultListener {
    void onResult(String str);
}
