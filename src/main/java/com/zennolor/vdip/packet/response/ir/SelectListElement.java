package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to select an individual element on the specified list
 */
public class SelectListElement extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_SELECT_LIST_ELEMENT command
	 * 
	 * @param txid
	 *            the transaction ID, indicating the sequence of this packet
	 *            within a larger set of packets
	 * @param listLevel
	 *            represents the depth of the list to be navigated. Valid values
	 *            are 0,1,2,3 (i.e 0 - 4 levels deep)
	 * @param listLevelIndex
	 *            represents the Index of the element that has the level of
	 *            list
	 * @param listElementIndex
	 *            represents the index of the element
	 */
	public SelectListElement(char txid, byte listLevel,
			int[] listLevelIndex, int listElementIndex) {
		// Only this many entries of listLevelIndex are written.
		int index = IrCommandUtil.getListLevelIndexLength(listLevelIndex);
		// For example, three indices give 3 * 4 + 5 = 17 bytes.
		ByteBuffer b = this.getByteBuffer((index * 4) + 5);// one byte for level,
															// 4 bytes per index
															// and 4 bytes for
															// the element index
		b.put(listLevel);
		for (int i = 0; i < index; i++)
			b.putInt(listLevelIndex[i]);
		// The element index is written last, so getIndex reads the final 4 bytes whatever the
		// index count.
		b.putInt(listElementIndex);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_SELECT_LIST_ELEMENT.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_SELECT_LIST_ELEMENT response from host.
	 */
	public SelectListElement(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the listElementIndex
	 */
	public int getIndex() {
		ByteBuffer b = getPayload();
		return b.getInt(b.capacity() - 4);
	}

	/**
	 * @return the listLevel
	 */
	public byte getListLevel() {
		return this.getPayload().get(0);
	}

	/**
	 * @return the listLevelIndex, may be of length 0..3
	 */
	public int[] getListLevelIndex() {
		ByteBuffer b = this.getPayload();
		// Determine the number of integers in the array
		int numBytes = b.capacity() - 5;
		if (numBytes == 0)
			return new int[0];
		// A payload under 5 bytes, or an index section that is not a multiple of 4, is rejected.
		if ((numBytes <= 0) || ((numBytes % 4) != 0)) {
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
}
