/*
 * Base for datatypes that point at other datatypes in one of two modes, chosen by _useAnonyType.
 * In named mode, targets are resolved on demand into the parallel _targets cache; in anonymous
 * mode, the Datatype objects are held in _targetTypes. getDT resolves a name by looking in the
 * owner schema, in a schema named by _targetOwnerNSName, or in each schema node that
 * SchemaRegistry lists for the target namespace. The same three keys are written and read in IData
 * form (getAsData, setFromData) and in Values form (getValues, setValues). setNamespace and
 * setOwner pass the new namespace or owner down to the held datatypes.
 */
package com.wm.lang.schema.datatype;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.util.QName;
import com.wm.util.Values;

/**
 * A base class for all derived datatypes and their references.
 * 
 */
public abstract class InterDatatype extends Datatype implements IDataPortable {

	/**
	 * The targeted simple types for this reference, by qualified name.
	 */
	QName[] _targetNames;

	/**
	 * Lazily resolved targets, one slot per entry of _targetNames; a null slot means the target is
	 * not yet resolved or was not found.
	 */
	Datatype[] _targets;

	/**
	 * Anonymous targets held directly; when non-null after setFromData or setValues, they take
	 * precedence over names.
	 */
	Datatype[] _targetTypes;

	/**
	 * When true, getDatatype returns _targetTypes entries; when false, it resolves _targetNames
	 * through getDT.
	 */
	boolean _useAnonyType;

	/**
	 * Used only when a target name has no namespace; getDT then looks the local name up in the
	 * schema node with this name.
	 */
	NSName _targetOwnerNSName;

	public static final String KEY_DTR_TARGETNAMES = "targetNames";

	public static final String KEY_DTR_TARGETTYPES = "targetTypes";

	public static final String KEY_DTR_TARGET_OWNER_NSNAME = "targetOwnerNSName";

	/**
	 * Read only as a single-name fallback when targetNames is absent; getAsData and getValues
	 * never write it.
	 */
	public static final String KEY_DTR_TARGET = "targetName";

	InterDatatype() {
		super();
	}

	protected InterDatatype(Datatype type) {
		// Anonymous mode with one type; _targetNames and _targets stay null.
		_targetTypes = new Datatype[1];
		_targetTypes[0] = type;
		_useAnonyType = true;
	}

	/**
	 * Configures a default simple type reference.
	 * 
	 * @param name
	 *            the name of the target referring datatype.
	 */
	protected InterDatatype(QName name, int type) {
		_internalType = type;
		_targetNames = new QName[1];
		_targetNames[0] = name;
		_targetTypes = null;

		_useAnonyType = false;
		_targets = new Datatype[1];

	}

	/**
	 * Constructor based on Values
	 * 
	 * @param val
	 */
	InterDatatype(Values val) {
		setValues(val);
	}

	protected InterDatatype(Datatype[] types) {
		_targetTypes = types;
		_useAnonyType = true;
	}

	/*
	 * Configures a default simple type reference.
	 * 
	 * @param names the names of the target referring datatypes.
	 */
	protected InterDatatype(QName[] names, int type) {
		_internalType = type;
		_targetNames = names;
		_targetTypes = null;

		_useAnonyType = false;
		// One cache slot per name; for example, three names give three empty slots.
		_targets = names != null ? new Datatype[names.length] : null;
	}

	/**
	 * @see com.wm.lang.schema.datatype.Datatype#equals(java.lang.String,
	 *      java.lang.String)
	 */
	public boolean equals(String text, String pattern) {
		// An unresolved target never equals anything.
		Datatype dt = getDatatype();
		if (dt == null) {
			return false;
		}
		return dt.equals(text, pattern);
	}

	/**
	 * @see com.wm.data.IDataPortable#getAsData()
	 * @return IData
	 */
	public IData getAsData() {
		// Null arrays become null entries, and the entries are merged with the parent's IData,
		// which is what gets returned.
		Object[][] array = new Object[][] {
				{ KEY_DTR_TARGETNAMES, toIDataArray(_targetNames) },
				{ KEY_DTR_TARGETTYPES, toIDataArray(_targetTypes) },
				{ KEY_DTR_TARGET_OWNER_NSNAME, _targetOwnerNSName } };

		IData data = super.getAsData();
		IDataUtil.merge(IDataFactory.create(array), data);
		return data;
	}

	Datatype getDT(int index) {
		// A destroyed cached target is dropped so that it is resolved again.
		if (_targets[index] != null && _targets[index].isDestroyed()) {
			_targets[index] = null;
		}
		if (_targets[index] == null) {
			// resolution needs either an owner schema or a namespace
			if (_owner == null && !isNamespaceAvailable()) {
				return null;
			}
			// if the target namespace is null
			if (_targetNames[index].getNamespace() == null) {
				if (_targetOwnerNSName == null) {
					if (_owner == null) {
						return null;
					}
					// For an unqualified name with no owner namespace name, the local name is
					// looked up in the owner schema.
					SimpleType sto = _owner.getSimpleType(_targetNames[index]
							.getNCName());
					if (sto != null && sto instanceof Datatype) {
						_targets[index] = (Datatype) sto;
					}
				} else {
					_targets[index] = retrieve(_targetOwnerNSName,
							_targetNames[index].getNCName());
				}
			} else {
				// SchemaRegistry maps the namespace URI to schema node names, which are tried in
				// order. The first schema whose simple type with this local name is a Datatype
				// wins; for example, if the first schema lacks "code" and the second has it, the
				// second's type is cached.
				NSName[] qname = SchemaRegistry.resolve(_targetNames[index]
						.getNamespace());
				if (qname != null && isNamespaceAvailable()) {
					for (int i = 0; i < qname.length; i++) {
						NSNode obj = getNamespace().getNode(qname[i]);
						if (obj != null
								&& obj.getNodeTypeObj().equals(NSSchema.TYPE)) {
							Schema schema = (Schema) obj;
							SimpleType sto = schema
									.getSimpleType(_targetNames[index]
											.getNCName());
							if (sto != null && sto instanceof Datatype) {
								_targets[index] = (Datatype) sto;
								break;
							}
						}
					}
				}
			}
		}
		// Results that are not Datatypes are not cached, so the lookup repeats on later calls.
		return _targets[index];
	}

	/**
	 * In either mode, an index past the end throws ArrayIndexOutOfBoundsException.
	 */
	Datatype getDataType(int index) throws ArrayIndexOutOfBoundsException {
		if (_useAnonyType) {
			return _targetTypes[index];
		} else {
			return getDT(index);
		}
	}

	/**
	 * Resolves only the first target; this is equivalent to getDataType(0).
	 */
	Datatype getDatatype() {
		if (_useAnonyType) {
			return _targetTypes[0];
		} else {
			return getDT(0);
		}
	}

	/**
	 * Returns the target owner namespace name.
	 * 
	 * @return NSName or null if no owner available
	 */
	public NSName getTargetOwnerName() {
		return _targetOwnerNSName;
	}

	public Values getValues() {
		Object[][] array = new Object[][] {
				{ KEY_DTR_TARGETNAMES, toArray(_targetNames) },
				{ KEY_DTR_TARGETTYPES, toArray(_targetTypes) },
				{ KEY_DTR_TARGET_OWNER_NSNAME, _targetOwnerNSName } };
		// The parent's Values are combined with the three entries here through copyFrom.
		return super.getValues().copyFrom(new Values(array));
	}

	private Datatype retrieve(NSName onField, String targetName) {
		// Returns null if the node is missing or is not a schema.
		NSNode obj = getNamespace().getNode(onField);
		if (obj != null && obj.getNodeTypeObj().equals(NSSchema.TYPE)) {
			Schema schema = (Schema) obj;
			return (Datatype) schema.getSimpleType(targetName);
		}
		return null;
	}

	/**
	 * @see com.wm.data.IDataPortable#setFromData(com.wm.data.IData)
	 */
	public void setFromData(IData val) {
		// Parent fields are read first. An existing _targetNames or _targetTypes array is reused
		// when its length matches the input.
		super.setFromData(val);

		IDataCursor ic = val.getCursor();
		// A missing key keeps the previous owner namespace name rather than clearing it.
		String in = IDataUtil.getString(ic, KEY_DTR_TARGET_OWNER_NSNAME);
		if (in != null) {
			_targetOwnerNSName = NSName.create(in);
		}

		Object[] inArray = (Object[]) IDataUtil.get(ic, KEY_DTR_TARGETNAMES);
		if (inArray != null) {
			if (_targetNames == null || _targetNames.length != inArray.length) {
				_targetNames = new QName[inArray.length];
			}
			for (int i = 0; i < inArray.length; i++) {
				_targetNames[i] = QName.create((IData) inArray[i]);
			}
		} else {
			// An absent array clears the names, which lets the targetName fallback below apply.
			_targetNames = null;
		}

		// single target name form
		IData targetValue = (IData) IDataUtil.get(ic, KEY_DTR_TARGET);
		if (_targetNames == null && targetValue != null) {
			_targetNames = new QName[1];
			_targetNames[0] = QName.create(targetValue);
		}

		// If Datatype.create throws, filling stops and the error is passed to the caller.
		inArray = (Object[]) IDataUtil.get(ic, KEY_DTR_TARGETTYPES);
		if (inArray != null) {
			if (_targetTypes == null || _targetTypes.length != inArray.length) {
				_targetTypes = new Datatype[inArray.length];
			}
			try {
				for (int i = 0; i < inArray.length; i++) {
					_targetTypes[i] = Datatype.create((IData) inArray[i]);
				}
			} catch (NSException nse) {
				// NSException is checked, so it is wrapped to pass through this method's
				// signature.
				throw new RuntimeException(nse);
			}
		} else {
			_targetTypes = null;
		}
		// The cursor is released only after every key has been read.
		ic.destroy();

		// Types win over names, and a new _targets array drops any earlier resolutions. If both
		// arrays are absent, the mode and the cache keep their old values.
		if (_targetTypes != null) {
			_useAnonyType = true;
		} else if (_targetNames != null) {
			_useAnonyType = false;
			_targets = new Datatype[_targetNames.length];
		}
	}

	/**
	 * @see com.wm.lang.ns.NSNode#setNamespace(com.wm.lang.ns.Namespace)
	 */
	public void setNamespace(Namespace ns) {
		super.setNamespace(ns);
		// Anonymous types get the namespace; otherwise only the base datatype does.
		if (_targetTypes != null) {
			for (int i = 0; i < _targetTypes.length; i++) {
				_targetTypes[i].setNamespace(ns);
			}
		} else {
			Datatype dt = getBase();
			if (dt != null) {
				dt.setNamespace(ns);
			}
		}
	}

	/**
	 * @param owner
	 */
	public void setOwner(Schema owner) {
		super.setOwner(owner);
		// Unlike setNamespace, the base datatype gets the owner even when anonymous types are
		// present.
		if (_targetTypes != null) {
			for (int i = 0; i < _targetTypes.length; i++) {
				_targetTypes[i].setOwner(owner);
			}
		}
		Datatype dt = getBase();
		if (dt != null) {
			dt.setOwner(owner);
		}
	}

	public void setValues(Values val) {
		super.setValues(val);

		// Follows the same steps as setFromData, reading a Values object directly with no cursor.
		String in = val.getString(KEY_DTR_TARGET_OWNER_NSNAME);
		if (in != null) {
			_targetOwnerNSName = NSName.create(in);
		}

		Object[] inArray = (Object[]) (val.get(KEY_DTR_TARGETNAMES));
		if (inArray != null) {
			if (_targetNames == null || _targetNames.length != inArray.length) {
				_targetNames = new QName[inArray.length];
			}
			for (int i = 0; i < inArray.length; i++) {
				_targetNames[i] = QName.create((Values) inArray[i]);
			}
		} else {
			_targetNames = null;
		}

		// single target name form
		Values targetValue = val.getValues(KEY_DTR_TARGET);
		if (_targetNames == null && targetValue != null) {
			_targetNames = new QName[1];
			_targetNames[0] = QName.create(targetValue);
		}

		inArray = (Object[]) (val.get(KEY_DTR_TARGETTYPES));
		if (inArray != null) {
			if (_targetTypes == null || _targetTypes.length != inArray.length) {
				_targetTypes = new Datatype[inArray.length];
			}
			try {
				for (int i = 0; i < inArray.length; i++) {
					_targetTypes[i] = Datatype.create((Values) inArray[i]);
				}
			} catch (NSException nse) {
				throw new RuntimeException(nse);
			}
		} else {
			_targetTypes = null;
		}

		if (_targetTypes != null) {
			_useAnonyType = true;
		} else if (_targetNames != null) {
			_useAnonyType = false;
			_targets = new Datatype[_targetNames.length];
		}
	}

	/**
	 * Returns the length of the active mode's array, or -1 when that array is null; for example,
	 * two anonymous types give 2 even if names are also set.
	 */
	protected int size() {
		if (_useAnonyType) {
			if (_targetTypes != null) {
				return _targetTypes.length;
			}
			return -1;
		}

		if (_targetNames != null) {
			return _targetNames.length;
		}
		return -1;
	}

	private static final Values[] toArray(Datatype[] parts) {
		// Each element is serialized with getValues, and a null array maps to null.
		if (parts == null) {
			return null;
		}
		int len = parts.length;
		Values[] array = new Values[len];
		for (int i = 0; i < len; i++) {
			array[i] = parts[i].getValues();
		}
		return array;
	}

	private static final Values[] toArray(QName[] parts) {
		if (parts == null) {
			return null;
		}
		int len = parts.length;
		Values[] array = new Values[len];
		for (int i = 0; i < len; i++) {
			array[i] = parts[i].getValues();
		}
		return array;
	}

	/**
	 * Works like toArray but produces IData through getAsData.
	 */
	private static final IData[] toIDataArray(Datatype[] parts) {
		if (parts == null) {
			return null;
		}
		int len = parts.length;
		IData[] array = new IData[len];
		for (int i = 0; i < len; i++) {
			array[i] = parts[i].getAsData();
		}
		return array;
	}

	private static final IData[] toIDataArray(QName[] parts) {
		if (parts == null) {
			return null;
		}
		int len = parts.length;
		IData[] array = new IData[len];
		for (int i = 0; i < len; i++) {
			array[i] = parts[i].getAsData();
		}
		return array;
	}
}
