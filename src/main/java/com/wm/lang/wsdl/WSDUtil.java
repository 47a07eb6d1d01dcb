/*
 * Turns the parts of a WSDL message into one record in a Namespace, named ifcName:messageNCName,
 * using the schemas given to the constructor. A part with a built-in or any-type type becomes one
 * field directly. A part with any other type, or with an element, is handed to Converter, and its
 * errors, warnings and prefix/URI pairs accumulate in this object's fields across calls. Callers
 * read them back afterwards through getErrors, getWarnings and getUsedURIPrefixPairs.
 */
package com.wm.lang.wsdl;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.W3CNamespaces;
import com.wm.lang.schema.conv.Converter;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.lang.schema.xsd.Expression;
import com.wm.util.NCName;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.util.Locale;
import java.util.Vector;

public class WSDUtil {
	static final boolean debug = false;
	Vector _errors;
	Vector _warnings;
	IData _usedURIPrefixPairs;
	NSSchema[] _schemas;

	public WSDUtil (NSSchema[] schemas) {
		_errors = new Vector(10);
		_warnings = new Vector(10);
		_usedURIPrefixPairs = null;
		_schemas = schemas;
	}
	
	/**
	 * Converts the element named root through Converter.convert and folds the Values result into
	 * the shared state. An unsuccessful result appends its errors entry, a non-null warnings entry
	 * is appended, and used prefix/URI pairs are merged with any already collected. Returns the
	 * converter's isSuccessful flag.
	 */
	private boolean genRecords(Namespace ns, NSPackage  pkg ,
    						   String ifcName, String recordName, String partName,
    						   String attrPrefix, QName root, boolean verbose,
    						   Locale locale, boolean useNCName) throws Exception {
    	boolean isSuccessful = false;
    	Values result = Converter.convert(ns, pkg, ifcName, recordName, partName , attrPrefix, _schemas, root, verbose, locale, useNCName);

   	    isSuccessful = result.getBoolean("isSuccessful");
    	if (!isSuccessful)
        	_errors.addElement(result.get("errors"));

    	if (result.containsKey("warnings")) {
        	Object wrn = result.get("warnings");
        	if (null != wrn)
            	_warnings.addElement(wrn);
    	}

    	if (result.containsKey("usedPrefixURIPairs")) {
        	IData srcPairs = (IData)result.get("usedPrefixURIPairs");
        	// The first pairs received are kept as the collection itself; each later result is
        	// merged with it through IDataUtil.merge.
        	if (null != _usedURIPrefixPairs)
            	IDataUtil.merge(srcPairs, _usedURIPrefixPairs);
        	else
            _usedURIPrefixPairs = srcPairs;
    	}
    
    	return isSuccessful;
	} 		
	
	

	/**
	 * Generate record from message
	 * 
	 */ 
	public boolean genRecords(Message msg, Namespace ns, NSPackage pkg, 
							  String ifcName, String attrPrefix, boolean verbose,
                              Locale locale) throws Exception {
		// For RPC-style messages, part names of built-in-typed parts are NCName-decoded before
		// becoming field names, and the same flag is passed to Converter as its useNCName
		// argument.
		boolean isRPC = msg.useSoapRpc();
		Part[] pa = msg.getParts();
		
		NSRecord genRecord = new NSRecord(ns);
		NSField field = null;		
		
		String recordName = msg.getQName().getNCName();
		QName typeName = null; 
		
		BuiltIns builtIns = BuiltIns.current();
		NSName nsName = null;
		boolean isSuccessful = false;
		
		String name = null;
		// A message whose NCName is GetQuote under ifcName pkg.ifc gives the record path
		// pkg.ifc:GetQuote.
		String pathName = Strings.cat(ifcName, ":", recordName);
		nsName = NSName.create(pathName);

		// An existing record at this path is kept as it is and counts as success, so a second call
		// for the same message changes nothing.
		if (ns.nodeExists(nsName))
			return true;
	
		// isSuccessful is overwritten by each part, so the return value reflects the last part
		// processed. A part with neither type nor element keeps the previous value, and with no
		// parts false is returned.
		for (int i = 0; i < pa.length; i++) {
			name = pa[i].getName();	
			typeName = pa[i].getType();
			
			if (typeName != null) {
				if (builtIns.containsKey(typeName) || Expression.ANY_TYPE_NAMES.contains(typeName)) {
					if (isRPC) {
						name = NCName.decode(name);
					}
				
					isSuccessful = getSimpleRecords(ns, nsName, name, pkg, typeName);
				} else {
					String uri = typeName.getNamespace();
				
					// Types in W3CNamespaces.WEBM_DEFAULT_NAMESPACE are re-created with a null
					// namespace and only the local name before being converted.
					if ( typeName.getNamespaceName() == W3CNamespaces.WEBM_DEFAULT_NAMESPACE ) {
						typeName = QName.create(null, typeName.getLocalName());
					}

					isSuccessful = genRecordsFromType(ns, pkg, ifcName, recordName, name, attrPrefix, typeName, verbose, locale, isRPC);
				}
			} else {
				QName elementName = pa[i].getElement();
				if (elementName != null) {
					String uri = elementName.getNamespace();
					
					if (elementName.getNamespaceName() == W3CNamespaces.WEBM_DEFAULT_NAMESPACE) {
						elementName = QName.create(null, elementName.getLocalName());
					}

					isSuccessful = genRecords(ns, pkg, ifcName, recordName, name, attrPrefix, elementName, verbose, locale, isRPC);
				}
			}
			
			// After a successful part, every field in the record, including those added by earlier
			// parts, is made nillable and optional.
			if (isSuccessful) {
				NSNode node = ns.getNode(nsName);
				if (node != null) {
					genRecord = (NSRecord)node;
					NSField[] fields = genRecord.getFieldNodes();
					for (int j = 0; j < fields.length; j++) {
						fields[j].setNillable(true);
						fields[j].setOptional(true);
					}
				}
		     } else {
				// A failed part deletes the whole record, so fields added by earlier successful
				// parts are discarded too.
				NSNode node = ns.getNode(nsName);
				if (node != null)
					ns.deleteNode(node);
			}
		}

		return isSuccessful;
	}
	
	
	
	/**
	 * Same handling as the private genRecords, but the conversion starts from a named type through
	 * Converter.convertFromType instead of from an element.
	 */
	private boolean genRecordsFromType(Namespace ns, NSPackage  pkg ,
    						   String ifcName, String recordName, String partName,
    						   String attrPrefix, QName root, boolean verbose,
    						   Locale locale, boolean useNCName) throws Exception {
    	boolean isSuccessful = false;
    	Values result = Converter.convertFromType(ns, pkg, ifcName, recordName, partName, attrPrefix, _schemas, root, verbose, locale, useNCName);

   	    isSuccessful = result.getBoolean("isSuccessful");
    	if (!isSuccessful)
        	_errors.addElement(result.get("errors"));

    	if (result.containsKey("warnings")) {
        	Object wrn = result.get("warnings");
        	if (null != wrn)
            	_warnings.addElement(wrn);
    	}

    	if (result.containsKey("usedPrefixURIPairs")) {
        	IData srcPairs = (IData)result.get("usedPrefixURIPairs");
        	if (null != _usedURIPrefixPairs)
            	IDataUtil.merge(srcPairs, _usedURIPrefixPairs);
        	else
            _usedURIPrefixPairs = srcPairs;
    	}
    
    	return isSuccessful;
	} 		

    public Vector getErrors() { 
		return _errors; 
	}
	    

	/**
	 * Adds one scalar field named fieldName to the record at nsName, creating the record in pkg
	 * and registering it if it does not exist yet. Any-type parts become object fields. Other
	 * built-ins become string fields constrained by a SimpleType, and false is returned before any
	 * record change when no SimpleType can be made.
	 */
	boolean getSimpleRecords(Namespace ns, NSName nsName, String fieldName, NSPackage pkg, QName typeName) {
		NSField nsf = null;
		SimpleType st = null;

		NSRecord nsr = null;
		if (Expression.ANY_TYPE_NAMES.contains(typeName)) {
			nsf = new NSField(ns, NSRecord.TYPE, fieldName, NSField.FIELD_OBJECT, NSField.DIM_SCALAR);
		} else {                
			nsf = new NSField(ns, NSRecord.TYPE, fieldName, NSField.FIELD_STRING, NSField.DIM_SCALAR);
			st = SimpleTypeUtil.create(ns, typeName);
			if (st == null) 
				return false;
		
			nsf.setContentType(st);
		}
				
		if (ns.nodeExists(nsName)) {
			nsr = (NSRecord)ns.getNode(nsName);
			nsr.addField(nsf);
			return true;
		} else {
			nsr = new NSRecord(ns, null, 0);
			nsr.setPackage(pkg);
			nsr.setNSName(nsName);
			nsr.addField(nsf);

			try {
				// A registration that throws, or reports false, makes this return false, and the
				// caller then treats the part as failed.
				boolean isRegistered = ns.registerRecord(nsr);
				return isRegistered;
			} catch (Exception e) {
				return false;
			}
		}
	}
    	
	public IData getUsedURIPrefixPairs() {
    	return _usedURIPrefixPairs;
	}
    
	public Vector getWarnings() { 
		return _warnings; 
	}
	
}
