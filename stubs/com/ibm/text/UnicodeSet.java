/*
 * Replacement for the outside class com.ibm.text.UnicodeSet (the pre-2.0 package name of ICU4J):
 * the members the tree calls, handed on to com.ibm.icu.text.UnicodeSet of icu4j.
 */
package com.ibm.text;

public class UnicodeSet
{
	private final com.ibm.icu.text.UnicodeSet set = new com.ibm.icu.text.UnicodeSet();

	public UnicodeSet()
	{
	}

	public UnicodeSet add(char c)
	{
		set.add(c);
		return this;
	}

	public UnicodeSet add(int c)
	{
		set.add(c);
		return this;
	}

	public boolean contains(char c)
	{
		return set.contains(c);
	}
}
