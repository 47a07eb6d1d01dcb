package com.wm.util.pluggable;

/**
 * WmObjectList is an interface which indicates a collection of Object instances.
 *
 */
public interface WmObjectList extends WmPluggable {
	/**
	 * delete a wrapped Object at the given index.
	 *
	 * @param index the index of the wrapped Object
	 * @exception WmIndexException if the index is out of range
	 */
	public void deleteItemAt(int index) throws WmIndexException ;

	/**
	 * get a wrapped Object at the given index.
	 *
	 * @param index the index of the wrapped Object
	 * @return the wrapped Object
	 * @exception WmIndexException if the index is out of range
	 */
	public Object getItemAt(int index) throws WmIndexException;

	/**
	 * get an array of all the wrapped Object.
	 *
	 * @return the array of all wrapped Object
	 */
	public Object[] getItems();

	/**
	 * get the size of this wrapped Object list
	 *
	 * @return the size of this wrapped Object list
	 */
	public int getSize();

	/**
	 * put a wrapped Object at the given index.
	 *
	 * @param object the wrapped Object
	 * @param index the index
	 * @exception WmIndexException if the index is out of range
	 */
	public void putItemAt(Object object, int index)  throws WmIndexException;

	/**
	 * put an array of all the wrapped Object.
	 *
	 * @param objects the wrapped Object array
	 */
	public void putItems(Object[] objects);

}
