/*
 * Runs the account screen, which swaps between login, registration and activation-code forms
 * inside one scroll container and builds the POST bodies those forms send. onCreate reads the
 * requested form type from the Intent, and initLayout or switchView mounts the matching view as
 * accountView. The getters read that view's fields, URL-encode them and cache them in fields, some
 * of them static, and getUrlParam joins them into a UTF-8 body. Results come back through toUI,
 * which stores account data and posts a status Message to mHandler. Local input errors and server
 * codes share mErrorCode and mErrorInfo, which errorDisplay renders as a message and red field
 * backgrounds.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.AccountPanel;
import com.baidu.ListUiCallback;
import com.baidu.NetworkTask;
import com.baidu.UiCallback;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.util.account.ActiveCodeView;
import com.baidu.util.account.AccountListener;
import com.baidu.util.account.LoginView;
import com.baidu.util.account.RegisterView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class AccountActivity extends Activity implements View.OnClickListener, UiCallback, ListUiCallback {
	/**
	 * Intent extra keys; PARAM_TYPE carries one of the AATYPE_ bytes, and INNER marks launches for
	 * which handleBack sets no result.
	 */
	public final static String		INNER					= "inner";
	public final static String		PARAM_TYPE				= "type";
	public final static String		PARAM_USER_NAME			= "username";
	public final static String		PARAM_PASSWORD			= "password";
	public final static String		PARAM_PHONE				= "phone";
	public final static String		PARAM_SKIP				= "skip";
	public final static String		PARAM_VERIFY_CODE		= "verifycode";

	/**
	 * Local field error categories, all negative so errorDisplay can tell them from raw server
	 * codes, which setNetworkError may store unchanged and errorDisplay tests with mErrorCode >=
	 * 0.
	 */
	public final static int			UNKNOWN_ERROR			= -1;
	public final static int			PWD_ERROR				= -10;
	public final static int			USERNAME_ERROR			= -11;
	public final static int			VERIFY_ERROR			= -12;
	public final static int			SMS_VERIFY_ERROR		= -13;
	public final static int			PHONE_ERROR				= -14;
	/**
	 * Form types read from the PARAM_TYPE extra; AATYPE_NONE is the default and makes onCreate
	 * finish at once.
	 */
	public final static byte		AATYPE_NONE				= 0x00;
	public final static byte		AATYPE_LOGIN			= 0x01;
	public final static byte		AATYPE_REGISTER			= 0x02;
	public final static byte		AATYPE_ACTIVECODE		= 0x03;

	/**
	 * Request kinds accepted by getUrlParam, separate from the AATYPE_ form types.
	 */
	public final static byte		NETWORK_TYPE_LOGIN		= 0x00;
	public final static byte		NETWORK_TYPE_REGISTER	= 0x01;
	public final static byte		NETWORK_TYPE_ACTIVE_CODE	= 0x02;
	public final static byte		NETWORK_TYPE_CHECK			= 0x03;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	public static final long		ACTIVECODE_DELAY_TIME			= 24 * 60 * 60 * 1000;

	boolean							useNewLayout;
	private byte					accountType;
	protected Handler				mHandler;
	/**
	 * Static, so these values outlive one activity instance; the getters overwrite them with
	 * URL-encoded text, while saveInfo and loadInfo put raw trimmed text here.
	 */
	public static String			mUserName;
	public static String			mPassWord;
	public static String			mPhonwNumber;
	public boolean					mIsPhone;
	public String					mVerifyCode;
	public String					mActiveCode;
	/**
	 * mErrorCode is 0 when no error is set, a negative category from the constants above, or a
	 * server code kept as it came.
	 */
	public String					mErrorInfo;
	public int						mErrorCode;
	/**
	 * Track which field rows currently show the error background, so errorDisplay swaps each
	 * drawable only when that state changes.
	 */
	public boolean					mPwdError;
	public boolean					mUsernameError;
	public boolean					mVerifyError;
	public boolean					mPhoneError;
	boolean							isInner;
	private ProgressDialog			progressDialog;
	private AccountListener			accountView;

	String lastInput ;
	private  final int maxWidth = 350;
	
	NetworkTask loadTask;
	boolean requesting;
	boolean finished;
	/**
	 * Wall-clock deadline in ms; zero or any past time makes IsInputSmsActiveCode report false.
	 */
	public static long mSmsActiveSendTime = 0;

	private Button	closeButton;
	private Button	actionButton;
	private TextView titleView;
	
	private final int loginType = 0x01;
	private final int registerType = 0x02;
	private final int activeCodeType = 0x03;
	private final int extraType = 0x04;
	private AccountPanel accountPanel;

	public AccountActivity() {
		super();
		// Created in the constructor so it exists before any network callback; releaseResources
		// sets it to null, after which toUI drops its messages.
		mHandler = new AccountHandler(this);
	}
	
	public static boolean IsInputSmsActiveCode(){
		// True only while the deadline set by setInputSmsActiveCode(false) lies ahead, that is for
		// one day after that call.
		long nowTime = System.currentTimeMillis();
		if( mSmsActiveSendTime > nowTime){
			return true;
		}else{
			return false;
		}
	}

	// Writes one record: tag byte, little-endian 16-bit length, then the string bytes.
	private final static int writeEntry(String entry, byte tag,
			byte socure[], int offset) {
		// A null entry writes nothing and returns the offset unchanged; callers must size the
		// array at byte length plus 3 per entry. Example: "ab" with tag 2 writes 02 02 00 61 62
		// and returns offset + 5. A length above 65535 keeps only its low 16 bits in the header.
		if (entry != null) {
			final byte[] bytes = entry.getBytes();
			int length = bytes.length;
			socure[offset++] = tag;
			socure[offset++] = (byte) (length & 0xff);
			socure[offset++] = (byte) (length >> 8 & 0xff);
			System.arraycopy(bytes, 0, socure, offset, length);
			offset += length;
		}
		return offset;
	}

	private final void switchView(byte state) {
		LinearLayout container = (LinearLayout) findViewById(R.id.account_body);
		FrameLayout form = (FrameLayout) findViewById(R.id.account_content);
		if(accountView != null){
			// Closes the soft keyboard against the outgoing view's window token before that view
			// is destroyed and removed.
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);   
			if(imm.isActive()){
				imm.hideSoftInputFromWindow(((View) accountView).getApplicationWindowToken(), 0);      
			}
			accountView.onDestory();
			form.removeView((View) accountView);
			accountView = null;
		}
		// Per-form state is reset so an error, code or phone flag from the old form does not carry
		// over to the new one.
		mIsPhone = false;
		mVerifyCode = null;
		mActiveCode = null;
		mErrorInfo = null;
		mErrorCode = 0;
		mPwdError = false;
		mUsernameError = false;
		mVerifyError = false;
		mPhoneError= false;

		// Only LOGIN and REGISTER build a view here; onClick passes only these two.
		accountType = state;
		switch (accountType) {
		case AATYPE_LOGIN:
			accountView = new LoginView(this, container);
			actionButton.setText(ResourceStrings.extraTexts[1]);
			titleView.setText(ResourceStrings.extraTexts[2]);
			break;
		case AATYPE_REGISTER:
			accountView = new RegisterView(this, container);
			actionButton.setText(ResourceStrings.extraTexts[0]);
			titleView.setText(ResourceStrings.extraTexts[3]);
			break;
		default:
			break;
		}
		// account_content holds at most one child; the old view was removed above, so the count is
		// 0 and the new one is added.
		if(form.getChildCount() < 1){
			form.addView((View)accountView);
		}
	}

	private final void initLayout() {
		final String titles[] = ResourceStrings.extraTexts;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup panel = (ViewGroup) inflater.inflate(R.layout.account_panel, null);
		// The panel is four fifths of the smaller of the two sizes; e.g. 800 and 1280 give 800 * 4
		// / 5 = 640 px.
		final int widthPixels = Math.min(AppState.minWidth, AppState.screenHeight);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPixels * 4 /5 , LinearLayout.LayoutParams.FILL_PARENT);
		setContentView(panel, params);
		getWindow().setBackgroundDrawableResource(R.drawable.decoration_mask);
		
		closeButton = (Button) findViewById(R.id.account_close);
		closeButton.setOnClickListener(this);
		actionButton = (Button) findViewById(R.id.account_action);
		actionButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.account_title);
		LinearLayout container = (LinearLayout) findViewById(R.id.account_body);
		
		// LOGIN keeps the layout's own button and title text; REGISTER sets the same texts
		// switchView uses for it.
		switch (accountType) {
		case AATYPE_LOGIN:
			accountView = new LoginView(this, container);
			break;
		case AATYPE_REGISTER:
			accountView = new RegisterView(this, container);
			actionButton.setText(titles[0]);
			titleView.setText(titles[3]);
			break;
		case AATYPE_ACTIVECODE:
			// The values come from the Intent into the static fields, which the getters return
			// whenever the mounted view lacks a matching input.
			Intent intent = getIntent();
			mUserName = intent.getStringExtra( PARAM_USER_NAME );
			mPassWord = intent.getStringExtra( PARAM_PASSWORD );
			mPhonwNumber = intent.getStringExtra( PARAM_PHONE );
			accountView = new ActiveCodeView(this, container);
			// Hidden because onClick only toggles between login and register.
			actionButton.setVisibility(View.GONE);
			titleView.setText(titles[3]);
		break;
		default:
			break;
		}	
		
		ScrollView form = (ScrollView) findViewById(R.id.account_content);
		// A ScrollView accepts only one direct child, so the view is added only when the container
		// is empty.
		if(form.getChildCount() < 1){
			form.addView((View)accountView);
		}

	}
	
	private void handleBack(){
		if (accountView !=null ) {
			accountView.onBack();
		}
		// Outer callers get RESULT_OK with result=false, both from the close button and the back
		// key; inner launches set no result.
		if ( !isInner ) {
			Intent intent0 = new Intent();
			intent0.putExtra("result", false);
			setResult(Activity.RESULT_OK, intent0);
		}
	}
	
	/**
	 * Missing fields become empty strings. Example: phone 123, password p and username a"b give
	 * {"phonenum":"123","password":"p","username":"a\"b"}, which then goes through
	 * AppState.engine.PlMartine, is read back as UTF-8 and is URL-encoded.
	 */
	private final String buildFieldsJson() {
		String phonenumber = "";
		EditText phoneInput = (EditText)((View)accountView).findViewById(R.id.phone_number);
		if (phoneInput != null) {
			phonenumber =  phoneInput.getText().toString().trim();
		}

		String password = "";
		EditText passwordInput = (EditText)((View)accountView).findViewById(R.id.account_passwd_input);
		if (passwordInput != null) {
			password =  passwordInput.getText().toString().trim();
		}
		
		String username = "";
		EditText inputView = (EditText)((View)accountView).findViewById(R.id.account_input);
		if (inputView != null) {
			username =  inputView.getText().toString().trim();
		}

		String tempString = "{\"phonenum\":\"";
		tempString+=escapeJson(phonenumber);
		tempString+="\",\"password\":\"";
		tempString+=escapeJson(password);
		tempString+="\",\"username\":\"";
		tempString+=escapeJson(username);
		tempString+="\"}";
	
		if (tempString != null && !tempString.equals("")) {
			final String[] tmp = new String[1];
			tmp[0] = tempString;
			byte buf[];
			// Calls on AppState.engine are serialized by locking on the engine object, as
			// getPassWord and getAddPwdCode also do.
			synchronized (AppState.engine) {
				buf = AppState.engine.PlMartine(tmp);
			}
			try {
				tempString = new String(buf, "utf-8");
			} catch (final UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			tempString = URLEncoder.encode(tempString);
		}
		return tempString;
	}

	private void releaseResources() {
		// Nulling mHandler makes later toUI calls skip their message; the running task is flagged
		// cancelled before its reference is dropped.
		hideProgress();
		if (mHandler != null) {
			mHandler = null;
		}
		if (loadTask != null) {
			loadTask.setCancelled(true);
			loadTask = null;
		}
	}

	private boolean isNewLayout() {
		return useNewLayout;
	}

	private static String escapeJson(String value) {
		// Backslashes are doubled before quotes are escaped, since the reverse order would double
		// the backslash added to each quote. Example: a"b\ becomes a\"b\\.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static final void saveAccountInfo(String userName,
			String passWord, String bduss, String vcodeStr) {
		// The old record file is deleted first, so a call with every argument null leaves no
		// record. Each non-null value costs its byte length plus 3; e.g. user ab (2) and bduss xyz
		// (3) give 5 + 6 = 11 bytes, written in tag order 0 user, 1 password, 2 bduss, 3 vcodestr.
		final String path = AppState.dataDir + ResourceStrings.mainLabels[43];
		FileUtil.deleteFile(path);

		int length = 0;
		if (userName != null) {
			length += userName.getBytes().length + 3;
		}
		if (passWord != null) {
			length += passWord.getBytes().length + 3;
		}
		if (bduss != null) {
			length += bduss.getBytes().length + 3;
		}
		if (vcodeStr != null) {
			length += vcodeStr.getBytes().length + 3;
		}
		if (length <= 0) {
			return;
		}
		final byte[] buf = new byte[length];
		int offset = 0;
		offset = writeEntry(userName, (byte) 0, buf, offset);
		offset = writeEntry(passWord, (byte) 1, buf, offset);
		offset = writeEntry(bduss, (byte) 2, buf, offset);
		offset = writeEntry(vcodeStr, (byte) 3, buf, offset);
		FileUtil.writeFile(path, buf);
	}
	
	public static final String getAccountInfo(byte type) {
		final String path = AppState.dataDir + ResourceStrings.mainLabels[43];
		final byte[] buf = FileUtil.readFile(path, false);
		if (buf == null) {
			return null;
		}
		
		// Each step reads a tag and a little-endian 16-bit length, then skips that many bytes; the
		// first record whose tag equals type wins, else null. For the 11-byte file above, type 2
		// reads tag 0 length 2, jumps to 5, reads tag 2 length 3 and returns bytes 8..10.
		for (int i = 0, length, t; i < buf.length; i += length) {
			t = buf[i++];
			length = buf[i++] & 0xff;
			length += (buf[i++] & 0xff) << 8;
			if (t == type) {
				return new String(buf, i, length);
			}
		}
		return null;
	}
	
	/**
	 * Reorders the arguments for saveAccountInfo, where vcodestr goes last under tag 3.
	 */
	public static void setAccountInfo( String vcodestr, String phonenum , String userName, String passWord, String bduss ){
		saveAccountInfo( userName, passWord, bduss, vcodestr);
	}

	/**
	 * true clears the deadline; false starts the one-day window in which IsInputSmsActiveCode
	 * returns true.
	 */
	public static void setInputSmsActiveCode(boolean flag){
		if(flag){
			mSmsActiveSendTime=0;
		}else{
			long nowTime = System.currentTimeMillis();
			mSmsActiveSendTime = nowTime + ACTIVECODE_DELAY_TIME;
		}
	}

	void showProgress(){
		// A new dialog is made only when none is showing; the user cannot cancel it, so
		// hideProgress must dismiss it.
		if(progressDialog == null || !progressDialog.isShowing())
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(ResourceStrings.infoTexts[29]);
			progressDialog.setMessage(ResourceStrings.infoTexts[28]);
			progressDialog.show();
		}
	}
	
	void hideProgress(){
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void buildProgress() {
		if (accountView != null) {
			ProgressBar bar = (ProgressBar) ((View) accountView).findViewById(R.id.progressBar);
			if (bar != null) {
				bar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Checks only fields present and shown in the mounted form, in the order username, phone,
	 * password, verify code, and stops at the first empty one, so at most one error is set. The
	 * negative codes reach setNetworkError's default branch and are stored unchanged; e.g. an
	 * empty username stores -11 with extraTexts[5] when hasPhoneType is true, else extraTexts[6].
	 */
	public boolean checkInputInfo(boolean hasPhoneType) {
		boolean checked = true;
		View usernameView = ((View) accountView).findViewById(R.id.account_input);
		if (null != usernameView && usernameView.isShown()) {
			String username = ((EditText) usernameView).getText().toString().trim();
			if (null == username || username.equals("")) {
				if (hasPhoneType )
					setNetworkError(USERNAME_ERROR, ResourceStrings.extraTexts[5]);
				else
					setNetworkError(USERNAME_ERROR, ResourceStrings.extraTexts[6]);
				checked = false;
			}
		}
		View phoneView = ((View) accountView).findViewById(R.id.phone_number);
		if (checked && null != phoneView && phoneView.isShown()) {
			String phone = ((EditText) phoneView).getText().toString().trim();
			if (null == phone || phone.equals("")) {
				setNetworkError(PHONE_ERROR, ResourceStrings.extraTexts[5]);
				checked = false;
			}
		}

		View passwordView = ((View) accountView).findViewById(R.id.account_passwd_input);
		if (checked && null != passwordView && passwordView.isShown()) {
			String passwd = ((EditText) passwordView).getText().toString().trim();
			if (null == passwd || passwd.equals("")) {
				setNetworkError(PWD_ERROR, ResourceStrings.extraTexts[7]);
				checked = false;
			}
		}
		
		View vcodeView = ((View) accountView).findViewById(R.id.account_vcode_input);
		if (checked && null != vcodeView && vcodeView.isShown()) {
			String vcode = ((EditText) vcodeView).getText().toString().trim();
			if (null == vcode || vcode.equals("")) {
				setNetworkError(VERIFY_ERROR, ResourceStrings.extraTexts[8]);
				checked = false;
			}
		}
		
		// Renders the error just set without clearing anything first.
		if( checked == false )
			errorDisplay(false, 0);
		return checked;
	}

	public void  closeProgress(){
		if (accountView != null) {
			ProgressBar bar = (ProgressBar) ((View) accountView).findViewById(R.id.progressBar);
			if (bar != null) {
				bar.setVisibility(View.GONE);
			}
		}
	}
	
	public void errorDisplay(boolean remove , int errorCode){
		ViewGroup error = (ViewGroup) findViewById(R.id.account_errorlayout);
		boolean display = true ;
		if (error != null) {
			// With remove set, the old error is cleared when errorCode is 0, equals mErrorCode, or
			// mErrorCode is a non-negative server code; it stays only when a different nonzero
			// code is named while a negative field error is shown. E.g. mErrorCode -10 with
			// errorCode -11 keeps the password error.
			if( remove == true){
				if(0 == errorCode  || mErrorCode == errorCode ){
					
				}else if ( mErrorCode >= 0 )
				{
						
				}else{
					display = false;
				}
				if( display == true ){
					mErrorCode = 0;
					mErrorInfo = null;
					error.setVisibility(View.GONE);
				}
			}
			// Each visible row switches to its error background when mErrorCode names it and back
			// when it no longer does; SMS_VERIFY_ERROR has no row and only shows the message.
			ViewGroup lineUsername = (ViewGroup)findViewById(R.id.account_input_layout);
			if (lineUsername != null && lineUsername.isShown() ) {
				if( USERNAME_ERROR == mErrorCode )
				{
					if (!mUsernameError) {
						lineUsername.setBackgroundResource(R.drawable.inputbox_err_bg);
					}
					mUsernameError = true;
				}else {
					if(mUsernameError){
						mUsernameError = false;
						lineUsername.setBackgroundResource(R.drawable.inputbox_bg);	
					}
				}
			}
			ViewGroup linePhoneNumber = (ViewGroup)findViewById(R.id.phone_layout);
			if (linePhoneNumber != null && linePhoneNumber.isShown() ) {
				if( PHONE_ERROR == mErrorCode )
				{
					if (!mPhoneError) {
						linePhoneNumber.setBackgroundResource(R.drawable.account_phonebox_err_bg);
					}
					mPhoneError = true;
				}else {
					if(mPhoneError){
						mPhoneError = false;
						linePhoneNumber.setBackgroundResource(R.drawable.account_phonebox_bg);	
					}
				}
			}
			ViewGroup linePassword = (ViewGroup)findViewById(R.id.account_passwd_layout);
			if (linePassword != null && linePassword.isShown() ) {
				if( PWD_ERROR == mErrorCode )
				{
					if (!mPwdError) {
						linePassword.setBackgroundResource(R.drawable.passwdbox_err_bg);
					}
					mPwdError = true;
				}else {
					if(mPwdError){
						mPwdError = false;
						linePassword.setBackgroundResource(R.drawable.passwdbox_bg);	
					}
				}
			}
			
			ViewGroup lineVerifyCode = (ViewGroup)findViewById(R.id.account_vcode_layout);
			if (lineVerifyCode != null && lineVerifyCode.isShown() ) {
				if( VERIFY_ERROR == mErrorCode )
				{
					if (!mVerifyError) {
						lineVerifyCode.setBackgroundResource(R.drawable.account_phonebox_err_bg);
					}
					mVerifyError = true;
				}else {
					if(mVerifyError){
						mVerifyError = false;
						lineVerifyCode.setBackgroundResource(R.drawable.account_phonebox_bg);	
					}
				}
			}
			
			// The message box follows mErrorInfo alone, independent of the row highlights above.
			if(mErrorInfo != null ){
				error.setVisibility(View.VISIBLE);
				TextView errorView = (TextView) findViewById(R.id.account_errorinfo);
				errorView.setText(mErrorInfo);
			}else{
				error.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the cached value when the mounted form has no such input; otherwise reads the text
	 * untrimmed, URL-encodes it and caches the encoded value.
	 */
	public String getAcitveCode() {
		View inputView = ((View) accountView).findViewById(R.id.active_code_input);
		if(inputView == null){
			return mActiveCode;
			}
		mActiveCode = ((EditText) inputView).getText().toString();
		mActiveCode = URLEncoder.encode(mActiveCode);
		return mActiveCode;
	}

	/**
	 * Trims the text and, if non-empty, passes it through AppState.engine.PlMartine, reads the
	 * bytes as UTF-8 and URL-encodes them; the static mPassWord then holds this processed form,
	 * not the typed text. An empty field returns an empty string as is.
	 */
	public final String getPassWord() {
		View passwordView = ((View) accountView).findViewById(R.id.account_passwd_input);
		if(passwordView == null){
			return mPassWord;
			}
		mPassWord = ((EditText) passwordView).getText().toString().trim();
		if (mPassWord != null && !mPassWord.equals("")) {
			final String[] tmp = new String[1];
			tmp[0] = mPassWord;
			byte buf[] ;
			synchronized (AppState.engine) {
				buf = AppState.engine.PlMartine(tmp);
			}
			try {
				mPassWord = new String(buf, "utf-8");
			} catch (final UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			mPassWord = URLEncoder.encode(mPassWord);
		}
		return mPassWord;
	}
	
	/**
	 * Like getUserName: the trimmed text is URL-encoded and cached in the static field, which is
	 * returned when the form has no phone input.
	 */
	public final String getPhoneNumber() {
		View phoneView = ((View) accountView).findViewById(R.id.phone_number);
		if( phoneView == null )
			return mPhonwNumber ;
		mPhonwNumber = ((EditText) phoneView).getText().toString().trim();
		mPhonwNumber = URLEncoder.encode(mPhonwNumber);
		return mPhonwNumber;
	}
	
	/**
	 * Builds a query-string body for the given request kind; e.g. LOGIN with user bob and the
	 * phone flag off gives user=bob&pass=<processed password>&isphone=0. A non-empty vCodeStr
	 * appends vcodestr and the encoded verify code for any kind, and an unknown kind yields only
	 * that part or an empty body.
	 */
	public final byte[] getUrlParam( byte type, String vCodeStr ){
		StringBuffer buf = new StringBuffer();
		if(NETWORK_TYPE_LOGIN == type){//login
			// saveInfo runs before the getters, so the stored input file gets the raw trimmed text
			// before getUserName and getPassWord overwrite the same static fields with encoded
			// values.
			saveInfo();
			buf.append("user=");
			buf.append(getUserName());
			buf.append('&');
			buf.append("pass=");
			buf.append(getPassWord());
			buf.append('&');
			buf.append("isphone=");
			buf.append(mIsPhone?1:0);
		}else if(NETWORK_TYPE_REGISTER == type){//reg
			saveInfo();
			buf.append("smscode=");
			buf.append(getAcitveCode());
			buf.append('&');
			buf.append("phonenum=");
			buf.append(getPhoneNumber());
			buf.append('&');
			buf.append("passwd=");
			buf.append(getPassWord());
			buf.append('&');
			final String username = getUserName();
			if(null != username){
				// Example: a typed a"b arrives as a%22b and becomes a%5C%22b, which decodes to
				// a\"b inside the JSON.
				String tempString = "{\"username\":\"";
				// The name is URL-encoded here, so escapeJson's escapes are written encoded.
				tempString += username.replace("%5C", "%5C%5C").replace("%22", "%5C%22");
				tempString += "\"}";
				buf.append('&');
				buf.append("fields=");
				buf.append(tempString);
			}
		}else if( NETWORK_TYPE_CHECK == type ){
			final String fieldsJson = buildFieldsJson();
			if(fieldsJson != null){
				buf.append("fields=");
				buf.append(fieldsJson);
			}
		}else if( NETWORK_TYPE_ACTIVE_CODE == type){
			buf.append("phonenum=");
			buf.append(getPhoneNumber());
		}

		if (vCodeStr != null && !vCodeStr.equals("")) {
			buf.append('&');
			buf.append("vcodestr=");
			buf.append(vCodeStr);
			buf.append('&');
			buf.append("verifycode=");
			buf.append(getVerifyCode());
		}
		
		byte[] postData = null;

		try {
			// UTF-8 bytes of the whole body; if encoding throws, the method returns null.
			postData = buf.toString().getBytes("UTF-8");
		} catch(final Exception e) {
		}
		
		return postData;
	}
	
	public final String getUserName() {
		View userView = ((View) accountView).findViewById(R.id.account_input);
		if( userView == null ){
			return mUserName;
		}
		mUserName = ((EditText) userView).getText().toString().trim();
		mUserName = URLEncoder.encode(mUserName);
		return mUserName;
	}

	public String getVerifyCode() {
		View inputView = ((View) accountView).findViewById(R.id.account_vcode_input);
		if(inputView == null){
			return mVerifyCode;
			}
		mVerifyCode = ((EditText) inputView).getText().toString();
		mVerifyCode = URLEncoder.encode(mVerifyCode);
		return mVerifyCode;
	}

	/**
	 * Fills the static username and password with the raw text stored by saveAccountInputInfo and
	 * restores mIsPhone; with no readable file nothing changes.
	 */
	public void loadInfo() {
		String inputInfo[] = loadAccountInputInfo();
		if (inputInfo != null) {
			mUserName = inputInfo[0];
			mPassWord = inputInfo[1];
			if (inputInfo[2].equalsIgnoreCase("true")) {
				mIsPhone = true;
			} else {
				mIsPhone = false;
			}
		}
	}

	public void notifyUpdatePrefrence() {
	}

	@Override
	public final void onClick(View v) {
		// Close sends the back result, then finishes; the action button flips between login and
		// register and does nothing in the activation form, where it is hidden.
		switch (v.getId()) {
		case R.id.account_close:
			handleBack();
			finish();
			break;
		case R.id.account_action:
			if(AATYPE_REGISTER == this.accountType){
				switchView(AATYPE_LOGIN);
			}else if(AATYPE_LOGIN == this.accountType){
				switchView(AATYPE_REGISTER);
			}
			break;
		}
	}
	
	@Override
	public final void toUI(int code, String[] param) {
		// Only code 13 is handled; what is 1 when param[0] reads true ignoring case, else 2. With
		// six or more entries, param[1..5] are vcodestr, phonenum, user name, password and bduss;
		// with four or five, only param[1] as vcodestr and param[3] as user name are stored.
		if (13 == code) {
			final Message msg = new Message();
			msg.what = 2;
			if (param != null && param[0].toLowerCase().equals("true"))
			{
				msg.what = 1;
				if (param.length >= 6) {
					setAccountInfo(param[1], param[2],param[3],param[4],param[5]);
				} else if (param.length >= 4) {
					setAccountInfo(param[1], param[2],param[3], null, null);
				}
			}
			// mHandler is null after releaseResources, so late results are dropped.
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
		}

	}

	@Override
	public final void toUI(int code, int value) {

	}
	
	/**
	 * Writes the user, the password and 1 or 0, each ended by a newline, through
	 * AppState.engine.encodeBuffer, and does nothing without an engine. String concatenation
	 * writes a null argument as the text null.
	 */
	public static void saveAccountInputInfo(String username, String password,
			boolean isPhone) {
		if (AppState.engine == null) {
			return;
		}
		final String path = AppState.dataDir + ResourceStrings.mainLabels[1];
		final String inputInfo = "" + username + '\n' + password + '\n'
				+ (isPhone ? 1 : 0) + '\n';
		final byte[] p = inputInfo.getBytes();
		
		final byte[] mm = AppState.engine.encodeBuffer(p);
		FileUtil.writeFile(path, mm);
	}

	public static String[] loadAccountInputInfo() {
		final String path = AppState.dataDir + ResourceStrings.mainLabels[1];
		final byte[] file = FileUtil.readFile(path, false);
		if (file == null || AppState.engine == null) {
			return null;
		}
		// decoded in place; the first four bytes hold the size, the text starts at offset 20
		AppState.engine.PlEncoder(file, false);
		String result[];
		if (file == null || file.length < 4) // err input info file
		{
			return null;
		}
		int ptr = 0;
		final int fileSize = file[ptr++] & 0xff | (file[ptr++] & 0xff) << 8
				| (file[ptr++] & 0xff) << 16 | (file[ptr++] & 0xff) << 24;

		// A size not smaller than the buffer length counts as a corrupt file.
		if (fileSize >= file.length) {
			return null;
		}
		try {
			final int indexOfLF[] = new int[4];
			int index = 1;
			int i = 20;
			indexOfLF[0] = 20;
			// Scans fileSize bytes from offset 20, recording newline positions; a fourth newline
			// overruns indexOfLF and, like reading past the buffer, lands in the catch and returns
			// null. Example: bob\nsecret\n1\n has newlines at 23, 30 and 32, giving user bytes
			// 20..22, password bytes 24..29 and flag byte 31.
			for (int n = 0; n < fileSize; n++, i++) {
				if (file[i] == '\n') {
					indexOfLF[index++] = i;
				}
			}
			result = new String[3];
			result[0] = new String(file, indexOfLF[0], indexOfLF[1]
					- indexOfLF[0]);
			result[1] = new String(file, indexOfLF[1] + 1, indexOfLF[2]
					- indexOfLF[1] - 1);
			// The flag is the byte before the third newline minus '0'; '0' or no third newline
			// gives false, and any other byte gives true.
			final int off = indexOfLF[3] != 0 ? file[indexOfLF[3] - 1] - '0'
					: 0;
			if (off == 0) {
				result[2] = new String("false");
			} else {
				result[2] = new String("true");
			}
		} catch (final Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * Static form of getPassWord's pipeline for any string: null or empty gives an empty string,
	 * otherwise the PlMartine output is read as UTF-8 and URL-encoded. Nothing is trimmed or
	 * cached.
	 */
	public static String getAddPwdCode(String code ) {
		if (code != null && !code.equals("")) {
			final String[] tmp = new String[1];
			tmp[0] = code;
			byte buf[];
			synchronized (AppState.engine) {
				buf = AppState.engine.PlMartine(tmp);
			}
			String ret = "";
			try {
				ret = new String(buf, "utf-8");
			} catch (final UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return URLEncoder.encode(ret);
		}
		return "";
	}


	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		// A missing or zero type finishes before any layout is built.
		accountType = intent.getByteExtra(PARAM_TYPE, (byte) AATYPE_NONE);
		isInner = intent.getBooleanExtra(INNER, false);
		if (accountType == AATYPE_NONE) {
			finish();
			return;
		}

		// An outer login launch first clears the stored account record, since saveAccountInfo
		// deletes the file and writes nothing for four nulls.
		if( !isInner && AATYPE_LOGIN == accountType ){
			saveAccountInfo( null , null, null, null);
		}
		// The strings are loaded once and cleared in onDestroy, except after the activation form,
		// which leaves them loaded.
		if (ResourceStrings.extraTexts == null) {
			ResourceStrings.extraTexts = FileUtil.loadStringArray(this, "account");
		}
		if (isNewLayout()){
			// requestWindowFeature must run before any content is set, so it comes first on both
			// layout paths.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			accountPanel.setup();
		}else{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			initLayout();
		}
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		// releaseResources runs before the view is destroyed, so the dialog is dismissed and
		// mHandler dropped first.
		releaseResources();
		if(accountView != null){
			accountView.onDestory();
			accountView = null;
		}
		if (AATYPE_ACTIVECODE != accountType) {
			ResourceStrings.extraTexts = null;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key gets the same result handling as the close button; calling super still
			// lets the default back handling run.
			handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}

	
	public void saveInfo() {
		// Stores only when both inputs exist in the mounted form, keeping raw trimmed text plus
		// mIsPhone.
		View userView = ((View) accountView).findViewById(R.id.account_input);
		View pwView = ((View) accountView).findViewById(R.id.account_passwd_input);
		if (userView != null && pwView != null) {
			mUserName = ((EditText) userView).getText().toString().trim();
			mPassWord = ((EditText) pwView).getText().toString().trim();
			saveAccountInputInfo(mUserName, mPassWord, mIsPhone);
		}
	}

	public void setNetworkError(int code, String errorMsg) {
		// Folds numeric server codes into the five field categories; any other code, including the
		// negative categories themselves, is stored unchanged. E.g. 4 stores PWD_ERROR (-10),
		// while 500 stays 500, a non-negative code that errorDisplay with remove set clears.
		switch (code) {
		case 1:
		case 2:
		case 104:
		case 110:
		case 111:
		case 110002:
		case 110003:
		case 130002:
		case 130005:
		case 130007:
			mErrorCode = USERNAME_ERROR;
			break;
		case 4:
		case 110012:
		case 120013:
		case 110013:
		case 130010:
		case 130012:
			mErrorCode = PWD_ERROR;
			break;

		case 6:
		case 257:
		case 110031:
		case 110032:
			mErrorCode = VERIFY_ERROR;
			break;
		case 130003:
		case 130004:
		case 130021:
			mErrorCode = SMS_VERIFY_ERROR;
			break;
		case 103:
		case 130018:
		case 130019:
		case 130020:
			mErrorCode = PHONE_ERROR;
			break;
		default:
			mErrorCode = code;
			break;
		}
		// The message is stored for every code, and errorDisplay shows it whenever it is non-null.
		mErrorInfo = errorMsg;
	}

	
	/**
	 * Read by getUrlParam as isphone and stored by saveInfo.
	 */
	public void setPhoneFlag(boolean isPhone) {
		this.mIsPhone = isPhone;
	}
	
}
