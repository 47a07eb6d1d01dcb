package com.wm.lang.wsdl.generator;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.wsdl.resources.WSDMessageBundle;
import com.wm.lang.xml.token.EntityTable;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;

/**
 * Writes simple types: an anonymous xsd:simpleType restricting the type's built-in base with its
 * facets, or a reference to a named type.
 */
public class SimpleTypeSrcBuilder extends SourceBuilders {

	static final String FACET_OPEN = "<xsd:";
	static final String VALUE = " value=\"";

	/**
	 * The built-in type a simple type restricts: its primitive type of the 2001 library, or for
	 * the older library the 2001 type of its source name. Null for lists, unions and types whose
	 * datatype is unknown.
	 */
	static QName computeBaseType(SimpleType st)
	{
		QName[] primitives = st.getPrimitiveQNames();
		if (primitives != null && primitives.length > 0 && primitives[0] != null)
			return primitives[0];

		String source = st.getSourceName();
		if (source == null || source.equals("list") || source.equals("union"))
			return null;
		return QName.create(SCHEMA_REC_NS, Name.create(source));
	}

	/**
	 * An anonymous simpleType element restricting the base type with the type's facets; null,
	 * with an error recorded, when the type has no base.
	 */
	static String getInlineType(SimpleType st, XSDContext context, int padding)
	{
		QName base = computeBaseType(st);
		if (base == null) {
			context.addError(new LocalizedMessage(
				WSDMessageBundle.class,
				WSDMessageBundle.BASE_TYPE_IS_NULL, null, st.getName()));
			return null;
		}
		String baseRef = Strings.cat(context.createNamespacePrefix(base.getNamespaceName()), ":", base.getNCName());

		StringBuffer facets = new StringBuffer();
		Constraint[] constraints = st.getConstraints();
		if (constraints != null) {
			for (int i = 0; i < constraints.length; i++)
				appendFacet(facets, constraints[i].getName(), constraints[i].getValue(), padding + 2);
		}
		else {
			IData data = st.getFacets();
			if (data != null) {
				IDataCursor idc = data.getCursor();
				while (idc.next()) {
					Object value = idc.getValue();
					if (value instanceof String)
						appendFacet(facets, idc.getKey(), new String[] { (String)value }, padding + 2);
					else if (value instanceof String[])
						appendFacet(facets, idc.getKey(), (String[])value, padding + 2);
				}
				idc.destroy();
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append(composePadding(padding));
		sb.append(SIMPLE_TYPE_OPEN_FULL);
		sb.append(composePadding(padding + 1));
		sb.append(RESTRICTION_OPEN);
		sb.append(baseRef);
		if (facets.length() == 0) {
			sb.append(FULL_CLOSE);
		}
		else {
			sb.append(CLOSE);
			sb.append(facets);
			sb.append(composePadding(padding + 1));
			sb.append(RESTRICTION_CLOSE);
		}
		sb.append(composePadding(padding));
		sb.append(SIMPLE_TYPE_CLOSE);
		return sb.toString();
	}

	private static void appendFacet(StringBuffer sb, String name, String[] values, int padding)
	{
		if (name == null || values == null)
			return;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null)
				continue;
			sb.append(composePadding(padding));
			sb.append(FACET_OPEN);
			sb.append(name);
			sb.append(VALUE);
			sb.append(EntityTable.getXmlString(values[i], true));
			sb.append(FULL_CLOSE);
		}
	}

	/**
	 * A reference to the named type a proxy stands for. Its namespace is recorded as one the
	 * schema of uri refers to; a type without a namespace is taken from the default one.
	 */
	static String getProxyType(SimpleType st, XSDContext context, Name uri)
	{
		QName qName = st.getQName();
		if (qName == null)
			return XSD_STRING;

		Name typeUri = qName.getNamespaceName();
		if (typeUri == null)
			typeUri = NULLNS_NAME;

		HashSet refs = context.getTNSPrefixes(uri);
		refs.add(typeUri);
		return Strings.cat(context.createNamespacePrefix(typeUri), ":", qName.getNCName());
	}

	/**
	 * The item type of a SOAP array of simple values: the type's inline source named after the
	 * array field.
	 */
	static String getSoapType(String name, SimpleType st, XSDContext context, int padding)
	{
		String src = getInlineType(st, context, padding);
		if (src == null)
			return "";
		return nameType(src, name);
	}

	/**
	 * Declares the type an unqualified proxy names, once, as a global type of the default
	 * namespace; the schema of that namespace writes it at its top.
	 */
	static void writeUnqualifiedGlobleProxy(SimpleType st, XSDContext context)
	{
		String name = st.getQName().getNCName();
		Name uri = SoapConstants.WEBM_DEFAULT_NAMESPACE;
		if (context.isDeclaredType(uri, name))
			return;

		initialize(uri, context);
		String src = getInlineType(st, context, 1);
		if (src != null)
			context._topNoNsST.put(name, nameType(src, name));
		context.addDeclaredType(uri, name);
	}

	/**
	 * Puts name="local part of name" into the start tag of a simpleType source.
	 */
	private static String nameType(String src, String name)
	{
		int colon = name.indexOf(':');
		if (colon != -1)
			name = name.substring(colon + 1);
		StringBuffer sb = new StringBuffer(src);
		sb.insert(src.indexOf('>'), Strings.cat(" name=\"", name, QUOTE));
		return sb.toString();
	}
}
