/*
 * Builds a horizontal list row in code from a CellInfo: a name and summary column on the left, and
 * an action button on the right. The button is a ToggleButton showing info.checked when
 * info.isInstall is true, otherwise an ImageButton. onClick sends both row clicks and button
 * clicks to listener with the stored index, telling them apart by the source view. Long clicks
 * reach onLongClick only after setLongClick is called. dispatchDraw adds a divider line along the
 * top edge.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;

public final class ListItem extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * May be null; when no listener is set, clicks are ignored.
     */
    public ListItemListener listener;

    private View actionView;

    /**
     * Copied from info.index so callbacks identify the data item rather than the row's position.
     */
    private short index;

    public ListItem(Context context, CellInfo info) {
        super(context);

        this.setBackgroundResource(android.R.drawable.list_selector_background);
        this.setOnClickListener(this);
        this.setFocusable(true);
        this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        this.setGravity(Gravity.CENTER_VERTICAL);
        // Vertical padding is half the horizontal margin; for example, margin 10 gives 10 on the
        // left and right and 5 on the top and bottom.
        this.setPadding(AppState.margin, AppState.margin >> 1,
                AppState.margin, AppState.margin >> 1);
        this.setOrientation(LinearLayout.HORIZONTAL);

        LayoutParams wrapParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // message label layout
        LinearLayout messagePanel = new LinearLayout(context);
        messagePanel.setGravity(Gravity.CENTER_VERTICAL);
        messagePanel.setOrientation(LinearLayout.VERTICAL);
        messagePanel.setLayoutParams(wrapParams);

        // title
        TextView tvName = new TextView(context);
        tvName.setLayoutParams(wrapParams);
        tvName.setTextAppearance(context, android.R.style.TextAppearance_Large);
        tvName.setText(info.name);
        messagePanel.addView(tvName);

        // description
        TextView tvSummary = new TextView(context);
        tvSummary.setLayoutParams(wrapParams);
        tvSummary.setTextAppearance(context, android.R.style.TextAppearance_Small);
        tvSummary.setText(info.summary);
        messagePanel.addView(tvSummary);

        this.addView(messagePanel);

        // action button layout
        LinearLayout actionPanel = new LinearLayout(context);
        actionPanel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Full width with right gravity pushes the button to the row's right edge.
        actionPanel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));

        // save the index of the data object.
        index = info.index;

        if (info.isInstall) {
            actionView = new ToggleButton(context);
            ((ToggleButton) actionView).setChecked(info.checked);
        } else {            
            actionView = new ImageButton(context);
            ((ImageButton) actionView)
                    .setImageResource(2130837508);
        }

        actionView.setLayoutParams(wrapParams);
        actionView.setOnClickListener(this);
        // Not focusable, so focus and selection stay on the row itself.
        actionView.setFocusable(false);

        actionPanel.addView(actionView);
        this.addView(actionPanel);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The line is drawn after the children so it lies over them.
        super.dispatchDraw(canvas);

        Paint paint = new Paint();
        // Alpha 0x7F makes the gray line roughly half transparent.
        paint.setColor(0x7F808080);
        canvas.drawLine(0, 0, this.getWidth(), 0, paint);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        } else if (v == this) {
            listener.onClickPanel(index);
        } else {
            listener.onClickButton(index);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null && v == this) {
            listener.onLongClick(index);
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        this.clearFocus();
        return true;
    }

    public void setLongClick() {
        this.setLongClickable(true);
        this.setOnLongClickListener(this);
    }

}
