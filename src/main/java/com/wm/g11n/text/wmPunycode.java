/*
 * Converts strings to and from a Punycode-style ASCII form that uses '_' as the delimiter and a
 * fixed set of letters, digits and "@%-" as the characters passed through unchanged. encode joins
 * surrogate pairs into code points, copies the passed-through characters, and then appends
 * Bootstring digits for the others in ascending code-point order. decode reverses this by reading
 * each variable-length integer and inserting the character at the code-point position it names.
 * Both directions share the static parameters and adapt(), so they must stay in step. selfTest
 * checks round trips.
 */
package com.wm.g11n.text;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;

/**
 * Encoder/decoder for Punycode
 */
public class wmPunycode {
    /**
     * Bootstring parameters shared by both directions: digits have values 0..35, and each digit
     * position's threshold is clamped between tmin and tmax.
     */
    protected static int base = 36;

    protected static int tmin = 1;
    protected static int tmax = 26;

    protected static int skew = 38;
    protected static int damp = 700;

    protected static int initial_bias = 72;
    /**
     * Starting n at 0 means each encoded code point is measured from zero, so the character set
     * below, not a value cutoff, decides which characters are passed through.
     */
    protected static int initial_n = 0;

    protected static int delimiter = 0x5F;      // "_"
    protected static int java_delimiter = 0x5F; // "_"

    /**
     * Code points in this set are copied literally; every other code point, including '_', is
     * encoded after the delimiter.
     */
    private static CharSet unencodeChars = new CharSet(
            "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ@%-");

    private static ResourceBundle messageBundle = ResourceBundle.getBundle("com.wm.g11n.resources.AceMessagesNXL");

    /**
     * Rescales the bias after each encoded code point. Example: delta 700 on the first call
     * becomes 700/700 = 1, then 1 + 1/1 = 2 with numpoints 1; since 2 <= 455, k stays 0 and the
     * result is (36*2)/(2+38) = 1.
     */
    private static int adapt(int delta, int numpoints, boolean firsttime) {
        int k;

        delta = firsttime ? (delta / damp) : (delta / 2);
        delta += delta / numpoints;

        k = 0;
        while (delta > ((base - tmin) * tmax / 2)) {
            delta /= (base - tmin);
            k += base;
        }

        return (k + (((base - tmin + 1) * delta) / (delta + skew)));
    }

    /**
     * Rethrows any failure as a plain ParseException that keeps the message and offset.
     */
    public static String decode(String s) throws ParseException {
        try {
            return punycode_decode(s);
        } catch (ParseException e) {
            throw new ParseException(e.getLocalizedMessage(), e.getErrorOffset());
        }
    }

    /**
     * Maps '0'..'9' to 26..35 and both 'A'..'Z' and 'a'..'z' to 0..25; characters above 'z' return
     * base, which callers treat as invalid.
     */
    private static int decodeDigit(int c) {
        if (c < 0x3A) {
            c = (c - 0x16); // '0-9'
        } else if (c < 0x5B) {
            c = (c - 0x41); // 'A-Z'
        } else if (c < 0x7B) {
            c = (c - 0x61); // 'a-z'
        } else {
            c = base;
        }

        return c;
    }

    public static String encode(String s) throws ParseException {
        // Null and empty input are returned as they are.
        if (s == null || s.length() == 0)
            return s;

        boolean needUnderbar = false;
        String javaized = null;
        try {
            javaized = punycode_encode(s);
            if (needUnderbar) {
                // make sure the output starts with a valid Java identifier character
                if (!Character.isJavaIdentifierStart(javaized.toCharArray()[0])) {
                    javaized = (new StringBuffer("_").append(javaized)).toString();
                }
            }
            return javaized;
        } catch (ParseException e) {
            throw new ParseException(e.getLocalizedMessage(), e.getErrorOffset());
        }
    }

    /**
     * Inverse of decodeDigit for lowercase output: 0..25 become 'a'..'z' and 26..35 become
     * '0'..'9', so 27 becomes '1'.
     */
    private static int encodeDigit(int d) {
        if (d < 0)
            throw new IllegalArgumentException();

        if (d < 26) // For lowercase characters
            d = (d + 0x61); // 'a-z'
        else if (d < 36)
            d = (d + 0x16); // '0-9'
        else
            throw new IllegalArgumentException();

        return d;
    }

    private static int encode_basic(int bcp, boolean flag) {

        if (bcp < 0x7B) {
            bcp -= 0x20;
        }

        if ((!flag) && (bcp < 0x5B)) {
            bcp += 0x20;
        }

        return bcp;
    }

    /**
     * Values above 0xFFFE are never basic, so joined supplementary code points are always encoded.
     */
    private static boolean isBasic(int c) {
        if (c > 0XFFFE)
            return false;

        return unencodeChars.contains((char) c);
    }

    /**
     * Joins each high/low surrogate pair into one code point, e.g. D83D DE00 gives 0x3D*0x400 +
     * 0x200 + 0x10000 = 0x1F600. A lone or unpaired surrogate is kept as its own value.
     */
    private static int[] prepareSurrogates(char ca[]) throws IllegalArgumentException {
        int temp[] = new int[ca.length];
        int len = 0;
        for (int i = 0; i < ca.length; i++) {
            // if its surrogate pair, put them together
            if (ca[i] >= 0xD800 && ca[i] <= 0xDBFF) {
                if (i + 1 >= ca.length) {
                    temp[len++] = (int) ca[i];
                } else if (ca[i + 1] <= 0xDFFF && ca[i + 1] >= 0xDC00) {
                    int s = (((ca[i++] - 0xD800) * 0x0400) +
                            (ca[i] - 0xDC00) + 0x10000);
                    // reject values above the Unicode maximum 0x10FFFF
                    if (s > 0x10FFFF) {
                        throw new IllegalArgumentException();
                    }
                    temp[len++] = s;
                } else {
                    temp[len++] = (int) ca[i];
                }
            } else {
                temp[len++] = (int) ca[i];
            }
        }

        // strip back to exact size
        int[] codePoints = new int[len];
        for (int i = 0; i < len; i++)
            codePoints[i] = temp[i];
        return codePoints;
    }

    /**
     * Converts a code-point index into a char offset in the output, e.g. widths "121" with count 2
     * gives 1 + 2 = 3.
     */
    private static int charOffset(StringBuffer widths, int count) {
        int offset = 0;
        for (int j = 0; j < count; j++)
            offset += (widths.charAt(j) == '2') ? 2 : 1;
        return offset;
    }

    private static String punycode_decode(String e) throws ParseException {
        try {
            // retrive the resource bundle.
            ResourceBundle messageBundle = ResourceBundle.getBundle("com.wm.g11n.resources.AceMessages");

            int n = initial_n;
            int i = 0;
            int bias = initial_bias;
            int max_int = Integer.MAX_VALUE;
            int b = 0;

            StringBuffer output = new StringBuffer();
            // One entry per decoded code point: '2' for a surrogate pair, '1' otherwise.
            StringBuffer widths = new StringBuffer();
            // Encoded digits are only a-z and 0-9, so the last '_' is the delimiter, and any
            // earlier '_' belongs to the literal prefix.
            int ix = e.lastIndexOf((char) delimiter);

            // A delimiter at index 0 means no literal prefix, so b stays 0. With no delimiter at
            // all, the input was entirely basic and is returned unchanged.
            if (ix > 0) {
                output.append(e.substring(0, ix));
                for (int c = 0; c < ix; c++)
                    widths.append('1');
                b = ix;
            } else if (ix < 0) {
                return e;
            }

            char[] ca = e.toCharArray();

            // decoding starts right after the delimiter
            for (ix = b + 1; ix < ca.length; ) {
                int org_i = i;
                int w = 1;

                // Reads one variable-length integer, adding digit*w to i. A digit below its
                // threshold ends it, and w grows by (base - t) after each digit; the checks stop
                // int overflow.
                for (int k = base; true; k += base) {
                    if (ix >= ca.length) {
                        throw new ParseException(messageBundle.getString("overflow"), ix);
                    }
                    int digit = decodeDigit((int) ca[ix++]);
                    if (digit >= base) {
                        throw new ParseException(messageBundle.getString("base"), ix--);
                    }

                    if (digit > ((max_int - i) / w)) {
                        throw new ParseException(messageBundle.getString("prange"), ix--);
                    }

                    i += (digit * w);

                    int t;
                    // The threshold is k - bias clamped to [tmin, tmax], matching the encoder's
                    // choice.
                    if (k <= bias)
                        t = tmin;
                    else if (k >= (bias + tmax))
                        t = tmax;
                    else
                        t = (k - bias);

                    if (digit < t)
                        break;

                    if (w > (max_int / (base - t))) {
                        throw new ParseException(messageBundle.getString("maxint"), ix--);
                    }

                    w *= (base - t);
                }

                // b + 1 is the number of code points in the output after this insertion. The first
                // call uses the damp divisor.
                bias = adapt((i - org_i), (b + 1), (org_i == 0));

                if ((i / (b + 1)) > (max_int - n)) {
                    throw new ParseException(messageBundle.getString("range"), ix);
                }

                // i holds both the code-point increase and the insert position, e.g. i = 7 with b
                // + 1 = 3 adds 2 to n and inserts at position 1.
                n += (i / (b + 1));
                i %= (b + 1);

                // Code points above 0xFFFF are inserted as two chars, e.g. 0x1F600 gives tmp
                // 0xF600, lead 0xD83D and trail 0xDE00; widths records '2' so later offsets skip
                // both chars.
                if (n > 0xFFFF) {
                    int tmp = (n - 0x10000);
                    int lead_surrogate = (tmp / 0x400) + 0xD800;
                    int trail_surrogate = (tmp % 0x400) + 0xDC00;
                    output.insert(charOffset(widths, i), (char) lead_surrogate);
                    output.insert(charOffset(widths, i) + 1, (char) trail_surrogate);
                    widths.insert(i++, '2');
                } else {
                    output.insert(charOffset(widths, i), (char) n);
                    widths.insert(i++, '1');
                }

                b += 1;
            }

            return output.toString();
        } catch (MissingResourceException mre) {
            String message = "[GLX.000.0000] Missing Resource Exception [com.wm.g11n.resources.AceMessages]";
            throw new ParseException(message, 0);
        }
    }

    private static String punycode_encode(String e) throws gParseException {
        int n = initial_n;
        int delta = 0;
        int h, b;
        int bias = initial_bias;

        char ca[] = e.toCharArray();
        int codePoints[];

        try {
            codePoints = prepareSurrogates(ca);
        } catch (IllegalArgumentException ee) {
            throw new gParseException(gParseException.SURROGATE_ERROR, e, 0);
        }

        StringBuffer output = new StringBuffer();

        // Basic code points keep their relative order at the front; h counts the code points
        // handled so far.
        for (int j = 0; j < codePoints.length; ++j) {
            if (isBasic(codePoints[j])) {
                output.append((char) codePoints[j]);
            }
        }

        h = b = output.length();

        // Input made only of basic characters gets no delimiter, which decode recognises by the
        // absence of '_'.
        if (b == codePoints.length)
            return output.toString();

        output.append((char) delimiter);

        while (h < codePoints.length) {
            // Finds the smallest non-basic code point not yet processed.
            int m = Integer.MAX_VALUE;

            for (int j = 0; j < codePoints.length; ++j) {
                if ((codePoints[j] >= n) && (codePoints[j] < m) && (!isBasic(codePoints[j]))) {
                    m = codePoints[j];
                }
            }

            // Skips (m - n) rounds of h + 1 insert positions each, so that delta encodes both the
            // value and the position.
            delta += ((m - n) * (h + 1));
            n = m;

            for (int j = 0; j < codePoints.length; ++j) {
                // Every code point already present in the output, basic or smaller than n, moves
                // the insert position by one.
                if (codePoints[j] < n || isBasic(codePoints[j])) {
                    delta += 1;
                }

                if (codePoints[j] == n) {
                    int q = delta;

                    // Writes delta as digits. Example: encoding "é" (233) emits 1 + 232%35 = 23
                    // 'x', then q = 6 gives 'g', then q = 0 falls below t = 26 and gives 'a', so
                    // the result is "_xga".
                    for (int k = base; true; k += base) {
                        int t;

                        if (k <= bias)
                            t = tmin;
                        else if (k >= (bias + tmax))
                            t = tmax;
                        else
                            t = (k - bias);

                        if (q < t)
                            break;

                        // a digit outside the encodable range makes the input unencodable
                        try {
                            output.append((char) encodeDigit(t + ((q - t) % (base - t))));
                        } catch (IllegalArgumentException e1) {
                            throw new gParseException(gParseException.ILLEGAL_INTEGER_ERROR, e, output.length());
                        }
                        q = ((q - t) / (base - t));
                    }

                    output.append((char) encodeDigit(q));
                    // h == b is true only for the first encoded code point, which matches the
                    // decoder's org_i == 0 case.
                    bias = adapt(delta, (h + 1), (h == b));
                    delta = 0;
                    ++h;
                }
            }

            // Moves past position h and the value n before the next smallest code point is
            // searched for.
            ++delta;
            ++n;
        }
        return output.toString();
    }

    /**
     * Round-trips the empty string, a basic-only string and the delimiter by itself, then 1000
     * seeded random strings, so any failure can be reproduced from the seed in its message.
     */
    public static void selfTest(long seed) throws Exception {
        String input;
        String input2;

        try {
            // Empty string
            input = "";
            if (input.compareTo(decode(encode(input))) != 0)
                throw new Exception("Error with empty string");

            // ASCII
            input = "aBcDe";
            if (input.compareTo(decode(encode(input))) != 0)
                throw new Exception("Error with ASCII string");

            // Delimiter string
            input = "_";
            if (input.compareTo(decode(encode(input))) != 0)
                throw new Exception("Error with delimiter string");

            // Random strings
            int length;
            Random rand = new Random(seed);
            for (int ii = 0; ii < 1000; ii++) {
                // Lengths are 1..64 and chars are 0..0xFFFE, which can include unpaired
                // surrogates.
                length = Math.abs(rand.nextInt()) % 64 + 1;
                StringBuffer buf = new StringBuffer();
                for (int jj = 0; jj < length; jj++)
                    buf.append((char) (Math.abs(rand.nextInt()) % 0xFFFF));

                input = buf.toString();
                if (input.compareTo(decode(encode(input))) != 0)
                    throw new Exception("Error with random string " + seed);
            }

        } catch (ParseException e) {
            throw new Exception(e.getLocalizedMessage());
        }
    }

}
