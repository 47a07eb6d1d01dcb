package com.wm.lang.xql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads the lines of a query file, passing over blank lines. A line &lt;namespaces&gt; opens a
 * namespace section, whose lines come in pairs, a prefix and then its URI, and a line
 * &lt;/namespaces&gt; closes it:
 * <pre>
 * &lt;namespaces&gt;
 * a
 * urn:example:a
 * &lt;/namespaces&gt;
 * /a:root/a:item
 * </pre>
 * isNamespaceDecl tells whether the line last returned belongs to a section; it is true for the
 * opening line and false for the closing one.
 */
class LineIterator {

    static final String SECTION_START = "<namespaces>";
    static final String SECTION_END = "</namespaces>";

    BufferedReader reader;
    boolean inSection;

    LineIterator(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    /**
     * Returns the next line that is not blank, or null at the end of the input.
     */
    String getNextLine() throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null)
                return null;
        } while (line.trim().length() == 0);

        String marker = line.trim();
        if (marker.equalsIgnoreCase(SECTION_START))
            inSection = true;
        else if (marker.equalsIgnoreCase(SECTION_END))
            inSection = false;
        return line;
    }

    boolean isNamespaceDecl() {
        return inSection;
    }
}
