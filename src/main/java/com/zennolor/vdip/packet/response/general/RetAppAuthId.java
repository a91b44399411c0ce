package com.zennolor.vdip.packet.response.general;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

/**
 * Phone app authentication ID.
 * <br>Implementation class for the
 * <b>Generic, Request VDIP_RET_APP_AUTHID</b> command.</br>
 * <br>Return the Phone APP Authentication ID to the HU.</br>
 *
 *
 */
public class RetAppAuthId extends Request {

    /**Constructor
     * @param sequence unique sequence number of the command
     * @param authId phone app authentication id
     */
    public RetAppAuthId(char sequence, char authId) {
                                                    // The payload is exactly the two bytes of the char
                                                    // authentication id and nothing else.
                                                    ByteBuffer buf = getByteBuffer(2);
                                                    buf.putChar(authId);
                                                    build(buf, Dialect.VDIP_GENERIC,
                                                          GeneralCmd.VDIP_RET_APP_AUTHID.value(), sequence);
                                                }

    /**
     * Default Constructor
     *
     * @param val request object
     */
    public RetAppAuthId(Request val) {
                                          // Wraps the bytes of an already built packet so that
                                          // getAuthId can read them back.
                                          buffer = getByteBuffer(val.getBytes());
                                      }

    /**
     *  Acquire app authentication id
     *
     *  @return authentication id
     *
     */
    public char getAuthId()
                                                          {
                                                              // getChar is a relative read, so it takes the two
                                                              // bytes at the position the payload buffer starts
                                                              // at.
                                                              final ByteBuffer buf = getPayload();
                                                              return buf.getChar();
                                                          }
}
