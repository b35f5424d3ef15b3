/*
 * Hosts one of several media tools (location, picture, sound recording, QR code, handwriting or
 * painting), chosen by the "type" byte extra. It places a MultiMediaCallback view in the layout
 * and routes button clicks, dialog choices and activity results to it. Picture and location first
 * show a two-option dialog, and only that choice builds the view; the other types build it in
 * onCreate. Leaving for the camera, gallery, login or another launch sets the static keepView flag
 * so the next onStop does not end the activity, while other stops, cancels and back presses record
 * "false" through AppState.setMessage and finish. A full wake lock is held from onCreate until
 * onDestroy.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.input.multimedia.GeoLocateView;
import com.baidu.input.multimedia.MultiMediaCallback;
import com.baidu.input.multimedia.PickImageView;
import com.baidu.input.multimedia.RecordLog;
import com.baidu.input.multimedia.SoundRecordView;
import com.baidu.input.multimedia.graffiti.GraffitiView;
import com.baidu.input.multimedia.qrcode.QRCodeView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.theme.ImageSizeReader;

import java.io.File;

public final class MultiMediaActivity extends Activity
    implements DialogInterface.OnCancelListener,
	       DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Looks up the file-system path of a content URI through the media store DATA column; returns
     * null when the query yields no row.
     */
    private final String getDataPath(Uri data) {
	Cursor cursor = managedQuery(data,
	    new String[] {MediaStore.Images.Media.DATA}, null, null, null);
	int columnIndex = cursor.getColumnIndexOrThrow
	    (MediaStore.Images.Media.DATA);
	if (!cursor.moveToFirst()) return null;
	return cursor.getString(columnIndex);
    }

    /**
     * Stores "false" as the AppState message, then finishes; the cancel, dialog-dismiss, non-OK
     * result and unexpected-stop paths all use it.
     */
    private final void exitWithResult() {
	AppState.setMessage("false", (byte) 0);
	finish();
    }

    /**
     * The active tool view, created by setupView for the current mediaType; null before that and
     * again after onDestroy.
     */
    private MultiMediaCallback mediaView;
    /**
     * Static, so it is shared across instances; set just before starting another activity and
     * consumed by the next onStop, which then skips exitWithResult.
     */
    public static boolean keepView = false;
    private byte mediaType;
    /**
     * Which finishing button passed the network check last: 1 for route, 2 for publish; replayed
     * after a successful login when pendingComplete is set.
     */
    private byte completeType;
    private PowerManager.WakeLock wakeLock;
    public Handler handler = new MultiMediaHandler(this);

    private Button confirmButton;
    private TextView loginText;
    public static final int OPEN_LOGIN = 2;

    /**
     * Chooses the graffiti layout for write and paint and the main layout otherwise, then creates
     * the matching tool view and wires the buttons; a type with no case leaves mediaView
     * unchanged.
     */
    private final void setupView(byte type) {
	if (type == MMTYPE_WRITE || type == MMTYPE_PAINT)
	    setContentView(R.layout.maingraffiti);
	else setContentView(R.layout.main);

	RelativeLayout rl =
	    (RelativeLayout)findViewById(R.id.multimedialayout);
	switch (type) {
	    case MMTYPE_GEO_LOCA:
	        mediaView = new GeoLocateView(this, rl);
		break;
	    case MMTYPE_PICTURE:
	        mediaView = new PickImageView(this, rl);
		break;
	    case MMTYPE_RECORD:
	        mediaView = new SoundRecordView(this, rl);
		break;
	    case MMTYPE_QRCODE:
	        mediaView = new QRCodeView(this, rl);
		break;
	    case MMTYPE_WRITE:
	    case MMTYPE_PAINT:
	        mediaView = new GraffitiView(this, rl);
		if (type == MMTYPE_WRITE)
		    mediaView.setStartType((byte) 0);
		else mediaView.setStartType((byte) 1);
		break;
	}
	FrameLayout frameLayout = (FrameLayout)findViewById(R.id.multimedia);
	// The view is added only while the frame has no child yet.
	if (frameLayout.getChildCount() < 1)
	    frameLayout.addView((View)mediaView);

	confirmButton = (Button)findViewById(R.id.btn_publish);
	loginText = (TextView)findViewById(R.id.btn_login);

	findViewById(R.id.btn_cancel).setOnClickListener(this);
	findViewById(R.id.btn_route).setOnClickListener(this);
	View view = findViewById(R.id.btn_draft);
	if (view instanceof TextView)
	    ((TextView)view).getPaint().setFlags( Paint.ANTI_ALIAS_FLAG);
	view.setOnClickListener(this);
	if (confirmButton != null) confirmButton.setOnClickListener(this);

	// With no stored account the label becomes a clickable login link; with one, withBaiduUSS is
	// set and the label shows the modified string, disabled and without a listener.
	if(loginText != null) {
	    accountInfo = AccountActivity.getAccountInfo((byte) 0);
	    if(accountInfo == null) {
		loginText.setText(R.string.mml_login);
		loginText.setEnabled(true);
		loginText.setOnClickListener(this);
		loginText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
	    } else {
		withBaiduUSS = true;
		loginText.setText(R.string.modified);
		loginText.setEnabled(false);
		loginText.setOnClickListener(null);
		loginText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
	    }
	}
    }

    /**
     * Turns a picked or captured image URI into bytes for the tool view. A null URI or an
     * unreadable file shows the error toast, and for a picture session a null URI also exits.
     * Content URIs are resolved to a path through the media store; other schemes use the URI path
     * directly.
     */
    private final void handleImageResult(Uri uri, int requestCode) {
	if (uri == null) {
	    if (mediaType == MMTYPE_PICTURE) exitWithResult();
	    Toast.makeText(this, ResourceStrings.extraLabels[11],
		Toast.LENGTH_SHORT).show();
	} else {
	    String path;
	    if (uri.getScheme().equals("content"))
		path = getDataPath(uri);
	    else path = uri.getPath();
	    int[] imageSize = new int[2];
	    byte[] imageData = path == null ? null : FileUtil.readFile(path, false);
	    if(imageData != null) {
		ImageSizeReader imageSizeReader = new ImageSizeReader
						      (imageData, imageData.length);
		imageSizeReader.getSize(imageSize);
		// The limit for the longer side comes from AppState and depends on isPortrait.
		short maxSize = AppState.isPortrait ?
		   AppState.minWidth : AppState.screenHeight;
		// The divisor starts at 2 and the value passed on is scale - 1, so it is at least 1.
		// Example: longer side 2000 and limit 480 give 2000/2=1000, /3=666 and /4=500, all above
		// 480, then /5=400 stops with scale 5 and passes 4; an 800-pixel side with the same limit
		// stops at once and passes 1.
		byte scale = 2;
		int imageWidth = imageSize[0] > imageSize[1]
				     ? imageSize[0] : imageSize[1];
		// grow the divisor until the longer side fits
		while(imageWidth / scale > maxSize) ++scale;
		mediaView.setResultData(imageData, (byte)(scale - 1));
	    } else Toast.makeText(this, ResourceStrings.extraLabels[11],
		Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * Opens the account screen as request 7 with the "type" and "skip" extras; keepView stops
     * onStop from closing this activity while the login runs, and onActivityResult case 7 updates
     * the label.
     */
    public void handleLogin() {
	keepView = true;
	Intent login = new Intent();
	login.setClass(this, AccountActivity.class);
	login.putExtra("type", (byte) 1);
	login.putExtra("skip", true);
	startActivityForResult(login, 7);
    }

    public static boolean withBaiduUSS = false;
    /**
     * Whether a successful login should replay the last completion (see completeType); cleared
     * when the login label is clicked.
     */
    boolean pendingComplete = false;
    private String accountInfo;
    @Override
    protected final void onActivityResult (int requestCode, int resultCode, Intent intent) {
	if (resultCode == RESULT_OK) {
	    Uri uri;
	    switch (requestCode) {
		case 1:
		    mediaView.setResultData
			(intent.getStringExtra("param").getBytes(),
			(byte) 0);
		    break;
		case 2:
		    // This path matches the EXTRA_OUTPUT given to the camera in onClick, so a file already
		    // there wins; otherwise the returned intent data is used, or null when there is none.
		    String imagePath = ResourceStrings.mainLabels[39];
		    imagePath = imagePath + ResourceStrings.extraLabels[14];
		    File file = new File(imagePath);
		    if (file.exists()) {
		        uri = Uri.fromFile(file);
		        handleImageResult(uri, requestCode);
		    } else if (intent != null)
		        handleImageResult(intent.getData(), 0);
		    else if (intent == null)
		        handleImageResult(null, 0);
		    break;
		case 3:
		    if (intent == null) handleImageResult(null, 0);
		    else {
		        uri = intent.getData();
		        handleImageResult(uri, requestCode);
		    }
		    break;
		case 7:
		    if(intent != null)
		    {
			// A missing intent counts as a failed login.
			withBaiduUSS = intent.getBooleanExtra("result",false);
		    }
		    else
			withBaiduUSS = false;
		    if(withBaiduUSS)
		    {
			loginText.setText(R.string.modified);
			loginText.setEnabled(false);
			loginText.setOnClickListener(null);
			loginText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			// Re-runs the completion chosen before logging in: route for completeType 1, publish
			// for 2.
			if(pendingComplete)
			{
			    if(completeType == 1)
				mediaView.onCompelet(R.id.btn_route);
			    else if(completeType == 2)
				mediaView.onCompelet(R.id.btn_publish);
			}
		    }
		    else
		    {
			loginText.setText(R.string.mml_login);
			loginText.setEnabled(true);
			loginText.setOnClickListener(this);
			loginText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
		    }
	            break;
	    }
	} else if (requestCode != 7) switch (mediaType) {
	  case MMTYPE_GEO_LOCA: break;
	  case MMTYPE_PAINT:
	  case MMTYPE_WRITE: break;
	  default: exitWithResult();
	}
    }

    @Override
    public final void onCancel(DialogInterface p1) {
	exitWithResult();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
	if (which >= 0) switch (mediaType) {
	    case MMTYPE_PICTURE:
	        setTheme(android.R.style.Theme);
	        setupView(mediaType);
		mediaView.setStartType((byte)(which + 1));
	        try {
		    // Set before launching so the onStop caused by the camera or gallery does not exit; if
		    // a launch throws, the flag is cleared and the failure is handled like a null image.
		    keepView = true;
		    if (which == 0) {
		        // Item 0 captures with the camera into a fixed file, and item 1 picks from the
		        // gallery.
		        String imagePath = ResourceStrings.mainLabels[39];
		        imagePath = imagePath + ResourceStrings.extraLabels[14];
		        Intent intent =
			    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        intent.putExtra(MediaStore.EXTRA_OUTPUT,
			    Uri.fromFile(new File(imagePath)));
		        startActivityForResult(intent, 2);
		    } else if (which == 1) {
		        Intent intent = new Intent(Intent.ACTION_PICK);
		        intent.setType("image/*");
		        startActivityForResult(intent, 3);
		    }
		       } catch (Exception e) {keepView = false; handleImageResult(null, 0);}
	        break;
	    case MMTYPE_GEO_LOCA:
	        setTheme(android.R.style.Theme);
	        setupView(mediaType);
		// Only option 0 sets keepView, so with option 1 the next onStop exits.
		if(which == 0) keepView = true;
	        mediaView.setStartType((byte)(which + 1));
	        break;
	} else switch (which) {
	  case Dialog.BUTTON_POSITIVE:
	    keepView = true;
	    ActivityLauncher.launchTarget(this, (byte) 27, null);
	    break;
	  default: exitWithResult();
	}
    }

    @Override
    public final void onClick(View view) {
	switch (view.getId()) {
	    case R.id.btn_cancel:
	        if (mediaView != null)
		    mediaView.onCancel();
	        exitWithResult(); break;
	    case R.id.btn_draft:
	    	// The draft button only opens the notice dialog 6.
	    	showDialog(6);
	        break;
	    case R.id.btn_login:
		pendingComplete = false;
		handleLogin();
	        break;
	    // On the last step, the proxy and app type are refreshed before networkType is tested.
	    // Type 0 shows dialog 5 instead of completing. Before the last step, onCompelet(0) is
	    // called instead.
	    case R.id.btn_publish:
	        if (mediaView != null) {
		    if(mediaView.isLast()) {
		        
		        DeviceInfo.initProxy(this);
		        DeviceInfo.detectAppType(this);
		        
		        if (AppState.networkType == 0) {
			    showDialog(5);
		        }
		        else {
		            mediaView.onCompelet(R.id.btn_publish);
			    completeType = 2;
	                }
	            }
		    else mediaView.onCompelet(0);
	        }
		break;
	    // Same flow as publish, except that the type is stored before onCompelet instead of after
	    // it.
	    case R.id.btn_route:
	        if (mediaView != null) {
		    if(mediaView.isLast()) {
		        
		        DeviceInfo.initProxy(this);
		        DeviceInfo.detectAppType(this);           

		        if (AppState.networkType == 0) {
			    showDialog(5);
		        }

		        else {
		            completeType = 1;
		            mediaView.onCompelet(R.id.btn_route);
			}
		    }
		    else mediaView.onCompelet(0);
	        }
	        break;
	}
    }

    @Override
    public final void onConfigurationChanged(Configuration paramConfiguration) {
        // Display metrics are refreshed before the view hears of the change, so it sees the new
        // size.
        super.onConfigurationChanged(paramConfiguration);
	DeviceInfo.initDisplay(getResources());
	if(mediaView != null) mediaView.onConfigChanged(paramConfiguration);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

	// The full wake lock keeps the screen on for the whole session; onDestroy releases it.
	PowerManager pMgr =
	    (PowerManager)getSystemService(Context.POWER_SERVICE);
	wakeLock = pMgr.newWakeLock
	    (PowerManager.FULL_WAKE_LOCK, "mutimedia");
	wakeLock.acquire();

	// A missing "type" extra becomes MMTYPE_NONE, which finishes right away below.
	mediaType = getIntent().getByteExtra("type", MMTYPE_NONE);
	ResourceStrings.loadStrings(this, true, true);
	DeviceInfo.initDirectories(this);
        DeviceInfo.initDisplay(getResources());
	DeviceInfo.initAppInfo(this);
	// Falls back to the "multimedia" string array when loadStrings left extraLabels unset, since
	// labels, dialogs and toasts index into it.
	if(ResourceStrings.extraLabels == null)
	    ResourceStrings.extraLabels =
		FileUtil.loadStringArray(this, "multimedia");
	// Makes sure the media directory, which also holds the camera output file, exists.
	File dir = new File(ResourceStrings.mainLabels[39]);
	if (!dir.exists()) dir.mkdir();
	// The theme is set before super.onCreate and before any view is built; picture and location
	// set it later in onClick, after their choice dialog.
	if (mediaType == MMTYPE_RECORD || mediaType == MMTYPE_WRITE ||
		mediaType == MMTYPE_PAINT || mediaType == MMTYPE_QRCODE)
	    setTheme(android.R.style.Theme);
	else if(mediaType == MMTYPE_NONE) {
	    super.onCreate(savedInstanceState);
	    finish();
	    return;
	}

	super.onCreate(savedInstanceState);
	// requestWindowFeature has to come before setContentView, which setupView calls below.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	// The shared log is created and loaded only when none exists yet.
	if(AppState.otherRecordLog == null) {
	    RecordLog rl = new RecordLog((byte) 2);
	    AppState.otherRecordLog = rl;
	    rl.load();
	 }
	AppState.multimediaActive = true;

	switch (mediaType) {
	    case MMTYPE_RECORD:
		setupView(mediaType);
	        break;
	    case MMTYPE_WRITE:
	    case MMTYPE_PAINT:
		setupView(mediaType);
	        break;
	    case MMTYPE_QRCODE:
	        setupView(mediaType);
	        byte[] params = getIntent().getByteArrayExtra("param");
	        mediaView.setResultData(params, (byte) 0);
	        break;
	    case MMTYPE_PICTURE:
	        showDialog(1);
	        break;
	    case MMTYPE_GEO_LOCA:
	        showDialog(1);
	        break;
	}
	// Clears any earlier message so the result stays null unless this session sets one, and resets
	// keepView for the new session.
	AppState.setMessage(null, (byte) 0);
	keepView = false;
    }

    @Override
    protected final Dialog onCreateDialog (int id) {
	Dialog dialog = null;
	switch (id) {
	    case 1:
		AlertDialog.Builder builder =
		    new AlertDialog.Builder(this);
		String[] source = null;
		// Only location and picture sessions open this dialog; any other type would leave source
		// null.
		if (mediaType == MMTYPE_GEO_LOCA) {
		    source = new String[] {ResourceStrings.extraLabels[3],
			ResourceStrings.extraLabels[4]};
		    builder.setTitle(ResourceStrings.extraLabels[6]);
		} else if (mediaType == MMTYPE_PICTURE) {
		    source = new String[] {ResourceStrings.extraLabels[1],
			ResourceStrings.extraLabels[2]};
		    builder.setTitle(ResourceStrings.extraLabels[7]);
		}
		ArrayAdapter<String> list =
		    new ArrayAdapter<String>
		    (this, android.R.layout.select_dialog_item, source);
		builder.setAdapter(list, this);
		builder.setNegativeButton(R.string.dlg_cancel, this);
		builder.setOnCancelListener(this);
		dialog = builder.create();
		break;
	    case 2:
		builder = new AlertDialog.Builder(this);
		builder.setTitle(AppState.channel);
		builder.setMessage(ResourceStrings.extraLabels[8]);
		builder.setNeutralButton(R.string.ok, null);
		dialog = builder.create();
		break;
	    case 3:
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setTitle(R.string.dlg_info);
		pDialog.setMessage(ResourceStrings.extraLabels[0] +
		    getString(R.string.tadi_gu));
		pDialog.setCancelable(false);
		dialog = pDialog;
		break;
	    case 5:
	        builder = new AlertDialog.Builder(this);
	        builder.setTitle(AppState.channel);
	        builder.setMessage(ResourceStrings.extraLabels[16]);
	        builder.setPositiveButton(ResourceStrings.extraLabels[17], this);
		builder.setNegativeButton(R.string.dlg_cancel, null);
		dialog = builder.create();
	    	break;
	    case 6:  
	        builder = new AlertDialog.Builder( this );
		builder.setTitle( AppState.channel );
		builder.setMessage( R.string.draft_haslogin );
		builder.setNegativeButton( R.string.dlg_close, null );
		dialog = builder.create();
		break;	
		
        }
	return dialog;
    }

    @Override
    protected final void onDestroy() {
	// Tears down the view, any shared alert dialog and the wake lock, then clears
	// multimediaActive.
	super.onDestroy();
	if(mediaView != null) {
	    mediaView.onDestory();
            mediaView = null;
	}
	if(AppState.alertDialog != null) {
	    AppState.alertDialog.dismiss();
	    AppState.alertDialog = null;
	}
	if (wakeLock != null) {
	    wakeLock.release();
	    wakeLock = null;
	}
	AppState.multimediaActive = false;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
	// The back press still gets default handling, which finishes; setting the message first marks
	// the result as abandoned.
	if (keyCode == KeyEvent.KEYCODE_BACK)
	    AppState.setMessage("false", (byte) 0);
	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void onStop () {
	super.onStop();
	// A stop while not finishing means the user left. Unless keepView marks an expected trip to
	// another activity, the session ends; the flag is consumed, so it covers only one stop.
	if (!isFinishing()) {
	    if (keepView) keepView = false;
	    else
	        exitWithResult();
	}
    }

    /**
     * Values of the "type" extra; they select the layout, the view and whether the choice dialog
     * appears.
     */
    public static final byte MMTYPE_NONE = 0;
    public static final byte MMTYPE_GEO_LOCA = 1;
    public static final byte MMTYPE_PICTURE = 2;
    public static final byte MMTYPE_RECORD = 3;
    public static final byte MMTYPE_QRCODE = 4;
    public static final byte MMTYPE_PAINT = 5;
    public static final byte MMTYPE_WRITE = 6;
    
    /**
     * Shares text through a chooser built on the view's intent, and does nothing when the view or
     * its intent is null. With an address, "#address message " replaces "##" in template 50, so
     * address "A" and message "hi" insert "#A hi ". Without one, the text is the message, a space
     * and label 49. The text goes into both sms_body and EXTRA_TEXT.
     */
    public final void startIntentChoose (String message, String address) {
	if (mediaView != null) {
	    Intent intent = mediaView.getMmIntent();
	    String key = message + " " + ResourceStrings.extraLabels[49];
	    if (intent != null) {
		if (address != null) {
		    StringBuilder builder = new StringBuilder();
		    builder.append("#");
		    builder.append(address);
		    builder.append(" ");
		    builder.append(message);
		    builder.append(" ");
		    key = ResourceStrings.extraLabels[50];
		    key = key.replace("##", builder.toString());
		}
		intent.putExtra("sms_body", key);
		intent.putExtra(Intent.EXTRA_TEXT, key);
		startActivity(Intent.createChooser(intent,
		    ResourceStrings.extraLabels[51]));
	    }
	}
    }
}
