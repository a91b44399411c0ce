/*
 * Bridges the app's playback controller to an in-car head unit through the SdlProxyALM proxy.
 * Head-unit notifications and responses arrive through the IProxyListenerALM callbacks and become
 * PlaybackController calls, and the class sends back display text, media clock, soft buttons,
 * speech, alerts, images and voice commands as RPC requests. Every outgoing request goes through
 * queueRequest, which posts it to a main-looper Handler that sends it on the proxy in queue order.
 * Session fields are reset by resetState, while the proxy, context and connectionManager are
 * static and shared by all instances. The first HMI_FULL status runs a one-time startup, the
 * receivers then call onStop to register commands and paced station batches, and onStart tears the
 * session down.
 */
package com.pelvarel.automotive;

import com.pelvarel.app.R;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.cr;
import android.support.v7.cu;
import android.text.TextUtils;

import com.velrario.exception.SdlException;
import com.velrario.proxy.RPCNotification;
import com.velrario.proxy.RPCRequest;
import com.velrario.proxy.RPCRequestFactory;
import com.velrario.proxy.RPCResponse;
import com.velrario.proxy.SdlProxyALM;
import com.velrario.proxy.TTSChunkFactory;
import com.velrario.proxy.callbacks.OnServiceEnded;
import com.velrario.proxy.callbacks.OnServiceNACKed;
import com.velrario.proxy.interfaces.IProxyListenerALM;
import com.velrario.proxy.rpc.AddCommand;
import com.velrario.proxy.rpc.AddCommandResponse;
import com.velrario.proxy.rpc.AddSubMenuResponse;
import com.velrario.proxy.rpc.Alert;
import com.velrario.proxy.rpc.AlertManeuverResponse;
import com.velrario.proxy.rpc.AlertResponse;
import com.velrario.proxy.rpc.ChangeRegistrationResponse;
import com.velrario.proxy.rpc.CreateInteractionChoiceSetResponse;
import com.velrario.proxy.rpc.DeleteCommandResponse;
import com.velrario.proxy.rpc.DeleteFile;
import com.velrario.proxy.rpc.DeleteFileResponse;
import com.velrario.proxy.rpc.DeleteInteractionChoiceSetResponse;
import com.velrario.proxy.rpc.DeleteSubMenuResponse;
import com.velrario.proxy.rpc.DiagnosticMessageResponse;
import com.velrario.proxy.rpc.DialNumberResponse;
import com.velrario.proxy.rpc.EndAudioPassThruResponse;
import com.velrario.proxy.rpc.GenericResponse;
import com.velrario.proxy.rpc.GetDTCsResponse;
import com.velrario.proxy.rpc.GetVehicleDataResponse;
import com.velrario.proxy.rpc.GetWayPointsResponse;
import com.velrario.proxy.rpc.Image;
import com.velrario.proxy.rpc.ListFilesResponse;
import com.velrario.proxy.rpc.OnAudioPassThru;
import com.velrario.proxy.rpc.OnButtonEvent;
import com.velrario.proxy.rpc.OnButtonPress;
import com.velrario.proxy.rpc.OnCommand;
import com.velrario.proxy.rpc.OnDriverDistraction;
import com.velrario.proxy.rpc.OnHMIStatus;
import com.velrario.proxy.rpc.OnHashChange;
import com.velrario.proxy.rpc.OnKeyboardInput;
import com.velrario.proxy.rpc.OnLanguageChange;
import com.velrario.proxy.rpc.OnLockScreenStatus;
import com.velrario.proxy.rpc.OnPermissionsChange;
import com.velrario.proxy.rpc.OnStreamRPC;
import com.velrario.proxy.rpc.OnSystemRequest;
import com.velrario.proxy.rpc.OnTBTClientState;
import com.velrario.proxy.rpc.OnTouchEvent;
import com.velrario.proxy.rpc.OnVehicleData;
import com.velrario.proxy.rpc.OnWayPointChange;
import com.velrario.proxy.rpc.PerformAudioPassThruResponse;
import com.velrario.proxy.rpc.PerformInteractionResponse;
import com.velrario.proxy.rpc.PutFile;
import com.velrario.proxy.rpc.PutFileResponse;
import com.velrario.proxy.rpc.ReadDIDResponse;
import com.velrario.proxy.rpc.ResetGlobalPropertiesResponse;
import com.velrario.proxy.rpc.ScrollableMessageResponse;
import com.velrario.proxy.rpc.SendLocationResponse;
import com.velrario.proxy.rpc.SetAppIcon;
import com.velrario.proxy.rpc.SetAppIconResponse;
import com.velrario.proxy.rpc.SetDisplayLayoutResponse;
import com.velrario.proxy.rpc.SetGlobalPropertiesResponse;
import com.velrario.proxy.rpc.SetMediaClockTimer;
import com.velrario.proxy.rpc.SetMediaClockTimerResponse;
import com.velrario.proxy.rpc.Show;
import com.velrario.proxy.rpc.ShowConstantTbtResponse;
import com.velrario.proxy.rpc.ShowResponse;
import com.velrario.proxy.rpc.SliderResponse;
import com.velrario.proxy.rpc.SoftButton;
import com.velrario.proxy.rpc.Speak;
import com.velrario.proxy.rpc.SpeakResponse;
import com.velrario.proxy.rpc.StartTime;
import com.velrario.proxy.rpc.StreamRPCResponse;
import com.velrario.proxy.rpc.SubscribeButton;
import com.velrario.proxy.rpc.SubscribeButtonResponse;
import com.velrario.proxy.rpc.SubscribeVehicleDataResponse;
import com.velrario.proxy.rpc.SubscribeWayPointsResponse;
import com.velrario.proxy.rpc.SystemRequestResponse;
import com.velrario.proxy.rpc.TTSChunk;
import com.velrario.proxy.rpc.UnsubscribeButtonResponse;
import com.velrario.proxy.rpc.UnsubscribeVehicleDataResponse;
import com.velrario.proxy.rpc.UnsubscribeWayPointsResponse;
import com.velrario.proxy.rpc.UpdateTurnListResponse;
import com.velrario.proxy.rpc.enums.AudioStreamingState;
import com.velrario.proxy.rpc.enums.ButtonName;
import com.velrario.proxy.rpc.enums.FileType;
import com.velrario.proxy.rpc.enums.HMILevel;
import com.velrario.proxy.rpc.enums.ImageType;
import com.velrario.proxy.rpc.enums.LockScreenStatus;
import com.velrario.proxy.rpc.enums.SdlDisconnectedReason;
import com.velrario.proxy.rpc.enums.SoftButtonType;
import com.velrario.proxy.rpc.enums.SpeechCapabilities;
import com.velrario.proxy.rpc.enums.SystemAction;
import com.velrario.proxy.rpc.enums.SystemContext;
import com.velrario.proxy.rpc.enums.TextAlignment;
import com.velrario.proxy.rpc.enums.TriggerSource;
import com.velrario.proxy.rpc.enums.UpdateMode;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.LaunchContainer;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.automotive.PlaybackController.HeadUnitType;
import com.pelvarel.automotive.PlaybackController.PlayStatus;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.StitcherLogger;

import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SyncProtocol extends AutomotiveController implements com.velrario.proxy.interfaces.IProxyListenerALM
{
    /**
     * Maps each ButtonName constant whose name contains PRESET to the number in that name, so
     * alerts can show the preset number of the button pressed. The table is filled once in the
     * constructor from ButtonName.values() and is only read afterwards.
     */
    public class PresetIndexer
    {
        /**
         * Keyed by the enum constant's name rather than the enum itself, because onOnButtonPress
         * looks presets up with getButtonName().name().
         */
        Hashtable<String, Integer> presetIds = new Hashtable<String, Integer>();
        public PresetIndexer()
        {
            ButtonName[] buttons = ButtonName.values();
            for(int i = 0; i < buttons.length; i++)
            {
                if(buttons[i].name().contains("PRESET") == true)
                {
                    // Strips every non-digit and parses what is left, so PRESET_7 becomes 7. A
                    // PRESET name with no digit would make parseInt throw, and because
                    // presetIndexer is a field initializer, that would abort construction of
                    // SyncProtocol.
                    int presetIndex = Integer.parseInt(buttons[i].name().replaceAll("[^0-9]",""));
                    presetIds.put(buttons[i].name(), presetIndex);
                }
            }
        }
        /**
         * Precondition: the name must be one the constructor recorded. The stored Integer is
         * unboxed on return, so callers pass only names already checked to contain PRESET.
         */
        public int getPresetIndex(String presetButtonName)
        {
            return (presetIds.get(presetButtonName));
        }
    };


    private static final String LOG_TAG = SyncProtocol.class.getSimpleName();
    // Delay before the next batch of station commands is sent
   private static final long batchIntervalMs = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS);
   // Delay before the next batch once all pending station commands were answered
   private static final long commandRetryDelayMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);

    /**
     * Static, so every SyncProtocol instance shares it. Each constructor call overwrites it with
     * its own context, and the handler and lockout code read it from here.
     */
    private static  Context appContext = null;
    /**
     * Static and set from cr.a() in the constructor. Its V() result gates setListener,
     * updateMediaClock, onStop and the first step of onStart.
     */
    private static  cr connectionManager;
    /**
     * Next command ID for a station voice command. It starts at autoCorrelationStation and rises
     * by one per station given a command, so onOnCommand treats IDs in the range from
     * autoCorrelationStation up to this value as stations.
     */
    private int nextStationCmdId = SyncProtocol.autoCorrelationStation;
   /**
    * Shared counter for the correlation IDs of nearly every outgoing request. It starts at
    * autoCorrelationStandard, above the fixed IDs 21 to 35 used by subscribeToButtons2 and the ID
    * 1 given to the global properties request.
    */
   private int nextCorrelationId = SyncProtocol.autoCorrelationStandard;
   /**
    * Correlation ID of the app icon PutFile, or 0 when none was sent this session.
    * onPutFileResponse matches it to follow up with SetAppIcon, and a nonzero value stops
    * sendAppIcon2 from sending again.
    */
   private int appIconCorrId = 0;
   /**
    * Correlation ID of the latest feed image PutFile, or 0. Only a successful response carrying
    * this ID marks the image as displayable.
    */
   private int feedImageCorrId = 0;
   private Bitmap feedImage = null;
   /**
    * Becomes true only after the head unit confirms the FeedIcon.png upload. showMainScreen
    * attaches the graphic only while this and graphicsSupported are both true.
    */
   private boolean feedImageSet = false;
   /**
    * Playback position in seconds, used as the media clock start time. setState sets it; a CLEAR
    * clock, BUFFERING, FEED_CHANGE and resetState zero it.
    */
   private int elapsedSeconds = 0;
   /**
    * Refreshed from the proxy's display capabilities on every HMI status. While it is false, no
    * image upload, image clear or graphic is sent.
    */
   private boolean graphicsSupported = false;
   /**
    * Last text sent for each of the four display lines. The values persist between calls, so
    * setDisplayText can change some lines and leave lines passed as null as they were.
    */
   private String mainField1;
   private String mainField2;
   private String mainField3;
   private String mainField4;
   private TextAlignment alignment;
   private final PresetIndexer presetIndexer = new PresetIndexer();
   /**
    * Last HMI level reported by the head unit. onAddCommandResponse checks it so that station
    * batching is not rescheduled at HMI_NONE.
    */
   public HMILevel hmiLevel;
   public AudioStreamingState audioStreamingState;
   public SystemContext systemContext;
   private boolean startupDone;
   /**
    * Records that playback should stay paused, either because the user asked for a pause or
    * because the player was paused when the head unit left the main screen. onOnHMIStatus
    * auto-resumes only when this is false, and FEED_CHANGE uses it to choose the first display
    * line.
    */
   private boolean pauseRequested;
   /**
    * AddCommand responses still outstanding for the current station batch. It is set to the batch
    * size on each send and counted down in onAddCommandResponse.
    */
   private int pendingCommandCount;
   /**
    * Index into stationCommands of the next command to send. It equals the list size once every
    * batch has gone out.
    */
   private int nextStationIndex;
   /**
    * stationListPending is true from the start of sendStationList2 until the final handler tick.
    * stationListFinished then becomes true, and both keep their values until resetState. onStop
    * starts a list only while both are false.
    */
   private boolean stationListPending;
   private boolean stationListFinished;
   /**
    * Set by the stations receiver or directly by doFirstTimeStartup2. onStop needs both flags
    * before it registers commands.
    */
   private boolean stationGroupsLoaded;
   private boolean favoritesLoaded;
   /**
    * Prepared station voice commands waiting to be sent in batches. The list is cleared when a new
    * list is built and after the last batch.
    */
   private final ArrayList<AddCommand> stationCommands= new ArrayList<AddCommand>();
   /**
    * Stations offered by voice. The list is rebuilt in onStop and searched by sync ID in
    * onOnCommand.
    */
   private final ArrayList<com.pelvarel.api.classes.Station> stations = new ArrayList<Station>();
   private final StitcherBroadcastReceiver startupReceiver;
   private final StitcherBroadcastReceiver stationsReceiver;
   /**
    * Bound to the main looper, so every RPC send, station batch tick and feed refresh runs on the
    * main thread, one message at a time.
    */
   private final Handler handler2;
   /**
    * Static so that a new instance can dispose of the proxy left by an earlier one before creating
    * its own.
    */
   private static SdlProxyALM sdlProxy = null;
   /**
    * Handler message codes: a station batch tick, a feed image refresh, and one queued RPC request
    * carried in obj.
    */
   private final static int MSG_STATION_LIST = 3;
   private final static int MSG_FEED_REFRESH = 2;
   private final static int MSG_RPC_REQUEST = 1;
   /**
    * Bases for the two counters: station command IDs count up from 1000 and correlation IDs from
    * 6000.
    */
   private final static int autoCorrelationStation = 1000;
    private final static int autoCorrelationStandard = 6000;


   /**
    * Fills in state, the two receivers and the handler before the proxy is created, because init()
    * in the proxy try block clears handler2, which must already be assigned.
    */
   public SyncProtocol(Context context)
   {
      startupDone = false;
      pauseRequested = true;
      hmiLevel = HMILevel.HMI_NONE;
      audioStreamingState = AudioStreamingState.NOT_AUDIBLE;
      systemContext = SystemContext.SYSCTXT_HMI_OBSCURED;
      pendingCommandCount = 0;
      nextStationIndex = 0;
      stationListPending = false;
      stationListFinished = false;
      stationGroupsLoaded = false;
      favoritesLoaded = false;

      // Waits for STARTUP_COMPLETED, then unregisters itself and calls onStop, which registers
      // commands if the station data is ready.
      startupReceiver = new StitcherBroadcastReceiver("StartupCompletedReceiver")
      {
            @Override
            public void onReceive(String action, Intent intent)
            {
                // Ignores broadcasts after teardown, when service is null, and whenever the
                // preferences' V() returns false.
                if ((SyncProtocol.this.service == null) || (SyncProtocol.this.service.getPreferences().V() == false))
                  { return; }

                switch (action)
                {
                    case "STARTUP_COMPLETED":
                        SyncProtocol.this.startupReceiver.unregisterLocalReceiver();
                        SyncProtocol.this.onStop();

                }
            }

            @Override
            public void registerLocalReceiver()
            {
               IntentFilter intentFilter = new IntentFilter();
               intentFilter.addAction("STARTUP_COMPLETED");
               registerLocalReceiver(intentFilter);
            }
      };

      // Tracks the two station loads that doFirstTimeStartup2 requests, using the same guard as
      // the startup receiver.
      stationsReceiver = new StitcherBroadcastReceiver("StationsLoadedReceiver")
      {
            @Override
            public void onReceive(String action, Intent intent)
            {
                if ((SyncProtocol.this.service == null) || (SyncProtocol.this.service.getPreferences().V() == false))
                  { return; }

                switch(action)
                { case "FAVORITE_STATIONS_LOADED":  { SyncProtocol.this.favoritesLoaded = true; if (AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "FAVORITE STATIONS LOADED + LIVE STATIONS"); } }
                                                    break;
                  case "STATION_GROUPS_LOADED": { SyncProtocol.this.stationGroupsLoaded = true; if (AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "STATION GROUPS LOADED"); } }
                                                    break;
                }
                // Runs for every action received, including NO_NETWORK, which sets no flag. onStop
                // itself checks whether both loads are complete.
                SyncProtocol.this.onStop();
            }

            @Override
            public void registerLocalReceiver()
            {
               IntentFilter intentFilter = new IntentFilter();
               intentFilter.addAction("NO_NETWORK");
               intentFilter.addAction("STATION_GROUPS_LOADED");
               intentFilter.addAction("FAVORITE_STATIONS_LOADED");
               registerLocalReceiver(intentFilter);
            }
      };

      // All head-unit traffic passes through here: RPC sends, feed refreshes and the paced station
      // batches.
      handler2 = new Handler(Looper.getMainLooper())
      {
         @Override
         public void handleMessage(Message msg)
         {
            super.handleMessage(msg);

            // Messages that arrive after teardown (service null) or while the preference V() is
            // false are dropped without being sent.
            if ((msg == null) || (SyncProtocol.this.service == null) || (SyncProtocol.this.service.getPreferences().V() == false)) { return; }

            try
            {
               switch (msg.what)
               {
                  case MSG_RPC_REQUEST:
                  {
                     try
                     {
                        RPCRequest req = (RPCRequest)msg.obj;
                        // Media clock updates are frequent, so they are sent without a debug line.
                        if (AppConfig.DEBUG && !(msg.obj instanceof SetMediaClockTimer)) { StitcherLogger.d(LOG_TAG, "handleMessage(): " + SyncProtocol.this.describeRequest(req)); }
                        // Send failures are caught and logged below. The request is dropped, not
                        // retried.
                        sdlProxy.sendRPCRequest(req);
                     }
                     catch (SdlException se)
                     { if (AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "handleMessage(): SdlException = " + se.getMessage(), se); } }
                     catch (Exception e)
                     { if (AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "handleMessage(): Exception = " + e.getMessage(), e); } }
                     break;
                  }
                  case MSG_FEED_REFRESH:
                  {
                     SyncProtocol.this.service.fetchAlbumArtBitmap2();
                     break;
                  }
                  // Acts only while a station list is in progress. If commands are left it sends
                  // the next batch, which schedules the following tick. Once the index reaches the
                  // end it finishes the list.
                  case MSG_STATION_LIST:
                  {
                     if ((SyncProtocol.this.stationListFinished == false) && (SyncProtocol.this.stationListPending == true))
                     {
                        if (SyncProtocol.this.nextStationIndex < SyncProtocol.this.stationCommands.size())
                        {
                           SyncProtocol.this.sendStationCommands2();
                        }
                        else
                        {
                           // Marking the list finished stops onStop from rebuilding it and stops
                           // onAddCommandResponse from counting. The sent commands are no longer
                           // needed, so the list and index are reset.
                           SyncProtocol.this.stationListFinished = true;
                           SyncProtocol.this.stationListPending = false;
                           SyncProtocol.this.stationCommands.clear();
                           SyncProtocol.this.nextStationIndex = 0;

                           AutomotiveActivityLockoutMode.Status.setMessage(SyncProtocol.appContext, SyncProtocol.appContext.getString(R.string.media_ready_message));

                           // Repaints the head-unit screen for the current play status now that
                           // loading is over.
                           SyncProtocol.this.setListener(service.getPlayStatus2());
                        }
                     }
                     break;
                  }
               }
            }
            catch (Exception e)
            { StitcherLogger.e(LOG_TAG, e); }
         }
      };

      if (AppConfig.DEBUG)
      StitcherLogger.d(LOG_TAG, "SYNCProtocol(): entering constructor");

      // Overwrites the shared static context and connection manager for every instance.
      appContext = context;
      connectionManager = cr.a();

      try
      {
         // A proxy left by an earlier instance is disposed first. Any failure is logged and the
         // reference is cleared regardless, so a new proxy is always attempted.
         if (sdlProxy != null)
         { sdlProxy.dispose(); }
      }
      catch (Throwable t)
      { StitcherLogger.e(LOG_TAG, "SYNCProtocol(): EXCEPTION during disposal of stale SYNC proxy = " + t.getMessage(), t); }
      finally
      { sdlProxy = null; }

      try
      {
         // Registers this object as the proxy listener. From here on, head-unit callbacks arrive
         // through the IProxyListenerALM methods below.
         sdlProxy = new SdlProxyALM(this, "Tunewell", true, "YOUR_SDL_APP_ID");
         // Reached only when proxy creation succeeds. On SdlException, init() is skipped, so this
         // constructor creates no PlaybackController.
         init();
      }

      catch (SdlException e)
      {
         // Missing or disabled Bluetooth is logged at debug level and any other cause as an error.
         // The exception is not rethrown, so construction completes with sdlProxy still null.
         switch(e.getSdlExceptionCause())
         {
            case BLUETOOTH_ADAPTER_NULL: { StitcherLogger.d(LOG_TAG, "SYNCProtocol(): " + e.getMessage()); break; }
            case BLUETOOTH_DISABLED: { StitcherLogger.d(LOG_TAG, "SYNCProtocol(): " + e.getMessage()); break; }
            default: StitcherLogger.e(LOG_TAG, "SYNCProtocol(): " + e.getMessage(), e); }
         }

      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "SYNCProtocol(): exiting constructor"); }
   }


   /**
    * Every outgoing request goes through here. Posting each one with the same 5 ms delay onto the
    * main-looper handler keeps requests in the order they were queued and moves the send onto the
    * main thread.
    */
   private void queueRequest(final RPCRequest req)
   {
      Message msg = handler2.obtainMessage(MSG_RPC_REQUEST, req);
      handler2.sendMessageDelayed(msg, 5);
   } // queueRequest()


   /**
    * Builds a one-line debug description. AddCommand requests also show the command ID and voice
    * phrases, and a null request yields an empty string.
    */
   private String describeRequest(final RPCRequest req)
   {
      final StringBuilder builder = new StringBuilder(200);

      if (req != null)
      {
         builder.append(req.getClass().getSimpleName());
         builder.append(" --> corrID = ").append(req.getCorrelationID());

         if (req instanceof AddCommand )
         {
            AddCommand addCmd = (AddCommand )req;
            builder.append(" : syncId = ").append(addCmd.getCmdID());
            builder.append(" : type = ").append(addCmd.getMessageType());
            builder.append(" : voice = ").append(addCmd.getVrCommands().toString());
         }
         else
         {
            builder.append(" : type = ").append(req.getMessageType());
            builder.append(" : name = ").append(req.getFunctionName());
         }
      } // if

      return(builder.toString());
   } // describeRequest()


   /**
    * Same pattern as describeRequest, for notifications. A null argument gives an empty string
    * rather than an exception.
    */
   private String describeNotification(final RPCNotification notification)
   {
      final StringBuilder builder = new StringBuilder(100);

      if (notification != null)
      {
         builder.append(notification.getClass().getSimpleName());
         builder.append(" : type = ").append(notification.getMessageType());
         builder.append(" : name = ").append(notification.getFunctionName());
      } // if

      return(builder.toString());
   } // describeNotification()


   /**
    * Responses also show the success flag and info text, which is where a rejected request appears
    * in the debug log.
    */
   private String describeResponse(final RPCResponse response)
   {
      final StringBuilder builder = new StringBuilder(100);

      if (response != null)
      {
         builder.append(response.getClass().getSimpleName());
         builder.append(" --> corrID = ").append(response.getCorrelationID());
         builder.append(" : type = ").append(response.getMessageType());
         builder.append(" : name = ").append(response.getFunctionName());
         builder.append(" : success = ").append(response.getSuccess());
         builder.append(" : info = ").append(response.getInfo());
      } // if

      return(builder.toString());
   } // describeResponse()


   /**
    * Drops pending station batch ticks and feed refreshes but leaves queued RPC requests, so
    * requests already queued are still sent. The station list state is untouched, so batching can
    * resume later.
    */
   private void cancelPendingMessages()
   {
      synchronized (this)
      {
         handler2.removeMessages(MSG_STATION_LIST);
         handler2.removeMessages(MSG_FEED_REFRESH);
      }
   } // cancelPendingMessages()


   /**
    * Replaces any pending tick, so at most one batch tick is queued. This lets the 1 second delay
    * from onAddCommandResponse override the 15 second fallback.
    */
   private void scheduleStationSend(final long ms)
   {
      synchronized (this)
      {
         handler2.removeMessages(MSG_STATION_LIST);
         handler2.sendEmptyMessageDelayed(MSG_STATION_LIST, ms);
      }
   } // scheduleStationSend()


   /**
    * Merges repeated refresh requests into one message that is handled immediately.
    */
   private void scheduleFeedRefresh()
   {
      handler2.removeMessages(MSG_FEED_REFRESH);
      handler2.sendEmptyMessage(MSG_FEED_REFRESH);
   } // scheduleFeedRefresh()


   /**
    * Repaints the head unit for a play status: display lines, soft buttons and the media clock. It
    * is also called internally after startup and once the station list finishes.
    */
   @Override
   public void setListener(final PlaybackController.PlayStatus playStatus)
   {
      // Does nothing without a status or service, or while connectionManager.V() is false.
      if ((playStatus == null) || (service == null) || (connectionManager.V() == false)) { return; }

      if(AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "sendPlayerStatus(): status = " + playStatus); }


      if (service.isUserLoggedIn())
      {
         switch (playStatus)
         {
            // Sends the clock twice, first with COUNTUP and then with PAUSE. Because
            // elapsedSeconds is zeroed first, both requests carry a start time of 0:00:00 against
            // the episode duration.
            case BUFFERING:
            {
               elapsedSeconds = 0;

               setDisplayText("Loading...", service.getShowTitle(), service.getStationTitle(), "");
               updateMediaClock(UpdateMode.COUNTUP);
               updateMediaClock(UpdateMode.PAUSE);
               break;
            }
            case PLAYING:
            {
               setDisplayText(service.getEpisodeTitle(), service.getShowTitle(), service.getStationTitle(), "");
               updateMediaClock(UpdateMode.COUNTUP);
               break;
            }
            case PAUSED:
            {
               setDisplayText("Paused", service.getShowTitle(), service.getStationTitle(),  "");
               updateMediaClock(UpdateMode.COUNTUP);
               updateMediaClock(UpdateMode.PAUSE);
               break;
            }
            case FEED_CHANGE:
            {
               elapsedSeconds = 0;

               // If a pause was requested, the episode title is shown right away; otherwise the
               // first line reads Loading... until the next status.
               String title = (pauseRequested == true) ? service.getEpisodeTitle() : "Loading...";
               setDisplayText(title, service.getShowTitle(), service.getStationTitle(), "");
               updateMediaClock(UpdateMode.COUNTUP);
               updateMediaClock(UpdateMode.PAUSE);
               // Asks the handler to fetch album art for the new feed.
               scheduleFeedRefresh();
               break;
            }
            case STOPPED:
            {
               // With a feed loaded it shows the episode and a paused clock. Without one it shows
               // the nothing-playing string and clears the clock.
               if (service.isFeedLoaded() == true)
               {
                  setDisplayText(service.getEpisodeTitle(), service.getShowTitle(), service.getStationTitle(), "");
                  updateMediaClock(UpdateMode.COUNTUP);
                  updateMediaClock(UpdateMode.PAUSE);
               }
               else
               {
                  String main1 = service.getResources().getString(R.string.car_nothing_playing);
                  setDisplayText(main1, "", "", "");
                  updateMediaClock(UpdateMode.CLEAR);
               }
               break;
            }
            // Marks the pause as requested so a later main-screen status does not auto-resume,
            // then removes the feed image and announces the end by speech.
            case END_OF_PLAYLIST:
            {
               pauseRequested = true;
               setDisplayText("End of Playlist", "", "", "");
               updateMediaClock(UpdateMode.CLEAR);
               clearFeedImage2();
               speakText("End of Playlist.");
               break;
            }
            // Any other status only clears the clock and leaves the display text as it was.
            default: updateMediaClock(UpdateMode.CLEAR); break;
         }
      }
      else
      {
         // Without a logged-in user, the display, clock and image are cleared whatever the status.
         setDisplayText("Login Required", "", "", "");
         updateMediaClock(UpdateMode.CLEAR);
         clearFeedImage2();
      }
   } // setListener()


   /**
    * Plain setters. onOnHMIStatus calls all three with the values from each status notification.
    */
   private void setHmiLevel(final HMILevel level)
   {
      hmiLevel = level;
   }


   private void setAudioStreamingState(final AudioStreamingState state)
   {
      audioStreamingState = state;
   }


   private void setSystemContext(final SystemContext context)
   {
      systemContext = context;
   }


   /**
    * Queues a SubscribeButton with a correlation ID chosen by the caller instead of one from
    * nextCorrelationId.
    */
   private void subscribeButton(final ButtonName button, final int corrID)
   {
      SubscribeButton subscribeButtonReq = new SubscribeButton();

      subscribeButtonReq.setButtonName(button);
      subscribeButtonReq.setCorrelationID(corrID);
      queueRequest(subscribeButtonReq);
   } // subscribeButton()


   /**
    * Subscribes OK, seek, tune and the ten preset buttons with fixed correlation IDs 21 to 35,
    * after which presses arrive in onOnButtonPress. onStop calls this each time the command set is
    * registered.
    */
   private void subscribeToButtons2()
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "subscribeToButtons()"); }

      subscribeButton(ButtonName.OK, 21);
      subscribeButton(ButtonName.SEEKRIGHT, 22);
      subscribeButton(ButtonName.SEEKLEFT, 23);
      subscribeButton(ButtonName.TUNEUP, 24);
      subscribeButton(ButtonName.TUNEDOWN, 25);

      subscribeButton(ButtonName.PRESET_0, 26);
      subscribeButton(ButtonName.PRESET_1, 27);
      subscribeButton(ButtonName.PRESET_2, 28);
      subscribeButton(ButtonName.PRESET_3, 29);
      subscribeButton(ButtonName.PRESET_4, 30);
      subscribeButton(ButtonName.PRESET_5, 31);
      subscribeButton(ButtonName.PRESET_6, 32);
      subscribeButton(ButtonName.PRESET_7, 33);
      subscribeButton(ButtonName.PRESET_8, 34);
      subscribeButton(ButtonName.PRESET_9, 35);
   } // subscribeToButtons2()



   /**
    * When isAutoDownloadEnabled() is true, saves favorites onto preset buttons in the order of
    * ButtonName.values(). For example, with favorites A and B, A goes to the first eligible preset
    * name and B to the next. PRESET_0 gets a favorite only if one is still left after that loop.
    */
   private void associatePresetButtons()
   {

       // First-time setup: assign the favorite stations to the preset buttons
       if (service.isAutoDownloadEnabled())
       {
           int counter = 0;
           List<Station> favorites = service.getFilteredStations();

           Iterator<Station> favoritesIter = favorites.iterator();
           if (AppConfig.DEBUG)
               StitcherLogger.d(LOG_TAG,"isFirstTimeFord - Trying to associate preset buttons with favorite stations: " + favorites.size());

           ButtonName[] buttons = ButtonName.values();

           // The loop ends when the favorites run out or every button name has been checked. The
           // iterator advances only on an eligible preset name, so no favorite is skipped.
           while (favoritesIter.hasNext() == true && counter < buttons.length)
           {
               String currPreset = buttons[counter].name();
               ++counter;

               // Skips non-preset names and any name containing _0, which keeps PRESET_0 free for
               // the leftover favorite below.
               if (!currPreset.contains("PRESET") || currPreset.contains("_0"))
               {
                   continue;
               }

               Station station = favoritesIter.next();
               service.savePlaybackPosition(currPreset, station.getId(), station.getListId());

               if (AppConfig.DEBUG)
                   StitcherLogger.d(LOG_TAG, "PRESET: " + station.getName() + " ID: " + station.getId() + " LID: " + station.getListId());
           }

           // Only one leftover favorite is used; any after it are not assigned.
           if (favoritesIter.hasNext() == true)
           {
               Station station = favoritesIter.next();
               service.savePlaybackPosition("PRESET_0", station.getId(), station.getListId());
           }

           service.setOfflineMode(false);
       }
   }
   // associatePresetButtons()



   private void setDisplayText(final String main1, final String main2, final String main3, final String main4)
   {
      setDisplayText(main1, main2, main3, main4, TextAlignment.LEFT_ALIGNED);
   } // setDisplayText()


   /**
    * A null line keeps its previous text and a null alignment keeps the previous alignment, while
    * empty strings clear a line. Non-null text is trimmed. For example, playStation passes null
    * for the third and fourth display lines, so they keep what was shown before.
    */
   private void setDisplayText(final String main1, final String main2, final String main3, final String main4, final TextAlignment textAlignment)
   {
      if (main1 != null)
      { mainField1 = main1.trim(); }

      if (main2 != null)
      { mainField2 = main2.trim(); }

      if (main3 != null)
      { mainField3 = main3.trim(); }

      if (main4 != null)
      { mainField4 = main4.trim(); }

      if (textAlignment != null)
      { alignment = textAlignment; }

      // Every call sends a full Show with all four lines, so even a one-line change also repaints
      // the soft buttons and graphic.
      showMainScreen();
   } // setDisplayText()


   /**
    * Sends a SetMediaClockTimer whose start time is elapsedSeconds and whose end time is the
    * service duration, each split into hours, minutes and seconds. Nothing is sent when service is
    * null or connectionManager.V() is false.
    */
   private void updateMediaClock(UpdateMode mode)
   {
      if ((service == null) || (connectionManager.V() == false)) { return; }


      // CLEAR resets the position before it is converted, so a cleared clock starts at 0:00:00.
      if (UpdateMode.CLEAR.equals(mode) == true)
         elapsedSeconds = 0;

      // Live content always gets CLEAR, whatever mode was asked for. elapsedSeconds is not zeroed
      // in that case, because the reset check above tested the requested mode.
      if (service.isLive() == true)
      { mode = UpdateMode.CLEAR; }

      final SetMediaClockTimer setMediaClockTimerReq = new SetMediaClockTimer();
      final StartTime startTime = new StartTime();

      // Example: 3725 seconds gives 1 hour; 3725 - 3600 = 125 seconds gives 2 minutes; 125 - 120 =
      // 5 seconds, so the start time is 1:02:05.
      int hours = (int)TimeUnit.SECONDS.toHours(elapsedSeconds);
      int minutes = (int)TimeUnit.SECONDS.toMinutes(elapsedSeconds - TimeUnit.HOURS.toSeconds(hours));
      int seconds = (int)TimeUnit.SECONDS.toSeconds(elapsedSeconds - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes));

      startTime.setHours(hours);
      startTime.setMinutes(minutes);
      startTime.setSeconds(seconds);

      setMediaClockTimerReq.setStartTime(startTime);

      final StartTime endTime = new StartTime();

      // The end time is split the same way, so a duration of 5400 gives 1:30:00.
      long durationSecs = service.getDuration();
      int ehours = (int)TimeUnit.SECONDS.toHours(durationSecs);
      int eminutes = (int)TimeUnit.SECONDS.toMinutes(durationSecs - TimeUnit.HOURS.toSeconds(ehours));
      int eseconds = (int)TimeUnit.SECONDS.toSeconds(durationSecs - TimeUnit.HOURS.toSeconds(ehours) - TimeUnit.MINUTES.toSeconds(eminutes));

      endTime.setHours(ehours);
      endTime.setMinutes(eminutes);
      endTime.setSeconds(eseconds);

      setMediaClockTimerReq.setEndTime(endTime);
      setMediaClockTimerReq.setUpdateMode(mode);

      // Clock requests draw from the shared correlation counter like every other request here.
      setMediaClockTimerReq.setCorrelationID(nextCorrelationId++);
      queueRequest(setMediaClockTimerReq);
   } // updateMediaClock()


   /**
    * Stores the new position and resends the clock in COUNTUP mode; live content still gets CLEAR
    * inside updateMediaClock.
    */
   @Override
   public void setState(final int elapsedSecs)
   {
      elapsedSeconds = elapsedSecs;
      updateMediaClock(UpdateMode.COUNTUP);
   } // setState()


   /**
    * Queues plain text-to-speech for the words exactly as given.
    */
   private void speakText(String words)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "speak(): words = " + words); }

      final Speak speakReq = RPCRequestFactory.buildSpeak(words, nextCorrelationId++);
      queueRequest(speakReq);
   } // speakText()



   /**
    * Plays a pre-recorded prompt by name, as with NEGATIVE_JINGLE before error alerts.
    */
   private void playPrompt(String prompt)
   {
      Vector<TTSChunk> chunks = new Vector<TTSChunk>();
      chunks.add(TTSChunkFactory.createChunk(SpeechCapabilities.PRE_RECORDED, prompt));

      final Speak speakReq = RPCRequestFactory.buildSpeak(chunks, nextCorrelationId++);
      queueRequest(speakReq);
   } // playPrompt()


   /**
    * Speaks a list built by the caller, which lets a prompt and text go out in one request, as
    * onOnButtonPress does.
    */
   private void speakChunks(Vector<TTSChunk> chunks)
   {
      final Speak speakReq = RPCRequestFactory.buildSpeak(chunks, nextCorrelationId++);
      queueRequest(speakReq);
   } // speakChunks()


   /**
    * Queues an Alert with up to three lines of text, an optional tone and a duration in
    * milliseconds.
    */
   private void showAlert(String alertText1, String alertText2, String alertText3, boolean playTone, int duration)
   {
      // Durations are raised to at least 3000 ms: 1000 becomes 3000, while 4000 is kept.
      duration = Math.max(3000, duration);

      final Alert alert = RPCRequestFactory.buildAlert(alertText1, alertText2, alertText3, playTone, duration, nextCorrelationId++);
      queueRequest(alert);
   } // showAlert()


   /**
    * Builds the whole main screen from the stored fields: media track name, four text lines,
    * alignment, an optional feed graphic and three or four soft buttons. Called from
    * setDisplayText, after a feed image upload succeeds and after the speed button is pressed.
    */
   private void showMainScreen()
   {
      final Show show = new Show();

      show.setMediaTrack("Tunewell");


      show.setMainField1(mainField1);
      show.setMainField2(mainField2);
      show.setMainField3(mainField3);
      show.setMainField4(mainField4);
      show.setAlignment(alignment);


      // Refers to the file uploaded by setAlbumArt. It is attached only after onPutFileResponse
      // confirmed that upload, and only on displays that report graphics support.
      if ((feedImageSet == true) && (graphicsSupported == true))
      {
         Image image = new Image();
         image.setValue("FeedIcon.png");
         image.setImageType(ImageType.DYNAMIC);
         show.setGraphic(image);
      }

      Vector<SoftButton> sbs = new Vector<SoftButton>();

      // Soft button IDs 36 to 39 come back as custom button names in onOnButtonPress: 36 goes back
      // 30 seconds, 37 toggles play and pause, 38 skips and 39 calls notifySpeedChange.
      SoftButton sb1 = new SoftButton();
      sb1.setSoftButtonID(36);
      sb1.setType(SoftButtonType.SBT_TEXT);
      sb1.setText("Back 30");
      sb1.setSystemAction(SystemAction.DEFAULT_ACTION);
      sbs.add(sb1);

      SoftButton sb2 = new SoftButton();
      sb2.setSoftButtonID(37);
      sb2.setType(SoftButtonType.SBT_TEXT);
      // The label reflects the play status when the screen is built, so it changes only when
      // showMainScreen runs again.
      sb2.setText((PlayStatus.PLAYING.equals(service.getPlayStatus2()) == true) ? "Pause" : "Play");
      sb2.setSystemAction(SystemAction.DEFAULT_ACTION);
      sbs.add(sb2);

      SoftButton sb3 = new SoftButton();
      sb3.setSoftButtonID(38);
      sb3.setType(SoftButtonType.SBT_TEXT);
      sb3.setText("Skip");
      sb3.setSystemAction(SystemAction.DEFAULT_ACTION);
      sbs.add(sb3);

      // The fourth button is added only on Android M or later, and only for content that is
      // neither live nor an ad. Its label comes from cu.a().aE().
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!service.isLive() && !service.isAd()))
      {
          SoftButton sb4 = new SoftButton();
          sb4.setSoftButtonID(39);
          sb4.setType(SoftButtonType.SBT_TEXT);
          sb4.setText(cu.a().aE());
          sb4.setSystemAction(SystemAction.DEFAULT_ACTION);
          sbs.add(sb4);
      }



      show.setSoftButtons(sbs);
      show.setCorrelationID(nextCorrelationId++);


      if (AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "show(): line1 = \"" + show.getMainField1() + "\" : line2 = \"" + show.getMainField2() + "\""); }
      queueRequest(show);
   } // showMainScreen()


   /**
    * Uploads the bundled car icon once per session as AppIcon.png, and onPutFileResponse sends
    * SetAppIcon when the matching response succeeds. Every HMI status calls this, so the upload
    * goes out at the first status that reports graphics support.
    */
   private void sendAppIcon2()
   {
      synchronized (this)
      {
         if (AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "sendAppIcon(): graphics = " + graphicsSupported + " : appIconCorrID = " + appIconCorrId); }


         // appIconCorrId is set before the request is queued, so later calls skip even while the
         // upload is still in flight. resetState sets it back to 0 for the next session.
         if ((graphicsSupported == true) && (appIconCorrId == 0))
         {
            appIconCorrId = nextCorrelationId++;

            final PutFile putFile = new PutFile();
            putFile.setSdlFileName("AppIcon.png");
            putFile.setFileType(FileType.GRAPHIC_PNG);

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final Bitmap bitmap = BitmapFactory.decodeResource(service.getResources(), R.drawable.car_icon);

            // Scaled to 70 by 70 pixels and encoded as PNG at quality 100.
            final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 70, 70, true);
            scaled.compress(CompressFormat.PNG, 100, baos);

            putFile.setBulkData(baos.toByteArray());
            putFile.setCorrelationID(appIconCorrId);

            queueRequest(putFile);
         }
      }
   } // sendAppIcon2()


   /**
    * Registers the fixed player voice commands. Their command IDs 2 to 7, 20 and 69 are the cases
    * handled in onOnCommand.
    */
   public void sendPlayerCommands2()
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "sendPlayerCommands()"); }

      final String[] SKIP_WORDS = new String[] { "Skip", "Skip Next", "Next", "Next Show" };
      final String[] PAUSE_WORDS = new String[] { "Pause", "Stop" };
      final String[] PLAY_WORDS = new String[] { "Play", "Resume" };
      final String[] ADDFAV_WORDS = new String[] { "Favorite This", "Add to Favorites", "Favorite this show", "Favorite" };
      final String[] BADSHOW_WORDS = new String[] { "Thumb Down", "Thumbs Down", "Lame", "This show sucks", "I hate this show" };
      final String[] GOODSHOW_WORDS = new String[] { "Thumb Up", "Thumbs Up", "Like" };

      final String[] REFRESH_ALL_WORDS = new String[] { "Refresh", "Refresh All", "Refresh Content", "Refresh Stations", "Refresh All Content", "Refresh All Stations", "Refresh My Content", "Refresh My Stations" };


      // These three use the overload without menu text, so they carry voice phrases only.
      sendCommand(createAddCommand(2, SKIP_WORDS));
      sendCommand(createAddCommand(3, PAUSE_WORDS));
      sendCommand(createAddCommand(4, PLAY_WORDS));
      // The remaining commands also carry menu text alongside their voice phrases.
      sendCommand(createAddCommand(20, "Play Favorites", new String[] { "Play Station Favorites", "Favorites" }));
      sendCommand(createAddCommand(7, "Favorite This", ADDFAV_WORDS));
      sendCommand(createAddCommand(5, "Thumb Down", BADSHOW_WORDS));
      sendCommand(createAddCommand(6, "Thumb Up", GOODSHOW_WORDS));
      sendCommand(createAddCommand(69, "Refresh Content", REFRESH_ALL_WORDS));
   } // sendPlayerCommands2()


   /**
    * Each overload takes the next correlation ID when it is called, so IDs follow the order in
    * which commands are created, not the order in which they are sent.
    */
   private AddCommand createAddCommand(int syncId, String menuText, String... voiceWords)
   {
      final Vector<String> vrCommands = new Vector<String>(Arrays.asList(voiceWords));
      return(RPCRequestFactory.buildAddCommand(syncId, menuText, 0, 0, vrCommands, nextCorrelationId++));
   } // createAddCommand()


   private AddCommand createAddCommand(int syncId, String... voiceWords)
   {
      final Vector<String> vrCommands = new Vector<String>(Arrays.asList(voiceWords));
      return(createAddCommand(syncId, vrCommands));
   } // createAddCommand()


   /**
    * Station commands use this form directly, with voice phrases only.
    */
   private AddCommand createAddCommand(int syncId, Vector<String> vrCommands)
   {
      return(RPCRequestFactory.buildAddCommand(syncId, vrCommands, nextCorrelationId++));
   } // createAddCommand()


   /**
    * Only queues the command; no per-command state is kept here.
    */
   public void sendCommand(AddCommand command)
   {
      queueRequest(command);
   } // sendCommand()


   /**
    * Sends the next batch of up to five station commands, sets pendingCommandCount to how many
    * went out and arms a 15 second fallback tick. With 12 commands the batches are 5, 5 and 2, and
    * the fourth tick finds the index at 12 and finishes the list.
    */
   private void sendStationCommands2()
   {
      synchronized (this)
      {
         int commandCount = 5;
         // Progress counts from one: with nextStationIndex at 5 and 12 commands, the lockout
         // screen reads Loading 6 of 12 stations.
         String loadProgress = (nextStationIndex+ 1)  + " of " + stationCommands.size() + " stations";
         if (AppConfig.DEBUG)
         { StitcherLogger.d(LOG_TAG, "sendStationCommands(): Loading " + loadProgress); }

         AutomotiveActivityLockoutMode.Status.setMessage(appContext, "Loading " + loadProgress);

         // Reset here, so at the moment of sending the count covers only this batch.
         pendingCommandCount = 0;

         for (int i = 0; i < commandCount; i++)
         {
            if (nextStationIndex < stationCommands.size())
            {
               sendCommand(stationCommands.get(nextStationIndex));
               ++pendingCommandCount;
               ++nextStationIndex;
            }
            else
            {
               if (AppConfig.DEBUG)
               { StitcherLogger.d(LOG_TAG, "sendStationCommands(): All stations loaded."); }
               break;
            }
         } // for

         // Armed even when the batch came out empty, so the next tick can mark the list finished.
         scheduleStationSend(batchIntervalMs);
      }
   } // sendStationCommands2()


   /**
    * Rebuilds stationCommands from stations and starts sending batches. Each station name is
    * reduced to plain ASCII words and becomes a voice command with its own sync ID. A station
    * whose name is empty before or after cleaning gets no command.
    */
   private void sendStationList2()
   {
      synchronized (this)
      {
         if (AppConfig.DEBUG)
         { StitcherLogger.d(LOG_TAG, "sendStationList()"); }

         // Marked pending before any batch goes out, which also stops onStop from starting a
         // second list.
         stationListPending = true;
         stationCommands.clear();
         nextStationIndex = 0;


         for (Station station : stations)
         {
            String sensitivePlayStationCommand = station.getName();
            if(!TextUtils.isEmpty(sensitivePlayStationCommand))
            {
               // Decomposes accented letters and drops the marks, turns slashes and hyphens into
               // spaces, removes colons and then removes any remaining non-ASCII character.
               // Example: Café/Jazz: Now becomes Cafe Jazz Now.
               sensitivePlayStationCommand = Normalizer.normalize(sensitivePlayStationCommand, Normalizer.Form.NFD);

               sensitivePlayStationCommand = sensitivePlayStationCommand.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
               sensitivePlayStationCommand = sensitivePlayStationCommand.replaceAll("/", " ");
               sensitivePlayStationCommand = sensitivePlayStationCommand.replaceAll("-", " ");
               sensitivePlayStationCommand = sensitivePlayStationCommand.replaceAll(":", "");
               sensitivePlayStationCommand = sensitivePlayStationCommand.replaceAll("[\\P{ASCII}]", "");
               sensitivePlayStationCommand = sensitivePlayStationCommand.trim();

               if(!TextUtils.isEmpty(sensitivePlayStationCommand))
               {
                  // Only stations that produce a command get a sync ID, taken from the running
                  // nextStationCmdId.
                  station.setSyncId(nextStationCmdId);
                  ++nextStationCmdId;
                  final Vector<String> vrCmds = new Vector<String>();
                  // Each station answers both to Play Station followed by its name and to the bare
                  // name.
                  vrCmds.add("Play Station " + sensitivePlayStationCommand);
                  vrCmds.add(sensitivePlayStationCommand);

                  // Aliases are cleaned more lightly: there is no accent decomposition, and colons
                  // become spaces instead of being removed. An accented letter is therefore
                  // dropped outright, so Café turns into Caf.
                  for (String alias : station.getAliases())
                  {
                     alias = alias.replaceAll("/", " ");
                     alias = alias.replaceAll("-", " ");
                     alias = alias.replaceAll(":", " ");
                     alias = alias.replaceAll("[\\P{ASCII}]", "");
                     alias = alias.trim();

                     if (!TextUtils.isEmpty(alias))
                        vrCmds.add(alias);
                  }

                  final AddCommand addCmd = createAddCommand(station.getSyncId(), vrCmds);
                  stationCommands.add(addCmd);
               }
            }
         }
         // Sends the first batch at once; the handler sends the later ones.
         sendStationCommands2();
      }
   } // sendStationList2()


   /**
    * Raw data and JSON messages from the head unit are not used by this protocol.
    */
   @Override
   public void handleData(byte[] bytes)
   {
   } // handleData()


   @Override
   public void handleJson(JSONObject jsonObject, int i)
   {
   } // handleJson()


   /**
    * Starts a fresh session: clears session state, creates a new PlaybackController bound to this
    * object, sets its head unit type, calls saveAndClearState and drops any queued handler
    * messages.
    */
   @Override
   public void init()
   {
      if(AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "init()"); }

      resetState();
      service = new PlaybackController(appContext, this);
      service.setHeadUnitType(HeadUnitType.FORD_SYNC);
      service.saveAndClearState();

      // Messages queued by an earlier session are discarded so that they cannot reach the new
      // proxy.
      handler2.removeCallbacksAndMessages(null);
   } // init()


   /**
    * Returns every session field to its starting value, including both ID counters. The stations
    * list is emptied here, while stationCommands is cleared by sendStationList2. Used by init and
    * onStart.
    */
   private void resetState()
   {
      feedImageSet = false;
      feedImage = null;
      feedImageCorrId = 0;
      appIconCorrId = 0;
      elapsedSeconds = 0;
      stationListPending = false;
      stationListFinished = false;
      pendingCommandCount = 0;
      nextStationIndex = 0;
      stations.clear();
      stationGroupsLoaded = false;
      favoritesLoaded = false;
      // Both counters restart, so a new session again numbers station commands from 1000 and
      // correlation IDs from 6000.
      nextStationCmdId = SyncProtocol.autoCorrelationStation;
      nextCorrelationId = SyncProtocol.autoCorrelationStandard;
      hmiLevel = HMILevel.HMI_NONE;
      audioStreamingState = AudioStreamingState.NOT_AUDIBLE;
      systemContext = SystemContext.SYSCTXT_HMI_OBSCURED;
      startupDone = false;
      pauseRequested = true;
   } // resetState()


   /**
    * Always resets the feed image state. On displays with graphics it also sends a Show whose
    * graphic has an empty file name, which replaces the current image.
    */
   private void clearFeedImage2()
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "clearFeedImage()"); }

      feedImageSet = false;
      feedImage = null;
      feedImageCorrId = 0;
      if (graphicsSupported == false)
      { return; }


      final Show show = new Show();
      final Image image = new Image();
      image.setValue("");
      image.setImageType(ImageType.DYNAMIC);
      show.setGraphic(image);
      show.setCorrelationID(nextCorrelationId++);

      queueRequest(show);
   } // clearFeedImage2()


   /**
    * Uploads new album art as FeedIcon.png. The current image is always cleared first, and a null
    * bitmap also queues a DeleteFile for that name and stops. The image reappears only after
    * onPutFileResponse confirms the upload and calls showMainScreen.
    */
   @Override
   public void setAlbumArt(Bitmap bitmap)
   {
      if (graphicsSupported == false)
      { return; }

      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "startTransferringFeedImage(): bitmap = " + bitmap); }
      clearFeedImage2();


      if (bitmap == null)
      {
         final DeleteFile deleteReq = new DeleteFile();
         deleteReq.setSdlFileName("FeedIcon.png");
         deleteReq.setCorrelationID(nextCorrelationId++);

         queueRequest(deleteReq);
         return;
      } // if


      if (feedImage == bitmap)
      { return; } // if


      feedImageSet = false;

      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Art is scaled to 185 by 185 pixels and encoded as PNG. If encoding fails, the state stays
      // cleared and nothing is sent.
      final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 185, 185, true);
      if (scaled.compress(CompressFormat.PNG, 100, baos) == false)
      {
         feedImage = null;
         feedImageCorrId = 0;
         return;
      } // if


      // The correlation ID is recorded before the request is queued, so the response can be
      // matched to this upload.
      feedImage = bitmap;
      feedImageCorrId = nextCorrelationId++;

      final PutFile putFile = new PutFile();
      putFile.setSdlFileName("FeedIcon.png");
      putFile.setFileType(FileType.GRAPHIC_PNG);

      putFile.setBulkData(baos.toByteArray());
      putFile.setCorrelationID(feedImageCorrId);

      queueRequest(putFile);
   } // setAlbumArt()


   /**
    * Every branch plays the negative jingle and shows a Network Error alert; only the body text
    * differs. MAINTENANCE and NO_NETWORK use their own message strings, while
    * PLAYBACK_SOURCE_ERROR, any other action and a null intent get an empty body.
    */
   @Override
   public void handleIntent(Intent intent)
   {
      String action = (intent == null) ? null : intent.getAction();
      if ("MAINTENANCE".equals(action))
      {
        playPrompt("NEGATIVE_JINGLE");
        showAlert(null, "Network Error", appContext.getString(R.string.maintenance_message),false, 4000);
      }

      else if ("NO_NETWORK".equals(action))
      {
        playPrompt("NEGATIVE_JINGLE");
        showAlert(null, "Network Error", appContext.getString(R.string.no_network_message),false, 4000);
      }
       else if("PLAYBACK_SOURCE_ERROR".equals(action))
      {
          playPrompt("NEGATIVE_JINGLE");
          showAlert(null, "Network Error", "",false, 4000);
      }
      else
      {
          playPrompt("NEGATIVE_JINGLE");
          showAlert(null, "Network Error", "",false, 4000);
      }
   } // handleIntent()

   /**
    * Runs once per session, guarded by startupDone, which resetState clears. It sets the protocol,
    * speaks the app name unless already playing, registers both receivers, requests or skips the
    * station loads, brings up the launch activity and paints the screen.
    */
   private void doFirstTimeStartup2()
   {
      if (startupDone == true)
      { return; }

      startupDone = true;
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "doFirstTimeStartup()"); }

      service.setProtocol("sync");
      PlaybackController.checkProtocolConnection2("sync");


      if (PlayStatus.PLAYING.equals(service.getPlayStatus2()) == false)
      {
         speakText("tunewell");
      }

      // The receivers are registered here, at the first HMI_FULL, and unregistered in onStart.
      startupReceiver.registerLocalReceiver();
      stationsReceiver.registerLocalReceiver();


      // When the preferences' c() returns true, both loads are treated as done and nothing is
      // requested. Otherwise both loads start, and the stations receiver sets each flag as its
      // load completes.
      if (service.getPreferences().c() == true)
      {
         favoritesLoaded = true;
         stationGroupsLoaded = true;
      }
      else
      {
         favoritesLoaded = false;
         stationGroupsLoaded = false;
         LoaderService.ProtocolLoader.loadStationGroups();
         LoaderService.ProtocolLoader.loadFavoriteStations(true);
      }



      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "Send StartActivity Intent to LaunchContainer!");  }
      // Brings the launch container forward as a single-top activity, clearing activities above it
      // and starting it in a new task.
      final Intent intent = new Intent(StitcherApp.getAppContext(), LaunchContainer.class).setAction("LAUNCH_FORD_SYNC_MODE").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      StitcherApp.launchActivity(intent);

      // Paints the current play status right away instead of waiting for the next status change.
      setListener(service.getPlayStatus2());
   } // doFirstTimeStartup2()


   /**
    * Returns early when service is null or the preferences' ab() returns true. Otherwise it calls
    * l(true) and starts AutomotiveActivityLockoutMode in a new task.
    */
   private void showLockoutScreen3()
   {
      if ((service == null) || (service.getPreferences().ab() == true)) { return; }

      service.getPreferences().l(true);

      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "showLockoutScreen()"); }

      Intent intent = new Intent(appContext, AutomotiveActivityLockoutMode.class);


      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
      appContext.startActivity(intent);

   } // showLockoutScreen3()


   /**
    * Mirror of showLockoutScreen3: returns early when ab() returns false, otherwise calls l(false)
    * and closes the lockout screen through a local broadcast instead of starting an activity.
    */
   private void clearLockoutScreen3()
   {
      if ((service == null) || (service.getPreferences().ab() == false)) { return; }

      service.getPreferences().l(false);

      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "clearLockoutScreen()"); }

            final Intent clearScreenIntent = new Intent("CLEAR_LOCKOUT_SCREEN");
            StitcherApp.sendLocalBroadcast(clearScreenIntent);

   } // clearLockoutScreen3()


    /**
     * Each status records the level, audio state and context, refreshes graphics support and tries
     * the app icon upload. HMI_FULL runs startup once and shows the lockout screen; in the main
     * context it may also refresh art, auto-resume playback and restart station batching. NONE and
     * BACKGROUND pause playback, clear the clock and image and stop timed work. Any other level
     * gets only that bookkeeping.
     */
    @Override
   public void onOnHMIStatus(final OnHMIStatus notification)
   {
      try
      {
         HMILevel level = notification.getHmiLevel();
         AudioStreamingState state = notification.getAudioStreamingState();
         SystemContext context = notification.getSystemContext();

         setHmiLevel(level);
         setAudioStreamingState(state);
         setSystemContext(context);


         // A failure keeps the previous graphicsSupported value, and a null capability counts as
         // false.
         try
         { graphicsSupported = Boolean.TRUE.equals(sdlProxy.getDisplayCapabilities().getGraphicSupported()); }
         catch (Exception e)
         { StitcherLogger.e(LOG_TAG, e); }


         service.getPreferences().h(true);
         sendAppIcon2(); // if not yet sent, this will queue it up for sending


         final PlayStatus playStatus = service.getPlayStatus2();

         if (AppConfig.DEBUG)
         { StitcherLogger.d(LOG_TAG, "onOnHMIStatus(): hmiLevel = " + level + " : systemContext = " + context + " : audioState = " + state + " : graphics = " + graphicsSupported + " : playStatus = " + playStatus + " : pauseRequested = " + pauseRequested);  }

         switch (level)
         {
            case HMI_FULL:
            {
               doFirstTimeStartup2();
               showLockoutScreen3();

               switch (context)
               {
                  case SYSCTXT_MAIN:
                  {
                     if (service.isFeedLoaded() == true)
                     {
                        if ((feedImageSet == false) && (PlayStatus.END_OF_PLAYLIST.equals(playStatus) == false))
                        { scheduleFeedRefresh(); }

                        // Auto-resume needs all four conditions: audio audible, no pause
                        // requested, the player paused and the preferences' U() true.
                        // pauseRequested starts true and is cleared only on the next line, so the
                        // first main-screen status that finds a feed loaded never resumes
                        // playback.
                        if ((AudioStreamingState.AUDIBLE.equals(state) == true) && (pauseRequested == false) && (PlayStatus.PAUSED.equals(playStatus) == true) && (service.getPreferences().U() == true))
                        { service.play(); }

                        pauseRequested = false;
                     }

                     // Station batching stopped by cancelPendingMessages while in the background
                     // resumes here with the 15 second interval.
                     if (stationListPending == true)
                     { scheduleStationSend(batchIntervalMs); }

                     break;
                  }
                  // In any non-main context, a paused player is recorded as a requested pause, so
                  // returning to the main context does not auto-resume it. This branch never
                  // clears the flag.
                  default:
                  { pauseRequested = pauseRequested | PlayStatus.PAUSED.equals(playStatus); }
               }
               break;
            }
            // HMI_NONE also closes the lockout screen, while BACKGROUND leaves it.
            case HMI_NONE:
            case HMI_BACKGROUND:
            {
               if (level == HMILevel.HMI_NONE )
               { clearLockoutScreen3(); }

               // A player that is already paused is marked as a requested pause. A playing one is
               // paused, but only once startup has run.
               if (PlayStatus.PAUSED.equals(playStatus) == true) { pauseRequested = true; }
               else
               {
                  if (startupDone == true)
                  { service.pausePlayback(); }
               }

               // Both levels stop the clock, the image and timed handler work, while queued RPC
               // requests still go out.
               updateMediaClock(UpdateMode.CLEAR);
               clearFeedImage2();
               cancelPendingMessages();
               break;
            }
         } // switch
      }
      catch (Exception e)
      { StitcherLogger.e(LOG_TAG, e);  }
   } // onOnHMIStatus()


   /**
    * Tears the session down: pauses playback and closes the lockout when connectionManager.V()
    * returns true, drops queued handler messages, disposes the shared proxy, restores and commits
    * playback state, unregisters the receivers, resets the fields, releases the PlaybackController
    * and finally calls connectionManager.h(false).
    */
   @Override
   public void onStart()
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "close()"); }

      if (connectionManager.V() == true)
      {
         if (service != null)
         { service.pausePlayback(); }

         clearLockoutScreen3();
      } // if


      // Removing all handler messages first means queued requests are dropped instead of being
      // sent after the proxy below is disposed.
      handler2.removeCallbacksAndMessages(null);

      if (sdlProxy != null)
      {
         try
         {
            if (AppConfig.DEBUG)
            {  StitcherLogger.d(LOG_TAG, "Disposing syncProxy = " + sdlProxy); }

            sdlProxy.dispose();
         } // try
         catch (Throwable t)
         { StitcherLogger.e(LOG_TAG, "Exception disposing syncProxy", t); }
         finally
         { sdlProxy = null; }
      } // if

      // Runs before service is set to null, because both calls need the controller.
      if (service != null)
      {
         service.restoreSavedState();
         service.commitPreferences();
      } // if


      startupReceiver.unregisterLocalReceiver();
      stationsReceiver.unregisterLocalReceiver();

      resetState();

      if (service != null)
      {
         service.unregisterReceivers();
         service = null;
      }

     connectionManager.h(false);
   } // onStart()


    /**
     * Registers the head-unit command set once station data is ready. It acts only while no
     * station list is pending or finished, both load flags are set and connectionManager.V()
     * returns true. Both receivers call it after their broadcasts, so whichever load completes
     * last triggers the registration, and later calls do nothing once the list is pending.
     */
    @Override
    public void onStop()
    {
        if ((stationListFinished == false) && (stationListPending == false))
        {
            if ((stationGroupsLoaded == true) && (favoritesLoaded == true))
            {
                if (connectionManager.V() == true)
                {
                    stations.clear();
                    // The list starts with the station returned by getStation2(9, 0), followed by
                    // every station from getStationList().
                    stations.add(service.getStation2(9, 0));
                    stations.addAll(service.getStationList());

                    // Sets the help and timeout prompts for the head unit, with correlation ID 1.
                    queueRequest(RPCRequestFactory.buildSetGlobalProperties("Play, Pause, Skip, Add to Favorites, Thumb Up, Thumb Down or, the name of a station. To play your favorites station, say play station favorites, or use preset number 1.  You can play any station by saying play station, followed by the station name. For example Play Station News", "Play, Pause, Skip, Add to Favorites, Thumb Up, Thumb Down or, the name of a station. If you want to cancel, say Cancel. If you need help, say Help.", Integer.valueOf(1)));

                    // Buttons, presets and player commands are queued before the station list, so
                    // their requests are queued ahead of the first station batch.
                    subscribeToButtons2();
                    associatePresetButtons();

                    sendPlayerCommands2();
                    sendStationList2();
                } // if
            } // if
        }
    }

    /**
     * Dispatches voice and menu commands by command ID: the fixed player commands first, and any
     * other ID is treated as a station sync ID. isAStation is only logged; the default branch
     * searches the stations whatever the ID's range.
     */
    @Override
    public void onOnCommand(OnCommand notification)
    {
        boolean isAStation = false;
        if (SyncProtocol.autoCorrelationStation <= notification.getCmdID().intValue() && nextStationCmdId > notification.getCmdID().intValue())
            isAStation = true;

        if (AppConfig.DEBUG) StitcherLogger.d(LOG_TAG, "onOnCommand(): ----------------------------------------------------------------------------------------------------");
        if (AppConfig.DEBUG) StitcherLogger.d(LOG_TAG, "onOnCommand(): cmdID = " + notification.getCmdID() + " : source = " + notification.getTriggerSource() + " : PLAY_STATION_OFFSET = " + SyncProtocol.autoCorrelationStation + " : stationListAutoCorr = " + nextStationCmdId + " : isAStation = " + isAStation);

        switch (notification.getCmdID())
        {
            case 1:
                break;
            case 2:
                if (service.isFeedLoaded() == true)
                {
                    showAlert(null, "Skipping...", service.getShowTitle(), true, 4000);
                    service.skipTrack();
                }
                else
                {
                    playPrompt("NEGATIVE_JINGLE");
                    showAlert(null, "Select a Station", "", false, 4000);
                }
                break;

            // A voice pause also sets pauseRequested, so later main-screen statuses do not
            // auto-resume playback.
            case 3:
                pauseRequested = true;
                service.pausePlayback();
                break;

            // Play does not clear pauseRequested; that happens at the next main-screen status with
            // a feed loaded.
            case 4:
                service.play();
                break;

            case 5:
                if (service.isFeedLoaded() == true)
                {
                    showAlert(null, "Thumb Down", "Skipping...", true, 4000);
                    service.thumbsDown();
                }
                else
                {
                    playPrompt("NEGATIVE_JINGLE");
                    showAlert(null, "Select a Station", "", false, 4000);
                }

                break;

            case 6:
                if (service.isFeedLoaded() == true)
                {
                    showAlert(null, "Thumb Up", "", true, 4000);
                    service.thumbsUp();
                }
                else
                {
                    playPrompt("NEGATIVE_JINGLE");
                    showAlert(null, "Select a Station", "", false, 4000);
                }
                break;

            case 7:
                if (service.isFeedLoaded() == true)
                {
                    // A favorite request is sent only when the show is not already a favorite. The
                    // alert text is then chosen from isFavorite() as it reads after that call.
                    if (service.isFavorite() == false)
                    {
                        service.sendFavoriteRequest();
                    }

                    String message = (service.isFavorite() == true ? "Added to Favorites" : "Removed from Favorites");

                    // Voice-triggered feedback plays a tone for 4000 ms, while any other trigger
                    // shows a silent alert for 3000 ms.
                    if (TriggerSource.TS_VR.equals(notification.getTriggerSource()) == true)
                    {
                        showAlert(null, message, "", true, 4000);
                    }
                    else {
                        showAlert(null, message, "", false, 3000);
                    }
                }
                else
                {
                    playPrompt("NEGATIVE_JINGLE");
                    showAlert(null, "Select a Station", "", false, 4000);
                }

                break;

            case 8:
                service.notifySpeedChange();
                break;
            // When the preferences' c() returns true the refresh is refused with an alert;
            // otherwise LoaderService refreshes all content.
            case 69:
                if (service.getPreferences().c())
                {
                    showAlert("Sorry, refresh requires an active network connection. Tunewell is currently in off-line mode.", "Refresh Unavailable", "While Offline", false, 4000);
                }
                 else
                {
                    showAlert("Refreshing all content.", "Refreshing All Content", "", false, 4000);
                    LoaderService.ProtocolLoader.refreshAllContent();
                }

                break;
            case 20:
                // Skipped when the current list is already the secondary list, so repeating the
                // command does not restart playback.
                if (service.getListId() != service.getSecondaryListId())
                {
                    playStation(1, service.getSecondaryListId());
                }
                break;
            default:
                {
                    if (AppConfig.DEBUG)
                    { StitcherLogger.d(LOG_TAG, "onOnCommand(): Play station command."); }

                    // Finds the first station with this sync ID. If that station is already
                    // playing, nothing is reloaded; otherwise playStation loads it. Either way the
                    // search stops there.
                    boolean stationFound = false;
                    for(Station currStation : stations)
                    {
                        if (currStation.getSyncId() != notification.getCmdID())
                        {
                            continue;
                        }

                        if(currStation.getId() == service.getStationId() && currStation.getListId() == service.getListId())
                        {
                            stationFound = true;
                            if(AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "onOnCommand(): ALREADY PLAYING STATION id = " + currStation.getId() + " : lid = " + currStation.getListId() + " : name = " + currStation.getName()); }
                        }
                        else
                        {
                            if(AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "onOnCommand(): FOUND STATION id = " + currStation.getId() + " : lid = " + currStation.getListId() + " : name = " + currStation.getName()); }
                            playStation(currStation.getId(), currStation.getListId());
                            stationFound = true;
                        }
                        break;
                    }

                    // An ID with no matching station gets a spoken apology instead of a display
                    // change.
                    if (stationFound == false)
                    {
                        if (AppConfig.DEBUG) StitcherLogger.d(LOG_TAG, "onOnCommand(): STATION NOT FOUND for syncId = " + notification.getCmdID());
                        speakText("Sorry, the station could not be found.");
                    }
                }
                break;
        }
    }

    /**
     * Looks the station up by ID and list ID and loads it when isSyncEnabled() is true or the
     * station is available offline. Otherwise it shows and speaks an offline notice. An unknown
     * station returns silently.
     */
    private void playStation(long id, long lid)
    {
        if(AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "protocolPlayStation(): stationId = " + id + " : lid = " + lid); }

        Station station = service.getStation2(id, lid);
        if (station == null)
        {
            if(AppConfig.DEBUG) { StitcherLogger.d(LOG_TAG, "protocolPlayStation(): STATION NOT FOUND : stationId = " + id + " : lid = " + lid); }
            return;
        }

        String stationTitle = station.getName();
        if(service.isSyncEnabled() || station.isAvailableOffline())
        {
            // The third and fourth display lines are passed as null, so they keep their previous
            // text.
            setDisplayText("Loading...", stationTitle, null, null);
            service.loadStation(id, lid);
            return;
        }

        setDisplayText("Unavailable Offline", stationTitle, null, null);
        // Avoids saying "station" twice: Jazz Station gives "Sorry, the Jazz Station is not
        // available while offline.", while Jazz gives "Sorry, the Jazz station is not available
        // while offline."
        if(!stationTitle.endsWith(" Station") && !stationTitle.endsWith(" station"))
        { speakText("Sorry, the " + stationTitle + " station is not available while offline."); }
        else
        { speakText("Sorry, the " + stationTitle + " is not available while offline."); }
    }

    /**
     * Maps hardware and soft button presses to playback actions. Transport actions need a loaded
     * feed; without one they play the negative jingle and show a Select a Station alert. Press
     * modes other than SHORT and LONG are ignored.
     */
    @Override
    public void onOnButtonPress(OnButtonPress notification)
    {

        if (AppConfig.DEBUG)
        {  StitcherLogger.d(LOG_TAG, "onOnButtonPress(): " + notification.getButtonName() + " " + notification.getButtonPressMode()); }

        final ButtonName key = notification.getButtonName();
        switch(key)
        {
            // Soft buttons built by showMainScreen arrive as CUSTOM_BUTTON, carrying the IDs set
            // there.
            case CUSTOM_BUTTON:
            {
               switch (notification.getCustomButtonName())
               {
                  case 37:
                  {
                     if (service.isFeedLoaded() == true)
                     { service.togglePlayPause();}
                     else{ playPrompt("NEGATIVE_JINGLE"); showAlert(null, "Select a Station", "",false, 4000);}
                     break;
                  }
                  case 38:
                  {
                     if (service.isFeedLoaded() == true)
                     { service.skipTrack(); }
                    else{ playPrompt("NEGATIVE_JINGLE"); showAlert(null, "Select a Station", "",false, 4000);}
                     break;
                  }
                  case 36:
                  {
                     if (service.isFeedLoaded() == true)
                     { service.skipBack30(); }
                    else{ playPrompt("NEGATIVE_JINGLE"); showAlert(null, "Select a Station", "",false, 4000);}
                     break;
                  }
                  // Repaints the screen after notifySpeedChange so that every button label is
                  // rebuilt.
                  case 39:
                  {
                     service.notifySpeedChange();
                     showMainScreen();
                     break;
                  }
               }

               break;
            }
            // A short or long press of OK toggles playback the same way.
            case OK:
            {
               switch (notification.getButtonPressMode())
               {
                        case SHORT:
                        case LONG:
                        {
                            if (service.isFeedLoaded() == true)
                            { service.togglePlayPause();}
                           else{ playPrompt("NEGATIVE_JINGLE"); showAlert(null, "Select a Station", "",false, 4000);}
                            break;
                        }

               }

               break;
            }
            // A short SEEKRIGHT press jumps forward 30 seconds; a long press skips the track and
            // shows an alert.
            case SEEKRIGHT:
            {
               switch (notification.getButtonPressMode())
               {
                  case SHORT:
                  {
                      if (service.isFeedLoaded() == true)
                      {  service.skipForward30(); }
                      else{ playPrompt("NEGATIVE_JINGLE"); showAlert(null, "Select a Station", "",false, 4000);}
                     break;
                  }
                  case LONG:
                  {
                      if (service.isFeedLoaded() == true)
                      {
                          showAlert(null, "Skipping...", service.getShowTitle(), true, 4000);
                          service.skipTrack();
                      }
                      else{ playPrompt("NEGATIVE_JINGLE"); showAlert(null, "Select a Station", "",false, 4000);}
                      break;
                  }
               }

               break;
            }

            case SEEKLEFT:
            {
               switch (notification.getButtonPressMode())
               {
                        case SHORT:
                        case LONG:
                        {
                     if (service.isFeedLoaded() == true)
                           {service.skipBack30();}
                    else{ playPrompt("NEGATIVE_JINGLE"); showAlert(null, "Select a Station", "",false, 4000);}
                     break;
                        }
               }

               break;
            }

            // Subscribed buttons without a case of their own, such as TUNEUP and TUNEDOWN, return
            // here; only preset names go further.
            default:
            {
               String currButtonName = notification.getButtonName().name();
               if (!currButtonName.contains("PRESET"))
               {
                  return;
               }

                switch (notification.getButtonPressMode())
                {


                   case SHORT:
                   {

                       // Preset assignments are stored in preferences under the button name. A
                       // stationId of 0 means the preset is unset, and Bundle.getLong also returns
                       // 0 for a missing key.
                       Bundle stationData = service.getPreferenceBundle(notification.getButtonName().name());
                       long stationId = stationData.getLong("stationId");
                       long listid = stationData.getLong("listId");

                       if (AppConfig.DEBUG)
                           StitcherLogger.d(LOG_TAG, "Play Station from button " + notification.getButtonName().name() + " : sid = " + stationId +" : slid = " +listid);

                       if (stationId != 0)
                       {
                           playStation(stationId, listid);
                       } else
                           {
                               // For an unset PRESET_4 the alert reads Preset #4 not set.
                               showAlert(null, "Preset #"+presetIndexer.getPresetIndex(notification.getButtonName().name())+" not set", "Long press to set", false, 3000);
                       }

                       break;
                   }
                   // A long press stores the current station on this preset; for PRESET_3 the
                   // alert reads Added Preset #3: followed by the station title. Without a loaded
                   // feed it explains by speech and on screen instead.
                   case LONG:
                   {
                       if (service.isFeedLoaded())
                       {
                           service.savePlaybackPosition(notification.getButtonName().name(), service.getStationId(), service.getListId());
                           showAlert(null, "Added Preset #"+presetIndexer.getPresetIndex(notification.getButtonName().name())+": ", service.getStationTitle(), false, 3000);
                       }

                       else
                       {
                           Vector<TTSChunk> message = new Vector<TTSChunk>();
                           message.add(TTSChunkFactory.createChunk(SpeechCapabilities.PRE_RECORDED, "NEGATIVE_JINGLE"));
                           message.add(TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, "Please Select a Station before assigning it to a preset button"));
                           speakChunks(message);
                           setDisplayText("Select a Station to assign ", "to this preset", "", "");
                       }
                       break;
                   }
                }

                break;
            }
        }
    } // onOnButtonPress()


    /**
     * Like most of the callbacks that follow, this one only logs in debug builds.
     */
    @Override
    public void onOnTBTClientState(OnTBTClientState onTBTClientState)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnTBTClientState(): " + describeNotification(onTBTClientState)); }
   } // onOnTBTClientState()


    /**
     * Hash changes are ignored.
     */
    @Override
    public void onOnHashChange(final OnHashChange hashChangeNotification)
    {

    }


   @Override
   public void onOnVehicleData(OnVehicleData onvehicledata)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnVehicleData(): " + describeNotification(onvehicledata)); }
   } // onOnVehicleData()


   @Override
   public void onOnPermissionsChange(OnPermissionsChange onpermissionschange)
   {
   } // onOnPermissionsChange()


   @Override
   public void onPerformInteractionResponse(PerformInteractionResponse performInteractionResponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onPerformInteractionResponse(): " + describeResponse(performInteractionResponse)); }
   } // onPerformInteractionResponse()


   @Override
   public void onSubscribeButtonResponse(SubscribeButtonResponse subscribebuttonresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onSubscribeButtonResponse(): " + describeResponse(subscribebuttonresponse)); }
   } // onSubscribeButtonResponse()


   /**
    * Only the playback controller reacts here; the proxy reference and the session fields are left
    * unchanged.
    */
   @Override
   public void onProxyClosed(String info, Exception exception, SdlDisconnectedReason sdlDisconnectedReason)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onProxyClosed(): sdlDisconnectedReason = " + sdlDisconnectedReason + " : info = " + info + " : fault = " + exception); }

      if (service != null)
      { service.disconnect2(); }
   } // onProxyClosed()


   @Override
   public void onOnDriverDistraction(OnDriverDistraction ondriverdistraction)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnDriverDistraction(): " + describeNotification(ondriverdistraction)); }
   } // onOnDriverDistraction()


    @Override
    public void onOnSystemRequest(final OnSystemRequest onsystemrequest)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnSystemRequest(): " + describeNotification(onsystemrequest)); }
   } // onOnSystemRequest()


    @Override
    public void onSubscribeVehicleDataResponse(final SubscribeVehicleDataResponse subscribevehicledataresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onSubscribeVehicleDataResponse(): " + describeResponse(subscribevehicledataresponse)); }
   } // onSubscribeVehicleDataResponse()


    @Override
    public void onUnsubscribeVehicleDataResponse(final UnsubscribeVehicleDataResponse unsubscribevehicledataresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onUnsubscribeVehicleDataResponse(): " + describeResponse(unsubscribevehicledataresponse)); }
   } // onUnsubscribeVehicleDataResponse()


    @Override
    public void onReadDIDResponse(final ReadDIDResponse readdidresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onReadDIDResponse(): " + describeResponse(readdidresponse)); }
   } // onReadDIDResponse()


    @Override
    public void onGetVehicleDataResponse(final GetVehicleDataResponse getvehicledataresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onGetVehicleDataResponse(): " + describeResponse(getvehicledataresponse)); }
   } // onGetVehicleDataResponse()


    @Override
    public void onOnStreamRPC(final OnStreamRPC onstreamrpc)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnStreamRPC(): onStreamRPC = " + onstreamrpc); }
   } // onOnStreamRPC()


    @Override
    public void onStreamRPCResponse(final StreamRPCResponse streamrpcresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onStreamRPCResponse(): streamRPCResponse = " + streamrpcresponse); }
   } // onStreamRPCResponse()


    @Override
    public void onServiceNACKed(final OnServiceNACKed onservicenacked)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onServiceNACKed(): onServiceNACKed = " + onservicenacked); }
   } // onServiceNACKed()


    @Override
    public void onServiceEnded(final OnServiceEnded onserviceended)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onServiceEnded(): onServiceEnded = " + onserviceended); }
   } // onServiceEnded()


    @Override
    public void onError(final String info, final Exception exception)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.e(LOG_TAG, "onError(): " + info, exception); }
   } // onError()


    /**
     * REQUIRED and OPTIONAL both show the lockout screen, and any other status closes it. A null
     * notification or null status is ignored.
     */
    @Override
    public void onOnLockScreenNotification(final OnLockScreenStatus onlockscreenstatus)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnLockScreenNotification(): " + describeNotification(onlockscreenstatus)); }

      LockScreenStatus lockScreenStatus = (onlockscreenstatus == null) ? null : onlockscreenstatus.getShowLockScreen();
      if (lockScreenStatus == null)
      { return; }

      switch (lockScreenStatus)
      {
         case REQUIRED:
         case OPTIONAL: { showLockoutScreen3(); break; }
         default: clearLockoutScreen3();
      } // switch
   } // onOnLockScreenNotification()


    @Override
    public void onSubscribeWayPointsResponse(final SubscribeWayPointsResponse subscribewaypointsresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onSubscribeWayPointsResponse(): " + describeResponse(subscribewaypointsresponse)); }
   } // onSubscribeWayPointsResponse()


    @Override
    public void onUnsubscribeWayPointsResponse(final UnsubscribeWayPointsResponse unsubscribewaypointsresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onUnsubscribeWayPointsResponse(): " + describeResponse(unsubscribewaypointsresponse)); }
   } // onUnsubscribeWayPointsResponse()


    @Override
    public void onGetWayPointsResponse(GetWayPointsResponse getwaypointsresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onGetWayPointsResponse(): " + describeResponse(getwaypointsresponse)); }
   } // onGetWayPointsResponse()


    @Override
    public void onOnWayPointChange(final OnWayPointChange onwaypointchange)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnWayPointChange(): " + describeNotification(onwaypointchange)); }
   } // onOnWayPointChange()


    @Override
    public void onOnButtonEvent(final OnButtonEvent onbuttonevent)
    {
        if (AppConfig.DEBUG)
       {  StitcherLogger.d(LOG_TAG, "onOnButtonEvent(): " + onbuttonevent.getButtonName() + " " + onbuttonevent.getButtonEventMode());  }
    } // onOnButtonEvent()


    @Override
    public void onOnTouchEvent(final OnTouchEvent ontouchevent)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnTouchEvent(): " + describeNotification(ontouchevent)); }
   } // onOnTouchEvent()


    /**
     * Drives station batching. Every AddCommand response, including player commands and failed
     * responses, counts down the current batch. Once the count reaches zero while a list is
     * pending and the level is not HMI_NONE, the next batch is scheduled after one second instead
     * of the 15 second fallback.
     */
    @Override
    public void onAddCommandResponse(final AddCommandResponse addcommandresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onAddCommandResponse(): " + describeResponse(addcommandresponse)); }

      if (stationListFinished == false)
      {
         --pendingCommandCount;
         if ((pendingCommandCount <= 0) && (stationListPending == true) && (HMILevel.HMI_NONE.equals(hmiLevel) == false))
         { scheduleStationSend(commandRetryDelayMs); }
      }
   } // onAddCommandResponse()


    @Override
    public void onAddSubMenuResponse(final AddSubMenuResponse addsubmenuresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onAddSubMenuResponse(): "); }
   } // onAddSubMenuResponse()


    @Override
    public void onCreateInteractionChoiceSetResponse(final CreateInteractionChoiceSetResponse createinteractionchoicesetresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onCreateInteractionChoiceSetResponse(): " + describeResponse(createinteractionchoicesetresponse)); }
   } // onCreateInteractionChoiceSetResponse()


    @Override
    public void onAlertResponse(final AlertResponse alertresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onAlertResponse(): "); }
   } // onAlertResponse()


    @Override
    public void onDeleteCommandResponse(final DeleteCommandResponse deletecommandresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onDeleteCommandResponse(): " + describeResponse(deletecommandresponse)); }
   } // onDeleteCommandResponse()


    @Override
    public void onDeleteInteractionChoiceSetResponse(final DeleteInteractionChoiceSetResponse deleteinteractionchoicesetresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onDeleteInteractionChoiceSetResponse(): " + describeResponse(deleteinteractionchoicesetresponse)); }
   } // onDeleteInteractionChoiceSetResponse()


    @Override
    public void onDeleteSubMenuResponse(final DeleteSubMenuResponse deletesubmenuresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onDeleteSubMenuResponse(): "); }
   } // onDeleteSubMenuResponse()


    @Override
    public void onPerformAudioPassThruResponse(final PerformAudioPassThruResponse performaudiopassthruresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onPerformAudioPassThruResponse(): " + describeResponse(performaudiopassthruresponse)); }
   } // onPerformAudioPassThruResponse()


    @Override
    public void onEndAudioPassThruResponse(final EndAudioPassThruResponse endaudiopassthruresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onEndAudioPassThruResponse(): " + describeResponse(endaudiopassthruresponse)); }
   } // onEndAudioPassThruResponse()


    @Override
    public void onOnAudioPassThru(final OnAudioPassThru onaudiopassthru)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnAudioPassThru(): " + describeNotification(onaudiopassthru)); }
   } // onOnAudioPassThru()


    /**
     * Routes upload results by correlation ID: the app icon upload is followed by SetAppIcon, and
     * the feed image upload enables the graphic and repaints the screen. Failed or unmatched
     * uploads are only logged, so a response for an older feed image whose ID has since been
     * replaced changes nothing.
     */
    @Override
    public void onPutFileResponse(final PutFileResponse putfileresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onPutFileResponse(): " + describeResponse(putfileresponse) + " : space available = " + ((putfileresponse == null) ? null : putfileresponse.getSpaceAvailable())); }

      if ((putfileresponse == null) || (putfileresponse.getSuccess() == false)) { return; }
      if (putfileresponse.getCorrelationID().intValue() == appIconCorrId)
      {
         final SetAppIcon setAppIcon = new SetAppIcon();
         setAppIcon.setSdlFileName("AppIcon.png");
         setAppIcon.setCorrelationID(nextCorrelationId++);

         queueRequest(setAppIcon);
      }
      else if (putfileresponse.getCorrelationID().intValue() == feedImageCorrId)
      {
         // The image becomes visible only now, through a fresh Show that includes the graphic.
         feedImageSet = true;
         showMainScreen();
      }
   } // onPutFileResponse()


    @Override
    public void onDeleteFileResponse(final DeleteFileResponse deletefileresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onDeleteFileResponse(): " + describeResponse(deletefileresponse)); }
   } // onDeleteFileResponse()


    @Override
    public void onListFilesResponse(final ListFilesResponse listfilesresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onListFilesResponse(): " + describeResponse(listfilesresponse)); }
   } // onListFilesResponse()


    @Override
    public void onSetAppIconResponse(final SetAppIconResponse setappiconresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onSetAppIconResponse(): " + describeResponse(setappiconresponse)); }
   } // onSetAppIconResponse()


    @Override
    public void onSetGlobalPropertiesResponse(final SetGlobalPropertiesResponse setglobalpropertiesresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onSetGlobalPropertiesResponse(): " + describeResponse(setglobalpropertiesresponse)); }
   } // onSetGlobalPropertiesResponse()


    @Override
    public void onResetGlobalPropertiesResponse(final ResetGlobalPropertiesResponse resetglobalpropertiesresponse)
    {
    } // onResetGlobalPropertiesResponse()


    /**
     * Clock responses are ignored entirely, just as the handler sends clock requests without
     * logging them.
     */
    @Override
    public void onSetMediaClockTimerResponse(final SetMediaClockTimerResponse setmediaclocktimerresponse)
   {
    } // onSetMediaClockTimerResponse()


    @Override
    public void onShowResponse(final ShowResponse showresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onShowResponse(): " + describeResponse(showresponse)); }

   } // onShowResponse()


    @Override
    public void onSpeakResponse(final SpeakResponse speakresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onSpeakResponse(): " + describeResponse(speakresponse)); }

    } // onSpeakResponse()


    @Override
    public void onUnsubscribeButtonResponse(final UnsubscribeButtonResponse unsubscribebuttonresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onUnsubscribeButtonResponse(): " + describeResponse(unsubscribebuttonresponse)); }
   } // onUnsubscribeButtonResponse()


    @Override
    public void onOnLanguageChange(final OnLanguageChange onlanguagechange)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnLanguageChange(): " + describeNotification(onlanguagechange)); }
   } // onOnLanguageChange()


    @Override
    public void onSliderResponse(final SliderResponse sliderresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onSliderResponse(): " + describeResponse(sliderresponse)); }
   } // onSliderResponse()


    @Override
    public void onOnKeyboardInput(final OnKeyboardInput onkeyboardinput)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onOnKeyboardInput(): " + describeNotification(onkeyboardinput)); }
   } // onOnKeyboardInput()


    @Override
    public void onSystemRequestResponse(final SystemRequestResponse systemrequestresponse)
    {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onSystemRequestResponse(): " + describeResponse(systemrequestresponse)); }
    } // onSystemRequestResponse()


    @Override
    public void onSetDisplayLayoutResponse(final SetDisplayLayoutResponse setdisplaylayoutresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onSetDisplayLayoutResponse(): " + describeResponse(setdisplaylayoutresponse)); }
   } // onSetDisplayLayoutResponse()


    @Override
    public void onUpdateTurnListResponse(final UpdateTurnListResponse updateturnlistresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onUpdateTurnListResponse(): " + describeResponse(updateturnlistresponse)); }
   } // onUpdateTurnListResponse()


    @Override
    public void onGetDTCsResponse(final GetDTCsResponse getdtcsresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onGetDTCsResponse(): " + describeResponse(getdtcsresponse)); }
   } // onGetDTCsResponse()


    @Override
    public void onChangeRegistrationResponse(final ChangeRegistrationResponse changeregistrationresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onChangeRegistrationResponse(): " + describeResponse(changeregistrationresponse)); }

   } // onChangeRegistrationResponse()


    @Override
    public void onScrollableMessageResponse(ScrollableMessageResponse scrollablemessageresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onScrollableMessageResponse(): " + describeResponse(scrollablemessageresponse)); }
   } // onScrollableMessageResponse()


    @Override
    public void onShowConstantTbtResponse(ShowConstantTbtResponse showconstanttbtresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onShowConstantTbtResponse(): " + describeResponse(showconstanttbtresponse)); }
   } // onShowConstantTbtResponse()


    @Override
    public void onAlertManeuverResponse(AlertManeuverResponse alertmaneuverresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onAlertManeuverResponse(): " + describeResponse(alertmaneuverresponse)); }
   } // onAlertManeuverResponse()


    @Override
    public void onDialNumberResponse(DialNumberResponse dialnumberresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onDialNumberResponse(): " + describeResponse(dialnumberresponse)); }
   } // onDialNumberResponse()


    @Override
    public void onDiagnosticMessageResponse(DiagnosticMessageResponse diagnosticmessageresponse)
   {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onDiagnosticMessageResponse(): " + describeResponse(diagnosticmessageresponse)); }
   } // onDiagnosticMessageResponse()


    @Override
    public void onGenericResponse(GenericResponse genericresponse)
    {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onGenericResponse(): " + describeResponse(genericresponse)); }
    } // onGenericResponse()


    @Override
    public void onSendLocationResponse(SendLocationResponse sendlocationresponse)
    {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onSendLocationResponse(): " + describeResponse(sendlocationresponse)); }
    } // onSendLocationResponse()


    /**
     * Only logged; the acknowledged value is not used.
     */
    @Override
    public void onServiceDataACK(int i)
    {
      if (AppConfig.DEBUG)
      { StitcherLogger.d(LOG_TAG, "onServiceDataACK(): i = " + i); }
    } // onServiceDataACK()
}
