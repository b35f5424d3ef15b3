/*
 * Shows the user's phrase groups as a scrolling list and lets the user add, rename, delete or
 * toggle them through dialogs. init reads each group from the shared engine as a pipe-separated
 * record, rebuilds activity.groups and adds one ListItem per group, with this object as each
 * item's listener. A long press stores the row in groupIndex and offers two choices. The same
 * onClick handler then serves the choice list (which 0 or 1) and the positive button of the edit
 * and delete dialogs (which -1), telling those two apart through isDelete. Add, rename and delete
 * requests are followed by init, so the rows and activity.groups stay in step with the engine.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.padinput.MyCiActivity;

import java.util.ArrayList;

public final class MyCiGroupEditor extends ScrollView
    implements DialogInterface.OnClickListener, ListItemListener {
    private MyCiActivity activity;

    /**
     * Latest dialog created here; clean dismisses it.
     */
    private AlertDialog dialog;

    /**
     * Name field of the current edit dialog, read when its positive button is pressed.
     */
    private EditText editText;

    /**
     * Row chosen by the last long press; the rename and delete paths both act on this index into
     * activity.groups.
     */
    private int groupIndex;

    /**
     * Set by buildEditDialog: true adds a group, false renames the one at groupIndex.
     */
    private boolean isNew;

    /**
     * Set by the delete choice and cleared by buildEditDialog, so the positive-button branch knows
     * which dialog sent the click.
     */
    private boolean isDelete;

    public MyCiGroupEditor(Context context) {
        super(context);
        // The cast requires the context to be a MyCiActivity, whose groups list this view rebuilds
        // and reads.
        activity = (MyCiActivity) context;
        setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * For a rename, the field is pre-filled from activity.groups at groupIndex, so onLongClick
     * must have set groupIndex first. Only the positive button reports back to onClick; the
     * negative button just closes the dialog.
     */
    public final void buildEditDialog(boolean isNew) {
        this.isNew = isNew;
        isDelete = false;
        TextView textView = new TextView(activity);
        textView.setTextSize(AppState.textSize);
        textView.setText(MyCiActivity.MSGs[11]);
        editText = new EditText(activity);
        editText.setTextSize(AppState.textSize);
        if (!isNew) {
            editText.setText(((CellInfo) activity.groups.get(groupIndex)).name);
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The vertical padding is spacing shifted left by two, i.e. four times spacing; a spacing
        // of 3 gives 12.
        layout.setPadding(AppState.margin, AppState.spacing << 2, AppState.margin, AppState.spacing << 2);
        layout.addView(textView);
        layout.addView(editText);
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        int msgIndex = isNew ? 9 : 7;
        b.setTitle(MyCiActivity.MSGs[msgIndex]);
        b.setView(layout);
        b.setPositiveButton(2131165195, this);
        b.setNegativeButton(2131165196, null);
        dialog = b.create();
        dialog.show();
    }

    /**
     * Drops the activity reference, so it must be the last call on this view.
     */
    public final void clean() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        editText = null;
        activity = null;
    }

    public final void init() {
        // Clears the old rows first, because init runs again after every edit.
        removeAllViews();
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT));
        // Row order in the view matches index order in this list, which the callbacks rely on.
        activity.groups = new ArrayList<CellInfo>();
        int count = AppState.engine.PlPhraseGPGetCount();
        if (count > 0) {
            // The engine lock is held while records are read by index, so other code that locks
            // the engine cannot interleave.
            synchronized (AppState.engine) {
                CellInfo info;
                for (short i = 0; i < count; i++) {
                    // Fields are split on '|': 0 is a flag word whose lowest bit gives checked, 1
                    // the group id, 2 the name. For example "3|7|Work" gives checked true, id 7
                    // and name Work.
                    String[] temp = AppState.engine.PlPhraseGPGetInfo(i).split("\\|");
                    info = new CellInfo();
                    info.checked = (Integer.parseInt(temp[0]) & 0x1) == 1;
                    info.client_guid = Integer.parseInt(temp[1]);
                    info.name = temp[2];
                    info.isInstall = true;
                    info.ci_count = AppState.engine.PlPhraseFind(info.client_guid);
                    info.summary = MyCiActivity.MSGs[20] + info.ci_count;
                    info.index = i;
                    activity.groups.add(info);
                    ListItem item = new ListItem(activity, info);
                    item.listener = this;
                    item.setLongClick();
                    view.addView(item);
                }
            }
            addView(view);
        }
    }

    @Override
    @SuppressWarnings({"fallthrough"})
    public final void onClick(DialogInterface dialog, int which) {
        // 23 is the message for an empty name; it becomes -1 only when validation passes.
        int msgIndex = 23;
        AlertDialog.Builder b = null;
        switch (which) {
            // Cases 0 and 1 come from the two-item list built in onLongClick; -1 is the positive
            // button of the edit or delete dialog.
            case 0:
                buildEditDialog(false);
                break;
            case 1:
                isDelete = true;
                b = new AlertDialog.Builder(activity);
                b.setMessage(MyCiActivity.MSGs[14]);
                b.setPositiveButton(2131165192, this);
                b.setNegativeButton(2131165193, null);
                break;
            case -1:
                if (isDelete) {
                    CellInfo info = (CellInfo) activity.groups.get(groupIndex);
                    AppState.engine.editGpPhrase(groupIndex, info.name, info.checked, (byte) 3);
                    init();
                } else {
                    String name = editText.getText().toString();
                    name = name.trim();
                    int length;
                    // After trimming, a name must be 1 to 10 characters with no newline (char 10).
                    // A 12-character name selects 22 and a blank one keeps 23.
                    if (name != null && (length = name.length()) != 0) {
                        if (length <= 10) {
                            msgIndex = -1;
                            for (int i = 0; i < length; i++) {
                                if (name.charAt(i) == 10) {
                                    msgIndex = 23;
                                    break;
                                }
                            }
                        } else {
                            msgIndex = 22;
                        }
                    }
                    if (msgIndex < 0) {
                        int r;
                        // A new group is sent with index 0, checked on and action 1; a rename
                        // keeps the group's checked state and uses action 2 at groupIndex.
                        if (isNew) {
                            r = AppState.engine.editGpPhrase(0, name, true, (byte) 1);
                        } else {
                            final CellInfo info = (CellInfo) activity.groups.get(groupIndex);
                            r = AppState.engine.editGpPhrase(groupIndex, name, info.checked, (byte) 2);
                        }
                        // A return of -2 selects message 24 and skips the refresh.
                        if (r == -2) {
                            msgIndex = 24;
                        } else {
                            init();
                        }
                    }
                    if (msgIndex >= 0) {
                        b = new AlertDialog.Builder(activity);
                        b.setMessage(MyCiActivity.MSGs[msgIndex]);
                        b.setNeutralButton(2131165195, null);
                    }
                }
            default:
                break;
        }
        // Only the delete confirmation and the error message leave a builder here; case 0 shows
        // its own dialog.
        if (b != null) {
            this.dialog = b.create();
            this.dialog.show();
        }
    }

    /**
     * Flips checked in memory, then sends it with action 2 and the unchanged name; the list is not
     * rebuilt.
     */
    @Override
    public final void onClickButton(int index) {
        CellInfo info = (CellInfo) activity.groups.get(index);
        info.checked = !info.checked;
        AppState.engine.editGpPhrase(index, info.name, info.checked, (byte) 2);
    }

    @Override
    public final void onClickPanel(int index) {
        CellInfo info = (CellInfo) activity.groups.get(index);
        activity.initPhraseList(info.client_guid);
    }

    @Override
    public final void onLongClick(final int index) {
        // The row is stored before the choice list opens, since onClick later acts on groupIndex.
        groupIndex = index;
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        // Order matters: item 0 leads to the edit dialog and item 1 to the delete confirmation.
        CharSequence[] items = new CharSequence[] {MyCiActivity.MSGs[2], MyCiActivity.MSGs[1]};
        b.setItems(items, this);
        dialog = b.create();
        dialog.show();
    }
}
