/*
 * Serializes a Values tree to a binary stream and reads it back, using a header per item (type
 * code in the low six bits, with 0x80 flagging a four-byte length instead of a one-byte one)
 * followed by that item's payload. encode writes the protocol version, the string encoding name
 * and then the data; decode reads them in the same order and rejects versions above the highest
 * supported. Each _encode and _decode call takes the next object id from nextOID, so a repeated
 * object is written once and later as a DT_OBJREF back-reference that the decoder resolves from
 * objOut. Remote references travel as keys held in a reference manager, and long strings can be
 * routed through a compressed block stream.
 */
package com.wm.util.coder;

import com.wm.data.BasicIDataCodable;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataDeserializable;
import com.wm.data.IDataIndexCursor;
import com.wm.data.ISMemDataImpl;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.LocalizedIOException;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.resources.CoderExceptionBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class RPCBinCoder2 extends Coder
{
	static final boolean debug = false;

	static final int VERSION_2x = 4;
	static final String PROPERTY_RPCVER = "watt.xmlrpc.version";
	static final String PROPERTY_RPCCMP = "watt.xmlrpc.compressSize";
	/**
	 * Smallest accepted compression threshold, and also the cap on the block size handed to
	 * BlockOutputStream.
	 */
	static final int comprSizeMin = 1024 * 64 - 1;
	/**
	 * Character count above which version 2+ strings are compressed; the default maximum int means
	 * no string is compressed unless the property sets a value.
	 */
	static int comprSize = Integer.MAX_VALUE;

	static final int initHashSize = 113;
	/**
	 * Highest protocol version; IData and IDataCodable values get their own type codes only at
	 * this version.
	 */
	static final int rpc2Version = 7;
	/**
	 * Stays -1 until initFromProps runs; shared by all instances.
	 */
	static int dfltVersion = -1;
        /**
         * Header flag meaning a four-byte big-endian length follows the type byte.
         */
        static final int LONG_DATA = 0x80;
	static final int COMP_DATA = 0x40;
        static final int ENCODE = 0x1;
	static final int DECODE = 0x2;

	// rpc2-type
	static final String ctype = "application/x-wmrpc2";

	/**
	 * Type codes written in the low six bits of each header byte; _decode switches on them.
	 */
	public static final int DT_OBJREF = 0;
	public static final int DT_UNKNOWN = 1;
	public static final int DT_NULL = 2;
	public static final int DT_BYTE_ARRAY = 3;
	public static final int DT_CHAR_ARRAY = 4;
	public static final int DT_VALUES = 5;
	public static final int DT_LIST = 6;
	public static final int DT_TABLE = 7;
	public static final int DT_HASH = 8;
	public static final int DT_VECTOR = 9;
	public static final int DT_ARRAY = 10;
	public static final int DT_INTEGER = 11;
	public static final int DT_FLOAT = 12;
	public static final int DT_AS_STRING = 13;
	public static final int DT_CODABLE = 14;
	public static final int DT_REMOTE_REF = 15;
	public static final int DT_COMPRESS = 16;
	public static final int DT_RREF_TABLE = 17;
	public static final int DT_IDATCODABLE = 18;
	public static final int DT_IDATA_ENTRY = 19;
	public static final int DT_IDATA = 20;

	public static final String TYPE_REMOTE_REF = "com.wm.util.RemoteReference";

	/**
	 * Scratch buffer of alternating keys and values for an IDataDeserializable; grown by
	 * setObjArrayEntry and swapped out while a nested one decodes.
	 */
	private Object[] objArray;

	/**
	 * Protocol version in use; decode replaces it with the version read from the stream.
	 */
	int version;
        /**
         * Charset name for version 1 byte-array strings; reset to UTF8 at the start of each encode
         * and decode.
         */
        String encoding;
	/**
	 * Encoder side: maps a value to its object id so later occurrences become back-references.
	 */
	transient volatile RPCHash objIn;
	/**
	 * Decoder side: decoded values indexed by object id, read by DT_OBJREF.
	 */
	transient volatile Vector  objOut;
	/**
	 * Next object id; incremented once per _encode or _decode call so both sides count alike.
	 */
	int nextOID;
        int mode;
	private boolean gEncodeUnkAsStr;
	private boolean gCompress;
	/**
	 * Holds objects sent as remote references under their string key and resolves keys on decode.
	 */
	private ReferenceManager gRefMgr;

   /**
     * Constructor with the default reference manager.
     */
  public RPCBinCoder2() {
	this(new DefaultReferenceManager());
   }

   /**
     * Constructor with version argument.
     */
	public RPCBinCoder2(int ver) {
		this(new DefaultReferenceManager());
		setVersion(ver);
	}

   /**
     * Constructor with reference manager.
     */
	public RPCBinCoder2(ReferenceManager rm) {
		// Starts at 128 slots; setObjArrayEntry doubles it on demand.
		objArray = new Object[128];
		// System properties are read once; later instances reuse dfltVersion and comprSize.
		if (dfltVersion == -1)
			initFromProps();
		version = dfltVersion;
		gEncodeUnkAsStr = true;
		gRefMgr = rm;
	}

/**
  * de-serialize an object.
  * the datatype is read from the stream and used to complete the object
 */
public Object _decode(InputStream is)
	throws IOException
{
        int hdr, dtype, length;
	Object ret;
	// Taken before the header is read, matching the id the encoder gave the same item.
	int id = nextOID++;

	hdr = nextByte(is);
	if (hdr == -1)
		return null;

        // For DT_OBJREF the length field carries the referenced object id.
        dtype = hdr & 0x3f;
	if ((hdr & LONG_DATA) > 0)
		length = readInt(is);
	else
	       length = nextByte(is);

	switch (dtype) {
	case DT_OBJREF:
		ret = objOut.elementAt(length);
		break;

	case DT_RREF_TABLE:
		{
			int width = readInt(is);
			Object [][] refTab;
			// length rows of width columns; each cell is a key string looked up in the reference
			// manager.
			refTab = new Object[length][width];
			for (int i = 0; i < length; i++)
				for (int j = 0; j < width; j++)
				{
					String key = (String)_decode(is);
					refTab[i][j] = gRefMgr.get(key);
				}
			putDecode (refTab, id);
			ret = refTab;
		}
		break;

	case DT_REMOTE_REF:
		// From version 6 a remote reference is a key string resolved through the reference
		// manager; earlier versions carry it as a byte array.
		if (version >= 6)
		{
			String key = (String)_decode(is);
			ret = gRefMgr.get(key);
			putDecode(ret, id);
			break;
		}
		// older versions fall through to the byte array case
	case DT_BYTE_ARRAY:
		{
			int toRead;
			byte[] b;

			toRead = (b = new byte[length]).length;
			// InputStream.read may return fewer bytes than asked, so it loops until length bytes
			// are in b, writing at offset length minus what remains.
			for (int tmp = toRead; toRead > 0; toRead -= is.read(b, tmp - toRead, toRead));

			// Versions 0 to 2 carry strings here (version 0 in UTF8, 1 and 2 in the negotiated
			// encoding); later versions send strings as DT_CHAR_ARRAY, so a byte array stays raw
			// bytes.
			switch (version)
			{
			case 0:
				ret = new String(b, "UTF8");
				break;
			case 1:
			case 2:
				ret = new String(b, encoding);
				break;
			default:
				ret = b;
				break;
			}
			putDecode(ret, id);
		}
		break;

	case DT_CHAR_ARRAY:
		char [] ca;

		ca = new char[length];
		for (int ci = 0; ci < ca.length; ci++)
			ca[ci] = (char)((nextByte(is) << 8) | nextByte(is));
		ret = new String(ca);
		putDecode(ret, id);
		break;

	case DT_VALUES:
		{
			Values v;
			IDataCursor cur;
			ret = v = new Values();
			cur = v.getIData().getCursor();
                        // Registered before its entries so entries that refer back to this Values
                        // resolve to it; the List, Vector, Hashtable and array branches do the
                        // same.
                        putDecode(ret, id);
			for (int i = 0; i < length; i++)
				cur.insertAfter((String)_decode(is), _decode(is));
		}
		break;

	case DT_COMPRESS:{
		InputStream nis;

				 // A DT_COMPRESS header wraps the single following item in a compressed stream.
				 nis = startCompression(is);
						if (nis != is) {
							// The encoder writes this header with writeHeader, not _encode, so it
							// owns no id; the decrement hands this call's id to the wrapped item.
							nextOID--;
							ret = _decode(nis);
							endCompression(nis);

							return ret;
						}
			// The stream is already compressing, so the item is read from it directly.
			ret = _decode(is);
		}
		break;

	case DT_LIST:
		{
			List l;
			ret = l = new List(length);

			putDecode(ret, id);
			for (int i = 0; i < length; i++)
				l.addElement(_decode(is));
		}
		break;

	case DT_TABLE:
		{
			Table t;
			// Reads name, column names, sizes and rows in that order; the header length holds the
			// row count and is not used, and the table is registered only after its parts.
			ret = t = new Table((String)_decode(is), (String[])_decode(is), (String[])_decode(is));
			t.setValue("rows", (Vector)_decode(is));
                        putDecode(ret, id);
		}
		break;

	case DT_VECTOR:
		{
			Vector vl;
			ret = vl = new Vector(length);

			putDecode(ret, id);
			for (int i = 0; i < length; i++)
				vl.addElement(_decode(is));
		}
		break;

	case DT_HASH:
		{
			Hashtable h;
			ret = h = new Hashtable(length == 0 ? 1 : length);

			putDecode(ret, id);
			for (int i = 0; i < length; i++)
			{
				Object hk = _decode(is);
				Object hv = _decode(is);
				// Pairs with a null key or value are dropped because Hashtable accepts neither.
				if (hk != null && hv != null)
					h.put(hk, hv);
			}
		}
		break;

	case DT_ARRAY:
		{
			String atype;
			Object [] o;

			// The element class name comes first and is mapped through Coder.getEquiv; a null name
			// or, from version 6, the remote-reference name gives a plain Object array.
			atype = Coder.getEquiv((String)_decode(is));
			try {
				if (atype == null || 
					(atype.equalsIgnoreCase(this.TYPE_REMOTE_REF) && 
					 version >= 6))
				{
					o = new Object[length];
				}
				else
				{
					o = (Object [])Array.newInstance(Class.forName(atype), length);
				}
			} catch (Exception e) {
				String[] parms = { atype };

				// If the array class cannot be made, the error is logged and a Values array of the
				// same length receives the elements.
				JournalLogger.log(9, JournalLogger.FAC_CODER, JournalLogger.ERROR, parms);
				o = new Values[length];
			}

			ret = o;

			putDecode(ret, id);
			for (int i = 0; i < length; i++)
				o[i] = _decode(is);
			ret = o;
		}
		break;

	case DT_INTEGER:
		ret = new Integer(readInt(is));
		putDecode(ret, id);
		break;

	case DT_FLOAT:
		ret = new Float((String)_decode(is));
		putDecode(ret, id);
		break;

        case DT_AS_STRING:
		{
			String asdtype = null;
			String sdval = null;

			try {
				asdtype = Coder.getEquiv((String)_decode(is));
				sdval = (String)_decode(is);
				// The two date formats match java.util.Date.toString and java.sql.Date.toString,
				// the text _encode sends for those types.
				if (asdtype.equals("java.util.Date")) {

					SimpleDateFormat df;
					String format = "EEE MMM dd HH:mm:ss z yyyy";

					df = new SimpleDateFormat(format, Locale.US);

					ret = df.parse(sdval);
				} else if (asdtype.equals("java.sql.Date")) {

					Date d;
					SimpleDateFormat df;
					String format = "yyyy-MM-dd";
					Calendar cal = Calendar.getInstance();

					df = new SimpleDateFormat(format, Locale.US);

					d = df.parse(sdval);

					cal.setTime(d);

					// Builds the sql date from the parsed year, month and day; this constructor
					// takes the year minus 1900.
					ret = new java.sql.Date(cal.get(Calendar.YEAR)-1900, cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

				} else {
					Class c;

					c = Class.forName(asdtype, false, RPCBinCoder2.class.getClassLoader());
					// Only Number, Boolean and Date subclasses may be built from the string; any
					// other class is turned away as not found. E.g. java.lang.Boolean with "true"
					// calls new Boolean("true").
					if (!Number.class.isAssignableFrom(c) && !Boolean.class.isAssignableFrom(c) && !Date.class.isAssignableFrom(c))
						throw new ClassNotFoundException(asdtype);
					c.getDeclaredFields();
					String [] ss = {sdval};
					Class [] cc = {sdval.getClass()};
					ret = (c.getConstructor(cc)).newInstance(ss);
				}
			} catch (IOException ie) {
				ie.fillInStackTrace();
				throw ie;
			} catch (Exception e) {
				String[] parms;

				ret = null;

				parms = new String[] { asdtype };
				JournalLogger.log(11, JournalLogger.FAC_CODER, JournalLogger.ERROR, parms);
			}

                        putDecode(ret, id);
		}
                break;

		case DT_CODABLE:
			String cname = (String)_decode(is);
			try
			{
				Class c = Class.forName(cname);
				Class[] ct = new Class[0];
				Object[] oc = new Object[0];
				// The class needs a public no-argument constructor; the header length gives the
				// number of key/value pairs passed to setValue.
				Codable code = (Codable)((c.getConstructor(ct)).newInstance(oc));
				
				for (int i = 0; i < length; i++)
					code.setValue ((String)_decode (is), _decode (is));
				ret = code;
			}
			catch (IOException ie) {
				ie.fillInStackTrace();
				throw ie;
			}
			catch (Throwable e)
			{
				String[] parms = { cname };
				JournalLogger.log(10, JournalLogger.FAC_CODER, JournalLogger.ERROR, parms);
				// When the class cannot be built, the pairs are read into a Values instead of
				// being skipped.
				Values uv = new Values();
				for (int i = 0; i < length; i++)
					uv.put ((String)_decode (is),_decode (is));
				ret = uv;
			}
			putDecode (ret, id);
			break;

		case DT_IDATCODABLE:
			// The class name and IData are both read before the class is tried, so on failure the
			// stream is already past this item and the IData is wrapped in BasicIDataCodable.
			String codableClassName = (String)_decode (is);
			IData	idata = (IData)_decode (is);
			try
			{
				Class c = Class.forName(codableClassName);
				Class[] ct = new Class[0];
				Object[] oc = new Object[0];
				Constructor ctor = c.getConstructor(ct);
				IDataCodable codeable = (IDataCodable)ctor.newInstance(oc);
				codeable.setIData (idata);
				ret = codeable;
			}
			catch (Throwable e)
			{
				String[] parms = { codableClassName, "BasicDataCodable", e.toString() };
				JournalLogger.log(25, JournalLogger.FAC_CODER, JournalLogger.WARNING, parms);
				ret = new BasicIDataCodable (idata);
			}
			putDecode (ret, id);
			break;

		case DT_IDATA:
			IData	data;
			Class	clazz;
			String	classname = (String)_decode (is);
			Method	meth;
			Class[]	parmTypes = new Class[0];
			Object[]	initArgs = new Object[0];
			try
			{
				clazz = Class.forName (classname);
				// The IData comes from the class's public static no-argument create method;
				// failing that, ISMemDataImpl.create is used.
				meth = clazz.getMethod ("create", parmTypes);
				data = (IData)meth.invoke (null, initArgs);
			}
			catch (Throwable e)
			{
				String[] parms = { classname, "ISMemDataImpl", e.toString() };
				JournalLogger.log(24, JournalLogger.FAC_CODER, JournalLogger.WARNING, parms);
				data = ISMemDataImpl.create ();
			}
			IDataCursor cur = null;
			// Entries arrive as DT_IDATA_ENTRY records until some other header; they bypass
			// _decode and take no object ids, matching the encoder's writeHeader calls.
			if (data instanceof IDataDeserializable)
			{
				// A fresh buffer is swapped in because a nested IData decoded inside the loop may
				// use objArray too; the outer buffer is restored after deserialize.
				Object[] outerArray = objArray;
				objArray = new Object[outerArray.length];
				IDataEntryRPC ide1 = null;
				// Stores each key at an even index and its value at the next odd one; a null key
				// ends the loop and stays as the terminator. E.g. two entries give k0, v0, k1, v1,
				// null.
				for (int i = 0; ; i++)
				{
					ide1 = _decodeIDataEntry (ide1, is);
					setObjArrayEntry(i, ide1 == null ? null : ide1.getKey());
					if (objArray[i++] == null)
						break;
					setObjArrayEntry(i, ide1.getValue());
				}
				((IDataDeserializable)data).deserialize (objArray);
				objArray = outerArray;
			}
			else
			{
				cur = data.getCursor ();
				IDataEntryRPC ide2 = null;
				for (;;)
				{
					ide2 = _decodeIDataEntry (ide2, is);
					if (ide2 == null)
						break;
					String k = ide2.getKey ();
					Object v = ide2.getValue ();
					cur.insertAfter (k, v);
				}
				cur.destroy ();
			}
			ret = data;
			putDecode (ret, id);
			break;

	case DT_UNKNOWN:
		// Discards the class name the encoder sent; unknown types decode as null.
		_decode(is);
		ret = null;
		putDecode(ret, id);
		break;

	default:
		// Unrecognized codes, DT_NULL among them, yield null and store nothing under this id.
		ret = null;
		break;
	}

	return ret;
}
	/**
	 * Reads one header; a DT_IDATA_ENTRY fills ide with key and value, creating it only on first
	 * use, while any other type returns null, which callers take as the end of the entries. The
	 * header length is read and not used.
	 */
	private IDataEntryRPC _decodeIDataEntry(IDataEntryRPC ide, InputStream is)
		throws IOException
	{
		int hdr, dtype, length;
		hdr = nextByte(is);
		if (hdr == -1)
			return null;

		dtype = hdr & 0x3f;
		if ((hdr & LONG_DATA) > 0)
			length = readInt(is);
	 	else
	       		length = nextByte(is);

		if (dtype == DT_IDATA_ENTRY)
		{
			if (ide == null)
				ide = new IDataEntryRPC ();
			ide.setKey ((String)_decode (is));
			ide.setValue ( _decode (is));
		}
		else
		{
			return null;
		}
		return ide;
	}
        public void _encode(OutputStream os, Object value)
		throws IOException
	{
		int oid;
		// Taken even for null and back-references so ids match the decoder, which counts every
		// item.
		int id = nextOID++;

		// older versions only understand IData as Values
		if (version < rpc2Version && value instanceof IData && !(value instanceof Values))
			value = Values.use ((IData)value);

		if (value == null)
		{
 		     	writeHeader(os, 0, DT_NULL);
			return;
		}

		// A value objIn already holds is written as a back-reference with its id in the length
		// field.
		if ((oid = objIn.get(value)) >= 0)
		{
		     	writeHeader(os, oid, DT_OBJREF);
			return;
		}

		// Recorded before its children are written, so a child pointing back at this value becomes
		// a reference.
		objIn.put(value, id);

		if (version >= 6 && value instanceof RemoteReferenceCodable)
		{
			String key;

			// Only the key string crosses the stream; the object stays in the reference manager
			// under that key.
			writeHeader(os, 1, DT_REMOTE_REF);
			key = ((RemoteReferenceCodable)value).getValue();
			gRefMgr.put(key, value);

			_encode(os, key);
			return;
		}
		else if (value instanceof StringCodable)
			value = ((StringCodable)value).getValue();

		if (value instanceof String)
		{
			// Version 0 writes UTF8 bytes, version 1 bytes in the negotiated encoding, later
			// versions two bytes per char; e.g. "Hi" at version 2 becomes 0x04 0x02 0x00 0x48 0x00
			// 0x69.
			switch(version)
			{
			case 0:
				{
					byte b[] = ((String)value).getBytes("UTF8");
                                        writeHeader(os, b.length, DT_BYTE_ARRAY);
					os.write(b);
					break;
				}
			case 1:
				{
					byte b[] = ((String)value).getBytes(encoding);
                                        writeHeader(os, b.length, DT_BYTE_ARRAY);
					os.write(b);
					break;
				}
			default:
				{
					OutputStream orig;
					char c[] = new char[((String)value).length()];
					((String)value).getChars(0, c.length, c, 0);

					orig = os;
					// startCompression emits its own DT_COMPRESS header; endCompression finishes
					// the compressed data before os goes back to the original stream.
					if (c.length > comprSize)
						os = startCompression(os);

                                        writeHeader(os, c.length, DT_CHAR_ARRAY);
					for (int i = 0; i < c.length; i++) {
		    				os.write((c[i] >> 8) & 0xff);
		    				os.write(c[i] & 0xff);
					}

					if (c.length > comprSize) {
						endCompression(os);
						os = orig;
					}
				}
				break;
			}
		}
		// IDataCodable objects are sent as class name + IData record
		else if (version >= rpc2Version && value instanceof IDataCodable && !(value instanceof Table))
		{
			writeHeader (os, 1, DT_IDATCODABLE);
			_encode (os, Coder.getEquiv (value.getClass().getName()));
			_encode (os, ((IDataCodable)value).getIData());
		}
		// encode a plain IData as class name + its entries
		else if (version >= rpc2Version && value instanceof IData)
		{
			IDataCursor c = ((IData)value).getCursor();

			// Each entry is a DT_IDATA_ENTRY header then key and value, and a DT_NULL header marks
			// the end; these headers use writeHeader, so they take no ids.
			writeHeader(os, 1, DT_IDATA);
			_encode (os, Coder.getEquiv(value.getClass().getName()));
			while (c.next())
			{
				writeHeader(os, 1, DT_IDATA_ENTRY);
				_encode(os, c.getKey());
				_encode(os, c.getValue());
			}
			c.destroy();
			writeHeader(os, 0, DT_NULL);
		}
		else if (value instanceof Values)
		{
			IDataCursor  cur;
			IData        idata;
			Object       v;
			IDataIndexCursor icur;

			idata = ((Values)value).getIData();
			icur = idata.getIndexCursor();
 		     	// The entry count comes from an index cursor, which is released before a plain
 		     	// cursor walks the entries.
 		     	writeHeader(os, icur.count(), DT_VALUES);
			icur.destroy();
			cur = idata.getCursor();
			while(cur.next())
			{
				v = cur.getValue();
                 		v = Values.wrapIData(v);
				_encode(os, cur.getKey()); _encode(os, v);
			}
			cur.destroy();
		}
		else if (value instanceof ValuesCodable)
		{
			Values v;
	
			v = ((ValuesCodable)value).getValues();
	
 		     	// Same DT_VALUES layout as above, so the receiver gets a plain Values rather than
 		     	// the codable type.
 		     	writeHeader(os, v.size(), DT_VALUES);
			for (Enumeration e = v.keys(); e.hasMoreElements();)
			{
				String k;

				_encode(os, k = (String)e.nextElement()); 
				_encode(os, v.get(k));
			}
		}
		else if (value instanceof Table)
		{
			Table t = (Table)value;

			// The header row count is not used by the decoder; the rows travel as the encoded rows
			// value.
			writeHeader(os, t.getRowCount(), DT_TABLE);

			_encode(os, t.getValue("name"));
			_encode(os, t.getValue("cols"));
			_encode(os, t.getValue("sizes"));
			_encode(os, t.getValue("rows"));
		}
		else if (value instanceof List)
		{
			List v = (List)value;
			int vSize = v.size();

		     	writeHeader(os, vSize, DT_LIST);
			for (int i = 0; i < vSize; i++)
				_encode(os, v.elementAt(i));
		}
		else if (value instanceof Hashtable)
		{
			Hashtable v = (Hashtable)value;

 		     	writeHeader(os, v.size(), DT_HASH);
			for (Enumeration e = v.keys(); e.hasMoreElements();)
			{
				Object k;

				_encode(os, k = e.nextElement()); _encode(os, v.get(k));
			}
		}
		else if (value instanceof Vector)
		{
			Vector v = (Vector)value;
			int vSize = v.size();

 		     	writeHeader(os, vSize, DT_VECTOR);
			for (int i = 0; i < vSize; i++)
				_encode(os, v.elementAt(i));
		}
		else if (value instanceof byte[])
		{
		    byte[] b = (byte [])value;

		    writeHeader(os, b.length, DT_BYTE_ARRAY);
		    os.write(b);
		}
		else if (version >= 6 && value instanceof RemoteReferenceCodable[][])
		{
			RemoteReferenceCodable [][]o;
			String key;

			o = (RemoteReferenceCodable [][])value;

			// number of rows
			writeHeader(os, o.length, DT_RREF_TABLE);
			// write out the length of items per row
			writeInt(os, o.length == 0 ? 0 : o[0].length);
			for (int i = 0; i < o.length; i++)
				for (int j = 0; j < o[0].length; j++)
				{
					if (o[i][j] != null)
					{
						key = o[i][j].getValue();
						// A non-null cell is registered in the reference manager and sent as its
						// key; a null cell is sent as null.
						gRefMgr.put(key, o[i][j]);
					}
					else
					{
						key = null;
					}
					_encode(os, key);
				}
		}
		else if (value instanceof Object[])
		{
			Object [] o;

			o = (Object [])value;

 		     	writeHeader(os, o.length, DT_ARRAY);
			Class atype = o.getClass().getComponentType();
			// The element type name precedes the elements so the decoder can build a typed array;
			// codable element arrays are named by the type they encode to.
			if (version >= 6 && o instanceof RemoteReferenceCodable[])
				_encode(os, this.TYPE_REMOTE_REF);
			else if (o instanceof ValuesCodable[])
				_encode(os, "com.wm.util.Values");
			else if (o instanceof StringCodable[])
				_encode(os, "java.lang.String");
			else {
				String tmp = Coder.getEquiv(atype.getName());
				// Versions 4 and below use the older Values class name.
				if (version <= 4 && tmp.equals("com.wm.util.Values"))
					_encode(os, "watt.util.Values");
				else
					_encode(os, tmp);
			}

			for (int i = 0; i < o.length; i++)
				_encode(os, o[i]);
		}
		else if (value instanceof Integer)
		{
                    	int iv= ((Integer)value).intValue();
                    	// The length byte is 4; the decoder reads the four value bytes after it.
                    	writeHeader(os, 4, DT_INTEGER);
                    	writeInt(os, iv);
		}
                else if (value instanceof Float)
		{
                    	// Floats go as their decimal string and are rebuilt with new
                    	// Float(String).
                    	String fv = value.toString();
                    	writeHeader(os, 1, DT_FLOAT);
			_encode(os, fv);
		}
		else if (value instanceof Codable)
		{
			Codable code = (Codable)value;
			String [] vk = code.getValueKeys();

 		     	// Header length is the key count; the class name follows, then each key and its
 		     	// value.
 		     	writeHeader(os, vk.length, DT_CODABLE);
			_encode (os, getEquiv (value.getClass().getName()));
			for (int i = 0; i < vk.length; i++)
			{
				_encode (os, vk[i]);
				_encode (os, code.getValue (vk[i]));
			}
		}
                else if (!(value instanceof Number) && !(value instanceof Boolean) && !(value instanceof Date))
                {
			// Other types outside Number, Boolean and Date go as their class name only, or as
			// DT_NULL when gEncodeUnkAsStr is off; both decode to null.
			if (gEncodeUnkAsStr)
			{
 		     		writeHeader(os, 1, DT_UNKNOWN);
			 	Class c = value.getClass();
				
				_encode(os, c.getName());
			}
			else
		     		writeHeader(os, 0, DT_NULL);
		}
		else
		{
			// Boolean, other Number and Date values go as class name plus toString text, which the
			// DT_AS_STRING branch parses back.
			Class c = value.getClass();
			c.getDeclaredFields();
			// Boolean, Number, Date
                    	writeHeader(os, 1, DT_AS_STRING);

                    	_encode(os, c.getName());
			_encode(os, value.toString());
		}
	}

/**
  * de-serialize an object from an input stream.
  * rpc2 protocol
  */
public Values decode(InputStream is) throws IOException, InvalidDatatypeException
{
	Integer ret;
	Object o;
	// Resets per-message state: ids restart at 0 and objOut is emptied, so back-references reach
	// only within this message.
	mode = DECODE;
	objOut = new Vector(initHashSize);

	nextOID = 0;
	encoding = "UTF8";
        // The first item is the sender's protocol version; it replaces this coder's version.
        ret = (Integer)_decode(is);
	
	if (ret != null) {
		version = ret.intValue();
	}

	if (version > rpc2Version) {
        throw new LocalizedIOException(
                CoderExceptionBundle.class,CoderExceptionBundle.RPCBINCODER_UNSUPPORT,  "", Integer.toString(version));
	}
	o = _decode(is);
	// The second item names the encoding for version 1 byte-array strings; that name itself was
	// read under UTF8.
	encoding = (String)o;
	// The third item is the payload, expected to be a Values.
	return (Values)_decode(is);
}

public void encode(OutputStream os, Values data)
	throws IOException, InvalidDatatypeException
{
	mode = ENCODE;
	// Fresh objIn and id counter per message, mirroring decode.
	objIn = new RPCHash();

        nextOID = 0;
        encoding = "UTF8";
	// Version and encoding name are written while encoding is still UTF8, so the receiver can read
	// them before it knows the charset; version 1 sends the configured name, others UTF8.
	_encode(os, new Integer(version));

	// encode the encoding scheme first
	_encode(os, version == 1 ? Config.getEncoding() : encoding);

	// set it after
        encoding = Config.getEncoding();
       _encode(os, data);
	os.flush();
}

/**
 * Returns true only when is is a ZInputStream, after ending it; other streams are left untouched.
 */
public boolean endCompression(InputStream is) throws IOException
{
	if (is instanceof ZInputStream) {
		ZInputStream gz;

		gz = (ZInputStream)is;
		gz.end();
	} else {
		return false;
	}
	return true;
}

/**
 * Returns true only when os is a ZOutputStream, after ending it.
 */
public boolean endCompression(OutputStream os) throws IOException
{
	if (os instanceof ZOutputStream) {
		ZOutputStream gz;
		gz = (ZOutputStream)os;
		gz.end();
	} else {
		return false;
	}
	return true;
}

/* get the mime type for the coder */
public String getContentType() {
	return ctype;
}

public boolean getEncodeUnkAsString() {
	return gEncodeUnkAsStr;
}

/* get the highest version supported */
public static int getHighestVersionSupported() {
	return rpc2Version;
}

/* get the xmlrpc version */
public int getVersion() {
	return version;
}

/**
 * dfltVersion becomes 7 unless the version property parses to a value from 0 to 7; comprSize
 * changes only when the compression property is at least 65535. E.g. a version property of 9
 * leaves 7.
 */
private void initFromProps()
{
	int i = -1;


	dfltVersion = rpc2Version;
	String s = System.getProperty("watt.xmlrpc.version");
	if (s != null) {
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException nfex) {
		}
		if (i >= 0 && i <= rpc2Version) {
			dfltVersion = i;
		}
	}

	s = System.getProperty(PROPERTY_RPCCMP);
	if (s != null) {
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException nfex) {
		}
		if (i < comprSizeMin) {
		} else {
			comprSize = i;
		}
	}
}

public final int nextByte(InputStream is) throws IOException
{
	// Returns the next byte as 0 to 255.
	return is.read() & 0xFF;
}

void putDecode(Object val, int idx) 
{
	// Stores val at slot idx, padding with nulls when ids were skipped (size 3, idx 5 adds nulls
	// at 3 and 4, then val at 5); an existing slot is overwritten. Gaps come from nulls,
	// back-references and compression headers, which take ids without storing, and from a Table
	// stored after its parts.
	int sz = objOut.size();
	if (idx == sz) {
		objOut.addElement(val);
	} else if (idx > sz) {
		for (int i = idx - sz; i > 0; i--) {
			objOut.addElement(null);
		}
		objOut.addElement(val);
	} else {
		objOut.setElementAt(val, idx);
	}
}

public int readInt(InputStream is) throws IOException
{
	// Four bytes, most significant first, as writeInt writes them.
	return (nextByte(is) << 24) | (nextByte(is) << 16) |
		       	(nextByte(is) << 8) | nextByte(is);
}

public void setEncodeUnkAsString(boolean bVal)
{
	gEncodeUnkAsStr = bVal;
}
private void setObjArrayEntry(int index,Object obj){
	// Indexes arrive in order, so an index equal to the length is the only overflow; the array
	// then doubles, e.g. 128 to 256, before the store.
	if(index < objArray.length){
		objArray[index] = obj;
	}
	else
	{
		// Double the size of current objArray and copy objArray contents to new array
		int len = objArray.length;
		Object [] newArray = new Object[len << 1];
		System.arraycopy( objArray, 0, newArray, 0,len );
		objArray = newArray;
		objArray[index]=obj;
	}
}

/* set the xmlrpc version */
public void setVersion(int v)
{
	// Negative values are ignored and values above 7 are clamped to 7.
	if (v >= 0)
                if (v <= rpc2Version)
                        version = v;
                else
                        version = rpc2Version;
}

public ZInputStream startCompression(InputStream is) throws IOException
{
	// An already compressing stream is reused so nested items are not wrapped twice.
	if (is instanceof ZInputStream) {
		return (ZInputStream)is;
	}
	return new ZInputStream(new BlockInputStream(is));
}
public ZOutputStream startCompression(OutputStream os) throws IOException
{
	if (os instanceof ZOutputStream) {
		return (ZOutputStream)os;
	}
	// The marker goes on the outer stream via writeHeader, taking no object id, which is why the
	// DT_COMPRESS decode branch gives back its own id.
	writeHeader(os, 0, DT_COMPRESS);
	// a block's length header holds at most 65535 (comprSizeMin)
	return new ZOutputStream(new BlockOutputStream(os, Math.min(comprSize, comprSizeMin)));
}

public void writeHeader(OutputStream os, int length, int dtype) throws IOException
{
	// Lengths up to 255 take one byte; larger ones set LONG_DATA and take four bytes, e.g. a
	// 300-byte DT_BYTE_ARRAY header is 0x83 00 00 01 2C.
	if (length > 255) {
        	os.write(LONG_DATA | dtype);
                writeInt(os, length);
        } else {
        	os.write(dtype);
                os.write(length);
	}
}

public void writeInt(OutputStream os, int iv) throws IOException
{
	// Big-endian, matching readInt.
	os.write((iv >> 24) & 0xff); os.write((iv >> 16) & 0xff);
	os.write((iv >>  8) & 0xff); os.write(iv & 0xff);
}
}
