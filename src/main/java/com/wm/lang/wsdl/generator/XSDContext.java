/*
 * Collects the per-namespace pieces of generated XML Schema (body buffers, prefix bindings,
 * referenced namespaces, declared type and element names, duplicate counters) and then assembles
 * them into complete schema documents. Both constructors register the xsd prefix, plus the SOAP
 * encoding prefix when SOAP arrays are on. Builders fill the tables through createNamespacePrefix,
 * putXSDSrc, addDeclaredType and addDeclaredElement. packageXSD then calls the inherited
 * packageResults and, only on success, createXSDStrings wraps each namespace's buffer in a header
 * from createOpenSchemaTag and SCHEMA_CLOSE. The prefix map is shared, so every generated header
 * declares every prefix known to the context.
 */
package com.wm.lang.wsdl.generator;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.W3CNamespaces;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.lang.wsdl.WSDWorkspace;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.Name;
import com.wm.util.Strings;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Datastructure to aid in XSD generation.
 */
class XSDContext extends WSDWorkspace implements WSDLKeys
{
    // console output controls
    private static final boolean debug        = false;
    private static final boolean debugVerbose = false;

    private int _nextID = 1;

    /**
     * Starting padding value that getPadding stores and returns the first time it sees a
     * namespace.
     */
    static final int PADDING = 1;

    // XML elements
    static final String PREFIX_FOR_GENERATED_NAMESPACE_PREFIX  = "ST";
    static final String XML_PROLOG                             = "<?xml version=\"1.0\"?>\n";
    static final String SCHEMA_OPEN                            = "<xsd:schema";
    static final String ELEMENT_FORM_DEFAULT                   = "elementFormDefault=\"qualified\"";
    static final String ATTRIBUTE_FORM_DEFAULT                 = "attributeFormDefault=\"qualified\"";
    static final String HTTP                                   = " \"http://";
    static final String CLOSE                                  = "/\">\n";
    static final String IMPORT                                 = "<xsd:import namespace=\"";
    static final String IMPORT_NO_NS                           = "<xsd:import ";
    /**
     * Followed by the target prefix and XSD_FILE_EXT in addXmlnsImportStrings, so a namespace
     * bound to ST1 is imported from "ST1.xsd".
     */
    static final String SCHEMA_LOCATION			       
				    = " schemaLocation=\"";
    static final String SCHEMA_CLOSE                           = "\n</xsd:schema>";
    static final String XSD_FILE_EXT                           = ".xsd";
    static final String XMLNS                                  = "xmlns:";
    static final String DEFAULT_XMLNS                          = "xmlns=\"";
    static final String SOAP_ENC_NS                            =
            "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"";
    static final String IMPORT_SOAP_ENC                        =
            "<xsd:import namespace=\"http://schemas.xmlsoap.org/soap/encoding/\" schemaLocation=\"http://schemas.xmlsoap.org/soap/encoding/\"/>";
    static final String TARGET_NAMESPACE                       = "targetNamespace=\"";

    // maps each namespace uri to its prefix
    private Hashtable _namespaceDecls;
    /**
     * Fallback file name used by createXSDStrings when a namespace has no prefix, which gives
     * "default.xsd" unless setName changed it.
     */
    private String _defName = "default";

    /**
     * Namespace Name to StringBuffer holding that schema's body; its keys decide which non-root
     * schemas createXSDStrings emits.
     */
    Hashtable _tnsXSD;
    /**
     * Namespace Name to the HashSet of namespace Names its schema references;
     * addXmlnsImportStrings turns each entry into an xsd:import.
     */
    Hashtable _tnsPrefixes;
    /**
     * Padding values are kept as decimal strings and parsed back by getPadding.
     */
    Hashtable _tnsPadding;
    HashSet _targetHoler;
    Hashtable _dupTopFields;
    /**
     * Counts are stored as decimal strings, not Integers; see addDupSoapNameCount.
     */
    Hashtable _dupSoapNames;
    HashSet _dupSimpleType;
    /**
     * Simple type sources with no namespace; createOpenSchemaTag appends them to the no-namespace
     * body.
     */
    Hashtable _topNoNsST;
    Hashtable _tnsDeclaredTypes;
    Hashtable _tnsDeclaredElements;
    boolean _hasTopAlready=false;
    /**
     * When null, getRootUri reports the default namespace instead.
     */
    Name _rootUri;

    private boolean _useSoapArray;
 	private boolean _isWSDL;

    // Keeps track of the generated namespace prefices.
    private int _nextPrefix = 1;
 
    //constructor
    XSDContext()
    {   
		_namespaceDecls = new Hashtable( 11 );
	    _tnsXSD         = new Hashtable( 11 );
	    _tnsPrefixes    = new Hashtable( 11 );
	    _tnsPadding     = new Hashtable( 11 );


	    // Fixed to true in this constructor, so the SOAP encoding prefix below is always
	    // registered here.
	    _useSoapArray   = true;
		_isWSDL = false;
		_targetHoler=new HashSet();
  	    _dupTopFields=new Hashtable();
  	    _dupSoapNames=new Hashtable(); 	
		_dupSimpleType=new HashSet();
		_topNoNsST=new Hashtable(5); //anticipating only few no ns STs
		_tnsDeclaredTypes = new Hashtable();
		_tnsDeclaredElements = new Hashtable();
    // The xsd binding is registered first, so createNamespacePrefix will refuse that prefix as a
    // preferred prefix for any other namespace.
    addNamespacePrefix( WSDLKeys.SCHEMA_REC_NS, MessageSrcBuilder.XSD_PREFIX );
	
//      this for handling soap common types
   	if (_useSoapArray){ //soap-enc
		     addNamespacePrefix(SoapConstants.SOAP_ENCODING_11_NS, SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);	
		}
	}

	/**
	 * Lets callers turn SOAP arrays off; then no SOAP-ENC binding is added and headers import the
	 * referenced namespaces instead of the SOAP encoding schema.
	 */
	XSDContext(boolean useSoapArray)
	{
    _namespaceDecls = new Hashtable( 11 );
  	_tnsXSD         = new Hashtable( 11 );
  	_tnsPrefixes    = new Hashtable( 11 );
  	_tnsPadding     = new Hashtable( 11 );
	_targetHoler=new HashSet();
	_dupTopFields=new Hashtable();
	_dupSoapNames=new Hashtable();      
	_dupSimpleType=new HashSet();
	_topNoNsST=new Hashtable(5); //anticipating only few no ns STs
  	_useSoapArray   = useSoapArray;
	_tnsDeclaredTypes = new Hashtable();
	_tnsDeclaredElements = new Hashtable();

	_isWSDL = false;
    addNamespacePrefix( WSDLKeys.SCHEMA_REC_NS, MessageSrcBuilder.XSD_PREFIX );
  	if ( useSoapArray )
    {
      addNamespacePrefix(SoapConstants.SOAP_ENCODING_11_NS, SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);	
    }
	}

  	/**
  	 * Keeps only the text after the first colon, so "tns:Order" is stored as "Order".
  	 * isDeclaredElement strips nothing, so a prefixed lookup will not match.
  	 */
  	void addDeclaredElement( Name uri, String eName )
	{
	   HashSet eList = (HashSet)_tnsDeclaredElements.get(uri);
	   if ( eList == null )
	   {
           eList = new HashSet();
		   _tnsDeclaredElements.put( uri, eList );
       }
	  
	   //remove prefix if it was passed in
	   int index = eName.indexOf(':');
	   String name = index != -1 ? eName.substring(index + 1) :
		 eName;
	   eList.add( name );
	}

	/**
	 * Same prefix stripping as addDeclaredElement; isDeclaredType must be given the local name.
	 */
	void addDeclaredType( Name uri, String typeName )
	{
	   HashSet typeList = (HashSet)_tnsDeclaredTypes.get(uri);
	   if ( typeList == null )
	   {
          typeList = new HashSet();
		   _tnsDeclaredTypes.put( uri, typeList );
       }
	 	//remove prefix here if it was passed in
		int index = typeName.indexOf(':');
		String name = index != -1 ? typeName.substring(index + 1) :
			typeName;
   	   	typeList.add( name );
	}
	
	//Add all strings that are duplicated to collection
	//If in collection, just increment count.
	void addDupSoapNameCount(String name)
	{
		// The first call for a name stores "1", the second parses it and stores "2", and so on.
		int count=1; //Default is the first
		if(_dupSoapNames.get(name)!=null)
		{	
			count = Integer.parseInt((String)_dupSoapNames.get(name));
			count++; //Increment
		}
	    _dupSoapNames.put(name,Integer.toString(count));
	}

  public void addNamespacePrefix( Name uri, Name prefix )
  {
    _namespaceDecls.put( uri, prefix );
	}

	/** 
	 * Add <xsd:import> clauses into header source string.
	 */
  private void addXmlnsImportStrings( String padding, Name currentUri, StringBuffer sb )
  {
    // getTNSPrefixes creates and stores an empty set if none exists, so calling it for an unknown
    // namespace emits no imports.
    HashSet uriRefs = getTNSPrefixes( currentUri );
	Iterator itr    = uriRefs.iterator();

	//for each unique tns we reference from current nms
	while ( itr.hasNext() )
	{
 	Name uri = (Name)itr.next();

 	//Convert n-ns to real ns
	if(SourceBuilders.NULLNS_NAME==uri) uri=W3CNamespaces.WEBM_DEFAULT_NAMESPACE;

	//Skip over self & schema standards
	if(uri!=currentUri && uri!=WSDLKeys.SCHEMA_LC_NS && uri!=WSDLKeys.SCHEMA_CR_NS && uri!=WSDLKeys.SCHEMA_REC_NS )
	{
          // The prefix comes from the shared map, so the import points to the file that
          // createXSDStrings names after that same prefix.
          Name prefix = (Name)_namespaceDecls.get( uri );
          
	/*
		Create <xsd:import>
		<xsd:import namespace="NS_URI" schemaLocation="prefix.xsd"/>
	*/
	  sb.append(padding);
	  sb.append(IMPORT); //<xsd:import namespace=\"
	  sb.append(uri.toString());
	  sb.append("\" ");
	  sb.append( SCHEMA_LOCATION ); // schemaLocation=\"    
	  sb.append(prefix.toString());
	  sb.append(XSD_FILE_EXT); //.xsd
	  sb.append("\"/>");
	}
      }
  }

  String createNamespacePrefix( Name uri )
	{
    return createNamespacePrefix( uri, null );
	}

  String createNamespacePrefix( Name uri, Name preferredPrefix )
  {
    // An existing binding always wins, even over a different preferred prefix.
    Name prefix = (Name)_namespaceDecls.get( uri );
    if ( prefix == null )
		{
        // use the preferred prefix only if no other namespace is bound to it
        if ( preferredPrefix != null &&
             !isValueInHash( _namespaceDecls, preferredPrefix ) )
			  {
                    // For example, with "tns" unused a preferred "tns" is taken; otherwise calls
                    // produce ST1, ST2 and so on from _nextPrefix.
                    prefix = preferredPrefix;
			  }
      else
      {
          // generated prefixes are not checked for uniqueness
          prefix = Name.create( PREFIX_FOR_GENERATED_NAMESPACE_PREFIX +
                                Integer.toString( _nextPrefix++ ) );
      }
      _namespaceDecls.put( uri, prefix );
    }

    return prefix.toString();
	}

	// Create header of XSD (/Types) "XSD's"
	String createOpenSchemaTag( Name targetNS, HashSet prefixes )
	{
 	String src = null;
	StringBuffer sb=new StringBuffer();
	StringBuffer importSB=new StringBuffer();
	String padding = "\n            ";

    // The header is assembled as prolog, schema open tag, targetNamespace and default xmlns, all
    // xmlns bindings, then ">" followed by any imports.
    sb.append(XML_PROLOG);
    sb.append(SCHEMA_OPEN);

	//Create the target namespace & default namespace
    // schemas without a namespace use the default namespace
    if(targetNS!=SourceBuilders.NULLNS_NAME){
	     src = Strings.cat(padding, TARGET_NAMESPACE,targetNS.toString(),
                      "\"");
	     sb.append( src );
	     src = Strings.cat(padding, DEFAULT_XMLNS, targetNS.toString(), "\"");
		 sb.append( src );
	  }
 	else {
	  src = Strings.cat(padding, TARGET_NAMESPACE, 
                      W3CNamespaces.WEBM_DEFAULT_NAMESPACE_STRING,
                      "\"");
	  sb.append( src );
	  src = Strings.cat(padding, DEFAULT_XMLNS, W3CNamespaces.WEBM_DEFAULT_NAMESPACE_STRING, "\"");
      sb.append( src );
    }
    // add in all of the namespace prefix declarations
	createXmlnsStrings( padding, targetNS, sb );

	// Import the soap_enc if soap arrays are used
	if( _useSoapArray )
      {
        // With SOAP arrays on, only the SOAP encoding import is emitted and referenced namespaces
        // are not imported. With them off in WSDL mode, no imports are emitted.
        importSB.append(padding);
        importSB.append(IMPORT_SOAP_ENC);
      }
    else 
	  {
  		if(!isWSDL())	addXmlnsImportStrings( padding, targetNS, importSB );
      }
	sb.append(">");
	//Construct final string for header
	src=Strings.cat(sb.toString(),importSB.toString());

	// For the no-namespace schema, building the header also appends the stored no-namespace simple
	// types to that schema's body buffer. The body must therefore be read after this call.
	if(targetNS==SourceBuilders.NULLNS_NAME)
		{	
		SourceBuilders.initialize(targetNS,this); //create the stBuffer strings first
		StringBuffer stBuffer = getXSDSrc( targetNS ); //get them out to place into xsd
		//append the no-namespace simple types to the no-namespace xsdSrc
		Enumeration en;
		for( en=_topNoNsST.elements(); en.hasMoreElements(); )
	    {
			stBuffer.append(en.nextElement());
	    }

		putXSDSrc( targetNS, stBuffer );
		return src;
		}
	return src;
    }

  private IData createXSDStrings( IData data )
  {
	StringBuffer sb = null;
    HashSet hset = null;
    String openTag = null;
	String src=null;
 
    // The root schema is written directly as "url" and "source", even when its body is empty.
    // Other schemas are emitted only if non-empty.
    Name skipKey = getRootUri();

	IDataCursor idc = data.getCursor();

    // handle root element
	hset    = getTNSPrefixes( skipKey );
    // createOpenSchemaTag runs before getXSDSrc because for the no-namespace schema it adds
    // content to the stored buffer.
    openTag = createOpenSchemaTag( skipKey, hset );
	sb      = this.getXSDSrc( skipKey );
    
    // The file name is the namespace's prefix; for example, a root bound to "tns" becomes
    // "tns.xsd", and an unbound one becomes getName() + ".xsd".
    Name prefix = (Name)_namespaceDecls.get( skipKey );
    if ( prefix == null )
      prefix = Name.create(getName());
    
    if ( sb != null ) {
	  String body = sb.toString();
      src = Strings.cat( openTag, body, SCHEMA_CLOSE );
	  IDataUtil.put( idc, "url", prefix + XSD_FILE_EXT );
 	  IDataUtil.put( idc, "source", src );
    }

    // handle all elements that are not root
    Name key;
    Enumeration en;
    
    // Hashtable key order is unspecified, so the order of the import-xsd entries can vary between
    // runs.
    for( en = _tnsXSD.keys(); en.hasMoreElements(); )
    {
      key = (Name)en.nextElement();
      if ( key == skipKey )
        continue;
      
      hset    = getTNSPrefixes( key );
      openTag = createOpenSchemaTag( key, hset );
      sb = getXSDSrc( key );
      if ( sb != null ) {
		String body = sb.toString();
		if( body.length() > 0 )
        {
           src = Strings.cat(openTag, body, SCHEMA_CLOSE);
		   prefix = (Name)_namespaceDecls.get( key );
	       if ( prefix == null ){
	         prefix = Name.create(getName());
	       }
		   Object o[][] = {
           { "url", prefix + XSD_FILE_EXT },
           { "source", src }
           };
           IData tempData = IDataFactory.create( o );
           // Each non-root schema becomes its own IData with url and source, inserted under the
           // repeated key "import-xsd".
           idc.insertAfter("import-xsd", tempData);
        }
      }
    }
    idc.destroy();
    return data;
    }
  
  /** 
   * Add <xmlns> declarations into header source string.
   */
  private void createXmlnsStrings( String padding, Name currentUri, StringBuffer sb )
  {
    Enumeration en;
    Name uri, prefix;
    
    // Every binding in the context is declared in every header, not only the ones this schema
    // uses.
    en=_namespaceDecls.keys(); //Gets all the Namespaces in the header
    while ( en.hasMoreElements() )
    {
      uri    = (Name)en.nextElement();
      prefix = (Name)_namespaceDecls.get( uri );
      // schemas without a namespace use the default namespace
      if(SourceBuilders.NULLNS_NAME==uri) uri=W3CNamespaces.WEBM_DEFAULT_NAMESPACE;
      String src = Strings.cat(padding, XMLNS, prefix.toString(), "=\"",
                              uri.toString(),
                              "\" ");
      sb.append( src );
    }
  }

  // accessors
	String getName()
	{
	  return _defName;
	}

  public Name getNamespacePrefix( Name uri )
  {
    return (Name)this._namespaceDecls.get( uri );
  }

	
  int getPadding( Name uri )
    {
	// The first call for a namespace records PADDING and returns 1. Later calls return whatever
	// was stored, for example 3 after putPadding(uri, 3).
	Object temp = _tnsPadding.get(uri);
	if(temp==null)
	    {
		_tnsPadding.put(uri, Integer.toString(PADDING));
		return PADDING;
  	    }
	else //There is a value inside already, this means that it is not in the first round already
		return Integer.parseInt(temp.toString()); 
      }

  Name getRootUri()
	{
    if ( _rootUri == null )
      return SoapConstants.WEBM_DEFAULT_NAMESPACE;

	  return _rootUri;
	}

	HashSet getTNSPrefixes( Name uri )
	{
    HashSet prefixes = (HashSet)_tnsPrefixes.get( uri );
		if ( prefixes == null )
		{
			prefixes = new HashSet();
            putTNSPrefixes( uri, prefixes );
		}

		return prefixes;
	}

	StringBuffer getXSDSrc( Name uri )
	{
	    return (StringBuffer)_tnsXSD.get( uri );
	}
	
	boolean isDeclaredElement( Name uri, String eName )
	{
	   boolean ret = false; 
	   HashSet eList = (HashSet)_tnsDeclaredElements.get( uri );

	   if ( ( eList != null ) && eList.contains( eName ) )
	   {
	      ret = true;
	   }
	   return ret;
	}

	boolean isDeclaredType( Name uri, String typeName )
	{
	   boolean ret = false; 
	   HashSet typeList = (HashSet)_tnsDeclaredTypes.get( uri );

	   if ( ( typeList != null ) && typeList.contains( typeName ) )
	   {
	       ret = true;
	   }
	   return ret;
	}
	
	public boolean isUseSoapArray()
	{
        return _useSoapArray;
	}
	
    // does one of the values of <ht> match <value>? Keys are ignored.
    private static boolean isValueInHash( Hashtable ht, Object value )
    {
        // Linear scan over the values using equals; it serves createNamespacePrefix's check that a
        // preferred prefix is still free.
        Object object;
	      
	Enumeration e = ht.elements();
	      
        while ( e.hasMoreElements() )
          if ( value.equals( object=e.nextElement() ) )
              return true;

	return false;
    }
    
    public boolean isWSDL() 
    {
    	return _isWSDL;
    }
  
  /**
   * "isSuccessful" may be a Boolean or a String, where "true" in any case counts as success. Any
   * other or missing value leaves data as packageResults returned it, with no schema strings.
   */
  IData packageXSD()
	{
    			
	    IData data = packageResults();

	    IDataCursor idc = data.getCursor();
		boolean isSuccessful = false;
		Object o = IDataUtil.get( idc, "isSuccessful" );
		idc.destroy();
		if ( o instanceof Boolean )
		{
			isSuccessful = ((Boolean) o).booleanValue();
        }
		else if ( o instanceof String )
		{
			isSuccessful = new Boolean( o.toString() ).booleanValue();
		}

		if ( isSuccessful )
	     	{
			    data = createXSDStrings( data );
		}

	    return data;
	}

	void putPadding( Name uri, int padding )
	{
       _tnsPadding.put( uri, Integer.toString( padding ) );
	}

    void putTNSPrefixes( Name uri, HashSet tnsPrefix )
	{
       _tnsPrefixes.put( uri, tnsPrefix );
	}

	void putXSDSrc( Name uri, StringBuffer xsdSrc )
	{
       _tnsXSD.put( uri, xsdSrc );
	}

    //setters
   	public void setIsWSDL(boolean isWSDL)  // XSD's and WSDL's are being generated differently
    {
    	_isWSDL = isWSDL;
    }
    
	void setName(String name)
	{
	  _defName = name;
	}
	
	void setRootUri( Name uri )
	{
	   _rootUri = uri;	   
	}
	/**
	 * Enabling registers the SOAP encoding prefix, but disabling does not remove it, so an earlier
	 * binding still appears as xmlns in every header.
	 */
	public void setUseSoapArray( boolean use )
	{
       if (use)
		  addNamespacePrefix(SoapConstants.SOAP_ENCODING_11_NS, 							    SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);	
		_useSoapArray = use;
	}
  
}
