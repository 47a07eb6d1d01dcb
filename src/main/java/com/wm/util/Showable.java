package com.wm.util;

/**
 * An object that can show its state as a Values view (for display and reports).
 */
public interface Showable
{
	public Values getView();
}
