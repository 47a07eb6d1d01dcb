package com.wm.util;

public class BrokerUtil
{

/**
 * isReservedWord compares with ==, which only matches if Name.create returns one shared instance
 * per string.
 */
private static Name[] RESERVED_WORDS =
         {
            Name.create("any"),
            Name.create("boolean"),
            Name.create("byte"),
            Name.create("char"),
            Name.create("const"),
            Name.create("date"),
            Name.create("double"),
            Name.create("enum"),
            Name.create("false"),
            Name.create("final"),
            Name.create("float"),
            Name.create("int"),
            Name.create("long"),
            Name.create("null"),
            Name.create("short"),
            Name.create("string"),
            Name.create("struct"),
            Name.create("true"),
            Name.create("typedef"),
            Name.create("unicode_char"),
            Name.create("unicode_string"),
            Name.create("union"),
            Name.create("unsigned")
         };

private static boolean isReservedWord(String word)
{
    // Lower-cased first, so "Int" and "INT" both count as reserved.
    Name normalizedWord = Name.create(word.toLowerCase());

    for(int i = 0; i < RESERVED_WORDS.length; i++)
    {
        if(RESERVED_WORDS[i] == normalizedWord)
            return true;
    }
    return false;
}

private static boolean isUnderscore(char c)
{
    // Several Unicode low-line forms all count as an underscore.
    return 
           (c == 0x005F || //  LOW LINE
            c == 0x0332 || //  COMBINING LOW LINE
            c == 0xFE33 || //  PRESENTATION FORM FOR VERTICAL LOW LINE
            c == 0xFE4E || //  CENTRELINE LOW LINE
            c == 0xFF3F);  //  FULLWIDTH LOW LINE
}

public static String retrieveEventID(byte[] data)
{
    if(data == null || data.length < 30)
        return null;

	// we need to adjust for the eventTypeName string,
	// which can be of arbitrary length.  First we read the
	// length of the string from the 2 bytes immediately
	// preceding the actual string, then adjust the offset
	// appropriately.
	int eventTypeNameLength = ((data[28] & 0x000000FF) << 8) |
		                      (data[29] & 0x000000FF);
	// Bytes 28 and 29 are a big-endian unsigned length. The name starts at 30, so this is the
	// index of its last byte.
	int offset = 29 + eventTypeNameLength;

	// round off to next doubleword boundary
	int diff = (offset + 1) % 4;

	// Rounds offset + 1 up to a multiple of 4. For example, length 10 gives offset 39, which is
	// unchanged, and length 11 gives 40 + 3 = 43.
	if (diff > 0)
	{
		offset += (4 - diff);
	}

	// make sure we have adequate data left in the buffer to
	// retrieve the eventID (including type - see below)
	if (data.length < offset + 9)
		return null;

    /** The eventID is an unsigned_8. Skip the type, getting just long. */
    long eventID = (
                      (
                        (
                           (data[offset + 1] & 0x000000FF) << 24 |
                           (data[offset + 2] & 0x000000FF) << 16 |
                           (data[offset + 3] & 0x000000FF) << 8 |
                           data[offset + 4] & 0x000000FF
                        )
                        & 0xffffffffL // high word
                      )

                      << 32 |

                      (
                        (
                           (data[offset + 5] & 0x000000FF) << 24 |
                           (data[offset + 6] & 0x000000FF) << 16 |
                           (data[offset + 7] & 0x000000FF) << 8 |
                           data[offset + 8] & 0x000000FF
                        )
                        & 0xffffffffL // low word, no sign extension
                      )
                    );

    // Eight big-endian bytes. Values of 2^63 or more print as negative.
    return Long.toString(eventID);
}

/**
 * name must be non-null. The rules are 1 to 255 characters, a first character that is neither a
 * digit nor an underscore, and only letters, digits or underscores.
 */
public static boolean validateFieldName(String name)
{
    boolean retval = false;
    char[] c = name.toCharArray();

    retval = c.length >= 1 && c.length <= 255;

    if(!retval)
        return retval;

    retval = !(Character.isDigit(c[0]) || isUnderscore(c[0]));

    if(!retval)
        return retval;

    for(int i = 0; i < c.length; i++)
    {
        retval = Character.isLetterOrDigit(c[i]) || isUnderscore(c[i]);

        if(!retval)
            return retval;
    }

    // Reserved words are 3 to 8, 12 or 14 characters long, so names of other lengths skip the
    // lookup.
    if((c.length > 2  && (c.length < 9 || c.length == 12 || c.length == 14)))
    {
        if(isReservedWord(name))
            return false;
    }

    return true;
}


}
