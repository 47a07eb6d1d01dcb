/*
 * Tests single UTF-16 chars against the XML 1.0 Appendix B name character rules that the comments
 * cite. firstChar decides whether a char may begin a name, and NCNameChar whether it may follow
 * the first char. NCNameChar joins Java's Character.isLetter and isDigit, three punctuation marks
 * and two private tables of code point ranges, combiningChar and extender. The class has no fields
 * of its own. Each char is judged alone, so a surrogate pair is seen as two separate chars.
 */
package com.wm.util;

class CharacterClassChecker implements XML10Constants {
    /**
     * Any one match is enough. Letters and digits come from Java's own Unicode tables, not from
     * ranges in this class. The colon is not accepted, so 'a' and '9' pass and ':' fails.
     */
    boolean NCNameChar(char ch) { //XML 1.0 Appendix B
        if (Character.isLetter(ch) || Character.isDigit(ch) ||
            ch == '.' || ch == '-' || ch == '_' ||
            combiningChar(ch) || extender(ch))
            return true;
        return false;
    }
    /**
     * Each range is inclusive at both ends and the ranges are joined by OR, so their order does
     * not matter. For example, 0x0301 lies in 0x0300 to 0x0345 and gives true. 0x0346 lies in no
     * range and gives false.
     */
    private boolean combiningChar(char ch) { //XML 1.0 Appendix B
        if ((0x0300 <= ch && ch <= 0x0345) || (0x0360 <= ch && ch <= 0x0361) || 
            (0x0483 <= ch && ch <= 0x0486) || (0x0591 <= ch && ch <= 0x05A1) || 
            (0x05A3 <= ch && ch <= 0x05B9) || (0x05BB <= ch && ch <= 0x05BD) ||
            ch == 0x05BF || (0x05C1 <= ch && ch <= 0x05C2) || 
            ch == 0x05C4 || (0x064B <= ch && ch <= 0x0652) ||
            ch == 0x0670 || (0x06D6 <= ch && ch <= 0x06DC) || 
            (0x06DD <= ch && ch <= 0x06DF) || (0x06E0 <= ch && ch <= 0x06E4) ||
            (0x06E7 <= ch && ch <= 0x06E8)||(0x06EA <= ch && ch <= 0x06ED) || 
            (0x0901 <= ch && ch <= 0x0903) || ch == 0x093C || 
            (0x093E <= ch && ch <= 0x094C) || ch == 0x094D || 
            (0x0951 <= ch && ch <= 0x0954) || (0x0962 <= ch && ch <= 0x0963) || 
            (0x0981 <= ch && ch <= 0x0983) || ch == 0x09BC || 
            ch == 0x09BE || ch == 0x09BF || (0x09C0 <= ch && ch <= 0x09C4) || 
            (0x09C7 <= ch && ch <= 0x09C8) || (0x09CB <= ch && ch <= 0x09CD) || 
            ch == 0x09D7 ||(0x09E2 <= ch && ch <= 0x09E3) || 
            ch == 0x0A02 || ch == 0x0A3C || ch == 0x0A3E || ch == 0x0A3F || 
            (0x0A40 <= ch && ch <= 0x0A42) || (0x0A47 <= ch && ch <= 0x0A48) || 
            (0x0A4B <= ch && ch <= 0x0A4D) || (0x0A70 <= ch && ch <= 0x0A71) || 
            (0x0A81 <= ch && ch <= 0x0A83) || ch == 0x0ABC || 
            (0x0ABE <= ch && ch <= 0x0AC5) || (0x0AC7 <= ch && ch <= 0x0AC9) || 
            (0x0ACB <= ch && ch <= 0x0ACD) || (0x0B01 <= ch && ch <= 0x0B03) || 
            ch == 0x0B3C || (0x0B3E <= ch && ch <= 0x0B43) || 
            (0x0B47 <= ch && ch <= 0x0B48) || (0x0B4B <= ch && ch <= 0x0B4D) || 
            (0x0B56 <= ch && ch <= 0x0B57) || (0x0B82 <= ch && ch <= 0x0B83) || 
            (0x0BBE <= ch && ch <= 0x0BC2) || (0x0BC6 <= ch && ch <= 0x0BC8) || 
            (0x0BCA <= ch && ch <= 0x0BCD) || ch == 0x0BD7 || 
            (0x0C01 <= ch && ch <= 0x0C03) || (0x0C3E <= ch && ch <= 0x0C44) || 
            (0x0C46 <= ch && ch <= 0x0C48) || (0x0C4A <= ch && ch <= 0x0C4D) || 
            (0x0C55 <= ch && ch <= 0x0C56) || (0x0C82 <= ch && ch <= 0x0C83) || 
            (0x0CBE <= ch && ch <= 0x0CC4) || (0x0CC6 <= ch && ch <= 0x0CC8) || 
            (0x0CCA <= ch && ch <= 0x0CCD) || (0x0CD5 <= ch && ch <= 0x0CD6) || 
            (0x0D02 <= ch && ch <= 0x0D03) || (0x0D3E <= ch && ch <= 0x0D43) || 
            (0x0D46 <= ch && ch <= 0x0D48) || (0x0D4A <= ch && ch <= 0x0D4D) || 
            ch == 0x0D57 || ch == 0x0E31 || (0x0E34 <= ch && ch <= 0x0E3A) || 
            (0x0E47 <= ch && ch <= 0x0E4E) || ch == 0x0EB1 || 
            (0x0EB4 <= ch && ch <= 0x0EB9) || (0x0EBB <= ch && ch <= 0x0EBC) || 
            (0x0F18 <= ch && ch <= 0x0F19) || (0x0EC8 <= ch && ch <= 0x0ECD) || 
            ch == 0x0F35 || ch == 0x0F37 || ch == 0x0F39 || ch == 0x0F3E || 
            ch == 0x0F3F || (0x0F71 <= ch && ch <= 0x0F84) || 
            (0x0F86 <= ch && ch <= 0x0F8B) || (0x0F90 <= ch && ch <= 0x0F95) || 
            ch == 0x0F97 || (0x0F99 <= ch && ch <= 0x0FAD) || 
            (0x0FB1 <= ch && ch <= 0x0FB7) || ch == 0x0FB9 || 
            (0x20D0 <= ch && ch <= 0x20DC) || ch == 0x20E1 || 
            (0x302A <= ch && ch <= 0x302F) || ch == 0x3099 || ch == 0x309A)
            return true;
        return false;
    }
    /**
     * Works the same way as combiningChar with a shorter table: 0x3033 lies in 0x3031 to 0x3035
     * and gives true, while 0x3036 gives false.
     */
    private boolean extender(char ch) { //XML 1.0 Appendix B
        if (ch == 0x00B7 || ch == 0x02D0 || ch == 0x02D1 || ch == 0x0387 || 
            ch == 0x0640 || ch == 0x0E46 || ch == 0x0EC6 || ch == 0x3005 ||
            (0x3031 <= ch && ch <= 0x3035) || (0x309D <= ch && ch <= 0x309E) || 
            (0x30FC <= ch && ch <= 0x30FE))
            return true;
        return false;
    }
    /**
     * Stricter than NCNameChar: digits, '.', '-' and the combining and extender chars are rejected
     * here. So '1' or '-' passes NCNameChar but cannot start a name.
     */
    boolean firstChar(char ch) {
        if (ch == '_' || Character.isLetter(ch))
            return true;
        return false;
    }
}
