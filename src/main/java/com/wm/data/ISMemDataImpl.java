package com.wm.data;

import com.wm.data.resources.BasicDataBundle;
import com.wm.util.coder.IDataCodable;
import com.wm.util.data.MemData;

import java.io.Serializable;
import java.util.ResourceBundle;

/**
 * An in-memory IData that prints nested IDataCodable and IDataPortable values as IData, and guards
 * against printing circular references forever.
 */
public class ISMemDataImpl extends MemData implements Serializable {

	static final long serialVersionUID = 932528005360284573L;
	/** 
	 * bundle for basic data object 
	 */
	private static final ResourceBundle bundle =
		ResourceBundle.getBundle("com.wm.data.resources.BasicDataBundle");

	/** 
	 * whether or not printing is recursive due to circularly linked IData objects
	 * NB: must be not serializable 
	 */	
	protected transient boolean recursed = false ;
	
	/* (non-Javadoc)
	 * @see com.wm.data.IData#copy()
	 */
	public IData copy() {
		// A shallow copy: entries keep src order, but the values are shared, not copied.
		IData copy = new ISMemDataImpl();
		
		IDataCursor dcThis = this.getCursor();
		IDataCursor dcCopy = copy.getCursor();
		
		while (dcThis.next())
			dcCopy.insertAfter(dcThis.getKey(), dcThis.getValue());
		
		return copy;
	}
	
	/**
	 * Creates an IData.
	 * 
	 * @return an object that implements IData 
	 */
	public static IData create() {
		return new ISMemDataImpl();
	}
	
	/* (non-Javadoc)
	 * @see com.wm.data.IData#getHashCursor()
	 */
	public IDataHashCursor getHashCursor() {
		// Each specialised cursor wraps a fresh cursor over this object.
		return HashCursor.create(getCursor());
	}

	/* (non-Javadoc)
	 * @see com.wm.data.IData#getIndexCursor()
	 */
	public IDataIndexCursor getIndexCursor() {
		return IndexCursor.create(getCursor());
	}

	/* (non-Javadoc)
	 * @see com.wm.data.IData#getTreeCursor()
	 */
	public IDataTreeCursor getTreeCursor() {
		return TreeCursor.create(getCursor());
	}


	/**
	 * If value is an IData already, <code>idataObject</code> returns it
	 * unchanged.  Otherwise it will try to return IData or scalar values.
	 * @param value any object
	 * @return either the original IData value if it was given, or a related IData value
	 * or a scalar
	 */
	private Object idataObject(Object value) {
		// support converting IDataCodable to IData for printing out.  
		// It already instanceof IData, then nothing to be done here
		if (!(value instanceof IData)) {
			// should try converting IDataCodable to IData for display
			if (value instanceof IDataCodable) {
				value = ((IDataCodable) value).getIData();
			} else if (value instanceof IDataPortable) {
				value = ((IDataPortable) value).getAsData();
			}
		}
		return value;
	}
	
	public MemData newInstance() {
		return new ISMemDataImpl();
	}
	

	/**
	 * Converts this object to a String representation
	 * @return the string representation
	 */
	
	public String toString() {
		// A circularly linked IData object would otherwise print
		// infinitely, so print a marker instead on re-entry.
		if (recursed) {
			String recursedMsg = 
				bundle.getString(BasicDataBundle.BASIC_DATA_OBJECT_RECURSED);
			
			return new StringBuffer(" >>> ")
				.append(recursedMsg)
				.append(" <<< ")
				.toString();
		}

		// Set before the values are printed, so that a value leading back to this object prints
		// the marker instead.
		recursed = true;
		IDataCursor dc = getCursor();

		StringBuffer sb = new StringBuffer();
		sb.append(">>>BasicData:");
		while (dc.next()) {
			sb.append(dc.getKey());
			sb.append("=");

			Object obj = dc.getValue();
			// handle arrays specially for friendly output format
			if (obj instanceof Object[]) {
				// Arrays print with their index, so ["x","y"] becomes "[0]x,[1]y".
				Object[] arr = (Object[]) obj;
				StringBuffer ab = new StringBuffer();

				for (int j = 0; j < arr.length; j++) {
					ab.append(
						new StringBuffer("[")
							.append(j)
							.append("]")
							.append(idataObject(arr[j]))
							.append(j < (arr.length - 1) ? "," : "")
							.toString());
				}
				obj = ab.toString();

			}
			sb.append(idataObject(obj));
			// Commas go only between entries, never after the last one.
			if (dc.hasMoreData())
				sb.append(",");

		}
		sb.append("<<<");
		recursed = false;
		return sb.toString();
	}
	
}
