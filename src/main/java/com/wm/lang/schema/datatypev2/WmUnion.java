/*
 * Models a union datatype whose member types live in the superclass and are read by index through
 * size and getDataType. Only enumeration and pattern constraints are accepted. setConstraints
 * checks them against the members before storing them as facets, and getConstraints turns those
 * facets back into Constraint objects. validate checks a string against the pattern, then the
 * members, then the enumeration, and stops early whenever the workspace reports completion. The
 * class also acts as a graph node whose edges are its base, some members and its constraints, and
 * both of its serialized forms carry internalType union.
 */
package com.wm.lang.schema.datatypev2;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.schema.datatypev2.facet.FEnumeration;
import com.wm.lang.schema.datatypev2.facet.FPattern;
import com.wm.lang.schema.datatypev2.facet.Facet;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;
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

public class WmUnion extends InterDatatype
  implements Datatype2Keys, XSNonTerminal
{
  /**
   * This per-instance list rejects every listed facet key for unions, and getNumValidKeys returns
   * null instead of a list of allowed keys.
   */
  int[] _invalidFacetKeys    =
  {
    0,
    1,
    2,
    5,
    6,
    7,
    8,
    9,
    10,
    11
  };

  /**
   * Per-instance facet metadata that getFacetsMetadata builds on first request and then reuses.
   */
  NSRecord _nsRecord = null;

  public WmUnion()
  {
    // The cast selects the QName[] constructor, because a bare null would match both array
    // constructors.
    this((QName[]) null);
  }

  public WmUnion(Datatype[] types)
  {
    super(types);
    // This constructor sets the internal type code directly, while the QName constructor passes
    // the same value 4 to the superclass.
    _internalType = 4;
  }

  public WmUnion(QName[] types)
  {
    super(types, 4);
  }

  /**
   * Builds the enumeration constraint (type 4) first and then the pattern constraint (type 3),
   * each only when that facet is set. With neither facet set, the result is an empty array, not
   * null.
   */
  public Constraint[] getConstraints()
  {
    Vector holder = new Vector();
    Constraint temp = null;
    String[] tArray = null;
    CanonicalValue cValue = null;

    if (_enum != null) {
      tArray = new String[_enum.length];
      for (int i = 0; i < _enum.length; i++) {
        // A missing facet or value leaves a null slot, which keeps the string array aligned with
        // _enum by index.
        cValue = (_enum[i] != null) ? _enum[i].getValue() : null;
        if (cValue != null)
          tArray[i] = cValue.toString();
        else
          tArray[i] = null;
      }
      temp = Constraint.create(4, tArray, false);
      holder.addElement(temp);
    }

    if (_pattern != null) {
      tArray = _pattern.getStringPatterns();

      temp = Constraint.create(3, tArray, false);
      holder.addElement(temp);
    }

    Constraint[] cArray = new Constraint[holder.size()];
    for (int i = 0; i < cArray.length; i++)
      cArray[i] = (Constraint) holder.elementAt(i);

    return cArray;
  }

  public void setConstraints(Constraint[] cArray, Locale locale)
    throws NSException
  {
    int facetType = -1;
    String value = null;
    FEnumeration fe = null;
    FEnumeration[] enumerations = null;
    FPattern pattern = null;

    //A vector that carries the error messages
    Vector errors = new Vector();
    Datatype datatype = null;
    int len = this.size();
    boolean hasBase = true;
    // All constraint types are checked before any facet is built, so a single unsupported type
    // makes the whole call throw and change nothing.
    for (int j = 0; j < cArray.length; j++) {
      int type = cArray[j].getFacetType();

      if ((type != 4) && (type != 3)) {
        throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.SHOULD_NOT_HAVE_THIS_FACET, "");
      }
    }
    for (int i = 0; i < cArray.length; i++) {
      facetType = cArray[i].getFacetType();
      String[] temp = cArray[i].getValue();

      // A constraint with no values is skipped and leaves that facet unset.
      if (temp == null) {
        continue;
      }

      Facet facet = null;

      switch (facetType) {
      case 4 :
        try {
          enumerations = new FEnumeration[temp.length];
          CanonicalValue cValue = null;
          // Each value is tried against the members in order, and the first member whose primitive
          // type parses it gives the entry its type. For example, if member 0 fails to parse a
          // value and member 1 parses it, the entry is built with member 1's primitive type.
          for (int j = 0; j < temp.length; j++) {
            value = temp[j];
            cValue = null;
            for (int k = 0; k < len; k++) {
              datatype = (Datatype) getDataType(k);
              // A member with no base ends the search for this value. The hasBase check below then
              // reports no error for it, even when nothing matched.
              hasBase = (datatype != null) && (datatype.getBase() != null);
              if (hasBase == false) {
                break;
              }
              if (datatype != null) {
                try {
                  // A parse failure is swallowed and leaves cValue null, so the search moves on to
                  // the next member.
                  cValue = CanonicalValue.createCanonicalValue(datatype.getPrimitiveType(), value);
                }
                catch (NSException nse) {
                }

                if (cValue != null) {
                  fe = (FEnumeration) Facet.create("enumeration");
                  fe.setFacetValue(value, datatype.getPrimitiveType());
                  enumerations[j] = fe;
                  break;
                }
              }
            }
            // Each value that no member parses adds its own error, so one call reports all bad
            // enumeration values together.
            if ((cValue == null) && hasBase) {
              errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM, "", value));
            }
          }
        }
        catch (NSException nse) {
          errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
        }
        break;

      case 3 :
        try {
          pattern = (FPattern) Facet.create("pattern");

          // All pattern strings from the constraint go into one FPattern facet, and a later
          // pattern constraint replaces an earlier one.
          pattern.setFacetValue(temp, -1);
        }
        catch (NSException nse) {
          errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
        }
        break;
      }
    }
    // Facets are replaced only when no error was collected, so a failed call keeps the earlier
    // ones. Both fields are assigned together, so a call with only a pattern constraint sets the
    // enumeration to null.
    if (errors.size() == 0) {
      this._pattern = pattern;
      this._enum = enumerations;
    }
    else {
      Datatype.throwNSException(errors, locale);
    }
  }

  public boolean validate(String in, Object context)
  {
    // A null context makes the value invalid without recording any error.
    ValidationWorkspace workspace = (ValidationWorkspace)context;
    if (workspace == null) {
      return false;
    }

    boolean valid = true;

    // Once the workspace reports completion, the remaining checks are skipped and the current
    // result is returned.
    if (workspace.isCompleted()) {
      return valid;
    }
    // A pattern mismatch records an error but leaves valid true. Only the member check and the
    // enumeration check set it to false.
    if ((_pattern != null) && !_pattern.validate(in, null)) {
      workspace.addError("DT-012", new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_MATCH_PATTERN_MSG, ""));
    }

    if (workspace.isCompleted()) {
      return valid;
    }

    //Check whether the given string is valid for any of the member types
    Datatype datatype = null;
    int len = this.size();
    boolean isValid = false;
    for (int i = 0; i < len; i++) {
      datatype = (Datatype) getDataType(i);
      if (datatype != null) {
        // Each member gets a new dummyWorkSpace instead of the caller's workspace, and only its
        // boolean result is used. The first member that accepts the value ends the loop.
        dummyWorkSpace dContext = new dummyWorkSpace();
          isValid = datatype.validate(in, dContext);
        if (isValid) {
          break;
        }
      }
    }

    // Recorded when no member accepts the input, which includes a union with no members.
    if (!isValid) {
      LocalizedMessage msg = new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, "");
      valid = false;
      workspace.addError("DT-Union002", msg);
    }

    if (workspace.isCompleted()) {
      return valid;
    }

    CanonicalValue temp = null;
    FEnumeration f = null;
    CanonicalValue inc = null; //the input 
    boolean enumValid = false;
    int type = -1;

    // The input is parsed with each enumeration value's own type and compared, and the first match
    // ends the check with the member result. An empty array matches nothing, so every value is rejected.
    if (_enum != null) {
      for (int i = 0; i < _enum.length; i++) {
        f = _enum[i];
        inc = null;
        if (f != null) {
          temp = f.getValue();

          if (temp != null) {
            type = temp.getType();

            try {
              // A parse failure leaves inc null, so this entry cannot match and the loop moves on.
              inc = CanonicalValue.createCanonicalValue(type, in);
            }
            catch (NSException nse) {
            }
          }

          if (inc != null) {
            enumValid = f.validate(in, inc);
          }
        }

        if (enumValid) {
          return valid;
        }
      }
      if (!enumValid) {
        LocalizedMessage msg = new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NO_MATCH_CHOICE, "");
        valid = false;
        workspace.addError("ERR001", msg);
        return valid;
      }
    }
    return valid;
  }

  public NSRecord getFacetsMetadata()
  {
    if (_nsRecord == null) {
      _nsRecord = new NSRecord((Namespace)null);
      NSField nsf = null;

      // ENUMERATION
      nsf = new NSField((Namespace)null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
      _nsRecord.addField(nsf);

      nsf = new NSField((Namespace)null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
      _nsRecord.addField(nsf);
    }
    return _nsRecord;

  }

  /**
   * Returns null, not an empty array, when there are no members. Otherwise it copies entries just
   * as getDataType returns them.
   */
  public Datatype[] getMemberTypes()
  {
    Datatype datatype = null;
    int len = this.size();
    if (len == 0) {
      return null;
    }
    Datatype[] memberTypes = new Datatype[len];
    for (int i = 0; i < len; i++) {
      datatype = (Datatype) getDataType(i);
      memberTypes[i] = datatype;
    }
    return memberTypes;
  }

  public int[] getNumInValidKeys()
  {
    return _invalidFacetKeys;
  }

  public int[] getNumValidKeys()
  {
    return null;
  }

  /**
   * A null member leaves a null entry, so each name stays at the index of its member.
   */
  public String[] getPrimitiveNames()
  {
    Datatype datatype = null;
    int len = this.size();
    if (len == 0) {
      return null;
    }
    String[] pTypeNames = new String[len];
    for (int i = 0; i < len; i++) {
      datatype = (Datatype) getDataType(i);
      if (datatype != null) {
        pTypeNames[i] = datatype.getPrimitiveName();
      }
    }
    return pTypeNames;
  }

  public QName[] getPrimitiveQNames()
  {
    Datatype datatype = null;
    int len = this.size();
    if (len == 0) {
      return null;
    }
    // As with the names, a null member leaves a null slot aligned with its index.
    QName[] qNames = new QName[len];
    for (int i = 0; i < len; i++) {
      datatype = (Datatype) getDataType(i);
      if (datatype != null) {
        qNames[i] = datatype.getPrimitiveQName();
      }
    }
    return qNames;
  }

  public void setFacets(IData fIData, Locale locale)
    throws NSException
  {

  }

  public void setFromData(IData fIData)
  {
    super.setFromData(fIData);
  }

  public void setValues(Values v)
  {
    super.setValues(v);
  }

  public Values getValues()
  {
    // The superclass values are extended with internalType "union", as getAsData does.
    Object[][] tmpOb = { { "internalType", "union" }};
    return super.getValues().copyFrom(new Values(tmpOb));
  }

  public boolean isUnionType()
  {
    return true;
  }

  public void setFacets(IData fIData)
  {
  }

  public int getPrimitiveType()
  {
    return -1;
  }

  /**
   * Gathers child nodes in order: the base when it is present and not a proxy, then members that
   * are built-in or have no QName, then the constraints from getConstraints. Members with a QName
   * that is not built-in are left out.
   */
  public XSNode[] edges()
  {
    List nodes = new ArrayList();
    Datatype datatype = null;
    Datatype baseType = getBase();
    QName qName = null;

    if (baseType != null && !baseType.isProxy()){
      nodes.add(baseType);
    }
    int len = this.size();
    for (int j=0; j < len; j++) {
      datatype = (Datatype) getDataType(j);
      if (datatype != null) {
        qName = datatype.getQName();
        if (qName != null && BuiltInSimpleTypes.isBuiltIn(qName)) {
          nodes.add(datatype);
        }
        if (qName == null) {
          nodes.add(datatype);
        }
      }
    }
    Constraint[] constraints = this.getConstraints();
    for (int i=0; i < constraints.length; i++) {
      nodes.add(constraints[i]);
    }
    XSNode[] edges = new XSNode[nodes.size()];
    nodes.toArray(edges);
    return edges;
  }

  public String getName()
  {
    // A non-empty local name takes precedence, and otherwise the source name is used, so an empty
    // local name also falls back.
    if (_ncName != null && _ncName.length()> 0 ) {
      return _ncName;
    }

    return getSourceName();
  }

  public boolean isProxy()
  {
    return false;
  }

  public IData getAsData() {
    // The superclass data is extended in place with internalType union through a cursor, which is
    // destroyed before the data is returned.
    IData val = super.getAsData();
    IDataCursor cursor = val.getCursor();
    cursor.insertAfter("internalType", "union");
    cursor.destroy();
    return val;
  }
}//WmUnion
