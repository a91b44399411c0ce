package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to select an individual element a specified voice tag
 * list
 */
public class SelectVoiceTag extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_SELECT_VOICE_TAG command
	 * 
	 * @param txid
	 *            the transaction ID, indicating the sequence of this packet
	 *            within a larger set of packets
	 * @param uniqueID
	 *            the unique id of the VoiceTag that is to be selected.
	 */
	public SelectVoiceTag(char txid, long uniqueID) {
		// The uniqueID is written as a full 8-byte long, which getUniqueID reads back at offset 0.
		ByteBuffer b = this.getByteBuffer(8);// one long
		b.putLong(uniqueID);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_SELECT_VOICE_TAG.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_SELECT_VOICE_TAG response from host.
	 */
	public SelectVoiceTag(Request requestPacket) {
		super();
		// Builds this view from the raw bytes of a received packet. No payload is encoded here.
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the unique id being selected
	 */
	public long getUniqueID() {
		ByteBuffer b = this.getPayload();
		return b.getLong(0);
	}
}
