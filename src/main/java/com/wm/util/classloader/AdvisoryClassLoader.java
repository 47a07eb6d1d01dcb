/*
 * Extends URLClassLoader with a second, advisory list of archives and directories that findClass
 * searches first, defining any class found there from raw bytes before falling back to the
 * inherited URL search. Both lists reject a URL whose file path, minus fragment and query, matches
 * one already present. Classes returned by findClass are cached by name, so later requests get the
 * same Class object without another search.
 */
package com.wm.util.classloader;

import com.wm.util.ClasspathUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AdvisoryClassLoader extends URLClassLoader {
  /**
   * Instance initializers run in textual order, so this is set before the cache table below is
   * sized from it.
   */
  private int INITIAL_CAPACITY = 10;

  private Vector _advisoryPathElements = new Vector();
  
  /**
   * Caches each class returned by findClass, keyed by the requested name.
   */
  private Hashtable _nameToClassMap = new Hashtable(INITIAL_CAPACITY);

  public static final String CLASS_SUFFIX     = ".class";
  public static final String JAR_SUFFIX       = ".jar";
  public static final String ZIP_SUFFIX       = ".zip";
  
  public AdvisoryClassLoader() {
    // Empty URL arrays select the URL-array constructor; the null advisory array adds nothing, and
    // a null parent makes the bootstrap loader the parent.
    this(new URL[0], null, null, null);
  }

  public AdvisoryClassLoader(ClassLoader aClassLoader) {
    this(new URL[0], null, aClassLoader, null);
  }

  public AdvisoryClassLoader(String theSystemClasspath,
                             String theAdvisorsClasspath,
                             ClassLoader aClassLoader,
                             URLStreamHandlerFactory aURLStreamHandlerFactory) {
    // Both classpath strings are turned into URL arrays by ClasspathUtils and passed to the
    // URL-array constructor.
    this(ClasspathUtils.getURLsFromClasspath(theSystemClasspath),
         ClasspathUtils.getURLsFromClasspath(theAdvisorsClasspath),
         aClassLoader,
         aURLStreamHandlerFactory);

  } // end two-String-arg constructor

  /**
   * The URLs "someSystemClasspathURLs" and "someAdvisorClasspathURLs" may be
   * either archives (such as .jar or .zip files) or directories
   * (which have trailing slashes such as "/MyKitchen/MyRecipes/").
   */
  public AdvisoryClassLoader(URL[] someSystemClasspathURLs,
                             URL[] someAdvisorClasspathURLs,
                             ClassLoader aClassLoader,
                             URLStreamHandlerFactory aURLStreamHandlerFactory) {
    // Superclass constructor
    super(someSystemClasspathURLs, aClassLoader, aURLStreamHandlerFactory);

    // Add the advisor URLs to the advisory path.
    addAdvisorClasspathItems(someAdvisorClasspathURLs);
  }

  
  public void addAdvisorClasspathItem(URL aURL) {
    if (aURL == null) {
        return;
    }

    URL[] list = (URL[])_advisoryPathElements.toArray(new URL[0]);

    if (!isListed(list, aURL))
        _advisoryPathElements.add(aURL);
  }

  
  public void addAdvisorClasspathItems(URL[] someURLs) {
    if (someURLs == null) {
      return;
    }

    for (int i=0; i < someURLs.length; i++) {

        // Rebuilt on each pass so that repeats within someURLs itself are filtered too, not only
        // URLs stored earlier.
        URL[] existingList = (URL[])_advisoryPathElements.toArray(new URL[0]);
        URL urlToAdd = someURLs[i];

        if (!isListed(existingList, urlToAdd))  _advisoryPathElements.add(urlToAdd);
    }
    
  } 
 
  public void addClasspathItem(URL aURL) {
    if (aURL == null) {
        return;
    }

    URL[] existingList = super.getURLs();

    if (!isListed(existingList, aURL)) super.addURL(aURL);
        
  } 

  
  public void addClasspathItems(URL[] someURLs) {
    if (someURLs == null) {
      return;
    }

    for (int i=0; i < someURLs.length; i++)  {

        // super.getURLs includes URLs added earlier in this loop, so a URL repeated in the
        // argument is added once.
        URL[] existingList = super.getURLs();
        URL urlToAdd = someURLs[i];

        if (!isListed(existingList, urlToAdd))  {

            super.addURL(urlToAdd);
            
        }
            
    }

  } 
 
  protected byte[] advise(String aFullyQualifiedClassName) {
    if (aFullyQualifiedClassName == null)
      return null;

    byte[] bytes = null;
    // Converts a binary name to a relative file path, e.g. a.b.C becomes a/b/C.class where the
    // separator is '/'.
    String className =
    aFullyQualifiedClassName.replace('.', File.separatorChar);

    if (!className.endsWith(CLASS_SUFFIX))
      className = className.concat(CLASS_SUFFIX);

    // Elements are tried in insertion order and the first one holding the class wins.
    for (int i=0; i < _advisoryPathElements.size(); i++) {
      try {
        // Get the next element of the advisor path; it could be a
        // filename or a directory.
        URL anAdvisorPathElement = (URL)_advisoryPathElements.elementAt(i);
        String name =
          anAdvisorPathElement.getFile().replace('/', File.separatorChar);
        File fileFromName = new File(name);

        // The archive case is chosen by suffix alone; any other path is searched only if it is an
        // existing directory, and otherwise skipped.
        if (name.endsWith(JAR_SUFFIX) ||
            name.endsWith(ZIP_SUFFIX)  ) {
          ZipFile zipArchive = new ZipFile(fileFromName);
          try {
            bytes = getBytesFromZip(className, zipArchive);
          } finally {
            // Closed even if reading fails, so no archive handle stays open between lookups.
            zipArchive.close();
          }
          
          if (bytes != null) {
            return bytes;
          }
          
        } else if (fileFromName.isDirectory()) {
          // A directory holds the class under its package path.
          File classFile = new File(fileFromName, className);
          if (classFile.isFile())
            return getBytesFromStream(new java.io.FileInputStream(classFile));
        } // end if
        
      } catch (FileNotFoundException anException) {
          // A missing or unreadable element is reported and the search moves on to the next
          // element rather than failing the lookup.
          anException.printStackTrace();
      
      } catch (IOException anException) {
          anException.printStackTrace();
      
      } // end try/catch
      
    } // end for

    // Could not find the given class name
    return null;
    
  } // end method advise

  public Class findClass(String aClassName) throws ClassNotFoundException {
    Class clas = null;
    
    byte[] classBytes = null;
    
    // A null name cannot be resolved, so it is reported as not found rather than passed on.
    if (aClassName == null ) {
      throw new ClassNotFoundException(aClassName);
    }

    Class localClass = (Class)_nameToClassMap.get(aClassName);
    if (localClass != null) return localClass;
    
    classBytes = advise(aClassName);
    
    if (classBytes == null) {

        // Not advised: the inherited URL search either returns a class or throws
        // ClassNotFoundException, in which case nothing is cached.
        clas = super.findClass(aClassName);

    } else {

        try {
            clas = defineClass(aClassName, classBytes, 0, classBytes.length);
        } catch (ClassFormatError anError) {
            System.out.println("ClassFormatError trying define the class bytes for \"" + aClassName + "\"");
            anError.printStackTrace();
            // Rethrown after logging, so malformed bytes never reach the cache.
            throw anError;
        } // end try/catch
        
    } // end if

    // Caching makes a second findClass for the same name return this Class instead of defining it
    // again, which defineClass would reject with a LinkageError.
    _nameToClassMap.put(aClassName, clas);

    return clas;
    
  }   // end method findClass

  public URL[] getAdvisoryClasspathItems() {
    // Returns a copy; changing the array does not change the advisory path.
    URL[] urls = new URL[_advisoryPathElements.size()];
    _advisoryPathElements.copyInto(urls);
    return urls;
  } // end method getAdvisoryClasspathItems
  
  public static byte[] getBytesFromStream(InputStream anInputStream)
                                                 throws IOException {
    BufferedInputStream bis = new BufferedInputStream(anInputStream);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // Reads in 4 KB chunks until read returns -1; zero-length reads just loop again.
    int capacity = 1024 * 4;
    byte[] byteBuffer = new byte[capacity];

    int read = 0;
    while (read != -1) {
      try {
        read = bis.read(byteBuffer);
      } catch (EOFException eof) {
        // treat as end of stream
        read = -1;
      } // end try/catch

      if (read > 0) {
        baos.write(byteBuffer, 0, read);
      }
      
    } // end while. All the bytes read.

    byte[] classBytes = baos.toByteArray(); 

    // Closing the buffered stream also closes the stream passed in, so callers must not reuse it.
    bis.close();
    baos.close();

    byteBuffer = null;
    
    return classBytes;
  }   // end method getBytesFromStream

  public static byte[] getBytesFromZip(String aFileName, ZipFile aZipArchive) {

    // Zip entry names use '/', so backslash separators from the Windows file form are converted
    // first.
    ZipEntry ze = aZipArchive.getEntry(aFileName.replace('\\', '/'));
    
    if (ze == null) return null;
    
    // A missing entry and an IOException while reading both give null, so advise treats them alike
    // and tries the next path element.
    byte[] classBytes = null;
    InputStream is = null;
    
    try {
      is = aZipArchive.getInputStream(ze);
      classBytes = AdvisoryClassLoader.getBytesFromStream(is);
    } catch (IOException anException) {
    } // end try/catch

    return classBytes;
  }   // end method getBytesFromZip

  private static String getPath(String aUrlFilePath) {
    if (aUrlFilePath == null) {
        return null;
    }

    // Cuts at the first '#', then at the last '?', e.g. /lib/a.jar?v=2#x becomes /lib/a.jar?v=2
    // and then /lib/a.jar.
    int poundCharInd = aUrlFilePath.indexOf('#');
    aUrlFilePath = (poundCharInd < 0) ? aUrlFilePath : aUrlFilePath.substring(0, poundCharInd);

    int qCharInd = aUrlFilePath.lastIndexOf('?');
    if (qCharInd != -1) {
        return aUrlFilePath.substring(0,qCharInd);
    }

    return aUrlFilePath;
    
  }   // end method getPath

  
  private static boolean isListed(URL [] someURLs, URL aURL) {
    if (someURLs == null || aURL == null) {
        return false;
    }

    // Only paths are compared, so URLs differing just in protocol, host, query or fragment count
    // as the same item.
    String checkedPath = getPath(aURL.getFile());

    for (int i=0; i < someURLs.length; i++) {
        URL cursor = someURLs[i];

        // Null slots in the array are skipped rather than matched.
        if (cursor == null) {
            continue;
        }

        String cursorPath = getPath(cursor.getFile());

        if (cursorPath.equals(checkedPath))
            return true;
        
    }

    return false;
  } // end method isListed


  /**
     Set the advisory path used when advising before going to
     the classloader system.  All old items on the advisory
     path are removed.
  */
  
  public void setNewAdvisorPath(URL[] someAdvisorPathElements) {

    // A null array leaves the current advisory path unchanged instead of clearing it.
    if (someAdvisorPathElements == null) {

        return;
        
    } 

    if (_advisoryPathElements != null) {

        _advisoryPathElements.clear();
        
    } 

    // Reuses the duplicate check, so repeats within the new array are stored once.
    addAdvisorClasspathItems(someAdvisorPathElements);
    
  } 


  
}
