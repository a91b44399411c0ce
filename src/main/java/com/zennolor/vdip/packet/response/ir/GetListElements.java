/*
 * Builds and reads a request for list elements at a given list level. The payload is a level byte,
 * up to ten index ints, a start index int and a final int. Because the number of indexes varies,
 * the getters find the two trailing ints by counting back from the end of the payload. They work
 * out the index count from the bytes that remain.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

public class GetListElements extends Request
{
    public GetListElements (char trans, byte listLevel, int[] listLevelIndex, int startIndex)
    {
        // Null gives zero indexes, and an array longer than MAX_LIST_LEVEL_INDEX is cut to that
        // limit, so only the first numIndexBytes entries are written.
        int numIndexBytes = IrCommandUtil.getListLevelIndexLength(listLevelIndex);

        ByteBuffer payload = getByteBuffer(1 + (numIndexBytes * 4) + 4 + 4);

        payload.put(listLevel);

        for (int i = 0; i < numIndexBytes; i++)
        {
            payload.putInt(listLevelIndex[i]);
        }

        payload.putInt(startIndex);
        // The final int holds the index count, and getCount reads it back from the last four
        // payload bytes.
        payload.putInt(numIndexBytes);

        super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_GET_LIST_ELEMENTS.value(), trans);
    }

    public GetListElements (Request packet)
    {
        buffer = getByteBuffer(packet.getBytes());
    }

    public int getCount()
    {
        /* The count is the last int of the payload */
        ByteBuffer payload = getPayload();
        int offset = payload.capacity() - 4 /* int */;

        return getPayload().getInt(offset);
    }

    public byte getListLevel()
    {
        return getPayload().get(0);
    }

    public int[] getListLevelIndex() 
    {

        // The nine bytes are the level byte plus the two trailing ints; a 17-byte payload leaves 8
        // bytes, which is two index ints.
        int numIndexBytes = getPayload().capacity() - 9;

        if (numIndexBytes == 0)
        {
            return new int[0];
        }
        else if (numIndexBytes > 0 && numIndexBytes % 4 == 0)
        {
            int[] indexIntArray = new int[numIndexBytes / 4];

            ByteBuffer payload = getPayload();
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

    public int getStartIndex()
    {
        ByteBuffer payload = getPayload();
        // The start index sits just before the final int, eight bytes from the end.
        int startIndexOffset = payload.capacity() - 8 /* int */ ;
        
        return getPayload().getInt(startIndexOffset);
    }

    private static final int LIST_LEVEL_NEXT_INDEX_OFFSET   = 1;
}
