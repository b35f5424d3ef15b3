/*
 * Adapts three parallel string arrays into list rows, each inflated from one layout with three
 * text views for title, subtitle and note. The title array sets the row count, while the other two
 * arrays may be shorter or null. Rows alternate between two backgrounds by even or odd position.
 */
package com.baidu.input.pub;

import com.baidu.padinput.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class TripleTextAdapter extends BaseAdapter {
    private String[] subtitles;

    private String[] titles;

    private String[] notes;

    private LayoutInflater inflater;

    public TripleTextAdapter(Context context, String[] title, String[] subtitle,
            String[] note) {
        inflater = LayoutInflater.from(context);
        this.titles = title;
        this.subtitles = subtitle;
        this.notes = note;
    }

    @Override
    public int getCount() {
        return titles != null ? titles.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself, boxed, which matches getItemId.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is reused as it is, so only its background and texts are reset
            // below.
            convertView = inflater.inflate(2130968591,
                    null);
        }
        if (0 == position % 2) {
            convertView.setBackgroundResource(2130837708);
        } else {
            convertView.setBackgroundResource(2130837707);
        }
        
        if(titles!=null&&position < titles.length ){
            ((TextView) convertView.findViewById(R.id.t1)).setText(titles[position]);
        }
        if(subtitles!=null&&position < subtitles.length ){
            ((TextView) convertView.findViewById(R.id.t2)).setText(subtitles[position]);
        }
        if(notes!=null&&position < notes.length ){
            ((TextView) convertView.findViewById(R.id.t3)).setText(notes[position]);
        }
        return convertView;
    }
}
