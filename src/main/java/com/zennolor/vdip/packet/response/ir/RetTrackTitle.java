package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to return the Title for the track that is currently
 * playing
 */
public class RetTrackTitle extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_TRACK_TITLE command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param title
	 *            string of track title
	 * 
	 */
	public RetTrackTitle(char txid, String title) {
		// The title is shortened by the helper before encoding, so the payload size follows the
		// limited string.
		byte[] tracktitle = this.encode(IrCommandUtil.getMaxTrackTitle(title)); // limit
																				// the
																				// length
		ByteBuffer b = this.getByteBuffer(tracktitle.length);
		b.put(tracktitle, 0, tracktitle.length);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_TRACK_TITLE.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_TRACK_TITLE response from host.
	 */
	public RetTrackTitle(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the title of currently playing track
	 */
	public String getTitle() {
		// The whole payload from offset 0 is decoded as the title text.
		return this.decode(this.getPayload(), 0);
	}
}
