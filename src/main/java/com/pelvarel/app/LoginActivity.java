/*
 * Signs a user in with email and password, Facebook or Google Plus, and finishes with RESULT_OK
 * once signed in. Email and password are checked locally, then storeCredentials hands the email to
 * userSession and sends the login through LoaderService. The results come back as local broadcast
 * actions, which loginReceiver handles only between onResume and onPause, while Facebook sign-in
 * reports through FacebookLoginListener. beginLoading shows the progress bar, and broadcasts,
 * Facebook failures and onActivityResult hide it again. finishWithLogin runs on USER_DATA_LOADED,
 * or from onResume while loginFinished is false and cu.a().d() is true.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.ci;
import android.support.v7.cr;
import android.support.v7.cs;
import android.support.v7.ct;
import android.support.v7.cu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.User;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.ValidationUtils;
import com.pelvarel.utils.StitcherLogger;

public class LoginActivity extends BaseActivity {
    private static final String loginLogTag =
        LoginActivity.class.getSimpleName();

    /**
     * Holds the last dialog shown by showFacebookError, showFacebookNoUserDialog or
     * showGooglePlusNoUserDialog. onStop dismisses it and sets this back to null. The
     * password-reset dialogs are not kept here.
     */
    private AlertDialog currentDialog;
    private EditText emailField;
    private EditText passwordField;
    private View progressView;
    private View submitButton;

    /**
     * Set by finishWithLogin, so onResume does not call it again once the login has been finished.
     */
    private boolean loginFinished = false;

    /**
     * Taken from cu.a() in onCreate, before onResume registers loginReceiver, so it is set by the
     * time onReceive or the Facebook listener uses it.
     */
    private cu userSession;

    private StitcherBroadcastReceiver loginReceiver = new StitcherBroadcastReceiver("LoginReceiver") {
        @Override
        public void onReceive(String action, Intent intent) {
            // Every received action hides the progress bar first. Registered actions with no case
            // below (NO_NETWORK, MAINTENANCE, FACEBOOK_ERROR, GOOGLE_PLUS_ERROR, GENERIC_ERROR) do
            // nothing else in this method.
            setProgressVisible(false);

            switch (action) {
                case "USER_DATA_LOADED":
                    finishWithLogin();
                    break;
                case "NO_USER_ERROR":
                    // The first of userSession.E() and userSession.S() that is not "not_linked"
                    // picks the dialog, with Facebook checked first. When both are "not_linked",
                    // the Facebook / Google Plus loading view is shown instead. userSession.U()
                    // runs in all three cases.
                    if (!"not_linked".equals(userSession.E())) {
                        showFacebookNoUserDialog();
                    } else if (!"not_linked".equals(userSession.S())) {
                        showGooglePlusNoUserDialog();
                    } else {
                        setLoadingVisible(true);
                    }
                    userSession.U();
                    break;
                case "PASSWORD_RESET":
                    showPasswordResetDialog();
                    break;
                case "NO_USER_FOR_PW_RESET_ERROR":
                    showNoUserForPasswordResetDialog();
                    break;
            }
        }

        @Override
        public void registerLocalReceiver() {
            // Listens for nine actions, of which only four have their own case in onReceive.
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("USER_DATA_LOADED");
            intentFilter.addAction("PASSWORD_RESET");
            intentFilter.addAction("NO_USER_ERROR");
            intentFilter.addAction("NO_USER_FOR_PW_RESET_ERROR");

            intentFilter.addAction("NO_NETWORK");
            intentFilter.addAction("MAINTENANCE");

            intentFilter.addAction("FACEBOOK_ERROR");
            intentFilter.addAction("GOOGLE_PLUS_ERROR");

            intentFilter.addAction("GENERIC_ERROR");

            registerLocalReceiver(intentFilter);
        }
    };

    /**
     * Logic for updating field errors when focus changes.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Any focus change on either field hides the Facebook / Google Plus loading view.
            setLoadingVisible(false);

            boolean validData;
            int errorMessage;

            // Only the two fields use this listener, so any view other than emailField is taken to
            // be the password field.
            if (v == emailField) {
                errorMessage = R.string.error_invalid_email;
                validData = isValidEmail(emailField.getText().toString());
            } else {
                errorMessage = R.string.error_invalid_password;
                validData = isPasswordValid(passwordField.getText().toString());
            }

            // An error is set only when the field loses focus while invalid. This listener never
            // clears an error; attemptLogin clears it for valid fields.
            if (!hasFocus && !validData) {
                setFieldError(true, EditText.class.cast(v), errorMessage);
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Nothing to do.
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The submit button shows only while both fields hold at least one character. The text
            // itself is not validated here.
            if (emailField.getText().length() > 0 &&
                passwordField.getText().length() > 0) {
                submitButton.setVisibility(View.VISIBLE);
            } else {
                submitButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Logic for responding to presses of the done button on the keyboard.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;

            // Only the Done action starts a login and is reported as handled; other editor actions
            // go on to the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin();

                handled = true;
            }

            return handled;
        }
    };

    /**
     * Logic for responding to presses of the enter key.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;

            // Acting only on the key-up of Enter means one press starts one login attempt, not one
            // for the down event and another for the up event.
            if (keyCode == KeyEvent.KEYCODE_ENTER &&
                event.getAction() == KeyEvent.ACTION_UP) {
                attemptLogin();

                handled = true;
            }

            return handled;
        }
    };

    /**
     * Logic for responding to presses of submit button.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptLogin();
        }
    };

    /**
     * Logs the user in with the entered credentials.
     */
    private void attemptLogin() {
        boolean validEmail = isValidEmail(emailField.getText().toString());
        boolean validPassword = isPasswordValid(passwordField.getText().toString());

        // For example, a valid email with an empty password clears the email error and sets the
        // password error, since setFieldError gets !validEmail = false and !validPassword = true.
        if (validEmail && validPassword) {
            // When cr.a().d() is false, nothing is sent and only the no_network toast appears; the
            // fields keep their text.
            if (cr.a().d()) {
                beginLoading();

                // beginLoading runs before the request is sent, so the keyboard is hidden and the
                // progress bar shown while waiting.
                storeCredentials(emailField.getText().toString(),
                                 passwordField.getText().toString());
            } else {
                Toast.makeText(StitcherApp.getAppContext(),
                               R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } else {
            setFieldError(!validEmail, emailField, R.string.error_invalid_email);
            setFieldError(!validPassword, passwordField, R.string.error_invalid_password);
        }
    }

    /**
     * Shared by the email, Facebook and Google Plus paths.
     */
    private void beginLoading() {
        setLoadingVisible(false);

        InputMethodManager inputManager = (InputMethodManager)
            InputMethodManager.class.cast(getSystemService(Context.INPUT_METHOD_SERVICE));
        // Both fields are in the same window, so the email field's token hides the keyboard
        // whichever field has focus.
        inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

        setProgressVisible(true);
    }

    /**
     * Shows or hides the Facebook / Google Plus loading view.
     * @param visible
     */
    private void setLoadingVisible(boolean visible) {
        // Looked up on each call rather than kept in a field.
        View loading = findViewById(R.id.loadingFacebookGooglePlus);
        loading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggle displays the progress bar that is used for normal logins.
     * @param visible
     */
    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks to see if email meets requirements.
     * @param email
     * @return true if requirements are met, false if not.
     */
    private boolean isValidEmail(String email) {
        return ValidationUtils.isValidEmail(email);
    }

    /**
     * Checks to see if password meets requirements.
     * @param password
     * @return true if requirements are met, false if not.
     */
    protected boolean isPasswordValid(String password) {
        // Any non-empty password passes. The text comes from getText().toString(), so it is never
        // null here.
        return (password.length() > 0);
    }

    /**
     * Toggles the view used to show errors on email or password fields.
     * @param error
     * @param field
     * @param messageId
     */
    private void setFieldError(boolean error, EditText field, int messageId) {
        // A null message removes the error from the field, so passing false clears any error shown
        // before.
        String message = (error) ? getString(messageId) : null;
        field.setError(message);
    }

    /**
     * Shows the forgot password dialog.
     */
    private void showForgotPasswordDialog() {
        // The dialog from ci.a gets whatever is in the email field, which may be empty, and uses
        // its class name as the fragment tag.
        ci forgotDialog = ci.a(emailField.getText().toString());
        forgotDialog.show(getSupportFragmentManager(), forgotDialog.getClass().getName());
    }

    /**
     * Shows user the password reset dialog.
     */
    private void showPasswordResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Holo_Dialog));

        builder.setIcon(R.drawable.ic_stat_reported_padlock);
        builder.setTitle(R.string.reset_password_title);
        builder.setMessage(R.string.reset_password_msg);
        // The OK button has no listener, so pressing it only closes the dialog.
        builder.setNeutralButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Shows user the dialog that tells them there are no accounts associated with their credentials.
     */
    private void showNoUserForPasswordResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Holo_Dialog));

        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle(R.string.error_no_user_for_password_reset);
        builder.setMessage(R.string.error_no_user_for_password_reset_msg);
        // Try again reopens the forgot-password dialog with the current email field text. Cancel
        // just closes this dialog.
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showForgotPasswordDialog();
            }
        });
        builder.setNeutralButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Stores the given email and begins the login request.
     */
    private void storeCredentials(String email, String password) {
        // The email goes to userSession.b before the login request, and no result is checked. The
        // screen moves on only through loginReceiver or onResume.
        userSession.b(email);

        LoaderService.ProtocolLoader.login(email, password);
    }

    /**
     * Sends the user's Facebook settings to the server.
     */
    private void updateFacebookSettings() {
        userSession.J();

        // setAction returns the same Intent, so the reassignment keeps the same object with the
        // action set.
        Intent updateSettings = new Intent(StitcherApp.getAppContext(), PostService.class);

        updateSettings = updateSettings.setAction("UPDATE_FACEBOOK_SETTINGS");

        StitcherApp.launchService(updateSettings);
    }

    /**
     * Finishes login process with a "good" result.
     */
    private void finishWithLogin() {
        User.AccountStatus accountStatus = userSession.I();

        // The Facebook settings update is sent only when userSession.G() is true and the account
        // status is DISABLED. In every case the login then finishes.
        if (userSession.G() &&
            accountStatus == User.AccountStatus.DISABLED) {
            updateFacebookSettings();
        }

        // Set before finish(), so a later onResume on this instance does not run finishWithLogin a
        // second time.
        loginFinished = true;

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Logs the result and hides the progress bar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppConfig.debugLogging) {
            StitcherLogger.d(loginLogTag, "onActivityResult(): requestCode = " + requestCode +
                             " : resultCode = " + resultCode + " : data = " + data);
        }

        // The result goes to the superclass first. The progress bar is then hidden whatever the
        // request or result code.
        super.onActivityResult(requestCode, resultCode, data);

        setProgressVisible(false);
    }

    /**
     * Static, so it reaches the activity only through its own field. A new one is created for each
     * Facebook login in onClickFacebookLogin.
     */
    private static class FacebookLoginListener implements Facebook.DialogListener {
        private cu userSession;
        private LoginActivity activity;

        public FacebookLoginListener(LoginActivity activity,
                                     cu userSession) {
            this.activity = activity;
            this.userSession = userSession;
        }

        @Override
        public void onCancel() {
            userSession.F();

            activity.setProgressVisible(false);
        }

        @Override
        public void onComplete(Bundle values) {
            // Success hands the returned values to cs.a() and leaves the progress bar showing. It
            // is hidden when loginReceiver next gets an action or onActivityResult runs.
            cs.a().a(values, false);
        }

        @Override
        public void onError(DialogError error) {
            // Dialog errors and Facebook errors are handled the same way: userSession.F(), hide
            // the progress bar, then show the error.
            userSession.F();

            activity.setProgressVisible(false);

            activity.showFacebookError(error);
        }

        @Override
        public void onFacebookError(FacebookError error) {
            userSession.F();

            activity.setProgressVisible(false);

            activity.showFacebookError(error);
        }
    };

    /**
     * Shows why signing in with Facebook failed (an error of the dialog or of Facebook).
     */
    private void showFacebookError(Throwable error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Holo_Dialog));

        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle(R.string.facebook_no_user);
        // The message puts the error's getLocalizedMessage() into the facebook_error_msg_format
        // string. The dialog is kept in currentDialog so onStop can dismiss it.
        builder.setMessage(getString(R.string.facebook_error_msg_format, error.getLocalizedMessage()));
        builder.setNeutralButton(android.R.string.ok, null);
        currentDialog = builder.show();
    }

    /**
     * Shows the "no user" dialog that tells the user their Facebook email hasn't been used to register.
     */
    protected void showFacebookNoUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Holo_Dialog));

        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle(R.string.facebook_no_user);
        builder.setMessage(R.string.facebook_no_user_msg);
        builder.setNeutralButton(android.R.string.ok, null);
        currentDialog = builder.show();
    }

    /**
     * Shows the "no user" dialog that tells the user their Google Plus email hasn't been used to register.
     */
    protected void showGooglePlusNoUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Holo_Dialog));

        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle(R.string.google_plus_no_user);
        builder.setMessage(R.string.google_plus_no_user_msg);
        builder.setNeutralButton(android.R.string.ok, null);
        currentDialog = builder.show();
    }

    /**
     * Sets up data necessary to display the <code>LoginActivity</code> UI.
     * Assigns listeners to enable the correct handling of events, by either
     * beginning a login attempt or displaying a forgotten password dialog.
     * If an email value has been passed in as an intent extra, it is pre-populated
     * in the email field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.login_activity);

        userSession = cu.a();

        emailField = EditText.class.cast(findViewById(R.id.emailField));
        passwordField = EditText.class.cast(findViewById(R.id.passwordField));
        progressView = findViewById(R.id.loginProgress);
        submitButton = findViewById(R.id.loginSubmitButton);
        // The submit button starts hidden; textWatcher shows it once both fields have text.
        submitButton.setVisibility(View.GONE);
        submitButton.setOnClickListener(loginClickListener);

        TextView forgotPassword = TextView.class.cast(findViewById(R.id.forgotPasswordText));

        emailField.setOnFocusChangeListener(focusListener);
        passwordField.setOnFocusChangeListener(focusListener);
        passwordField.setOnEditorActionListener(editorActionListener);
        passwordField.setOnKeyListener(keyListener);

        // A missing extra gives null, which leaves the email field empty.
        String email = getIntent().getStringExtra("com.pelvarel.app.EMAIL");
        emailField.setText(email);

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        // The watchers are added after the email is filled in, so the prefill does not change the
        // submit button. The button appears on the first edit that leaves both fields non-empty.
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
    }

    /**
     * Initiates the Facebook OAuth login process.
     * @param v - The view that was clicked.
     */
    public void onClickFacebookLogin(View v) {
        beginLoading();

        // The progress bar is shown first; FacebookLoginListener hides it again on cancel or
        // error.
        cs.a().
            a(LoginActivity.this, AppConfig.FACEBOOK_PERMISSIONS, new FacebookLoginListener(this, userSession));
    }

    /**
     * Initiates the Google Plus OAuth login process.
     * @param v - The view that was clicked.
     */
    public void onClickGooglePlusLogin(View v) {
        beginLoading();

        // Unlike the Facebook path, no listener is passed here. The progress bar is hidden by a
        // loginReceiver action or by onActivityResult.
        ct.a().a(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so loginReceiver handles actions only while
        // the screen is resumed.
        loginReceiver.unregisterLocalReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        loginReceiver.registerLocalReceiver();

        // finishWithLogin also runs from here when cu.a().d() is true. loginFinished stops it from
        // running again after it has already run.
        if (!loginFinished && cu.a().d()) {
            finishWithLogin();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only the dialog in currentDialog is dismissed. The reference is cleared so it is not
        // dismissed twice.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }
}
