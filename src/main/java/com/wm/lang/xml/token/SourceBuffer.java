/*
 * Declares storage for source text addressed by absolute offsets: text is written in, read back by
 * offset or range, and earlier offsets can be purged.
 */
package com.wm.lang.xml.token;

public interface SourceBuffer
{
	public char getChar(int offset);

	public String getString(int startOffset, int endOffset);

	public void appendString(StringBuffer sb, int startOffset, int endOffset);

	// allow any previous offsets to be released
	public void purge(int newStart);

	public int size();

	public void close();

	public void write(char[] buffer, int offset, int count);

	public void write(String s);
}
