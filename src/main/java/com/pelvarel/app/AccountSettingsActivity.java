/*
 * Runs the screen for changing the account email and password. onCreate fills the email field from
 * cu.a().s() and puts a run of '+' characters as long as that email into the password field. Text
 * watchers then track whether the password was really edited, and they show the save button only
 * while both fields are non-empty and the email is valid. Saving hands the values to
 * LoaderService.ProtocolLoader.updateAccountSettings, and the outcome comes back as local
 * broadcasts that updateReceiver turns into a toast, a dialog or closing the screen. Account
 * deletion runs through a confirm dialog, DeleteAccountActivity and onActivityResult.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.cu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvarel.api.classes.ApiDebug;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;
import com.pelvarel.utils.ValidationUtils;

public class AccountSettingsActivity extends BaseActivity {

	private static final String TAG = AccountSettingsActivity.class.getSimpleName(); 

	/**
	 * Shared by passwordWatcher, which sets it on the first change, and the save click, which
	 * sends the typed password only once it is true.
	 */
	boolean passwordEdited = false;
	private EditText 		emailField;
	private EditText 		passwordField;
	private View			saveButton;
	/**
	 * Placeholder put into the password field at start; passwordWatcher compares the first edit
	 * against it.
	 */
	private String passwordMask;
	
private final StitcherBroadcastReceiver updateReceiver = new StitcherBroadcastReceiver("UpdatedAccountReceiver") {
	
	// Only the "user already exists" action shows the "address already exists" dialog.
	public void onReceive(String action, Intent intent) {
		// Actions other than the three registered below are ignored; success closes the screen,
		// while the generic error only shows a toast and keeps the screen open.
		switch (action) {
			case "UPDATE_ACCOUNT_SETTINGS_SUCCESS":
				Toast.makeText(getBaseContext(), "Account Updated", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case "USER_ALREADY_EXISTS_ERROR":
				showAccountExistsDialog();
				break;
			case "GENERIC_ERROR":
				Toast.makeText(getBaseContext(), "Unable to update account", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	@Override
    public void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
		filter.addAction("USER_ALREADY_EXISTS_ERROR");
        filter.addAction("UPDATE_ACCOUNT_SETTINGS_SUCCESS");
        filter.addAction("GENERIC_ERROR");
        registerLocalReceiver(filter);
    }
	
};

private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() 
{
	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{
		int fieldId = 0;
		boolean isFieldValid = false;
		
		// Any view other than emailField is checked as the password; only these two fields get
		// this listener in onCreate.
		if (v == emailField) 
		{
			fieldId = R.string.settings_error_enteremail;
			isFieldValid = isValidEmail(emailField.getText().toString());
		} 
		else 
		{
			fieldId = R.string.settings_error_enterpassword;
			isFieldValid = isValidPassword(passwordField.getText().toString());
		}
		
		// show error if field loses focus without a valid value
		if (!hasFocus && !isFieldValid) 
		{
			setFieldError(true, (EditText)v, fieldId);
		}
	}
};

private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() 
{
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// Returning true consumes the Done action so its default handling does not run; other IME
		// actions pass through.
		if (actionId == EditorInfo.IME_ACTION_DONE) 
		{
			return true;
		} 
		return false;
	}
};

private View.OnKeyListener keyListener = new View.OnKeyListener() 
{
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		// Consumes only the Enter key release; the key press and all other keys go on to default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) 
		{
			return true;
		}
		return false;
	}
};

private TextWatcher emailWatcher = new TextWatcher()
{
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// Same visibility rule as in passwordWatcher, run on each email change so the button
		// follows both fields.
		if (emailField.getText().length() > 0 && passwordField.getText().length() > 0 && isValidEmail(emailField.getText().toString())) 
		{
			saveButton.setVisibility(View.VISIBLE);
		} 
		else 
		{
			saveButton.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void afterTextChanged(Editable s) {}
	
};

private TextWatcher passwordWatcher = new TextWatcher()
{
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// the first edit replaces the placeholder mask with the newly typed character
		if (!passwordEdited) 
		{ 
			// Set before setText because setText fires this watcher again; with the flag already
			// true the reset is not repeated, and only the visibility check runs.
			passwordEdited = true;
			// The mask with its last character cut off; with an empty mask the end index stays 0
			// instead of going negative.
			String maskMinus1 = passwordMask.substring(0, passwordMask.length() > 0 ? passwordMask.length()-1 : 0);
			// A single backspace on a mask of "+++" leaves "++", which equals maskMinus1, so the
			// field is cleared; typing x after the mask leaves "+++x", and the field becomes just
			// "x" with the cursor after it.
			if (s.length() == 0 || (passwordMask.length() > 1 && s.toString().equals(maskMinus1))) 
			{
				passwordField.setText("");
			} 
			else 
			{
				char c = s.charAt(s.length()-1);
				passwordField.setText(String.valueOf(c));
				passwordField.setSelection(1);
			}
		}
		
		if (emailField.getText().length() > 0 && passwordField.getText().length() > 0 && isValidEmail(emailField.getText().toString())) 
		{
			saveButton.setVisibility(View.VISIBLE);
		} 
		else 
		{
			saveButton.setVisibility(View.GONE);
		}		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void afterTextChanged(Editable s) {}		
};

private void setFieldError(boolean set, EditText field, int errorIconId) {
	String errorText = null;
	if (set) {
		errorText = getString(errorIconId);
	}
	// A false flag passes null, which removes any error shown on the field.
	field.setError(errorText);
}

private void showAccountExistsDialog() {
	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.StitcherDialogStyle_Alert));
	dialogBuilder.setIcon(R.drawable.ic_action_important);
	dialogBuilder.setTitle(R.string.account_exists);
	dialogBuilder.setMessage("We\u2019re sorry, that email address already exists.");
            
    // The OK button only dismisses the dialog, while the button labelled "Cancel" closes this
    // screen.
    dialogBuilder.setNegativeButton(R.string.adm_ok, null);
	dialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() 
			{
                public void onClick(DialogInterface dialog, int id) 
                { 
                	AccountSettingsActivity.this.finish();
                }
			});
	dialogBuilder.show();
}

private boolean isValidEmail(String email) {
	return ValidationUtils.isValidEmail(email);
}

protected boolean isValidPassword(String password) {
	// Any non-empty text counts as a valid password here.
	return (password.length() > 0);
}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		if (ApiDebug.loggingEnabled) StitcherLogger.i(TAG, "onActivityResult(): requestCode = " + requestCode + " : resultCode = " + resultCode + " : data = " + data);
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, not requestCode: -7 and -6 are forwarded as app-wide
		// intents with FLAG_ACTIVITY_CLEAR_TOP, and other codes do nothing beyond the superclass
		// call.
		switch(resultCode)
		{
			case -7:
				StitcherApp.sendIntent(new Intent("ERROR_LOADING_CONTENT").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
				
			case -6:
				StitcherApp.sendIntent(new Intent("DELETED_ACCOUNT").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
		}
	}
	public void onClick_DeleteAccount(final View view) 
	{
		try
		{
			final AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
			confirmDialog.setTitle(this.getString(R.string.confirmDeleteAccountTitle));
			confirmDialog.setMessage(this.getString(R.string.confirmDeleteAccountMsg));
			confirmDialog.setCancelable(true);
			confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.confirmDeleteAccountOK), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						Intent intent = new Intent(getApplicationContext(), DeleteAccountActivity.class);
						// Request code 9; the result of DeleteAccountActivity comes back through
						// onActivityResult above.
						startActivityForResult(intent, 9);
					}
					catch (Exception e)
					{
						StitcherLogger.e(TAG, "onClick_DeleteAccount BUTTON_POSITIVE exception: " + e.getMessage());
					}
				}
			});
			// A null listener makes this button only dismiss the dialog.
			confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.confirmDeleteAccountNo), (DialogInterface.OnClickListener) null);

			confirmDialog.show();				
		}
		catch (Throwable th)
		{
			StitcherLogger.e(TAG, "onClick_DeleteAccount exception: " + th.getMessage());
		}
	}

	
	@Override
public void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	
	updateReceiver.registerLocalReceiver();
	
	setTitle(R.string.setting_edit_account_info);
	
	setContentView(R.layout.activity_update_settings);
	
	if (TextUtils.isEmpty("")) {
		// The null check lets this run with a layout that has no such container.
		View accountFollowerContainer = findViewById(R.id.SettingsAccountFollowedContainer);
		if (accountFollowerContainer != null) {
			accountFollowerContainer.setVisibility(View.GONE);
		}
	}

	//retrieve views from xml
	this.emailField = (EditText) this.findViewById(R.id.SettingsEmailEditText);
	this.passwordField = (EditText) this.findViewById(R.id.SettingsPasswordEditText);
	
	this.saveButton = this.findViewById(R.id.UpdateAcctSettingsButton);
	this.saveButton.setOnClickListener(new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			String email = emailField.getText().toString(); 
			String password = "";
			// Until the password is edited an empty string is sent, so the '+' mask is never
			// submitted as the password.
			if (passwordEdited)
			{
				password = passwordField.getText().toString();
			}
			
			LoaderService.ProtocolLoader.updateAccountSettings(email, password);
		}
	});
	
	// setup the edit fields...
	this.emailField.setOnFocusChangeListener(this.focusListener);
	this.passwordField.setOnFocusChangeListener(this.focusListener);
	this.passwordField.setOnEditorActionListener(this.editorListener);
	this.passwordField.setOnKeyListener(this.keyListener);
	
	// initial values
	String email = cu.a().s();
	int passLen = 0;
	if (email != null) passLen = email.length();
    // The mask length follows the email's length, and is 0 when there is no email: an 11-character
    // email gives eleven '+' characters.
    this.passwordMask = UrlUtils.repeatChar('+', passLen);
	this.emailField.setText(email);
	this.passwordField.setText(this.passwordMask);
	// The watchers are attached after the initial setText calls, so filling the fields does not
	// count as an edit or set passwordEdited.
	this.emailField.addTextChangedListener(this.emailWatcher);
	this.passwordField.addTextChangedListener(this.passwordWatcher);	
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	switch (item.getItemId())
	{
		case android.R.id.home:
			finish();
		    return true;
	}

	return super.onOptionsItemSelected(item);
}

@Override
public void onStart() 
{
	super.onStart();
	
	// Pairs with the unregister in onStop, so the receiver is listening again whenever the screen
	// comes back to the foreground.
	updateReceiver.registerLocalReceiver();
}

@Override
public void onStop() 
{
	super.onStop();
	
	updateReceiver.unregisterLocalReceiver();
}

}
