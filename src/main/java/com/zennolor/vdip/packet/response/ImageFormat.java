package com.zennolor.vdip.packet.response;

/**
 * The HU's supported image format, can be BMP, JPEG, PNG or other reserved format.
 *
 *
 */
public enum ImageFormat {

    /**
     * Return image format to BMP
     */
    BMP((byte) 1),

    /**
     * Return image format to JPEG
     */
    JPEG((byte) 2),

    /**
     * Return image format to PNG
     */
    PNG((byte) 4),

    /**
     * Return image format to RFU
     */
    RESERVED((byte) 8);

    /**
     * The value defined in the DiP protocol.
     */
    private final byte format;

    /**
     * Constructor for enumeration.
     *
     * @param format indicates the value defined in the DiP protocol.
     */
    private ImageFormat(final byte format) {
        this.format = format;
    }

    /**
     * Converts the argument to the correct enumeration.
     *
     * @param value parameter value
     * @return enumeration, null if error
     */
    public static ImageFormat eval(final byte value) {
        // Only an exact match counts. The values 1, 2, 4 and 8 are single bits, but a combined
        // byte such as 3 matches no constant.
        for (final ImageFormat format : ImageFormat.values()) {
            if (value == format.value()) {
                return format;
            }
        }
        // An unmatched byte, including 0 or a combination of bits, returns null.
        return null;
    }

    /**
     * This method returns the value defined in the DiP protocol.
     *
     * @return enumeration value as byte
     */
    public byte value() {
        return this.format;
    }
}
