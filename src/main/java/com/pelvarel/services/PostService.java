package com.pelvarel.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v7.bd;
import android.support.v7.cr;
import android.support.v7.cu;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.InviteContact;
import com.pelvarel.api.classes.PendingPost;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Intents are handled one at a time on the IntentService worker thread. Most actions store a post
 * and then flush every due pending post, so a send that fails now stays stored for a later intent.
 */
public class PostService extends IntentService {

    private static final String TAG = PostService.class.getSimpleName();
    /**
     * This static field holds the queue across service instances.
     */
    private static RequestQueue requestQueue = null;

    private cr networkConfig;
    private cu userSettings;
    private PlaylistStore postStore;

    public PostService() {
        super(TAG);
    }

    public PostService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application is registered first, before any other work in onCreate.
        StitcherApp.setApplication(getApplication());

        this.networkConfig = cr.a();
        this.userSettings = cu.a();

        this.postStore = PlaylistStore.getInstance();
    }

    @Override
    public void onHandleIntent(Intent intent) {

        long feedId;
        long episodeId;

        // A null intent yields a null action, and nothing is done.
        final String action = (intent == null) ? null : intent.getAction();
        if(AppConfig.LOG_POST_ACTIONS) {
            StitcherLogger.d(TAG, "onHandleIntent(): action = " + action);
        }

        if (action != null) {

            // Missing extras read as 0 or false and are still sent as "0" in usage posts.
            feedId = intent.getLongExtra("feedId",0);
            episodeId = intent.getLongExtra("episodeId",0);
            long listId = intent.getLongExtra("listId", 0);
            long stationId = intent.getLongExtra("stationId", 0);
            int stopTime = intent.getIntExtra("stopTime",0);
            int startTime = intent.getIntExtra("startTime",0);
            boolean isPremium = intent.getBooleanExtra("premium", false);
            boolean isAdvertisement = intent.getBooleanExtra("isAd", false);

            switch (action) {

                case "PLAYBACK_STARTED":
                    if(!userSettings.ad()) {
                        FlurryAgent.logEvent("contentPlayed");
                        userSettings.ae();
                    }

                    if (userSettings.G()) {

                        if (userSettings.K()) {

                            // Sharing happens only when all three settings checks pass and the
                            // item is neither premium nor an advertisement. The usage post below
                            // is sent either way.
                            if (userSettings.L() && !isPremium && !isAdvertisement) {
                                postWithFacebookAuth("https://api.example/Service/PostFacebookAction.php?", "&fid=" + feedId + "&eid=" + episodeId + "&type=1");
                            }
                        }
                    }

                    postUsage("https://api.example/Service/PostAction.php?", "&action=startedShow", stationId, listId, feedId, episodeId, stopTime, startTime, true);

                    break;

                case "PLAY_PAUSE_TOGGLE":
                case "PAUSE":
                case "STOP":
                    postUsage("https://api.example/Service/PostUsage.php?", "&pause", stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "SKIP":
                    postUsage("https://api.example/Service/PostUsage.php?", "&skipped", stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "END_OF_PLAYLIST":
                    postUsage("https://api.example/Service/PostAction.php?", "&action=endOfPlaylistReached", stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                // stopTime fills both completed (in ms) and offset, which is sent as "offset", not
                // "soffset". startTime is not sent for this action.
                case "ADD_BOOKMARK":
                    // "autoGen=1" marks the bookmark as generated automatically
                    postUsage("https://api.example/Service/AddBookmark.php?", "&autoGen=" + 1, stationId, listId, feedId, episodeId, stopTime, stopTime, false);
                    break;

                case "DELETE_BOOKMARK":
                    postUsage("https://api.example/Service/DeleteBookmark.php?", "", stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "UPDATE_HEARD_STATUS":
                    int heardStatus = intent.getIntExtra("heardStatus", 0);
                    postUsage("https://api.example/Service/UpdateEpisodeHeardStatus.php?", "&heard="+heardStatus, stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "THUMBS_UP":

                    if (userSettings.G()) {
                        if (userSettings.K()) {
                            if (userSettings.M() && !isPremium && !isAdvertisement) {
                                postWithFacebookAuth("https://api.example/Service/PostFacebookAction.php?", "&fid=" + feedId + "&eid=" + episodeId + "&type=3");
                            }
                        }
                    }

                    postUsage("https://api.example/Service/FeedRate.php?", "&rating=1", stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;
                case "THUMBS_DOWN":
                    postUsage("https://api.example/Service/FeedRate.php?", "&rating=-1", stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "CACHING_ENABLED":
                    postUsage("https://api.example/Service/PostAction.php?", "&action=cachingOn", stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;
                case "CACHING_DISABLED":
                    postUsage("https://api.example/Service/PostAction.php?", "&action=cachingOff", stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;
                case "DOWNLOAD_SUCCEEDED":
                    postUsage("https://api.example/Service/PostAction.php?", "&action=episodeCached", stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "FAVORITE_EDITED":
                    FlurryAgent.logEvent("favoriteActivity");
                    String stations = intent.getStringExtra("feedList");
                    // The list is appended unencoded. A missing extra is sent as the text "null",
                    // for example "&flist=null".
                    postUsage("https://api.example/Service/EditFavorites.php?", "&flist=" + stations, stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "LISTEN_LATER_EDITED":
                    stations = intent.getStringExtra("episodeList");
                    postUsage("https://api.example/Service/EditListenLater.php", "&lid=" + stations, stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "REMOVE_LIVE_FAVORITE":
                    postUsage("https://api.example/Service/RemoveFavorite.php?", null, stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "ADD_LIVE_FAVORITE":
                    postUsage("https://api.example/Service/AddFavorite.php?", null, stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "BAN_FEED":
                    postUsage("https://api.example/Service/FeedBan.php?", null, stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "UNBAN_FEED":
                    postUsage("https://api.example/Service/FeedBan.php?", "&remove", stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "INSTALL_APP":
                    userSettings.o(true);
                    userSettings.d(System.currentTimeMillis());

                    FlurryAgent.logEvent("appInstalled");
                    // The referrer is URL-encoded, unlike most list and token values in this
                    // switch.
                    postUsage("https://api.example/Service/PostAction.php?", "&action="
                            + "appInstalled" + "&referrer=" + UrlUtils.urlEncode(intent.getStringExtra("REFERRER")),
                            stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "REFERRAL_USED_APP":
                    userSettings.o(false);
                    postUsage("https://api.example/Service/PostAction.php?", "&action="
                            + "playedOrReturned",
                            stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "PRELOADED_FAVORITES":
                    int count = intent.getIntExtra("count", 0);    // no of favorites
                    int error = intent.getIntExtra("error", 0);

                    postUsage("https://api.example/Service/PostAction.php?", "&action="+ "preloadComplete" +"&count=" + count + "&error=" + error,
                            stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "USER_CREATED":
                    FlurryAgent.logEvent("appInstalled");
                    FlurryAgent.logEvent("userRegistered");

                    // The Adjust event carries the user id as a callback parameter, alongside both
                    // Flurry events.
                    AdjustEvent acUserRegisterEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
                    acUserRegisterEvent.addCallbackParameter("uid", String.valueOf(userSettings.q()));
                    Adjust.trackEvent(acUserRegisterEvent);

                    postUsage("https://api.example/Service/PostAction.php?", "&action="+ "userCreated" + "&referrer=" + UrlUtils.urlEncode(userSettings.o() + userSettings.as()),
                            stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "HOWL_USER_MIGRATED":
                    postWithFacebookAuth("https://api.example/Service/PostAction.php?", "&action=" + "howlUserSignedInToStitcher");
                    break;

                case "DELETE_FAVORITE_STATION":
                    FlurryAgent.logEvent("favoriteActivity");
                    stations = intent.getStringExtra("slids");
                    postUsage("https://api.example/Service/EditMyStations.php?", "&llist=" + stations, stationId, listId, feedId, episodeId, stopTime, startTime, true);
                    break;

                case "LINK_FACEBOOK":
                    postWithFacebookAuth("https://api.example/Service/FbidPost.php?", "");
                    break;

                case "UPDATE_FACEBOOK_SETTINGS":
                    String fbState;
                    // Any state other than ENABLED and DISABLED_MANUALLY is sent as "0".
                    switch(userSettings.I()) {
                        case ENABLED:
                            fbState = "1";
                            break;
                        case DISABLED_MANUALLY:
                            fbState = "2";
                            break;
                        default:
                            fbState = "0";
                            break;
                    }

                    String postParams = "";
                    postParams += "&shareEnabled=" + fbState;
                    postParams += "&listen=" + (userSettings.L() ? "1" : "0");
                    postParams += "&thumbs=" + (userSettings.M() ? "1" : "0");
                    postParams += "&favs=" + (userSettings.N() ? "1" : "0");
                    // manual is sent as the literal text "false", unlike the 1/0 flags above.
                    postParams += "&manual=" + false;

                    postWithFacebookAuth("https://api.example/Service/SubmitPrivacySettings.php?", postParams);
                    break;

                // This action is accepted but posts nothing.
                case "LINK_GOOGLE_PLUS":
                    break;

                case "POST_FEEDBACK":
                    String email = intent.getStringExtra("email_address");
                    String message = intent.getStringExtra("email_message");
                    sendFeedback(email, message);
                    break;

                case "REGISTER_GCM":

                    // The token is appended unencoded. A missing token is sent as "token=null".
                    postWithFacebookAuth("https://api.example/Service/PostDeviceToken.php?", "&gcm&token=" + intent.getStringExtra("token"));
                    break;
                case "REGISTER_C2DM":
                    postWithFacebookAuth("https://api.example/Service/PostDeviceToken.php?", "&token=" + intent.getStringExtra("token"));
                    break;
                case "EDIT_FAVORITE_STATIONS":
                    stations = intent.getStringExtra("slids");

                    // Sharing needs a non-empty list and a non-premium item. The AddRemoveFavorite
                    // post is sent regardless.
                    if (!isPremium && stations != null && stations.length() > 0) postFacebookAction(feedId, episodeId);

                    postWithFacebookAuth("https://api.example/Service/AddRemoveFavorite.php?", "&fid=" + feedId + "&lid=" + stations);
                    FlurryAgent.logEvent("favoriteActivity");
                    break;

                case "CREATE_FAVORITE_STATION":

                    if (!isPremium) postFacebookAction(feedId, episodeId);

                    FlurryAgent.logEvent("favoriteActivity");
                    break;

                case "RENAME_CUSTOM_LIST":
                    long lid = intent.getLongExtra("lid", 0);
                    postWithFacebookAuth("https://api.example/Service/RenameList.php?",
                            new StringBuilder().append("&lid=").append(lid)
                                    .append("&").append("name")
                                    .append("=").append(UrlUtils.urlEncode(intent.getStringExtra("name"))).toString());
                    break;

                case "LOGOUT":
                    int uid = intent.getIntExtra("user_id", 0);
                    logout(uid);
                    break;

                case "SEND_LOCATION":
                    double latitude = intent.getDoubleExtra("latitude", 0);
                    double longitude = intent.getDoubleExtra("longitude", 0);
                    String zip = intent.getStringExtra("zip");

                    // Doubles use Java's default formatting: 40.5 is sent as "40.5", while 0.00001
                    // is sent as "1.0E-5". zip is appended unencoded.
                    postWithFacebookAuth("https://api.example/Service/GeoPost.php?", "&lat=" + latitude + "&long=" + longitude + "&zip=" + zip);
                    break;

                case "SEARCH_RESULT_SELECTED":

                    String searchPhrase = intent.getStringExtra("searchPhrase");
                    postWithFacebookAuth("https://api.example/Service/PostAction.php?",
                            "&action=showSearchResultTapped"
                                    + "&fid=" + feedId
                                    + "&eid=" + episodeId
                                    + "&term=" + UrlUtils.urlEncode(searchPhrase));
                    break;

                case "INVITE_SEND_CONTACTS":
                    int flowId = intent.getIntExtra("INVITE_FLOW_ID", 1);
                    sendContacts(intent, flowId);
                    break;

                case "inviteFlow":

                    int totalContacts = intent.getIntExtra("INVITE_TOTAL_CONTACTS", 0);
                    int selectedContacts = intent.getIntExtra("INVITE_SELECTED_CONTACTS", 0);
                    int step = intent.getIntExtra("INVITE_STEP", 0);
                    flowId = intent.getIntExtra("INVITE_FLOW_ID", 1);

                    postWithFacebookAuth("https://api.example/Service/PostAction.php?",
                            "&action=inviteFlow" +
                                    "&inviteFlowID="+flowId+
                                    "&totalContacts="+totalContacts+
                                    "&selectedContacts="+selectedContacts+
                                    "&step="+step);
                    break;

                // These actions must equal the full URL string to match. They send offset 0 and
                // autoGen=0, unlike ADD_BOOKMARK's autoGen=1.
                case "https://api.example/Service/AddBookmark.php?":

                    episodeId = intent.getLongExtra("episodeId", 0);

                    postWithFacebookAuth("https://api.example/Service/AddBookmark.php?", "&eid=" + episodeId + "&offset=0&autoGen=0");
                    break;

                case "https://api.example/Service/DeleteBookmark.php?":

                    episodeId = intent.getLongExtra("episodeId", 0);

                    postWithFacebookAuth("https://api.example/Service/DeleteBookmark.php?", "&eid=" + episodeId + "&offset=0&autoGen=0");
                    break;

                case "POST_ROADBLOCK_IMPRESSION":
                    // Post impression with value zero
                    long rid = intent.getLongExtra("POST_ROADBLOCK_ID", -1);
                    // Without the extra, qid=-1 is sent.
                    postWithFacebookAuth("https://api.example/Service/PostQuestionResponse.php?", "&qid=" + rid + "&value=" + 0);
                    break;


                case "ACTION_NOTIFICATION":
                    String alertId = intent.getStringExtra("alertId");

                    postWithFacebookAuth("https://api.example/Service/PostAction.php?",
                            "&action=alertNotificationOpened"
                                    + "&aid=" + UrlUtils.urlEncode(alertId));
                    break;

                case "ACTION_CONTENT_ERROR":
                    // send feedId and episodeId if we have it
                    String postUrl = "https://api.example/Service/PostContentError.php?";
                    String postParams2 = "";
                    // Zero ids are left out. With both at zero, only fbid and access_token reach
                    // the server.
                    if(feedId != 0) {
                        postParams2 += "&fid=" + feedId;
                    }
                    if(episodeId != 0) {
                        postParams2 += "&eid=" + episodeId;
                    }
                    postWithFacebookAuth(postUrl, postParams2);
                    break;

                case "SUCCESSFUL_PURCHASE":
                    SortOptions.EntryPoint authSource = (SortOptions.EntryPoint) intent.getSerializableExtra("authSource");
                    String source = "";
                    if(authSource != null) source = "&source=" + authSource.getLabel();

                    String authMethod = intent.getStringExtra("authMethod");

                    // cid and fid are read from authMethod as a URI query. A parse failure is
                    // logged and the source built so far is still used.
                    if (!TextUtils.isEmpty(authMethod)) {
                        try {
                            Uri uri = Uri.parse(authMethod);
                            String cid = uri.getQueryParameter("cid");

                            if (!TextUtils.isEmpty(cid)) {
                                source += "&cid=" + cid;
                            }

                            String fid = uri.getQueryParameter("fid");
                            if (!TextUtils.isEmpty(fid)) {
                                source += "&fid=" + fid;
                            }

                        } catch (Exception ex) {
                            StitcherLogger.e(TAG, ex);
                        }
                    }

                    if (!TextUtils.isEmpty(source)) {
                        // The leading '&' is dropped because source directly follows the '?' of
                        // the URL. For example, "&source=X&cid=7" becomes "source=X&cid=7".
                        source = source.substring(1);
                    }

                    // With no source, cid or fid the URL ends in a bare '?'.
                    String sourceUrl = "https://api.example/Service/PostSubscriptionReceipt.php?" + source;
                    String receipt = intent.getStringExtra("EXTRA_PURCHASE_RECEIPT");
                    // The receipt travels in the body, not the URL. The body keeps its leading
                    // '&'.
                    postDirect(sourceUrl, "&receipt=" + UrlUtils.urlEncode(receipt));
                    break;

                // Unknown actions are dropped. They are logged only in debug builds.
                default:
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(TAG, "INVALID post action = \"" + action + "\"");
                    }
                    break;
            }
        }
    }

    private void logout(int userId)
    {
        // A missing user_id arrives as 0, and no logout is posted.
        if(userId == 0) return;

        Uri.Builder builder = bd.c("https://api.example/Service/PostAction.php?");

        String url = UrlUtils.replaceQueryParameter(
                builder.appendQueryParameter("action", "logout").build(),
                "uid",
                String.valueOf(userId)).toString();

        // Logout goes through the pending store, so it is retried like any usage post if it fails
        // now.
        postStore.addPendingPost(url, null);
        retryPending();
    }

    private void postFacebookAction(long feedId, long episodeId)
    {
        if (userSettings.G()) {
            if (userSettings.K()) {
                if (userSettings.N()) {
                    // Callers in this class use type 1 on playback start, type 2 here and type 3
                    // on thumbs up.
                    String params = "&fid=" + feedId + "&type=" + 2 + "&eid=" + episodeId;
                    postWithFacebookAuth("https://api.example/Service/PostFacebookAction.php?", params);
                }
            }
        }
    }

    private void sendContacts(Intent intent, int flowId) {
        HttpResponse response = null;
        // This request runs synchronously on the worker thread and bypasses the pending store. A
        // failure is only logged and is not retried.
        HttpClient client = new DefaultHttpClient();
        HttpPost post;

        Uri.Builder builder = bd.c("https://api.example/Service/SendContacts.php");
        builder.appendQueryParameter("catalyst", "Invite Button");
        builder.appendQueryParameter("inviteFlowID", String.valueOf(flowId));

        post = new HttpPost(builder.toString());

        Parcelable[] prcl = intent.getParcelableArrayExtra("INVITE_PARCEL");
        Map<String,InviteContact> contactHashMap = new HashMap<>();

        for (Parcelable aPrcl : prcl) {
            InviteContact invite = (InviteContact)aPrcl;
            // Contacts sharing a name collapse into one map entry, and the last one wins.
            contactHashMap.put(invite.name,invite);
        }

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String cols[] = new String[] { "data3",
                                        "data1",
                                        "data2" };


        Cursor cs = getContentResolver().query(uri, cols, "in_visible_group = 1",
                null, null);
        if (cs.moveToFirst()) {
            do
            {
                InviteContact contact;
                String phoneNumber = cs.getString(cs.getColumnIndex("data1"));

                if (contactHashMap.containsKey(phoneNumber)) {
                    contact = contactHashMap.get(phoneNumber);

                    contact.profileUrl = cs.getString(cs.getColumnIndex("data3"));
                    contact.photoUrl = cs.getString(cs.getColumnIndex("data2"));

                    // kind becomes 0 only when both fields are null or at most one character long.
                    if ((contact.profileUrl == null || contact.profileUrl.length() <= 1) &&
                            (contact.photoUrl == null || contact.photoUrl.length() <= 1)) {

                        contact.kind = 0;
                    }

                    contactHashMap.put(phoneNumber, contact);

                }

            } while (cs.moveToNext());
        }
        cs.close();

        InviteContact[] contacts = new InviteContact[contactHashMap.size()];
        int j=0;
        for(String key: contactHashMap.keySet()){
            contacts[j++] = contactHashMap.get(key);
        }

        String jsonData = contactsToJson(contacts);

        StringEntity entity;
        try {
            entity = new StringEntity("contacts="+UrlUtils.urlEncode(jsonData));
            entity.setContentType("application/x-www-form-urlencoded");
            post.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            response = client.execute(post);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(AppConfig.DEBUG) {
            StitcherLogger.d(TAG, ((response == null) ? "no response" : response.toString()));
        }

        client.getConnectionManager().shutdown();
    }

    private void postWithFacebookAuth(final String url, final String params)
    {
        if(TextUtils.isEmpty(url)) return;

        Uri.Builder builder = bd.c(url);

        builder.appendQueryParameter("fbid", String.valueOf(userSettings.H()));
        builder.appendQueryParameter("access_token", userSettings.E());
        // fbid and access_token are always added before params. An empty url stores nothing and
        // skips the retry.
        String urlString = ( TextUtils.isEmpty(params) ? builder.toString() : (builder.toString() + params) );

        postStore.addPendingPost( urlString, null );
        retryPending();

    }

    private void postUsage(final String url, final String params, long stationId,
                           long listId, long feedId, long episodeId, int completedSeconds,
                           int offset, boolean sendOffset)
    {
        if(TextUtils.isEmpty(url)) return;

        Uri.Builder builder = bd.c(url);

        builder.appendQueryParameter("sid", String.valueOf(stationId));
        builder.appendQueryParameter("lid", String.valueOf(listId));
        builder.appendQueryParameter("fid", String.valueOf(feedId));
        builder.appendQueryParameter("eid", String.valueOf(episodeId));
        // The value is multiplied in int arithmetic, so 90 becomes "90000". Inputs must stay below
        // 2,147,484 seconds to avoid wrapping.
        builder.appendQueryParameter("completed", String.valueOf(completedSeconds * 1000));
        // Only ADD_BOOKMARK passes false and gets "offset". All other callers send the value as
        // "soffset".
        builder.appendQueryParameter(( sendOffset ? "soffset" : "offset"),
                String.valueOf(offset));
        // params is appended unencoded after the built query. Callers must start it with '&' and
        // encode the values themselves. A null or empty params adds nothing.
        String urlString = ( TextUtils.isEmpty(params) ? builder.toString() : (builder.toString() + params) );

        postStore.addPendingPost( urlString, null );
        retryPending();
    }

    private void postDirect(String url, String obj) {
        if (TextUtils.isEmpty(url)) return;

        Uri.Builder builder = bd.c(url);

        // The URL carries no fbid or access_token here. obj is stored as the body, which sends the
        // post through the Volley path in retryPending.
        postStore.addPendingPost( builder.toString(), obj );
        retryPending();
    }

    private void sendFeedback(String feedbackEmail, String feedbackMessage) {
        String encodedEmail = UrlUtils.urlEncode(feedbackEmail);
        String encodedMessage = UrlUtils.urlEncode(feedbackMessage);
        String postParams;
        // The email parameter is omitted when its encoded form is empty. The message is always
        // sent.
        if (TextUtils.isEmpty(encodedEmail)) {
            postParams = "&msg=" + encodedMessage;
        } else {
            postParams = "&msg=" + encodedMessage + "&email=" + encodedEmail;
        }
        postWithFacebookAuth("https://api.example/Service/FeedbackPost.php?", postParams);
    }

    private class SubscriptionXmlHandler extends bd {

        public class SubscriptionResult extends bd.a {
            public int state = SortOptions.SubscriptionState.NONE.ordinal();
            public String expiration = null;
            public String platform = null;
            public String source = null;

            public SubscriptionResult() {
                super(SubscriptionXmlHandler.this);
            }
        }

        public SubscriptionXmlHandler( ) {
            super();

            // Initialize and set the result object
            a( new SubscriptionResult() );
        }

        public SubscriptionResult getResult() {
            return (SubscriptionResult)super.c();
        }

        /**
         * This returns the same object as getResult(), so base-class callers see the typed result.
         */
        @Override
        public bd.a c() {
            return getResult();
        }

        @Override
        public void startElement(String namespaceURI,
                                 String localName,
                                 String qName, Attributes atts)
        {
            super.startElement(namespaceURI, localName, qName, atts);

            // Only attributes of the "result" element are read. A missing attribute leaves the
            // field null, and the state falls back to the ordinal of NONE.
            if ("result".equals(qName)) {
                getResult().state = a(atts, "subscriptionState", SortOptions.SubscriptionState.NONE.ordinal());
                getResult().expiration = atts.getValue("subscriptionExpiration");
                getResult().platform = atts.getValue("subscriptionPlatform");
                getResult().source  = atts.getValue("subscriptionSource");
            }
        }
    }

    private void retryPending( ) {
        // Nothing is sent unless networkConfig.e() returns true. The posts then stay stored until
        // a later call.
        if( networkConfig.e() ) {

            // The cast through the raw List only changes the static type. An element that is not a
            // PendingPost would fail at it.next(), not here.
            Iterator<PendingPost> it = ((List<PendingPost>) (List) postStore.getPendingPosts()).iterator( );

            HttpURLConnection conn = null;

            OutputStream os = null;
            InputStream is = null;

            while( it.hasNext( ) ) {

                final PendingPost post = it.next( );

                // A stored post is eligible only once AppConfig.POST_RETRY_DELAY ms have passed
                // since its creation time. A post added just before this call is sent now only if
                // that delay is zero or less; otherwise it waits for a later call.
                if( ( post.getCreatedTime( ) + AppConfig.POST_RETRY_DELAY ) <= System.currentTimeMillis( ) ) {
                    // then we'll retry the pending post...

                    if(!TextUtils.isEmpty(post.getBody())) {
                        // posts with a body are retried with Volley
                        if(post.getAttempts() > 5) {
                            // Posts with a body are not sent again once more than five attempts
                            // have failed (six or more). Listeners get error 504 with the attempt
                            // count in the message instead.
                            Intent postIntent = new Intent("SUBSCRIPTION_UPDATED").putExtra(post.getClass().getName(), post);
                            postIntent.putExtra("com.pelvarel.app.EXTRA_ERROR",504);
                            postIntent.putExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE","Giving up after " + post.getAttempts() + " retries.");

                            StitcherApp.broadcast(postIntent);
                        } else {
                            // The queue is static and built from the application context, so it
                            // outlives this service instance and its pending callbacks. It is
                            // created at most once.
                            if(requestQueue == null) {
                                requestQueue = Volley.newRequestQueue(StitcherApp.getAppContext());
                            }

                            StringRequest request = new StringRequest(Request.Method.POST, post.getUrl(),
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                // The post is deleted before the response is parsed,
                                                // so a body that fails to parse is never retried.
                                                postStore.deletePendingPost(post.getId());

                                                final SubscriptionXmlHandler handler = new SubscriptionXmlHandler();
                                                // The old state and subscription are read before
                                                // parsing so that a change made by the parse can be
                                                // detected below.
                                                SortOptions.SubscriptionState oldState = userSettings.u();
                                                String oldSub = userSettings.w();
                                                try {
                                                    SAXParserFactory.newInstance().newSAXParser()
                                                            .parse(new ByteArrayInputStream(response.getBytes("UTF-8")), handler);

                                                    // Settings are written only when getResult().a()
                                                    // returns 0. A null platform or source leaves the
                                                    // stored value unchanged.
                                                    if (handler.getResult().a() == 0) {
                                                        userSettings.c(handler.getResult().state);
                                                        userSettings.c(handler.getResult().expiration);

                                                        if (handler.getResult().platform != null)
                                                            userSettings.d(handler.getResult().platform);

                                                        if (handler.getResult().source != null)
                                                            userSettings.e(handler.getResult().source);
                                                    }
                                                } catch (Exception ex) {
                                                    StitcherLogger.e(TAG, ex);
                                                }

                                                try {
                                                    SortOptions.SubscriptionState newState = userSettings.u();
                                                    String newSub = userSettings.w();
                                                    // LoaderService is told only when the state or the
                                                    // subscription string actually changed. The
                                                    // broadcast below is sent either way.
                                                    if (oldState != newState || !TextUtils.equals(oldSub, newSub)) {
                                                        LoaderService.onSubscriptionChanged();
                                                    }

                                                    Intent postIntent = new Intent("SUBSCRIPTION_UPDATED").putExtra(post.getClass().getName(), post);
                                                    postIntent.putExtra("com.pelvarel.app.EXTRA_ERROR", handler.getResult().a());
                                                    postIntent.putExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE", handler.getResult().b());
                                                    postIntent.putExtra("postResponse", response);
                                                    StitcherApp.broadcast(postIntent);
                                                } catch (Exception ex) {
                                                    StitcherLogger.e(TAG, ex);
                                                }

                                            } catch (Exception ex) {
                                                StitcherLogger.e(TAG, ex);
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            try {
                                                // Each Volley failure adds one attempt, so after six
                                                // failures the post hits the give-up branch above.
                                                postStore.setPendingPostAttempts(post.getId(), post.getAttempts() + 1);
                                                Intent postIntent = new Intent("SUBSCRIPTION_UPDATED").putExtra(post.getClass().getName(), post);
                                                // With no network response, for example on a timeout
                                                // or with no connection, the error is reported as
                                                // 500.
                                                postIntent.putExtra("com.pelvarel.app.EXTRA_ERROR", ((error != null && error.networkResponse != null) ? error.networkResponse.statusCode :500) );

                                                if(error != null && error.networkResponse != null) {
                                                    try {
                                                        // The error body is decoded with the platform
                                                        // default charset.
                                                        postIntent.putExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE", new String(error.networkResponse.data));
                                                    } catch (Exception ex) {
                                                        StitcherLogger.e(TAG, ex);
                                                    }
                                                }

                                                StitcherApp.broadcast(postIntent);
                                            } catch (Exception ex) {
                                                StitcherLogger.e(TAG, ex);
                                            }
                                        }
                                    }
                            ) {

                                @Override
                                public byte[] getBody() {
                                    // The stored body is sent as raw bytes in the platform default
                                    // charset. The content type stays at StringRequest's default.
                                    return post.getBody().getBytes();
                                }

                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    // The headers are copied into a new HashMap because the map
                                    // returned by Volley's default getHeaders() may not accept
                                    // put().
                                    Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
                                    headers.put("User-agent", "PodcastClient/Android");
                                    return headers;
                                }
                            };

                            requestQueue.add(request);
                        }
                    } else {
                        // Body-less posts are dropped silently after more than five failed
                        // attempts, with no broadcast.
                        if(post.getAttempts() > 5) {
                            postStore.deletePendingPost(post.getId());
                        } else {

                            try {
                                // The attempt count is appended with '&', which relies on the
                                // stored URL already having a query string. For example, after two
                                // failures "...&eid=5" becomes "...&eid=5&postAttempt=2".
                                URL url = new URL( post.getUrl() + "&postAttempt=" + post.getAttempts());

                                if( AppConfig.LOG_NETWORK ) {
                                    StitcherLogger.durl( TAG, "postUsage", url.toString( ) );
                                }

                                conn = ( HttpURLConnection )url.openConnection();

                                conn.setUseCaches(false);
                                // setDoOutput(true) turns the request into a POST.
                                conn.setDoOutput(true);

                                // the post itself carries no body
                                conn.setFixedLengthStreamingMode(0);

                                conn.setConnectTimeout(networkConfig.C());
                                conn.setReadTimeout(networkConfig.D());

                                conn.setRequestProperty("Connection", "Keep-Alive");
                                conn.setRequestProperty("User-Agent", "PodcastClient/Android");

                                conn.connect( );

                                // The output stream is opened before the input stream. Reading the
                                // input first would send the request and leave no way to write.
                                os = conn.getOutputStream( );
                                is = ( conn.getResponseCode( ) < 400 ) ? conn.getInputStream( ) : conn.getErrorStream( );

                                final int respCode = conn.getResponseCode( );
                                if( AppConfig.LOG_NETWORK ) {
                                    StitcherLogger.d( TAG, "responseCode = " + respCode );
                                }

                                // Only 200 removes the post. Any other code that reaches this
                                // line, including 201 or 204, counts as a failed attempt.
                                if( respCode == HttpURLConnection.HTTP_OK ) {
                                    postStore.deletePendingPost(post.getId());
                                } else {
                                    postStore.setPendingPostAttempts(post.getId(), post.getAttempts() + 1);
                                }
                            } catch( SocketTimeoutException stoe ) {
                                // timeouts leave the post pending without counting an attempt
                            }
                            catch( Exception ex ) {
                                StitcherLogger.e( TAG, "Postback failed due to Exception", ex );
                            }
                            finally {

                                // conn, os and is are declared outside the loop. Nulling them here
                                // keeps the next post from closing a stream that is already
                                // closed.
                                if( is != null ) {
                                    try {
                                        is.close( );
                                        is = null;
                                    } catch( Exception ex ) {
                                        StitcherLogger.e( TAG, ex );
                                        is = null;
                                    }
                                }

                                if( os != null ) {
                                    try {
                                        os.close( );
                                        os = null;
                                    } catch( Exception ex ) {
                                        StitcherLogger.e( TAG, ex );
                                        os = null;
                                    }
                                }

                                if( conn != null ) {
                                    conn.disconnect( );
                                    conn = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * These helpers must use the same action strings and extra keys that onHandleIntent reads.
     */
    public static class ActionIntents {
        public static void sendContentError(long feedId, long episodeId) {
            Intent cntError = new Intent(StitcherApp.getAppContext(), PostService.class);
            cntError.setAction("ACTION_CONTENT_ERROR");

            cntError.putExtra("feedId", feedId);
            cntError.putExtra("episodeId", episodeId);

            StitcherApp.launchService(cntError);
        }

        public static void sendDownloadSucceeded(long feedId, long episodeId) {
            Intent downloadSucceeded = new Intent(StitcherApp.getAppContext(), PostService.class);
            downloadSucceeded.setAction("DOWNLOAD_SUCCEEDED");

            downloadSucceeded.putExtra("feedId", feedId);
            downloadSucceeded.putExtra("episodeId", episodeId);

            StitcherApp.launchService(downloadSucceeded);
        }
    }

    /**
     * Every element must be an InviteContact, or the cast throws. Null fields are left out of the
     * object rather than sent as JSON null.
     */
    public String contactsToJson(Parcelable[] contacts){
        JSONArray arr = new JSONArray();
        for(Parcelable contact : contacts){
            InviteContact inviteContact = (InviteContact)contact;
            JSONObject obj = new JSONObject();
            try {
                if (inviteContact.phone != null) obj.put("phone", inviteContact.phone);
                if (inviteContact.email != null) obj.put("email", inviteContact.email);
                if (inviteContact.profileUrl != null)obj.put("last_name", inviteContact.profileUrl);
                if (inviteContact.photoUrl != null) obj.put("first_name", inviteContact.photoUrl);
                arr.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr.toString();
    }
}
