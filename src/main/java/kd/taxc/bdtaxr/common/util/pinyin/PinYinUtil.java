package kd.taxc.bdtaxr.common.util.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Pinyin of Chinese text.
 */
public class PinYinUtil {

    /** The first letter of each Chinese character's pinyin, in capitals; other characters stay. */
    public static String getPinYinHeadChar(String text) {
        if (text == null) {
            // Null gives "", not null.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            // A character with several readings takes the first one. Characters that are not
            // Chinese get null back from pinyin4j and are kept as they are.
            sb.append(pinyin != null && pinyin.length > 0 ? Character.toUpperCase(pinyin[0].charAt(0)) : c);
        }
        return sb.toString();
    }
}
