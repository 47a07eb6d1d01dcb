package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages NSName gives for illegal interface and node names. Keys 9201 to 9211 stay clear of
 * the other bundles of this package.
 */
public class ValidationBundle extends B2BListResourceBundle
{
    // Empty name, or an interface name with no node name.
    public static final String EMPTY_WORD_MSG = String.valueOf(9201);

    // An interface name followed by '.' with nothing after it.
    public static final String EMPTY_WORD_INTERFACE_MSG = String.valueOf(9202);

    // A ':' with no node name after it.
    public static final String EMPTY_WORD_NODE_MSG = String.valueOf(9203);

    // {0}: the text that follows the node name.
    public static final String EXTRA_WORDS_MSG = String.valueOf(9204);

    // A node name with no interface name before it.
    public static final String NO_INTERFACE_MSG = String.valueOf(9205);

    // {0}: the leading digit.
    public static final String LEADING_DIGIT_MSG = String.valueOf(9206);

    // {0}: the illegal character.
    public static final String ILLEGAL_CHAR_MSG = String.valueOf(9207);

    // {0}: the reserved word.
    public static final String RESERVED_WORD_MSG = String.valueOf(9208);

    // {0}: the token found between interface names.
    public static final String UNEXPECTED_TOKEN_MSG = String.valueOf(9209);

    // The position of an illegal character.
    public static final String AT_INDEX_MSG = String.valueOf(9210);

    // {0}: the illegal character, {1}: its index.
    public static final String ILLEGAL_CHAR_MSG_NDX = String.valueOf(9211);

    static final Object[][] contents = {
    { EMPTY_WORD_MSG, "Name cannot be empty and must have a node name after the folder name" },
    { EMPTY_WORD_INTERFACE_MSG, "Folder name cannot be empty after ''.''" },
    { EMPTY_WORD_NODE_MSG, "Node name cannot be empty after '':''" },
    { EXTRA_WORDS_MSG, "Unexpected text after the node name: {0}" },
    { NO_INTERFACE_MSG, "Name must begin with a folder name" },
    { LEADING_DIGIT_MSG, "Name cannot begin with a digit: {0}" },
    { ILLEGAL_CHAR_MSG, "Name cannot contain the character {0}" },
    { RESERVED_WORD_MSG, "{0} is a reserved word and cannot be used as a name" },
    { UNEXPECTED_TOKEN_MSG, "Unexpected token in folder name: {0}" },
    { AT_INDEX_MSG, "at index" },
    { ILLEGAL_CHAR_MSG_NDX, "Name cannot contain the character {0} at index {1}" },
    };

    public String getProdComponent()
    {
        return "CORE";
    }

    /**
     * Uses the same facility, 81, as NSExceptionBundle.
     */
    public int getFacility()
    {
        return 81;
    }

    public Object[][] getContents()
    {
        return contents;
    }
}
