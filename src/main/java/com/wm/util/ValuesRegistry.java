package com.wm.util;

import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * Self-contained Values object that finds, reads, and writes to a provided XML file.
 *	<p>Some use examples:
 * <pre>
 *  ValuesRegistry myReg = new ValuesRegistry( "d:\\value.xml");
 *  Values v = myReg.getValues("Sector");
 *  System.out.println(v.toString());
 *  
 *  for (int i=0; i < 8000; i++)
 *  {
 *   try
 *   {
 *    myReg.put("new", new Object[]{"this", new Values()});
 *   }
 *   catch(Exception e) { e.printStackTrace(); }
 *   myReg.put("test", "one");
 *   myReg.put("test", "two");
 *   myReg.put("test", "three");
 *   myReg.put("test", "four");
 *  }
 * </pre>
 */

public class ValuesRegistry extends Values
{
	Exception error;
	File registryFile;
	XMLCoder coder;
		
	public ValuesRegistry(File file)
	{
		registryFile = file;
		init();
	}
		
	public ValuesRegistry(String filename)
	{
		registryFile = new File(filename);
		init();
	}
	
	public final synchronized Exception getError()
	{
		return error;
	}
	
	/**
	 * A missing file has its parent directories created and the current, empty, content written,
	 * so the file exists afterwards. Failures are not thrown. They are kept for getError.
	 */
	private void init()
	{
		coder = new XMLCoder(true);
		error = null;
		if (!registryFile.exists())
		{
			String parentName = registryFile.getParent();
			if (parentName != null)
			{
				File parent = new File(parentName);
				if (!parent.exists()) parent.mkdirs();
			}
			writeToFile();
		}
		else readFromFile();
	}
	
	/** Put a value with this key, and write the changed structure to file.
	 * @see com.wm.util.Values#put(java.lang.String, java.lang.Object)		 
	 */
	public synchronized Object putWithWrite(String k, Object value)
	{
		// Each call rewrites the whole file. The inherited put and remove change only memory.
		Object o = super.put(k, value);
		writeToFile();
		return o;		
	}

	/**
	 * Read file info into ValuesRegistry.
	 */
	public final synchronized boolean readFromFile()
	{
		// Only IOException is caught. It is stored in error and reported as false.
		try
		{
			Values data = coder.readFromFile(registryFile);
			// This merges rather than replaces. Keys in memory that are absent from the file
			// survive, keys in the file overwrite keys of the same name, and the private table
			// becomes the file's.
			this.copyFrom(data);
			error = null;
			return true;
		}
		catch(IOException e) { error = e; return false; }
	}
		
	/** Remove the object with this key, and write the changed structure to file.
	 * @see com.wm.util.Values#remove(java.lang.String)
	 */
	public synchronized Object removeWithWrite(String key)
	{
		Object o = super.remove(key);
		writeToFile();
		return o;
	}	

	/**
	 * Write out entire memory structure.
	 * This can be expensive; its implementation is provided for
	 * users to trigger on periodic intervals or significant data
	 * changes, not on each and every change.
	 */
	public final synchronized boolean writeToFile()
	{
		try
		{
			coder.writeToFile(registryFile, this);
			error = null;
			return true;
		}
		catch(IOException e) { error = e; return false; }
	}
}
