/*
 * Models one named field of a namespace signature: its name, type code, dimension, optionality,
 * string options, content type, XML namespace, nillable flag and Java wrapper type. A field
 * round-trips through two serialized forms with the same keys: IData via getAsData and
 * setFromData, and Values via getValues and setValues. Type and wrapper names are stored as text
 * and mapped through fieldEnum and wrapperTypeEnum. The static create methods read the type key
 * first and dispatch to NSField, NSRecord or NSRecordRef. The parent link ties fields into a
 * record tree that getRootRecord climbs, and path building and parsing are handed to WmPathInfo.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.ContentTypeFactory;
import com.wm.lang.schema.TypeDef;
import com.wm.util.IntEnum;
import com.wm.util.JavaWrapperType;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class NSField extends NSNode implements ValuesCodable, IDataPortable {

	private static final boolean debug = false;

	/* field types */
	public static final int FIELD_STRING = 1;
	public static final int FIELD_RECORD = 2;
	public static final int FIELD_OBJECT = 3;
	public static final int FIELD_RECORDREF = 4;

	/**
	 * Maps each type code to the text stored under KEY_NSF_TYPE. Unrecognized text yields the
	 * default each caller passes: -1 in create, FIELD_STRING in setFromData and setValues.
	 */
	final static IntEnum fieldEnum = new IntEnum(0);
	static {
		fieldEnum.addInt("string", FIELD_STRING);
		fieldEnum.addInt("record", FIELD_RECORD);
		fieldEnum.addInt("object", FIELD_OBJECT);
		fieldEnum.addInt("recref", FIELD_RECORDREF);
	}

	/* dimensions */
	public static final int DIM_SCALAR = 0;
	public static final int DIM_ARRAY = 1;
	public static final int DIM_TABLE = 2;

	/*** PATH related stuff ***/
	public static final String SEPARATOR_PATH = "/";
	public static final String SEPARATOR_TYPE = ";";
	private static final String SEPARATOR_LBRACKET = "[";
	private static final String SEPARATOR_RBRACKET = "]";
	private static final String FIELDNAME_ENCODECHAR = "\"";

	/**
	 * Maps the stored wrapper class name to the int kept in _javaWrapperType. 0 ("UNKNOWN") means
	 * no wrapper, and that value is written out as null.
	 */
	static final IntEnum wrapperTypeEnum;
	static {
		wrapperTypeEnum = new IntEnum(0);
		wrapperTypeEnum.addInt("UNKNOWN", 0);

		wrapperTypeEnum.addInt("java.lang.Byte", 2);
		wrapperTypeEnum.addInt("java.lang.Boolean", 1);
		wrapperTypeEnum.addInt("java.lang.Character", 3);
		wrapperTypeEnum.addInt("java.lang.Double", 4);
		wrapperTypeEnum.addInt("java.lang.Float", 5);
		wrapperTypeEnum.addInt("java.lang.Integer", 6);
		wrapperTypeEnum.addInt("java.lang.Long", 7);
		wrapperTypeEnum.addInt("java.lang.Short", 8);
		wrapperTypeEnum.addInt("java.util.Date", 9);
		wrapperTypeEnum.addInt("byte []", 10);
		wrapperTypeEnum.addInt("java.math.BigDecimal", 11);
		wrapperTypeEnum.addInt("java.math.BigInteger", 12);
	}

	/* data members */
	private int _javaWrapperType;
	NSRecord parent;
	String fname;
	int ftype;
	int dim;
	boolean opt;
	/**
	 * getStringOptions exposes this array only when it is a String[], and returns null for any
	 * other array type.
	 */
	Object options[]; //String []
	private boolean nillable;
	ContentType contenttype;
	boolean isUIEditable;
	Name xmlns;
	/* keys */
	public static final String KEY_NSF_NAME = "field_name";
	public static final String KEY_NSF_TYPE = "field_type";
	public static final String KEY_NSF_DIM = "field_dim";
	public static final String KEY_NSF_OPT = "field_opt";
	public static final String KEY_NSF_OPTS = "field_options";
	public static final String KEY_CONTENT_TYPE = "field_content_type";
	public static final String KEY_NSF_ENCODINGSTYLE = "field_encodingStyle";
	public static final String KEY_NSF_XMLNS = "field_xmlns";
	public static final String KEY_NSF_WRAPPER_TYPE = "wrapper_type";
	public static final String KEY_NSF_NILLABLE = "nillable";

	String encodingStyle;

	protected NSField(Namespace ns, IData values) {
		super(ns, values);
	}

	/**
	 * A new field starts required, nillable and UI-editable. Parent, options, content type and XML
	 * namespace stay null, and the wrapper type stays 0.
	 */
	public NSField(Namespace ns, NSType ntype, String name, int type, int dimension) {
		super(ns, null, null, ntype);
		fname = name;
		ftype = type;
		dim = dimension;
		opt = false;

		this.isUIEditable = true;
		nillable = true;
	}

	protected NSField(Namespace ns, Values values) {
		super(ns, values);
	}

	public NSField(Namespace ns, String name, int type, int dimension) {
		this(ns, NSType.create("unknown"), name, type, dimension);
	}

	/*
	 * Clones the field, including a deep copy of its content type.
	 */
	public Object clone() {
		// Unlike fastClone, this rebuilds the content type from its data form, so the clone gets
		// its own ContentType object. The parent reference is shared, not copied.
		NSField nsf = (NSField) super.clone();
		nsf.setUIEditable(this.isUIEditable());
		nsf.setParent(parent);
		
		if(contenttype != null) {
			ContentType contentType_clone = ContentTypeFactory.create(getNamespace(), contenttype.getAsData());
			contentType_clone.setFromData(contenttype.getAsData());
			nsf.contenttype = contentType_clone;
		}
		
		// The wrapper type survives only if the clone's ftype is FIELD_OBJECT, because
		// setJavaWrapperType checks the type.
		nsf.setJavaWrapperType(this._javaWrapperType);

		return (nsf);
	}

	public static NSField create(Namespace ns, IData val) {
		if (val == null) return (null);
		IDataCursor ic = val.getCursor();
		// A missing or unrecognized type gives -1, which no case matches, so null is returned. For
		// example, "recref" maps to 4 and goes to NSRecordRef.
		int ftype = fieldEnum.getInt(IDataUtil.getString(ic, KEY_NSF_TYPE), -1);
		ic.destroy();
		switch (ftype) {
			case FIELD_STRING :
			case FIELD_OBJECT :
				return (new NSField(ns, val));
			case FIELD_RECORD :
				return (NSRecord.createRecord(ns, val));
			case FIELD_RECORDREF :
				return (NSRecordRef.createRecordRef(ns, val));
		}
		return(null);
	}

	/**
	 * Same dispatch as the IData overload, fed from a Values map.
	 */
	public static NSField create(Namespace ns, Values val) {
		if (val == null) return (null);
		IDataCursor ic = val.getCursor();
		int ftype = fieldEnum.getInt(IDataUtil.getString(ic, KEY_NSF_TYPE), -1);
		ic.destroy();
		switch (ftype) {
			case FIELD_STRING :
			case FIELD_OBJECT :
				return (new NSField(ns, val));
			case FIELD_RECORD :
				return (NSRecord.createRecord(ns, val));
			case FIELD_RECORDREF :
				return (NSRecordRef.createRecordRef(ns, val));
		}
		return(null);
	}

	/**
	 * Encode field name if neccessary
	 */
	public static String encodePathName(String name) {
		return WmPathInfo.encodePathName(name);
	}

	/**
	 * Same as clone, except the content type object is shared with the original, so changes to it
	 * show in both fields.
	 */
	public Object fastClone() {
		NSField nsf = (NSField) super.clone();
		nsf.setUIEditable(this.isUIEditable());
		nsf.setParent(parent);
		nsf.setJavaWrapperType(this._javaWrapperType);

		return (nsf);
	}

	/**
	 * Gets idata copy
	 */
	public IData getAsData() {
		// Adds the field keys after NSNode's entries. The optional flag is written only as "true"
		// or null, while nillable is always written as "true" or "false". The wrapper type is null
		// when it is 0, and xmlns is null when it is absent or empty. This lets setFromData fall
		// back to its defaults on reading.
		IData val = super.getAsData();
		IDataCursor ic = val.getCursor();
		ic.insertAfter(KEY_NSF_NAME, getName());
		ic.insertAfter(KEY_NSF_TYPE, fieldEnum.getString(getType(), "unknown"));
		ic.insertAfter(KEY_NSF_DIM, Integer.toString(getDimensions()));
		ic.insertAfter(KEY_NSF_OPT, (opt ? "true" : null));
		if (options != null) ic.insertAfter(KEY_NSF_OPTS, options);
		if (contenttype != null) ic.insertAfter(KEY_CONTENT_TYPE, contenttype.getAsData());

		if (encodingStyle != null) ic.insertAfter(KEY_NSF_ENCODINGSTYLE, encodingStyle);

		ic.insertAfter(KEY_NSF_WRAPPER_TYPE, (_javaWrapperType != 0 ? wrapperTypeEnum.getString(_javaWrapperType, "UNKNOWN") : null));

		ic.insertAfter(KEY_NSF_NILLABLE, (nillable ? "true" : "false"));

		ic.insertAfter(KEY_NSF_XMLNS, (xmlns == null || xmlns.toString().length() <= 0 ? null : xmlns.toString()));
		ic.destroy();
		return (val);
	}

	/**
	 * Return the content type of this field
	 */
	public ContentType getContentType() {
		return (contenttype);
	}

	/**
	 * Return dimensions of this field
	 */
	public int getDimensions() {
		return (dim);
	}

	public String getEncodingStyle() {
		return (encodingStyle);
	}

	/**
	 * Give java wrapper type
	 */
	public int getJavaWrapperType() {
		return _javaWrapperType;
	}

	public String getJavaWrapperTypeString() {
		String[] java_wrapper_types = JavaWrapperType.getNames();
		// Uses the wrapper int directly as an index into JavaWrapperType's name array, so a code
		// of 6 returns the name at position 6.
		return java_wrapper_types[_javaWrapperType];
	}

	public String[] getJavaWrapperTypes() {
		return JavaWrapperType.getNames();
	}

	/**
	 * Build and return a path specifier.
	 */
	public String getMPath() {
		return WmPathInfo.createPath(this, -1);
	}

	/**
	 * Get name of this field node
	 */
	public String getName() {
		return (fname);
	}

	/**
	 * Get parent of this field 
	 */
	public NSRecord getParentRecord() {
		return (parent);
	}

	/**
	 * Build and return a path specifier. Syntax is compatible with that
	 * used by pipeline dot notation.
	 */
	public String getPath() {
		return WmPathInfo.createPath(this);
	}

	public static String getPath(String name, int type, int dim) {
		return WmPathInfo.getPath(name, type, dim);
	}

	public static String getPath(String name, int type, int dim, NSName referenceName) {
		return WmPathInfo.getPath(name, type, dim, referenceName);
	}

	/**
	 * Build and return a path specifier. Syntax is compatible with that
	 * used by pipeline dot notation. Format is as follows:
	 * <p><code>
	 * <b>path</b>: name ("/" name "\[index\]")* "/" pipelineVar <br/>
	 * <b>pipelineVar</b>: name ";" type ";" dimension ("\[index\]")** <br/>
	 * </code></p>
	 */
	public static String getPath(String[] paths, int[] types, int[] dims) {
		return WmPathInfo.getPath(paths, types, dims);
	}

	/**
	 * If this is a top level field (ie, has no parent), return the
	 * field as the root record
	 */
	public NSRecord getRootRecord() {
		// Climbs parent links to the top of the tree. It returns null when the top is a plain
		// field. For example, a parentless string field yields null, while a parentless record
		// returns itself.
		NSField root = this;
		while (root.getParentRecord() != null)
			root = root.getParentRecord();
		return (root instanceof NSRecord ? (NSRecord) root : null);
	}

	public QName getSchemaTypeName() {
		// Yields a QName only when the content type is a TypeDef proxy. Any other TypeDef, or no
		// content type, gives null.
		TypeDef typeDefinition = (TypeDef) this.contenttype;
		if (typeDefinition != null && typeDefinition.isProxy()) {
			return (typeDefinition.getQName());
		}
		return (null);
	}

	/**
	 * Produces one signature line. For example, an input at depth 2 that is a required scalar
	 * string field "id" with options a and b gives [i] -- field:0:required id {"a","b"}. A field
	 * with no name yields null, and an unlisted type code adds no type label.
	 */
	public String getSigString(boolean isInput, int depth) {
		if (getName() == null) {
			return (null);
		}
		StringBuffer sb = new StringBuffer(30);
		sb.append(isInput ? "[i] " : "[o] ");
		// depth indication
		if (depth > 0) {
			for (int i = 0; i < depth; i++) {
				sb.append('-');
			}
			sb.append(' ');
		}
		switch (getType()) {
			case FIELD_STRING :
				sb.append("field:");
				break;
			case FIELD_RECORD :
				sb.append("record:");
				break;
			case FIELD_OBJECT :
				sb.append("object:");
				break;
			case FIELD_RECORDREF :
				sb.append("recref:");
				break;
		}
		sb.append(Integer.toString(getDimensions()));
		sb.append(':');
		sb.append(isOptional() ? "optional " : "required ");
		sb.append(getName());

		String s[] = getStringOptions();
		if (s != null && s.length > 0) {
			sb.append(" {");
			for (int i = 0; i < s.length; i++) {
				if (i > 0) sb.append(',');
				sb.append('"');
				sb.append(s[i]);
				sb.append('"');
			}
			sb.append('}');
		}

		return (sb.toString());
	}

	/**
	 * Gets string options
	 * @exclude
	 */
	public String[] getStringOptions() {
		return ((options instanceof String[]) ? (String[]) options : null);
	}

	/**
	 * Get type of this field
	 */
	public int getType() {
		return (ftype);
	}

	/**
	 * @return Values
	 */
	public Values getValues() {
		// Carries the same keys as getAsData, but the content type goes in its Values form and
		// options are always included. The result is merged onto NSNode's values through copyFrom.
		Object o[][] = new Object[][] {
			{ KEY_NSF_NAME, getName()},
			{ KEY_NSF_TYPE, fieldEnum.getString(getType(), "unknown")},
			{ KEY_NSF_DIM, Integer.toString(getDimensions())},
			{ KEY_NSF_OPT, (opt ? "true" : null)},
			{ KEY_NSF_OPTS, options},
			{ KEY_CONTENT_TYPE, contenttype != null ? contenttype.getValues() : null},
			{ KEY_NSF_ENCODINGSTYLE, encodingStyle},
			{ KEY_NSF_WRAPPER_TYPE, (_javaWrapperType != 0 ? wrapperTypeEnum.getString(_javaWrapperType, "UNKNOWN") : null)},
			{ KEY_NSF_NILLABLE, (nillable ? "true" : "false")},
			{ KEY_NSF_XMLNS, (xmlns == null || xmlns.toString().length() <= 0 ? null : xmlns.toString())}
		};
		return (super.getValues().copyFrom(new Values(o)));
	}

	public Name getXmlNamespace() {
		// An xmlns whose text is empty counts as unset.
		if (xmlns != null && xmlns.toString().length() != 0) {
			return (xmlns);
		} else {
			return (null);
		}
	}

	public boolean isNillable() {
		return (nillable);
	}

	/**
	 * Returns true if the field is optional
	 */
	public boolean isOptional() {
		return (opt);
	}

	public static final boolean isRecordType(int ft) {
		return (ft == FIELD_RECORD || ft == FIELD_RECORDREF);
	}

	/**
	 * Get UI editable field
	 */
	public boolean isUIEditable() {
		return isUIEditable;
	}

	/**
	 * Parse a fully qualified variable path, as used in dot notation.
	 * Path is an array of 4 elements that define variable name,
	 * type, dimension string and reference name (if any).
	 */
	public static Object[] parsePath(String path) {
		// Turns the parsed path items into four parallel arrays, one slot per path level. Slot 0
		// holds the names, slot 1 the int types, slot 2 the int dimensions and slot 3 the
		// reference names. The result is null when WmPathInfo cannot parse the path.
		WmPathItem[] pathInfo = WmPathInfo.parsePath(path);
		if (pathInfo == null) {
			return (null);
		} else {
			String[] names = new String[pathInfo.length];
			int[] types = new int[pathInfo.length];
			int[] dims = new int[pathInfo.length];
			String[] nsNames = new String[pathInfo.length];
			WmPathItem item = null;
			for (int i = 0, iSize = pathInfo.length; i < iSize; i++) {
				item = pathInfo[i];
				names[i] = item.getName();
				types[i] = item.getType();
				dims[i] = item.getDimension();
				nsNames[i] = item.getNSName();
			}
			Object[] result = new Object[4];
			result[0] = names;
			result[1] = types;
			result[2] = dims;
			result[3] = nsNames;
			return (result);
		}
	}

	/**
	 * Set a field's content type object.
	 */
	public void setContentType(ContentType type) {
		contenttype = type;
	}

	/**
	 * Set field dimensions (DIM_*)
	 */
	public void setDimensions(int dim) {
		this.dim = dim;
	}

	public void setEncodingStyle(String style) {
		encodingStyle = style;
	}

	/**
	 * When a key is absent, the defaults apply: type FIELD_STRING, dimension DIM_SCALAR, optional
	 * false unless the value is "true" in any case, and nillable true. If an exception occurs, it
	 * is printed and the members not yet read keep their earlier values. The cursor is still
	 * destroyed afterward.
	 */
	public void setFromData(IData val) {
		super.setFromData(val);
		IDataCursor ic = val.getCursor();
		try {
			fname = IDataUtil.getString(ic, KEY_NSF_NAME);
			ftype = fieldEnum.getInt(IDataUtil.getString(ic, KEY_NSF_TYPE), FIELD_STRING);
			dim = IDataUtil.getInt(ic, KEY_NSF_DIM, DIM_SCALAR);
			String req = IDataUtil.getString(ic, KEY_NSF_OPT);
			opt = (req == null ? false : req.equalsIgnoreCase("true"));
			options = (Object[]) IDataUtil.get(ic, KEY_NSF_OPTS);
			Object values = IDataUtil.get(ic, KEY_CONTENT_TYPE);
			// A content type is built only from a nested IData; anything else clears it.
			if (values != null && (values instanceof IData)) {
				contenttype = ContentTypeFactory.create(getNamespace(), (IData) values);
			} else {
				contenttype = null;
			}
			encodingStyle = IDataUtil.getString(ic, KEY_NSF_ENCODINGSTYLE);
			String tmpNS = IDataUtil.getString(ic, KEY_NSF_XMLNS);
			// xmlns is only overwritten when the stored text is non-empty, so an earlier namespace
			// survives data that lacks one.
			if (tmpNS != null && tmpNS.length() > 0) {
				xmlns = Name.create(tmpNS);
			}
			// wrapper type settings
			String strWrapperType = IDataUtil.getString(ic, KEY_NSF_WRAPPER_TYPE);
			if (strWrapperType == null) {
				_javaWrapperType = 0;
			} else {
				_javaWrapperType = wrapperTypeEnum.getInt(strWrapperType, 0);
			}
			String strNillable = IDataUtil.getString(ic, KEY_NSF_NILLABLE);
			if (strNillable == null) {
				nillable = true;
			} else {
				nillable = strNillable.equalsIgnoreCase("true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ic.destroy();
	}

	public void setJavaWrapperType(int javaWrapperType) {
		// Reads the current ftype, so setType must run first. A string field, for example, always
		// gets 0 whatever value is passed.
		_javaWrapperType = (ftype == FIELD_OBJECT ? javaWrapperType : 0);
	}

	/**
	 * Set field name
	 */
	public void setName(String fname) {
		this.fname = fname;
	}

	/**
	 * Sets the field node's nillable property.
	 */
	public void setNillable(boolean isNillable) {
		this.nillable = isNillable;
	}

	/**
	 * Set optional field
	 */
	public void setOptional(boolean val) {
		opt = val;
	}

	/**
	 * Set parent of this field 
	 */
	public void setParent(NSRecord p) {
		parent = p;
	}

	public void setSchemaTypeName(QName qn) {
	}

	/**
	 * Set string options
	 * @exclude
	 */
	public void setStringOptions(String opt[]) {
		options = opt;
	}

	/**
	 * Set field type
	 */
	public void setType(int type) {
		ftype = type;
	}

	/**
	 * Set UI editable field
	 */
	public void setUIEditable(boolean isUIEditable) {
		this.isUIEditable = isUIEditable;
	}

	/**
	 * Set field from Values object
	 * @exclude
	 */
	public void setValues(Values val) {
		// Mirrors setFromData for Values input, with the same defaults and the same behavior on
		// exceptions. Here the content type is built only from a nested Values.
		super.setValues(val);
		try {
			fname = val.getString(KEY_NSF_NAME);
			ftype = fieldEnum.getInt(val.getString(KEY_NSF_TYPE), FIELD_STRING);
			dim = val.getInt(KEY_NSF_DIM, DIM_SCALAR);
			String req = val.getString(KEY_NSF_OPT);
			opt = (req == null ? false : req.equalsIgnoreCase("true"));
			options = (Object[]) val.get(KEY_NSF_OPTS);
			Object values = val.get(KEY_CONTENT_TYPE);
			if (values != null && (values instanceof Values)) {
				contenttype = ContentTypeFactory.create(getNamespace(), (Values) values);
			} else {
				contenttype = null;
			}
			encodingStyle = val.getString(KEY_NSF_ENCODINGSTYLE);
			String tmpNS = val.getString(KEY_NSF_XMLNS);
			if (tmpNS != null && tmpNS.length() > 0) {
				xmlns = Name.create(tmpNS);
			}
			// wrapper type settings
			String strWrapperType = val.getString(KEY_NSF_WRAPPER_TYPE);
			if (strWrapperType == null) {
				_javaWrapperType = 0;
			} else {
				_javaWrapperType = wrapperTypeEnum.getInt(strWrapperType, 0);
			}
			String strNillable = val.getString(KEY_NSF_NILLABLE);
			if (strNillable == null) {
				nillable = true;
			} else {
				nillable = strNillable.equalsIgnoreCase("true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setXmlNamespace(Name name) {
		xmlns = name;
	}

	/**
	 * For example, a field named id with type 1 and dimension 0 gives n=id;t=1;d=0.
	 */
	public String toString() {
		String str;
		if (fname == null)
			str = Strings.cat("<unnamed>", ";t=", Integer.toString(ftype), ";d=", Integer.toString(dim));
		else str = Strings.cat("n=", fname, ";t=", Integer.toString(ftype), ";d=", Integer.toString(dim));
		return (str);
	}

	/**
	 * Validation is delegated to the content type; with no content type, any value passes.
	 */
	public void validateContent(String value, Object workspace) {
		if (contenttype != null) {
			contenttype.validate(value, workspace);
		}
	}

}
