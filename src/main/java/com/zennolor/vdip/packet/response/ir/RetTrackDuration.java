package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to return the metadata requested about the track that is
 * currently playing
 */
public class RetTrackDuration extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_TRACK_DURATION command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param mins
	 *            1 byte. minutes of the track duration
	 * @param secs
	 *            1 byte. seconds of the track duration
	 * 
	 */
	public RetTrackDuration(char txid, byte mins, byte secs) {
		// Minutes come first, then seconds, one signed byte each. Values above 127 cannot be
		// passed and read back as the same signed byte.
		ByteBuffer b = this.getByteBuffer(2); // two bytes
		b.put(mins);
		b.put(secs);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_TRACK_DURATION.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_TRACK_DURATION response from host.
	 */
	public RetTrackDuration(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the number of minutes of the current track
	 */
	public byte getMinutes() {
		// The minutes are at offset 0 and the seconds at offset 1, matching the constructor's put
		// order.
		return this.getPayload().get(0);
	}

	/**
	 * @return the number of seconds of the current track
	 */
	public byte getSeconds() {
		return this.getPayload().get(1);
	}
}
