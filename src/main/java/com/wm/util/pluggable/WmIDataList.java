package com.wm.util.pluggable;

import com.wm.data.IData;

/**
 * WmIDataList is an interface which indicates a collection of IData instances.
 *
 */
public interface WmIDataList extends WmPluggable {
	/**
	 * delete a wrapped IData at the given index.
	 *
	 * @param index the index of the wrapped IData
	 * @exception WmIndexException if the index is out of range
	 */
	public void deleteItemAt(int index) throws WmIndexException ;
	
	/**
	 * get a wrapped IData at the given index.
	 *
	 * @param index the index of the wrapped IData
	 * @return the wrapped IData
	 * @exception WmIndexException if the index is out of range
	 */
	public IData getItemAt(int index) throws WmIndexException;

	/**
	 * get an array of all the wrapped IData.
	 *
	 * @return the array of all wrapped IData
	 */
	public IData[] getItems();

	/**
	 * get the size of this wrapped IData list
	 *
	 * @return the size of this wrapped IData list
	 */
	public int getSize();

	/**
	 * put a wrapped IData at the given index.
	 *
	 * @param iData the wrapped IData
	 * @param index the index
	 * @exception WmIndexException if the index is out of range
	 */
	public void putItemAt(IData iData, int index)  throws WmIndexException;

	/**
	 * put an array of all the wrapped IData.
	 *
	 * @param iDatas the wrapped IData array
	 */
	public void putItems(IData[] iDatas);

}
