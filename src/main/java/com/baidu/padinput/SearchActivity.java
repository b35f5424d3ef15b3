/*
 * Shows a one-line search box, started with a byte "type" extra, and hands the trimmed query back
 * to the caller. Taps on the search button and the keyboard's search action both lead to
 * submitQuery, which rejects empty text with a toast. For the map type it sets RESULT_OK with the
 * query under "param", and any non-empty submit closes the screen. Taps on the bare content area,
 * and any pause that is not already a finish, also close it.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.Sprite;
import com.baidu.input.ime.ImeSettings;

public class SearchActivity extends Activity implements OnClickListener,
		OnEditorActionListener {

	EditText queryInput;
	
	/**
	 * Values of the "type" extra; SEARCH_ERR is also the default when the extra is absent, which
	 * makes onCreate close at once.
	 */
	public static final byte SEARCH_ERR = 0, SEARCH_MAP = 1;
	
	private byte searchType;
	
	private ImageView searchButton;
	
	private final void submitQuery() {
		final String query = queryInput.getText().toString().trim();
		// Whitespace-only input trims to length zero, so "  " is rejected like "" and the activity
		// stays open.
		if (query.length() == 0) {
			Toast.makeText(this, getString(R.string.search_error),
					Toast.LENGTH_SHORT).show();
		} else {
			// Other non-error types finish without calling setResult, so the caller sees the
			// default cancelled result.
			if (searchType == SEARCH_MAP) {
				Intent i = new Intent();
				ImeService.needsRestart = false;
				
				i.setClass(this, MultiMediaActivity.class);
				i.putExtra("param", query);
				setResult(RESULT_OK, i);
			}
			finish();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.content:
            finish();
            break;
		case R.id.search_go_btn:
			submitQuery();
			break;
		default:
			break;
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this runs first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		searchType = intent.getByteExtra("type", SEARCH_ERR);
		if(searchType == SEARCH_ERR) {
			finish();
			return;
		}
		setContentView(R.layout.search_bar);

		queryInput = (EditText) findViewById(R.id.search_box);
		queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		queryInput.setOnEditorActionListener(this);
		
		searchButton = (ImageView)findViewById(R.id.search_go_btn);
		searchButton.setOnClickListener(this);
		findViewById(android.R.id.content).setOnClickListener(this);
		
		RelativeLayout searchbar_bg=(RelativeLayout)findViewById(R.id.search_bar);
		// The bar gets this listener too, which makes it clickable so taps on it are consumed
		// there instead of reaching the content view and closing the screen; its id falls into the
		// default case.
		searchbar_bg.setOnClickListener(this);
		
		if (ImeSettings.hasFeature) {
			searchbar_bg.setBackgroundColor(Sprite.darkenColor(Color.WHITE));
		}
	}
	
	public final boolean onEditorAction(final TextView v, final int actionId,
			final KeyEvent event) {
		boolean handled = false;
		if(actionId == EditorInfo.IME_ACTION_SEARCH) {
			submitQuery();
			handled = true;
		}
		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		((ImeApplication) getApplication()).setCurrentActivity(null);
		// Leaving the foreground always ends this screen; the check avoids a second finish when
		// one is already under way.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		((ImeApplication) getApplication()).setCurrentActivity(SearchActivity.class.getName());

		queryInput.setHint(getString(R.string.search_input_hint));
		String text = getIntent().getStringExtra("text");
		// A "text" extra pre-fills the box and selects it, so typing replaces it.
		if (text != null) {
			queryInput.setText(text);
			queryInput.selectAll();
		}
	}

	private Handler handler = new Handler();

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Posted with a 50 ms delay each time the window regains focus, not run immediately.
			handler.postDelayed(new ShowInputRunnable(this), 50);
		}
	}

}
