/*
 * Fetches a WSDL document and, recursively, the WSDL and XML Schema documents it imports, includes
 * or redefines. Each document becomes a nested IData whose "url" and "source" entries hold its
 * address and serialized markup, and whose child entries are keyed import-wsd, import-xsd,
 * include-xsd, redefine-xsd or type-xsd. build walks each document's top-level children and uses
 * lookahead to tell whether a wsdl:import names a WSDL or a schema. It hands wsdl:types to
 * buildTypes, which emits one type-xsd per embedded schema and copies the WSDL's in-scope
 * namespace declarations into that schema's start tag. One HashSet of resolved URLs is shared by
 * the whole recursion so that import cycles end. getXSDArray turns the schema entries into
 * XSDSource objects and replaces well-known SOAP encoding and WSDL schemas with built-in copies,
 * makeItSimple lists every node flat, and writeToStream dumps the tree as text.
 */
package com.wm.lang.wsdl;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.lang.wsdl.resources.WSDMessageBundle;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.StringMatcher;
import com.wm.util.URIParser;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class WSDSourcePackager builds a representation of a wsd.
 *
 */
public class WSDSourcePackager implements WSDLKeys
{
	static final boolean			debug					= false;

	private static final Name		SCHEMA					= Name.create("schema");
	private static final Name		IMPORT					= Name.create("import");
	private static final Name		INCLUDE					= Name.create("include");
	private static final Name		REDEFINE				= Name.create("redefine");
	private static final Name		TYPE					= Name.create("types");

	/**
	 * The QNames built from this namespace are compared by reference (==) throughout this class,
	 * so a match needs the very QName object that QName.create returns for the element's name.
	 */
	private static final Name		WSDL_NAMESPACE			= Name.create("http://schemas.xmlsoap.org/wsdl/");
	private static final QName		WSDL_DEFINITIONS		= QName.create(WSDL_NAMESPACE, Name.create("definitions"));
	private static final QName		WSDL_IMPORT				= QName.create(WSDL_NAMESPACE, IMPORT);
	private static final QName		WSDL_TYPE				= QName.create(WSDL_NAMESPACE, TYPE);

	/**
	 * Two schema namespaces are recognised, this one and the older one below. Each composition
	 * element has one QName per namespace, and both get the same handling.
	 */
	private static final Name		SCHEMA_10_NAMESPACE		= Name.create("http://www.w3.org/2001/XMLSchema");
	private static final QName		SCHEMA_10				= QName.create(SCHEMA_10_NAMESPACE, SCHEMA);
	private static final QName		SCHEMA_10_IMPORT		= QName.create(SCHEMA_10_NAMESPACE, IMPORT);
	private static final QName		SCHEMA_10_INCLUDE		= QName.create(SCHEMA_10_NAMESPACE, INCLUDE);
	private static final QName		SCHEMA_10_REDEFINE		= QName.create(SCHEMA_10_NAMESPACE, REDEFINE);												
	
	private static final Name		SCHEMA_CR_NAMESPACE		= Name.create("http://www.w3.org/2000/10/XMLSchema");
	private static final QName		SCHEMA_CR				= QName.create(SCHEMA_CR_NAMESPACE, SCHEMA);
	private static final QName		SCHEMA_CR_IMPORT		= QName.create(SCHEMA_CR_NAMESPACE, IMPORT);
	private static final QName		SCHEMA_CR_INCLUDE		= QName.create(SCHEMA_CR_NAMESPACE, INCLUDE);
	private static final QName		SCHEMA_CR_REDEFINE		= QName.create(SCHEMA_CR_NAMESPACE, REDEFINE);

	/**
	 * Schema include, import and redefine carry their target in schemaLocation, while wsdl:import
	 * carries it in location.
	 */
	private static final Name		SCHEMA_LOCATION			= Name.create("schemaLocation");
	private static final Name		LOCATION				= Name.create("location");
	private static final Name		XMLNS_PREFIX			= Name.create("xmlns");

	/**
	 * Positions in COMPOSITION_TYPES. computeCompositionType returns one of these or -1, so the
	 * values must stay in step with the array order.
	 */
	private static final int		iWSDL_IMPORT			= 0;
	private static final int		iWSDL_TYPE				= 1;
	private static final int		iSCHEMA_10_INCLUDE		= 2;
	private static final int		iSCHEMA_CR_INCLUDE		= 3;
	private static final int		iSCHEMA_10_IMPORT		= 4;
	private static final int		iSCHEMA_CR_IMPORT		= 5;
	private static final int		iSCHEMA_10_REDEFINE		= 6;
	private static final int		iSCHEMA_CR_REDEFINE		= 7;

	/**
	 * Order must match the i* constants above: for example, SCHEMA_CR_IMPORT sits at index 5,
	 * which is iSCHEMA_CR_IMPORT.
	 */
	private static final QName[]	COMPOSITION_TYPES		= new QName[] { WSDL_IMPORT, WSDL_TYPE, SCHEMA_10_INCLUDE, SCHEMA_CR_INCLUDE,
																			SCHEMA_10_IMPORT, SCHEMA_CR_IMPORT, SCHEMA_10_REDEFINE, SCHEMA_CR_REDEFINE };

	/**
	 * URLs matched by any of these three matchers are never fetched. build records only their url,
	 * lookahead returns -1 for them, and removeUnusableSources drops their entries before
	 * appending built-in schemas.
	 */
	private static final StringMatcher SM_RELATIVE_ENCODING			= new StringMatcher(
																			"*/soap-encoding.xsd",
																			true);

	private static final StringMatcher SM_SOAP_ENCODING			= new StringMatcher(
																			"http://schemas.xmlsoap.org/soap/encoding/",
																			true);

	private static final StringMatcher SM_WSDL					= new StringMatcher(
																			"http://schemas.xmlsoap.org/wsdl/",
																			true);


	/**
	 * Build a nested IData object representing the wsd and all of its
	 * dependencies for a specific wsd.
	 *
	 * @param url    The URL for the wsd.
	 * @return       An IData hierachy representing all dependencies of
	 *               the wsd
	 */
	public static final IData build(String url) throws java.io.IOException, WMDocumentException, WSDException
	{
		// Shared by the whole recursion; it holds resolved URLs already scheduled, so a cycle of
		// imports stops at the second visit.
		HashSet urls = new HashSet();
		IData wsd = IDataFactory.create();
		try
		{
			// The top document is its own base, and isTop makes the recursive build reject any
			// root other than wsdl:definitions.
			build(url, url, urls, wsd, true);	
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		catch(WMDocumentException wmde)
		{
			throw wmde;
		}
		catch(WSDException wsde)
		{
			throw wsde;
		}
		catch(Throwable t)
		{
			// Exceptions of the three declared types pass through unchanged. Anything else,
			// including runtime errors from parsing or URL resolution, is printed and wrapped, so
			// callers only ever see the declared types.
			t.printStackTrace();
			throw new WSDException(t.toString());
		}

		return wsd;
	}


	/**
	 * Recursive function for building the wsd dependency list.
	 *
	 * @param url        The URL for the wsd at this hierachy level.
	 * @param urls       A HashSet of URLs currently being used to
	 *                   maintain recursion loops.
	 * @param wsd        The IData representing the wsd to which the
	 *                   dependencies will be added.
	 * @param isTop      Boolean to indicate if this is the top wsd.
	 * @exception IOException    EOF or other IO problem.
	 * @exception WMDocumentException    Parser problem.
	 * @exception WSDException    WSD related problem.
	 */
	private static final void build(String base, String url, HashSet urls, IData wsd, boolean isTop) throws java.io.IOException, WMDocumentException, WSDException
	{
		// do nothing
		if(url == null)
		{
			// A null url leaves wsd untouched, so the entry the caller created for it stays empty.
			return;
		}

		// Well-known SOAP encoding and WSDL URLs are not fetched; the else branch at the end
		// records only their url.
		if(!SM_RELATIVE_ENCODING.match(url)
				&& !SM_SOAP_ENCODING.match(url)
				&& !SM_WSDL.match(url))
		{
			InputStream is = null;
			Node node = null;

			is = Document.getHostServices().getInputStream(url);

			/* parse the DOM */
			Document doc = null;
			ElementNode rootNode = null;
			try
			{
				doc = new Document(is, url, null, true, true);
				doc.completeLoad();
	
				rootNode = (ElementNode)doc.getFirstElement();		
			}
			catch(FileNotFoundException e)
			{
				// A missing resource is reported as a WSDException naming the url rather than as
				// an IOException.
				is.close();
				throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.FILE_NOT_FOUND, "", url);			
			}
			catch(WMDocumentException wmde)
			{
				is.close();
				throw wmde;
			}

			if(rootNode == null)
			{
				// A document without a root element is rejected as unparseable.
				is.close();
				throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.UNABLE_TO_PARSE, "", url);			
			}
			
			QName rootName = QName.create(rootNode.getNamespaceUri(), rootNode.getLocalName());
			// Only documents reached as WSDLs (the top one and wsdl:import targets) must have a
			// wsdl:definitions root. Schemas reached by include, import or redefine are not
			// checked.
			if(isTop && (rootName != WSDL_DEFINITIONS))
			{
				is.close();
				throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.NOT_A_VALID_WSD, "", url);			
			}

			// Maps prefix to NamespaceDecl and skips declarations whose prefix is null. It is
			// filled from the root only for a WSDL, extended by buildTypes with the types
			// element's declarations, and then used to copy prefixes into each embedded schema.
			Hashtable nsdeclHT = new Hashtable();
			if(isTop)
			{
				NamespaceDecl decl = rootNode.getNextNamespaceDecl(null);
			
				while(decl != null)
				{
					if(decl.getPrefix() != null)
					{
						nsdeclHT.put(decl.getPrefix(), decl);
					}			
					decl = rootNode.getNextNamespaceDecl(decl);
				}

			}

			node = rootNode;

			// Reset to true after every child element. Only wsdl:import and schema import set it
			// false, which both blocks repeats and records the URL in urls.
			boolean duplicatesAllowed = true;
			Name location = null;
			
			try
			{
				StringBuffer sb = new StringBuffer();
				// The whole document is serialized into source, including children that are also
				// followed separately below.
				doc.appendGeneratedMarkup(sb);

				// Each insertAfter on this cursor places the new entry after the one it inserted
				// before.
				IDataCursor cursor = wsd.getCursor();
				cursor.insertAfter("url", url);
				String wsdlString = sb.toString();
				cursor.insertAfter("source", wsdlString);			

				for(node = node.getFirstChild();
					node != null;
					node = node.getNextSibling())
				{
					// element nodes only
					if(node.getNodeType() == Node.ELEMENT_NODE)
					{
						ElementNode elementNode = (ElementNode)node;
						QName anotherName = QName.create(elementNode.getNamespaceUri(), elementNode.getLocalName());
		
						String nextKey = null;
						
						int compositionType = computeCompositionType(anotherName);
						boolean wsdButXsd = false;
						
						// A wsdl:import may name a schema rather than a WSDL. lookahead parses the
						// target and classifies it by its root namespace alone; if it is a schema,
						// handling switches to the schema import case but still reads the location
						// attribute.
						if(compositionType == iWSDL_IMPORT)
						{
							String tempLocation = elementNode.getAttributeValue(null, LOCATION);
				
							// Relative locations are resolved against the current document's URL
							// (base).
							String tempNextURL = URIParser.abs2(base, tempLocation);
						
							// lookahead to see if the import element is pointing to 
							// a schema document
							
							compositionType = lookahead(tempNextURL);							
							// wsdButXsd is also set when lookahead returns -1, but then no case
							// matches and nextKey stays null, so the import is skipped.
							if(compositionType != iWSDL_IMPORT)
							{
								wsdButXsd = true;
							}
						}
	
						switch(compositionType)
						{
							case iWSDL_IMPORT:
								// wsdl import
								nextKey = "import-wsd";
								location = LOCATION;
								duplicatesAllowed = false;
								break;
								
							// buildTypes adds its type-xsd entries and their dependencies directly
							// to wsd. It takes nsdeclHT so the WSDL root's prefixes reach each
							// embedded schema.
							case iWSDL_TYPE:
								// apply schema rules
								buildTypes(base, elementNode, urls, wsd, nsdeclHT);
								break;
								
							// Includes and redefines leave duplicatesAllowed true and are not
							// added to urls, so the same URL may be fetched again from different
							// places.
							case iSCHEMA_10_INCLUDE:
							case iSCHEMA_CR_INCLUDE:
								// schema include
								nextKey = "include-xsd";
								location = SCHEMA_LOCATION;
								break;
								
							case iSCHEMA_10_IMPORT:
							case iSCHEMA_CR_IMPORT:
								
								// schema import
								nextKey = "import-xsd";	
								duplicatesAllowed = false;
								if(wsdButXsd)
								{
									// A schema reached through wsdl:import still carries its
									// address in the location attribute, not schemaLocation.
									location = LOCATION;
								}
								else
								{
									location = SCHEMA_LOCATION;
								}
								break;
								
							case iSCHEMA_10_REDEFINE:
							case iSCHEMA_CR_REDEFINE:
								// schema redefine	
								nextKey = "redefine-xsd";
								location = SCHEMA_LOCATION;									
								break;
						}
		
						if(nextKey != null)
						{
							String nextURL = elementNode.getAttributeValue(null, location);
							nextURL = URIParser.abs2(base, nextURL);
							// Example: two wsdl:imports both name b.wsdl. The first adds b.wsdl to
							// urls and recurses; the second finds it in urls and adds no entry. By
							// contrast, a repeated include of c.xsd is fetched and nested both
							// times.
							if(duplicatesAllowed || !urls.contains(nextURL))
							{
								IData nextModule = IDataFactory.create();					
								cursor.insertAfter(nextKey, nextModule);
								boolean isNextTop = false;
								// Comparing with == works because both sides are the same string
								// literal, which Java interns. Only a nested WSDL gets the root
								// check and the namespace collection.
								if(nextKey == "import-wsd")
								{
									isNextTop = true;
								}				
								// Only import kinds are recorded, before the nested build runs.
								if(duplicatesAllowed == false)
								{
									urls.add(nextURL);
								}
								// Each nested document becomes its own base, so its relative
								// locations resolve against its own URL.
								build(nextURL, nextURL, urls, nextModule, isNextTop);
							}
							
						}
						duplicatesAllowed = true;
					}
				}	
			}
			finally
			{
				// The stream stays open until every nested build for this document has returned.
				is.close();
			}		}
		else
		{
			// Well-known URLs get an entry holding only url, with no source. removeUnusableSources
			// later drops the schema built from such an entry by matching its URL.
			IDataCursor cursor = wsd.getCursor();
			cursor.insertAfter("url", url);
			cursor.destroy();
		}
	}

	/**
	 * Workhorse method for handling the schema composition in a WSD build.  Basically
	 * traverses a wsd:types definition and seaches out the xsd schema import, include
	 * and redefine statements and adds entries to the nested IData object for each.
	 *
	 * @param base           The string for the "base" of the current wsd.  This is mostly
	 *                       used for correctly understanding relative locations.
	 * @param typesNode      The typesNode represents the current wsd:types element in
	 *                       the wsd being process.
	 * @param urls           The HashSet of string url's currently in use.
	 * @param wsd            The IData object representing the current wsd that is being
	 *                       build.
	 * @param nsdecls        The namespace declarations that are currently in scope.
	 */
	private static final void buildTypes(String base, ElementNode typesNode, HashSet urls, IData wsd, Hashtable nsdecls) throws java.io.IOException, WMDocumentException, WSDException
	{		

		// This cursor is separate from the caller's.
		IDataCursor wsdCursor = wsd.getCursor();

		// Positioned on the last entry, so each type-xsd is inserted after what wsd already holds.
		wsdCursor.last();

		Name location = null;

		// Adds the types element's prefixed declarations to the caller's map. This changes build's
		// nsdeclHT, and a prefix declared again here replaces the root's.
		NamespaceDecl decl = typesNode.getNextNamespaceDecl(null);
	
		while(decl != null)
		{
			if(decl.getPrefix() != null)
			{
				nsdecls.put(decl.getPrefix(), decl);
			}			
			decl = typesNode.getNextNamespaceDecl(decl);
		}

		String nextKey = null;
		
		for(Node tNode = typesNode.getFirstChild();
			tNode != null;
			tNode = tNode.getNextSibling())
		{
			// element nodes only
			if(tNode.getNodeType() == Node.ELEMENT_NODE)
			{
				ElementNode childNode = (ElementNode)tNode;
				QName childName = QName.create(childNode.getNamespaceUri(), childNode.getLocalName());

				// Only schema elements in either recognised namespace are handled; other children
				// of types are ignored.
				if((childName == SCHEMA_CR) || 
					(childName == SCHEMA_10))
				{
					IData typeXSD = IDataFactory.create();
					// Each schema gets its own type-xsd entry. Its url is the enclosing WSDL's
					// base, so several type-xsd entries can share one url.
					wsdCursor.insertAfter("type-xsd", typeXSD);
					IDataCursor cursor = typeXSD.getCursor();
					
					StringBuffer sb = new StringBuffer();
					childNode.appendGeneratedMarkup(sb);

					// Prefixes in scope from the WSDL are copied into the schema's start tag so
					// the schema text can be parsed on its own. Prefixes the schema element
					// declares itself are first removed from the clone, so they are not declared
					// twice.
					if(nsdecls != null && nsdecls.size() > 0)
					{
						Hashtable declClone = (Hashtable)nsdecls.clone();

						NamespaceDecl newDecl = childNode.getNextNamespaceDecl(null);

						while(newDecl != null)
						{
							if(newDecl.getPrefix() != null)
							{
								declClone.remove(newDecl.getPrefix());
							}	
							newDecl = childNode.getNextNamespaceDecl(newDecl);
						}
						Enumeration nsPrfxs = declClone.keys();

						StringBuffer nsDeclSB = new StringBuffer();
						nsDeclSB.append(" ");
						while(nsPrfxs.hasMoreElements())
						{
							Object key = nsPrfxs.nextElement();
							decl = (NamespaceDecl)declClone.get(key);
							decl.appendNSDecls(nsDeclSB);
							nsDeclSB.append(" ");
						}
						String os = sb.toString();
						// The insertion point is just after the first occurrence of "schema".
						// Example: "<xsd:schema targetNamespace=...>" has it at index 5, so offset
						// 11 places the collected declarations between the tag name and its first
						// attribute.
						int offset = os.indexOf("schema");
						if(offset > -1)
						{
							offset += 6;
						}
						sb.insert(offset, nsDeclSB.toString());					
					}
					// url is base, the WSDL's address, because an embedded schema has no document
					// of its own.
					cursor.insertAfter("url", base);
					cursor.insertAfter("source", sb.toString());			
					
					for(Node node = childNode.getFirstChild();
						node != null;
						node = node.getNextSibling())
					{
						if(node.getNodeType() == Node.ELEMENT_NODE)
						{
							ElementNode elementNode = (ElementNode)node;
							QName anotherName = QName.create(elementNode.getNamespaceUri(), elementNode.getLocalName());

							nextKey = null;
							
							int compositionType = computeCompositionType(anotherName);
							
							switch(compositionType)
							{
								case iSCHEMA_10_INCLUDE:
								case iSCHEMA_CR_INCLUDE:
									// schema include
									nextKey = "include-xsd";
									location = SCHEMA_LOCATION;
									break;
									
								case iSCHEMA_10_IMPORT:
								case iSCHEMA_CR_IMPORT:
									
									// schema import
									nextKey = "import-xsd";
									location = SCHEMA_LOCATION;
									break;
									
								case iSCHEMA_10_REDEFINE:
								case iSCHEMA_CR_REDEFINE:
									// schema redefine	
									nextKey = "redefine-xsd";
									location = SCHEMA_LOCATION;									
									break;
							}

							if(nextKey != null)
							{
								// Unlike build, here every kind, include and redefine too, is
								// recorded in urls before recursion, and a URL seen anywhere
								// before is skipped. A null resolved URL is skipped as well.
								String nextURL = elementNode.getAttributeValue(null, location);
								nextURL = URIParser.abs2(base, nextURL);
								if(nextURL != null && !urls.contains(nextURL))
								{
									urls.add(nextURL);
									IData nextModule = IDataFactory.create();					
									cursor.insertAfter(nextKey, nextModule);
									// Nested schema documents are built with isTop false, so their
									// root element is not checked.
									build(nextURL, nextURL, urls, nextModule, false);
								}
							}
						}
					}	
				}
			}	
		}	
	}

	/**
	 * Linear search by reference. Returns the index of compositionType in COMPOSITION_TYPES, which
	 * equals one of the i* constants, or -1 for any other name such as wsdl:message or
	 * xsd:element.
	 */
	private static int computeCompositionType(QName compositionType)
	{
		for(int i=0; i<COMPOSITION_TYPES.length; i++)
		{
			if(COMPOSITION_TYPES[i] == compositionType)
			{
				return i;
			}	
		}
		
		return -1;
	}

	/**
	 * Get an array of XSDource objects representing the schemas defined in
	 * a wsd.
	 *
	 * @param wsd          The IData structure representing a wsd hierachy.
	 * @return             An XSDSource array representing the schema documents.
	 * @exception WSDException    If a schema redefine is encountered.
	 */
	public static final IData[] getXSDArray(IData wsd) throws WSDException
	{
		// Collects XSDSource objects in visiting order; urls holds the url of each added source so
		// repeats can be dropped.
		Vector list = new Vector();
		HashSet urls = new HashSet();

		IDataCursor idc = wsd.getCursor();
		String key = null;
		IData value = null;
		String tempKey = null;
		IDataCursor tempCursor = null;
		IData tempValue = null; 
		// Set true at the first type-xsd entry, at either level, and never reset, so every entry
		// processed after that is passed true.
		boolean allowDup = false;

		while(idc.next())
		{
			key = idc.getKey();
			// A redefine directly under the top WSDL fails the whole call; recursiveGetXSD applies
			// the same rule deeper down.
			if(key.equals("redefine-xsd"))
			{
				throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.NOT_SUPPORT_REDEFINE, "");
			}
			else if(key.equals("import-wsd"))
			{
				value = (IData)idc.getValue();
				tempCursor = value.getCursor();

				// Every import-xsd and type-xsd entry of an imported WSDL is collected, together
				// with whatever lies below it.
				while(tempCursor.next())
				{
					tempKey = tempCursor.getKey();
					// Any other entry under an imported WSDL, such as include-xsd, redefine-xsd or
					// a further import-wsd, is ignored here, so a redefine found there raises no
					// error at this level.
					if(!tempKey.equals("import-xsd") && !tempKey.equals("type-xsd"))
					{
						continue;
					}
					tempValue = (IData)tempCursor.getValue();
					
					if(tempKey.equals("type-xsd"))
					{
						allowDup = true;
					}
					list = recursiveGetXSD(tempValue, list, urls, allowDup);
				}
			}
			else if(key.equals("url") || key.equals("source"))
			{
				continue;
			}
			else
			{
				// Each remaining key holds an IData subtree that is collected together with
				// everything below it.
				value = (IData)idc.getValue();
				if(key.equals("type-xsd"))
				{
					allowDup = true;
				}
				list = recursiveGetXSD(value, list, urls, allowDup);
			}
		}
		
		// Runs after collection, so well-known schemas are removed and the built-in replacements
		// come last.
		removeUnusableSources(list);
		// The array is created as XSDSource[], and every element of list was made by
		// XSDSource.create, so copyInto can store them all.
		IData[] xsdArray = new XSDSource[list.size()];
		list.copyInto(xsdArray);

		return xsdArray;
	}

	/**
	 * Parses the document at url only to classify it. The root's namespace is paired with the
	 * local name import and looked up, so a WSDL root gives iWSDL_IMPORT, a root in either schema
	 * namespace gives iSCHEMA_10_IMPORT or iSCHEMA_CR_IMPORT, and anything else gives -1. The
	 * root's own local name is not checked, and the nested build fetches the target again.
	 */
	private static int lookahead(String url) throws java.io.IOException, WMDocumentException, WSDException
	{
		ElementNode rootNode = null;
		int type = -1;

		// do nothing
		if(url == null)
		{
			return type;
		}		

		if(SM_RELATIVE_ENCODING.match(url)
				|| SM_SOAP_ENCODING.match(url)
				|| SM_WSDL.match(url))
		{
			// Well-known URLs are not fetched and classify as -1.
			type = -1;
		}
		else
		{	
			InputStream is = Document.getHostServices().getInputStream(url);
			/* parse the DOM */
			Document doc = null;
			try
			{
				doc = new Document(is, url, null, true, true);
				doc.completeLoad();
				
				rootNode = (ElementNode)doc.getFirstElement();
				
				if(rootNode != null)
				{			
					QName rootName = QName.create(rootNode.getNamespaceUri(), IMPORT);
		
					type = computeCompositionType(rootName);					
				}
				else
				{
					// This WSDException is caught just below, where the stream is closed before it
					// is rethrown.
					throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.UNABLE_TO_PARSE, "", url);			
				}
			}
			catch(WMDocumentException de)
			{
				is.close();
				throw de;
			}
			catch(WSDException wsde)
			{
				is.close();
				throw wsde;
			}
			catch(java.io.IOException ioe)
			{	
				is.close();
				throw ioe;
			}
			// Reached only on success; each catch above closes the stream itself before
			// rethrowing.
			is.close();
		}
				
		return type;
	}




	/**
	 * Command-line entry that builds the tree for args[0], dumps it to standard output, then runs
	 * makeItSimple and getXSDArray and discards their results. Any exception, including one from a
	 * missing argument, is printed.
	 */
	public static void main(String[] args)
	{
		try
		{
			IData wsd = WSDSourcePackager.build(args[0]);
			
			WSDSourcePackager.writeToStream(System.out, wsd);
			
			WSDSourcePackager.makeItSimple(wsd);
	
			WSDSourcePackager.getXSDArray(wsd);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns one IData per node of the tree, in pre-order, so a node always comes before its
	 * children.
	 */
	public static final IData[] makeItSimple(IData wsd)
	{
		Vector vec = new Vector();
		WSDSourcePackager.makeItSimple(wsd, vec);

		IData[] wsdArray = new IData[vec.size()];
		vec.copyInto(wsdArray);
		return wsdArray;
	}

	private static final void makeItSimple(IData wsd, Vector bag)
	{
		IDataCursor cursor = wsd.getCursor();
		IData description = IDataFactory.create();
		// The description is added to bag before its entries are filled and before any child is
		// visited, which gives the parent-before-child order. Example: a WSDL with one import-xsd
		// gives [wsdl{url,source}, xsd{url,source}].
		bag.addElement(description);

		IDataCursor descriptionCursor = description.getCursor();

		while(cursor.next())
		{
			String key = cursor.getKey();
			Object value = cursor.getValue();

			// Only String values are copied, so each description holds url and source; values of
			// any other type are dropped.
			if(value instanceof String)
			{
				descriptionCursor.insertAfter(key, value);
			}
			else if(value instanceof IData)
			{
				WSDSourcePackager.makeItSimple((IData)value, bag);
			}
		}
	}
	
	

	/**
	 * Adds an XSDSource for child unless its url was already added and allowDup is false, then
	 * descends into every nested entry except url and source. Repeats are allowed for type-xsd
	 * because all schemas embedded in one WSDL share its url: two schema blocks in a.wsdl both
	 * carry url a.wsdl, and without allowDup the second would be dropped.
	 */
	static final Vector recursiveGetXSD(IData child, Vector list, HashSet urls, boolean allowDup) throws WSDException
	{
		String source = null;
		int type = -1;
		String url = null;

		IDataCursor idc = child.getCursor();
		IDataCursor tempCursor = null;
		String key = null;
		IData value = null;
		// Turns true at the first type-xsd key among child's entries and stays true for the
		// remaining siblings. The allowDup argument itself is not passed on to the children.
		boolean localAllowDup = false;

		url = IDataUtil.getString(idc, "url");
		if(allowDup || !urls.contains(url))
		{
			urls.add(url);
			source = IDataUtil.getString(idc, "source");
			list.addElement(XSDSource.create(source, 1, url));
		}
		while(idc.next())
		{
			key = idc.getKey();
			if(key.equals("redefine-xsd"))
			{
				throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.NOT_SUPPORT_REDEFINE, "");
			}
			if(key.equals("url") || key.equals("source"))
			{
				continue;
			}
			// Every other key is expected to hold an IData.
			value = (IData)idc.getValue();
			if(key.equals("type-xsd"))
			{
				localAllowDup = true;
			}
			list = recursiveGetXSD(value, list, urls, localAllowDup);
		}

		return list;
	}
	
	private static void removeUnusableSources(Vector list)
	{
		boolean wsdFound = false;
		
		// Walks backward so that removeElementAt(i) only shifts entries already visited.
		for(int i=list.size()-1; i>=0; i--)
		{
			XSDSource xsdS = (XSDSource)list.elementAt(i);

			String namespace = xsdS.getNamespace();
			String url = xsdS.getURL();

			// check for completely useless extra schemas
			if(namespace == null && url == null)
			{
				// An entry with no namespace, url or source is dropped; one that has a source is
				// kept.
				if(xsdS.getSource() == null)
				{
					list.removeElementAt(i);
					continue;
				}
		
			}
			else if(namespace != null && "http://schemas.xmlsoap.org/soap/encoding/".equals(namespace) || 
					(url != null && "http://schemas.xmlsoap.org/soap/encoding/".equals(url)))
			{
				// SOAP encoding entries are dropped whether they are matched by namespace or by
				// url; a built-in copy is appended below.
				list.removeElementAt(i);
				continue;
			}
			else if(namespace != null && "http://schemas.xmlsoap.org/wsdl/".equals(namespace) || 
					(url != null && "http://schemas.xmlsoap.org/wsdl/".equals(url)))
			{
				// WSDL-namespace entries are dropped too, and wsdFound records that one existed so
				// that the built-in WSDL schema is appended.
				list.removeElementAt(i);
				wsdFound = true;
				continue;
			}
			// Any remaining entry whose url matches one of the three well-known matchers is
			// dropped as well.
			if(url != null)
			{
				if(SM_RELATIVE_ENCODING.match(url)
						|| SM_SOAP_ENCODING.match(url)
						|| SM_WSDL.match(url))
				{
					list.removeElementAt(i);
					continue;
				}
			}
		}			

		// The built-in SOAP encoding schema is appended unconditionally, with its namespace set
		// explicitly, so the list always ends with it, or with it followed by the WSDL schema.
		XSDSource xsdEncoding = XSDSource.create("<?xml version='1.0'?><!-- XML Schema for SOAP v 1.1 Encoding --><schema xmlns='http://www.w3.org/1999/XMLSchema'        xmlns:tns='http://schemas.xmlsoap.org/soap/encoding/'        targetNamespace='http://schemas.xmlsoap.org/soap/encoding/'> <attribute name='root' use='default' value='0'>    <simpleType base='boolean'>      <pattern value='0|1'/>    </simpleType> </attribute>  <attributeGroup name='commonAttributes'>    <attribute name='id' type='ID'/>    <attribute name='href' type='uriReference'/>    <anyAttribute namespace='##other'/>  </attributeGroup>  <simpleType name='arrayCoordinate' base='string'/>  <attribute name='arrayType' type='string'/>  <attribute name='offset' type='tns:arrayCoordinate'/>  <attributeGroup name='arrayAttributes'>    <attribute ref='tns:arrayType' use='required'/>    <attribute ref='tns:offset'/>  </attributeGroup>  <attribute name='position' type='tns:arrayCoordinate'/>  <attributeGroup name='arrayMemberAttributes'>    <attribute ref='tns:position'/>  </attributeGroup>  <element name='Array' type='tns:Array'/>  <group name='Array'>    <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Array' content='elementOnly'>    <group ref='tns:Array' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='tns:arrayAttributes'/>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>   <element name='Struct' type='tns:Struct'/>  <group name='Struct'>      <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Struct'>    <group ref='tns:Struct' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <simpleType name='base64' base='binary'>    <encoding value='base64'/>  </simpleType>  <element name='string' type='tns:string'/>  <complexType name='string' base='string' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='boolean' type='tns:boolean'/>  <complexType name='boolean' base='boolean' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='float' type='tns:float'/>  <complexType name='float' base='float' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='double' type='tns:double'/>  <complexType name='double' base='double' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='decimal' type='tns:decimal'/>  <complexType name='decimal' base='decimal' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='timeDuration' type='tns:timeDuration'/>  <complexType name='timeDuration' base='timeDuration' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='recurringDuration' type='tns:recurringDuration'/>  <complexType name='recurringDuration' base='recurringDuration' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='binary' type='tns:binary'/>  <complexType name='binary' base='binary' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='uriReference' type='tns:uriReference'/>  <complexType name='uriReference' base='uriReference' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ID' type='tns:ID'/>  <complexType name='ID' base='ID' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='IDREF' type='tns:IDREF'/>  <complexType name='IDREF' base='IDREF' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ENTITY' type='tns:ENTITY'/>  <complexType name='ENTITY' base='ENTITY' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NOTATION' type='tns:NOTATION'/>  <complexType name='NOTATION' base='NOTATION' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='QName' type='tns:QName'/>  <complexType name='QName' base='QName' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='language' type='tns:language'/>  <complexType name='language' base='language' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='IDREFS' type='tns:IDREFS'/>  <complexType name='IDREFS' base='IDREFS' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ENTITIES' type='tns:ENTITIES'/>  <complexType name='ENTITIES' base='ENTITIES' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NMTOKEN' type='tns:NMTOKEN'/>  <complexType name='NMTOKEN' base='NMTOKEN' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NMTOKENS' type='tns:NMTOKENS'/>  <complexType name='NMTOKENS' base='NMTOKENS' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='Name' type='tns:Name'/>  <complexType name='Name' base='Name' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NCName' type='tns:NCName'/>  <complexType name='NCName' base='NCName' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='integer' type='tns:integer'/>  <complexType name='integer' base='integer' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='nonPositiveInteger' type='tns:nonPositiveInteger'/>  <complexType name='nonPositiveInteger' base='nonPositiveInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='negativeInteger' type='tns:negativeInteger'/>  <complexType name='negativeInteger' base='negativeInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='long' type='tns:long'/>  <complexType name='long' base='long' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='int' type='tns:int'/>  <complexType name='int' base='int' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='short' type='tns:short'/>  <complexType name='short' base='short' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='byte' type='tns:byte'/>  <complexType name='byte' base='byte' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='nonNegativeInteger' type='tns:nonNegativeInteger'/>  <complexType name='nonNegativeInteger' base='nonNegativeInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedLong' type='tns:unsignedLong'/>  <complexType name='unsignedLong' base='unsignedLong' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedInt' type='tns:unsignedInt'/>  <complexType name='unsignedInt' base='unsignedInt' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedShort' type='tns:unsignedShort'/>  <complexType name='unsignedShort' base='unsignedShort' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedByte' type='tns:unsignedByte'/>  <complexType name='unsignedByte' base='unsignedByte' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='positiveInteger' type='tns:positiveInteger'/>  <complexType name='positiveInteger' base='positiveInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='timeInstant' type='tns:timeInstant'/>  <complexType name='timeInstant' base='timeInstant' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='time' type='tns:time'/>  <complexType name='time' base='time' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='timePeriod' type='tns:timePeriod'/>  <complexType name='timePeriod' base='timePeriod' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='date' type='tns:date'/>  <complexType name='date' base='date' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='month' type='tns:month'/>  <complexType name='month' base='month' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='year' type='tns:year'/>  <complexType name='year' base='year' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='century' type='tns:century'/>  <complexType name='century' base='century' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='recurringDate' type='tns:recurringDate'/>  <complexType name='recurringDate' base='recurringDate' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='recurringDay' type='tns:recurringDay'/>  <complexType name='recurringDay' base='recurringDay' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ur-type'/>  <complexType name='ur-type'/></schema>", 1, "http://schemas.xmlsoap.org/soap/encoding/");
		xsdEncoding.setNamespace("http://schemas.xmlsoap.org/soap/encoding/");
		list.addElement(xsdEncoding);
		
		if(wsdFound)
		{			
			// Added only when a WSDL-namespace entry was removed above.
			XSDSource wsdEncoding = XSDSource.create("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><schema xmlns=\"http://www.w3.org/2001/XMLSchema\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"http://schemas.xmlsoap.org/wsdl/\" elementFormDefault=\"qualified\"><complexType mixed = \"true\" name = \"tDocumentation\"><sequence><any minOccurs=\"0\" maxOccurs=\"unbounded\" processContents=\"lax\"/></sequence></complexType><complexType name = \"tDocumented\"><annotation><documentation>This type is extended by  component types to allow them to be documented </documentation></annotation><sequence><element name = \"documentation\" type = \"wsdl:tDocumentation\" minOccurs=\"0\"/></sequence></complexType><complexType name=\"tExtensibleAttributesDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component types to allow attributes from other namespaces to be added.</documentation></annotation><anyAttribute namespace=\"##other\"/></extension></complexContent></complexType><complexType name=\"tExtensibleDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component typesto allow attributes from other namespaces to be added.</documentation></annotation><sequence><any namespace=\"##other\" minOccurs = \"0\" maxOccurs = \"unbounded\"/></sequence></extension></complexContent></complexType><element name=\"definitions\" type=\"wsdl:tDefinitions\"><key name=\"message\"><selector xpath=\"wsdl:message\"/><field xpath=\"@name\"/></key><key name=\"portType\"><selector xpath=\"wsdl:portType\"/><field xpath=\"@name\"/></key><key name=\"binding\"><selector xpath=\"wsdl:binding\"/><field xpath=\"@name\"/></key><key name=\"service\"><selector xpath=\"wsdl:service\"/><field xpath=\"@name\"/></key><key name=\"import\"><selector xpath=\"wsdl:import\"/><field xpath=\"@namespace\"/></key><key name=\"port\"><selector xpath=\"wsdl:service/wsdl:port\"/><field xpath=\"@name\"/></key></element><group name = \"anyTopLevelOptionalElement\"><annotation><documentation>Any top level optional element allowed to appear more then once- any child of definitions element except wsdl:types. Any extensibility element is allowed in any place </documentation></annotation><choice><element name = \"import\"   type = \"wsdl:tImport\"/><element name = \"types\"    type = \"wsdl:tTypes\"/><element name = \"message\"  type = \"wsdl:tMessage\"><unique name=\"part\"><selector xpath=\"wsdl:part\"/><field xpath=\"@name\"/></unique></element><element name = \"portType\" type = \"wsdl:tPortType\" /><element name = \"binding\"  type = \"wsdl:tBinding\"/><element name = \"service\"  type = \"wsdl:tService\"/></choice></group><complexType name = \"tDefinitions\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><group ref = \"wsdl:anyTopLevelOptionalElement\"  minOccurs=\"0\"   maxOccurs = \"unbounded\"/></sequence><attribute name=\"targetNamespace\" type=\"anyURI\" use=\"optional\"/><attribute name=\"name\"            type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tImport\"><complexContent><extension base = \"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"namespace\" type=\"anyURI\" use=\"required\"/><attribute name=\"location\" type=\"anyURI\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tTypes\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"/></complexContent></complexType><complexType name=\"tMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"part\" type = \"wsdl:tPart\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPart\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"element\" type=\"QName\" use=\"optional\"/><attribute name=\"type\" type=\"QName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tPortType\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><sequence><element name = \"operation\" type = \"wsdl:tOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><choice><group ref=\"wsdl:request-response-one-way-operation\"/><group ref=\"wsdl:solicit-response-notification-operation\"/></choice><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"parameterOrder\" type=\"NMTOKENS\" use=\"optional\"/></extension></complexContent></complexType><group name = \"optional-response-fault\"><choice><sequence/><sequence><element name = \"output\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"request-response-one-way-operation\"><sequence><element name = \"input\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-response-fault\"/></sequence></group><group name = \"optional-solicit-fault\"><choice><sequence/><sequence><element name = \"input\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"solicit-response-notification-operation\"><sequence><element name = \"output\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-solicit-fault\"/></sequence></group><complexType name=\"tParam\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tFault\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\"  use=\"required\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBinding\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"operation\" type=\"wsdl:tBindingOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"type\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationFault\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBindingOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"input\"  type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"output\" type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"fault\"  type=\"wsdl:tBindingOperationFault\"   minOccurs=\"0\" maxOccurs = \"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tService\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"port\" type = \"wsdl:tPort\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPort\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"binding\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><attribute name=\"arrayType\" type=\"string\"/><attribute name=\"required\" type = \"boolean\"/><complexType name=\"tExtensibilityElement\" abstract = \"true\"><sequence/><attribute ref=\"wsdl:required\" use=\"optional\"/></complexType></schema>", 1, "http://schemas.xmlsoap.org/wsdl/");
			wsdEncoding.setNamespace("http://schemas.xmlsoap.org/wsdl/");
			list.addElement(wsdEncoding);		
		}
	}

	/**
	 * Writes each entry as a separator line carrying the current number, followed by key=value.
	 * Nested IData values are written recursively between incrementSection and decrementSection on
	 * the shared deweyNumber, and increment runs after every entry.
	 */
	private static final void write(Writer writer, IData wsd, DeweyNumber deweyNumber) throws IOException
	{
		IDataCursor cursor = wsd.getCursor();
		while(cursor.next())
		{
			String key = cursor.getKey();
			Object value = cursor.getValue();
			writer.write("-----");
			String id = deweyNumber.toString();
			writer.write(id);
			// Pads the separator to 76 characters: 5 + id length + (71 - id length). Example: id
			// "1.2" gives 68 dashes. An id longer than 71 characters gets no dashes.
			for(int i = 5 + id.length()-1; i<75; i++)
			{
				writer.write('-');
			}
			writer.write('\n');
			writer.write(key);
			writer.write('=');
			if(value instanceof String)
			{
				writer.write(value.toString());
				writer.write("\n\n");
			}
			else if(value instanceof IData)
			{
				writer.write("\n\n");
				deweyNumber.incrementSection();
				WSDSourcePackager.write(writer, (IData)value, deweyNumber);
				deweyNumber.decrementSection();
			}
			deweyNumber.increment();
		}
		
		// Flushed at the end of every call, nested ones included, so output reaches the stream
		// even though the writer is never closed.
		writer.flush();
	}
	
	public static final void writeToStream(OutputStream os, IData wsd) throws IOException
	{
		// "UTF8" is Java's alias for UTF-8. The writer is not closed, so os stays open for the
		// caller.
		Writer writer = new BufferedWriter(new OutputStreamWriter(os, "UTF8"));
		WSDSourcePackager.write(writer, wsd, new DeweyNumber());
	}
}
