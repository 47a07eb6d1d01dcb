/*
 * Must run after the other builders, because it reads the body they appended to context._wsdSrc
 * and the namespace prefixes they registered through createNamespacePrefix. It builds a fresh
 * buffer with the XML prolog, the definitions start tag and its declarations, the body and the
 * closing tag. It then replaces the context's source with setWSDSrc.
 */
package com.wm.lang.wsdl.generator;

import com.wm.lang.wsdl.WSD;
import com.wm.util.Name;
import com.wm.util.Strings;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs last: wraps the sources the other builders wrote into the context in the
 * wsdl:definitions element, which declares every namespace prefix they used.
 */
public class DefinitionSrcBuilder extends SourceBuilders {

	static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	static final String DEFINITIONS_OPEN = "\n<wsdl:definitions name=\"";
	static final String TARGET_NAMESPACE = "\" targetNamespace=\"";
	static final String DEFINITIONS_CLOSE = "\n</wsdl:definitions>\n";

	static void generate(WSD wsd, WSDContext context)
	{
		// The capacity is the body length plus 1024 for the wrapper, and is only a sizing hint.
		StringBuffer sb = new StringBuffer(context._wsdSrc.length() + 1024);
		// An unnamed WSD falls back to the context's name.
		String name = wsd.getName() != null ? wsd.getName() : context.getName();

		sb.append(XML_PROLOG);
		sb.append(Strings.cat(DEFINITIONS_OPEN, name, TARGET_NAMESPACE, context.getTargetNS().toString(), QUOTE));

		Hashtable decls = context.getNSDecls();
		// Each URI-to-prefix entry becomes one xmlns attribute. Hashtable key order is
		// unspecified, so the order of declarations can vary.
		for (Enumeration e = decls.keys(); e.hasMoreElements(); ) {
			Name uri = (Name)e.nextElement();
			Name prefix = (Name)decls.get(uri);
			sb.append(Strings.cat(composePadding(1), "xmlns:", prefix.toString(), "=\"", uri.toString()));
			sb.append(QUOTE);
		}
		sb.append(GREATER_THAN);

		sb.append(context._wsdSrc);
		sb.append(DEFINITIONS_CLOSE);

		context.setWSDSrc(sb);
	}
}
