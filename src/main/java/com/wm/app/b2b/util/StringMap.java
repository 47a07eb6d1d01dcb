/*
 * Encodes and decodes short strings by shifting character codes within a fixed range, either 'A'
 * plus 35 or ' ' plus 94, using roll and unroll. It also reads typed fields out of decoded key
 * strings. extract runs merge, unfixnum, decode and unflatten, which are the counterparts of
 * split, fixnum, encode and flatten. mangle and unmangle form a separate 25-character chained
 * encoding. The Random field feeds every random character, and base and length are fixed by the
 * constructor and used by every shift.
 */
package com.wm.app.b2b.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class StringMap
{
    /**
     * base is the lowest character code in the working range, and length is the number of steps a
     * shift wraps by.
     */
    int base;

    int length;

    Random random = new Random();

    public StringMap() {
        this( true );
    }

    public StringMap( boolean usedates ) {
        if ( usedates ) {
            base = 'A';
            length = 35;
        } else {
            base = ' ';
            length = 94;
        }
    }

    /**
     * 
     * Return a String resulting from the shift.
     * 
     * Shift the characters of one string by another.
     * 
     */
    public String combine( String bit, String key ) {
        // Example with base 'A' and length 35: roll('C', 'D') = 67 + 68 - 65 = 70, which is 'F'.
        // Null input or unequal lengths give null.
        if ( bit == null || key == null )
            return null;

        if ( bit.length() != key.length() )
            return null;

        char last = 0;
        char cb[] = new char[bit.length()];

        for ( int i = 0; i < cb.length; i++ )
            cb[i] = (char) roll( bit.charAt( i ), key.charAt( i ) );

        return new String( cb );
    }

    /**
     * 
     * decode an encoded key.
     * 
     */

    public String decode( String secret ) {
        if ( secret == null )
            return null;

        // The first half is taken as the random part and the second half as the combined part. An
        // odd length makes the halves unequal, so split returns null; for example, length 5 splits
        // into 2 and 3 characters.
        String bit = secret.substring( 0, secret.length() / 2 );
        String key = secret.substring( secret.length() / 2 );

        return split( bit, key );
    }

    /**
     * 
     * encode a key.
     * 
     */
    public String encode( String str ) {
        if ( str == null )
            return null;

        // The output is twice the input length: n random characters followed by those same
        // characters combined with the input, so decode can recover the input from the first half.
        String bit = randomString( str.length() );

        return new StringBuffer().append( bit ).append( combine( bit, str ) ).toString();
    }

    /**
     * 
     * extract original key from garbled string.
     * 
     */
    public String extract( String secret ) {
        return unflatten( decode( unfixnum( merge( secret ) ) ) );
    }

    /**
     * Return the Character corresponding to the character encoded value.
     */
    private char fixchar( int i ) {
        if ( i > 'Z' )
            return (char) ( i - 43 );
        return (char) i;
    }

    /**
     * 
     * Shift all characters above "Z" down by 43, so "[" to "d" become "0" to
     * "9". Keep all other characters unchanged.
     */
    public String fixnum( String key ) {
        if ( key == null )
            return null;

        char newkey[] = new char[key.length()];

        for ( int i = 0; i < newkey.length; i++ )
            newkey[i] = fixchar( key.charAt( i ) );

        return new String( newkey );
    }

    public String flatten( String key ) {
        if ( key == null )
            return null;

        // Each character becomes two letters from 'A' to 'P', one for each base-16 digit. For
        // example, 'a' (97) gives 6 and 1, which become "GB".
        char newkey[] = new char[key.length() * 2];

        for ( int i = 0; i < key.length(); i++ ) {
            newkey[i * 2] = (char) ( key.charAt( i ) / 16 + 'A' );
            newkey[i * 2 + 1] = (char) ( key.charAt( i ) % 16 + 'A' );
        }

        return new String( newkey );
    }

    /**
     * 
     * return customer id encoded in a license key.
     * 
     */
    public int getCustID( String secret ) {
        // Only a 7-character key is accepted, and character 6 must repeat character 2 as a check.
        // Characters 2 and 3 form a 16-bit value: hi 1 and lo 2 give 258. Any failure returns 0.
        if ( secret == null )
            return 0;

        if ( secret.length() != 7 )
            return 0;

        int hi = secret.charAt( 2 );
        int lo = secret.charAt( 3 );
        int check = secret.charAt( 6 );

        if ( hi != check )
            return 0;

        return ( hi << 8 ) | lo;
    }

    /**
     * 
     * return date encoded in a demo license key.
     * 
     */
    public Date getDate( String secret ) {
        if ( secret == null )
            return null;

        if ( secret.length() != 5 )
            return null;

        Calendar c = Calendar.getInstance();
        // Character 4 is the year offset from 1900, character 3 the zero-based Calendar month and
        // character 2 the day. The time is set to 23:59:59 so that the key stays valid through the
        // whole day.
        c.set( 1900 + secret.charAt( 4 ), secret.charAt( 3 ), secret.charAt( 2 ), 23, 59, 59 );

        return c.getTime();
    }

    /**
     * 
     * return the IP address encoded in secret.
     * 
     */
    private byte[] getIP( String secret ) {
        // Only a 6-character key is accepted. Characters 2 to 5 become the four address bytes, and
        // the byte cast keeps just the low 8 bits of each character.
        if ( secret == null )
            return null;

        if ( secret.length() != 6 )
            return null;

        byte[] b = new byte[4];

        b[0] = (byte) secret.charAt( 2 );
        b[1] = (byte) secret.charAt( 3 );
        b[2] = (byte) secret.charAt( 4 );
        b[3] = (byte) secret.charAt( 5 );

        return b;
    }

    /**
     * 
     * return sequence number
     * 
     */
    public int getSeqID( String secret ) {
        if ( secret == null )
            return 0;

        if ( secret.length() != 7 )
            return 0;

        // Characters 4 and 5 form the number in the same way as getCustID, but no check character
        // is compared here.
        int hi = secret.charAt( 4 );
        int lo = secret.charAt( 5 );

        return ( hi << 8 ) | lo;
    }

    /**
     * 
     * return true if a demo key.
     * 
     */
    public boolean isDemo( String secret ) {
        if ( secret == null || secret.length() <= 0 )
            return false;

        if ( secret.charAt( 0 ) == 'd' )
            return true;

        return false;
    }

    /**
     * 
     * return true if the secret represents a valid key. Validate the key for
     * the use of this machine.
     * 
     */
    public boolean isValid( char c, String secret ) {
        if ( secret == null )
            return false;

        if ( secret.length() < 5 )
            return false;

        // A demo key skips the type check against c. It is valid only while its encoded date is
        // later than the current time.
        if ( isDemo( secret ) ) {
            Date now = new java.util.Date(); // current date

            Date date = getDate( secret ); // expiration date

            if ( date.getTime() > now.getTime() )
                return true;
        } else {
            // make sure it's the correct type
            if ( secret.charAt( 0 ) != c )
                return false;

            // type-specific checks, some bound to the local IP address
            if ( secret.charAt( 0 ) == 't' ) {
                // A "tk" key is bound to the local address, and a "t2" key only needs a nonzero
                // customer ID. Any other 't' key falls through to false.
                if ( secret.charAt( 1 ) == 'k' )
                    return matchLocalHost( secret );
                else if ( secret.charAt( 1 ) == '2' ) {
                    if ( getCustID( secret ) != 0 )
                        return true;
                    else
                        return false;
                }
            } else if ( secret.charAt( 0 ) == 's' )
                return matchLocalHost( secret );
            else if ( secret.charAt( 0 ) == 'b' )
                return matchLocalHost( secret );
            else if ( secret.charAt( 0 ) == 'e' )
                return matchLocalHost( secret );
            else if ( secret.substring( 0, 3 ).equals( "rt2" ) )
                return true;

            return false;
        }

        return false;
    }

    public String mangle( String str ) {
        if ( str == null || str.length() == 0 )
            return null;

        // The output is always 25 characters: 10 random chained characters, one character carrying
        // the length, up to 14 input characters, then random padding. Input longer than 14
        // characters is cut to 14.
        char buf[] = new char[25];
        int count = 0;
        int ch = nextChar(); // random start

        for ( int i = 0; i < 10; i++ ) {
            ch = roll( ch );
            buf[count++] = (char) ch;
        }

        int length = str.length();

        if ( length > 14 )
            length = 14;

        // This adds length to the previous character, so unmangle can recover it at index 10 as
        // buf[10] - base.
        ch = roll( ch, length + base );
        buf[count++] = (char) ch;

        for ( int i = 0; i < length; i++ ) {
            // Each output character is the previous one rolled by the input character, which is
            // why unmangle can undo each position using only its left neighbour.
            ch = roll( ch, str.charAt( i ) );
            buf[count++] = (char) ch;
        }

        while ( count < 25 ) {
            int nxt = nextChar();

            ch = roll( ch, nxt );
            buf[count++] = (char) ch;
        }

        return new String( buf );
    }

    private boolean matchLocalHost( String secret ) {
        try {
            byte[] h = getIP( secret );
            // The local address must have the same byte count as the four-byte key address, so a
            // 16-byte address fails here.
            byte[] b = InetAddress.getLocalHost().getAddress();

            if ( b.length != h.length )
                return false;

            boolean bad = false;

            for ( int i = 0; i < b.length; i++ )
                if ( b[i] != h[i] )
                    bad = true;

            if ( !bad )
                return true;

            // also accept the address stored in reverse byte order
            for ( int i = b.length; i > 0; i-- )
                if ( b[i - 1] != h[h.length - i] )
                    return false;

            return true;
        } catch ( UnknownHostException e ) {
            return false;
        }
    }

    /**
     * 
     * merge out noise. remove the spaces and check characters to get back the
     * original string.
     */
    public String merge( String in ) {
        if ( in == null )
            return null;

        // The input is read in groups of six: four data characters, a check character and a space.
        // crc adds up the data characters from a starting value of 1. At each check position it is
        // replaced by fixchar(crc % 35 + 'A'), so 'A' to 'Z' stay as they are and '[' to 'c'
        // become '0' to '8', and the value carries over into the next group. A wrong check
        // character or a missing space gives null.
        int crc = 1;
        StringBuffer sb = new StringBuffer();

        for ( int i = 0; i < in.length(); i++ ) {
            switch ( i % 6 ) {
            case 4:
                crc = (int) fixchar( crc % 35 + 'A' );
                if ( crc != in.charAt( i ) )
                    return null;
                break;

            case 5:
                if ( in.charAt( i ) != ' ' )
                    return null;
                break;

            default:
                crc += in.charAt( i );
                sb.append( in.charAt( i ) );
                break;
            }
        }

        return sb.toString();
    }

    private int nextChar() {
        // nextFloat is in [0, 1), so the result runs from base to base + length - 1.
        return (int) ( Math.abs( random.nextFloat() ) * length + base );
    }

    public String randomString( int nc ) {
        char cb[] = new char[nc];

        for ( int i = 0; i < cb.length; i++ )
            cb[i] = (char) nextChar();

        return new String( cb );
    }

    private int roll( int ch ) {
        return roll( ch, nextChar() );
    }

    private int roll( int ch, int nxt ) {
        ch += nxt - base;

        // Only one wrap is applied, and a sum exactly equal to base + length stays unwrapped. With
        // base 'A' and length 35, 98 rolled by 70 gives 103, which wraps to 68 ('D').
        if ( ch > base + length )
            ch -= length;

        return ch;
    }

    public String split( String bit ) {
        if ( bit == null )
            return null;

        StringBuffer sb = new StringBuffer();
        int crc = 1;

        // After every fourth character a check character and a space are added, using the same
        // chained crc that merge verifies. A final group of fewer than four characters gets no
        // check.
        for ( int i = 0; i < bit.length(); i++ ) {
            sb.append( bit.charAt( i ) );
            crc += bit.charAt( i );

            if ( i % 4 == 3 ) {
                crc = (int) fixchar( crc % 35 + 'A' );
                sb.append( (char) crc );
                sb.append( ' ' );
            }
        }

        return sb.toString();
    }

    private String split( String bit, String key ) {
        if ( bit == null || key == null )
            return null;

        if ( bit.length() != key.length() )
            return null;

        char last = 0;
        char ck[] = new char[bit.length()];

        // This reverses combine: each key character is unrolled by the random character that was
        // used to shift it.
        for ( int i = 0; i < ck.length; i++ )
            ck[i] = (char) unroll( key.charAt( i ), bit.charAt( i ) );

        return new String( ck );
    }

    /**
     * Return the Character corresponding to the character encoded value.
     */
    private char unfixchar( int i ) {
        // This reverses fixchar: for example, '0' (48) becomes '[' (91).
        if ( i < 'A' )
            return (char) ( i + 43 );
        return (char) i;
    }

    /**
     * 
     * Reverse fixnum: shift all characters below "A" up by 43. Keep all other
     * characters unchanged.
     */
    public String unfixnum( String key ) {
        if ( key == null )
            return null;

        char newkey[] = new char[key.length()];

        for ( int i = 0; i < newkey.length; i++ )
            newkey[i] = unfixchar( key.charAt( i ) );

        return new String( newkey );
    }

    public String unflatten( String key ) {
        if ( key == null )
            return null;

        char oldkey[] = new char[key.length() / 2];

        // Each pair of letters is rebuilt as 16 * high + low, so "GB" returns 'a'. An odd trailing
        // character is ignored.
        for ( int i = 0; i < oldkey.length; i++ )
            oldkey[i] = (char) ( 16 * ( key.charAt( i * 2 ) - 'A' ) + ( key.charAt( i * 2 + 1 ) - 'A' ) );

        return new String( oldkey );
    }

    /**
     * Recover the string garbled by mangle.
     */
    public String unmangle( String str ) {
        if ( str == null || str.length() != 25 )
            return null;

        StringBuffer sb = new StringBuffer();
        char buf[] = new char[25];

        // This runs from right to left, and each position is unrolled by the previous encoded
        // character. buf[0] is never filled because index 0 has no left neighbour and holds no
        // data.
        for ( int count = 24; count > 0; count-- ) {
            int ch = str.charAt( count );

            buf[count] = (char) unroll( ch, str.charAt( count - 1 ) );
        }

        // Example: if buf[10] is base + 5, the five characters at indices 11 to 15 are returned.
        int length = buf[10] - base;

        for ( int i = 11; i < 11 + length; i++ )
            sb.append( buf[i] );

        return sb.toString();
    }

    private int unroll( int ch, int nxt ) {
        // This is the inverse of roll: it subtracts the shift and adds length once if the result
        // falls below base.
        ch -= nxt - base;

        if ( ch < base )
            ch += length;

        return ch;
    }

}
