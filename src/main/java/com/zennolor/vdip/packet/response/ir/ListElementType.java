/*
 * Maps each kind of list element to the byte used on the wire. eval scans the constants and
 * returns null for any byte that matches none of them.
 */
package com.zennolor.vdip.packet.response.ir;

public enum ListElementType
{
    NONE ((byte)0x00),

    NODE ((byte)0x01),

    LEAF ((byte)0x02);

    private ListElementType (final byte type)
    {
        this.type = type;
    }

    public static ListElementType eval (byte value)
    {
        for (ListElementType plist : values())
        {
            if (value == plist.value())
            {
                return plist;
            }
        }

        return null;
    }

    public byte value ()
    {
        return type;
    }
    
    private final byte type;
}
