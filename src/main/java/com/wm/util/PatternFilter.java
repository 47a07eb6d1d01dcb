/*
 * Decides whether a file name passes by testing it against the added StringMatcher patterns: the
 * first match returns the accept flag, no match returns its opposite, and with no patterns every
 * name passes.
 */
package com.wm.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

public class
PatternFilter
implements
FilenameFilter
{
	boolean accept = true;
	Vector patterns = null;


	public
	PatternFilter()
		{
		}

	public boolean
	accept(File dir, String name)
		{
			if (patterns == null)
				return true;
			for (int i = 0; i < patterns.size(); i++) {
				StringMatcher pat = (StringMatcher) patterns.elementAt(i);
				if (pat.match(name))
					return accept;
			}
			return !accept;
		}

	public void
	addPattern(String pat)
		{
			if (patterns == null)
				patterns = new Vector();
			patterns.addElement(new StringMatcher(pat));
		}
	public void
	setAccepting()
		{
			accept = true;
		}

	public void
	setRejecting()
		{
			accept = false;
		}
}
