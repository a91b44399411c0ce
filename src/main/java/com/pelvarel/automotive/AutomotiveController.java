/*
 * Abstract base for controllers that take playback commands as intents, JSON packets or raw bytes
 * and reflect album art and state back to their peer. Subclasses supply all of that handling and
 * the start and stop hooks, while the base only stores the PlaybackController and Handler injected
 * through setService and setHandler.
 */
package com.pelvarel.automotive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import org.json.JSONObject;

public abstract class AutomotiveController {

    /**
     * Protected so subclasses can call it directly; it stays null until setService is called, so
     * handlers must not use it before injection.
     */
    protected PlaybackController    service;
    
    public Handler                  handler;
    
    public abstract void setListener(PlaybackController.PlayStatus playStatusListener);

    public abstract void handleIntent(Intent intent);

    public abstract void handleJson(JSONObject commandPacketJson, int commandPacketLength);

    public abstract void handleData(byte[] bs);

    public abstract void init();

    public abstract void setAlbumArt(Bitmap albumArt);

    public abstract void setState(int state);

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    public void setService(PlaybackController service) {
        this.service = service;
    }
    
    public abstract void onStart();
    
    public abstract void onStop();
}
