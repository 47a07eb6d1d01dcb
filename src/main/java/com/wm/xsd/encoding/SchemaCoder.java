/*
 * Opens the xsd:schema root element and writes its namespace declarations: the XML Schema
 * namespace, the target namespace with a prefix declaration, and a prefix for each imported
 * namespace. Prefixes come from composeNSDeclaration using the shared context. createEndTags adds
 * the matching closing tag.
 */
package com.wm.xsd.encoding;

import com.wm.util.Name;
import com.wm.xsd.coder.BaseComponentCoder;
import com.wm.xsd.coder.IComponentCoder;
import com.wm.xsd.coder.IContext;
import com.wm.xsd.coder.ITags;
import com.wm.xsd.coder.XSDKeys;
import com.wm.xsd.component.XSImport;
import com.wm.xsd.component.XSSchema;

/**
 * The <code>SchemaCoder</code> codes a {@link com.wm.xsd.component.XSSchema
 * Schema} component in the following fashion:
 *				<br>
 * <pre>
 *		<schema targetNamespace="URI">
 * </pre>
 */

public class SchemaCoder extends BaseComponentCoder implements IComponentCoder
{
    /**
     * @see com.wm.xsd.coder.IComponentCoder#createEndTags(Object, IContext)
     */

    public ITags createEndTags(Object component, IContext context)
    {
        ITags tags = getTags(context);

        tags.add(composeEndTag("xsd:schema"));

        return tags;
    }

    /**
     * @see com.wm.xsd.coder.IComponentCoder#createStartTags(Object, IContext)
     */
    public ITags createStartTags(Object component, IContext context)
    {
        ITags tags = getTags(context);

        XSSchema   schema = (XSSchema) component;
		String tns = schema.getTargetNamespace();

		// This must not be null, because its length is read without a check.
		XSImport   [] imports = schema.imports();

        StringBuffer buf = new StringBuffer();

        synchronized (buf)
        {
            buf.append('<');
            buf.append("xsd:schema");

			//xmlns=
			buf.append(composeNSDeclaration(XSDKeys.XML_SCHEMA_NAMESPACE, context));

			//targetnamespace=
			if (tns != null)
			{
				// targetNamespace and its prefix declaration appear only when the schema has a
				// target namespace.
				buf.append(composeAttribute("targetNamespace", tns));

				//xmlns:NSPrefix=
				buf.append(composeNSDeclaration(Name.create(tns), context));
			}

			//xmlns:NSPrefix=
			Name ns = null;

			// One declaration is added per import that has a namespace; imports without a
			// namespace add nothing.
			for (int i = 0; i < imports.length; i++)
			{
				ns = imports [i].getNamespace();

				if (ns != null)
				{
					buf.append(composeNSDeclaration(ns, context));

					//the SOAP encoding namespace also needs the WSDL 1.1 declaration
					if (ns == SOAP_ENC_NAME)
					{
						buf.append(composeNSDeclaration(WSDL_11_NAME, context));
					}
				}
			}		
            // The tag is left open, because createEndTags supplies the closing xsd:schema tag.
            buf.append('>');
        }

        tags.add(buf.toString());

        return tags;
    }
}
