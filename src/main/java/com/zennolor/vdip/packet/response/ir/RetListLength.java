package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to return the number of elements of the list with a
 * given listIndex to the host.
 */
public class RetListLength extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_LIST_LENGTH command
	 * 
	 * @param txid
	 *            the transaction ID, indicating the sequence of this packet
	 *            within a larger set of packets
	 * @param listLevel
	 *            represents the depth of the list to be navigated. Valid values
	 *            are 0,1,2,3 (i.e 0 - 4 levels deep)
	 * @param listLevelIndex
	 *            represents the Index of the element that has the level of
	 *            list, may be null
	 * @param listLevelLength
	 *            length of the list level asked for
	 */
	public RetListLength(char txid, byte listLevel, int[] listLevelIndex,
			int listLevelLength) {
		// A null listLevelIndex writes no index entries, so the payload is just the level byte and
		// the 4-byte length.
		int index = listLevelIndex != null ? IrCommandUtil
				.getListLevelIndexLength(listLevelIndex) : 0;
		// Payload size is 1 + 4 per index + 4; for example, two indices give 2 * 4 + 5 = 13 bytes.
		ByteBuffer b = this.getByteBuffer((index * 4) + 5);// one byte for level,
															// 4 bytes per index
															// and 4 bytes for
															// the length
		b.put(listLevel);
		for (int i = 0; i < index; i++)
			b.putInt(listLevelIndex[i]);
		// The length is written last, so getListLevelLength can read the final 4 bytes whatever
		// the index count.
		b.putInt(listLevelLength);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_LIST_LENGTH.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_LIST_LENGTH response from host.
	 */
	public RetListLength(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the listLevel
	 */
	public byte getListLevel() {
		return this.getPayload().get(0);
	};

	/**
	 * @return the listLevelIndex, may be of length 0..3
	 */
	public int[] getListLevelIndex() {
		ByteBuffer b = this.getPayload();
		// Determine the number of integers in the array
		int numBytes = b.capacity() - 5;
		// Taking out the level byte and the trailing length leaves only the index ints; a 13-byte
		// payload leaves 8 bytes, which is two ints.
		if (numBytes == 0)
			return new int[0];
		// A payload under 5 bytes, or an index section that is not a multiple of 4, is rejected.
		if (numBytes <= 0 || ((numBytes % 4) != 0)) {
			throw new MalformedPacketException(
					"The number of payload bytes (minus the payload length byte is) "
							+ numBytes
							+ " which is not evenly aligned for an integer array. The packet is malformed");
		}
		int[] result = new int[numBytes / 4];
		// Offset 0 holds the level byte, so the index ints start at 1.
		b.position(1);
		for (int i = 0; i < result.length; i++) {
			result[i] = b.getInt();
		}
		return result;
	}

	/**
	 * @return the listLevelLength
	 */
	public int getListLevelLength() {
		ByteBuffer b = this.getPayload();
		return this.getPayload().getInt(b.capacity() - 4);
	}
}
