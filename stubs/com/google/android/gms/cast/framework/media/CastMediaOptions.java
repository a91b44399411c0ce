// Stand-in for the Cast framework's media options, which no registry serves here: the media
// notification's options. The stand-in builds no notification, so the receiver class its actions
// would go to is accepted and not kept (the app's manifest declares that receiver itself).
package com.google.android.gms.cast.framework.media;

public final class CastMediaOptions {
    private final NotificationOptions notificationOptions;

    private CastMediaOptions(Builder builder) {
        this.notificationOptions = builder.notificationOptions;
    }

    public NotificationOptions getNotificationOptions() {
        return notificationOptions;
    }

    public static class Builder {
        private NotificationOptions notificationOptions;

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setMediaIntentReceiverClassName(String mediaIntentReceiverClassName) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(this);
        }
    }
}
