package com.baidu.input.pref;

/**
 * Receives the taps on a ListItem row; index is the row's data index.
 */
public interface ListItemListener {
    void onClickPanel(int index);

    void onClickButton(int index);

    void onLongClick(int index);
}
