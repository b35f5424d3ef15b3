/*
 * An ArrayAdapter over a string array whose rows are drawn in black whenever the row view is a
 * CheckedTextView, which is the case for the multiple-choice layout used by the contact dialog.
 */
package com.baidu.input.ime.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 *@explain 将ADAPTER中的显示方法改
 **/
 class CheckedListAdapter extends ArrayAdapter{
    
    
    /**
     * constructor function
     */
    CheckedListAdapter(WordActionDialog out, Context context, int textViewResourceId, String[] objects){
        super(context, textViewResourceId, objects);
    }
    
    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // ArrayAdapter inflates or reuses the row and binds the string. Only the text colour is
        // changed here, and only for CheckedTextView rows, so other row layouts are returned
        // unchanged.
        convertView=super.getView(position, convertView, parent);

        if(convertView != null && convertView instanceof CheckedTextView){
            //将链词窗口的字体设为黑色
            CheckedTextView cView= (CheckedTextView)convertView;
            cView.setTextColor(Color.BLACK);
            
        }
        return convertView;
    }
}
