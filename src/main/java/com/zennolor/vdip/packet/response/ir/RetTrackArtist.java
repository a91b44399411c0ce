package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to return the artist for the track that is currently
 * playing
 */
public class RetTrackArtist extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_TRACK_ARTIST command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param artist
	 *            string of track artist
	 * 
	 */
	public RetTrackArtist(char txid, String artist) {
		// The artist is shortened by the helper before encoding, so the payload size follows the
		// limited string.
		byte[] trackartist = this.encode(IrCommandUtil
				.getMaxTrackArtist(artist)); // limit
										// the
										// length
		ByteBuffer b = this.getByteBuffer(trackartist.length);
		b.put(trackartist, 0, trackartist.length);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_TRACK_ARTIST.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_TRACK_ARTIST response from host.
	 */
	public RetTrackArtist(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the artist of currently playing track
	 */
	public String getArtist() {
		// The whole payload from offset 0 is decoded as the artist text.
		return this.decode(this.getPayload(), 0);
	}
}
