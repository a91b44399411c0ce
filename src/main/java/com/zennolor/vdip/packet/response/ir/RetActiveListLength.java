/*
 * Builds and reads the reply that gives the length of the active list at a level. The payload is a
 * level byte, zero to ten index ints and a final length int. Readers take the length from the last
 * four bytes and count the indexes from the bytes in between.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

public class RetActiveListLength extends Request
{
    public RetActiveListLength (char trans, byte listLevel, int[] listLevelIndex, int listLevelLength)
    {
        // Null gives no indexes, and arrays over MAX_LIST_LEVEL_INDEX are cut to that limit, so
        // the payload size stays between 5 and 45 bytes.
        int numIndexBytes = listLevelIndex != null ? IrCommandUtil.getListLevelIndexLength(listLevelIndex) : 0;

        ByteBuffer payload = getByteBuffer(1 + (numIndexBytes * 4) + 4);

        payload.put(listLevel);

        for (int i = 0; i < numIndexBytes; i++)
        {
            payload.putInt(listLevelIndex[i]);
        }

        payload.putInt(listLevelLength);

        super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_RET_ACTIVE_LIST_LENGTH.value(), trans);
    }

    public RetActiveListLength (Request packet)
    {
        buffer = getByteBuffer(packet.getBytes());
    }

    public byte getListLevel()
    {
        return getPayload().get(0);
    }

    public int[] getListLevelIndex()
    {
        int[] indexIntArray;
        /* The payload is the list level byte, the integer indexes
         * and a final 4 bytes for the list level length.
         * What remains without those 5 bytes must be a multiple of 4 */
        ByteBuffer payload = getPayload();

        // Example: a 13-byte payload leaves 8 bytes, so two indexes; a 4-byte payload gives -1 and
        // throws.
        final int payloadLength = payload.capacity() - (1 + 4);

        if (payloadLength >= 0 && payloadLength % 4 == 0)
        {
            
            indexIntArray = new int[payloadLength / 4];

            // Moves past the level byte so the relative reads walk the indexes in order.
            payload.position(LIST_LEVEL_NEXT_INDEX_OFFSET);

            for (int i = 0; i < indexIntArray.length; i++)
            {
            	indexIntArray[i] = payload.getInt();
            }
        }
        else
        {
            throw new MalformedPacketException("The number of payload bytes (minus the payload length byte is) " +
                                  payloadLength + " which is not evenly aligned for an integer array. The packet is malformed");
        }

        return indexIntArray;
    }

    public int getListLevelLength()
    {
        ByteBuffer payload = getPayload();
        // The length is always the last int, whatever the number of indexes.
        int listLevelLengthOffset = payload.capacity() - (4 /* int */ );

        return getPayload().getInt(listLevelLengthOffset);
    }

    private static final int LIST_LEVEL_NEXT_INDEX_OFFSET = 1;
}
