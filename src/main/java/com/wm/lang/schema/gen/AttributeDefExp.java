/*
 * Turns one attribute declaration into a WmAttribute and appends it to the workspace's shared
 * attributes vector, after the superclass translate has run. Fixed attributes become required, and
 * their default value is stored as the fixed value. Enumerated attributes get a string datatype
 * carrying one constraint built from the valid values. Every other attribute gets a reference to
 * the XML Schema string type.
 */
package com.wm.lang.schema.gen;

import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.DatatypeRef;
import com.wm.lang.xml.AttributeDef;
import com.wm.util.List;

class AttributeDefExp extends QNameExp {
	AttributeDefExp() 
	{
		super(2);
	}

	/**
	 * Any exception in the enumeration branch is swallowed, so the result is null if
	 * Datatype.create failed, or an unconstrained string type if a later step failed.
	 */
	private SimpleType createSimpleType(AttributeDef definition, CompilerWorkspace workspace)
	{
		SimpleType st = null;
		if(definition.getType().equals(AttributeDef.TYPE_ENUMERATION))
		{
			try
			{
				// Attributes are all built from the string components defined in
				// the XML Schema namespace. So, all attribute enumerations should
				// be as well.
				st = Datatype.create("string");

				List list = definition.getValidValues();
        		int size = list.size();
				if(list != null){
					// The valid values are copied into an array and wrapped as the only
					// constraint, so setConstraints replaces any constraints the new type had.
					String[] ss = new String[size];
      		        list.copyInto(ss);
					Constraint con = Constraint.create(4, ss, false);
					Constraint[] cs = new Constraint[1];
					cs[0] = con;
					st.setConstraints(cs, workspace.locale);
				}					 
			}
			catch(Exception e)
			{
				// ignored; the type is returned without the enumeration constraint
			}
		}
		else // it's a string
		{
			st = new DatatypeRef("http://www.w3.org/2001/XMLSchema", "string");
		}
		return st;
	}

	void translate(Object definition, CompilerWorkspace workspace) 
	{
		super.translate(definition, workspace);
		AttributeDef def = (AttributeDef)definition;
		WmAttribute attr = null;

		// With a prefix, the attribute is built through setters and takes workspace.currentNS as
		// its namespace URI. Without a prefix, the constructor is used and no namespace is set.
		// Both paths apply the same fixed and default rules.
		if(workspace.hasPrefix == true)
		{
			attr = new WmAttribute(def.getLocalName().toString());
			if(def.isFixed())
			{
				attr.setRequired(true);
				attr.setFixedValue(def.getDefaultValue());
			}
			else
			{
				attr.setRequired(def.isRequired());
				attr.setDefaultValue(def.getDefaultValue());
			}

			attr.setNamespaceURI(workspace.currentNS);
			attr.setType(createSimpleType(def, workspace));
		}
		else
		{
			SimpleType st = createSimpleType(def, workspace);
			String value = def.getDefaultValue();
			if(def.isFixed())
				attr = new WmAttribute(def.getLocalName().toString(), true, null, value, st);
			else
				attr = new WmAttribute(def.getLocalName().toString(), def.isRequired(), value, null, st);
		}

		// The attribute stays in the shared vector until a parent expression collects it.
		workspace.attributes.addElement(attr);
	}
}
