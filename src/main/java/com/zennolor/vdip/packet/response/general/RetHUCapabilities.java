package com.zennolor.vdip.packet.response.general;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;
import com.zennolor.vdip.packet.response.ImageFormat;

import java.nio.ByteBuffer;

/**
 * Specifies basic Head Unit capabilities
 * <br>Implementation class for the
 * <b>Generic, Response VDIP_RET_HU_CAPABILITIES</b> command.</br>
 *
 *
 */
public class RetHUCapabilities extends Request {

    /**Constructor
     * @param sequence unique sequence number for command
     * @param numDialects number of dialects the HU supports
     * @param supportedDialects list of DiP dialects the HU supports
     * @param maxIMageSize Maximum number of bytes that the HU can accept
     * @param imgFormat Image format that the HU supports
     */
    public RetHUCapabilities(char sequence,
                             byte numDialects,
                             byte[] supportedDialects,
                             char maxIMageSize,
                             ImageFormat imgFormat) {

                                 // 1 byte for the count, the dialect list, 2 for maxImageSize and
                                 // 1 for the format. Three dialects give 7 bytes.
                                 ByteBuffer buf = getByteBuffer(1 +
                                                                supportedDialects.length +
                                                                2 + 1);
                                 // The count is written exactly as passed. The readers size their
                                 // arrays from it, so it must equal supportedDialects.length.
                                 buf.put(numDialects);
                                 buf.put(supportedDialects, 0,
                                         supportedDialects.length);
                                 buf.putChar(maxIMageSize);
                                 // imgFormat is dereferenced here, so a null format throws
                                 // NullPointerException.
                                 buf.put(imgFormat.value());

                                 build(buf, Dialect.VDIP_GENERIC,
                                       GeneralCmd.VDIP_RET_HU_CAPABILITIES.value(), sequence);
                             }

    /**
     * Default Constructor
     *
     * @param val request object
     */
    public RetHUCapabilities(Request val) {
                                          buffer = getByteBuffer(val.getBytes());
                                      }

    private static final int OFFSET_NUM_DIALECTS = 0;
    /**
     * Only the first two fields have fixed offsets. The later ones move with the dialect count.
     */
    private static final int OFFSET_DIALECTS =
        OFFSET_NUM_DIALECTS + 1;


    /**Accessor request Number of supported dialects
     * @return number of supported dialects
     */
    public final byte getNumDialects() {
                                       final ByteBuffer buf =
                                           getPayload();

                                       return buf.get(OFFSET_NUM_DIALECTS);
                                   }

    /**Accessor request supported dialects
     * @return list of supported dialects
     */

    public final byte[] getSupportedDialects()
                                                                          {
                                                                              // A count byte above 127 is negative and makes new
                                                                              // byte[] throw NegativeArraySizeException.
                                                                              byte[] results =
                                                                                  new byte[getNumDialects()];
                                                                              final ByteBuffer buf =
                                                                                  getPayload();
                                                                              buf.position(OFFSET_DIALECTS);
                                                                              buf.get(results, 0,
                                                                                      results.length);

                                                                              return results;
                                                                          }

    /**return maximum image size in bytes.
     * @return maximum image size in bytes.
     */

    public final char getMaxImageSize()
                                  {
                                      final ByteBuffer buf =
                                          getPayload();
                                      // The max size comes right after the dialect list, at 1 +
                                      // count. For 3 dialects that is offset 4.
                                      buf.position(OFFSET_DIALECTS + getNumDialects());
                                      return buf.getChar();
                                  }

    /**Accessor requestImage Format
     * @return image format, null if unknown
     */

    public final ImageFormat getImageFormat()
                                          {
                                              final ByteBuffer buf =
                                                  getPayload();
                                              // The format byte follows the 2-byte size. For 3
                                              // dialects that is offset 6.
                                              buf.position(OFFSET_DIALECTS + getNumDialects() +
                                                           2);
                                              // A format byte that matches no constant returns
                                              // null.
                                              return ImageFormat.eval(buf.get());
                                          }
}
