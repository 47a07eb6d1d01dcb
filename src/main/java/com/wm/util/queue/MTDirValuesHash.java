package com.wm.util.queue;

import java.util.Enumeration;

/**
 * MTDirValuesHash represents a container of key/MTValuesHash pairs,
 * while each MTValuesHash is a "container"
 * for persisted (key-->value) items.
 * @see com.wm.util.queue.MTValuesHash
 */
public interface MTDirValuesHash
{
	/**
	 * Return an MTValuesHash for the key.
	 *<p>
	 *@param key the key to get the contained MTValuesHash
	 *@return MTValuesHash
	 */
	public abstract com.wm.util.queue.MTValuesHash get(String key) throws ValuesHashException;
	/** 
	 * Create an MTValuesHash for the folderKey.
	 *<p>
	 *@param folderKey the key of the MTValuesHash to create.
	 *@return MTValuesHash for the folderKey
	 */
	public abstract com.wm.util.queue.MTValuesHash createValuesHash(String folderKey) throws ValuesHashException;
	/**
	 * Deletes the MTValuesHash stored under key.
	 */
	public abstract void delete(String key) throws ValuesHashException;
	/**
	 * Get all keys contained in this MTValuesHash container.
	 * <p>
	 * @return an <tt>Enumeration</tt> that gives every key within the container.
	 */
	public abstract Enumeration keys();
}
