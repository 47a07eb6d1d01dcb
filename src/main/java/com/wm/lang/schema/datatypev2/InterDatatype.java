/*
 * Base for simple types that stand in for other simple types, held either by name or directly as
 * anonymous type objects. The _useAnonyType flag picks the source: getDatatype and getDataType
 * return an entry of _targetTypes when it is set, and otherwise resolve _targetNames lazily
 * through getDT into the _targets cache. getAsData/setFromData and getValues/setValues write and
 * read the same three keys. setNamespace and setOwner pass the namespace or schema on to the
 * anonymous types or to the base.
 */
package com.wm.lang.schema.datatypev2;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.util.Destroyable;
import com.wm.util.QName;
import com.wm.util.Values;

/**
* A base class for types which reference another user-defined xsd:Datatype.
*/
public abstract class InterDatatype extends Datatype {

	/**
	 * _targetNames and _targets are parallel arrays: entry i of _targets caches the resolved type
	 * for name i and stays null until a lookup succeeds.
	 */
	QName[] _targetNames;
	SimpleType[] _targets;
	SimpleType[] _targetTypes;

	/**
	 * True means _targetTypes is the source of truth and _targets is not consulted.
	 */
	boolean _useAnonyType;

	NSName _targetOwnerNSName;

	public static final String KEY_DTR_TARGETNAMES = "targetNames";
	public static final String KEY_DTR_TARGETTYPES = "targetTypes";
	public static final String KEY_DTR_TARGET_OWNER_NSNAME = "targetOwnerNSName";
	public static final String KEY_DTR_TARGET = "targetName";

	InterDatatype(){}

	InterDatatype(IData val){ setFromData(val); }

	/**
	 * _targets is not allocated here; that is harmless because the flag is true, so getDT is not
	 * reached through getDatatype.
	 */
	protected InterDatatype(SimpleType targetType){
		_targetTypes = new SimpleType[]{targetType};
		_useAnonyType = true;
	}

	protected InterDatatype(QName name, int type){
			_internalType = type;
			_targetNames = new QName[] { name };
			_targetTypes = null;
			_useAnonyType = false;
			// One-slot cache matching the single name.
			_targets = new SimpleType[1];	
	}

	InterDatatype(Values val) {
		setValues(val);
	}

	protected InterDatatype(SimpleType[] types){
		_targetTypes = types;
		_useAnonyType = true;
	}

	protected InterDatatype(QName[] name, int type){
			_internalType = type;
			_targetNames = name;
			_targetTypes = null;
			_useAnonyType = false;
			// For names [A, B] this gives a two-slot cache; a null name array leaves _targets
			// null.
			_targets = (name != null	? new SimpleType[name.length]	: null);
	}

	/**
	 * Comparison is delegated to the referenced type; an unresolved reference compares as not
	 * equal.
	 */
	public boolean equals(String s1, String s2) {
		Datatype dt = (Datatype)getDatatype();
		if ( dt == null ) return false;
		return (dt.equals(s1, s2)); 
	}

	public IData getAsData(){
		Object[][] props = 
			{ { KEY_DTR_TARGETNAMES, toIDataArray(_targetNames) },
				{ KEY_DTR_TARGETTYPES, toIDataArray(_targetTypes)},
				{ KEY_DTR_TARGET_OWNER_NSNAME, _targetOwnerNSName }
			};

		// The three reference keys are merged into the data built by the superclass, so the result
		// carries both base and reference properties.
		IData val = super.getAsData();
		IDataUtil.merge(IDataFactory.create(props), val);	
		return val;		
	}

	SimpleType getDT(int index) {
		// A cached type that has since been destroyed is dropped, so that it is looked up again
		// below.
		if(_targets[index] != null && ((Destroyable)_targets[index]).isDestroyed()) _targets[index]=null;
		if(_targets[index] == null){
			// Without an owner schema and without an available namespace nothing can be resolved;
			// the slot stays null and the next call tries again.
			if(_owner != null || isNamespaceAvailable()){
				// An unqualified name is looked up by NCName in the owner schema, or in the schema
				// node named by _targetOwnerNSName when one is set.
				if(_targetNames[index].getNamespace() == null){
					if(_targetOwnerNSName == null){
						if (_owner == null) return null;
						SimpleType ne = _owner.getSimpleType(_targetNames[index].getNCName());
						if(ne != null) _targets[index] = ne;						
					}
					else _targets[index] = retrieve(_targetOwnerNSName, _targetNames[index].getNCName());
				}
				else{
					// A qualified name is mapped through SchemaRegistry to candidate schema nodes;
					// the first node that is a schema and defines the NCName is cached.
					NSName[] qnames = SchemaRegistry.resolve(_targetNames[index].getNamespace());
					if(qnames !=	null){
						for (int i = 0; i < qnames.length; i++ ){
							NSNode node = getNamespace().getNode(qnames[i]);
							if(node != null && node.getNodeTypeObj().equals(NSSchema.TYPE)){
								Schema sc = (Schema) node;
								SimpleType ty = sc.getSimpleType(_targetNames[index].getNCName());
								if(ty != null){
									_targets[index] = ty;
									break;
								}
							}
						}
					}
				}
			}
		}
		// Null here means unresolved; callers such as DatatypeRef treat null as a missing target.
		return _targets[index];		
	}

	SimpleType getDataType(int index) throws ArrayIndexOutOfBoundsException {
		// Callers must pass an index within the active array, or an ArrayIndexOutOfBoundsException
		// is thrown.
		return _useAnonyType	? _targetTypes[index]	: getDT(index);
	}

	SimpleType getDatatype()	{
		return _useAnonyType	? _targetTypes[0]	: getDT(0);
	}

	public NSName getTargetOwnerName() { return _targetOwnerNSName; }

	public Values getValues()	{
		Object[][] props =
			{	{ KEY_DTR_TARGETNAMES, toArray(_targetNames) },
				{ KEY_DTR_TARGETTYPES, toArray(_targetTypes) },
				{ KEY_DTR_TARGET_OWNER_NSNAME, _targetOwnerNSName }
			};

		return super.getValues().copyFrom(new Values(props));
	}

	private SimpleType retrieve(NSName ownerNSName, String name) {
		NSNode node = getNamespace().getNode(ownerNSName);
		if ( node != null && node.getNodeTypeObj().equals(NSSchema.TYPE) ) {
			Schema schema = (Schema)node;
			return schema.getSimpleType(name);
		}
		return null;
	}

	public void setFromData(IData val)	{
		super.setFromData(val);

    IDataCursor cursor = val.getCursor();

		String ownerNSNameStr = IDataUtil.getString(cursor, KEY_DTR_TARGET_OWNER_NSNAME);
		if ( ownerNSNameStr != null ) _targetOwnerNSName = NSName.create(ownerNSNameStr);

		Object[] array = (Object[])IDataUtil.get(cursor, KEY_DTR_TARGETNAMES);
		if ( array != null ) {
			// A new _targetNames array is allocated to match the input.
			_targetNames = new QName[array.length];
			for ( int i = 0; i < array.length; i++ ) _targetNames[i] = QName.create((IData)array[i] ); 	
		}
		else {
			_targetNames = null;
		}

		// The single "targetName" key is read only when "targetNames" is absent.
		IData target = (IData)IDataUtil.get(cursor, KEY_DTR_TARGET);
		if ( _targetNames == null && target != null ) {
			_targetNames = new QName[1];
			_targetNames[0] = QName.create(target);
		}

		array = (Object[])IDataUtil.get(cursor, KEY_DTR_TARGETTYPES);
		if ( array != null ) {
			// Entries are created as Datatype, and an NSException from any of them aborts the
			// whole restore as a RuntimeException.
			_targetTypes = new Datatype[array.length];
			// An NSException from any entry is rethrown as an unchecked exception.
			try {
				for ( int i = 0; i < array.length; i++ ) _targetTypes[i] = Datatype.create((IData)array[i] );
			} catch (NSException e) {
				throw new RuntimeException(e);
			}
		}
		else {
			_targetTypes = null;
		}

		// Anonymous types take precedence over names. If neither key is present, _useAnonyType and
		// _targets keep their previous values.
		if ( _targetTypes != null ) {
			_useAnonyType = true;
		}
		else {
			if ( _targetNames != null ){
		 		_useAnonyType = false;
		 		_targets = new SimpleType[_targetNames.length];
		 	}
		}
		
		cursor.destroy();		
	}

	public void setNamespace(Namespace b2bns) {
		super.setNamespace(b2bns);
		// Anonymous types receive the namespace; otherwise only the base does, and the base is
		// skipped whenever anonymous types exist.
		if ( _targetTypes != null ) {
			for ( int i = 0; i < _targetTypes.length; i++ ) _targetTypes[i].setNamespace(b2bns);
		}
		else {
			Datatype base = getBase();
			if ( base != null ) base.setNamespace(b2bns);
		}
	}

	public void setOwner(Schema owner) {
		super.setOwner(owner);
		if ( _targetTypes != null ) {
			for ( int i = 0; i < _targetTypes.length; i++ ) _targetTypes[i].setOwner(owner);
		}
		// Unlike setNamespace, the base gets the owner even when anonymous types are present.
		Datatype base = getBase();
		if ( base != null ) base.setOwner(owner);
	}

	public void setTargetOwnerName(NSName ownerName) { _targetOwnerNSName = ownerName; }

	public void setValues(Values val)	{
		super.setValues(val);

		String ownerNSNameStr = val.getString(KEY_DTR_TARGET_OWNER_NSNAME);
		if ( ownerNSNameStr != null ) _targetOwnerNSName = NSName.create(ownerNSNameStr);

		Object[] array = (Object[])val.get(KEY_DTR_TARGETNAMES);
		if ( array != null ) {
			_targetNames = new QName[array.length];
			for ( int i = 0; i < array.length; i++ ) _targetNames[i] = QName.create((Values)array[i] ); 	
		}
		else {
			_targetNames = null;
		}

		Values targetValue = val.getValues(KEY_DTR_TARGET);
		if ( _targetNames == null && targetValue != null ) {
			_targetNames = new QName[1];
			_targetNames[0] = QName.create(targetValue);
		}

		array = (Object[])val.get(KEY_DTR_TARGETTYPES);
		if ( array != null ) {
			_targetTypes = new Datatype[array.length];
			try {
				for ( int i = 0; i < array.length; i++ ) _targetTypes[i] = Datatype.create((Values)array[i] );
			} catch (NSException e) {
				throw new RuntimeException(e);
			}
		}
		else {
			_targetTypes = null;
		}

		if ( _targetTypes != null ) {
			_useAnonyType = true;
		}
		else {
			if ( _targetNames != null ){
		 		_useAnonyType = false;
		 		_targets = new SimpleType[_targetNames.length];
		 	}
		}
	}

	/**
	 * Counts entries in whichever array the flag selects; -1 means that array is absent.
	 */
	protected int size()	{
		if (_useAnonyType){
			if ( _targetTypes != null) return _targetTypes.length;
			else return -1;
		}
		else{
			if ( _targetNames != null) return _targetNames.length;
			else return -1;
		}
	}

	private static final Values[] toArray(SimpleType[] types) {
		if ( types == null ) return null;
		int len = types.length;
		Values[] result = new Values[len];
		for ( int i = 0; i < len; i++ ) result[i] = types[i].getValues();
		return result;
	}

	private static final Values[] toArray(QName[] qnames) {
		if ( qnames == null ) return null;
		int len = qnames.length;
		Values[] result = new Values[len];
		for ( int i = 0; i < len; i++ ) result[i] = qnames[i].getValues();
		return result;
	}

	private static final IData[] toIDataArray(SimpleType[] types) {
		if ( types == null ) return null;
		int len = types.length;
		IData[] result = new IData[len];
		for ( int i = 0; i < len; i++ ) result[i] = types[i].getAsData();
		return result;
	}

	private static final IData[] toIDataArray(QName[] qnames) {
		if ( qnames == null ) return null;
		int len = qnames.length;
		IData[] result = new IData[len];
		for ( int i = 0; i < len; i++ ) result[i] = qnames[i].getAsData();
		return result;
	}

}
