package com.zennolor.vdip.packet.request;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.Packet;

import java.nio.ByteBuffer;

/**
 * Request represents a request packet.<br>
 * This class contains the following member fields:<br>
 * <code>byte startMarker</code>	   <i>identifies the start of a packet: 0xFE</i><br>
 * <code>char payloadLen</code>    <i>the length of the frame from the dialect up to, but excluding, the payload checksum</i><br>
 * <code>byte dialect</code>         <i>enumerator value that specifies the type of packet</i><br>
 * <code>char command</code>        <i>the command ID</i><br>
 * <code>char transactionID</code>  <i>the unique transaction ID associated with the issued command</i><br>
 * <code>byte[] payload</code>       <i>the command data</i><br>
 * <code>byte payloadCksum</code>	 <i>the cumulative sum of the dialect, command, transaction ID and payload bytes, rolling over at 0xFF</i><br>
 * <code>byte endMarker</code>		 <i>identifies the end of a packet: 0xEF</i><br>
 */
@SuppressWarnings("javadoc")
public class Request extends Packet {
	
	private static final int OFFSET_COMMAND     = 1 + OFFSET_DIALECT;         // 4
	private static final int OFFSET_TRANSACTION = OFFSET_COMMAND + 2;         // 6
	private static final int OFFSET_PAYLOAD     = OFFSET_TRANSACTION + 2;     // 8

	/**
	 * Leaves buffer null until build assigns one, so any getter called before then throws
	 * NullPointerException.
	 */
	protected Request() {
		super();
	}
	
	/**
	 * Uses the buffer as given without setting its byte order. The factories here pass buffers
	 * from getByteBuffer, which already carry it.
	 */
	protected Request(ByteBuffer aBuffer) {
		this.buffer = aBuffer;
	}
	
	private static final Request create(Dialect dialect, char cmd, char transID) {
		// 10 bytes are needed: start marker, 2 length bytes, dialect, command, transaction ID,
		// then the checksum at 8 and the end marker at 9.
		ByteBuffer buffer = Packet.getByteBuffer(OFFSET_PAYLOAD + 2);
		Request request = new Request(buffer);
		buffer.put(OFFSET_START, PACKET_START_MARKER);
		// 5 = dialect 1 + command 2 + transaction ID 2. This must precede setPayloadChecksum,
		// which places the checksum at length + 3.
		request.setPayloadLength((char)5);
		request.setDialect(dialect);
		request.setCommand(cmd);
		request.setTransactionId(transID);
		request.setPayloadChecksum(request.calculateChecksum(dialect.value(), cmd, transID, new byte[0]));
		buffer.put((buffer.limit() - 1), PACKET_END_MARKER);
		return request;
	}
	
	/**
	 * Function to create a new VDIP Command Request with the specified transaction ID<br>
	 * The packet uses the dialect <code>VDIP_GENERIC</code>.<br>
	 * See {@link GeneralCmd} for all supported commands.<br> 
	 * @param cmd		the general command to be issued
	 * @param transID	the unique transaction ID associated with the command
	 * @return			a properly formatted Request packet containing the specified <code>command[id, transID]</code>.
	 * @see {@link GeneralCmd}
	 * @see {@link Dialect}
	 */
	public static final Request createGeneralCommand(GeneralCmd cmd, char transID) {
		return Request.create(Dialect.VDIP_GENERIC, cmd.value(), transID);
	}
	
	/**
	 * Function to create a new internet radio request with the specified transaction ID<br>
	 * The packet uses the dialect <code>VDIP_INTERNET_RADIO</code>.<br>
	 * @param irCmd the internet radio command to be issued
	 * @param transID the unique transaction ID associated with the command
	 * @return a properly formatted Request packet containing the specified <code>command[id, transID]</code>.
	 * @see {@link InternetRadioCmd}
	 * @see {@link Dialect}
	 */
	public static final Request createInternetRadioCommand(InternetRadioCmd irCmd, char transID) {
		return Request.create(Dialect.VDIP_INTERNET_RADIO, irCmd.value(), transID);
	}
	
	/**
	 * Function to construct a new <code>Request</code> object using the raw data
	 * @param requestPkt
	 * @return a new Request objecting wrapping the byte array
	 */
	public static final Request parse(byte[] requestPkt) {
		if (requestPkt == null) {
			throw new MalformedPacketException("the raw packet byte array is null");
		}
		else if (requestPkt.length < (OFFSET_PAYLOAD + 2)) {
			// 10 bytes is the size of a request with an empty payload.
			throw new MalformedPacketException("the raw packet byte array length is less than the minimum=" + (OFFSET_PAYLOAD + 2) + " bytes, actual=" + requestPkt.length + " bytes");
		}
		
		Request request = new Request(Packet.getByteBuffer(requestPkt));
		// Only the start marker is checked here.
		if (PACKET_START_MARKER != request.getStartMarker()) {
			throw new MalformedPacketException("packet is missing the start marker 0xFE");
		}
		return request;
	}
	
	/**
	 * Intended for use by subclasses
	 * @param payload
	 * @param dialect
	 * @param command
	 * @param transID
	 */
	protected final void build(ByteBuffer payload, Dialect dialect, char command, char transID) {
		// payload must be array-backed. Its capacity, not its remaining bytes, sets the packet
		// size.
		buffer = Packet.getByteBuffer(new byte[OFFSET_PAYLOAD + 2 + payload.capacity()]); // add in the payload checksum and end marker
		buffer.put(OFFSET_START, PACKET_START_MARKER);
		// Example: a 3-byte payload gives length 8 and a 13-byte buffer, with payload at 8-10,
		// checksum at 11 and end marker at 12.
		setPayloadLength((char)(5 + payload.capacity()));
		setDialect(dialect);
		setCommand(command);
		setTransactionId(transID);
		// setPayload moves the buffer position, but the absolute puts that follow do not depend on
		// it.
		setPayload(payload);
		// The checksum covers dialect, command, transaction ID and the whole payload array. It
		// does not cover the length or the markers.
		byte cSum = calculateChecksum(dialect.value(), command, transID, payload.array());
		setPayloadChecksum(cSum);
		buffer.put((buffer.limit() - 1), PACKET_END_MARKER);
	}
	
	/**
	 * Gets the command identifier for this packet.<br>
	 *
	 * @return command: <code>char</code>
	 */
	public final char getCommand() {
		return buffer.getChar(OFFSET_COMMAND);
	}
	
	/**
	 * Function to retrieve the commands payload.<br>
	 * @return	a <code>ByteBuffer</code> containing a copy of the request data<br>
	 */
	public final ByteBuffer getPayload() {
		int payLen = getPayloadLength();
		payLen -= 5; // subtract the sum of the required payload parameters
		if (payLen <= 0) {
			return Packet.getByteBuffer(new byte[0]);
		}
		
		byte[] payLoad = new byte[payLen];
		// Moves this packet's buffer position. A declared length longer than the bytes that follow
		// makes get throw BufferUnderflowException.
		buffer.position(OFFSET_PAYLOAD);
		buffer.get(payLoad, 0, payLoad.length);
		return Packet.getByteBuffer(payLoad);
	}
	
	/* (non-Javadoc)
	 * @see com.zennolor.vdip.packet.Packet#getPayloadChecksum()
	 */
	@Override
	public final byte getPayloadChecksum() {
		// The checksum follows the 3 bytes before the dialect plus the counted bytes, so a length
		// of 5 puts it at index 8.
		byte cSum = buffer.get(getPayloadLength() + 3);
		return cSum;
	}
	
	/**
	 * Gets the transaction ID unique to this packet.
	 *
	 * @return transactionID: <code>char</code>
	 */
	@Override
	public final char getTransactionId() {
		return buffer.getChar(OFFSET_TRANSACTION);
	}
	
	/**
	 * Sets the command identifier to cmdID.<br>
	 *
	 * @param cmdID
	 * <ul>
	 * <li>value     : 0 - 65535 (0000h-FFFFh)</li>
	 * <li>endianism : per <code>Packet.endian</code></li>
	 * </ul>
	 */
	public final void setCommand(char cmdID) {
		buffer.putChar(OFFSET_COMMAND, cmdID);
	}
	
	/**
	 * Function to set the commands data payload.<br>
	 * @param payLoad
	 */
	public final void setPayload(ByteBuffer payLoad) {
		buffer.position(OFFSET_PAYLOAD);
		// Copies capacity bytes from index 0 of the backing array, ignoring payLoad's position and
		// limit. The packet buffer must already be sized for them.
		buffer.put(payLoad.array(), 0, payLoad.capacity());
	}
	
	/**
	 * Sets the payload checksum byte with the specified value.<br>
	 * The checksum directly follows the payload data.<br>
	 *
	 * @param cSum the checksum: 0 - 255 (0 - 0x0FF)
	 */
	@Override
	public final void setPayloadChecksum(byte cSum) {
		buffer.put(getPayloadLength() + 3, cSum);
	}
	
	/**
	 * Sets the transactionID value to the new value specified.
	 *
	 * @param txID
	 * <ul>
	 * <li>value     : 0 - 65535 (FFFF)</li>
	 * <li>endianism : per <code>Packet.endian</code></li>
	 * </ul>
	 */
	@Override
	public final void setTransactionId(char txID) {
		buffer.putChar(OFFSET_TRANSACTION, txID);
	}
}
