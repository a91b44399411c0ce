// Stand-in for the Cast SDK's queue item, which no registry serves here: one entry of the cast
// device's queue, a MediaInfo with its start time, preload time and the sender's custom data.
// The device gives each item it takes an id (0 = not queued yet).
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaQueueItem {
    private final MediaInfo media;
    private final int itemId;
    private final double startTime;
    private final double preloadTime;
    private final JSONObject customData;

    private MediaQueueItem(MediaInfo media, int itemId, double startTime, double preloadTime, JSONObject customData) {
        this.media = media;
        this.itemId = itemId;
        this.startTime = startTime;
        this.preloadTime = preloadTime;
        this.customData = customData;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public int getItemId() {
        return itemId;
    }

    /** Where playback of the item starts, in seconds. */
    public double getStartTime() {
        return startTime;
    }

    /** How long before the previous item ends the device starts loading this one, in seconds. */
    public double getPreloadTime() {
        return preloadTime;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    /** The same item under the queue id the device gave it (used by the stand-in device). */
    public MediaQueueItem withItemId(int itemId) {
        return new MediaQueueItem(media, itemId, startTime, preloadTime, customData);
    }

    public static class Builder {
        private final MediaInfo media;
        private double startTime = 0;
        private double preloadTime = 0;
        private JSONObject customData;

        public Builder(MediaInfo media) {
            this.media = media;
        }

        public Builder setStartTime(double startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setPreloadTime(double preloadTime) {
            this.preloadTime = preloadTime;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(media, 0, startTime, preloadTime, customData);
        }
    }
}
