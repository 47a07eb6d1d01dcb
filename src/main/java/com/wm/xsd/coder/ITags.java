package com.wm.xsd.coder;

/**
 * The collection of tags used by a component coder to define the start and end tags for
 * a component.
 *
 */

public  interface ITags {
	
	/**
	 * Adds the tag to the collection.
	 */
	public void add(String tag);

	/**
	 * Clears the collection.
	 */
	void clear();

	/**
	 * Returns the tag at the position defined by the index.
	 */
	String get(int index);

	/**
	 * Is the current tag collection representing an empty tag.
	 * 
	 * @return <CODE>true</CODE> if the current tag is defined as an empty tag; <CODE>false</CODE> otherwise.
	 */
	public boolean isEmptyTag();

	/**
	 * Sets the state of the emptyTag flag.
	 *  
     * @param emptyTag boolean
	 */
	void setEmptyTag(boolean emptyTag);

	/**
	 * Returns the number of the tags in the collection.
	 * @return int
	 */

	int size();


}
