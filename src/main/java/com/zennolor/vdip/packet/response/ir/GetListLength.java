/*
 * Builds and reads a list-length request whose payload is a list level byte followed by zero or
 * more four-byte indexes. The reader infers the index count from the payload size alone, because
 * no field in the packet records it.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

public class GetListLength extends Request
{
    public GetListLength (char trans, byte listLevel, int[] listLevelIndex)
    {
        // The utility turns null into 0 and cuts anything over MAX_LIST_LEVEL_INDEX down to that
        // limit, printing a warning.
        int numIndexBytes = IrCommandUtil.getListLevelIndexLength(listLevelIndex);

        ByteBuffer payload = getByteBuffer(1 + (numIndexBytes * 4));

        payload.put(listLevel);        

        for (int i = 0; i < numIndexBytes; i++)
        {
            payload.putInt(listLevelIndex[i]);
        }

        super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_GET_LIST_LENGTH.value(), trans);
    }

    public GetListLength (Request request)
    {
        buffer = getByteBuffer(request.getBytes());

    }

    public byte getListLevel()
    {
        return getPayload().get(0);
    }

    public int[] getListLevelIndex()
    {
        /* The payload is the list level byte followed by
         * all of the remaining integer indexes */
        ByteBuffer payload = getPayload();
        // Example: a 9-byte payload leaves 8 bytes, which are read as two ints; a 6-byte payload
        // leaves 5 and throws MalformedPacketException.
        int numIndexBytes = payload.capacity() - 1;

        if (numIndexBytes == 0)
        {
            /* __ Likely at the root level so we have no indexes */
            return new int[0];
        }
        else if (numIndexBytes > 0 && numIndexBytes % 4 == 0)
        {
            /* __ Nested level, so read the indexes */
            int[] indexIntArray = new int[numIndexBytes / 4];

            // Skips the level byte so that the relative getInt calls start at the first index.
            payload.position(LIST_LEVEL_NEXT_INDEX_OFFSET);

            for (int i = 0; i < indexIntArray.length; i++)
            {
            	indexIntArray[i] = payload.getInt();
            }

            return indexIntArray;
        }
        else
        {
            throw new MalformedPacketException(
                    "The number of payload bytes (minus the payload length byte is) " + numIndexBytes +
                    " which is not evenly aligned for an integer array. The packet is malformed");
        }
    }

    private static final int LIST_LEVEL_NEXT_INDEX_OFFSET = 1;
}
