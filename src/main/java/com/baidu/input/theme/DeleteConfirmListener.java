/*
 * Handles a confirmation dialog click, whichever button was pressed. It first deletes the current
 * item's package file, built from label, name and suffixes[1]. Only if that succeeds does it
 * remove the file at label + name, close the owner and post message 2 carrying the item name to
 * the owner's handler.
 */
package com.baidu.input.theme;

import android.content.DialogInterface;
import android.os.Message;

import com.baidu.input.pub.ResourceStrings;

import java.io.File;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final ThemeListAdapter owner;
	
	DeleteConfirmListener(ThemeListAdapter t) {
		owner = t;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String path = owner.label + owner.currentItem.name + ResourceStrings.suffixes[1];
        if (new File(path).delete()) {
            File file = new File(owner.label + owner.currentItem.name);
            if (file.exists())
                file.delete();

            owner.onClose();

            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = owner.currentItem.name;
            owner.handler.sendMessage(msg);
        }
    }	
}
