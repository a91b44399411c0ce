package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;
import com.zennolor.vdip.packet.response.PlaybackStatus;

import java.nio.ByteBuffer;

/**
 * This command is used to return the playback status to the host
 */
public class RetPlaybackStatus extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_PLAYBACK_STATUS command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param status
	 *            the playback status
	 */
	public RetPlaybackStatus(char txid, PlaybackStatus status) {
		// The payload is a single status byte, which getPlaybackStatus reads back at offset 0.
		ByteBuffer b = this.getByteBuffer(1); // one byte
		b.put(status.value());
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_PLAYBACK_STATUS.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_PLAYBACK_STATUS response from host.
	 */
	public RetPlaybackStatus(Request requestPacket) {
		super();
		// Builds this view from the raw bytes of a received packet. No payload is encoded here.
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the playback status
	 */
	public PlaybackStatus getPlaybackStatus() {
		// eval maps the raw byte back to a PlaybackStatus value.
		return PlaybackStatus.eval(this.getPayload().get(0));
	}
}
