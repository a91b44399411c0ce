package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to return the capabilities of the player to the host
 */
public class RetPlayerCapabilities extends Request {
	/**
	 * Flags go on the wire as 0x00 or 0x01. The getters compare against TRUE, so any byte other
	 * than 0x01 reads as false.
	 */
	private static final byte FALSE = 0x00;
	private static final byte TRUE = 0x01;

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_PLAYER_CAPABILITIES command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param doesSupportPlay
	 *            does the iPhone/iPod support play
	 * @param doesSupportPause
	 *            does the iPhone/iPod support pause
	 * @param doesSupportSeekNextPrevious
	 *            does the iPhone/iPod support seek next/previous track
	 * @param doesSupportFastForward
	 *            does the iPhone/iPod support fast forward
	 * @param doesSupportFastRewind
	 *            does the iPhone/iPod support fast rewind
	 * @param doesSupportLikeDislike
	 *            does the iPhone/iPod support Like/Dislike buttons
	 * @param doesSupportExtra
	 *            extra value for use by iPhone provider (reserved for future
	 *            use)
	 */
	public RetPlayerCapabilities(char txid, boolean doesSupportPlay,
			boolean doesSupportPause, boolean doesSupportSeekNextPrevious,
			boolean doesSupportFastForward, boolean doesSupportFastRewind,
			boolean doesSupportLikeDislike, boolean doesSupportExtra) {
		// The byte order is fixed: play 0, pause 1, seek 2, fast forward 3, rewind 4, like/dislike
		// 5, extra 6. The getters read these exact offsets, so both sides must change together.
		ByteBuffer b = this.getByteBuffer(7); // one byte per flag
		b.put(doesSupportPlay ? TRUE : FALSE);
		b.put(doesSupportPause ? TRUE : FALSE);
		b.put(doesSupportSeekNextPrevious ? TRUE : FALSE);
		b.put(doesSupportFastForward ? TRUE : FALSE);
		b.put(doesSupportFastRewind ? TRUE : FALSE);
		b.put(doesSupportLikeDislike ? TRUE : FALSE);
		b.put(doesSupportExtra ? TRUE : FALSE);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_PLAYER_CAPABILITIES.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_PLAYER_CAPABILITIES response from
	 * host.
	 */
	public RetPlayerCapabilities(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return supports Fast Forward
	 */
	public boolean supportsFastForward() {
		// Offset 3 must match the position of doesSupportFastForward in the constructor.
		return this.getPayload().get(3) == TRUE;
	}

	/**
	 * @return supports Fast Rewind
	 */
	public boolean supportsFastRewind() {
		return this.getPayload().get(4) == TRUE;
	}

	/**
	 * @return supports Like/Dislike buttons
	 */
	public boolean supportsLikeDislike() {
		return this.getPayload().get(5) == TRUE;
	}

	/**
	 * @return supports pause
	 */
	public boolean supportsPause() {
		return this.getPayload().get(1) == TRUE;
	}

	/**
	 * @return supports play
	 */
	public boolean supportsPlay() {
		return this.getPayload().get(0) == TRUE;
	}

	/**
	 * @return supports seek to next/previous track
	 */
	public boolean supportsSeekNext() {
		return this.getPayload().get(2) == TRUE;
	}
}
