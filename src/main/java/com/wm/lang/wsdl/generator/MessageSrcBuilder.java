package com.wm.lang.wsdl.generator;

import com.wm.lang.schema.W3CNamespaces;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Part;
import com.wm.lang.wsdl.WSDComponent;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;

import java.util.ArrayList;

/**
 * Writes the wsdl:message elements. A message whose record was mapped by TypesSrcBuilder gets
 * one part per mapped element (typed under SOAP RPC, element-based otherwise); any other message
 * writes its own parts.
 */
public class MessageSrcBuilder extends SourceBuilders {

	/** The prefix bound to the 2001 XML Schema namespace in generated sources. */
	static final Name XSD_PREFIX = Name.create("xsd");

	static final String MESSAGE_OPEN = "<wsdl:message name=\"";
	static final String MESSAGE_CLOSE = "</wsdl:message>";
	static final String PART_OPEN = "<wsdl:part name=\"";
	static final String ELEMENT = "\" element=\"";

	static void generate(Message msg, WSDContext context)
	{
		StringBuffer sb = context._wsdSrc;
		int padding = 1;

		sb.append(composePadding(padding));
		sb.append(MESSAGE_OPEN);
		sb.append(getDefinedName(msg, context));

		ArrayList partInfo = msg.getPartInfoFromRecord();
		Part[] parts = msg.getParts();

		if ((partInfo == null || partInfo.size() == 0) && parts == null) {
			sb.append(FULL_CLOSE);
			return;
		}
		sb.append(CLOSE);
		padding++;

		if (partInfo != null && partInfo.size() > 0) {
			// Each entry is {element name, type name}; the type name is set only under SOAP RPC.
			for (int i = 0; i < partInfo.size(); i++) {
				QName[] names = (QName[])partInfo.get(i);
				if (names[1] != null)
					writePart(sb, padding, names[0].getNCName(), TYPE, getSchemaReference(names[1], context));
				else
					writePart(sb, padding, names[0].getNCName(), ELEMENT, getSchemaReference(names[0], context));
			}
		}
		else {
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].hasElement())
					writePart(sb, padding, parts[i].getName(), ELEMENT, getSchemaReference(parts[i].getElement(), context));
				else if (parts[i].hasType())
					writePart(sb, padding, parts[i].getName(), TYPE, getSchemaReference(parts[i].getType(), context));
				else
					sb.append(Strings.cat(composePadding(padding), PART_OPEN, parts[i].getName(), FULL_CLOSE));
			}
		}

		padding--;
		sb.append(composePadding(padding));
		sb.append(MESSAGE_CLOSE);
	}

	private static void writePart(StringBuffer sb, int padding, String name, String kind, String ref)
	{
		sb.append(composePadding(padding));
		sb.append(PART_OPEN);
		sb.append(name);
		sb.append(kind);
		sb.append(ref);
		sb.append(FULL_CLOSE);
	}

	/**
	 * The name a component of this document is written under: its name as getComponentName gives
	 * it, made a valid NCName; an unnamed component takes the context's name.
	 */
	static String getDefinedName(WSDComponent wc, WSDContext context)
	{
		String name = getComponentName(wc, context);
		if (name == null)
			name = context.getName();
		return makeNameNice(name);
	}

	/**
	 * A reference to a component defined in this document: the target namespace prefix and its
	 * defined name.
	 */
	static String getReference(WSDComponent wc, WSDContext context)
	{
		return Strings.cat(context.createNamespacePrefix(context.getTargetNS()), ":", getDefinedName(wc, context));
	}

	/**
	 * A reference to a schema element or type. Names without a namespace live in the default
	 * namespace the generated schemas use for them.
	 */
	static String getSchemaReference(QName qName, WSDContext context)
	{
		Name uri = qName.getNamespaceName();
		if (uri == null)
			uri = W3CNamespaces.WEBM_DEFAULT_NAMESPACE;
		return Strings.cat(context.createNamespacePrefix(uri), ":", qName.getNCName());
	}
}
