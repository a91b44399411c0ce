/*
 * A sign-up screen that collects an email, a password and its confirmation, and keeps the register
 * button hidden until all three are non-empty and the email passes ValidationUtils. Tapping the
 * button, or pressing the keyboard's Done action in the confirmation field, runs
 * attemptRegistration, which hands off to register. register queues
 * LoaderService.ProtocolLoader.registerUser and shows a progress bar. The outcome comes back as a
 * local broadcast to registrationReceiver, which is registered in onResume and unregistered in
 * onPause. USER_DATA_LOADED closes the screen with RESULT_OK, and USER_ALREADY_EXISTS_ERROR offers
 * to carry the typed email over to login.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.cr;
import android.support.v7.cu;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.UrlUtils;
import com.pelvarel.utils.ValidationUtils;

public class RegistrationActivity extends BaseActivity {
    private static final String TAG = RegistrationActivity.class.getSimpleName();

    /**
     * Set only by finishWithSuccess. onResume reads it so it does not call finishWithSuccess again
     * after a success has already been recorded.
     */
    private boolean userDataLoaded = false;
    private EditText emailInput, passwordInput, confirmPasswordInput;

    /**
     * Of the five actions it subscribes to, only two lead to navigation. NO_NETWORK, MAINTENANCE
     * and GENERIC_ERROR only hide the progress bar and leave the form open for another try.
     */
    private StitcherBroadcastReceiver registrationReceiver = new StitcherBroadcastReceiver("RegistrationReceiver") {

        @Override
        public void registerLocalReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("USER_DATA_LOADED");
            filter.addAction("USER_ALREADY_EXISTS_ERROR");
            filter.addAction("NO_NETWORK");
            filter.addAction("MAINTENANCE");
            filter.addAction("GENERIC_ERROR");

            registerLocalReceiver(filter);
        }

        @Override
        public void onReceive(String action, Intent data) {
            // Runs before the switch, so the spinner started by register stops for every
            // subscribed action, handled or not.
            hideProgress();

            switch (action) {
                case "USER_DATA_LOADED":
                    finishWithSuccess();
                    break;

                case "USER_ALREADY_EXISTS_ERROR":
                    showUserExistsDialog();
                    break;
            }
        }
    };

    /**
     * Exact, case-sensitive comparison, so two empty fields count as matching: "" and "" gives
     * true.
     */
    private boolean passwordsMatch() {
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        return password.equals(confirmPassword);
    }


    /**
     * Passing false clears any error already on the field, because setError(null) removes it.
     */
    private void showEmailError(boolean show) {
        String emailError = show ? getString(R.string.invalid_email) : null;
        emailInput.setError(emailError);
    }

    private boolean isValidEmail(String email) {
        return ValidationUtils.isValidEmail(email);
    }

    /**
     * Reached either from a USER_DATA_LOADED broadcast or from onResume.
     */
    private void finishWithSuccess() {
        userDataLoaded = true;

        setResult(RESULT_OK);
        finish();
    }

    private void showConfirmPasswordError(boolean show) {
        String error = show ? getString(R.string.passwords_dont_match) : null;
        confirmPasswordInput.setError(error);
    }

    /**
     * The negative OK button has no listener, so it only closes the dialog and the form stays open
     * for editing.
     */
    private void showUserExistsDialog() {
        // Build dialog
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.Theme_Stitcher_AlertDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper)
                .setIcon(R.drawable.alert)
                .setTitle(R.string.user_exists_dialog_title)
                .setMessage(R.string.user_exists_dialog_item)
                .setNegativeButton(R.string.ok, null)
                .setPositiveButton(R.string.user_exists_dialog_positive, new DialogInterface.OnClickListener() {
                    // The caller gets RESULT_OK on this path too. It can tell this case apart from
                    // a plain success because only here does the result intent carry the typed
                    // email under "com.pelvarel.app.EMAIL".
                    public void onClick(DialogInterface dialog, int which) {
                        // When the positive button on the dialog is clicked,
                        // save the email to the intent and finish this activity and proceed to Login
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("com.pelvarel.app.EMAIL", emailInput.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

        builder.show();
    }

    private void showPasswordError(boolean show) {
        String error = show ? getString(R.string.password_required) : null;
        passwordInput.setError(error);
    }

    /**
     * When the form is incomplete, the password error is cleared and the confirm-password error
     * shows only when the two fields differ. For example, "abc" and "abd" show the mismatch error,
     * while two empty fields show none. When the form is complete, cr.a().d() decides between
     * calling register and showing the error_wifi_only toast.
     */
    private void attemptRegistration() {
        if (!passwordsFilled() || !isValidEmail(emailInput.getText().toString())) {
            showPasswordError(false);

            boolean show = !passwordsMatch();
            showConfirmPasswordError(show);
        } else {
            if (cr.a().d()) {
                register();
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_wifi_only, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Re-tests the same two conditions as attemptRegistration. On the else path each field's error
     * is set or cleared by its own test, so a valid email has its error cleared even when the
     * passwords fail.
     */
    private void register() {
        if (passwordsFilled() && isValidEmail(emailInput.getText().toString())) {
            LoaderService.ProtocolLoader.registerUser(emailInput.getText().toString(), passwordInput.getText().toString());

            // The spinner stays visible until registrationReceiver gets any of its subscribed
            // actions.
            showProgress();
        } else {
            boolean showPasswordError = !passwordsFilled();
            showPasswordError(showPasswordError);

            boolean showEmailError = !isValidEmail(emailInput.getText().toString());
            showEmailError(showEmailError);
        }
    }

    /**
     * True only when both fields are non-empty and identical. For example, "pw" and "pw" gives
     * true, while "pw" and "" gives false, as do "pw" and "PW".
     */
    private boolean passwordsFilled() {
        boolean filled = false;

        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        if (password.length() > 0 && confirmPassword.length() > 0 && password.equals(confirmPassword)) {
            filled = true;
        }

        return filled;
    }

    public void showProgress() {
        findViewById(R.id.registration_progress_bar).setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        findViewById(R.id.registration_progress_bar).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_registration);

        emailInput = (EditText) findViewById(R.id.email);

        passwordInput = (EditText) findViewById(R.id.password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);

        // Checks the email only when focus leaves the field, and this listener only ever sets the
        // error, never clears it.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!isValidEmail(emailInput.getText().toString())) {
                        showEmailError(true);
                    }
                }
            }
        });

        TextView privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicy);
        privacyPolicyTextView.setLinksClickable(true);
        privacyPolicyTextView.setText(UrlUtils.fromHtmlString("<a href=\"https://www.podcastapp.example/privacy-min.php\">View Privacy Policy</a>"), TextView.BufferType.SPANNABLE);
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        final View registerButton = findViewById(R.id.register_button);
        // Starts hidden; the shared text watcher below is the only code here that shows it again.
        registerButton.setVisibility(View.GONE);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegistration();
            }
        });

        // One watcher is attached to all three fields, so an edit in any of them re-evaluates
        // visibility. It does not compare the passwords, so the button can appear with mismatched
        // entries, which attemptRegistration then reports.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (emailInput.getText().length() > 0 && passwordInput.getText().length() > 0 && confirmPasswordInput.getText().length() > 0 && isValidEmail(emailInput.getText().toString())) {
                    registerButton.setVisibility(View.VISIBLE);
                } else {
                    registerButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // Done on the confirmation field takes the same path as the button, even while the button
        // is hidden. Other IME actions return false and keep their default handling.
        TextView.OnEditorActionListener setOnEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptRegistration();
                    return true;
                }

                return false;
            }
        };

        emailInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);

        confirmPasswordInput.setOnEditorActionListener(setOnEditorActionListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so broadcasts sent while the screen is paused
        // are not delivered here.
        registrationReceiver.unregisterLocalReceiver();
    }
    @Override
    public void onResume() {
        super.onResume();

        registrationReceiver.registerLocalReceiver();

        FlurryAgent.logEvent("regPageViewed");

        // If cu.a().d() is already true on resume, the screen closes with RESULT_OK without any
        // registration request being sent.
        if (!userDataLoaded && cu.a().d()) {
            finishWithSuccess();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
