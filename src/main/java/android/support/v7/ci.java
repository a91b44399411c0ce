package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvarel.app.R;
import com.pelvarel.services.AudioDownloader;
import com.pelvarel.utils.ValidationUtils;

/**
 * The forgot-password dialog of the sign-in screen: the user confirms the email of the account
 * and the backend sends that address a link to reset the password. The answer comes back to the
 * sign-in screen as PASSWORD_RESET or NO_USER_FOR_PW_RESET_ERROR.
 */
public class ci extends DialogFragment {
    private static final String ARG_EMAIL = "com.pelvarel.app.EMAIL";

    /** The dialog, its field filled with the given email (may be empty). */
    public static ci a(String email) {
        ci dialog = new ci();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText emailField = new EditText(getActivity());
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint(R.string.email_hint);
        emailField.setText(getArguments().getString(ARG_EMAIL));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.forgot_password)
                .setMessage(R.string.forgot_password_msg)
                .setView(emailField)
                .setPositiveButton(R.string.send, (dialog, which) -> {
                    String email = emailField.getText().toString().trim();
                    if (ValidationUtils.isValidEmail(email)) {
                        AudioDownloader.resetPassword(email);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
