/*
 * Formats bytes and integral values as lowercase, zero-padded hex with two digits per byte,
 * splitting wider values into big-endian halves until single bytes remain.
 */
package com.renratro.android.lib.common.util;

public class PrettyPrinter
{

    private static final String FILLER = "00";
    private static final int PRINTED_BYTE_LEN = 2;

    public static String getString(byte B)
    {

        // toHexString sign-extends the byte, so 0x05 gives "5" and -128 gives "ffffff80"; padding
        // then trimming turns "005" into "05" and "ffffff80" into "80".
        String str = Integer.toHexString(B);

        if (str.length() < PRINTED_BYTE_LEN)
        {
            str = FILLER + str;
        }

        if (str.length() > PRINTED_BYTE_LEN)
        {
            str = str.substring(str.length() - PRINTED_BYTE_LEN, str.length());
        }

        return str;
    }

    /**
     * Prints capacity bytes from offset with no separators; offset plus capacity must stay within
     * the array.
     */
    public static String varByte(byte[] B, int offset, int capacity)
    {

        StringBuilder retVal = new StringBuilder();

        for (int i = 0; i < capacity; i++)
        {
            retVal.append(getString(B[i + offset]));
        }

        return retVal.toString();
    }

    public static String varByte(byte[] B)
    {
        return varByte(B, 0, B.length);
    }

    public static String eightByte(long L)
    {

        long upper = (L & 0xFFFFFFFF00000000L) >>> 32;
        long lower = (L & 0x00000000FFFFFFFFL);

        return fourByte((int) upper) + fourByte((int) lower);
    }

    public static String fourByte(int I)
    {

        int upper = (I & 0xFFFF0000) >>> 16;
        int lower = (I & 0x0000FFFF);

        return twoByte((short) upper) + twoByte((short) lower);
    }

    public static String twoByte(short S)
    {

        int upper = (S & 0xFF00) >>> 8;
        int lower = (S & 0x00FF);

        return getString((byte) upper) + getString((byte) lower);
    }

}
