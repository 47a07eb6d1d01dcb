/*
 * Implements an XML Schema union simple type on top of InterDatatype, which holds the member
 * datatypes, adding an enumeration facet and pattern facets. setFacets checks new facets before
 * storing them: it compiles each pattern and tests each enumeration value against the member
 * types, then stores both only if every check passes. validate applies the superclass check first,
 * then requires some member type to accept the value, then the patterns, then the enumeration. The
 * serialising methods add the enumeration to what the superclass returns, and the facet metadata
 * record is built once and cached.
 */
package com.wm.lang.schema.datatype;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.datatype.resources.DatatypeMessageBundle;
import com.wm.lang.schema.dummyWorkSpace;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.xsd.graph.XSNode;
import com.wm.xsd.graph.XSNonTerminal;
import com.wm.xsd.util.BuiltInSimpleTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

/**
 * A Datatype that represents the "union" primitive type.
 */
public class WmUnion extends InterDatatype implements Errors, XSNonTerminal

{

/**
 * Enumeration facet values; null means validate applies no enumeration check. Set by setFacets
 * only when it finds no errors, or directly by setFromData and setValues.
 */
String[]	_enum;
/**
 * Built on the first call to getFacetsMetadata and returned on every later call.
 */
NSRecord	_nsRecord = null;


public WmUnion()
  {
  // The cast selects the QName[] constructor rather than the Datatype[] one.
  this ((QName[])null);
  }

WmUnion(IData values)
  {
  setFromData (values);
  _internalType = 4;
  }

WmUnion(Values values)
  {
  setValues (values);
  _internalType = 4;
  }

public WmUnion(Datatype[] targetTypes)
  {
  super (targetTypes);
  _internalType = 4;
  }

public WmUnion(QName[] targetNames)
  {
  super (targetNames, 4);
  }

// Legacy support
public XSNode[] edges() {
	// Gathers the non-proxy base type, then the member types that are built-in or have no QName
	// (anonymous). Named user-defined members are left out. Each facet is then wrapped as a
	// LegacyFacet.
	List nodes = new ArrayList();
	IData facets = getFacets();
	String[] keys = getFacetKeys();
	Datatype baseType = getBase();

	if ((baseType != null) && (!baseType.isProxy()))   {
		nodes.add(baseType);
	}

	int len = size();
	for (int j = 0; j < len; j++) {	
		Datatype memberType = getDataType(j);
		if (memberType != null) {
			QName memberTypeQName = memberType.getQName();
			if (memberTypeQName != null && BuiltInSimpleTypes.isBuiltIn(memberTypeQName)) {
				nodes.add(memberType);
			}
			if (memberTypeQName == null) {
				nodes.add(memberType);
			}
		}
	}

	String key;
	IDataCursor fc = facets.getCursor();
	for (int i = 0; i < keys.length; i++) {
		key = keys[i];
		Object value = IDataUtil.get(fc, keys[i]);
		nodes.add(new LegacyFacet(key, value));
	}
	// The cursor is released only after all facet keys are read.
	fc.destroy();
	XSNode[] edges = new XSNode[nodes.size()];
	nodes.toArray(edges);
	return edges;
}
public IData getAsData() {
	IData val = super.getAsData();
	IDataCursor	ic = val.getCursor();

	ic.insertAfter("enumeration", _enum);
	ic.insertAfter("internalType", "union");

	ic.destroy();
	return val;
}

/**
 * Adds the enumeration facet to the facets of the superclass.
 */
public IData getFacets() {
		IData val = super.getFacets();
		IDataCursor	ic = val.getCursor();
		ic.insertAfter("enumeration", _enum);
		ic.destroy();
		return val;		
}
/**
 * Gets the facet metadata NSRecord, with the enumeration and pattern
 * facets declared as one-dimensional fields.
 */
public NSRecord getFacetsMetadata() {
  if (_nsRecord == null) {
    _nsRecord = new NSRecord(null);
    NSField nsf = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
    _nsRecord.addField(nsf);
    nsf = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
    _nsRecord.addField(nsf);
	
  }
  return _nsRecord;
}
public String getName() {
	// Falls back to the source name when _ncName is null or empty.
	if (_ncName != null && _ncName.length() > 0) {
		return _ncName;
	}
	else {
		return getSourceName();	
	}
}

public Values getValues()
{
	Object[][]	o = {
		{"enumeration",	_enum},
		{"internalType","union"}};

	// copyFrom merges the union-specific entries into the superclass values.
	return super.getValues().copyFrom (new Values (o));
}
/**
 * Alternative to <code>getValues()</code>. Note that this calls
 * <code>super.getView()</code> and it will add things to what the superclass
 * returned.
 */
public Values getView() {
	Object[][]	o = {
		{"enumeration",	_enum}};

	return super.getView().copyFrom(new Values (o));
}

public boolean isProxy()
{
return false;
}

public boolean isUnionType()
{
return true;
}

public void setFacets(IData facets, Locale locale) throws NSException
  {
	String[] strPatterns = null;
	Pattern[] patterns = null;
  Vector errors = new Vector();


	// Superclass facets are applied first, and if they fail this method throws before the patterns
	// or enumeration are examined.
	super.setFacets(facets, locale);

  // Handle patterns

  IDataCursor	ic = facets.getCursor();

  strPatterns = (String[]) IDataUtil.get(ic, "pattern");

  if (strPatterns != null) {
    patterns = new Pattern[strPatterns.length];

    for (int i = 0; i < strPatterns.length; i++) {
      // Empty pattern strings are not compiled and raise no error.
      if (strPatterns[i].length() > 0) {
        try {
            // Instead of creating compilers everytime use a static compiler but synchronize.
          synchronized(_compiler){
            patterns[i] = _compiler.compile(strPatterns[i]);
          }
        } catch (MalformedPatternException mpe) {
          // Errors are collected rather than thrown at once, so every bad pattern and enumeration
          // value is reported in a single exception.
          errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_REGEX,"", strPatterns[i]));
        }
      }
    }
    }

  // Handle enumerations

  String[] enumeration = (String[]) IDataUtil.get(ic, "enumeration");

  if (enumeration != null) {
    String enumValue = null;
    boolean valid = false;

    dummyWorkSpace	context = new dummyWorkSpace();
    Datatype datatype = null;

    int len = size();
	boolean hasBase = true;
	
    for (int j = 0; j < enumeration.length; j++) {
      enumValue = enumeration[j];

      for (int i = 0; i < len; i++) {
        datatype = getDataType(i);
	// A non-null member with no base type stops the search for this value and suppresses its
	// error. For members [int with a base, string without], "abc" fails int, then the loop breaks
	// on string and no error is added.
	hasBase = datatype == null || datatype.getBase()!=null;
		if (!hasBase) {
			break;
		}
	if (datatype != null) {
	  valid = datatype.validate(enumValue, context);
	  if (valid) {
	    break;
	  }
	}
      }

      if ((!valid) && hasBase) {
	errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM, "", enumValue));
      }
    }
  }

  ic.destroy();
  // On any error, the previous _enum and _strPatterns are kept and the collected messages are
  // thrown.
  if (errors.size() == 0) {
    _enum = enumeration;
    _strPatterns = strPatterns;
    }
  else {
    throwNSException(errors, locale);
  }
}

public void setFromData(IData val)
{
super.setFromData (val);
IDataCursor	ic = val.getCursor();

_enum = (String[]) IDataUtil.get(ic, "enumeration");

ic.destroy();
}

public void setValues(Values val)
{
super.setValues (val);
_enum = (String[])val.get("enumeration");
}

public boolean validate(String value, Object context)
{
boolean valid = true;

valid = super.validate(value, context);
	if (!valid) {
		return false;
	}
// A null or completed workspace ends validation here, before any member is consulted.
ValidationWorkspace workspace = (ValidationWorkspace)context;

if (workspace == null) {
	return false;
}

if (workspace.isCompleted()) {
	return valid;
}

Datatype datatype = null;

  int len = size();
  boolean isValid = false;
  for (int i = 0; i < len; i++) {
      datatype = getDataType(i);
      if (datatype != null) {
        // A fresh dummyWorkSpace per member keeps member failures out of the caller's workspace,
        // since only one member needs to accept the value.
        dummyWorkSpace dContext = new dummyWorkSpace();

        isValid = datatype.validate(value, dContext);
        if (isValid) {
	  break;
        }
      }
  }
  if (!isValid) {
    valid = false;

    workspace.addError("DT-Union002", new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
  }
// Each later stage runs only if the workspace has not been marked completed by the errors so far.
if(workspace.isCompleted()) return valid;
if(!checkPattern(value, workspace))
	valid = false;
if(workspace.isCompleted()) return valid;

// Only members that accept the value are used, and each enumeration entry is compared by that
// member's own equals. For value "5", an int member and entries ["3","5"], the entry "3" is not
// equal, "5" is, and the method returns.
if (_enum != null) {
  datatype = null;

  for (int i = 0; i < len; i++) {
    datatype = getDataType(i);
	if (datatype != null) {
	  dummyWorkSpace dContext = new dummyWorkSpace();
	  if (datatype.validate(value, dContext)) {
	    /**
	     * Use the member Datatype to validate each enum entry
	     */
	    for (int j = 0; j < _enum.length; j++) {
		if (datatype.validate(_enum[j], dContext)) {
			if (datatype.equals(value, _enum[j])) {
				// Returns the current result, which may already be false because of a failed
				// pattern check.
				return valid;
			}
		}
	    }
	  }
	}
  }
  // No member matched any enumeration entry, so the value is rejected with DT-Union001.
  valid = false;
  workspace.addError("DT-Union001", new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NO_MATCH_CHOICE, ""));
  return valid;
}
  // Without an enumeration, the result reflects only the superclass, member and pattern checks.
  return valid;
}

}
