/*
 * Base adapter shared by the skin lists in a ThemeActivity. It holds the list items, the skin
 * being operated on and one current dialog, and it receives operation results through toUI.
 * Subclasses open dialogs with showDialog, and every button in them reports back to this object as
 * the click listener. Subclasses also hook into onPrepare, onResultSelected and onClose. toUI
 * clears the pending flag and then, depending on bits in its extra argument, ignores the result,
 * shows a notice, or saves the selected skin and closes.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.baidu.UiCallback;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ThemeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤列表共用的Adapter基类
 */
public abstract class SkinAdapter extends BaseAdapter implements
        DialogInterface.OnClickListener, UiCallback {
    protected Context context;
    protected ThemeActivity activity;
    protected AbsListView listView; // 皮肤列表
    protected AlertDialog dialog;
    protected View dialogView;
    protected AlertDialog.Builder dialogBuilder; // 对话框

    /**
     * 需要显示的皮肤列表
     */
    protected List items;

    /**
     * 操作是否尚未完成，回调toUI时复位
     */
    protected boolean pending = false;

    /**
     * 显示方式
     */
    protected int mode;

    /**
     * 当前操作的皮肤
     */
    protected SkinInfo currentItem;

    protected int selectedPos;

    protected String label;

    protected int width;
    protected int dialogWidth; // width的四分之三

    public SkinAdapter(Context context, AbsListView listView, int width,
                       int mode) {
        this.items = new ArrayList();
        this.context = context;
        // The context must be a ThemeActivity, or this cast throws ClassCastException.
        this.activity = (ThemeActivity) context;
        this.listView = listView;
        this.mode = mode;
        this.width = width;
        // For example, a width of 800 gives a dialogWidth of 600.
        this.dialogWidth = (int) (this.width * 0.75f);
    }

    /**
     * 显示提示框，提示操作的结果。
     */
    private void showNoticeDialog(int notice) {
        StringBuilder builder = new StringBuilder();
        // The package name is used first, with the display name as the fallback.
        if (currentItem.packageName != null) {
            builder.append(this.currentItem.packageName);
        } else {
            builder.append(this.currentItem.name);
        }

        // Bit 16 of notice chooses which of two message strings follows the name.
        if ((notice & 16) != 0) {
            builder.append(ResourceStrings.infoTexts[78]);
        } else {
            builder.append(ResourceStrings.infoTexts[64]);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
        alert.setTitle(ResourceStrings.infoTexts[52]);
        alert.setMessage(builder.toString());
        alert.setNegativeButton(R.string.theme_dlg_ok, null);
        alert.show();
    }

    /**
     * 供子类重写的准备步骤
     */
    protected void onPrepare() {
    }

    public void showDialog(String title, View contentView, int posTextResId,
                           int neuTextResId, int negTextResId) {
        dialogBuilder = new AlertDialog.Builder(context);
        // Because the dialog is not cancelable, the back key does not close it; only its buttons
        // do.
        dialogBuilder.setCancelable(false);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        if (contentView != null) {
            dialogBuilder.setView(contentView);
        }
        // A resource id of 0 leaves that button out. Every button shares this adapter as its
        // listener.
        if (posTextResId != 0) {
            dialogBuilder.setPositiveButton(posTextResId, this);
        }
        if (neuTextResId != 0) {
            dialogBuilder.setNeutralButton(neuTextResId, this);
        }
        if (negTextResId != 0) {
            dialogBuilder.setNegativeButton(negTextResId, this);
        }
        dialog = dialogBuilder.create();
        // The width is applied after show(). It is fixed at 480 density-scaled pixels, not taken
        // from dialogWidth.
        if (!dialog.isShowing()) {
            dialog.show();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int) (480 * ThemeActivity.density);
            window.setAttributes(layoutParams);
        }
        // The content view is kept until dismissDialog clears it.
        this.dialogView = contentView;
    }

    /**
     * 对成功安装的皮肤处理的接口
     */
    protected void onResultSelected(String name, boolean succeeded) {
    }

    /**
     * 从设置中读取当前皮肤
     */
    protected void saveSkinPreference() {
        SharedPreferences sharedPrefers = this.context.getSharedPreferences(
                this.context.getPackageName() + "_preferences", 0);
        // Falls back to the preference_default string when SKT1 is absent.
        String skin = sharedPrefers.getString("SKT1",
                this.context.getString(R.string.preference_default));
        activity.mCurrentSkin = skin;
    }

    public void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        this.dialogView = null;
    }

    /**
     * 清空列表并关闭对话框和进度
     */
    public void resetState() {
        if (this.items != null) {
            items.clear();
        }
        dismissDialog();
        ((ThemeActivity) context).dismissProgress();
    }

    public void onClose() {

    }

    @Override
    public void toUI(int arg, int extra) {
        // Cleared for every result, including results ignored below.
        pending = false;
        // Bit 0x20 ends handling without closing the progress dialog.
        if ((extra & 0x20) != 0) {
            return;
        }
        ((ThemeActivity) context).dismissProgress();
        // Bit 16 is checked before bit 1. Its branch shows the notice, restores the default skin
        // and redraws the list, so an extra of 17 takes this path.
        if ((extra & 16) != 0) {
            showNoticeDialog(extra);
            ((ThemeActivity) context).restoreDefSkin();
            this.listView.invalidateViews();
            return;
        }

        // Bit 1 on its own only shows the notice.
        if ((extra & 1) != 0) {
            showNoticeDialog(extra);
            return;
        }

        ((ThemeActivity) context).saveSelectedSkin();
        onClose();
        ((ThemeActivity) context).dismissProgress();
    }
}
