/*
 * Edits a two-tab list of symbol lines, each read as a prefix up to the first '=' and a value
 * after it. onCreate turns the "key" extra into settingType 10 or 11 and then fills both lists
 * from the matching symbol file. A tap in either tab opens a dialog that edits the value; onClick
 * checks it against settingType and the tab and replaces the line in place. onItemClick must run
 * before onClick, because it records tabIndex, itemPosition, prefix and editText. onDestroy writes
 * both lists back through openFileOutput and restarts the shared engine.
 */
package com.baidu.padinput;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 特殊符号编辑Activity
 *
 */
public final class SpEditActivity extends TabActivity
        implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener, TabHost.TabContentFactory {
    /**
     * Strings loaded from "sp": index 0 is the title, 1 and 2 are the tab labels, and 3 to 5 are
     * the error messages picked by onClick's msg value.
     */
    private String[] labels;

    private ListView firstListView;
    private ListView secondListView;
    private ArrayList firstList;
    private ArrayList secondList;

    /**
     * After onCreate it is only ever 10 or 11, and it is used as an index into
     * ResourceStrings.symbolFiles.
     */
    private byte settingType;
    private EditText editText;
    private AlertDialog dialog;
    private String prefix;
    /**
     * Position and tab of the item being edited, set in onItemClick and read back in onClick.
     */
    private int itemPosition;
    private int tabIndex;
    /**
     * While false, onStop finishes the activity. Setting it before leaving keeps the activity
     * alive for one stop, after which it resets.
     */
    public boolean launchActivity;

    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent it = this.getIntent();
        // Only extras 2 and 6 are accepted; any other value, including the default 1, finishes the
        // activity before the lists load.
        settingType = it.getByteExtra("key", (byte) 1);
        switch (settingType) {
            case 2:
                settingType = (byte) 10;
                break;
            case 6:
                settingType = (byte) 11;
                break;
            default:
                finish();
                return;
        }

        // Loaded before loadItems because the tab indicators use labels 1 and 2.
        labels = FileUtil.loadStringArray(this, "sp");
        setTitle(labels[0]);

        loadItems();
    }


    /*
     * 加载SP串集合
     */
    private void loadItems() {
        // If the file cannot be read, no tabs are added and both lists stay null.
        String[] items = FileUtil.readLines(AppState.dataDir + ResourceStrings.symbolFiles[settingType]);
        if (items != null) {
            // The file must hold at least 57 lines, or indexing fails. Lines past index 56 go into
            // neither list, so they are not written back.
            int split = 24;

            int i;
            firstList = new ArrayList();
            for (i = 0; i < split; ++i)
                firstList.add(items[i]);

            secondList = new ArrayList();
            for (i = split; i < 57; ++i)
                secondList.add(items[i]);
            
            TabHost tabHost = getTabHost();
            // Both tabs use this activity as content factory; createTabContent tells them apart by
            // tag "1" or "2".
            tabHost.addTab(tabHost.newTabSpec("1")
                    .setIndicator(labels[1], getResources().getDrawable(
                            android.R.drawable.star_on)).setContent(this));
            tabHost.addTab(tabHost.newTabSpec("2")
                    .setIndicator(labels[2], getResources().getDrawable(
                            android.R.drawable.star_on)).setContent(this));
        }
    }


	public final  View createTabContent(String tag) {
		// Tag "1" gets the first list and any other tag gets the second. The views are kept so
		// onClick can rebind them after an edit.
		if (tag.equals("1")) {
            ArrayAdapter adapter =
                new ArrayAdapter(this,
                     android.R.layout.simple_list_item_1, firstList);

            firstListView = new ListView(this);
            firstListView.setAdapter(adapter);
            firstListView.setOnItemClickListener(this);
            return firstListView;
        } else {
            ArrayAdapter adapter =
                new ArrayAdapter(this,
                     android.R.layout.simple_list_item_1, secondList);
            secondListView = new ListView(this);
            secondListView.setAdapter(adapter);
            secondListView.setOnItemClickListener(this);
            return secondListView;
        }
	}
	
    /**
     * Both dialog buttons land here, but only the positive one acts. The value must be exactly one
     * character, and empty or longer input is dropped without a message.
     */
    public final void onClick(DialogInterface dialog, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            String text = editText.getText().toString();
            if (text == null || text.length() == 0 || text.length() > 1)
                return;

            char key = text.charAt(0);
            boolean bValid = false;
            int msg = 0;
            // Type 11 takes digits: '2' to '9' on the first tab and '1' to '9' on the second.
            // Entering '1' on the first tab therefore fails and shows labels[4].
            if (settingType == 11) {
                if (tabIndex == 0) {
                    bValid = (key >= '2' && key <= '9');
                    msg = 4;
                } else {
                    bValid = (key >= '1' && key <= '9');
                    msg = 5;
                }
            } else if (settingType == 10) {
                // Type 10 takes 'a' to 'z' on both tabs; an apostrophe is also accepted, but only
                // on the second tab.
                bValid = (key >= 'a' && key <= 'z');
                if (!bValid) {
                    bValid = (key == '\'' && tabIndex == 1);
                    msg = 3;
                } else {
                    msg = 0;
                }
            }

            if (bValid) {
                String selectValue = prefix + text;
                if (tabIndex == 0) {
                    // Inserting at the position and then removing the shifted old entry replaces
                    // the line in place. E.g. "x=a" becomes prefix "x=" plus "b", giving "x=b". A
                    // new adapter is then set so the list view redraws.
                    firstList.add(itemPosition, selectValue);
                    firstList.remove(itemPosition + 1);
                    ArrayAdapter adapter =
                        new ArrayAdapter(this,
                                android.R.layout.simple_list_item_1, firstList);
                    firstListView.setAdapter(adapter);
                } else {
                    secondList.add(itemPosition, selectValue);
                    secondList.remove(itemPosition + 1);
                    ArrayAdapter adapter =
                        new ArrayAdapter(this,
                                android.R.layout.simple_list_item_1, secondList);
                    secondListView.setAdapter(adapter);
                }
            } else if (msg > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(labels[0]);
                builder.setMessage(labels[msg]);
                builder.setNeutralButton(2131165195, null);
				builder.create().show();
            }
        }

        // Cleared for either button; the next tap builds a fresh EditText.
        editText = null;
    }

    public final void onItemClick(AdapterView parent, View v, int position, long id) {
    	// Stored before the dialog opens because onClick needs to know which list and row to
    	// replace.
    	tabIndex = getTabHost().getCurrentTab();
    	itemPosition = position;
        String selectedValue;
        if(tabIndex == 0) {
        	if (position >= firstList.size())
                return;
        	selectedValue = (String) firstList.get(position);
        } else {
        	selectedValue = (String) secondList.get(position);
        }
        // The prefix runs through the first '='. With no '=', indexOf gives -1, so the prefix is
        // empty and the whole line goes into the edit box. E.g. "ab=c" gives index 3, prefix "ab="
        // and value "c".
        int index = selectedValue.indexOf('=') + 1;
        prefix = selectedValue.substring(0, index);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(AppState.margin, AppState.margin, AppState.margin, AppState.margin);

        TextView title = new TextView(this);
        title.setText(selectedValue.substring(0, index));
        title.setTextSize(AppState.textSize + 8);

        editText = new EditText(this);
        editText.setText(selectedValue.substring(index));
        editText.setTextSize(AppState.textSize + 4);
        editText.setWidth(100);
        editText.setInputType(EditorInfo.TYPE_TEXT_VARIATION_URI);
        // Type 11 accepts only digits, so it gets a numeric keyboard; type 10 uses the URI text
        // variation.
        if (settingType == 11) {
            editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        } else {
            editText.setInputType(EditorInfo.TYPE_TEXT_VARIATION_URI);
        }

        root.addView(title);
        root.addView(editText);
        root.setGravity(Gravity.CENTER);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(labels[0]).setView(root).
                setPositiveButton(2131165192, this).
                setNegativeButton(2131165193, this);

        // Kept in a field so onDestroy can dismiss it if it is still showing.
        dialog = builder.create();
        dialog.show();
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onStart
     */
    protected void onStart() {
        super.onStart();
        launchActivity = false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop
     */
    protected void onStop() {
        super.onStop();

        if (!launchActivity)
            finish();
        else
            launchActivity = false;
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy
     */
    protected final void onDestroy() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int length = firstList.size();
            for (int i = 0; i < length; ++i) {
                buf.write(((String) firstList.get(i)).getBytes("gb2312"));
                buf.write('\r'); 
                buf.write('\n');
            }
            length = secondList.size();
            for (int i = 0; i < length; ++i) {
                buf.write(((String) secondList.get(i)).getBytes());
                buf.write('\r'); 
                buf.write('\n');
            }

            FileOutputStream fos = openFileOutput(ResourceStrings.symbolFiles[settingType],
                    MODE_PRIVATE);
            fos.write(buf.toByteArray());
            fos.close();
            buf.close();
        } catch (Exception ex) {
        }

        // The engine is closed and refreshed while holding its monitor, so other code that locks
        // the same object does not use it halfway through.
        synchronized (AppState.engine) {  // 重新启动引擎
            AppState.engine.closeEngine();
            AppState.refreshEngine(this);
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // References are dropped before the collection request below.
        firstList = null;
        secondList = null;
        editText = null;
        prefix = null;

        firstListView = null;
        secondListView = null;
        labels = null;

        super.onDestroy();
        System.gc();
    }
}
