package com.zennolor.vdip.packet.response.general;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.packet.Dialect;

import java.nio.ByteBuffer;

/**
 * Send brand icon using truecolor alpha format pixel data in RGBA format
 * with 32x32 pixels in one packet.
 * <br>Implementation class for the
 * <b>Generic, Response VDIP_RET_APP_BRANDIMAGE</b> command.</br>
 *
 * Request VDIP_GET_HU_BRANDIMAGE
 * <br>Provide HU with Phone APP Brand Image</br>
 *
 *
 */
public class RetAppBrandImage extends RetHUBrandImage {

    /** Constructor
     * @param sequence unique sequence number for command
     * @param imageNum Image packet number.
     * @param totalCount Total image packets to be sent.
     * @param imageData The image data to send
     */
    public RetAppBrandImage(char sequence, char imageNum,
                            char totalCount, byte[] imageData) {
        // No super call is written, so the package-private no-argument constructor of
        // RetHUBrandImage runs, and this body builds the packet itself.
        ByteBuffer buf =
                getByteBuffer(OFFSET_IMAGE_DATA + MAX_IMAGE_SIZE);

        buf.putChar(imageNum);
        buf.putChar(totalCount);
        // Exactly MAX_IMAGE_SIZE (256) bytes are copied. A shorter imageData throws
        // IndexOutOfBoundsException, and a longer one is cut off.
        buf.put(imageData, 0,
                MAX_IMAGE_SIZE);

        // The layout is the same as the parent's. Only the command code differs.
        build(buf, Dialect.VDIP_GENERIC,
              GeneralCmd.VDIP_RET_APP_BRANDIMAGE.value(),
              sequence);
    }

}
