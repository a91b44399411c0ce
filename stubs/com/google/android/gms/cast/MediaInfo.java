// Stand-in for the Cast SDK's media description, which no registry serves here: what the cast
// device is asked to play: content address, stream type (a live stream has no end), metadata and
// duration.
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    /** Duration of a stream whose length is not known. */
    public static final long UNKNOWN_DURATION = -1L;

    private final String contentId;
    private final int streamType;
    private final MediaMetadata metadata;
    private final long streamDuration;

    private MediaInfo(Builder builder) {
        this.contentId = builder.contentId;
        this.streamType = builder.streamType;
        this.metadata = builder.metadata;
        this.streamDuration = builder.streamDuration;
    }

    public String getContentId() {
        return contentId;
    }

    public int getStreamType() {
        return streamType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    /** In milliseconds, or UNKNOWN_DURATION. */
    public long getStreamDuration() {
        return streamDuration;
    }

    public static class Builder {
        private final String contentId;
        private int streamType = STREAM_TYPE_BUFFERED;
        private MediaMetadata metadata;
        private long streamDuration = UNKNOWN_DURATION;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        /** The stand-in device plays any content type, so it is not kept. */
        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long streamDuration) {
            this.streamDuration = streamDuration;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
