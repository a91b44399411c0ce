/*
 * Holds one named entry of a browse list: a type plus a name capped at MAX_SIZE_ELEMENT_NAME UTF-8
 * bytes. It also reports how many bytes it adds when RetListElements sizes its payload. Equality
 * compares both the name and the type.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.packet.Packet;

import java.io.UnsupportedEncodingException;

public class ListElement
{
    public ListElement (ListElementType type, String name)
    {
        this.type = type;

        try
        {
            // The cap counts UTF-8 bytes, not chars, so names with multibyte characters are
            // shortened further; a null name fails here with NullPointerException.
            if (name.getBytes("UTF-8").length > MAX_SIZE_ELEMENT_NAME)
            {
                System.err.println("Warning: truncating name " + name + " because it exceeds the length " + MAX_SIZE_ELEMENT_NAME);
                int end = Math.min(name.length(), MAX_SIZE_ELEMENT_NAME);
                // Steps back one char at a time until the prefix fits. For example, 200 two-byte
                // chars (400 bytes) start at end 200 and stop at 127, which gives 254 bytes.
                while (name.substring(0, end).getBytes("UTF-8").length > MAX_SIZE_ELEMENT_NAME)
                {
                    end--;
                }
                // Dropping a trailing high surrogate keeps a surrogate pair from being split in
                // the stored name.
                if (end > 0 && Character.isHighSurrogate(name.charAt(end - 1)))
                {
                    end--;
                }
                name = (name.substring(0, end));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        this.name = name;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        else if (!(obj instanceof ListElement))
        {
            return false;
        }
        else
        {
            ListElement element = (ListElement)obj;

            return name.equals(element.name) &&
                   type.equals(element.type);
        }
    }


    public final int getByteLength()
    {
        // The result is the name bytes from Packet.encode plus eight fixed bytes.
        return (getNameBytes().length + 5 + 1 + 2);
    }

    public final String getName()
    {
        return name;
    }

    public final byte[] getNameBytes()
    {
        return Packet.encode(name);
    }

    public final ListElementType getType()
    {
        return type;
    }

    @Override
    public int hashCode()
    {
        return ((type.value() + 17 * 31) * 31) * name.hashCode();
    }

    public final boolean isLeaf()
    {
        if (type == ListElementType.LEAF)
        {
            return true;
        }

        return false;
    }

    @Override
    public String toString()
    {
        return String.format("ListElement: name=%s, type=%s", name, type);
    }

    // __ Instance fields

    private final ListElementType type;

    private final String          name;

    // __ Class constants

    public static final int  MAX_SIZE_ELEMENT_NAME = 255;
}
