/*
 * Replacement for the outside class org.apache.crimson.parser.XmlReaderGetter: it sits in the
 * crimson parser's package to hand out crimson's package-private XmlReader (crimson 1.1.3 from
 * the pom), which works out a document's encoding. Used when watt.core.xmlreader=sun.
 */
package org.apache.crimson.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class XmlReaderGetter
{
    public static Reader createReader(InputStream in) throws IOException
    {
        return XmlReader.createReader(in);
    }

    public static Reader createReader(InputStream in, String encoding) throws IOException
    {
        return XmlReader.createReader(in, encoding);
    }
}
