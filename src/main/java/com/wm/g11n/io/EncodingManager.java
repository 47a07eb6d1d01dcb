package com.wm.g11n.io;

import com.wm.g11n.util.wmResourceBundleLoader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static manager for EncodingWriter, caching the loaded mappings:<br>
 * @see				EncodingWriter
 **/
public class EncodingManager {

	/**
	 * Hashtable containing the SCRs to read/write.
	 */
	private static Hashtable m_cache = new Hashtable();
	
	/**
	 * Loads the (pre)loaded character mappings in memory in the static variable.
	 */
	static {
		try {
			// Each bundle value is a mapping file name. The mapping is cached under that name, not
			// under the bundle key. A missing bundle leaves the cache empty without error.
			ResourceBundle rb = wmResourceBundleLoader.getBundle("com.wm.g11n.io.PreloadedMappings");
			Enumeration en = rb.getKeys();
			
			try {
				String filename;
				// One exception ends the loop, so files after a failing one are not preloaded.
				while(en.hasMoreElements()) {
					filename = rb.getString((String)en.nextElement());
					// This writer only serves to load the file; nothing is written to System.out.
					EncodingWriter ew = new EncodingWriter(System.out);
					ew.loadMappingFromFile(filename);
					m_cache.put(filename, ew.getMapping());
				}
			} catch(Exception e) { e.printStackTrace(); }
		} catch(MissingResourceException mrex) {}
	}
	
	/**
	 * Empties the cache.
	 */
	public static void clearCache() {
		m_cache.clear();
	}
	
	/**
	 * Creates a new EncodingWriter and loads the SCR mapping from a binary file.
	 * @param		os			the outputstream
	 * @param		filename	the path and filename of the SCR file
	 * @return					the newly created and initialized EncodingWriter
	 */
	public static EncodingWriter getEncodingWriter(OutputStream os, String filename)
		throws UnsupportedEncodingException, FileNotFoundException, IOException, ClassNotFoundException
	{
		// Create the writer
		EncodingWriter ew = new EncodingWriter(os);
		// Check in the cache
		Hashtable h = (Hashtable)m_cache.get(filename);
		// The cache key is the exact filename string, so two spellings of one path are loaded and
		// cached separately.
		if (h != null) {
			// FOund it, set the mapping
			ew.setMapping(h);
		} else {
			// Not found, load the mapping from the binary file
			ew.loadMappingFromFile(filename);
			// This line is reached only after a successful load. If loading throws, nothing is
			// cached and the exception propagates to the caller.
			m_cache.put(filename, ew.getMapping());
		}
		return ew;
	}
	
	/**
	 * Creates a new EncodingWriter and loads the SCR mapping from a binary file.
	 * @param		os			the outputstream
	 * @param		filename	the path and filename of the SCR file
	 * @param		charsetName	name of the output charset
	 * @return					the newly created and initialized EncodingWriter
	 * @throws		UnsupportedEncodingException	if the specified charset is not supported
	 * @throws		FileNotFoundException			if the SCR file could not be found
	 * @throws		IOException						any other I/O error
	 * @see			EncodingWriter#EncodingWriter(OutputStream, String)
	 * @see			EncodingWriter#loadMappingFromFile
	 */
	public static EncodingWriter getEncodingWriter(OutputStream os, String filename, String charsetName)
		throws UnsupportedEncodingException, FileNotFoundException, IOException, ClassNotFoundException
	{
		// Create the writer
		EncodingWriter ew = new EncodingWriter(os, charsetName);
		// Check in the cache
		Hashtable h = (Hashtable)m_cache.get(filename);
		if (h != null) {
			// FOund it, set the mapping
			ew.setMapping(h);
		} else {
			// Not found, load the mapping from the binary file
			ew.loadMappingFromFile(filename);
			m_cache.put(filename, ew.getMapping());
		}
		return ew;
	}
	
	public static void main(String[] args) {
		try {
			FileOutputStream fos = new FileOutputStream("c:\\tmp\\encodiungWriter.txt");
			EncodingWriter ew = getEncodingWriter(fos, "c:\\tmp\\ewDum.txt");
			ew.write("ab\uD800\uDF00c");
			ew.close();
			fos.close();
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Removes the SCR from memory.
	 * @param		filename	the path and filename in which the SCR of interest is found
	 */
	public static void unloadFromCache(String filename) {
		// Removing an entry affects only later lookups. Writers already returned keep the mapping
		// they were given.
		m_cache.remove(filename);
	}
}
