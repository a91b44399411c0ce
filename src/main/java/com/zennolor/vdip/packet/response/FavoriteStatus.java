package com.zennolor.vdip.packet.response;

/**
 * This class defines the enumeration for the add to favorites status.
 * <br>This enumeration tells whether the track has been added to the "Favorites"
 * playlist.</br>
 *
 *
 */
public enum FavoriteStatus {


    /**The track has been added the "Favorites" playlist.
     */
    ADDED_TO_FAVORITES((byte) 1),

    /**The track has not been added the "Favorites" playlist.
     */
    NOT_ADDED_TO_FAVORITES((byte) 0);
    /** The value defined in the DiP protocol.
     */
    private final byte format;

    /** Constructor for enumeration
     * @param format indicates the value defined in the DiP protocol.
     */
    private FavoriteStatus(byte format) {
                                         this.format = format;
                                        }

    /** Converts the argument to the correct enumeration.
     * @param value parameter value
     * @return enumeration, null if error
     */
    public static FavoriteStatus eval(byte value) {
                              // Scans the constants in declaration order and returns the first
                              // whose protocol byte equals the argument.
                              for (FavoriteStatus format : FavoriteStatus.values())
                                  if (value == format.value())
                                      return format;
                              // Any byte other than 0 or 1 yields null rather than an exception,
                              // so callers must check for null before using the result.
                              return null;
                          }

    /** This method returns the value defined in the DiP protocol.
     * @return enumeration value as byte
     */
    public byte value() {
                return format;
            }
}
