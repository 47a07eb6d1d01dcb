package com.wm.util;

/**
 * An object that can be torn down; references to a destroyed object are to be dropped.
 */
public interface Destroyable
{
	public boolean isDestroyed();

	public void setDestroyed();
}
