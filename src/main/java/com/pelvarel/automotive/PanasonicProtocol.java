/*
 * Bridges a car head unit's packet protocol to the app's PlaybackController. handleData checks
 * each incoming packet's checksum, clears any pending transaction that the packet answers, and
 * routes it by dialect to handleGeneralCommand or handleInternetRadioCommand, whose handlers reply
 * through DataTransport.write3. Packets that expect an answer are queued by addExpectedTransaction
 * in three parallel lists. A TimeoutHandler polling once a second resends the oldest of them and
 * disconnects after MAX_RETRY_COUNT resends. Browse requests walk a menu tree kept by updateMenu2,
 * and the flags initialized, feedLoaded, albumArtInProgress and listRequestPending gate
 * elapsed-time notifications and resends.
 */
package com.pelvarel.automotive;

import com.pelvarel.app.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Ack;
import com.zennolor.vdip.packet.request.AckStatus;
import com.zennolor.vdip.packet.request.Request;
import com.zennolor.vdip.packet.response.FavoriteStatus;
import com.zennolor.vdip.packet.response.ImageFormat;
import com.zennolor.vdip.packet.response.PlaybackStatus;
import com.zennolor.vdip.packet.response.TrackRatingStatus;
import com.zennolor.vdip.packet.response.general.RetAppAuthId;
import com.zennolor.vdip.packet.response.general.RetAppCapabilities;
import com.zennolor.vdip.packet.response.general.RetHUBrandImage;
import com.zennolor.vdip.packet.response.general.RetHUInfo;
import com.zennolor.vdip.packet.response.general.SetLanguage;
import com.zennolor.vdip.packet.response.ir.GenericNotification;
import com.zennolor.vdip.packet.response.ir.GetListElements;
import com.zennolor.vdip.packet.response.ir.GetListLength;
import com.zennolor.vdip.packet.response.ir.GetVoiceTagList;
import com.zennolor.vdip.packet.response.ir.ListElement;
import com.zennolor.vdip.packet.response.ir.ListElementType;
import com.zennolor.vdip.packet.response.ir.NotifyPlaybackStatus;
import com.zennolor.vdip.packet.response.ir.NotifyTrackTime;
import com.zennolor.vdip.packet.response.ir.RetActiveListLength;
import com.zennolor.vdip.packet.response.ir.RetArtworkCapabilities;
import com.zennolor.vdip.packet.response.ir.RetListElements;
import com.zennolor.vdip.packet.response.ir.RetListLength;
import com.zennolor.vdip.packet.response.ir.RetPlaybackStatus;
import com.zennolor.vdip.packet.response.ir.RetPlayerCapabilities;
import com.zennolor.vdip.packet.response.ir.RetSelectListElement;
import com.zennolor.vdip.packet.response.ir.RetTrackAlbum;
import com.zennolor.vdip.packet.response.ir.RetTrackAlbumArt;
import com.zennolor.vdip.packet.response.ir.RetTrackArtist;
import com.zennolor.vdip.packet.response.ir.RetTrackAuxiliaryInfo;
import com.zennolor.vdip.packet.response.ir.RetTrackDuration;
import com.zennolor.vdip.packet.response.ir.RetTrackGenre;
import com.zennolor.vdip.packet.response.ir.RetTrackTitle;
import com.zennolor.vdip.packet.response.ir.RetVoiceTagList;
import com.zennolor.vdip.packet.response.ir.RetVoiceTagListLength;
import com.zennolor.vdip.packet.response.ir.SelectListElement;
import com.zennolor.vdip.packet.response.ir.SelectVoiceTag;
import com.zennolor.vdip.packet.response.ir.SetFavorites;
import com.zennolor.vdip.packet.response.ir.VoiceTagListElement;
import com.pelvarel.api.classes.Category;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.automotive.PlaybackController.HeadUnitType;
import com.pelvarel.automotive.PlaybackController.PlayStatus;
import com.pelvarel.utils.StitcherLogger;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class PanasonicProtocol extends AutomotiveController {

    private static final String LOG_TAG = PanasonicProtocol.class.getSimpleName();
    /**
     * Bytes of JPEG data carried by each album-art packet. sendAlbumArtPacket slices albumArtData
     * into chunks of this size, and setAlbumArt divides by it, rounding up, to count the packets.
     */
    private static final int ART_JPG_SIZE = 1024;
    /**
     * Number of resends allowed for the oldest pending packet. When that packet's count reaches
     * this value, retransmitPendingPacket tears the session down instead of sending it again.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Initial value of lastSeenTransactionId, held before the timeout loop has recorded any queue
     * head.
     */
    private static final char BROADCAST_TRANSACTION_ID = 0xFFFF;

    /**
     * Message codes for TimeoutHandler. START clears any queued check and begins the loop, CHECK
     * runs one timeout test and reschedules itself after 1000 ms, and STOP removes queued START
     * and CHECK messages.
     */
    private static final int MSG_START_TIMEOUT = 0;
    private static final int MSG_CHECK_TIMEOUT = 1;
    private static final int MSG_STOP_TIMEOUT = 2;

    private Context context;
    private DataTransport sender;

    /**
     * Bytes of the most recent generic notification, stored by sendGenericNotification next to its
     * id in lastNotificationId and its entry in the pending queues.
     */
    private byte[] lastNotificationBytes = null;
    /**
     * Head-unit details filled from the RET_HU_INFO reply during the general handshake. They stay
     * null until that reply arrives.
     */
    String huVersion;
    String huName;
    String huBrandName;
    String huProtocolVersion;
    /**
     * Three parallel queues kept index-aligned: the transaction id awaited from the head unit, the
     * exact bytes sent under it, and how many times it has been resent. addExpectedTransaction
     * appends to all three, handleData removes the same index from all three, and
     * retransmitPendingPacket reads and rewrites only their heads. Any change must touch all three
     * together, or a resend would pair one id with another packet's bytes.
     */
    private LinkedList<Character> expectedTransactionIds = new LinkedList<Character>();
    private LinkedList<byte[]> sentPackets = new LinkedList<byte[]>();
    private LinkedList<Byte> retryCounts = new LinkedList<Byte>();
    /**
     * JPEG bytes of the current album art. Each setAlbumArt call replaces them, and
     * sendAlbumArtPacket reads them in ART_JPG_SIZE slices.
     */
    public byte[] albumArtData;
    /**
     * True from setAlbumArt until the ack for the last art packet. While it is set, setState sends
     * no track-time notifications, so time packets do not interleave with the art transfer.
     */
    private boolean albumArtInProgress = false;
    /**
     * artPacketIndex is the index of the next art packet to send and is advanced as each packet is
     * built. On every art ack it is compared with totalArtPackets to decide whether more remain.
     */
    private int artPacketIndex;
    private int totalArtPackets;
    /**
     * Transaction id of the most recent incoming request, set at the top of both command
     * dispatchers. Replies reuse it so the head unit can match them, and setListener and the first
     * art packet are also stamped with it.
     */
    private char transactionId;

    public boolean enabled = false;
    /**
     * initialized becomes true once a loaded track title is sent or the status is reported as
     * playing or paused. Until then, like, dislike, skip, pause and favorite commands are refused
     * with UNKNOWN_FAILURE, and setState and resends are held back.
     */
    private boolean initialized = false;
    /**
     * Stays true until the first GET_TRACK_TITLE is answered. While it is true, a play command
     * with no feed loaded is acknowledged but ignored.
     */
    private boolean firstLaunch = true;

    /**
     * Source of ids for packets this side originates, such as notifications, handshake requests
     * and follow-up art packets. It is post-incremented on each use, and as a char it wraps from
     * 65535 back to 0.
     */
    private char transactionCounter;
    /**
     * Last elapsed time actually sent by setState. A call with the same value sends nothing.
     */
    private int elapsedSeconds;

    /**
     * Set by GET_TRACK_TITLE when a feed is loaded and cleared by a track skip. Together with
     * initialized it gates setState and retransmitPendingPacket.
     */
    private boolean feedLoaded = false;
    /**
     * True while a list request is being answered. setState and retransmitPendingPacket do nothing
     * while it is set, so their packets cannot be written between the parts of a list reply.
     */
    private boolean listRequestPending = false;
    /**
     * Station list cached by GET_VOICE_TAG_LIST_LENGTH. GET_VOICE_TAG_LIST pages through this
     * cached copy, so the length request must come first for the page to be filled.
     */
    private List<Station> voiceTags = null;

    /**
     * Top-level browse menu kept by updateMenu2. Paths sent by the head unit index into this list
     * first and then into sublists derived from its entries.
     */
    private ArrayList<MenuItem2> menuItems = null;
    private boolean upcomingSelected = false;
    /**
     * Records whether index 0 of menuItems is currently the upcoming-shows node, so updateMenu2
     * knows to drop that entry when it should no longer show.
     */
    private boolean upcomingMenuShown = false;

    private char lastNotificationId = 0;
    /**
     * Queue head seen at the previous timeout check. The broadcast id is used as a starting value,
     * before any real head has been observed.
     */
    private char lastSeenTransactionId = BROADCAST_TRANSACTION_ID;

    /**
     * When true, updateMenu2 adds partnerStation as a node after the live-radio entry. Each
     * RET_HU_INFO resets it to false.
     */
    boolean hasPartnerStation = false;
    private Station partnerStation;



    /**
     * Error codes carried in acks and generic notifications. Each constant's code is passed as the
     * error field of the outgoing packet.
     */
    public static enum ErrorCode {
                            ERROR_NONE((char)0x0000),
                            ERROR_NETWORK_UNAVAILABLE((char)0x0001),
                            ERROR_SERVER_MAINTENANCE((char)0x0002),
                            ERROR_USER_NOT_LOGGED_IN((char)0x0003),
                            ERROR_END_OF_PLAYLIST((char)0x0004),
                            ERROR_GENERAL_ERROR((char)0x0005),
                            ERROR_FAVORITE_ERROR((char)0x0008);

        public char code;

        private ErrorCode(char code) {
            this.code = code;
        }

    }

    /**
     * Creates the PlaybackController that every handler queries and commands, passing this
     * controller to it, and tags it with a protocol name and head-unit type. The timeout handler
     * is not created here; init creates it.
     */
    public PanasonicProtocol(Context context, DataTransport sender) {
        StitcherLogger.d(LOG_TAG, "PanasonicProtocol(): ENTER");

        this.sender = sender;
        this.context = context;
        service = new PlaybackController(this.context, this);
        service.setProtocol("PANASONIC_CCR");
        service.setHeadUnitType(HeadUnitType.PANASONIC);

        StitcherLogger.d(LOG_TAG, "PanasonicProtocol(): EXIT");
    }

    /**
     * Plays the current playlist entry whose id matches. An id that is not found leaves idx at 0,
     * so the first episode plays. For example, with episode ids 7, 9 and 12, an episodeId of 12
     * plays index 2.
     */
    private void playUpcomingEpisode(long episodeId) {
        StitcherLogger.d(LOG_TAG, "protocolPlayEpisode - episodeId: " + episodeId);

        List<Episode> currentPlaylist = service.getCurrentPlayList2(false);

        int idx = 0;
        for (int i = 0; i < currentPlaylist.size(); ++i) {
            if (currentPlaylist.get(i).getId() == episodeId) {
                idx = i;
                break;
            }
        }
        service.playFromPlaylist(idx);
    }

    /**
     * Starts a station by id and list id with feed id 0. Selecting a feed goes through playFeed
     * instead, which passes the feed's id.
     */
    private void playStation(long sid, long slid) {
            service.loadStationAndPlay2(sid, slid, 0);
    }

    private void playFeed(long sid, long slid, long fid) {
        StitcherLogger.d(LOG_TAG, "protocolPlayFeed - sid: " + sid + ", slid: " + slid + ", fid: " + fid);

            service.loadStationAndPlay2(sid, slid, fid);
    }

    /**
     * Widens the voice-tag id back to a station id and plays that station with list id 0.
     */
    private void playStationById(int stationNumber) {
        playStation(stationNumber, 0);
    }

    /**
     * Resets the session flags and lets the controller save and clear its state. It then installs
     * a fresh TimeoutHandler and sends it START, which begins the once-a-second resend check.
     * setHandler must run first, because the message is posted through handler.
     */
    @Override
    public void init() {
        albumArtInProgress = false;
        initialized = false;
        feedLoaded = false;
        firstLaunch = true;
        service.saveAndClearState();
        setHandler(new TimeoutHandler(this));
        handler.sendEmptyMessage(MSG_START_TIMEOUT);
    }

    /**
     * Drives the album-art transfer. Each IR ack naming RET_TRACK_ALBUM_ART releases the next
     * packet under a new counter id, and the ack after the last packet ends the transfer so
     * setState can resume. With three packets, setAlbumArt sends index 0 and the first two acks
     * send indexes 1 and 2. The third ack finds artPacketIndex 3 equal to totalArtPackets and
     * clears albumArtInProgress. Acks for other commands are ignored here.
     */
    private void handleAlbumArtAck(byte[] data) {
        Ack ack = Ack.parse(data);
        if (ack.getAckCommandId() == InternetRadioCmd.VDIP_RET_TRACK_ALBUM_ART.value()) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: === ACK was for RET_TRACK_ALBUM_ART ===");
            StitcherLogger.d(LOG_TAG, "doIRCommand: receiving album art ack");
            if (artPacketIndex < totalArtPackets) {
                sendAlbumArtPacket(transactionCounter++);
            } else {
                StitcherLogger.d(LOG_TAG, "doIRCommand: album art success!");
                albumArtInProgress = false;
            }
        }
    }

    /**
     * Answers with one of three acks. Before initialization it sends UNKNOWN_FAILURE. When sync is
     * disabled it sends FAILURE with ERROR_NETWORK_UNAVAILABLE, followed by a generic
     * notification. Otherwise it thumbs the feed up and sends SUCCESS. A track that is already
     * thumbed up still gets SUCCESS, so repeating the command changes nothing.
     */
    private void handleSetLikeTrack(char commandId) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found SET_LIKE_TRACK ===");
        if (!initialized) {
            StitcherLogger.d(LOG_TAG, "NOT INITIALIZED!");
            Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.UNKNOWN_FAILURE.value()), commandId, ErrorCode.ERROR_NONE.code);
            // The checksum covers dialect, acked command, transaction id and payload. It must be
            // set before getBytes so the written packet carries it, and the same step precedes
            // every write of a checksummed packet in this class.
            ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK UNKNOWN_FAILURE for SET_LIKE_TRACK_COMMAND ===");
            sender.write3(ack.getBytes());
            return;
        }

        if (!service.isSyncEnabled()) {
            Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.FAILURE.value()), commandId, ErrorCode.ERROR_NETWORK_UNAVAILABLE.code);
            ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK SET_DISLIKE_TRACK - FAILURE since no network available ===");
            sender.write3(ack.getBytes());
            sendGenericNotification(ErrorCode.ERROR_NETWORK_UNAVAILABLE.code, context.getString(R.string.str_no_connection), -1);
            return;
        }

        if (!service.isThumbsUp()) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: Set feed thumbs up!");
            service.thumbsUp();
        } else {
            StitcherLogger.d(LOG_TAG, "doIRCommand: Feed already thumbs up!");
        }
        Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
        ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK SET_LIKE_TRACK ===");
        sender.write3(ack.getBytes());
    }

    /**
     * Mirror of handleSetLikeTrack for thumbs down, with the same three outcomes checked in the
     * same order.
     */
    private void handleSetDislikeTrack(char commandId) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found SET_DISLIKE_TRACK ===");
        if (!initialized) {
            StitcherLogger.d(LOG_TAG, "NOT INITIALIZED!");
            Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.UNKNOWN_FAILURE.value()), commandId, ErrorCode.ERROR_NONE.code);
            ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK UNKNOWN_FAILURE for SET_DISLIKE_TRACK_COMMAND ===");
            sender.write3(ack.getBytes());
            return;
        }

        if (!service.isSyncEnabled()) {
            Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.FAILURE.value()), commandId, ErrorCode.ERROR_NETWORK_UNAVAILABLE.code);
            ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK SET_DISLIKE_TRACK - UNKNOWN_FAILURE since no network available ===");
            sender.write3(ack.getBytes());
            sendGenericNotification(ErrorCode.ERROR_NETWORK_UNAVAILABLE.code, context.getString(R.string.str_no_connection), -1);
            return;
        }

        if (!service.isThumbsDown()) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: Set feed thumbs down!");
            service.thumbsDown();
        } else {
            StitcherLogger.d(LOG_TAG, "doIRCommand: Feed already thumbs down!");
        }
        Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
        ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK SET_DISLIKE_TRACK ===");
        sender.write3(ack.getBytes());
    }

    /**
     * Reports the currently playing list to the head unit. When a non-live feed is loaded, the
     * reply is level 1 at path [0] with the playlist length. Otherwise it is level 0 with a null
     * path and length 0. updateMenu2 runs first, so the top menu reflects the current play state
     * before the head unit browses it.
     */
    private void handleGetActiveListLength() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_ACTIVE_LIST_LENGTH ===");
        int activeListLegth = 0;
        
        final boolean offlineMode = (service.getPreferences().isOfflineMode());
        // The handler is marked busy for the whole reply, so the timeout loop and setState stay
        // quiet until the length packet has been written and queued.
        listRequestPending = true;

        updateMenu2();

        int activeListLevel = 0;
        int[] activeListLevelIndex = null;

        if(service.isFeedLoaded() && !service.isLive()) {
            List<Episode> currentPlaylist = service.getCurrentPlayList2(offlineMode);
            StitcherLogger.d(LOG_TAG, "currentPlaylist.size(): " + currentPlaylist.size());
            activeListLevel = 1;
            activeListLevelIndex = new int[1];
            activeListLevelIndex[0] = 0;
            activeListLegth = currentPlaylist.size();
        } else {
            StitcherLogger.d(LOG_TAG, "doIRCommand: === No curent feed, length for Active List Level " + activeListLevel + " is: " + activeListLegth + " ===");
        }

        // Lists are capped at 24 entries, so a 40-episode playlist is reported as 24.
        // GET_LIST_LENGTH applies the same cap.
        if(activeListLegth > 24) {
            activeListLegth = 24;
        }

        RetActiveListLength ret = new RetActiveListLength(transactionId, (byte) activeListLevel, activeListLevelIndex, activeListLegth);
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_ACTIVE_LIST_LENGTH ===");
        ret.setPayloadChecksum(ret.calculateChecksum(ret.getDialect().value(), ret.getCommand(), ret.getTransactionId(), ret.getPayload().array()));
        sender.write3(ret.getBytes());
        StitcherLogger.d(LOG_TAG, "DEBUG: RetActiveListLength PACKET: " + toHex(ret.getBytes()));
        // Queued so the timeout loop resends this reply if no packet with the same transaction id
        // comes back from the head unit.
        addExpectedTransaction(ret.getBytes(), ret.getTransactionId());
        listRequestPending = false;
    }

    /**
     * Describes the current track's rating, favorite state and allowed actions. With no loaded
     * non-live feed, every flag is false, the rating is NO_RATING and the favorite state is
     * not-added. Otherwise rating is always allowed, download and favorite are allowed only when
     * online, and the episode rating maps 1 to LIKE, -1 to DISLIKE and anything else to NO_RATING.
     */
    private void handleGetTrackAuxInfo() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_TRACK_AUX_INFO ===");

        TrackRatingStatus trackRating = TrackRatingStatus.NO_RATING;
        FavoriteStatus favoriteStatus = FavoriteStatus.NOT_ADDED_TO_FAVORITES;
        boolean canDownload = false;
        boolean canRate = false;
        boolean canFavorite = false;

        if (service.isFeedLoaded() && !service.isLive()) {
            final boolean offlineMode = (service.getPreferences().isOfflineMode());
            canDownload = !offlineMode;
            canFavorite = !offlineMode;
            canRate = true;

            int episodeRating = service.getEpisodeRating();
            favoriteStatus = service.isFavorite() ? FavoriteStatus.ADDED_TO_FAVORITES : FavoriteStatus.NOT_ADDED_TO_FAVORITES;

            if(episodeRating == 1) {
                trackRating = TrackRatingStatus.LIKE;
            } else if(episodeRating == -1) {
                trackRating = TrackRatingStatus.DISLIKE;
            } else {
                trackRating = TrackRatingStatus.NO_RATING;
            }
        }

        RetTrackAuxiliaryInfo retTrackAuxiliaryInfo = new RetTrackAuxiliaryInfo(transactionId, trackRating, favoriteStatus, canDownload, canRate, canFavorite, false);
        retTrackAuxiliaryInfo.setPayloadChecksum(retTrackAuxiliaryInfo.calculateChecksum(retTrackAuxiliaryInfo.getDialect().value(), retTrackAuxiliaryInfo.getCommand(), retTrackAuxiliaryInfo.getTransactionId(), retTrackAuxiliaryInfo.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_TRACK_AUX_INFO ===");
        sender.write3(retTrackAuxiliaryInfo.getBytes());
        addExpectedTransaction(retTrackAuxiliaryInfo.getBytes(), retTrackAuxiliaryInfo.getTransactionId());
    }

    private void handleGetTrackDuration() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_TRACK_DURATION ===");
        byte min = 0;
        byte sec = 0;
        if (!service.isFeedLoaded() || service.isLive()) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: === NO FEED LOADED, SENDING ZERO GET_TRACK_DURATION ===");
        } else {
            // The duration in seconds is split into minutes and seconds, so 754 seconds gives 12
            // and 34. Integer.MAX_VALUE from the controller is treated as unknown and left as
            // 0:00. Each part is cast to a byte, which keeps only its low eight bits.
            int duration = service.getDuration();
            if (duration != Integer.MAX_VALUE) {
                min = (byte) (duration / 60);
                sec = (byte) (duration % 60);
            }
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_TRACK_DURATION, min: " + min + " sec: " + sec + "===");
        }
        RetTrackDuration retTrackDuration = new RetTrackDuration(transactionId, min, sec);
        sender.write3(retTrackDuration.getBytes());
        addExpectedTransaction(retTrackDuration.getBytes(), retTrackDuration.getTransactionId());
    }

    /**
     * Only logs the command and sends no ack or reply. handleFastForward and
     * handleSeekTrackPrevious below behave the same way.
     */
    private void handleFastForwardRewind() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found FAST_FORWARD_REWIND ===");
    }

    private void handleFastForward() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found FAST_FORWARD ===");
    }

    private void handleSeekTrackPrevious() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found SEEK_TRACK_PREVIOUS ===");
    }

    /**
     * Skips to the next track and acks SUCCESS, or refuses with UNKNOWN_FAILURE before
     * initialization. Clearing feedLoaded afterwards stops setState and resends until the head
     * unit's next GET_TRACK_TITLE finds the new feed and sets the flag again.
     */
    private void handleSeekTrackNext(char commandId) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found SEEK_TRACK_NEXT ===");
        if (!initialized) {
            StitcherLogger.d(LOG_TAG, "NOT INITIALIZED!");
            Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.UNKNOWN_FAILURE.value()), commandId, ErrorCode.ERROR_NONE.code);
            ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK UNKNOWN_FAILURE for NEXT_TRACK_COMMAND ===");
            sender.write3(ack.getBytes());
            return;
        }

        service.skipTrack();
        Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
        ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK SEEK_NEXT_TRACK ===");
        sender.write3(ack.getBytes());
        feedLoaded = false;
    }

    /**
     * Starts fresh album art for the loaded feed. An unfinished transfer is abandoned by resetting
     * its counters, and then the controller is asked for the bitmap. No packet is written here;
     * art packets go out from setAlbumArt and handleAlbumArtAck. With no feed loaded, the request
     * gets no reply at all.
     */
    private void handleGetTrackAlbumArt() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_TRACK_ALBUM_ART ===");
        if (!service.isFeedLoaded()) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: === NO FEED LOADED, SKIPPING RET_TRACK_ALBUM_ART ===");
        } else {
            if(albumArtInProgress) {
                artPacketIndex = 0;
                totalArtPackets = 0;
                albumArtInProgress = false;
            }

            service.fetchAlbumArtBitmap2();
        }
    }

    /**
     * Sends the station title as the genre, falling back to "Live" for a live feed and to an empty
     * string otherwise. A non-null station title wins even when the feed is live.
     */
    private void handleGetTrackGenre() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_TRACK_GENRE ===");
        
        String genre = "";
        if(service.getStationTitle() != null){
            StitcherLogger.d(LOG_TAG, "protoclInterface.getStationTitle(): " + service.getStationTitle());
            genre = service.getStationTitle();
        } else if(service.isLive()) {        	
            StitcherLogger.d(LOG_TAG, "currentFeed is a live feed!");
        	genre = "Live";
        } else {
            StitcherLogger.d(LOG_TAG, "doIRCommand: === NO FEED LOADED, SENDING BLANK GET_TRACK_GENRE ===");
        }        	           
        
        // The packet is also dumped through logRequestPacket before it is written, which only logs
        // and changes nothing in it.
        RetTrackGenre retTrackGenre = new RetTrackGenre(transactionId, genre);
        retTrackGenre.setPayloadChecksum(retTrackGenre.calculateChecksum(retTrackGenre.getDialect().value(), retTrackGenre.getCommand(), retTrackGenre.getTransactionId(), retTrackGenre.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_TRACK_GENRE ===");
        logRequestPacket(retTrackGenre);
        sender.write3(retTrackGenre.getBytes());
        addExpectedTransaction(retTrackGenre.getBytes(), retTrackGenre.getTransactionId());
    }

    /**
     * Sends the controller's date string in the album field, or an empty string when no feed is
     * loaded.
     */
    private void handleGetTrackAlbum() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_TRACK_ALBUM ===");

        String dateStr = "";

        if (!service.isFeedLoaded()) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: === NO FEED LOADED, SENDING NULL GET_TRACK_ALBUM ===");
        } else {
            dateStr = service.getDateString();
        }

        RetTrackAlbum retTrackAlbum = new RetTrackAlbum(transactionId, dateStr);
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_TRACK_ALBUM ===");
        retTrackAlbum.setPayloadChecksum(retTrackAlbum.calculateChecksum(retTrackAlbum.getDialect().value(), retTrackAlbum.getCommand(), retTrackAlbum.getTransactionId(), retTrackAlbum.getPayload().array()));
        sender.write3(retTrackAlbum.getBytes());
        addExpectedTransaction(retTrackAlbum.getBytes(), retTrackAlbum.getTransactionId());
    }

    /**
     * Sends the episode title in the artist field, or an empty string when no feed is loaded.
     */
    private void handleGetTrackArtist() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_TRACK_ARTIST ===");

        String showTitle = "";
        if (!service.isFeedLoaded()) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: === NO FEED LOADED, SENDING NULL GET_TRACK_ARTIST ===");
        } else {
            showTitle = service.getEpisodeTitle();
            StitcherLogger.d(LOG_TAG, "setting track artist to episode title: " + showTitle);
        }

        RetTrackArtist retTrackArtist = new RetTrackArtist(transactionId, showTitle);
        retTrackArtist.setPayloadChecksum(retTrackArtist.calculateChecksum(retTrackArtist.getDialect().value(), retTrackArtist.getCommand(), retTrackArtist.getTransactionId(), retTrackArtist.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === SENDING VDIP_RET_TRACK_TITLE ===");
        sender.write3(retTrackArtist.getBytes());
        addExpectedTransaction(retTrackArtist.getBytes(), retTrackArtist.getTransactionId());
    }

    /**
     * Sends the show title, and this is where the session becomes ready. For a loaded feed,
     * initialized and feedLoaded are set before setState(0) runs, because setState returns early
     * unless both are true. A logged-out user gets a fixed message and no feed gets an empty
     * title. Whichever branch runs, firstLaunch is false afterwards.
     */
    private void handleGetTrackTitle() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_TRACK_TITLE ===");

        String showTitle = "";
        if (!service.isUserLoggedIn()) {
            showTitle = "Not Logged In.";
            firstLaunch = false;
            StitcherLogger.d(LOG_TAG, "doIRCommand: === NOT USER LOGGED IN, SENDING 'Not Logged In.' TRACK_TITLE ===");
        } else if (!service.isFeedLoaded()) {
            if (firstLaunch) {
                showTitle = "";
                firstLaunch = false;
                StitcherLogger.d(LOG_TAG, "doIRCommand: === NO FEED LOADED, SENDING '<null>' TRACK_TITLE ===");
            } else {
                showTitle = "";
                StitcherLogger.d(LOG_TAG, "doIRCommand: === NO FEED LOADED, SENDING '<null>' TRACK_TITLE ===");
            }
        } else {
            showTitle = service.getShowTitle();
            StitcherLogger.d(LOG_TAG, "doIRCommand: === SENDING VDIP_RET_TRACK_TITLE ===");
            initialized = true;
            firstLaunch = false;
            feedLoaded = true;
            // Resets the head unit's elapsed time to 0:00 for the new track. If elapsedSeconds is
            // already 0, nothing is sent.
            setState(0);
        }

        RetTrackTitle retTrackTitle = new RetTrackTitle(transactionId, showTitle);
        retTrackTitle.setPayloadChecksum(retTrackTitle.calculateChecksum(retTrackTitle.getDialect().value(), retTrackTitle.getCommand(), retTrackTitle.getTransactionId(), retTrackTitle.getPayload().array()));
        sender.write3(retTrackTitle.getBytes());
        addExpectedTransaction(retTrackTitle.getBytes(), retTrackTitle.getTransactionId());
    }

    /**
     * Resumes the loaded feed and always acks SUCCESS, with no initialization check.
     */
    private void handlePlayTrack(char commandId) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found PLAY_TRACK, RESUMING LOADED FEED ===");

        service.play();

        Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
        ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK for PLAY_COMMAND ===");
        sender.write3(ack.getBytes());
    }

    /**
     * With no feed loaded, the first play command after init is acknowledged but ignored, because
     * firstLaunch is still set. Later ones start station 1 with the controller's secondary list
     * id. The ack is SUCCESS in both cases.
     */
    private void handlePlayTrackNoFeed(char commandId) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found PLAY_TRACK && NO CURRENT FEED LOADED ===");

        if (firstLaunch) {
            StitcherLogger.d(LOG_TAG, "firstLaunch so send ACK and ignore!");
        } else {
            playStation(1L, service.getSecondaryListId());
        }

        Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
        ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK for PLAY_COMMAND ===");
        sender.write3(ack.getBytes());
    }

    /**
     * Walks the path in listLevelIndex down from menuItems to find the list the head unit is about
     * to browse, and reports its length. An out-of-range step gives 0. For example, path [1] at
     * level 1, where item 1 is the station group, yields that group's station count. Path [1, 2]
     * at level 2 descends into the group's stations and yields the feed count of station 2.
     */
    private void handleGetListLength(Request request) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_LIST_LENGTH ===");

        final boolean offlineMode = (service.getPreferences().isOfflineMode());
        listRequestPending = true;
        GetListLength getListLength = new GetListLength(request);
        byte listLevel = getListLength.getListLevel();
        int[] listLevelIndex = getListLength.getListLevelIndex();
        int listLength = 0;

        StitcherLogger.d(LOG_TAG, "listLevelIndex: " + listLevelIndex.toString());

        updateMenu2();

        // Get the length of the list according to the listLevel and whether the client is online
        if(listLevelIndex.length == 0) {
            // An empty path asks for the top-level menu itself.
            listLength = menuItems.size();
        } else {

            List<MenuItem2> list = menuItems;
            // Counts the levels still to descend. A group entry builds a station sublist only when
            // more levels follow; otherwise its station count is the answer.
            int localLevel = listLevel;

            for (int i : listLevelIndex) {
                List<MenuItem2> subList;
                if (i < 0 || i >= list.size()) {
                    listLength = 0;
                    break;
                }
                MenuItem2 mi = list.get(i);
                --localLevel;

                if (mi.isGroup()) {
                    //  Selected a group of stations
                    Category c = (Category)mi.getItem();
                    // Category id 0 is the station group built by updateMenu2 and is served from
                    // the filtered stations. Any other id is a playlist group whose stations are
                    // looked up by that id.
                    List<Station> subGroup = (c.getId() == 0) ? service.getFilteredStations()
                            : service.getStationsInList(c.getId());
                    if (localLevel > 0) {
                        // Stations become NODE items here so the next path step can pick one and
                        // count its feeds.
                        subList = new ArrayList<>(subGroup.size());
                        for (Station s : subGroup) {
                            subList.add(new MenuItem2(MenuItem2.ItemKind.NODE, s));
                        }
                    } else {
                        listLength = subGroup.size();
                        subList = list;
                    }
                } else if (mi.isStation()) {
                    //  Selected a station
                    Station selectedStation = (Station) mi.getItem();
                    // A station's length is the number of unpinned feeds from buildFeedItems. The
                    // element and select handlers use the same list, so counts and indexes agree.
                    List<MenuItem2> feeds = buildFeedItems(selectedStation);
                    listLength = feeds.size();
                    subList = list;
                } else if (mi.isUpcomingList()){
                    //  Selected the upcoming menu
                    List<Episode> currentPlaylist = service.getCurrentPlayList2(offlineMode);
                    listLength = currentPlaylist.size();
                    subList = list;
                } else {
                    // Any other entry, such as a feed, leaves the list unchanged, and listLength
                    // keeps its previous value.
                    subList = list;
                }
                list = subList;
            }
        }

        if(listLength > 24) {
            listLength = 24;
        }

        // The request's own level and path are echoed back with the capped length.
        RetListLength retListLength = new RetListLength(transactionId, (byte) listLevel, listLevelIndex, listLength);
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_LIST_LENGTH ===");
        retListLength.setPayloadChecksum(retListLength.calculateChecksum(retListLength.getDialect().value(), retListLength.getCommand(), retListLength.getTransactionId(), retListLength.getPayload().array()));
        sender.write3(retListLength.getBytes());
        addExpectedTransaction(retListLength.getBytes(), retListLength.getTransactionId());
        listRequestPending = false;
    }

    /**
     * Replies with fixed capability flags that do not depend on session state.
     */
    private void handleGetPlayerCapabilities() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_PLAYER_CAPABILITIES ===");
        RetPlayerCapabilities retPlayerCapabilities = new RetPlayerCapabilities(transactionId, true, true, true, false, false, false, true);
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_PLAYER_CAPABILITIES ===");
        sender.write3(retPlayerCapabilities.getBytes());
        addExpectedTransaction(retPlayerCapabilities.getBytes(), retPlayerCapabilities.getTransactionId());
    }

    /**
     * Advertises JPEG album art with a fixed maximum length. The art packets sent later are JPEG,
     * as produced by setAlbumArt.
     */
    private void handleGetArtworkCapabilities() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_ARTWORK_CAPABILITIES ===");
        char maxAlbumArtLength = 0x3c00;
        RetArtworkCapabilities retArtworkCapabilities = new RetArtworkCapabilities(transactionId, maxAlbumArtLength, ImageFormat.eval(ImageFormat.JPEG.value()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_ARTWORK_CAPABILITIES ===");
        sender.write3(retArtworkCapabilities.getBytes());
        addExpectedTransaction(retArtworkCapabilities.getBytes(), retArtworkCapabilities.getTransactionId());
    }

    /**
     * Maps the controller's status onto the head unit's status. PLAYING and PAUSED pass through
     * and mark the session initialized, BUFFERING passes through, STOPPED and END_OF_PLAYLIST
     * become NO_FEED_LOADED, and anything else becomes NOT_CONNECTED. A logged-out user always
     * gets WARNING, whatever the status.
     */
    private void handleGetPlaybackStatus() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_PLAYBACK_STATUS ===");
        PlayStatus status = service.getPlayStatus2();
        RetPlaybackStatus playbackStatus;

        if (!service.isUserLoggedIn()) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is NOT LOGGED IN, set RET_PLAYBACK_STATUS to WARNING");
            playbackStatus = new RetPlaybackStatus(transactionId, PlaybackStatus.WARNING);
            playbackStatus.setPayloadChecksum(playbackStatus.calculateChecksum(playbackStatus.getDialect().value(), playbackStatus.getCommand(), playbackStatus.getTransactionId(), playbackStatus.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_PLAYBACK_STATUS ===");
            sender.write3(playbackStatus.getBytes());
            addExpectedTransaction(playbackStatus.getBytes(), playbackStatus.getTransactionId());
        } else {
            if (PlayStatus.PLAYING.equals(status)) {
                StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is PLAYING, set RET_PLAYBACK_STATUS to PLAYING");
                initialized = true;
                playbackStatus = new RetPlaybackStatus(transactionId, PlaybackStatus.PLAYING);
            } else if (PlayStatus.PAUSED.equals(status)) {
                StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is PAUSED, set RET_PLAYBACK_STATUS to PAUSED");
                initialized = true;
                playbackStatus = new RetPlaybackStatus(transactionId, PlaybackStatus.PAUSE);
            } else if (PlayStatus.BUFFERING.equals(status)) {
                StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is BUFFERING, set RET_PLAYBACK_STATUS to BUFFERING");
                playbackStatus = new RetPlaybackStatus(transactionId, PlaybackStatus.BUFFERING);
            } else if (PlayStatus.STOPPED.equals(status) || PlayStatus.END_OF_PLAYLIST.equals(status)) {
                StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is STOPPED or END_OF_PLAYLIST, set RET_PLAYBACK_STATUS to NO_FEED_LOADED");
                playbackStatus = new RetPlaybackStatus(transactionId, PlaybackStatus.NO_FEED_LOADED);
            } else {
                StitcherLogger.d(LOG_TAG, "doIRCommand: Podreel App Playback status is **UNKNOWN**, set RET_PLAYBACK_STATUS to NOT_CONNECTED");
                playbackStatus = new RetPlaybackStatus(transactionId, PlaybackStatus.NOT_CONNECTED);
            }
            playbackStatus.setPayloadChecksum(playbackStatus.calculateChecksum(playbackStatus.getDialect().value(), playbackStatus.getCommand(), playbackStatus.getTransactionId(), playbackStatus.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_PLAYBACK_STATUS ===");
            sender.write3(playbackStatus.getBytes());
            addExpectedTransaction(playbackStatus.getBytes(), playbackStatus.getTransactionId());
        }
    }

    /**
     * Resolves the path to a list, picks the entry at index, starts playback when that entry is a
     * leaf, and replies with the entry as the new position one level deeper. Unlike the length and
     * elements handlers, it does not rebuild the menu, so it walks the menu left by the previous
     * list request. A null menu or any out-of-range index is answered with BAD_PARAMETER.
     */
    private void handleSelectListElement(Request request) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found SELECT_LIST_ELEMENT ===");
        listRequestPending = true;
        SelectListElement selectListElement = new SelectListElement(request);
        byte listLevel = selectListElement.getListLevel();
        int[] listLevelIndex = selectListElement.getListLevelIndex();
        int index = selectListElement.getIndex();

        StitcherLogger.d(LOG_TAG, "listLevelIndex: " + listLevelIndex.toString());

        List<MenuItem2> list = menuItems;
        long currentStationId = 0;
        long currentStationListId = 0;

        if (list == null) {
            sendBadParameterAck(request);
            listRequestPending = false;
            return;
        }

        // Each path step narrows the list. A group becomes its stations as LEAF items, a station
        // becomes its feeds and records its ids for playFeed, and a feed or the upcoming node ends
        // the walk.
        for (int i : listLevelIndex) {
            if (i < 0 || i >= list.size()) {
                sendBadParameterAck(request);
                listRequestPending = false;
                return;
            }
            MenuItem2 mi = list.get(i);

            if (mi.isGroup()) {
                //  Selected a group of stations
                Category c = (Category)mi.getItem();
                List<Station> subGroup = (c.getId() == 0) ? service.getFilteredStations()
                        : service.getStationsInList(c.getId());
                list = new ArrayList<>(subGroup.size());
                for (Station s : subGroup) {
                    list.add(new MenuItem2(MenuItem2.ItemKind.LEAF, s));
                }
            } else if (mi.isStation()) {
                //  Selected a station
                Station selectedStation = (Station) mi.getItem();
                currentStationId = selectedStation.getId();
                currentStationListId = selectedStation.getListId();
                list = buildFeedItems(selectedStation);
            } else if (mi.isFeed()){
                //  Selected a podcast
                break;
            } else if (mi.isUpcomingList()) {
                //  Selected the upcoming menu
                StitcherLogger.d(LOG_TAG, "selected upcoming playlist");
                list = buildUpcomingItems();
                break;
            }
        }

        // The reply's path is the request path plus the chosen index, so selecting index 3 under
        // path [1] returns path [1, 3] at listLevel + 1.
        int[] newListLevelIndex = new int[listLevelIndex.length + 1];

        int ix = 0;
        for (int i = 0; i < listLevelIndex.length; i++) {
            newListLevelIndex[ix++] = listLevelIndex[i];
        }

        if (index < 0 || index >= list.size()) {
            sendBadParameterAck(request);
            listRequestPending = false;
            return;
        }

        MenuItem2 mi = list.get(index);
        newListLevelIndex[ix] = index;
        StitcherLogger.d(LOG_TAG, "selected.getName(): " + mi.getLabel());

        if (mi.isLeaf()) {
            if (mi.isStation()) {
                StitcherLogger.d(LOG_TAG, "selected a station");
                Station s = (Station) mi.getItem();
                // Choosing the station that is already current, as judged by Station.equals, does
                // not restart it.
                if (!s.equals(service.getCurrentStation2())) {
                    playStation(s.getId(), s.getListId());
                }
            } else if (mi.isFeed()) {
                Podcast p = (Podcast) mi.getItem();
                StitcherLogger.d(LOG_TAG, "selected a feed");
                // A feed whose id matches the playing feed id is not restarted.
                if(p.getPodcastId() != service.getFeedId()) {
                    //  Station id 1 keeps its list id, all others play with list id 0
                    if (currentStationId == 1)
                        playFeed(currentStationId, currentStationListId, p.getPodcastId());
                    else
                        playFeed(currentStationId, 0, p.getPodcastId());
                }
            } else if (mi.isUpcomingEpisode()) {
                StitcherLogger.d(LOG_TAG, "selected a upcoming playlist item");
                Episode ueEpisode = (Episode) mi.getItem();
                // The episode is found again by id in the current playlist, so the list used for
                // playback decides the position.
                playUpcomingEpisode(ueEpisode.getId());
            }
        }
        StitcherLogger.d(LOG_TAG, "converting from internal menu item to Panasonic menu item");
        ListElementType type;
        // Only the entry's kind decides LEAF or NODE in the reply, not the type of the wrapped
        // object.
        if(mi.isLeaf()) {
            type = ListElementType.LEAF;
        } else {
            type = ListElementType.NODE;
        }
        ListElement listElement = new ListElement(type, mi.getLabel());
        StitcherLogger.d(LOG_TAG, "============== Sending RETSELECT_LIST_ELEMENT =============");
        RetSelectListElement retSelectListElement = new RetSelectListElement(transactionId, (byte) (listLevel + 1), newListLevelIndex, listElement);
        retSelectListElement.setPayloadChecksum(retSelectListElement.calculateChecksum(retSelectListElement.getDialect().value(), retSelectListElement.getCommand(), retSelectListElement.getTransactionId(), retSelectListElement.getPayload().array()));
        sender.write3(retSelectListElement.getBytes());
        addExpectedTransaction(retSelectListElement.getBytes(), retSelectListElement.getTransactionId());
        listRequestPending = false;
    }

    /**
     * Returns one page of entries from the list named by the path. Only NODE entries are descended
     * into: groups expand to LEAF stations, stations to their feeds, and the upcoming node to its
     * episodes. LEAF entries and unknown kinds leave the list unchanged, and an out-of-range step
     * yields an empty list.
     */
    private void handleGetListElements(Request request) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_LIST_ELEMENTS ===");
        listRequestPending = true;
        GetListElements getListElements = new GetListElements(request);
        byte listLevel = getListElements.getListLevel();
        int[] listLevelIndex = getListElements.getListLevelIndex();
        int startIndex = getListElements.getStartIndex();
        int numReturnElements = getListElements.getCount();

        updateMenu2();

        List<MenuItem2> list = menuItems;

        for (int i : listLevelIndex) {
            if (i < 0 || i >= list.size()) {
                list = new ArrayList<>();
                break;
            }
            MenuItem2 mi = list.get(i);

            if (!mi.isLeaf()) {
                if (mi.isGroup()) {
                    //  Selected a group of stations
                    Category c = (Category)mi.getItem();
                    List<Station> subGroup = (c.getId() == 0) ? service.getFilteredStations()
                            : service.getStationsInList(c.getId());
                    List<MenuItem2> newGroup = new ArrayList<>(subGroup.size());
                    for (Station s : subGroup) {
                        newGroup.add(new MenuItem2(MenuItem2.ItemKind.LEAF, s));
                    }
                    list = newGroup;
                } else if (mi.isStation()) {
                    list = buildFeedItems((Station) mi.getItem());
                } else if (mi.isUpcomingList()) {
                    list = buildUpcomingItems();
                } else {
                    StitcherLogger.d(LOG_TAG, "Unknown type selected in menu");
                }
            }
        }

        // The start index and count are clamped to the list. With 10 entries, start 8 and count 5
        // give entries 8 and 9, and start 12 gives an empty page. The reply still echoes the
        // requested startIndex.
        int fromIndex = Math.max(0, Math.min(startIndex, list.size()));
        int toIndex = fromIndex + Math.max(0, Math.min(list.size() - fromIndex, numReturnElements));
        List<MenuItem2> listPortion = list.subList(fromIndex, toIndex);
        List<ListElement> listElementList = new ArrayList<>(listPortion.size());
        for (MenuItem2 mi : listPortion) {
            ListElement listElement = new ListElement(mi.isLeaf() ? ListElementType.LEAF : ListElementType.NODE, mi.getLabel());
            listElementList.add(listElement);
        }

        // Every page element carries only a label and a kind; the head unit addresses entries
        // afterwards by path and index alone.
        RetListElements retListElements = new RetListElements(transactionId, (byte) listLevel, listLevelIndex, startIndex, listElementList);

        StitcherLogger.d(LOG_TAG, "============== Sending RET_LIST_ELEMENTS =============");
        for (int i = 0; i < listElementList.size(); i++) {
            StitcherLogger.d(LOG_TAG, ("=======" + i + ") " + listElementList.get(i).getName() + ", " + listElementList.get(i).getType().name() + '\n'));
        }
        retListElements.setPayloadChecksum(retListElements.calculateChecksum(retListElements.getDialect().value(), retListElements.getCommand(), retListElements.getTransactionId(), retListElements.getPayload().array()));
        sender.write3(retListElements.getBytes());
        addExpectedTransaction(retListElements.getBytes(), retListElements.getTransactionId());
        listRequestPending = false;
    }

    /**
     * Rejects a request whose path or index cannot be resolved, echoing the request's own command
     * id in the ack.
     */
    private void sendBadParameterAck(Request request) {
        Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.BAD_PARAMETER.value()), request.getCommand(), ErrorCode.ERROR_NONE.code);
        ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK BAD_PARAMETER ===");
        sender.write3(ack.getBytes());
    }

    /**
     * Wraps each episode of the current playlist as a LEAF, so selecting one plays it through
     * playUpcomingEpisode.
     */
    private ArrayList<MenuItem2> buildUpcomingItems() {
        StitcherLogger.d(LOG_TAG, "buildFeedListForUpcoming()");

        final boolean offlineMode = (service.getPreferences().isOfflineMode());
        ArrayList<MenuItem2> menuItems = new ArrayList<>();
        List<Episode> currentPlaylist = service.getCurrentPlayList2(offlineMode);
        for (Episode e : currentPlaylist) {
            menuItems.add(new MenuItem2(MenuItem2.ItemKind.LEAF, e));
        }
        return menuItems;
    }

    /**
     * Acks SUCCESS before acting, then plays the station whose id was sent as the tag's unique id.
     * The id is narrowed to int and played with list id 0.
     */
    private void handleSelectVoiceTag(char commandId, Request request) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found SELECT_VOICE_TAG ===");
        SelectVoiceTag selectVoiceTag = new SelectVoiceTag(request);
        long uniqueID = selectVoiceTag.getUniqueID();
        Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
        ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending RET_ACK for SELECT_VOICE_TAG ===");
        sender.write3(ack.getBytes());
        StitcherLogger.d(LOG_TAG, "Telling player to play station: " + uniqueID);
        playStationById((int) uniqueID);
    }

    /**
     * Pages through the station list cached by the last GET_VOICE_TAG_LIST_LENGTH. With 12 cached
     * stations, start 5 and length 10 return stations 5 to 11. With no cached list, or a start at
     * or beyond the end, the element list is empty.
     */
    private void handleGetVoiceTagList(Request request) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_VOICE_TAG_LIST ===");

        GetVoiceTagList getVoiceTagList = new GetVoiceTagList(request);
        char retSize = getVoiceTagList.getStartIndex();
        char retLength = getVoiceTagList.getLength();
        StitcherLogger.d(LOG_TAG, "GetVoiceTagList startIndex: " + (int) retSize);
        StitcherLogger.d(LOG_TAG, "GetVoiceTagList length: " + (int) retLength);

        List<VoiceTagListElement> elements = new ArrayList<VoiceTagListElement>();
        // Without a cache, endIndex equals the start, so the loop body never runs and voiceTags is
        // not read.
        int endIndex = (voiceTags == null) ? retSize : Math.min(retSize + retLength, voiceTags.size());
        for(int i=retSize;i<endIndex;i++) {
            Station item = voiceTags.get(i);
            VoiceTagListElement element = new VoiceTagListElement((int)item.getId(), item.getTitle());
            elements.add(element);
        }

        RetVoiceTagList retVoiceTagList = new RetVoiceTagList(transactionId, retSize, elements);
        StitcherLogger.d(LOG_TAG, "RetVoiceTagList length: " + (int) retVoiceTagList.getCount());

        for(int i=0;i<retVoiceTagList.getElements().size();i++) {
            StitcherLogger.d(LOG_TAG, ("======="+i+") "+((VoiceTagListElement) retVoiceTagList.getElements().get(i)).getName()+'\n'));
        }


        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_VOICE_TAG_LIST ===");
        retVoiceTagList.setPayloadChecksum(retVoiceTagList.calculateChecksum(retVoiceTagList.getDialect().value(), retVoiceTagList.getCommand(), retVoiceTagList.getTransactionId(), retVoiceTagList.getPayload().array()));
        sender.write3(retVoiceTagList.getBytes());
        addExpectedTransaction(retVoiceTagList.getBytes(), retVoiceTagList.getTransactionId());
        listRequestPending = false;
    }

    /**
     * Refreshes the cached station list and reports its size, or 0 when the controller returns
     * null. The cache is what GET_VOICE_TAG_LIST pages through afterwards.
     */
    private void handleGetVoiceTagListLength() {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found GET_VOICE_TAG_LIST_LENGTH ===");
        voiceTags = service.getStationList();
        short retVoiceTagListLength = 0;
        if(voiceTags == null) {
            StitcherLogger.d(LOG_TAG, "voiceList is null!! VoiceTagListLength set to 0");
        } else {    
        	retVoiceTagListLength = (short) voiceTags.size();
        }
        RetVoiceTagListLength retVoiceTagListLengthResponse = new RetVoiceTagListLength(transactionId, retVoiceTagListLength);
        StitcherLogger.d(LOG_TAG, "VoiceTagListLength: " + retVoiceTagListLength);
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending RET_VOICE_TAG_LIST_LENGTH ===");        

        retVoiceTagListLengthResponse.setPayloadChecksum(retVoiceTagListLengthResponse.calculateChecksum(retVoiceTagListLengthResponse.getDialect().value(), retVoiceTagListLengthResponse.getCommand(), retVoiceTagListLengthResponse.getTransactionId(), retVoiceTagListLengthResponse.getPayload().array()));
        sender.write3(retVoiceTagListLengthResponse.getBytes());
        addExpectedTransaction(retVoiceTagListLengthResponse.getBytes(), retVoiceTagListLengthResponse.getTransactionId());
        listRequestPending = false;
    }

    /**
     * Runs the same initialization and sync checks as like and dislike, then answers
     * END_OF_PLAYLIST when no feed is loaded. Only status 1 is acted on: it sends a favorite
     * request and acks SUCCESS. Any other status gets BAD_COMMAND with ERROR_FAVORITE_ERROR and
     * changes nothing.
     */
    private void handleSetFavorites(char commandId, Request request) {
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found SET_FAVORITES ===");
        if (!initialized) {
            StitcherLogger.d(LOG_TAG, "NOT INITIALIZED!");
            Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.UNKNOWN_FAILURE.value()), commandId, ErrorCode.ERROR_NONE.code);
            ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK UNKNOWN_FAILURE for SET_FAVORITES_COMMAND ===");
            sender.write3(ack.getBytes());
            return;
        }

        if (!service.isSyncEnabled()) {
            Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.FAILURE.value()), commandId, ErrorCode.ERROR_NETWORK_UNAVAILABLE.code);
            ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK SET_FAVORITES - UNKNOWN_FAILURE since no network available ===");
            sender.write3(ack.getBytes());
            sendGenericNotification(ErrorCode.ERROR_NETWORK_UNAVAILABLE.code, context.getString(R.string.str_no_connection), -1);
            return;
        }

        if (!service.isFeedLoaded()) {
            Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.FAILURE.value()), commandId, ErrorCode.ERROR_END_OF_PLAYLIST.code);
            ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK END_OF_PLAYLIST for ADD_TO_FAVORITE_COMMAND ===");
            sender.write3(ack.getBytes());
        } else {
            SetFavorites setFavorites = new SetFavorites(request);
            StitcherLogger.d(LOG_TAG, "doIRCommand: SetFavorites status: " + setFavorites.getStatus());
            if (setFavorites.getStatus() == 1) {
                StitcherLogger.d(LOG_TAG, "doIRCommand: add feed to Favorites!");
                service.sendFavoriteRequest();
                Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
                ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
                StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK SET_FAVORITES ===");
                sender.write3(ack.getBytes());
            } else {
                StitcherLogger.d(LOG_TAG, "doIRCommand: don't remove feed from Favorites!");
                Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.BAD_COMMAND.value()), commandId, ErrorCode.ERROR_FAVORITE_ERROR.code);
                ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
                StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK ADD_TO_FAVORITES ===");
                sender.write3(ack.getBytes());
            }
        }
    }

    /**
     * Logs a packet's framing fields. Only the low byte of the command is shown in hex, and a
     * missing end marker is logged but does not change or reject the packet.
     */
    public static void logRequestPacket(Request incoming) {
        StitcherLogger.d(LOG_TAG, "=== printRequestPacket ===");
        byte[] tempBytes = new byte[1];
        
        tempBytes[0] = incoming.getStartMarker();        
        StitcherLogger.d(LOG_TAG, "Start is: " + PanasonicProtocol.toHex(tempBytes));
        
        StitcherLogger.d(LOG_TAG, "Payload Length is: " + (int) incoming.getPayloadLength());
        StitcherLogger.d(LOG_TAG, "Dialect: " + incoming.getDialect());
        
        tempBytes[0] = (byte)incoming.getCommand();
        StitcherLogger.d(LOG_TAG, "Command ID: 0x" + PanasonicProtocol.toHex(tempBytes));
        
        StitcherLogger.d(LOG_TAG, "TranID: " + (int) incoming.getTransactionId());
        StitcherLogger.d(LOG_TAG, "CRC: " + incoming.getPayloadChecksum());
        
        tempBytes[0] = incoming.getEndMarker();
        StitcherLogger.d(LOG_TAG, "End is: " + PanasonicProtocol.toHex(tempBytes));
        if (incoming.getEndMarker() != (byte) 0xef) {
            StitcherLogger.d(LOG_TAG, "ERROR: did not find end marker; packet transmission failed");
        }
        StitcherLogger.d(LOG_TAG, "=== /printRequestPacket/ ===");
    }

    private void handlePauseTrack(char commandId) {
        if (!initialized) {
            StitcherLogger.d(LOG_TAG, "NOT INITIALIZED!");
            Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.UNKNOWN_FAILURE.value()), commandId, ErrorCode.ERROR_NONE.code);
            ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK UNKNOWN_FAILURE for PAUSE_TRACK_COMMAND ===");
            sender.write3(ack.getBytes());
            return;
        }
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Found PAUSE_TRACK ===");
        Ack ack = Ack.createInternetRadioAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
        ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK VDIP_PAUSE_TRACK ===");        
        sender.write3(ack.getBytes());
        if(service.isLive()) {
        	service.stopPlayback();
        } else {
        	service.pausePlayback();
        }
    }

    /**
     * Dispatches one INTERNET_RADIO packet to its handler by commandId. A packet that fails to
     * parse is dropped without logging or reply. transactionId is updated before dispatch, so
     * every handler's reply carries this request's id. A command with no matching branch gets no
     * reply.
     */
    public void handleInternetRadioCommand(char commandId, byte[] data) {
        Request request = null;
        try {
            request = Request.parse(data);
        } catch (MalformedPacketException e) {

        }

        if(request != null) {
            transactionId = request.getTransactionId();
            //  Command id 0x0A carries an IR acknowledgement
            if(request.getCommand() != '\n') {
                byte[] commandID = new byte[2];
                commandID[0] = (byte) (request.getCommand() >> 8);
                commandID[1] = (byte) request.getCommand();
                StitcherLogger.d(LOG_TAG, "===== Incoming IR COMMAND with command id: 0x" + PanasonicProtocol.toHex(commandID) + " =====");
            } else {
                // For an ack, the acknowledged command and transaction are logged, except when the
                // acked command id is '!'.
                Ack tempAck = Ack.parse(data);
                if(tempAck.getAckCommandId() != '!') {
                    byte[] commandID = new byte[2];
                    commandID[0] = (byte) (tempAck.getAckCommandId() >> 8);
                    commandID[1] = (byte) tempAck.getAckCommandId();
                    byte[] transID = new byte[2];
                    transID[0] = (byte) (tempAck.getTransactionId() >> 8);
                    transID[1] = (byte) tempAck.getTransactionId();
                    StitcherLogger.d(LOG_TAG, "===== Incoming IR ACK for command id: 0x" + PanasonicProtocol.toHex(commandID) + ", transactionID: " + PanasonicProtocol.toHex(transID) + " =====");
                }
            }

            if (commandId == InternetRadioCmd.VDIP_GET_PLAYER_CAPABILITIES.value()) {
                handleGetPlayerCapabilities();
            } else if (commandId == InternetRadioCmd.VDIP_GET_ARTWORK_CAPABILITIES.value()) {
                handleGetArtworkCapabilities();
            } else if (commandId == InternetRadioCmd.VDIP_GET_PLAYBACK_STATUS.value()) {
                handleGetPlaybackStatus();
            } else if(commandId == InternetRadioCmd.VDIP_GET_LIST_LENGTH.value()) {
                handleGetListLength(request);
            } else if(commandId == InternetRadioCmd.VDIP_GET_LIST_ELEMENTS.value()) {
                handleGetListElements(request);
            } else if(commandId == InternetRadioCmd.VDIP_SELECT_LIST_ELEMENT.value()) {
                handleSelectListElement(request);
            } else if(commandId == InternetRadioCmd.VDIP_IR_RET_ACK.value()) {
                // Every IR ack reaches handleAlbumArtAck, which reacts only to acks for album-art
                // packets.
                handleAlbumArtAck(data);
            } else if(commandId == InternetRadioCmd.VDIP_GET_TRACK_TITLE.value()) {
                handleGetTrackTitle();
            } else if(commandId == InternetRadioCmd.VDIP_GET_TRACK_DURATION.value()) {
                handleGetTrackDuration();
            } else if(commandId == InternetRadioCmd.VDIP_GET_TRACK_ARTIST.value()) {
                handleGetTrackArtist();
            } else if(commandId == InternetRadioCmd.VDIP_GET_TRACK_ALBUM.value()) {
                handleGetTrackAlbum();
            } else if(commandId == InternetRadioCmd.VDIP_GET_TRACK_GENRE.value()) {
                handleGetTrackGenre();
            } else if(commandId == InternetRadioCmd.VDIP_GET_TRACK_ALBUM_ART.value()) {
                handleGetTrackAlbumArt();
            } else if(commandId == InternetRadioCmd.VDIP_SET_LIKE_TRACK.value()) {
                handleSetLikeTrack(commandId);
            } else if(commandId == InternetRadioCmd.VDIP_SET_DISLIKE_TRACK.value()) {
                handleSetDislikeTrack(commandId);
            } else if(commandId == InternetRadioCmd.VDIP_PLAY_TRACK.value()) {
                // A play command with no feed loaded takes the path that may start a station; with
                // a feed loaded, playback simply resumes.
                if (!service.isFeedLoaded()) {
                    handlePlayTrackNoFeed(commandId);
                } else {
                    handlePlayTrack(commandId);
                }
            } else if (commandId == InternetRadioCmd.VDIP_PAUSE_TRACK.value()) {
                handlePauseTrack(commandId);
            } else if(commandId == InternetRadioCmd.VDIP_SEEK_TRACK_NEXT.value()) {
                handleSeekTrackNext(commandId);
            } else if(commandId == InternetRadioCmd.VDIP_SEEK_TRACK_PREVIOUS.value()) {
                handleSeekTrackPrevious();
            } else if(commandId == InternetRadioCmd.VDIP_FAST_FORWARD.value()) {
                handleFastForward();
            } else if (commandId == InternetRadioCmd.VDIP_FAST_REWIND.value()) {
                handleFastForwardRewind();
            } else if(commandId == InternetRadioCmd.VDIP_GET_TRACK_AUX_INFO.value()) {
                handleGetTrackAuxInfo();
            } else if(commandId == InternetRadioCmd.VDIP_SET_FAVORITES.value()) {
                handleSetFavorites(commandId, request);
            } else if(commandId == InternetRadioCmd.VDIP_GET_ACTIVE_LIST_LENGTH.value()) {
                handleGetActiveListLength();
            } else if(commandId == InternetRadioCmd.VDIP_GET_VOICE_TAG_LIST_LENGTH.value()) {
                handleGetVoiceTagListLength();
            } else if(commandId == InternetRadioCmd.VDIP_GET_VOICE_TAG_LIST.value()) {
                handleGetVoiceTagList(request);
            } else if(commandId == InternetRadioCmd.VDIP_SELECT_VOICE_TAG.value()) {
                handleSelectVoiceTag(commandId, request);
            }
        }
    }

    /**
     * Get general info about the head unit and get the logo for app to display on Head Unit screen
     */
    public void handleGeneralCommand(char commandId, byte[] data) {
        Request request = null;

        try {
            request = Request.parse(data);
        } catch (MalformedPacketException e) {
            StitcherLogger.d(LOG_TAG, "doGeneralCommand ERROR: Request packet not parsed successfully, exiting");
            e.printStackTrace();
        }

        if(request != null) {
            transactionId = request.getTransactionId();
            // The handshake runs as a chain. GET_APP_CAPABILITIES and GET_APP_AUTHID are answered
            // here. The head unit's ack of RET_APP_AUTHID makes this side send
            // GET_HU_CAPABILITIES. RET_HU_CAPABILITIES is acked and followed by GET_HU_INFO, and
            // RET_HU_INFO is acked and followed by GET_HU_BRANDIMAGE. Each request sent from this
            // side takes a fresh counter id and is queued for resends.
            if (commandId == GeneralCmd.VDIP_GET_APP_CAPABILITIES.value()) {
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Found GET_APP_CAPABILITIES ===");
                if (!service.isUserLoggedIn()) {
                    StitcherLogger.d(LOG_TAG, "NO USER LOGGED IN");
                    // A logged-out user stops the handshake at this step with FAILURE and
                    // ERROR_USER_NOT_LOGGED_IN; no capabilities are sent.
                    Ack ack = Ack.createGeneralAck(transactionId, AckStatus.eval(AckStatus.FAILURE.value()), commandId, ErrorCode.ERROR_USER_NOT_LOGGED_IN.code);
                    ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
                    StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending ACK FAILURE for APP_CAPABILITIES ===");
                    sender.write3(ack.getBytes());
                } else {
                    byte vdip_generic = Dialect.VDIP_GENERIC.value();
                    byte vdip_internet_radio = Dialect.VDIP_INTERNET_RADIO.value();
                    // Offers the generic and internet-radio dialects, the only two that handleData
                    // dispatches.
                    RetAppCapabilities retAppCapabilities = new RetAppCapabilities(transactionId, "Podreel", "3.9.8", (byte) 2, Build.DISPLAY, (byte) 0x01, (byte) 0x01, (byte) 0x02, new byte[]{vdip_generic, vdip_internet_radio}, (char) 0x4e20, (byte) 0x01, new byte[]{(byte) 0x00});
                    StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending RET_APP_CAPABILITIES ===");
                    sender.write3(retAppCapabilities.getBytes());
                    addExpectedTransaction(retAppCapabilities.getBytes(), retAppCapabilities.getTransactionId());
                }
            } else if (commandId == GeneralCmd.VDIP_GET_APP_AUTHID.value()) {
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Found GET_APP_AUTHID ===");
                // The auth id is a fixed value and does not depend on the request.
                RetAppAuthId retAppAuthId = new RetAppAuthId(transactionId, '1');
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending RET_APP_AUTH_ID ===");
                StitcherLogger.d(LOG_TAG, "AuthID: " + (int) retAppAuthId.getAuthId());
                sender.write3(retAppAuthId.getBytes());
                addExpectedTransaction(retAppAuthId.getBytes(), retAppAuthId.getTransactionId());
            } else if(commandId == GeneralCmd.VDIP_RET_HU_CAPABILITIES.value()) {
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Found RET_HU_CAPABILITIES ===");
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: ==== !!!! DEAL WITH RET_HU_CAPABILITIES !!!! ===");

                Ack ack = Ack.createGeneralAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
                ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending RET_ACK for RET_HU_CAPABILITIES ===");
                sender.write3(ack.getBytes());

                // Requests started here use transactionCounter rather than the incoming id, so the
                // head unit's answer can be matched against this entry in the pending queue.
                Request getHUInfo = Request.createGeneralCommand(GeneralCmd.VDIP_GET_HU_INFO, transactionCounter++);
                getHUInfo.setPayloadLength((char) 0x05);
                getHUInfo.setPayloadChecksum(getHUInfo.calculateChecksum(getHUInfo.getDialect().value(), getHUInfo.getCommand(), getHUInfo.getTransactionId(), getHUInfo.getPayload().array()));
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending GET_HU_INFO ===");
                sender.write3(getHUInfo.getBytes());
                addExpectedTransaction(getHUInfo.getBytes(), getHUInfo.getTransactionId());
            } else if(commandId == GeneralCmd.VDIP_RET_HU_INFO.value()) {
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Found RET_HU_INFO ===");

                RetHUInfo retHUInfo = new RetHUInfo(request);
                huVersion = retHUInfo.getVersion();
                huName = retHUInfo.getName();
                huBrandName = retHUInfo.getBrandName();
                huProtocolVersion = new String(retHUInfo.getHUProtocolMajorVersion() + "." + retHUInfo.getHUProtocolMinorVersion()); 
                StitcherLogger.d(LOG_TAG, "HU Protocol VDIP Version: " + huProtocolVersion);
                // The connection is reported to the controller under a name built from the head
                // unit's brand.
                PlaybackController.checkProtocolConnection2("panasonic_" + huBrandName);

                // The partner station is reset on every RET_HU_INFO, so the menu shows it only if
                // the flag is set again after this point.
                hasPartnerStation = false;

                StitcherLogger.d(LOG_TAG, "doGeneralCommand: ==== version: " + huVersion + " ===");
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: ==== name: " + huName + " ===");
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: ==== brand: " + huBrandName);
                if(hasPartnerStation) {
                    StitcherLogger.d(LOG_TAG, "Partner Station: " + partnerStation.getTitle() + " ===");
                }

                Ack ack = Ack.createGeneralAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
                ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending RET_ACK for RET_HU_INFO ===");
                sender.write3(ack.getBytes());

                Request getHUBrandImage = Request.createGeneralCommand(GeneralCmd.VDIP_GET_HU_BRANDIMAGE, transactionCounter++);
                getHUBrandImage.setPayloadLength((char) 0x05);
                getHUBrandImage.setPayloadChecksum(getHUBrandImage.calculateChecksum(getHUBrandImage.getDialect().value(), getHUBrandImage.getCommand(), getHUBrandImage.getTransactionId(), getHUBrandImage.getPayload().array()));
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending GET_HU_BRANDIMAGE ===");
                sender.write3(getHUBrandImage.getBytes());
                addExpectedTransaction(getHUBrandImage.getBytes(), getHUBrandImage.getTransactionId());
            } else if(commandId == GeneralCmd.VDIP_RET_HU_BRANDIMAGE.value()) {
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Found RET_HU_BRANDIMAGE ===");

                // Only the packet id and count are read and logged. Each brand-image packet is
                // simply acked, and no image data is kept.
                RetHUBrandImage retHUBrandImage = new RetHUBrandImage(request);
                char brandTotalImagePackets = retHUBrandImage.getTotalImagePackets();
                char brandImagePacketID = retHUBrandImage.getImagePacketId();
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: brandImagePacketID: " + (int) brandImagePacketID);
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: totalBrandImagePackets: " + (int) brandTotalImagePackets);

                Ack ack = Ack.createGeneralAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
                ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending RET_ACK for RET_HU_BRANDIMAGE ===");
                sender.write3(ack.getBytes());
            } else if(commandId == GeneralCmd.VDIP_GET_APP_LOGO.value()) {
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Found GET_APP_LOGO ===");
                // Logo and brand-image replies reuse the incoming transaction id and are queued
                // for resends like other replies.
                Request retAppLogo = Request.createGeneralCommand(GeneralCmd.VDIP_RET_APP_LOGO, transactionId);
                retAppLogo.setPayloadLength((char) 0x05);
                retAppLogo.setPayloadChecksum(retAppLogo.calculateChecksum(retAppLogo.getDialect().value(), retAppLogo.getCommand(), retAppLogo.getTransactionId(), retAppLogo.getPayload().array()));
                StitcherLogger.d(LOG_TAG, "=== Sending RET_APP_LOGO ===");
                sender.write3(retAppLogo.getBytes());
                addExpectedTransaction(retAppLogo.getBytes(), retAppLogo.getTransactionId());
            } else if(commandId == GeneralCmd.VDIP_GET_APP_BRANDIMAGE.value()) {
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Found GET_APP_BRANDIMAGE ===");
                Request retAppBrandImage = Request.createGeneralCommand(GeneralCmd.VDIP_RET_APP_BRANDIMAGE, transactionId);
                retAppBrandImage.setPayloadLength((char) 0x05);
                retAppBrandImage.setPayloadChecksum(retAppBrandImage.calculateChecksum(retAppBrandImage.getDialect().value(), retAppBrandImage.getCommand(), retAppBrandImage.getTransactionId(), retAppBrandImage.getPayload().array()));
                StitcherLogger.d(LOG_TAG, "=== Sending RET_APP_BRANDIMAGE ===");
                sender.write3(retAppBrandImage.getBytes());
                addExpectedTransaction(retAppBrandImage.getBytes(), retAppBrandImage.getTransactionId());
            } else if(commandId == GeneralCmd.VDIP_SET_LANGUAGE.value()) {
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Found SET_LANGUAGE ===");
                SetLanguage setLanguage = new SetLanguage(request);

                // Only language code 0 is accepted. Any other code is refused with BAD_PARAMETER,
                // and no state changes either way.
                if (setLanguage.getLanguage() != 0) {
                    StitcherLogger.d(LOG_TAG, "languageCode: " + setLanguage.getLanguage());
                    StitcherLogger.d(LOG_TAG, "CAN\'T SUPPORT ANY OTHER LANGUAGE THAN ENGLISH (code 0)!");
                    Ack ack = Ack.createGeneralAck(transactionId, AckStatus.eval(AckStatus.BAD_PARAMETER.value()), commandId, ErrorCode.ERROR_NONE.code);
                    ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
                    StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending FAILURE RET_ACK for SET_LANGUAGE ===");
                    sender.write3(ack.getBytes());
                } else {
                    Ack ack = Ack.createGeneralAck(transactionId, AckStatus.eval(AckStatus.SUCCESS.value()), commandId, ErrorCode.ERROR_NONE.code);
                    ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
                    StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending RET_ACK for SET_LANGUAGE ===");
                    sender.write3(ack.getBytes());
                }
            } else if (commandId == GeneralCmd.VDIP_RET_ACK.value()) {
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Found RET_ACK ===");
                // Only an ack for RET_APP_AUTHID moves the handshake on; acks for other commands
                // are just logged. The ack has already cleared its pending entry in handleData
                // before reaching here.
                Ack getAck = Ack.parse(data);
                char ackCommandId = getAck.getAckCommandId();
                byte[] ackCommandIdBuffer = new byte[2];
                ackCommandIdBuffer[0] = (byte)(ackCommandId >> 8);
                ackCommandIdBuffer[1] = (byte)ackCommandId;
                byte ackStatus = getAck.getAckStatus().value();
                byte[] val = new byte[1];
                val[0] = ackStatus;
                StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Received VDIP_RET_ACK === ack for command: 0x" + PanasonicProtocol.toHex(ackCommandIdBuffer) + "; AckStatus: 0x" + PanasonicProtocol.toHex(val));

                if(ackCommandId == GeneralCmd.VDIP_RET_APP_AUTHID.value()) {
                    StitcherLogger.d(LOG_TAG, "RetACK was for command RET_APP_AUTHID, send GET_HU_CAPABILITIES");
                    Request getHUCapabilities = Request.createGeneralCommand(GeneralCmd.VDIP_GET_HU_CAPABILITIES, transactionCounter++);
                    getHUCapabilities.setPayloadLength((char) 0x05);
                    getHUCapabilities.setPayloadChecksum(getHUCapabilities.calculateChecksum(getHUCapabilities.getDialect().value(), getHUCapabilities.getCommand(), getHUCapabilities.getTransactionId(), getHUCapabilities.getPayload().array()));
                    StitcherLogger.d(LOG_TAG, "doGeneralCommand: === Sending GET_HU_CAPABILITIES ===");
                    sender.write3(getHUCapabilities.getBytes());
                    addExpectedTransaction(getHUCapabilities.getBytes(), getHUCapabilities.getTransactionId());
                }
            }
        } else {
            StitcherLogger.d(LOG_TAG, "doGeneralCommand ERROR: Request packet not read from successfully, exiting");
        }
    }

    /**
     * Entry point for each packet from the transport. It rejects empty input, verifies the
     * checksum, clears any pending transaction that the packet answers, and then dispatches by
     * dialect. A dialect other than generic or internet radio is answered with
     * UNSUPPORTED_DIALECT.
     */
    @Override
    public void handleData(byte[] data) {
        Request request = null;

        StitcherLogger.d(LOG_TAG,"=================== entering analyzeData: START OF PACKET ========================");
        if (data.length <= 0) {
            StitcherLogger.d(LOG_TAG, "LENGTH IS 0! RETURN!");
            return;
        }

        try {
            request = Request.parse(data);
        } catch (MalformedPacketException e) {
            e.printStackTrace();
        }

        // A packet that fails to parse leaves request null, and the exception this raises is
        // caught below, so the packet is dropped without reply. A checksum mismatch is answered
        // with a general ack of status CRC_FAILURE, and nothing else happens.
        try {
            if (request.getPayloadChecksum() != request.calculateChecksum(request.getDialect().value(), request.getCommand(), request.getTransactionId(), request.getPayload().array())) {
                StitcherLogger.d(LOG_TAG, "Check CRC FAILED!");
                byte[] delme = new byte[1];
                delme[0] = request.getPayloadChecksum();
                StitcherLogger.d(LOG_TAG, "packet checksum value (hex): " + PanasonicProtocol.toHex(delme));
                delme[0] = request.calculateChecksum(request.getDialect().value(), request.getCommand(), request.getTransactionId(), request.getPayload().array());
                StitcherLogger.d(LOG_TAG, "calculated checksum value (hex): " + PanasonicProtocol.toHex(delme));
                StitcherLogger.d(LOG_TAG, "===== SENDING GENERAL ACK WITH CRC_FAILURE STATUS =====");
                Ack ack = Ack.createGeneralAck(request.getTransactionId(), AckStatus.eval(AckStatus.CRC_FAILURE.value()), request.getCommand(), ErrorCode.ERROR_NONE.code);
                ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
                sender.write3(ack.getBytes());
                return;
            }
        } catch (Exception e) {
            StitcherLogger.d(LOG_TAG, "EXCEPTION DURING CRC CHECK! CRC FAILED!");
            e.printStackTrace();
            return;
        }

        // Any packet whose transaction id matches a pending entry, whether an ack or a new
        // request, clears the first such entry from all three queues, so the timeout loop stops
        // resending it. Removal happens before dispatch, so a packet queued by the handler lands
        // after the remaining entries.
        int index = expectedTransactionIds.indexOf(request.getTransactionId());
        if (index != -1) {
            byte[] transactionID = new byte[2];
            transactionID[0] = (byte) (request.getTransactionId() >> 8);
            transactionID[1] = (byte) request.getTransactionId();
            StitcherLogger.d(LOG_TAG, "expectingTransactionIdList: REMOVING TRANSACTION ID: " + PanasonicProtocol.toHex(transactionID));
            expectedTransactionIds.remove(index);
            sentPackets.remove(index);
            retryCounts.remove(index);
        }

        char command = request.getCommand();
        Dialect dialect = request.getDialect();
        if (Dialect.VDIP_GENERIC.equals(dialect)) {
            handleGeneralCommand(command, data);
        } else if (Dialect.VDIP_INTERNET_RADIO.equals(dialect)) {
            handleInternetRadioCommand(command, data);
        } else {
            StitcherLogger.d(LOG_TAG,"analyzeData ERROR: Podreel does not understand this dialect");
            Ack ack = Ack.createGeneralAck(request.getTransactionId(), AckStatus.eval(AckStatus.UNSUPPORTED_DIALECT.value()), request.getCommand(), ErrorCode.ERROR_NONE.code);
            ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
            sender.write3(ack.getBytes());
        }

        StitcherLogger.d(LOG_TAG,"=================== exiting analyzeData: END OF PACKET ========================");
    }

    /**
     * Tells the head unit that the track changed. The notice is sent under a new counter id and
     * queued so it is resent until a packet with that id comes back.
     */
    public void notifyTrackChanged() {
        StitcherLogger.d(LOG_TAG, "notifyHUTrackChanged()");
        Request notifyHUTrackChanged = Request.createInternetRadioCommand(InternetRadioCmd.VDIP_NOTIFY_TRACK_CHANGE, transactionCounter++);
        notifyHUTrackChanged.setPayloadLength((char) 0x05);
        notifyHUTrackChanged.setDialect(Dialect.VDIP_INTERNET_RADIO);
        notifyHUTrackChanged.setCommand(InternetRadioCmd.VDIP_NOTIFY_TRACK_CHANGE.value());
        notifyHUTrackChanged.setPayloadChecksum(notifyHUTrackChanged.calculateChecksum(notifyHUTrackChanged.getDialect().value(), notifyHUTrackChanged.getCommand(), notifyHUTrackChanged.getTransactionId(), notifyHUTrackChanged.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "============== Sending NOTIFY_TRACK_CHANGE =============");
        sender.write3(notifyHUTrackChanged.getBytes());
        addExpectedTransaction(notifyHUTrackChanged.getBytes(), notifyHUTrackChanged.getTransactionId());
    }

    /**
     * Turns broadcast actions into a generic notification. Only MAINTENANCE uses
     * ERROR_SERVER_MAINTENANCE; every other action, including a null intent, sends
     * ERROR_NETWORK_UNAVAILABLE. All of them use the no-connection text.
     */
    @Override
    public void handleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();

        if ("MAINTENANCE".equals(action)) {
            sendGenericNotification(ErrorCode.ERROR_SERVER_MAINTENANCE.code, context.getString(R.string.str_no_connection), -1);
        } else if ("NO_NETWORK".equals(action)) {
            sendGenericNotification(ErrorCode.ERROR_NETWORK_UNAVAILABLE.code, context.getString(R.string.str_no_connection), -1);
        } else if ("PLAYBACK_SOURCE_ERROR".equals(action)) {
            sendGenericNotification(ErrorCode.ERROR_NETWORK_UNAVAILABLE.code, context.getString(R.string.str_no_connection), -1);
        } else {
            sendGenericNotification(ErrorCode.ERROR_NETWORK_UNAVAILABLE.code, context.getString(R.string.str_no_connection), -1);
        }
    }

    /**
     * Pushes a playback status change to the head unit as NOTIFY_PLAYBACK_STATUS. UNKNOWN is first
     * replaced by the controller's own status, and UNKNOWN or NOT_CONNECTED after that count as
     * STOPPED. The notifications carry the last incoming transactionId rather than a counter id.
     */
    @Override
    public void setListener(PlayStatus status) {
        // Returns once onStart has released the controller, so status changes after teardown send
        // nothing.
        if (service == null)
            return;

        StitcherLogger.d(LOG_TAG, "sendPlayerStatus(" + status + ") begin");

        if (PlayStatus.UNKNOWN.equals(status))
            status = service.getPlayStatus2();

        PlayStatus actualStatus;

        if (PlayStatus.UNKNOWN.equals(status) || PlayStatus.NOT_CONNECTED.equals(status))
            actualStatus = PlayStatus.STOPPED;
        else
            actualStatus = status;

        if (!service.isUserLoggedIn()) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is NOT LOGGED IN, set NOTIFY_PLAYBACK_STATUS to WARNING");
            NotifyPlaybackStatus out = new NotifyPlaybackStatus(transactionId, PlaybackStatus.WARNING);
            out.setPayloadChecksum(out.calculateChecksum(out.getDialect().value(), out.getCommand(), out.getTransactionId(), out.getPayload().array()));
            StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending NOTIFY_PLAYBACK_STATUS ===");
            sender.write3(out.getBytes());
            addExpectedTransaction(out.getBytes(), out.getTransactionId());
            return;
        }

        NotifyPlaybackStatus out;

        if (PlayStatus.PLAYING.equals(actualStatus)) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is PLAYING, set NOTIFY_PLAYBACK_STATUS to PLAYING");
            initialized = true;
            out = new NotifyPlaybackStatus(transactionId, PlaybackStatus.PLAYING);
        } else if (PlayStatus.PAUSED.equals(actualStatus)) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is PAUSED, set NOTIFY_PLAYBACK_STATUS to PAUSED");
            initialized = true;
            out = new NotifyPlaybackStatus(transactionId, PlaybackStatus.PAUSE);
        } else if (PlayStatus.BUFFERING.equals(actualStatus)) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is BUFFERING, set NOTIFY_PLAYBACK_STATUS to BUFFERING");
            out = new NotifyPlaybackStatus(transactionId, PlaybackStatus.BUFFERING);
        } else if (PlayStatus.STOPPED.equals(actualStatus)) {
            StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is STOPPED, set NOTIFY_PLAYBACK_STATUS to NO_FEED_LOADED");
            out = new NotifyPlaybackStatus(transactionId, PlaybackStatus.NO_FEED_LOADED);
        } else if (PlayStatus.END_OF_PLAYLIST.equals(actualStatus)) {
            // Sends three packets in order: a PLAYING notification from the recursive call, a
            // generic end-of-playlist notification, then NO_FEED_LOADED. The recursion ends after
            // one level, because the PLAYING branch does not recurse.
            StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is END_OF_PLAYLIST, send Playing status as a work-around, then Alert and NOTIFY_PLAYBACK_STATUS to NO_FEED_LOADED");
            //  Our end of list/station is reached, so send play status as a work-around
            setListener(PlayStatus.PLAYING);
            sendGenericNotification(ErrorCode.ERROR_END_OF_PLAYLIST.code, "Playlist at an end. Choose new station.", -1);
            out = new NotifyPlaybackStatus(transactionId, PlaybackStatus.NO_FEED_LOADED);
        } else if (PlayStatus.FEED_CHANGE.equals(actualStatus)) {
            // A feed change sends only the track-change notice and no playback status.
            StitcherLogger.d(LOG_TAG, "doIRCommand: App Playback status is FEED_CHANGED, call notifyHUTrackChanged() and START_BUFFERING");
            notifyTrackChanged();
            return;
        } else {
            StitcherLogger.d(LOG_TAG, "doIRCommand: Podreel App Playback status is **UNKNOWN**, set NOTIFY_PLAYBACK_STATUS to NOT_CONNECTED");
            out = new NotifyPlaybackStatus(transactionId, PlaybackStatus.NOT_CONNECTED);
        }
        out.setPayloadChecksum(out.calculateChecksum(out.getDialect().value(), out.getCommand(), out.getTransactionId(), out.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "doIRCommand: === Sending NOTIFY_PLAYBACK_STATUS ===");
        sender.write3(out.getBytes());
        addExpectedTransaction(out.getBytes(), out.getTransactionId());
    }

    @Override
    public void handleJson(JSONObject json, int dataLength) {
        //  No JSON here
    }

    /**
     * Stops the retransmit loop and hands playback back. service is null afterwards, and only
     * setListener and onStop check for that.
     */
    @Override
    public void onStart() {
        StitcherLogger.d(LOG_TAG, "close()...");
        StitcherLogger.d(LOG_TAG, "stopping packetTimeout...");
        // Sending STOP removes any queued START and CHECK messages, which ends the once-a-second
        // resend loop before the controller is released.
        handler.sendEmptyMessage(MSG_STOP_TIMEOUT);
        if (service != null) {
            service.pausePlayback();
            service.commitPreferences();
            service.restoreSavedState();
            service.unregisterReceivers();
            service = null;
        }
    }

    @Override
    public void onStop() {
        // Skips the station invalidation when the controller has already been released by onStart.
        if (service != null) {
            service.invalidateStations();
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 55 and counts how many ART_JPG_SIZE packets it
     * needs by rounding up. The first packet is sent under the current transactionId, so it
     * answers the head unit's request, and handleAlbumArtAck sends the rest. For 2500 bytes, (2500
     * + 1023) / 1024 gives 3 packets. A null bitmap sends nothing and leaves transfer state as it
     * was.
     */
    @Override
    public void setAlbumArt(Bitmap albumArt) {
        if(albumArt != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            albumArt.compress(Bitmap.CompressFormat.JPEG, 55, baos);
            albumArtData = baos.toByteArray();
            artPacketIndex = 0;
            albumArtInProgress = true;
            totalArtPackets = (albumArtData.length + ART_JPG_SIZE - 1) / ART_JPG_SIZE;
            sendAlbumArtPacket(transactionId);
        }
    }

    /**
     * Sends the chunk at artPacketIndex and then advances it. Full chunks are ART_JPG_SIZE bytes,
     * and the last chunk is whatever remains.
     */
    private void sendAlbumArtPacket(char transID) {
        int packetSize = ART_JPG_SIZE;

        byte[] packet;
        // For 2500 bytes at index 2, 2500 < 3072 holds, so 2500 % 1024 = 452 bytes are copied from
        // offset 2048. A length that is an exact multiple, such as 2048, never takes this branch,
        // so no empty chunk is produced.
        if (albumArtData.length < (artPacketIndex + 1) * ART_JPG_SIZE) {
            packetSize = albumArtData.length % ART_JPG_SIZE;
            packet = new byte[packetSize];
        } else {
            packet = new byte[ART_JPG_SIZE];
        }

        System.arraycopy(albumArtData, artPacketIndex * ART_JPG_SIZE, packet, 0, packetSize);

        StitcherLogger.d(LOG_TAG, "startTransferringFeedImage: totalArtPackets: " + totalArtPackets);
        StitcherLogger.d(LOG_TAG, "startTransferringFeedImage: artPacketId: " + artPacketIndex);
        StitcherLogger.d(LOG_TAG, "startTransferringFeedImage: packet: " + PanasonicProtocol.toHex(packet));

        // The packet carries its index and the total so the head unit can reassemble the image.
        // artPacketIndex++ passes the current index and then advances it for the next ack.
        RetTrackAlbumArt retTrackAlbumArt = new RetTrackAlbumArt(transID, (char) 0x80, (char) 0x80, (char) artPacketIndex++, (char) totalArtPackets, packet);
        retTrackAlbumArt.setPayloadChecksum(retTrackAlbumArt.calculateChecksum(retTrackAlbumArt.getDialect().value(), retTrackAlbumArt.getCommand(), retTrackAlbumArt.getTransactionId(), retTrackAlbumArt.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "============== Sending RET_TRACK_ALBUM_ART =================");
        sender.write3(retTrackAlbumArt.getBytes());
        addExpectedTransaction(retTrackAlbumArt.getBytes(), retTrackAlbumArt.getTransactionId());
    }

    /**
     * Sends a generic notification with the given error code and message to the head unit.
     * The last argument is not used.
     */
    public void sendGenericNotification(int errCode, String message, int notifyTimeout) {
        // Notifications use a fresh counter id and are queued, so the timeout loop resends them
        // until a packet with that id comes back.
        GenericNotification genericNotification = new GenericNotification(transactionCounter++, (byte) 0x00, (char) errCode, message);
        genericNotification.setPayloadChecksum(genericNotification.calculateChecksum(genericNotification.getDialect().value(), genericNotification.getCommand(), genericNotification.getTransactionId(), genericNotification.getPayload().array()));
        StitcherLogger.d(LOG_TAG, "============== Sending GENERIC_NOTIFICATION: " + message);
        sender.write3(genericNotification.getBytes());
        lastNotificationBytes = genericNotification.getBytes();
        lastNotificationId = genericNotification.getTransactionId();
        addExpectedTransaction(lastNotificationBytes, lastNotificationId);
    }

    /**
     * Sends the elapsed time as NOTIFY_TRACK_TIME; for example, 125 seconds is sent as 2:05.
     * Nothing is sent when the value is unchanged, or while the session is uninitialized, no feed
     * is loaded, album art is transferring or a list reply is being built. In those cases
     * elapsedSeconds is not updated, so a later call with the same value can still send it.
     */
    @Override
    public void setState(int seconds) {
        if (this.elapsedSeconds == seconds) {
            return;
        }

        if (!initialized || !feedLoaded || albumArtInProgress || listRequestPending) {
            return;
        }

        this.elapsedSeconds = seconds;

        byte minutes = (byte)(elapsedSeconds / 60);
        byte remainingSeconds = (byte)(elapsedSeconds % 60);
        StitcherLogger.d(LOG_TAG, "updateElapsedTime: SENDING NOTIFY_TRACK_TIME, Elapsed: " + minutes + ":" + remainingSeconds);
        NotifyTrackTime notifyTrackTime = new NotifyTrackTime(transactionCounter++, minutes, remainingSeconds);
        notifyTrackTime.setPayloadChecksum(notifyTrackTime.calculateChecksum(notifyTrackTime.getDialect().value(), notifyTrackTime.getCommand(), notifyTrackTime.getTransactionId(), notifyTrackTime.getPayload().array()));
        sender.write3(notifyTrackTime.getBytes());
        addExpectedTransaction(notifyTrackTime.getBytes(), notifyTrackTime.getTransactionId());
    }

    /**
     * Keeps menuItems in step with playback. An empty menu is built from scratch: an optional
     * upcoming-shows node, the station group, and, when online, a live-radio station and the
     * playlist groups. Otherwise only the upcoming node at index 0 is refreshed. The upcoming node
     * shows only while buffering, changing feed, playing or paused, and never for a live feed.
     */
    private void updateMenu2() {
        StitcherLogger.d(LOG_TAG, "enter updateMenu()");

        final boolean offlineMode = (service.getPreferences().isOfflineMode());

        PlayStatus ps = service.getPlayStatus2();

        boolean showUpcoming = PlayStatus.BUFFERING.equals(ps)
                                || PlayStatus.FEED_CHANGE.equals(ps)
                                || PlayStatus.PLAYING.equals(ps)
                                || PlayStatus.PAUSED.equals(ps);

        boolean isLive = service.isLive();
        showUpcoming = showUpcoming && !isLive;

        if (menuItems == null || menuItems.isEmpty()) {
            menuItems = new ArrayList<>();

            if (showUpcoming) {
                List<Episode> currentPlaylist = service.getCurrentPlayList2(offlineMode);
                StitcherLogger.d(LOG_TAG, "currentPlaylist.size(): " + currentPlaylist.size());
                // The playlist itself is the node's item, which is how MenuItem2.isUpcomingList
                // recognises this entry.
                MenuItem2 upcomingMenuItem = new MenuItem2(MenuItem2.ItemKind.NODE, currentPlaylist, "Upcoming Shows");
                menuItems.add(upcomingMenuItem);
            }

            String stationGroupTitle = offlineMode ? "My Offline Stations" : "My Stations";
            // Category id 0 tells the list handlers to serve this group from the filtered
            // stations.
            Category stationGroup = new Category(0, stationGroupTitle);
            MenuItem2 mi = new MenuItem2(MenuItem2.ItemKind.NODE, stationGroup);
            menuItems.add(mi);

            if (!offlineMode) {
                // A station with id 3 on the primary list id is built here, with the primary feeds
                // attached, so buildFeedItems serves its feeds from the primary list.
                Station liveStation = new Station(3L, service.getPrimaryListId(), "My Live Radio");
                List<Podcast> feeds = service.getPrimaryFeeds();
                liveStation.setFeeds(feeds);
                mi = new MenuItem2(MenuItem2.ItemKind.NODE, liveStation);
                menuItems.add(mi);
            }

            if (hasPartnerStation) {
                Station partnerStation2 = partnerStation;
                mi = new MenuItem2(MenuItem2.ItemKind.NODE, partnerStation2);
                menuItems.add(mi);
            }

            if (!offlineMode) {
                List<Category> playlistGroups = service.getPlaylistGroups();
                for (Category group : playlistGroups) {
                    mi = new MenuItem2(MenuItem2.ItemKind.NODE, group);
                    menuItems.add(mi);
                }
            }

            StitcherLogger.d(LOG_TAG, "^^^^^ Menu length: " + menuItems.size());
        } else if (showUpcoming) {
            // An existing upcoming node at index 0 is replaced by one built from the current
            // playlist, unless its label differs from the default and upcomingSelected is false.
            // When index 0 is not an upcoming node, a new one is inserted in front, which shifts
            // every other top-level index by one.
            MenuItem2 upcomingMenuItem = menuItems.get(0);
            boolean rebuild = true;
            List<Episode> currentPlaylist = service.getCurrentPlayList2(offlineMode);
            StitcherLogger.d(LOG_TAG, "currentPlaylist.size(): " + currentPlaylist.size());
            if (upcomingMenuItem.isUpcomingList()) {
                if (!upcomingSelected && !"Upcoming Shows".equals(upcomingMenuItem.getLabel()))
                    rebuild = false;
                else
                    menuItems.remove(0);
            }
            if (rebuild) {
                upcomingMenuItem = new MenuItem2(MenuItem2.ItemKind.NODE, currentPlaylist, "Upcoming Shows");
                menuItems.add(0, upcomingMenuItem);
            }
        }

        // If upcoming showed on the last call but should not now, index 0 is dropped, so the head
        // unit's top-level indexes shift back by one.
        if (upcomingMenuShown && !showUpcoming)
            menuItems.remove(0);
       
        upcomingMenuShown = showUpcoming;

        StitcherLogger.d(LOG_TAG, "exit updateMenu()");
    }

    /**
     * Lists a station's feeds as LEAF items, skipping pinned feeds. The primary list is served
     * from the controller's primary feeds, and any other list is fetched by station and list id.
     * The length, element and select handlers all use this method, so their counts and indexes
     * agree.
     */
    private ArrayList<MenuItem2> buildFeedItems(Station station) {
        ArrayList<MenuItem2> feedItems = new ArrayList<>();
        List<Podcast> feeds;

        if (station.getListId() == service.getPrimaryListId()) {
            feeds = service.getPrimaryFeeds();
        } else {
            feeds = service.getStationFeedList2(station.getId(), station.getListId());
        }

        for(Podcast feed : feeds) {
            if (!feed.isPinned())
                feedItems.add(new MenuItem2(MenuItem2.ItemKind.LEAF, feed));
        }

        return feedItems;
    }

    /**
     * Menu entry wrapping a Category, Station, Podcast, Episode or playlist. Its kind decides
     * whether the head unit sees a LEAF or a NODE, while the is* predicates go by the wrapped
     * object's type. So the same Station can be a NODE at the top level and a LEAF inside a group.
     */
    private static class MenuItem2 {
        public enum ItemKind { NODE, LEAF }

        ItemKind kind;
        private Object item;
        private String label;

        public MenuItem2(ItemKind k, Object i) {
            this(k, i, null);
        }

        /**
         * An explicit label wins. Otherwise the label is taken from the wrapped object's title or
         * name, and it stays null for any other type.
         */
        public MenuItem2(ItemKind k, Object i, String lab) {
            kind = k;
            item = i;
            String l = lab;
            if (l == null) {
                if (i instanceof Station)
                    l = ((Station)i).getTitle();
                else if (i instanceof Category)
                    l = ((Category)i).getName();
                else if (i instanceof Episode)
                    l = ((Episode)i).getSortTitle();
                else if (i instanceof Podcast)
                    l = ((Podcast)i).getName();
            }
            label = l;
        }

        public Object getItem() { return item; }
        public String getLabel() { return label; }

        public boolean isGroup() { return item instanceof Category; }
        public boolean isStation() { return item instanceof Station; }
        public boolean isFeed() { return item instanceof Podcast; }
        /**
         * Recognises the upcoming node by its wrapped object being an ArrayList, since that node
         * wraps the playlist; a playlist of another List type would not match.
         */
        public boolean isUpcomingList() { return item instanceof ArrayList<?>; }
        public boolean isUpcomingEpisode() { return item instanceof  Episode; }
        public boolean isLeaf() { return kind == ItemKind.LEAF; }
    }

    /**
     * Runs the resend check on its Looper. It reaches the controller only through a WeakReference,
     * so a queued message does not keep a discarded controller alive, and it returns quietly once
     * that controller has been collected.
     */
    private static class TimeoutHandler extends Handler {
        private WeakReference<PanasonicProtocol> controllerRef;

        public TimeoutHandler(PanasonicProtocol controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            PanasonicProtocol controller = controllerRef.get();
            if (controller == null)
                return;

            switch (msg.what) {
                case MSG_START_TIMEOUT:
                    // Removing queued checks first means a repeated init does not leave two check
                    // loops running side by side.
                    removeMessages(MSG_CHECK_TIMEOUT);
                    sendMessage(obtainMessage(MSG_CHECK_TIMEOUT));
                    break;

                case MSG_CHECK_TIMEOUT:
                    //  Retransmit when the oldest pending transaction is unchanged since the last check
                    if (controller.expectedTransactionIds.peek() != null) {
                        // The Character from peek is unboxed and compared by value. For a head
                        // that is never answered while resends are allowed, the first check
                        // records it, the next three each resend it (counts 1, 2 and 3), and the
                        // fifth finds count 3 and disconnects, about four seconds after the first
                        // check.
                        if (controller.expectedTransactionIds.peek() == controller.lastSeenTransactionId) {
                            controller.retransmitPendingPacket();
                        } else {
                            controller.lastSeenTransactionId = controller.expectedTransactionIds.peek();
                        }
                    }
                    // The check reschedules itself every second until STOP removes it.
                    sendMessageDelayed(obtainMessage(MSG_CHECK_TIMEOUT), 1000);
                    break;

                case MSG_STOP_TIMEOUT:
                    removeMessages(MSG_CHECK_TIMEOUT);
                    removeMessages(MSG_START_TIMEOUT);
                    break;
            }
        }
    }

    /**
     * Renders bytes as uppercase hex, two characters per byte, so {0x0A, 0xFF} becomes "0AFF".
     * Null or empty input gives an empty string. Masking with 0xF0 and 0x0F keeps negative bytes
     * inside the 0 to 15 index range of hexChars.
     */
    protected static String toHex(byte[] array) {
        int len = array == null ? 0 : array.length;
        StringBuilder sb = new StringBuilder(len << 1);

        if (array != null) {
            char[] hexChars = "0123456789ABCDEF".toCharArray();
            int last = 0;

            int varTemp;
            for (byte b : array) {
                varTemp = (b & 0xF0) >> 4;
                sb.append(hexChars[varTemp]);
                last = b & 0x0F;
                sb.append(hexChars[last]);
            }
        }
        return sb.toString();
    }

    /**
     * Resends the oldest pending packet or ends the session. It does nothing while the session is
     * not ready or a list reply is being built, and the retry count does not advance then. On
     * reaching MAX_RETRY_COUNT it runs onStart's teardown, empties all three queues and asks the
     * saved controller to disconnect.
     */
    private void retransmitPendingPacket() {
        if (!this.initialized || !this.feedLoaded || this.listRequestPending) {
            return;
        }

        int packetRetryCount = -1;
        // An empty queue leaves the count at -1, which is only logged.
        if (this.retryCounts.peek() != null) {
            packetRetryCount = this.retryCounts.peek();
        }

        if (packetRetryCount == -1) {
            StitcherLogger.d(LOG_TAG, "notifyTimeout: DID NOT FETCH COUNT! PACKET RECEIVED? EXITING...");
        } else {
            if (packetRetryCount == MAX_RETRY_COUNT) {
                StitcherLogger.d(LOG_TAG, ("======== PACKET TRANSMIT FAIL AFTER " + MAX_RETRY_COUNT + " RETRIES, DISCONNECTING ========"));
                //  onStart() clears the service reference, so keep it for the disconnect
                PlaybackController playbackController = service;
                onStart();
                expectedTransactionIds.clear();
                sentPackets.clear();
                retryCounts.clear();
                if (playbackController != null) {
                    playbackController.disconnect2();
                }
                return;
            }

            if (packetRetryCount < MAX_RETRY_COUNT) {
                int retries = packetRetryCount+1;
                // The head count is replaced in place so the three queues stay aligned. The same
                // stored bytes are then written again under their original transaction id.
                retryCounts.removeFirst();
                retryCounts.addFirst((byte) retries);

                byte[] transactionID = new byte[2];
                transactionID[0] = (byte) (expectedTransactionIds.peek() >> 8);
                transactionID[1] = (byte) (char) expectedTransactionIds.peek();
                StitcherLogger.d(LOG_TAG, ("======== PACKET TIMEOUT COUNT: " + (retries) + ", RESENDING PACKET, transactionID: " + PanasonicProtocol.toHex(transactionID) + "========"));
                sender.write3(sentPackets.peek());
            }
        }
    }

    /**
     * Appends one entry to each of the three parallel queues, with a retry count of 0. A packet
     * that skips this call is neither resent nor noticed if lost. A transaction id already queued
     * gets a second entry, and handleData removes only the first match for each incoming packet.
     */
    private void addExpectedTransaction(byte[] packet, char transactionId) {
        boolean successOne = expectedTransactionIds.offer(transactionId);
        boolean successTwo = sentPackets.offer(packet);
        boolean successThree = retryCounts.offer((byte) 0);

        if (successOne && successTwo && successThree) {
            byte[] transactionID = new byte[2];
            transactionID[0] = (byte) (transactionId >> 8);
            transactionID[1] = (byte) transactionId;
            StitcherLogger.d(LOG_TAG, "expectingTransactionIdList: ADDING TRANSACTION ID: " + PanasonicProtocol.toHex(transactionID));
        } else {
            StitcherLogger.d(LOG_TAG, "=========== FAILURE ADDING EXPECTING TRANSACTION_ID OR LAST_PACKET_SENT OR PACKET_RETRY_COUNT TO LIST ==========");
        }
    }
}
