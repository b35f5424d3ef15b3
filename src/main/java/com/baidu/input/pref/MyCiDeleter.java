/*
 * A multiple-choice ListView that lets the user pick rows from the owning MyCiActivity's groups or
 * phrases and delete them after confirmation. init fills the rows from whichever list
 * activity.isGroup selects. countDelItem snapshots the checked positions into checkedItems, which
 * buildDelDialog and the positive-button onClick both read, so countDelItem must run first. After
 * deleting through the engine, onClick has the activity rebuild its list; clean drops the dialog
 * and references.
 */
package com.baidu.input.pref;

import com.baidu.padinput.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.padinput.MyCiActivity;

import java.util.ArrayList;

/**
 * 删除多个item,显示多选框.
 * 
 */
public final class MyCiDeleter extends ListView implements DialogInterface.OnClickListener {

    private AlertDialog confirmDialog;

    private SparseBooleanArray checkedItems;

    /**
     * 所属类别
     */
    private int categoryId;

    private MyCiActivity activity;

    public MyCiDeleter(Context context) {
        super(context);
        
        // The context must be a MyCiActivity, or this cast throws ClassCastException.
        activity = (MyCiActivity) context;
        setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    public void clean() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        checkedItems = null;
        activity = null;
    }

    public int countDelItem() {
        // The returned array can hold false entries for unchecked rows. These are removed from
        // back to front, so the keyAt and valueAt indexes still to be visited stay valid while
        // entries are deleted.
        checkedItems = getCheckedItemPositions();
        int itemCount = 0;
        if (checkedItems != null && checkedItems.size() > 0) {
            for (int i = checkedItems.size() - 1; i >= 0; --i) {
                if (!checkedItems.valueAt(i)) {
                    checkedItems.delete(checkedItems.keyAt(i));
                }
            }

            itemCount = checkedItems.size();
        }

        return itemCount;
    }

    public void selectChange(int actionId) {
        int itemCount = this.getCount();
        // actionId 2 checks every row, 4 inverts each row, and any other value unchecks every row.
        boolean setValue = actionId == 2;
        for (short i = 0; i < itemCount; ++i) {
            if (actionId == 4) {
                setValue = !isItemChecked(i);
            }

            setItemChecked(i, setValue);
        }

    }

    /** 几个选项,顺便更新categoryId */
    public void init(int categoryId) {
        this.categoryId = categoryId;
        ArrayList saves = new ArrayList();
        // Rows follow list order, so a row position equals its index in groups or phrases, which
        // onClick relies on.
        int itemCount = activity.isGroup ? activity.groups.size() : activity.phrases.size();
        StringBuilder builder;
        for (int i = 0; i < itemCount; ++i) {
            builder = new StringBuilder();
            if (activity.isGroup) {
                builder.append(((CellInfo) activity.groups.get(i)).name);
            } else {
                CellInfo info = (CellInfo) activity.phrases.get(i);
                builder.append(info.name);
                // Phrase rows read as name=summary.
                builder.append('=');
                builder.append(info.summary);
            }

            saves.add(builder.toString());
        }
        
        setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_multiple_choice,
                saves));
    }

    /** 删除, 需要占位符 */
    public void buildDelDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        int delCount;
        if (checkedItems != null && checkedItems.size() > 0) {
            String message;
            if (activity.isGroup) {
                message = MyCiActivity.MSGs[27];
            } else {
                message = MyCiActivity.MSGs[26];
            }

            // Only the first '#' is replaced by the count; for example, "a#b" with 3 checked
            // becomes "a3b". Without a '#', the message is shown unchanged.
            int pos = message.indexOf('#');
            if (pos >= 0) {
                delCount = checkedItems.size();
                StringBuilder builder = new StringBuilder();
                builder.append(message.substring(0, pos));
                builder.append(delCount);
                builder.append(message.substring(pos + 1));
                message = builder.toString();
            }
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.dialog_ok, this);
            dialog.setNegativeButton(R.string.dialog_cancel, null);
        } else {
            // With nothing checked, only a notice with OK is shown, so no deletion can follow.
            dialog.setMessage(MyCiActivity.MSGs[25]);
            dialog.setNeutralButton(R.string.dialog_ok, null);
        }

        confirmDialog = dialog.create();
        confirmDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }

        CellInfo info;
        int delCount = checkedItems.size();
        // The whole batch runs under one lock on the engine, from the highest checked position to
        // the lowest.
        synchronized (AppState.engine) {
            for (int i = delCount - 1, index; i >= 0; --i) {
                index = checkedItems.keyAt(i);

                if (activity.isGroup) {
                    info = (CellInfo) activity.groups.get(index);
                    AppState.engine.PlPhraseGPEdit(index, info.name, info.checked,
                            (byte) 63, (byte) 3);
                } else {
                    info = (CellInfo) activity.phrases.get(index);
                    // Phrases are identified by client_guid together with the categoryId stored by
                    // init.
                    AppState.engine.editPhrase(info.client_guid, categoryId, info.name,
                            info.summary, 0, (byte) 3);
                }
            }
        }

        // The activity's lists are rebuilt because they no longer match the engine after the
        // edits.
        if (activity.isGroup) {
            activity.initGroupList();
        } else {
            activity.initPhraseList(categoryId);
        }
    }
}
