package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.resources.UtilExceptionBundle;
import com.wm.util.sort.Sortable;

import java.text.Collator;

/**
 * A QName, the name of a node made of a namespace name and a local name.
 * Instances are cached, so equal QNames are shared.
*/
public class QName implements IDataPortable, ValuesCodable, Showable, Sortable {

    
    /**
     * Cache of QName instances.
     */
	private final static FastHash names = new FastHash(1000);
	
	/**
	 * Marker QName with the local name "$".
	 */
	public static final QName END = create(null, "$");
    
    /**
     * Namespace URI that stands for no namespace; computeQName maps it to null.
     */
    public static final Name NO_NAMESPACE = Name.create("http://www.webMethods.com/noNamespace/");
    
    /**
     * Namespace and local name parts.
     */
    Name _xmlns;
    Name _ncName;
    
    int _hash;
    
    /**
     * String id is ncName#xmlns.
     */
    String _id;
    
	/**
	 * key for IData representation of the xmlns.
	 */
	public final static String KEY_QNAME_XMLNS = "xmlns";
	/**
	 * key for IData representation of the ncName.
	 */
	public final static String KEY_QNAME_NCNAME = "ncName";
	/**
	 * IData key in getView();
	 */
	private final static String KEY_NAMESPACE_URI = "namespace name";
	/**
	 * IData key in getView();
	 */
	private final static String KEY_LOCAL_NAME = "local name";


    protected QName() {}
    
    /**
     * New namespace/ncName instance.
     * @param xmlns
     * @param ncName
     * @param id
     * @param hash
     */
    private QName(String xmlns, String ncName, String id, int hash) {
    	_xmlns = Name.create(xmlns);
    	_ncName = Name.create(ncName);
    	_id = id;
    	_hash = hash;
    }

	/**
	 * Returns the cached QName for the namespace and local name, creating it if needed.
	 * @param xmlns
	 * @param ncName
	 * @return
	 */
    private final static QName _create(String xmlns, String ncName) {
		final String id = new StringBuffer(String.valueOf(ncName)).append('#').append(xmlns).toString();
		final int hash = id.hashCode();
		
		// First try to find the item w/o synchronising.
		QName cached = (QName) names.findEntry(id, hash);
		
		if (cached != null)
			return cached;
		else {
			// Need to create new, and synchronise on lookup.
			cached = new QName(xmlns, ncName, id, hash);
			
			synchronized(names) {
				// Try to lookup again.
				QName secondTry = (QName) names.get(cached);
				
				if (secondTry != null) {
					return secondTry;
				}
				else {
					names.put(cached, cached);
					
					return cached;
				}
			}
		}
    }

	/* (non-Javadoc)
	 * @see com.wm.util.sort.Sortable#compare(com.wm.util.sort.Sortable, boolean, int)
	 */
	public int compare(Sortable cmp, boolean reverse, int sort_by) {
		int result = 0;
		
		if( cmp instanceof QName) {
			QName anotherQName = (QName) cmp;
			
			Collator coll = Collator.getInstance();
			
			// Namespaces.
			String origNamespace = getNamespace();
			String anotherNamespace = anotherQName.getNamespace();
			
			if (origNamespace == null && anotherNamespace == null)
				result = 0;
			else if (origNamespace != null && anotherNamespace == null) 
				result = 1;			
			else if (origNamespace == null && anotherNamespace != null) 
				result = -1;
			else
				result = coll.compare( origNamespace, anotherNamespace);
			
			// NCName. Only do the NCName if the namespaces are equal.
			if( result == 0) {
				result = coll.compare( getNCName(), anotherQName.getNCName());
			}
			
			if( reverse)
				result = -result;
			
		}
		
		return result;
	}
	
	/**
	 * Resolves a possibly prefixed reference to a QName, using the namespace
	 * declarations in scope at the given node.
	 * 
	 * @param ref
	 * @param node
	 * 
	 * @return
	 */
	public static final QName computeQName(String ref, ElementNode node) throws WMDocumentException, RuntimeException {
		
		if (ref == null)
			return null;
		
		int colon = ref.indexOf(':');
		
		String prefix = null;
		String ncName = null;
		
		Name xmlns = null;
		
		if (colon > -1) {
			prefix = ref.substring(0, colon);
		}
		
		ncName = ref.substring(colon + 1, ref.length());
		
		if (prefix != null) {
			// Lookup prefix
			Name composedPrefix = Name.create(prefix);
			
			NamespaceDecl ns = node.lookUpInScopeNSDeclByPrefix(composedPrefix);
			
			if (ns != null) {
				xmlns = ns.getUri();
			}
			
			if (xmlns == null) {
				// Can't find a namespace for prefix.
				throw new RuntimeException();
			}
		} else {
			NamespaceDecl ns = node.lookUpInScopeNSDeclByPrefix(null);
			
			if (ns != null) {
				xmlns = ns.getUri();
			}
		}
		
		if (xmlns == NO_NAMESPACE) 
			xmlns = null;
		
		return QName.create(xmlns, Name.create(ncName));
	}
    
    /**
     * Create QName instance from IData representation.
     * @param values
     * @return
     */
    public static final QName create(IData values) {
    	
    	if (values == null)
    		return null;
    	
    	IDataCursor ic = values.getCursor();
    	QName tmp = _create(IDataUtil.getString(ic, KEY_QNAME_XMLNS), IDataUtil.getString(ic, KEY_QNAME_NCNAME));
    	ic.destroy();
		return tmp;
    }
    
    /**
     * Create a QName based on a Name and NCName.
     * @param xmlns
     * @param ncName
     * @return
     */
    public static final QName create(Name xmlns, Name ncName) {
		return _create(
				xmlns != null && xmlns.toString().length() != 0 ? xmlns.toString() : null,
				ncName != null && ncName.toString().length() != 0 ? ncName.toString() : null);
    }
    
    /**
     * Create QName instance from Values representation.
     * @param values
     * @return
     */
    public static final QName create(Values values) {
    	
    	if (values == null)
    		return null;
    	
    	IDataCursor ic = values.getCursor();
		QName tmp = _create(IDataUtil.getString(ic, KEY_QNAME_XMLNS), IDataUtil.getString(ic, KEY_QNAME_NCNAME));
		ic.destroy();
		return tmp;
    }

    /**
     * Create a QName based on namespace and ncName.
     * @param xmlns
     * @param ncName
     * @return
     */
    public static final QName create(final String xmlns, final String ncName) {

		return _create(xmlns, ncName);
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object lhs) {
		
		if (this == lhs) {
			return true;
		} else if (lhs instanceof QName && !(lhs instanceof QNameComparable)) {
			return _id != null && _id.equals(((QName) lhs)._id);
		} else if (lhs == null || !(lhs instanceof QNameComparable)) {
			return false;
		} else {
			return lhs.equals(this);
		}
	}

    /**
     * Return IData representation of this QName.
     * @return xmlns/ncName mapped to their keys as
     * specified by KEY_QNAME_XMLNS and KEY_QNAME_NCNAME.
     * 
     * @see com.wm.data.IDataPortable#getAsData()
     */
    public IData getAsData() {
        Object[][] o = new Object[][] {
					           { KEY_QNAME_XMLNS,  _xmlns != null ?_xmlns.toString() : null },
					           { KEY_QNAME_NCNAME, _ncName != null ? _ncName.toString() : null },
									};
        return IDataFactory.create(o);
    }
    
    /**
     * Get local name part.
     * @return Name representation of in-use local part.
     */
    public Name getLocalName() {
        return _ncName;
    }

    
	/**
	 * Get NCName.
	 */
	public String getNCName() {
		return _ncName != null ? _ncName.toString() : null;
	}
    
    /**
	 * Get namespace.
	 */
	public String getNamespace() {
		return _xmlns != null ? _xmlns.toString() : null;
	}
    
    /**
     * Get the namespace name part.
     * @return Name representation of in-use namespace.
     */
    public Name getNamespaceName() {
        return _xmlns;
    }
    
    /**
     * Return internal representation of QName.
     * @see com.wm.util.coder.ValuesCodable#getValues()
     */
    public Values getValues() {
		Object[][] o = new Object[][] {
					           { KEY_QNAME_XMLNS,  _xmlns != null && _xmlns.toString().length() != 0 ? _xmlns.toString() : null },
					           { KEY_QNAME_NCNAME, _ncName != null && _ncName.toString().length() != 0 ? _ncName.toString() : null },
		};
		return new Values(o);
    }

	/**
	 * A public view representation of QName internals, a generic
	 * namespace/ncname mapping.
	 */
	public Values getView() {
		
		Object[][] o = new Object[][] {
					           { KEY_NAMESPACE_URI,  _xmlns != null ? _xmlns.toString() : null },
					           { KEY_LOCAL_NAME, _ncName.toString() },
									};
		
		return new Values(o);
	}
    
    /**
     * Return cached hashcode.
     * @return
     */
	public int hashCode() {
		return _hash;
	}

	/**
	 * Use this main method for quick tests.
	 * @param args
	 */
	public static void main(String[] args) {
		QName q1 = QName.create("http://www.vendor.example/", "po");
		QName q2 = QName.create("http://www.partner.example/", "po");
		QName q3 = QName.create("http://www.vendor.example/", "po");
		QName q4 = QName.create("http://www.partner.example/", "invoice");
		
		System.out.println("q1 == q2 : " + q1.equals(q2));
		System.out.println("q2 == q3 : " + q2.equals(q3));
		System.out.println("q1 == q3 : " + q1.equals(q3));
		
		// test validate
		try {
			System.out.println(QName.validate("a", "b"));
			try {
			System.out.println(QName.validate("", ""));
			} catch (LocalizedException e) {
				System.out.println(e.getMessage());
			}
			try {
			System.out.println(QName.validate(null, ""));
			} catch (LocalizedException e) {
				System.out.println(e.getMessage());
			}
			try {
			System.out.println(QName.validate(null, null));
			} catch (LocalizedException e) {
				System.out.println(e.getMessage());
			}
			System.out.println(QName.validate(null, "b"));
			try {
			System.out.println(QName.validate("", "po"));
			} catch (LocalizedException e) {
				System.out.println(e.getMessage());
			}
			try {
			System.out.println(QName.validate("URIa", "5amount"));
			} catch (LocalizedException e) {
				System.out.println(e.getMessage());
			}
		} catch (LocalizedException e) {
			e.printStackTrace();
		}
		
		System.out.println(q1.toDisplayString());
		System.out.println(q2.toDisplayString());
		System.out.println(q3.toDisplayString());
		System.out.println(q4.toDisplayString());
		System.out.println(QName.create(null, "po").toDisplayString());
		
	}

    /**
     * Does nothing; a QName's parts are fixed when it is created.
     * @param values
     */
    public void setFromData(IData values) {
    }
    
    /**
     * Does nothing; a QName's parts are fixed when it is created.
     * @see com.wm.util.coder.ValuesCodable#setValues(com.wm.util.Values)
     */
    public void setValues(Values values) {
	}

    /**
     * Return the total number of chars used to represent xmlns/ncName.
     * @return
     */
	public int size() {
		if (_xmlns == null && _ncName == null) 
			return 0;
		else if (_xmlns != null && _ncName == null)
			return _xmlns.toString().length();
		else if (_xmlns == null && _ncName != null)
			return _ncName.toString().length();
		else if (_xmlns != null && _ncName != null) 
			return _xmlns.toString().length() + _ncName.toString().length();
		else
			return -1;
	}

	/**
	 * Returns a string with localName + " {" + namespaceUri + "}".
	 * @see com.wm.util.Showable#toString()
	 */
	public String toDisplayString() {
		if (_xmlns == null) 
			return _ncName.toString();
		else 
			return Strings.cat(_ncName.toString() + " ", "{", _xmlns.toString(), "}");
	}

	/**
	 * Return the id of the name, the local name and the namespace joined by '#'.
	 * @return A string representation of the QName in the format indicated above.
	 */
	public String toString() {
		return _id;
	}
	
	/**
     * Check the namespace name and local name to see if they are valid.
     * 
     * <p> 1. Local name isn't null.<br> 
     * <p> 2. Local name isn't empty.<br> 
     * <p> 3. Namespace name, if given, isn't empty.<br> 
     * <p> 4. Local name is a valid NCName.<br> 
     * <p> 
     * 
     * @param namespaceName 	may be null
     * @param localName	
     * @throws LocalizedException if any of the above tests fail.
     * @return true
     */
    public static boolean validate(String namespaceName, String localName) throws LocalizedException {
		// It is OK to have namespaceName to be null.
		if (localName == null)
		{
			throw new LocalizedException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_LOCALNAME0, "");
		}
		else 
		{
			if (localName.length() == 0) 
			{
				throw new LocalizedException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_LOCALNAME1, "");
			}
			else if (namespaceName != null && namespaceName.length() == 0) {
				throw new LocalizedException(UtilExceptionBundle.class, UtilExceptionBundle.EMPTY_NAMESPACE_NAME, "");
			}
			else {
				//must be NCNAME-formatted
				boolean valid = NCName.validate(localName);
				if (!valid) 
				{
					throw new LocalizedException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_LOCALNAME2, "", localName);
				}
				else
					return valid;
			}
		}
	}
	
}
