/*
 * Provides a screen with an address field, a port field and two buttons for driving a TCP protocol
 * connection by hand. Connect fills empty fields with defaults, parses the port and resolves the
 * host on a background thread. It then broadcasts TCP_CONNECT with the InetAddress and port as
 * extras. Disconnect broadcasts PROTOCOL_DISCONNECT. Both buttons do nothing but show a toast when
 * Wi-Fi is off. The views are looked up in onCreate, where the listeners are attached, and looked
 * up again in onStart.
 */
package com.pelvarel.automotive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import com.pelvarel.app.R;

public class AutomotiveActivityDeveloperMode
extends Activity {
    /**
     * Simple class name, used as the log tag.
     */
    private static final String TAG;
    private Button connectButton;
    private Button disconnectButton;
    private EditText addressField;
    private EditText portField;
    /**
     * Written by the background thread and read when the intent is built; it keeps its earlier
     * value, null at first, if resolution fails.
     */
    private InetAddress address;
    /**
     * The last port parsed successfully, 0 until the first parse succeeds.
     */
    private int port;
    /**
     * Taken from the application context, not the activity, which is what the WifiManagerLeak lint
     * suppression refers to.
     */
    private WifiManager wifiManager;

    static {
        TAG = AutomotiveActivityDeveloperMode.class.getSimpleName();
    }

    @SuppressLint(value={"WifiManagerLeak"})
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (AppConfig.debugAutomotive) {
            StitcherLogger.d(TAG, "onCreate()");
        }
        this.setContentView(R.layout.automotive_developer_mode);
        // "wifi" is the value of Context.WIFI_SERVICE.
        this.wifiManager = WifiManager.class.cast(StitcherApp.getAppContext().getSystemService("wifi"));
        // A lookup failure here is only logged; the listener setup below then uses whatever the
        // fields hold.
        try {
            this.connectButton = (Button)this.findViewById(R.id.connect_button);
            this.disconnectButton = (Button)this.findViewById(R.id.disconnect_button);
            this.addressField = (EditText)this.findViewById(R.id.address_field);
            this.portField = (EditText)this.findViewById(R.id.port_field);
        }
        catch (Exception exception) {
            if (AppConfig.debugAutomotive) {
                StitcherLogger.d(TAG, "error creating Stitcher Connect Controller", exception);
            }
        }
        this.connectButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (AppConfig.debugAutomotive) {
                    StitcherLogger.d(TAG, "clicked Connect button");
                }
                // Checks Wi-Fi before reading any field. Gravity 49 is Gravity.TOP |
                // Gravity.CENTER_HORIZONTAL, duration 0 is Toast.LENGTH_SHORT, and the toast sits
                // 10 px below the top.
                if (!AutomotiveActivityDeveloperMode.this.wifiManager.isWifiEnabled()) {
                    Toast toast = Toast.makeText(AutomotiveActivityDeveloperMode.this.getApplicationContext(), "Enable Wi-Fi to connect via TCP/IP", 0);
                    toast.setGravity(49, 0, 10);
                    toast.show();
                    return;
                }
                // An empty address is replaced by loopback and written back into the field, so the
                // user sees the value that was used.
                if (TextUtils.isEmpty(AutomotiveActivityDeveloperMode.this.addressField.getText().toString())) {
                    AutomotiveActivityDeveloperMode.this.addressField.setText("127.0.0.1");
                }
                // Read on the main thread and captured as final for the background thread.
                final String host = AutomotiveActivityDeveloperMode.this.addressField.getText().toString();
                try {
                    // An empty port field becomes "2296". Text such as "abc" throws
                    // NumberFormatException, which is only logged, so port keeps its previous
                    // value.
                    if (TextUtils.isEmpty(AutomotiveActivityDeveloperMode.this.portField.getText().toString())) {
                        AutomotiveActivityDeveloperMode.this.portField.setText("2296");
                    }
                    AutomotiveActivityDeveloperMode.this.port = Integer.parseInt(AutomotiveActivityDeveloperMode.this.portField.getText().toString());
                }
                catch (NumberFormatException numberFormatException) {
                    if (AppConfig.debugAutomotive) {
                        StitcherLogger.d(TAG, "error parseInt for 'port'", numberFormatException);
                    }
                }
                // The name is resolved off the main thread, where a lookup is not allowed, and the
                // connect request goes out after it.
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            AutomotiveActivityDeveloperMode.this.address = InetAddress.getByName(host);
                        }
                        catch (UnknownHostException unknownHostException) {
                            if (AppConfig.debugAutomotive) {
                                StitcherLogger.d(TAG, "error creating InetAddress", unknownHostException);
                            }
                        }
                        // InetAddress is Serializable, so it goes in through putExtra(String,
                        // Serializable). The port is read when the thread runs, and the broadcast
                        // is sent even after a failed resolution.
                        Intent intent = new Intent("TCP_CONNECT").putExtra("InetAddress", AutomotiveActivityDeveloperMode.this.address).putExtra("InetPort", AutomotiveActivityDeveloperMode.this.port);
                        StitcherApp.sendLocalBroadcast(intent);
                    }
                }.start();
            }

        });
        this.disconnectButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Unlike Connect, the Wi-Fi check comes before the click is logged.
                if (!AutomotiveActivityDeveloperMode.this.wifiManager.isWifiEnabled()) {
                    Toast toast = Toast.makeText(AutomotiveActivityDeveloperMode.this.getApplicationContext(), "Enable Wi-Fi to connect via TCP/IP", 0);
                    toast.setGravity(49, 0, 10);
                    toast.show();
                    return;
                }
                if (AppConfig.debugAutomotive) {
                    StitcherLogger.d(TAG, "clicked Disconnect button");
                }
                Intent intent = new Intent("PROTOCOL_DISCONNECT");
                StitcherApp.sendLocalBroadcast(intent);
            }

        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.debugAutomotive) {
            StitcherLogger.d(TAG, "onResume()");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AppConfig.debugAutomotive) {
            StitcherLogger.d(TAG, "onStart()");
        }
        // Looks up the same view ids again on every start, replacing the references set in
        // onCreate.
        this.connectButton = (Button)this.findViewById(R.id.connect_button);
        this.disconnectButton = (Button)this.findViewById(R.id.disconnect_button);
        this.addressField = (EditText)this.findViewById(R.id.address_field);
        this.portField = (EditText)this.findViewById(R.id.port_field);
    }

}
