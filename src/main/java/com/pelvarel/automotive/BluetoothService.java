/*
 * Runs a started service that connects the app to a car head unit over three routes: a Bluetooth
 * RFCOMM listener on a background thread, a TCP socket opened on request from a local broadcast,
 * and a static transport manager created from a service name passed to onStartCommand. When a
 * route connects, TransportHandler or transportActionReceiver builds an AutomotiveController on
 * that transport, launches LaunchContainer and shows the lockout activity. From then on,
 * transportActionReceiver passes incoming packets and JSON messages to that controller. On a
 * disconnect or read failure it tears everything down through closeBTManagerAndSockets and reopens
 * the listeners with openBTListener, and both of these lock on the service.
 */
package com.pelvarel.automotive;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v7.cr;
import android.text.TextUtils;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.LaunchContainer;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.StitcherLogger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONObject;

public class BluetoothService extends Service
{
	/**
	 * One-shot listener: each instance accepts at most one client and then ends, so openBTListener
	 * must start a new one after every teardown.
	 */
	private class BtAcceptThread extends Thread
	{
		/**
		 * Stores the adapter in the outer service field, which run() checks before listening.
		 */
		public BtAcceptThread()
		{
			if (AppConfig.DEBUG)
			{
				StitcherLogger.d(TAG, "BTAcceptThread(): CREATE");
			}
			btAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		/**
		 * Exceptions from interrupting are logged and swallowed so closeBTManagerAndSockets can go
		 * on closing the other transports. accept() does not return on an interrupt, so the
		 * server socket is closed to end it.
		 */
		@Override
		public void interrupt()
		{
			try
			{
				// Both interrupt() and run() take the lock on TAG before closing the server
				// socket, so only one of them closes and nulls it.
				synchronized (TAG)
				{
					if (btServerSocket != null)
					{
						btServerSocket.close();
						btServerSocket = null;
					}
				}
				super.interrupt();
			}
			catch (Exception e)
			{
				StitcherLogger.e(TAG, e);
			}
		}
		
		@Override
		public void run()
		{
			// The outer fields are reused across listener restarts, so each run clears what an
			// earlier connection left behind.
			btServerSocket = null;
			btSocket = null;
			btDevice = null;

			setName("BTAcceptThread");

			// With no adapter, or Bluetooth switched off, the thread ends without posting
			// anything, and no Bluetooth client can connect until openBTListener runs again.
			if (btAdapter == null || btAdapter.isEnabled() == false)
			{
				return;
			}
			
			try
			{
				if (AppConfig.DEBUG)
				{
					StitcherLogger.d(TAG, "BTAcceptThread.run(): listening using RFCOMM for Stitcher UUID");
				}
				// The service record is published under the UUID from AppConfig, so a client has
				// to look up that same UUID to reach this socket.
				btServerSocket = btAdapter.listenUsingRfcommWithServiceRecord("StitcherConnect", AppConfig.STITCHER_UUID);
			}
			catch (IOException e)
			{
				if (AppConfig.DEBUG)
				{
					StitcherLogger.d(TAG, "BTAcceptThread.run(): listenUsingRfcommWithServiceRecord() failed", e);
				}
				return;
			}
			
			try
			{
				if (AppConfig.DEBUG)
				{
					StitcherLogger.d(TAG, "BTAcceptThread.run(): server socket waiting for connection in accept()...");
				}
				// Blocks until a client connects. If interrupt() closes the server socket
				// meanwhile, accept() throws and the catch below ends the thread.
				btSocket = btServerSocket.accept();
				if (AppConfig.DEBUG)
				{
					StitcherLogger.d(TAG, "BTAcceptThread.run(): server socket CONNECTION ACCEPTED");
				}
				
				// Right after a connection, when accountManager.c() returns false, requests
				// whichever of the two station lists has not yet reported loaded.
				// stationsLoadedReceiver sets the flags once each load broadcasts completion.
				if (accountManager.c() == false)
				{
					if (stationGroupsLoaded == false)
					{
						LoaderService.ProtocolLoader.loadStationGroups();
					}
					if (favoriteStationsLoaded == false)
					{
						LoaderService.ProtocolLoader.loadFavoriteStations(true);
					}
				}
			}
			catch (Exception e)
			{
				// Any failure here, including the close forced by interrupt(), ends the thread
				// without posting a message, so no protocol is started.
				if (AppConfig.DEBUG)
				{
					StitcherLogger.d(TAG, "BTAcceptThread.run(): accept() FAILED!!", e);
				}
				
				// close the other socket if one exists
				synchronized (TAG)
				{
					if (btServerSocket != null)
					{
						try
						{
							if (AppConfig.DEBUG)
							{
								StitcherLogger.d(TAG, "BTAcceptThread.run(): closing btServerSocket");
							}
							btServerSocket.close();
						}
						catch (IOException f)
						{
							if (AppConfig.DEBUG)
							{
								StitcherLogger.d(TAG, "BTAcceptThread.run(): btServerSocket failed to close", f);
							}
						}
						finally
						{
							btServerSocket = null;
						}
					}
				}
				return;
			}
			
			// The server socket is closed once a client is accepted, so this thread serves a
			// single connection. If the close throws, run() returns before the connected message
			// is posted.
			synchronized(TAG)
			{
				if (btServerSocket != null)
				{
					try
					{
						if (AppConfig.DEBUG)
						{
							StitcherLogger.d(TAG, "BTAcceptThread.run(): closing btServerSocket");
						}
						btServerSocket.close();
					}
					catch (IOException e)
					{
						if (AppConfig.DEBUG)
						{
							StitcherLogger.d(TAG, "BTAcceptThread.run(): btServerSocket failed to close", e);
						}
						return;
					}
					finally
					{
						btServerSocket = null;
					}
				}
			}
			
			// The message carries no object: the handler reads btSocket from the service fields
			// that this thread has just set.
			if (btSocket != null)
			{
				transportHandler.sendEmptyMessage(BTCONNECTED);
			}
		}
	}
	
	/**
	 * Holds the service only weakly, so queued messages do not keep a destroyed service alive.
	 * Messages that arrive after the service has been collected are dropped silently.
	 */
	private static class TransportHandler extends Handler
	{
		private WeakReference<BluetoothService> serviceRef;
		
		public TransportHandler(BluetoothService service)
		{
			serviceRef = new WeakReference<BluetoothService>(service);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			BluetoothService service = serviceRef.get();
			
			if (null != service)
			{
				String s;
				// This first switch only builds the log prefix. An unknown code is logged by its
				// number, for example "handler(7): ".
				switch (msg.what)
				{
				case BTCONNECTED:
					s = "handler(TRANSPORT_BLUETOOTH): ";
					break;
					
				case TCPCONNECTED:
					s = "handler(TRANSPORT_TCPIP): ";
					break;

				case USBCONNECTED:
					s = "handler(TRANSPORT_USB): ";
					break;

				default:
					s = "handler(" + msg.what + "): ";
					break;
				}
				
				if (AppConfig.DEBUG)
				{
					StitcherLogger.d(TAG, s);
				}
				
				// Every message, including USBCONNECTED and unknown codes, broadcasts PAUSE before
				// the dispatch below.
				StitcherApp.sendLocalBroadcast(new Intent("PAUSE"));
				
				switch (msg.what)
				{
				default:
					break;
					
				case BTCONNECTED:
					try
					{
						boolean isPanasonic = false;
						// The remote device is taken from the socket the accept thread stored. If
						// that socket has already been nulled, the exception goes to the catch
						// below and nothing is launched.
						service.btDevice = service.btSocket.getRemoteDevice();
						String address = service.btDevice.getAddress();
						String name = service.btDevice.getName();
						
						// Panasonic units are identified by their Bluetooth address
						if (address.contains("E0:EE:1B"))
            				isPanasonic = true;
						else if (address.contains("00:02:5B:00:A5:A5"))
							isPanasonic = true;
						
						if (AppConfig.DEBUG)
						{
							StitcherLogger.d(TAG, s + "address = " + address + " : name = " + name);
							StitcherLogger.d(TAG, s + "starting BluetoothTransportManager");
						}
						// The transport is built on the accepted socket and started before any
						// protocol is attached to it.
						service.btTransportManager = new BluetoothTransport(service.getApplicationContext(), service.btSocket);
						service.btTransportManager.start();

						// Only the address decides the branch. The two branches differ in protocol
						// class, in which accountManager setter is called (j or k) and in the
						// launch action handed to LaunchContainer.
						if (isPanasonic)
						{
							if (AppConfig.DEBUG)
							{
								StitcherLogger.d(TAG, s + "protocol = PANASONIC");
							}
							service.protocolHandler = new PanasonicProtocol(service.getApplicationContext(), service.btTransportManager);
							service.protocolHandler.init();
							accountManager.j(true);
							service.launchAutomotiveConnectMode("LAUNCH_PANASONIC_MODE");
						}
						else
						{
							if (AppConfig.DEBUG)
							{
								StitcherLogger.d(TAG, s + "protocol = STITCHER CONNECT");
							}
							service.protocolHandler = new StitcherConnectProtocol(service.getApplicationContext(), service.btTransportManager);
							service.protocolHandler.init();
							accountManager.k(true);
							service.launchAutomotiveConnectMode("LAUNCH_STITCHER_CONNECT_MODE");
						}
					}
					catch (Exception e)
					{
						// A failure is only logged. No activity is launched, and protocolHandler
						// keeps whatever value it had reached.
						if (AppConfig.DEBUG)
						{
							StitcherLogger.d(TAG, "TRANSPORT_BLUETOOTH launch failed.", e);
						}
					}
					break;
					
				case TCPCONNECTED:
					try 
					{
						// The socket comes with the message, connected to the address and port of
						// the TCP_CONNECT broadcast. The port is 0 when that extra was missing.
						service.tcpTransportManager = new TcpTransport(Socket.class.cast(msg.obj), 1024, service);
						service.tcpTransportManager.start();
						service.protocolHandler = new StitcherConnectProtocol(service.getApplicationContext(), service.tcpTransportManager);
						service.protocolHandler.init();
						StitcherApp.sendLocalBroadcast(new Intent("PAUSE"));
						accountManager.k(true);
						service.launchAutomotiveConnectMode("LAUNCH_STITCHER_CONNECT_MODE");
					}
					catch (Exception e)
					{
						if (AppConfig.DEBUG)
						{
							StitcherLogger.d(TAG, "TRANSPORT_TCPIP launch failed.", e);
						}
					}
					break;
					
				// USB needs no transport here: its only effect is the log line and the PAUSE
				// broadcast above.
				case USBCONNECTED:
					break;
				}
			}
		}
	}

	/**
	 * Also serves as the lock object shared by BtAcceptThread for the server socket.
	 */
	private static final String TAG = BluetoothService.class.getSimpleName();

	/**
	 * Message codes posted to transportHandler, one per transport.
	 */
	private static final int BTCONNECTED = 1;
	private static final int TCPCONNECTED = 2;
	private static final int USBCONNECTED = 3;
	
	/**
	 * Static, so this transport manager, its service name and the connection id outlive a single
	 * service instance. openBTListener reuses a manager that is still alive instead of creating
	 * another.
	 */
	private static AirbiquityTransportManager airbiquityTransportManager = null;
	private static String airbiquityServiceName = null;	
	private static int connectionId = 0;
	/**
	 * Assigned from cr.a() in onCreate before any receiver is registered, since the receivers and
	 * the handler call it.
	 */
	private static cr accountManager;
	
	/**
	 * Registered by openBTListener only while accountManager.c() is false, and unregistered by
	 * closeBTManagerAndSockets.
	 */
	protected final StitcherBroadcastReceiver stationsLoadedReceiver;
	protected final StitcherBroadcastReceiver transportActionReceiver;
	/**
	 * Handler that receives the connected messages posted by the accept thread and the TCP connect
	 * thread.
	 */
	protected Handler transportHandler;
	
	/**
	 * Written by the accept thread and read by TransportHandler on the handler's thread.
	 */
	private BluetoothSocket btSocket;
	private BluetoothAdapter btAdapter = null;
	private BluetoothServerSocket btServerSocket;
	private BluetoothDevice btDevice = null;
	private BtAcceptThread btAcceptThread = null;
	private BluetoothTransport btTransportManager = null;
	
	private TcpTransport tcpTransportManager = null;
	private InetAddress tcpAddress;
	/**
	 * Left at 0 when the TCP_CONNECT broadcast has no port extra.
	 */
	private int tcpPort;

	/**
	 * The single active controller. Every teardown path in this class calls onStart() on it and
	 * then nulls it.
	 */
	private AutomotiveController protocolHandler = null;
	/**
	 * Set by stationsLoadedReceiver and cleared in closeBTManagerAndSockets, so each new
	 * connection reloads the lists.
	 */
	private boolean stationGroupsLoaded = false;
	private boolean favoriteStationsLoaded = false;
	
	public BluetoothService()
	{
		// A service is constructed on the main thread, so the handler binds to the main looper and
		// its handleMessage runs there.
		transportHandler = new TransportHandler(this);

        stationsLoadedReceiver = new StitcherBroadcastReceiver("StationsLoadedReceiver")
        {
            @Override
            public void onReceive(String action, Intent intent)
            {
                // STARTUP_COMPLETED is in the filter but has no case, so it only re-runs the check
                // below.
                switch (action)
                {
                case "STATION_GROUPS_LOADED":
                    stationGroupsLoaded = true;
                    if (AppConfig.DEBUG)
                    {
                        StitcherLogger.d(TAG, "STATION GROUPS LOADED");
                    }
                    break;

                case "FAVORITE_STATIONS_LOADED":
                    favoriteStationsLoaded = true;
                    if (AppConfig.DEBUG)
                    {
                        StitcherLogger.d(TAG, "FAVORITE STATIONS LOADED + LIVE STATIONS");
                    }
                    break;
                }

                // Once both lists have loaded, each later broadcast this receiver gets calls
                // onStop() on the controller again.
                if ((stationGroupsLoaded == true) && (favoriteStationsLoaded == true) && (protocolHandler != null))
                {
                    protocolHandler.onStop();
                }
            }

            @Override
            public void registerLocalReceiver()
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction("STATION_GROUPS_LOADED");
                filter.addAction("FAVORITE_STATIONS_LOADED");
                filter.addAction("STARTUP_COMPLETED");
                registerLocalReceiver(filter);
            }
        };

        transportActionReceiver = new StitcherBroadcastReceiver("TransportActionReceiver")
        {
            @Override
            public void onReceive(String action, Intent intent)
            {
                String logger = "onReceive(" + action + "): ";
                // Read up front for every action. It is null for actions sent without a data
                // extra.
                byte[] data = intent.getByteArrayExtra("data");

                switch (action)
                {
                case "TCP_CONNECT":
                    tcpAddress = (InetAddress) intent.getSerializableExtra("InetAddress");
                    tcpPort = intent.getIntExtra("InetPort", 0);
                    // The socket connects off the main thread, where network use is not allowed,
                    // and goes to the handler with the message.
                    final InetAddress address = tcpAddress;
                    final int port = tcpPort;
                    // Connecting can block, so a throwaway thread opens the socket. If the
                    // connection fails, it only logs and no message is sent.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                transportHandler.obtainMessage(TCPCONNECTED, new Socket(address, port)).sendToTarget();
                            }
                            catch (Exception e)
                            {
                                if (AppConfig.DEBUG)
                                {
                                    StitcherLogger.d(TAG, "TRANSPORT_TCPIP connect failed.", e);
                                }
                            }
                        }
                    }.start();
                    break;

                case "AIRBIQUITY_CONNECT":
                    try
                    {
                        // If a controller already exists, it gets onStart() and is dropped before
                        // the new one replaces it.
                        if (protocolHandler != null)
                        {
                            protocolHandler.onStart();
                            protocolHandler = null;
                        }
                        // Stored statically and defaults to 0. It is used the next time
                        // openBTListener builds the static manager, not by the manager already
                        // running.
                        connectionId = intent.getIntExtra("connectionId", 0);
                        // The new controller uses the static manager as its transport, whatever
                        // its current state.
                        protocolHandler = new StitcherConnectProtocol(getApplicationContext(), airbiquityTransportManager);
                        protocolHandler.init();
                        // g(true) here is undone by the g(false) in closeBTManagerAndSockets when
                        // that manager is cancelled.
                        accountManager.g(true);
                        accountManager.k(true);
                        launchAutomotiveConnectMode("LAUNCH_STITCHER_CONNECT_MODE");
                    }
                    catch (Exception e)
                    {
                        if (AppConfig.DEBUG)
                        {
                            StitcherLogger.e(TAG, "AIRBIQUITY_CONNECT failed.", e);
                        }
                    }

                    break;

                case "TRANSPORT_GOT_PACKET":
                    try
                    {
                        // With no controller, the NullPointerException is caught, and the packet
                        // is dropped and logged.
                        protocolHandler.handleData(data);
                    }
                    catch (Exception e)
                    {
                        if (AppConfig.DEBUG)
                        {
                            if (protocolHandler == null)
                            {
                                StitcherLogger.e(TAG, "TRANSPORT_GOT_PACKET protocol handler is null (probably closed before the incoming data could be processed)", e);
                            }
                            else
                            {
                                StitcherLogger.e(TAG, e);
                            }
                            StitcherLogger.d(TAG, logger + "protocol = " + (protocolHandler == null ? "null" : "exists"));
                            StitcherLogger.d(TAG, logger + "data = " + (data == null ? "null" : "exists"));
                        }
                    }
                    break;

                case "TRANSPORT_GOT_MESSAGE":
                    int sequenceNumber = intent.getIntExtra("sequenceNumber", 0);
                    try
                    {
                        // Decodes the bytes with the platform default charset. Null data or
                        // invalid JSON throws, and the message is dropped in the catch.
                        JSONObject message = new JSONObject(new String(data));
                        protocolHandler.handleJson(message, sequenceNumber);
                    }
                    catch (Exception e)
                    {
                        if (AppConfig.DEBUG)
                        {
                            if (protocolHandler == null)
                            {
                            StitcherLogger.e(TAG, "TRANSPORT_GOT_MESSAGE protocol handler is null (probably closed before the incoming message could be processed)", e);
                            }
                            else
                            {
                                StitcherLogger.e(TAG, e);
                            }
                            StitcherLogger.d(TAG, logger + "protocol = " + (protocolHandler == null ? "null" : "exists"));
                            StitcherLogger.d(TAG, logger + "data = " + (data == null ? "null" : "exists"));
                            StitcherLogger.d(TAG, logger + "sequenceNumber = " + sequenceNumber);
                        }
                    }
                    break;

                case "PROTOCOL_DISCONNECT":
                case "TRANSPORT_READ_FAIL":
                    // Teardown runs only while accountManager.Y() or X() is true, so a repeated
                    // disconnect after teardown does nothing. The order matters: clear the flags,
                    // stop the controller, close the transports, clear the lockout, then reopen
                    // the listeners for the next connection.
                    if ((accountManager.Y() == true) || (accountManager.X() == true))
                    {
                        accountManager.k(false);
                        accountManager.j(false);
                        if (protocolHandler != null)
                        {
                            protocolHandler.onStart();
                            protocolHandler = null;
                        }
                        closeBTManagerAndSockets();
                        clearLockoutScreen();
                        openBTListener();
                    }
                    break;

                // ACL events arrive as system broadcasts registered in onCreate, not as local
                // ones, and are only logged in debug builds.
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    if (AppConfig.DEBUG)
                    {
                        logBluetoothDevice(intent);
                    }
                    break;

                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    if (AppConfig.DEBUG)
                    {
                        logBluetoothDevice(intent);
                    }
                    break;
                }
            }

            @Override
            public void registerLocalReceiver()
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction("TRANSPORT_GOT_PACKET");
                filter.addAction("TRANSPORT_GOT_MESSAGE");
                filter.addAction("TRANSPORT_READ_FAIL");
                filter.addAction("PROTOCOL_DISCONNECT");
                filter.addAction("TCP_CONNECT");
                filter.addAction("AIRBIQUITY_CONNECT");
                registerLocalReceiver(filter);
            }
        };
	}
	
	/**
	 * getUuids() needs an SDK above ICE_CREAM_SANDWICH, hence the version check inside.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private void logBluetoothDevice(Intent intent)
	{
		BluetoothDevice deviceExtra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (deviceExtra != null)
		{
			String action = (intent == null ? null : intent.getAction());
			
			StitcherLogger.d(TAG, action + ": deviceExtra.getBondState() = " + deviceExtra.getBondState());
			StitcherLogger.d(TAG, action + ": deviceExtra.getAddress() = " + deviceExtra.getAddress());
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				ParcelUuid[] uuids = deviceExtra.getUuids();
				if (uuids != null)
				{
					for (int i=0; i < uuids.length; i++)
					{
						StitcherLogger.d(TAG, action + ": deviceExtra.uuids[" + i + "] = " + uuids[i].toString());
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported: the service is only started.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		StitcherApp.setApplication(getApplication());

		if (AppConfig.DEBUG)
		{
			StitcherLogger.d(TAG, "onCreate()");
		}
		

		// Must run before the receivers are registered, because their handlers call
		// accountManager.
		accountManager = cr.a();
		
		IntentFilter filterExtLocal = new IntentFilter();
        filterExtLocal.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filterExtLocal.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filterExtLocal.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        // Two registrations: the ACL actions through the system broadcast path, and the transport
        // actions through the local one.
        transportActionReceiver.registerBroadcastReceiver(filterExtLocal);
        transportActionReceiver.registerLocalReceiver();
	}
	
	@Override
	public void onDestroy()
	{
		if (AppConfig.DEBUG)
		{
			StitcherLogger.d(TAG, "onDestroy()");
		}
		
		// Same teardown as PROTOCOL_DISCONNECT, except that nothing is reopened and both receivers
		// are unregistered afterwards.
		if ((accountManager.Y() == true) || (accountManager.X() == true))
		{
			if (AppConfig.DEBUG)
			{
				StitcherLogger.d(TAG, "CONNECTED TO STITCHER CONNECT OR PANASONIC!");
			}
			accountManager.k(false);
			accountManager.j(false);
			if (protocolHandler != null)
			{
				protocolHandler.onStart();
				protocolHandler = null;
			}
		}
		closeBTManagerAndSockets();
		clearLockoutScreen();
		
        transportActionReceiver.unregisterLocalReceiver();
        transportActionReceiver.unregisterBroadcastReceiver();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (AppConfig.DEBUG)
		{
			StitcherLogger.d(TAG, "onStartCommand(): calling openBTListener()");
		}
		
		// A missing or empty service_name keeps the name stored earlier. Under START_STICKY the
		// restart intent can be null, which is why the null check is needed.
		String serviceName = (intent == null ? null : intent.getStringExtra("service_name"));
		if (!TextUtils.isEmpty(serviceName)) {
			airbiquityServiceName = serviceName;
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an enabled adapter the service stops itself, so neither the Bluetooth listener
		// nor the static transport manager is started.
		if (adapter == null || !adapter.isEnabled())
		{
			stopSelf();
		}
		else {
			openBTListener();
		}
		
		// If we get killed, after returning from here, restart
		return START_STICKY;
	}

	/**
	 * The CLEAR_TOP and SINGLE_TOP flags make an existing LaunchContainer receive the new action
	 * instead of a second copy being stacked. The lockout screen is then raised over it.
	 */
	private void launchAutomotiveConnectMode(String mode) {
		if (AppConfig.DEBUG)
		{	
			StitcherLogger.d(TAG, "launchAutomotiveConnectMode(): Send StartActivity Intent to LaunchContainer!");
		}
		getApplication().startActivity(new Intent(getBaseContext(), LaunchContainer.class).
				setAction(mode).
				setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_SINGLE_TOP | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
		StitcherApp.sendLocalBroadcast(new Intent("GET_STARTUP_COMPLETED"));
		showLockoutScreen();
	}

	private void showLockoutScreen() {
		if (AppConfig.DEBUG)
		{
			StitcherLogger.d(TAG, "showLockoutScreen()");
		}
		// Paired with the l(false) in clearLockoutScreen.
		accountManager.l(true);
		Intent lockoutIntent = new Intent(this, AutomotiveActivityLockoutMode.class);
		lockoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		lockoutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		lockoutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// NO_HISTORY removes the lockout activity once the user leaves it, and REORDER_TO_FRONT
		// brings an existing instance forward instead of creating a new one.
		lockoutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		lockoutIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		startActivity(lockoutIntent);
	}

	private void clearLockoutScreen() {
		if (AppConfig.DEBUG)
		{
			StitcherLogger.d(TAG, "clearLockoutScreen()");
		}
		accountManager.l(false);
		// The lockout activity is dismissed through this broadcast, not finished directly from
		// here.
		StitcherApp.sendLocalBroadcast(new Intent("CLEAR_LOCKOUT_SCREEN"));
	}

	/**
	 * Can be called repeatedly: it starts the accept thread only if none is alive, and the static
	 * manager only if none is alive and a service name is known. It locks on the service, as
	 * closeBTManagerAndSockets does, so opening and closing never interleave.
	 */
	private void openBTListener()
	{
		synchronized (this)
		{
			if (!accountManager.c()) {
				stationsLoadedReceiver.registerLocalReceiver();
			}

			if (btAcceptThread == null || !btAcceptThread.isAlive()) {
				if (AppConfig.DEBUG) {
					StitcherLogger.d(TAG, "openBTListener(): STARTING BTAcceptThread");
				}
				btAcceptThread = new BtAcceptThread();
				btAcceptThread.start();
			} else {
				if (AppConfig.DEBUG) {
					StitcherLogger.d(TAG, "openBTListener(): BLUETOOTH LISTENER THREAD IS ALREADY RUNNING");
				}
			}

			if (airbiquityTransportManager == null || !airbiquityTransportManager.isAlive()) {
				if (!TextUtils.isEmpty(airbiquityServiceName)) {
					if (AppConfig.DEBUG)
					{
						StitcherLogger.d(TAG, "openBTListener(): STARTING Airbiquity transport manager");
					}
					long startTime = System.currentTimeMillis();
					airbiquityTransportManager = new AirbiquityTransportManager(this, connectionId, airbiquityServiceName);
					try {
						airbiquityTransportManager.start();
						// join() returns only once the manager thread has finished, so the time
						// logged in finally covers both start and join.
						airbiquityTransportManager.join();
					} catch (Exception e) {
						if (AppConfig.DEBUG) {
							StitcherLogger.e(TAG, "openBTListener(): EXCEPTION while starting Airbiquity transport manager", e);
						}
					} finally {
						if (AppConfig.DEBUG)
						{
							StitcherLogger.d(TAG, "openBTListener(): STARTED Airbiquity transport manager ( " + (System.currentTimeMillis() - startTime) + " milliseconds )");
						}
					}

				} else {
					if (AppConfig.DEBUG) {
						StitcherLogger.d(TAG, "openBTListener(): Airbiquity HAP Service Name NOT SPECIFIED - CANNOT CREATE AirbiquityTransportManager");
					}
				}
			} else {
				if (AppConfig.DEBUG) {
					StitcherLogger.d(TAG, "openBTListener(): Airbiquity transport manager is already running");
				}
			}
		}
	}

	/**
	 * Each transport is closed in its own try, with its field nulled in finally, so one failing
	 * cancel does not stop the others. A later openBTListener then sees null fields and starts
	 * fresh ones. protocolHandler is not touched here, so callers clear it first.
	 */
	private void closeBTManagerAndSockets()
	{
		synchronized (this)
		{
			// Resetting both load flags makes the next connection request the station lists again.
			stationsLoadedReceiver.unregisterLocalReceiver();
			favoriteStationsLoaded = false;
			stationGroupsLoaded = false;

			if (airbiquityTransportManager != null)
			{
				try
				{
					if (AppConfig.DEBUG)
					{
						StitcherLogger.d(TAG, "closeBTManagerAndSockets(): canceling airbiquityTransportManager");
					}
					airbiquityTransportManager.cancel();
				}
				catch (Exception e)
				{
					if (AppConfig.DEBUG)
					{
						StitcherLogger.d(TAG, "closeBTManagerAndSockets(): airbiquityTransportManager failed to cancel", e);
					}
				}
				finally
				{
					accountManager.g(false);
					airbiquityTransportManager = null;
				}
			}
			if (btAcceptThread != null)
			{
				try
				{
					if (AppConfig.DEBUG)
					{
						StitcherLogger.d(TAG, "closeBTManagerAndSockets(): interrupting btThread");
					}
					// interrupt() closes the server socket, which is what ends a blocked accept().
					btAcceptThread.interrupt();
				}
				catch (Exception e)
				{
					if (AppConfig.DEBUG)
					{
						StitcherLogger.d(TAG, "closeBTManagerAndSockets(): btThread failed to interrupt", e);
					}
				}
				finally
				{
					btAcceptThread = null;
				}
			}
			if (btTransportManager != null)
			{
				try
				{
					if (AppConfig.DEBUG)
					{
						StitcherLogger.d(TAG, "closeBTManagerAndSockets(): canceling btTransportManager");
					}
					btTransportManager.cancel();
				}
				catch (Exception e)
				{
					if (AppConfig.DEBUG)
					{
						StitcherLogger.d(TAG, "closeBTManagerAndSockets(): btTransportManager failed to cancel", e);
					}
				}
				finally
				{
					btTransportManager = null;
				}
			}
			if (tcpTransportManager != null)
			{
				try
				{
					if (AppConfig.DEBUG)
					{
						StitcherLogger.d(TAG, "closeBTManagerAndSockets(): canceling tcpTransportManager");
					}
					tcpTransportManager.cancel();
				}
				catch (Exception e)
				{
					if (AppConfig.DEBUG)
					{
						StitcherLogger.d(TAG, "closeBTManagerAndSockets(): tcpTransportManager failed to cancel", e);
					}
				}
				finally
				{
					tcpTransportManager = null;
				}
			}
		}
	}
}
