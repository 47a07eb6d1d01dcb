/*
 * Turns a Values tree, along with IData, Codable objects, vectors, arrays and scalars, into an XML
 * document, and rebuilds a Values tree from such a document. encode writes a header whose root
 * element carries a version attribute, then doEncode walks the data recursively and takes each
 * tag's text from openTag and closeTag, which share the nest counter that sets indentation. decode
 * finds the root element, reads its version, and hands the root to doRecordDecode, which
 * dispatches each child by element name to doArrayDecode or to a type-specific decoder. When
 * useOIDs is set, a shared hash table maps objects to integer ids while encoding, so repeated
 * objects become object elements with an idref, and maps id strings to decoded objects while
 * decoding, so those idrefs resolve. Each encode or decode call replaces the table, and encode
 * resets first, so one instance should handle one document at a time.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Base64;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.resources.CoderExceptionBundle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class XMLCoder extends Coder
{
	/**
	 * getHeader writes this as the root element's version attribute, and decode reads it back into
	 * cVersion, using 1 when the attribute is absent.
	 */
	static final double version = 2;             // document format version
	/**
	 * Decoding compares element names with these constants using ==, so parsed names must resolve
	 * to these same Name instances.
	 */
	static Name recordTag = Name.create("record");// document element tags
	static Name arrayTag = Name.create("array");
	static Name floatTag = Name.create("float");
	static Name doubleTag = Name.create("double");
	static Name numberTag = Name.create("number");
	static Name dateTag = Name.create("date");
	static Name CharacterTag = Name.create("Character");
	static Name BooleanTag = Name.create("Boolean");
	static Name valueTag = Name.create("value");
	static Name listTag = Name.create("list");
	static Name nullTag = Name.create("null");
	static Name byteTag = Name.create("byte");
	static Name objectTag = Name.create("object");
	/**
	 * This is static, so every constructor overwrites it for all instances; encode uses it as the
	 * writer charset when useUTF8 is false.
	 */
	static String fileEncoding = System.getProperty("file.encoding");
	/**
	 * Defaults to "Values"; decode skips top-level nodes until it finds one with this local name,
	 * so encoder and decoder must use the same tag.
	 */
	Name rootTag;	                      // document element tag
	String ctype = "text/xml";		              // content type
	boolean pretty = true;		              // make it look pretty
	boolean useOIDs = false;	              // use OIDs
	boolean useXMLHeader = true;	              // use XML document header
	/**
	 * The first Values that doEncode reaches is written without a record tag because the root
	 * element already encloses its fields.
	 */
	boolean first = true;	                  // first record?
	/**
	 * When true, unsupported types are skipped and nothing is written for them; when false,
	 * doEncode throws.
	 */
	boolean ignoreInvalid = true;	          // ignore invalid data types
	boolean useUTF8 = false;		      // use UTF8 encoding for port XML documents
	/**
	 * While encoding, holds object to Integer id; while decoding, holds id attribute string to
	 * decoded object.
	 */
	Hashtable hash;		                      // various
	/**
	 * Only hash is reset by encode, so ids keep counting upward across encode calls on one
	 * instance.
	 */
	int nextID = 0;		                      // various
	/**
	 * openTag increments this only when pretty is set, while closeTag always decrements it; pad
	 * ignores the value when pretty is off.
	 */
	int nest = 0;		                      // block nesting counter
	double cVersion;		                  // current document's version
	/**
	 * These match what Double.toString and Float.toString print for non-finite values, so doEncode
	 * output reaches the matching branches in doDoubleDecode and doFloatDecode.
	 */
	public final static String NUMBER_NAN = "NaN";

	public final static String NUMBER_NEGATIVE_INFINITY = "-Infinity";

	public final static String NUMBER_POSITIVE_INFINITY = "Infinity";

	/**
	 * XMLCoder Constructor
	 */
	public XMLCoder() {
        // Defaults to UTF-8 output with an encoding-declaring XML header.
        this(true);
	}

	/**
	 * XMLCoder Constructor
	 */
	public XMLCoder(boolean utf8) {
        setRootTag("Values");
        useUTF8 = utf8;
        // Replaces the value read from the system property for every instance, since the field is
        // static.
        fileEncoding = EncUtil.getFileEncoding();
	}

	String attribute(ElementNode e, String attr) {
		return e.getAttributeValue(null, Name.create(attr));
	}

	/**
	 * Collects the element children (node type 2) of e, then keeps those that match the requested
	 * tag, plus null and object placeholders; when objectTag is requested, every named element is
	 * kept. For example, requesting value from children value, record, null returns the value and
	 * null elements and silently drops the record.
	 */
	ElementNode[] children(ElementNode e, Name type) throws WMDocumentException {
		List v = new List();
		List c = new List();

		Node node = e.getFirstChild();
		for (node = e.getFirstChild(); node != null;
				node = e.getNextSiblingOfChild(node)) {
			// node type 2: element
			if (node.getNodeType() == 2)
				v.addElement(node);
		}

		for (int i = 0; i < v.size(); i++) {
			ElementNode ne = (ElementNode)v.elementAt(i);
			Name n = name(ne);
			if (type == objectTag && n != null)
				c.addElement(ne);
			else if (n == type || n == nullTag || n == objectTag)
				c.addElement(ne);
		}

		ElementNode ret[] = new ElementNode[c.size()];
		c.copyInto(ret);
		return ret;
	}

	String closeTag(Name type) {
		return closeTag(type, pretty);
	}

	/**
	 * Scalar tags pass pad=false because their text sits on the opening tag's line; the decrement
	 * undoes openTag's increment.
	 */
	String closeTag(Name type, boolean pad) {
		String s = Strings.cat((pad? pad(nest) : ""),
			"</", type.toString(), ">", (pretty? "\n" : ""));
		nest--;
		return s;
	}

	/**
	 * Works like decode(InputStream) but on an already parsed Document.
	 */
	public Values decode(Document doc) throws IOException, InvalidDatatypeException {
		hash = new Hashtable();
		Node root;
		try {
			root = doc.getFirstChild();
			if (root == null)
				throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.XMLCODER_ROOTFULL, "");
			// Top-level siblings such as comments are skipped. If none has the root tag, the
			// exception reports the expected name, the last name seen and that node's text.
			while (rootTag != root.getLocalName()) {
				Node newRoot = doc.getNextSiblingOfChild(root);
				if (newRoot == null) {
					String[] subs = {rootTag.toString(), ((root.getLocalName()==null)?"null":root.getLocalName().toString()), root.toString()};
					throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.XMLCODER_ROOTTAG, "", subs);
				}
				root = newRoot;
			}
			String sVersion = root.getAttributeValue(null, Name.create("version"));

			if (sVersion == null)
				cVersion = 1;
			else
				cVersion = (new Double(sVersion)).doubleValue();
		}
		catch (WMDocumentException e) {
			throw new InvalidDatatypeException(e.toString());
		}

		// The root element itself is decoded as a named record, which matches the encoder writing
		// the top Values without a record tag.
		return (Values)doRecordDecode((ElementNode)root, true, null);
	}

	public Values decode(InputStream is) throws IOException, InvalidDatatypeException {
		hash = new Hashtable();
                Document doc = null;
		Node root;
			
		try {
			/* Work out the document encoding on our own from the
			 * xml decl before handing the stream to the parser.
			 */
			byte[] b = new byte[64];
			is = new java.io.BufferedInputStream (is, 64);

			// read the first 64 bytes of the document
			is.mark(64);
			int i = is.read(b);
			is.reset();

			String encoding = null;
			// An empty stream returns -1, so encoding stays null and the default below applies.
			if (i > 0) {

				/* for the beginning of the document, set the encoding to 8859_1
				 * just so we can read the document encoding attribute in the xml decl */

				String hdr = new String(b, 0, i, "8859_1");
				encoding = EncUtil.getDocEncoding (hdr.toCharArray(), true);
			}
			if (encoding == null) {
				encoding = "UTF8";
			} else {
				// Converts the XML encoding name from the declaration into the Java charset name
				// the parser expects.
				encoding = EncodingNames.getJavaName(encoding);
			}
			doc = new Document(is, null, encoding, false, true);

			root = doc.getFirstChild();
			if (root == null)
				throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.XMLCODER_ROOTFULL, "");
			while (rootTag != root.getLocalName()) {
				Node newRoot = doc.getNextSiblingOfChild(root);
				if (newRoot == null) {
					String[] subs = {rootTag.toString(), ((root.getLocalName()==null)?"null":root.getLocalName().toString()), root.toString()};
					throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.XMLCODER_ROOTTAG, "", subs);
				}
				root = newRoot;
			}
			String sVersion = root.getAttributeValue(null, Name.create("version"));

			if (sVersion == null)
				cVersion = 1;
			else
				cVersion = (new Double(sVersion)).doubleValue();
		}
		catch (WMDocumentException e) {
			throw new InvalidDatatypeException(e.toString());
		}
		return (Values)doRecordDecode((ElementNode)root, true, null);
	}

	/**
	 * Reads the array's element tag from the type attribute and its nesting from depth, which
	 * defaults to 1; an array with no type attribute decodes to null.
	 */
	public Object doArrayDecode(ElementNode e) throws IOException, WMDocumentException {
		if (name(e) == objectTag) return getHash(e);

		if (name(e) == nullTag) return null;

		String t = attribute(e, "type");
		String d = attribute(e, "depth");

		if(t==null) return null;

		int depth = (d != null)? Integer.parseInt(d) : 1;
		String javaclass = attribute(e, "javaclass");
		Name type = Name.create(t);

		return doArrayDecode(e, type, depth, javaclass);
	}

	/**
	 * Recursive worker: for depth 2 each child is itself an array element decoded at depth 1 with
	 * the same type and javaclass.
	 */
	public Object doArrayDecode(ElementNode e, Name type, int depth, String javaclass) throws IOException, WMDocumentException {
		if (name(e) == objectTag) return getHash(e);

		// Captured before the loop because, for object arrays, type is overwritten with each
		// item's tag.
		boolean objectType = (type == objectTag);

		ElementNode[] c = children(e, (depth > 1)? arrayTag : type);
		if(c == null) return null;

		Object[] co;

		// Picks the result array's class: depth 2 gives String[][], value gives String[], object
		// gives an array of javaclass (or Object[] if that class cannot be loaded), and any other
		// type gives Values[].
		if (depth == 2)
			co = new String[c.length][];
		else if (type == valueTag)
			co = new String[c.length];
		else if (type == objectTag) {
			if (javaclass == null) {
				co = new Object[c.length];
			} else {
				try {
					// Loads the class without initializing it, through this class's loader; any
					// failure falls back to Object[].
					co = (Object[])Array.newInstance(Class.forName(javaclass, false, XMLCoder.class.getClassLoader()), c.length);
				} catch (Exception ex) {
					co = new Object[c.length];
				}
			}
		} else
			co = new Values[c.length];

		for (int i = 0; i < c.length; i++) {
			ElementNode ne = c[i];

			if (name(ne) == objectTag) {
				co[i] = getHash(ne);
			} else if (name(ne) == nullTag) {
				co[i] = null;
			} else if (depth > 1) {
				co[i] = doArrayDecode(ne, type, depth - 1, javaclass);
			} else {
				// In object arrays each item carries its own tag, so the decoder is chosen per
				// element.
				if (objectType) type = name(ne);

				if (type == valueTag) {
					if (name(ne) != nullTag)
						co[i] = doStringDecode(ne);
				}
				else if (type == recordTag)
					co[i] = (Values)doRecordDecode(ne, true, null);

				else if (type == listTag)
					co[i] = (Vector)doRecordDecode(ne, false, null);

				else if (type == floatTag)
					co[i] = doFloatDecode(ne);

				else if (type == doubleTag)
					co[i] = doDoubleDecode(ne);

				else if (type == numberTag)
					co[i] = doNumberDecode(ne);

				else if (type == BooleanTag)
					co[i] = doBooleanDecode(ne);

				else if (type == CharacterTag)
					co[i] = doCharacterDecode(ne);

				else if (type == dateTag)
					co[i] = doDateDecode(ne);

				else
					co[i] = null;
			}
		}

		// Every path ends in putHash, which registers the finished array under e's id attribute
		// when useOIDs is set and returns it unchanged.
		if (depth == 2) {
			if (type == valueTag)
				return putHash((String[][])co, e);
		}
		else if (objectType) {
			/* do nothing */
		}
		else if (type == valueTag) {
			return putHash((String[])co, e);
		}
		else if (type == recordTag) {
			return putHash((Values[])co, e);
		}
		return putHash(co, e);
	}

	/**
	 * Boolean(String) yields true only for "true", ignoring case, so text such as "yes" decodes to
	 * false rather than failing.
	 */
	public Boolean doBooleanDecode(ElementNode e)
	    throws IOException {

	    Boolean b = null;

	    try {

	        b = new Boolean(e.getText());

	    }
	    catch (Throwable t) {

                throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING_1, "", t.toString());
	    }

	    return (Boolean) putHash(b, e);
	}

	/**
	 * The element text is Base64, which doEncode writes for byte[]; the id, if any, is registered
	 * against the text by doStringDecode.
	 */
	private Object doBytesDecode(ElementNode ne) throws IOException, WMDocumentException {
		byte[] b = null;

		String tmp = null;
		tmp = doStringDecode(ne);
		b=tmp.getBytes();
		b = Base64.decode(b);

		return b;
	}

	public Character doCharacterDecode(ElementNode e)
	    throws IOException {

	    Character C = null;

	    try {

	        // Only the first character is kept; empty text makes charAt throw, which is rethrown
	        // as InvalidDatatypeException.
	        C = new Character(e.getText().charAt(0));

	    }
	    catch (Throwable t) {

                throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING_1, "", t.toString());
	    }

	    return (Character) putHash(C, e);
	}

	public Date doDateDecode(ElementNode e)
		throws IOException {

		Date dt = null;

		try {
			// Sat Apr 29 20:34:45 UTC 2000
			String format = "EEE MMM dd HH:mm:ss z yyyy";
			// This pattern matches Date.toString, which doEncode writes. Locale.US keeps day and
			// month names parseable whatever the default locale.
			SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);

			Object[] sig = new Object[1];
			sig[0] = e.getText();

			dt = df.parse((String) sig[0]);

		}
		catch (Exception e1) {

			throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING_2, "", "date");
		}

		return (Date) putHash(dt, e);
	}

	private Number doDoubleDecode(ElementNode e) throws IOException {
		// The type attribute is used only in the error message.
		String type = attribute(e, "type");
		Number n;
		try {
			String doubleStr = e.getText();
			if (doubleStr.equals(XMLCoder.NUMBER_NAN)) {
				n = new Double(Double.NaN);
			} else if (doubleStr.equals(XMLCoder.NUMBER_NEGATIVE_INFINITY)) {
				n = new Double(Double.NEGATIVE_INFINITY);
			} else if (doubleStr.equals(XMLCoder.NUMBER_POSITIVE_INFINITY)) {
				n = new Double(Double.POSITIVE_INFINITY);
			} else {
				n = new Double(doubleStr);
			}
		}
		catch (Exception ex) {
			String subs[] = {type, ex.toString()};
			throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING, "", subs);
		}
		return (Number)putHash(n, e);
	}

	@SuppressWarnings("unchecked")
	void doEncode(Writer stream, String name, Object data) throws IOException {

		boolean doTag;
		// check to see if it's already encoded
		if (inHash(stream, data, name)) return;

		name = XMLCoderHelper.encodeString(XMLCoderHelper.encodeString(name)); // key, then its ampersands for the XML attribute

		// No openTag is called here, so a null value leaves nest unchanged.
		if (data == null) {

			stream.write(Strings.cat(pad(nest + 1), "<", nullTag.toString(),
				((name != null)? Strings.cat(" name=\"", name, "\"") : ""), "/>",
				(pretty? "\n" : "")));
			return;
		}

		// Unwrapping runs in this order: ValuesCodable to its Values, StringCodable to its value,
		// then IData-like objects to Values unless the object is itself Codable.
		if (data instanceof ValuesCodable)
			data = ((ValuesCodable)data).getValues();

		if (data instanceof StringCodable)
			data = ((StringCodable)data).getValue();

		// if Codable, _don't_ wrap in Values
		if (!(data instanceof Codable) && !(data instanceof ValuesCodable)){
			// convert IDataCodable, IData or IDataPortable to Values
			if (data instanceof IDataCodable)
				data = Values.use(((IDataCodable)data).getIData());
			else if (data instanceof IData)
				data = Values.use((IData)data);
			else if (data instanceof IDataPortable)
				data = Values.use(((IDataPortable)data).getAsData());
		}

		if (data instanceof Values) {
			// After encode clears first, only the top-level Values skips its record tag; every
			// nested Values gets one carrying its class name.
			doTag = !first;
			first = false;

			if (doTag) stream.write(openTag(recordTag, name, data, data.getClass().getName()));

			IData idata = ((Values)data).getIData();

			for (IDataCursor cur=idata.getCursor(); cur.next(); ) {
				String k = cur.getKey();
				Object v = cur.getValue();

				// wrap IDatas values in Values
				v = Values.wrapIData(v);
				doEncode(stream, k, v);
			}

			if (doTag) stream.write(closeTag(recordTag));

			return;
		}

		if (data instanceof Codable) {
			// The class name goes into javaclass so doRecordDecode can instantiate the Codable
			// again from its asClass argument.
			stream.write(openTag(recordTag, name, data, data.getClass().getName()));

			String[] k = ((Codable)data).getValueKeys();
			for (int i = 0; i < k.length; i++)
				doEncode(stream, k[i], ((Codable)data).getValue(k[i]));
			stream.write(closeTag(recordTag));

			return;
		}

		// List items carry no names; doRecordDecode with withNames=false rebuilds them into a
		// Vector.
		if (data instanceof Vector) {
			stream.write(openTag(listTag, name, data, null));

			for (int i = 0; i < ((Vector) data).size(); i++)
				doEncode(stream, null, ((Vector)data).elementAt(i));

			stream.write(closeTag(listTag));

			return;
		}

		if (data instanceof Float) {
			stream.write(openTag(floatTag, name, data,null));
			stream.write(((Float)data).toString());
			stream.write(closeTag(floatTag,false));
		} else if (data instanceof Double) {
			stream.write(openTag(doubleTag, name, data,null));
			stream.write(((Double)data).toString());
			stream.write(closeTag(doubleTag, false));
		} else if (data instanceof Number) {
			stream.write(openTag(numberTag, name, data, null));
			stream.write(((Number)data).toString());
			stream.write(closeTag(numberTag, false));
		} else if (data instanceof Date) {
			stream.write(openTag(dateTag, name, data, null));
			stream.write(((Date)data).toString());
			stream.write(closeTag(dateTag, false));
		} else if (data instanceof Character) {

			stream.write(openTag(CharacterTag, name, data, null));

			Character Cha = (Character)data;

			// Only these three characters are escaped, because text content does not require
			// escaping quotes.
			int ch = Cha.charValue();
			if (ch == '<') {
				stream.write("&lt;");
			} else if (ch == '>') {
				stream.write("&gt;");
			} else if (ch == '&') {
				stream.write("&amp;");
			} else {
				stream.write(Cha.toString());
			}

			stream.write(closeTag(CharacterTag, false));

		} else if (data instanceof Boolean) {
			stream.write(openTag(BooleanTag, name, data, null));
			stream.write(((Boolean)data).toString());
			stream.write(closeTag(BooleanTag, false));
		} else if (data instanceof String) {
			stream.write(openTag(valueTag, name, data, null));

			String dStr = (String)data;
			int ch;
			int iLength = dStr.length();

			for (int i=0; i<iLength; i++) {
				ch = (int)dStr.charAt(i);
				if (ch == '<') {
					stream.write("&lt;");
				} else if (ch == '>') {
					stream.write("&gt;");
				} else if (ch == '&') {
					stream.write("&amp;");
				} else {
					stream.write(ch);
				}
			}

			stream.write(closeTag(valueTag, false));

		} else if (data instanceof byte[]) {
			// byte[] is not an Object[], so openTag ends the open tag with a newline and this
			// closing tag is padded onto its own line.
			stream.write(openTag(byteTag, name, data, null));

			byte[] ba = (byte [])data;

			byte[] ba2= null;
			ba2 = Base64.encode(ba, false);

			String tmp = new String(ba2);
			stream.write(tmp);
			stream.write(closeTag(byteTag));

		} else if (data instanceof Object[]) {
			// openTag inspects the runtime array class and its elements to write the type and
			// depth attributes that doArrayDecode relies on.
			stream.write(openTag(arrayTag, name, data, null));

			Object[] oArray = (Object[])data;
			int iLength = oArray.length;

			for (int i=0; i<iLength; i++) {
				doEncode(stream, null, oArray[i]);
			}

			stream.write(closeTag(arrayTag));

		} else {
			// This is reached for every type not handled above; with ignoreInvalid set, nothing is
			// written.
			if (!ignoreInvalid)
				throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_ENCODING, "", data.getClass().getName());
		}

	}

	private Number doFloatDecode(ElementNode e) throws IOException {
		String type = attribute(e, "type");
		Number n;
		try {
			String floatStr = e.getText();
			if (floatStr.equals(XMLCoder.NUMBER_NAN)) {
				n = new Float(Float.NaN);
			} else if (floatStr.equals(XMLCoder.NUMBER_NEGATIVE_INFINITY)) {
				n = new Float(Float.NEGATIVE_INFINITY);
			} else if (floatStr.equals(XMLCoder.NUMBER_POSITIVE_INFINITY)) {
				n = new Float(Float.POSITIVE_INFINITY);
			} else {
				n = new Float(floatStr);
			}
		}
		catch (Exception ex) {
			String subs[] = {type, ex.toString()};
			throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING, "", subs);
		}
		return (Number)putHash(n, e);
	}

	/**
	 * The type attribute names the class, which is tried in java.lang first and then java.math,
	 * and built with its String constructor. For example, "Integer" with text 42 gives Integer 42.
	 * "BigDecimal" fails in java.lang and loads from java.math. "String" builds a String whose
	 * Number cast throws, and that is rethrown as DECODING_2.
	 */
	public Number doNumberDecode(ElementNode e) throws IOException {
		String type = attribute(e, "type");
		Number n;
		//try it as a java.lang type first, then as a BigDecimal / BigInteger
		Class cl =null;
		try {
			cl = Class.forName("java.lang." + type);
		} catch (Exception e1) {
		}
		try {
			Class cs[] = {Class.forName("java.lang.String")};
			if (cl==null) {
				cl = Class.forName("java.math." + type);
			}
			Constructor cn = cl.getConstructor(cs);

			Object[] sig = new Object[1];
			sig[0] = e.getText();

			n = (Number) cn.newInstance(sig);
		}
		catch (Exception e1) {
			throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING_2, "", type);
		}
		return (Number)putHash(n, e);
	}

	/**
	 * withNames=true builds a Values, or an instance of asClass after Coder.getEquiv maps the
	 * name, which must be Codable and need no arguments to construct; withNames=false builds a
	 * Vector.
	 */
	public Object doRecordDecode(ElementNode e, boolean withNames, String asClass)
			throws IOException {

		if (name(e) == objectTag) return getHash(e);

		Object ret;

		if (withNames) {
			if (asClass == null)
				ret = new Values();
			else try {
				asClass = Coder.getEquiv(asClass);
				Class recordClass = Class.forName(asClass, false, XMLCoder.class.getClassLoader());
				if (!Codable.class.isAssignableFrom(recordClass)) {
					throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING_2, "", asClass);
				}
				// Any failure to load or construct the class, including the Codable check just
				// above, is rethrown with the class name.
				ret = recordClass.newInstance();
			} catch (Exception ex) {
					throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING_2, "", asClass);
			}
		} else {
			ret = new Vector();
		}

		List c = new List();
		try {
			Node node = e.getFirstChild();
			IDataCursor cur = null;
			for (node = e.getFirstChild(); node != null;
					 node = e.getNextSiblingOfChild(node)) {
				// node type 2: element
				if (node.getNodeType() == 2)
					c.addElement(node);
			}
			if (c != null) {
				if (ret instanceof Values)
					cur = ((Values)ret).getIData().getCursor();

				for (int i = 0; i < c.size(); i++) {
					ElementNode ne = (ElementNode)c.elementAt(i);
					// Nodes without a local name are skipped; every other element is decoded by
					// its tag, and an unknown tag throws.
					Name n = ne.getLocalName();
					Object v;
					if (n != null) {
						String nm = attribute(ne, "name");
						String cl  = attribute(ne, "javaclass");
                                                if (n == recordTag)
							v = doRecordDecode(ne, true, cl);
						else if (n == listTag)
							v = doRecordDecode(ne, false, null);
						else if (n == arrayTag)
							v = doArrayDecode(ne);
						else if (n == valueTag)
							v = doStringDecode(ne);
						else if (n == floatTag)
							v = doFloatDecode(ne);
						else if (n == doubleTag)
							v = doDoubleDecode(ne);
						else if (n == numberTag)
							v = doNumberDecode(ne);
						else if (n == dateTag)
							v = doDateDecode(ne);
						else if (n == BooleanTag)
							v = doBooleanDecode(ne);
						else if (n == CharacterTag)
							v = doCharacterDecode(ne);
						else if (n== byteTag) {
							v = doBytesDecode(ne);
						} else if (n == objectTag) {
							v = getHash(ne);
						} else if (n == nullTag) {
							v = null;
						} else {
							throw new InvalidDatatypeException(CoderExceptionBundle.class, CoderExceptionBundle.IDATAXMLCODER_DECODING_2, "", n.toString());
						}

						// Appending through one cursor keeps document order; an element without a
						// name attribute is stored under the key "".
						if (ret instanceof Values) {
							if (nm != null)
								cur.insertAfter(XMLCoderHelper.decodeString(nm), v);
							else
								cur.insertAfter("", v);
						} else if (ret instanceof Vector) {
							((Vector)ret).addElement(v);
						} else if (ret instanceof Codable) {
							((Codable)ret).setValue(nm, v);
						}
					}
				}
			}
		} catch(WMDocumentException e1) {
		}

		return putHash(ret, e);
	}

	public String doStringDecode(ElementNode e) throws IOException, WMDocumentException {
		return (String)putHash(e.getText(), e);
	}

	/**
	 * A null argument becomes an empty Values, so the output still has a root element; the stream
	 * is flushed but not closed, so the caller still owns it.
	 */
	public void encode(OutputStream os, Values data) throws IOException,
			InvalidDatatypeException {

		cVersion = version;
		first = true;
		hash = new Hashtable();
		if (data == null) data = new Values();

		Writer stream;

		// Only UTF-8 mode declares its encoding in the header; otherwise the bytes follow
		// fileEncoding and a reader must sniff them some other way.
		if (useUTF8)
			stream = new OutputStreamWriter(os, "UTF8");
		else
			stream = new OutputStreamWriter(os, fileEncoding);

		stream.write(getHeader());
		doEncode(stream, null, data);
		stream.write(getFooter());
		stream.flush();
	}

	public String getContentType() {
		return ctype;
	}

	String getFooter() {
		return Strings.cat("</", rootTag.toString(), ">\n");
	}

	/**
	 * Resolves an idref through ids that putHash registered. putHash stores only when useOIDs is
	 * set, so the decoding instance needs it enabled too, otherwise lookups return null.
	 */
	Object getHash(ElementNode e) {
		String oid = attribute(e, "idref");
		return hash.get(oid);
	}

	/**
	 * Double.toString(version) writes the version as "2.0".
	 */
	String getHeader() {
		if (useUTF8) {
			return Strings.cat((useXMLHeader?
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" : ""),
				"\n\n<", rootTag.toString(),
				" version=\"", Double.toString(version), "\">\n");
		} else {
			return Strings.cat((useXMLHeader? "<?xml version=\"1.0\"?>" : ""),
				"\n\n<", rootTag.toString(),
				" version=\"", Double.toString(version), "\">\n");
		}
	}

	/**
	 * Returns true only when useOIDs is set and o already has an id; in that case the reference
	 * element has already been written.
	 */
	boolean inHash(Writer stream, Object o, String name) throws IOException {
		if (useOIDs && o != null) {
			Integer wo = (Integer)hash.get(o);

			if (wo == null) {
				hash.put(o, new Integer(nextID++));
				return false;
			}

			stream.write(Strings.cat(pad(nest + 1), "<" + objectTag.toString(),
				name("idref", wo.toString()), name("name", name), "/>",
				(pretty? "\n" : "")));

			return true;
		}
		return false;
	}

	Name name(ElementNode e) {
		return e.getLocalName();
	}

	/**
	 * Returns an empty string for a null value so optional attributes disappear: name("id", null)
	 * gives "" and name("id", "3") gives ' id="3"'.
	 */
	String name(String attr, String val) {
		if (val != null)
			return Strings.cat(" ", attr, "=\"", val, "\"");
		return "";
	}

	String openTag(Name type, String name, Object o, String javaclass) {
		String depth = null;
		String subtype = null;
		String oid = null;
		boolean value = false;

		// Reuses the id inHash may already have assigned, so the id attribute and later idref
		// references use the same number.
		if (useOIDs) {
			Integer i = (Integer)hash.get(o);

			if (i == null) {
				i = new Integer(nextID++);
				hash.put(o, i);
			}

			oid = i.toString();
		}

		if (o instanceof String) {
			value = true;
		} else if (o instanceof String[]) {
			subtype = valueTag.toString();
			depth = "1";
		} else if (o instanceof String[][]) {
			subtype = valueTag.toString();
			depth = "2";
		} else if (o instanceof Values[]) {
			subtype = recordTag.toString();
			depth = "1";
		} else if (o instanceof IData[]) {
			subtype = recordTag.toString();
			depth = "1";
		} else if (o instanceof ValuesCodable[]) {
			subtype = recordTag.toString();
			depth = "1";
		} else if (o instanceof IDataCodable[]) {
			subtype = recordTag.toString();
			depth = "1";
		} else if (o instanceof IDataPortable[]) {
			subtype = recordTag.toString();
			depth = "1";
                   
		} else if (o instanceof Object[]) {
			int i;
			int len = ((Object[])o).length;
			Class cl;
			boolean same;
			cl = Object.class;


			for (i = 0; i < len; i++) {
				if (((Object[])o)[i] != null) {
					cl = ((Object[])o)[i].getClass();
					break;
				}
			}
			same = true;
			if (cl != Object.class) {
				for (i = 0; i < len; i++) {
					if (((Object[])o)[i] != null) {
						same = cl.isInstance(((Object[])o)[i]);
						if (!same) {
							break;
						}
					}
				}
			} else {
				same = false;
			}

			if (!same) {
				subtype = objectTag.toString();
				depth = "1";
			} else if ((o instanceof Boolean[]) || (o instanceof Character[]) || (o instanceof Date[]) ||
				    (o instanceof Number[]) || (o instanceof Vector[])) {
				subtype = objectTag.toString();
				depth = "1";
				try {
					javaclass = cl.getName();
				} catch (Exception e) {
					javaclass = null;
				}
			} else {
				subtype = valueTag.toString();
			}
			// Every array reaching this branch is written with depth 1.
			depth = "1";

		} else if (o instanceof Number) {
			// The simple class name becomes the type attribute; java.math.BigDecimal gives
			// "BigDecimal", which doNumberDecode resolves back through java.math.
			String s = o.getClass().getName();
			subtype = s.substring(s.lastIndexOf('.') + 1);
			value = true;
		} else if (o instanceof Date) {
			// Numbers and Dates have no subtype
			value = true;
		} else if (o instanceof Boolean) {
			value = true;
		} else if (o instanceof Character) {
			value = true;
		}

		String tag = Strings.cat(type.toString(),
			name("name", name), name("type", subtype), name("depth", depth),
			name("id", oid),
			name("javaclass", javaclass));

		// Scalar content stays on the opening tag's line, while block elements start a new line.
		return Strings.cat((pretty? pad(++nest) : ""), "<", tag, ">",
			((pretty && !value)? "\n" : ""));
	}

	/**
	 * Two spaces per level, so nest 3 gives six spaces.
	 */
	String pad(int len) {
		if (!pretty) return "";

		StringBuffer sb = new StringBuffer();

		for (int i=0; i<len; i++) {
			sb.append("  ");
		}

		return sb.toString();
	}

	/**
	 * Decoded objects are registered under their id attribute only when useOIDs is set, and are
	 * returned unchanged so callers can wrap this call.
	 */
	Object putHash(Object o, ElementNode e) {
		if (useOIDs && o != null) {
			String oid = attribute(e, "id");
			if (oid != null) {
				hash.put(oid, o);
			}
		}
		return o;
	}

	public void setContentType(String ctype) {
		this.ctype = ctype;
	}

	public void setIgnoreInvalid(boolean ignore) {
		this.ignoreInvalid = ignore;
	}

	public void setRootTag(String tag) {
		rootTag = Name.create(tag);
	}

	/**
	 * Affects both directions: encoding writes id and idref attributes, and decoding needs it set
	 * to register ids for idref lookups.
	 */
	public void setUseOIDs(boolean use) {
		this.useOIDs = use;
	}

	public void setUseUTF8(boolean use) {
		this.useUTF8 = use;
	}

	public void setUseXMLHeader(boolean use) {
		this.useXMLHeader = use;
	}
}
