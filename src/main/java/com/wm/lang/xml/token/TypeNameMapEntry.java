package com.wm.lang.xml.token;

/**
 * One row of Token.typeNameMap: a token type and its printable name.
 */
public class TypeNameMapEntry
{
	public int id;
	public String name;

	public TypeNameMapEntry(int id, String name)
	{
		this.id = id;
		this.name = name;
	}
}
