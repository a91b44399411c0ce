package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;
import com.zennolor.vdip.packet.response.FavoriteStatus;
import com.zennolor.vdip.packet.response.TrackRatingStatus;

import java.nio.ByteBuffer;

/**
 * This command is used to return auxiliary information about the track that
 * is currently playing
 */
public class RetTrackAuxiliaryInfo extends Request {
	/**
	 * Flags go on the wire as 0 or 1. The getters compare against TRUE, so any other byte reads as
	 * false.
	 */
	private static final byte FALSE = 0x0;
	private static final byte TRUE = 0x1;

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_TRACK_AUX_INFO command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param trackRatingStatus
	 *            the rating status of the track
	 * @param isFavorite
	 *            the favorite status of the track
	 * @param supportsRating
	 *            does the iPhone support ITS rating scheme
	 * @param supportsSeek
	 *            does the iPhone support seek
	 * @param supportsFavorite
	 *            does the iPhone support mark as ... favorite
	 * @param supportsFastFwdRewind
	 *            does the iPhone support fast fwd/rewind
	 */
	public RetTrackAuxiliaryInfo(char txid, TrackRatingStatus trackRatingStatus,
			FavoriteStatus isFavorite, boolean supportsRating,
			boolean supportsSeek, boolean supportsFavorite,
			boolean supportsFastFwdRewind) {
		// The byte order is fixed: rating status 0, favorite status 1, rating supported 2, seek 3,
		// favorite supported 4, fast forward/rewind 5. The getters use these offsets.
		ByteBuffer b = this.getByteBuffer(6); // one byte per field
		b.put(trackRatingStatus.value());
		b.put(isFavorite.value());
		b.put((byte) (supportsRating ? TRUE : FALSE));
		b.put((byte) (supportsSeek ? TRUE : FALSE));
		b.put((byte) (supportsFavorite ? TRUE : FALSE));
		b.put((byte) (supportsFastFwdRewind ? TRUE : FALSE));
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_TRACK_AUX_INFO.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_TRACK_AUX_INFO response from host.
	 */
	public RetTrackAuxiliaryInfo(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the Favorite status
	 */
	public FavoriteStatus getFavoriteStatus() {
		// eval maps the byte at offset 1 back to a FavoriteStatus. The offset must match the
		// second put in the constructor.
		return FavoriteStatus.eval(this.getPayload().get(1));
	}

	/**
	 * @return the track rating status
	 */
	public TrackRatingStatus getTrackRatingStatus() {
		return TrackRatingStatus.eval(this.getPayload().get(0));
	}

	/**
	 * @return does the iPhone provider support fast fwd and/or rewind
	 */
	public boolean isFastForwardRewindSupported() {
		// Offset 5 must match the position of supportsFastFwdRewind in the constructor.
		return this.getPayload().get(5) == TRUE;
	}

	/**
	 * @return does the iPhone provider support the Favorite flag of a song
	 */
	public boolean isFavSupported() {
		return this.getPayload().get(4) == TRUE;
	}

	/**
	 * @return whether the iPhone provider does support the track rating
	 *         command/scheme
	 */
	public boolean isRatingSupported() {
		return this.getPayload().get(2) == TRUE;
	}

	/**
	 * @return does the iPhone provider support seeking to next/previous track
	 */
	public boolean isSeekSupported() {
		return this.getPayload().get(3) == TRUE;
	}
}
