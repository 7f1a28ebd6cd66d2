/*
 * Turns Chinese text into lowercase, toneless pinyin with pinyin4j, one char at a time, and joins
 * the syllables with no separator.
 */
package com.lanvilio.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtils {

    /** Full pinyin without tones ("张三" gives "zhangsan"); other characters are kept; null gives "". */
    public static String getPingYin(String text) {
        if (text == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            String[] pinyin = null;
            try {
                // pinyin4j gives null for a char that is not a Chinese character, and several
                // readings for a char with more than one sound.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                pinyin = null;
            }
            // Only the first reading is kept, and a char with no reading is copied as it is, so
            // "A张1" gives "Azhang1".
            sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(ch));
        }
        return sb.toString();
    }
}
