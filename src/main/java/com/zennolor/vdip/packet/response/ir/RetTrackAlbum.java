package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to return the album for the track that is currently
 * playing
 */
public class RetTrackAlbum extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_TRACK_ALBUM command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param album
	 *            string of track album
	 * 
	 */
	public RetTrackAlbum(char txid, String album) {
		// The text is shortened by the helper before encoding, so the payload size follows the
		// limited string. The album uses the same helper as the artist.
		byte[] trackartist = this.encode(IrCommandUtil.getMaxTrackArtist(album)); // limit
																					// the
																					// length
		ByteBuffer b = this.getByteBuffer(trackartist.length);
		b.put(trackartist, 0, trackartist.length);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_TRACK_ALBUM.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_TRACK_ALBUM response from host.
	 */
	public RetTrackAlbum(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the album of currently playing track
	 */
	public String getAlbum() {
		// The whole payload from offset 0 is decoded as the album text.
		return this.decode(this.getPayload(), 0);
	}
}
