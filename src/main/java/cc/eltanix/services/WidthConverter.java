/*
 * Maps printable ASCII to the Unicode fullwidth forms and back by a fixed code-point offset, with
 * space and ideographic space swapped.
 */
package cc.eltanix.services;

public class WidthConverter {
    final static char ASCII_START = 0x21;

    final static char ASCII_END = 0x7e;

    final static char FULLWIDTH_START = 0xff01;

    final static char FULLWIDTH_END = 0xff5e;

    /**
     * 0xff01 - 0x21 = 0xfee0, so 'A' (0x41) becomes 0xff21, the fullwidth A.
     */
    final static int FULLWIDTH_OFFSET = FULLWIDTH_START - ASCII_START;

    final static char SPACE = 0x20;

    final static char IDEOGRAPHIC_SPACE = 0x3000;

    /**
     * Only characters 0x20 to 0x7e change; all others, including ones already fullwidth, pass
     * through unchanged.
     */
    public static String toFullWidth(String text) {
        if (text == null)
            return "";
        StringBuilder ret = new StringBuilder(text.length());
        char[] ch = text.toCharArray();
        for (int i = 0; i < ch.length; ++i) {
            if (ch[i] == SPACE) {
                ret.append(IDEOGRAPHIC_SPACE);
            } else if (ch[i] >= ASCII_START && ch[i] <= ASCII_END){
                ret.append((char)(ch[i] + FULLWIDTH_OFFSET));
            } else {
                ret.append(ch[i]);
            }
        }
        return ret.toString();
    }

    /**
     * The inverse mapping: 0xff01 to 0xff5e shift down by 0xfee0 and U+3000 becomes a space, so
     * for ASCII-only text toHalfWidth(toFullWidth(s)) returns s.
     */
    public static String toHalfWidth(String text) {
        if (text == null)
            return "";
        StringBuilder ret = new StringBuilder(text.length());
        char[] ch = text.toCharArray();
        for (int i = 0; i < text.length(); ++i) {
            if (ch[i] >= FULLWIDTH_START && ch[i] <= FULLWIDTH_END) {
                ret.append((char)(ch[i] - FULLWIDTH_OFFSET));
            } else if (ch[i] == IDEOGRAPHIC_SPACE) {
                ret.append(SPACE);
            } else {
                ret.append(ch[i]);
            }
        }
        return ret.toString();
    }
}
