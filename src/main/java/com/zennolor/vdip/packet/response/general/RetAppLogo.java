package com.zennolor.vdip.packet.response.general;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * Sends a packet of the app logo pixel data to the HU.
 * <br>Implementation class for the
 * <b>Generic, Response VDIP_RET_APP_LOGO</b> command.</br>
 *
 * Request VDIP_GET_APP_LOGO
 *
 *
 */
public class RetAppLogo extends Request {

    /**
     * This is the most logo bytes one packet may carry. Larger logos are split across packets
     * numbered by packetId and totalPackets.
     */
    public static final int MAX_IMAGE_SIZE = 256;

    /**Constructor
     * @param sequence unique sequence number for command
     * @param packetId logo data packet id
     * @param totalPackets total number of logo data packets
     * @param logoData logo data, at most MAX_IMAGE_SIZE bytes
     */
    public RetAppLogo(char sequence,
                      char packetId, char totalPackets,
                      byte[] logoData)  {
                                                                // The check comes before any allocation. An empty
                                                                // array is accepted and gives a 4-byte payload with
                                                                // no data.
                                                                if (logoData.length >
                                                                    MAX_IMAGE_SIZE)
                                                                    throw new IllegalArgumentException(
                                                                        "The logo data byte array cannot exceed the length " +
                                                                        MAX_IMAGE_SIZE);

                                                                // 2 for packetId, 2 for totalPackets, then the data.
                                                                // A full 256-byte chunk gives 260.
                                                                final ByteBuffer bf =
                                                                    getByteBuffer(2 +
                                                                                  2 +
                                                                                  logoData.
                                                                                  length);

                                                                bf.putChar(packetId);
                                                                bf.putChar(totalPackets);
                                                                bf.put(logoData, 0,
                                                                       logoData.
                                                                       length);

                                                                build(bf,
                                                                      Dialect.VDIP_GENERIC,
                                                                      GeneralCmd.VDIP_RET_APP_LOGO.
                                                                      value(), sequence);
                                                            }


    /**
     * Default Constructor
     *
     * @param val request object
     */
    public RetAppLogo(Request val) {
                                          // Wraps the bytes of an already built packet so the
                                          // getters can read them back.
                                          buffer = getByteBuffer(val.getBytes());
                                      }


    /**OFFSET FROM BEGINNING
     * Byte1-2 : Logo Data Packet ID.
     * Byte3-4 : Total number of Logo Data Packets
     */

    final private static int OFFSET_LOGO_PACKET_ID =
        0;
    /**
     * The fields sit at 0 (packet id), 2 (total packets) and 4 (logo data).
     */
    final private static int OFFSET_TOTAL_LOGO_PACKETS =
        OFFSET_LOGO_PACKET_ID + 2;
    final private static int OFFSET_LOGO_DATA =
        OFFSET_TOTAL_LOGO_PACKETS + 2;

    /** Logo data packet id
     * @return logo data packet id
     */

    public char getLogoPacketId()
                                    {
                                        final ByteBuffer bf =
                                            getPayload();
                                        bf.position(OFFSET_LOGO_PACKET_ID);
                                        return bf.getChar();
                                    }

    /** Number of total logo data packets
     * @return number of total logo data packets
     */

    public char getTotalLogoPackets()
                                      {
                                          final ByteBuffer bf =
                                              getPayload();
                                          bf.position(OFFSET_TOTAL_LOGO_PACKETS);

                                          return bf.getChar();
                                      }

    /**Accessor request data logo data
     * @return array containing logo data
     */

    public byte[] getLogoData()
                               {
                                   final ByteBuffer bf =
                                       getPayload();
                                   bf.position(OFFSET_LOGO_DATA);
                                   // The data length is not stored in the packet. It is taken as
                                   // everything after the 4-byte header, so a payload capacity of
                                   // 260 yields 256 bytes.
                                   int size =
                                       bf.capacity() - OFFSET_LOGO_DATA;
                                   byte[] buffer =
                                       new byte[size];
                                   bf.get(buffer, 0,
                                          buffer.length);
                                   return buffer;
                               }
}
