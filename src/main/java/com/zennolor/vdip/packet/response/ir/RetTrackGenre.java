package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to return the Genre for the track that is currently
 * playing
 */
public class RetTrackGenre extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_TRACK_GENRE command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param genre
	 *            string of track genre
	 * 
	 */
	public RetTrackGenre(char txid, String genre) {
		// The genre is shortened by its own helper before encoding, so the payload size follows
		// the limited string.
		byte[] trackartist = this.encode(IrCommandUtil.getMaxTrackGenre(genre)); // limit
																					// the
																					// length
		ByteBuffer b = this.getByteBuffer(trackartist.length);
		b.put(trackartist, 0, trackartist.length);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_TRACK_GENRE.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_TRACK_GENRE response from host.
	 */
	public RetTrackGenre(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the genre of currently playing track
	 */
	public String getGenre() {
		// The whole payload from offset 0 is decoded as the genre text.
		return this.decode(this.getPayload(), 0);
	}
}
