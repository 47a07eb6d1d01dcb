/*
 * Encodes a string as one byte per character, with two escapes. Characters at or above 0xFF become
 * a backslash, a u and four lowercase hex digits. A literal backslash followed by u in the text is
 * doubled, so decode can tell the two apart, and decode reverses both escapes. The forNames flag,
 * fixed at construction, picks a short length prefix with startTag/endTag framing, or an int
 * length that includes its own four bytes with startField/endField framing.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;

public class StringValueCoder
    extends BrokerBaseTypeCoder
    implements IBrokerSimpleTypeCoder
{
    private boolean forNames;

    private static final byte ascii0 = 0x30;
    private static final byte asciia = 0x61;
    private static final byte asciib = 0x5c;
    private static final byte asciiu = 0x75;
    /**
     * The wire form of a literal backslash followed by u in the text: that pair written twice.
     */
    private static final byte[] escesc = {asciib, asciiu, asciib, asciiu};
    /**
     * Lowercase hex digits indexed by nibble value, read back by hexCharToInt.
     */
    private static final byte[] hex = {ascii0, ascii0 + 1, ascii0 + 2, ascii0 + 3, ascii0 + 4, ascii0 + 5, ascii0 + 6, ascii0 + 7, ascii0 + 8, ascii0 + 9, asciia, asciia + 1, asciia + 2, asciia + 3, asciia + 4, asciia + 5};

    private static final String DEFAULT = new String();
    private static final int WIRE_SIZE = -1; // variable length

    public StringValueCoder() {
        this(false);
    } // ctor

    public StringValueCoder(boolean forNames) {
        super(DEFAULT, WIRE_SIZE);
        this.forNames = forNames;
    } // ctor

    public Object decode(BytePoolReader reader) {
	if (_verbose) {
	    log(new StringBuffer("decode ( position=")
		.append(reader.getPosition())
		.append(")")
		.toString());
	}

        // For names the short is the byte count itself; otherwise the int also counts its four
        // prefix bytes.
        int len = this.forNames
            ? reader.readShort()
            : reader.readInt() - 4;

	if (_verbose) {
	    log(new StringBuffer("decode ( length=")
		.append(len)
		.append(")")
		.toString());
        }

        int pos = 0;
        byte[] b = new byte[len];
        char[] ch = new char[len];

        reader.read(b);

	if (_verbose) {
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < b.length; ++i) {
		buf.append(Integer.toHexString(b[i] & 0xFF));
		buf.append(' ');
	    }
	    log(new StringBuffer("tag=").append(buf.toString()).toString());
	}

        for (int i = 0; i < len; ++i) {
            // The check i < len - 3 keeps b[i + 3] in range before testing for the doubled
            // backslash-u pair.
            if ((b[i] == asciib) && (i < len - 3) && (b[i + 1] == asciiu)) {
                if ((b[i + 2] == asciib) && (b[i + 3] == asciiu)) {
                    ch[pos++] = '\\';
                    ch[pos++] = 'u';
                    i += 3;
                }
                else if (i < len - 5) {
                    // A six-byte escape whose last four bytes are hex digits, e.g. digits 2, 0, a,
                    // c give nibbles 2, 0, 10, 12 and the character 0x20AC.
                    ch[pos++] = (char)((hexCharToInt(b[i + 2]) << 12)
                                       | (hexCharToInt(b[i + 3]) << 8)
                                       | (hexCharToInt(b[i + 4]) << 4)
                                       | (hexCharToInt(b[i + 5])));
                    i += 5;
                } else {
                    // Fewer than six bytes remain, so the backslash is kept as is and the u is
                    // copied on the next pass.
                    ch[pos++] = (char)(b[i] & 0xFF);
                }
            } else {
                ch[pos++] = (char)(b[i] & 0xFF);
            }
        }


        String str;
        // Escapes make the text shorter than the byte count, so the characters are copied into an
        // exact-length array.
        if (pos < len) {
            char[] nch = new char[pos];
            System.arraycopy(ch, 0, nch, 0, nch.length);
            str = new String(nch);
        } else {
            str = new String(ch);
        }

	if (_verbose) {
	    log(new StringBuffer("decoded tag is \"").append(str).append("\"").toString());
	}
        return str;

    } // decode

    public void encode(BytePoolWriter writer, Object data) {
        String str = data.toString();
        int strlen = str.length();
        char[] ch = new char[strlen];
        str.getChars(0, strlen, ch, 0);
        boolean isExtended = false;

        // A first pass decides whether any escape is needed; if none is, all bytes are written in
        // one call.
        for (int i = 0; i < strlen; i++)
        {
            if (ch[i] < 0 || ch[i] > 0xFF
                || (ch[i] == '\\' && i < strlen - 1 && ch[i + 1] == 'u'))
            {
                isExtended = true;
                break;
            }
        }
        if (this.forNames)
            writer.startTag();
        else
            writer.startField();

        if (!isExtended)
        {
            byte[] b = new byte[strlen];
            for (int i = 0; i < b.length; ++i)
            {
                b[i] = (byte)ch[i];
            }
            writer.write(b);
        }
        else // have to do the extended thing (escaped unicode)
        {
            int i = 0;
            for (; i < strlen; i++)
            {
                // In this branch every character at or above 0xFF is escaped, splitting it into
                // four nibbles from the highest down.
                if (ch[i] < 0 || ch[i] >= 0xFF)
                {
                    writer.writeByte(asciib);
                    writer.writeByte(asciiu);
                    writer.writeByte(hexChar((ch[i] >> 12) & 0xF));
                    writer.writeByte(hexChar((ch[i] >> 8) & 0xF));
                    writer.writeByte(hexChar((ch[i] >> 4) & 0xF));
                    writer.writeByte(hexChar(ch[i] & 0xF));
                }
                else if (ch[i] == '\\' && i < strlen-1 && ch[i+1] == 'u') {
                    writer.write(escesc);
                    // Skips the u already covered by the doubled pair.
                    ++i;
                }
                else
                {
                    writer.writeByte(ch[i] & 0xFF);
                }
            }
        }

        if (this.forNames)
            writer.endTag();
        else
            writer.endField();

    } // encode

    public int getBrokerType() {
        return 65;
    } // getBrokerType

    public int getCoderType() {
        return 1;
    } // getCoderType

    public Class getJavaClass() {
        return String.class;
    } // getJavaClass

    private int hexChar(int val)
    {
        return hex[val];
    } // hexChar

    /**
     * Maps the digits and lowercase a-f written by hexChar back to 0-15.
     */
    private int hexCharToInt(byte b)
    {
        int ch = b & 0xFF;
        if (ch >= 0x61)
            return ch - asciia + 10;
        else
            return ch - ascii0;
    } // hexCharToInt

    protected static void log(String msg) {
	System.out.println(new StringBuffer("\\TAG-coder\\ > ")
	    .append(msg)
	    .toString());
    } // log

}
