/*
 * Splits a qualified name at its first colon into a prefix and a local part, checks each part
 * against a character rule and wraps the result in a Name. getLocalName and getPrefix throw
 * WattReferenceException when a part fails the check, while isValidLongName reports the same
 * failures by returning false. The rule needs a first character that is a letter or underscore,
 * and later characters that are letters, digits, dot, dash or underscore. A lone asterisk is
 * accepted in place of either part.
 */
package com.wm.lang.widl;

import com.wm.util.Name;

public class ParseName {

    public static Name getLocalName(String name) throws WattReferenceException {
        name = name.trim();
        int prefixIndex = name.indexOf(':');
        // A colon at index 0 is not treated as a prefix separator, so ":a" is returned whole as
        // ":a", and names without a colon are not validated here at all.
        if (prefixIndex > 0) {
            // A trailing colon, as in "ns:", leaves an empty local part and is rejected.
            if (name.length() > prefixIndex + 1) {
                name = name.substring(prefixIndex + 1);
                if (!name.equals("*") && !isValidName(name)) {
                    throw new WattReferenceException("incorrect element name '" + name + "'");
                }
                return Name.create(name);
            } else {
                throw new WattReferenceException("incorrect element name '" + name + "'");
            }
        } else
            return Name.create(name);
    }

    public static Name getPrefix(String name) throws WattReferenceException {
        name = name.trim();
        int prefixIndex = name.indexOf(':');
        // Returns null both when there is no colon and when the colon is the first character.
        if (prefixIndex > 0) {
            String prefix = name.substring(0, prefixIndex);
            if (!prefix.equals("*") && !isValidName(prefix)) {
                throw new WattReferenceException("incorrect prefix name '" + name + "'");
            }
            return Name.create(prefix);
        } else
            return null;
    }

    public static boolean isValidLongName(String name) throws WattReferenceException {
        if (name == null)
            return false;
        name = name.trim();
        int prefixIndex = name.indexOf(':');
        if (prefixIndex > 0) {
            String prefix = name.substring(0, prefixIndex);
            if (!prefix.equals("*") && !isValidName(prefix))
                return false;
        }
        // With no colon prefixIndex is -1, so this checks the whole string: for "a.b" the
        // substring starts at 0. An empty or all-blank name skips both checks and yields true, and
        // so does "ns:" once its prefix passes.
        if (name.length() > prefixIndex + 1) {
            name = name.substring(prefixIndex + 1);
            if (!name.equals("*") && !isValidName(name))
                return false;
        }
        return true;
    }

    public static boolean isValidName(String name) {
        // first character of Name can only be a letter, underscore
        if (!isXmlNameStartChar(name.charAt(0))) {
            return false;
        }
        // all other characters may be letters, digits, underscore, dot or dash
        int iLen = name.length();
        for (int iCtr = 1; iCtr < iLen; iCtr++) {
            int ch = name.charAt(iCtr);
            if (!isXmlNameChar(ch)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isXmlNameChar(int ch) {
        // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
        return (Character.isLetterOrDigit((char) ch) || ch == '.' || ch == '-' || ch == '_');
    }

    public static boolean isXmlNameStartChar(int ch) {
        return (Character.isLetter((char) ch) || ch == '_');
    }

}
