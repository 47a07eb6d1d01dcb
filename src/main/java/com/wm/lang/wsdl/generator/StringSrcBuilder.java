/*
 * Turns fields with simple content into XSD source text and appends it to per-namespace buffers
 * held by an XSDContext. generate dispatches on the field name: names starting with "@" become
 * xsd:attribute declarations, "*body" produces nothing, and other names become either a SOAP-array
 * type or a named xsd:simpleType. Each writer follows the same pattern: initialize the namespace,
 * read its buffer and padding from the context, append text, then store the padding and buffer
 * back. Proxy simple types are referenced through a type="..." attribute, while non-proxy types
 * are written inline by SimpleTypeSrcBuilder. Declared element and type names are recorded in the
 * context, so a repeated call for the same name appends nothing.
 */
package com.wm.lang.wsdl.generator;

import com.wm.lang.ns.NSField;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.wsdl.resources.WSDMessageBundle;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.Strings;

/**
 * Composes the XSD source for simple (string) fields.
*/
public class StringSrcBuilder extends SourceBuilders {

	private static final boolean debug = false;

	/**
	 * 
	 * @param name java.lang.String
	 * @param inlineType java.lang.String
	 * @param optional boolean
	 * @param padding int
	 * @return java.lang.String
	 */
	static String createAttrInlineSrc(
		String name,
		String inlineType,
		boolean optional,
		int padding) {
		// Builds an attribute whose type sits between start and end tags, with inlineType placed
		// verbatim before the closing tag's padding. Optional attributes omit use, which XSD
		// already treats as optional.
		String part1 = null;
		if (optional) {
			part1 =
				Strings.cat(
					SourceBuilders.composePadding(padding),
					"<xsd:attribute name=\"",
					name,
					"\">");
		} else {
			part1 =
				Strings.cat(
					SourceBuilders.composePadding(padding),
					"<xsd:attribute name=\"",
					name,
					"\" use=\"required\">");
		} //end if

		String part2 =
			Strings.cat(
				inlineType,
				SourceBuilders.composePadding(padding),
				"</xsd:attribute>");

		return Strings.cat(part1, part2);
	} //end method

	/**
	 * 
	 * @param name java.lang.String
	 * @param type java.lang.String
	 * @param optional boolean
	 * @param padding int
	 * @return java.lang.String
	 */
	static String createAttrProxySrc(
		String name,
		String type,
		boolean optional,
		int padding) {

		// Builds one self-closing tag that refers to a named type. For example, name "id", type
		// "xsd:string" and optional false give padding followed by <xsd:attribute name="id"
		// type="xsd:string" use="required"/>.
		String part1 = null;
		if (optional) {
			part1 =
				Strings.cat(
					SourceBuilders.composePadding(padding),
					"<xsd:attribute name=\"",
					name,
					"\" type=\"",
					type,
					"\"/>");
		} else {
			part1 =
				Strings.cat(
					SourceBuilders.composePadding(padding),
					"<xsd:attribute name=\"",
					name,
					"\" type=\"",
					type,
					"\" use=\"required\"/>");
		} //end if

		return part1;
	} //end method

	/**
	 * 
	 * @param field com.wm.lang.ns.NSField
	 * @param context com.wm.lang.wsdl.generator.XSDContext
	 * @param recordUri com.wm.util.Name
	 */
	public static void generate(
		NSField field,
		XSDContext context,
		Name recordUri) {
		// Element and type output goes to the field's own namespace, but attributes are written
		// into recordUri, the namespace passed in for the enclosing record.
		Name fieldUri = getXmlNamespace(field);
		String name = field.getName();
		String type = null;
		SimpleType st = null;
		ContentType fieldContentType = field.getContentType();

		boolean nillable = field.isNillable();
		boolean useSoapArray = context.isUseSoapArray();

		if (name.startsWith("@")) {     // This is an attibute
			boolean isOptional = field.isOptional();
			writeAttrTag(
				name,
				recordUri,
				context,
				fieldContentType,
				isOptional,
				useSoapArray);
		} else if (name.equals("*body")) {    // This is wstring
		} else { // create an element tag
			int dim = field.getDimensions();
			// A SOAP array is written only when the context requests one and the field has at
			// least one dimension; scalar fields still go through writeSimpleTypeTag.
			if (useSoapArray && (dim > 0)) {
				String src = null;
				// For a proxy type this only makes sure the referenced global type is declared;
				// nothing is appended for the field itself.
				if (isProxy(fieldContentType)) {
					writeSimpleProxyType(fieldUri, context, fieldContentType);
				} else {
					initialize(fieldUri, context);
					StringBuffer xsdSrc = context.getXSDSrc(fieldUri);
					int padding = context.getPadding(fieldUri);
					
					String typeName = name;
					// Use the above name Tag to represent the inner type for simple soap array.
					st = (SimpleType) fieldContentType;

					// The field name doubles as the name of the inner type of the simple SOAP
					// array.
					src =
						SimpleTypeSrcBuilder.getSoapType(
							typeName,
							st,
							context,
							1);

					xsdSrc.append(src);
					context.putXSDSrc(fieldUri, xsdSrc);
				}
			} else { // not a soap array
				// A table is reported as an error, but generation continues and still writes a
				// simple type for the field.
				if (dim == NSField.DIM_TABLE) {
					context.addError(
						new LocalizedMessage(
							WSDMessageBundle.class,
							WSDMessageBundle.CANNOT_CONVERT_TABLE_TO_XSD,
							null,
							name));
				} //end if

				// spit out the XML for the element
				writeSimpleTypeTag(name, fieldUri, context, fieldContentType, useSoapArray);
			} //end if

		} //end if

	} //end method

	/**
	 * 
	 * @param field com.wm.lang.ns.NSField
	 * @return java.lang.String
	 */
	public static String getAttrSrc(NSField field, XSDContext context, int padding) {
		// Unlike writeAttrTag, this returns the source instead of appending it to the context. A
		// non-null type selects the proxy form; otherwise the inline form is used.
		boolean isOptional = field.isOptional();
		String name = field.getName();
		if (name.startsWith("@"))
			name = name.substring(1);  // remove @, as writeAttrTag does
		String type = null;
		String inlineType = null;
		SimpleType st = null;
		ContentType fieldContentType = field.getContentType();
		if (fieldContentType == null) {
			type = "xsd:string";
		} else {
			int fieldType = fieldContentType.getType();
			// Non-simple content leaves both type and inlineType null and falls through to the
			// inline form.
			if (fieldType == ContentType.SIMPLE) {
				st = (SimpleType) fieldContentType;
				if (st.isProxy()) {
					type = SimpleTypeSrcBuilder.getProxyType(
						st,
						context,
						getXmlNamespace(field));
				} else {
					// The inline type is built one level deeper than the attribute tag, and
					// padding is restored so the closing tag lines up with the opening one.
					padding++;
					inlineType = SimpleTypeSrcBuilder.getInlineType(st, context, padding);
					padding--;
				}
			} //end if
		} //end if
		String fieldSrc = null;
		if (type != null) {
			fieldSrc = createAttrProxySrc(name, type, isOptional, padding);
		} else {
			fieldSrc =
				createAttrInlineSrc(name, inlineType, isOptional, padding);
		}
		return fieldSrc;
	} //end method
	
	/**
	 * Simple test of inserting a name attribute into a simpleType source.
	 * @param args java.lang.String[]
	 */
	public static void main(String[] args) {
		String type = "<xsd:simpleType> /n "
			+ " <xsd:restriction base=\"xsd:double\">"
			+ "\t/n <xsd:minInclusive value=\"5.0\"/>"
			+ " </xsd:restriction>"
			+ "\t\t</xsd:simpleType>";

		// The first '>' ends the opening tag, so inserting there places the attribute inside it,
		// giving <xsd:simpleType name="p_2">.
		int index = type.indexOf('>');
		if (type != null) {
			String src = Strings.cat(" name=\"", "p_2", "\"");

			StringBuffer sb = new StringBuffer(type);
			sb.insert(index, src);

			System.out.println(sb.toString());
		}

	}

	static void writeAttrTag(
		String name,
		Name fieldUri,
		XSDContext context,
		ContentType fieldContentType,
		boolean isOptional,
		boolean useSoapArray) {

		initialize(fieldUri, context);

		StringBuffer xsdSrc = context.getXSDSrc(fieldUri);
		int padding = context.getPadding(fieldUri);

		boolean isProxy = isProxy(fieldContentType);
		// The caller must pass a name that begins with "@"; substring(1) drops its first character
		// unconditionally.
		name = name.substring(1);  // remove @ 

		// The name value is left open here; each branch below starts with a closing quote before
		// adding type or use.
		String src = Strings.cat("<xsd:attribute name=\"", name);

		src = Strings.cat(SourceBuilders.composePadding(padding), src);
		xsdSrc.append(src);
		src = "";

		context.putPadding(fieldUri, padding);

		String type = null;

		if (fieldContentType == null) { //a null field
			type = "xsd:string";
			src = Strings.cat("\" type=\"", type);
			if (!isOptional) {
				src = Strings.cat(src, "\" use=\"required\"/>");
			} else {
				src = Strings.cat(src, "\"/>");
			}
			xsdSrc.append(src);
		} else if (isProxy) {
			SimpleType st = (SimpleType) fieldContentType;
			// An unqualified proxy type gets a prefix bound to NULLNS_NAME, which is also recorded
			// as a target-namespace prefix for this namespace. The type's local part after any
			// colon is reused, so "ns:code" becomes "<prefix>:code".
			if (st.getQName() != null
				&& st.getQName().getNamespace() == null) {
				String stPrefix =
					context.createNamespacePrefix(NULLNS_NAME);

				HashSet tnsPrefix = context.getTNSPrefixes(fieldUri);
				tnsPrefix.add(NULLNS_NAME);
				String tmpType = st.getName();
				int index = tmpType.indexOf(':');
				tmpType =
					index != -1
						? tmpType.substring(index + 1)
						: tmpType;
				type = new StringBuffer(String.valueOf(stPrefix))
					.append(":")
					.append(tmpType)
					.toString();
				// Writes the global declaration for the unqualified type so the reference above
				// resolves.
				SimpleTypeSrcBuilder.writeUnqualifiedGlobleProxy(st, context);
			} else {
				type = writeSimpleType(fieldUri, context, fieldContentType);
			}
			src = Strings.cat("\" type=\"", type);
			if (!isOptional) {
				src = Strings.cat(src, "\" use=\"required\"/>");
			} else {
				src = Strings.cat(src, "\"/>");
			}
			xsdSrc.append(src);
		} else { //not a proxy type
			// A non-proxy type is nested inside the attribute, one padding level deeper than the
			// tag.
			if (!isOptional) {
				src = Strings.cat(src, "\" use=\"required\">");
			} else {
				src = Strings.cat(src, "\">");
			}
			padding++;
			context.putPadding(fieldUri, padding);
			type = writeSimpleType(fieldUri, context, fieldContentType);
			src = Strings.cat(src, type);
			xsdSrc.append(src);
			// Padding is read back from the context after the nested type is written, then reduced
			// by one so the closing tag aligns with the opening tag.
			padding = context.getPadding(fieldUri);
			padding--;
			src =
				Strings.cat(
					SourceBuilders.composePadding(padding),
					"</xsd:attribute>");
			xsdSrc.append(src);
		} //end if

		context.putPadding(fieldUri, padding);
		context.putXSDSrc(fieldUri, xsdSrc);
	} //end method

	static void writeElementTag(
		String name,
		Name fieldUri,
		XSDContext context,
		ContentType fieldContentType,
		String minOccurs,
		String maxOccurs,
		boolean useQualified,
		boolean useSoapArray,
		boolean isNillable) {
		// The name is recorded at the end of this method, so a second call for the same namespace
		// and name appends nothing.
		if (context.isDeclaredElement(fieldUri, name)) {
			return;
		}
		initialize(fieldUri, context);
		StringBuffer xsdSrc = context.getXSDSrc(fieldUri);
		int padding = context.getPadding(fieldUri);
		boolean isProxy = isProxy(fieldContentType);

		// Only the local part of a prefixed name is written and recorded.
		int index = name.indexOf(':');
		name = (index != -1) ? name.substring(index + 1) : name;

		String src = Strings.cat("<xsd:element name=\"", name);
		src = Strings.cat(SourceBuilders.composePadding(padding), src);
		if (isNillable) {
			src = Strings.cat(src, "\" nillable=\"true");
		}

		String part2 = "";
		// When minOccurs is given, both bounds are emitted; otherwise maxOccurs is emitted alone
		// if present.
		if (minOccurs != null) {
			part2 =
				Strings.cat(
					"\" minOccurs=\"",
					minOccurs,
					"\" maxOccurs=\"",
					maxOccurs);
		} else if (maxOccurs != null) {
			part2 = Strings.cat("\" maxOccurs=\"", maxOccurs);
		}

		// form="qualified" is added only when at least one occurrence bound is present.
		if (useQualified && (minOccurs != null || maxOccurs != null)) {
			part2 = Strings.cat(part2, "\" form=\"qualified");
		}

		String type = null;
		

		if (fieldContentType == null) { //a null field
			xsdSrc.append(src);
			type = "xsd:string";
			src = Strings.cat("\" type=\"", type, part2, "\"/>");
			xsdSrc.append(src);

		} else if (isProxy) {
			xsdSrc.append(src);
			SimpleType st = (SimpleType) fieldContentType;
			if (st.getQName() != null
				&& st.getQName().getNamespace() == null) {

				// Unlike the attribute path, the unqualified type name is used exactly as the
				// simple type reports it, with no prefix rewriting.
				type = st.getName();
				SimpleTypeSrcBuilder.writeUnqualifiedGlobleProxy(st, context);

			} else {
				type = writeSimpleType(fieldUri, context, fieldContentType);
			}
			src = Strings.cat("\" type=\"", type, part2, "\"/>");
			xsdSrc.append(src);

		} else { //not a proxy type
			src = Strings.cat(src, part2, "\">");
			padding++;
			context.putPadding(fieldUri, padding);
			type = writeSimpleType(fieldUri, context, fieldContentType);
			// If no type source comes back, neither the opening tag nor the closing tag is
			// appended for this element.
			if (null != type) {
				src = Strings.cat(src, type);
				xsdSrc.append(src);

				padding--;
				src =
					Strings.cat(
						SourceBuilders.composePadding(padding),
						"</xsd:element>");
				xsdSrc.append(src);
			}
		} //end if

		context.putPadding(fieldUri, padding);
		context.putXSDSrc(fieldUri, xsdSrc);
		context.addDeclaredElement(fieldUri, name);
	}

	/**
	 * 
	 * @param fieldUri com.wm.util.Name
	 * @param context com.wm.lang.wsdl.generator.XSDContext
	 * @param fieldContentType com.wm.lang.schema.ContentType
	 */
	static void writeSimpleProxyType(
		Name fieldUri,
		XSDContext context,
		ContentType fieldContentType) {
		// Only unqualified proxy types not yet declared in the default namespace get a global
		// declaration; every other input returns without writing anything.
		if (fieldContentType == null) {
			return;
		} //end if
		else if (fieldContentType.getType() == ContentType.SIMPLE) {
			SimpleType st = (SimpleType) fieldContentType;
			if (st.isProxy()) {
				if (st.getQName() != null
					&& st.getQName().getNamespace() == null) {
					// if a simpleType is unqualified and it is not in
					// TN initialize the st.
					if (!context.isDeclaredType(
						SoapConstants.WEBM_DEFAULT_NAMESPACE,
						st.getQName().getLocalName().toString())) {
						SimpleTypeSrcBuilder.writeUnqualifiedGlobleProxy(
							st,
							context);
				}
			}
		}
	}
}

	/**
	 * 
	 * @param fieldUri com.wm.util.Name
	 * @param context com.wm.lang.wsdl.generator.XSDContext
	 * @param fieldContentType com.wm.lang.schema.ContentType
	 * @return java.lang.String
	 */
	static String writeSimpleType(
		Name fieldUri,
		XSDContext context,
		ContentType fieldContentType) {
		String type = null;
		String inlineType = null;
		SimpleType st = null;
		// Returns a reference name for proxy types, after making sure they are declared, or inline
		// source at the namespace's current padding for other simple types. Null content maps to
		// xsd:string, and non-simple content returns null.
		int padding = context.getPadding(fieldUri);
		if (fieldContentType == null) { //a null field
			type = "xsd:string";
		} else if (fieldContentType.getType() == ContentType.SIMPLE) {
			st = (SimpleType) fieldContentType;
			if (st.isProxy()) {
					writeSimpleProxyType(fieldUri, context, fieldContentType);
				type = SimpleTypeSrcBuilder.getProxyType(st, context, fieldUri);
			} else {
				type =
					SimpleTypeSrcBuilder.getInlineType(
						st,
						context,
						padding);
			}

		} //end if    

		return type;
	}

	/**
	 * 
	 * @param name java.lang.String
	 * @param fieldUri com.wm.util.Name
	 * @param context com.wm.lang.wsdl.generator.XSDContext
	 * @param fieldContentType com.wm.lang.schema.ContentType
	 * @param useSoapArray boolean
	 */
	static void writeSimpleTypeTag(
		String name,
		Name fieldUri,
		XSDContext context,
		ContentType fieldContentType,
		boolean useSoapArray) {
		
		// Returns early when a type with this name is already declared in the namespace.
		if (context.isDeclaredType(fieldUri, name)) {
			return;
		}
		initialize(fieldUri, context);

		StringBuffer xsdSrc = context.getXSDSrc(fieldUri);
		int padding = context.getPadding(fieldUri);
		boolean isProxy = isProxy(fieldContentType);

		String src = "";
		String type = null;
		// Null content and proxy types append nothing here; only a non-proxy type produces a named
		// xsd:simpleType.
		if (fieldContentType == null) { //a null field
		} else if (isProxy) {
			type = writeSimpleType(fieldUri, context, fieldContentType);
		} else { //not a proxy type
			context.putPadding(fieldUri, padding);
			type = writeSimpleType(fieldUri, context, fieldContentType);
			if (type != null) {

				// The name attribute is inserted just before the first '>' of the inline source,
				// as in the main demo, after any prefix is stripped from the name.
				int index = type.indexOf('>');
				int colon = name.indexOf(':');
				if ( colon != -1 ) {
					name = name.substring( colon + 1 ) ;
				}
				src = Strings.cat(" name=\"", name, "\"");

				StringBuffer sb = new StringBuffer(type);
				sb.insert(index, src);

				xsdSrc.append(sb.toString());
				context.addDeclaredType(fieldUri, name);
			}
		} //end if

		context.putPadding(fieldUri, padding);
		context.putXSDSrc(fieldUri, xsdSrc);
	} // end of method

} //end class
