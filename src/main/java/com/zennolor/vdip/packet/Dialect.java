package com.zennolor.vdip.packet;

/**
 * Dialect identifies the type of a packet.<br>
 */
@SuppressWarnings("javadoc")
public enum Dialect {
	
	/**
	 * Each byte is written to the dialect field at offset 3. Keep the values unique, since eval
	 * returns the first match.
	 */
	VDIP_GENERIC        ((byte) 0x00),
	VDIP_VEHICLE        ((byte) 0x01),
	VDIP_INTERNET_RADIO ((byte) 0x02),
	VDIP_WEATHER        ((byte) 0x03),
	VDIP_SOCIAL         ((byte) 0x04),
	VDIP_RESERVED       ((byte) 0x05);
	
	private final byte type;
	
	Dialect(byte type) {
		this.type = type;
	}
	
	/**
	 * Function to resolve the enumerator from the supplied primitive byte value
	 * @param aVal	the primitive byte enumerator value
	 * @return		an enumerator representing the option value or null if undefined
	 */
	public static Dialect eval(byte aVal) {
		// Returns null rather than throwing for any byte outside 0x00 to 0x05, so callers such as
		// getDialect must handle null.
		Dialect local = null;
		for (Dialect e : values()) {
			if (aVal == e.value()) {
				local = e;
				break;
			}
		}
		return local;
	}
	
	/**
	 * Gets the primitive byte value of the Dialect option
	 * @return the byte representation of the Dialect
	 */
	public byte value() {
		return this.type;
	}
}
