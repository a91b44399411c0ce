package com.zennolor.vdip.packet.response;

/**
 * This is the current playback status of the HU.
 * <br>The playback status indicates what has been occurring on the HU.</br>
 *
 *
 */
public enum PlaybackStatus {


    /**No feed is currently playing in the HU device.
     */
    NO_FEED_LOADED((byte) 0),

    /**A new feed is being loaded in the HU device.
     */
    BUFFERING((byte) 1),

    /**HU device is playing the track.
     */
    PLAYING((byte) 2),

    /**HU device has paused the track.
     */
    PAUSE((byte) 3),

    /**Device has disconnected, no track is being played.
     */
    NOT_CONNECTED((byte) 4),

    /**HU device detects a problem, may show warning message.
     */
    WARNING((byte) 5);
    /**The value defined in the DiP protocol.
     */
    private final byte format;

    /** Constructor for enumeration
     * @param format indicates the value defined in the DiP protocol.
     */
    private PlaybackStatus(byte format) {
                                         this.format = format;
                                        }

    /** Converts the argument to the correct enumeration.
     * @param value parameter value
     * @return enumeration, null if error
     */
    public static PlaybackStatus eval(byte value) {
                              // The defined codes run 0 to 5. Any other byte, including a negative
                              // one, finds no match.
                              for (PlaybackStatus format : PlaybackStatus.values())
                                  if (value == format.value())
                                      return format;
                              // Callers get null for an unknown status and must handle it. Nothing
                              // here throws.
                              return null;
                          }

    /** This method returns the value defined in the DiP protocol.
     * @return enumeration value as byte
     */
    public byte value() {
                return format;
            }
}
