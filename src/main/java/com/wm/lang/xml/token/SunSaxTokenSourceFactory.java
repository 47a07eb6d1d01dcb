/*
 * Builds a SAX1 Parser for token sources. It first goes through JAXP with the requested
 * validation. If anything in that path throws, it uses the default XMLReader wrapped in an
 * XMLReaderAdapter. Both paths switch off external general entities, external parameter entities
 * and external DTD loading. If both paths fail, null is returned.
 */
package com.wm.lang.xml.token;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Parser;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;
import org.xml.sax.helpers.XMLReaderFactory;

public class SunSaxTokenSourceFactory extends SaxTokenSourceFactory
{
    boolean validating;

    public SunSaxTokenSourceFactory (boolean validating)
    {
	this.validating = validating;
    }

    public Parser getParser() 
    {
        Parser parser = null; 

	try 
	{
            // Create the factory and request validation from the factory.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(validating);
            setFeature(spf, "http://xml.org/sax/features/external-general-entities", false);
            setFeature(spf, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeature(spf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    // Create the parser
            SAXParser saxParser = spf.newSAXParser();
	    // Get the Sax parser
            parser = saxParser.getParser();
	} catch (Throwable t1)
	{
	    // The fallback path does not apply the validating flag.
	    try
	    {
		XMLReader reader = XMLReaderFactory.createXMLReader();
		setFeature(reader, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(reader, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser = new XMLReaderAdapter(reader);
            } catch (Throwable t2)
	    {
	    }
	}

	return parser;
    }

    /**
     * A feature the factory or reader rejects is skipped silently, so the parser is still built
     * without it.
     */
    private static void setFeature(SAXParserFactory spf, String name, boolean value)
    {
        try
        {
            spf.setFeature(name, value);
        } catch (Exception e)
        {
        }
    }

    private static void setFeature(XMLReader reader, String name, boolean value)
    {
        try
        {
            reader.setFeature(name, value);
        } catch (Exception e)
        {
        }
    }
}
