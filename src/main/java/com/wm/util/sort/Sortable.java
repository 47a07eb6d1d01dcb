package com.wm.util.sort;

/**
 * An object that QuickSort can order.
 */
public interface Sortable
{
	/**
	 * Compares this object with another.
	 *
	 * @param compareTo	the object to compare against
	 * @param reverse	true for descending order
	 * @param column	the table column (or field) to compare on, where that applies
	 * @return negative, zero or positive as this sorts before, with or after compareTo
	 */
	public int compare(Sortable compareTo, boolean reverse, int column);
}
