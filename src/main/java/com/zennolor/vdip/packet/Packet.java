package com.zennolor.vdip.packet;

import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Packet is the base of all VDIP packets.<br>
 * A packet holds the following fields<br>
 * <code>byte startMarker</code>	<i>identifies the start of a packet: 0xFE</i><br>
 * <code>char payloadLen</code>	<i>the length of the frame from the dialect up to, but excluding, the payload checksum</i><br>
 * <code>byte dialect</code>		<i>enumerator value that specifies the type of packet</i><br>
 * <code>byte[] payload</code>		<i>the packet specific fields and data</i><br>
 * <code>byte payloadCksum</code>	<i>the cumulative sum of the checksummed bytes, rolling over at 0xFF and wrapping around again starting at 0x0</i><br>
 * <code>byte endMarker</code>		<i>identifies the end of a packet: 0xEF</i><br>
 */
public abstract class Packet {
	
	/** Default packet encoding format */
	public static final String UTF8 = "UTF-8";
	/** Offset of the start marker */
	protected static final int OFFSET_START 		  = 0x00;
	/** Offset of the two byte payload length */
	protected static final int OFFSET_PAYLOAD_LEN = 0x01;
	/** Offset of the Dialect byte */
	protected static final int OFFSET_DIALECT 		= 0x03;
	/** Start Byte - Fixed value of 0xFE - signals beginning of packet */
	public static final byte PACKET_START_MARKER 	= (byte) 0xFE;
	/** End Byte - Fixed value of 0xEF - last byte of a packet */
	public static final byte PACKET_END_MARKER 	= (byte) 0xEF;
	/** Byte order used when processing multibyte numeric data types to or from a buffer */
	protected static ByteOrder endian 			  = ByteOrder.BIG_ENDIAN;
	/** the raw data buffer representing this object */
	protected ByteBuffer buffer;
	
	/**
	 * Function to decode a null terminated UTF-8 string from a <code>ByteBuffer</code>.<br>
	 * @param buffer   the <code>ByteBuffer</code> to parse
	 * @param startPos the starting position in the <code>ByteBuffer</code>
	 * @return		   the decoded string
	 * @throws MalformedPacketException upon any processing error
	 */
	public static String decode(ByteBuffer buffer, int startPos) {
		// Moves the caller's buffer position to startPos and leaves it after the last byte read,
		// past the zero terminator when one is found.
		try {
			buffer.position(startPos);
			// With no earlier zero byte, the string runs from startPos to the end of the buffer.
			int length = (buffer.capacity() - buffer.position());
			if (length <= 0) {
				throw new MalformedPacketException("no string data to be read from the buffer");
			}
			
			ByteBuffer temp = getByteBuffer(length);
			for (int i = 0; i < length; i++) {
				byte b = buffer.get();
				// The zero terminator ends the string and is not copied. A zero at startPos yields
				// an empty string.
				if (b == 0) break;
				temp.put(b);
			}
			
			// A full temp buffer means no terminator was seen, so the whole backing array is the
			// string.
			if (temp.capacity() == temp.position()) {
				return new String(temp.array(), UTF8);
			}
			else {
				// Copies only the bytes before the terminator, so the unused trailing zeros of
				// temp are not decoded.
				byte[] data = new byte[temp.position()];
				temp.position(0); // reset position to the beginning
				temp.get(data, 0, data.length);;
				return new String(data, UTF8);
			}
		}
		catch (Exception e) {
			// Any failure, such as a bad position, buffer underflow or a null buffer, is rethrown
			// as MalformedPacketException.
			throw new MalformedPacketException(e);
		}
	}
	
	/**
	 * Function to decode a null terminated UTF-8 string from a <code>ByteBuffer</code>.<br>
	 * @param buffer	the <code>ByteBuffer</code> to parse
	 * @param startPos	the starting position in the <code>ByteBuffer</code>
	 * @param length	maximum length of the string to parse
	 * @return			the decoded string
	 * @throws MalformedPacketException upon any processing error
	 */
	public static String decode(ByteBuffer buffer, int startPos, int length) {
		try {
			buffer.position(startPos);
			// A negative length fails in allocate, and reading past the buffer's limit fails in
			// get. Both are wrapped below. A length of 0 returns an empty string.
			ByteBuffer temp = getByteBuffer(length);
			for (int i = 0; i < length; i++) {
				byte b = buffer.get();
				if (b == 0) break;
				temp.put(b);
			}
			
			if (temp.capacity() == temp.position()) {
				return new String(temp.array(), UTF8);
			}
			else {
				byte[] data = new byte[temp.position()];
				temp.position(0); // reset position to the beginning
				temp.get(data, 0, data.length);;
				return new String(data, UTF8);
			}
		}
		catch (Exception e) {
			throw new MalformedPacketException(e);
		}
	}
	
	/**
	 * Function to encode a null terminated UTF-8 string.<br>
	 * @param strVal	string to encode
	 * @return			encoded string as an array of bytes
	 * @throws	MalformedPacketException upon any processing error
	 */
	public static byte[] encode(String strVal) {
		try {
			// A null strVal fails here and is rethrown as MalformedPacketException.
			byte[] temp = strVal.getBytes(UTF8);
			// One extra byte holds the terminator, so "AB" becomes {0x41, 0x42, 0x00}. A string
			// containing U+0000 decodes back only up to that character.
			ByteBuffer buffer = getByteBuffer((temp.length + 1));
			buffer.put(temp, 0, temp.length);
			buffer.put((byte) 0x00); // force in the null terminator
			return buffer.array();
		}
		catch (Exception e) {
			throw new MalformedPacketException(e);
		}
	}
	
	/**
	 * Function to get an <code>ByteBuffer</code> of the specified <code>size</code>.<br>
	 * The <code>ByteBuffers</code> byte order is set from static field <code>Packet.endian</code>.<br>
	 *
	 * @param size  the size of the buffer to allocate: positive integer.
	 * @return ByteBuffer all integer values will have the order set of this value
	 */
	protected static ByteBuffer getByteBuffer(int size) {
		// The buffer keeps the byte order that is current when it is allocated. Later calls to
		// setByteOrder do not reorder it.
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(endian);
		return buffer;
	}
	
	/**
	 * Function to get a <code>ByteBuffer</code> from the specified byte array.<br>
	 * The <code>ByteBuffers</code> byte order is set from static field <code>Packet.endian</code>.<br>
	 * @param bytes byte array to wrap: non-null array.
	 * @return      ByteBuffer all integer values will have the order set of this value
	 */
	protected static ByteBuffer getByteBuffer(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(endian);
		return buffer;
	}
	
	/**
	 * Function to obtain the byte order used while processing primitive numeric values to or from
	 * <code>ByteBuffer</code> when converting multi-byte values to or from a buffer.<br>
	 * The byte order defaults to big endian.
	 * @return	the <code>ByteOrder</code> currently in use
	 */
	public static ByteOrder getByteOrder() {
		return Packet.endian;
	}
	
	/**
	 * Function to specify the algorithm that will be used to order bytes in when
	 * processing primitive numeric values to or from <code>ByteBuffer</code>.<br>
	 * @param aNewEndianOrder	the desired byte order
	 */
	public static void setByteOrder(ByteOrder aNewEndianOrder) {
		// Request.endian names the same static field declared in Packet. The new order therefore
		// applies to every buffer obtained or wrapped afterwards, for all packet types.
		Request.endian = aNewEndianOrder;
	}
	
	/**
	 * Function to calculate the checksum for the payload.<br>
	 * @param dialect		the dialect value of the packet
	 * @param command		the command ID 
	 * @param transID		the transaction ID
	 * @param payload		the packet's payload data
	 * @return				a byte representing the calculated checksum
	 */
	public final byte calculateChecksum(byte dialect, char command, char transID, byte[] payload) {
		// Each addition is narrowed back to byte, so the sum wraps modulo 256, and each char adds
		// its low and high bytes separately. Example: dialect 0x02, command 0x0105, transID 0x00FF
		// and payload {0x10} sum to 2+5+1+255+0+16 = 279, stored as 0x17.
		byte cSum = 0;
		cSum += dialect;
		cSum += command & 0x00FF;
		cSum += command >> 8;
		cSum += transID & 0x00FF;
		cSum += transID >> 8;
		// An empty payload adds nothing. A null payload throws NullPointerException.
		for (int i = 0; i < payload.length; i++) {
			cSum += payload[i];
		}
		return cSum;
	}
	
	/**
	 * Function to retrieve the Packet's entire raw data.<br>
	 * @return	an array of bytes containing this packet's data
	 */
	public byte[] getBytes() {
		// Returns the backing array itself, so writes to it change this packet.
		return buffer.array();
	}
	
	/**
	 * Function to parse and retrieve the packets Dialect ID
	 * @return the Dialect type
	 */
	public final Dialect getDialect() {
		// Can return null when the byte at offset 3 is not a defined Dialect.
		byte val = buffer.get(OFFSET_DIALECT);
		return Dialect.eval(val);
	}
	
	/**
	 * Function to retrieve the packet's <code>PACKET_END_MARKER</code> value.<br>
	 * @return a byte representing the packet's <code>Packet.PACKET_END_MARKER</code>
	 */
	public final byte getEndMarker() {
		// Assumes the end marker is the byte at limit - 1, which for a wrapped array is its last
		// element.
		return buffer.get(buffer.limit() - 1);
	}
	
	/**
	 * Function to retrieve the packet's payload checksum.<br>
	 * @return	the payload checksum: <code>byte</code>
	 */
	public abstract byte getPayloadChecksum();
	
	/**
	 * Function to retrieve the packet's payload length.<br>
	 * Note that the value returned here does not always represent the actual buffer size of the payload.<br>
	 * @return	the payload length
	 */
	public final char getPayloadLength() {
		// Read as an unsigned 16-bit value from offsets 1 and 2 in the buffer's byte order.
		// Big-endian {0x00, 0x0A} reads as 10.
		char payload = buffer.getChar(OFFSET_PAYLOAD_LEN);
		return payload;
	}
	
	/**
	 * Function to retrieve the packets start marker.<br>
	 * @return a byte representing the packet's <code>Packet.PACKET_START_MARKER</code>
	 */
	public final byte getStartMarker() {
		return buffer.get(OFFSET_START);
	}
	
	/**
	 * Gets the transaction ID unique to this packet instance.<br>
	 * The transaction ID value range is 0000h to FFFFh (0-65535)
	 *
	 * @return transactionID: <code>char</code>
	 */
	public abstract char getTransactionId();
	
	/**
	 * Function to set the packet's dialect.<br>
	 * @param dialectID a valid dialect enumerator value.
	 */
	public final void setDialect(Dialect dialectID) {
		buffer.put(OFFSET_DIALECT, dialectID.value());
	}
	
	/**
	 * Sets the payload checksum byte with the specified value.<br>
	 *
	 * @param cSum the checksum: 0 - 255 (0 - 0x0FF)
	 */
	public abstract void setPayloadChecksum(byte cSum);
	
	/**
	 * Function to set the packets payload length.<br>
	 * The length counts the bytes from the dialect up to, but excluding, the payload checksum.<br>
	 * @param aLen the desired length
	 */
	public final void setPayloadLength(char aLen) {
		// Request derives its checksum offset from this value, so it must be set before the
		// checksum.
		buffer.putChar(OFFSET_PAYLOAD_LEN, aLen);
	}
	
	/**
	 * Sets the transactionID value to the new value specified.<br>
	 * The server will fill the transactionID field of the corresponding <code>Ack</code>
	 * so that the client can correlate the ACK to the <code>Request</code>.
	 * Each transaction should be associated with unique ID.
	 *
	 * @param txID
	 * <ul>
	 * <li>value     : 0 - 65535 (0000-FFFF)</li>
	 * <li>endianism : per <code>Packet.endian</code></li>
	 * </ul>
	 */
	public abstract void setTransactionId(char txID);
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (buffer == null) {
			return "Packet is empty";
		}
		
		byte[] raw = getBytes();
		sb.append("Packet len:" + raw.length + " byteOrder:" + endian + " raw bytes follow =>");
		for (int i = 0; i < raw.length; i++) {
			sb.append("\n\t byte[");
			// Indices 0 to 9 get a leading zero so they print as 00 to 09.
			if (i <= 9) {
				sb.append("0" + i + "] = ");
			}
			else {
				sb.append(i + "] = ");
			}
			// Boxing to Byte makes %X print negative bytes unsigned, so -2 prints as 0xFE.
			sb.append(String.format("0x%X", (Object) raw[i]));
		}
		return sb.toString();
	}
}
