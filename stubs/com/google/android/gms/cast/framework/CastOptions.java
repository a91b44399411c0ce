// Stand-in for the Cast framework's options, which no registry serves here. The stand-in device
// runs any receiver and its sessions live only in memory, so the receiver application id and the
// reconnection/resume flags are accepted and not kept; the media options are.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public final class CastOptions {
    private final CastMediaOptions castMediaOptions;

    private CastOptions(Builder builder) {
        this.castMediaOptions = builder.castMediaOptions;
    }

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public static class Builder {
        private CastMediaOptions castMediaOptions;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            return this;
        }

        public Builder setEnableReconnectionService(boolean enableReconnectionService) {
            return this;
        }

        public Builder setResumeSavedSession(boolean resumeSavedSession) {
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            this.castMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(this);
        }
    }
}
