/*
 * Converts between bytes and Base32 text. encode packs each group of five bytes into eight
 * characters of the A-Z, 2-7 alphabet and writes a short final group without padding. decode
 * reverses this and refuses any length, character or trailing bits that encode could not have
 * produced. Both methods work through each group in straight-line steps, carrying the leftover
 * bits of one byte or character into the next. Every decode error raises a ParseException whose
 * text comes from the Base32Messages bundle.
 */
package com.wm.g11n.text;

import java.text.ParseException;
import java.util.ResourceBundle;

/**
 * Base32 encoder and decoder for use with the ACE coders. Encoding uses the alphabet A-Z, 2-7
 * and writes no padding; decoding accepts letters in either case.
 */
public class Base32 {

    /**
     * A character's position in this string is the 5-bit value it stands for, and encode indexes
     * it directly.
     */
    private static final String base32Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    // value of each character, indexed by character code minus 50 ('2'); -1 marks invalid ones
    private static final byte[] base32Lookup =
    {
        26, 27, 28, 29, 30, 31, -1, -1,         /* 50-57 */
        -1, -1, -1, -1, -1, -1, -1,             /* 58-64 */
         0,  1,  2,  3,  4,  5,  6,  7,         /* 65-72 */
         8,  9, 10, 11, 12, 13, 14, 15,         /* 73-80 */
        16, 17, 18, 19, 20, 21, 22, 23,         /* 81-88 */
        24, 25, -1, -1, -1, -1, -1, -1,         /* 89-96 */
         0,  1,  2,  3,  4,  5,  6,  7,         /* 97-104 */
         8,  9, 10, 11, 12, 13, 14, 15,         /* 105-112 */
        16, 17, 18, 19, 20, 21, 22, 23,         /* 113-120 */
        24, 25                                  /* 121-122 */
    };

    /**
     * Each pass of the loop rebuilds one five-byte group; the group may stop after its second,
     * fourth, fifth or seventh character, matching the partial groups encode writes.
     */
    public static byte[] decode( String base32Data ) throws ParseException
    {
        // A final group of n bytes is written as ceil(8n/5) characters, that is 2, 4, 5 or 7, so
        // only remainders 0, 2, 4, 5 and 7 are accepted; refusing the rest up front also keeps the
        // two unconditional reads at the start of each pass inside the string.
        switch( base32Data.length() % 8 )
        {
            // these lengths can't come out of the encoder
            case 1:
            case 3:
            case 6:
                thowParseExeption("errorCanonicalLength");
                break;
            default:
                break;
        }

        // The division rounds down and drops the zero fill bits: 7 characters give 35/8 = 4 bytes,
        // and 2 give 10/8 = 1.
        byte[] decoded = new byte[ base32Data.length() * 5 / 8 ];
        int iEncoded;
        int iDecoded;

        iEncoded = 0;
        iDecoded = 0;
        while( iEncoded < base32Data.length() )
        {
            // The table starts at character code 50, so subtracting 50 indexes it; codes below 50
            // or beyond its end are rejected before the lookup.
            int index = base32Data.charAt( iEncoded++ ) - 50;
            if( index < 0 || index >= base32Lookup.length )
                thowParseExeption("errorInvalidChar");
            byte value = base32Lookup[ index ];
            if( value == -1 )
                thowParseExeption("errorInvalidChar");
            // The first character's 5 bits fill the top of the first byte.
            byte octet1 = (byte)( value << 3 );

            index = base32Data.charAt( iEncoded++ ) - 50;
            if( index < 0 || index >= base32Lookup.length )
                thowParseExeption("errorInvalidChar");
            value = base32Lookup[ index ];
            if( value == -1 )
                thowParseExeption("errorInvalidChar");
            // The top 3 of the second character's bits complete the first byte, and its low 2 bits
            // start the second byte.
            decoded[ iDecoded++ ] = (byte)( octet1 | (byte)( value >> 2 ) );
            // Trace for "ME": 12<<3 = 96 plus 4>>2 = 1 gives byte 97, leaving (4&3)<<6 = 0, so
            // stopping after two characters is accepted; "MF" leaves a nonzero bit and fails.
            byte octet2 = (byte)( ( value & 0x03 ) << 6 );

            // the input may end here
            if( iEncoded >= base32Data.length() )
            {
                // this is an invalid canonical end, since padding bits are not 0
                if( octet2 != 0 )
                    thowParseExeption("errorCanonicalEnd");
                break;
            }

            index = base32Data.charAt( iEncoded++ ) - 50;
            if( index < 0 || index >= base32Lookup.length )
                thowParseExeption("errorInvalidChar");
            value = base32Lookup[ index ];
            if( value == -1 )
                thowParseExeption("errorInvalidChar");
            // The third character's 5 bits sit in the middle of the second byte, below its top 2
            // bits.
            octet2 = (byte)( octet2 | (byte)( value << 1 ) );

            index = base32Data.charAt( iEncoded++ ) - 50;
            if( index < 0 || index >= base32Lookup.length )
                thowParseExeption("errorInvalidChar");
            value = base32Lookup[ index ];
            if( value == -1 )
                thowParseExeption("errorInvalidChar");
            // The fourth character's top bit ends the second byte, and its low 4 bits begin the
            // third.
            decoded[ iDecoded++ ] = (byte)( octet2 | ( value >> 4 ) );
            octet2 = (byte)( ( value & 0x0f ) << 4 );

            // the input may end here
            if( iEncoded >= base32Data.length() )
            {
                // this is an invalid canonical end, since padding bits are not 0
                if( octet2 != 0 )
                    thowParseExeption("errorCanonicalEnd");
                break;
            }

            index = base32Data.charAt( iEncoded++ ) - 50;
            if( index < 0 || index >= base32Lookup.length )
                thowParseExeption("errorInvalidChar");
            value = base32Lookup[ index ];
            if( value == -1 )
                thowParseExeption("errorInvalidChar");
            // The fifth character's top 4 bits close the third byte, and its last bit starts the
            // fourth.
            decoded[ iDecoded++ ] = (byte)( octet2 | (byte)( value >> 1 ) );
            byte octet3 = (byte)( ( value & 0x01 ) << 7 );

            // the input may end here
            if( iEncoded >= base32Data.length() )
            {
                // this is an invalid canonical end, since padding bits are not 0
                if( octet3 != 0 )
                    thowParseExeption("errorCanonicalEnd");
                break;
            }

            index = base32Data.charAt( iEncoded++ ) - 50;
            if( index < 0 || index >= base32Lookup.length )
                thowParseExeption("errorInvalidChar");
            value = base32Lookup[ index ];
            if( value == -1 )
                thowParseExeption("errorInvalidChar");
            // The sixth character fills the next 5 bits of the fourth byte.
            octet3 = (byte)( octet3 | (byte)( value << 2 ) );

            index = base32Data.charAt( iEncoded++ ) - 50;
            if( index < 0 || index >= base32Lookup.length )
                thowParseExeption("errorInvalidChar");
            value = base32Lookup[ index ];
            if( value == -1 )
                thowParseExeption("errorInvalidChar");
            // The seventh character's top 2 bits end the fourth byte, and its low 3 bits start the
            // fifth.
            decoded[ iDecoded++ ] = (byte)( octet3 | (byte)( value >> 3 ) );
            byte octet4 = (byte)( ( value & 0x07 ) << 5 );

            // the input may end here
            if( iEncoded >= base32Data.length() )
            {
                // this is an invalid canonical end, since padding bits are not 0
                if( octet4 != 0 )
                    thowParseExeption("errorCanonicalEnd");
                break;
            }

            index = base32Data.charAt( iEncoded++ ) - 50;
            if( index < 0 || index >= base32Lookup.length )
                thowParseExeption("errorInvalidChar");
            value = base32Lookup[ index ];
            if( value == -1 )
                thowParseExeption("errorInvalidChar");
            // The eighth character supplies the final 5 bits of the fifth byte, completing a full
            // group with no leftover bits to check.
            decoded[ iDecoded++ ] = (byte)( octet4 | value );
        }

        return decoded;
    }

    /**
     * Writes 8 characters for each 5 bytes; a short final group ends with one character holding
     * the leftover bits shifted up and zero-filled, which is the ending decode checks for. An
     * empty array gives an empty string.
     */
    public static String encode( byte[] toEncode )
    {
        // (8n+4)/5 is ceil(8n/5), the exact output length: 1 byte gives 2 characters and 4 bytes
        // give 7.
        StringBuffer base32Data = new StringBuffer( ( toEncode.length * 8 + 4 ) / 5 );
        int iEncoded;

        iEncoded = 0;
        while( iEncoded < toEncode.length )
        {
            // Masking with 0x0ff turns the signed byte into 0-255, so the right shifts bring in no
            // sign bits.
            int octet1 = toEncode[ iEncoded++ ] & 0x0ff;

            base32Data.append( base32Chars.charAt( octet1 >> 3 ) );
            // Trace for byte 97: charAt(97>>3 = 12) writes 'M', and pending (97&7)<<2 = 4 later
            // writes 'E', so {97} encodes as "ME".
            int pending = ( octet1 & 0x07 ) << 2;

            if( iEncoded >= toEncode.length )
            {
                base32Data.append( base32Chars.charAt( pending ) );
                // no padding needed!
                break;
            }

            int octet2 = toEncode[ iEncoded++ ] & 0x0ff;

            // The second byte's top 2 bits join the pending 3, the next 5 form one character, and
            // its lowest bit is carried.
            base32Data.append( base32Chars.charAt( pending | ( octet2 >> 6 ) ) );
            base32Data.append( base32Chars.charAt( ( octet2 >> 1 ) & 0x1f ) );
            pending = ( octet2 & 0x01 ) << 4;

            if( iEncoded >= toEncode.length )
            {
                base32Data.append( base32Chars.charAt( pending ) );
                break;
            }

            int octet3 = toEncode[ iEncoded++ ] & 0x0ff;

            // The carried bit plus the third byte's top 4 bits make one character, and its low 4
            // bits are carried.
            base32Data.append( base32Chars.charAt( pending | ( octet3 >> 4 ) ) );
            pending = ( octet3 & 0x0f ) << 1;

            if( iEncoded >= toEncode.length )
            {
                base32Data.append( base32Chars.charAt( pending ) );
                break;
            }

            int octet4 = toEncode[ iEncoded++ ] & 0x0ff;

            // The carried 4 bits plus the fourth byte's top bit make one character, the next 5
            // another, and its low 2 bits are carried.
            base32Data.append( base32Chars.charAt( pending | ( octet4 >> 7 ) ) );
            base32Data.append( base32Chars.charAt( ( octet4 >> 2 ) & 0x1f ) );
            pending = ( octet4 & 0x03 ) << 3;

            if( iEncoded >= toEncode.length )
            {
                base32Data.append( base32Chars.charAt( pending ) );
                break;
            }

            int octet5 = toEncode[ iEncoded++ ] & 0x0ff;

            // The carried 2 bits plus the fifth byte's top 3 bits make one character, and its low
            // 5 bits make the last, so a full group carries nothing forward.
            base32Data.append( base32Chars.charAt( pending | ( octet5 >> 5 ) ) );
            base32Data.append( base32Chars.charAt( octet5 & 0x1f ) );
        }

        return base32Data.toString();
    }

    /**
      * Throw a ParseException with the message for the name passed in.
      *
      * @param name the key to look up in the GLX specific error message resource bundle
      *
      * @throws ParseException - always. This lets the caller know that there was a fault in
      *  handling a given Base32 encoded text block.
      *
      */
     protected static void thowParseExeption(String name) throws ParseException {
      // The message is looked up by the given key, and the error offset is 0 whatever position in
      // the input caused the failure.
      ResourceBundle rb = ResourceBundle.getBundle("com.wm.g11n.resources.Base32Messages");
      if (rb != null) {
        throw new ParseException(rb.getString(name),0);
      } else {
        throw new ParseException("Error in Base32 decoding",0);
      }
     }

}
