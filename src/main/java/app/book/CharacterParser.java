/*
 * One shared parser converts text character by character with a lowercase, toneless output format,
 * keeping only the first reading of a character that has several.
 */
package app.book;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Turns Chinese characters into pinyin (through pinyin4j); other characters stay as they are.
 */
public class CharacterParser {

    private static final CharacterParser INSTANCE = new CharacterParser();

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    public String toPinyin(String chinese) {
        StringBuilder pinyin = new StringBuilder();
        // chinese must not be null. "张a" becomes "zhanga": 张 maps to zhang, while a has no reading
        // and is copied as it is.
        for (char c : chinese.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pinyin.append(readings != null && readings.length > 0 ? readings[0] : String.valueOf(c));
        }
        return pinyin.toString();
    }
}
