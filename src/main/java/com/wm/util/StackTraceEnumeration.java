package com.wm.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Enumerates the lines of a printed stack trace: first the exception line, then each frame
 * without its leading "at ".
 */
class StackTraceEnumeration implements Enumeration
{
	Vector frames = new Vector();
	int index = 0;

	StackTraceEnumeration(String printedTrace)
	{
		StringTokenizer st = new StringTokenizer(printedTrace, "\r\n");
		while (st.hasMoreTokens())
		{
			String line = st.nextToken().trim();
			if (line.startsWith("at "))
				line = line.substring(3);
			if (line.length() > 0)
				frames.addElement(line);
		}
	}

	public boolean hasMoreElements()
	{
		return index < frames.size();
	}

	public Object nextElement()
	{
		if (index >= frames.size())
			throw new NoSuchElementException();
		return frames.elementAt(index++);
	}
}
