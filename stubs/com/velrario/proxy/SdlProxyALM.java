// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
// No car is attached here: this proxy keeps what the app sends and lets a test or an example play
// the head unit's part (HMI status, commands, button presses, lock screen, responses, link loss).
package com.velrario.proxy;

import com.velrario.exception.SdlException;
import com.velrario.exception.SdlExceptionCause;
import com.velrario.proxy.interfaces.IProxyListenerALM;
import com.velrario.proxy.rpc.AddCommand;
import com.velrario.proxy.rpc.AddCommandResponse;
import com.velrario.proxy.rpc.Alert;
import com.velrario.proxy.rpc.AlertResponse;
import com.velrario.proxy.rpc.DeleteFile;
import com.velrario.proxy.rpc.DeleteFileResponse;
import com.velrario.proxy.rpc.DisplayCapabilities;
import com.velrario.proxy.rpc.OnButtonPress;
import com.velrario.proxy.rpc.OnCommand;
import com.velrario.proxy.rpc.OnHMIStatus;
import com.velrario.proxy.rpc.OnLockScreenStatus;
import com.velrario.proxy.rpc.PutFile;
import com.velrario.proxy.rpc.PutFileResponse;
import com.velrario.proxy.rpc.SetAppIcon;
import com.velrario.proxy.rpc.SetAppIconResponse;
import com.velrario.proxy.rpc.SetGlobalProperties;
import com.velrario.proxy.rpc.SetGlobalPropertiesResponse;
import com.velrario.proxy.rpc.SetMediaClockTimer;
import com.velrario.proxy.rpc.SetMediaClockTimerResponse;
import com.velrario.proxy.rpc.Show;
import com.velrario.proxy.rpc.ShowResponse;
import com.velrario.proxy.rpc.Speak;
import com.velrario.proxy.rpc.SpeakResponse;
import com.velrario.proxy.rpc.SubscribeButton;
import com.velrario.proxy.rpc.SubscribeButtonResponse;
import com.velrario.proxy.rpc.enums.AudioStreamingState;
import com.velrario.proxy.rpc.enums.ButtonName;
import com.velrario.proxy.rpc.enums.ButtonPressMode;
import com.velrario.proxy.rpc.enums.HMILevel;
import com.velrario.proxy.rpc.enums.LockScreenStatus;
import com.velrario.proxy.rpc.enums.SdlDisconnectedReason;
import com.velrario.proxy.rpc.enums.SystemContext;
import com.velrario.proxy.rpc.enums.TriggerSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's end of the head-unit link.
 *
 * App side: {@link #sendRPCRequest} records each request in order (a request sent without a
 * correlation id gets one), {@link #getDisplayCapabilities}, {@link #dispose}.
 *
 * Head-unit side: {@link #sendHMIStatus}, {@link #sendCommand}, {@link #pressButton},
 * {@link #pressSoftButton}, {@link #sendLockScreenStatus} and {@link #close} call the listener;
 * {@link #respond} / {@link #respondToPending} answer recorded requests (or
 * {@link #setAutoRespond} answers each one as it is sent). Files uploaded with PutFile are kept by
 * name, so DeleteFile and SetAppIcon fail for a file the head unit does not have.
 * {@link #getLastCreated} finds the proxy an app object created for itself.
 */
public class SdlProxyALM
{
    /** Storage the stand-in head unit offers for uploaded files. */
    public static final int FILE_SPACE_BYTES = 4 * 1024 * 1024;
    /** Correlation ids given to requests sent without one count up from here. */
    private static final int FIRST_PROXY_CORRELATION_ID = 65000;

    private static SdlProxyALM lastCreated = null;

    private final IProxyListenerALM listener;
    private final String appName;
    private final DisplayCapabilities displayCapabilities = new DisplayCapabilities();
    private final List<RPCRequest> requests = new ArrayList<RPCRequest>();
    private final List<RPCRequest> pending = new ArrayList<RPCRequest>();
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private int nextCorrelationID = FIRST_PROXY_CORRELATION_ID;
    private boolean autoRespond = false;
    private boolean closed = false;
    private boolean disposed = false;

    /**
     * Registers the app (name, media or not, app id) with the head unit; the listener gets
     * everything the head unit sends. The display supports graphics until told otherwise.
     */
    public SdlProxyALM(IProxyListenerALM listener, String appName, Boolean isMediaApp, String appId) throws SdlException
    {
        if (listener == null)
        { throw new SdlException("listener must not be null", SdlExceptionCause.INVALID_ARGUMENT); }

        this.listener = listener;
        this.appName = appName;
        displayCapabilities.setGraphicSupported(Boolean.TRUE);
        synchronized (SdlProxyALM.class)
        { lastCreated = this; }
    }

    /** The proxy created most recently (disposed or not), or null. */
    public static synchronized SdlProxyALM getLastCreated()
    {
        return lastCreated;
    }

    public String getAppName()
    {
        return appName;
    }

    public DisplayCapabilities getDisplayCapabilities()
    {
        return displayCapabilities;
    }

    public void sendRPCRequest(RPCRequest request) throws SdlException
    {
        synchronized (this)
        {
            if (request == null)
            { throw new SdlException("request must not be null", SdlExceptionCause.INVALID_ARGUMENT); }
            if (disposed)
            { throw new SdlException("proxy has been disposed", SdlExceptionCause.SDL_PROXY_DISPOSED); }
            if (closed)
            { throw new SdlException("connection to the head unit is closed", SdlExceptionCause.SDL_CONNECTION_FAILED); }

            if (request.getCorrelationID() == null)
            { request.setCorrelationID(nextCorrelationID++); }

            requests.add(request);
            pending.add(request);
            if (autoRespond == false)
            { return; }
        }
        respond(request, true);
    }

    /** Ends the link; later sends fail. The listener is not called. */
    public synchronized void dispose()
    {
        disposed = true;
        pending.clear();
    }

    public synchronized boolean isDisposed()
    {
        return disposed;
    }

    public synchronized boolean isClosed()
    {
        return closed;
    }

    // ---- what the app sent ----

    /** Every request sent so far, oldest first. */
    public synchronized List<RPCRequest> getRequests()
    {
        return new ArrayList<RPCRequest>(requests);
    }

    /** The requests of one type, oldest first. */
    public synchronized <T extends RPCRequest> List<T> getRequests(Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (RPCRequest request : requests)
        {
            if (type.isInstance(request))
            { found.add(type.cast(request)); }
        }
        return found;
    }

    /** Requests not yet answered, oldest first. */
    public synchronized List<RPCRequest> getPendingRequests()
    {
        return new ArrayList<RPCRequest>(pending);
    }

    /** Forgets the recorded requests (pending ones stay pending). */
    public synchronized void clearRequests()
    {
        requests.clear();
    }

    /** The bytes of a file uploaded with PutFile (and not deleted), or null. */
    public synchronized byte[] getFile(String sdlFileName)
    {
        return files.get(sdlFileName);
    }

    // ---- the head unit's side ----

    /** When on, each request is answered with success as soon as it is sent. */
    public synchronized void setAutoRespond(boolean autoRespond)
    {
        this.autoRespond = autoRespond;
    }

    /**
     * Answers a sent request: builds the response of its type with its correlation id and hands it
     * to the listener. PutFile stores the file and DeleteFile removes it; DeleteFile and SetAppIcon
     * fail for a file that was not uploaded.
     */
    public RPCResponse respond(RPCRequest request, boolean success)
    {
        RPCResponse response;
        synchronized (this)
        {
            checkOpen();
            pending.remove(request);

            String info = null;
            if (request instanceof PutFile)
            {
                PutFile putFile = (PutFile)request;
                byte[] data = (putFile.getBulkData() == null) ? new byte[0] : putFile.getBulkData();
                if (success && (usedSpace() - sizeOf(putFile.getSdlFileName()) + data.length > FILE_SPACE_BYTES))
                {
                    success = false;
                    info = "not enough space";
                }
                if (success)
                { files.put(putFile.getSdlFileName(), data); }
                PutFileResponse putFileResponse = new PutFileResponse();
                putFileResponse.setSpaceAvailable(FILE_SPACE_BYTES - usedSpace());
                response = putFileResponse;
            }
            else if (request instanceof DeleteFile)
            {
                String name = ((DeleteFile)request).getSdlFileName();
                if (success && !files.containsKey(name))
                {
                    success = false;
                    info = "file not found: " + name;
                }
                if (success)
                { files.remove(name); }
                response = new DeleteFileResponse();
            }
            else if (request instanceof SetAppIcon)
            {
                String name = ((SetAppIcon)request).getSdlFileName();
                if (success && !files.containsKey(name))
                {
                    success = false;
                    info = "file not found: " + name;
                }
                response = new SetAppIconResponse();
            }
            else if (request instanceof AddCommand)
            { response = new AddCommandResponse(); }
            else if (request instanceof Show)
            { response = new ShowResponse(); }
            else if (request instanceof Speak)
            { response = new SpeakResponse(); }
            else if (request instanceof Alert)
            { response = new AlertResponse(); }
            else if (request instanceof SetMediaClockTimer)
            { response = new SetMediaClockTimerResponse(); }
            else if (request instanceof SubscribeButton)
            { response = new SubscribeButtonResponse(); }
            else if (request instanceof SetGlobalProperties)
            { response = new SetGlobalPropertiesResponse(); }
            else
            { throw new IllegalArgumentException("no response known for " + request); }

            response.setCorrelationID(request.getCorrelationID());
            response.setSuccess(success);
            response.setInfo(info);
        }

        if (response instanceof PutFileResponse) { listener.onPutFileResponse((PutFileResponse)response); }
        else if (response instanceof DeleteFileResponse) { listener.onDeleteFileResponse((DeleteFileResponse)response); }
        else if (response instanceof SetAppIconResponse) { listener.onSetAppIconResponse((SetAppIconResponse)response); }
        else if (response instanceof AddCommandResponse) { listener.onAddCommandResponse((AddCommandResponse)response); }
        else if (response instanceof ShowResponse) { listener.onShowResponse((ShowResponse)response); }
        else if (response instanceof SpeakResponse) { listener.onSpeakResponse((SpeakResponse)response); }
        else if (response instanceof AlertResponse) { listener.onAlertResponse((AlertResponse)response); }
        else if (response instanceof SetMediaClockTimerResponse) { listener.onSetMediaClockTimerResponse((SetMediaClockTimerResponse)response); }
        else if (response instanceof SubscribeButtonResponse) { listener.onSubscribeButtonResponse((SubscribeButtonResponse)response); }
        else { listener.onSetGlobalPropertiesResponse((SetGlobalPropertiesResponse)response); }
        return response;
    }

    /** Answers every request not yet answered, oldest first, with success. */
    public void respondToPending()
    {
        for (RPCRequest request : getPendingRequests())
        { respond(request, true); }
    }

    public void sendHMIStatus(HMILevel level, AudioStreamingState audioStreamingState, SystemContext systemContext)
    {
        checkOpen();
        OnHMIStatus status = new OnHMIStatus();
        status.setHmiLevel(level);
        status.setAudioStreamingState(audioStreamingState);
        status.setSystemContext(systemContext);
        listener.onOnHMIStatus(status);
    }

    /** The user chose the command registered with this id (by voice or from the menu). */
    public void sendCommand(int cmdID, TriggerSource triggerSource)
    {
        checkOpen();
        OnCommand command = new OnCommand();
        command.setCmdID(cmdID);
        command.setTriggerSource(triggerSource);
        listener.onOnCommand(command);
    }

    /** A hardware button (OK, SEEKLEFT, PRESET_3, ...) was pressed. */
    public void pressButton(ButtonName button, ButtonPressMode mode)
    {
        checkOpen();
        OnButtonPress press = new OnButtonPress();
        press.setButtonName(button);
        press.setButtonPressMode(mode);
        listener.onOnButtonPress(press);
    }

    /** The soft button with this id (from a Show) was pressed. */
    public void pressSoftButton(int softButtonID, ButtonPressMode mode)
    {
        checkOpen();
        OnButtonPress press = new OnButtonPress();
        press.setButtonName(ButtonName.CUSTOM_BUTTON);
        press.setButtonPressMode(mode);
        press.setCustomButtonName(softButtonID);
        listener.onOnButtonPress(press);
    }

    public void sendLockScreenStatus(LockScreenStatus status)
    {
        checkOpen();
        OnLockScreenStatus notification = new OnLockScreenStatus();
        notification.setShowLockScreen(status);
        listener.onOnLockScreenNotification(notification);
    }

    /** The head unit went away: later sends fail and the listener hears onProxyClosed. */
    public void close(String info, SdlDisconnectedReason reason)
    {
        synchronized (this)
        {
            checkOpen();
            closed = true;
            pending.clear();
        }
        listener.onProxyClosed(info, null, reason);
    }

    private synchronized void checkOpen()
    {
        if (disposed || closed)
        { throw new IllegalStateException(disposed ? "proxy has been disposed" : "connection to the head unit is closed"); }
    }

    private int usedSpace()
    {
        int used = 0;
        for (byte[] data : files.values())
        { used += data.length; }
        return used;
    }

    private int sizeOf(String sdlFileName)
    {
        byte[] data = files.get(sdlFileName);
        return (data == null) ? 0 : data.length;
    }
}
