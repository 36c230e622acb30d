/*
 * Converts between byte arrays and uppercase hexadecimal text, two characters per byte, with an
 * optional 0x prefix on output.
 */
package app.util.codec;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class HexCodec {
    private static final  SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);

    /** The Constant HEX_DIGITS. */
    public final static char[] HEX_DIGITS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
            'D', 'E', 'F' };
    /**
     * A null or empty array gives an empty string with no prefix; otherwise {0x0A, (byte)0xFF}
     * gives "0AFF", or "0x0AFF" when is0xFormat is true.
     */
    public static String toHexString(byte [] bytes,boolean is0xFormat){

        if (bytes == null) {
            return "";
        } else {
            int iLen = bytes.length;
            int iOffset=0;

            String retStr="";

            if (bytes.length > 0 && iLen > 0) {
                int iLenLimited = Math.min(iLen, bytes.length - iOffset);
                int end = iOffset + iLenLimited;
                char[] out = new char[iLenLimited * 2];
                int i = iOffset;

                int k=0;
                int nShift=4;
                while (i < end) {
                    // Masking turns a negative byte such as -1 into 255, so the shift yields 15
                    // and indexes HEX_DIGITS in range.
                    int value = bytes[i] & 0xFF;
                    out[(k << 1)] = HEX_DIGITS[value >>> nShift];
                    out[(k << 1) + 1] = HEX_DIGITS[value & 0x0F];
                    i++;
                    k++;
                }

                if(!is0xFormat)
                    retStr=new String(out);
                else
                    retStr="0x"+new String(out);
            }
            return retStr;
        }
    }

    /**
     * Reads two characters per byte, high digit first, so "0AFF" gives {10, -1}. The length must
     * be even, since the last pair reads charAt(i + 1).
     */
    public static byte[] fromHexString(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
