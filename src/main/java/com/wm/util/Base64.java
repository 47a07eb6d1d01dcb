package com.wm.util;

import java.io.UnsupportedEncodingException;

/**
 * The base64 encoding class.
 *
 */
public class Base64
{

private Base64()
{
}

/**
 * Indexed by a 6-bit value, 0 to 63, giving the output character code.
 */
static final int[] enc =
{   65,  66,  67,  68,  69,  70,  71,  72,  73,  74,  75,  76,  77,
    78,  79,  80,  81,  82,  83,  84,  85,  86,  87,  88,  89,  90,
    97,  98,  99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109,
   110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122,
    48,  49,  50,  51,  52,  53,  54,  55,  56,  57,  43,  47
};

static final int x = -1;
/**
 * Indexed by a byte masked to 0..255. x (-1) marks bytes that decode skips, and 99 marks padding,
 * which ends decoding.
 */
static final int[] dec =
{   x, //  0
    x, //  1
    x, //  2
    x, //  3
    x, //  4
    x, //  5
    x, //  6
    x, //  7
    x, //  8
    x, //  9
    x, // 10
    x, // 11
    x, // 12
    x, // 13
    x, // 14
    x, // 15
    x, // 16
    x, // 17
    x, // 18
    x, // 19
    x, // 20
    x, // 21
    x, // 22
    x, // 23
    x, // 24
    x, // 25
    x, // 26
    x, // 27
    x, // 28
    x, // 29
    x, // 30
    x, // 31
    x, // 32
    x, // 33
    x, // 34
    x, // 35
    x, // 36
    x, // 37
    x, // 38
    x, // 39
    x, // 40
    x, // 41
    x, // 42
   62, // 43 '+'
    x, // 44
    x, // 45
    x, // 46
   63, // 47 '/'
   52, // 48 '0'
   53, // 49 '1'
   54, // 50 '2'
   55, // 51 '3'
   56, // 52 '4'
   57, // 53 '5'
   58, // 54 '6'
   59, // 55 '7'
   60, // 56 '8'
   61, // 57 '9'
    x, // 58
    x, // 59
    x, // 60
   99, // 61 '='
    x, // 62
    x, // 63
    x, // 64
    0, // 65 'A'  0
    1, // 66 'B'  1
    2, // 67 'C'  2
    3, // 68 'D'  3
    4, // 69 'E'  4
    5, // 70 'F'  5
    6, // 71 'G'  6
    7, // 72 'H'  7
    8, // 73 'I'  8
    9, // 74 'J'  9
   10, // 75 'K' 10
   11, // 76 'L' 11
   12, // 77 'M' 12
   13, // 78 'N' 13
   14, // 79 'O' 14
   15, // 80 'P' 15
   16, // 81 'Q' 16
   17, // 82 'R' 17
   18, // 83 'S' 18
   19, // 84 'T' 19
   20, // 85 'U' 20
   21, // 86 'V' 21
   22, // 87 'W' 22
   23, // 88 'X' 23
   24, // 89 'Y' 24
   25, // 90 'Z' 25
    x, // 91
    x, // 92
    x, // 93
    x, // 94
    x, // 95
    x, // 96
   26, // 97 'a' 26
   27, // 98 'b' 27
   28, // 99 'c' 28
   29, // 100 'd' 29
   30, // 101 'e' 30
   31, // 102 'f' 31
   32, // 103 'g' 32
   33, // 104 'h' 33
   34, // 105 'i' 34
   35, // 106 'j' 35
   36, // 107 'k' 36
   37, // 108 'l' 37
   38, // 109 'm' 38
   39, // 110 'n' 39
   40, // 111 'o' 40
   41, // 112 'p' 41
   42, // 113 'q' 42
   43, // 114 'r' 43
   44, // 115 's' 44
   45, // 116 't' 45
   46, // 117 'u' 46
   47, // 118 'v' 47
   48, // 119 'w' 48
   49, // 120 'x' 49
   50, // 121 'y' 50
   51, // 122 'z' 51
    x, // 123
    x, // 124
    x, // 125
    x, // 126
    x, // 127
    x, // 128
    x, // 129
    x, // 130
    x, // 131
    x, // 132
    x, // 133
    x, // 134
    x, // 135
    x, // 136
    x, // 137
    x, // 138
    x, // 139
    x, // 140
    x, // 141
    x, // 142
    x, // 143
    x, // 144
    x, // 145
    x, // 146
    x, // 147
    x, // 148
    x, // 149
    x, // 150
    x, // 151
    x, // 152
    x, // 153
    x, // 154
    x, // 155
    x, // 156
    x, // 157
    x, // 158
    x, // 159
    x, // 160
    x, // 161
    x, // 162
    x, // 163
    x, // 164
    x, // 165
    x, // 166
    x, // 167
    x, // 168
    x, // 169
    x, // 170
    x, // 171
    x, // 172
    x, // 173
    x, // 174
    x, // 175
    x, // 176
    x, // 177
    x, // 178
    x, // 179
    x, // 180
    x, // 181
    x, // 182
    x, // 183
    x, // 184
    x, // 185
    x, // 186
    x, // 187
    x, // 188
    x, // 189
    x, // 190
    x, // 191
    x, // 192
    x, // 193
    x, // 194
    x, // 195
    x, // 196
    x, // 197
    x, // 198
    x, // 199
    x, // 200
    x, // 201
    x, // 202
    x, // 203
    x, // 204
    x, // 205
    x, // 206
    x, // 207
    x, // 208
    x, // 209
    x, // 210
    x, // 211
    x, // 212
    x, // 213
    x, // 214
    x, // 215
    x, // 216
    x, // 217
    x, // 218
    x, // 219
    x, // 220
    x, // 221
    x, // 222
    x, // 223
    x, // 224
    x, // 225
    x, // 226
    x, // 227
    x, // 228
    x, // 229
    x, // 230
    x, // 231
    x, // 232
    x, // 233
    x, // 234
    x, // 235
    x, // 236
    x, // 237
    x, // 238
    x, // 239
    x, // 240
    x, // 241
    x, // 242
    x, // 243
    x, // 244
    x, // 245
    x, // 246
    x, // 247
    x, // 248
    x, // 249
    x, // 250
    x, // 251
    x, // 252
    x, // 253
    x, // 254
    x, // 255
};

/**
 * Returns false when either array is null, including when both are.
 */
static boolean compare(byte[] b1, byte[] b2)
{
    if (b1 == null || b2 == null)
	return false;

    if (b1.length != b2.length)
	return false;

    for (int i = 0; i < b1.length; i++)
	if (b1[i] != b2[i])
	    return false;
    
    return true;
}

/**
 * Decodes a base64 encoded String to a String built from the decoded
 * bytes using the network string representation.
 * @param str the base64 string to decode
 * @return String the decoded string
 */
public static final String decode(String str)
{
    // Null or empty input gives null, not an empty string.
    if (str == null || str.length() == 0)
	return null;

    byte[] data = EncUtil.getNetBytes(str);
    return EncUtil.getNetString(decode(data));
}

/**
 * Decodes a base64 encoded String to a String built from the decoded
 * bytes using the given character set encoding.
 * @param str the base64 string to decode
 * @param encoding the character set encoding of the decoded bytes
 * @return String the decoded string
 */
public static final String decode(String str, String encoding)
{
    String ret = null;
    if (str == null || str.length() == 0)
	return null;

    byte[] data = EncUtil.getNetBytes(str);
    try
    {
        ret = new String(decode(data), encoding);
    }
    catch(UnsupportedEncodingException ex)
    {
        ret = EncUtil.getNetString(decode(data));
    }
    return ret;
}

/**
 * Decodes a byte[] containing characters in the base-64 alphabet to a
 * byte[] containing raw bytes.
 *
 * @param data the byte[] to decode, containing characters in the base-64 alphabet.
 * @return byte[] containing the decoded data bytes
 */
public static final byte[] decode(byte[] data)
{
    if (data == null || data.length == 0)
	return null;

    int dpos = 0;
    // Sized at 3/4 of the input. Skipped bytes and padding make the real output shorter, so it is
    // trimmed at the end. For example, 8 input bytes give room for 6.
    byte[] dest = new byte[(int)(data.length * 0.75)];
    int slen = data.length;
    int spos = 0;
    int dstate = 0;

    while (spos < slen)
    {
        int char1, char2;
        while ((char1 = dec[data[spos++] & 0xFF]) == -1 && spos < slen);
        if (spos >= slen)
            break;
        // char2 is only peeked, not consumed, so the next pass starts on it. States 0, 1 and 2
        // take the pairs (c0,c1), (c1,c2) and (c2,c3). State 2 then steps past c3, whose 6 bits
        // are all used.
        while ((char2 = dec[data[spos] & 0xFF]) == -1)
        {
            if (++spos >= slen)
            {
                // A last character with no partner is treated as padding and ends decoding.
                char2 = 99;
                break;
            }
        }
        // Everything after the first padding character is ignored.
        if (char1 == 99 || char2 == 99)
            break;
        switch(dstate) 
        {
        case 0:
            // The byte cast keeps 8 bits: 6 from char1 and the top 2 of char2. For example, 19 and
            // 22 give 76 | 1 = 77.
            dest[dpos++] = (byte)(char1 << 2 | char2 >> 4);
            break;
        case 1:
            dest[dpos++] = (byte)(char1 << 4 | char2 >> 2);
            break;
        case 2:
            dest[dpos++] = (byte)(char1 << 6 | char2);
            spos++;
            break;
        }
        if (++dstate == 3)
            dstate = 0;
    }
    if (dpos < dest.length)
    {
        byte[] sdest = new byte[dpos];
        System.arraycopy(dest, 0, sdest, 0, dpos);
        return sdest;
    }
    return dest;
}

/**
 * Decodes a base64 encoded String to a String built from the decoded
 * bytes as UTF8.
 * @param str the base64 string to decode
 * @return String the decoded string
 */
public static final String decodeUTF8(String str)
{
    String ret = null;
    if (str == null || str.length() == 0)
	return null;

    byte[] data = EncUtil.getNetBytes(str);
    try
    {
        // If this charset is unsupported, ret stays null.
        ret = new String(decode(data), "UTF8");
    }
    catch(UnsupportedEncodingException ex)
    { }
    return ret;
}

/**
 * Encodes a String to a String containing characters in the base-64
 * alphabet, using the network string representation of str.
 *
 * @param str the String to encode
 * @return String containing the encoded data
 */
public static final String encode(String str)
{
    if (str == null || str.length() == 0)
	return null;

    byte[] data = EncUtil.getNetBytes(str);
    return EncUtil.getNetString(encode(data));
}

/**
 * Falls back to the network bytes when charsetName is unsupported.
 */
public static final String encode(String str, String charsetName)
{
    if (str == null || str.length() == 0)
	return null;

    byte[] data = null;
    try
    {
         data = str.getBytes(charsetName);
    }
    catch(UnsupportedEncodingException ex)
    {
        data = EncUtil.getNetBytes(str);
    }
    return EncUtil.getNetString(encode(data));
}

/**
 * Encodes a byte[] containing unencoded data to a byte[] containing
 * characters in the base-64 alphabet.
 *
 * @param data the byte[] to encode, containing the raw data bytes.
 * @return byte[] containing the encoded data bytes
 */
public static final byte[] encode(byte[] data)
{
    // Inserts CRLF line breaks by default.
    return encode(data, true);
}

/**
 * Encodes a byte[] containing unencoded data to a byte[] containing
 * characters in the base-64 alphabet. Optionally the additional new-line
 * characters CRLF are returned after every 76 bytes of encoded data;
 *
 * @param data the byte[] to encode, containing the raw data bytes.
 * @param useNL indicating if CRLF line breaks are inserted
 * @return byte[] containing the encoded data bytes
 */
public static final byte[] encode(byte[] data, boolean useNL)
{
    if (data == null)
	return null;

    int lpos = 0;
    int spos = 0;
    int slen = data.length;
    int dpos = 0;
    int dstate = 0;
    // Gives 4 output characters per 3 input bytes, rounded up, so 10 bytes give 16. Line breaks
    // add 2 bytes per full 76 characters, so 57 bytes give 76 + 2 = 78.
    int dlen = ((slen + 2) / 3) * 4;
    if (useNL)
	dlen += (dlen / 76) * 2;
    byte[] dest = new byte[dlen];

    while (spos < slen)
    {
        switch(dstate)
        {
        case 0:
            // >> sign-extends a negative byte. The masks keep only the intended bits.
            dest[dpos++] = (byte)enc[(data[spos] >> 2) & 0x3F];
            break;
        case 1:
            // When spos is the last byte, its low 2 bits are emitted with zero fill followed by
            // two '='. For example, 1 input byte gives 4 characters.
            if (spos + 1 >= slen)
            {
                dest[dpos++] = (byte)enc[(data[spos] << 4) & 0x30];
                dest[dpos++] = 0x3D; // =
                dest[dpos++] = 0x3D; // =
                lpos++;
            }
            else
                dest[dpos++] = (byte)enc[(data[spos] << 4) & 0x30 |
                                         (data[spos + 1] >> 4) & 0xF];
            spos++;
            break;
        case 2:
            if (spos + 1 >= slen)
            {
                dest[dpos++] = (byte)enc[(data[spos] << 2) & 0x3C];
                dest[dpos++] = 0x3D; // =
            }
            else
                dest[dpos++] = (byte)enc[(data[spos] << 2) & 0x3C |
                                         (data[spos + 1] >> 6) & 0x3];
            spos++;
            break;
        // Four states use 3 source bytes. Only states 1, 2 and 3 advance spos.
        case 3:
            dest[dpos++] = (byte)enc[data[spos] & 0x3F];
            spos++;
            break;
        }
        if (++dstate == 4)
            dstate = 0;
        // With useNL, CRLF follows every 76 encoded characters.
        if (++lpos == 76 && useNL)
        {
            lpos = 0;
            dest[dpos++] = 0x0D; // CR
            dest[dpos++] = 0x0A; // LF
        }
    }
    if (++lpos == 76 && useNL)
    {
        dest[dpos++] = 0x0D; // CR
        dest[dpos++] = 0x0A; // LF
    }
    return dest;
}

/**
 * Encodes a String to a String containing characters in the base-64
 * alphabet based on the UTF8 representation of the characters in the
 * String str parameter.
 *
 * @param str the String to encode
 * @return String containing the encoded data
 */
public static final String encodeUTF8(String str)
{
    if (str == null || str.length() == 0)
	return null;

    byte[] data = null;
    try
    {
        data = str.getBytes("UTF8");
    }
    catch(UnsupportedEncodingException ex)
    {}
    return EncUtil.getNetString(encode(data));
}
}
