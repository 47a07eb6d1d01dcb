package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message texts of the facilities that JournalLogger sends to the root package bundle, keyed by
 * "facility.message" strings such as "46.9999".
 */
public class WmRootMsgBundle
    extends ListResourceBundle
{

    /**
     * Each row is a key and a text, in that order. The numbered braces are positional arguments
     * supplied by the caller, {0} being the first. The "9999" key passes its single argument through
     * unchanged.
     */
    static final Object[][] contents = {
        {"46.9999", "{0}"}
    };

    protected Object[][] getContents() {
	return contents;
    }

}
