package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.UnsupportedEncodingException;

/**
 * The password rules of a policy. ClientSettings fills the fields from the rules SEQUENCE of a
 * policy certificate: lengths, expiry in weeks, how many earlier passwords may not be reused, and
 * the rule bits:
 * <ul>
 * <li>bit 0: at least one upper-case letter</li>
 * <li>bit 1: at least one lower-case letter</li>
 * <li>bit 2: at least one digit</li>
 * <li>bit 3: at least one character that is neither letter nor digit</li>
 * <li>bit 4: no character three or more times in a row</li>
 * <li>bits 5 to 7: reserved, no rule</li>
 * </ul>
 * Without a policy the defaults apply: 8 to 32 characters, no expiry, a history of the current
 * password only, no rule bits.
 */
public class PasswordRuleTester {

    public int minLength = 8;
    public int maxLength = 32;
    public int expiryWeeks = 0;
    public int historySize = 1;

    public boolean ruleBit0;
    public boolean ruleBit1;
    public boolean ruleBit2;
    public boolean ruleBit3;
    public boolean ruleBit4;
    public boolean ruleBit5;
    public boolean ruleBit6;
    public boolean ruleBit7;

    private static final long SECONDS_PER_WEEK = 7L * 24 * 60 * 60;

    /**
     * @exception UserBadPasswordException naming the first rule the password breaks
     */
    public void validatePassword(SecureStringBuffer password) throws UserBadPasswordException {
        if (password == null)
            throw new UserBadPasswordException("No password given.");
        StringBuffer pw = password.getStringBuffer();
        int length = pw.length();
        if (length < minLength || length > maxLength)
            throw new UserBadPasswordException("The password must have between " + minLength + " and " + maxLength
                    + " characters.");
        boolean upper = false, lower = false, digit = false, other = false, triple = false;
        for (int i = 0; i < length; i++) {
            char c = pw.charAt(i);
            if (Character.isUpperCase(c))
                upper = true;
            else if (Character.isLowerCase(c))
                lower = true;
            else if (Character.isDigit(c))
                digit = true;
            else if (!Character.isLetter(c))
                other = true;
            if (i >= 2 && c == pw.charAt(i - 1) && c == pw.charAt(i - 2))
                triple = true;
        }
        if (ruleBit0 && !upper)
            throw new UserBadPasswordException("The password must contain an upper-case letter.");
        if (ruleBit1 && !lower)
            throw new UserBadPasswordException("The password must contain a lower-case letter.");
        if (ruleBit2 && !digit)
            throw new UserBadPasswordException("The password must contain a digit.");
        if (ruleBit3 && !other)
            throw new UserBadPasswordException("The password must contain a character that is neither letter nor digit.");
        if (ruleBit4 && triple)
            throw new UserBadPasswordException("The password must not repeat a character three times in a row.");
    }

    /**
     * Also refuses a password among the last historySize entries of the history, which holds the
     * hashes the profile records (ExtendedHasher over the ISO-8859-1 bytes, 20 bytes, 2 iterations),
     * oldest first.
     */
    public void validatePassword(SecureStringBuffer password, ByteArray[] history) throws UserBadPasswordException {
        validatePassword(password);
        if (history == null || historySize <= 0)
            return;
        ExtendedHasher hasher = new ExtendedHasher();
        byte[] bytes;
        try {
            bytes = password.toString().getBytes("iso_8859-1");
        } catch (UnsupportedEncodingException e) {
            bytes = password.toString().getBytes();
        }
        hasher.setInput(bytes);
        ByteArray hash = new ByteArray(hasher.getOutput(20, 2));
        hasher.wipe();
        for (int i = Math.max(0, history.length - historySize); i < history.length; i++) {
            if (history[i] != null && hash.isEqual(history[i]))
                throw new UserBadPasswordException("The password was used before; the last " + historySize
                        + " passwords may not be reused.");
        }
    }

    /**
     * Returns true if a password set at the given time (seconds since 1970) has expired.
     */
    public boolean checkExpiry(int passwordChangeTime) {
        if (expiryWeeks <= 0)
            return false;
        long now = System.currentTimeMillis() / 1000;
        return now - passwordChangeTime > expiryWeeks * SECONDS_PER_WEEK;
    }

    /**
     * Returns how many of the last passwords may not be used again.
     */
    public int getNotReuseLastPasswords() {
        return historySize;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("Password rules:\n");
        sb.append("length: " + minLength + " to " + maxLength + "\n");
        sb.append("expiry: " + (expiryWeeks > 0 ? expiryWeeks + " weeks" : "never") + "\n");
        sb.append("history: " + historySize + "\n");
        sb.append("rules: " + (ruleBit0 ? "upper " : "") + (ruleBit1 ? "lower " : "") + (ruleBit2 ? "digit " : "")
                + (ruleBit3 ? "special " : "") + (ruleBit4 ? "no-triple" : "") + "\n");
        return sb.toString();
    }
}
