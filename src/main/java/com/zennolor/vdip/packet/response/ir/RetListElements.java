/*
 * Builds and reads the reply that carries one page of list elements. The payload starts with a
 * byte giving how many index ints follow, then the indexes, a start index int, a count int and the
 * elements. Each element is a position int, a type byte, a two-byte name length and the name
 * bytes. Every reader uses that first byte, returned by getListLevel, to skip the indexes before
 * it reaches the fixed fields.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RetListElements extends Request
{
    public RetListElements (char trans, byte listLevel, int[] listLevelIndex, int startIndex, List<ListElement> listElements)
    {
        ByteBuffer payload;

        // Null is treated as no indexes, and the utility caps the count at MAX_LIST_LEVEL_INDEX,
        // so the byte cast below cannot overflow.
        int numIndexBytes = listLevelIndex != null ? IrCommandUtil.getListLevelIndexLength(listLevelIndex) : 0;

        /* The first payload byte carries the number of list level indexes */
        byte numListLevelIndexBytes = (byte) numIndexBytes;

        // Beyond MAX_RET_ELEMENTS entries only the first ones are kept, through a subList view of
        // the caller's list.
        if (listElements.size() > IrCommandUtil.MAX_RET_ELEMENTS)
        {
            System.err.println("Warning:Number of elements size exceeded.. truncating");
            listElements = listElements.subList(0, IrCommandUtil.MAX_RET_ELEMENTS);
        }
        int numElementBytes = 0;
        for (ListElement listElement : listElements)
        {
            numElementBytes += listElement.getByteLength();
        }

        // The size is the count byte, the indexes, the start index, the count and the sum of each
        // element's getByteLength.
        payload = getByteBuffer(1 + (numIndexBytes * 4) + 4 + 4 + numElementBytes);

        payload.put(numListLevelIndexBytes);

        for (int i = 0; i < numIndexBytes; i++)
        {
            payload.putInt(listLevelIndex[i]);
        }

        payload.putInt(startIndex);
        payload.putInt(listElements.size());
        int index = 0;

        for (ListElement element : listElements)
        {
            // The position written is 0-based within this reply and is not offset by startIndex.
            payload.putInt(index++);
            payload.put(element.getType().value());

            byte[] elementNameBytes = element.getNameBytes();
            payload.putChar((char)elementNameBytes.length);
            payload.put(elementNameBytes, 0, elementNameBytes.length);
        }

        super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_RET_LIST_ELEMENTS.value(), trans);
    }

    public RetListElements (Request packet)
    {
        buffer = getByteBuffer(packet.getBytes());
    }

    public List<ListElement> getListElements()
    {
        int returnCount = getReturnCount();

        ByteBuffer payload = getPayload();
        // With two indexes, the elements begin at 1 + 8 + 4 + 4 = 17.
        payload.position(LIST_ELEMENT_DATA_OFFSET + ( /* The list level index data */
                         getListLevel() * 4 +
                         INDEX_BYTES +
                         RETURN_COUNT_BYTES));

        // Rejects a negative count, or one larger than the bytes left, before the list is
        // allocated with that capacity.
        if (returnCount < 0 || returnCount > payload.remaining())
        {
            throw new MalformedPacketException("The return count " + returnCount +
                                               " does not fit the remaining payload bytes " + payload.remaining() +
                                               ". The packet is malformed");
        }

        List<ListElement> elements = new ArrayList<ListElement>(returnCount);

        for (int i = 0; i < returnCount; i++)
        {
            // The per-element position int is skipped; only the type and name are kept.
            payload.getInt();
            ListElementType elementType = ListElementType.eval(payload.get());

            int nameLength = payload.getChar();
            elements.add(new ListElement(elementType, decode(payload, payload.position(), nameLength)));
        }

        return elements;
    }

    public byte getListLevel()
    {
        return getPayload().get(LIST_LEVEL_OFFSET);
    }

    public int[] getListLevelIndex()
    {
        try
        {
        ByteBuffer payload = getPayload();
        // A negative count byte makes the array creation fail, and too few bytes make getInt fail;
        // both end up as MalformedPacketException.
        int[] listLevelIndex = new int[getListLevel()];

        payload.position(LIST_LEVEL_NEXT_INDEX_OFFSET);

        for (int i = 0; i < listLevelIndex.length; i++)
        {
        	listLevelIndex[i] = payload.getInt();
        }

        return listLevelIndex;
        }
        catch (Exception e)
        {
            throw new MalformedPacketException("Could not parse the packet ", e);
        }
    }

    public int getReturnCount()
    {
        ByteBuffer payload = getPayload();
        // Skips the count byte, the indexes and the start index; with two indexes the count is at
        // 1 + 8 + 4 = 13.
        payload.position(LIST_LEVEL_NEXT_INDEX_OFFSET + (
                         getListLevel() * INDEX_BYTES) +
                         INDEX_BYTES);

        return payload.getInt();
    }

    public int getStartIndex()
    {
        ByteBuffer payload = getPayload();
        // With two indexes, the start index is at 1 + 8 = 9.
        payload.position(LIST_LEVEL_NEXT_INDEX_OFFSET + (
                         getListLevel() * INDEX_BYTES));

        return payload.getInt();
    }

    private static final int INDEX_BYTES            = 4;

    private static final int LIST_ELEMENT_DATA_OFFSET = 1;                 

    private static final int LIST_LEVEL_NEXT_INDEX_OFFSET = 1;

    private static final int LIST_LEVEL_OFFSET      = 0;

    private static final int RETURN_COUNT_BYTES     = 4;
}
