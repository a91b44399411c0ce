package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to set/unset the current track for the playlist/iTunes
 * as a favorite
 */
public class SetFavorites extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_SET_FAVORITES command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param favorite
	 *            Byte signifies whether the current song for the provider
	 *            should be marked as a Favorite
	 * 
	 */
	public SetFavorites(char txid, byte favorite) {
		ByteBuffer b = this.getByteBuffer(1); // one byte
		// The favorite byte is passed through as given, with no range check.
		b.put(favorite);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_SET_FAVORITES.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_SET_FAVORITES response from host.
	 */
	public SetFavorites(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the Favorite setting of the currently playing track
	 */
	public byte getStatus() {
		// A relative get() reads at the payload buffer's current position. That is the single
		// favorite byte only when the position is 0.
		return this.getPayload().get();
	}
}
