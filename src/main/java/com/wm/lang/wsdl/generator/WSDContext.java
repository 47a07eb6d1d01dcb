package com.wm.lang.wsdl.generator;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.lang.wsdl.WSDWorkspace;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the state used while generating a WSDL.
 */
class WSDContext extends WSDWorkspace implements WSDLKeys {

	private static final boolean debug = false;

	final static int PADDING = 1;
	private int _nextID = 1;
	final static String PREFIX_FOR_GENERATED_NAMESPACE_PREFIX = "wsdns";
	private Hashtable _namespaceDecls;

	
	StringBuffer _wsdSrc;
	Vector _xsdURLs;
	IData _xsd;

	private Name _targetNS;
	/**
	 * This counter numbers generated prefixes, and it advances only when a prefix is generated.
	 */
	private int _nextPrefix = 1;
	
	boolean _importDefault;
	String _defName = "default";
	Message[] _msgs;
	int _nextIndex = 1;

	/**
	 * Creates an empty context.
	 */
	WSDContext() {
		_namespaceDecls = new Hashtable(11);
		_wsdSrc = new StringBuffer();
		_xsdURLs = new Vector();
		_importDefault = false;
	}

	void addNamespaceDeclaration(Name uri, Name prefix) {
		// This overwrites any prefix already mapped to uri and does not check whether another uri
		// uses the prefix.
		_namespaceDecls.put(uri, prefix);
	} //end method

	String createNamespacePrefix(Name uri) { // returns the prefix for the namespace
		return createNamespacePrefix(uri, null);
	} //end method

	String createNamespacePrefix(Name uri, Name preferredPrefix) {
	    // A uri keeps its first prefix. A new uri takes preferredPrefix unless another uri already
	    // uses it. Otherwise it gets "wsdns" plus the counter, so the first two generated are
	    // "wsdns1" and "wsdns2".
	    Name prefix = (Name)_namespaceDecls.get(uri);
         if (prefix == null)
         {
            if (preferredPrefix != null && !isValueInHash(_namespaceDecls, preferredPrefix))
              prefix = preferredPrefix;
            else
            // not in the map, let's make one
		prefix = Name.create(new StringBuffer(PREFIX_FOR_GENERATED_NAMESPACE_PREFIX).append(Integer.toString(_nextPrefix++)).toString());
            _namespaceDecls.put(uri, prefix);
         }
        return prefix.toString();
	} //end method

	/**
	 * This method returns the namespace declarations.
	 */
	Hashtable getNSDecls() {
		return _namespaceDecls;	
	} //end method

	/**
	 * This method returns the name of service node.
	 */
	String getName() {
		return _defName;
	} //end method

	String getNamespacePrefix(Name uri) {
		Name prefix = (Name) _namespaceDecls.get(uri);
		return ((prefix != null) ? prefix.toString() : null);
	} //end method

	/**
	 * This method returns the targetNameSpace for the service.
	 */
	Name getTargetNS() {
		return _targetNS;
	} //end method

	// Uses the type name URI of the first message.
	Name getTypeNameUri() {
		String nameURI = null;
		if (_msgs != null && _msgs.length > 0) {
			// Only the first message is consulted. The result is null when there are no messages
			// or it has no type name URI.
			nameURI = _msgs[0].getTypeNameURI();
			if (nameURI != null)
				return Name.create(nameURI);
		} //end if
		
		return null;
	}
	/**
	 * This method returns the list of imported xsds
	 */
	Vector[] getXSDUrls() {
		// Each element is cast to a Vector. Null is returned only when the list itself is null.
		if(_xsdURLs!=null) {
			Vector[] urls = new Vector[_xsdURLs.size()];
			for(int i=0;i<urls.length;i++) {
				urls[i] = (Vector)_xsdURLs.elementAt(i);
			}
			return urls; }
		return null;
	} //end method
	
	
	private static boolean isValueInHash(Hashtable ht, Object value)
{
       Enumeration e = ht.elements();
       while (e.hasMoreElements())
      {
            Object object = e.nextElement();
            if (value.equals(object))
           return true;
      }

      return false;
}
	/**
	 * This returns a wm.data object containing the wsdl file.
	 */
	IData packageWSD() {
		
		IData data = packageResults();
		IDataCursor idc = data.getCursor();
		// add the source of the wsdl
		String fileName = Strings.cat(getName(), ".wsdl");
		IDataUtil.put(idc, "url", fileName);
		String src = _wsdSrc.toString();
		IDataUtil.put(idc, "source", src);
		
		// if separateXSD true and the xsd successfully generated along with the wsdl
		// set the isSuccessful flag to true, put xsd IData into pipelien
		//otherwise set the isSuccessful flag to false and
		//merge the errors from the xsd and the wsd generation.
		if (TypesSrcBuilder.separateXSD && _xsd != null) {
			IDataCursor xsdCursor = _xsd.getCursor();
			boolean isSuccessful = false;
			Object o  = IDataUtil.get(xsdCursor, "isSuccessful");
			// isSuccessful may be a Boolean or a String. Anything else, or no value, counts as
			// failure.
			if (o instanceof Boolean)
				isSuccessful = ((Boolean) o).booleanValue();
			else if (o instanceof String)
				isSuccessful = (new Boolean(o.toString())).booleanValue();
			if (!isSuccessful) {
				//set the isSuccessful flag to false and
				//merge the errors from the xsd and the wsd generation.
				IDataUtil.put(idc, "isSuccessful", "false");
				if (idc.first("isSuccessful")) {
					idc.setValue("false");
				} //end if
						
				// get errors from XSD generation
				Values[] xsdErrors =(Values[]) IDataUtil.get(xsdCursor, "errors");
				
				
				// get the errors of wsd generation as might contain
				// warnings
				Values[] wsdErrors =(Values[]) IDataUtil.get(idc, "errors");
				
				// When both sets exist, WSD errors come first, followed by XSD errors.
				if (wsdErrors == null) {				
					IDataUtil.put(idc, "errors", xsdErrors);
				} //end if
				else if (xsdErrors != null) {		
					// merger the two set of Errors			
					int len = xsdErrors.length + wsdErrors.length;
					Values[] errors = new Values[len];		
					System.arraycopy(wsdErrors, 0, errors, 0, wsdErrors.length);
					System.arraycopy(xsdErrors, 0, errors, wsdErrors.length, xsdErrors.length);		
					IDataUtil.put(idc, "errors", errors);			
				} //end if
			} else {	// xsd successfully generated along with the wsd					
				// The XSD is attached only when its generation succeeded.
				IDataUtil.put(idc, "type-xsd", _xsd);			
			} //end if	
			
			xsdCursor.destroy();
		} //end if
		
		idc.destroy();
		return data;
	} //end method	

	/**
	 * This method is for setting the servie name of the WSD.
	 */
	void setName(String name) { 
		_defName = name;
	} //end method

	/**
	 * This method is for settting the targetNamespace of the wsd.
	 */
	void setTargetNS(Name ns) {
		_targetNS = ns;
	} //end method

	/**
	 * This method is for set the source of the wsd.
	 */
	void setWSDSrc(StringBuffer sb) {
		// This replaces the buffer that packageWSD reads the source from.
		_wsdSrc = sb;
	} //end method
} //end class
