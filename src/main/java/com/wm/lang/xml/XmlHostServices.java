package com.wm.lang.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the content behind a system ID (a document, an external DTD or entity).
 */
public interface XmlHostServices
{
    /**
     * Returns a stream on the content named by the given system id.
     */
    public InputStream getInputStream(String systemId) throws IOException;
}
