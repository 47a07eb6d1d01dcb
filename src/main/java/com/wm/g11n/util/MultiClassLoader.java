package com.wm.g11n.util;

/**
 * Abstract class loader that obtains class bytes from a source
 * defined by its subclasses.
 */
public abstract class MultiClassLoader extends ClassLoader {
  /**
   * Internal use: formats the name by replacing '.' with '/' and adding the
   * '.class' extension.
   * @param name the name to format.
   * @return the formatted name.
   */
  protected String formatClassName(final String name) {
    // Example: "com.x.Foo" becomes "com/x/Foo.class".
    return new StringBuffer(name.replace('.', '/')).append(".class").toString();
  }

  /**
   * Loads a given class.  Class names are standard package names.
   * @param name the name of the class to load.
   * @return the class that is loaded.
   * @exception ClassNotFoundException if the class is not found.
   */
  public Class loadClass(final String name) throws ClassNotFoundException {
    // The single-argument form always resolves the class.
    return loadClass(name, true);
  }

  /**
   * The system class loader is asked first. The subclass only supplies bytes for classes it cannot
   * find. Synchronized so one thread at a time defines classes here.
   */
  public synchronized Class loadClass(final String className,
            final boolean resolveIt) throws ClassNotFoundException {

    Class result;
    byte[] classBytes;

    try {
      result = super.findSystemClass(className);
      // Checked it and found it
      return result;
    } catch (ClassNotFoundException e) {
      // Not found... continue on...
    }

    // A class this loader already defined is returned; defining it again would fail
    result = findLoadedClass(className);
    if (result != null) {
      return result;
    }

    // Ask the subclass for the class bytes
    classBytes = loadClassBytes(className);
    if (classBytes == null) {
      // A null from loadClassBytes means the subclass has no such class.
      throw new ClassNotFoundException();
    }

    // Define it
    result = defineClass(className, classBytes, 0, classBytes.length);
    if (result == null) {
      throw new ClassFormatError();
    }
    if (resolveIt) {
      resolveClass(result);
    }
    return result;
  }


  /**
   * Load and return the byte array for that class.
   * @param name the name of the class in standard "package" format
   * @return an array of bytes with the class, or null if it is not found.
   */
  protected abstract byte[] loadClassBytes(final String name);
}
