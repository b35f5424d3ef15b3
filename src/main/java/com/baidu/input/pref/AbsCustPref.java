/*
 * Lets subclasses ask for progress and alert dialogs by setting fields and posting this object to
 * a Handler created in the constructor. The posted run() then applies the requests on that
 * handler's thread. It works in a fixed order: pending progress first, then progress values, then
 * alerts. Showing an alert always tears down any progress dialog. Dialogs are shown or dismissed
 * only while the host activity reports itself active through isActived(). The negative button of
 * any dialog cancels the network task held in mAbsLinkHandler.
 */
package com.baidu.input.pref;

import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;

import com.baidu.BackgroundTask;
import com.baidu.NetworkTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ConfigActivity;
import com.baidu.padinput.SecondPreferenceActivity;
import com.baidu.padinput.SubCfgActivity;

public abstract class AbsCustPref extends Preference implements OnClickListener, OnDismissListener, Runnable {
    /**
     * The progress dialog in use, or null when there is none; closeProgress, onDismiss and the
     * alert path all reset it.
     */
    public ProgressDialog pd;
    /**
     * Alert builder filled by buildAlert; run() creates and shows the dialog from it.
     */
    public Builder build;
    private int progressValue;
    /**
     * Bound to the thread that built the preference, so run() always executes on that thread's
     * looper.
     */
    private Handler uiHandler;
    protected Context con;
    /**
     * The pending and changed flags are set before a post and cleared in run(), so one run() may
     * service several requests posted close together.
     */
    boolean alertPending;
    private boolean progressPending;
    private boolean progressChanged;
    protected NetworkTask mAbsLinkHandler ;
    /**
     * When true, each new progress dialog gets a negative button routed to onClick, which cancels
     * mAbsLinkHandler.
     */
    protected boolean cancelable = false;
    /**
     * One-shot switch: run() resets it when it creates a dialog, so the next new dialog is a
     * spinner unless a subclass sets it again.
     */
    protected boolean showDeterminateProgress;
    private String progressTitle, progressMessage;

    public AbsCustPref(Context context) {
        super(context);
        uiHandler = new Handler();
        con = context;
        alertPending = false;
        progressPending = false;
        progressChanged = false;
        showDeterminateProgress = false;
    }

    public AbsCustPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        uiHandler = new Handler();
        con = context;
        alertPending = false;
        progressPending = false;
        progressChanged = false;
        showDeterminateProgress = false;
    }
    
    /**
     * Precondition: the context must be a PreferenceActivity, or the cast throws; any
     * PreferenceActivity other than the three listed counts as not active.
     */
    private boolean isActived(){
        boolean isActived = false;
        PreferenceActivity activity = (PreferenceActivity) getContext();
        if(null != activity){
            if(activity instanceof SecondPreferenceActivity ){
                isActived = ((SecondPreferenceActivity)getContext()).isActived;
            }else if(activity instanceof ConfigActivity ){
                isActived = ((ConfigActivity)getContext()).mIsActived;
            }else if(activity instanceof SubCfgActivity ){
                isActived = ((SubCfgActivity)getContext()).isActived;
            }
        }
        return isActived;
    }
    

    /**
     * A label id of 0 leaves that button out, and every button reports to this object's onClick;
     * titleIndex indexes infoTexts.
     */
    protected final void buildAlert(byte titleIndex, String message,
            int positiveLabelId, int negativeLabelId, int neutralLabelId) {
        build = new Builder(getContext());
        build.setTitle(ResourceStrings.infoTexts[titleIndex]);
        if (message != null) {
            build.setMessage(message);
        }
        if (0 != positiveLabelId) {
            build.setPositiveButton(positiveLabelId, this);
        }

        if (0 != negativeLabelId) {
            build.setNegativeButton(negativeLabelId, this);
        }

        if (0 != neutralLabelId) {
            build.setNeutralButton(neutralLabelId, this);
        }

        alertPending = true;
        uiHandler.post(this);
    }

    protected final void buildProgress(byte titleIndex, String message) {
        buildProgress(ResourceStrings.infoTexts[titleIndex], message);
    }

    /**
     * The footer is appended on a new line, e.g. message "A" becomes "A", newline, footer.
     */
    protected final void buildProgress(String title, String message) {
        progressTitle = title;
        progressMessage = message + '\n' + ResourceStrings.footer;
        progressPending = true;
        uiHandler.post(this);
    }

    /**
     * The dialog is dismissed only if the activity is active, but pd is cleared either way, so the
     * next buildProgress builds a fresh dialog.
     */
    protected final void closeProgress() {
        if(pd != null){
            if(isActived()){  
                pd.dismiss();
            }
            pd = null;
        }
    }
    
    protected abstract void handleClick();
    
    
    /**
     * The Preference click hook; the click is ignored while BackgroundTask reports work in
     * progress.
     */
    public final void onClick() {
        if(BackgroundTask.isIdle()){
            handleClick();
        }
    }
    
    public void onClick(DialogInterface dialog, int which) {
        // BUTTON2 is the legacy constant for the negative button, the same one run() attaches to
        // cancelable progress dialogs.
        if (which == DialogInterface.BUTTON2 && mAbsLinkHandler != null) {
            mAbsLinkHandler.setCancelled(true);
        }
    }

    /**
     * Dropping the reference keeps run() from reusing a dialog that is already closed.
     */
    public void onDismiss(DialogInterface dialog){
        if(pd != null){
            pd = null;
        }
    }

    public final void run() {
        if (progressPending) {
            progressPending = false;
            if(isActived()){
                // 判断是否show
                boolean needShow = true;
                // A dialog that is already showing is reused and only retitled, and needShow stops
                // show() being called on it twice.
                if(null != pd && pd.isShowing()){
                    needShow = false;
                }else{
                    pd = new ProgressDialog(getContext());
                    // Back press cannot close it; only the optional negative button or code can.
                    pd.setCancelable(false);
                    pd.setOnDismissListener(this);
                    if (cancelable) {
                        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(
                                2131165196), this);
                    }

                    if (showDeterminateProgress) {
                        showDeterminateProgress = false;
                        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // With max 100, values given to setProgress are read on a 0 to 100 scale.
                        pd.setMax(100);
                        pd.setIndeterminate(false);
                        pd.setProgress(0);
                    }
                }
                
                pd.setTitle(progressTitle);
                pd.setMessage(progressMessage);
                progressTitle = null;
                progressMessage = null;
                if(needShow){
                    // AppState.alertDialog records the most recently shown dialog.
                    AppState.alertDialog = pd;
                    pd.show();
                }
            }  
        }

        if (progressChanged) {
            progressChanged = false;
            // Progress updates that arrive while no dialog exists are dropped.
            if (pd != null) {
                pd.setProgress(progressValue);
            }
        }

        if (alertPending) {
            alertPending = false;

            if (pd != null) {
                if(isActived()){
                    pd.dismiss();
                }
                pd = null;
            }

            // While active, the alert is created and shown; otherwise the builder is discarded, so
            // an alert missed while inactive is never shown later.
            if (build != null) {
                if(isActived()){
                    AppState.alertDialog = build.create();
                    AppState.alertDialog.show();
                }else{
                    build = null;
                }
            }
        }
    }

    /**
     * Only the last value set before run() executes is applied, because each call overwrites the
     * field.
     */
    protected final void setProgress(int progressValue) {
        this.progressValue = progressValue;
        progressChanged = true;
        uiHandler.post(this);
    }
}
