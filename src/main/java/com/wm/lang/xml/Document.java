package com.wm.lang.xml;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.resources.WMDocumentExceptionBundle;
import com.wm.lang.xml.resources.XmlInterruptedIOExceptionBundle;
import com.wm.lang.xml.token.HtmlType;
import com.wm.lang.xml.token.SourceBuffer;
import com.wm.lang.xml.token.SunSaxTokenSourceFactory;
import com.wm.lang.xml.token.TokenException;
import com.wm.lang.xml.token.TokenSource;
import com.wm.lang.xml.token.TokenSourceFactory;
import com.wm.lang.xml.token.WMTokenSourceFactory;
import com.wm.lang.xml.token.WmDocReader;
import com.wm.util.EncUtil;
import com.wm.util.List;
import com.wm.util.LocalizedInterruptedIOException;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.crimson.parser.XmlReaderGetter;

/**
 * Represents a parsed XML or HTML document.
 */
public final class Document  extends ElementNode
{

    /**
     * XML declaration.
     */
    public static final String XML_DECLARATION = "<?xml version=\"1.0\"?>";

    //
    // well-known names
    //

    public static Name xmlName = Name.create("xml");
    public static Name XMLName = Name.create("XML");
    public static Name xmlnsName = Name.create("xmlns");
    public static Name dtName = Name.create("dt");

    // token source factory used for XML documents
    static TokenSourceFactory xmlFactory = null;

    // token source factory used for all other documents and (if xmlFactory is 
    // null) all XML documents
    static TokenSourceFactory wmFactory = new WMTokenSourceFactory();

    // details of underlying source document:

    // underlying URL (including any query string)
    String URLString;      

    // URL of document without query string
    String baseURL;

    // SYSTEM identifier
    String systemId;

    // PUBLIC identifier
    String publicId;
    
    // header info (e.g., such as headers received via HTTP response)
    Hashtable headerInfo;
    // unformatted cookie information objects
    Vector cookies;
    
    Values misc;
    
    // document type definition
    DTD dtd;

    // document type
    int documentType;

    // values for documentType
    public static final int DOCTYPE_UNKNOWN = 0;
    /**
     * Each value is also the index of its name in docTypeString.
     */
    public static final int DOCTYPE_WIDL    = 1;
    public static final int DOCTYPE_MAPPING = 2;
    public static final int DOCTYPE_FLOW    = 3;
    public static final int DOCTYPE_XML     = 4;
    public static final int DOCTYPE_HTML    = 5;

    public static Name DOCUMENT_NAME = Name.create("_DOCUMENT_");

    // note addition of DOCTYPE_UNKNOWN entry at beginning
    public static final String[] docTypeString =
        {"Unknown", "WIDL", "Mapping", "Flow", "XML", "Text"};

    /** 
     * Number of tokens processed between checks for thread interruption.
     */
    static final int INTERRUPT_TEST_INTERVAL = 20; 

    /** 
     * Maximum number of characters to inspect for <, ", ' and =.
     */
    static final int MAX_LOOKAHEAD_BUFFER = 256; 

    /**
     * Maximum alphanumeric chars that can comprise initial portion of run of spaces.
     */
    static final int MAX_LOOKAHEAD_WORD = 6; 

    // first top-level element looked up yet?
    boolean firstElementVerified;
    
    // token source factory used
    TokenSourceFactory tsFactory;
    
    // tree builder used for this document
    DocumentTreeBuilder treeBuilder;
    
    // source buffer for document
    SourceBuffer sourceBuffer;
    /**
     * The encoding the caller passed in; null when none was given.
     */
    String assignedEncoding;
    
    // declared ID attributes
    List idAttributeDecls;
    /**
     * The counts track the sizes of the lists they follow, and those lists stay null until the
     * first declareIdAttribute.
     */
    int idAttributeDeclCount;
    // attribute local names of interest
    List idAttrLocalNames;
    int idAttrLocalNameCount;
    // for fast retrieval of nodes by id, map from attribute value to corresponding node
    IData nodesById;
    
    // position of last node constructed
    int lastPosition;
    // source position at which last buffer purge occurred
    int lastPurgeSourceIndex;

    // XML declaration part of document content
    String xmlDecl;
    
    public static boolean trace = false;

    /** 
     * true: generate canonicalized source (for XML only)
     * (default: false)
     */
    public static boolean canonicalize = false; 

    // the host services object used to provide content
    static XmlHostServices host = new DefaultXmlHostServices();

    /**
     * Read once, by useSunReader.
     */
    static final String PROPERTY_READER = "watt.core.xmlreader";
    static final int UXR_UNKNOWN = 0;
    static final int UXR_WM      = 1;
    static final int UXR_SUN     = 2;
    static int useXmlReader = UXR_UNKNOWN;


    public Document()
    {
        // An empty document with no source or tree builder.
        super(null, null, DOCUMENT_NAME);
        document = this;
    }

    /**
     * Clones the specified Document, but does not clone any remaining unbuilt part of the Document.
     * 
     * @param node
     *            a node
     */
    Document(Document node)
    {
        super((ElementNode) node);
        this.URLString = node.getURL();
        this.systemId = node.systemId;
        this.publicId = node.publicId;
        // The header Hashtable and cookie Vector are shallow clones. Adding or removing entries on
        // the copy leaves the original alone, but the entries themselves are shared.
        if (node.getHeaderInfo() != null)
        {
            this.headerInfo = (Hashtable) node.getHeaderInfo().clone();
        }
        if (node.getCookies() != null)
        {
            this.cookies = (Vector) node.getCookies().clone();
        }
        if (node.getMisc() != null)
        {
            this.misc = (Values) node.getMisc().clone();
        }
        this.documentType = node.getDocumentType();
        // The tree builder is shared with the original, not copied.
        this.treeBuilder = node.getTreeBuilder();
        // The clone holds only what was built so far, so it does not wait for more tokens.
        isComplete(true);
        
    }


    /**
     * Constructs a Document from the specified InputStream, inferring the markup flavor from the URL.
     * 
     * @param stream
     * @param url
     * @param encoding
     * @param expandDTD
     * @throws IOException
     * @throws WMDocumentException
     */
    public Document(InputStream stream, String url, String encoding, boolean expandDTD) throws IOException, WMDocumentException
    {
        Reader reader;
        // watt.core.xmlreader property set to "sun" means use Sun's reader; 
        // otherwise use WmDocReader
        if (useSunReader())
        {
            if (encoding == null)
            {
                reader = XmlReaderGetter.createReader(stream);
            }
            else
            {
                reader = XmlReaderGetter.createReader(stream, encoding);
            }
        }
        else
        {
            WmDocReader wmReader;
            if (encoding == null)
            {
                wmReader = WmDocReader.create(stream, url);
            }
            else
            {
                wmReader = WmDocReader.create(stream, url, encoding);
            }
            wmReader.allowTranscoding(true);
            reader = wmReader;
        }
        // Records the caller's encoding as given, null included, for getAssignedEncoding.
        this.assignedEncoding = encoding;
        // The syntax comes from the URL extension, so a URL without .xml, .widl or .flow starts
        // undecided.
        initFromReader(reader, url, expandDTD, inferSyntax(url), true);
    }

    /**
     * Constructs a Document from the specified InputStream and markup flavor.
     * 
	 * @param stream
	 * @param url
	 * @param encoding
	 * @param expandDTD
	 * @param isXMLElseHTML
	 * @throws IOException
	 * @throws WMDocumentException
	 */
    public Document(InputStream stream, String url, String encoding, boolean expandDTD, boolean isXMLElseHTML) throws IOException,
	    WMDocumentException
    {
        Reader reader;
        // watt.core.xmlreader property set to "sun" means use Sun's reader; 
        // otherwise use WmDocReader
        if (useSunReader())
        {
            if (encoding == null)
            {
                reader = XmlReaderGetter.createReader(stream);
            }
            else
            {
                reader = XmlReaderGetter.createReader(stream, encoding);
            }
        }
        else
        {
            WmDocReader wmReader;
            if (encoding == null)
            {
                wmReader = WmDocReader.create(stream, url, isXMLElseHTML);
            }
            else
            {
                wmReader = WmDocReader.create(stream, url, encoding, isXMLElseHTML);
            }
            wmReader.allowTranscoding(true);
            reader = wmReader;
        }
        this.assignedEncoding = encoding;
        // syntax: 1 = XML, 2 = HTML
        initFromReader(reader, url, expandDTD, isXMLElseHTML ? 1 : 2, true);
    }


	/**
	 * Creates a Document from the specified text.
	 * 
	 * @param text
	 *            the document text
	 * @param url
	 *            the URL of the document
	 * @param encoding
	 *            the encoding used to convert the text to bytes for parsing
	 * @param expandDTD
	 *            whether to expand the DTD
	 * @throws IOException
	 * @throws WMDocumentException
	 *             if error occurs during loading and parsing data of the
	 *             document.
	 */
    public Document(String text, String url, String encoding, boolean expandDTD) throws IOException, WMDocumentException
    {
        initFromText(text, encoding, url, expandDTD, DOCTYPE_UNKNOWN, false);
    }

	/**
	 * Constructs a Document from the specified text and markup flavor.
	 * 
	 * @param text
	 * @param url
	 * @param encoding
	 * @param expandDTD
	 * @param isXMLElseHTML
	 * @throws IOException
	 * @throws WMDocumentException
	 */
    public Document(String text, String url, String encoding, boolean expandDTD, boolean isXMLElseHTML) throws IOException,
	    WMDocumentException
    {
        // syntax: 1 = XML, 2 = HTML
        initFromText(text, encoding, url, expandDTD, isXMLElseHTML ? 1 : 2, false);
    }


    /**
     * Collects the namespace declarations of enode and, depth first, of its element descendants
     * into result, keyed by prefix. id is the next number for a generated default-namespace key.
     * The updated number is returned so that generated keys stay unique across the whole
     * recursion.
     */
    int addNamespacesToValues(ElementNode enode, Values result, int id) throws WMDocumentException
    {
        // add the namespaces declared on this element, then those of its child elements

        int defaultid = id;

        NamespaceDecl nsdecl = enode.getFirstNamespaceDecl();
        // Only the leading declarations owned by enode are taken. The walk stops at the first
        // declaration owned by another element.
        while ((nsdecl != null) && (nsdecl.owner == enode))
        {
            Name uri = nsdecl.getUri();
            Name prf = nsdecl.getPrefix();
            if (prf != null)
            {
                // Names are compared by reference. A prefix already bound to a different URI is
                // stored under the first free numbered variant: if "a" and "a1" are taken, the new
                // binding goes to "a2".
                Name val = (Name) result.get(prf.toString());
                if (val == null)
                {
                    result.put(prf.toString(), uri);
                }
                else if (val != uri)
                {
                    // prefix already bound to another uri, so come up with a different name for the prefix
                    String prfstr = null;
                    int i = 0;
                    for (; val != null;)
                    {
                        String s = prf.toString();
                        i++;
                        prfstr = Strings.cat(s, Integer.toString(i));
                        val = (Name) result.get(prfstr);
                    }
                    result.put(prfstr, uri);
                }
            }
            else
            {
                // default namespace: store under a generated prefix
                String temp = Strings.cat("prefix", Integer.toString(defaultid));
                // The first default namespace gets "prefix0". If the generated key is already
                // present, the declaration is skipped and the counter is not advanced.
                if (result.get(temp) == null)
                {
                    result.put(temp, uri);
                    defaultid++;
                }
            }
            nsdecl = nsdecl.next;
        }

        // check for child elements at this level (node type 2 = element)
        Node n = enode.getFirstChild();
        while (n != null)
        {
            // False nodes are skipped together with their descendants.
            if (n.getNodeType() == Node.ELEMENT_NODE && !n.isFalseNode())
            {
                defaultid = addNamespacesToValues((ElementNode) n, result, defaultid);
            }
            n = enode.getNextSiblingOfChild(n);
        }

        return defaultid;
    }


	public void appendGeneratedMarkup(StringBuffer sb) throws WMDocumentException
	{
		if (isXML())
		{
			if (!canonicalize)
			{
				for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
				{
					n.appendGeneratedMarkup(sb);
				}
			}
			else
			{
				// canonical form omits top-level text and the XML declaration
				for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n.isTextNode())
					{
						continue;
					}
					else if (n.getPITarget() == xmlName)
					{
						continue;
					}
					n.appendGeneratedMarkup(sb);
				}
			}
		}
		else
		{
			for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!n.isFalseNode())
					n.appendGeneratedMarkup(sb);
			}
		}
	}


	/**
	 * Declarations are checked newest first, matching all four names by reference. On the first
	 * match the node is stored under uniqueID and true is returned. False means the attribute is
	 * not a declared ID attribute.
	 */
	boolean cacheIfUnique(Node node, Name elemNSPrefix, Name elemLocalName, Name attrNSPrefix, Name attrLocalName, String uniqueID)
	{
		// see if the attribute is declared as an ID attribute of the element
		int idAttrDeclIndex = this.idAttributeDeclCount;
		IdAttributeDecl decl;
		while (--idAttrDeclIndex >= 0)
		{
			decl = (IdAttributeDecl)idAttributeDecls.elementAt(idAttrDeclIndex); 
			if (decl.attributeLocalName == attrLocalName && decl.elementLocalName == elemLocalName &&
									 decl.attributeNSPrefix == attrNSPrefix && decl.elementNSPrefix == elemNSPrefix)
			{
				if (nodesById == null) 
					nodesById = IDataFactory.create(); 
	
				// Every node is kept under its id: getNodeArrayById collects them all, while
				// getNodeById returns the first.
				IDataCursor cursor = nodesById.getCursor();
				cursor.last();
				cursor.insertAfter(uniqueID, node);
				cursor.destroy();
				return true;
			}
		}

		return false;
	}

	/**
	 * Escapes text for canonical output: double quote, '>', tab, LF and CR become references, and
	 * the remaining characters are copied as they are.
	 */
	static String canonicalizeText(String inputText)
	{
		StringBuffer sb = new StringBuffer();

		char c;

		boolean prevWas0x0D = false;
		for (int i = 0; i < inputText.length(); i++)
		{
			c = inputText.charAt(i);

			// A CR is held back one character. CR LF becomes the single reference &#10;, while a
			// CR followed by anything else is written as &#13; before that character. For a, CR,
			// LF, b the result is "a&#10;b"; for a, CR, b it is "a&#13;b".
			if (prevWas0x0D && c != 0x0A) // if prevWas0x0D is true, handle the 0x0D
				// FIRST
				sb.append("&#13;");

			switch (c)
			{
			case '"':
				sb.append("&quot;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case 0x0D:
				break; // just skip over 0x0d since it can be taken care of
			// at the time of the next character
			case 0x0A:
				sb.append("&#10;");
				break;
			case 0x09:
				sb.append("&#9;");
				break;
			default:
				sb.append(c);
				break;
			}

			// Set after the switch so the check at the top of the next pass sees this character as
			// the previous one.
			prevWas0x0D = (c == 0x0D);
		} // end of for loop

		// If a 0x0D occured as the very last character and was
		// not treated, make sure you take it into account.
		if (prevWas0x0D)
			sb.append("&#13;");

		return sb.toString();
	}


	public void completeLoad() throws IOException, WMDocumentException
	{
		if (!isComplete())
		{
			// Tokens are processed until the builder reports none remain, and the thread's
			// interrupt status is checked once every INTERRUPT_TEST_INTERVAL (20) tokens.
			int interruptTestInterval = INTERRUPT_TEST_INTERVAL;

			while (treeBuilder.processNextToken())
			{
				// periodically check whether the thread has been interrupted
				if (--interruptTestInterval == 0)
				{
					// isInterrupted leaves the interrupt status set, so callers further up still
					// see it after this exception.
					if (Thread.currentThread().isInterrupted())
						throw new LocalizedInterruptedIOException(
							XmlInterruptedIOExceptionBundle.class,
							XmlInterruptedIOExceptionBundle.PARSER_INTERRUPTED, "");
					interruptTestInterval = INTERRUPT_TEST_INTERVAL;
				}
			}
		}
	}

	/**
	 * Declares that the attribute with the given name should be used as a key to
	 * locate the element enclosing the attribute.
	 * 
	 * @param elementPrefix
	 *            namespace prefix of the element
	 * @param elementLocalName
	 *            local name of the element
	 * @param attrPrefix
	 *            namespace prefix of the attribute
	 * @param attrLocalName
	 *            local name of the attribute
	 */
	public void declareIdAttribute(Name elementPrefix, Name elementLocalName, Name attrPrefix, Name attrLocalName)
	{
  
		// idAttrLocalNames doubles as the flag that any ID attribute was declared. getNodeById and
		// getNodeArrayById return null at once while it is null.
		if (idAttrLocalNames == null)
		{
			idAttributeDecls = new List();
			idAttributeDeclCount = 0;
			idAttrLocalNames = new List();
			idAttrLocalNameCount = 0;
		}
  
		IdAttributeDecl decl = new IdAttributeDecl(elementPrefix, elementLocalName, attrPrefix, attrLocalName);
		// Declarations are kept even when repeated; only the local-name list is deduplicated.
		idAttributeDecls.addElement(decl);
		idAttributeDeclCount++;
  
		// don't record the same local name twice
		int idAttrIndex = idAttrLocalNameCount;
		while (--idAttrIndex >= 0)
		{
			if (((Name) idAttrLocalNames.elementAt(idAttrIndex)) == attrLocalName)
			{
				return;
			}
		}
  
		idAttrLocalNames.addElement(attrLocalName);
		idAttrLocalNameCount++;
	}

	/**
	 * Returns the encoding specified when the document was constructed.
	 * 
	 * @return String the encoding specified when the document was constructed; null if none
	 */
	public String getAssignedEncoding()
	{
		return assignedEncoding;
	}


	/**
	 * Returns the URL of the document without any query string.
	 *
	 * @return the URL of the document without any query string
	 */
	public String getBaseURL()
	{
		return baseURL;
	}


	/**
	 * Returns a clone of this document.
	 * 
	 * @return a clone of this document
	 */
	public Node getClone()
	{
		return new Document(this);
	}
 

	/**
	 * Returns the cookies of this document as an array of strings.
	 *
	 * @return array of cookies
	 */
	public String[] getCookieList()
	{
		String[] result = new String[cookies == null ? 0 : cookies.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (String) cookies.elementAt(i);
		return result;
	}


	/**
	 * Returns the cookie information of this document, if available.
	 *
	 * @return the cookie information of this document, if available
	 */
	public Vector getCookies()
	{
		return cookies;
	}


	/**
	 * Returns the DTD of this document if there is one.
	 * 
	 * @return DTD the DTD of this document if there is one.
	 * @throws WMDocumentException
	 *             if the XML document was not parsed by a WMTokenSourceFactory token source
	 */
	public DTD getDTD() throws WMDocumentException
	{
		// Only XML read through a WMTokenSourceFactory can have its DTD loaded here, and other XML
		// factories throw. Documents that are not XML, or that have no factory, return the field
		// as it stands.
		if (isXML() && tsFactory != null)
		{
			if (tsFactory instanceof WMTokenSourceFactory)
			{
				// the DTD precedes the first element, so reading up to it loads the DTD
				getFirstElement();
			}
			else
			{
				throw new WMDocumentException(WMDocumentExceptionBundle.class, 
					WMDocumentExceptionBundle.SAX_NO_ENOUGH_DTD_INFO, "");
			}
		}
		return this.dtd;
	}


	/**
	 * Returns the encoding declared in the first processing instruction of this document.
	 * 
	 * @return String encoding value; null if none is declared.
	 * @throws WMDocumentException
	 */
	public String getDocumentEncoding() throws WMDocumentException
	{
		String pidata = getFirstPIData();
		// Example:
		// <?xml version='1.0' encoding="ISO-8859-1" standalone="no" ?>
		// gives pidata: version='1.0' encoding="ISO-8859-1" standalone="no"
	
		if ((pidata == null) || (pidata.length() == 0))
			return null;
		pidata = pidata.trim();
	
		// Double quotes become single quotes and '=' becomes a space, so splitting on quote and
		// space leaves keys and values as alternating tokens. The example above gives version,
		// 1.0, encoding, ISO-8859-1, and the token after "encoding" is returned.
		pidata = pidata.replace('"', '\'');
		pidata = pidata.replace('=', ' ');
		StringTokenizer parser = new StringTokenizer(pidata, "' ");
		String[] tokenArray = new String[parser.countTokens()];
		try
		{
			int i = 0;
			while (parser.hasMoreTokens())
			{
				tokenArray[i] = parser.nextToken();
				i++;
			}
		}
		catch (NoSuchElementException e)
		{
		}
		
		for (int i = 0; i < tokenArray.length; i++)
		{
			// The key match ignores case.
			if (tokenArray[i].toString().equalsIgnoreCase("encoding"))
			{
				return tokenArray[i + 1]; 
			}
		}
		return null; 
	}


	/**
	 * Returns the type of this Document.
	 * Possible values are DOCTYPE_UNKNOWN, DOCTYPE_WIDL, DOCTYPE_MAPPING,
	 * DOCTYPE_FLOW, DOCTYPE_XML, or DOCTYPE_HTML.
	 * 
	 * @return the type of this Document
	 */
	public int getDocumentType()
	{
		return this.documentType;
	}


	/**
	 * Returns the type of this Document.
	 * 
	 * @return String the type of this document in String value.
	 */
	public String getDocumentTypeString()
	{
		int i = getDocumentType();
		// documentType indexes docTypeString directly, so it must stay within 0 to 5; DOCTYPE_HTML
		// yields "Text".
		return (docTypeString[i]);
	}

  
	/**
	 * Returns the first top-level element of this document.
	 * 
	 * @return the first top-level element; null if there is none
	 * @throws WMDocumentException
	 */
	public Node getFirstElement() throws WMDocumentException
	{
		Node node;
	
		// node type 2 = element
		for (node = getFirstChild(); (node != null) && (node.getNodeType() != Node.ELEMENT_NODE); node = node.getNextSibling());
		// Records that the tree has been built at least up to the first element, which isXML
		// relies on.
		firstElementVerified = true;
		return node;

	}

	/**
	 * 
	 * @return String data of the first PI (generally <?xml version='1.0'? >)
	 * @throws WMDocumentException
	 */
	public String getFirstPIData() throws WMDocumentException
	{
		Node node;
		String pidata = null;

		// node type 5 = processing instruction
		for (node = getFirstChild(); (node != null) && (node.getNodeType() != Node.PI_NODE); node = node.getNextSibling())
		{
		}

		if ((node != null) && (node.getNodeType() == Node.PI_NODE))
		{
			pidata = node.getPIData();
		}
		return pidata;
	}


	/**
	 * Returns a Hashtable of header information received when the document was
	 * fetched (e.g. HTTP response headers).
	 * 
	 * @return Hashtable of header response key/value pairs.
	 */
	public Hashtable getHeaderInfo()
	{
		return headerInfo;
	}

	/**
	 * Returns the current XmlHostServices object.
	 *
	 * @return the current XmlHostServices object
	 */
	public static XmlHostServices getHostServices()
	{
		return host;
	}

	/**
	 * Returns the HtmlType of this node.
	 * 
	 * @return The docTAG member of com.wm.lang.xml.token.HtmlType.
	 */
	public HtmlType getHtmlType()
	{
		return HtmlType.docTAG;
	}


	/**
	 * Returns the miscellaneous data of this document.
	 * 
	 * @return the miscellaneous data of this document
	 */
	public Values getMisc()
	{
		return this.misc;
	}


	/**
	 * Returns the namespace declarations of this document and its elements,
	 * keyed by prefix.
	 *
	 * @return the namespace declarations keyed by prefix; null if the document is not XML
	 */
	public Values getNamespaces() throws WMDocumentException
	{
		// isXML may build the tree up to the first element before answering.
		if (!isXML())
		{
			return null;
		}
		Values result = new Values();
		int defaultid = 0;
		ElementNode enode = this;
		// The document itself is the root of the walk, and default namespaces are numbered from
		// "prefix0".
		defaultid = addNamespacesToValues(enode, result, defaultid);
		return result;
	}

	/**
	 * Returns the array of nodes with the given id value; null if no node is found.
	 * 
	 * @param id
	 *            the id value of the retrieved nodes
	 * @return the array of nodes with the given id value
	 */
	public Node[] getNodeArrayById(String id) throws IOException, WMDocumentException
	{
		// IDs are cached only as nodes are built, so the whole document is loaded first. This can
		// read the rest of the source and throw IOException.
		completeLoad();
  
		// no ID attributes declared
		if (idAttrLocalNames == null) 
			return null;  
  
		if (nodesById == null)
			return null; 
  
		Vector holder = new Vector();
		IDataCursor cursor = nodesById.getCursor();
		Node[] nodeArray;
  
		// Every entry stored under id is gathered, in cursor order.
		while (cursor.next(id))
		{
			// collect all nodes with this id
			holder.addElement(cursor.getValue());
		}
		cursor.destroy();
  
		if (holder.isEmpty())
			return null; 
  
		nodeArray = new Node[holder.size()];
  
		for (int i = 0; i < nodeArray.length; i++)
			nodeArray[i] = (Node) holder.elementAt(i);
  
		return nodeArray;
	}

	/**
	 * Returns the node with the given id value; null if no node is found.
	 * 
	 * @param id
	 *            the id value of the retrieved node
	 * @return the node with the given id value
	 */
	public Node getNodeById(String id) throws IOException, WMDocumentException
	{
		// The whole document must be loaded before every ID has been cached.
		completeLoad();
  
		// no ID attributes declared
		if (idAttrLocalNames == null) 
			return null;  
  
		if (nodesById == null)
			return null; 
  
		// ignore multiple occurrences
		return  (Node) ValuesEmulator.get(nodesById, id);
	}

	/**
	 * For a given pattern file, instantiates an array of NodeCriterion objects.
	 * 
	 * @param patternFile
	 *            pattern file
	 * @return an array of NodeCriterion objects; null if the file is malformed
	 * @exception IOException
	 *                if error occurs during reading input
	 */
	static NodeCriterion[] getNodeIteratorCriteria(String patternFile) throws IOException, WMDocumentException
	{
		Values nsDecls = new Values();
		NodeCriterion[] criteria = null;
		if (patternFile != null)
		{
			InputStreamReader isr = new InputStreamReader(new FileInputStream(patternFile), EncUtil.getFileEncoding());
			LineNumberReader reader = new LineNumberReader(isr);
			try
			{
			List criteriaList = new List();
			String line;
			for (;;)
			{
				// Lines are "namespace <prefix> <uri>" or "criterion <pattern>". Both keywords are
				// 9 characters, hence substring(9). Any other line, blank ones included, ends the
				// loop with the usage message and null.
				line = reader.readLine();
				if (line == null)
				{
					// At end of file every criterion read so far is returned, which gives an empty
					// array for an empty file.
					criteria = new NodeCriterion[criteriaList.size()];
					criteriaList.copyInto(criteria);
					return criteria;
				}
				else if (line.startsWith("namespace"))
				{
					line = line.substring(9).trim();
					int space = line.indexOf(' ');
					String prefix = line.substring(0, space);
					String uri = line.substring(space).trim();
					nsDecls.put(prefix, Name.create(uri));
				}
				else if (line.startsWith("criterion"))
				{
					line = line.substring(9).trim();
					// Each criterion is built with nsDecls as it stands when its line is read, so
					// namespace lines must come before the criteria that use them.
					criteriaList.addElement(new NodeCriterion(line, nsDecls));
				}
				else
				{
					break;
				}
			}
			System.out.println("Pattern file must consist of lines of the form:");
			System.out.println("  namespace <prefix> <uri>");
			System.out.println("  criterion <pattern>");
			System.out.println("Furthermore, all namespaces must precede all criteria.");
			return null;
			}
			finally
			{
				reader.close();
			}
		}
		// Reached only when patternFile is null, returning null without printing anything.
		return criteria;
	}


	/**
	 * Returns the type of this node.
	 * 
	 * @return the type of this node, which is 1 (document)
	 */
	public int getNodeType()
	{
		return 1;
	}

	/**
	 * Returns the PUBLIC identifier on the &lt;!DOCTYPE&gt; declaration
	 * if one is present; null if one is not.
	 *
	 * @return the PUBLIC identifier on the &lt;!DOCTYPE&gt; declaration
	 * if one is present; null if one is not
	 * @throws WMDocumentException
	 */
	public String getPublicId() throws WMDocumentException
	{
		// The identifier is cached once found. A null result is looked up again on the next call.
		if (this.publicId != null)
			return this.publicId;
		if (this.treeBuilder == null)
			return null;
		// A DOCTYPE declaration comes before the first element, so building that far lets the
		// token source report the identifier. With no element there is nothing to ask.
		if (getFirstElement() == null)
			return null;
  
		this.publicId = treeBuilder.getTokenSource().getPublicID();
		return this.publicId;
	}

	/**
	 * Instantiates a node representing the specified region.
	 * 
	 * @param first
	 *            first node of region
	 * @param includeFirst
	 *            whether the first node is part of the region
	 * @param last
	 *            last node of region
	 * @param includeLast
	 *            whether the last node is part of the region
	 * @return a node representing the specified region; null if the region is empty
	 */
	public Node getRegionNode(Node first, boolean includeFirst, Node last, boolean includeLast) throws WMDocumentException
	{
		if ((first == null) || (last == null))
			return null; 
  
		List firstAncestors = new List();
		// getNodePath fills firstAncestors with the ancestors of first, and the loop below takes
		// the last entry as the nearest parent.
		if (getNodePath(first.getPosition(), firstAncestors) == null)
		{
			throw new WMDocumentException(WMDocumentExceptionBundle.class, 
				WMDocumentExceptionBundle.FIRST_NODE_OF_REGION_NOT_FOUND, "");
    
		}
		else if (!includeFirst)
		{
			// move the start of the region to the node following the first node
			int parentIndex = firstAncestors.size();
			Node endNode = null;
			// To exclude first, take its next sibling. If first is the last child, climb: the
			// parent replaces first and its own next sibling is tried, with the ancestor list
			// trimmed to match.
			while (--parentIndex >= 0 && endNode == null)
			{
				Node parent = (Node) firstAncestors.elementAt(parentIndex);
				endNode = parent.getNextSiblingOfChild(first);
				if (endNode == null)
				{
					firstAncestors.removeLastElement();
					first = parent;
				}
			}
  
			if (endNode == null) return null;  // node was last node in document
			first = endNode;
		}
  
		List lastAncestors = new List();
		if (getNodePath(last.getPosition(), lastAncestors) == null)
		{
			throw new WMDocumentException(WMDocumentExceptionBundle.class, 
				WMDocumentExceptionBundle.LAST_NODE_OF_REGION_NOT_FOUND, "");
   
		}
		else if (!includeLast)
		{
			// move the end of the region to the node preceding the last node
			int parentIndex = lastAncestors.size();
			Node endNode = null;
			// Mirror of the step above, using previous siblings.
			while (--parentIndex >= 0 && endNode == null)
			{
				Node parent = (Node) lastAncestors.elementAt(parentIndex);
				endNode = parent.getPreviousSiblingOfChild(last);
				if (endNode == null)
				{
					lastAncestors.removeLastElement();
					last = parent;
				}
			}
  
			if (endNode == null) return null;  // node was first node in document
			last = endNode;
		}
  
		// After exclusion the ends may cross. Excluding both ends of two adjacent siblings, for
		// example, moves first onto the second and last onto the first; such a region is empty.
		if (last.getPosition() < first.getPosition())
			return null; 
  
		// A region of one node is that node itself, not a wrapper.
		if (first == last) 
			return first; 
  
		Node region;
		region = new StructuredRegionNode(firstAncestors, first, lastAncestors, last);
		// Each region takes the next value of lastPosition.
		region.setPosition(++lastPosition);
  
		return region;
	}

	/**
	 * Returns the SYSTEM identifier on the &lt;!DOCTYPE&gt; declaration
	 * if one is present; null if one is not.
	 *
	 * @return the SYSTEM identifier on the &lt;!DOCTYPE&gt; declaration
	 * if one is present; null if one is not
	 * @throws WMDocumentException
	 */
	public String getSystemId() throws WMDocumentException
	{
		// Cached as in getPublicId, and the tree is built to the first element for the same
		// reason.
		if (this.systemId != null)
			return this.systemId;
		if (this.treeBuilder == null)
			return null;
		if (getFirstElement() == null)
			return null;
  
		this.systemId = treeBuilder.getTokenSource().getSystemID();
		return this.systemId;
	}


	/**
	 * Returns the text of this document without markup. For XML documents,
	 * this is the text of the first element.
	 * 
	 * @exception WMDocumentException
	 */
	public String getText() throws WMDocumentException
	{
		if (isXML())
		{
			Node node = getFirstElement();
			if (node != null)
			{
				return node.getText();
			}
			else
			{
				return "";
			}
		}
		else
		{
			return super.getText();
		}
	}


	/**
	 * Returns the text of the children of this document without markup.
	 * For XML documents, this is the text of the children of the first element.
	 * 
	 * @return the text of the children of this document
	 * @exception WMDocumentException
	 */
	public String getTextOfChildren() throws WMDocumentException
	{
		if (isXML())
		{
			Node node = getFirstElement();
			if (node != null)
			{
				return node.getTextOfChildren();
			}
			else
			{
				return "";
			}
		}
		else
		{
			return super.getTextOfChildren();
		}
	}


	/**
	 * Returns the tree builder associated with this document.
	 * 
	 * @return the tree builder associated with this document
	 */
	DocumentTreeBuilder getTreeBuilder()
	{
		return treeBuilder;
	}

	/**
	 * Returns the URL of the document.
	 *
	 * @return the URL of the document
	 */
	public String getURL()
	{
		return URLString;
	}


	/**
	 * Given a URL, infers the syntax of the document it represents.
	 * 
	 * @param url
	 *            String URL
	 * @return int syntax: 1 for XML, 0 if undecided
	 */
	static int inferSyntax(String url)
	{

		// The extension is whatever follows the last dot, compared without case. xml, widl and
		// flow mean XML. Anything else, no dot, or a null URL leaves the syntax undecided, and
		// HTML is never inferred here.
		int pos;
		if (url == null)
			return 0;

		pos = url.lastIndexOf('.');
		if (pos < 0)
			return 0;
		if (url.substring(pos + 1).equalsIgnoreCase("xml") || url.substring(pos + 1).equalsIgnoreCase("widl")
			|| url.substring(pos + 1).equalsIgnoreCase("flow"))
		{
			return 1;
		}
		else
		{
			return 0;
		}

	}

	// called by all constructors to initialize document source;
	// syntax: 0 = undecided, 1 = XML, 2 = HTML
    void initFromReader (Reader reader,
                        String url,
                        boolean expandDTD, int syntax, boolean loadOnDemand)
      throws IOException, WMDocumentException
    {
        TokenSource tsource;
        setBaseURL(url); 
        setURL(url); 
        // 0 picks the undecided builder and 2 the HTML one; any other value, 1 included, is
        // treated as XML.
        switch (syntax)
        {
            case 0:
                treeBuilder = new UndecidedTreeBuilder(this);
                break;
            case 2:
                treeBuilder = new HTMLTreeBuilder(this);
                break;
            default:
                treeBuilder = new XMLTreeBuilder(this);
                break;
        }
        try
        {
            // The configurable XML factory is used only for documents known to be XML that don't
            // expand the DTD. All others use wmFactory.
            if ((xmlFactory != null) && (syntax == 1) && !expandDTD)
            {
                tsFactory = xmlFactory;
            }
            else
            {
                tsFactory = wmFactory;
            }
        
            tsource = tsFactory.create (treeBuilder, reader, expandDTD, syntax, loadOnDemand);
            treeBuilder.setTokenSource(tsource);
            sourceBuffer = tsource.getSourceBuffer();
        } 
        catch (TokenException x) 
        { 
            throw new WMDocumentException(x.getMessage());
        } 
    
        // Constructors other than the first two reach here through the implicit ElementNode
        // constructor, so the owner document and local name are set here.
        document = this; 
        setLocalName(DOCUMENT_NAME); 

        // HTML documents are fully parsed at once
        if (syntax == 2) 
        {
            completeLoad();
        }
    }

	void initFromText(String text, String encoding, String url, boolean expandDTD, int syntax, boolean loadOnDemand)
		throws IOException, WMDocumentException
	{
		InputStream is;

		// With no encoding, the text is encoded in Java's "Unicode" charset (UTF-16 with a
		// byte-order mark). The readers below decode with that same name, so the characters
		// round-trip.
		if(encoding == null)
			is = new ByteArrayInputStream(text.getBytes("Unicode"));
		else
			is = new ByteArrayInputStream(text.getBytes(encoding));

		Reader reader;
		if (useSunReader())
		{
			if(encoding == null)
			{
				reader = XmlReaderGetter.createReader(is, "Unicode");
			}
			else
			{
				reader = XmlReaderGetter.createReader(is, encoding);
			}
		}
		else
		{
			WmDocReader wmReader;
			if (encoding == null)
			{
				wmReader = WmDocReader.create(is, url, "Unicode");
			}
			else
			{
				wmReader = WmDocReader.create(is, url, encoding);
			}
			wmReader.allowTranscoding(false);
			reader = wmReader;
		}
		this.assignedEncoding = encoding;

		// 0 comes from the four-argument text constructor passing DOCTYPE_UNKNOWN, and the syntax
		// is then inferred from the URL.
		if (syntax == 0)
		{
			initFromReader(reader, url, expandDTD, inferSyntax(url), loadOnDemand);
		}
		else
		{
			initFromReader(reader, url, expandDTD, syntax, loadOnDemand);
		}
	}

	/**
	 * Returns whether a document has been fully built.
	 * 
	 * @return whether a document has been fully built
	 */
	public boolean isCompletelyLoaded()
	{
		return isComplete();
	}


	/**
	 * Returns whether the contents of the Document represent XML, as
	 * opposed to HTML.
	 * 
	 * @return whether the contents of the Document represent XML, as
	 *         opposed to HTML
	 */
	public boolean isXML() throws WMDocumentException
	{
		// The tree is built to the first element before flag 2 of multiflags is read.
		if (!firstElementVerified)
			getFirstElement();
		// flag 2 marks an HTML document
		return ((multiflags & 2) == 0);
	}


	/**
	 * Test program. Run without arguments for a list of options.
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws IOException, WMDocumentException
	{
		boolean isXml = false;
		boolean isHtml = false;
		boolean genSource = false;
		int iterations = 0;
		boolean fromMemory = false;
		boolean getText = false;
		boolean displaySource = false;
		boolean displayDTD = false;
		String inputEncoding = null;
		String outputEncoding = null;
		String outputFile = null;
		boolean testReconstitution = false;
		boolean expandDTD = false;
		boolean runTempTestCode = false;
		boolean verifyProperties = false;
		boolean iterateOverNodes = false;
		boolean movingWindow = false;
		boolean monitorMemory = false;
		boolean flattenContentspecs = false;
		boolean getDocumetEncoding = false; 
		Document doc;
		String fileName;
		NodeCriterion[] criteria = null;
		boolean showMemoryConsumed = false;

		Runtime runtime = Runtime.getRuntime();

		if (args.length < 1)
		{
			usage();
			return;
		}

		fileName = args[0];

		// Options are matched by prefix in this order, so the first matching prefix wins and
		// trailing text is ignored; "-xyz" acts as "-x".
		for (int i = 1; i < args.length; i++)
		{
			String arg = args[i];
			if (arg.startsWith("-x"))
				isXml = true;
			else if (arg.startsWith("-h"))
				isHtml = true;
			else if (arg.startsWith("-ts"))
				genSource = true;
			else if (arg.startsWith("-tt"))
				getText = true;
			else if (arg.startsWith("-m"))
				fromMemory = true;
			else if (arg.startsWith("-sm"))
				showMemoryConsumed = true;
			else if (arg.startsWith("-d"))
				displaySource = true;
			else if (arg.startsWith("-c"))
			{
				displaySource = true;
				// canonicalize is static, so this affects every document serialized afterwards.
				canonicalize = true;
			}
			else if (arg.startsWith("-o"))
			{
				// allow specification of output encoding: e.g. -oSJIS:foo.widl -o:foo.widl
				int colon = arg.indexOf(':');
				if (colon == -1)
				{
					usage();
					return;
				}
				// The text between "-o" and the colon is the encoding. "-oSJIS:foo.widl" gives
				// SJIS and foo.widl, while "-o:foo.widl" leaves the encoding null.
				if (colon > 2)
					outputEncoding = arg.substring(2, colon);
				if (arg.length() == colon)
				{
					usage();
					return;
				}
				if (arg.length() > (colon + 1))
					outputFile = arg.substring(colon + 1);

			}
			else if (arg.startsWith("-qf"))
			{
				displayDTD = true;
				expandDTD = false;
			}
			else if (arg.startsWith("-qs"))
			{
				displayDTD = true;
				expandDTD = true;
			}
			else if (arg.startsWith("-qc"))
			{
				expandDTD = true;
				displayDTD = true;
				flattenContentspecs = true;
			}
			else if (arg.startsWith("-r"))
				testReconstitution = true;
			else if (arg.startsWith("-n"))
			{
				try
				{
					// "-n5" runs five extra timed iterations after the first, untimed parse.
					iterations = Integer.parseInt(arg.substring(2));
				}
				catch (NumberFormatException e)
				{
					usage();
					return;
				}
			}
			else if (arg.startsWith("-e"))
				inputEncoding = arg.substring(2);
			else if (arg.startsWith("-p"))
			{
				String parser;
				parser = arg.substring(2);
				if (parser.equalsIgnoreCase("SunSAX"))
					setXmlTokenSourceFactory(new SunSaxTokenSourceFactory(false));
				else
					setXmlTokenSourceFactory(new WMTokenSourceFactory());
			}
			else if (arg.startsWith("-!"))
				runTempTestCode = true;
			else if (arg.startsWith("-v"))
				verifyProperties = true;
			else if (arg.startsWith("-i"))
			{
				String patternFile = null;

				iterateOverNodes = true;

				// Accepted forms are -i, -iw and -iwk, each optionally followed by
				// :<pattern-file>; k counts only after w.
				if (arg.length() >= 3 && arg.charAt(2) == 'w')
				{
					movingWindow = true;
					if (arg.length() >= 4 && arg.charAt(3) == 'k')
						monitorMemory = true;
				}

				// optional pattern file
				int colon = arg.indexOf(':');
				if (colon >= 0 && arg.length() > colon + 1)
					patternFile = arg.substring(colon + 1);

				criteria = getNodeIteratorCriteria(patternFile);
			}
			else if (arg.startsWith("-fde"))
			{
				getDocumetEncoding = true;
			}
			else
			{
				usage();
				return;
			}
		}

		byte[] data = null;

		if (fromMemory)
		{
			// read whole file into byte array
			InputStream is = host.getInputStream(fileName);
			// The file is read twice: once to count its bytes, and once to fill an array of
			// exactly that size.
			int b, size = 0;
			// just compute size
			while ((b = is.read()) != -1)
				++size;
			is.close();
			data = new byte[size];
			is = host.getInputStream(fileName);
			int i = 0;
			while ((b = is.read()) != -1)
				data[i++] = (byte) b;
			is.close();
		}

		long initialFreeMemory = 0;

		if (showMemoryConsumed)
		{
			// Collecting garbage before and after the first parse makes the free-memory difference
			// approximate the document's footprint.
			runtime.gc();
			initialFreeMemory = runtime.freeMemory();
		}

		doc = oneIteration(fileName, fromMemory, data, isXml || isHtml, isXml, genSource, getText, inputEncoding, expandDTD, iterateOverNodes,
				criteria, movingWindow, displaySource, monitorMemory);

		if (showMemoryConsumed)
		{
			runtime.gc();
			long finalFreeMemory = runtime.freeMemory();
			System.out.println("Document consumes " + toKBytes(initialFreeMemory - finalFreeMemory) + "K");
		}

		// Timing starts after the first parse, which is left out of the average.
		long startMillis = System.currentTimeMillis();

		for (int i = 0; i < iterations; i++)
			doc = oneIteration(fileName, fromMemory, data, isXml || isHtml, isXml, genSource, getText, inputEncoding, expandDTD, iterateOverNodes,
					criteria, movingWindow, displaySource, monitorMemory);

		long endMillis = System.currentTimeMillis();


		if (getDocumetEncoding)
		{
			String docEncoding = doc.getDocumentEncoding();
			System.out.println("Document Encoding is: " + docEncoding);
		}

		if (verifyProperties)
			verifyDocument(doc);

		if (displayDTD)
		{
			DTD dtd = doc.getDTD();
			if (dtd == null)
				System.out.println("No DTD found.");
			else
			{
				if (!flattenContentspecs)
					System.out.println(dtd.getString(false));
				else
				{
					Enumeration elemDefs = dtd.getElementDefs();
					if (elemDefs != null)
					{
						StringBuffer sb = new StringBuffer();
						while (elemDefs.hasMoreElements())
						{
							ElementDef elemDef = (ElementDef) elemDefs.nextElement();
							elemDef.appendFlattened(sb);
						}
						System.out.println(sb.toString());
					}
					else
					{
						System.out.println("No elements declared.");
					}
				}
			}
		}

		if (!iterateOverNodes)
		{
			if (testReconstitution)
			{
				TestReconstituter recon = new TestReconstituter(doc);
				StringBuffer sb = new StringBuffer();
				recon.reconstitute(sb);
				if (displaySource)
					System.out.print(sb.toString());
				else
				{
					System.out.println("Reconstituter enumerated:");
					System.out.println("  " + recon.realNodeCount + " real nodes");
					System.out.println("  " + recon.realElementCount + " real elements");
				}
			}
			else if (displaySource || outputFile != null)
			{
				StringBuffer sb = new StringBuffer();
				doc.appendGeneratedMarkup(sb);
				String src = sb.toString();
				if (displaySource)
					System.out.println(src);
				else
				{
					FileOutputStream fs = new FileOutputStream(new File(outputFile));
					DataOutputStream ds = new DataOutputStream(fs);
					byte[] byteAry = src.getBytes(outputEncoding != null ? outputEncoding : EncUtil.getFileEncoding());
					ds.write(byteAry, 0, byteAry.length);
					ds.close();

				}
			}
		}

		if (iterations > 0)
			System.out.println("Averaged " + ((endMillis - startMillis) / iterations) + " millis");
	}


	static Document oneIteration(String fileName, boolean fromMemory, byte[] data, boolean selectDocType, boolean isXml, boolean genSource, boolean getText,
								String inputEncoding, boolean expandDTD, boolean iterateOverNodes, NodeCriterion[] criteria,
								boolean movingWindow, boolean displaySource, boolean monitorMemory) throws IOException, WMDocumentException
	{
		InputStream is;
		if (fromMemory)
			is = new ByteArrayInputStream(data);
		else
			is = host.getInputStream(fileName);

		Document doc;
		if (selectDocType)
			doc = new Document(is, fileName, inputEncoding, expandDTD, isXml);
		else
			doc = new Document(is, fileName, inputEncoding, expandDTD);

		if (iterateOverNodes)
		{
			Runtime runtime = Runtime.getRuntime();
			NodeIterator iterator;
			Node node;
			iterator = new NodeIterator(doc, criteria, movingWindow);
			long freeMemoryBefore = 0;
			long totalMemoryUsed = 0;
			// Starts high so that the first sample sets the minimum.
			long minMemoryUsed = Integer.MAX_VALUE;
			long maxMemoryUsed = 0;
			int iterations = 0;


			if (monitorMemory)
			{
				runtime.gc();
				freeMemoryBefore = runtime.freeMemory();
			}

			while ((node = iterator.getNextNode()) != null)
			{
				if (monitorMemory)
				{
					runtime.gc();
					long memoryUsed = freeMemoryBefore - runtime.freeMemory();
					iterations++;
					totalMemoryUsed += memoryUsed;
					if (memoryUsed < minMemoryUsed)
						minMemoryUsed = memoryUsed;
					if (memoryUsed > maxMemoryUsed)
						maxMemoryUsed = memoryUsed;
				}

				if (displaySource)
				{
					StringBuffer sb = new StringBuffer();
					node.appendGeneratedMarkup(sb);
					System.out.println(sb.toString());
				}
			}

			if (monitorMemory)
			{
				if (iterations == 0)
				{
					System.out.println("No nodes meet iteration criteria.");
				}
				else
				{
					System.out.println("Iterated through " + iterations + " nodes:");
					System.out.println("  Memory consumed: average " + toKBytes(totalMemoryUsed / iterations) + "K, min " + toKBytes(minMemoryUsed)
											+ "K, max " + toKBytes(maxMemoryUsed) + "K");
				}
			}
  
		}
		else if (genSource)
			doc.appendGeneratedMarkup(new StringBuffer()); // throw away the result
		else if (getText)
			doc.getText(); // throw away the result too..

		// completeLoad may still read from is, so it runs before the stream is closed.
		doc.completeLoad();
		is.close();
		return doc;
	}

	// releases source buffer content preceding the given node
	void purgeUpTo(Node node)
	{
		int startSourceIndex = node.getStartSourceIndex();
	
		// Purges only move forward. A node that starts at or before the previous purge point
		// leaves both the tree and the buffer untouched.
		if (startSourceIndex > this.lastPurgeSourceIndex)
		{
			// make each ancestor start with the path leading to the node,
			// dropping links to preceding siblings
			Node child = node;
			node = node.getParent();
			// Each ancestor is made to start at the child on the path to the node, and that
			// child's back link is cut, so preceding siblings become unreachable. The climb stops
			// at the root, or at the first child starting at or before the previous purge point,
			// whose earlier siblings were dropped then.
			while (node != null && child.getStartSourceIndex() > this.lastPurgeSourceIndex)
			{
				child.prev = null;
				node.setFirstChild(child);
				child = node;
				node = node.getParent();
			}
			sourceBuffer.purge(startSourceIndex);
			// Recorded last, because the climb above compares against the previous purge point.
			this.lastPurgeSourceIndex = startSourceIndex;
		}
	}

	public void setBaseURL(String URLString)
	{
		if (URLString == null)
		{
			baseURL = null;
			return;
		}
		else
		{
			// A '?' at position 0 does not count as the start of a query. For example,
			// "page.html?id=3" gives "page.html".
			int pos = 0;
	
			// strip any query string
			if ((pos = URLString.indexOf('?')) > 0)
			{
				baseURL = URLString.substring(0, pos);
			}
			else
			{
				baseURL = URLString;
			}
		}
	}

	/**
	 * Sets this document's cookie information.
	 * @param val Vector of cookie information Strings.
	 */
	public void setCookies(Vector val)
	{
		this.cookies = val;
	}

	/**
	 * Sets the DTD of this document.
	 */
	void setDTD(DTD dtd)
	{
		this.dtd = dtd;
	}

	/**
	 * Sets this document's header information.
	 * @param val header information Hashtable
	 */
	public void setHeaderInfo(Hashtable val)
	{
		this.headerInfo = val;
	}

	/**
	 * Sets the XmlHostServices object used to provide content.
	 * 
	 * @param hostServices
	 *            XmlHostServices
	 */
	public static void setHostServices(XmlHostServices hostServices)
	{
		host = hostServices;
	}

	public void setPublicId(String id)
	{
		this.publicId = id;
	}

	public void setSystemId(String id)
	{
		this.systemId = id;
	}

	/**
	 * Sets the tree builder of this document.
	 * 
	 * @param treeBuilder
	 *            tree builder
	 */
	void setTreeBuilder(DocumentTreeBuilder treeBuilder)
	{
		this.treeBuilder = treeBuilder;
	}

	/**
	 * Sets the URL of the document to the specified value.
	 * @param val URL
	 */
	public void setURL(String val)
	{
		this.URLString = val;
	}

	/**
	 * Sets the XML declaration of this document.
	 */
	void setXmlDecl(String val)
	{
		this.xmlDecl = val;
	}


	/**
	 * Sets the TokenSourceFactory used to construct token sources for
	 * parsing XML documents.
	 * 
	 * @param f
	 *            TokenSourceFactory
	 */
	public static void setXmlTokenSourceFactory(TokenSourceFactory f)
	{
		xmlFactory = f; // may be null
	}


	static void showNodeId(String prefix, Node node)
	{
		System.out.print(prefix);
		System.out.print(node.getClass().getName());
		// node type 2 = element
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			System.out.print(", name ");
			System.out.print((new XmlName(node.getNamespacePrefix(), node.getLocalName())).toString());
		}
		System.out.print(", position ");
		System.out.println(node.getPosition());
	}


	/**
	 * Terminates the tree builder of this document.
	 */
	public void terminate()
	{
		treeBuilder.terminate();
	}


	static long toKBytes(long bytes)
	{
		// Rounds up: 1 byte gives 1K, 1024 gives 1K, 1025 gives 2K, and 0 gives 0.
		return (bytes + 1023) / 1024;
	}

	/**
	 * Returns a simple String description of this document.
	 * 
	 * @return a simple String description of this document
	 */
	public String toString()
	{
		return (getLocalName() + " System ID: " + systemId + " Public ID: " + publicId);
	}

	static void usage()
	{
	  System.out.println("java Document <input-file> [<options>]");
	  System.out.println();
	  System.out.println("<options>:");
	  System.out.println("  -x  = force parsing as XML");
	  System.out.println("  -h  = force parsing as HTML");
	  System.out.println("  -ts = time source generation");
	  System.out.println("  -tt = time text generation");
	  System.out.println("  -sm = show memory consumed");
	  System.out.println("  -d  = display generated source");
	  System.out.println("  -o[<encoding>]:< file> = output to file");
	  System.out.println("  -qf = show DTD without expanding it (fast)");
	  System.out.println("  -qs = show DTD after expanding it (slow)");
	  System.out.println("  -qc = show flattened element contentspecs");
	  System.out.println("  -r  = test webtap reconstitution");
	  System.out.println("  -n# = number of iterations");
	  System.out.println("  -m  = parse from memory");
	  System.out.println("  -e<encoding> = input document encoding");
	  System.out.println("  -p<parser> = select parser (only \"SunSAX\")");
	  System.out.println("  -!  = run temporary testing code");
	  System.out.println("  -c  = display cannonical source");
	  System.out.println("  -v  = verify expected properties");
	  System.out.println("  -i[w[k]][:<pattern-file>] = iterate over nodes");
	  System.out.println("         using patterns (w = moving window,");
	  System.out.println("         k = monitor memory consumption)");
	  }

	/**
	 * The property is read on the first call only, and later changes to it have no effect. Only
	 * the exact value "sun" selects that reader.
	 */
	static boolean useSunReader()
	{
		if (useXmlReader == UXR_UNKNOWN)
		{
			String p = System.getProperty(PROPERTY_READER);
			if (p != null && p.equals("sun"))
				useXmlReader = UXR_SUN;
			else
				useXmlReader = UXR_WM;
		}
		return useXmlReader == UXR_SUN;
	}


	/** 
	 * Returns whether a WMTokenSourceFactory was used to parse this document.
	 */
	public boolean usesWMParser()
	{
		return this.tsFactory instanceof WMTokenSourceFactory;
	}


	static void verifyDocument(Document doc) throws WMDocumentException
	{
		if (verifyNode(doc, new VerificationState()))
		{
			System.out.println("Document is verified to have expected properties.");
		}
	}


	static boolean verifyNode(Node parent, VerificationState state) throws WMDocumentException
	{
		boolean verified = true;
  
		Node node = parent.getFirstChild();
		while (node != null)
		{
			// Positions must strictly increase in document order. Proxy nodes are exempt from the
			// check but still become the node compared against next.
			if (!(node instanceof ProxyNode) && state.previousNode != null && node.getPosition() <= state.previousNode.getPosition())
			{
				System.out.println("Node positions not monotonically increasing:");
				showNodeId("  1st: ", state.previousNode);
				System.out.println("  precedes");
				showNodeId("  2nd: ", node);
				System.out.println();
				verified = false;
			}
			state.previousNode = node;
  
			// Region nodes are not descended into. A failure is recorded and the walk continues,
			// so every violation is reported.
			if (!(node instanceof SiblingRegionNode) && !(node instanceof GeneralRegionNode) && !verifyNode(node, state))
			{
				verified = false;
			}
			node = parent.getNextSiblingOfChild(node);
		}
		return verified;
	}

}
