/*
 * Validates a typed authorization code at construction and keeps a normalized copy of it. The
 * input must be 14 characters with dashes at positions 4 and 9; the other 12 are mapped onto a
 * 32-symbol alphabet. The first 11 are kept, and the twelfth must equal a position-weighted
 * checksum of them. On failure the constructor wipes the inherited buffer before rethrowing.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.AuthorizationCodeException;

public final class
AuthorizationCode extends SecureStringBuffer {

    /**
     * Holds the 11 normalized characters, without the dashes or the checksum character.
     */
    private SecureStringBuffer validatedAuthorizationCode;

    private StringBuffer
    normalizeCode () throws AuthorizationCodeException {

        int IC_INT_LENGTH = 14;
        char[] validChars = new char[] {
            'A', 'B', 'C', 'D', 'E', 'F', 'G',
            'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z', '3', '4', '6', '7', '8', '9'};

        StringBuffer result = new StringBuffer (IC_INT_LENGTH-2);

        if (getStringBuffer ().length () != IC_INT_LENGTH)
            throw new AuthorizationCodeException ("Incorrect authorization code length.");

        if (getStringBuffer ().charAt (4) != '-' || getStringBuffer ().charAt (9) != '-')
            throw new AuthorizationCodeException ("Authorization code is in incorrect format.");

        int index, value = 0;
        for (int i = 0, pos = 0; i < IC_INT_LENGTH; i++) {

            char ch = getStringBuffer ().charAt (i);

            if (ch == '-')
                continue;

            //convert all acceptably-similiar-looking characters to strict characters:
            switch (ch) {
            // Look-alike digits are read as the letters they resemble, and those letters are used
            // in both the result and the checksum.
            case '0': ch = 'O'; break;
            case '1': ch = 'I'; break;
            case '5': ch = 'S'; break;
            case '2': ch = 'Z'; break;
            }

            if ((index = new String (validChars).indexOf (ch)) == -1)
                throw new AuthorizationCodeException ("Authorization code contained invalid characters.");
            if (i + 1 < IC_INT_LENGTH) {

                result.append (ch);
                // Both the symbol index and the position are counted from 1. For example, eleven
                // 'A' characters sum to 1+2+...+11 = 66, and 66 % 32 = 2 selects 'C', so
                // AAAA-AAAA-AAAC passes.
                value += (index + 1) * (pos + 1);
                pos += 1;
            }
            else
                // we've got the last character, value contains the verification checksum character
                if (ch != validChars[value % validChars.length])
                    throw new AuthorizationCodeException ("Verification checksum failed.");
        }
        return result;
    }

    public SecureStringBuffer
    getValidatedAuthorizationCode () {

        return validatedAuthorizationCode;
    }

    public
    AuthorizationCode (StringBuffer s) throws AuthorizationCodeException {

        super (s);

        try {
            validatedAuthorizationCode = new SecureStringBuffer (normalizeCode ());
        }
        catch (AuthorizationCodeException e) {
            wipe ();
            throw e;
        }
    }
}
