package iaik.ixsil.init;

import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Handles static information such as properties files with algorithms or
 * keymanager configurations
 * 
 */
public class IXSILInit
{
  /**
   * default output stream for debugging purposes.
   */
  public static PrintStream debugLog_ = null;

  /** holds the key manager properties */
  protected static Properties keyManagerProperties_   = null;
  /** holds the algorithm properties */
  protected static Properties algorithmProperties_    = null;
  /** holds the path of the init properties file */
  protected static String     initPropertiesPath_     = null;
  /** holds the init properties */
  protected static Properties initProperties_         = null;
  
  /**
   * Sets a name-value pair in the given set of properties. It will override
   * already existing properties for the given name.
   * 
   * @param properties
   *          the <begin>properties</end> object on which the name-value pair
   *          will be set
   * @param name
   *          the property name / keyword
   * @param value
   *          the value associated with the keyword
   */
  protected static void setProperty(Properties properties, String name,
      String value) throws InitException
  {
    // Both arguments are checked before the target set, so a null name or value is reported even
    // before init.
    Utils.checkArgForNull(name, "name");
    Utils.checkArgForNull(value, "value");
    // Each property set stays null until init loads it, so setters called before init fail with
    // Init.01 instead of creating a set.
    if (properties == null)
    {
      throw new InitException("Init.01");
    }

    properties.setProperty(name, value);
  }

  /**
   * Sets a key manager property. It will override already existing properties
   * for the given name.
   * 
   * @param name
   *          the property name / keyword
   * @param value
   *          the value associated with the keyword
   */
  public static void setKeyManagerProperty(String name, String value)
      throws InitException
  {
    // The key manager set is replaced wholesale by the next init, which discards values set here.
    setProperty(keyManagerProperties_, name, value);
  }

  /**
   * Sets an init property. It will override already existing properties for the
   * given name.
   * 
   * @param name
   *          the property name / keyword
   * @param value
   *          the value associated with the keyword
   */
  public static void setInitProperty(String name, String value)
      throws InitException
  {
    // Changing a file or URL key here does not reload anything; initConfiguration reads these keys
    // only during init.
    setProperty(initProperties_, name, value);
  }

  /**
   * Sets an algorithm property. It will override already existing properties for
   * the given name.
   * 
   * @param name
   *          the property name / keyword
   * @param value
   *          the value associated with the keyword
   */
  public static void setAlgorithmProperty(String name, String value)
      throws InitException
  {
    setProperty(algorithmProperties_, name, value);
  }

  /**
   * Loads properties from the given inputstream. Each non-empty line not
   * starting with '#' is read as a key=value pair; backslashes are removed.
   * 
   * @param propertiesStream an inputstream from which the properties will be read
   * @return the properties read from the stream
   * @throws InitException
   */
  private static Properties loadProperties(InputStream propertiesStream) throws InitException
  {
    try
    {
      // Uses the platform default charset, unlike Properties.load in init(File).
      InputStreamReader propReader = new InputStreamReader(propertiesStream);
      BufferedReader bufferedPropReader = new BufferedReader(propReader);

      String currentLine = bufferedPropReader.readLine();
      Properties newProperties = new Properties();
      while (currentLine != null)
      {
        // A line is a comment only if its first non-blank character is '#'.
        if (currentLine.trim().length() != 0 && currentLine.trim().charAt(0) != '#')
        {
          // Every backslash is removed, so escapes and line continuations do not exist here. For
          // example, "C:\dir\a.txt" is read as "C:dira.txt".
          int found = currentLine.indexOf('\\');
          while (found != -1)
          {
            String before = currentLine.substring(0, found);
            String after = currentLine.substring(found + 1, currentLine.length());
            currentLine = before + after;
            found = currentLine.indexOf('\\');
          }
          // The split is at the first '=', so "k = a=b" yields key "k" and value "a=b". Lines
          // without '=' are ignored, and a repeated key keeps its last value.
          found = currentLine.indexOf('=');
          if (found != -1)
          {
            String key = currentLine.substring(0, found).trim();
            String value = currentLine.substring(found + 1, currentLine
                .length()).trim();
            newProperties.put(key, value);
          }
        }
        currentLine = bufferedPropReader.readLine();
      }

      return newProperties;
    } catch (Exception ex)
    {
      // Only the message is kept; the original exception is not attached as a cause.
      throw new InitException(ex.getMessage());
    }
  }

  /**
   * Initializes the IXSIL configuration static members
   * 
   * @throws InitException
   *           if anything goes wrong
   */
  private static void initConfiguration() throws InitException
  {
    { // init ISO encoding only if it is supplied by the runtime environment
      // if not, use unicode (should be supplied by any java runtime environment)
      IXSILConstants.JAVA_ENCODING_ISO88591_ = IXSILConstants.JAVA_ENCODING_UTF8_; // first assume unicode. iso encodings
      // shall be checked below
      String testStr = "anything";
      // getBytes throws UnsupportedEncodingException for an unknown charset name, so each name is
      // probed in turn. If both probes fail, the UTF8 value assigned above remains.
      try
      {
        testStr.getBytes("iso_8859-1");
        IXSILConstants.JAVA_ENCODING_ISO88591_ = "iso_8859-1";
      } catch(UnsupportedEncodingException ex)
      {
        try
        {
          testStr.getBytes("iso8859-1");
          IXSILConstants.JAVA_ENCODING_ISO88591_ = "iso8859-1";
        } catch(UnsupportedEncodingException ex1)
        {
          // neither iso encoding is supported, unicode stays in use
        }
      }
    }
    try
    {
      // Either code is null when its key is absent, and is passed on as is. This step runs before
      // the property files are loaded.
      String languageCode = getInitProperty(IXSILConstants.INITPROP_EXECPTION_LANGUAGE_CODE_);
      String countryCode = getInitProperty(IXSILConstants.INITPROP_EXECPTION_COUNTRY_CODE_);

      IXSILException.init(languageCode, countryCode);
      IXSILRuntimeException.init(languageCode, countryCode);
    } catch (Exception ex)
    {
      throw new InitException("Init.07", ex);
    }
    try
    {
    	InputStream algorithmStream = null;
      String algorithmFilename = getInitProperty(IXSILConstants.INITPROP_ALGORITHM_PROPS_FILE_);
      String algorithmFileUrl = getInitProperty(IXSILConstants.INITPROP_ALGORITHM_PROPS_URL_);
      // A filename takes precedence over a URL when both are set. Relative names are resolved
      // against initPropertiesPath_.
      if (algorithmFilename != null)
      {
        algorithmFilename = Utils.normalizePathSeparator(algorithmFilename);
        algorithmFilename = Utils.absolutizePath(IXSILInit.initPropertiesPath_, algorithmFilename, '/');
        // The field already holds an empty set here. If the file cannot be opened, lookups return
        // null instead of failing with Init.01.
        algorithmProperties_ = new Properties();
        algorithmStream = new FileInputStream(algorithmFilename);
      } else if (algorithmFileUrl != null)
      {
        URI uri = new URI(algorithmFileUrl);
        algorithmStream = new ExternalReferenceResolverImpl(uri).resolve(uri);
      } else
      {
        // This is thrown inside the try, so callers receive it wrapped as the cause of Init.05.
        throw new InitException("Init.08"); // no filename or URL set for algorithm properties
      }
      try
      {
        algorithmProperties_ = loadProperties(algorithmStream);
      } finally
      {
        if (algorithmStream != null)
        {
          algorithmStream.close();
        }
      }
    } catch (Exception ex)
    {
      throw new InitException("Init.05", ex);
    }

    // Reached only if the algorithm properties loaded without error.
    try
    {
    	InputStream keyManagerStream = null;
      String keyManagerFilename = getInitProperty(IXSILConstants.INITPROP_KEYMANAGER_PROPS_FILE_);
      String keyManagerURI = getInitProperty(IXSILConstants.INITPROP_KEYMANAGER_PROPS_URL_);
      if (keyManagerFilename != null)
      {
        keyManagerFilename = Utils.normalizePathSeparator(keyManagerFilename);
        keyManagerFilename = Utils.absolutizePath(IXSILInit.initPropertiesPath_, keyManagerFilename, '/');
        keyManagerProperties_ = new Properties();
        keyManagerStream = new FileInputStream(keyManagerFilename);
      } else if (keyManagerURI != null)
      {
        URI uri = new URI(keyManagerURI);
        keyManagerStream = new ExternalReferenceResolverImpl(uri).resolve(uri);
      } else
      {
        // Wrapped as the cause of Init.06 by the catch below.
        throw new InitException("Init.09"); // no filename or URL set for key manager properties
      }

      try
      {
        keyManagerProperties_ = loadProperties(keyManagerStream);
      } finally
      {
        if (keyManagerStream != null)
        {
          keyManagerStream.close();
        }
      }
    } catch (Exception ex)
    {
      throw new InitException("Init.06", ex);
    }
  }

  /**
   * Initializes the IXSIL library from a properties input stream linked to a
   * properties file
   * 
   * @param initPropertiesStream
   *          the properties stream
   * @throws InitException
   *           if anything goes wrong
   */
  public static void init(InputStream initPropertiesStream) throws InitException
  {
    try
    {
      // A stream has no location, so the base path for relative property filenames is empty.
      initPropertiesPath_ = "";
      // The stream is parsed with loadProperties, not Properties.load, so init(File) and this
      // method read the same text differently.
      initProperties_ = loadProperties(initPropertiesStream);
    } catch (Exception ex)
    {
      throw new InitException("Init.02", ex);
    }
    // Called outside the try, so its InitExceptions reach the caller unwrapped.
    initConfiguration();
  }

  /**
   * Initializes the IXSIL library from a properties file
   * 
   * @param initPropertiesFile
   *          the properties file
   * @throws InitException
   *           if anything goes wrong
   */
  public static void init(File initPropertiesFile) throws InitException
  {
    try
    {
      // The base for relative filenames is the init file's own path, not its directory.
      initPropertiesPath_ = Utils.normalizePathSeparator(initPropertiesFile
          .getPath());
      FileInputStream initPropertiesStream = new FileInputStream(
          initPropertiesFile);
      initProperties_ = new Properties();
      // Standard Properties parsing applies here: ISO 8859-1 text, backslash escapes, continuation
      // lines, and ':' or '=' as separators.
      try
      {
        initProperties_.load(initPropertiesStream);
      } finally
      {
        initPropertiesStream.close();
      }
    } catch (Exception ex)
    {
      throw new InitException("Init.02", ex);
    }
    initConfiguration();
  }

  /**
   * returns the key manager property associated with the given keyword
   * 
   * @param name
   *          the keyword
   * @return the value associated with the given keyword
   * @throw InitException if the key manager properties are not loaded
   */
  public static String getKeyManagerProperty(String name)
      throws InitException
  {
    // Null until init completes the key manager step.
    if (keyManagerProperties_ == null)
    {
      throw new InitException("Init.01");
    }
    // Returns null for an unknown key.
    return keyManagerProperties_.getProperty(name);
  }

  /**
   * returns the init property associated with the given keyword
   * 
   * @param name
   *          the keyword
   * @return the value associated with the given keyword
   * @throw InitException if the init properties are not loaded
   */
  public static String getInitProperty(String name) throws InitException
  {
    // Null before any init call, so every getter and setter fails with Init.01 until init runs.
    if (initProperties_ == null)
    {
      throw new InitException("Init.01");
    }
    return initProperties_.getProperty(name);
  }

  /**
   * returns the current base path for the IXSIL initialization
   * 
   * @return the current base path for the IXSIL initialization
   */
  public static String getInitPropertiesPath()
  {
    // Null before any init, and an empty string after init(InputStream).
    return initPropertiesPath_;
  }

  /**
   * returns the algorithm property associated with the given keyword
   * 
   * @param key
   *          the keyword
   * @return the value associated with the given keyword
   * @throw InitException if the algorithm properties are not loaded
   */
  public static String getAlgorithmProperty(String key)
      throws InitException
  {
    // Null before init. After a failed file open, this holds an empty set instead.
    if (algorithmProperties_ == null)
    {
      throw new InitException("Init.01");
    }
    return algorithmProperties_.getProperty(key);
  }

}
