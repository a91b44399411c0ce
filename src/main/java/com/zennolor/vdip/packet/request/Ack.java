package com.zennolor.vdip.packet.request;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.Packet;

import java.nio.ByteBuffer;

/**
 * ACK represents an Acknowledgement packet.<br>
 * The AckStatus field holds the result of the request packet.<br>
 * ack.commandId should be equal with request.command<br>
 * ack.ackStatus holds the result of the request, ack.errorCode holds the request
 * specific error code, and ack.retCommand can be used to determine the originating
 * request type.<br>
 */
@SuppressWarnings("javadoc")
public class Ack extends Packet {

	/* packet related offset constants */
	private static final int OFFSET_RET_ACK 				 = 0x04;
	/**
	 * Fixed layout: return command at 4-5, transaction ID at 6-7, status at 8, command ID at 9-10,
	 * error code at 11-12, checksum at 13, end marker at 14.
	 */
	private static final int OFFSET_TRANSACTION   = OFFSET_RET_ACK + 0x2;
	private static final int OFFSET_ACK_STATUS    = OFFSET_TRANSACTION + 0x2;
	private static final int OFFSET_ACK_COMMAND_ID = OFFSET_ACK_STATUS + 0x1;
	private static final int OFFSET_ERROR_CODE     = OFFSET_ACK_COMMAND_ID + 0x2;
	/**
	 * The payload read by getPayload starts at the status byte, so status, command ID and error
	 * code are its first five bytes.
	 */
	private static final int OFFSET_PAYLOAD			 = OFFSET_ACK_STATUS;
	private static final int OFFSET_CSUM          = OFFSET_ERROR_CODE  + 0x2;

	protected Ack(ByteBuffer buffer) {
		this.buffer = buffer;
		// Applies the current shared byte order to the buffer, including one wrapped by parse, so
		// every getter reads multibyte fields in that order.
		buffer.order(endian);
	}
	
	private static final Ack create(Dialect dialect, char transID, AckStatus ackStatus, char retCmd, char cmdID, char errCode) {
		// 15 bytes are needed: start marker, 2 length bytes, the 10 counted bytes, then the
		// checksum and end marker.
		ByteBuffer buffer = Packet.getByteBuffer(13 + 2);
		Ack ack = new Ack(buffer);
		buffer.put(OFFSET_START, PACKET_START_MARKER);
		// 10 = dialect 1 + return command 2 + transaction ID 2 + status 1 + command ID 2 + error
		// code 2.
		ack.setPayloadLength((char)10);
		ack.setReturnAck(retCmd);
		ack.setTransactionId(transID);
		ack.setAckCommandId(cmdID);
		ack.setAckStatus(ackStatus);
		ack.setErrorCode(errCode);
		ack.setDialect(dialect);
		ack.setPayloadChecksum(ack.calculateChecksum(dialect.value(), retCmd, transID, ack.getPayload().array()));
		// The end marker occupies the last byte, index 14.
		buffer.put((buffer.limit() - 1), PACKET_END_MARKER);
		return ack;
	}
	
	/**
	 * Function to create a command acknowledgment packet set with the corresponding data.<br>
	 * The packet uses the dialect <code>VDIP_GENERIC</code>.<br>
	 * See {@link GeneralCmd} for all supported commands.<br> 
	 * @param transID	transaction ID for this packet
	 * @param ackStatus	acknowledgment code for the command indicates success or failure
	 * @param cmdID		id of the command this packet acknowledges
	 * @param errCode	the request specific error code
	 * @return			the created acknowledgment packet
	 * @see {@link Dialect}
	 */
	public static final Ack createGeneralAck(char transID, AckStatus ackStatus, char cmdID, char errCode) {
		return Ack.create(Dialect.VDIP_GENERIC, transID, ackStatus, GeneralCmd.VDIP_RET_ACK.value(), cmdID, errCode);
	}
	
	/**
	 * Function to create an internet radio command acknowledgment packet set with the corresponding data.<br>
	 * The packet uses the dialect <code>VDIP_INTERNET_RADIO</code> and the return command <code>VDIP_IR_RET_ACK</code>.<br>
	 * See {@link InternetRadioCmd} for all supported commands.<br>
	 * @param transID	transaction ID for this packet
	 * @param ackStatus	acknowledgment code for the command indicates success or failure
	 * @param cmdID		id of the command this packet acknowledges
	 * @param errCode	the request specific error code
	 * @return			the created acknowledgment packet
	 * @see {@link Dialect}
	 */
	public static final Ack createInternetRadioAck(char transID, AckStatus ackStatus, char cmdID, char errCode) {
		return Ack.create(Dialect.VDIP_INTERNET_RADIO, transID, ackStatus, InternetRadioCmd.VDIP_IR_RET_ACK.value(), cmdID, errCode);
	}
	
	/**
	 * Function to construct a new <code>Ack</code> object using the raw data
	 *
	 * @param rawAckPkt an array of bytes corresponding to ack packet.
	 * @return a new Ack object wrapping the byte array
	 */
	public static final Ack parse(byte[] rawAckPkt) {
		// Neither length nor markers are checked here. Getters on an array shorter than 15 bytes
		// throw IndexOutOfBoundsException.
		ByteBuffer buffer = ByteBuffer.wrap(rawAckPkt);
		Ack ack = new Ack(buffer);
		return ack;
	}
	
	/**
	 * Function to retrieve the command id associated with the command acknowledged by this packet
	 * @return a character identifying the command ID
	 */
	public final char getAckCommandId() {
		return buffer.getChar(OFFSET_ACK_COMMAND_ID);
	}
	
	/**
	 * Function to retrieve the status code for the command.<br>
	 * This indicates whether or not the acknowledged command was successful.<br>
	 * @return the <code>AckStatus</code> code
	 * @see {@link AckStatus}
	 */
	public final AckStatus getAckStatus() {
		byte status = buffer.get(OFFSET_ACK_STATUS);
		// Null when the status byte is not a defined AckStatus.
		return AckStatus.eval(status);
	}
	
	/**
	 * Gets the Error code for an ACK packet.<br>
	 * This is the request specific error code<br>
	 * The commandID can be interrogated to determine the request type.
	 * @return the character value of the error type: 0 - 0xffff
	 */
	public final char getErrorCode() {
		char errCode = buffer.getChar(OFFSET_ERROR_CODE);
		return errCode;
	}
	
	/**
	 * Function to retrieve the payload portion of the packet.<br>
	 * The payload starts at the ack status and is the payload length minus 5 bytes long.
	 * @return a buffer containing a copy of the payload bytes, empty if there are none
	 * @see {@link AckStatus}
	 */
	public final ByteBuffer getPayload() {
		// A created Ack has length 10, which leaves 5 payload bytes: status, command ID and error
		// code.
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
	public byte getPayloadChecksum() {
		// The checksum offset here is fixed at 13, whereas Request derives it from the payload
		// length.
		byte cSum = buffer.get(OFFSET_CSUM);
		return cSum;
	}
	
	/**
	 * Function to retrieve the return command of this acknowledgment.
	 * @return the value of this packets return command
	 */
	public final char getReturnAck() {
		return buffer.getChar(OFFSET_RET_ACK);
	}
	
	/**
	 * Function to retrieve the transaction id.<br>The transaction id matches that of the packets request.
	 * @return the transactionID associated with this command 
	 */
	@Override
	public final char getTransactionId() {
		return buffer.getChar(OFFSET_TRANSACTION);
	}
	
	/**
	 * Sets the acknowledged command ID based on the newly specified value.
	 *
	 * @param cmdID
	 * <ul>
	 * <li>value     : 0 - 65535 (0000h-FFFFh)</li>
	 * <li>endianism : per <code>Packet.endian</code></li>
	 * </ul>
	 */
	public final void setAckCommandId(char cmdID) {
		buffer.putChar(OFFSET_ACK_COMMAND_ID, cmdID);
	}
	
	/**
	 * Function to set the acknowledge status for this packet.
	 *
	 * @param ackStatus	a valid AckStatus status value
	 */
	public final void setAckStatus(AckStatus ackStatus) {
		buffer.put(OFFSET_ACK_STATUS, ackStatus.value());
	}
	
	/**
	 * Sets the error code.
	 *
	 * @param errCode the request specific error code
	 */
	public final void setErrorCode(char errCode) {
		buffer.putChar(OFFSET_ERROR_CODE, errCode);
	}
	
	/**
	 * Sets the payload checksum byte with the specified value.<br>
	 *
	 * @param cSum the checksum: 0 - 255 (0 - 0x0FF)
	 */
	@Override
	public void setPayloadChecksum(byte cSum) {
		buffer.put(OFFSET_CSUM, cSum);
	}
	
	/**
	 * Sets the current return command ID based on the newly specified value.
	 *
	 * @param returnCmd
	 * <ul>
	 * <li>value     : see <code>VDIP_RET... in each command files</code></li>
	 * <li>endianism : per <code>Packet.endian</code></li>
	 * </ul>
	 */
	public final void setReturnAck(char returnCmd) {
		buffer.putChar(OFFSET_RET_ACK, returnCmd);
	}
	
	/**
	 * Sets the transactionID value to the new value specified.<br>
	 * The transaction ID correlates this Ack to its <code>Request</code>.<br>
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
