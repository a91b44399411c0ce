package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to return the length of the voice tag list
 */
public class RetVoiceTagListLength extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_VOICE_TAG_LIST_LENGTH command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param voiceTagListLevelLength
	 *            Number of elements of the top level of the voice tag list
	 * 
	 */
	public RetVoiceTagListLength(char txid, short voiceTagListLevelLength) {
		// The payload is one signed 16-bit count.
		ByteBuffer b = this.getByteBuffer(2); // one short
		b.putShort(voiceTagListLevelLength);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_VOICE_TAG_LIST_LENGTH.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_VOICE_TAG_LIST_LENGTH response from
	 * host.
	 */
	public RetVoiceTagListLength(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the voiceTagListLevelLength the number of elements in the voicetag label
	 *         list level
	 */
	public int getVoiceTagListLevelLength() {
		// getShort keeps the sign when widened to int, so a negative short sent reads back as the
		// same negative int.
		return this.getPayload().getShort(0);
	}
}
