/*
 * Replacement for the outside class com.ibm.text.Normalizer (the pre-2.0 package name of ICU4J):
 * the members the tree calls, handed on to com.ibm.icu.text.Normalizer of icu4j.
 */
package com.ibm.text;

public class Normalizer
{
	/** Canonical composition (NFC). */
	public static final com.ibm.icu.text.Normalizer.Mode COMPOSE = com.ibm.icu.text.Normalizer.COMPOSE;
	/** Compatibility composition (NFKC). */
	public static final com.ibm.icu.text.Normalizer.Mode COMPOSE_COMPAT = com.ibm.icu.text.Normalizer.COMPOSE_COMPAT;

	private final com.ibm.icu.text.Normalizer normalizer;

	public Normalizer(String text, com.ibm.icu.text.Normalizer.Mode mode, int options)
	{
		normalizer = new com.ibm.icu.text.Normalizer(text, mode, options);
	}

	public static String normalize(String text, com.ibm.icu.text.Normalizer.Mode mode, int options)
	{
		return com.ibm.icu.text.Normalizer.normalize(text, mode, options);
	}
}
