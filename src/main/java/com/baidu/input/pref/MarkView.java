/*
 * Draws lLabel flush left and rLabel flush right along the bottom of the view. Text size comes
 * from the view height, and color comes from the selected and enabled states. Nothing is drawn
 * while max is 0.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 在左右两侧绘制文字标签的视图.
 */
public final class MarkView extends View {
    /** 为0时不绘制 */
    public int max = 0;

    public int add = 0;

    public int start = 0;

    /** 用控制是否显示mark */
    public boolean showMark = true;

    /** 左侧文字 */
    public String lLabel;

    /** 右侧文字 */
    public String rLabel;

    public MarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Here max only switches drawing on or off.
        if (max == 0)
            return;
        int height = getHeight();

        Paint bkgpaint = new Paint();
        bkgpaint.setAntiAlias(true);
        // Example: height 24 gives text size 20 and baseline y 22.
        bkgpaint.setTextSize(height - 4);

        int y = height - 2;
        
        // 颜色相反
        int id = !isSelected() ? isEnabled() ? android.R.color.secondary_text_dark
                : android.R.color.secondary_text_light
                : android.R.color.secondary_text_light;

        int color = getContext().getResources().getColor(id);
        bkgpaint.setColor(color);
        if (lLabel != null) {
            bkgpaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(lLabel, 0, y, bkgpaint);
        }

        if (rLabel != null) {
            bkgpaint.setTextAlign(Paint.Align.RIGHT);
            // Right alignment at getWidth makes the text end at the right edge.
            canvas.drawText(rLabel, getWidth(), y, bkgpaint);
        }
    }
}
