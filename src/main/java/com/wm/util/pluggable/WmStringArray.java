package com.wm.util.pluggable;

/**
 * WmStringArray is an interface which indicates a collection of String instances.
 *
 */
public interface WmStringArray extends WmPluggable {
	/**
	 * get a wrapped String at the given row and column indices.
	 *
	 * @param row the row index of the wrapped String
	 * @param col the column index of the wrapped String
	 * @return the wrapped String
	 * @exception WmIndexException if the indices are out of range
	 */
	public String getItemAt(int row, int col) throws WmIndexException;

	/**
	 * get an array of all the wrapped String.
	 *
	 * @return the array of all wrapped String
	 */
	public String[][] getItems();

	/**
	 * get an array of all the wrapped String at the given row.
	 *
	 * @param row the row whose strings are to be returned
	 * @return the array of all wrapped String at the indicated row
	 */
	public String[] getItemsAtRow(int row) throws WmIndexException;

	/**
	 * get the size of this wrapped String list.
	 * The size is a tuple indicating the number of rows and columns respectively.
	 *
	 * @return the size of this wrapped String list.
	 */
	public int[] getSize();

	/**
	 * put a wrapped String at the given row and column indices.
	 *
	 * @param string the wrapped String
	 * @param row the row index
	 * @param col the column index
	 * @exception WmIndexException if the indices are out of range
	 */
	public void putItemAt(String string, int row, int col) throws WmIndexException;

	/**
	 * put an array of all the wrapped String.
	 *
	 * @param strings the wrapped String array
	 */
	public void putItems(String[][] strings);

	/**
	 * put an array of all the wrapped String.
	 *
	 * @param strings the wrapped row Strings
	 * @param row the row position at which strings are to be put.
	 */
	public void putItemsAtRow(String[] strings, int row) throws WmIndexException;
}
