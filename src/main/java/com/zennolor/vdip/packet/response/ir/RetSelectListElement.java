package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to return the information about an individual element of
 * a list as selected by the select list element command.
 */
public class RetSelectListElement extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_SELECT_LIST_ELEMENT command
	 * 
	 * @param txid
	 *            the transaction ID, indicating the sequence of this packet
	 *            within a larger set of packets
	 * @param listLevel
	 *            represents the depth of the list to be navigated. Valid values
	 *            are 0,1,2,3 (i.e 0 - 4 levels deep)
	 * @param listLevelIndex
	 *            represents the index of the element; the last entry is the
	 *            index of the requested element
	 * @param listElem
	 *            represents the list Element as described above
	 */
	public RetSelectListElement(char txid, byte listLevel,
			int[] listLevelIndex, ListElement listElem) {
		int index = IrCommandUtil.getListLevelIndexLength(listLevelIndex);
		ByteBuffer b = this.getByteBuffer((index * 4) + 1
				+ listElem.getByteLength() - 3);
		// 1 byte for list-level, numIndices * 4 bytes ,and bytes for the list
		// element... however 3-bytes are contained in the listElem, 1-for type,
		// 2-for length
		b.put(listLevel);
		for (int i = 0; i < index; i++)
			b.putInt(listLevelIndex[i]);
		// The last entry of listLevelIndex is written once more after the loop, as the requested
		// element's index.
		b.putInt(listLevelIndex[listLevelIndex.length - 1]);// the last element
															// of the index is
															// the requested
															// value
		b.put(listElem.getType().value()); // insert the "type" of list item
		byte[] names = listElem.getNameBytes();
		b.put(names, 0, names.length);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_SELECT_LIST_ELEMENT.value(), txid);// create
																				// the
																				// packet
	}

	/**
	 * Constructor used to create a VDIP_RET_SELECT_LIST_ELEMENT response from
	 * host.
	 */
	public RetSelectListElement(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the listElement
	 */
	public ListElement getListElement() {
		// Any parse failure, including an unknown type byte or a short buffer, is rethrown as
		// MalformedPacketException.
		try {
			ByteBuffer b = this.getPayload();
			// The number of index ints is taken from the level byte. For example, level 2 skips 1
			// + 2 * 4 = 9 bytes.
			int pos = 1 + (this.getListLevel() * 4);
			b.position(pos);
			// Steps past the requested-element int so that the next byte is the element type.
			b.getInt(); // just to go by the index vals,.. we don't actually need
						// it
			ListElement element = new ListElement(
					ListElementType.eval(b.get()), this.decode(b, b.position()));
			return element;
		} catch (Exception e) {
			throw new MalformedPacketException(e);
		}
	}

	/**
	 * @return the listLevel
	 */
	public byte getListLevel() {
		return this.getPayload().get(0);
	}

	/**
	 * @return the listLevelIndex, one entry per list level
	 */
	public int[] getListLevelIndex() {
		try {
			ByteBuffer b = this.getPayload();
			// There is one index int per list level, so level 0 returns an empty array.
			int[] result = new int[this.getListLevel()];
			b.position(1);
			for (int i = 0; i < result.length; i++) {
				result[i] = b.getInt();
			}
			return result;
		} catch (Exception e) {
			throw new MalformedPacketException("Could not parse the packet ", e);
		}
	}
}
