package com.pelvarel.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes credentials for the backend: a protected feed's password together with this
 * installation's key, and the user id the web pages read from their cookie. Both are URL-safe
 * Base64 (no padding, no line breaks) of UTF-8 text.
 */
public class LoginRequest {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private String key = "";
    private String password = "";

    public void setKey(String key) {
        this.key = key;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The encoded "key:password". */
    public String build() {
        return encode(key + ":" + password);
    }

    /** The encoded decimal user id. */
    public String encodeUserId(int userId) {
        return encode(String.valueOf(userId));
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }
}
