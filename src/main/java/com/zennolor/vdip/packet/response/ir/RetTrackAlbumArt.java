package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * This command is used to return the Artwork image of the currently playing
 * track
 */
public class RetTrackAlbumArt extends Request {

	/**
	 * Constructor to create a Request object that represents the
	 * VDIP_RET_TRACK_ALBUM_ART command
	 * 
	 * @param txid
	 *            transaction ID
	 * @param width
	 *            2 bytes. width of the image
	 * 
	 * 
	 * @param height
	 *            2 bytes. height of the image
	 * 
	 * 
	 * @param artPacketID
	 *            2 bytes. Art packet number
	 * 
	 * 
	 * @param totalArtPackets
	 *            2 bytes. Total Art packet number
	 * 
	 * 
	 * @param data
	 *            the image data as a byte array
	 * 
	 */
	public RetTrackAlbumArt(char txid, char width, char height,
			char artPacketID, char totalArtPackets, byte[] data) {

		// An 8-byte header of four 2-byte chars is followed by the image data. For example, a
		// 1000-byte chunk gives a 1008-byte payload. Each header value is unsigned, from 0 to
		// 65535.
		ByteBuffer b = this.getByteBuffer(8 + data.length); // data length 8
															// bytes for
															// width,height etc
		b.putChar(width);
		// The header order is width 0, height 2, packet ID 4, total 6. The getters read these
		// fixed offsets.
		b.putChar(height);
		b.putChar(artPacketID);
		b.putChar(totalArtPackets);
		b.put(data, 0, data.length);
		super.build(b, Dialect.VDIP_INTERNET_RADIO,
				InternetRadioCmd.VDIP_RET_TRACK_ALBUM_ART.value(), txid);
	}

	/**
	 * Constructor used to create a VDIP_RET_TRACK_ALBUM_ART response from host.
	 */
	public RetTrackAlbumArt(Request requestPacket) {
		super();
		buffer = super.getByteBuffer(requestPacket.getBytes());
	}

	/**
	 * @return the art data of currently playing track
	 */
	public byte[] getArtData() {
		ByteBuffer b = this.getPayload();
		b.position(8); // set position to 8 as first 8 bytes are
						// width,height,artpacketID and TotalArtpackets
		byte[] artData = new byte[b.capacity() - 8];
		// The data length is the payload minus the header, so an 8-byte payload yields an empty
		// array.
		b.get(artData, 0, b.capacity() - 8);
		return artData;
	}

	/**
	 * @return the ID of the Art packet receive
	 */
	public char getArtPacketId() {
		return this.getPayload().getChar(4);
	}

	/**
	 * @return the height of the Art packet receive
	 */
	public char getHeight() {
		return this.getPayload().getChar(2);
	}

	/**
	 * @return the TotalArt pckets of the Art packets receive
	 */
	public char getTotalArtPackets() {
		return this.getPayload().getChar(6);
	}

	/**
	 * 
	 * @return the width of the Art packet receive
	 */
	public char getWidth() {
		return this.getPayload().getChar(0);
	}

}
