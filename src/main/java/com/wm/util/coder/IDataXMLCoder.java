package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.MBoolean;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Base64;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.IntegerList;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.resources.CoderExceptionBundle;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * IDataXMLCoder is a coder that converts IData objects to and from XML.
 * <p>
 * The root tag is &lt;IDataXMLCoder&gt; and carries a version attribute,
 * for example:
 * <blockquote>
 * &lt;IDataXMLCoder version="1.0"&gt;
 * </blockquote>
 * Values are written as the following elements: &lt;record&gt;,
 * &lt;idatacodable&gt;, &lt;idataportable&gt;, &lt;list&gt; (Vector),
 * &lt;array&gt;, &lt;value&gt; (String), &lt;float&gt;, &lt;double&gt;,
 * &lt;number&gt;, &lt;boolean&gt; (MBoolean), &lt;jboolean&gt; (Boolean),
 * &lt;Date&gt;, &lt;Character&gt;, &lt;byte&gt; (Base64-encoded byte array),
 * &lt;null&gt; and &lt;object&gt; (a reference to an element decoded earlier).
 * <p>
 * Elements may carry the following attributes:
 * <ul>
 * <li> name -- the key of the element in its IData, encoded by XMLCoderHelper
 * <li> type -- for arrays, the tag of the array's elements; for numbers,
 * the Java class of the number
 * <li> depth -- the depth of an array
 * <li> id / idref -- object ids and references to them, used only when
 * object ids are turned on
 * <li> javaclass -- the Java class to instantiate on decode
 * </ul>
 *
 * @see com.wm.util.coder.IDataCoder
 */
public class IDataXMLCoder extends IDataCoder {
    // coder version
    static final double version = 1.0;

    // tags
    static Name recordTag;
    static Name idatacodableTag;
    static Name idataportableTag;
    static Name arrayTag;
    static Name floatTag;      // Float
    static Name doubleTag;     // Double
    static Name numberTag;     // any other Number
    static Name valueTag;
    static Name listTag;
    static Name nullTag;
    static Name objectTag;
    static Name booleanTag;
    static Name jbooleanTag;
    static Name dateTag;       // java.util.Date
    static Name CharacterTag;
    static Name gCalendarTag;  // GregorianCalendar
    static Name byteTag;
    static Name javaClassName; // "javaclass"

    // predefined names
    static Name nameName;
    static Name typeName; // 'type' (but used for arrays, 'subtype')
    static Name versionName;
    static Name depthName;
    static Name idrefName;
    static Name idName;

    // GregorianCalendar name
    static Name YEAR, MONTH, DAY, HOUR, MIN, SEC, MSEC; // mSec (mill. secs)

    // utilities
    final static String CLOSE_TAG = "/>";
    final static TimeZone UTC = TimeZone.getTimeZone("GMT");

    // class loader to use -- set by static function
    private static ClassLoader cloader = null;

    static {
  recordTag = Name.create("record");
  idatacodableTag = Name.create("idatacodable");
  idataportableTag = Name.create("idataportable");
  arrayTag = Name.create("array");
  floatTag = Name.create("float");
  doubleTag = Name.create("double");
  numberTag = Name.create("number");
  valueTag = Name.create("value");
  listTag = Name.create("list");
  nullTag = Name.create("null");
  objectTag = Name.create("object");
  booleanTag = Name.create("boolean");
  jbooleanTag = Name.create("jboolean");
  dateTag = Name.create("Date");
  CharacterTag = Name.create("Character");
  gCalendarTag = Name.create("GregorianCalendar");
  byteTag = Name.create("byte");
  javaClassName = Name.create("javaclass");
  nameName = Name.create("name");
  typeName = Name.create("type");
  versionName = Name.create("version");
  depthName = Name.create("depth");
  idrefName = Name.create("idref");
  idName = Name.create("id");

      // for GregorianCal objects
      YEAR = Name.create("year");
      MONTH = Name.create("month");
      DAY = Name.create("day");
      HOUR = Name.create("hour");
      MIN = Name.create("min");
      SEC = Name.create("sec");
      MSEC = Name.create("millSec");
    }

    Name rootTag;
    String ctype = "text/xml";

    boolean pretty = true;      // if true, pretty print output
    boolean useOIDs = false;    // if true, maintain uniqueness of a serialized
                // IData by using ids and idrefs
    boolean useXMLHeader = true; // if true, add internal XML Doc heading to XML
    boolean first = true;
    boolean ignoreInvalid = true; // if true, skip invalid datatypes on encoding instead of throwing

    // object id table
    Hashtable hash;
    int nextID = 0;   // next unique ID (only used if useOIDs = true)
    int nest = 0;     // current nest level (used for pretty printing)
    double cVersion;  // version as read from XML

    public final static String NUMBER_NAN               = "NaN";
    public final static String NUMBER_NEGATIVE_INFINITY = "-Infinity";
    public final static String NUMBER_POSITIVE_INFINITY = "Infinity";

    /**
     * IDataXMLCoder - constructor.
     */
    public IDataXMLCoder() {
  super();
        rootTag = Name.create("IDataXMLCoder");
    }

    /**
     * static method to set the class loader for dynamic
     * loading of classes.
     */
    public static void setClassLoader(ClassLoader cl) {
  cloader = cl;
    }

    /**
     * attrEncode - if the val is null, this will just return a string
     * of "".  Otherwise it returns the attribute ready for inclusion
     * in a tag.  Neither name nor value is encoded.
     *
     * @param attr attribute name
     * @param val attribute value</p>
     * @return attribute properly prepared for inclusion
     * in a String</p>
     * <pre>
     * Example:
     *    String x = <CODE>attrEncode("foo", "name")</CODE>;
     * would yield x=" foo=\"name\""
     * </pre>
     */
    private String attrEncode(String attr, String val) {
  if (val != null)
            return Strings.cat(" ",
                                 attr,
                                 "=\"",
                                 val,
                                 "\"");
  else
      return "";
    }

    /**
     * attribute - get the named attribute from the indicated node
     * within the indicated Document.
     *
     * @param e the element node whose attribute is to be
     * extracted</p>
     * @param attrName attribute name to be extracted for the
     * indicated element node</p>
     * @return String containing the attribute value for the
     * indicated name in the specified element node, or <code>null
     * </code> if not present</p>
     */
    private String attribute(ElementNode e, Name attrName) {
  return e.getAttributeValue((Name)null, attrName);
    }

    /**
     * children - get an array of child elements for the indicated
     * node with the specified tag contained therein.
     *
     * @param e the element node whose children are to be
     * extracted</p>
     * @param type the type of children wanted</p>
     * @return an array of ElementNode objects representing the children.
     * A size 0 implies no children of that type
     */
    private ElementNode[] children(ElementNode e, Name type)
  throws WMDocumentException {
        List v = new List();
        List c = new List();
  Node node = e.getFirstChild();
  for (node = e.getFirstChild(); node != null;
             node = e.getNextSiblingOfChild(node)) {
      if (node.getNodeType() == 2) // element node
    v.addElement(node);
  }

  for (int i=0; i < v.size(); i++) {
      ElementNode ne = (ElementNode)v.elementAt(i);
      Name n = name(ne);             // get tag

      if (type == objectTag && n != null)
    c.addElement(ne);
      else if (n == type ||          // if it's the tag or
         n == nullTag || // it's null, or
         n == objectTag) // it's an object tag
    c.addElement(ne);
  }

        ElementNode[] ret = new ElementNode[c.size()];
        c.copyInto(ret);
        return ret;
    }

    /**
     * closeTag - given the element name, assemble the closing
     * tag, handling pretty print and nest level cleanup and
     * return the constructed string.
     *
     * @param type tag type for closing
     * @return String object containing the constructed closing
     * tag ready for appending to a data stream (usually)
     */
    private String closeTag(Name type) {
  return closeTag(type, pretty);
    }

    /**
     * closeTag - a twin of the closeTag function, except which lets
     * the caller specify whether the tag is to be padded or not.
     *
     * @param type tag type for closing
     * @param pad if true, pretty formatting of tag is to pad as
     * necessary
     * @return String object containing the constructed closing
     * tag ready for appending to a data stream (usually)
     */
    private String closeTag(Name type, boolean pad) {
  String s = Strings.cat(pad ? pad(nest) : "",
               "</",
               type.toString(),
               ">",
               pretty ? "\n" : "");
  nest--;
  return s;
    }

    /**
     * computeArrayType - generate the class type in text form
     * for reconstruction of multi-array objects.
     *
     * @param array multi-dimensioned array to be analyzed for
     * determination of the class type and dimensions
     * @return formatted string suitable for describing a
     * multi-dimensioned array
     */
    private String computeArrayType(Object[] array) {
  IntegerList iList = new IntegerList();
  Class clazz = array.getClass();
  Object[] anArray = array;

  // grab the dimensions out at the same time
  for (;;) { // normal exit is through break
      iList.addInteger(anArray.length);
      clazz = clazz.getComponentType();
      if (clazz.isArray() == false)
    break;

      // get the next deeper array
      anArray = (Object[])anArray[0];
  }

        // copy over the dimensions array for easier access
        int[] dimensions = new int[iList.size()];
        iList.copyInto(dimensions);

  StringBuffer sb = new StringBuffer();
  sb.append("javaType=");
  sb.append(clazz.getName());
  sb.append(" ");

  // build on the dimensions' sizes
  sb.append('[');
  for (int i = 0; i < dimensions.length; i++) {
      sb.append(dimensions[i]);
      sb.append(']');

      // finish off current offset dimension
      if (i + 1 < dimensions.length) { // last one is special
    sb.append('[');
      }
  }

  return sb.toString();
    }

    /**
     * Decode the xmlDoc into an IData object.
     *
     * @param doc input document containing the XML-encoded IData data
     * @return decoded data as IData object
     * @exception IOException if an I/O error occurs during decoding
     * @exception InvalidDatatypeException if an invalid IData datatype is
     * detected during decoding
     */
    public IData decode(Document doc)
    throws IOException, InvalidDatatypeException {
        hash = new Hashtable();

  byte[] bhdr = new byte[64];
        Node rootData;

  try {
      // look for first root tag with the appropriate tag (permitting
      // other comments/header items)
      Node root;
      for (root = doc.getFirstChild();
                root != null; // wasn't there?
                root = doc.getNextSiblingOfChild(root)) {
    // check for match
    if (rootTag.equals(root.getLocalName()))
        break;
                }

      if (root == null) // couldn't find it?
          throw new InvalidDatatypeException(
      CoderExceptionBundle.class,
      CoderExceptionBundle.IDATAXMLCODER_DATATYPE,
                      "");

            String sVersion = root.getAttributeValue( (Name)null, versionName);
      if (sVersion == null) {
    // assume the lowest
    cVersion = IDataXMLCoder.version;
      } else
    cVersion = new Double(sVersion);

      // find first child tag, which should be the container of all main data
      for (rootData = root.getFirstChild();
                rootData != null;
                rootData = root.getNextSiblingOfChild(rootData)) {
    if (rootData.getNodeType() == 2) // element node
        break;
                }
  } catch (WMDocumentException e) { // any internal coder error from xml parsing
      throw new InvalidDatatypeException(e.toString());
  } // end try/catch

  // from here on, throwing an InvalidDatatypeException will autopropagate
  String javaclass = attribute((ElementNode)rootData, javaClassName);
  return (IData)doRecordDecode((ElementNode)rootData, true, javaclass);
    }

    /**
     * Decode the InputStream into an IData object.
     *
     * @param is input stream containing the XML-encoded IData data
     * @return decoded data as IData object
     * @exception IOException if an I/O error occurs during decoding
     * @exception InvalidDatatypeException if an invalid IData datatype is
     * detected during decoding
     */
    public IData decode(InputStream is)
        throws IOException, InvalidDatatypeException {

  Document doc = null;
  try {
      doc = new Document(is, null, null, false, true);
      return decode(doc);
  } catch (WMDocumentException e) { // any internal coder error from xml parsing
      throw new InvalidDatatypeException(e.toString());
  } // end try/catch
    }

    /**
     * doArrayDecode - decode an array element, reading its type and
     * depth attributes.
     *
     * @param e ElementNode containing the array elements to be
     * decoded
     * @return decoded data as array object (IData[],String[]), etc.)
     * @exception IOException if an I/O error occurs during decoding
     */
    private Object doArrayDecode(ElementNode e)
  throws IOException, WMDocumentException {
        if (name(e) == objectTag) {
            return getHash(e);
    } else if ( name(e) == nullTag ) {
      return null;
  }

  String t = attribute(e, typeName);
  String d = attribute(e, depthName);

  if ( t == null )
      return null;

  int depth;
  if (d != null)
            depth = Integer.parseInt(d);
  else          /* Assume is 1-Dimensional Array */
      depth = 1;

  // get type
  Name type = Name.create(t);

        return doArrayDecode(e, type, depth);    // do array decode
    }

    /**
     * doArrayDecode - decode an array of the given element type, calling
     * itself with a decreasing depth for nested arrays.
     *
     * @param e ElementNode containing the array elements to be
     * decoded
     * @param type type object used to determine actual type within
     * for an array which is 1-dimensional
     * @param depth maximum depth of array to descend before
     * doing actual decode of underlying elements
     * @return decoded data as array object (IData[],String[]), etc.)
     * @exception IOException if an I/O error occurs during decoding
     */
    private Object doArrayDecode(ElementNode e, Name type, int depth)
  throws IOException, WMDocumentException {
        ElementNode c[];
        Object[] co;
        boolean objectType = type == objectTag;
  boolean allIDataValues = true;

  if (name(e) == objectTag) {
      return getHash(e);
  }

  // select the child elements of the expected tag
        c = children(e, depth > 1 ? arrayTag : type);

        if (c == null)
            return null;

        // handle the different type of objects
  if (depth == 2) {
      co = new String[c.length][];
  } else if (type == valueTag) {
            co = new String[c.length];
        } else if (type == objectTag) {
    co = new Object[c.length];
    String javaclass = attribute(e, javaClassName);
    if (javaclass == null) {
      co = new Object[c.length];
    } else {
      try {
        co = (Object[]) Array.newInstance(loadClass(javaclass), c.length);
      } catch(Exception e1) {
        co = new Object[c.length];
      }
    }
  } else if (type == idatacodableTag) {
      co = new IDataCodable[c.length];
        } else if (type == idataportableTag) {
      co = new IDataPortable[c.length];
  } else {
            co = new IData[c.length];
  }

  for (int i=0; i < c.length; i++) {
            ElementNode ne = c[i];

            if (name(ne) == objectTag) {
                co[i] = getHash(ne);
            } else  if (name(ne) == nullTag) {
                co[i] = null;
            } else  if (depth > 1) {
                co[i] = doArrayDecode(ne, type, depth-1);
      } else {
                if (objectType)   // if it's an array of real objects,
                    type = name(ne);

                if (type == valueTag) {
                    if (name(ne) != nullTag) {
              co[i] = doStringDecode(ne);
        }
                } else if (type == idatacodableTag) {
              String javaclass = attribute(ne, javaClassName);
              co[i] = (IDataCodable)doRecordDecode(ne, true, javaclass);
                } else if (type == idataportableTag) {
              String javaclass = attribute(ne, javaClassName);
              co[i] = (IDataPortable)doRecordDecode(ne, true, javaclass);
                } else if (type == recordTag) {
              String javaclass = attribute(ne, javaClassName);
              co[i] = (IData)doRecordDecode(ne, true, javaclass);
          if (!(co[i] instanceof Values))
        allIDataValues = false;
                } else if (type == listTag) {
              co[i] = (Vector)doRecordDecode(ne, false, null);
                } else if (type == floatTag) {
                    co[i] = doFloatDecode(ne);
                } else if (type == doubleTag) {
                    co[i] = doDoubleDecode(ne);
                } else if (type == numberTag) {
                    co[i] = doNumberDecode(ne);
                } else if (type == jbooleanTag) {
                    co[i] = doJBooleanDecode(ne);
                } else if (type == booleanTag) {
                    co[i] = doBooleanDecode(ne);
                } else if (type == CharacterTag) {
                    co[i] = doCharacterDecode(ne);
                } else if (type == dateTag) {
                    co[i] = doDateDecode(ne);
                } else if (type == byteTag) {
                    co[i] = doBytesDecode(ne);
                } else if (type == arrayTag) {
                    co[i] = doArrayDecode(ne);
        } else {
          co[i] = null;
        }
            }
  }

        // return typed arrays where the element type is known
        if (depth == 2) {
      if (type == valueTag)       // String array
            return putHash((String[][])co, e);
    } else if (objectType == false) { // else
      if (type == valueTag)       // handle normal value Strings
                  return putHash((String[])co, e);
      else if (type == recordTag) {     // IData means convert to array type
                if (co instanceof IData[] && allIDataValues) { // special case of all Values make into array
                    Values[] va = new Values[((IData[])co).length];
                    System.arraycopy( (IData[]) co, 0, (IData[]) va, 0,
                                     ((IData[])co).length);
                    co = va;
                }
                return putHash((IData[])co, e);
            }
        }

        // handle general case of arrays of objects here
        return putHash(co, e);
    }

    /**
     * doBooleanDecode - decode a MBoolean which is basically
     * "true" or "false"
     *
     * @param e ElementNode to convert to MBoolean type
     * @return converted object
     * @exception IOException if an I/O error occurs during decoding
     */
    private MBoolean doBooleanDecode(ElementNode e)
        throws IOException {
  MBoolean b = null;
  try {
            b = new MBoolean(e.getText());
  } catch (Exception ex){
      throw new InvalidDatatypeException(
      CoderExceptionBundle.class,
      CoderExceptionBundle.IDATAXMLCODER_DECODING_1,
            "",
                ex.toString());
  } // end try/catch

  return (MBoolean)putHash(b, e);
    }

    /**
     * doBytesDecode - decode Base64 text into a byte array
     *
     * @param ne ElementNode containing the string to decode
     * @return decoded byte array
     * @exception IOException if an I/O error occurs during decoding
     */
    private Object doBytesDecode(ElementNode ne) throws IOException, WMDocumentException {
  byte[] b = null;
  String tmp  = doStringDecode(ne);
  b = tmp.getBytes();

  b = Base64.decode(b);

  return putHash(b, ne);
    }

    /**
     * doCharacterDecode - get the Character data type and
     * convert it to the IData type
     *
     * @param e ElementNode to convert to Character type
     * @return converted object
     * @exception IOException if an I/O error occurs during decoding
     */
    public Character doCharacterDecode(ElementNode e)
        throws IOException {
  Character C = null;
  try {
            C = new Character(e.getText().charAt(0));
  } catch (Throwable t){
      throw new InvalidDatatypeException(
      CoderExceptionBundle.class,
      CoderExceptionBundle.IDATAXMLCODER_DECODING_1,
            "",
                t.toString());
  } // end try/catch

  return (Character)putHash(C, e);
    }

    /**
     * doDateDecode - decode a date into an Date object
     *
     * @param e the ElementNode to convert to a date
     * @return decoded java.util.Date object
     * @exception IOException if an I/O error occurs during decoding
     */
    private Date doDateDecode(ElementNode e) throws IOException {
        Date d = null;
        String text;

  try {
      String pattern = "EEE MMM dd HH:mm:ss z yyyy";
      SimpleDateFormat   sdf = new SimpleDateFormat(pattern, Locale.US);
      text = e.getText();
            d = sdf.parse(text);
  } catch (Exception ex) {
      throw new InvalidDatatypeException(
      CoderExceptionBundle.class,
      CoderExceptionBundle.IDATAXMLCODER_DECODING_1,
            "",
                ex.toString());
  } // end try/catch

  return (Date)putHash(d, e);
    }

    /**
     * doDoubleDecode - decode a Double value
     *
     * @param e element to make into a Double
     * @return converted object
     * @throws IOException if the element cannot be converted to a Double
     */
    private Number doDoubleDecode(ElementNode e)
        throws IOException {
        Number n;
  String type = attribute(e, typeName);

  try {

            // get the value whose string should be a valid number
            String doubleStr = e.getText();

            if (doubleStr.equals(NUMBER_NAN)) {
                n = new Double(Double.NaN);
            } else if (doubleStr.equals(NUMBER_NEGATIVE_INFINITY)) {
                n = new Double(Double.NEGATIVE_INFINITY);
            } else if (doubleStr.equals(NUMBER_POSITIVE_INFINITY)) {
                n = new Double(Double.POSITIVE_INFINITY);
            } else {
                n = new Double(doubleStr);
            }
  } catch (Exception ex){
      // process the abnormality
      String[] subs = {type, ex.toString()};
      throw new InvalidDatatypeException(
      CoderExceptionBundle.class,
      CoderExceptionBundle.IDATAXMLCODER_DECODING,
      "",
                subs);
  } // end try/catch

  return (Number)putHash(n, e);
    }

    /**
     * doEncode - encode the object into the stream
     *
     * This primary encoding function is used by several methods and does
     * the default encoding process for Java objects
     *
     * @param stream output Writer to encode the IData object into
     * @param name tag name of the XML element
     * @param data data object to be encoded
     * @exception IOException if an I/O error occurs during encoding
     */
    private void doEncode(Writer stream, String name, Object data)
        throws IOException {
  String[] k;

  name = XMLCoderHelper.encodeString(XMLCoderHelper.encodeString(name)); // key, then its ampersands for the XML attribute

  if (inHash(stream, data, name)) { // if it's in the hash table (uses IDs)
      return;     // stop processing now
  } else if (data == null) {
                stream.write(Strings.cat(
                        pad(nest+1),
                        "<",
                        nullTag.toString(),
                        name != null ? Strings.cat(" name=\"", name, "\"") : "",
                        CLOSE_TAG,
                        pretty ? "\n" : ""));
                return;
  }

        // unwrap codable wrappers
        if (data instanceof ValuesCodable) {
            data = ((ValuesCodable)data).getValues();
  } else if (data instanceof StringCodable) {
            data =  ((StringCodable)data).getValue();
        }

  if (data instanceof IDataCodable &&
      (data instanceof Table) == false) { // if Table, treat as normal Java
            IData idat = ((IDataCodable)data).getIData();
            IDataCursor c = idat.getCursor();
            stream.write(openTag(idatacodableTag, name, data,
          data.getClass().getName()));
            while (c.next())
                doEncode(stream, c.getKey(), c.getValue());
            c.destroy();        // clean up
            stream.write(closeTag(idatacodableTag));
        } else if (data instanceof IData) {
            stream.write(openTag(recordTag, name, data,
          data.getClass().getName())); // save class mapping
            IDataCursor c = ((IData)data).getCursor();
            while (c.next())
                doEncode(stream, c.getKey(), c.getValue());
            c.destroy();        // clean up
            stream.write(closeTag(recordTag));
        } else if (data instanceof IDataPortable &&
           (data instanceof Table) == false) { // if Table, treat as normal Java
            IData idat = ((IDataPortable)data).getAsData();
            IDataCursor c = idat.getCursor();
            stream.write(openTag(idataportableTag, name, data,
          data.getClass().getName()));
            while (c.next())
                doEncode(stream, c.getKey(), c.getValue());
            c.destroy();        // clean up
            stream.write(closeTag(idataportableTag));
  } else if (data instanceof Codable) {
            stream.write(openTag(recordTag, name, data,
          data.getClass().getName())); // save class mapping for return

      k = ((Codable)data).getValueKeys();
      for (int i=0; i < k.length; i++)
                doEncode(stream, k[i], ((Codable)data).getValue(k[i]));
            stream.write(closeTag(recordTag));
  } else if (data instanceof Vector) { // If a vector, encode it that way
            stream.write(openTag(listTag, name, data, null));
      for (int i=0; i < ((Vector<?>)data).size(); i++)
          doEncode(stream, null, ((Vector<?>)data).elementAt(i));
            stream.write(closeTag(listTag));
  } else if (data instanceof Float) {
                stream.write(openTag(floatTag, name, data, null));
                stream.write(((Float)data).toString());
                stream.write(closeTag(floatTag, false));
  } else if (data instanceof Double) {
                stream.write(openTag(doubleTag, name, data, null));
                stream.write(((Double)data).toString());
                stream.write(closeTag(doubleTag, false));
  } else if (data instanceof Number) {
                stream.write(openTag(numberTag, name, data, null));
                stream.write(((Number)data).toString());
                stream.write(closeTag(numberTag, false));
  } else if (data instanceof MBoolean) {
                stream.write(openTag(booleanTag, name, data, null));
                stream.write(((MBoolean)data).toString());
                stream.write(closeTag(booleanTag, false));
  } else if (data instanceof String) {
      stream.write(openTag(valueTag, name, data, null));
      String dStr = (String)data;
      int iLength = dStr.length();
      // escape XML markup characters one character at a time
      for (int i = 0; i < iLength; i++) {
                    int ch = dStr.charAt(i);
                    if (ch == '<') {
                        stream.write("&lt;");
                    } else if (ch == '>') {
                        stream.write("&gt;");
                    } else if (ch== '&') {
                        stream.write("&amp;");
                    } else  { // everything else is ok as-is
                        stream.write(ch);
                    } // end if
      } // end for
    stream.write(closeTag(valueTag, false));
  } else if (data instanceof Boolean) {
                stream.write(openTag(jbooleanTag, name, data, null));
                stream.write(((Boolean)data).toString());
                stream.write(closeTag(jbooleanTag, false));
  } else if (data instanceof Date) {
                stream.write(openTag(dateTag, name, data, null));
                stream.write(((Date)data).toString());
                stream.write(closeTag(dateTag, false));
  } else if (data instanceof Character) {
                stream.write(openTag(CharacterTag, name, data, null));
      Character Cha = (Character)data;
      // escape XML markup characters
      {
                    int ch = Cha.charValue();
                    if (ch == '<') {
                        stream.write("&lt;");
                    } else if (ch == '>') {
                        stream.write("&gt;");
                    } else if (ch== '&') {
                        stream.write("&amp;");
                    } else  { // everything else is ok as-is
                        stream.write(Cha.toString());
                    } // end if
      }
      stream.write(closeTag(CharacterTag, false));
  } else if (data instanceof byte[]) {
      stream.write(openTag(byteTag, name, data, null));

      // get the base64 encoded bytes as a String
      byte[] ba2 = Base64.encode( (byte[])data, false);

      // Base64 output needs no further escaping
      String tmp  = new String(ba2);
      stream.write(tmp);
      stream.write(closeTag(byteTag));
  } else if (data instanceof Object[]) {
      stream.write(openTag(arrayTag, name, data, null));

      Object[] oArray = (Object[])data;
      int iLength = oArray.length;
      for (int i = 0; i < iLength; i++)
          doEncode(stream, null, oArray[i]);

      stream.write(closeTag(arrayTag));
  } else {
      // can't handle this type of object
      String[] parms = { data.getClass().getName() };
      JournalLogger.log(7, JournalLogger.FAC_CODER, JournalLogger.WARNING, parms);
      if (!ignoreInvalid) {
          throw new InvalidDatatypeException(
          CoderExceptionBundle.class,
          CoderExceptionBundle.IDATAXMLCODER_ENCODING,
      "",
          data.getClass().getName());
      }
  } // end if
    }

    /**
     * doFloatDecode - decode a Float value
     *
     * check the initial string for a NaN, etc. Values,
     * and if not one of those, send the string itself as
     * a Number -- allows Number to throw exceptions correctly
     * on bad numbers
     *
     * @param e element to make into a Float</p>
     * @return converted object</p>
     * @throws IOException if the element cannot be converted to a Float
     */
    private Number doFloatDecode(ElementNode e)
        throws IOException {
        Number n;
  String type = attribute(e, typeName);

  try {

            // get the value whose string should be a valid number
            String floatStr = e.getText();

            if (floatStr.equals(NUMBER_NAN)) {
                n = new Float(Float.NaN);
            } else if (floatStr.equals(NUMBER_NEGATIVE_INFINITY)) {
                n = new Float(Float.NEGATIVE_INFINITY);
            } else if (floatStr.equals(NUMBER_POSITIVE_INFINITY)) {
                n = new Float(Float.POSITIVE_INFINITY);
            } else {
                n = new Float(floatStr);
            }
  } catch (Exception ex){
      // process the abnormality
      String[] subs = {type, ex.toString()};
      throw new InvalidDatatypeException(
      CoderExceptionBundle.class,
      CoderExceptionBundle.IDATAXMLCODER_DECODING,
      "",
                subs);
  } // end try/catch

  return (Number)putHash(n, e);
    }

    /**
     * doGregorianCalendarDecode - decode a date into a GregorianCalendar object
     *
     * @param e element to contain the date object
     * @return decoded java.util.GregorianCalendar object
     */
    private GregorianCalendar doGregorianCalendarDecode(ElementNode e) {
  GregorianCalendar calendar = new GregorianCalendar(UTC);

        try {
            String pattern = "EEE MMM dd HH:mm:ss z yyyy";
            SimpleDateFormat   sdf = new SimpleDateFormat(pattern, Locale.US);
            Name time = Name.create("time");
            Date d = sdf.parse(e.getAttributeValue( (Name)null, time));

            calendar.setTime(d);
  } catch (Exception ex) {
      ex.printStackTrace();
  }
  return (GregorianCalendar)putHash(calendar, e);
    }

    /**
     * doGregorianCalendarEncode - encode a GregorianCalendar into the stream
     * as an empty element carrying its milliseconds and time as attributes
     *
     * @param stream output Writer to encode the object into
     * @param name tag name of the XML element
     * @param data data object to be encoded
     * @exception IOException if an I/O error occurs during writing
     */
    private void doGregorianCalendarEncode(Writer stream, String name, Object data)
        throws IOException {
  String src = "";

        src = openTag(gCalendarTag, name, data, null);

        // take off the '>'
        src = src.replace('>', ' ');

        // add attributes
        GregorianCalendar date = (GregorianCalendar)data;
        GregorianCalendar calendar = new GregorianCalendar(UTC);
        calendar.setTime(date.getTime());

        String sYear, sMonth, sDay, sHour, sMin, sSec, sMSec;

  sYear = String.valueOf(calendar.get(Calendar.YEAR));
  sMonth = String.valueOf(calendar.get(Calendar.MONTH));
  sDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
  sHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
  sMin = String.valueOf(calendar.get(Calendar.MINUTE));
  sSec = String.valueOf(calendar.get(Calendar.SECOND));
  sMSec = String.valueOf(calendar.get(Calendar.MILLISECOND));

  String time = date.getTime().toString();

        src = Strings.cat(
            src,
      attrEncode(MSEC.toString(), sMSec),
      attrEncode("time", time),
      CLOSE_TAG);

        stream.write(src);

        // the element is closed here, so end its nest level
        String s = pretty ? "\n" : "";
        nest--;
        stream.write(s);
    }

    /**
     * doJBooleanDecode - decode a Boolean which is basically
     * "true" or "false"
     *
     * @param e ElementNode to convert to Boolean type
     * @return converted object
     * @exception IOException if an I/O error occurs during decoding
     */
    private Boolean doJBooleanDecode(ElementNode e)
        throws IOException {
  Boolean b = null;
  try {
            b = new Boolean(e.getText());
  } catch (Exception ex){
      throw new InvalidDatatypeException(
      CoderExceptionBundle.class,
      CoderExceptionBundle.IDATAXMLCODER_DECODING_1,
            "",
                ex.toString());
  } // end try/catch

  return (Boolean)putHash(b, e);
    }

    /**
     * doNumberDecode - decode a Number value
     *
     * @param e element to make into a Number
     * @return converted object
     * @throws IOException if converting the element fails
     */
    private Number doNumberDecode(ElementNode e)
        throws IOException {
        Number n;
  String type = attribute(e, typeName);

  try {
      // get constructor
      Class[] cs = {Class.forName("java.lang.String")};
      Class cl = loadClass(type);
      if (!Number.class.isAssignableFrom(cl)) throw new ClassNotFoundException(type);
      Constructor cn = cl.getConstructor(cs);

            Object[] sig = {e.getText()};
            n = (Number)cn.newInstance(sig);
  } catch (Exception ex){
      // process the abnormality
      String[] subs = {type, ex.toString()};
      throw new InvalidDatatypeException(
      CoderExceptionBundle.class,
      CoderExceptionBundle.IDATAXMLCODER_DECODING,
      "",
                subs);
  } // end try/catch

  return (Number)putHash(n, e);
    }

    /**
     * doRecordDecode - decode an IData object
     *
     * @param e element to decode into IData
     * @param withNames if true, decode a named record; otherwise
     * decode into a Vector
     * @param asClass name of class to create instead of IData object, if
     * null (and withNames is true), uses IData object
     * @return converted object
     * @exception IOException if an I/O error occurs decoding
     */
    private Object doRecordDecode(ElementNode e, boolean withNames, String asClass)
        throws IOException {
  if (name(e) == objectTag) {
      return getHash(e);
      } else  if (name(e) == nullTag) {
      return null;
  }

        IData idata=null;
        Object o, ret;

        if (withNames) {      // if it should hold names
      if (asClass == null ) {
    idata = IDataFactory.create();
    ret = idata;
      } else { // ret should be an object
          try { // getting a class
        Method meth;
        // Data parameter
        Class[] parmTypes = new Class[0];
        Object[] initArgs = new Object[0];

        Class clazz = loadClass(asClass);
        if (!IData.class.isAssignableFrom(clazz) && !IDataCodable.class.isAssignableFrom(clazz)
            && !Codable.class.isAssignableFrom(clazz) && !IDataPortable.class.isAssignableFrom(clazz))
      throw new ClassNotFoundException(asClass);

        if (Class.forName("com.wm.data.IData").isAssignableFrom(clazz)) {
            meth = clazz.getMethod("create", parmTypes);
            if (meth == null)
          throw new InvalidDatatypeException(
          CoderExceptionBundle.class,
          CoderExceptionBundle.IDATAXMLCODER_RECORDDECODE,
          "",
              asClass);

            // invoke the static create() factory
            ret = (IData)meth.invoke(null, initArgs);
        } else   // not an IData object
      ret = clazz.newInstance();
      } catch (Exception ex) {
      // process the abnormality
      String[] subs = {asClass, ex.toString()};
      throw new InvalidDatatypeException(
            CoderExceptionBundle.class,
            CoderExceptionBundle.IDATAXMLCODER_DECODING,
            "",
                    subs);
      } // end try/catch

      // determine what needs to be set
      if (ret instanceof IDataCodable) {
                    idata = IDataFactory.create();
        } else if (ret instanceof IData) {
                    idata = (IData)ret;
        } else if (ret instanceof Codable) {
                    idata = IDataFactory.create();
        } else if (ret instanceof IDataPortable) {
                    idata = IDataFactory.create();
      } else {  // cannot continue
          throw new InvalidDatatypeException(
          CoderExceptionBundle.class,
          CoderExceptionBundle.IDATAXMLCODER_DECODING_2,
          "",
                        asClass);
      }
      } // end if asClass == null
        } else {
      ret = new Vector();    // create the vector
        }

        Node node;
        List c = new List();
  try {
      // get all children elements
      for (node = e.getFirstChild(); node != null;
                 node = e.getNextSiblingOfChild(node)) {
    if (node.getNodeType() == 2) // element node
        c.addElement(node);
      }

      if (c != null) {  // if there are children
          IDataCursor cur = null;

          // go through children
    for (int i=0; i < c.size(); i++) {
        ElementNode ne = (ElementNode) c.elementAt(i);
        String nm; // name attribute of element
        Object v;  // value of element
        Name n = ne.getLocalName();

        if ( n != null ) {
          // get other attributes
                        nm = attribute(ne, nameName);
                        String cl = attribute(ne, javaClassName);

                        if (n == recordTag) { // IData is complex -- handle first
                            v = doRecordDecode(ne, true, cl);
                        } else if (n == idatacodableTag) {
                            v = doRecordDecode(ne, true, cl);
                        } else if (n == idataportableTag) {
                            v = doRecordDecode(ne, true, cl);
                        } else if (n == listTag) {
                            v = doRecordDecode(ne, false, null);
                        } else if (n == arrayTag) {
                            v = doArrayDecode(ne);
                        } else if (n == valueTag) {
                            v = doStringDecode(ne);
                        } else if (n == floatTag) {
                            v = doFloatDecode(ne);
                        } else if (n == doubleTag) {
                            v = doDoubleDecode(ne);
                        } else if (n == numberTag) {
                            v = doNumberDecode(ne);
                        } else if (n == booleanTag) {
                            v = doBooleanDecode(ne);
                        } else if (n == jbooleanTag) {
                            v = doJBooleanDecode(ne);
                        } else if (n == dateTag) {
                            v = doDateDecode(ne);
                        } else if (n == CharacterTag) {
                            v = doCharacterDecode(ne);
                        } else if (n == objectTag) {
                            v = getHash(ne);
                        } else if (n == byteTag) {
                            v = doBytesDecode(ne);
                        } else if (n == nullTag) {
                            v = null;
                        } else {
                            throw new InvalidDatatypeException(
                            CoderExceptionBundle.class,
                        CoderExceptionBundle.IDATAXMLCODER_DECODING_2,
                              "",
                            n.toString());
                        }

                        if (ret instanceof IData || // if record use names
                            ret instanceof IDataCodable ||
                            ret instanceof IDataPortable) {
                            if (cur == null) {
                                cur = idata.getCursor();
                                cur.last();
              }

                            if (nm != null)
                  cur.insertAfter(XMLCoderHelper.decodeString(nm), v);
                            else
                                cur.insertAfter("", v);
                        } else if (ret instanceof Vector) {
                            ((Vector<Object>)ret).addElement(v);
                        } else if (ret instanceof Codable) {
                            ((Codable)ret).setValue(nm, v);
            }
        }

        // get rid of previous cursor if used
        if (cur != null) {
                        cur.destroy(); // clean up
                        cur = null;
                    }
    } // end for

    if (ret instanceof IDataCodable) {
        ((IDataCodable)ret).setIData(idata);
    } else if (ret instanceof IDataPortable) {
        ((IDataPortable)ret).setFromData(idata);
    }
      } // end if c != null
  } catch (WMDocumentException ex) {
                String[] parms = { ex.toString() };
                JournalLogger.log(8, JournalLogger.FAC_CODER, JournalLogger.WARNING, parms);
  } // end try/catch

  o = putHash(ret, e);
  return o;
    }

    /**
     * doStringDecode - decode the string into a field
     *
     * @param ne ElementNode containing the string to decode
     * @return decoded java.lang.String object
     */
    private String doStringDecode(ElementNode ne) throws IOException, WMDocumentException {
  return (String)putHash(ne.getText(), ne);
    }

    /**
     * encode the incoming IData as XML into the output stream.
     * The coder flushes but does not close the stream
     *
     * @param os an output stream to write encoded data
     * @param data IData object to be encoded
     * @exception IOException if an I/O error occurs during encoding
     * @exception InvalidDatatypeException if an invalid datatype is
     * detected during encoding
     */
    public void encode(OutputStream os, IData data)
        throws IOException, InvalidDatatypeException {
  cVersion = IDataXMLCoder.version;
        first = true;
        hash = new Hashtable();

  if (data == null)
      data = IDataFactory.create();

  Writer stream = new BufferedWriter(new OutputStreamWriter(os, "UTF8"));
  stream.write(getHeader());
  doEncode(stream, null, data);
  stream.write(getFooter());
  stream.flush();
    }

    /**
     * getContentType - returns the content type for the
     * encoded data -- useful for determining how to write the
     * encoded content
     *
     * @return MIME content type of the encoded data
     */
    public String getContentType() {
        return ctype;
    }

    /**
     * getFooter - return the footer for the document
     *
     * @return footer comprised of the name of the root data object,
     * which is in XML-compliant form
     */
    private String getFooter() {
  return Strings.cat("</", rootTag.toString(), ">\n");
    }

    /**
     * getHash - get the object referenced by the idref attribute of the
     * specified element node
     *
     * @param e element node holding the idref attribute
     * @return the referenced object, or null if not known
     */
    private Object getHash(ElementNode e) {
        String oid = attribute(e, idrefName);
  return hash.get(oid);
    }

    /**
     * getHeader - return the complete header for the document
     *
     * @return header for document, which includes the name of
     * the root data object (must be in XML-compliant form)
     */
    private String getHeader() {
  return Strings.cat(useXMLHeader ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" : "",
                           "\n\n<",
                           rootTag.toString(),
                           " ",
                           versionName.toString(),
                           "=\"",
                           Double.toString(IDataXMLCoder.version) + "\">\n");
    }

    /**
     * inHash - if object ids are used and the object has already been
     * encoded, write a reference to it instead; otherwise register
     * the object with a new id.
     *
     * @param stream Writer to accept the reference element
     * @param o object to look up in the Hashtable</p>
     * @param name name attribute for the reference element
     * @return true if a reference was written, false otherwise
     * @exception IOException if an I/O error occurs during encoding
     */
    private boolean inHash(Writer stream, Object o, String name)
        throws IOException {
  if (useOIDs && o != null) {
      Integer wo = (Integer) hash.get(o);

      if (wo == null) {   // if not already encoded
          wo = (Integer)hash.put(o, new Integer(nextID++));
    return false;
      }

      // write the special tags
      stream.write(Strings.cat(
              pad(nest+1),
              new StringBuffer("<").append(objectTag.toString()).toString(),
              attrEncode( Name.create("idref").toString(), wo.toString() ),
              attrEncode( Name.create("name").toString(), name ),
              CLOSE_TAG,
              pretty ? "\n" : ""));
      return true;
  }
  return false;
    }

    /**
     * Loads the named class through the class loader set by
     * setClassLoader, or through Class.forName if none is set.
     *
     * @param cname String object containing the fully qualified
     * class name to load</p>
     * @return Class object for use, having been loaded
     * @exception ClassNotFoundException if the class could not be
     * loaded
     */
    private Class loadClass(String cname) throws ClassNotFoundException {
  Class clazz = null;

        if (cloader == null)
            clazz = Class.forName(cname, false, IDataXMLCoder.class.getClassLoader());
        else
      clazz = cloader.loadClass(cname);

        return clazz;
    }

    /**
     * test to make sure encoding and decoding of a binary object
     * works properly
     *
     * @param args parameters to main; not used at this time
     * @exception Exception if any problem occurs
     */
    public static void main(String[] args) throws Exception {
        IDataXMLCoder c = new IDataXMLCoder();
  Values v = new Values();
  byte[] bytes = new byte[255];
  for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte)(-128 + i);

  v.put("bytes", bytes);

  ByteOutputBuffer os = new ByteOutputBuffer();
  c.encode(os, v);

  InputStream is = new ByteArrayInputStream(os.toByteArray());
  IData id = c.decode(is);

  Values out = Values.use(id);
  byte[] bout = (byte[])out.get("bytes");

  // test
        boolean bad = false;
        for (int i = 0; i < bytes.length; i++) {
      if (bout[i] != bytes[i]) {
    System.out.println("bytes[" + i + "] bad:" + bytes[i] +
           " output:" + bout[i]);
    bad = true;
      } else
    System.out.println("bytes[" + i + "] good:" + bytes[i]);
  }

  if (bad)
      System.out.println("bad!");
    }

    /**
     * name - get the Name from the node
     *
     * @param e node to extract name from
     * @return tag as a Name
     */
    private Name name(ElementNode e) {
        return e.getLocalName(); // may be multiple tag, but select local name
    }

    /**
     * openTag - Given the object and the name, assemble the opening
     * tag, handling pretty print and return the constructed
     * string.  As a side effect, this routine increments the nest
     * level and, if object ids are used, assigns an id to the object.
     *
     * @param type tag type
     * @param name name to give the object -- omitted if null
     * @param o object to be encoded in the tag
     * @param javaclass name of java class to record in the tag, or null
     * @return String object containing the constructed open
     * tag ready for appending to a data stream (usually)
     */
    private String openTag(Name type, String name, Object o,
               String javaclass) {
  String depth = null;
  String subtype = null;
  String oid = null;
  boolean value = false;

  if (useOIDs) {
            // get the object ID, assigning a new one if this object
            // has not been seen yet
      Integer i = (Integer) hash.get(o);
      if (i == null) {
          i = new Integer(nextID++);
          hash.put(o, i);
      }
      oid = i.toString();
        }

        // set some quick parameters for this object
        if (o instanceof String) {
            value = true;
        } else if (o instanceof String[]) {
    subtype = valueTag.toString();
    depth = "1";
        } else if (o instanceof String[][]) {
    subtype = valueTag.toString();
    depth = "2";
        } else if (o instanceof IDataCodable[]) {
            subtype = idatacodableTag.toString();
    depth = "1";
        } else if (o instanceof IDataPortable[]) {
            subtype = idataportableTag.toString();
    depth = "1";
        } else if (o instanceof IData[]) {
            subtype = recordTag.toString();
    depth = "1";
        } else if (o instanceof Object[]) {    // array form
            // determine whether all elements share one class
            int len = ((Object[])o).length;
            boolean isAllNull = true;  // set to false if anything is non-null
            boolean same = true;

      // if an object array
            Class firstNonNullClass = Object.class;

      // find the class of the first non-null element
      for (int i=0; i < len; i++) {
        if (((Object[])o)[i] != null) {
      firstNonNullClass = ((Object[])o)[i].getClass();
          isAllNull = false;
      break;  // got it -- quit
      }
      }

      // run through and see if all objects at least use this non-Object type)
      if (firstNonNullClass !=  Object.class) {
          for (int i=0; i < len; i++) {
        if (((Object[])o)[i] != null) {
      same = firstNonNullClass.isInstance(((Object[])o)[i]);
            if (same == false)
          break;
      }
      }
      } else if (isAllNull) { // are all objects null?
        // let's then convert to whatever the element type is
        Class componentType = o.getClass().getComponentType();
        if (componentType.isArray())
            same = false;
        else
            firstNonNullClass = componentType;
      } else
    same = false;

      if (!same) {
    subtype = objectTag.toString();
    depth = "1";
      } else if (o instanceof Boolean[] ||
           o instanceof Character[] ||
           o instanceof java.util.Date[] ||
           o instanceof Number[] ||
           o instanceof Vector[] ) {
    subtype = objectTag.toString();
    depth = "1";
    try {
        javaclass = firstNonNullClass.getName();
    } catch (Exception e) {
        javaclass = null;
    }
      } else subtype = (firstNonNullClass == String.class || isAllNull ? valueTag : objectTag).toString();
      depth = "1";
  } else if (o instanceof java.lang.Number) {
      subtype = o.getClass().getName();
      value = true;
  } else if (o instanceof MBoolean) {
      value = true;
  } else if (o instanceof Boolean) {
      value = true;
  } else if (o instanceof Date) {
      value = true;
  } else if (o instanceof Character) {
            value = true;
  } else if (o instanceof GregorianCalendar) {
            value = true;
        }

        String tag = Strings.cat(type.toString(),
               attrEncode(nameName.toString(), name),
               attrEncode(typeName.toString(), subtype),
               attrEncode(depthName.toString(), depth),
               attrEncode(idName.toString(), oid),
               attrEncode(javaClassName.toString(), javaclass));

        return Strings.cat(
      pretty ? pad(++nest) : "",
      "<", tag,
            ">",
      pretty && !value ? "\n" : "");
    } // end method openTag

    /**
     * returns the pad string of an indicated size.  Used in
     * formating XML output
     *
     * @param len nest level to pad for
     * @return a string of two spaces per level, unless 'pretty' has
     * been disabled, in which case an empty string is returned
     */
    String pad(int len) {
  if (!pretty) {
      return "";
  }

  StringBuffer sb = new StringBuffer();
  for (int i = 0; i < len; i++) {
      sb.append("  ");
  }
  return sb.toString();
    }

    /**
     * putHash - add object into the Hashtable
     *
     * @param o root object containing the information to encode the XML record
     * for
     * @param e ElementNode which is the recipient of the object that
     * will be put into the hashtable
     * @return the passed object, to allow single-pass functions</p>
     */
    private Object putHash(Object o, ElementNode e) {
        if (useOIDs && o != null) {
  String oid = attribute(e, idName);

  // write the hash in correct form
  if (oid != null)
      hash.put(oid, o);
  }
  return o;
    }

    /**
     * Set the content type.  See getContentType.  Defaults to "text/xml"
     *
     * @param ctype MIME content type for data at pass
     */
    public void setContentType(String ctype) {
        this.ctype = ctype;
    }

    /**
     * setIgnoreInvalid - instead of throwing an exception if an invalid type
     * is received on encoding, ignore it by not adding it to the XML
     *
     * @param ignore if true, ignores any invalid datatypes encountered
     * during encoding
     */
    public void setIgnoreInvalid(boolean ignore) {
        this.ignoreInvalid = ignore;
    }

    /**
     * setUseOIDs - setting to indicate IDs and ID Refs should be used (or not)
     * in encoding/decoding.  Defaults to false.
     *
     * @param use if true, indicates that object IDs should be used
     */
    public void setUseOIDs(boolean use) {
        this.useOIDs = use;
    }

    /**
     * setUseXMLHeader - setting to indicate if the
     * HEADER form of XML should be used
     * ({@code<?xml version="1.0" encoding="UTF-8"?>}).  Defaults to true.
     *
     * @param use if true, uses the XML header, otherwise it omits the header
     */
    public void setUseXMLHeader(boolean use) {
  useXMLHeader = use;
    }

} // end class IDataXMLCoder
