/*
 * Models an entity whose content lives at an external system ID. Referencing it as a child or
 * asking for its expanded value always throws a TokenException, so write is the only path that
 * reads its content. write finds the source's encoding, opens it through the document's host
 * services, wraps it in a reader and pushes that reader onto the input buffer. The reader type is
 * chosen once per process from a system property and cached in a static field.
 */
package com.wm.lang.xml.token;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.XmlUtil;
import com.wm.lang.xml.token.resources.TokenExceptionBundle;
import com.wm.util.List;
import com.wm.util.Name;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.crimson.parser.XmlReaderGetter;

class ExternalEntity extends Entity {
    static final int BLOCK_SIZE = 8192;

    ExternalID externalID;

    /**
     * Set after the first push, so later write calls only truncate the buffer and never reopen the
     * source.
     */
    boolean alreadyIncluded;

    static final String PROPERTY_READER = "watt.core.xmlreader";
    static final int UXR_UNKNOWN = 0;
    static final int UXR_WM = 1;
    static final int UXR_SUN = 2;
    /**
     * Holds one of the UXR constants; it starts as UNKNOWN and is fixed by the first useSunReader
     * call.
     */
    static int useXmlReader = UXR_UNKNOWN;

    ExternalEntity(Name name, ExternalID externalID) {
        super(name);
        this.externalID = externalID;
    }

    void addAsChild(List children) throws TokenException {
        throw new TokenException(TokenExceptionBundle.class,
                TokenExceptionBundle.NOT_SUPPORT_REF_EXT_ENTITIES, "", name.toString());
    }

    String getExpandedValue() throws IOException, TokenException {
        throw new TokenException(TokenExceptionBundle.class,
                TokenExceptionBundle.NOT_SUPPORT_EXT_GENERAL_ENTITIES, "", name.toString());
    }

    String getSystemID() {
        return externalID.systemID;
    }

    static boolean useSunReader() {
        // The property is read only once: exactly "sun" selects the Sun reader, and any other
        // value or no value selects the WM reader. Later changes to the property are ignored.
        if (useXmlReader == UXR_UNKNOWN) {
            String readerProperty = System.getProperty(PROPERTY_READER);
            if (readerProperty != null && readerProperty.equals("sun"))
                useXmlReader = UXR_SUN;
            else
                useXmlReader = UXR_WM;
        }
        return (useXmlReader == UXR_SUN);
    }

    void write(InputBuffer buf) throws IOException, TokenException {
        // The buffer is truncated on every call, even when the entity was already included.
        buf.truncate();
        if (!alreadyIncluded) {
            // determine the encoding of this system ID.
            String encoding = XmlUtil.getEncodingJavaName(Document.getHostServices().getInputStream(externalID.systemID));
            // A detected UTF8 encoding is passed to WmDocReader as null rather than by name.
            if(encoding.equalsIgnoreCase("UTF8")) {
                encoding = null;
            }

            InputStream inputStream = Document.getHostServices().getInputStream(externalID.systemID);
            Reader reader;
            if (useSunReader()) {
                reader = XmlReaderGetter.createReader(inputStream);
            } else {
                WmDocReader wmReader = WmDocReader.create(inputStream, externalID.systemID, encoding);
                wmReader.allowTranscoding(false);
                reader = wmReader;
            }

            buf.pushReader(reader);
            alreadyIncluded = true;
        }
    }
}
