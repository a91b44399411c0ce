package com.pelvarel.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Input checks for the account forms.
 */
public final class ValidationUtils {
    private ValidationUtils() {
    }

    /** A non-empty string of the form name@domain.tld. */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
