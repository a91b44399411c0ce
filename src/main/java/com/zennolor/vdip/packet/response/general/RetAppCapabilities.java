/*
 * Builds and parses the generic-dialect packet that carries the phone app's capabilities: app
 * name, app version, OS type, OS version, protocol major and minor version, a counted list of
 * dialects, a maximum image size and a counted list of languages. The three strings have variable
 * encoded lengths, so every later field sits at an offset that depends on them, and each instance
 * keeps its own offset fields. One constructor encodes its arguments, derives the offsets from the
 * encoded lengths and writes the payload. The other copies an existing packet's bytes and rebuilds
 * the same offsets by decoding the strings in order. The getters read at those offsets, so they
 * give correct values only after a constructor has set them.
 */
package com.zennolor.vdip.packet.response.general;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * Send Phone Capabilities
 * <br>Implementation class for the
 * <b>Generic, Response VDIP_RET_APP_CAPABILITIES</b> command.</br>
 *
 * To provide HU with Phone APP Capabilities
 * Request VDIP_GET_APP_CAPABILITIES
 *
 *
 */
public class RetAppCapabilities extends Request {

    /**Default constructor
     * @param sequence unique sequence number for command
     * @param appName Phone APP Name
     * @param appVersion Phone APP Version
     * @param osType Operating System Type
     * @param osVersion Operating System Version
     * @param protoMajorVersion Protocol Major Version
     * @param protoMinorVersion Protocol Minor Version
     * @param numDialects Number of dialects that the phone supports
     * @param supportedDialects List of supported dialects
     * @param maxIMageSize Max image size
     * @param numLanguages Number of languages that the phone supports
     * @param supportedLanguages List of supported languages
     */
    public RetAppCapabilities(char sequence, String appName,
                              String appVersion, byte osType,
                              String osVersion, byte protoMajorVersion,
                              byte protoMinorVersion, byte numDialects,
                              byte[] supportedDialects, char maxIMageSize,
                              byte numLanguages, byte[] supportedLanguages) {
                                                                         // The strings are encoded first because their byte
                                                                         // lengths, not their character counts, set every
                                                                         // later offset and the buffer size.
                                                                         byte[] bytesAppName = encode(
                                                                                               appName);
                                                                         byte[] bytesAppVersion = encode(
                                                                                                  appVersion);
                                                                         byte[] bytesOsVersion = encode(
                                                                                                 osVersion);

                                                                         // The offsets follow the write order below, and the
                                                                         // app name starts at OFFSET_APP_NAME, 0, so the
                                                                         // version begins right after the name's encoded
                                                                         // bytes. Example: an encoded name of 4 bytes, a
                                                                         // version of 3, an OS version of 5 and two dialects
                                                                         // give APP_VERSION 4, OS_TYPE 7, OS_VERSION 8,
                                                                         // PROTOCOL_MAJOR 13, PROTOCOL_MINOR 14, NUM_DIALECTS
                                                                         // 15, DIALECTS 16, MAX_IMAGE_BUFFER 18,
                                                                         // NUM_LANGUAGES 20 and LANGUAGES 21; offsets are
                                                                         // cast to short, so payloads past 32767 bytes would
                                                                         // wrap.
                                                                         OFFSET_APP_VERSION =
                                                                             (short) bytesAppName.length;
                                                                         OFFSET_OS_TYPE =
                                                                             (short) (OFFSET_APP_VERSION +
                                                                                      bytesAppVersion.length);
                                                                         // OS type is a single byte, hence the + 1.
                                                                         OFFSET_OS_VERSION =
                                                                             (short) (OFFSET_OS_TYPE +
                                                                                      1);
                                                                         OFFSET_PROTOCOL_MAJOR_VERSION =
                                                                             (short) (OFFSET_OS_VERSION +
                                                                                      bytesOsVersion.length);
                                                                         OFFSET_PROTOCOL_MINOR_VERSION =
                                                                             (short) (OFFSET_PROTOCOL_MAJOR_VERSION +
                                                                                      1);
                                                                         OFFSET_NUM_DIALECTS =
                                                                             (short) (OFFSET_PROTOCOL_MINOR_VERSION +
                                                                                      1);
                                                                         OFFSET_DIALECTS =
                                                                             (short) (OFFSET_NUM_DIALECTS +
                                                                                      1);
                                                                         // The dialect block is as long as the supplied
                                                                         // array, while the parsing constructor uses the
                                                                         // stored count byte. Callers keep numDialects equal
                                                                         // to supportedDialects.length so that both sides
                                                                         // find the same later offsets.
                                                                         OFFSET_MAX_IMAGE_BUFFER =
                                                                             (short) (OFFSET_DIALECTS +
                                                                                      supportedDialects.
                                                                                      length);
                                                                         // The + 2 covers the two-byte char that putChar
                                                                         // writes for the maximum image size.
                                                                         OFFSET_NUM_LANGUAGES =
                                                                             (short) (OFFSET_MAX_IMAGE_BUFFER +
                                                                                      2);
                                                                         OFFSET_LANGUAGES =
                                                                             (short) (OFFSET_NUM_LANGUAGES +
                                                                                      1);

                                                                         // The size adds up the same pieces: the three
                                                                         // encoded strings, 1 for OS type, 3 for the major
                                                                         // version, minor version and dialect count bytes,
                                                                         // the dialect array, 3 for the two-byte image size
                                                                         // plus the language count, and the language array.
                                                                         // With the example above and one language this is
                                                                         // 4+3+1+5+3+2+3+1 = 22 bytes, one past
                                                                         // OFFSET_LANGUAGES 21.
                                                                         final ByteBuffer buffer =
                                                                             getByteBuffer(
                                                                                           bytesAppName.
                                                                                           length +
                                                                                           bytesAppVersion.
                                                                                           length +
                                                                                           1 +
                                                                                           bytesOsVersion.
                                                                                           length +
                                                                                           3 +
                                                                                           supportedDialects.length +
                                                                                           3 +
                                                                                           supportedLanguages.length);

                                                                         // The order of these puts must match the offset
                                                                         // chain above; reordering any of them would make the
                                                                         // getters read the wrong fields.
                                                                         buffer.put(
                                                                             bytesAppName, 0,
                                                                             bytesAppName.
                                                                             length);
                                                                         buffer.put(
                                                                             bytesAppVersion, 0,
                                                                             bytesAppVersion.
                                                                             length);
                                                                         buffer.put(
                                                                             osType);
                                                                         buffer.put(
                                                                             bytesOsVersion, 0,
                                                                             bytesOsVersion.
                                                                             length);
                                                                         buffer.put(
                                                                             protoMajorVersion);
                                                                         buffer.put(
                                                                             protoMinorVersion);
                                                                         buffer.put(
                                                                             numDialects);
                                                                         // Dialects and languages are written at their full
                                                                         // array lengths. numLanguages, like numDialects, is
                                                                         // written as given and is not checked against its
                                                                         // array.
                                                                         buffer.put(
                                                                             supportedDialects,
                                                                             0,
                                                                             supportedDialects.
                                                                             length);
                                                                         buffer.putChar(
                                                                             maxIMageSize);
                                                                         buffer.put(
                                                                             numLanguages);
                                                                         buffer.put(
                                                                             supportedLanguages,
                                                                             0,
                                                                             supportedLanguages.
                                                                             length);

                                                                         // The filled payload is handed to build together
                                                                         // with the generic dialect, the RET_APP_CAPABILITIES
                                                                         // command value and the sequence number.
                                                                         build(buffer,
                                                                               Dialect.VDIP_GENERIC,
                                                                               GeneralCmd.VDIP_RET_APP_CAPABILITIES.
                                                                               value(), sequence);
                                                                     }

    /**
     * Default Constructor
     *
     * @param req request object
     */
    public RetAppCapabilities(Request req) {
                                          // Only the raw bytes are copied here. The offsets are
                                          // instance fields that still hold their initial values,
                                          // so they are rebuilt from the copy below.
                                          buffer = getByteBuffer(req.getBytes());

                                          // The offsets follow the same chain as in the building
                                          // constructor. Each decode leaves the position past
                                          // its string's terminator.
                                          final ByteBuffer payload = getPayload();
                                          decode(payload, OFFSET_APP_NAME);
                                          // Once the name is decoded, the payload position is
                                          // where the app version begins. Only decode's effect on
                                          // the position is used here; its returned string is
                                          // discarded.
                                          OFFSET_APP_VERSION = (short) payload.position();
                                          decode(payload, OFFSET_APP_VERSION);
                                          // OS type is the single byte that directly follows the
                                          // app version string.
                                          OFFSET_OS_TYPE = (short) payload.position();
                                          OFFSET_OS_VERSION = (short) (OFFSET_OS_TYPE + 1);
                                          // Decoding the OS version from one byte past OS type
                                          // leaves the position at the protocol major version.
                                          decode(payload, OFFSET_OS_VERSION);
                                          OFFSET_PROTOCOL_MAJOR_VERSION = (short) payload.position();
                                          OFFSET_PROTOCOL_MINOR_VERSION = (short) (OFFSET_PROTOCOL_MAJOR_VERSION + 1);
                                          OFFSET_NUM_DIALECTS = (short) (OFFSET_PROTOCOL_MINOR_VERSION + 1);
                                          OFFSET_DIALECTS = (short) (OFFSET_NUM_DIALECTS + 1);
                                          // getNumDialects reads at OFFSET_NUM_DIALECTS, so it
                                          // must run after that offset is set two lines up. Called
                                          // earlier, it would read the count from offset 0, inside
                                          // the app name.
                                          OFFSET_MAX_IMAGE_BUFFER = (short) (OFFSET_DIALECTS + getNumDialects());
                                          OFFSET_NUM_LANGUAGES = (short) (OFFSET_MAX_IMAGE_BUFFER + 2);
                                          OFFSET_LANGUAGES = (short) (OFFSET_NUM_LANGUAGES + 1);
                                      }

    /**
     * These are per-instance offsets, relative to the start of the payload. Java runs these field
     * initializers before either constructor body, so the constructors overwrite these zeros and
     * the getters of a constructed object never see them.
     */
    private short OFFSET_APP_VERSION = 0;
    /**
     * The app name always comes first, so its offset is the only one that is fixed and can be
     * static.
     */
    private static final short OFFSET_APP_NAME = 0;
    private short OFFSET_OS_TYPE = 0;
    private short OFFSET_OS_VERSION = 0;
    private short OFFSET_PROTOCOL_MAJOR_VERSION =
        0;
    /**
     * Both constructors replace this initial 0 + 1.
     */
    private short OFFSET_PROTOCOL_MINOR_VERSION =
        0 + 1;
    private short OFFSET_NUM_DIALECTS = 0;
    private short OFFSET_DIALECTS = 0;
    private short OFFSET_MAX_IMAGE_BUFFER =
        0;
    private short OFFSET_NUM_LANGUAGES = 0;
    private short OFFSET_LANGUAGES = 0;

    /** Return the maximum Image size the Phone can tolerate in Bytes
     * @return maximum image size in bytes
     */
    public final char getMaxImageSize()
                                                                  {
                                                                      final ByteBuffer buf =
                                                                          getPayload();
                                                                      // getChar is a relative read, so the position is set
                                                                      // first; it reads the two bytes that putChar wrote
                                                                      // in the building constructor.
                                                                      buf.position(OFFSET_MAX_IMAGE_BUFFER);

                                                                      return buf.getChar();
                                                                  }

    /**
     * Return number of dialects the phone supports.
     *
     * @return number of supported dialects
     */
    public final byte getNumDialects() {
        final ByteBuffer buf = getPayload();
        // An absolute get does not move the buffer position. The count is a signed byte, so a
        // stored value above 127 comes back negative.
        return buf.get(OFFSET_NUM_DIALECTS);
    }

    /**
     * Return number of languages the phone supports.
     *
     * @return number of supported languages
     */
    public final byte getNumLanguages() {
        final ByteBuffer buf = getPayload();
        // This uses the same absolute, signed read as the dialect count, at OFFSET_NUM_LANGUAGES.
        return buf.get(OFFSET_NUM_LANGUAGES);
    }

    /**
     * Protocol major version
     *
     * @return protocol major version
     */
    public final byte getProtocolMajorVersion() {
        final ByteBuffer buf = getPayload();
        return buf.get(OFFSET_PROTOCOL_MAJOR_VERSION);
    }

    /**
     * Protocol minor version
     *
     * @return protocol minor version
     */
    public final byte getProtocolMinorVersion() {
        final ByteBuffer buf = getPayload();
        return buf.get(OFFSET_PROTOCOL_MINOR_VERSION);
    }

    /**
     * Gets current device supported version of VDIP dialects
     *
     * @return list of supported dialects
     */
    public final byte[] getSupportedDialects() {
        // The array length comes from the stored count, not from the buffer. A count of zero gives
        // an empty array, and a count byte above 127 is negative, so new byte[] throws
        // NegativeArraySizeException.
        byte[] results = new byte[getNumDialects()];
        ByteBuffer buf = getPayload();
        buf.position(OFFSET_DIALECTS);
        // If the count is larger than the bytes left in the payload, this bulk get throws
        // BufferUnderflowException.
        buf.get(results, 0, results.length);
        return results;
    }

    /**
     * Gets current device supported languages
     *
     * @return list of supported languages
     */
    public final byte[] getSupportedLanguages() {
        // The same rules as getSupportedDialects apply, using the language count and
        // OFFSET_LANGUAGES.
        byte[] results = new byte[getNumLanguages()];
        ByteBuffer buf = getPayload();
        buf.position(OFFSET_LANGUAGES);
        buf.get(results, 0, results.length);
        return results;
    }
}
