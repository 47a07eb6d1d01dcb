/*
 * Holds the mutable state shared by the expressions that translate parsed XML definitions into
 * schemas. It holds settings (target namespace, base name, package, locale, flags), a
 * prefix-to-URI map, scratch vectors that carry results from a subtree up to its parent, the
 * current content model, and a namespace-to-Schema table. Errors and warnings are recorded as
 * Values records whose identifier carries the namespace in braces. retrieveSchema creates schemas
 * on demand and caches them per namespace. cleanupURISchemaPairs drops empty ones, and
 * packageResults builds the caller's result.
 */
package com.wm.lang.schema.gen;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.TNSException;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

class CompilerWorkspace {
	
	String targetNS;
	NSName b2bQName;
	Namespace ns;
	NSPackage pkg;
	boolean createTransientSchemas;
	boolean returnSchemas;
	Locale locale;
	/**
	 * Maps prefix to URI and is preloaded with the "xml" prefix in the constructor.
	 * createURIReferencePrefixPairs reverses it to URI-then-prefix rows.
	 */
	Hashtable prefixURIPairs = new Hashtable(11);
	String defaultNS;

	// Values stored here help correlate a subtree with its parent.
	// NOTE: Unless certain that a particular parent has only ONE chance to add to parent,
	// the attributes must be copied into a throw-away vector and added to the parent as 
	// well.
	Vector attributes;
	Vector elementRefs;
	HashSet elementsToBeDefined;
	/**
	 * Keys are namespace URIs, or NULL_TARGETNS when no namespace applies.
	 */
	Hashtable uriSchemaPairs;
	Model model;
	/**
	 * Selects whether retrieveSchema uses currentNS or the default, target and null fallback
	 * chain.
	 */
	boolean hasPrefix;
	String currentPrefix;
	String currentNS;

	private Vector _errors;
	private Vector _warnings;

	/**
	 * This sentinel key is never set as a schema's target namespace, and computeName maps it to
	 * the base name.
	 */
	static final String NULL_TARGETNS = "$$NULL";
	static final String NODE_PREFIX = "_";

	CompilerWorkspace()
	{
		prefixURIPairs.put("xml", "http://www.w3.org/XML/1998/namespace");
		attributes = new Vector(10);
		elementRefs = new Vector(10);
		elementsToBeDefined = new HashSet(50);
		uriSchemaPairs = new Hashtable(11);
		_errors = new Vector(10); 
		_warnings = new Vector(10);
	}

	/**
	 * The message is localized when the error is recorded, so locale must be set before any error
	 * is added.
	 */
	void addError(String identifier, String errorCode, LocalizedMessage errorMessage)
	{
		Values error = new Values(4);
		error.put("identifier", identifier);
		error.put("errorCode", errorCode);
		error.put("errorMessage", errorMessage.getLocalizedMessage(locale));
		_errors.addElement(error);
	}

	void addError(String identifier, String errorCode, String errorMessage)
	{
		Values error = new Values(4);
		error.put("identifier", identifier);
		error.put("errorCode", errorCode);
		error.put("errorMessage", errorMessage);
		_errors.addElement(error);
	}

	/**
	 * The identifier gets the URI in braces when the name has a namespace. For example, URI
	 * "urn:a" and name "po" give "{urn:a} po".
	 */
	void addErrorWithNS(QName qName, String errorCode, LocalizedMessage errorMessage)
	{
		String uri = qName.getNamespace();
		if(uri == null)
			addError(qName.getNCName(), errorCode, errorMessage);
		else
			addError("{" + uri + "} " + qName.getNCName(), errorCode, errorMessage);
	}

	void addErrorWithNS(QName qName, String errorCode, String errorMessage)
	{
		String uri = qName.getNamespace();
		if(uri == null)
			addError(qName.getNCName(), errorCode, errorMessage);
		else
			addError("{" + uri + "} " + qName.getNCName(), errorCode, errorMessage);
	}

	/**
	 * When no QName is given, currentNS is used, falling back to targetNS. If both are null, the
	 * bare local name is the identifier.
	 */
	void addErrorWithNS(String localName, String errorCode, LocalizedMessage errorMessage)
	{
		String uri = (currentNS != null) ? currentNS : targetNS; 
		if(uri != null)
			addError("{" + uri + "} " + localName, errorCode, errorMessage);
		else
			addError(localName, errorCode, errorMessage);
	}

	void addErrorWithNS(String localName, String errorCode, String errorMessage)
	{
		String uri = (currentNS != null) ? currentNS : targetNS;
		if(uri != null)
			addError("{" + uri + "} " + localName, errorCode, errorMessage);
		else
			addError(localName, errorCode, errorMessage);
	}

	/**
	 * Warning records mirror error records but use the warningCode and warningMessage keys.
	 */
	void addWarning(String identifier, String warningCode, LocalizedMessage warningMessage)
	{
		Values warning = new Values(4);
		warning.put("identifier", identifier);
		warning.put("warningCode", warningCode);
		warning.put("warningMessage", warningMessage.getLocalizedMessage(locale));
		_warnings.addElement(warning);
	}

	void addWarning(String identifier, String warningCode, String warningMessage)
	{
		Values warning = new Values(4);
		warning.put("identifier", identifier);
		warning.put("warningCode", warningCode);
		warning.put("warningMessage", warningMessage);
		_warnings.addElement(warning);
	}

	void addWarningWithNS(QName qName, String warningCode, LocalizedMessage warningMessage)
	{
		String uri = qName.getNamespace();
		if(uri == null)
			addWarning(qName.getNCName(), warningCode, warningMessage);
		else
			addWarning("{" + uri + "} " + qName.getNCName(), warningCode, warningMessage);
	}

	void addWarningWithNS(QName qName, String warningCode, String warningMessage)
	{
		String uri = qName.getNamespace();
		if(uri == null)
			addWarning(qName.getNCName(), warningCode, warningMessage);
		else
			addWarning("{" + uri + "} " + qName.getNCName(), warningCode, warningMessage);
	}

	void addWarningWithNS(String localName, String warningCode, LocalizedMessage warningMessage)
	{
		String uri = (currentNS != null) ? currentNS : targetNS;
		if(uri != null)
			addWarning("{" + uri + "} " + localName, warningCode, warningMessage);
		else
			addWarning(localName, warningCode, warningMessage);
	}

	void addWarningWithNS(String localName, String warningCode, String warningMessage)
	{
		String uri = (currentNS != null) ? currentNS : targetNS;
		if(uri != null)
			addWarning("{" + uri + "} " + localName, warningCode, warningMessage);
		else
			addWarning(localName, warningCode, warningMessage);
	}

	/**
	 * Sweep through uriSchemaPairs table looking for empty schemas, and remove them
     * from the table.
	 */
	void cleanupURISchemaPairs()
	{
		int size = uriSchemaPairs.size();
		if(size < 1)
		    return;

		// Keys are collected first and removed in a second pass, so the table is not changed while
		// its keys are being enumerated.
		Enumeration enumeration = uriSchemaPairs.keys();
		Vector tobeRemoved = new Vector();
		while(enumeration.hasMoreElements())
		{
		    String targetNS = (String)enumeration.nextElement();
			Schema schema = (Schema)uriSchemaPairs.get(targetNS);
			if(schema.isEmpty() == true) 
				tobeRemoved.addElement(targetNS);
		}
		
		size = tobeRemoved.size();
		for(int i = 0; i < size; i++)
			uriSchemaPairs.remove(tobeRemoved.elementAt(i));
	}

	/**
	 * Returns null when no base name is set. The null sentinel and the target namespace share the
	 * base name. Other namespaces get "_" plus the prefix, so base "doc" with prefix "ns1" gives
	 * "doc_ns1".
	 */
	private NSName computeName(String prefix, String namespace)
	{
		if(b2bQName == null)
			return null;
		
		if(namespace.equals(NULL_TARGETNS) ||
		   targetNS != null && namespace.equals(targetNS))
		{
			return b2bQName;
		}
		else
		{
			if(prefix != null)
			{
				return NSName.create(new StringBuffer(b2bQName.toString()).append("_").append(prefix).toString());
			}
			else
			{
				return NSName.create(b2bQName.toString());
			}
		}
	}

	private Schema[] createSchemaArray()
	{
		// One shared URI/prefix table is attached to every schema returned. It returns null when
		// no schemas exist, and the order follows Hashtable enumeration.
		IData uriReferencePrefixPairs = createURIReferencePrefixPairs(); 

		Enumeration enumeration = uriSchemaPairs.elements();
		int size = uriSchemaPairs.size();
		if(size < 1)
		    return null;

		NSSchema[] schemaArray = new NSSchema[size];
		int i = 0;

		while(enumeration.hasMoreElements())
		{
			schemaArray[i] = (NSSchema)enumeration.nextElement();
			schemaArray[i++].setURIReferencePrefixPairs(uriReferencePrefixPairs);
		}
		return schemaArray;
	}

	private Values[] createSchemaView()
	{
		Enumeration enumeration = uriSchemaPairs.elements();
		int size = uriSchemaPairs.size();
		if(size < 1)
		    return null;

		Values[] valuesArray = new Values[size];
		int i = 0;

		while(enumeration.hasMoreElements())
		{
			Schema schema = (Schema)enumeration.nextElement();
			// Every stored schema must also be Showable, or this cast fails.
			valuesArray[i] = ((Showable)schema).getView();
			i++;
		}
		return valuesArray;
	}

	private IData createURIReferencePrefixPairs()
	{
		if(prefixURIPairs.size() < 1)
			return null;

		Object[][] table = new Object[prefixURIPairs.size()][2];
		
		Object obj;
		Enumeration prefixes = prefixURIPairs.keys();
		int i = 0;
		while(prefixes.hasMoreElements())
		{
			obj = prefixes.nextElement();
			table[i][0] = prefixURIPairs.get(obj);
			table[i++][1] = obj;
		}

		return IDataFactory.create(table);
	}

	/**
	 * Returns null rather than an empty array when nothing was recorded, and the same holds for
	 * getWarnings.
	 */
	Values[] getErrors()
	{
		int size = _errors.size();
		if(size > 0)
		{
			Values[] vArray = new Values[size];
			_errors.copyInto(vArray);
			return vArray;
		}
		return null;
	}

	Values[] getWarnings()
	{
		int size = _warnings.size();
		if(size > 0)
		{
			Values[] vArray = new Values[size];
			_warnings.copyInto(vArray);
			return vArray;
		}
		return null;
	}

	Values packageResults()
	{
		Values result = new Values(4);
		// The string "true" is stored only when no errors were recorded. Warnings alone do not
		// affect it.
		result.put("isSuccessful", new Boolean(_errors.size() <= 0).toString());
		result.put("warnings", getWarnings());
		result.put("errors", getErrors());

 		// The schema array is built only on request, and it is null when no schemas exist.
 		if(returnSchemas)
		{
			result.put("schemaArray", createSchemaArray());
		}

        return result;
	}

	Schema retrieveSchema() 
	{
		String namespace;
		// Without a prefix, defaultNS wins over targetNS, which wins over the sentinel. With a
		// prefix, currentNS is used, and if it is null nothing is returned.
		if(!hasPrefix)
			if(defaultNS != null)
				namespace = defaultNS;
			else if(targetNS != null)
				namespace = targetNS;
			else
				namespace = NULL_TARGETNS;
		else
			namespace = currentNS;

		if(namespace == null)
			return null;

		Schema schema = (Schema)uriSchemaPairs.get(namespace);
		
		if(schema == null)
		{
			// A new schema is transient or persistent according to createTransientSchemas.
			if(createTransientSchemas)
				schema = NSSchema.createTransientSchema(ns, pkg, computeName(currentPrefix, namespace));
			else 
			{
				schema = NSSchema.create(ns, pkg, computeName(currentPrefix, namespace));
			}
			
			try
			{
				if(!namespace.equals(NULL_TARGETNS))
					schema.setTargetNamespace(namespace);
			}
			catch(TNSException e)
			{
				// On a rejected target namespace the schema is not cached, so a later call creates
				// it again.
				return null;
			}
			
			uriSchemaPairs.put(namespace, schema);
		}
		return schema;
	}

	boolean targetExistsInSchemas(QName qName) 
	{
		String namespace = qName.getNamespace();
		// Only names without a namespace use the same fallback chain as retrieveSchema. It returns
		// false when no schema exists for the namespace.
		if(namespace == null)
			if(defaultNS != null)
				namespace = defaultNS;
			else if(targetNS != null)
				namespace = targetNS;
			else
				namespace = NULL_TARGETNS;

		Schema schema = (Schema)uriSchemaPairs.get(namespace);
		if(schema != null)
			return schema.containsElement(qName.getNCName());
		else
			return false;
	}
}
