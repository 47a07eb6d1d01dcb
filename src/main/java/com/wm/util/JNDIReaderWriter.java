/*
 * Turns JNDI search results and attributes into Values maps, and binds objects into a DirContext.
 * An optional attribNames set, built by returnAttribute or returnAttributes, limits which
 * attributes read(Attributes) copies; while it is null, every attribute is copied. The read
 * methods report failures as "$error" and "$errorType" entries instead of throwing, and per-result
 * maps get the entry name under "$name".
 */
package com.wm.util;

import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class JNDIReaderWriter {

/**
 * Used as a set in which each key maps to itself; null means no filtering.
 */
protected Values attribNames = null;

public String[] getAttributes() {
	return attribNames == null ? null : attribNames.getValueKeys();
}

public void ignoreAttribute(String name) {
	if (attribNames != null) {
		attribNames.remove(name);
	}
}

/**
This method will, by default, return the single value if only one
value exists.  It will return a <CODE>String [ ]</CODE> if it
encounters > 1 string values. It will return a
<CODE>byte [ ] [ ]</CODE> if it encounters > 1 <CODE>byte [ ]</CODE>
values.
*/

public static Object objectFromAttribute(Attribute a) throws NamingException {
	// Gives null for a null attribute or one with no values. For several values, the first value
	// alone decides between byte[][] and String[], so the values "a" and "b" give a String[] of
	// length 2.
	Object o = null;

	if (a != null) {
		NamingEnumeration ne = a.getAll();
		if (ne.hasMore()) {
			Object first = ne.next();
			boolean bytes = (first instanceof byte[]);
			List l = new List();

			l.addElement(first);
			while (ne.hasMore()) {
				l.addElement(ne.next());
			}

			if (l.size() == 1) {
				o = first;
			} else if (bytes) {
				byte [][] out;

				out = new byte[l.size()][];
				l.copyInto(out);
				o = out;
			} else {
				String []out;

				out = new String[l.size()];
				l.copyInto(out);
				o = out;
			}
		}
	}
	return o;
}

public Values[] read(Enumeration enumeration) {
	// Gives null for a null or empty enumeration. Any exception, including an element that is not
	// a SearchResult, replaces everything collected so far with a single error entry.
	Values output[] = null;
	List l = new List();

	if (enumeration != null) {
		try {
			while (enumeration.hasMoreElements()) {
				SearchResult sr = (SearchResult) enumeration.nextElement();

				Attributes attribs = sr.getAttributes();
				Object o = sr.getObject();
				Values v = read(attribs);

				// "$name" is put after the attributes are copied, so it replaces an attribute that
				// has that name.
				v.put("$name", sr.getName());

				// Get the object only if we come back as something.
				// Leave it out otherwise.

				if (o != null) {
					v.put("$object", o);
				}
				l.addElement(v);
			}

			if (l.size() > 0) {
				output = new Values[l.size()];
				l.copyInto(output);
			}
		} catch (Exception e) {
			output = new Values[1];
			output[0] = new Values();
			output[0].put("$error", e.getMessage());
			output[0].put("$errorType", e.getClass().getName());
		}
	}
	return output;
}

public Values read(Attributes attribs) {
	Values v = null;

	if (attribs != null) {
		try {
			// With a filter, every listed name gets a key even when the entry lacks that
			// attribute, and the value passed for it is null.
			if (attribNames != null) {
				// we are only saving attributes listed in the
				// attribNames Values object. We will create a blank Values
				// object and then fill it out from the attributes.

				v = new Values();

				Enumeration enumeration = attribNames.keys();

				while (enumeration.hasMoreElements()) {
					String name = (String) enumeration.nextElement();
					Attribute a = attribs.get(name);

					v.put(name, objectFromAttribute(a));
				}
			} else {
				// There is no attribute list that is being used for filtering
				// so we will simply return all the attributes.

				v = valuesFromAttributes(attribs);
			}
		} catch (NamingException e) {
			// When the filtered branch fails partway, the attributes already copied stay next to
			// the error keys.
			if (v == null) {
				v = new Values();
			}
			v.put("$error", e.getMessage());
			v.put("$errorType", e.getClass().getName());
		}
	}
	return v;
}

public Values read(DirContext ctx) {
	Values v = null;
	if (ctx != null) {
		try {
			// The empty name reads the attributes of the context itself.
			Attributes attribs = ctx.getAttributes("");
			v = read(attribs);
		} catch (NamingException e) {
			v = new Values();
			v.put("$error", e.getMessage());
			v.put("$errorType", e.getClass().getName());
		}
	}
	return v;
}

public Values[] readAttributes(Enumeration enumeration) {
	Values output[] = null;

	if (enumeration != null) {
		try {
			List l = new List();

			while (enumeration.hasMoreElements()) {
				Values v = null;
				SearchResult sr = (SearchResult) enumeration.nextElement();

				Object o = sr.getObject();
				// A result whose bound object is itself a DirContext is read through that context;
				// any other result is read from the attributes the search returned.
				if (o == null || !(o instanceof DirContext)) {
					Attributes attribs = sr.getAttributes();
					v = read(attribs);
				} else {
					DirContext dc = (DirContext) o;
					v = read(dc);
				}
				v.put("$name", sr.getName());
				l.addElement(v);
			}
			if (l.size() > 0) {
				output = new Values[l.size()];
				l.copyInto(output);
			}
		} catch (Exception e) {
			output = new Values[1];
			output[0] = new Values();
			output[0].put("$error", e.getMessage());
			output[0].put("$errorType", e.getClass().getName());
		}
	}
	return output;

}

public Object[] readObjects(Enumeration enumeration) {
	Object [] o = null;

	if (enumeration != null) {
		try {
			List l = new List();

			while (enumeration.hasMoreElements()) {
				SearchResult sr = (SearchResult) enumeration.nextElement();
				// Only the bound objects are collected, and they may be null; no attribute data is
				// read.
				l.addElement(sr.getObject());
			}
			if (l.size() > 0) {
				o = new Object[l.size()];
				l.copyInto(o);
			}
		} catch (Exception e) {
			o = new Values[1];
			o[0] = new Values();
			((Values) o[0]).put("$error", e.getMessage());
			((Values) o[0]).put("$errorType", e.getClass().getName());
		}
	}
	return o;

}

public void removeAllAttributes() {
	attribNames = null;
}

/**
 * The first call turns filtering on, after which read(Attributes) returns only the named
 * attributes.
 */
public void returnAttribute(String name) {
	if (attribNames == null) {
		attribNames = new Values();
	}
	attribNames.put(name, name);
}

public void returnAttributes(String []attribs) {
	// Clears any earlier filter first, so a null or empty array leaves filtering off and all
	// attributes are returned.
	attribNames = null;

	if (attribs != null) {
		for (int i = 0; i < attribs.length; i++) {
			returnAttribute(attribs[i]);
		}
	}
}

public static Values valuesFromAttributes(Attributes attribs)
		throws NamingException {
	Values v = null;
	if (attribs != null) {
		v = new Values();
		// Keys follow the IDs that the Attributes object reports.
		Enumeration iDs = attribs.getIDs();

		while (iDs.hasMoreElements()) {
			String name = (String) iDs.nextElement();
			Attribute a = attribs.get(name);

			v.put(name, objectFromAttribute(a));
		}
	}
	return v;
}

public Values write(DirContext ctx, String name, Object obj) {
	return write(ctx, name, obj, null);
}

/**
 * Binds through rebind, replacing any existing binding under name. Returns null on success, or a
 * Values with the error keys when a NamingException occurs.
 */
public Values write(DirContext ctx,
					String name,
					Object obj,
					Attributes a) {
	Values v = null;
	try {
		boolean overwrite = true;
		try {
			ctx.lookup(name);
		} catch (Throwable dummy) {
			overwrite = true;
		}

		if (overwrite) {
			ctx.rebind(name, obj, a);
		} else {
			ctx.bind(name, obj, a);
		}
	} catch (NamingException e) {
		v = new Values();
		v.put("$error", e.getMessage());
		v.put("$errorType", e.getClass().getName());
	}
	return v;
}
}
