/*
 * Builds XML Schema and WSDL source text as strings from record field definitions and extended
 * WSDL components. Each XSDContext namespace holds its own state: a StringBuffer of source, an
 * indentation counter, a set of referenced namespaces, and sets of declared types and elements.
 * Every writer gets the namespace's buffer and padding, appends, and stores both back; most call
 * initialize first so they exist. Complex-type open writers raise padding and the sequence,
 * extension and complex-type close writers lower it, so each open must be matched by its closes in
 * order. Type names come from fieldToTypeQName, which falls back to the default namespace when a
 * field or type has none.
 */
package com.wm.lang.wsdl.generator;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.wsdl.ExtendedAttribute;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.WSDComponent;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;

import java.util.Hashtable;
import java.util.Vector;

public abstract class SourceBuilders implements WSDLKeys
{	
	private static final boolean debug     = false;
	private static final boolean debugType = false;
	private static final boolean debugElementClose = false;
	
	// Defaults
	
	static final String ATTR_PREFIX = "@";
	/**
	 * Field name that holds a record's element text; checkStarBody and isMixed match it exactly,
	 * while writeComplexTypeOpenTag skips any child whose name starts with it.
	 */
	static final String STARBODY = "*body";
	
	static final String COMPLEXTYPE_OPEN = "<xsd:complexType";
	static final String COMPLEXTYPE_OPEN_FULL = "<xsd:complexType>";
	static final String COMPLEXCONTENT_OPEN = "<xsd:complexContent>";
	static final String SEQUENCE_OPEN = "<xsd:sequence>";
	static final String SEQUENCE_OPEN_WITH_DIM = 
				"<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">";
	static final String ELEMENT_REF_OPEN = "<xsd:element ref=\"";
	static final String ELEMENT_OPEN = "<xsd:element name=\"";
	static final String ATTR_OPEN = "<xsd:attribute name=\"";
	static final String SIMPLECONTENT_OPEN = "<xsd:simpleContent>";
	
	static final String MIX_TRUE = " mixed=\"true\">";
	
	static final String EXTENSION_OPEN = "<xsd:extension base=\"";	
	static final String RESTRICTION_OPEN = "<xsd:restriction base=\"";
	static final String RESTRICTION_OPEN_SOAP = 
						"<xsd:restriction base=\"SOAP-ENC:Array\">";
	/**
	 * Leaves the wsdl:arrayType value open; writeSoapArray finishes it with the item type, the
	 * bracket dimension from getSOAPDimention and FULL_CLOSE.
	 */
	static final String ATTR_0PEN_WITH_WSDL = 
						"<xsd:attribute ref=\"SOAP-ENC:arrayType\""
						+ " wsdl:arrayType=\"";
	
	
	static final String ANY = "<xsd:any processContents=\"lax\""
								+ " minOccurs=\"0\" maxOccurs=\"unbounded\"/>";
								
	static final String ANY_OPEN = "<xsd:any processContents=\"lax\">";
								
	static final String ANY_ATTR = "<xsd:anyAttribute processContents=\"lax\"/>";
	
	static final String ANY_TYPE = "xsd:anyType";
	static final String XSD_STRING = "xsd:string";
	
	static final String SIMPLE_TYPE_OPEN_FULL = "<xsd:simpleType>";
	static final String SIMPLE_TYPE_OPEN = "<xsd:simpleType name=\"";
	static final String FORM = "\" form=\"qualified";
	
	static final String COMPLEXTYPE_CLOSE = "</xsd:complexType>";
	static final String SEQUENCE_CLOSE = "</xsd:sequence>";
	static final String ELEMENT_CLOSE = "</xsd:element>";
	static final String SIMPLECONTENT_CLOSE = "</xsd:simpleContent>";
	static final String COMPLEXCONTENT_CLOSE = "</xsd:complexContent>";
	
	static final String EXTENSION_CLOSE = "</xsd:extension>";
	static final String RESTRICTION_CLOSE = "</xsd:restriction>";
	static final String SIMPLE_TYPE_CLOSE = "</xsd:simpleType>";
	
	static final String LESS_THAN = "<";
	static final String GREATER_THAN = ">";
	/**
	 * Closes a quoted attribute value and then the tag; FULL_CLOSE does the same for an empty
	 * element.
	 */
	static final String CLOSE = "\">"; 
	static final String SIMPLE_CLOSE = ">";
	static final String PLAIN_CLOSE = "/>";
	static final String FULL_CLOSE = "\"/>";
	static final String ATTR_CLOSE = "</xsd:attribute>";
	
	static final String TYPE_DEF_POSTFIX_ITEM = "ArrayItem";
	static final String SPACE = " ";
	static final String QUOTE = "\"";
	
	static final String INPUT_MSG_OPEN = "<wsdl:input message=\"";
	static final String OUTPUT_MSG_OPEN = "<wsdl:output message=\"";
	static final String FAULT_MSG_OPEN = "<wsdl:fault message=\"";
	static final String INPUT_NAME_OPEN = "<wsdl:input name=\"";
	static final String OUTPUT_NAME_OPEN = "<wsdl:output name=\"";
	static final String FAULT_NAME_OPEN = "<wsdl:fault name=\"";
    static final String MESSAGE = " message=\"";
   
    static final String TYPE = "\" type=\"";
	static final String TNS_PREFIX = "tns:";
	
	
	static final String OPERATION_OPEN = "<wsdl:operation name=\"";
	static final String OPERATION_CLOSE = "</wsdl:operation>";
	
	static final String DEFAULT_XSD = ".xsd";
	
	
	static final String IMPORT = "<import namespace=\"";
	static final String IMPORT_LOCATION = "<import schemaLocation=\"";
	static final String SCHEMA_LOCATION = " schemaLocation=\""  ; 
	
	/**
	 * Has a space on both sides, so it can follow an attribute whose quote is already closed.
	 */
	static final String NILLABLE_TRUE = " nillable=\"true\" ";
	static final String NILLABLE_TRUE_2 = "\" nillable=\"true";
	
	
	
	/**
	 * Namespace given to fields that have none (see getXmlNamespace); fieldToTypeQName uses the
	 * same constant for type names that lack a namespace.
	 */
	public static final Name NULLNS_NAME = SoapConstants.WEBM_DEFAULT_NAMESPACE;
											
	
	// constants indicating how the *body field of a record is written.
	// Also used to indicate whether sequence is required.
	
	static final int STARBODY_MIXED = 1;
	static final int STARBODY_USE_SIMPLE_CONTENT = 2;
	static final int STARBODY_IGNORE = 3;
	/**
	 * checkStarBody returns this when *body has a simple type but a sibling is neither *body nor
	 * an attribute.
	 */
	static final int STARBODY_ERROR = -1;

	
	/** 
	  * Determine how the *body field of a record is to be written.
	  * If *body is mixed then return STARBODY_MIXED.
	  * If *body has a simple type and all other fields are attributes then return
	  * STARBODY_USE_SIMPLE_CONTENT, if other non-attribute fields exist return STARBODY_ERROR.
	  * If no *body content, return STARBODY_IGNORE. 
	  */
	static int checkStarBody(NSRecord record, XSDContext context)
	{
		// The first pass only looks for *body, and a mixed *body decides the result at once,
		// whatever the siblings are.
		NSField[] children = record.getFieldNodes();
		boolean useSimpleContent = false;
			for (int index = 0; index < children.length; index++) {
				NSField child = children[index];
				String childName = child.getName();
				if (childName.equals(STARBODY)) {
					// check whether we need to generate mixed
					if (isMixed(child,context)) 
					    return STARBODY_MIXED;
					// else
					useSimpleContent = true;
				}
		}

		// since it's not mixed then this means either unique type 
		//(e.g. no body, body attrs only) 
		// or a SimpleType
		if (useSimpleContent) {
			// if there are any non-attrs in addition to *body then it's invalid.
			for (int index = 0; index < children.length; index++) {
				NSField child =  children[index];
				String childName = child.getName();
				// Simple content can carry only attributes besides its text, so any child not
				// starting with "@" makes the record invalid. For example, {*body as xsd:int, @id}
				// gives STARBODY_USE_SIMPLE_CONTENT, {*body as xsd:int, item} gives
				// STARBODY_ERROR, and a record with no *body gives STARBODY_IGNORE.
				if (!childName.startsWith(ATTR_PREFIX) && !childName.equals(STARBODY)) 
				 return STARBODY_ERROR;
			}
			return STARBODY_USE_SIMPLE_CONTENT;
		}
				
		// else
		return STARBODY_IGNORE;	
	} 

	/**
	 *  prepend a new line  to the tabs.
	 */
	static String composePadding(int padding)
	{
		// Zero or negative input is raised to one tab, so every tag written with this still starts
		// on a new indented line. For example, 3 yields a newline followed by three tabs.
		if(padding <= 0)padding = 1;
		// tabs
		char[] pad = new char[padding + 1];
		pad[0] = '\n';
		for(int i = 1; i < pad.length; i++)
			pad[i] = '\t';
		return new String(pad);
	} 

	/**
	 * optionally prepend a new line to the tabs.	 
	 */
	static String composePadding(int padding, boolean addLineBreak)
	{
		// Unlike the one-argument form, zero or negative padding yields an empty string here, not
		// a newline and a tab.
		if(padding <= 0)return "";
		if(addLineBreak) return composePadding(padding);
		char[] pad = new char[padding];
		for(int i = 0; i < pad.length; i++)
			pad[i] = '\t';
		return new String(pad);
	}
	
	
	/**
	 * return the field name without its prefix.
	 */
	static protected String fieldToName(XSDContext context, NSField field, Name recordUri)
	{
		// Only the part before the first colon is dropped, and only when the colon is not the
		// first character. For example, "ns:order" becomes "order" and ":x" stays ":x".
		String name = field.getName();
		int idx = name.indexOf(':');
		if (idx > 0){
			name = name.substring(idx + 1);
		}
		return name;
	}
	
	private static String fieldToTypeName(XSDContext context, NSField field)
	{
		QName schemaTypeName = fieldToTypeQName(context, field);
		Name uri = schemaTypeName.getNamespaceName();	
		String localName = schemaTypeName.getLocalName().toString();
		
		// If the context has no prefix for the type's namespace, the bare local name is returned.
		Name prefix = context.getNamespacePrefix(uri);
		if(prefix != null) 
			return prefix + ":" + localName;
		else
			return localName;
	}
	
	/**
	  * Compute Type Name
	  */	
	private static QName fieldToTypeQName(XSDContext context, NSField field)
	{
		// note: typename for NSRecord is the schema type name.
		//       typename for NSLeaf is the primitive datatype.
		QName schemaTypeName; 
		// Array records get "ArrayItem" added to the derived type name, so the item type differs
		// from the array type that writeArray declares under the plain field name.
		int dim = field.getDimensions();
		
		if (field instanceof NSRecord) {
			schemaTypeName = field.getSchemaTypeName();
			// A record with no schema type name gets one built from its ref name, or from its
			// field name with the prefix removed and cleaned by makeNameNice. For example,
			// "a:line.item" with dimension 1 becomes "line_itemArrayItem" in the field's
			// namespace.
			if (schemaTypeName == null) { 
				Name localName;
			
			    if (field instanceof NSRecordRef) 
			    	localName = Name.create(getRecordRefName((NSRecordRef) field));
				else {
				    String name = field.getName();
					int idx = name.indexOf(':');
					if (idx > 0){
					  name = name.substring(idx + 1);
					}
				  localName = Name.create(makeNameNice(name));
				}
				Name uri = getXmlNamespace(field);
				if (dim > 0) 
					localName = Name.create(localName.toString()+TYPE_DEF_POSTFIX_ITEM );

				schemaTypeName = QName.create(uri, localName);				
			}
			else {
				Name uri = schemaTypeName.getNamespaceName();
				// A declared type with no namespace is moved into the default namespace so that
				// later prefix lookups always have a URI.
				if(uri == null) {
					Name localName = schemaTypeName.getLocalName(); 
					schemaTypeName = QName.create(SoapConstants.WEBM_DEFAULT_NAMESPACE,
											      localName);
				}					 	
			}
		} else {
			ContentType ct = field.getContentType();
			// Leaves whose type has a QName keep that name, but a namespace-less type is renamed
			// into the field's namespace. Proxy types keep their own local name, and any other
			// type takes the field name without its prefix.
			if (ct != null && ((TypeDef)ct).getQName() != null) {
				schemaTypeName = ((TypeDef)ct).getQName();
				Name tns = schemaTypeName.getNamespaceName();
				
				if (tns == null) {
				  Name localName;
				  if (dim > 0) {
					  // for Array create a new type name.
					  String name = field.getName();
					  int idx = name.indexOf(':');
					  if (idx > 0) {
						name = name.substring(idx + 1);
					  }
						localName = Name.create(name);
				  }
				  else if (isProxy(ct)) {
				  	localName = schemaTypeName.getLocalName();
				  }
				  else {
					String name = field.getName();
					int idx = name.indexOf(':');
					if (idx > 0) {
						name = name.substring(idx + 1);
					}
				    localName = Name.create(name);
		  	    }

			   schemaTypeName = QName.create(getXmlNamespace(field), localName);						
			  }
			}
			else if (field.getType() == NSField.FIELD_OBJECT) {
					// any-typed field
					schemaTypeName  = SoapConstants.ANY_TYPE;
			}
			else {
				schemaTypeName  = SoapConstants.DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE;
			}			
		}	
		return schemaTypeName;
	}
	
	
	static String getComponentName(WSDComponent wc, WSDContext context){
	    // A null component gives null, and a component without a QName keeps its plain name.
	    if (wc == null) return null;
	    
		QName qName = wc.getQName();
		
		if(qName == null) {
			return wc.getName();
		}
		
		String localName = qName.getNCName();
		Name uri = qName.getNamespaceName();
		Name targetNS = context.getTargetNS();
		
		// Namespaces are compared by reference. A name is prefixed only when it has a namespace
		// that is not the target namespace.
		String name = 
		  (uri != targetNS && uri != null) ? 
		   Strings.cat(context.createNamespacePrefix(uri), ":", localName) :
		   localName;
		   
		int componentType = wc.getComponentType();
		// For component types 1 through 4, makeNameNice also turns the prefix colon into an
		// underscore. For example, "ns1:Foo" becomes "ns1_Foo".
		if (componentType == 1 
			|| componentType == 2
			|| componentType == 4
			|| componentType == 3 
		  ) {
			   name = makeNameNice(name);
		}
			
		return name;
	}
	
	static String getFieldPrefix(WSDContext context, NSField field) 
	{
		String fieldPrefix;
		String fieldName = field.getName();
		// A prefix written in the field name is passed on as the preferred prefix for the field's
		// namespace. Otherwise the context chooses one.
		int indexOfCol = fieldName.indexOf(":");
		if(indexOfCol != -1){
			fieldPrefix = fieldName.substring(0,indexOfCol);
			fieldPrefix = context.createNamespacePrefix(getXmlNamespace(field), 
			                                            Name.create(fieldPrefix));
		}
		else{
			fieldPrefix = context.createNamespacePrefix(getXmlNamespace(field));
		}
		return fieldPrefix;
	}
	
	
	/**
	 * Same logic as the WSDContext overload, applied to an XSDContext.
	 */
	static String getFieldPrefix(XSDContext context, NSField field) 
	{
		String fieldPrefix;
		String fieldName = field.getName();
		int indexOfCol = fieldName.indexOf(":");
		if(indexOfCol != -1){
			fieldPrefix = fieldName.substring(0,indexOfCol);
			fieldPrefix = context.createNamespacePrefix(getXmlNamespace(field), 
			                                            Name.create(fieldPrefix));
		}
		else{
			fieldPrefix = context.createNamespacePrefix(getXmlNamespace(field));
		}
		return fieldPrefix;
	}
	
	static String getRecordRefName(NSRecordRef recordRef)
	{
		return recordRef.getName().toString();
	}
	
	static String getSOAPDimention(int dim)
	{	
		// Builds dim+1 characters: an opening bracket, dim-1 commas and a closing bracket. For
		// example, 1 gives "[]" and 3 gives "[,,]".
		int len = dim + 1;
		char[] src = new char[len];
		src[0] = '[';
		for(int i = 1; i < src.length-1; i++)
			src[i] = ',';
		src[src.length-1] = ']';
			
		return new String(src);
		
	}
	
		
	 static String getTypePrefix(XSDContext context, String name, Name typeUri)
	 {
		String typePrefix;
		
	 	// Same preferred-prefix rule as getFieldPrefix, but the prefix is read from a type name
	 	// and bound to the given URI.
	 	int indexOfCol = name.indexOf(":");
		if(indexOfCol != -1){
			typePrefix = name.substring(0,indexOfCol);
			typePrefix = context.createNamespacePrefix(typeUri, 
			                                           Name.create( typePrefix));
		}
		else{
			typePrefix = context.createNamespacePrefix(typeUri);
		}
		
		return typePrefix;
	}
	
	
	/** 
	  * @return XmlNamespace or NULLNS_NAME if null
	  */	  
    public static Name getXmlNamespace(NSField field)
    {   
    	Name uri = field.getXmlNamespace();
    	if (uri == null) 
    		return NULLNS_NAME;
    
    	
    	return uri;
    }	
	
    /**
	  * Initialize source buffer and tns prefix set
	  */	  
	static void initialize(Name recordUri, XSDContext context)
	{
		// Creates the buffer (initial capacity 400) and the referenced-namespace set for a
		// namespace only when they are missing. Repeated calls keep what has already been written.
		StringBuffer xsdSrc =  context.getXSDSrc(recordUri);	
		HashSet tnsPrefix = context.getTNSPrefixes(recordUri);
		
		if (xsdSrc == null) {
			xsdSrc = new StringBuffer(400);
			context.putXSDSrc(recordUri, xsdSrc);						
		}
		if (tnsPrefix == null) {
			tnsPrefix = new HashSet();
			context.putTNSPrefixes(recordUri, tnsPrefix);
		}				
	}
	
    /**
     * Return true is field is *body with mixed content.
     */
	//-- not mixed when *body is a simpleType with a computable base type
	static boolean isMixed(NSField field, XSDContext context)
	{
		// Only the *body field can be mixed. It counts as mixed when it has no content type, when
		// its type is the ur simple type, or when computeBaseType finds no base, because an
		// extension base cannot be written for any of those.
		String name = field.getName();
		if (name.equals(STARBODY)) {
		  // Named  and  mixed
		  ContentType ct = field.getContentType();			
		  if (ct == null
			  || WSDLKeys.UR_SIMPLE_TYPE.equals(((SimpleType)ct).getQName()) 
			  || SimpleTypeSrcBuilder.computeBaseType((SimpleType)ct) == null) {
				return true;
		  }
		}
		
		return false;			
	}
	
	
	//-- proxy type
	static boolean isProxy(ContentType ct)
	{
		// A missing content type counts as a proxy. This makes fieldToTypeQName keep the type's
		// own local name.
		if (ct == null) return true;
		// simple type
		if (ct.getType() == ContentType.SIMPLE) {
			if (((SimpleType)ct).isProxy()) return true;
		}
	
		return false;
	}	
	
			
	public static String makeNameNice(String name)
	{
		// Turns characters that cannot appear in an XML name into underscores. For example,
		// "a.b/c" becomes "a_b_c".
		name = name.replace(':','_');
		name = name.replace('.','_');
		name = name.replace('/','_');
		name = name.replace('\\','_');
		return name;
	}
	
	/**
	 * Generate SOAP Array for NSRecord with Dimension.
	 */
	static void writeArray(XSDContext context, NSField arrayField, 
	                       String itemName, boolean writeNotSoap)
	{	
		Name fieldUri = getXmlNamespace(arrayField);
		initialize(fieldUri, context);
		String typeName = fieldToTypeName(context, arrayField);

		// The item name is the dedupe key, so each array type is written at most once per
		// namespace.
		if (!context.isDeclaredType(fieldUri, itemName)) {		
			int padding = context.getPadding(fieldUri);
				
				// With SOAP arrays off, only record fields get a plain array element, and only
				// when writeNotSoap is set. Otherwise nothing is appended, but the name is still
				// marked as declared below.
				String src = "";
			
				// SOAP array when supported, otherwise
				// a bare array element for records
				if (context.isUseSoapArray()){
				  src = writeSoapArray(itemName ,typeName,
					  									 arrayField.getDimensions(),
														 padding);
				}
				else if (writeNotSoap && (arrayField instanceof NSRecord)) {
				  src = writeNotSoapArray(itemName ,typeName, 
				  						  arrayField.getDimensions(), 
										  arrayField.isOptional(), 
										  padding,
										  arrayField.isNillable());
				}
			    StringBuffer xsdSrc = context.getXSDSrc(fieldUri);
				xsdSrc.append(src);
				context.putXSDSrc(fieldUri, xsdSrc);
				// writeSoapArray and writeNotSoapArray indent with local copies, so the stored
				// padding does not change.
				context.putPadding(fieldUri, padding);
				context.addDeclaredType(fieldUri, itemName);
		}		
	}
	
	static void writeArray(XSDContext context, NSField arrayField, boolean writeNotSoap)
	{
		Name fieldUri = getXmlNamespace(arrayField);
		// Uses the field name without its prefix as the array type name.
		String name = fieldToName(context, arrayField, fieldUri); 
		writeArray(context, arrayField, name, writeNotSoap);
	}
	
	/**
	 * Write the close tag of complex type and necessary tags.
	 * To close complex type the following tags are issued in order shown.
	 * '</xsd:simpleContent>' if starBodyType is STARBODY_USE_SIMPLE_CONTENT
	 * '<xsd:anyAttribute processContents="lax"/>' for open content
	 * '</xsd:complexType>'
	 */
	static void writeComplexTypeCloseTag(String name, int starBodyType, 
		XSDContext context, 	Name recordUri, boolean isClosed)
	{	
		initialize(recordUri, context);
		StringBuffer sb = context.getXSDSrc(recordUri);
		int padding = context.getPadding(recordUri);
								
		switch(starBodyType) {		
			  case STARBODY_MIXED:
			   				// do nothing
							break;					
				case STARBODY_USE_SIMPLE_CONTENT:
								// The simpleContent close sits one level above the extension,
								// which writeSimpleContentExt leaves at the current padding.
								padding -=1;
							   	String src = composePadding(padding)+SIMPLECONTENT_CLOSE;
							   	sb.append(src);
								break;
				case STARBODY_IGNORE:
			    case STARBODY_ERROR: 					
		   		default:
		   		 		break;		
		}
		
		String src = null;
		// For an open record, an anyAttribute wildcard is added as the last item inside the
		// complex type.
		if(!isClosed) {
			  src =  Strings.cat(composePadding(padding), ANY_ATTR);
			  sb.append(src);				   
		}

		// Brings padding back to the level of the matching open tag. For example, opening at 2
		// stores 4, the sequence close stores 3, and this writes the complexType close at 2.
		padding -= 1;
		src = Strings.cat(composePadding(padding), COMPLEXTYPE_CLOSE);
		sb.append(src);					
		context.putPadding(recordUri, padding);
		context.putXSDSrc(recordUri, sb);
						
		return;
	}

	
	static void writeComplexTypeOpenTag(String name, int starBodyType, 
	    XSDContext context, 	Name recordUri, NSField[] refNames, 
	    Hashtable complexTypeRefs)
	{
		// Passes no child fields, so only element refs follow the opening tags.
		writeComplexTypeOpenTag(name, starBodyType, context, 
								recordUri, refNames, null,
								complexTypeRefs);		
	}
													
    static void writeComplexTypeOpenTag(String fullName, int starBodyType, 
    	XSDContext context, 	Name recordUri, NSField[] refNames, NSField[] childNames,
		Hashtable complexTypeRefs)
	{
		initialize(recordUri, context);		
		StringBuffer sb = context.getXSDSrc(recordUri);	
		int padding = context.getPadding(recordUri);																						
		
		int index = fullName.indexOf(':');
		// Strips any prefix from the type name before the declared-type check, which compares bare
		// names.
		String name = index != -1 ? fullName.substring(index+1) : fullName;
		
		// Returns before anything is written, so none of the opening tags, element refs or child
		// lines are added for a type that is already declared.
		if (context.isDeclaredType(recordUri, name)) return;			
		String nameSrc = (name != null) ? 
				 			Strings.cat(" name=\"", name, "\""): "";
				 			
		
		 String src = 
		          Strings.cat(composePadding( padding), COMPLEXTYPE_OPEN, nameSrc);			

		
		// Mixed records get mixed="true" and a sequence. Simple-content records open
		// simpleContent, which writeSimpleContentExt and writeComplexTypeCloseTag later fill and
		// close. Records without *body open a sequence.
		switch(starBodyType) {		
			case STARBODY_MIXED:			   
			   				src = Strings.cat(src, MIX_TRUE);
							sb.append(src);
							padding += 1;
							src = Strings.cat(composePadding(padding), SEQUENCE_OPEN);																						
							break;	
			case STARBODY_USE_SIMPLE_CONTENT:
							src = Strings.cat(src, SIMPLE_CLOSE);
							sb.append(src);
							padding += 1;
							src =  Strings.cat(composePadding(padding), SIMPLECONTENT_OPEN);																			
							break;				
			case STARBODY_IGNORE:							
							src = Strings.cat(src, SIMPLE_CLOSE);
							sb.append(src);
							padding += 1;
							src = Strings.cat(composePadding(padding), SEQUENCE_OPEN);																			
							break;								
			case STARBODY_ERROR: 					
		   		default:
				   break;
		}		
				
		
		sb.append(src);
		
		// Child lines sit one level inside the sequence or simpleContent just opened, and this
		// value is stored for the later close calls.
		padding += 1;
		context.putPadding(recordUri, padding);
		context.putXSDSrc(recordUri, sb);
		
		if (refNames != null) {
			for(int i = 0; i < refNames.length; i++) { 
			  // Attribute fields are skipped, because only elements can be referenced inside a
			  // sequence.
			  if (!refNames[i].getName().startsWith(ATTR_PREFIX)) {
			    src = writeElementRef(context, recordUri, refNames[i], padding);
			    sb.append(src);
			  }
			}
	    }

		if (childNames == null) return;
		
		String cName = null;
		for(int i = 0; i < childNames.length; i++) {
			cName = childNames[i].getName();
			// *body and attribute children are left out of the element list; writeSimpleContentExt
			// handles them for simple-content records.
			if (!cName.startsWith(STARBODY) &&
				!cName.startsWith(ATTR_PREFIX))
			 writeTypeRef(recordUri, context, childNames[i], padding, complexTypeRefs); 			
	    }
	 	    	
		
	}
	
	/**
	  * Generate element reference source.
	  */
	static String writeElementRef(XSDContext context, Name  parentUri, NSField field, int padding)
	{
		initialize(parentUri, context);		
				 
		String name = fieldToName(context, field, parentUri);
		Name fieldUri = getXmlNamespace(field);
		
		// A field from another namespace is added to the parent's referenced set, and the returned
		// text is left for the caller to append. For example, an optional field "ns:item" with
		// dimension 1 yields a ref to "item" with minOccurs="0" and maxOccurs="unbounded".
		if (parentUri != fieldUri) {
			   HashSet childUris = context.getTNSPrefixes(parentUri);
			   childUris.add(fieldUri);
		}
		
		String minOccurs = field.isOptional() ? " minOccurs=\"0\"" : " minOccurs=\"1\"";
		String maxOccurs = (field.getDimensions() > 0)
						    ? " maxOccurs=\"unbounded\"" : " maxOccurs=\"1\"";
		String src = Strings.cat(composePadding(padding), ELEMENT_REF_OPEN, 
										name, QUOTE, minOccurs, maxOccurs,
										PLAIN_CLOSE);	
		return src;
	}
	
	/**
	  * Append element reference source.
	  */
	static void writeElementRef(XSDContext context, Name recordUri, NSField field, int dim, boolean isOptional)
	{
		initialize(recordUri, context);
				 
		StringBuffer xsdSrc = context.getXSDSrc(recordUri);
		int padding = context.getPadding(recordUri);
		
		Name fieldUri = getXmlNamespace(field);
		String name = fieldToName(context, field, fieldUri);

		// Unlike the String-returning overload, this one adds a namespace prefix to the ref name
		// and appends to the buffer itself. The occurrence counts come from the arguments, not
		// from the field.
		if (fieldUri != recordUri) {
			String prefix = context.createNamespacePrefix(fieldUri);
			HashSet childUris = context.getTNSPrefixes(recordUri);
			childUris.add(fieldUri);
			name = prefix + ":" + name;		    
		}
		
		String minOccurs = isOptional ? " minOccurs=\"0\"" : " minOccurs=\"1\"";
		String maxOccurs = (dim > 0)? " maxOccurs=\"unbounded\"" : " maxOccurs=\"1\"";
		String src = Strings.cat(composePadding(padding), ELEMENT_REF_OPEN, 
										name, QUOTE, minOccurs, maxOccurs,
										PLAIN_CLOSE);	
		xsdSrc.append(src);
		context.putXSDSrc(recordUri, xsdSrc);
	}
	
	/**
	  * Append element source with a type reference.
	  */
	protected static void writeElementTypeRef(XSDContext context, Name recordUri, 
	                                          String name, String typeName, int dim, 
											  boolean isOptional,  boolean isTop, boolean isNillable)
	{
		// Does not call initialize, so the namespace's buffer must already exist. A top-level
		// element is written once per name and namespace, and it carries no minOccurs or maxOccurs
		// because those only apply to local elements.
		if (isTop && context.isDeclaredElement(recordUri, name)) return;
		
		StringBuffer xsdSrc = context.getXSDSrc(recordUri);
		int padding = context.getPadding(recordUri);

		xsdSrc.append(composePadding(padding));
		xsdSrc.append(ELEMENT_OPEN);
		xsdSrc.append(name);
		xsdSrc.append(TYPE);
		xsdSrc.append(typeName);
		xsdSrc.append("\" ");
		
		if(isNillable) {
			  xsdSrc.append(NILLABLE_TRUE);
		}
		if (!isTop) {						 					
				String minOccurs = 
					isOptional ? " minOccurs=\"0\"" : " minOccurs=\"1\"";

				xsdSrc.append(minOccurs);  						
				String maxOccurs = (dim > 0)
							? " maxOccurs=\"unbounded\"" : " maxOccurs=\"1\"";
				xsdSrc.append(maxOccurs);			
		}
		xsdSrc.append(PLAIN_CLOSE);
		context.putXSDSrc(recordUri, xsdSrc);
		if (isTop) {
			context.addDeclaredElement(recordUri, name);
		}
	}
	
	static StringBuffer writeExtentedElement(ExtendedElement ee, WSDContext context, 
													StringBuffer sb, int padding)
	{
		// Recurses through child elements, indenting each level one tab deeper, and returns the
		// same buffer it appended to.
		String name = getComponentName(ee, context);	
		String src = Strings.cat(composePadding(padding), LESS_THAN, name, SPACE);
		sb.append(src);
		ExtendedAttribute[] eas  = ee.getExtendAttributes();
		String value = null;
		if (eas	!= null) {
			for(int j = 0; j < eas.length; j++) {
				String attrName = getComponentName(eas[j], context);
				value = eas[j].getValue();
				// Attributes are separated by spaces, and no space follows the last one.
				if (j != eas.length -1)
					src = Strings.cat(attrName, "=\"", value, "\"", SPACE);
				else
					src = Strings.cat(attrName, "=\"", value, "\"");
				sb.append(src);
			}
		}
		
		ExtendedElement[] ees = ee.getChildren();
		// A non-null child array, even an empty one, produces a separate close tag. Only a null
		// array gives a self-closing element.
		if (ees != null) {
			sb.append(GREATER_THAN);
			int childPadding = padding + 1;
			for(int i = 0; i < ees.length; i++) {
				sb = writeExtentedElement(ees[i], context, sb, childPadding);
			}
			src = Strings.cat(composePadding(padding), "</", name, GREATER_THAN);
			sb.append(src);
		}
		else
			sb.append(PLAIN_CLOSE);
		return sb;
	}
	
	/**
	  * Generate a plain (non SOAP) array element source.
	  */
	private static String writeNotSoapArray(String name, String typeName, 
	       			int dim, boolean isOptional, int padding, boolean isNillable)
	{
		StringBuffer sb = new StringBuffer();
		String src = null;
		src = Strings.cat(composePadding( padding), ELEMENT_OPEN,  name, "\" ");
		sb.append(src);
		if(isNillable) {
			  sb.append(NILLABLE_TRUE);
		}
		String minOccurs = isOptional ? "0" : "1";
		// The quote closing the minOccurs value is placed at the front of the maxOccurs text. For
		// example, an optional array named n of type T yields an element with minOccurs="0"
		// maxOccurs="unbounded" type="T".
		String maxOccurs = (dim > 0)
						   ? QUOTE +" maxOccurs=\"unbounded\"" 
						   : QUOTE + " maxOccurs=\"1\"";

		src = Strings.cat(" minOccurs=\"", minOccurs, maxOccurs);
		sb.append(src);
		
		src = Strings.cat(" type=\"", typeName, FULL_CLOSE);
		sb.append(src);			

		return  sb.toString();	
	}
	
	/**
	  * Write the sequence close tag */
	static void writeSequenceCloseTag(Name recordUri, XSDContext context,  boolean isClosed)
	{
		initialize(recordUri, context);		
		StringBuffer xsdSrc = context.getXSDSrc(recordUri);
		int padding = context.getPadding(recordUri);
		String src = null;
		// Open records get a lax element wildcard (0 to unbounded) as the last item in the
		// sequence.
		if(!isClosed) {
			src =  Strings.cat(composePadding(padding), ANY);
			xsdSrc.append(src);				   
		}
		// Padding drops one level, so the sequence close lines up with the sequence open tag.
		padding -= 1;
		src = Strings.cat(composePadding(padding), SEQUENCE_CLOSE);
		xsdSrc.append(src);			
		context.putXSDSrc(recordUri, xsdSrc);
		context.putPadding(recordUri, padding);
		return;
	}
	
	/**
	  *Write simple content. 
	  */
	static void writeSimpleContentExt(NSRecord record, XSDContext context, boolean isClosed)
	{
		Name recordUri = getXmlNamespace(record);
		initialize(recordUri, context);
		StringBuffer sb = context.getXSDSrc(recordUri);
		int padding = context.getPadding(recordUri);
		NSField[] children = record.getFieldNodes();
		
		String src;
		String basetype;
		// Used as the extension base when the record has no *body field.
		basetype = XSD_STRING;
		Vector holder = new Vector(6);

		// All children other than *body are written as attributes. checkStarBody guarantees that
		// when it returns STARBODY_USE_SIMPLE_CONTENT. Their text is gathered first because the
		// extension tag needs the base type, which may come from any position in the list.
		for(int index = 0; index < children.length; index++) {
			String childName = children[index].getName();
			if (childName.equals(STARBODY)) {
					SimpleType st = (SimpleType)(children[index]).getContentType();
					// the extension base names a type: the one a proxy stands for, else the
					// built-in the type restricts (isMixed made sure there is one)
					QName base = SimpleTypeSrcBuilder.computeBaseType(st);
					basetype = st.isProxy() ? SimpleTypeSrcBuilder.getProxyType(st, context, recordUri)
					                        : Strings.cat(context.createNamespacePrefix(base.getNamespaceName()), ":", base.getNCName());
			}
			else {
				String temp = 
					StringSrcBuilder.getAttrSrc(children[index], context, padding);
				holder.addElement(temp);
			}
		}						
		 
		src = Strings.cat(composePadding( padding), EXTENSION_OPEN, 
							basetype,
							CLOSE);
		sb.append(src);
		// Attributes sit one level inside the extension, and padding returns to its starting value
		// before it is stored.
		padding += 1;
						
		for(int i = 0; i < holder.size(); i++) {
			src = (String)holder.elementAt(i);
			src = Strings.cat(composePadding(padding), src);
			sb.append(src);
		}
		if(!isClosed) {
			  src =  Strings.cat(composePadding(padding), ANY_ATTR);
			  sb.append(src);				   
		}
							
		padding -= 1;
		src = Strings.cat(composePadding(padding), EXTENSION_CLOSE);
		sb.append(src);

		
		context.putPadding(recordUri, padding);
		context.putXSDSrc(recordUri, sb);
	}
	
	/**  
	  * Generate SOAP array source 
	  *@param dim - number of dimensions
	  */
	private static String writeSoapArray(String name, 
	                                    String typeName, int dim, int padding)
	{
		StringBuffer sb = new StringBuffer();
		String src = null;
		// Writes a complexType that restricts SOAP-ENC:Array. For example, type "tns:Item" with
		// dimension 1 gives wsdl:arrayType="tns:Item[]". The three indent increments are undone
		// before returning.
		src = Strings.cat(composePadding( padding), COMPLEXTYPE_OPEN, " name=\"", name, "\">");
		sb.append(src);
		padding += 1;
		src = Strings.cat(composePadding(padding), COMPLEXCONTENT_OPEN);
		sb.append(src);	
		padding += 1;
		src = Strings.cat(composePadding(padding), RESTRICTION_OPEN_SOAP);
		sb.append(src);
		padding += 1;
		src = Strings.cat(composePadding(padding), ATTR_0PEN_WITH_WSDL,  
				  typeName, getSOAPDimention(dim), FULL_CLOSE);		
		sb.append(src);
		padding -= 1;				
		src = Strings.cat(composePadding(padding), 
				  RESTRICTION_CLOSE);
		sb.append(src);
		padding -= 1;
		src = Strings.cat(composePadding(padding), COMPLEXCONTENT_CLOSE);
		sb.append(src);
		padding -= 1;				
		src = Strings.cat(composePadding(padding), COMPLEXTYPE_CLOSE);
		sb.append(src);
														
		return  sb.toString();	
	}
	
	private static void writeTypeRef(Name recordUri, XSDContext context, 
		NSField field, int padding, Hashtable complexTypeRefs)
	{
		initialize(recordUri, context);		

		String name = field.getName();
		int idx = name.indexOf(':');
		if (idx > 0){
			name = name.substring(idx + 1);
		}
		int dim = field.getDimensions();	
		boolean isOptional = field.isOptional();
       
		QName fieldTypeQName = fieldToTypeQName(context, field);
		Name fieldTypeUri = fieldTypeQName.getNamespaceName();	    
		Name fieldUri = getXmlNamespace(field);
		
		// Namespaces are compared by reference. A local element is written when SOAP arrays are on
		// or the field shares the record's namespace; otherwise the field is referenced and
		// declared globally in its own namespace.
		if (context.isUseSoapArray() || fieldUri == recordUri) {
			StringBuffer xsdSrc = context.getXSDSrc(recordUri);
		 
			String typePrefix = context.createNamespacePrefix(fieldTypeUri);		
			String typeName	= typePrefix + ":" + fieldTypeQName.getLocalName().toString();
			HashSet childUris = context.getTNSPrefixes(recordUri);
			childUris.add(fieldTypeUri);	
			
			// Record types found here are stored in complexTypeRefs under the prefixed type name.
			if (field instanceof NSRecord) {
				complexTypeRefs.put(typeName, field); 
			}
					
			String minOccurs = "";
			String maxOccurs = "";																				
			
			// Occurrence counts are written directly for scalars, and for arrays when SOAP arrays
			// are off.
			if (dim == NSField.DIM_SCALAR || !context.isUseSoapArray())  {
				minOccurs = 
					isOptional ? " minOccurs=\"0\"" : " minOccurs=\"1\"";
				maxOccurs = (dim > 0)
							? " maxOccurs=\"unbounded\"" : " maxOccurs=\"1\"";
			 }    
			 
            // With SOAP arrays on, an array element points at the array type named after the field
            // and gets only minOccurs, because the array type carries the repetition. For example,
            // an optional leaf "qty" with dimension 1 in the same namespace gets type="qty" and
            // minOccurs="0".
            if (dim > 0 && context.isUseSoapArray()) {
				if (!(field instanceof NSRecord)){
					complexTypeRefs.put(name, field); 
				}
				
				if (fieldUri != recordUri) {
					String prefix = context.createNamespacePrefix(fieldUri);
					typeName = prefix + ":" + name;
				}
				else
					typeName = name;
				minOccurs = 
					isOptional ? " minOccurs=\"0\"" : " minOccurs=\"1\"";
				
			 }              
			 
			xsdSrc.append(composePadding(padding));
			xsdSrc.append(ELEMENT_OPEN);
			xsdSrc.append(name);
			xsdSrc.append(TYPE);
			xsdSrc.append(typeName);
			xsdSrc.append(QUOTE);
			xsdSrc.append(minOccurs);
			xsdSrc.append(maxOccurs);
			if(field.isNillable()) {
				xsdSrc.append(NILLABLE_TRUE);

			}
			xsdSrc.append(PLAIN_CLOSE);
			context.putXSDSrc(recordUri, xsdSrc);
		 }
		 else {
		    // The ref goes into the record's buffer, while the element it points to is declared in
		    // the field's own namespace.
		    writeElementRef(context, recordUri, field, dim, isOptional);
            if (field instanceof NSRecord || (dim > 0 && context.isUseSoapArray())) {
				
				complexTypeRefs.put(name, field); 
			}
			else {
				// Each global element is declared only once per namespace. The occurrence strings
				// stay empty, since global elements cannot carry them.
				if (context.isDeclaredElement(fieldUri, name)) return;
				initialize(fieldUri, context);
				
                HashSet childUris = context.getTNSPrefixes(recordUri);
				childUris.add(fieldUri);
				
				String prefix = context.createNamespacePrefix(fieldTypeUri);		
				String typeName = prefix + ":" + fieldTypeQName.getLocalName().toString();
				StringBuffer xsdSrc = context.getXSDSrc(fieldUri);
				
				String minOccurs = "";
				String maxOccurs = "";	 
					
				// Uses the field namespace's own padding, because this line goes into that
				// namespace's buffer, not the record's.
				int fieldPaddeding = context.getPadding(fieldUri);
				xsdSrc.append(composePadding(fieldPaddeding));
				xsdSrc.append(ELEMENT_OPEN);
				xsdSrc.append(name);
				xsdSrc.append(TYPE);
				xsdSrc.append(typeName);
				xsdSrc.append(QUOTE);
				xsdSrc.append(minOccurs);
				xsdSrc.append(maxOccurs);
				if(field.isNillable()) {
					xsdSrc.append(NILLABLE_TRUE);
				}
				xsdSrc.append(PLAIN_CLOSE);
				context.addDeclaredElement(fieldUri, name);
				context.putXSDSrc(fieldUri, xsdSrc);				
			}
		 }
	}		
}// SourceBuilders
