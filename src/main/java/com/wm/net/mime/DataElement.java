package com.wm.net.mime;

import com.wm.net.mime.resources.MimeExceptionBundle;

import java.io.Serializable;

/**
 * A basic Elem in a data document.
 */
final class DataElement implements Serializable {
	/**
	 * previous node
	 */
	DataElement prev;
	/**
	 * Next node.
	 */
	DataElement next;
	/**
	 * Collection I am part of.
	 */
	MimeData ivalue;
	/**
	 * Key for me.
	 */
	String key;
	/**
	 * The value that I am keeping.
	 */
	Object value;

	/**
	 * Constructor specifies my collection
	 * @param ivalue the data collection
	 * @param key the key
	 * @param value the value.
	 */
	DataElement(MimeData ivalue, String key, Object value) {
		this.ivalue = ivalue;
		setKey(key);
		setValue(value);
	}
	/**
	 * This must only be called on a node that is not yet linked, because every call increments
	 * size.
	 */
	void addToEnd() {
		//add it into the structure
		if (ivalue.size == 0) {
			ivalue.first = this;
			ivalue.last = this;
			next = null;
			prev = null;
		}
		else {
			prev = ivalue.last;
			next = null;
			ivalue.last.next = this;
			ivalue.last = this;
		}
		ivalue.size++;
	}
	void addToFront() {
		//add it into the structure
		if (ivalue.size == 0) {
			ivalue.first = this;
			ivalue.last = this;
			next = null;
			prev = null;
		}
		else {
			prev = null;
			next = ivalue.first;
			ivalue.first.prev = this;
			ivalue.first = this;
		}
		ivalue.size++;
	}

	/**
	 * Remove this node from the structure.
	 */
	public void delete() {
		// next is kept, but prev and ivalue are cleared, so calling delete a second time throws
		// NullPointerException.
		ivalue.size--;
		if (prev == null)
			ivalue.first = next;
		else
			prev.next = next;
		if (next == null)
			ivalue.last = prev;
		else
			next.prev = prev;
		prev = null; // to help the GC
		ivalue = null; // to help the GC too
	}

	/**
	 * Get the key for this node.
	 */
	public String getKey() {
		return key;
	}
	/**
	 * Get the value of this node.
	 * @return the value object
	 */
	public Object getValue() {
		return value;
	}
	/**
	 * insert a node into the structure.
	 *
	 * @param data the node to insert.
	 * @param afterThis the node to insert after, or null to insert at the front
	 */
	void insert(DataElement data, DataElement afterThis) {
		// A null afterThis means insert at the front. insertBefore passes null when this node is
		// first.
		if (afterThis == null) {
			data.next = ivalue.first;
			data.prev = null;
			ivalue.first = data;
		} else {
			data.next = afterThis.next;
			data.prev = afterThis;
			afterThis.next = data;
		}
		if (data.next != null) {
			data.next.prev = data;
		}
		else
			ivalue.last = data;
		ivalue.size++;
	}

	/**
	 * Insert a node into the structure after the current node.
	 *
	 * @param key the key for the new node.
	 * @param value the value for the new node.
	 * @return newly created node
	 */
	public DataElement insertAfter(String key, Object value) {
		DataElement item = new DataElement(ivalue,key, value);
		insert(item,this);
		return item;
	}
	/**
	 * Insert a node into the structure before to the current node.
	 * @param key the key for the new node.
	 * @param value the value for the new node.
	 * @return newly created node
	 */
	public DataElement insertBefore(String key, Object value) {
		DataElement item = new DataElement(ivalue,key, value);
		insert(item,prev);
		return item;
	}

	/**
	 * Find the next node given a key, after this node.
	 *
	 * @param key the key to find.
	 * @return the node, or null if no nodes fitting the key are found.
	 */
	public DataElement next(String key) {
		for (DataElement walk = next; walk != null; walk = walk.next) {
			// walk.key is never null, so a null key here just returns null.
			if (walk.key == key || walk.key.equals(key))
				return walk;
		}
		//at end
		return null;
	}
	/**
	 * Set the key for this node.
	 */
	public void setKey(String key) {
		// Rejecting null keys is what lets the lookups call walk.key.equals without a null check.
		if (key == null) {
			MimeDataException e = new MimeDataException(MimeExceptionBundle.class,MimeExceptionBundle.NULL_DATA_KEY,"");
			throw new IllegalArgumentException(e.getMessage());
		}
		this.key = key;
	}
	/**
	 * Set the value of the node.
	 * @param value Object to set the value to.
	 */
	public void setValue(Object value) {
		this.value = value;
	}
}
