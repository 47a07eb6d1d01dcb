package com.wm.lang.xml.token;

import com.wm.lang.xml.AttributeDef;
import com.wm.util.Name;

/**
 * An ATTLIST declaration: the element it belongs to and its chain of attribute definitions.
 */
public class AttListDecl
{
	public Name elementLocalName;
	public Name elementNSPrefix;
	public AttributeDef firstAttributeDef;
	AttributeDef lastAttributeDef;

	public AttListDecl()
	{
	}

	/**
	 * Appends a definition at the end of the chain.
	 */
	public void addAttributeDef(AttributeDef attDef)
	{
		attDef.setNext(null);
		if (firstAttributeDef == null)
			firstAttributeDef = attDef;
		else
			lastAttributeDef.setNext(attDef);
		lastAttributeDef = attDef;
	}

	/**
	 * Folds a later ATTLIST for the same element into this one. As XML requires, the first
	 * definition of an attribute is binding, so a repeated attribute is dropped.
	 */
	public void merge(AttListDecl decl)
	{
		AttributeDef attDef = decl.firstAttributeDef;
		while (attDef != null)
		{
			AttributeDef next = attDef.getNext();
			if (!contains(attDef.getNSPrefix(), attDef.getLocalName()))
				addAttributeDef(attDef);
			attDef = next;
		}
	}

	boolean contains(Name nsPrefix, Name localName)
	{
		for (AttributeDef d = firstAttributeDef; d != null; d = d.getNext())
		{
			if (d.getLocalName() == localName && d.getNSPrefix() == nsPrefix)
				return true;
		}
		return false;
	}
}
