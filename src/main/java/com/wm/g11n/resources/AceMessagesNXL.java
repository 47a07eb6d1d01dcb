package com.wm.g11n.resources;

import java.util.ListResourceBundle;

/**
 * Settings of the ACE coders that are not translated: the characters a coder copies unencoded,
 * and the prefix of a Punycode label in Java mode.
 */
public class AceMessagesNXL extends ListResourceBundle {
	  private static final Object[][] content = {
        { "unencoded.characters", "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@%-" },
        { "punycode.signature",   "pq--" }
    };

    protected Object[][] getContents()
	  {
        return content;
    }
}
