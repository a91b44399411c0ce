package com.zennolor.vdip.packet.response.general;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * Request brand icon using truecolor alpha format pixel data in RGBA format
 * with 32x32 pixels in one packet.
 * <br>Implementation class for the
 * <b>Generic, Response VDIP_RET_HU_BRANDIMAGE</b> command.</br>
 *
 *
 */
public class RetHUBrandImage extends Request {
    /** Maximum number of incoming byte in an image packet. */
    protected static final int MAX_IMAGE_SIZE = 256;
    /**
     * The header is two chars, the packet id at 0 and the total at 2, with the image data starting
     * at 4.
     */
    protected static final int OFFSET_IMAGE_PACKET_ID =
        0;
    protected static final int OFFSET_TOTAL_IMAGE_PACKETS =
        OFFSET_IMAGE_PACKET_ID + 2;
    protected static final int OFFSET_IMAGE_DATA =
        OFFSET_TOTAL_IMAGE_PACKETS + 2;

    /**Constructor for subclasses that build their own packet
     */
    RetHUBrandImage() {
                             }

    /**Constructor
     * @param sequence unique sequence number for command
     * @param imageNum Image packet number.
     * @param totalCount Total image packets to be sent.
     * @param imageData The image data to send as a byte array.
     */
    public RetHUBrandImage(char sequence, char imageNum,
                           char totalCount, byte[] imageData) {
                                                          ByteBuffer buf =
                                                              getByteBuffer(OFFSET_IMAGE_DATA + MAX_IMAGE_SIZE);

                                                          buf.putChar(imageNum);
                                                          buf.putChar(totalCount);
                                                          // Exactly 256 bytes are copied whatever the array
                                                          // length. An array under 256 throws
                                                          // IndexOutOfBoundsException.
                                                          buf.put(imageData, 0,
                                                                  MAX_IMAGE_SIZE);

                                                          build(buf,
                                                                Dialect.VDIP_GENERIC,
                                                                GeneralCmd.VDIP_RET_HU_BRANDIMAGE.
                                                                value(), sequence);
                                                      }

    /**
     * Default Constructor
     *
     * @param val request object
     */
    public RetHUBrandImage(Request val) {
                                          // Wraps the bytes of an already built packet so the
                                          // getters can read them back.
                                          buffer = getByteBuffer(val.getBytes());
                                      }


    /** Get the image packet ID.
     * @return image packet ID
     */

    public char getImagePacketId()
                                    {
                                        final ByteBuffer buf =
                                            getPayload();
                                        // The position is set first because the getChar that
                                        // follows is relative.
                                        buf.position(OFFSET_IMAGE_PACKET_ID);

                                        return buf.getChar();
                                    }

    /** Get the total image packets.
     * @return total image packets.
     */

    public char getTotalImagePackets()
                                      {
                                          final ByteBuffer buf =
                                              getPayload();
                                          buf.position(OFFSET_TOTAL_IMAGE_PACKETS);

                                          return buf.getChar();
                                      }

    /** Get the image data.
     * @return image data.
     */

    public byte[] getImageData()
                               {
                                   final ByteBuffer buf =
                                       getPayload();
                                   buf.position(OFFSET_IMAGE_DATA);

                                   // Always returns MAX_IMAGE_SIZE bytes whatever the payload
                                   // length. Fewer remaining bytes make the get throw
                                   // BufferUnderflowException.
                                   byte[] buffer =
                                       new byte[MAX_IMAGE_SIZE];
                                   buf.get(buffer, 0,
                                           buffer.length);
                                   return buffer;
                               }
}
