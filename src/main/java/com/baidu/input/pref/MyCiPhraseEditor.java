/*
 * Lists the phrases of one group and lets the user add, edit and delete them through dialogs.
 * init(gid) stores the group id, reads each phrase from the shared engine as a pipe-separated
 * record, fills activity.phrases and shows one "name=summary" row per phrase in the same order. A
 * tap stores the row in phraseIndex and opens the edit dialog; a long press stores it, sets
 * isDelete and asks for confirmation. One onClick handler serves the positive button of both
 * dialogs: it validates the input, sends the change with groupID and rebuilds the list through
 * init.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.padinput.MyCiActivity;

import java.util.ArrayList;

public final class MyCiPhraseEditor extends ListView implements DialogInterface.OnClickListener,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private MyCiActivity activity;
    private AlertDialog dialog;
    private EditText nameEdit;
    private EditText summaryEdit;
    /**
     * Row from the last tap or long press; it indexes activity.phrases, which init fills in row
     * order.
     */
    private int phraseIndex;
    /**
     * Set by buildEditDialog: true sends a new phrase, false edits the one at phraseIndex.
     */
    private boolean isNew;
    /**
     * Set by a long press and cleared by buildEditDialog, so onClick knows whether to delete or
     * save.
     */
    private boolean isDelete;
    /**
     * Group whose phrases are shown; init sets it and every edit and refresh reuses it.
     */
    public int groupID;

    public MyCiPhraseEditor(Context context) {
        super(context);
        activity = (MyCiActivity) context;
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setChoiceMode(CHOICE_MODE_MULTIPLE);
    }

    public final void buildEditDialog(boolean isNew) {
        isDelete = false;
        this.isNew = isNew;
        TextView textView = new TextView(activity);
        textView.setTextSize(AppState.textSize - 1);
        textView.setText(MyCiActivity.MSGs[12]);
        TextView s = new TextView(activity);
        s.setTextSize(AppState.textSize - 1);
        s.setText(MyCiActivity.MSGs[13]);
        nameEdit = new EditText(activity);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nameEdit.setTextSize(AppState.textSize);
        summaryEdit = new EditText(activity);
        // The cap is 100 scaled by AppState.pixelScale and truncated; for example, a scale of 1.5 gives
        // 150.
        summaryEdit.setMaxHeight((int) (100.0F * AppState.pixelScale));
        summaryEdit.setTextSize(AppState.textSize);
        // In edit mode both fields are pre-filled from activity.phrases at phraseIndex, so the
        // index must already be set.
        if (!isNew) {
            CellInfo info = (CellInfo) activity.phrases.get(phraseIndex);
            nameEdit.setText(info.name);
            summaryEdit.setText(info.summary);
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AppState.margin, 0, AppState.margin, 0);
        layout.addView(textView);
        layout.addView(nameEdit);
        layout.addView(s);
        layout.addView(summaryEdit);
        // The fields sit in a ScrollView so both stay reachable when the dialog has little height.
        ScrollView sView = new ScrollView(activity);
        sView.addView(layout);
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setIcon(2130837630);
        int msgIndex = isNew ? 10 : 8;
        b.setTitle(MyCiActivity.MSGs[msgIndex]);
        b.setView(sView);
        b.setPositiveButton(2131165195, this);
        b.setNegativeButton(2131165196, null);
        dialog = b.create();
        dialog.show();
    }

    public final void clean() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        nameEdit = null;
        summaryEdit = null;
        activity = null;
    }

    public final void init(int gid) {
        groupID = gid;
        activity.phrases = new ArrayList<CellInfo>();
        ArrayList<String> list = new ArrayList<String>();
        // The returned count bounds the loop of PlPhraseGetInfo reads, which take indexes 0 to
        // count-1.
        int count = AppState.engine.PlPhraseFind(gid);
        synchronized (AppState.engine) {
            for (int i = 0; i < count; i++) {
                // Fields are split on '|': 0 id, 1 count, 2 name, 3 summary. For example
                // "5|2|abc|hello" gives id 5, count 2 and the row text abc=hello.
                String[] temp = AppState.engine.PlPhraseGetInfo(i).split("\\|");
                CellInfo info = new CellInfo();
                info.client_guid = Integer.parseInt(temp[0]);
                info.ci_count = Integer.parseInt(temp[1]);
                info.name = temp[2];
                info.summary = temp[3];
                activity.phrases.add(info);
                list.add(info.name + '=' + info.summary);
            }
        }
        // Each call installs a new adapter, replacing the previous rows.
        setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list));
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button (-1) acts; the negative buttons have no listener.
        if (which == -1) {
            // 16 is the message for a bad code; it stays 16 when the code is blank.
            int msgIndex = 16;
            if (isDelete) {
                final CellInfo info = (CellInfo) activity.phrases.get(phraseIndex);
                // The delete request uses action 3 with the phrase's id and the current group.
                AppState.engine.editPhrase(info.client_guid, groupID, info.name, info.summary, 0, (byte) 3);
                init(groupID);
            } else {
                // The code is lower-cased before the check, so upper-case letters pass; " AB1 "
                // becomes "ab1".
                String name = nameEdit.getText().toString().toLowerCase();
                name = name.trim();
                String summary = summaryEdit.getText().toString();
                summary = summary.trim();
                int length;
                if (name != null) {
                    if (summary == null) {
                        msgIndex = 17;
                    } else {
                        length = name.length();
                        if (length != 0) {
                            // Codes longer than 63 characters select message 18.
                            if (length <= 63) {
                                // the code may only hold digits and lower-case letters
                                msgIndex = -1;
                                for (int i = 0; i < length; i++) {
                                    char c = name.charAt(i);
                                    if (c == 10 || (c < 48 || c > 57) && (c < 97 || c > 122)) {
                                        msgIndex = 16;
                                        break;
                                    }
                                }
                            } else {
                                msgIndex = 18;
                            }
                        }
                        // The summary is checked only once the code passes. It must be 1 to 63
                        // characters with no newline: an empty or multi-line summary gives 17, and
                        // a longer one gives 19.
                        if (msgIndex < 0) {
                            length = summary.length();
                            if (length == 0) {
                                msgIndex = 17;
                            } else if (length <= 63) {
                                for (int i = 0; i < length; i++) {
                                    if (summary.charAt(i) == 10) {
                                        msgIndex = 17;
                                        break;
                                    }
                                }
                            } else {
                                msgIndex = 19;
                            }
                        }
                    }
                }
                if (msgIndex < 0) {
                    // A new phrase uses action 1 with id and count 0; an edit uses action 2 and
                    // keeps the stored id and count.
                    int act = 0;
                    int guid = 0;
                    int cnt = 0;
                    if (isNew) {
                        act = 1;
                    } else {
                        final CellInfo info = (CellInfo) activity.phrases.get(phraseIndex);
                        act = 2;
                        cnt = info.ci_count;
                        guid = info.client_guid;
                    }
                    // A return of -2 selects message 21 and skips the refresh.
                    if (AppState.engine.editPhrase(guid, groupID, name, summary, cnt, (byte) act) == -2) {
                        msgIndex = 21;
                    } else {
                        init(groupID);
                    }
                }
                if (msgIndex >= 0) {
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setMessage(MyCiActivity.MSGs[msgIndex]);
                    b.setNeutralButton(2131165195, null);
                    this.dialog = b.create();
                    this.dialog.show();
                }
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        phraseIndex = position;
        buildEditDialog(false);
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        phraseIndex = position;
        // isDelete stays set until buildEditDialog clears it, so the confirmation's positive
        // button deletes this row.
        isDelete = true;
        String msg = MyCiActivity.MSGs[15];
        CellInfo info = (CellInfo) activity.phrases.get(phraseIndex);
        String name = info.name;
        String summary = info.summary;
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        // The message is the prompt, a newline, then the row's name=summary.
        b.setMessage(msg + '\n' + name + '=' + summary);
        b.setPositiveButton(2131165195, this);
        b.setNegativeButton(2131165196, null);
        dialog = b.create();
        dialog.show();
        // Returning true consumes the long press, so onItemClick is not also called for it.
        return true;
    }
}
