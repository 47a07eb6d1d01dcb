package com.wm.lang.ns;

import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.StringParser;

import java.util.Vector;

/**
 * Builds and reads service path strings of the form "/Service
 * Path;1.0/type;index[;subPath;\"sub\"]". Use current() for the shared instance.
 */
public class ServicePathInfo
{
  /** Constant, path type for invoke. */
  public static final String TYPE_INVOKE = "invoke";

  /** Constant, indicates that the path points to signature. */
  public static final String TYPE_SIGNATURE = "signature";

  /** Constant, marks the sub-path part of a path item. */
  public static final String TYPE_SUB_PATH = "subPath";

  /** Constant, no index. */
  public static final int INDEX_NONE = -1;

  /** Constant, attribute index. */
  public static final int INDEX_ATTRIBUTE = -2;

  /** Constant, signature input index. */
  public static final int INDEX_SIGNATURE_IN = 1;

  /** Constant, signature output index. */
  public static final int INDEX_SIGNATURE_OUT = 2;

  /** Constant, version tag. **/
  private static final String VERSION_TAG = "Service Path";

  /** Constant, version number. **/
  private static final String VERSION_NUMBER = "1.0";

  /** Constant, path separator. **/
  public static final String SEPARATOR_PATH = "/";

  /** Constant, type separator. **/
  public static final String SEPARATOR_TYPE = ";";

  /** Constant, sub-path quote character. **/
  public static final String SUB_PATH_SEP = "\"";

  /**
   * Protected so callers go through current(). Subclasses may still override the version tag and
   * number.
   */
  protected ServicePathInfo()
  {
  }

  /**
   * Creates a path that can be used to reference a node within a service signature or specification.
   * 
   * @param type refernce type. Valid values: ServicePathInfo.TYPE_SIGNATURE and ServicePathInfo.TYPE_INVOKE.
   * @param index another categorization. Used for signature to indicate input/output. Valid values:
   * ServicePathInfo.INDEX_SIGNATURE_IN and ServicePathInfo.INDEX_SIGNATURE_OUT.
   * @param subPath dot-separated reference relative to the top-level node referenced by <tt>type</tt> and 
   * <tt>index</tt>.
   * @return path string that can be used as a reference to a node within a service signature or specification.
   */
  public String createPath(String type, int index, String subPath)
  {
    // A null type gives no path at all, rather than a path containing "null".
    if (type == null)
    {
      return null;
    }
    // Example: createPath(TYPE_SIGNATURE, INDEX_SIGNATURE_IN, "a.b") gives "/Service
    // Path;1.0/signature;1;subPath;\"a.b\"". With a null subPath it gives "/Service
    // Path;1.0/signature;1".
    StringBuffer p = new StringBuffer(this.createVersion());
    ServicePathItem pathItem = new ServicePathItem(type, index, subPath);

    p.append(pathItem.toString());

    return p.toString();
  }

  /** Creates a path item object with path string within received as an argument. */
  protected ServicePathInfo.ServicePathItem createPathItem(String path)
  {
    // Any parse failure yields null. parsePath then drops that token instead of failing the whole
    // path.
    ServicePathInfo.ServicePathItem item = new ServicePathInfo.ServicePathItem(null, INDEX_NONE, null);

    try
    {
      item.parse(path);
      return item;
    }
    catch(Exception e)
    {
      return null;
    }
  }

  /** Creates a version string. **/
  protected String createVersion()
  {
     // Uses the getters rather than the constants, so a subclass changes what both createPath and
     // validateVersion expect.
     return new StringBuffer(SEPARATOR_PATH).append(getVersionTag()).append(SEPARATOR_TYPE).append(getVersionNumber()).toString();      
  }

  /** Returns the current ServicePathInfo instance. **/
  public static ServicePathInfo current()
  {
    // Created lazily on first call.
    if (_instance == null)
    {
      _instance = new ServicePathInfo();
    }
      
    return _instance;
  }

  /**
   * Returns an <tt>Object</tt> that points to the node referenced by <tt>path</tt> within NSRecord object 
   * <tt>record</tt>.
   * @param record an object in which to search for the path.
   *          If <tt>path</tt> is null or empty, return <tt>record</tt> as the result. 
   * @param path dot-separated reference relative to the top-level node referenced by <tt>record</tt>.
   * @return An object indicated by <tt>path</tt>, within <tt>record</tt>.
   */
  public Object get(NSRecord record, String path)
  {
    // A null or empty path refers to the record itself.
    if ((path == null) || (path.length() == 0))
    {
      return record;
    }
    return NSRecordWmPathProcessor.get(record, path);
  }

  /** 
   * Returns an <tt>Object</tt> that points to the node retrieved by <tt>item</tt> 
   * within service <tt>service</tt>.
   * @param item pathItem to point to a location within <tt>service</tt>.
   * @return Object pointed to by <tt>item</tt>.
   */
  public Object get(NSService service, ServicePathItem item) throws Exception
  {
    // Only signature items can be resolved. Any other type throws NOT_A_SIGNATURE.
    if (TYPE_SIGNATURE.equals(item.getType()))
    {
      if (item.getIndex() == INDEX_SIGNATURE_IN)
      {
        // A missing signature or missing input record gives null, not an exception.
        NSSignature sig = service.getSignature();
        if (sig != null && sig.getInput() != null)
        {
          return get(sig.getInput(), item.getSubPath());
        }
        else
        {
          return null;
        }
      }
      else if (item.getIndex() == INDEX_SIGNATURE_OUT)
      {
        NSSignature sig = service.getSignature();
        if (sig != null && sig.getOutput() != null)
        {
          return get(sig.getOutput(), item.getSubPath());
        }
        else
        {
          return null;
        }
      }
      else
      {
        // Any index other than IN or OUT returns the whole specification and ignores the sub-path.
        return service.getSpecification();
      }       
    }
    else
    {
        throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NOT_A_SIGNATURE, "");
    }
  }

  /** 
   * Returns the <tt>Object</tt> that points to the node user references by <tt>path</tt> 
   * within service <tt>service</tt>.
   * @param path dot-separated reference within a service.
   * @param service a NSService in which to search for the path.
   * @return An object indicated by <tt>path</tt> within service <tt>service</tt>, or null.
   */
  public Object get(NSService service, String path)
  {
    ServicePathItem[] items = null;

    try
    {          
        // Every failure below ends in null: a bad path, a non-signature type, or an exception
        // while resolving.
        items = parsePath(path);
    }
    catch(Exception e)
    {
        return null;
    }
          
    if (items == null)
    {
        return null;
    }
    // Only the first path item is used; any later items are ignored.
    if (TYPE_SIGNATURE.equals(items[0].getType()))
    {
        try
        {
            return get(service, items[0]);
        }
        catch(Exception e)
        {
            return null;
        }
    }
    else
    {
        return null;
    }
  }

  /** 
   * Return an array of nodes for this path object. The record parameter is the record
   * within which the nodes will be resolved relative to.
   * 
   * @param record Record from which to navigate down the path.
   * @param path path string to be traversed.
   * @return collection of fields and sub-fields for the path, if found, or null.
   */
  public Object[] getPathNodes(NSRecord record, String path)
  {
    if (record == null || path == null)
    {
        return null;
    }
    // Build list of corresponding fields for each item in the path
              
    WmPathItem []pathInfo = WmPathInfo.parsePath(path);
              
    if (pathInfo == null)
    {
        return null;
    }
              
    NSField  field;
    Object []nodes;
    NSRecord currentRecord = record;
              
    // Every item but the last must resolve to a record to go deeper. The last item is looked up
    // without that check.
    int len = pathInfo.length - 1;
    // Slots are allocated for the full path. If the walk stops early, the remaining entries stay
    // null. Example: with three items and a first field that is not a record, the result is
    // [field, null, null].
    nodes = new Object[pathInfo.length];
              
    for (int i = 0; i < len; i++)
    {
        field = NSRecordWmPathProcessor.get(currentRecord, pathInfo[i]);
        nodes[i] = field;
        if (! (field instanceof NSRecord))
        {
            return nodes; // Not a record
        }
        currentRecord = (NSRecord)field;
    }
              
    nodes[len] = NSRecordWmPathProcessor.get(currentRecord, pathInfo[len]);
              
    return nodes;
  }
       
  /**
   * Return the signature index indicated by the path, or -1 if it can't be determined.
   */
  public int getSignatureType(String path)
  {
    // -1 matches INDEX_NONE and also covers unparseable paths and non-signature paths.
    int type = -1;
    ServicePathItem[] items = null;

    try
    {          
        items = parsePath(path);
    }
    catch(Exception e)
    {
        return type;
    }
          
    // Only the first item decides the result.
    if (items != null && items[0].getType().equals(ServicePathInfo.TYPE_SIGNATURE))
    {
        type = items[0].getIndex();
    }
    return type;
  }

  /** Returns the current version number. **/
  protected String getVersionNumber()
  {
      return VERSION_NUMBER;
  }

  /** Returns the current version tag **/
  protected String getVersionTag()
  {
      return VERSION_TAG;
  }

  public static void main(String[] args)
  {
  }

  /** Parses a path and creates an array of path items. **/
  public ServicePathInfo.ServicePathItem[] parsePath(String path) throws Exception
  {
    // Empty input is rejected outright instead of yielding null.
    if (path == null || path.length() == 0)
    {
        throw new NSException(NSExceptionBundle.class, NSExceptionBundle.ILLEGAL_PATH_NULL, "");
    }
          
    // SUB_PATH_SEP is passed as the quote character, matching the quotes toString puts around the
    // sub-path.
    StringParser st = new StringParser(path, SEPARATOR_PATH, SUB_PATH_SEP, true);

    //first token should be the version(path prefix)
    if (!st.hasMoreTokens())
    {
        throw new NSException(NSExceptionBundle.class, NSExceptionBundle.ILLEGAL_ARGUMENT_PATH, "", path);
    }
          
    //throws exception if this is a different version
    if (!validateVersion(st.nextToken()))
    {
        throw new NSException(NSExceptionBundle.class, NSExceptionBundle.VERSION_TAG_MISMATCH, "");
    }
          
    ServicePathInfo.ServicePathItem pathItem;
              
    Vector pathInfo = new Vector();
              
    while (st.hasMoreTokens())
    {
        // Segments that fail to parse are skipped silently.
        pathItem = createPathItem(st.nextToken());
        if (pathItem != null)
        {
            pathInfo.addElement(pathItem);
        }
    }
          
    // If no item survives, the result is null rather than an empty array. Callers test for null,
    // not for length.
    if (pathInfo.size() == 0)
    {
        return null;
    }
          
    ServicePathInfo.ServicePathItem result[] = new ServicePathInfo.ServicePathItem[pathInfo.size()];
          
    pathInfo.copyInto(result);
          
    return result;
  }

  /**
   * Set a node at the end of the path <tt>path</tt> in <tt>record</tt>
   * @param record node within which to set the node.
   * @param node Node object to be set inside <tt>record</tt>.
   * @param path path within <tt>record</tt> at which the node is to be set.
   */
  public void set(NSRecord record, NSField node, String path)
  {
    NSRecordWmPathProcessor.put(record, node, WmPathInfo.parsePath(path));
  }

  /** 
   * Set a node at the end of the path <tt>path</tt> in service <tt>svc</tt>
   * @param svc service within which to set the node.
   * @param node Object to be set inside <tt>svc</tt>.
   * @param path path within <tt>svc</tt> at which the node is to be set.
   */
  public void set(NSService svc, Object node, String path)
  {
    // not implemented

    Exception e = new Exception("Not implemented yet");

    e.printStackTrace();
  }

  /** Confirms that a path is of the correct version. **/
  protected boolean validateVersion(String versionPath)
  {
    // A missing tag or number leaves null here, and equals(null) then fails the check.
    StringParser dt = new StringParser(versionPath, SEPARATOR_TYPE, SUB_PATH_SEP, true);

    String tag = dt.hasMoreTokens() ? dt.nextToken() : null;
    String number = dt.hasMoreTokens() ? dt.nextToken() : null;

    return getVersionTag().equals(tag) && getVersionNumber().equals(number);
  }

  // inner class(es) .....................................................................

  static public class ServicePathItem
  {
    // instance variables ..............................................................
    protected String type;
    protected int index;
    protected String subPath;

    // constructor .....................................................................
    public ServicePathItem(String type, int index, String subPath)
    {
      this.type = type;
      this.subPath = subPath;
      this.index = index;
    }

    public int getIndex()
    {
      return index;
    }

    public String getSubPath()
    {
      return subPath;
    }

    public String getType()
    {
      return type;
    }

    /** Parses a service path string. */
    public void parse(String path) throws Exception
    {
      // Fields are cleared first, so a failed parse leaves no values from an earlier one.
      type = null;
      index = INDEX_NONE;
      subPath = null;
                
      StringParser dt = new StringParser(path, SEPARATOR_TYPE, SUB_PATH_SEP, false);
                     
      if ( ! dt.hasMoreTokens() )
      {
        throw new NSException(NSExceptionBundle.class, NSExceptionBundle.ILLEGAL_ARGUMENT_PATH, "", path);
      }
            
      type = dt.nextToken();
      try
      {
        // A missing or non-numeric index falls back to INDEX_NONE instead of failing the parse.
        index = Integer.parseInt(dt.nextToken());
      }
      catch(Exception e)
      {
        index = INDEX_NONE;
      }

      // The sub-path is read only when the third token is literally "subPath" and a fourth token
      // follows.
      if (dt.hasMoreTokens()
            && TYPE_SUB_PATH.equals(dt.nextToken())
            && dt.hasMoreTokens())
      {
        subPath = dt.nextToken();
      }
    }

    /** Serializes this path item into a portion of the path string. */
    public String toString()
    {
        // Inverse of parse, prefixed with the path separator. Example: type "signature", index 2,
        // no sub-path gives "/signature;2".
        StringBuffer path = new StringBuffer(ServicePathInfo.SEPARATOR_PATH);

        path.append(type);
        path.append(SEPARATOR_TYPE);
        path.append(index);

        if (subPath != null)
        {
            path.append(SEPARATOR_TYPE);
            path.append(TYPE_SUB_PATH);
            path.append(SEPARATOR_TYPE);
            path.append(SUB_PATH_SEP);
            path.append(subPath);
            path.append(SUB_PATH_SEP);
        }
        return path.toString();
    }

  }

  // FIELDS

  private static ServicePathInfo _instance; // unique instance of this class

}
