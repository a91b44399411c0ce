package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This command is used to return a list of voice tags for the current iPhone...
 */
public class RetVoiceTagList extends Request {
	List<VoiceTagListElement> packetElem;

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_VOICE_TAG_LIST command . This contructor accepts the max number
	 * of Voice Tags to be 30 and the critical information . If extra data is
	 * passed it is truncated so do inform the provider that the data has been
	 * truncated.
	 * 
	 * @param txid
	 *            transaction ID
	 * @param listId
	 *            the list ID
	 * @param list
	 *            the list representing the complete voicetag list
	 * 
	 */
	public RetVoiceTagList(char txid, char listId,
			List<VoiceTagListElement> list) {
		// Only the first 30 elements are encoded. Extra elements are dropped, and a warning goes
		// to standard error.
		if (list.size() > 30) {
			// trim to 30
			System.err.println("Warning:Number of elements "
					+ "size exceeded.. truncating");
			// subList is a view backed by the caller's list, so later changes to that list show
			// through packetElem.
			this.packetElem = list.subList(0, 30);
		} else
			this.packetElem = list;
		// The 4-byte header holds listId and the element count as two chars. Each element then
		// adds its own getByteLength.
		int length = 4;
		// VoiceTagList length 2 bytes, number of voiceTagsList 2bytes
		for (VoiceTagListElement c : this.packetElem) // for each list
														// element
			length += c.getByteLength();
		ByteBuffer b = this.getByteBuffer(length);
		b.putChar(listId);
		b.putChar((char) this.packetElem.size());
		for (VoiceTagListElement c : this.packetElem) {
			// Each element is a 4-byte unique ID followed by its name bytes. getByteLength must
			// cover both or the buffer overflows.
			b.putInt(c.getUniqueID());
			byte[] name = c.getNameBytes();
			b.put(name, 0, name.length);
		}
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_VOICE_TAG_LIST.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_VOICE_TAG_LIST response from host.
	 */
	public RetVoiceTagList(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the number of elements in the VoiceTags array
	 */
	public char getCount() {
		// The count sits at offset 2, after the 2-byte listId.
		return this.getPayload().getChar(2);
	}

	/**
	 * @return the VoicetagElementList as defined by the VTLE (VoiceTagListElement) Java object
	 *         above
	 */
	public List<VoiceTagListElement> getElements() {
		// packetElem is set only by the list constructor. A packet built from a received
		// Request reads its elements from the payload: after the 4-byte header, each is a
		// 4-byte unique ID and its name up to the zero terminator.
		if (this.packetElem == null) {
			ByteBuffer payload = this.getPayload();
			int count = payload.getChar(2);
			payload.position(4);
			List<VoiceTagListElement> elements = new ArrayList<VoiceTagListElement>(count);
			for (int i = 0; i < count; i++) {
				int uniqueID = payload.getInt();
				elements.add(new VoiceTagListElement(uniqueID, decode(payload, payload.position())));
			}
			return elements;
		}
		return this.packetElem;
	}

	/**
	 * @return the payload decoded as a string
	 */
	public String getTitle() {
		return this.decode(this.getPayload(), 0);
	}
}
