/*
 * Builds a list dialog of option items chosen by a pop type, shows it attached to the input
 * method's visible view, and acts on the picked item. show fills itemCodes with codes that index
 * labels, and onClick maps the clicked position back through the same array, so it depends on the
 * latest show. A choice reopens the dialog, launches an activity, or changes input state and
 * refreshes the keymap controller. show must not run after release, which clears service and
 * labels.
 */
package com.baidu.input.ime;

import com.baidu.padinput.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;

// Options dialog attached to the input method's visible view.
public final class ImeOptionsDialog
implements DialogInterface.OnClickListener {
	private AlertDialog dialog;
	private ImeService service;
	private String[] labels;
	/**
	 * Codes of the last shown items in display order; ten slots cover the longest list, seven for
	 * popType 2.
	 */
	private byte[] itemCodes;

	public ImeOptionsDialog(ImeService svc) {
		service = svc;
		labels = svc.getResources().getStringArray(
				R.array.op_dialog_items);
	}

	public final void release() {
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		service = null;
		labels = null;
		itemCodes = null;
	}

	/**
	 * Show the options dialog.
	 * @param  popType        Selects which set of items the dialog contains.
	 * @param  isSJPunc       Selects which punctuation item is offered when
	 *                        popType is 5.
	 */
	public final void show(byte popType, boolean isSJPunc) {
		int n = 0;
		// Allocated once and reused; entries past n from an earlier show are never read.
		if(itemCodes == null)
			itemCodes = new byte[10];

		switch(popType) {
		case 1:
			itemCodes[n++] = 0;
			itemCodes[n++] = 3;
			itemCodes[n++] = 4;
			break;
		case 4:
			itemCodes[n++] = 5;
			itemCodes[n++] = 6;
			if(AppState.isRegistered)
				itemCodes[n++] = 10;
			else
				itemCodes[n++] = 7;
			itemCodes[n++] = 4;
			break;
		case 5:
			if(isSJPunc)
				itemCodes[n++] = 12;
			else
				itemCodes[n++] = 11;
			itemCodes[n++] = 4;
			break;
		default: {
			itemCodes[n++] = 5;
			itemCodes[n++] = 6;
			if(AppState.isRegistered)
				itemCodes[n++] = 10;
			else
				itemCodes[n++] = 7;
			itemCodes[n++] = 8;
			itemCodes[n++] = 9;
			// popType 2 adds both punctuation items; item code 0 reopens the dialog with this
			// type.
			if(popType == 2) {
				itemCodes[n++] = 11;
				itemCodes[n++] = 12;
			}
			break;
			}
		}

		CharSequence[] opTitles = new CharSequence[n];
		n = 0;
		while(n < opTitles.length) {
			opTitles[n] = labels[itemCodes[n]];
			n++;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(service);
		builder.setItems(opTitles, this);
		builder.setTitle(R.string.options_menu_title);
		dialog = builder.create();
		
		// Attach the dialog to the window of the currently visible input view.
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Zoom level 2 borrows the candidate view's window token, otherwise the soft keyboard's.
		if(AppState.zoomLevel == 2)
			lp.token = service.candidateView.getWindowToken();
		else
			lp.token = service.softKeyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		
		dialog.show();
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		int msgId = 0;
		// which is a display position, so it is translated through itemCodes.
		switch(itemCodes[which]) {
		case 0:
			show((byte)2, false);
			break;
		case 3:
			ActivityLauncher.launchTarget(service, (byte)1,
					null);
			break;
		case 4:
			ActivityLauncher.launchTarget(service, (byte)2,
					null);
			break;
		case 10:
			service.inputState.setKey((byte)35);
			msgId = 121;
			break;
		case 11:
			service.inputState.subMode = 0;
			AppState.keyEnabled[3] = false;
			msgId = 25;
			break;
		case 12:
			service.inputState.subMode = 1;
			AppState.keyEnabled[3] = true;
			msgId = 25;
			break;
		default:
			// Covers codes 5 to 9, mapping them to keys 33 to 37; code 8 gives 8 - 5 + 33 = 36.
			service.inputState.setKey((byte)(itemCodes[which]
			                                      - 5 + 33));
			msgId = 121;
			break;
		}

		// Launching an activity or reopening leaves msgId at 0, so the keymap is not updated.
		if(msgId != 0) {
			service.keymapController.currentItem.setCode(msgId);
			service.keymapController.onUpdate();
		}
	}
}
