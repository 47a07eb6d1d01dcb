package com.wm.lang.schema.datatypev2;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.NodeWorkspace;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.Util;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

import java.util.Locale;

/**
* The class represents a reference to a user-defined Datatype in a Schema using name.
*/
public class DatatypeRef extends InterDatatype{

	DatatypeRef(IData val){ setFromData(val);}

	public DatatypeRef(QName name)
	{
		super(name, 2);
	}

	public DatatypeRef(String targetNS, String targetNCName)
	{
		this(QName.create(targetNS, targetNCName));
	}

	public static DatatypeRef create(Namespace b2bns, QName targetName, NSName nsName)
	{
		DatatypeRef	dtr = null;

		dtr = new DatatypeRef(targetName);
		dtr.setNamespace(b2bns);
		dtr.setTargetOwnerNSName(nsName);
		return dtr;
	}


	/**
	 * The target's version string picks the cast: "dtVersion1" uses the older datatype class,
	 * anything else uses this package's Datatype. Null when the target does not resolve.
	 */
	@SuppressWarnings("deprecation")
	public SimpleType getBaseType()
	{
		SimpleType dt = getDatatype();
		return (dt != null	? (dt.getVersion().equals("dtVersion1")	
												? ((com.wm.lang.schema.datatype.Datatype) dt).getBase()
												: ((Datatype) dt).getBase())										 
												: null);	
	}

	/** Get an array of instances describing the constraints for this datatype.
		*@return Constraint[] or null
		*/
	public Constraint[] getConstraints()
	{
		SimpleType dt = getDatatype();
		return (dt != null ? dt.getConstraints() : null);	
	}

	/** Get an IData object representing the facet information for the type
	 */
	public com.wm.data.IData getFacets()
	{
		SimpleType dt = getDatatype();
		return (dt != null	? dt.getFacets()	: null);	
	}

	/** Get the facet record for this datatype 
		*/
	public NSRecord getFacetsMetadata()
	{
		SimpleType dt = getDatatype();
		return (dt != null ? getDatatype().getFacetsMetadata() : null);
	}

	/** Get the name for this datatype
		*@return String
		*/
	public String getName()
	{
		// Falls back to the referenced local name when the target cannot be resolved, so a
		// dangling reference still has a name.
		SimpleType dt = getDatatype();
		return (dt != null ? getDatatype().getName() : _targetNames[0].getNCName());
	}

	/** Not supported for a reference; always returns null.
		*/
	public int[] getNumInValidKeys()
	{
		return null;
	}

	/** Not supported for a reference; always returns null.
		*@return int[]
		*/
	public int[] getNumValidKeys() 
	{
		return null;
	}

	public QName[] getPrimitiveQNames()
	{
		SimpleType dt = getDatatype();
		return (dt != null ? dt.getPrimitiveQNames() : null );			
	}

	public int getPrimitiveType()
	{
		SimpleType dt = getDatatype();
		return (dt != null ? dt.getPrimitiveType() : -1);			
	}

	public QName getQName() { return getTargetName(); }

	public String getSourceName()
	{
		SimpleType dt = getDatatype();
		return (dt != null	? getDatatype().getSourceName() : null);	
	}

	public QName getTargetName() { return _targetNames[0]; }

	/**
	 * An explicitly set owner name wins over the owning schema's own NSName; null when neither is
	 * set.
	 */
	public NSName getTargetOwnerNSName() {
		if ( _targetOwnerNSName != null ) return _targetOwnerNSName;
		if ( _owner != null ) return ((NSNode) _owner).getNSName();
		return null;
	}

	public SimpleType getTargetType() { return getDatatype(); }

	public HashSet getTypeHeirarchy()
	{
		SimpleType dt = getDatatype();
		return (dt != null ? dt.getTypeHeirarchy() : null);	
	}

	public String getTypeName()
	{
		SimpleType dt = getDatatype();
		return (dt != null ? getDatatype().getTypeName() : null);	
	}

	public boolean isProxy() { return true; }

	public boolean isValidlyDerivedFrom(QName name)
	{
		SimpleType dt = getDatatype();
		return (dt != null? dt.isValidlyDerivedFrom(name) : false);		
	}

	/** Ignored for a reference.
		*@param constraints
		*/
	public void setConstraints(Constraint[] constraints) 
	{
	}

	/**
	 * Ignored for a reference.
	 */
	public void setConstraints(Constraint[] constraints, Locale locale) 
	{
	}

	/** Ignored for a reference.
		*@param idata
		*@throws NSException
		*/
	public void setFacets(com.wm.data.IData idata) throws NSException
	{
	}

	/**
	 * Ignored for a reference.
	 */
	public void setFacets(com.wm.data.IData idata, Locale locale) throws NSException
	{
	}

	void setTargetOwnerNSName(NSName nsName) { _targetOwnerNSName = nsName; }

	/** Determines if the type being referenced by this proxy type exists in this namespace.
		*<b>True</b>if type exists, <b>false</b> if not.
		*/
	public boolean targetExists() { return (getDatatype() != null); }

	/**
	 * ctx must be a ValidationWorkspace; an unresolved target records DT-100 and fails.
	 */
	public boolean validate(String s, Object ctx) {
		SimpleType dt = getDatatype();
		if (dt != null ) return dt.validate(s, ctx);
		((ValidationWorkspace)ctx).addError("DT-100","Unable to locate type definition");
		return false;
	}

	/**
	 * Honors xsi:type on the element. Without one, the value is checked against this reference's
	 * target; otherwise the named type must resolve and be validly derived from this target.
	 */
	@SuppressWarnings("deprecation")
	public boolean validate(String value, Object node, Object ctx, String path)
	{

		ElementNode eNode = (ElementNode)node;
		ValidationWorkspace workspace = (ValidationWorkspace) ctx;
		QName qname = null;
		String refName = Util.retrieveXSIType(eNode);
		if (refName == null) { return validate(value, ctx); }
		try { qname = QName.computeQName(refName, eNode); }
		catch (Exception e) {
			workspace.addError( "NV-013", "Unable to resolve QName: " + refName );
			return false;
		}

		QName thisName = getTargetName();
		// The xsi:type names this reference's own target, so no substitution is needed.
		if(thisName.equals(qname)) return this.validate(value, ctx);

		// Tries the name as a simple type first, then as a complex type, both looked up under this
		// reference's owner; if neither is found, DT-100 is recorded.
		TypeDef type = new DatatypeRef(qname);		
		type.setOwner(_owner);
		if(!((DatatypeRef)type).targetExists()){
			type = WmComplexType.create(qname);
			type.setOwner(getOwner());
			if(!((WmComplexTypeRef)type).targetExists()){
				workspace.addError("DT-100", "Unable to locate type definition");
				return false;
			}			
		}
 
		if (type.isValidlyDerivedFrom(thisName)){
			// type 1 is a simple type
			if(type.getType() == ContentType.SIMPLE){
				return ((SimpleType)type).validate(value, workspace);
			}
			else{
			  ((ComplexType)type).validate(eNode, (NodeWorkspace)workspace, path);
				return true;
			}
		}
		else{
		workspace.addError( path, "", "NV-014", qname.getNCName() + " {" + qname.getNamespace() + "}" +
    " is not validly derived from " + thisName.getNCName() + " {" + thisName.getNamespace() + "}" );
			return false;		
		}
 	}

}
