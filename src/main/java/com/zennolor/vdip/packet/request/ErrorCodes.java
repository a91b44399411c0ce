package com.zennolor.vdip.packet.request;

/**
 * Enumeration list of defined error codes.<br>
 */
@SuppressWarnings("javadoc")
public enum ErrorCodes {
	
	/**
	 * These are 16-bit values carried in the Ack error code field at offsets 11 and 12.
	 */
	NONE                 ((char) 0x00),
	NETWORK_UNAVAILABLE  ((char) 0x01),
	SERVER_MAINTENANCE   ((char) 0x02),
	USER_NOT_LOGGED_IN   ((char) 0x03),
	END_OF_PLAYLIST      ((char) 0x04),
	GENERAL_ERROR        ((char) 0x05);
	
	private final char status;
	
	ErrorCodes(char status) {
		this.status = status;
	}
	
	/**
	 * Function to resolve the enumerator from the supplied primitive character value
	 * @param aVal	the primitive character enumerator value
	 * @return		an enumerator representing the option value or null if undefined
	 */
	public static ErrorCodes eval(char aVal) {
		// Returns null for any value above 0x05, which Ack.getErrorCode can still return.
		ErrorCodes local = null;
		for (ErrorCodes e : values()) {
			if (aVal == e.value()) {
				local = e;
				break;
			}
		}
		return local;
	}
	
	/**
	 * Gets the primitive character value of the error code
	 * @return the character representation of the error code
	 */
	public char value() {
		return this.status;
	}
}
