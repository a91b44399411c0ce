package com.zennolor.vdip.packet.response.ir;

/**
 * This is a convenience class that contains a set of constants and various
 * utility operations that facilitate the VDIP-IR command operations
 */
public class IrCommandUtil
{
    public static final int MAX_LIST_LEVEL_INDEX = 10;

    public static final int MAX_RET_ELEMENTS     = 30;

    public static final int  MAX_TRACK_ARTIST     = 255;
    public static final int  MAX_TRACK_TITLE      = 255;
    public static final int  MAX_TRACK_GENRE      = 255;

    /**
     * Converts a little endian to big endian integer for transport.
     *
     * @param   intToConvert	little endian so we'll convert to big
     * @return					big endian
     */
    public static int INT_little_endian_TO_big_endian(int intToConvert)
    {
        // Reverses the byte order, so 0x11223344 becomes 0x44332211. The top byte is masked after
        // the signed shift so sign bits do not leak. The swap works in either direction.
        return  ((intToConvert >> 24) & 0xFF) |
               (((intToConvert & 0x00FF0000) >> 8)  +
                ((intToConvert & 0x0000FF00) << 8)  +
                ((intToConvert & 0x000000FF) << 24));
    }
 

    /**
     * It is a convenience method that checks the list length for a
     * return command. It effectively converts a null pointer into
     * a zero length array.
     *
     * @param     listLevelIndices    provides a List Level Index field
     * @return                        length of the array
     */
    public static int getListLevelIndexLength (int[] listLevelIndices)
    {
        // Null is treated as an empty index list.
        if (listLevelIndices == null)
        {
            return 0;
        }

        if (listLevelIndices.length > MAX_LIST_LEVEL_INDEX)
        {
            System.err.println("Warning list level index exceeds length " + MAX_LIST_LEVEL_INDEX +
                                " and it will be truncated; current length is: " + listLevelIndices.length);

            // Callers write only this many entries, so the extra indexes are lost.
            return MAX_LIST_LEVEL_INDEX;
        }

        return listLevelIndices.length;
    }

    public static String getMaxTrackArtist(String artist)
    {
        return truncateString(MAX_TRACK_ARTIST, artist);
    }

    public static String getMaxTrackGenre(String genre)
    {
        return truncateString(MAX_TRACK_GENRE, genre);
    }

    public static String getMaxTrackTitle(String title)
    {
        return truncateString(MAX_TRACK_TITLE, title);
    }

    private static String truncateString(int maxLen, String string)
    {
        // Compares UTF-16 char count, not encoded bytes. A null string throws
        // NullPointerException.
        if (string.length() > maxLen)
        {
            System.err.println("Warning string " + string + " exceeds length " + maxLen +
                               " and will be truncated");
            return string.substring(0, maxLen);
        }

        return string;
    }
}
