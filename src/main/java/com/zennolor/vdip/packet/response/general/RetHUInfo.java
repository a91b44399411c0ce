/*
 * Builds and reads the generic-dialect packet that carries head unit information: a software
 * version string, a name string and a brand name string, then the protocol major and minor version
 * bytes. The building constructor encodes the three strings and writes them in that order; the
 * copying constructor only takes another packet's bytes. Fields are parsed lazily: getVersion
 * decodes the whole payload once and caches every value, and each other getter calls it while its
 * own cached value is still unset. Neither constructor fills the cache, so the first getter call
 * does the parsing.
 */
package com.zennolor.vdip.packet.response.general;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * Specifies basic Head Unit information
 * <br>Implementation class for the
 * <b>Generic, Response VDIP_RET_HU_INFO</b> command.</br>
 *
 *
 */
public class RetHUInfo extends Request {

    /**Constructor
     * @param sequence unique sequence number for command
     * @param version Head Unit software version
     * @param name Head Unit name
     * @param brandName Head Unit brand name
     * @param huProtocolMajorVersion Major protocol version number
     * @param huProtocolMinorVersion Minor protocol version number
     */
    public RetHUInfo(char sequence,
                     String version, String name,
                     String brandName,
                     byte huProtocolMajorVersion,
                     byte huProtocolMinorVersion) {

                                                              // Encoded lengths, not string lengths, set the
                                                              // buffer size and where each later field starts.
                                                              final byte[] verBytes =
                                                                  encode(version);
                                                              final byte[] nameBytes =
                                                                  encode(name);
                                                              final byte[] brandBytes =
                                                                  encode(brandName);
                                                              // The size is the three encoded strings plus 2 for
                                                              // the major and minor version bytes. Example:
                                                              // encoded lengths of 3, 5 and 4 give 14 bytes, with
                                                              // the major version at 12 and the minor version at
                                                              // 13.
                                                              final ByteBuffer buf =
                                                                  getByteBuffer(verBytes.
                                                                                length +
                                                                                nameBytes.
                                                                                length +
                                                                                brandBytes.
                                                                                length +
                                                                                2);


                                                              // The write order of version, name, brand, major and
                                                              // minor must match the decode order in getVersion.
                                                              buf.put(verBytes, 0, verBytes.length);
                                                              buf.put(nameBytes, 0,
                                                                      nameBytes.length);
                                                              buf.put(brandBytes, 0,
                                                                      brandBytes.length);
                                                              buf.put(huProtocolMajorVersion);
                                                              buf.put(huProtocolMinorVersion);

                                                              build(buf, Dialect.VDIP_GENERIC,
                                                                    GeneralCmd.VDIP_RET_HU_INFO.value(),
                                                                    sequence);
                                                          }

    /**
     * Default Constructor
     *
     * @param val request object
     */
    public RetHUInfo(Request val) {
                                          // Nothing is parsed here; the cached fields keep their
                                          // unset values until a getter runs.
                                          buffer = getByteBuffer(val.getBytes());
                                      }


    /**
     * Only the version offset is fixed. The later offsets depend on the decoded strings and are
     * found during parsing.
     */
    private static final int OFFSET_VERSION = 0;
    private int OFFSET_NAME = 0;
    private int OFFSET_BRAND_NAME = 0;
    private int OFFSET_HU_PROTOCOL_MAJOR_VERSION =
        0;
    private int OFFSET_HU_PROTOCOL_MINOR_VERSION =
        0;
    /**
     * These fields are the parse cache: null for the strings and -1 for the bytes mean not yet
     * parsed.
     */
    private String version = null;
    private String name = null;
    private String brandName = null;
    private byte huProtocolMajorVersion =
        -1;
    private byte huProtocolMinorVersion =
        -1;

    /**Accessor requestVersion number; also parses the remaining fields
     * @return Head Unit software version
     */
    public final String getVersion()
                                                {
                                                    // A non-null version means the full parse has
                                                    // already run, so nothing is decoded twice.
                                                    if (version !=
                                                        null)
                                                        return version;

                                                    final ByteBuffer buf =
                                                        getPayload();
                                                    version =
                                                            decode(buf, OFFSET_VERSION);
                                                    // Each decode starts where the previous one left the
                                                    // position, so the strings must be decoded in wire
                                                    // order.
                                                    name =
                                                            decode(buf, buf.position());
                                                    brandName =
                                                            decode(buf, buf.position());
                                                    // After the brand name is decoded, the position is
                                                    // the offset of the protocol major version.
                                                    OFFSET_HU_PROTOCOL_MAJOR_VERSION =
                                                            buf.
                                                                    position();
                                                    // An absolute get reads by index, so it does not
                                                    // depend on any buffer's position.
                                                    huProtocolMajorVersion =
                                                            getPayload().
                                                                    get(OFFSET_HU_PROTOCOL_MAJOR_VERSION);
                                                    // The minor version byte directly follows the major
                                                    // version byte.
                                                    OFFSET_HU_PROTOCOL_MINOR_VERSION =
                                                            OFFSET_HU_PROTOCOL_MAJOR_VERSION +
                                                            1;
                                                    huProtocolMinorVersion =
                                                            getPayload().
                                                                    get(OFFSET_HU_PROTOCOL_MINOR_VERSION);


                                                    return version;
                                                }
/**Accessor request name
     * @return Head Unit name
     */

    public final String getName() {
                                // name is set only by getVersion, so a null name triggers the full
                                // parse.
                                if (name == null)
                                    getVersion();
                                return name;
                            }
/**Accessor requestbrand name
     * @return Head Unit brand name
     */

    public final String getBrandName()
                                               {
                                                   if (brandName == null)
                                                       getVersion();
                                                   return brandName;
                                               }
/**Accessor requesthuprotocol major version
     * @return major protocol version number
     */

    public final byte getHUProtocolMajorVersion()
    {
        // -1 marks an unparsed value. If the stored major version byte really is -1, this getter
        // calls getVersion on every access, which returns at once because version is already
        // cached, and the result stays -1.
        if (huProtocolMajorVersion ==
            -1)
            getVersion();
        return huProtocolMajorVersion;
    }
/**Accessor requesthuprotocol minor version
     * @return minor protocol version number
     */

    public final byte getHUProtocolMinorVersion()
    {
        // The same -1 marker rule applies as for the major version.
        if (huProtocolMinorVersion ==
            -1)
            getVersion();
        return huProtocolMinorVersion;
    }
}
