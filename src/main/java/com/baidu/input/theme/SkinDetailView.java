/*
 * Shows the detail page of one SkinInfo. initSelf inflates the layout, adds a skin-mode page
 * indicator and starts a SkinInstaller request with code 35. It then builds the preview image
 * paths, wires the gallery to a GalleryImageAdapter and fills in the text fields. Gallery
 * selection moves the indicator, and the action button starts another SkinInstaller call with code
 * 10. The context must be a ThemeActivity, because initSelf casts it to one.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.padinput.ThemeActivity;

import java.io.File;

public class SkinDetailView extends FrameLayout implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	public String[] mImgPaths;
	public GalleryImageAdapter mImgAdapter;
	private TextView nameView, countView, sizeView;
	private RatingBar ratingBar;
	private Context context;
	private Button actionButton;
	private PageFooterView footerView;
	private float density;
	private SkinInfo detail;
	private SkinGallery gallery;

	public SkinDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		
		density = context.getResources().getDisplayMetrics().density;
	}
	
	private void requestDetail() {
		SkinInstaller tsv = new SkinInstaller(context, this);
		tsv.startInstall(detail, (byte) 35);
	}

	private void bindDetail() {
		nameView.setText(detail.name);
		countView.setText(getResources().getString(R.string.theme_version)
				+ detail.version);
		sizeView.setText(getResources().getString(R.string.detail_count)
				+ detail.count);
		ratingBar.setRating(detail.scale);
		TextView summaryView = (TextView) findViewById(R.id.summary);
		summaryView.setText(detail.summary);
	}

	public void clean() {
		// Deletes the preview files named in mImgPaths. A null array or null entries are skipped,
		// files that do not exist are ignored, and delete results are not checked.
		if (mImgPaths != null) {
			for (int i = 0; i < mImgPaths.length; i++) {
				if (mImgPaths[i] != null) {
					File f = new File(mImgPaths[i]);
					if (f.exists()) {
						f.delete();
					}
				}
			}
		}
	}

	public void initSelf(SkinInfo info) {
		// Clears any layout from an earlier call, so the view can be reused for another skin.
		removeAllViews();
		detail = info;
		LinearLayout layout = (LinearLayout) ((ThemeActivity) context)
				.getLayoutInflater().inflate(R.layout.detail_skin, null);
		addView(layout);
		LinearLayout detailBackground = (LinearLayout) layout
				.findViewById(R.id.detail_background);

		// A null item list gives an indicator with zero items.
		int size = detail.items != null ? detail.items.size() : 0;
		footerView = new PageFooterView(context, size,
				ThemeActivity.screenW, PageFooterView.MODE_SKIN);
		detailBackground.setGravity(Gravity.CENTER_HORIZONTAL);
		detailBackground.addView(footerView);
		requestDetail();

		if (detail.items != null) {
			int length = detail.items.size();
			mImgPaths = new String[length];
			for (int i = 0; i < length; i++) {
				// Paths are detail.path with a 1-based index appended; for path p and three items
				// they are p1, p2 and p3.
				mImgPaths[i] = detail.path + (i + 1);
			}
		}
		// These lookups search the children of this FrameLayout, so they find views in the layout
		// added above.
		gallery = (SkinGallery) findViewById(R.id.skin_gallery);
		actionButton = (Button) findViewById(R.id.action_button);
		actionButton.setOnClickListener(this);

		nameView = (TextView) findViewById(R.id.skin_name);
		countView = (TextView) findViewById(R.id.count);
		sizeView = (TextView) findViewById(R.id.skin_size);
		ratingBar = (RatingBar) findViewById(R.id.grade);

		// Built-in skins show a disabled grey button.
		if (detail.builtin) {
			actionButton.setText(R.string.download);
			actionButton.setEnabled(false);
			actionButton.setTextColor(Color.GRAY);
		}

		// The adapter count comes from the indicator. When items is null, mImgPaths is not
		// reassigned, so it keeps null or a previous skin's paths.
		mImgAdapter = new GalleryImageAdapter(context, footerView.getCount(),
				mImgPaths);
		

		// Converts 200x150 dp to pixels with rounding; density 1.5 gives 300x225.
		mImgAdapter.setItemSize((int)(200 * density + 0.5f),
				(int)(150 * density + 0.5f));
		gallery.setAdapter(mImgAdapter);
		gallery.setClickable(true);
		gallery.setSelection(0);
		gallery.setSpacing((int)(60 * ThemeActivity.density));
		gallery.setOnItemSelectedListener(this);

		bindDetail();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_button:
			SkinInstaller tsv = new SkinInstaller(context, this);
			tsv.startInstall(detail, (byte) 10);
			break;
		}
	}

	public void onItemSelected(AdapterView parent, View view, int position,
			long id) {
		// Keeps the page indicator in step with the gallery position.
		footerView.setSelection(position);
	}

	public void onNothingSelected(AdapterView arg0) {

	}

	public void updateButton(boolean res) {
		if (actionButton != null) {
			// Enables the button and shows white text when res is true, otherwise disables it in
			// grey; the text is set to the download string either way.
			actionButton.setEnabled(res);
			int color = res ? Color.WHITE : Color.GRAY;
			actionButton.setTextColor(color);
			actionButton.setText(R.string.download);
		}
	}

	public void updateStoreDetailBtn(boolean result) {
		if (actionButton != null) {
			// Same effect as updateButton, driven by result.
			actionButton.setEnabled(result);
			int color = result ? Color.WHITE : Color.GRAY;
			actionButton.setTextColor(color);
			actionButton.setText(R.string.download);
		}
	}
}
