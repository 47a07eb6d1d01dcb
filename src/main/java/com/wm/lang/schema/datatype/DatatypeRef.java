/*
 * Stands in for a simple type named by QName and looks it up lazily through
 * InterDatatype.getDatatype. Most getters therefore forward to the resolved target and return null
 * or false while it cannot be found. Facet and constraint setters do nothing because those values
 * come from the target. The four-argument validate honours an xsi:type on the element: it resolves
 * that name as a simple type, then as a complex type, checks that it derives from this reference's
 * target, and validates the text or the element accordingly.
 */
package com.wm.lang.schema.datatype;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.NodeWorkspace;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.Util;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Locale;

/**
 * A reference to a datatype by its qualified name.
 */
public class DatatypeRef extends InterDatatype {

	DatatypeRef(IData data) {
		setFromData(data);
	}
	
	public DatatypeRef(QName qname) {
		// Stores internal type code 2 and one unresolved target slot for qname.
		super(qname, 2);
	}

	DatatypeRef(Values val) {
		setFromData(val);
	}

	public DatatypeRef(String uri, String name) {
		this(QName.create(uri, name));
	}

	public Constraint[] getConstraints() {
		return null;
	}

	/**
	 * @see com.wm.lang.schema.SimpleType#getFacets()
	 */
	public IData getFacets() {
		Datatype target = getDatatype();
		return (target != null) ? target.getFacets() : null;
	}

	public NSRecord getFacetsMetadata() {
		Datatype target = getDatatype();
		return (target != null) ? getDatatype().getFacetsMetadata() : null;
	}

	/**
	 * @return the target datatype's name, or the ncname part of the target
	 *         qualified name if the target cannot be resolved.
	 */
	public String getName() {
		Datatype t = getDatatype();
		// Falls back to the local part of the first target name, so a name is returned even when
		// resolution fails.
		return t != null ? t.getName() : _targetNames[0].getNCName();
	}

	public QName[] getPrimitiveQNames() {
		return null;
	}

	/**
	 * Returns the qualified name of the datatype.
	 */
	public QName getQName() {
		// Returns the referenced type's name, since the reference has no name of its own.
		return getTargetName();
	}

	/**
	 * @see com.wm.lang.schema.SimpleType#getSourceName()
	 */
	public String getSourceName() {
		Datatype t = getDatatype();
		return t != null ? t.getSourceName() : null;
	}

	public QName getTargetName() {
		return _targetNames[0];
	}

	/**
	 * @return the owner namespace name
	 */
	public NSName getTargetOwnerNSName() {
		// An explicit owner namespace name wins, then the owning schema's node name; otherwise the
		// result is null.
		if (_targetOwnerNSName != null) {
			return _targetOwnerNSName;
		}

		if (_owner != null) {
			return ((NSNode) _owner).getNSName();
		}

		return null;
	}

	public SimpleType getTargetType() {
		return getDatatype();
	}

	public HashSet getTypeHeirarchy() {
		SimpleType t = getDatatype();
		return (t != null) ? t.getTypeHeirarchy() : null;
	}

	/**
	 * @see com.wm.lang.schema.Type#getTypeName()
	 */
	public String getTypeName() {
		Datatype t = getDatatype();
		return t != null ? t.getTypeName() : null;
	}

	public boolean isProxy() {
		return true;
	}

	/**
	 * @see com.wm.lang.schema.TypeDef#isValidlyDerivedFrom(QName)
	 */
	public boolean isValidlyDerivedFrom(QName pname) {
		Datatype target = getDatatype();
		return (target != null) ? target.isValidlyDerivedFrom(pname) : false;
	}

	/**
	 * These setters ignore their input; getFacets reads facets from the target instead.
	 */
	public void setConstraints(Constraint[] constraints) {
	}

	public void setConstraints(Constraint[] constraints, Locale loc) {
	}

	public void setFacets(IData facets) throws NSException {
	}

	public void setFacets(IData facets, Locale locale) throws NSException {
	}

	void setTargetOwnerNSName(NSName nName) {
		_targetOwnerNSName = nName;
	}

	public boolean targetExists() {
		// Resolving here also caches the target in InterDatatype's slot 0.
		Datatype target = getDatatype();
		if (target != null) {
			return true;
		}
		return false;
	}

	public boolean validate(String text, Object context) {
		Datatype target = getDatatype();
		if (target != null) {
			return target.validate(text, context);
		} else {
			// Reached only when the target is unresolved; the context must then be a
			// ValidationWorkspace, which receives DT-100.
			ValidationWorkspace vws = (ValidationWorkspace) context;
			vws.addError("DT-100", "Unable to locate type definition");
			return false;
		}
	}

	public boolean validate(String text, Object node/* ElementNode */,
			Object context, String baseLocationPath) {
		// check to see if an xsi:type attribute is asserted on the element
		// node. if so, use that type for validation.

		ElementNode eNode = (ElementNode) node;
		ValidationWorkspace vws = (ValidationWorkspace) context;

		String typeRef = Util.retrieveXSIType(eNode);

		if (typeRef == null) {
			return validate(text, context);
		}

		QName typeName = null;

		try {
			// The prefix in the xsi:type value is resolved against the element's namespace scope;
			// a failure adds NV-013 and returns false.
			typeName = QName.computeQName(typeRef, eNode);
		} catch (Exception e) {
			vws.addError("NV-013", "Unable to resolve QName: " + typeRef);
			return false;
		}

		QName thisName = getTargetName();

		if (thisName.equals(typeName)) {
			return validate(text, context);
		}

		// The name is tried as a simple type first, with this reference's owner, so that
		// unqualified names resolve in the same schema. Only if that fails is it tried as a
		// complex type.
		TypeDef target = new DatatypeRef(typeName);
		target.setOwner(_owner);
		if (!((DatatypeRef) target).targetExists()) {
			target = WmComplexType.create(typeName);
			target.setOwner(getOwner());
			if (!((WmComplexTypeRef) target).targetExists()) {
				vws.addError("DT-100", "Unable to locate type definition");
				return false;
			}
		}

		// Derivation is checked against this reference's target name. A complex type reports its
		// errors to the workspace, so that branch returns true whatever it finds.
		if (target.isValidlyDerivedFrom(thisName)) {
			if (target.getType() == ContentType.SIMPLE) {
				return ((SimpleType) target).validate(text, vws);
			} else {
				((ComplexType) target).validate(eNode, (NodeWorkspace) vws,
						baseLocationPath);
				return true;
			}
		} else {
			// For example, "code {urn:a} is not validly derived from token {urn:b}", recorded at
			// baseLocationPath.
			vws.addError(baseLocationPath, "", "NV-014", typeName.getNCName()
					+ " {" + typeName.getNamespace() + "}"
					+ " is not validly derived from " + thisName.getNCName()
					+ " {" + thisName.getNamespace() + "}");
			return false;
		}
	}
}
