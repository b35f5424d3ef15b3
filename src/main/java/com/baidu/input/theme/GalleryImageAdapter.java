/*
 * Supplies Gallery items as image views that show bitmaps decoded from file paths, one per
 * position. The item count is the number passed to the constructor, so it must not exceed the
 * length of the path array.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public class GalleryImageAdapter extends BaseAdapter {
    private Context context;
    private int[] resourceIds;
    private int count;
    private String[] paths;
    private int itemWidth;
    private int itemHeight;
    public GalleryImageAdapter(Context context, int n, String[] paths) {
        this.context = context;
        this.count = n;
        this.paths = paths;
    }

    /**
     * Applies only to views created after the call, because recycled views keep the layout params
     * they were made with.
     */
    public void setItemSize(int w, int h) {
        this.itemWidth = w;
        this.itemHeight = h;
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int n) {
        return n;
    }

    public long getItemId(int n) {
        return n;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView v = null;
        // A new view is made only when there is none to recycle, so the scale type and size are
        // set once per view.
        if (convertView == null) {
            v = new ImageView(context);
            v.setScaleType(ScaleType.FIT_XY);
            v.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
        } else {
            v = (ImageView) convertView;
        }

        if (paths != null) {
            // The file is decoded on every call; if decoding fails, the view keeps whatever image
            // it already showed.
            Bitmap bp = BitmapFactory.decodeFile(paths[position], null);
            if (null != bp) {
                v.setImageBitmap(bp);
            }
        }

        if (resourceIds != null) {
            v.setImageResource(resourceIds[position]);
        }
        return v;
    }
}
