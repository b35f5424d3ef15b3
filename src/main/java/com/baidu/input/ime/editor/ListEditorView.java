/*
 * Fills a multiline text box from the launching activity's "label" string array, one entry per
 * line, and lets the user edit it. OK saves the text through TaggedStringStore.saveSection under
 * the "langtype" value and finishes the activity, Cancel finishes without saving, and the newline
 * button inserts a line break at the cursor. After setup, run requests the soft keyboard for the
 * text box after a 200 ms delay.
 */
package com.baidu.input.ime.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.padinput.R;

public final class ListEditorView extends LinearLayout
        implements View.OnClickListener, Runnable {

    private int langType;
    private String[] labels;

    private EditText editText;
    private Button okButton;
    private Button cancelButton;
    private Button newlineButton;

    public ListEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The hosting context must be an Activity, since its intent supplies the data.
        Activity activity = (Activity) getContext();
        Intent intent = activity.getIntent();
        labels = intent.getStringArrayExtra("label");
        // If the "label" extra is missing, nothing is set up and the buttons get no listeners.
        if (labels == null) return;
        // Defaults to -1 when absent; onClick casts the value to byte when saving.
        langType = intent.getIntExtra("langtype", -1);
        editText = (EditText) findViewById(R.id.entry);
        editText.setInputType(1905);
        editText.setImeOptions(editText.getImeOptions() |
                EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setGravity(Gravity.TOP);
        editText.setSingleLine(false);
        int limit = labels.length;
        for (int i = 0; i < limit; ++i) {
            // Null entries are skipped, and only the final array entry has no trailing newline;
            // for example, "a", null, "b" gives "a\nb".
            if (labels[i] == null) continue;
            if (i == limit - 1) {
                editText.append(labels[i]);
            } else {
                editText.append(labels[i] + "\n");
            }
        }
        okButton = (Button) findViewById(R.id.yes);
        cancelButton = (Button) findViewById(R.id.no);
        newlineButton = (Button) findViewById(R.id.enter);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        newlineButton.setOnClickListener(this);
        postDelayed(this, 200);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.yes:
                TaggedStringStore.saveSection((byte) langType, editText.getText().toString());
                ((Activity) getContext()).finish();
                break;
            case R.id.no:
                ((Activity) getContext()).finish();
                break;
            case R.id.enter:
                // Inserts at the selection start without replacing any selected text.
                int offset = editText.getSelectionStart();
                editText.getText().insert(offset, "\n");
                break;
            default:
                break;
        }
    }

    @Override
    public final void run() {
        InputMethodManager imm = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

}
