package com.wm.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This is a collection of static utility methods for
 * using Classpath
 */
public class ClasspathUtils {


	/**
	 * Accepts an array of File objects and returns a classpath as a string.  Directories are
	 * scanned recursively.  Zip files, Jar files and class files will be added to the class path.
	 * The delimiter used in the Classpath is determined by {path.separator} .
	 * 
	 * @return (String) Classpath
	 * @param (File[]) someFiles. An array of File objects to use in creating a Classpath.
	 */
	public static String getClasspathFromFiles(File[] someFiles) {

		// Returns null, not "", for null or empty input. The recursive call below depends on this
		// to skip empty directories.
		if ((someFiles == null) || (someFiles.length == 0)) {
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < someFiles.length; i++) {

			// A directory whose listing is null falls through to the suffix test. That test is a
			// plain case-sensitive string suffix, so "a.JAR" is skipped and "xjar" is kept.
			if (someFiles[i].isDirectory() && someFiles[i].listFiles() != null) {
				String subPath = getClasspathFromFiles(someFiles[i].listFiles());
				if (subPath == null || subPath.length() == 0)
					continue;
				buffer.append(subPath);
			}
			else if (someFiles[i].getPath().endsWith("jar") || someFiles[i].getPath().endsWith("zip") || someFiles[i].getPath().endsWith("class"))
				buffer.append(someFiles[i].getPath());
			else
				continue;

			// The separator comes from path.separator, for example ':' on Unix and ';' on Windows.
			if (i != someFiles.length - 1) { // append the path separator char if not at the end of the array
				buffer.append(System.getProperty("path.separator"));
			}
		} // end for
		String path = buffer.toString();
		if (path.endsWith(System.getProperty("path.separator")))
			path = path.substring(0, path.length() - System.getProperty("path.separator").length());
		return path;
	} // end getClasspathFromFiles(File[])


	/**
	 * Strings already starting with "file:" or "http:" become URLs unchanged. Otherwise both slash
	 * kinds become File.separatorChar and "file:" is prepended, so on Unix "lib\a.jar" gives
	 * "file:lib/a.jar". Returns null after printing the stack trace if the URL cannot be built.
	 */
	public static URL getURLFromPathElementString(String aClassPathElement) {
		URL url = null;
		try {
			String pathElement = aClassPathElement;
			// if the String is a file or an http reference return a url
			if (pathElement.startsWith("file:") || pathElement.startsWith("http:"))
				return new URL(pathElement);

			String urlSpecification = null;
			urlSpecification = pathElement.replace('/', File.separatorChar); // clean up the path

			urlSpecification = urlSpecification.replace('\\', File.separatorChar); // clean up the path
			urlSpecification = new StringBuffer("file:").append(urlSpecification).toString(); // the URL spec requires a prefix of "file:"
			url = new URL(urlSpecification);
		} // end try
		catch (MalformedURLException mue) {
			mue.printStackTrace();
		}
		return url;
	} // end getURLFromPathElementString(String)


	/**
	 * Returns an array of URL objects, one for each element in the classpath 
	 */
	public static URL[] getURLsFromClasspath(String aClassPath) {
		if (aClassPath == null) {
			return null;
		}
		String[] classPathElements = parseClasspath(aClassPath);
		ArrayList urls = new ArrayList();
		for (int i = 0; i < classPathElements.length; i++) {
			URL aURL = getURLFromPathElementString(classPathElements[i]);
			// An element whose URL could not be built is stored as null, so the array has one slot
			// per element.
			urls.add(aURL);
		}
		return (URL[]) urls.toArray(new URL[0]);
	} // end getURLsFromClasspath(String)


	/**
	 * Parse a classpath into an array of individual elements.
	 */
	public static String[] parseClasspath(String aClasspath) {
		ArrayList pathElementList = new ArrayList();
		StringTokenizer sTknzr = null;
		// Any ';' in the string forces ';' as the delimiter on every platform. Otherwise
		// path.separator is used. Empty tokens are dropped, so "a;;b" yields two elements.
		if (aClasspath.indexOf(";") != -1)
			sTknzr = new StringTokenizer(aClasspath, ";");
		else
			sTknzr = new StringTokenizer(aClasspath, System.getProperty("path.separator"));

		while (sTknzr.hasMoreTokens()) {
			pathElementList.add(sTknzr.nextToken());
		}
		return (String[]) pathElementList.toArray(new String[0]);
	} // end parseClasspath(String)


} // end ClasspathUtils
