/*
 * Adapts a list of String arrays to rows of the sound_list_item layout, reusing a recycled row
 * view when one is given. Each row shows element 0 as the title, element 2 as the size and element
 * 1 as the date; a null array leaves a recycled row's old text in place.
 */
package com.baidu.input.multimedia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.padinput.R;

import java.util.List;

public class SoundListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List items;

    public SoundListAdapter(Context context, List rows) {
        inflater = LayoutInflater.from(context);
        items = rows;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position itself rather than the row array.
        return arg0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sound_list_item, null);
        }
        // Rows must be String arrays of at least three elements, or the cast or indexing fails.
        String[] rowData = (String[]) items.get(position);
        if (rowData != null) {
            TextView title = (TextView) convertView
                    .findViewById(R.id.txt_lst_title);
            title.setText(rowData[0]);
            title = (TextView) convertView.findViewById(R.id.txt_lst_size);
            title.setText(rowData[2]);
            title = (TextView) convertView.findViewById(R.id.txt_lst_date);
            title.setText(rowData[1]);
        }

        return convertView;
    }

}
