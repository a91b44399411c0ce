package com.pelvarel.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class UrlUtils
{
    // class constants refs
    private static final String TAG = UrlUtils.class.getSimpleName();
    public static final Pair<Long, Long> zeroPair = new Pair<Long, Long>(0L, 0L);
    public static final Pair<Long, Long> nullPair = new Pair<Long, Long>(null, null);

    private static final char[] UNSAFE_CHARS = new char[]{
            '/', '\\', '\'', '"', '<', '>', '[', ']', '=', '+',
            '%', '&', '#', '@', '?', '*', '$', '!', '|', ',', ';', ':', '.', ' '
    };

    /**
     * Enforce non-instantiable (utility) status
     */
    private UrlUtils() {
    }

    /**
     * Create a Donate Intent for the given Podcast
     * @param podcast The podcast to get a Donate Intent for
     * @return The created Intent instance
     */
    public static Intent buildDonateIntent(Podcast podcast) {
        Intent donateIntent = null;
        try {
            final String donateMark = "@";
            final String podcastCategory = podcast.getCategory();
            if (!TextUtils.isEmpty(podcastCategory) && podcastCategory.indexOf(donateMark) > 0) {
                donateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.podcast-app.example/donate?fid=" + podcast.getPodcastId()));
            }
        }
        catch (Exception ignored) {
            StitcherLogger.e(TAG, ignored);
        }
        return donateIntent;
    }

    /**
     * Encrypt the (GET) parameter values in the request Uri by means of wrapping
     * into a new JSON params instance, with the result added to a params= URL
     * component string. The given Builder instance is modified and returned
     * @param srceBuilder The existing Uri Builder instance
     * @return The same Uri Builder instance, holding the encrypted query
     */
    public static Uri.Builder encryptQuery(Uri.Builder srceBuilder) {
        Uri.Builder dstnBuilder = srceBuilder;

        try {
            Uri srceUri = srceBuilder.build();
            String paramKey = "params";
            JSONObject srceParams = new JSONObject();

            // process each source parameter into the source params JSONObject ...
            final Set<String> paramNames = srceUri.getQueryParameterNames();
            for (String paramName : paramNames) {
                srceParams.put(paramName, srceUri.getQueryParameter(paramName));
            }

            // encrypt the srce params JSON stringified ...
            final String algorithm = StitcherApp.getAppContext().getString(R.string.encrypt_algorithm);
            final byte[] secret = StitcherApp.getAppContext().getString(R.string.encrypt_secret).getBytes();
            Cipher encrypt = Cipher.getInstance(algorithm);
            SecretKeySpec key = new SecretKeySpec(secret, StitcherApp.getAppContext().getString(R.string.encrypt_scheme));
            IvParameterSpec iv = new IvParameterSpec(secret);
            encrypt.init(Cipher.ENCRYPT_MODE, key, iv);
            final String srceString = srceParams.toString();
            final String encString = Base64.encodeToString(encrypt.doFinal(srceString.getBytes()), Base64.NO_WRAP);

            // clear the query params ...
            dstnBuilder.clearQuery();

            // create the parameters portion of the new request string with encoded query data
            dstnBuilder.appendQueryParameter(paramKey, encString);
        }
        catch (Exception ignored) {
            StitcherLogger.e(TAG, ignored);
        }
        return dstnBuilder;
    }

    /**
     * Decrypt the (GET) parameter values in the request Uri by means of wrapping
     * into a new JSON params instance, with the result merged with any non-params
     * URL parameters. The given Builder instance is modified and returned
     * @param srceBuilder The existing Uri Builder instance
     * @return The same Uri Builder instance, holding the decrypted query
     */
    public static Uri.Builder decryptQuery(Uri.Builder srceBuilder) {
        Uri.Builder dstnBuilder = srceBuilder;

        try {
            Uri srceUri = srceBuilder.build();
            String paramKey = "params";
            JSONObject srceParams = new JSONObject();
            JSONObject dstnParams;

            // process each source parameter into the source params JSONObject ...
            final Set<String> paramNames = srceUri.getQueryParameterNames();
            for (String paramName : paramNames) {
                srceParams.put(paramName, srceUri.getQueryParameter(paramName));
            }

            // decrypt the encoded params value ...
            final String algorithm = StitcherApp.getAppContext().getString(R.string.encrypt_algorithm);
            final byte[] secret = StitcherApp.getAppContext().getString(R.string.encrypt_secret).getBytes();
            Cipher decrypt = Cipher.getInstance(algorithm);
            SecretKeySpec key = new SecretKeySpec(secret, StitcherApp.getAppContext().getString(R.string.encrypt_scheme));
            IvParameterSpec iv = new IvParameterSpec(secret);
            decrypt.init(Cipher.DECRYPT_MODE, key, iv);
            final String encString = srceParams.getString(paramKey);
            srceParams.remove(paramKey);
            final String srceString = new String(decrypt.doFinal(Base64.decode(encString, Base64.DEFAULT)));

            // merge the decrypted params into the remaining source params ...
            dstnParams = new JSONObject(srceString);
            Iterator<String> embeddedKeys = dstnParams.keys();
            while (embeddedKeys.hasNext()) {
                String srceKey = embeddedKeys.next();
                srceParams.put(srceKey, dstnParams.getString(srceKey));
            }
            // clear the encoded query string
            dstnBuilder.clearQuery();

            // create the parameters portion of the new request string with the un-encoded query data
            Iterator<String> originalKeys = srceParams.keys();
            while (originalKeys.hasNext()) {
                String origKey = originalKeys.next();
                dstnBuilder.appendQueryParameter(origKey, srceParams.getString(origKey));
            }
        }
        catch (Exception ignored) {
            StitcherLogger.e(TAG, ignored);
        }
        return dstnBuilder;
    }

    /**
     * Given the provided URI, find the specified query parameter and
     * replace its value with the given newValue
     * @param srceUri The original Uri instance
     * @param parmName The parameter name to find/alter
     * @param newValue The replacement value for the named parameter
     * @return The newly constructed Uri instance with the URL param replaced, or appended (if not found)
     */
    public static Uri replaceQueryParameter(Uri srceUri, String parmName, String newValue) {
        Uri.Builder dstnBuilder = srceUri.buildUpon().clearQuery();
        boolean foundParam = false;

        for (String paramName : srceUri.getQueryParameterNames()) {
            if (!paramName.equals(parmName)) {
                dstnBuilder.appendQueryParameter(paramName, srceUri.getQueryParameter(paramName));
            }
            else {
                foundParam = true;
                dstnBuilder.appendQueryParameter(paramName, newValue);
            }
        }
        if (!foundParam) {
            dstnBuilder.appendQueryParameter(parmName, newValue);
        }
        return dstnBuilder.build();
    }

    /**
     * Properly convert null or empty sequences to empty strings and parse html
     * @param string The string to parse
     * @return The Spanned value
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlSequence(CharSequence string) {
        Spanned parsedString;
        if (TextUtils.isEmpty(string)) {
            parsedString = new SpannableString("");
        }
        else {
            parsedString = Html.fromHtml(string.toString());
        }
        return parsedString;
    }

    /**
     * Properly convert null values to empty strings and parse html
     * @param string The string to parse
     * @return The Spanned value
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlString(String string) {
        Spanned parsedString;
        if (TextUtils.isEmpty(string)) {
            parsedString = new SpannableString("");
        }
        else {
            parsedString = Html.fromHtml(string);
        }
        return parsedString;
    }

    public static Pair<Long, Long> parseLongPair(String stringPair) {
        long leftValue = 0L;
        long rightValue = 0L;

        int sepIndex;
        if (!TextUtils.isEmpty(stringPair) && (sepIndex = stringPair.indexOf('.')) > 0) {
            leftValue = Long.parseLong(stringPair.substring(0,  sepIndex));
            if (stringPair.length() > sepIndex + 1) {
                rightValue = Long.parseLong(stringPair.substring(sepIndex + 1));
            }
        }
        return new Pair<Long, Long>(leftValue, rightValue);
    }

    public static String repeatChar(char c, int count) {
        StringBuilder sb = new StringBuilder(count);
        while (count-- > 0) {
            sb.append(c);
        }
        return sb.toString();
    }

    public static String replaceUnsafeChars(char keep, String source) {
        String thisUrlStr = null;
        if (!TextUtils.isEmpty(source)) {
            char [] sourceChars = source.replace("http://", "").replace("https://", "").replace("file://", "").toCharArray();
            StringBuilder cleanedNameBuf = new StringBuilder(source.length());
            for (char oneChar : sourceChars) {
                if (isUnsafeChar (oneChar)) {
                    cleanedNameBuf.append (keep);
                }
                else {
                    cleanedNameBuf.append (oneChar);
                }
            }
            thisUrlStr = cleanedNameBuf.toString();
            if (thisUrlStr.length() == 0) {
                thisUrlStr = null;
            }
        }
        return thisUrlStr;
    }

    private static boolean isUnsafeChar(char oneChar) {
        // control characters are never treated as unsafe here
        if (oneChar > 31 && oneChar != 127) {
            for (char unsafeChar : UNSAFE_CHARS) {
                if (unsafeChar == oneChar) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String imageFileName(String imageSrcUrl) {
        String imageFileName = null;
        if (!TextUtils.isEmpty(imageSrcUrl)) {
            String uriString = Uri.parse(imageSrcUrl).toString();
            imageFileName = String.format(Locale.US, "%08X.%s.image", imageSrcUrl.hashCode(), replaceUnsafeChars('_', uriString));
        }
        return imageFileName;
    }

    public static String episodeAudioName(Episode episode) {
        String audioFileName = null;
        if (episode != null) {
            audioFileName = String.format(Locale.US, "%(019d.audio", episode.getId());
        }
        return audioFileName;
    }

    public static String tempName(Episode episode) {
        String tempFileName = null;
        if (episode != null) {
            tempFileName = "TEMP." + episodeAudioName(episode);
        }
        return tempFileName;
    }

    public static String resourceUri(int resourceId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                StitcherApp.getAppContext().getResources().getResourcePackageName(resourceId) + '/' +
                StitcherApp.getAppContext().getResources().getResourceTypeName(resourceId) + '/' +
                StitcherApp.getAppContext().getResources().getResourceEntryName(resourceId);
    }

    public static String bundleToString(Intent intentToFetch) {
        StringBuilder bundleData = new StringBuilder();
        Bundle bundleToDump = intentToFetch == null ? null : intentToFetch.getExtras();

        if (bundleToDump != null) {
            try {
                for (String key : bundleToDump.keySet()) {
                    bundleData.append(bundleData.length() == 0 ? "{ " : " : ").append(key).append(" = ").append(bundleToDump.get(key));
                }
                bundleData.append(" }");
            }
            catch (Exception ignored) {
                StitcherLogger.e(TAG, ignored);
            }
        }
        return bundleData.toString();
    }

    public static String urlEncode(String decodedUrl) {
        String encodedUrl = "";

        if (!TextUtils.isEmpty(decodedUrl)) {
            try {
                encodedUrl = URLEncoder.encode(decodedUrl, "UTF-8");
            }
            catch (UnsupportedEncodingException use) {
                StitcherLogger.e(TAG, "Could not URL encode string \"" + decodedUrl + "\" (trying deprecated API next)", use);
                try {
                    encodedUrl = URLEncoder.encode(decodedUrl);
                }
                catch (Exception failedEncode) {
                    StitcherLogger.e(TAG, failedEncode);
                }
            }
        }
        return encodedUrl;
    }

    public static String urlDecode(String encodedUrl) {
        String decodedUrl = "";

        try {
            decodedUrl = URLDecoder.decode(encodedUrl, "UTF-8");
        }
        catch (UnsupportedEncodingException use) {
            StitcherLogger.e(TAG, "Could not URL decode string \"" + encodedUrl + "\" (trying deprecated API next)", use);
            try {
                decodedUrl = URLDecoder.decode(encodedUrl);
            }
            catch (Exception failedDecode) {
                StitcherLogger.e(TAG, failedDecode);
            }
        }
        catch (IllegalArgumentException badEscape) {
            StitcherLogger.e(TAG, badEscape);
        }
        return decodedUrl;
    }

    public static String trimWhitespace(String untrimmedString) {
        String trimmedString = "";
        if (!TextUtils.isEmpty (untrimmedString)) {
            trimmedString = trimLeading (trimTrailing (untrimmedString));
        }
        return trimmedString;
    }

    /**
     * Remove any trailing whitespace from the incoming string.
     * @param string The string to be trimmed (not null)
     * @return The string with any trailing whitespace removed (only)
     */
    public static String trimTrailing(String string) {
        int trailingSpaceCount = string.length() - 1;
        while (trailingSpaceCount >= 0 &&
                Character.isWhitespace(string.charAt(trailingSpaceCount))) {
            trailingSpaceCount--;
        }
        if (trailingSpaceCount + 1 < string.length()) {
            string = string.substring(0, trailingSpaceCount + 1);
        }
        return string;
    }

    /**
     * Remove any leading whitespace from the incoming string.
     * @param string The string to be trimmed (not null)
     * @return The string with any leading whitespace removed (only)
     */
    public static String trimLeading(String string) {
        int leadingSpaceCount = 0;
        while (leadingSpaceCount < string.length() &&
                Character.isWhitespace(string.charAt(leadingSpaceCount))) {
            leadingSpaceCount++;
        }
        if(leadingSpaceCount > 0) {
            string = string.substring(leadingSpaceCount);
        }
        return string;
    }
}
