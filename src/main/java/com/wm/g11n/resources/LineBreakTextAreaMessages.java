package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class LineBreakTextAreaMessages extends ListResourceBundle
{
	/**
	 * minimum.size is an Integer, read with getObject.
	 */
	static Object[][] contents = {
		{"minimum.size", Integer.valueOf(420)}
	};

	protected Object[][] getContents()
	{
		return contents;
	}
}
