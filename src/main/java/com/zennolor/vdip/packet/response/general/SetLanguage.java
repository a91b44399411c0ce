package com.zennolor.vdip.packet.response.general;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * Method called to provide the Phone APP with setting language.
 * <br>Implementation class for the
 * <b>Generic, Request VDIP_SET_LANGUAGE</b> command.</br>
 *
 *
 */
public class SetLanguage extends Request {

    /**Constructor
     * @param sequence unique sequence number for command
     * @param language language to set
     */
    public SetLanguage(char sequence, byte language) {
                                                                    // The payload is exactly one byte, the language
                                                                    // code.
                                                                    final ByteBuffer buf =
                                                                        getByteBuffer(1);

                                                                    buf.put(language);

                                                                    build(buf,
                                                                          Dialect.VDIP_GENERIC,
                                                                          GeneralCmd.VDIP_SET_LANGUAGE.
                                                                          value(), sequence);
                                                                }

    /**
     * Default Constructor
     *
     * @param val request object
     */
    public SetLanguage(Request val) {
                                          // Wraps the bytes of an already built packet so that
                                          // getLanguage can read them back.
                                          buffer = getByteBuffer(val.getBytes());
                                      }

    /**Accessor request Language
     * @return language
     */
    public byte getLanguage() {
                                 // This is a relative get, so it reads the byte at the position
                                 // the payload buffer starts at.
                                 return getPayload().get();
                             }
}
