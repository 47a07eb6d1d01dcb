package com.wm.util.coder;

import com.wm.data.BasicIDataCodable;
import com.wm.data.BasicIDataPortable;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataDeserializable;
import com.wm.data.IDataPortable;
import com.wm.data.ISMemDataImpl;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.LocalizedIOException;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.resources.CoderExceptionBundle;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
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

/**
 * A binary encoder/decoder for IData objects.
 */
public class IDataBinCoder extends com.wm.util.coder.IDataCoder {

final static boolean debug = false;

public static final int VERSION_4_0 = 2;

public static final int VERSION_3_5 = 1;

private static final int VERSION_WRITE_DT_IDATA_ENTRY = VERSION_4_0;

/** The version of this coder itself. */
final static int VERSION = VERSION_3_5;

/** Initial capacity of the table of previously decoded objects. */
final static int    INIT_HASH      = 113;

/** Internal marker denoting streaming mode is encoding. */
final static int    ENCODE         =  1;
/** Internal marker denoting streaming mode is decoding. */
final static int    DECODE         =  2;

/** The content type of content produced by this coder. */
final static String ctype          = "application/x-wmidatabin";

/** Header flag marking that a 32-bit length follows instead of a single length byte. */
final static int LONG_DATA  = 0x80;

/** Object reference */
public final static int DT_OBJREF        =  0;
/** Unknown object */
public final static int DT_UNKNOWN       =  1;
/** Null object */
public final static int DT_NULL          =  2;
/** Array of bytes */
public final static int DT_BYTE_ARRAY    =  3;
/** String */
public final static int DT_STRING        =  4;
/** IData */
public final static int DT_IDATA         =  5;
/** List */
public final static int DT_LIST          =  6;
/** Table */
public final static int DT_TABLE         =  7;
/** Hashtable */
public final static int DT_HASH          =  8;
/** Vector */
public final static int DT_VECTOR        =  9;
/** Array of Object's */
public final static int DT_ARRAY         = 10;
/** Integer */
public final static int DT_INTEGER       = 11;
/** Float */
public final static int DT_FLOAT         = 12;
/** Objects encoded as string representation */
public final static int DT_AS_STRING     = 13;
/** Explicit <code>Codable</code> object */
public final static int DT_CODABLE       = 14;

/** Remote reference, resolved through the reference manager. */
public final static int DT_REMOTE_REF    = 15;

/** <code>java.io.Serializable</code> object */
public final static int DT_JAVA_SER      = 16;
public final static int DT_RREF_TABLE    = 17;

/** <code>IDataCodable</code> object */
public final static int DT_IDATCODABLE   = 18;
/** <code>IDataEntry</code> object */
public final static int DT_IDATA_ENTRY   = 19;

/** <code>IDataPortable</code> object */
public final static int DT_IDATAPORTABLE = 20;

/** Char */
public final static int DT_CHAR       = 21;

/** Type RemoteReference flag */
public final static String TYPE_REMOTE_REF = "com.wm.util.RemoteReference";
public final static String NUMBER_NAN = "NaN";
/** String form of a negative infinity value. */
public final static String NUMBER_NEGATIVE_INFINITY = "-Infinity";
/** String form of a positive infinity value. */
public final static String NUMBER_POSITIVE_INFINITY = "Infinity";


// ----------------------------------------------------------------------
// Instance variables

private int version;

/** The mode this coder is in:  ENCODE/DECODE. */
private int mode;

/**
 * The flag which decides if objects which are not explicitly coded with the
 * encoder are coded as strings.  If false, these objects are coded as nulls.
 */
private boolean gEncodeUnkAsStr;

/** The reference manager for remote references. */
private ReferenceManager gRefMgr;

/** Previously encoded objects. */
private transient volatile IDataCoderHash objIn;  // only used for encoding
/** Previously decoding objects.  This table is sparse and self-expanding.
    It is populated in putDecode method. */
private transient volatile Vector objOut;  // only used for decoding

/** The incrementing index into slot in "objOut". */
private int  nextOID;

private static ClassLoader cloader = null;

/** Array used for passing values to IDataDeserializable objects */
private Object[] objArray = new Object[128];
/** Flag if decoder supports java.io.Serializable (default is true). */
private boolean supportJavaSerializable = true;
private boolean supportObjID       = true;

// ----------------------------------------------------------------------
// C O N S T R U C T O R S

/**
 * No parameter constructor.
 */
public IDataBinCoder() {
    this(new DefaultReferenceManager());
}

/**
 * The constructor which takes a specific reference manager.
 * Default behavior is to encode unknown objects as strings.
 * Also, current highest version support is configured.
 *
 * @param   rm          the reference manager
 */
public IDataBinCoder(ReferenceManager rm) {
	this.gRefMgr = rm;
	this.gEncodeUnkAsStr = true;	// default
    this.setVersion(getHighestVersionSupported());
}

// ----------------------------------------------------------------------
// M E M B E R S


/**
 * Decode the next object from the stream.
 *
 * @param   is          the stream input stream
 * @return  the next decoded object
 * @throws  IOException    on stream read error, EOF
 */
public Object _decode(InputStream is)
throws IOException {
	Object      ret;
	String      sdtype;
	String      classname;
	IData       data;
	Table       t;
	List        l;
	Vector      vl;
	Hashtable   h;
	String[]    parms;
	int         i, j;
	int         dtype;
	int         length;

	// Offset id of following object
	int         id = nextOID++;

	int hdrByte = nextByte(is);

	// Pre-emptive EOF check
	if (hdrByte == -1) {
		return null;
	}

	dtype = hdrByte & 0x3f;

	if ((hdrByte & LONG_DATA) > 0)
		length = readInt(is);
	else
		length = nextByte(is);

	switch (dtype) {

	case DT_OBJREF:
	    if (supportObjID) {
	        ret = objOut.elementAt(length);
	    } else {
	        ret = null;
	    }
		break;

	case DT_UNKNOWN:
		sdtype = (String) _decode(is);
		ret = sdtype;
		putDecode(ret, id);
		break;

	case DT_NULL:
		ret = null;
		break;

	case DT_BYTE_ARRAY:
		byte[] b;
		b = new byte[length];

		int toRead = b.length;
		int blen = toRead;
		while (toRead > 0) {
			int read = is.read(b, blen-toRead, toRead);
			if (read < 0)
				throw new EOFException();
			toRead -= read;
		}
		ret = b;
		putDecode(ret, id);
		break;

	case DT_STRING:
		ret = readString(is, length);
		putDecode(ret, id);
		break;

	case DT_IDATA:
 		classname = (String) _decode(is);
		Class[] parmTypes = new Class[0];
		Object[] initArgs = new Object[0];
		Class clazz;
		try {
			clazz = this.loadClass(classname);
			Method meth = clazz.getMethod("create", parmTypes);
			data = (IData) meth.invoke(null, initArgs);
		} catch (Throwable e){
			parms = new String[] {
				classname, "ISMemDataImpl", e.toString()
			};
			JournalLogger.log(1, JournalLogger.FAC_CODER, JournalLogger.VERBOSE4, parms);
			data = ISMemDataImpl.create();
		}
		IDataCursor cur;
		if(data instanceof IDataDeserializable) {
			Object[] outerArray = objArray;
			objArray = new Object[outerArray.length];
			i = 0;
			while(true) {
				setObjArrayEntry(i, (String) _decode(is));
				if(objArray[i++] == null) {
					break;
				}
                setObjArrayEntry(i++, _decode(is));
			}
			((IDataDeserializable)data).deserialize(objArray);
			objArray = outerArray;
		}
		else {
			cur = data.getCursor();
			if (getVersion() >= VERSION_WRITE_DT_IDATA_ENTRY) {
				IDataEntry ide = null;
				while (true) {
					ide = _decodeIDataEntry(ide, is);
					if (ide == null) {
						break;
					}
					String k = ide.getKey();
					Object v = ide.getValue();
					cur.insertAfter(k, v);
				}
			} else {
				while (true) {
					String k = (String) _decode(is);
					if (k == null) {
						break;
					}
					Object v = _decode(is);
					cur.insertAfter(k, v);
				}
			}

			cur.destroy();
		}
		ret = data;
		putDecode(ret, id);
		break;

	case DT_LIST:
		l = new List(length);
		ret = l;
		putDecode(l, id);
		for (i = 0; i < length; i++) {
			l.addElement(_decode(is));
		}
		break;

	case DT_TABLE:
		t = new Table(
			(String)     _decode(is),
			(String[])   _decode(is),
			(String[])   _decode(is));
		t.setValue("rows", (Vector) _decode(is));

		ret = t;
		putDecode(ret, id);
		break;

	case DT_HASH:
		h = new Hashtable((length == 0 ? 1 : length));
		ret = (h);
		putDecode(ret, id);
		for (i = 0; i < length; i++) {
			Object key = _decode(is);
			Object val = _decode(is);
			if (key != null && val != null)
				h.put(key, val);
		}
		break;

	case DT_VECTOR:
		vl = new Vector(length);
		ret = vl;
		putDecode(ret, id);
		for (i = 0; i < length; i++) {
			vl.addElement(_decode(is));
		}
		break;

	case DT_ARRAY:
		Object[] o;
		String atype = (String) _decode(is);
		try {
			if (atype == null || atype.equalsIgnoreCase(TYPE_REMOTE_REF)) {
				o = new Object[length];
			} else {
				o = (Object[])Array.newInstance(
							loadClass(atype),
							length);
			}
		} catch (Throwable e) {
			parms = new String[] { atype };
			JournalLogger.log(6, JournalLogger.FAC_CODER, JournalLogger.WARNING, parms);
			o = new Object[length];
		}
		ret = o;
		putDecode(ret, id);
		Object temp = null;
		for (i = 0; i < length; i++) {
			temp = _decode(is);
			try {
				o[i] = temp;
			} catch (ArrayStoreException e) {
				// This will happen only once, and only if we were
				// not given enough information earlier to make the correct
				// type

			    Object[] array;
			    if (temp instanceof IData){
			        array = new IData[length];
			    }
			    else {
			        array = new Object[length];
			    }
				for (j = 0; j < i; j++){
                    if (array instanceof IData[]){
                        array[j] = (IData)o[j];
                    }
                    else {
                        array[j] = o[j];
                    }
                }
				array[j] = temp;
				o = array;
				continue;
			}
		}
		ret = o;
		break;

    case DT_INTEGER:
		ret = new Integer(readInt(is));
		putDecode(ret, id);
	    break;

	case DT_FLOAT:
	    String floatStr = (String)_decode(is);
	    if(floatStr.equals(NUMBER_NAN))
	    	ret = new Float(Float.NaN);
	    else if(floatStr.equals(NUMBER_NEGATIVE_INFINITY))
	    	ret = new Float(Float.NEGATIVE_INFINITY);
	    else if(floatStr.equals(NUMBER_POSITIVE_INFINITY))
	    	ret = new Float(Float.POSITIVE_INFINITY);
	    else
	    	ret = new Float(floatStr);
	    putDecode(ret, id);
	    break;

    case DT_CHAR:
	    String charStr = (String)_decode(is);
	    ret = new Character(charStr.charAt(0));
	    putDecode(ret, id);
	    break;

	case DT_AS_STRING:
		Class c;
		String asdtype = null;
		String sdval = null;
		try {
			asdtype = (String) _decode(is);
			sdval = (String) _decode(is);
			if (asdtype.equals("java.util.Date")) {
				String format = "EEE MMM dd HH:mm:ss z yyyy";
				SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
				ret = df.parse(sdval);
			} else if (asdtype.equals("java.sql.Date")) {
				String format = "yyyy-MM-dd";
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
				Date d = df.parse(sdval);
				cal.setTime(d);
				ret = new java.sql.Date(cal.get(Calendar.YEAR) - 1900,
								 cal.get(Calendar.MONTH),
								 cal.get(Calendar.DAY_OF_MONTH));
			} else if (asdtype.equals("java.lang.Double")) {
				if(sdval.equals(NUMBER_NAN))
				    ret = new Double(Double.NaN);
				else if(sdval.equals(NUMBER_NEGATIVE_INFINITY))
				    ret = new Double(Double.NEGATIVE_INFINITY);
				else if(sdval.equals(NUMBER_POSITIVE_INFINITY))
				    ret = new Double(Double.POSITIVE_INFINITY);
				else				
				    ret = new Double(sdval);
			} else {
				c = (cloader != null) ? cloader.loadClass(asdtype)
					: Class.forName(asdtype, false, IDataBinCoder.class.getClassLoader());
				if (!Number.class.isAssignableFrom(c) && !Boolean.class.isAssignableFrom(c)
						&& !Date.class.isAssignableFrom(c)) {
					throw new ClassNotFoundException(asdtype);
				}
				c.getDeclaredFields();
				String[] ss = {sdval};
				Class[] cc = {sdval.getClass()};
				ret = c.getConstructor(cc).newInstance(ss);
			}
		} catch(java.io.IOException ie) {
			parms = new String [3];
			parms[0] = asdtype;
			parms[1] = sdval;
			parms[2] = ie.toString();
			JournalLogger.log(4, JournalLogger.FAC_CODER, JournalLogger.WARNING, parms);
			ie.fillInStackTrace();
			throw(ie);
		} catch (Throwable e){
			ret = null;
			parms = new String[] {
				asdtype, sdval, e.toString()
			};
			JournalLogger.log(4, JournalLogger.FAC_CODER, JournalLogger.WARNING, parms);
		}
		putDecode(ret, id);
		break;

	case DT_CODABLE:
		String cname = (String)_decode(is);

		try{
			c = this.loadClass(cname);
			Class[] ct = new Class[0];
			Object[] oc = new Object[0];
			Codable code =  (Codable)c.getConstructor(ct).newInstance(oc);
			for (i = 0; i < length; i++){
				code.setValue((String)_decode(is), _decode(is));
			}
			ret = code;
		} catch(java.io.IOException ie) {
				parms = new String [2];
				parms[0] = cname;
				parms[1] = ie.toString();
				JournalLogger.log(3, JournalLogger.FAC_CODER, JournalLogger.WARNING, parms);
				ie.fillInStackTrace();
				throw(ie);
		} catch (Throwable e){
				parms = new String [2];
				parms[0] = cname;
				parms[1] = e.toString();
				JournalLogger.log(3, JournalLogger.FAC_CODER, JournalLogger.WARNING, parms);

			Values uv = new Values();
			for(i = 0; i < length; i++){
				uv.put((String)_decode(is), _decode(is));
			}
			ret = uv;
		}
		putDecode(ret, id);
		break;

	case DT_REMOTE_REF:
        String key = (String)_decode(is);
        ret = gRefMgr.get(key);
		putDecode(ret, id);
		break;

	case DT_JAVA_SER:
		if (!supportJavaSerializable) {
			throw new IOException("java.io.Serializable decoding is not supported");
		}
		ObjectInputStream ois = new ObjectInputStream(is);
		try {
			ret = ois.readObject();
		}
		catch (IOException ie) {
				parms = new String [1];
				parms[0] = ie.toString();
				JournalLogger.log(5, JournalLogger.FAC_CODER, JournalLogger.ERROR, parms);
				ie.fillInStackTrace();
				throw(ie);
		}
		catch (Throwable e) {
				parms = new String [1];
				parms[0] = e.toString();
				JournalLogger.log(5, JournalLogger.FAC_CODER, JournalLogger.ERROR, parms);
				ret = null;
		}
		putDecode(ret, id);
		break;

	case DT_RREF_TABLE:
		int width = readInt(is);
		Object[][] refTab = new Object[length][width];
		for (i = 0; i < length; i ++) {
			for (j = 0; j < width; j ++) {
				String refVal = (String)_decode(is);
				refTab[i][j] = gRefMgr.get(refVal);
			}
		}
		putDecode(refTab, id);
		ret = refTab;
	break;
	case DT_IDATCODABLE:
		String cn = (String)_decode(is);
		IData dt = (IData)_decode(is);

		try {
			c = this.loadClass(cn);
			Class[] cl = new Class[0];
			Object[] oo = new Object[0];
			 Constructor ctor = c.getConstructor(cl);
			IDataCodable codeable =  (IDataCodable)ctor.newInstance(oo);
			codeable.setIData(dt);
			ret = codeable;
		} catch (Throwable e){
				parms = new String [3];
				parms[0] = cn;
				parms[1] = "BasicIDataCodable";
				parms[2] = e.toString();
				JournalLogger.log(2, JournalLogger.FAC_CODER, JournalLogger.VERBOSE4, parms);

				ret = new BasicIDataCodable(dt);
		}
		putDecode(ret, id);
		break;


	case DT_IDATAPORTABLE:
		String cnm = (String)_decode(is);
		IData dat = (IData)_decode(is);

		try {
			c = this.loadClass(cnm);
			Class[] cls = new Class[0];
			Object[] oc = new Object[0];
			Constructor ctor = c.getConstructor(cls);
			IDataPortable codeable =  (IDataPortable)ctor.newInstance(oc);
			codeable.setFromData(dat);
			ret = codeable;
		} catch (Throwable e){
			String[] stringArray = new String [3];
			stringArray[0] = cnm;
			stringArray[1] = "BasicIDataPortable";
			stringArray[2] = e.toString();
			JournalLogger.log(2, JournalLogger.FAC_CODER, JournalLogger.VERBOSE4, stringArray);
			ret = new BasicIDataPortable(dat);
		}
		putDecode(ret, id);
		break;
	default:
		ret = null;
		break;
	}

	return ret;
}

/**
 * Decodes an IDataEntry from the input stream.
 * Used when decoding IData objects.
 * 
 * @param inEntry IDataEntry to be used as container, or null
 * @param is the input stream
 * @return only the decoded IDataEntry 
 * (will return null if the header read from the stream is not an IDataEntry header).
 * @throws IOException on stream read error, EOF
 */
private IDataEntry _decodeIDataEntry(IDataEntry inEntry, InputStream is) throws IOException {
	int         dtype;
	int         length;

	int hdrByte = nextByte(is);

	// Pre-emptive EOF check
	if (hdrByte == -1) {
		return null;
	}

	dtype = hdrByte & 0x3f;

	if ((hdrByte & LONG_DATA) > 0)
		length = readInt(is);
	else
		length = nextByte(is);

    if (dtype != DT_IDATA_ENTRY) {
        return null;
    }
    
    // decode only if it was encoded as IDATA_ENTRY; reuse the given entry when there is one
    if (inEntry == null) {
        inEntry = new IDataEntry();
    }

    inEntry.setKey((String)_decode(is));
    inEntry.setValue(_decode(is));
    
    return inEntry;
}

/**
 * Encode the object.
 * @param   os          the output stream
 * @param   value       the object to encode
 * @throws  IOException    on stream write error
 */
public void _encode(OutputStream os, Object value)
throws IOException {
	if (supportObjID) {
	    // Offset id of following object.
	    int id = nextOID++;
	
	    if (value == null) {
	        writeHeader(os, 0, DT_NULL);
	    	return;
	    }
	
	    // ----------------------------------------------------------------------
	    // Check to see if this is an object previously encoded
	
	    int oid = objIn.get(value);
	    if (oid >= 0) {
	        writeHeader(os, oid, DT_OBJREF);
	    	return;
	    }
	
	    // Remember this object.
	    objIn.put(value, id);
	} else if (value == null) {
	    writeHeader(os, 0, DT_NULL);
	    return;
	}

    // ----------------------------------------------------------------------
	// Determine if object coded itself as something known to Values
    
    if ( value instanceof ValuesCodable )
        value = ((ValuesCodable)value).getValues();
    else
    if ( value instanceof StringCodable )
        value = ((StringCodable)value).getValue();
    
    // ----------------------------------------------------------------------
    // Now look at the object for us

	if ( value instanceof RemoteReferenceCodable ) {
        	writeHeader(os, 1, DT_REMOTE_REF);
    		String key = ((RemoteReferenceCodable)value).getValue();
    		gRefMgr.put(key, value);
		_encode(os, key);
	}
	else
	if ( value instanceof String ) {
		String strTmp = (String) value;
		int len = strTmp.length();
		char[] c = new char[len];
		strTmp.getChars(0, len, c, 0);

        	writeHeader(os, len, DT_STRING);
		if(len < 2048) {
			for (int i = 0; i < len; i++) {
				os.write (c[i] >> 0x08 & 0xff); // HIGH BYTE
				os.write (c[i] & 0xff);      // LOW BYTE
			}
		}
		else {
			writeCharArray(os, c);
		}
	}
	else
	if ( value instanceof IDataCodable &&
	   !(value instanceof Table)
	) {
        	writeHeader(os, 1, DT_IDATCODABLE);
		_encode(os, IDataCoder.getEquiv(value.getClass().getName()));
      		_encode(os, ((IDataCodable)value).getIData());
	}
	else
	if ( value instanceof IDataPortable &&
	   !(value instanceof Table)
	) {
        	writeHeader(os, 1, DT_IDATAPORTABLE);
		_encode(os, IDataCoder.getEquiv(value.getClass().getName()));
      		_encode(os, ((IDataPortable)value).getAsData());

	}
	else
	if ( value instanceof IData ) {

		Object k;
		IDataCursor c = ((IData) value).getCursor();
        	writeHeader(os, 1, DT_IDATA);
		_encode(os, IDataCoder.getEquiv(value.getClass().getName()));
		while(c.next()) {
		    if (getVersion() >= VERSION_WRITE_DT_IDATA_ENTRY) {
		        writeHeader(os, 1, DT_IDATA_ENTRY);            
		    }
		    k = c.getKey();
		    if (k != null) {
	     		_encode(os, k);
	      		_encode(os, c.getValue());
		    }
		}
		c.destroy();
        if (getVersion() >= VERSION_WRITE_DT_IDATA_ENTRY) {
            writeHeader(os, 0, DT_NULL);
        } else {
        		_encode(os, null);
        }
		return;
	}
	else
	if ( value instanceof Table ) {
		Table t = (Table) value;
        	writeHeader(os, t.getRowCount(), DT_TABLE);

		_encode(os, t.getValue("name"));
		_encode(os, t.getValue("cols"));
		_encode(os, t.getValue("sizes"));
		_encode(os, t.getValue("rows"));
	}
	else
	if ( value instanceof List ) {
		List v = (List) value;
	int vSize = v.size();
        	writeHeader(os, vSize, DT_LIST);
    		for (int i = 0; i < vSize; i++) {
    			_encode(os, v.elementAt(i));
    		}
    		return;
	}
	else
	if ( value.getClass() == Hashtable.class
	) {
		Hashtable v = (Hashtable) value;
        	writeHeader(os, v.size(), DT_HASH);
    		Object k;
    		Enumeration e = v.keys();
    		while (e.hasMoreElements()) {
    			k = e.nextElement();
    			_encode(os, k);
    			_encode(os, v.get(k));
    		}
    		return;
	}
	else
	if ( value.getClass() == Vector.class
	) {
		Vector v = (Vector) value;
	int vSize = v.size();
        	writeHeader(os, vSize, DT_VECTOR);
    		for (int i = 0; i < vSize; i++) {
    			_encode(os, v.elementAt(i));
    		}
    		return;
	}
	else
	if ( value instanceof byte[] ) {
		byte[] b = (byte[]) value;
        	writeHeader(os, b.length, DT_BYTE_ARRAY);
		os.write(b);
	}
	else
	if ( value instanceof RemoteReferenceCodable[][] ) {
		RemoteReferenceCodable[][] o = (RemoteReferenceCodable[][])value;
		writeHeader(os, o.length, DT_RREF_TABLE);
		writeInt(os, o.length == 0 ? 0 : o[0].length);
		for (int l = 0; l < o.length; l ++) {
			for (int k = 0; k < o[0].length; k ++) {
				String key;
    				if (o[l][k] != null) {
    					key = o[l][k].getValue();
    					gRefMgr.put(key, o[l][k]);
    				}
    				else
    					key = null;
	    			_encode(os, key);
			}
		}
		return;
	}
	else
	if ( value instanceof Object[] ) {
		Object[] o = (Object[]) value;
        	writeHeader(os, o.length, DT_ARRAY);
		Class atype = o.getClass().getComponentType();


		if (o instanceof RemoteReferenceCodable[]){
			_encode(os, TYPE_REMOTE_REF);
		}
		else
		if (o instanceof ValuesCodable[] || o instanceof Values[]){
			_encode(os, "com.wm.util.Values");
		} else if (o instanceof StringCodable[] ) {
			_encode(os, "java.lang.String");
		} else {
			_encode(os, IDataCoder.getEquiv(atype.getName()));
		}

		for (int i = 0; i < o.length; i++) {
			_encode(os, o[i]);
		}
		return;
	}
    else
	if ( value instanceof Integer ) {
	    int iv = ((Integer)value).intValue();
    		writeHeader(os, 4, DT_INTEGER);
	    	writeInt(os, iv);
    }
    else
	if ( value instanceof Float ) {
	    String fv = value.toString();
    		writeHeader(os, 1, DT_FLOAT);
	    	_encode(os, fv);
    }
	else
	if ( value instanceof Character ) {
	    String ch = value.toString();
    		writeHeader(os, 1, DT_CHAR);
	    	_encode(os, ch);
    }
    else
	if ( value instanceof Codable ) {
	    Codable code = (Codable)value;
	    String vk[] = code.getValueKeys();
       		writeHeader(os, vk.length, DT_CODABLE);

	    _encode(os, IDataCoder.getEquiv(value.getClass().getName()));
	    for (int i = 0; i < vk.length; i++) {
		 _encode(os, vk[i]);
		 _encode(os, code.getValue(vk[i]));
        	}
	}
	else
	if (value instanceof Number ||
	    value instanceof Boolean ||

	   (value instanceof Date &&
	     value.getClass() != java.sql.Time.class &&
	     value.getClass() != java.sql.Timestamp.class
	   )
	)  {

		Class c = (Class) value.getClass();
		c.getDeclaredFields();
		writeHeader(os, 1, DT_AS_STRING);
 		_encode(os, c.getName());
  		_encode(os, value.toString());
	}
	else
  		if (supportJavaSerializable && value instanceof Serializable) {
 			writeHeader(os, 1, DT_JAVA_SER);
 			ObjectOutputStream oos = new java.io.ObjectOutputStream(os);
 			oos.writeObject(value);
		}
	else
  		if (gEncodeUnkAsStr) {
 			writeHeader(os, 1, DT_UNKNOWN);
			Class c = value.getClass();
			_encode(os, c.getName());
    }
    else
        writeHeader(os, 0, DT_NULL);
}

/**
 * Decode the stream of bytes into an IData object.
 *
 * @param   is          the input stream
 * @throws  IOException    on stream read error, EOF
 */
public IData decode(InputStream is)
throws IOException, InvalidDatatypeException {

	this.mode = DECODE;
	if (supportObjID) {
	    this.objOut = new Vector(INIT_HASH);
	    this.nextOID = 0;
	}

	Integer ver = (Integer)_decode(is);
	if(ver != null) {
		setVersion(ver.intValue());
	}
	if(getVersion() > VERSION) {
		throw new LocalizedIOException(
			CoderExceptionBundle.class,
			CoderExceptionBundle.IDATABINCODER_DECODE_IO,
			"",
                        Integer.toString(this.version));
	}

	Object o = _decode(is);

    return (IData)o;
}

/**
 * Encode an IData object on to a stream of bytes.
 * @param   os          the stream
 * @param   data        the IData object to encode
 * @throws  IOException    on stream write error
 */
public void encode(OutputStream os, IData data)
throws IOException, InvalidDatatypeException {
	this.mode = ENCODE;
	if (supportObjID) {
	    this.objIn = new IDataCoderHash();
	    this.nextOID = 0;
	}

	_encode(os, new Integer(version));
	_encode(os, data);
	os.flush();
}

/**
 * Return the content type for outputs generated from this coder.
 * @return the Wm content type "application/x-wmidatabin"
 */
public String getContentType() {
	return ctype;
}

/**
 * Returns true if this object is to handle unknown types as strings.
 * @return whether unknown data types will be encoded as strings
 */
public boolean getEncodeUnkAsString() {
	return gEncodeUnkAsStr;
}

/**
 * Returns the highest version supported by this IDataCoder.
 */
public static int getHighestVersionSupported() {
	return VERSION;
}

/**
 * Returns true if this object writes Java serializable tagged object.
 * @return true indicates this coder encodes and decodes
 *         java.io.Serializable objects
 */
public boolean getSupportJavaSerializable() {
	return supportJavaSerializable;
}

/**
 * Returns true if anti-cyclic object identifiers are used
 * by this decoder.
 * @return true if coded data in object id tagging.
 */
public boolean getUseOIDs(){
	return supportObjID;
}

/**
 *
 * @return the version of the encoder/decoder
 */
public int getVersion() {
	return version;
}


private Class loadClass(String cname)
throws ClassNotFoundException {
	Class clazz = null;
	if (this.cloader == null) {
		clazz = Class.forName(cname);
	} else {
		clazz = this.cloader.loadClass(cname);
	}
	return clazz;
}

/**
 * Convenience method to retrieve the next byte from the input stream.
 *
 * @param   is          the input stream
 * @throws  IOException    on stream read error, EOF
 */
public final int nextByte(InputStream is) throws IOException {
	int i = is.read();
	if (i < 0)
		throw new EOFException();
	return i;
}

void putDecode(Object val, int idx) {
	if (supportObjID) {
	    int sz = objOut.size();
	    if (idx == sz) {
	        objOut.addElement(val);
	    } else
	    if (idx > sz) {
	        for (int i = idx - sz; i > 0; i--)
	            objOut.addElement(null);
	        objOut.addElement(val);
	    } else {
	        objOut.setElementAt(val, idx);
	    }
	}
}


/**
 * Decode a 32-bit int from the input stream.
 *
 * @param   is          the input stream
 * @throws  IOException    on stream read error, EOF
 */
public int readInt(InputStream is)
throws IOException {
	return          nextByte(is) << 24 |
	                nextByte(is) << 16 |
	                nextByte(is) << 8  |
	                nextByte(is);
}

/**
 * Method for decoding a string of length as specified.
 *
 * @param   is           the input stream
 * @param   length       the length of the string read in
 * @throws  IOException  on stream read error, EOF
 */
public String readString(InputStream is, int length)
throws IOException {

	if (length < 0)
		return null;

	if (length == 0)
		return "";

	char[] data = new char[length];
	int b1, b2;
	int offset = 0;

	int chunkSize = 4096;
	byte[] chunk = new byte[chunkSize];
	boolean hiByte = true;
		b1 = b2 = 0;
	int remaining, read, i;
	for(remaining = length*2; remaining > 0; remaining -= read) {
		if(remaining < chunkSize)
			chunkSize = remaining;
		read = is.read(chunk, 0, chunkSize);
		if(read < 0)
			throw new EOFException();

		for(i = 0; i < read; i++) {
			if(hiByte)
				b1 = chunk[i] & 0xff;
			else {
				b2 = chunk[i] & 0xff;
				data[offset] = (char) ((b1 << 8) | b2);
				offset++;
			}
			hiByte = !hiByte;
		}
	}

	return new String(data);
}

// ----------------------------------------------------------------------
// M A N A G E M E N T



/**
 * Set the ClassLoader to use when decoding objects.
 * If no ClassLoader is set the loader of this class is used.
 *
 * @param    cl        the ClassLoader (null sets default)
 */
public static void setClassLoader(ClassLoader cl) {
	cloader = cl;
}


/**
 * Set the flag which determines if objects which are not explicitly coded with the
 * encoder are coded as strings.
 * If false, these objects are coded as nulls.
 *
 * @param   bVal        the boolean value
 */
public void setEncodeUnkAsString(boolean bVal) {
	this.gEncodeUnkAsStr = bVal;
}

private void setObjArrayEntry(int index, Object obj){
    // expand if index into array is equal to or greater than array size
    if(index < objArray.length) {
        objArray[index] = obj;
    }
    else
    {
        // expand array
        int len = objArray.length;
        Object[] newArray = new Object[len << 1];
        System.arraycopy(objArray, 0, newArray, 0, len);
        objArray = newArray;
        objArray[index] = obj;
    }

}

/**
 * Sets whether this object writes Java serializable tagged objects.
 * @param   support    whether this coder encodes and decodes java.io.Serializable objects
 */
public void setSupportJavaSerializable(boolean support){
	supportJavaSerializable = support;
}

public void setUseOIDs(boolean support){
	supportObjID = support;
}



/**
 * Set the version to use during encoding.
 *
 * @param    version        the version number
 */
public void setVersion(int version) {
	this.version = version;
}

/**
 * Convenience method to write characters as big-endian 16-bit values to the output stream.
 *
 * @param   os          the output stream
 * @param   c           the characters to write
 * @throws  IOException    on stream write error
 */
public void writeCharArray(OutputStream os, char[] c)
throws IOException {
	byte[] temp = new byte[2048];
	int len = c.length;
	int loops = len/1024;
	int remain = (len%1024) * 2;
	int cOff = 0;
	int i;
	for(int loopCnt = 0; loopCnt < loops; loopCnt++) {
		i = 0;
		while(i < 2048) {
			temp[i] = (byte) (c[cOff] >> 0x08 & 0xff); // HIGH BYTE
			temp[i+1] = (byte) (c[cOff] & 0xff);      // LOW BYTE
			i+=2;
			cOff++;
		}
		os.write(temp);
	}
	i = 0;
	while(i < remain) {
		temp[i] = (byte) (c[cOff] >> 0x08 & 0xff); // HIGH BYTE
		temp[i+1] = (byte) (c[cOff] & 0xff);      // LOW BYTE
		i+=2;
		cOff++;
	}

	os.write(temp, 0, remain);
}

/**
 * Convenience method to encode the IDataCoder header.
 *
 * @param   os          the output stream
 * @param   length      the length of the following object data
 * @param   dtype       the type of the following object data
 * @throws  IOException    on stream write error
 */
public void writeHeader(OutputStream os, int length, int dtype)
throws IOException {
	if (length > 0xff) {
		os.write(LONG_DATA | dtype);
		writeInt(os, length);
	}
	else {
		os.write(dtype);
		os.write(length);
	}
}

/**
 * Convenience method to encode a 32-bit int for the output stream.
 *
 * @param   os          the output stream
 * @throws  IOException    on stream write error
 */
public void writeInt(OutputStream os, int iv)
throws IOException {

	os.write(iv >> 0x18 & 0xff);
	os.write(iv >> 0x10 & 0xff);
	os.write(iv >> 0x08 & 0xff);
	os.write(iv & 0xff);
}



}
