// Stand-in for the Cast framework's notification options, which no registry serves here. The
// stand-in builds no media notification, so of these options it keeps only the skip step, which
// MediaIntentReceiver hands to the forward/rewind hooks; the actions, their compact-view indices
// and the target activity are accepted and not kept.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public final class NotificationOptions {
    private final long skipStepMs;

    private NotificationOptions(Builder builder) {
        this.skipStepMs = builder.skipStepMs;
    }

    public long getSkipStepMs() {
        return skipStepMs;
    }

    public static class Builder {
        private long skipStepMs = MediaIntentReceiver.DEFAULT_SKIP_STEP_MS;

        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            return this;
        }

        public Builder setSkipStepMs(long skipStepMs) {
            this.skipStepMs = skipStepMs;
            return this;
        }

        public Builder setTargetActivityClassName(String targetActivityClassName) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
