package com.zennolor.vdip.packet.response;

/**
 * This is the status of the current track rating.
 * <br>The rating indicates whether the user likes, dislikes, or neither likes
 * nor dislikes the track that is being played.</br>
 *
 *
 */
public enum TrackRatingStatus {

    /**The current track being played has no rating.
     */
    NO_RATING((byte) 0),

    /**The current track being played is considered a like.
     */
    LIKE((byte) 1),

    /**The current track being played is considered a dislike.
     */
    DISLIKE((byte) 2);
    /** The value defined in the DiP protocol.
     */
    private final byte format;

    /** Constructor
     * @param format indicates the value defined in the DiP protocol.
     */
    private TrackRatingStatus(byte format) {
                                         this.format = format;
                                        }

    /** Converts the argument to the correct enumeration.
     * @param value parameter value
     * @return enumeration, null if error
     */
    public static TrackRatingStatus eval(byte value) {
                              // Only 0, 1 and 2 map to a rating. The first constant with an equal
                              // byte wins.
                              for (TrackRatingStatus format : TrackRatingStatus.values())
                                  if (value == format.value())
                                      return format;
                              // An unmatched rating byte returns null, so callers must test for it
                              // before switching on the result.
                              return null;
                          }

    /** This method returns the value defined in the DiP protocol.
     * @return enumeration value as byte
     */
    public byte value() {
                return format;
            }
}
