/*
 * Stand-in for the device's push-messaging registration service (outside the app; it can't be had
 * here). It takes the REGISTER and UNREGISTER service intents the app sends and answers them the
 * way the service does: a REGISTRATION broadcast to the app with a registration id (a token made
 * once per install and kept until unregistered) or with "unregistered". Nothing is sent anywhere.
 */
package com.google.android.c2dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

public class PushRegistrationService extends Service {
    static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String KEY_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        SharedPreferences prefs = getSharedPreferences("push_registration", Context.MODE_PRIVATE);
        Intent answer = new Intent(REGISTRATION).setPackage(getPackageName());
        if (REGISTER.equals(action)) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            sendBroadcast(answer.putExtra("registration_id", token));
        } else if (UNREGISTER.equals(action)) {
            prefs.edit().remove(KEY_TOKEN).apply();
            sendBroadcast(answer.putExtra("unregistered", getPackageName()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
