/*
 * Turns one object into a type-tagged byte record and back: encode builds the record with write
 * and sends it in one piece, and decode reads the tag and lets read rebuild the value. write and
 * read recurse through arrays, IData pairs and portable objects, and both go through the same
 * IObjectReferer. That referer must see class names in the same order on both sides, because a
 * name's number is fixed when the name is first written. Every length is a 4-byte count that
 * readLength rejects when it is negative.
 */
package com.wm.util.codec;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.io.codec.CodecException;
import com.wm.io.codec.IObjectReferer;
import com.wm.util.ByteOutputBuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Writes objects to a byte stream and reads them back, one object per call, so that several can
 * follow each other in one file. Each value starts with a type byte. Scalars, Strings, Dates and
 * byte arrays have their own forms; arrays keep their component class; an IDataPortable is
 * written as its class name and its IData (and rebuilt with the no-argument constructor and
 * setFromData); an IData as its pairs; anything else Serializable by Java serialization. Class
 * names are written once per stream and then referred to by number through the IObjectReferer.
 */
public class BinaryCodec
{
	/**
	 * Type tags, written as the first byte of every value; these numbers are the wire format, so
	 * renumbering one breaks the reading of data already written.
	 */
	static final int T_NULL = 0;
	static final int T_STRING = 1;
	static final int T_INTEGER = 2;
	static final int T_LONG = 3;
	static final int T_BOOLEAN = 4;
	static final int T_DOUBLE = 5;
	static final int T_FLOAT = 6;
	static final int T_SHORT = 7;
	static final int T_BYTE = 8;
	static final int T_CHAR = 9;
	static final int T_DATE = 10;
	static final int T_BYTES = 11;
	static final int T_ARRAY = 12;
	static final int T_IDATA = 13;
	static final int T_PORTABLE = 14;
	static final int T_SERIAL = 15;

	/**
	 * Prefix byte of a class name: N_NEW carries a number and then the name text, N_REF only a
	 * number assigned by an earlier N_NEW in the same stream.
	 */
	static final int N_NEW = 0;
	static final int N_REF = 1;

	/** Writes one object; the bytes go to out in a single write. */
	public void encode(Object o, OutputStream out, IObjectReferer ref) throws IOException, CodecException
	{
		// The whole record is built in memory first, so a CodecException thrown halfway leaves out
		// untouched instead of holding a partial record.
		ByteOutputBuffer buf = new ByteOutputBuffer();
		DataOutputStream dos = new DataOutputStream(buf);
		write(o, dos, ref);
		dos.flush();
		buf.writeToStream(out);
	}

	/** Reads one object; EOFException when the stream ends before it. */
	public Object decode(InputStream in, IObjectReferer ref) throws IOException, CodecException
	{
		DataInputStream dis = (in instanceof DataInputStream) ? (DataInputStream) in : new DataInputStream(in);
		int type = dis.read();
		// A missing type byte here means the stream ended between objects; read() reports that as
		// -1 rather than throwing, so EOFException is raised explicitly.
		if (type < 0)
			throw new EOFException();
		return read(type, dis, ref);
	}

	void write(Object o, DataOutputStream out, IObjectReferer ref) throws IOException, CodecException
	{
		if (o == null)
			out.writeByte(T_NULL);
		else if (o instanceof String)
		{
			out.writeByte(T_STRING);
			writeString((String) o, out);
		}
		else if (o instanceof Integer)
		{
			out.writeByte(T_INTEGER);
			out.writeInt(((Integer) o).intValue());
		}
		else if (o instanceof Long)
		{
			out.writeByte(T_LONG);
			out.writeLong(((Long) o).longValue());
		}
		else if (o instanceof Boolean)
		{
			out.writeByte(T_BOOLEAN);
			out.writeBoolean(((Boolean) o).booleanValue());
		}
		else if (o instanceof Double)
		{
			out.writeByte(T_DOUBLE);
			out.writeDouble(((Double) o).doubleValue());
		}
		else if (o instanceof Float)
		{
			out.writeByte(T_FLOAT);
			out.writeFloat(((Float) o).floatValue());
		}
		else if (o instanceof Short)
		{
			out.writeByte(T_SHORT);
			out.writeShort(((Short) o).shortValue());
		}
		else if (o instanceof Byte)
		{
			out.writeByte(T_BYTE);
			out.writeByte(((Byte) o).byteValue());
		}
		else if (o instanceof Character)
		{
			out.writeByte(T_CHAR);
			out.writeChar(((Character) o).charValue());
		}
		else if (o.getClass() == Date.class)
		{
			// Only exactly Date gets T_DATE; a subclass fails this test and falls through to the
			// Serializable branch, so its extra fields are kept.
			out.writeByte(T_DATE);
			out.writeLong(((Date) o).getTime());
		}
		else if (o instanceof byte[])
		{
			byte[] b = (byte[]) o;
			out.writeByte(T_BYTES);
			out.writeInt(b.length);
			out.write(b);
		}
		else if (o instanceof Object[])
		{
			// Primitive arrays other than byte[] are not Object[], so they skip this branch and
			// reach Java serialization further down.
			Object[] a = (Object[]) o;
			out.writeByte(T_ARRAY);
			// The declared component class is stored, not the elements' classes, so a String[]
			// comes back as a String[]; each element then carries its own tag.
			writeName(a.getClass().getComponentType().getName(), out, ref);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				write(a[i], out, ref);
		}
		else if (o instanceof IDataPortable && hasDefaultConstructor(o.getClass()))
		{
			// Reached only for an IDataPortable whose class and no-argument constructor are both
			// public; one that is also an IData but lacks them is written as T_IDATA and comes
			// back as a plain IData.
			out.writeByte(T_PORTABLE);
			writeName(o.getClass().getName(), out, ref);
			writeData(((IDataPortable) o).getAsData(), out, ref);
		}
		else if (o instanceof IData)
		{
			out.writeByte(T_IDATA);
			writeData((IData) o, out, ref);
		}
		else if (o instanceof Serializable)
		{
			// Serialized into a separate buffer first, because the byte count has to be written
			// ahead of the bytes.
			ByteOutputBuffer b = new ByteOutputBuffer();
			try
			{
				ObjectOutputStream oos = new ObjectOutputStream(b);
				oos.writeObject(o);
				oos.close();
			}
			catch (IOException e)
			{
				throw new CodecException("cannot serialize " + o.getClass().getName(), e);
			}
			out.writeByte(T_SERIAL);
			out.writeInt(b.size());
			b.writeToStream(out);
		}
		else
			throw new CodecException("cannot encode " + o.getClass().getName());
	}

	Object read(int type, DataInputStream in, IObjectReferer ref) throws IOException, CodecException
	{
		switch (type)
		{
			case T_NULL:
				return null;
			case T_STRING:
				return readString(in);
			case T_INTEGER:
				return Integer.valueOf(in.readInt());
			case T_LONG:
				return Long.valueOf(in.readLong());
			case T_BOOLEAN:
				return Boolean.valueOf(in.readBoolean());
			case T_DOUBLE:
				return Double.valueOf(in.readDouble());
			case T_FLOAT:
				return Float.valueOf(in.readFloat());
			case T_SHORT:
				return Short.valueOf(in.readShort());
			case T_BYTE:
				return Byte.valueOf(in.readByte());
			case T_CHAR:
				return Character.valueOf(in.readChar());
			case T_DATE:
				return new Date(in.readLong());
			case T_BYTES:
			{
				// readLength has already refused negative counts, which new byte[] would otherwise
				// turn into NegativeArraySizeException.
				byte[] b = new byte[readLength(in)];
				in.readFully(b);
				return b;
			}
			case T_ARRAY:
			{
				Class c = loadClass(readName(in, ref));
				int n = readLength(in);
				// Array.newInstance recreates the written component type; a decoded element that
				// does not fit it raises ArrayStoreException, which is reported as a
				// CodecException.
				Object[] a = (Object[]) Array.newInstance(c, n);
				for (int i = 0; i < n; i++)
				{
					Object v = read(readType(in), in, ref);
					try
					{
						a[i] = v;
					}
					catch (ArrayStoreException e)
					{
						throw new CodecException("element of type " + v.getClass().getName() + " in " + c.getName() + "[]");
					}
				}
				return a;
			}
			case T_PORTABLE:
			{
				// The class name is read before the pairs, matching write, which puts writeName
				// ahead of writeData.
				Class c = loadClass(readName(in, ref));
				IData d = readData(in, ref);
				try
				{
					// Any failure here, such as a missing constructor, a class that is not
					// IDataPortable, or setFromData throwing, becomes a CodecException naming the
					// class.
					IDataPortable p = (IDataPortable) c.getDeclaredConstructor().newInstance();
					p.setFromData(d);
					return p;
				}
				catch (Exception e)
				{
					throw new CodecException("cannot create " + c.getName(), e);
				}
			}
			case T_IDATA:
				return readData(in, ref);
			case T_SERIAL:
			{
				byte[] b = new byte[readLength(in)];
				in.readFully(b);
				try
				{
					// Unlike loadClass, this resolves classes through ObjectInputStream's own
					// default lookup rather than the thread's context loader.
					ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
					return ois.readObject();
				}
				catch (ClassNotFoundException e)
				{
					throw new CodecException("unknown class " + e.getMessage(), e);
				}
			}
			default:
				throw new CodecException("unknown type " + type);
		}
	}

	/**
	 * Unlike the check in decode, a missing byte here falls in the middle of a record, so the
	 * EOFException signals a truncated value.
	 */
	private int readType(DataInputStream in) throws IOException
	{
		int type = in.read();
		if (type < 0)
			throw new EOFException();
		return type;
	}

	private int readLength(DataInputStream in) throws IOException, CodecException
	{
		int n = in.readInt();
		if (n < 0)
			throw new CodecException("negative length " + n);
		return n;
	}

	private void writeData(IData d, DataOutputStream out, IObjectReferer ref) throws IOException, CodecException
	{
		// The pairs are counted in a first pass because the count must precede them; with 3 pairs
		// this writes 3 and then three key/value records.
		IDataCursor c = d.getCursor();
		int n = 0;
		while (c.next())
			n++;
		out.writeInt(n);
		c.home();
		// The n-- guard stops after the counted number of pairs, so the pairs written never exceed
		// the count already sent.
		while (c.next() && n-- > 0)
		{
			writeString(c.getKey(), out);
			write(c.getValue(), out, ref);
		}
		c.destroy();
	}

	private IData readData(DataInputStream in, IObjectReferer ref) throws IOException, CodecException
	{
		int n = readLength(in);
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		for (int i = 0; i < n; i++)
		{
			String key = readString(in);
			// Each pair is inserted as a new element after the previous one, which keeps the
			// stream order.
			c.insertAfter(key, read(readType(in), in, ref));
		}
		c.destroy();
		return d;
	}

	private void writeString(String s, DataOutputStream out) throws IOException
	{
		// The length is the UTF-8 byte count, not the char count: "é" is one char but is written
		// as length 2 followed by 2 bytes.
		byte[] b = s.getBytes("UTF-8");
		out.writeInt(b.length);
		out.write(b);
	}

	private String readString(DataInputStream in) throws IOException, CodecException
	{
		byte[] b = new byte[readLength(in)];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	private void writeName(String name, DataOutputStream out, IObjectReferer ref) throws IOException
	{
		// A result of -1 means the name is not yet numbered. In that case the number is written
		// before the text so the reader can file it under that number. For example, the first
		// String[] writes N_NEW, 0, "java.lang.String", and the next String[] writes only N_REF,
		// 0.
		int n = ref.getReference(name);
		if (n >= 0)
		{
			out.writeByte(N_REF);
			out.writeInt(n);
		}
		else
		{
			out.writeByte(N_NEW);
			out.writeInt(ref.addReference(name));
			writeString(name, out);
		}
	}

	private String readName(DataInputStream in, IObjectReferer ref) throws IOException, CodecException
	{
		// The kind byte is read with readType, so a stream that ends here gives EOFException.
		int kind = readType(in);
		int n = in.readInt();
		if (kind == N_NEW)
		{
			String name = readString(in);
			ref.putReference(n, name);
			return name;
		}
		// An unknown number yields null and fails the String check below; any kind byte other than
		// N_NEW or N_REF is rejected here too.
		Object name = ref.getObject(n);
		if (kind != N_REF || !(name instanceof String))
			throw new CodecException("bad class name reference " + n);
		return (String) name;
	}

	private static Class loadClass(String name) throws CodecException
	{
		try
		{
			// Loaded without running static initializers, from the thread's context loader when
			// one is set, else from this class's loader.
			return Class.forName(name, false, Thread.currentThread().getContextClassLoader() != null
				? Thread.currentThread().getContextClassLoader() : BinaryCodec.class.getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			throw new CodecException("unknown class " + name, e);
		}
	}

	private static boolean hasDefaultConstructor(Class c)
	{
		try
		{
			// getDeclaredConstructor also finds a non-public constructor, which is why its
			// modifiers are tested as well as the class's.
			return Modifier.isPublic(c.getModifiers()) && Modifier.isPublic(c.getDeclaredConstructor().getModifiers());
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
	}
}
