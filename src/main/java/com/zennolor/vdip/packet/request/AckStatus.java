package com.zennolor.vdip.packet.request;

/**
 * Enumeration list of defined ACK return status codes.<br>
 */
@SuppressWarnings("javadoc")
public enum AckStatus {
	
	/**
	 * These are the status byte at offset 8 of an Ack. Keep the values unique, since eval returns
	 * the first match.
	 */
	SUCCESS             ((byte) 0x00),
	UNKNOWN_FAILURE     ((byte) 0x01),
	BAD_COMMAND         ((byte) 0x02),
	BAD_PARAMETER       ((byte) 0x03),
	CRC_FAILURE         ((byte) 0x04),
	UNSUPPORTED_DIALECT ((byte) 0x05),
	FAILURE             ((byte) 0x06);
	
	private final byte status;
	
	AckStatus(byte status) {
		this.status = status;
	}
	
	/**
	 * Function to resolve the enumerator from the supplied primitive byte value
	 * @param val	the primitive byte enumerator value
	 * @return		an enumerator representing the option value or null if undefined
	 */
	public static AckStatus eval(byte val) {
		// Returns null rather than throwing for any byte outside 0x00 to 0x06.
		AckStatus local = null;
		for (AckStatus e : values()) {
			if (val == e.value()) {
				local = e;
				break;
			}
		}
		return local;
	}

	/**
	 * Gets the primitive byte value of the status
	 * @return the byte representation of the status
	 */
	public byte value() {
		return this.status;
	}
}
