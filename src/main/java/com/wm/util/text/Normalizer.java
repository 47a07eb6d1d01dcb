package com.wm.util.text;

/**
 * Puts text into the normal form EncUtil.normalize promises (compatibility composition).
 */
public interface Normalizer
{
	public String normalize(String str);
}
