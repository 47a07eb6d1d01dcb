package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
* 
* A utility class which implements <code>IData</code> facilties as well as
* methods to read and write the data to disk.
* 
* The key methods for using are <code>get</code>, <code>put</code>, <code>remove</code>
* and the corresponding methods with write setting <code>putWithWrite</code> and
* <code>removeWithWrite</code>
*/

public class IDataRegistry implements IData {

	Exception error;
	File registryFile;
	IDataCoder coder;
	IData idata;
	
	/**
	 * Errors from the first read or write are not thrown; they are kept for getError().
	 */
	public IDataRegistry(File file, IDataCoder coder) {
		registryFile = file;
		init(coder);
	}
	
	public IDataRegistry(String filename, IDataCoder coder) {
		this(new File(filename), coder);
	}
	
	/**
	* Retrieve the <code>Object</code> cooresponding
	* to the key specified in <code>key</code>.
	*
	* @param key the <code>String</code> key to retrieve
	* @return an <code>Object</code> corresponding to that
	* 		key.
	*/

	public Object get(String key) {
		return ValuesEmulator.get(idata, key);
	}
		
	/**
	*
	* Return a cursor for this IData object
	*/

	public IDataCursor getCursor() {
		return idata.getCursor();
	}

	/**
	 * Return the last error that occured while reading
	 * or writing the registry file.
	 *
	 */
	
	public final synchronized Exception getError() {
		return error;
	}

	/**
	*
	* Return a <code>IDataHashCursor</code> for the underlying data.
	*/

	public IDataHashCursor getHashCursor() {
		return idata.getHashCursor();
	}
	
	/**
	*  Return a <code>IDataIndexCursor</code> for the underlying data.
	*/

	public IDataIndexCursor getIndexCursor() {
		return idata.getIndexCursor();
	}
	
	/**
	*
	* Return a <code>IDataSharedCursor</code> for the underlying data.
	*/

	public IDataSharedCursor getSharedCursor() {
		return idata.getSharedCursor();
	}
	
	/** 
	 * Return a <code>Object</code> casted to a <code>String</code> 
	 * corresponding to the key provided in <code>key</code>
	 * If <code>get</code> returns <code>null</code>, this returns
	 * <code>null</code>
	 *
	 */

	public String getString(String key) {
		return ValuesEmulator.getString(idata, key);
	}
	
	/**
	*
	* Return a <code>IDataTreeCursor</code> for the underlying data.
	*/

	public IDataTreeCursor getTreeCursor() {
		return idata.getTreeCursor();
	}
	
	/**
	 * A missing file is created at once from the empty data, so it exists after construction. An
	 * existing file is loaded instead.
	 */
	private void init(IDataCoder coder) {
		idata = IDataFactory.create();
		this.coder = coder;
		error = null;
		if (!registryFile.exists()) {
			String parentPath = registryFile.getParent();
			// getParent() is null for a bare file name, and then there is no directory to create.
			if (parentPath != null) {
				File parent = new File(parentPath);
				if (!parent.exists()) {
					parent.mkdirs();
				}
			}
			writeToFile();
		} else {
			readFromFile();
		}
	}

	/**
	* Return an <code>Enumeration</code> containing
	* the keys contained within this object.
	*
	* @return Enumeration the <code>keys</code> for 
	* 		this object.	
	*/

	public Enumeration keys() {
		return ValuesEmulator.keys(idata);
	}

	/**
	 * Self-test. It writes idata.reg in the working directory and leaves it there.
	 */
	public static void main(String args[]) {
		File regFile = new File(System.getProperty("user.dir") + File.separator + "idata.reg");
		IDataRegistry reg = new IDataRegistry(regFile, new IDataBinCoder());
		reg.put("1", "one");
		reg.put("2", "two");
		reg.put("3", "three");
		reg.writeToFile();
		reg.removeWithWrite("3");
		// Re-reading copies the file into the existing data and does not clear it first, so this
		// check relies on removeWithWrite having saved the removal.
		reg.readFromFile();
		System.out.println("1: " + reg.getString("1"));
		System.out.println("2: " + reg.getString("2"));
		String s = null;
		if ((s = reg.getString("3")) != null) {
			System.out.println("removeWithWrite did not work: " + s);
		}
		System.out.println("Dont forget to remove idata.reg");
	}	
		
	/**
	* Places <code>Object value</code> in the registry with
	* a key value cooresponding to <code>key</code>.
	*
	* @param key a <code>String</code> key corresponding
	* 		to the object to be set in the registry.
	* @param value an <code>Object</code> to be
	* 		placed in the registry.
	* @return the previous value if there was one.
	*/

	// replace previous value with value provided.
		
	public Object put(String key, Object value) {
		return ValuesEmulator.put(idata, key, value);
	}

	/**
	*
	* Similar to the non write version, but also updates
	* the file with the most recent data
	*/

	public synchronized Object putWithWrite(String k, Object value) {
		Object o = ValuesEmulator.put(idata, k, value);
		writeToFile();
		return o;
	}

	/**
	 * The decoded data is copied into the existing idata rather than replacing the field, so
	 * cursors and callers keep the same object. Returns false and keeps the IOException for
	 * getError() if reading fails.
	 */
	public final synchronized boolean readFromFile() {
		try {
			IData idata = coder.readFromFile(registryFile);
			// The local idata shadows the field; this.idata is the registry's own data.
			IDataUtil.copy(idata, this.idata);
			error = null;
			return true;
		} catch (IOException ex) {
			error = ex;
			return false;
		}
	}

	public Object remove(String key) {
		return ValuesEmulator.remove(idata, key);
	}

	public synchronized Object removeWithWrite(String key) {
		Object o = ValuesEmulator.remove(idata, key);
		writeToFile();
		return o;
	}



	public int size() {
		return ValuesEmulator.size(idata);
	}

	/**
	 * Success clears any earlier error, so getError() reports only the outcome of the latest read
	 * or write.
	 */
	public final synchronized boolean writeToFile() {
		try {
			coder.writeToFile(registryFile, idata);
			error = null;
			return true;
		} catch (IOException ex) {
			error = ex;
			return false;
		}
	}
}
