package com.wm.lang.wsdl.generator;

import com.wm.lang.ns.NSField;
import com.wm.util.Name;

/**
 * Writes an Object field: a global element of any type in the field's namespace, declared once.
 */
public class ObjectSrcBuilder extends SourceBuilders {

	static void generate(NSField field, XSDContext context)
	{
		Name fieldUri = getXmlNamespace(field);
		initialize(fieldUri, context);

		String name = fieldToName(context, field, fieldUri);
		writeElementTypeRef(context, fieldUri, name, ANY_TYPE, field.getDimensions(),
							field.isOptional(), true, field.isNillable());
	}
}
