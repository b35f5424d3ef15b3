/*
 * Lists skins for a list view: a default entry first, then skin files found in the label directory
 * through skinFilter, then skins from installed packages whose names carry the skin-package
 * prefix. load clears the list and rescans it synchronously, and every added entry posts message 1
 * to the handler. getView draws each row's preview and an apply tag on the skin that matches
 * activity.mCurrentSkin, and tags the row with its position. Tapping a row opens a preview dialog
 * whose buttons either apply the item through FileCache or delete it. builtinCount separates local
 * entries from package entries for selection and deletion.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.FileCache;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ThemeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import java.util.List;

public final class ThemeListAdapter extends SkinAdapter implements View.OnClickListener {

    /**
     * True only while load runs its scan, so a nested call to load does nothing; while it is set,
     * getView shows a progress bar instead of a placeholder.
     */
    private boolean loading;
    /**
     * Counts the default entry plus the local skin files; positions below it are local, and the
     * rest come from installed packages.
     */
    private int builtinCount = 0;
    /**
     * selectedPosition is the adapter position last drawn with its apply tag visible, or -1 before
     * any such row is drawn.
     */
    private int selectedPosition = -1,
            lastPosition = -1;
    private Bitmap placeholderBitmap, defaultBitmap; //NONE,DEFAULT IMAGE
    /**
     * Set by the first tap and cleared when a dialog button is pressed; further taps are ignored
     * in between.
     */
    private boolean clicking = false;
    /**
     * Message 1 is the only message this class posts.
     */
    protected Handler handler = new ThemeHandler(this);
    /**
     * Passed to File.list in scanLocalSkins to choose which files in the label directory count as
     * skins.
     */
    private FilenameFilter skinFilter = new BdsFileFilter(this);

    public ThemeListAdapter(Context context, AbsListView absListView, int width, int height) {
        super(context, absListView, width, height);
        mode = 4;
        LayoutInflater.from(context);
        label = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[25];
        // Both bitmaps are decoded once and reused by getView for every row; if either fails to
        // decode, getView shows the skin name as text instead.
        placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), 2130837676);
        defaultBitmap = BitmapFactory.decodeResource(context.getResources(), 2130837679);
        // The list is filled before the constructor returns.
        load();
    }

    /**
     * Local entries must be scanned first, because scanLocalSkins sets builtinCount from the list
     * size before package entries are appended. Clearing loading before the final message means
     * later getView calls draw placeholders rather than progress bars.
     */
    private void reloadSkins() {
        scanLocalSkins();
        scanInstalledSkins();
        loading = false;
        // Removing any queued message 1 before sending keeps at most one pending, so a burst of
        // additions yields one notification.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    //scans internal skins
    private void scanLocalSkins() {
        // The default entry has a name but no path or packageName; getView and onClick recognise
        // it by position 0.
        String skinName = context.getString(2131165184);
        SkinInfo skinInfo = new SkinInfo();
        skinInfo.name = skinName;
        items.add(skinInfo);
        // label is used here as the directory path, and as the prefix for every skin file path
        // below.
        File skinDir = new File(label);
        String files[] = skinDir.list(skinFilter);
        if (null != files) {
            for (String item : files) {
                skinInfo = new SkinInfo();
                int n = item.length();
                // Drops the last four characters, so a file named 'forest.xyz' gives the name
                // 'forest' and the path label + 'forest', which getView decodes as the preview
                // image.
                skinInfo.name = item.substring(0, n - 4);
                skinInfo.path = label + item.substring(0, n - 4);
                items.add(skinInfo);
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            }
        }
        // Taken after the local scan, so every position below this count is the default entry or a
        // local file.
        builtinCount = items.size();
    }

    //scans installed skin packages
    private void scanInstalledSkins() {
        InputStream is;
        // Find all skin packages
        List<PackageInfo> skinPackages = context.getPackageManager()
                .getInstalledPackages(0);
        if (null == skinPackages) {
            return;
        }
        // Packages whose name lacks the prefix are skipped, as are packages that cannot be opened.
        for (PackageInfo pi : skinPackages) {
            String packageName = pi.applicationInfo.packageName;
            if (!packageName.startsWith("com.baidu.input.bds.")) {
                continue;
            }
            Context skinCtx = null;
            try {
                // A context for the other package gives access to its resources and assets.
                skinCtx = context.createPackageContext(packageName,
                        Context.CONTEXT_RESTRICTED);
                if (null == skinCtx) {
                    continue;
                }
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            is = null;
            FileOutputStream fos = null;
            String skinPath = null;
            try {
                SkinInfo skinInfo = new SkinInfo();
                skinInfo.packageName = packageName;
                Resources resources = skinCtx.getResources();
                // getIdentifier returns 0 when the package has no such string, and getString then
                // throws; the catch below treats that as a package to skip.
                int id = resources.getIdentifier("skinname", "string", packageName);
                skinInfo.name = resources.getString(id);
                // Only the last path segment of the skin name is kept, so a name 'a/b' writes to
                // label + 'b'.
                skinPath = label + new File(skinInfo.name).getName();
                is = skinCtx.getAssets().open("demo");
                // The asset named demo is copied in 1,024-byte chunks until read returns -1, and
                // the copy becomes the entry's preview path.
                fos = new FileOutputStream(skinPath);
                byte buf[] = new byte[1024];
                do {
                    int numread = is.read(buf);
                    if (numread == -1) {
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (true);
                // Setting fos to null after a successful close tells the catch block that there is
                // no partial file to remove.
                fos.close();
                fos = null;
                skinInfo.path = skinPath;
                items.add(skinInfo);
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            } catch (Exception e) {
                // no resources to load, try another package
                if (fos != null) {
                    // A failure after the file was opened leaves a partial copy, which is closed
                    // and deleted so no half-written preview stays in the directory.
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                    new File(skinPath).delete();
                }
            } finally {
                // The asset stream is closed on every path, including after a failure.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Package skins go to the system uninstall screen with request code 10000; local skins get a
     * confirmation dialog whose title formats the item name into a string resource. The positive
     * button runs DeleteConfirmListener, and the negative button reaches onClick(DialogInterface,
     * int) here, which only dismisses the dialog and clears clicking.
     */
    private final void deleteSkin() {
        if (currentItem.packageName != null) {
            Uri packageURI = Uri.parse("package:" + currentItem.packageName);
            Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
            ((ThemeActivity) context).startActivityForResult(intent, 10000);
        } else {
            String msg = String.format(context.getResources().getString(2131165252),
                    currentItem.name);

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(msg);
            dialog.setPositiveButton(2131165195, new DeleteConfirmListener(this));
            dialog.setNegativeButton(2131165196, this);
            dialog.create().show();
        }
    }

    /**
     * Looks for the builtin entry whose file path, label + name + ResourceStrings.suffixes[1],
     * equals selected; with no break the last match wins, and package entries are never searched.
     * It then hides the apply tag on the row at selectedPosition and shows it on the match.
     */
    @Override
    public void onResultSelected(String selected, boolean revert) {
        String item;
        int found = -1;

        for (int i = 0; i < builtinCount; i++) {
            item = label + ((SkinInfo) items.get(i)).name
                    + ResourceStrings.suffixes[1];

            if (item.equals(selected)) {
                found = i;
            }
        }

        activity.mCurrentSkin = selected;

        View v;
        ImageView iv;
        // Adapter positions become child indexes by subtracting the first visible position; a row
        // scrolled off screen has no child and is left alone. selectedPosition itself is updated
        // only in getView.
        if (selectedPosition != -1) {
            v = listView.getChildAt(selectedPosition - listView.getFirstVisiblePosition());
            if (null != v) {
                iv = (ImageView) v.findViewById(R.id.iv_apply_tag);
                iv.setVisibility(View.GONE);
            }
        }

        if (found != -1) {
            v = listView.getChildAt(found - listView.getFirstVisiblePosition());
            if (null != v) {
                iv = (ImageView) v.findViewById(R.id.iv_apply_tag);
                iv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The picture is 320 density-independent pixels wide at a 4:3 ratio, so at density 1.5 it is
     * 480 by 360 pixels.
     */
    private View createPreviewView() {
        // create dialog view
        int width = (int) (320.0F * ThemeActivity.density);
        Activity a = (Activity) context;
        LayoutInflater inflater = a.getLayoutInflater();
        View view = inflater.inflate(2130968605, null);

        ImageView iv = (ImageView) view.findViewById(R.id.preview_pic);
        TextView tv1 = (TextView) view.findViewById(R.id.theme_name);
        TextView tv2 = (TextView) view.findViewById(R.id.theme_size);
        iv.getLayoutParams().width = width;
        iv.getLayoutParams().height = (int) (width * .75f);

        Bitmap bitmap = null;
        // The default entry has no path, so it is recognised by its name and shown from the
        // bundled resource.
        if (currentItem.name.equals(context.getString(2131165184))) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), 2130837679);
        } else {
            bitmap = BitmapFactory.decodeFile(currentItem.path, null);
        }

        if (null != bitmap) {
            iv.setImageBitmap(bitmap);
            iv.setScaleType(ScaleType.FIT_XY);
        } else {
            Bitmap bmpNone = BitmapFactory.decodeResource(context.getResources(), 2130837676);
            iv.setImageBitmap(bmpNone);
            iv.setScaleType(ScaleType.CENTER);
        }

        tv1.setText(currentItem.name);

        String version = currentItem.version;

        // Without a version, the size line shows the local skin file's length in whole kilobytes
        // by integer division, so 2,560 bytes shows as 2 KB; if there is no such file, the line is
        // hidden but keeps its space.
        if (version == null) {
            File file = new File(label + currentItem.name + ResourceStrings.suffixes[1]);
            if (file.exists()) {
                long fileSize = file.length() / 1024;
                String size = fileSize + " KB";
                tv2.setText(context.getResources()
                        .getString(2131165250) + size);
            } else {
                tv2.setVisibility(View.INVISIBLE);
            }
        } else {
            tv2.setText(context.getResources()
                    .getString(2131165250) + version);
        }

        return view;
    }

    /**
     * builtinCount is cleared along with the base state, since it describes the list contents.
     */
    @Override
    public void resetState() {
        super.resetState();
        builtinCount = 0;
    }

    /**
     * Closing reloads the whole list, so deletions and installs made in the meantime appear.
     */
    @Override
    public void onClose() {
        load();
    }

    /**
     * Clears the list and scans it again unless a scan is already running.
     */
    public void load() {
        if (!loading) {
            items.clear();
            loading = true;
            builtinCount = 0;
            saveSkinPreference();
            reloadSkins();
        }
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return pos;
    }

    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Rows are recycled through view, and each call decodes the preview from the entry's path
     * again.
     */
    public View getView(int pos, View view, ViewGroup viewGroup) {
        Bitmap bitmap = null;
        View wrapper;
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        if (view == null) {
            wrapper = inflater.inflate(2130968607, null);
        } else {
            wrapper = view;
        }

        LinearLayout layout = (LinearLayout) wrapper.findViewById(R.id.linear_layout);
        layout.getLayoutParams().width = width;
        // The position tag lets onClick find the item that this row was last bound to.
        layout.setOnClickListener(this);
        layout.setTag(pos);
        ImageView imageView = (ImageView) wrapper.findViewById(R.id.iv_theme_item);
        TextView label = (TextView) wrapper.findViewById(R.id.tv_theme_title);
        ProgressBar progressBar = (ProgressBar) wrapper.findViewById(R.id.preview_progress);

        if (((SkinInfo) items.get(pos)).path != null) {
            bitmap = BitmapFactory.decodeFile(((SkinInfo) items.get(pos)).path, null);
        }

        // Every visibility and size is reset before a case is chosen, because a recycled row still
        // holds the previous item's state.
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setScaleType(ScaleType.FIT_XY);
        label.setVisibility(View.GONE);
        imageView.getLayoutParams().width = width;

        // Position 0 never uses a decoded file, since it is the default entry.
        if (bitmap != null && pos != 0) {
            imageView.getLayoutParams().height = dialogWidth;
            imageView.setImageBitmap(bitmap);
        }  //no decoded preview, or the default skin entry
        else {
            // While loading, other rows show a square progress bar a quarter of dialogWidth wide,
            // so a dialogWidth of 200 gives 50 by 50.
            if (loading && pos != 0) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.getLayoutParams().width = (int) (dialogWidth >> 2);
                progressBar.getLayoutParams().height = (int) (dialogWidth >> 2);
                imageView.getLayoutParams().height = dialogWidth;
                imageView.setVisibility(View.INVISIBLE);
            } else {
                Bitmap bmp;
                if (pos == 0) {
                    bmp = defaultBitmap;
                } else {
                    bmp = placeholderBitmap;
                }

                // If the fallback bitmap failed to decode, the skin name is shown as text in the
                // image's place.
                if (bmp != null) {
                    if (pos == 0) {
                        imageView.setScaleType(ScaleType.FIT_XY);
                    } else {
                        imageView.setScaleType(ScaleType.CENTER);
                        imageView.setBackgroundColor(Color.GRAY);
                    }
                    imageView.getLayoutParams().height = dialogWidth;
                    imageView.setImageBitmap(bmp);
                } else {
                    label.getLayoutParams().width = width;
                    label.getLayoutParams().height = dialogWidth;
                    label.setVisibility(View.VISIBLE);
                    label.setText(((SkinInfo) items.get(pos)).name);
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        TextView textView = (TextView) wrapper.findViewById(R.id.tv_theme_name);
        textView.setTextColor(Color.WHITE);
        textView.setText(((SkinInfo) items.get(pos)).name);

        String name;
        // Package entries are matched against the current skin by package name, and local entries
        // by display name.
        if (pos >= builtinCount) {
            name = ((SkinInfo) items.get(pos)).packageName;
        } else {
            name = ((SkinInfo) items.get(pos)).name;
        }

        ImageView iv = (ImageView) wrapper.findViewById(R.id.iv_apply_tag);
        if (null != name && name.equals(activity.mCurrentSkin)) {
            iv.setVisibility(View.VISIBLE);
            // Remembered so that onResultSelected can hide this tag when another skin is chosen.
            selectedPosition = pos;
        } else {
            iv.setVisibility(View.GONE);
        }

        return wrapper;
    }

    /**
     * Handles the preview dialog's buttons and the delete dialog's negative button; every button
     * dismisses the dialog and re-enables taps.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        clicking = false;

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String def = context.getString(2131165184);
                // Choosing the default entry restores the default skin directly and redraws the
                // rows to move the apply tag.
                if (currentItem.name.equals(def)) {
                    activity.restoreDefSkin();
                    listView.invalidateViews();
                } else if (!pending) {// install background running
                    // pending blocks a second install while one is running, so a tap during an
                    // install only dismisses the dialog.
                    pending = true;
                    ((ThemeActivity) context).restoreDefTheme();
                    ((ThemeActivity) context).restoreDefSkin();
                    ((ThemeActivity) context).showProgressDialog((byte) 63);
                    // The defaults are restored and a progress dialog is shown before FileCache
                    // starts with this adapter, mode and the chosen item. The SKIN_INSTALLING flag
                    // goes into the app's default shared preferences file, named from the package
                    // name plus _preferences.
                    FileCache downloader = new FileCache(this,
                            mode, currentItem, context);
                    downloader.start();
                    SharedPreferences perference = context.getSharedPreferences(
                            context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = perference.edit();
                    editor.putBoolean("SKIN_INSTALLING", true);
                    editor.commit();
                }
                break;
            // The neutral button deletes the chosen item.
            case DialogInterface.BUTTON_NEUTRAL:
                deleteSkin();
                break;
        }
    }

    /**
     * Taps are ignored while clicking is set, which lasts until a dialog button clears it.
     */
    public void onClick(View v) {
        if (!clicking) {
            clicking = true;
        } else {
            return;
        }
        int pos = (Integer) v.getTag();
        int id = v.getId();
        // currentItem is set before any dialog is built, so the preview, the button handlers and
        // deleteSkin all act on this item.
        currentItem = (SkinInfo) items.get(pos);

        if (v instanceof LinearLayout) {
            int title = 0, message;
            switch (id) {
                case R.id.linear_layout:
                    //non-default skins get a title unless chosen last
                    if (pos > 0) {
                        if (lastPosition != pos) {
                            title = 2131165251;
                        }
                    }

                    // The dialog message depends on whether the item's name equals the current
                    // skin.
                    if (activity.mCurrentSkin
                            .equals(currentItem.name)) {
                        message = 2131165200;
                    } else {
                        message = 2131165199;
                    }

                    showDialog(null, createPreviewView(), message, title, 2131165202);
                    break;
            }
        } else {
            // Any other tagged view deletes the item directly: local files are removed and the
            // list reloaded, while package skins go to the system uninstall screen; position 0 is
            // never deleted.
            if (pos != 0) {
                if (pos < builtinCount) {
                    // The skin file is label + name + ResourceStrings.suffixes[1], not the path
                    // used for the preview.
                    File file = new File(label + ((SkinInfo) items.get(pos)).name
                            + ResourceStrings.suffixes[1]);
                    file.delete();
                    onClose();
                } else {
                    Uri packageURI = Uri.parse("package:" + ((SkinInfo) items.get(pos)).packageName);
                    Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
                    context.startActivity(intent);
                }
            }
        }
    }
}
