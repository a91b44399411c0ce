/*
 * Implements the app side of a JSON message protocol spoken with a car head unit. Bytes from the
 * transport are buffered by handleData and cut into complete JSON objects by a small hand-written
 * scanner. handleJson checks each object's token, payload id and transaction id, and
 * dispatchPayload routes it to one handler per payload type. Handlers answer with an ACK_PACKET
 * and usually a reply from the build methods, wrapped in a StitcherPayload envelope and written by
 * sendMessage2 or sendAckWithId. Playback and catalogue data come from the PlaybackController in
 * service. Menu lists and images larger than the head unit's mru go out in pieces, each next piece
 * sent when the head unit acks the previous one.
 */
package com.pelvarel.automotive;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Category;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.utils.MenuElementId;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StitcherConnectProtocol extends AutomotiveController {

	// Constants
	private static final String logTag = StitcherConnectProtocol.class.getSimpleName();

	// MEMBER FIELDS
	// Local system vars
	private Context context;
	/**
	 * Outbound channel for every message. sendMessage2 and sendAckWithId quietly drop their
	 * message when it is null.
	 */
	private DataTransport transport;
	/**
	 * Reported as the osVersion field of APP_CAPABILITIES.
	 */
	private static final String osVersion = Build.VERSION.RELEASE;

	// Stitcher Connect vars
    private int token = -1;
    /**
     * Pid of the message being handled. handleJson sets it before the token check, so an
     * invalid-token ack can still name the payload it rejects.
     */
    private PayloadType incomingPayloadType = PayloadType.UNKNOWN;
    /**
     * Counter for the app's own outgoing envelopes. buildEnvelope increments it before use, so the
     * first envelope carries 5001. After 65535 it wraps to 1, because it is reset to 0 and then
     * incremented.
     */
    private int transactionId = 5000;
    /**
     * Transaction id of the last non-ack message from the head unit. sendAck echoes it, so each
     * ack is matched to the request being handled.
     */
    private int transactionIdDevice = 100;
    /**
     * Transaction id passed to handleJson for the current message (handleData always passes 0).
     * For the transport-bound head unit type, the next write hands it to write2 and then clears it
     * to 0, so only one outgoing message carries it.
     */
    private int pendingTransactionId = 0;
    /**
     * Stations delivered by STATION_LOADED broadcasts, newest at the front. The shown code only
     * ever adds to it.
     */
    private LinkedList<Station> stationHistory;

	/**
	 * Read from GET_MENU_ELEMENTS, where only the string "yes" turns it on. When set, choosing a
	 * non-top-level station plays it, and group menus mark their stations as leaves.
	 */
	private boolean playOnStationSelect;
    /**
     * Also read from GET_MENU_ELEMENTS, but it defaults to true and only the string "no" turns it
     * off. When off, selecting a feed or episode returns its MENU_FEED_INFO instead of starting
     * playback.
     */
    private boolean playOnFeedSelect;
    /**
     * Station whose feeds were last listed or loaded. Feed and episode play requests use its id
     * and list id, and the feed-info builders use its title. Building the 'b' menu sets it to
     * null.
     */
    private Station selectedStation = new Station();
    /**
     * Group found by the last 'g' or 'c' menu build or count. The 'b' menu resets it to null.
     */
    private Category selectedStationGroup;
    /**
     * Feeds of selectedStation, refreshed together with it. The receiver and the 's' menu index
     * into it.
     */
    private List<Podcast> selectedStationFeedList;

    /**
     * Index into the station list of the next NEW_USER_ACTION to send. GET_NEW_USER_ACTIONS resets
     * it to 0, and it is incremented after each action is built.
     */
    private int userActionCommandId = 0;
    /**
     * Set once the head unit acks APP_CAPABILITIES. Later acks of that payload then do not ask for
     * the head unit capabilities again.
     */
    private boolean appCapabilitiesSent;
    /**
     * Head unit name from HEAD_UNIT_CAPABILITIES. Substrings and prefixes of it choose the head
     * unit type, the feed-change sequence and the 1024-character description limit.
     */
    private String headUnitName;
    private String vehicleBrand;
    private boolean headUnitSupportsBrandImage;
    /**
     * Taken from the head unit's appBrandImage flag. Without it, GET_APP_BRAND_IMAGE is answered
     * with ERROR_UNKNOWN_ERROR.
     */
    private boolean appBrandImageSupported;
    /**
     * When set, each NEW_USER_ACTION carries its station's labels in the VR array. Otherwise that
     * array is sent empty.
     */
    private boolean voiceRecognitionSupported;
    /**
     * Largest number of entries the head unit takes in one menu list, or 35 when the capability is
     * absent. The menu builders cap both the total and the per-request count with it.
     */
    private int maxMenuElements;
    /**
     * Formats listed by the head unit. The encoder uses PNG when "png" is present and JPEG
     * otherwise.
     */
    private ArrayList<String> imageFormats;
    /**
     * Box that images are scaled to fit. It is 200 by 200 when the head unit sends no size.
     */
    private Point headUnitImageSize;
    /**
     * Largest message size the head unit accepts. Images are sliced into pieces of this many
     * Base64 bytes, and menu replies longer than it are sent two elements at a time. A value of 0
     * turns menu chunking off and gives images zero chunks.
     */
    private int mruSize;

    /**
     * maxCommands from GET_NEW_USER_ACTIONS. A value of 0 means NEW_USER_ACTION messages are
     * limited only by the station count.
     */
    private int maxUserActionCommands;
	/**
	 * Set when GET_NEW_USER_ACTIONS arrives before the controller has a station list.
	 */
	boolean waitingForStationList = false;

    /**
     * State of a menu sent in pieces. pendingMenuElementId is the parent being listed,
     * menuStartIndex is where the next piece starts and menuElementsPerSend is its size.
     * menuSendIndex and menuSendTotal count the pieces sent out of the total, and resetMenuState
     * zeroes all the counters.
     */
    String pendingMenuElementId = "";
	int menuStartIndex = 0;
	int menuElementsPerSend = 0;
	int menuElementTotal = 0;
	int menuSendIndex = 0;
	int menuSendTotal = 0;

	/**
	 * Base64 bytes of the album art being transferred, sliced by buildNowPlayingArt. artChunkIndex
	 * is the next slice to send and artChunkCount the number of slices.
	 */
	public byte[] nowPlayingArtBytes;
	private int artChunkIndex;
	private int artChunkCount;
	private String artFormat;

    /**
     * Same chunk bookkeeping as the album art, for the app brand image. The two transfers share
     * isImageTransferInProgress.
     */
    private int brandImageChunkIndex;
    private int brandImageChunkCount;
    private String brandImageFormat;
    public byte[] appBrandImageBytes;

	/**
	 * Values from the last SAVE_MANAGE_FAVORITES_INFO. Of these, handleSaveManageFavoritesInfo
	 * passes only favoriteValues to the controller.
	 */
	int favoritesTotalNumElements;
	int favoritesNumElements;
	int favoritesStartIndex;
	ArrayList<Long> favoriteValues;

	/**
	 * Received bytes not yet consumed as a complete JSON object. nextJsonObject cuts each parsed
	 * object off the front, and onStart and init empty it.
	 */
	protected byte[] buffer = new byte[0];
	/**
	 * Scanner state. currentChar is the byte at parseIndex, which starts at -1 so the first
	 * advanceChar reads index 0. The depth counters let the end of the buffer count as complete
	 * only right after the outermost closing brace.
	 */
	protected byte currentChar;
	protected int parseIndex;
	protected int objectDepth;
	protected int arrayDepth;
	/**
	 * Last elapsed time sent, so setState sends only when the value changes.
	 */
	private int elapsedSeconds;

	// Other member fields
	private String currentMenuElementId = "";
    /**
     * Set when a station menu must wait for STATION_LOADED. The receiver clears it and sends the
     * deferred MENU_ELEMENTS reply.
     */
    private boolean menuBuildPending = false;

	// Broadcast Receivers
    private final StitcherBroadcastReceiver stationsLoadedReceiver = new StitcherBroadcastReceiver("StationsLoadedReceiver") {
        // Handles STATION_LOADED. It caches the loaded station and its feed list, and if
        // handleGetMenuElements deferred a station menu, it builds and sends that MENU_ELEMENTS
        // reply now.
        public void onReceive(String action, Intent intent) {

            // Missing extras read as 0.
            long sid = intent.getLongExtra("stationId", 0L);
            long slid = intent.getLongExtra("listId", 0L);

            if (AppConfig.stationLog) StitcherLogger.d(logTag, "onReceive(): ACTION = " + action + " : SID = " + sid + " : SLID = " + slid);

            // ================================================================================
            // Make sure protocol interface is valid
            if (service == null) {
                if (AppConfig.verboseLog) StitcherLogger.d(logTag, "onReceive(): protocolInterface == null (IGNORING STATION BROADCAST EVENT)");
                return;
            }

            // ================================================================================
            // Only STATION_LOADED is handled
            switch (action) {
                case "STATION_LOADED":
                    if (AppConfig.verboseLog) {
                        StitcherLogger.d(logTag, "onReceive(): STATION_LOADED or LIVE_FAVORITES_LOADED");
                    }
                    break;
                default:
                    return;
            }

            // ================================================================================
            // Load the station & feed list
            selectedStation = service.getStation2(sid, slid);
            selectedStationFeedList = service.getStationFeedList2(sid, slid);

            // A failed lookup returns before menuBuildPending is cleared, so the next successful
            // load still answers the pending menu.
            if (selectedStation == null || selectedStationFeedList == null) {
                if (AppConfig.verboseLog) StitcherLogger.d(logTag, "onReceive(): selectedStation == null || selectedStationFeedList == null");
                return;
            }

            stationHistory.addFirst(selectedStation);

            StitcherLogger.d(logTag, "selectedStationFeedList.size(): " + selectedStationFeedList.size());

            // ================================================================================
            // Check if a menuBuild was pending
            if (menuBuildPending) {
                // Cleared first so that a later broadcast does not send the same menu again.
                menuBuildPending = false;

                int totalNumElements = selectedStationFeedList.size();

                JSONObject responseObject = buildEnvelope(PayloadType.MENU_ELEMENTS);
                JSONObject stitcherJSON = null;
                try {
                    stitcherJSON = responseObject.getJSONObject("StitcherPayload");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject menuElements = new JSONObject();
                JSONArray childIDs = new JSONArray();
                JSONArray childLabels = new JSONArray();
                JSONArray childTypes = new JSONArray();

                int cappedTotalNumElements;
                // Only the first maxMenuElements feeds are listed. For example, 50 feeds with a
                // maximum of 35 give 35 entries.
                if (totalNumElements > maxMenuElements) {
                    cappedTotalNumElements = maxMenuElements;
                } else {
                    cappedTotalNumElements = totalNumElements;
                }

                for (int i = 0; i < cappedTotalNumElements; i++) {

                    Podcast iPodcast = selectedStationFeedList.get(i);
                    // The "f" prefix sends a later GET_MENU_ELEMENTS for this id to the feed case.
                    String elementID = new String("f" + iPodcast.getPodcastId());
                    String elementLabel = iPodcast.getName();
                    StitcherLogger.d(logTag, i + ") " + elementLabel + " - " + elementID);

                    childIDs.put(elementID);
                    childLabels.put(elementLabel);
                    // 1 marks a leaf, as in buildMenuElements.
                    childTypes.put(1);
                }

                int numElements = childIDs.length();

                try {
                    // parentElementID is the id from the last GET_MENU_ELEMENTS. totalNumElements
                    // and numElements are both the capped count, and startIndex is always 0
                    // because this path lists from the top.
                    menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(1), currentMenuElementId);
                    menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(2), cappedTotalNumElements);
                    menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(3), numElements);
                    menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(4), 0);
                    menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(5), childIDs);
                    menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(6), childLabels);
                    menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(7), childTypes);
                    stitcherJSON.put(PayloadType.MENU_ELEMENTS.getFieldName(0), menuElements);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Clearing the chunk counters before the size test abandons any earlier chunked
                // menu still in progress.
                resetMenuState();
                // Example with mru 1000, a 1500-byte reply and 7 feeds: menuElementTotal is 7 and
                // menuSendTotal is (7+2+1)/2-1 = 4, that is ceil(7/2). The first two-element piece
                // goes now, and each MENU_ELEMENTS ack sends the next.
                if ((responseObject.toString().getBytes().length > mruSize) && (mruSize != 0)) {
                    pendingMenuElementId = currentMenuElementId;
                    menuElementsPerSend = 2;
                    menuElementTotal = getNumberOfMenuElements2(currentMenuElementId, numElements, 0);
                    menuSendTotal = (menuElementTotal + menuElementsPerSend + 1) / menuElementsPerSend - 1;
                    sendMenuElementsChunk();
                } else {
                    sendMessage2(responseObject);
                }
            }
        }

        @Override
        public void registerLocalReceiver() {
			// STATION_LOADED is the only action the switch above acts on.
			IntentFilter filter = new IntentFilter();
			filter.addAction("STATION_LOADED");

            registerLocalReceiver(filter);
        }
    };

	// CONSTRUCTOR
	public StitcherConnectProtocol(Context context, DataTransport transport) {
		super();
		this.context = context;
		this.transport = transport;

		// headUnitName and the format strings start empty, so the prefix tests and format fields
		// work before HEAD_UNIT_CAPABILITIES or any image arrives.
		this.stationHistory = new LinkedList<>();
		this.artFormat = "";
        this.brandImageFormat = "";
        this.appCapabilitiesSent = false;
        this.headUnitName = "";
        this.vehicleBrand = "";

		// Instantiate PlaybackController
        this.service = new PlaybackController(this.context, this);

        // Provide PlaybackController with protocol name
        this.service.setProtocol("STITCHER_CONNECT");

		// Notify PlaybackController if using Airbiquity
        if (this.transport instanceof AirbiquityTransportManager) {
            // With this transport the head unit type is known from the start, so user actions and
            // status updates are not held back waiting for HEAD_UNIT_CAPABILITIES. This value is
            // what isAirbiquityHeadUnit tests.
            this.service.setHeadUnitType(PlaybackController.HeadUnitType.AIRBIQUITY);
        }
	}

	/**
	 * Takes the object's lock and does nothing else; nothing is recorded.
	 */
	public void logOutgoing(String message, JSONObject json, int pendingTransactionId) {
		synchronized (this) {
			// Message logging is disabled.
		}
	}

    public void logOutgoingBytes(String message, byte[] bytes) {
        synchronized (this) {
            // Byte logging is disabled.
        }
    }

    // USER COMMANDS
	private void doUserCommand(int userCommandId, JSONObject arg){

		if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== doUserCommand: " + 
				UserCommand.fromValue(userCommandId) + " ("  + userCommandId + ") =============");

		// Ids from 100 up to 100 plus the station count name the stations offered through
		// NEW_USER_ACTION. With 5 stations, ids 100 to 105 go to handleNewUserAction.
		if (userCommandId >= UserCommand.FIRST_NEW_USER_ACTION.getValue() && 
			userCommandId <= (UserCommand.FIRST_NEW_USER_ACTION.getValue() + service.getStationList().size())) {
			
			handleNewUserAction(userCommandId, arg);
			return;
		}

		// fromValue returns UNKNOWN for ids with no constant. Those ids, and the bookmark
		// commands, which have no case here, all get ERROR_INVALID_USERCMD.
		switch(UserCommand.fromValue(userCommandId)){

		case USER_PLAY:				handleUserPlay(arg);					break; 
		case USER_PAUSE:			handleUserPause(arg); 					break;
		case USER_PLAY_PAUSE_TOGGLE:handleUserPlayPauseToggle(arg); 		break;		
		case USER_SKIP_FORWARD:		handleUserSkipForward(arg); 			break;
		case USER_SKIP_BACKWARD:	handleUserSkipBackward(arg); 			break;
		case USER_THIRTY_BACK:		handleUserThirtyBack(arg);				break;		
		case USER_FAVORITE:			handleUserFavorite(arg);				break;
		case USER_UNFAVORITE:		handleUserUnfavorite(arg);				break;
		case USER_THUMBS_UP:		handleUserThumbsUp(arg);				break;
		case USER_THUMBS_DOWN:		handleUserThumbsDown(arg); 				break;
		default:
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_USERCMD);
		}
	}

	/**
	 * Checks run in order: no feed, then no network, then already a favorite. The no-network case
	 * also sends an alert with the disconnect flag set. Only when every check passes does the
	 * success ack go out, ahead of the favorite request.
	 */
	private void handleUserFavorite(JSONObject arg) {
		if (!service.isFeedLoaded()) {
			// NO FEED IS LOADED
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_FEED_LOADED);	

		} else if (!service.isSyncEnabled()) { 
			// NO NETWORK CONNECTIVITY
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "===== NO NETWORK: Sending ERROR ACK for doPayload_USER_ACTION_THUMBS_DOWN =====");
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_NETWORK_CONNECTION);
			sendAlert(AlertType.ALERT_NO_NETWORK_CONNECTION, 
					context.getString(R.string.alert_no_network_connection),0, true);	
		} else if (service.isFavorite()) {
			// FEED IS ALREADY FAVORITED
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_USERCMD);	
		}else{
			// FEED IS LOADED / NETWORK CONNECTIVITY IS AVAILABLE
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);
			service.sendFavoriteRequest();
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "USER ACTION - FAVORITE. currentFeed.isFavorite(): " + service.isFavorite());
		}
	}

	/**
	 * Same order as thumbs up. A loaded feed that is not on demand is refused before the network
	 * is checked, so no alert is shown for it.
	 */
	private void handleUserThumbsDown(JSONObject arg) {
		// Note: user can only thumbs-down if streaming an on-demand feed
		if (!service.isFeedLoaded()) {
			// NO FEED IS LOADED
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_FEED_LOADED);	

		} else if (!service.isOnDemand()) { 
			// FEED IS LOADED BUT DOES NOT SUPPORT THIS COMMAND
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_USERCMD);

		} else if (!service.isSyncEnabled()) { 
			// NO NETWORK CONNECTIVITY
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "===== NO NETWORK: Sending ERROR ACK for doPayload_USER_ACTION_THUMBS_DOWN =====");
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_NETWORK_CONNECTION);
			sendAlert(AlertType.ALERT_NO_NETWORK_CONNECTION, 
					context.getString(R.string.alert_no_network_connection),0, true);	
		} else {
			// ON-DEMAND FEED IS LOADED / NETWORK CONNECTIVITY IS AVAILABLE
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);

			service.thumbsDown();
		}
	}

	/**
	 * Answers a station command offered by NEW_USER_ACTION. The index is the command id minus 100,
	 * and station list index 0 is only acknowledged.
	 */
	private void handleNewUserAction(int userCommandId, JSONObject arg) {

		// LOAD STATION
		if (service.getStationList() != null) {

			// For example, command 103 gives index 3.
			int newIndex = userCommandId - UserCommand.FIRST_NEW_USER_ACTION.getValue();

			if (newIndex > service.getStationList().size()) {

				if (AppConfig.debugLog) StitcherLogger.d(logTag, "commandID greater than number of stations. Sending INVALID_USERCMD");
				sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_USERCMD);
				return;
			}

			if (newIndex == 0) {

				// Acknowledge without doing anything
				sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);
				return;
			}

			// The success ack goes out before the station is read, so a failed read below sends a
			// second ack, ERROR_INVALID_USERCMD.
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);

			try {
				if (AppConfig.debugLog) StitcherLogger.d(logTag, "about to call stationList.get( " + newIndex + " )");
			    // When the index equals the list size, which the range check in doUserCommand
			    // allows, get throws and lands in the catch.
			    Station s = (Station) service.getStationList().get(newIndex);
				if (AppConfig.debugLog) StitcherLogger.d(logTag, ">>>>>>>>>>>>>>>> PLAYER_NEW_STATION ==> Sending Requested stationID: " + s.getId());
			    
			} catch(Exception e){

				if (AppConfig.debugLog) StitcherLogger.d(logTag, "Exception in doUserCommand, stationList.get( " + newIndex + " )");

				e.printStackTrace();
				sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_USERCMD);
			}
			
		} else {

			if (AppConfig.debugLog) StitcherLogger.d(logTag, "STATION LIST IS NULL! Sending RETRY_LATER");
			
			// The head unit is told to retry; no station is looked up.
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_RETRY_LATER);
		}
	}

	/**
	 * Backward skips are never accepted, matching the "no" sent for seekPrevious in
	 * APP_CAPABILITIES.
	 */
	private void handleUserSkipBackward(JSONObject arg) {
		// Note: invalid for all cases
    	sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_USERCMD);
	}

	/**
	 * Accepted only for a loaded on-demand feed with network sync available, the same conditions
	 * buildNowPlayingInfo uses for canLikeDislike apart from the offline preference.
	 */
	private void handleUserThumbsUp(JSONObject arg) {

		// Note: user can only thumbs-up if streaming an on-demand feed
		if (!service.isFeedLoaded()) {
			// NO FEED IS LOADED
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_FEED_LOADED);	

		} else if (!service.isOnDemand()) { 
			// FEED IS LOADED BUT DOES NOT SUPPORT THIS COMMAND
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_USERCMD);

		} else if (!service.isSyncEnabled()) { 
			// NO NETWORK CONNECTIVITY
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "===== NO NETWORK: Sending ERROR ACK for doPayload_USER_ACTION_THUMBS_UP =====");
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_NETWORK_CONNECTION);
			sendAlert(AlertType.ALERT_NO_NETWORK_CONNECTION, 
					context.getString(R.string.alert_no_network_connection),0, true);	
		} else {
			// ON-DEMAND FEED IS LOADED / NETWORK CONNECTIVITY IS AVAILABLE
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);
			service.thumbsUp();
		}
	}

	/**
	 * Refused for live feeds, matching the canThirtySecBack flag in NOW_PLAYING_INFO. Otherwise
	 * the ack goes out before the controller's skipBack30 call.
	 */
	private void handleUserThirtyBack(JSONObject arg) {
    	if (!service.isFeedLoaded()) {
			// NO FEED IS LOADED
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_FEED_LOADED);	
			
		} else if (service.isLive()) { 
			// FEED IS LOADED BUT DOES NOT SUPPORT THIS COMMAND (LIVE FEED)
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_USERCMD);
			
		} else {
    		sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);
			service.skipBack30();
		}
    }

	/**
	 * Checks run in order: feed, network, favorite state, then station id 1, which is refused.
	 * When all pass, this method sends the success ack and makes no other call.
	 */
	private void handleUserUnfavorite(JSONObject arg) {
		if (!service.isFeedLoaded()) {
			// NO FEED IS LOADED
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_FEED_LOADED);	

		} else if (!service.isSyncEnabled()) {
			// NO NETWORK CONNECTIVITY
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "===== NO NETWORK: Sending ERROR ACK for doPayload_USER_ACTION_THUMBS_DOWN =====");
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_NETWORK_CONNECTION);
			sendAlert(AlertType.ALERT_NO_NETWORK_CONNECTION, 
					context.getString(R.string.alert_no_network_connection),0, true);	

		} else if (!service.isFavorite()) { 
			// FEED IS NOT FAVORITED
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_USERCMD);
		
		} else if (service.getStationId() == 1L) { 
			// Station 1 is rejected
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_USERCMD);
			
		} else {
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);
		}				
	}

	/**
	 * Needs only a loaded feed; the controller decides which way to toggle.
	 */
	private void handleUserPlayPauseToggle(JSONObject arg) {
		if (!service.isFeedLoaded()) {
			// NO FEED IS LOADED
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_FEED_LOADED);	
			
		} else{
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);
			service.togglePlayPause();
			
		}		
	}

	/**
	 * notifyBuffering pushes BUFFERING to the head unit before the controller's skipForward30
	 * call.
	 */
	private void handleUserSkipForward(JSONObject arg) {
    	if (!service.isFeedLoaded()) {
    		// NO FEED IS LOADED
    		sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_FEED_LOADED);	
    		
		} else {
    		sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);
    		notifyBuffering();
			service.skipForward30();
		}
	}

	/**
	 * Acks first, then pauses through the controller.
	 */
	private void handleUserPause(JSONObject arg) {
		if (!service.isFeedLoaded()) {
			// NO FEED IS LOADED
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_NO_FEED_LOADED);	
			
		} else{
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);
			service.pausePlayback();
		}
	}

	/**
	 * Always acks success, even when nothing needs to change. It then does nothing if playback is
	 * buffering, changing feed or playing, resumes a loaded feed, or else starts loading a
	 * station.
	 */
	private void handleUserPlay(JSONObject arg) {
		sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_SUCCESS);

		PlaybackController.PlayStatus currentPlayStatus = service.getPlayStatus2();

		if (PlaybackController.PlayStatus.BUFFERING.equals(currentPlayStatus) ||
			PlaybackController.PlayStatus.FEED_CHANGE.equals(currentPlayStatus) ||
			PlaybackController.PlayStatus.PLAYING.equals(currentPlayStatus)) {
			// Already playing or about to play; nothing to do

		} else if (service.isFeedLoaded()) {
			service.play();
        } else {
            notifyBuffering();

            // No feed is loaded, so station id 1 is loaded with the controller's secondary list
            // id, after BUFFERING has been shown.
            playStation(
                    1L,
                    service.getSecondaryListId());
		}
	}

	/**
	 * Sets the controller's status and sends it at once through setListener, so the head unit sees
	 * BUFFERING ahead of any later status.
	 */
	private void notifyBuffering() {
		service.setPlayStatus2(PlaybackController.PlayStatus.BUFFERING);
		setListener(PlaybackController.PlayStatus.BUFFERING);
	}

	// HEAD UNIT ACTIONS / PAYLOAD HANDLERS

	private void handleGetManageFavoritesInfo(JSONObject arg) {

        // Arguments 0 and 0 ask for the whole list from the start. An exception or null result is
        // reported as ERROR_NO_NETWORK_CONNECTION.
        JSONObject responseObject;
        try {
            responseObject = buildManageFavoritesInfo(0, 0);
        } catch (Exception e) {
            sendAck(PayloadType.GET_MANAGE_FAVORITES_INFO, ErrorCode.ERROR_NO_NETWORK_CONNECTION);
            return;
        }

        if (responseObject == null) {
            sendAck(PayloadType.GET_MANAGE_FAVORITES_INFO, ErrorCode.ERROR_NO_NETWORK_CONNECTION);
            return;
        }

        // The size is compared with mru, but the reply goes out whole either way.
        if (responseObject.toString().getBytes().length > mruSize) {
            // Oversized responses are still sent in one piece
        }

        sendAck(PayloadType.GET_MANAGE_FAVORITES_INFO, ErrorCode.ERROR_SUCCESS);
        if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Sending MANAGE_FAVORITES_INFO =============");
        sendMessage2(responseObject);
    }

	/**
	 * A null reply means the controller has no selected feed, which is answered with
	 * ERROR_END_OF_PLAYLIST.
	 */
	private void handleGetNextPlayingInfo(JSONObject arg) {
        JSONObject responseObject = buildNextPlayingInfo();
		if (responseObject != null) {
			sendAck(PayloadType.GET_NEXT_PLAYING_INFO, ErrorCode.ERROR_SUCCESS);
            if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Sending NEXT_PLAYING_INFO =============");
            sendMessage2(responseObject);

        } else {
            sendAck(PayloadType.GET_NEXT_PLAYING_INFO, ErrorCode.ERROR_END_OF_PLAYLIST);
        }
    }

	/**
	 * The ack goes first, then the status. buildPlaybackStatus reports END_OF_PLAYLIST as STOPPED.
	 */
	private void handleGetPlaybackStatus(JSONObject arg) {
		sendAck(PayloadType.GET_PLAYBACK_STATUS, ErrorCode.ERROR_SUCCESS);
        if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Sending PLAYBACK_STATUS =============");
        sendMessage2(buildPlaybackStatus(service.getPlayStatus2()));
	}

	/**
	 * The ack precedes the info, as in the other GET handlers.
	 */
	private void handleGetNowPlayingInfo(JSONObject arg) {
    	if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Sending NOW_PLAYING_INFO =============");
		sendAck(PayloadType.GET_NOW_PLAYING_INFO, ErrorCode.ERROR_SUCCESS);
		sendMessage2(buildNowPlayingInfo());
	}

	/**
	 * Records the head unit's command limit and starts streaming one NEW_USER_ACTION per station,
	 * one message per ack.
	 */
	private void handleGetNewUserActions(JSONObject arg) {

		try {
			JSONObject stitcherJSON = arg.getJSONObject(PayloadType.GET_NEW_USER_ACTIONS.getFieldName(0));
			// A missing GetNewUserActions object or maxCommands field is answered with
			// ERROR_INVALID_JSON, and the limit keeps its old value.
			maxUserActionCommands = stitcherJSON.getInt(PayloadType.GET_NEW_USER_ACTIONS.getFieldName(1));
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "maxCommands supported: " + maxUserActionCommands);
		} catch (JSONException e) {
			e.printStackTrace();
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "EXCEPTION WHILE PARSING GET_NEW_USER_ACTIONS!!");
			sendAck(PayloadType.GET_NEW_USER_ACTIONS, ErrorCode.ERROR_INVALID_JSON);
			return;
		}

		sendAck(PayloadType.GET_NEW_USER_ACTIONS, ErrorCode.ERROR_SUCCESS);

		if (service.getStationList() == null) {

			if (AppConfig.debugLog) StitcherLogger.d(logTag, "STATION LIST IS NULL! Waiting for STATION_LIST_READY!");
			// The success ack has already been sent; this flag records that no actions could
			// follow yet.
			waitingForStationList = true;
			return;
		}

		// Sends the first station now. handleNewUserActionAck sends each following one when the
		// head unit acks the previous.
		userActionCommandId = 0;
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Sending first - NEW_USER_ACTION =============");
		JSONObject info = buildNewUserAction();
		userActionCommandId++;

		// buildNewUserAction returns null when the station at the index is null or the list is
		// unavailable.
		if (info != null && transport != null) {
			sendMessage2(info);

		} else {

			if (AppConfig.debugLog) StitcherLogger.d(logTag, "SOMETHING IS NULL! Sending RETRY_LATER");

			sendAck(PayloadType.GET_NEW_USER_ACTIONS, ErrorCode.ERROR_RETRY_LATER);
		}
	}

	private void handleUserAction(JSONObject arg) {

		// Commands are refused with ERROR_INTERRUPTED until a head unit type is known, which
		// happens through the constructor or HEAD_UNIT_CAPABILITIES.
		if (PlaybackController.HeadUnitType.UNKNOWN.equals(service.getHeadUnitType())) {
			if (AppConfig.debugLog)
				StitcherLogger.d(logTag, "doPayload_USER_ACTION(): head unit type is not yet known; cannot process user command (ERROR_INTERRUPTED)");
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INTERRUPTED);
			return;
		}

		JSONObject stitcherJSON;
		// Starts at -1 so the check below can tell when no id was read.
		int userCommand = UserCommand.UNKNOWN.getValue();
		try {
			stitcherJSON = arg.getJSONObject(PayloadType.USER_ACTION.getFieldName(0));
			userCommand = stitcherJSON.getInt(PayloadType.USER_ACTION.getFieldName(1));

		} catch (JSONException e) {
			e.printStackTrace();
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_JSON);
			return;
		}

		// -1 only reaches here if the head unit sent it explicitly; a missing commandID throws
		// above.
		if (UserCommand.UNKNOWN.getValue() == userCommand) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "Not able to read command ID from rec'd JSON");
			
			// Unable to read command ID from rec'd JSON
			sendAck(PayloadType.USER_ACTION, ErrorCode.ERROR_INVALID_JSON);
			return;
		}

		doUserCommand(userCommand, arg);
	}

	/**
	 * Answers a menu selection. The element id's type letter picks the path. Stations either play,
	 * re-announce the current one, or wait for STATION_LOADED. Feeds and episodes either play or
	 * return their info. Any other type gets a MENU_ELEMENTS list, chunked when longer than mru.
	 */
	private void handleGetMenuElements(JSONObject arg) {

		// Defaults are restored on every request, so flags from an earlier request do not carry
		// over.
		playOnStationSelect = false;
		playOnFeedSelect = true;

		JSONObject stitcherJSON;
		try {
			stitcherJSON = arg.getJSONObject(PayloadType.GET_MENU_ELEMENTS.getFieldName(0));
		} catch (JSONException e) {

			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING " + PayloadType.GET_MENU_ELEMENTS.getFieldName(0) + " GET_MENU_ELEMENTS!");
			sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_INVALID_JSON);
			return;
		}

		// A missing numElements or startIndex stays 0, and a count of 0 later means the head unit
		// maximum.
		int numElements = 0;
		try {
			numElements = stitcherJSON.getInt(PayloadType.GET_MENU_ELEMENTS.getFieldName(1));
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING " + PayloadType.GET_MENU_ELEMENTS.getFieldName(1) + " GET_MENU_ELEMENTS!");
			e.printStackTrace();
		}

		int startIndex = 0;
		try {
			startIndex = stitcherJSON.getInt(PayloadType.GET_MENU_ELEMENTS.getFieldName(2));
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING " + PayloadType.GET_MENU_ELEMENTS.getFieldName(2) + " GET_MENU_ELEMENTS!");
		}

		// A missing elementID stays empty and is answered with ERROR_UNKNOWN_ERROR below. A
		// present one also becomes currentMenuElementId, which the deferred station menu uses.
		String elementID = "";
		try {
			elementID = stitcherJSON.getString(PayloadType.GET_MENU_ELEMENTS.getFieldName(3));
			currentMenuElementId = elementID;
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING " + PayloadType.GET_MENU_ELEMENTS.getFieldName(3) + " GET_MENU_ELEMENTS!");
		}

		try {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "JSON value for playOnStationSelect: " + stitcherJSON.getString(PayloadType.GET_MENU_ELEMENTS.getFieldName(4)));
			// Any value other than "yes", including a different case, leaves the flag false.
			playOnStationSelect = stitcherJSON.getString(PayloadType.GET_MENU_ELEMENTS.getFieldName(4)).equals("yes");
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING " + PayloadType.GET_MENU_ELEMENTS.getFieldName(4) + " GET_MENU_ELEMENTS!");
		}

        try {
            if (AppConfig.debugLog) StitcherLogger.d(logTag, "JSON value for playOnFeedSelect: " + stitcherJSON.getString(PayloadType.GET_MENU_ELEMENTS.getFieldName(5)));
            // Any value other than "no" keeps feed selection playing.
            playOnFeedSelect = !stitcherJSON.getString(PayloadType.GET_MENU_ELEMENTS.getFieldName(5)).equals("no");
        } catch (JSONException e) {
            if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING " + PayloadType.GET_MENU_ELEMENTS.getFieldName(5) + " GET_MENU_ELEMENTS!");
        }

        if (AppConfig.debugLog) StitcherLogger.d(logTag, "playOnStationSelect: " + playOnStationSelect);
        if (AppConfig.debugLog) StitcherLogger.d(logTag, "playOnFeedSelect: " + playOnFeedSelect);
        if (AppConfig.debugLog) StitcherLogger.d(logTag, "numElements: " + numElements);
        if (AppConfig.debugLog) StitcherLogger.d(logTag, "startIndex: " + startIndex);
        if (AppConfig.debugLog) StitcherLogger.d(logTag, "elementId: " + elementID);

        if (TextUtils.isEmpty(elementID)) {

            sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_UNKNOWN_ERROR);
            return;
        }

        // MenuElementId splits the id into its type letter, id and list id, the same parts
        // MenuElementId.buildId joins.
        MenuElementId id = new MenuElementId(elementID);
        switch (id.type) {

            case 's':

                sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_SUCCESS);

                // A station that appears in the controller's display list is top-level. For such a
                // station playOnStationSelect is ignored, and its feed list is sent instead.
                boolean isTopLevelStation = false;
                List displayList = service.getDisplayList();
                for (Object displayObject : displayList) {
                    if (!(displayObject instanceof Station)) {
                        continue;
                    }

                    Station displayStation = Station.class.cast(displayObject);
                    if ((displayStation.getId() != id.id) || (displayStation.getListId() != id.listId)) {
                        continue;
                    }

                    if (AppConfig.debugLog)
                        StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): this is a top-level station - ignoring playOnStationSelect");
                    isTopLevelStation = true;
                    break;
                }

                if (playOnStationSelect && !isTopLevelStation) {

                    if (AppConfig.debugLog) StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): this is NOT a top-level station - honoring playOnStationSelect");
                    // Selecting the station already playing replays the feed-change sequence
                    // instead of reloading it.
                    if ((id.id == service.getStationId()) && (id.listId == service.getListId())) {
                        sendFeedChangeHack();
                    } else {
                        notifyBuffering();
                        playStation(id.id, id.listId);
                    }

                } else {
                    if (AppConfig.debugLog) StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): protocol menu build MENU ELEMENTS via LOAD_STATION for " + elementID);
                    // The reply is deferred. The station is refreshed, and stationsLoadedReceiver
                    // sends MENU_ELEMENTS once STATION_LOADED arrives, after the success ack
                    // already sent here.
                    menuBuildPending = true;
                    service.refreshStation(id.id, id.listId);
                }

                break;

            case 'f':

                if (playOnFeedSelect) {

                    sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_SUCCESS);

                    Podcast currentFeed = service.getCurrentFeed2();

                    // Re-selecting the current feed replays the feed-change sequence instead of
                    // restarting it.
                    if ((currentFeed != null) && (currentFeed.getPodcastId() == id.id)) {
                        sendFeedChangeHack();

                    } else {
                        if (AppConfig.debugLog)
                            StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): protocol menu play FEED for " + elementID);
                        notifyBuffering();
                        // The feed is played within selectedStation, the station last listed or
                        // loaded.
                        playFeed(selectedStation.getId(), selectedStation.getListId(), id.id);
                    }

                } else {

                    // With playOnFeedSelect off, a feed the controller cannot find gets
                    // ERROR_UNKNOWN_ERROR and no info message.
                    Podcast selectedFeed = service.getFeed(id.id);

                    if (selectedFeed == null) {

                        if (AppConfig.debugLog) StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): protocol menu get FEED INFO for " + elementID + " : selectedFeed = NOT FOUND");
                        sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_UNKNOWN_ERROR);

                    } else {

                        if (AppConfig.debugLog) StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): protocol menu get FEED INFO for " + elementID + " : selectedFeed = " + selectedFeed.toString());
                        sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_SUCCESS);
                        sendMessage2(buildFeedInfo(selectedFeed));
                    }
                }

                break;

            case 'e':

                if (AppConfig.debugLog) StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): protocol menu play EPISODE for " + elementID);

                if (playOnFeedSelect) {

                    sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_SUCCESS);

                    Episode currentEpisode = service.getCurrentEpisode();

                    // Re-selecting the current episode replays the feed-change sequence.
                    if ((currentEpisode != null) && (currentEpisode.getId() == id.id)) {
                        sendFeedChangeHack();

                    } else {
                        if (AppConfig.debugLog) StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): protocol menu play EPISODE for " + elementID);
                        notifyBuffering();
                        // The episode is located in the current playlist by playEpisode, and
                        // selectedStation supplies the station arguments.
                        playEpisode(selectedStation.getId(), selectedStation.getListId(), id.id);
                    }

                } else {
                    Episode episode = service.getEpisode(id.id);

                    if (episode == null) {

                        if (AppConfig.debugLog) StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): protocol menu get EPISODE INFO for " + elementID + " : selectedEpisode = NOT FOUND");
                        sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_UNKNOWN_ERROR);

                    } else {

                        if (AppConfig.debugLog) StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): protocol menu get EPISODE INFO for " + elementID + " : selectedEpisode = " + episode.toString());
                        sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_SUCCESS);
                        sendMessage2(buildEpisodeInfo(episode));
                    }
                }

                break;

            default:

                if (AppConfig.debugLog) StitcherLogger.d(logTag, "doPayload_GET_MENU_ELEMENTS(): protocol menu send MENU ELEMENTS for " + elementID);

                JSONObject responseObject;

                try {
                    // Any exception while building is reported as ERROR_NO_NETWORK_CONNECTION, as
                    // is a null result (an empty parent id, or a missing group or station).
                    responseObject = buildMenuElements(elementID, numElements, startIndex);
                } catch (Exception e) {
                    if (AppConfig.debugLog) StitcherLogger.e(logTag, "build_MENU_ELEMENTS EXCEPTION", e);
                    sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_NO_NETWORK_CONNECTION);
                    return;
                }

                if (null == responseObject) {
                    sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_NO_NETWORK_CONNECTION);
                    return;
                }

                sendAck(PayloadType.GET_MENU_ELEMENTS, ErrorCode.ERROR_SUCCESS);

                // Counters are cleared before the size test, so a chunked menu already in progress
                // is dropped in favour of this one.
                resetMenuState();
                if ((responseObject.toString().getBytes().length > mruSize) && (mruSize != 0)) {
                    pendingMenuElementId = elementID;
                    menuStartIndex = startIndex;
                    menuElementsPerSend = 2;
                    // Example: a request for 0 elements under a parent with 12 children and a
                    // maximum of 35 gives menuElementTotal 12 and menuSendTotal 6, sent two at a
                    // time from startIndex.
                    menuElementTotal = getNumberOfMenuElements2(currentMenuElementId, numElements, 0);
                    menuSendTotal = (menuElementTotal + menuElementsPerSend + 1) / menuElementsPerSend - 1;
                    sendMenuElementsChunk();
                } else {
                    sendMessage2(responseObject);
                }

                break;
        }
    }

	/**
	 * Used when the head unit selects what is already playing. Head units whose name has the
	 * prefix tested here get a FEED_CHANGE status, a blank now-playing message, FEED_CHANGE again
	 * and then the real info. Every head unit then receives the controller's current status.
	 */
	private void sendFeedChangeHack() {
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "sendFeedChangeHack");
		
		if (headUnitName.startsWith("JCI")) {
			
			sendMessage2(buildPlaybackStatus(PlaybackController.PlayStatus.FEED_CHANGE));
			
			// Empty now playing info
			JSONObject info = buildEnvelope(PayloadType.NOW_PLAYING_INFO);
			JSONObject stitcherJSON;
			try {
				stitcherJSON = info.getJSONObject("StitcherPayload");
				
				JSONObject nowPlayingInfo = new JSONObject();
				
				// Empty strings and zeros for every NOW_PLAYING_INFO field blank the display
				// before the real info follows.
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(1), "");
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(2), "");
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(3), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(4), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(5), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(6), "");
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(7), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(8), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(9), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(10), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(11), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(12), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(13), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(14), 0);
				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(15), "");
				
				stitcherJSON.put(PayloadType.NOW_PLAYING_INFO.getFieldName(0), nowPlayingInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendMessage2(info);
			sendMessage2(buildPlaybackStatus(PlaybackController.PlayStatus.FEED_CHANGE));
			sendMessage2(buildNowPlayingInfo());
		}
		
		// Runs for every head unit, not only the prefix-matched ones, so the current status is
		// always re-sent.
		setListener(service.getPlayStatus2());
	}

	private void handleGetNowPlayingArt(JSONObject arg) {

		// A new request cancels any transfer in progress, art or brand image alike, by clearing
		// only the art counters.
		if (isImageTransferInProgress()) {
			StitcherLogger.d(logTag, "New GET_NOW_PLAYING_ART request interrupted image transfer.");
			
			// NEW REQUEST GETS PRIORITY! RESET CHUNK COUNTERS
			resetNowPlayingArtState();
		}

		// Art is refused while nothing is loaded or while buffering.
		if (!service.isFeedLoaded() || PlaybackController.PlayStatus.BUFFERING.equals(service.getPlayStatus2())) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "currentFeed is NULL!");
			sendAck(PayloadType.GET_NOW_PLAYING_ART, ErrorCode.ERROR_NO_FEED_LOADED);
			return;
		}

		sendAck(PayloadType.GET_NOW_PLAYING_ART, ErrorCode.ERROR_SUCCESS);
		// Only the success ack and the fetch request happen here. The chunked transfer itself
		// starts in setAlbumArt.
		service.fetchAlbumArtBitmap2();
	}

	private void handleGetNowPlayingDescription(JSONObject arg) {
		
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Sending NOW_PLAYING_DESCRIPTION =============");
		sendAck(PayloadType.GET_NOW_PLAYING_DESCRIPTION, ErrorCode.ERROR_SUCCESS);
		sendMessage2(buildNowPlayingDescription());
	}

	private void handleGetAppBrandImage(JSONObject arg) {
	
		// The head unit's appBrandImage capability must be "yes".
		if (!appBrandImageSupported) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "===== APP_BRAND_IMAGE NOT SUPPORTED IN HU CAPABILITIES =====");
			sendAck(PayloadType.GET_APP_BRAND_IMAGE, ErrorCode.ERROR_UNKNOWN_ERROR);
			return;
		}

		if (isImageTransferInProgress()) {
			StitcherLogger.d(logTag, "New GET_APP_BRAND_IMAGE request interrupted image transfer.");
			
			// NEW REQUEST GETS PRIORITY! RESET CHUNK COUNTERS
			resetAppBrandImageState();
		}

		sendAck(PayloadType.GET_APP_BRAND_IMAGE, ErrorCode.ERROR_SUCCESS);
		
		// A bundled drawable is decoded and passed to setAppBrandImage, which sends the first
		// chunk. Each APP_BRAND_IMAGE ack then sends the next.
		setAppBrandImage(BitmapFactory.decodeResource(service.getResources(), R.drawable.stitcher_connect_brand_placeholder));
	}

	private void handleUnrecognizedPayload(PayloadType payloadType, JSONObject arg) {
		if (AppConfig.debugLog) StitcherLogger.d(logTag, ">>>>>>>>>>> Error: Unrecognized payloadID: " + payloadType);
		// The ack names the unrecognized pid back to the head unit.
		sendAck(payloadType, ErrorCode.ERROR_INVALID_PID);		
	}

	/**
	 * First step of the handshake. It needs a logged-in user, then acks, makes sure a token exists
	 * and sends APP_CAPABILITIES. The head unit's ack of that message triggers
	 * GET_HEAD_UNIT_CAPABILITIES in handleAppCapabilitiesAck.
	 */
	private void handleGetAppCapabilities(JSONObject arg) {

		// Make sure a user is logged in
		if (!service.isUserLoggedIn()) {

			if (AppConfig.debugLog) StitcherLogger.d(logTag, "NO USER LOGGED IN");
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "===== Sending ERROR ACK for GET_APP_CAPABILITIES =====");

			sendAck(PayloadType.GET_APP_CAPABILITIES, ErrorCode.ERROR_NO_USER_LOGGED_IN);
			// Duration 0, with the disconnect flag set.
			sendAlert(AlertType.ALERT_NO_USER_LOGGED_IN, "No user logged in.", 0, true);
			return;
		}

		if (AppConfig.debugLog) StitcherLogger.d(logTag, "===== Sending Success ACK for GET_APP_CAPABILITIES =====");
		sendAck(PayloadType.GET_APP_CAPABILITIES, ErrorCode.ERROR_SUCCESS);
		
		// The token is created once per instance and reused by every later envelope and by each
		// repeated GET_APP_CAPABILITIES.
		if (token == -1) {
			generateToken();
		}
		
		JSONObject info = buildAppCapabilities();
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Sending APP_CAPABILITIES =============");
		sendMessage2(info);
	}

	private void handleHeadUnitCapabilities(JSONObject arg) {

		// Parsing can fail partway, leaving earlier fields updated; the head unit type is then
		// left as it was.
		if (!parseHeadUnitCapabilities(arg)) {
			sendAck(PayloadType.HEAD_UNIT_CAPABILITIES, ErrorCode.ERROR_INVALID_JSON);
			return;
		}

		sendAck(PayloadType.HEAD_UNIT_CAPABILITIES, ErrorCode.ERROR_SUCCESS);

		if (AppConfig.debugLog) StitcherLogger.d(logTag, "max station count: " + maxMenuElements);

		// Joined as name, underscore, brand; for example "X" and "Y" give "X_Y".
		String huInfo = headUnitName + "_" + vehicleBrand;
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "Send HEAD_UNIT_CONNECTED  with string: " + huInfo);

		// The checks that follow derive the head unit type from the name. GENERIC is set only when
		// no type is stored yet, so a type set by the constructor survives a name that matches
		// nothing.
		PlaybackController.checkProtocolConnection2(huInfo);

		// Notify PlaybackController of head unit type
		if (headUnitName.startsWith("JCI")) {
			service.setHeadUnitType(PlaybackController.HeadUnitType.JCI);
		} else if (headUnitName.contains("LGE")) {
			service.setHeadUnitType(PlaybackController.HeadUnitType.LG);
		} else if (headUnitName.contains("ICR")) {
			service.setHeadUnitType(PlaybackController.HeadUnitType.DELPHI);
		} else if (PlaybackController.HeadUnitType.UNKNOWN.equals(service.getHeadUnitType())) {
			service.setHeadUnitType(PlaybackController.HeadUnitType.GENERIC);
		}

		// Broadcast through StitcherApp once the head unit is known.
		Intent ucIntent = new Intent("GET_NOW_PLAYING_INFO");
		StitcherApp.broadcast(ucIntent);
	}

	private void handleHeadUnitBrandImage(JSONObject arg) {
		// Incoming head unit brand images are always refused with ERROR_UNKNOWN_ERROR.
		sendAck(PayloadType.HEAD_UNIT_BRAND_IMAGE, ErrorCode.ERROR_UNKNOWN_ERROR);
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== HEAD_UNIT_BRAND_IMAGE NOT IMPLEMENTED! =============");
	}

	private void handleNewUserActionAck(JSONObject arg) {
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Ack For NEW_USER_ACTION =============");
        if (AppConfig.debugLog) StitcherLogger.d(logTag, "userActionCommandID: " + userActionCommandId);
        if (AppConfig.debugLog) StitcherLogger.d(logTag, "huMaxCommands: " + maxUserActionCommands);
        if (AppConfig.debugLog) StitcherLogger.d(logTag, "stationList.size(): " + service.getStationList().size());
		
		// A maxCommands of 0 means no limit. Example with 4 stations and a limit of 3: indexes 0,
		// 1 and 2 are sent, and the ack after index 2 finds the counter at 3 and stops.
		if ((maxUserActionCommands == 0 || userActionCommandId < maxUserActionCommands) &&
			(userActionCommandId < service.getStationList().size())) {

            if (AppConfig.debugLog) StitcherLogger.d(logTag, "========== Sending #" + userActionCommandId + " - NEW_USER_ACTION =========");
            JSONObject info = buildNewUserAction();
            userActionCommandId++;
            sendMessage2(info);

		} else {

            if (AppConfig.debugLog) StitcherLogger.d(logTag, "========== Finished Sending NEW_USER_ACTIONS!! =========");
		}
	}

	private void handleAppCapabilitiesAck(JSONObject arg) {
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Ack For APP_CAPABILITIES =============");
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Sending GET_HEAD_UNIT_CAPABILITIES =============");

		// Marked before sending, so a repeated ack of APP_CAPABILITIES is ignored in
		// handleAckPacket.
		appCapabilitiesSent = true;
		JSONObject info = buildEnvelope(PayloadType.GET_HEAD_UNIT_CAPABILITIES);
		sendMessage2(info);
	}

	private void handleNowPlayingArtAck(JSONObject arg) {

		if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Ack For NOW_PLAYING_ART =============");
		// The check covers both image transfers. The index was advanced after the last send, so
		// for 3 chunks the ack of the third finds 3 of 3 and ends the transfer.
		if (isImageTransferInProgress()) {

			// >>>>>>>>>>>>>>>>>>>>> CONTINUE SENDING REMAINING CHUNKS
			sendNowPlayingArtChunk();

		} else {

			// DONE SENDING ALL THE CHUNKS! CLEANUP
			resetNowPlayingArtState();

			if (AppConfig.debugLog) StitcherLogger.d(logTag, "========== Finished Sending NOW_PLAYING_ART =========");
		}
	}

    private void handleMenuElementsAck(JSONObject arg) {

        if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Ack For MENU_ELEMENTS =============");
        // For 7 elements sent two at a time, menuSendTotal is 4, so the fourth ack finds 4 of 4
        // and cleans up.
        if (hasMenuSendsRemaining()) {

            // >>>>>>>>>>>>>>>>>>>>> CONTINUE SENDING REMAINING CHUNKS
            sendMenuElementsChunk();

        } else {

            // DONE SENDING ALL THE CHUNKS! CLEANUP
            resetMenuState();

            if (AppConfig.debugLog) StitcherLogger.d(logTag, "========== Finished Sending  MENU_ELEMENTS!! =========");
        }
    }

    private void handleAppBrandImageAck(JSONObject arg) {

        if (AppConfig.debugLog) StitcherLogger.d(logTag, "============== Ack For APP_BRAND_IMAGE =============");

        if (isImageTransferInProgress()) {

            // >>>>>>>>>>>>>>>>>>>>> CONTINUE SENDING REMAINING CHUNKS
            sendAppBrandImageChunk();

        } else {

            // DONE SENDING ALL THE CHUNKS! CLEANUP
            resetAppBrandImageState();

            if (AppConfig.debugLog) StitcherLogger.d(logTag, "========== Finished Sending APP_BRAND_IMAGE!! =========");
        }
    }

	// GENERIC ACTIONS
	@Override
	public void onStart() {

		// Tears the session down. Playback is paused, the station receiver unregistered, and chunk
		// state and input buffer cleared. The controller then saves and restores its state, drops
		// its receivers and is released, so init needs a new controller through setService first.
		synchronized (this) {

			if (AppConfig.debugLog) StitcherLogger.d(logTag, "close()...");
			
			if (service != null) {

				if (AppConfig.debugLog) StitcherLogger.d(logTag, "stopping elapsedTime/buffering...");
				service.pausePlayback();
			}
			
			// Unregistered before service is cleared, so no broadcast reaches a receiver that
			// reads a null service.
			stationsLoadedReceiver.unregisterLocalReceiver();

            resetMenuState();
            resetAppBrandImageState();
			resetNowPlayingArtState();

            buffer = new byte[0];

			if (service != null) {
	    		
	    		// Persist state
				service.commitPreferences();
				
				// Restore saved state
				service.restoreSavedState();

				// Unregister broadcast receivers
				service.unregisterReceivers();

				// Clear vars
				service = null;
			}
		}
	}

	/**
	 * Prepares a new session. It empties the input buffer and chunk counters, asks the controller
	 * to save and clear its state, and starts listening for STATION_LOADED. service must be set
	 * before this call.
	 */
	@Override
	public void init() {
        buffer = new byte[0];

		resetNowPlayingArtState();
        resetAppBrandImageState();
		resetMenuState();
		
		service.saveAndClearState();

        // Start listening for station broadcasts
        stationsLoadedReceiver.registerLocalReceiver();
    }

	// UTILS
	private void playFeed(long sid, long slid, long fid){
		
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "protocolPlayFeed(): sid = " + sid +
				" : slid = " + slid + " : fid = " + fid);
		
	    // The controller loads the station and list, then plays the given feed.
	    service.loadStationAndPlay2(sid, slid, fid);
	}

	/**
	 * Only asks the controller to load the station and list; no feed is named.
	 */
	private void playStation(long sid, long slid) {

        service.loadStation(sid, slid);
    }

	private void playEpisode(long sid, long slid, long fid) {
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "protocolPlayEpisode - episodeId: " + fid);

		// The current playlist is read with the offline flag false.
		List episodes = service.getCurrentPlayList2(false);
		int index = 0;

		// When the id is not found, index stays 0, so playback starts at the first playlist entry.
		for (int i = 0; i < episodes.size(); i++) {
			Episode iEpisode = (Episode) episodes.get(i);

			if (iEpisode.getId() == fid) {
				index = i;
				break;
			}
		}

		service.playFromPlaylist(index);
	}

	/**
	 * nextInt(max + min) is nextInt(99999), so the token lies from 0 to 99998 and never equals its
	 * starting value of -1.
	 */
	private void generateToken(){
		final int min = 0;
		final int max = 99999;
		Random random = new SecureRandom();
		
		token = random.nextInt(max + min);
	}

	private boolean isAirbiquityHeadUnit() {

        // True only for the head unit type set in the constructor for the special transport. A
        // null service also gives false.
        return ((service != null) && (PlaybackController.HeadUnitType.AIRBIQUITY.equals(service.getHeadUnitType())));
    }

	// IMAGE HANDLING TOOLS
	/**
	 * Scales the bitmap to the head unit image size and encodes it as Base64.
	 */
	private EncodedBitmap bitmapToBase64Bytes2 (Bitmap bitmap) {

		// Scales by the smaller of the two ratios so the image fits the head unit box with its
		// aspect ratio kept. Example: a 200 by 200 box and an 800 by 400 bitmap give ratios 0.25
		// and 0.5, so scale 0.25 and 200 by 100 pixels.
		ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
		int quality = 50;
		String format;

		try {

			float ratioWidth = (float) headUnitImageSize.x / bitmap.getWidth();
			float ratioHeight = (float) headUnitImageSize.y / bitmap.getHeight();
			float ratioScale = (ratioWidth <= ratioHeight) ? ratioWidth : ratioHeight;

			if (AppConfig.debugLog) StitcherLogger.d(logTag, "bitmapToBase64Bytes(): ratioWidth = " + ratioWidth +
					" : ratioHeight = " + ratioHeight + " : ratioScale = " + ratioScale);

			Matrix matrix = new Matrix();
			matrix.postScale(ratioScale, ratioScale);
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			// Quality 50 only affects JPEG, since PNG compression is lossless.
			if (imageFormats.contains("png")) {

				if (AppConfig.debugLog) StitcherLogger.d(logTag, "huCapabilities supports PNG");
				resizedBitmap.compress(Bitmap.CompressFormat.PNG, quality, byteArrayBitmapStream);
				format = "png";
			} else {

				if (AppConfig.debugLog) StitcherLogger.d(logTag, "huCapabilities supports JPEG");
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayBitmapStream);
				format = "jpg";
			}

		} catch (Exception e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "bitmapToBase64Bytes() EXCEPTION = ", e);
			// Any failure, including capabilities never received, leaves the format empty.
			// Whatever bytes were written, possibly none, are still encoded.
			format = "";
		}
		byte[] byteArray = byteArrayBitmapStream.toByteArray();

		// NO_WRAP keeps the Base64 output free of line breaks, so chunks can be cut at any byte.
		return new EncodedBitmap (Base64.encode(byteArray, Base64.NO_WRAP), format);
	}

	/**
	 * Error codes carried in the errorCode field of ACK_PACKET. ERROR_SUCCESS, value 0, is the
	 * positive ack.
	 */
	public enum ErrorCode {
		ERROR_SUCCESS (0),
		ERROR_INVALID_JSON (1),
		ERROR_INVALID_PID (2),
		ERROR_INVALID_TOKEN (3),
		ERROR_INVALID_USERCMD (4),
		ERROR_RETRY_LATER (5),
		ERROR_INTERRUPTED (6),
		ERROR_UNKNOWN_ERROR (7),
		ERROR_NO_NETWORK_CONNECTION (8),
		ERROR_NO_USER_LOGGED_IN (9),
		ERROR_END_OF_PLAYLIST (10),
		ERROR_NO_FEED_LOADED (11),
		UNKNOWN (-1);

		private ErrorCode(int value) {
			this.value = value;
		}

		private int value;

		public int getValue() {

			return value;
		}
	}

	/**
	 * Codes carried in the alertCode field of ALERT_MESSAGE.
	 */
	public enum AlertType {

		ALERT_CUSTOM (0),
		ALERT_BOOKMARK (1),
		ALERT_REMOVED_BOOKMARK (2),
		ALERT_SKIPPED_FORWARD (3),
		ALERT_SKIPPED_BACKWARD (4),
		ALERT_THIRTY_BACK (5),
		ALERT_THUMBS_UP (6),
		ALERT_THUMBS_DOWN (7),
		ALERT_ADDED_TO_FAVORITES (8),
		ALERT_REMOVED_FROM_FAVORITES (9),
		ALERT_NO_NETWORK_CONNECTION (10),
		ALERT_END_OF_PLAYLIST (11),
		ALERT_STITCHER_IS_READY (12),
		ALERT_NO_USER_LOGGED_IN (13),
		ALERT_PLEASE_SEE_DEVICE (14),
		ALERT_UNKNOWN_ERROR (15),
		UNKNOWN (-1);

		private AlertType(int value) {
			this.value = value;
		}
		private int value;

		public int getValue() {
			return value;
		}
	}

	/**
	 * Command ids carried in USER_ACTION. Ids from FIRST_NEW_USER_ACTION upward stand for stations
	 * offered through NEW_USER_ACTION rather than for a fixed constant.
	 */
	public enum UserCommand {

		USER_PLAY (5),
		USER_PAUSE (6),
		USER_PLAY_PAUSE_TOGGLE (7),
		USER_SKIP_FORWARD (8),
		USER_SKIP_BACKWARD (9),
		USER_FAVORITE (10),
		USER_UNFAVORITE (11),
		USER_BOOKMARK (12),
		USER_DELETE_BOOKMARK (13),
		USER_THUMBS_UP (14),
		USER_THUMBS_DOWN (15),
		USER_THIRTY_BACK (16),
		FIRST_NEW_USER_ACTION (100),
		UNKNOWN (-1);

		private UserCommand(int value) {
			this.value = value;
		}
		private int value;

		public static UserCommand fromValue(int newValue) {

			// Linear scan over the constants; an unmatched id returns UNKNOWN.
			for (UserCommand iCommand : UserCommand.values()) {
				if (iCommand.getValue() == newValue) {
					return iCommand;
				}
			}

			return UserCommand.UNKNOWN;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Wire pid of each message and, for payloads with a body, the key names of that body. Index 0
	 * is the body's own key inside StitcherPayload, and indexes 1 onward are its fields in the
	 * order the build and parse methods use them.
	 */
	public enum PayloadType {

		GET_APP_CAPABILITIES (1),
		APP_CAPABILITIES (2,
				/* DATA */"AppCapabilities",
				/* 1 */ "appName",
				/* 2 */ "appVersion",
				/* 3 */ "osName",
				/* 4 */ "osVersion",
				/* 5 */ "likeDislike",
				/* 6 */ "thirtySecBack",
				/* 7 */ "seekNext",
				/* 8 */ "seekPrevious",
				/* 9 */ "serviceConnected"),

		GET_HEAD_UNIT_CAPABILITIES (3),
		HEAD_UNIT_CAPABILITIES (4,
				/* DATA */ "HeadUnitCapabilities",
				/* 1 */ "huName",
				/* 2 */ "huVersion",
				/* 3 */ "vehicleBrand",
				/* 4 */ "huBrandImage",
				/* 5 */ "appBrandImage",
				/* 6 */ "voiceRecognition",
				/* 7 */ "menuHierarchy",
				/* 8 */ "maxMenuElements",
                /* 9 */ "imageFormats",
                /*10 */ "mru",
				/*11 */ "huLanguage",
				/*12 */ "huCountry",
				/*13 */ "imageSize"),

		GET_HEAD_UNIT_BRAND_IMAGE (5),
		HEAD_UNIT_BRAND_IMAGE (6,
				/* DATA */ "HeadUnitBrandImage",
				/* 1 */ "huBrandImageTotal",
				/* 2 */ "huBrandImageIndex",
				/* 3 */ "format",
				/* 4 */ "imageData"),

		GET_APP_BRAND_IMAGE (7),
		APP_BRAND_IMAGE (8,
				/* DATA */ "AppBrandImage",
				/* 1 */ "appBrandImageTotal",
				/* 2 */ "appBrandImageIndex",
				/* 3 */ "format",
				/* 4 */ "imageData"),

		GET_NEW_USER_ACTIONS (9,
				/* DATA */ "GetNewUserActions",
				/* 1 */ "maxCommands"),

		NEW_USER_ACTION (10,
				/* DATA */ "NewUserAction",
				/* 1 */ "commandID",
				/* 2 */ "label",
				/* 3 */ "VR",
				/* 4 */ "newUserTotal",
				/* 5 */ "newUserIndex"),

		USER_ACTION (16,
				/* DATA */ "UserAction",
				/* 1 */ "commandID"),

		ACK_PACKET (17,
				/* DATA */ "AckPacket",
				/* 1 */ "ackPid",
				/* 2 */ "errorCode"),

		ALERT_MESSAGE (18,
				/* DATA */ "AlertMessage",
				/* 1 */ "alertCode",
				/* 2 */ "duration",
				/* 3 */ "message",
				/* 4 */ "disconnect"),

		MENU_FEED_INFO (19,
				/* DATA */ "MenuFeedInfo",
				/* 1 */ "title",
				/* 2 */ "datePublished",
				/* 3 */ "duration",
				/* 4 */ "numSegments",
				/* 5 */ "segmentIndex",
				/* 6 */ "stationTitle",
				/* 7 */ "favorite",
				/* 8 */ "thumbs",
				/* 9 */ "liveFeed",
				/*10 */ "canFavorite",
				/*11 */ "canLikeDislike",
				/*12 */ "canThirtySecBack",
				/*13 */ "canSeekNext",
				/*14 */ "canSeekPrevious",
				/*15 */ "description"),

		GET_MENU_ELEMENTS (20,
				/* DATA */ "GetMenuElements",
				/* 1 */ "numElements",
				/* 2 */ "startIndex",
				/* 3 */ "elementID",
				/* 4 */ "playOnStationSelect",
				/* 5 */ "playOnFeedSelect"),

		MENU_ELEMENTS (21,
				/* DATA */ "MenuElements",
				/* 1 */ "parentElementID",
				/* 2 */ "totalNumElements",
				/* 3 */ "numElements",
				/* 4 */ "startIndex",
				/* 5 */ "childElementIDs",
				/* 6 */ "childElementLabels",
				/* 7 */ "childElementTypes"),

		GET_NOW_PLAYING_INFO (25),
		GET_NOW_PLAYING_DESCRIPTION (26),
		GET_NOW_PLAYING_ART (27),
		GET_NEXT_PLAYING_INFO (28),
		GET_PLAYBACK_STATUS (29),
		GET_MANAGE_FAVORITES_INFO (30),
		SAVE_MANAGE_FAVORITES_INFO (31,
				/* DATA */ "SaveManageFavoritesInfo",
				/* 1 */ "totalNumElements",
				/* 2 */ "numElements",
				/* 3 */ "startIndex",
				/* 4 */ "favoriteElementValues"),

		NOW_PLAYING_INFO (45,
				/* DATA */ "NowPlayingInfo",
				/* 1 */ "title",
				/* 2 */ "datePublished",
				/* 3 */ "duration",
				/* 4 */ "numSegments",
				/* 5 */ "segmentIndex",
				/* 6 */ "stationTitle",
				/* 7 */ "favorite",
				/* 8 */ "thumbs",
				/* 9 */ "liveFeed",
				/*10 */ "canFavorite",
				/*11 */ "canLikeDislike",
				/*12 */ "canThirtySecBack",
				/*13 */ "canSeekNext",
				/*14 */ "canSeekPrevious",
				/*15 */ "description"),

		NOW_PLAYING_DESCRIPTION (46,
				/* DATA */ "NowPlayingDescription",
				/* 1 */ "description"),

		NOW_PLAYING_ART (47,
				/* DATA */ "NowPlayingArt",
				/* 1 */ "artTotal",
				/* 2 */ "artIndex",
				/* 3 */ "format",
				/* 4 */ "imageData"),

		NEXT_PLAYING_INFO (48,
				/* DATA */ "NextPlayingInfo",
				/* 1 */ "title",
				/* 2 */ "duration",
				/* 3 */ "datePublished"),

		PLAYBACK_STATUS (49,
				/* DATA */ "PlaybackStatus",
				/* 1 */ "statusID",
				/* 2 */ "statusName",
				/* 3 */ "serviceConnected"),

		MANAGE_FAVORITES_INFO (50,
				/* DATA */ "ManageFavoritesInfo",
				/* 1 */ "totalNumElements",
				/* 2 */ "numElements",
				/* 3 */ "startIndex",
				/* 4 */ "favoriteElementLabels",
				/* 5 */ "favoriteElementValues"),

		ELAPSED_TIME (60,
				/* DATA */ "ElapsedTime",
				/* 1 */ "seconds"),

		BUFFERING (61,
				/* DATA */ "Buffering",
				/* 1 */ "percent"),

		UNKNOWN (-1);

		/**
		 * Payloads built with this constructor have no field names, so getFieldName returns "" for
		 * them.
		 */
		private PayloadType(int value) {
			this.id = value;
		}

		private PayloadType(int value, String... names) {
			this.id = value;
			this.fieldNames = names;
		}

		/**
		 * Linear scan; an unknown pid maps to UNKNOWN, whose id of -1 falls outside the range
		 * accepted by handleJson.
		 */
		public static PayloadType fromId(int type) {

			for (PayloadType iPayloadType : PayloadType.values()) {
				if (iPayloadType.id == type) {
					return iPayloadType;
				}
			}

			return PayloadType.UNKNOWN;
		}

		/**
		 * The ID.
		 */
		private int id;

		/**
		 * The field names.
		 */
		private String[] fieldNames;

		public int getId() {
			return id;
		}

		/**
		 * Gets the field name.
		 *
		 * @param index the index
		 * @return the field name
         */
		public String getFieldName(int index) {
			// Out-of-range indexes and name-less payloads yield "" instead of throwing.
			if ((fieldNames != null) && (index < fieldNames.length)) {
				return fieldNames[index];
			}

			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR: request exceded jsonStrings array.");
			return "";
		}
	}

	/**
	 * Base64-encoded image data and its format.
	 */
	private class EncodedBitmap {

		/** The data. */
		public byte[] data;

		/** The format. */
		public String format;

		/**
		 * Instantiates a new encoded bitmap.
		 *
		 * @param d the encoded data
		 * @param s the format
         */
		public EncodedBitmap(byte[] d, String s) {
			// data holds Base64 bytes, which are ASCII, so new String on a slice of them keeps the
			// text intact.
			data = d;
			format = s;
		}
	}

	/**
	 * Sends a menu chunk.
	 */
	protected void sendMenuElementsChunk() {

		if (AppConfig.debugLog) StitcherLogger.d(logTag, "========== Sending MENU_ELEMENTS (" + (menuSendIndex + 1) + " of " + menuSendTotal + ") : # elements = " + menuElementTotal + " : # elements per send = " + menuElementsPerSend);

		// The last piece is shortened to the remainder. With 7 elements the fourth piece has 2*4 =
		// 8 > 7, so it is cut to 7 % 2 = 1 element at start 6.
		if (menuElementsPerSend * (menuSendIndex + 1) > menuElementTotal) {
			menuElementsPerSend = menuElementTotal % menuElementsPerSend;
		}

		sendMessage2(buildMenuElements(pendingMenuElementId, menuElementsPerSend, menuStartIndex));

		// The running start index and piece count prepare the next call, made from
		// handleMenuElementsAck.
		menuStartIndex += menuElementsPerSend;
		menuSendIndex++;
	}

	/**
	 * Handle ack packet.
	 *
	 * @param arg the arg
     */
	private void handleAckPacket(JSONObject arg) {

		JSONObject stitcherJSON;
		PayloadType ackPayloadType = PayloadType.UNKNOWN;

		// A malformed ack leaves ackPayloadType as UNKNOWN, which the default case ignores. Only
		// the acked pid decides what happens next.
		try {
			stitcherJSON = arg.getJSONObject(PayloadType.ACK_PACKET.getFieldName(0));
			ackPayloadType = PayloadType.fromId(stitcherJSON.getInt(PayloadType.ACK_PACKET.getFieldName(1)));
			stitcherJSON.getInt(PayloadType.ACK_PACKET.getFieldName(2));
		} catch (JSONException e) {
			StitcherLogger.d(logTag, "doPayload_ACK_PACKET: ", e);
		}

		switch (ackPayloadType) {
			// Only the first APP_CAPABILITIES ack continues the handshake.
			case APP_CAPABILITIES: if (!appCapabilitiesSent) {handleAppCapabilitiesAck(arg);} break;
			case NEW_USER_ACTION: handleNewUserActionAck(arg); break;
			case APP_BRAND_IMAGE: handleAppBrandImageAck(arg); break;
			case NOW_PLAYING_ART: handleNowPlayingArtAck(arg); break;
			case MENU_ELEMENTS: handleMenuElementsAck(arg); break;
			default:
				break;
		}
	}

	/**
	 * Checks if image transfer is in progress.
	 *
	 * @return true, if image transfer is in progress
     */
	private boolean isImageTransferInProgress() {
        // True while either image has chunks left.
        return (artChunkIndex < artChunkCount) || (brandImageChunkIndex < brandImageChunkCount);
    }

	/**
	 * Resets Now Playing Art chunk counters.
     */
	private void resetNowPlayingArtState() {

        // Zeroing both counters also ends the in-progress test for art.
        artChunkIndex = 0;
        artChunkCount = 0;
        nowPlayingArtBytes = null;
        artFormat = "";
	}

	/**
	 * Resets menu state.
	 */
	private void resetMenuState() {

		menuStartIndex = 0;
        menuElementsPerSend = 0;
        menuElementTotal = 0;
        menuSendIndex = 0;
        menuSendTotal = 0;
	}

	/**
	 * Checks for menu sends remaining.
	 *
	 * @return true, if successful
     */
	private boolean hasMenuSendsRemaining() {

		// True while pieces of a chunked menu remain unsent.
		return menuSendIndex < menuSendTotal;
	}

	/**
	 * The Class ParseException.
	 */
	public class ParseException extends Exception {
		
		/**
		 * Instantiates a new parse exception.
		 *
		 * @param exceptionMessage the exception message
         */
		public ParseException(String exceptionMessage) {
			// Thrown by the scanner methods. nextJsonObject catches it together with index errors,
			// and either means no complete object yet.
			super(exceptionMessage);
		}
	}

	public void sendAlert(AlertType alertType, String message, int duration, boolean disconnect){
		synchronized (this) {
			if (AppConfig.debugLog)
				StitcherLogger.d(logTag, "SENDING ALERT with code: " + alertType + " - " + message);
			// Negative durations become 0. setListener passes -1 for the end-of-playlist alert.
			if (duration < 0) {
				duration = 0;
			}

			sendMessage2(buildAlertMessage(alertType, duration, message, disconnect));
		}
	}

	/**
	 * Sends a playback status to the head unit. Nothing is sent without a controller or a known
	 * head unit type. UNKNOWN is replaced by the controller's status, and UNKNOWN or NOT_CONNECTED
	 * become STOPPED. END_OF_PLAYLIST additionally raises an alert, and PLAYING is followed by
	 * fresh now-playing info.
	 */
	@Override
	public void setListener (PlaybackController.PlayStatus status) {

		synchronized (this) {

			// 1 -- Make sure protocol interface is valid
			if (service == null) {
				if (AppConfig.debugLog) StitcherLogger.d(logTag, "sendPlayerStatus(): protocolInterface is null; cannot send player status");
				return;
			}

			// 2 -- Make sure head unit type has been determined
			if (PlaybackController.HeadUnitType.UNKNOWN.equals(service.getHeadUnitType())) {
				if (AppConfig.debugLog)
					StitcherLogger.d(logTag, "sendPlayerStatus(): head unit type is not yet known; cannot send player status");
				return;
			}

			// 3 -- Make sure there's a valid play status
			if (PlaybackController.PlayStatus.UNKNOWN.equals(status)) {
				// The controller's status may itself be UNKNOWN, which the next step converts to
				// STOPPED.
				status = service.getPlayStatus2();
			}

			// 4 -- Convert an UNKNOWN or NOT_CONNECTED state into STOPPED
			if (PlaybackController.PlayStatus.UNKNOWN.equals(status) ||
					PlaybackController.PlayStatus.NOT_CONNECTED.equals(status)) {
				status = PlaybackController.PlayStatus.STOPPED;
			}

			if (AppConfig.debugLog) StitcherLogger.d(logTag, "sendPlayerStatus(): " + status.name() + " (" + status.getValue() + ")");

			// 5 -- LG & Delphi: send elapsed 0, PLAYING and PAUSED before a stop
			if ( ((PlaybackController.HeadUnitType.LG.equals(service.getHeadUnitType())) ||
                  (PlaybackController.HeadUnitType.DELPHI.equals(service.getHeadUnitType()))) &&
				 ((PlaybackController.PlayStatus.END_OF_PLAYLIST.equals(status)) ||
				  (PlaybackController.PlayStatus.STOPPED.equals(status))) ) {

				// For the two head unit types tested here, a stop is preceded by elapsed time 0,
				// PLAYING and PAUSED.
				sendMessage2(buildElapsedTime(0));
				sendMessage2(buildPlaybackStatus(PlaybackController.PlayStatus.PLAYING));
				sendMessage2(buildPlaybackStatus(PlaybackController.PlayStatus.PAUSED));
			}

			// 6 -- Send update to car
			sendMessage2(buildPlaybackStatus(status));

			// buildPlaybackStatus has already reported END_OF_PLAYLIST as STOPPED, so this alert
			// is how the head unit learns that the playlist ended.
			if (PlaybackController.PlayStatus.END_OF_PLAYLIST.equals(status)) {

				sendAlert(AlertType.ALERT_END_OF_PLAYLIST, context.getString(R.string.car_end_of_playlist), -1, false);

			} else if (PlaybackController.PlayStatus.PLAYING.equals(status)) {

				sendMessage2(buildNowPlayingInfo());
			}
		}
	}

	/**
	 * Builds the now playing info.
	 *
	 * @return the JSON object
     */
	private JSONObject buildNowPlayingInfo () {

		JSONObject result = buildEnvelope(PayloadType.NOW_PLAYING_INFO);

		try {

			// Favoriting and like/dislike are offered only when not offline. Thirty-second back
			// and seek-next need a non-live feed, and seek-next also needs a skippable episode.
			boolean isOffline = service.getPreferences().isOffline();
			boolean canFavorite = !isOffline && service.isFeedLoaded() && service.canFavorite();
			boolean canLikeDislike = !isOffline && service.isFeedLoaded() && service.isOnDemand();
			boolean canThirtySecBack = service.isFeedLoaded() && !service.isLive();
			boolean canSeekNext = service.isFeedLoaded() && !service.isLive() && service.isSkippable();

			JSONObject stitcherJSON = result.getJSONObject("StitcherPayload");
			JSONObject nowPlayingInfo = new JSONObject();
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(1), service.getShowTitle());
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(2), service.getDateString());
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(3), service.getDuration());
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(4), 0);
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(5), 0);
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(6), service.getStationTitle());
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(7), service.isFavorite() ? 1 : 0);
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(8), service.getEpisodeRating());
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(9), service.isLive() ? 1 : 0);
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(10), canFavorite ? 1 : 0);
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(11), canLikeDislike ? 1 : 0);
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(12), canThirtySecBack ? 1 : 0);
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(13), canSeekNext ? 1 : 0);
			nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(14), 0);

			// The description field carries the controller's episode title.
			String fromHtmlString = service.getEpisodeTitle();

			// Limiting String length for LG and JCI to 1024 characters
			if (headUnitName.contains("LGE") || headUnitName.startsWith("JCI")) {
				// Head unit names matching either pattern tested here get at most the first 1024
				// characters; shorter strings pass unchanged.
				int max = 1024;

				String trimmedString = fromHtmlString.substring(0, Math.min(max, fromHtmlString.length()));

				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(15), trimmedString);
			} else {

				nowPlayingInfo.put(PayloadType.NOW_PLAYING_INFO.getFieldName(15), fromHtmlString);
			}

			stitcherJSON.put(PayloadType.NOW_PLAYING_INFO.getFieldName(0), nowPlayingInfo);

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Parses HEAD_UNIT_CAPABILITIES.
	 *
	 * @param coreJSON the payload
	 * @return boolean the result
     */
	private boolean parseHeadUnitCapabilities (JSONObject coreJSON) {
		// Fills the head unit fields from HeadUnitCapabilities. A missing name, brand, one of the
		// three yes/no flags, the image formats or mru returns false, leaving fields read before
		// that point updated. maxMenuElements and the image size fall back to defaults instead.
		JSONObject headUnitCapabilities;
		try {
			headUnitCapabilities = coreJSON.getJSONObject(PayloadType.HEAD_UNIT_CAPABILITIES.getFieldName(0));
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING HEAD_UNIT_CAPABILITIES - huCap");
			return false;
		}
		
		try {
			headUnitName = headUnitCapabilities.getString(PayloadType.HEAD_UNIT_CAPABILITIES.getFieldName(1));
			if (headUnitName == null) {
				headUnitName = "";
			}			
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING HEAD_UNIT_CAPABILITIES - huName");
			return false;
		}
		
		try {
			vehicleBrand = headUnitCapabilities.getString(PayloadType.HEAD_UNIT_CAPABILITIES.getFieldName(3));
			if (vehicleBrand == null) {
				vehicleBrand = "";
			}			
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING HEAD_UNIT_CAPABILITIES - vehicleBrand");
			return false;
		}	
		
		try {
		    // Only the exact string "yes" enables a flag.
		    headUnitSupportsBrandImage = headUnitCapabilities.getString(PayloadType.HEAD_UNIT_CAPABILITIES.getFieldName(4)).equals("yes");
		} catch (JSONException e) {
		    if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING HEAD_UNIT_CAPABILITIES - huBrandImage");
		    return false;
		}
		
		try {
		    appBrandImageSupported = headUnitCapabilities.getString(PayloadType.HEAD_UNIT_CAPABILITIES.getFieldName(5)).equals("yes");
		} catch (JSONException e) {
		    if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING HEAD_UNIT_CAPABILITIES - huAppImage");
		    return false;
		}
		
		try {
		    voiceRecognitionSupported = headUnitCapabilities.getString(PayloadType.HEAD_UNIT_CAPABILITIES.getFieldName(6)).equals("yes");
		} catch (JSONException e) {
		    if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING HEAD_UNIT_CAPABILITIES - huVoiceRecog");
		    return false;
		}
		
		try {
		    maxMenuElements = headUnitCapabilities.getInt(PayloadType.HEAD_UNIT_CAPABILITIES.getFieldName(8));
		} catch (JSONException e) {
		    // Missing field: fall back to a default value
		    if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING HEAD_UNIT_CAPABILITIES - huMaxElements");
		    if (AppConfig.debugLog) StitcherLogger.d(logTag, "Setting huMaxElements default to 35.");
		    maxMenuElements = 35;
		}
		
		try {
		    imageFormats = new ArrayList<>();
            // Names containing the substring tested here are limited to JPEG, and the head unit's
            // imageFormats array is not read for them.
            if (headUnitName.contains("ICR")) {

                imageFormats.add("jpg");
            } else {

                JSONArray imageFormatsJSON = headUnitCapabilities.getJSONArray(PayloadType.HEAD_UNIT_CAPABILITIES.getFieldName(9));
                for (int i = 0; i < imageFormatsJSON.length(); ++i) {

                    imageFormats.add(imageFormatsJSON.getString(i));
                }
            }
		} catch (JSONException e) {
		    if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING HEAD_UNIT_CAPABILITIES - huImageFormats", e);
		    return false;
		}

		try {
			JSONArray imageSizeJSON = headUnitCapabilities.getJSONArray(PayloadType.HEAD_UNIT_CAPABILITIES.getFieldName(13));
			// The first two entries of imageSize are width and height.
			headUnitImageSize = new Point(imageSizeJSON.getInt(0), imageSizeJSON.getInt(1));
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING HEAD_UNIT_CAPABILITIES - huImageSize");
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "Setting huImageSize default to 200 x 200 pixels.");
			headUnitImageSize = new Point(200, 200);
		}

		try {
		    mruSize = headUnitCapabilities.getInt(PayloadType.HEAD_UNIT_CAPABILITIES.getFieldName(10));
		} catch (JSONException e) {
		    if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING HEAD_UNIT_CAPABILITIES - huMRU");
		    return false;
		}
		
		return true;
	}

	/**
	 * Builds MENU_ELEMENTS PAYLOAD.
	 *
	 * @param parentId the parent id
	 * @param requestedNumElements the requested num elements
	 * @param startIndex the start index
	 * @return the JSON object
     */
	private JSONObject buildMenuElements (String parentId, int requestedNumElements, int startIndex) {

		// Builds one page of a menu: parentId names the list, requestedNumElements the page size
		// (0 meaning the maximum) and startIndex its first entry. An empty parent id returns null,
		// as does a missing group or station.
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: elementId = " + parentId +
				" : numElements = " + requestedNumElements + " : startIndex = " + startIndex);

		if (TextUtils.isEmpty(parentId)) {
			return null;
		}
		
		JSONObject result = buildEnvelope(PayloadType.MENU_ELEMENTS);
		JSONObject stitcherJSON;
		try {
			stitcherJSON = result.getJSONObject("StitcherPayload");
			
			JSONArray childIDs = new JSONArray();
			JSONArray childLabels = new JSONArray();
			JSONArray childTypes = new JSONArray();
			
			int cappedResultSize;
			int resultSize;
			boolean isOffline = service.getPreferences().isOffline();
			// Zero or too many requested elements means the head unit maximum
            requestedNumElements = (0 == requestedNumElements || requestedNumElements > maxMenuElements) ? maxMenuElements : requestedNumElements;

			// The parent's type letter selects the source: 'b' the top display list, 'c' the
			// current playlist, 'g' a group's stations, 's' a station's feeds. 'e' and 'f' echo
			// the element itself, and other letters give empty arrays.
			MenuElementId id = new MenuElementId(parentId);
			switch (id.type) {

				case 'b': {

					// Reset the selected group and station
					selectedStationGroup = null;
					// The top-level menu forgets any earlier group and station choice.
					selectedStation = null;

					List effectiveList = service.getDisplayList();
					int totalNumElements = effectiveList.size();
					// Example: 50 display entries, a maximum of 35, 10 requested from start 30
					// give a capped size of 35 and 35 - 30 = 5 entries, indexes 30 to 34.
					cappedResultSize = (totalNumElements > maxMenuElements) ? maxMenuElements : totalNumElements;

					resultSize = (requestedNumElements > (cappedResultSize - startIndex)) ?
							(cappedResultSize - startIndex) : requestedNumElements;

					for (int i = startIndex; i < (resultSize + startIndex); ++i) {

						Object iObject = effectiveList.get(i);
						String childElementId;
						String childElementLabel;
						boolean elementIsLeaf = false;

						if (iObject instanceof Station) {

							Station iStation = Station.class.cast(iObject);
							// A station with id 101 gets type 'c', so selecting it lists the
							// current playlist; every other station gets 's'.
							childElementId = MenuElementId.buildId((iStation.getId() == 101L) ? 'c' : 's',
									iStation.getId(), iStation.getListId());
							childElementLabel = UrlUtils.fromHtmlString(iStation.getTitle()).toString();

						} else if (iObject instanceof Category) {

							Category iGroup = Category.class.cast(iObject);
							childElementId = MenuElementId.buildId('g', iGroup.getId(), 0L);
							childElementLabel = UrlUtils.fromHtmlString(iGroup.getTitle()).toString();

						} else {
							// Objects of other types are skipped, so the arrays can hold fewer
							// entries than the numElements value written below.
							continue;
						}

						if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: ID = " + childElementId +
								" : type = " + ((elementIsLeaf) ? "LEAF" : "NODE") + " : label = " + childElementLabel);

						childIDs.put(childElementId);
						childLabels.put(childElementLabel);
						childTypes.put(elementIsLeaf ? 1 : 0);
					}

				} break;

				case 'c': {

					selectedStation = service.getCurrentStation2();

					// The group comes from the first entry of the current station's group ids.
					selectedStationGroup = service.getPlaylistGroup(selectedStation.getGroupIds()[0]);

					List resultList = service.getCurrentPlayList2(isOffline);

					int totalNumElements = resultList.size();
					cappedResultSize = (totalNumElements > maxMenuElements) ? maxMenuElements : totalNumElements;
					resultSize = (requestedNumElements > (cappedResultSize - startIndex)) ?
							(cappedResultSize - startIndex) : requestedNumElements;

					// Episodes are always leaves, sorted by their sort titles as the playlist
					// gives them.
					for (int i = startIndex; (i - startIndex) < resultSize; ++i) {
						Episode iEpisode = (Episode) resultList.get(i);
						String childElementId = MenuElementId.buildId('e', iEpisode.getId(), 0L);
						String childElementLabel = UrlUtils.fromHtmlString(iEpisode.getSortTitle()).toString();
						if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: ID = " + childElementId +
								" : type = " + "LEAF" + " : label = " + childElementLabel);

						childIDs.put(childElementId);
						childLabels.put(childElementLabel);
						childTypes.put(1);
					}

				} break;

				case 'e': {

					Episode displayedEpisode = service.getEpisode(id.id);
					String childElementId = MenuElementId.buildId('e', displayedEpisode.getId(), 0L);
					String childElementLabel = UrlUtils.fromHtmlString(displayedEpisode.getTitle()).toString();
					if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: ID = " + childElementId +
							" : type = " + "LEAF" + " : label = " + childElementLabel);

					childIDs.put(childElementId);
					childLabels.put(childElementLabel);
					childTypes.put(1);

					// Element menus hold a single entry and report a total of 0.
					resultSize = requestedNumElements;
					cappedResultSize = 0;

				} break;

				case 'f': {

					Podcast displayedPodcast = service.getFeed(id.id);
					String childElementId = MenuElementId.buildId('f', displayedPodcast.getPodcastId(), 0L);
					String childElementLabel = UrlUtils.fromHtmlString(displayedPodcast.getName()).toString();
					if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: ID = " + childElementId +
							" : type = " + "LEAF" + " : label = " + childElementLabel);

					childIDs.put(childElementId);
					childLabels.put(childElementLabel);
					childTypes.put(1);

					resultSize = requestedNumElements;
					cappedResultSize = 0;

				} break;

				case 'g': {

					selectedStationGroup = service.getPlaylistGroup(id.id);

					if (selectedStationGroup == null) {

						if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: DID NOT FIND STATION GROUP with ID = " + id.id);
						return null;
					}

					List stationList = service.getStationsInList(selectedStationGroup.getId());

					int totalNumElements = stationList.size();
					cappedResultSize = (totalNumElements > maxMenuElements) ? maxMenuElements : totalNumElements;
					// Here the page is bounded by the full station count rather than the capped
					// total.
					resultSize = (requestedNumElements > (stationList.size() - startIndex)) ?
							(stationList.size() - startIndex) : requestedNumElements;

					for (int i = startIndex; i - startIndex < resultSize; ++i) {

						Station iStation = (Station) stationList.get(i);
						String childElementId = MenuElementId.buildId('s', iStation.getId(), iStation.getListId());
						String childElementLabel = UrlUtils.fromHtmlString(iStation.getTitle()).toString();
						// Stations are leaves when selecting them plays at once, and nodes when
						// selecting them opens their feed list.
						boolean elementIsLeaf = playOnStationSelect;
						if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: ID = " + childElementId +
								" : type = " + ((elementIsLeaf) ? "LEAF" : "NODE") + " : label = " + childElementLabel);

						childIDs.put(childElementId);
						childLabels.put(childElementLabel);
						childTypes.put(elementIsLeaf ? 1 : 0);
					}

				} break;

				case 's': {

					selectedStation = service.getStation2(id.id, id.listId);

					if (selectedStation == null) {
						if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: DID NOT FIND STATION with ID = "  +
								id.id + " and LID = " + id.listId);
						return null;
					}

					selectedStationFeedList  = service.getStationFeedList2(selectedStation.getId(), selectedStation.getListId());

					int totalNumElements = selectedStationFeedList.size();
					cappedResultSize = (totalNumElements > maxMenuElements) ? maxMenuElements : totalNumElements;
					resultSize = (requestedNumElements > (cappedResultSize - startIndex)) ?
							(cappedResultSize - startIndex) : requestedNumElements;

					for (int i = startIndex; i - startIndex < resultSize; ++i) {
						Podcast iPodcast = selectedStationFeedList.get(i);
						String childElementId = MenuElementId.buildId('f', iPodcast.getPodcastId(), 0L);
						String childElementLabel = UrlUtils.fromHtmlString(iPodcast.getName()).toString();
						if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: ID = " + childElementId +
								" : type = " + "LEAF" + " : label = " + childElementLabel);

						childIDs.put(childElementId);
						childLabels.put(childElementLabel);
						childTypes.put(1);
					}

				} break;

				default:
					if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: UNKNOWN MENU ELEMENT TYPE = " + id.toString());
					// Unknown types report the requested count with empty arrays and a total of 0.
					resultSize = requestedNumElements;
					cappedResultSize = 0;
					break;
			}

			JSONObject menuElements = new JSONObject();
			// totalNumElements is the capped list size, and numElements the page size computed
			// above.
			menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(1), parentId);
			menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(2), cappedResultSize);
			menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(3), resultSize);
			menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(4), startIndex);
			menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(5), childIDs);
			menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(6), childLabels);
			menuElements.put(PayloadType.MENU_ELEMENTS.getFieldName(7), childTypes);
			stitcherJSON.put(PayloadType.MENU_ELEMENTS.getFieldName(0), menuElements);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Gets the number of menu elements.
	 *
	 * @param parentId the parent id
	 * @param requestedNumElements the requested num elements
	 * @param startIndex the start index
	 * @return the number of menu elements
     */
	private int getNumberOfMenuElements2 (String parentId, int requestedNumElements, int startIndex) {
		
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "getNumberOfMenuElements() - parentId: " +
				parentId + ", requestedNumElements: " + requestedNumElements + ", startIndex: " + startIndex);
		
		// Counts the entries buildMenuElements would list from startIndex, without building them.
		// It returns -1 without a controller or when the station or group is missing. Looking up a
		// station or group also updates selectedStation or selectedStationGroup.
		if (service == null) {
			return -1;
		}
		
		// 0 or more than the maximum means the maximum. For example, a request of 0 with a maximum
		// of 35 and 12 feeds from start 0 counts 12.
		int cappedResultSize = (requestedNumElements != 0 && requestedNumElements <= maxMenuElements) ?
				requestedNumElements : maxMenuElements;
		boolean isOffline = service.getPreferences().isOffline();
		
		MenuElementId id = new MenuElementId(parentId);
		switch (id.type) {
			
			case 's':

				selectedStation = service.getStation2(id.id, id.listId);

				if (selectedStation == null) {
					if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: DID NOT FIND STATION with ID = "  +
							id.id + " and LID = " + id.listId);
					return -1;
				}

				selectedStationFeedList  = service.getStationFeedList2(selectedStation.getId(), selectedStation.getListId());

				cappedResultSize = (cappedResultSize > (selectedStationFeedList.size() - startIndex)) ?
						(selectedStationFeedList.size() - startIndex) : cappedResultSize;					
				break;
				
			case 'g':
				selectedStationGroup = service.getPlaylistGroup(id.id);

				if (selectedStationGroup == null) {

					if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_MENU_ELEMENTS: DID NOT FIND STATION GROUP with ID = " + id.id);
					return -1;
				}				
				
				List stationList = service.getStationsInList(selectedStationGroup.getId());
				
				cappedResultSize = (cappedResultSize > (stationList.size() - startIndex)) ?
						(stationList.size() - startIndex) : cappedResultSize; 
				break;
				
			case 'b':
				List effectiveList = service.getDisplayList();
				
				cappedResultSize = (cappedResultSize > (effectiveList.size() - startIndex)) ?
						(effectiveList.size() - startIndex) : cappedResultSize;
				break;
				
			case 'c':
				List resultList = service.getCurrentPlayList2(isOffline);
					
				cappedResultSize = (cappedResultSize > (resultList.size() - startIndex)) ?
							(resultList.size() - startIndex) : cappedResultSize;
				break;
				
			case 'f':
				// Feed and episode menus always count one element.
				cappedResultSize = 1;
				break;
				
			case 'e':	
				cappedResultSize = 1;
				break;
				
			default:
				// Unknown types count 0.
				cappedResultSize = 0;
				break;
		}

		return cappedResultSize;
	}

	/**
	 * Send ack.
	 *
	 * @param messageType the message type
	 * @param errorCode the error code
     */
	public void sendAck(PayloadType messageType, ErrorCode errorCode) {
        // Uses transactionIdDevice, the id of the last non-ack message received, so the ack
        // answers the request being handled.
        synchronized (this) {
            sendAckWithId(
                    messageType,
                    errorCode,
                    transactionIdDevice);
        }
    }

    protected void sendAckWithId(
            PayloadType messageType,
            ErrorCode errorCode,
            int transactionId) {

        synchronized (this) {
            // Without a transport the ack is dropped.
            if (transport == null) {
                if (AppConfig.debugLog)
                    StitcherLogger.d(logTag, "sendACK(): IGNORING SEND ACK because transportManager is NULL");
                return;
            }

            JSONObject result = buildAckPacket(messageType, errorCode, transactionId);

            // For the transport-bound head unit type, the write carries pendingTransactionId, not
            // the id inside the ack, and then clears it. Other head units get a plain write3.
            if (isAirbiquityHeadUnit()) {
                logOutgoing("sendACK(): ", result, pendingTransactionId);
                transport.write2(result.toString().getBytes(), pendingTransactionId);
                pendingTransactionId = 0;
            } else {
                logOutgoing("sendACK(): ", result, 0);
                transport.write3(result.toString().getBytes());
            }
        }
    }

    /**
     * Builds PAYLOAD ENVELOPE with the next transaction ID.
     *
     * @return the JSON object
     */
    private JSONObject buildEnvelope(PayloadType payloadId) {
        // Wraps before incrementing, so ids run from 1 to 65535 and 0 is never sent by this
        // counter.
        if (transactionId >= 65535) {
            transactionId = 0;
        }

        ++transactionId;

        return buildPayloadEnvelope(payloadId, transactionId);
    }

    /**
     * Every message, acks included, is a JSON object with one key, StitcherPayload, holding pid,
     * transactionID and token. Callers add the body under the payload's data key.
     */
    private JSONObject buildPayloadEnvelope(PayloadType payloadId, int transactionId) {

        JSONObject result = new JSONObject();

        try {
            JSONObject stitcherPayload = new JSONObject();
            stitcherPayload.put("pid", payloadId.getId());
            stitcherPayload.put("transactionID", transactionId);
            stitcherPayload.put("token", token);
            result.put("StitcherPayload", stitcherPayload);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds APP_CAPABILITIES PAYLOAD.
     *
     * @return the JSON object
     */
    private JSONObject buildAppCapabilities () {

        // Each envelope takes the next transaction id from the shared counter.
        JSONObject result = buildEnvelope(PayloadType.APP_CAPABILITIES);

        try {
            JSONObject stitcherJSON = result.getJSONObject("StitcherPayload");

            JSONObject appCapabilities = new JSONObject();

            appCapabilities.put(PayloadType.APP_CAPABILITIES.getFieldName(1), "Stitcher");
            appCapabilities.put(PayloadType.APP_CAPABILITIES.getFieldName(2), "3.9.8");
            appCapabilities.put(PayloadType.APP_CAPABILITIES.getFieldName(3), "Android");
            appCapabilities.put(PayloadType.APP_CAPABILITIES.getFieldName(4), osVersion);
            appCapabilities.put(PayloadType.APP_CAPABILITIES.getFieldName(5), "yes");
            appCapabilities.put(PayloadType.APP_CAPABILITIES.getFieldName(6), "yes");
            appCapabilities.put(PayloadType.APP_CAPABILITIES.getFieldName(7), "yes");
            // Flag values match what the handlers accept: like/dislike, thirty-second back and
            // seek-next are offered, and seek-previous is not.
            appCapabilities.put(PayloadType.APP_CAPABILITIES.getFieldName(8), "no");
            // serviceConnected reads "no" while the app's preferences are offline.
            appCapabilities.put(PayloadType.APP_CAPABILITIES.getFieldName(9), (service.getPreferences().isOffline()) ? "no" : "yes");

            stitcherJSON.put(PayloadType.APP_CAPABILITIES.getFieldName(0), appCapabilities);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return result;
    }

	/**
	 * Builds APP_BRAND_IMAGE PAYLOAD. 
	 *
	 * @return the JSON object
     */
	private JSONObject buildAppBrandImage() {

		// Builds the slice of appBrandImageBytes at brandImageChunkIndex, at most mruSize bytes
		// long.
		JSONObject result = buildEnvelope(PayloadType.APP_BRAND_IMAGE);
		
		try {
			JSONObject stitcherJSON = result.getJSONObject("StitcherPayload");
			
			JSONObject appBrandImageJSON = new JSONObject();			
			// Example: 2500 Base64 bytes with an mru of 1000 give slice 2 from 2000 to 3000,
			// clipped to 2500, so 500 bytes. With an mru of 0, start and end are both 0 and the
			// slice is empty.
			int start = brandImageChunkIndex * mruSize;
			int end = (brandImageChunkIndex + 1) * mruSize;
			if (end > appBrandImageBytes.length) {
				end = appBrandImageBytes.length;
			}
			int len = end - start;
			
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "->->->-> start = " + start + " : end = " + end + " : len = " + len);
			
			byte[] messageData = new byte[end - start];
			System.arraycopy(appBrandImageBytes, start, messageData, 0, len);

			appBrandImageJSON.put(PayloadType.APP_BRAND_IMAGE.getFieldName(1), brandImageChunkCount);
	    	appBrandImageJSON.put(PayloadType.APP_BRAND_IMAGE.getFieldName(2), brandImageChunkIndex);
	    	appBrandImageJSON.put(PayloadType.APP_BRAND_IMAGE.getFieldName(3), brandImageFormat);
			// artTotal and index tell the head unit how many slices to expect and where this one
			// goes.
			appBrandImageJSON.put(PayloadType.APP_BRAND_IMAGE.getFieldName(4), new String(messageData));

			stitcherJSON.put(PayloadType.APP_BRAND_IMAGE.getFieldName(0), appBrandImageJSON);
			
		} catch (JSONException e) {
			StitcherLogger.d(logTag, "Error in build_APP_BRAND_IMAGE()", e);			
		}
		return result;
	}

	/**
	 * Sends chunk of app brand image bytes.
	 */
	protected void sendAppBrandImageChunk() {
		
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "========== Sending APP_BRAND_IMAGE (" + (brandImageChunkIndex + 1) + " of " + brandImageChunkCount + ")");
		
		// The JSON serializer escapes each slash as a backslash-slash pair. Base64 data contains
		// slashes, so the escape is undone before the bytes go out raw through write3.
		sendRawBytes(buildAppBrandImage().toString().replace("\\/", "/").getBytes());
		++brandImageChunkIndex;
	}

	/**
	 * Resets app brand image chunk counters.
     */
	private void resetAppBrandImageState() {

        // Dropping the bytes and format along with the counters leaves nothing of an interrupted
        // image to resend.
        brandImageChunkIndex = 0;
        brandImageChunkCount = 0;
        appBrandImageBytes = null;
        brandImageFormat = "";
	}

	/**
	 * Sets the app brand image and sends its first chunk.
	 *
	 * @param bitmap the new app brand image
     */
	public void setAppBrandImage(Bitmap bitmap) {
		
		// A new image always restarts from chunk 0, discarding any earlier brand transfer.
		resetAppBrandImageState();
		
	    EncodedBitmap encodedBitmap = bitmapToBase64Bytes2(bitmap);
	    appBrandImageBytes = encodedBitmap.data;
	    brandImageFormat = encodedBitmap.format;
		// Chunk count is the ceiling of length over mru: 2500 bytes with an mru of 1000 give (2500
		// + 999) / 1000 = 3. An mru of 0 gives 0, and the one chunk sent next is empty.
		brandImageChunkCount = (mruSize == 0) ? 0 : (appBrandImageBytes.length + mruSize - 1) / mruSize;
		brandImageChunkIndex = 0;
		sendAppBrandImageChunk();
	}

	/**
	 * Sends chunk of now playing art bytes.
	 */
	protected void sendNowPlayingArtChunk() {
		
		if (AppConfig.debugLog) StitcherLogger.d(logTag, "========== Sending NOW_PLAYING_ART (" + (artChunkIndex + 1) + " of " + artChunkCount + ")");
		
		// Sent raw after the same slash unescaping as the brand image, and the index is advanced
		// for the next ack.
		sendRawBytes(buildNowPlayingArt().toString().replace("\\/", "/").getBytes());
		++artChunkIndex;
	}

	/**
	 * Sets the album art and sends its first chunk.
	 *
	 * @param bitmap the new album art
     */
	@Override
	public void setAlbumArt (Bitmap bitmap) {
		
		// Earlier art is discarded even when the new bitmap is null, in which case nothing is
		// sent.
		resetNowPlayingArtState();
		
		if (bitmap != null) {
			EncodedBitmap encodedBitmap = bitmapToBase64Bytes2(bitmap);
			nowPlayingArtBytes = encodedBitmap.data;
			artFormat = encodedBitmap.format;
			// Same ceiling division as the brand image, for example 3 chunks for 2500 bytes at an
			// mru of 1000.
			artChunkCount = (mruSize == 0) ? 0 : (nowPlayingArtBytes.length + mruSize - 1) / mruSize;
			artChunkIndex = 0;
			sendNowPlayingArtChunk();
		}
	}

	/**
	 * Builds NOW_PLAYING_ART PAYLOAD slices. 
	 *
	 * @return the JSON object
     */
	private JSONObject buildNowPlayingArt() {

		JSONObject result = buildEnvelope(PayloadType.NOW_PLAYING_ART);
		
		try {
			JSONObject stitcherJSON = result.getJSONObject("StitcherPayload");
			JSONObject appBrandImageJSON = new JSONObject();	
			
			// Same slicing as buildAppBrandImage, keyed by artChunkIndex; the last slice is
			// clipped to the array length.
			int start = artChunkIndex * mruSize;
			int end = (artChunkIndex + 1) * mruSize;
			if (end > nowPlayingArtBytes.length) {
				end = nowPlayingArtBytes.length;
			}
			int len = end - start;
			
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "========== start = " + start + " : end = " + end + " : len = " + len);
			
			byte[] messageData = new byte[len];
			System.arraycopy(nowPlayingArtBytes, start, messageData, 0, len);
			
			appBrandImageJSON.put(PayloadType.NOW_PLAYING_ART.getFieldName(1), artChunkCount);
			appBrandImageJSON.put(PayloadType.NOW_PLAYING_ART.getFieldName(2), artChunkIndex);
			appBrandImageJSON.put(PayloadType.NOW_PLAYING_ART.getFieldName(3), (artFormat == null) ? "" : artFormat);
			appBrandImageJSON.put(PayloadType.NOW_PLAYING_ART.getFieldName(4), new String(messageData));

			stitcherJSON.put(PayloadType.NOW_PLAYING_ART.getFieldName(0),appBrandImageJSON);
			
		} catch (JSONException e) {

			StitcherLogger.d(logTag, "Error in build_NOW_PLAYING_ART()", e);			
		}
		return result;
	}

	/**
	 * Sends the controller's episode title as the description. Without a loaded feed this is only
	 * logged, and the message is still built and sent.
	 */
	private JSONObject buildNowPlayingDescription() {
		JSONObject result = buildEnvelope(PayloadType.NOW_PLAYING_DESCRIPTION);
		
		try {
			JSONObject stitcherJSON = result.getJSONObject("StitcherPayload");
			JSONObject nowPlayingDescription = new JSONObject();
			
			if (!service.isFeedLoaded()) {
				if (AppConfig.debugLog) StitcherLogger.d(logTag, "buildNowPlayingDescription - currentFeed is NULL! Send error ACK?");
			}
			
			nowPlayingDescription.put(PayloadType.NOW_PLAYING_DESCRIPTION.getFieldName(1), service.getEpisodeTitle());
			stitcherJSON.put(PayloadType.NOW_PLAYING_DESCRIPTION.getFieldName(0), nowPlayingDescription);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Builds NEW_USER_ACTION PAYLOAD.
	 *
	 * @return the JSON object
     */
	private JSONObject buildNewUserAction() {

		// Describes the station at userActionCommandId. Its command id is that index plus 100, so
		// a later USER_ACTION with that id lands in handleNewUserAction.
		JSONObject result = buildEnvelope(PayloadType.NEW_USER_ACTION);
		JSONObject stitcherJSON;
		try {
			stitcherJSON = result.getJSONObject("StitcherPayload");
			
			JSONObject userAction = new JSONObject();
			JSONArray emptyJSONArray = new JSONArray();

			Station actionStation;
			
			// A null list throws here and is turned into a null result, as is a null station.
			try {
				actionStation = (Station) service.getStationList().get(userActionCommandId);

				if (actionStation == null) {
					return null;
				}
				
			} catch (NullPointerException e) {

                return null;
			}
			
			// Labels go into the VR array only when the head unit reported voice recognition;
			// otherwise the array stays empty.
			if (voiceRecognitionSupported) {
				for (String label : actionStation.getLabels()) {
					emptyJSONArray.put(label);
				}
			}
			
			userAction.put(PayloadType.NEW_USER_ACTION.getFieldName(1), 
					userActionCommandId + UserCommand.FIRST_NEW_USER_ACTION.getValue());
			userAction.put(PayloadType.NEW_USER_ACTION.getFieldName(2), actionStation.getTitle());
			userAction.put(PayloadType.NEW_USER_ACTION.getFieldName(3), emptyJSONArray);
			// newUserTotal is the full station count even when maxCommands limits how many are
			// sent.
			userAction.put(PayloadType.NEW_USER_ACTION.getFieldName(4), service.getStationList().size());
			userAction.put(PayloadType.NEW_USER_ACTION.getFieldName(5), userActionCommandId);
			
			stitcherJSON.put(PayloadType.NEW_USER_ACTION.getFieldName(0), userAction);
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Builds ALERT_MESSAGE PAYLOAD.
	 *
	 * @param messageType the message type
	 * @param duration the duration
	 * @param displayText the display text
	 * @return the JSON object
     */
	private JSONObject buildAlertMessage(AlertType messageType, int duration, String displayText, boolean disconnect){
		
		// The disconnect flag is sent as "yes" or "no".
		JSONObject result = buildEnvelope(PayloadType.ALERT_MESSAGE);
		JSONObject stitcherJSON = null;
		try {
			stitcherJSON = result.getJSONObject("StitcherPayload");
			JSONObject errorNotify = new JSONObject();
			
			errorNotify.put(PayloadType.ALERT_MESSAGE.getFieldName(1), messageType.getValue());
			errorNotify.put(PayloadType.ALERT_MESSAGE.getFieldName(2), duration);
			errorNotify.put(PayloadType.ALERT_MESSAGE.getFieldName(3), displayText);
			errorNotify.put(PayloadType.ALERT_MESSAGE.getFieldName(4), disconnect ? "yes" : "no");
			
			stitcherJSON.put(PayloadType.ALERT_MESSAGE.getFieldName(0),errorNotify);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return result;
		
	}

	/**
	 * Builds MENU_FEED_INFO PAYLOAD for a feed.
	 *
	 * @return the JSON object
     */
	private JSONObject buildFeedInfo(Podcast selectedPodcast) {
		// With a null feed the envelope goes out without a MenuFeedInfo body.
		JSONObject result = buildEnvelope(PayloadType.MENU_FEED_INFO);

		if (selectedPodcast != null) {
			JSONObject stitcherJSON;

			try {
				stitcherJSON = result.getJSONObject("StitcherPayload");
				JSONObject menuFeedInfo = new JSONObject();

				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(1), UrlUtils.fromHtmlString(selectedPodcast.getTitle()).toString());
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(2), selectedPodcast.getDate());
				// Booleans go out as 1 or 0. canFavorite is the inverse of favorite, and
				// canLikeDislike and canThirtySecBack are the inverse of liveFeed.
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(3), selectedPodcast.getColorId());
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(4), 0);
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(5), 0);
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(6), UrlUtils.fromHtmlString(selectedStation.getTitle()).toString());
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(7), selectedPodcast.isExpanded() ? 1 : 0);
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(8), 0);
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(9), selectedPodcast.hasGroupName() ? 1 : 0);
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(10), selectedPodcast.isExpanded() ? 0 : 1);
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(11), selectedPodcast.hasGroupName() ? 0 : 1);
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(12), selectedPodcast.hasGroupName() ? 0 : 1);
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(13), selectedPodcast.isFresh() ? 1 : 0);
				menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(14), 0);

				stitcherJSON.put(PayloadType.MENU_FEED_INFO.getFieldName(0), menuFeedInfo);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

    /**
     * Builds MENU_FEED_INFO PAYLOAD for an episode.
     *
     * @return the JSON object
     */
    private JSONObject buildEpisodeInfo(Episode selectedEpisode) {
        // With a null episode the envelope goes out without a MenuFeedInfo body.
        JSONObject result = buildEnvelope(PayloadType.MENU_FEED_INFO);

        if (selectedEpisode != null) {
            JSONObject stitcherJSON;

            try {
                stitcherJSON = result.getJSONObject("StitcherPayload");
                JSONObject menuFeedInfo = new JSONObject();

                // Feed-level flags come from the feed the controller returns for this episode id.
                Podcast showInfo = service.getLatestFeed(selectedEpisode.getId());

                // The title field carries the episode description when the feed has a group name,
                // and the episode title otherwise.
                String description = showInfo.hasGroupName() ?
                        selectedEpisode.getDescription() :
                        selectedEpisode.getTitle();

                String showTitle = UrlUtils.fromHtmlString(description).toString();
                String stationTitle = UrlUtils.fromHtmlString(selectedStation.getTitle()).toString();

                String dateString = selectedEpisode.getRelativeDate();
                // A missing relative date is sent as an empty string.
                if (dateString == null) {

                    dateString = "";
                }

                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(1), (showTitle));
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(2), (dateString));
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(3), selectedEpisode.getStatusCode());
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(4), 0);
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(5), 0);
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(6), (stationTitle));
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(7), showInfo.isExpanded() ? 1 : 0);
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(8), selectedEpisode.getHeardDirection());
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(9), showInfo.hasGroupName() ? 1 : 0);
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(10), showInfo.isExpanded() ? 0 : 1);
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(11), showInfo.hasGroupName() ? 0 : 1);
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(12), showInfo.hasGroupName() ? 0 : 1);
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(13), showInfo.isFresh() ? 1 : 0);
                menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(14), 0);

				// The description field always carries the full episode description, cut to 1024
				// characters for the name patterns tested here.
				String fullShowDescription = UrlUtils.fromHtmlString(selectedEpisode.getDescription()).toString();

				// Limiting String length for LG and JCI to 1024 characters
				if (headUnitName.contains("LGE") || headUnitName.startsWith("JCI")) {
					int max = 1024;

					String trimmedString = fullShowDescription.substring(0, Math.min(max, fullShowDescription.length()));

					menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(15), trimmedString);
				} else {

					menuFeedInfo.put(PayloadType.MENU_FEED_INFO.getFieldName(15), fullShowDescription);
				}

                stitcherJSON.put(PayloadType.MENU_FEED_INFO.getFieldName(0), menuFeedInfo);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

	/**
	 * Builds MANAGE_FAVORITES_INFO PAYLOAD.
	 *
	 * @param requestedNumElements the requested num elements
	 * @param startIndex the start index
	 * @return the JSON object
     */
    private JSONObject buildManageFavoritesInfo(int requestedNumElements, int startIndex) {
		// Lists favorite targets with a 1 or 0 value each. Non-live playback lists the
		// controller's feed stations and whether each is pinned; live playback lists one fixed
		// entry whose value is the current favorite state.
		int cappedResultSize;
		int totalNumElements;
		
		JSONArray favoriteElementLabels = new JSONArray();
		JSONArray favoriteElementValues = new JSONArray();
		
		if (!service.isLive()) {
			List favoriteList = service.getFeedStations();
			totalNumElements = favoriteList.size();
			// 0, or more than the total, means all. For example, 0 requested out of 4 lists 4
			// entries starting at startIndex.
			cappedResultSize = (requestedNumElements != 0 && requestedNumElements <= totalNumElements) ? 
					requestedNumElements : totalNumElements;

			for (int i = startIndex; (i - startIndex) < cappedResultSize; ++i) {
				Playlist iPlaylist = (Playlist) favoriteList.get(i);
				String elementLabel = iPlaylist.getTitle();
				int elementValue = iPlaylist.isPinned() ? 1 : 0;

				if (AppConfig.debugLog) StitcherLogger.d(logTag, i + ") " + elementLabel + " - " + elementValue);
				favoriteElementLabels.put(elementLabel);
				favoriteElementValues.put(elementValue);
			}
			
		} else {
			totalNumElements = 1;
			cappedResultSize = (requestedNumElements != 0 && requestedNumElements <= 1)
					? requestedNumElements : 1;

			String elementID = "My Live Stations";
			int elementValue = service.isFavorite() ? 1 : 0;

			favoriteElementLabels.put(elementID);
			favoriteElementValues.put(elementValue);
		}
		
		// Add empty element for JCI
		if (PlaybackController.HeadUnitType.JCI.equals(service.getHeadUnitType())) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "Adding empty favorite station element for JCI");
			
			// The extra placeholder raises both counts by one; for example, 3 playlists report 4
			// of 4.
			++cappedResultSize;
			++totalNumElements;
			
			favoriteElementLabels.put("Please choose one or more stations.");
			favoriteElementValues.put(0);
		}
		
		JSONObject result = buildEnvelope(PayloadType.MANAGE_FAVORITES_INFO);
		JSONObject stitcherJSON;
		
		try {
			stitcherJSON = result.getJSONObject("StitcherPayload");
			JSONObject manageFavoritesJSON = new JSONObject();
			manageFavoritesJSON.put(PayloadType.MANAGE_FAVORITES_INFO.getFieldName(1), totalNumElements);
			manageFavoritesJSON.put(PayloadType.MANAGE_FAVORITES_INFO.getFieldName(2), cappedResultSize);
			manageFavoritesJSON.put(PayloadType.MANAGE_FAVORITES_INFO.getFieldName(3), startIndex);
			manageFavoritesJSON.put(PayloadType.MANAGE_FAVORITES_INFO.getFieldName(4), favoriteElementLabels);
			manageFavoritesJSON.put(PayloadType.MANAGE_FAVORITES_INFO.getFieldName(5), favoriteElementValues);

			stitcherJSON.put(PayloadType.MANAGE_FAVORITES_INFO.getFieldName(0), manageFavoritesJSON);
			
		} catch (JSONException e) {
			StitcherLogger.d(logTag, "Error in build_MANAGE_FAVORITES_INFO()", e);
		}
		
		return result;
	}

	/**
	 * Parses SAVE_MANAGE_FAVORITES_INFO.
	 *
	 * @param arg the arg
	 * @return boolean the result
     */
	private boolean parseSaveManageFavoritesInfo(JSONObject arg) {
		JSONObject stitcherJSON;
		try {
			// Without the body object, or without the values array, parsing fails; the three
			// counters are optional and keep their old values when absent.
			stitcherJSON = arg.getJSONObject(PayloadType.SAVE_MANAGE_FAVORITES_INFO.getFieldName(0));
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING SAVE_MANAGE_FAVORITES_INFO - saveManageFavs");
			e.printStackTrace();
			
			return false;
		}
		
		try {
			favoritesTotalNumElements = stitcherJSON.getInt(PayloadType.SAVE_MANAGE_FAVORITES_INFO.getFieldName(1));					
		} catch (JSONException e) {			
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING SAVE_MANAGE_FAVORITES_INFO - totalNumElements");
		}
		
		try {
			favoritesNumElements = stitcherJSON.getInt(PayloadType.SAVE_MANAGE_FAVORITES_INFO.getFieldName(2));					
		} catch (JSONException e) {			
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING SAVE_MANAGE_FAVORITES_INFO - numElements");
		}
		
		try {
			favoritesStartIndex = stitcherJSON.getInt(PayloadType.SAVE_MANAGE_FAVORITES_INFO.getFieldName(3));
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING SAVE_MANAGE_FAVORITES_INFO - startIndex");
		}
			
		try {
			JSONArray favValues = stitcherJSON.getJSONArray(PayloadType.SAVE_MANAGE_FAVORITES_INFO.getFieldName(4));
			favoriteValues = new ArrayList<>();
			
			// Values are read as longs in the head unit's order and replace any earlier list.
			for (int i = 0; i < favValues.length(); ++i) {
				favoriteValues.add(favValues.getLong(i));
			}
			
		} catch (JSONException e) {
			if (AppConfig.debugLog) StitcherLogger.d(logTag, "ERROR PARSING SAVE_MANAGE_FAVORITES_INFO - favValues");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Builds NEXT_PLAYING_INFO PAYLOAD.
	 *
	 * @return the JSON object, or null when there is no next feed
     */
	private JSONObject buildNextPlayingInfo() {
		// The envelope, and so a transaction id, is taken even when null is returned below.
		JSONObject result = buildEnvelope(PayloadType.NEXT_PLAYING_INFO);
		JSONObject stitcherJSON;

		try {
			if (service.getSelectedFeed() == null) {
				if (AppConfig.debugLog) StitcherLogger.d(logTag, "buildNextPlayingInfo - nextFeed is NULL! returning null");
				return null;
			}

			stitcherJSON = result.getJSONObject("StitcherPayload");
			JSONObject menuFeedInfo = new JSONObject();

			// Title, duration and date come from the controller's current show values.
			menuFeedInfo.put(PayloadType.NEXT_PLAYING_INFO.getFieldName(1), service.getShowTitle());
			menuFeedInfo.put(PayloadType.NEXT_PLAYING_INFO.getFieldName(2), service.getDuration());
			menuFeedInfo.put(PayloadType.NEXT_PLAYING_INFO.getFieldName(3), service.getDateString());

			stitcherJSON.put(PayloadType.NEXT_PLAYING_INFO.getFieldName(0),menuFeedInfo);

		} catch (JSONException e) {
			StitcherLogger.d(logTag, "Error in build_NEXT_PLAYING_INFO()", e);			
		}
		
		return result;
	}

	/**
	 * Unlike buildEnvelope, the transaction id is supplied by the caller, so the shared counter is
	 * not advanced for acks.
	 */
	private JSONObject buildAckPacket (PayloadType payloadType, ErrorCode ackErrorCode, int ackTransactionID) {
		
		JSONObject result = buildPayloadEnvelope(PayloadType.ACK_PACKET, ackTransactionID);
		JSONObject stitcherJSON;
		try {
			stitcherJSON = result.getJSONObject("StitcherPayload");
			JSONObject ackPacket = new JSONObject();
			
			ackPacket.put(PayloadType.ACK_PACKET.getFieldName(1), payloadType.getId());
			ackPacket.put(PayloadType.ACK_PACKET.getFieldName(2), ackErrorCode.getValue());
			
			stitcherJSON.put(PayloadType.ACK_PACKET.getFieldName(0),ackPacket);		
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return result;
		
	}

	/**
	 * Builds PLAYBACK_STATUS PAYLOAD.
	 *
	 * @param playStatus the play status
	 * @return the JSON object
     */
	private JSONObject buildPlaybackStatus(PlaybackController.PlayStatus playStatus) {

		// UNKNOWN is replaced by the controller's status before anything is sent.
		playStatus = (!PlaybackController.PlayStatus.UNKNOWN.equals(playStatus)) ? playStatus :
				service.getPlayStatus2();

		// END_OF_PLAYLIST is reported as STOPPED. The recursive call builds the only envelope,
		// since this call returns before taking one.
		if (PlaybackController.PlayStatus.END_OF_PLAYLIST.equals(playStatus)) {
			if (AppConfig.debugLog)
				StitcherLogger.d(logTag, "build_PLAYBACK_STATUS(): converting END_OF_PLAYLIST (5) to STOPPED (0)");
			return buildPlaybackStatus(PlaybackController.PlayStatus.STOPPED);
		}

		if (AppConfig.debugLog) StitcherLogger.d(logTag, "build_PLAYBACK_STATUS(): " +
				playStatus.name() + " (" + playStatus.getValue() + ")");

		JSONObject result = buildEnvelope(PayloadType.PLAYBACK_STATUS);
		JSONObject stitcherJSON;
		try {
			stitcherJSON = result.getJSONObject("StitcherPayload");
			JSONObject playbackStatus = new JSONObject();

			playbackStatus.put(PayloadType.PLAYBACK_STATUS.getFieldName(1), playStatus.getValue());
			playbackStatus.put(PayloadType.PLAYBACK_STATUS.getFieldName(2), playStatus.name());
			playbackStatus.put(PayloadType.PLAYBACK_STATUS.getFieldName(3), service.getPreferences().isOffline() ? "no" : "yes");

			stitcherJSON.put(PayloadType.PLAYBACK_STATUS.getFieldName(0),playbackStatus);
		} catch (JSONException e) {
			StitcherLogger.d(logTag, "Error in build_PLAYBACK_STATUS()", e);			
		}

		return result;
	}

	/**
	 * Builds ELAPSED TIME PAYLOAD.
	 *
	 * @param seconds the seconds
	 * @return the JSON object
     */
	private JSONObject buildElapsedTime(int seconds) {

		JSONObject result = buildEnvelope(PayloadType.ELAPSED_TIME);
		JSONObject stitcherJSON;
		try {
			stitcherJSON = result.getJSONObject("StitcherPayload");
			JSONObject elapsedTimeJSON = new JSONObject();
			
			elapsedTimeJSON.put(PayloadType.ELAPSED_TIME.getFieldName(1), seconds);
			
			stitcherJSON.put(PayloadType.ELAPSED_TIME.getFieldName(0), elapsedTimeJSON);
		} catch (JSONException e) {
			StitcherLogger.d(logTag, "Error in build_ELAPSED_TIME()", e);			
		}
		
		return result;
	}

	@Override
	public void setState(int state) {
		// Only positive values that differ from the last one are sent, so repeated or zero seconds
		// are skipped. The value is still recorded for the transport-bound head unit type, but not
		// sent to it.
		if (state > 0 && state != elapsedSeconds) {
			elapsedSeconds = state;
			if (!isAirbiquityHeadUnit()) {
				sendMessage2(buildElapsedTime(elapsedSeconds));
			}
		}
	}

	@Override
	public void handleIntent(Intent intent) {

		// A null intent gives a null action and falls to the last branch.
		String action = (intent == null) ? null : intent.getAction();

		// The intent's error message is used when present, otherwise the maintenance string;
		// either way the alert asks the head unit to disconnect.
		if ("MAINTENANCE".equals(action)) {

			String errorMessage = (intent == null) ? null : intent.getStringExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE");
			AlertType alertCategory = AlertType.ALERT_NO_NETWORK_CONNECTION;
			errorMessage = (TextUtils.isEmpty(errorMessage)) ?
					context.getString(R.string.maintenance_dialog) : errorMessage;

			sendAlert(alertCategory, errorMessage, 0, true);

		} else if ("NO_NETWORK".equals(action)) {

			sendAlert(
					AlertType.ALERT_NO_NETWORK_CONNECTION,
					context.getString(R.string.alert_no_network_connection),
					0,
					true);

		} else if ("PLAYBACK_SOURCE_ERROR".equals(action)) {

			if (service != null) {

				// Online, a source error shows an alert without disconnecting; offline, the
				// controller skips forward instead.
				if (!service.getPreferences().isOffline()) {

					sendAlert(AlertType.ALERT_NO_NETWORK_CONNECTION, context.getString(R.string.alert_no_network_connection), 0, false);
				} else {
					service.skipForward30();
				}
			}
		} else {
			// Any other action, including none, shows the network alert with disconnect set.
			sendAlert(AlertType.ALERT_NO_NETWORK_CONNECTION, context.getString(R.string.alert_no_network_connection), 0, true);
		}
	}

	@Override
	public void setService(PlaybackController service) {
		this.service = service;
	}

	/**
	 * Matches the keyword one byte at a time, leaving currentChar just past it.
	 */
	protected void expectKeyword(String keyword) throws ParseException {
		for (int i = 0; i < keyword.length(); i++) {
			if (currentChar != keyword.charAt(i)) {
				throw new ParseException("Expecting keyword '" + keyword + "'.");
			}
			advanceChar();
		}
	}

	protected void sendMessage2(JSONObject sendData) {

		synchronized (this) {
			if (transport == null) {
				if (AppConfig.debugLog)
					StitcherLogger.d(logTag, "sendMessage(): IGNORING SEND MESSAGE because transportManager is NULL");
			} else if (sendData != null) {
				// Same write split as sendAckWithId: the transport-bound type receives and then
				// clears the pending transaction id.
				if (isAirbiquityHeadUnit()) {
					logOutgoing("sendMessage(): ", sendData, pendingTransactionId);
					transport.write2(sendData.toString().getBytes(), pendingTransactionId);
					pendingTransactionId = 0;
				} else {
					logOutgoing("sendMessage(): ", sendData, 0);
					transport.write3(sendData.toString().getBytes());
				}
			} else if (AppConfig.debugLog) StitcherLogger.d(logTag, "writeTransaction(): JSON object is null");
		}
	}

	/**
	 * Always written with write3 and no transaction id.
	 */
	protected void sendRawBytes(byte[] dataPacket) {

		synchronized (this) {
			if (dataPacket == null || dataPacket.length <= 0) {
				if (AppConfig.debugLog) StitcherLogger.d(logTag, "writeTransaction(): data packet is null or empty");
			} else {
			    logOutgoingBytes("sendMessage(): ", dataPacket);
                transport.write3(dataPacket);
			}
		}
	}

	/**
	 * Each complete object is handled as it is cut off. A partial object at the end stays in
	 * buffer until more bytes arrive.
	 */
	@Override
	public void handleData(byte[] data) {
		synchronized (this) {
			appendReceived(data);
			JSONObject jsonObject;
			while ((jsonObject = nextJsonObject()) != null) {
				handleJson(jsonObject, 0);
			}
		}
	}

	/**
	 * Appends by copying into a new array, so buffer holds all unconsumed bytes in arrival order.
	 */
	public void appendReceived(byte[] bytes) {

		synchronized (this) {
			byte[] newArray = new byte[buffer.length + bytes.length];
			System.arraycopy(buffer, 0, newArray, 0, buffer.length);
			System.arraycopy(bytes, 0, newArray, buffer.length, bytes.length);
			buffer = newArray;
		}
	}

	@Override
	public void handleJson(JSONObject data, int transactionId) {
		// Validates and routes one message. Without a StitcherPayload object it acks with pid -1
		// and ERROR_INVALID_JSON. Without pid, transactionID or token it is dropped silently. A
		// wrong token or an out-of-range pid is acked with an error and the head unit's own
		// transaction id.
		synchronized (this) {
			JSONObject jsonObjectPayload;

			final String LOGPREFIX = "analyzeMessage(): [#" + transactionId + "] ";
			// Stored before validation, so even error replies consume it on the transport-bound
			// head unit type.
			pendingTransactionId = transactionId;

			try {
				jsonObjectPayload = data.getJSONObject("StitcherPayload");
			} catch (JSONException e) {
				if (AppConfig.debugLog) StitcherLogger.d(logTag, LOGPREFIX + "JSONException:", e);
				sendAck(PayloadType.UNKNOWN, ErrorCode.ERROR_INVALID_JSON);
				jsonObjectPayload = null;
			}

			if (jsonObjectPayload != null) {
				int tempTransactionId;
				int incomingToken;
				try {
					incomingPayloadType = PayloadType.fromId(jsonObjectPayload.getInt("pid"));
					tempTransactionId = jsonObjectPayload.getInt("transactionID");
					incomingToken = jsonObjectPayload.getInt("token");
				} catch (JSONException e) {
					if (AppConfig.debugLog)
						StitcherLogger.d(logTag, LOGPREFIX + "Expected a pid, transactionID, & token in incoming JSON, but one was not found.");
					e.printStackTrace();
					return;
				}

				// A token of -1 is always accepted. Any other value must equal the generated
				// token, so before one is generated only -1 gets through.
				if ((incomingToken != -1) && (incomingToken != token)) {
					if (AppConfig.debugLog)
						StitcherLogger.d(logTag, LOGPREFIX + "This msg's token was not the expected values - " + incomingToken + " should be " + token);
					sendAckWithId(incomingPayloadType, ErrorCode.ERROR_INVALID_TOKEN, tempTransactionId);
					return;
				}

				// Accepts pids from 1 to 61, the span of the defined payload types; UNKNOWN, -1,
				// is refused.
				if ((incomingPayloadType.getId() >= PayloadType.GET_APP_CAPABILITIES.getId()) &&
						(incomingPayloadType.getId() <= PayloadType.BUFFERING.getId())) {

					// Acks are not acked back, except on the transport-bound head unit type, and
					// they never replace transactionIdDevice.
					if (PayloadType.ACK_PACKET.equals(incomingPayloadType)) {
						if (isAirbiquityHeadUnit()) {
							sendAckWithId(incomingPayloadType, ErrorCode.ERROR_SUCCESS, tempTransactionId);
						}
					} else {
						// Later acks reuse the device's last transaction ID
						if (AppConfig.debugLog)
							StitcherLogger.d(logTag, LOGPREFIX + "SETTING transactionIdDevice = " + tempTransactionId);
						// Later acks echo this id through sendAck.
						transactionIdDevice = tempTransactionId;
					}

					dispatchPayload(incomingPayloadType, jsonObjectPayload);

				} else {
					if (AppConfig.debugLog)
						StitcherLogger.d(logTag, LOGPREFIX + "This msg's pid was outside the range of expected values: " + incomingPayloadType);
					sendAckWithId(incomingPayloadType, ErrorCode.ERROR_INVALID_PID, tempTransactionId);
				}
			}
		}
	}

    private void dispatchPayload(PayloadType payloadType, JSONObject payloadData) {

		// logOutgoing records nothing, so this call has no effect.
		logOutgoing("============== doPayload(" + payloadType.name() + "): ", payloadData, 0);

		// Types with no case here, including payloads the app itself sends, reach
		// handleUnrecognizedPayload and get ERROR_INVALID_PID.
		switch (payloadType) {
			case ACK_PACKET:						handleAckPacket(payloadData);							break;
			case GET_APP_CAPABILITIES:				handleGetAppCapabilities(payloadData);					break;
			case HEAD_UNIT_CAPABILITIES:			handleHeadUnitCapabilities(payloadData);				break;
			case HEAD_UNIT_BRAND_IMAGE:				handleHeadUnitBrandImage(payloadData);					break;
			case GET_APP_BRAND_IMAGE:				handleGetAppBrandImage(payloadData);					break;
			case GET_NEW_USER_ACTIONS:				handleGetNewUserActions(payloadData);					break;
			case USER_ACTION:						handleUserAction(payloadData);							break;
			case GET_MENU_ELEMENTS:					handleGetMenuElements(payloadData);						break;
			case GET_NOW_PLAYING_INFO:				handleGetNowPlayingInfo(payloadData);					break;
			case GET_NOW_PLAYING_DESCRIPTION:		handleGetNowPlayingDescription(payloadData);			break;
			case GET_NOW_PLAYING_ART:				handleGetNowPlayingArt(payloadData);					break;
			case GET_NEXT_PLAYING_INFO:				handleGetNextPlayingInfo(payloadData);					break;
			case GET_PLAYBACK_STATUS:				handleGetPlaybackStatus(payloadData);					break;
			case GET_MANAGE_FAVORITES_INFO:			handleGetManageFavoritesInfo(payloadData);				break;
			case SAVE_MANAGE_FAVORITES_INFO:		handleSaveManageFavoritesInfo(payloadData);				break;
			default:								handleUnrecognizedPayload(payloadType, payloadData);	break;
		}
	}

	private void handleSaveManageFavoritesInfo(JSONObject data) {

		// On failure the head unit gets ERROR_INVALID_JSON and the controller is not called.
		boolean parseSuccess = parseSaveManageFavoritesInfo(data);		
		if (!parseSuccess) {
			sendAck(PayloadType.SAVE_MANAGE_FAVORITES_INFO, ErrorCode.ERROR_INVALID_JSON);
			return;
		}

		sendAck(PayloadType.SAVE_MANAGE_FAVORITES_INFO, ErrorCode.ERROR_SUCCESS);
		// The controller receives the list of values exactly as parsed.
		service.addShowToSelectedFavListsAndPost2(favoriteValues);
	}

	/**
	 * Returns the first complete JSON object at the front of buffer, or null. Running off the end
	 * of the buffer throws, so an incomplete object returns null and leaves buffer untouched.
	 */
	public JSONObject nextJsonObject() {

		synchronized (this) {
			JSONObject result = null;

			try {
				// Every call scans from the start of buffer.
				resetParser();

				advanceChar();

				skipWhitespace();

				// Whitespace before the object is not part of the slice and is dropped with it.
				int start = parseIndex;
				parseObject();

				// parseIndex now points just past the closing brace, so end is exclusive.
				int end = parseIndex;

				byte[] trimmedMessage = new byte[end - start];
				System.arraycopy(buffer, start, trimmedMessage, 0, end - start);
				byte[] newArray = new byte[buffer.length - end];
				System.arraycopy(buffer, end, newArray, 0, buffer.length - end);
				// The buffer is shortened before org.json parses the slice, so a slice it rejects
				// is dropped rather than retried.
				buffer = newArray;

				result = new JSONObject(new String(trimmedMessage));

			} catch (Throwable t) {
				// No complete object could be parsed from the buffer
			}

			return result;
		}
	}

	/**
	 * Resets the parser state.
	 */
	protected void resetParser() {

		// -1 so the first advanceChar reads index 0.
		currentChar = 0;
		parseIndex = -1;
		objectDepth = 0;
		arrayDepth = 0;
	}

	/**
	 * Advances to the next char.
	 */
	protected void advanceChar() {

		// Past the end of buffer this throws an ArrayIndexOutOfBoundsException, which is how the
		// scanner signals that more bytes are needed.
		currentChar = buffer[++parseIndex];
	}

	/**
	 * Skips whitespaces.
	 */
	protected void skipWhitespace() {

		// At the end of the buffer advanceChar throws, so trailing whitespace also counts as
		// incomplete.
		while(1 == 1) {
			switch (currentChar) {
				case '\t':
				case '\n':
				case '\r':
				case ' ':
					advanceChar();
					break;
				default:
					return;
			}
		}
	}

	/**
	 * Expects a left curly brace.
	 *
	 * @throws ParseException the parse exception
     */
	protected void expectOpenBrace() throws ParseException {

		switch (currentChar) {
			case '{':
				++objectDepth;
				advanceChar();
				break;
			default:
				throw new ParseException("Expecting left curly brace character.");
		}
	}

	/**
	 * Expects a right curly brace.
	 *
	 * @throws ParseException the parse exception
     */
	protected void expectCloseBrace() throws ParseException {

		switch (currentChar) {
			case '}':
				--objectDepth;

				// The outermost closing brace may be the last byte. Reading past it is then
				// tolerated at depth 0, with parseIndex left one past the brace; a nested brace at
				// the end still means incomplete.
				try {
					advanceChar();
				} catch (IndexOutOfBoundsException e) {
					if (objectDepth != 0) {
						throw e;
					}
				}

				break;
			default:
				throw new ParseException("Expecting right curly brace character.");
		}
	}

	/**
	 * Expects a left square bracket.
	 *
	 * @throws ParseException the parse exception
     */
	protected void expectOpenBracket() throws ParseException {

		switch (currentChar) {

			case '[':
				++arrayDepth;
				advanceChar();
				break;
			default:
				throw new ParseException("Expecting left square brace character.");
		}
	}

	/**
	 * Expects a right square bracket.
	 *
	 * @throws ParseException the parse exception
     */
	protected void expectCloseBracket() throws ParseException {

		switch (currentChar) {
			case ']':
				--arrayDepth;

				// Past the end is tolerated only at depth 0 for both objects and arrays.
				try {
					advanceChar();
				} catch (IndexOutOfBoundsException e) {
					if ((arrayDepth != 0) || (objectDepth != 0)) {
						throw e;
					}
				}

				break;
			default:
				throw new ParseException("Expecting right square brace character.");
		}
	}

	/**
	 * Expects a colon.
	 *
	 * @throws ParseException the parse exception
     */
	protected void expectColon() throws ParseException {

		switch (currentChar) {
			case ':':
				advanceChar();
				break;
			default:
				throw new ParseException("Expecting colon character.");
		}
	}

	/**
	 * Expects a double quote.
	 *
	 * @throws ParseException the parse exception
     */
	protected void expectQuote() throws ParseException {

		switch (currentChar) {
			case '\"':
				advanceChar();
				break;
			default:
				throw new ParseException("Expecting double-quote character.");
		}
	}

	/**
	 * Parses an "Object".
	 *
	 * @throws ParseException the parse exception
     */
	protected void parseObject() throws ParseException {

		expectOpenBrace();

		while(1 == 1) {

			skipWhitespace();

			// An empty object closes at once.
			if (currentChar == '}') {
				break;
			}

			parseString();

			skipWhitespace();

			expectColon();

			skipWhitespace();

			parseValue();

			skipWhitespace();

			// Without a comma the object must close next, or expectCloseBrace throws.
			if (currentChar == ',')
				advanceChar();
			else
				break;
		}

		expectCloseBrace();
	}

	/**
	 * Parses an "Array".
	 *
	 * @throws ParseException the parse exception
     */
	protected void parseArray() throws ParseException {

		expectOpenBracket();

		while (1 == 1) {

			skipWhitespace();

			// An empty array closes at once.
			if (currentChar == ']') {
				break;
			}

			parseValue();

			skipWhitespace();

			if (currentChar == ',') {
				advanceChar();
			}
			else {
				break;
			}
		}

		expectCloseBracket();
	}

	/**
	 * Parses a "Value".
	 *
	 * @throws ParseException the parse exception
     */
	protected void parseValue() throws ParseException {
		// The first byte picks the value type; numbers may start with a sign or a digit.
		switch (currentChar) {

			case '\"':
				parseString();
				break;
			case '{':
				parseObject();
				break;
			case '[':
				parseArray();
				break;
			case 't':
				expectKeyword("true");
				break;
			case 'f':
				expectKeyword("false");
				break;
			case 'n':
				expectKeyword("null");
				break;
			case '-':
			case '+':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				parseNumber();
				break;
			default:
				throw new ParseException("Expecting value character.");
		}
	}

	/**
	 * Parses a "String".
	 *
	 * @throws ParseException the parse exception
     */
	protected void parseString() throws ParseException {

		expectQuote();

		// Scans to the closing quote. Escapes are checked but not decoded, since org.json decodes
		// the slice later.
		while (currentChar != '\"') {

			if (currentChar != '\\') {
				advanceChar();
				continue;
			}

			// Skip the backslash, then check the escaped character
			advanceChar();

			switch (currentChar) {

				case 'u':
					advanceChar();

					int i = 0;
					while (i < 4) {

						switch (currentChar) {
							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
							case 'a':
							case 'b':
							case 'c':
							case 'd':
							case 'e':
							case 'f':
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								++i;
								advanceChar();
								break;
							default:
								throw new ParseException("Expecting hexadecimal character.");
						}
					}

					break;

				case 'b':
				case 'f':
				case 'n':
				case 'r':
				case 't':
				case '/':
				case '\\':
				case '\"':
					advanceChar();
					break;

				default:
					throw new ParseException("Expecting backslash-escaped character.");
			}
		}

		expectQuote();
	}

	/**
	 * Parses a "Number".
	 *
	 * @throws ParseException the parse exception
     */
	protected void parseNumber() throws ParseException {

		// Accepts digits together with '.', '+', '-', 'E' and 'e' in any order, as long as at
		// least one digit appears. The number ends at the first other byte.
		boolean atLeastOne = false;

		while (1 == 1) {

			switch (currentChar) {

				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					atLeastOne = true;
					advanceChar();
					break;

				case '.':
				case '+':
				case '-':
				case 'E':
				case 'e':
					advanceChar();
					break;

				default:
					if (atLeastOne) {
						return;
					} else {
						throw new ParseException("Expecting number sequence.");
					}
			}
		}
	}

	/**
	 * Has no effect; teardown happens in onStart.
	 */
	@Override
	public void onStop() {
	}
}
