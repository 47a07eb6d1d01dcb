package com.wm.util.pluggable;

/**
 * WmStringList is an interface which indicates a collection of String instances.
 *
 */
public interface WmStringList extends WmPluggable {
	/**
	 * get a wrapped String at the given index.
	 *
	 * @param index the index of the wrapped String
	 * @return the wrapped String
	 * @exception WmIndexException if the index is out of range
	 */
	public String getItemAt(int index) throws WmIndexException;

	/**
	 * get an array of all the wrapped String.
	 *
	 * @return the array of all wrapped String
	 */
	public String[] getItems();

	/**
	 * get the size of this wrapped String list
	 *
	 * @return the size of this wrapped String list
	 */
	public int getSize();

	/**
	 * put a wrapped String at the given index.
	 *
	 * @param string the wrapped String
	 * @param index the index
	 * @exception WmIndexException if the index is out of range
	 */
	public void putItemAt(String string, int index)  throws WmIndexException;

	/**
	 * put an array of all the wrapped String.
	 *
	 * @param strings the wrapped String array
	 */
	public void putItems(String[] strings);
}
