/*
 * Unchecked exception for an unreadable or invalid packet; Request.parse throws it with a message,
 * and Packet's string helpers wrap any failure in it.
 */
package com.zennolor.vdip.exception;

public class MalformedPacketException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MalformedPacketException() {
		super();
	}
	
	public MalformedPacketException(String message) {
		super(message);
	}
	
	public MalformedPacketException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Packet.decode and encode pass their caught exception here, so the message becomes the
	 * cause's toString().
	 */
	public MalformedPacketException(Throwable cause) {
		super(cause);
	}
}
