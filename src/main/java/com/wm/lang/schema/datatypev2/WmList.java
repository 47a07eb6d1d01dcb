/*
 * Models a list datatype whose values are whitespace-separated tokens of an item datatype returned
 * by getDatatype, holding length, minLength, maxLength and enumeration facets in the inherited
 * _length, _minLength, _maxLength and _enum fields. setConstraints turns an array of Constraint
 * objects into those facets, checks them against the base type and against each other, and stores
 * them only when no error was collected. getConstraints turns the stored facets back into
 * Constraint objects, and edges exposes base type, item type and constraints as graph children.
 * validate checks every token against the item type, then the length facets, then the
 * enumerations, recording errors in a ValidationWorkspace that it consults between stages so it
 * can stop early.
 */
package com.wm.lang.schema.datatypev2;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.schema.datatypev2.cv.VDecimal;
import com.wm.lang.schema.datatypev2.cv.VList;
import com.wm.lang.schema.datatypev2.facet.FEnumeration;
import com.wm.lang.schema.datatypev2.facet.FLength;
import com.wm.lang.schema.datatypev2.facet.FMaxLength;
import com.wm.lang.schema.datatypev2.facet.FMinLength;
import com.wm.lang.schema.datatypev2.facet.Facet;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.xsd.graph.XSNode;
import com.wm.xsd.graph.XSNonTerminal;
import com.wm.xsd.util.BuiltInSimpleTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*
* The wm list.
*/
public class WmList extends InterDatatype implements Datatype2Keys, XSNonTerminal
{
    /**
     * Facet type numbers that setConstraints rejects outright: if any constraint carries one of
     * them, it throws SHOULD_NOT_HAVE_THIS_FACET before any other processing. getNumInValidKeys
     * also returns this array.
     */
    int[]           _invalidFacetKeys = {5, 6, 7, 8, 9, 10};
    /**
     * Facet type numbers returned by getNumValidKeys; 0, 1 and 2 are the types that setConstraints
     * maps to length, minLength and maxLength.
     */
    int[]           _nFacetKeys =       {0, 1, 2};
    /**
     * Per-instance cache for the facet metadata record, built on the first getFacetsMetadata call
     * and reused afterwards.
     */
    NSRecord        _nsRecord = null;

    /**
    * Instantiates a new wm list.
    */
    public WmList()
    {
        // Delegates to the QName constructor with a null name, so the list starts without a target
        // name.
        this((QName)null);
    }

    /**
    * Instantiates a new wm list.
    *
    * @param targetType the target type
    */
    public WmList(Datatype targetType)
    {
        // This super constructor takes no internal type, so the same value 3 that the QName
        // constructor passes to super is assigned here directly.
        super(targetType);
        _internalType = 3;
    }


    /**
    * Instantiates a new wm list.
    *
    * @param targetName the target name
    */
    public WmList(QName  targetName)
    {
        super(targetName,3);
    }

    /**
    * Instantiates a new wm list.
    *
    * @param targetNS the target ns
    * @param ncName the nc name
    */
    public WmList(String targetNS, String ncName)
    {
        // Builds the qualified name from namespace and local name, then takes the same path as the
        // QName constructor.
        this(QName.create(targetNS, ncName));
    }

    /**
    * Gets the child nodes
    *
    * @return the nodes[]
    */
    public XSNode[] edges()
    {
        // Order matters to graph walkers: base type first, then the item type, then one node per
        // constraint in getConstraints order. Proxies are left out, so an unresolved base or item
        // type adds no edge.
        List nodes = new ArrayList();

        // 1st edge is usually the base type;
        Datatype    baseType = getBase();
        if (baseType != null && ! baseType.isProxy())
        {
            nodes.add(baseType);
        }

        // 2nd Edge is the item type
        Datatype    itemType = (Datatype)getDatatype();
        if (itemType != null && ! itemType.isProxy())
        {
            QName   qname = itemType.getQName();
            if (qname != null)
            {
                // A named item type is added only when it is not built in. For example, a list of
                // a built-in simple type contributes no item edge, while a list of a user-defined
                // named type does.
                if (! BuiltInSimpleTypes.isBuiltIn(qname))
                    nodes.add(itemType);
            }
            // An anonymous item type (null QName) is always added, because it has no name by which
            // it could be reached elsewhere.
            if (qname == null)
                nodes.add(itemType);
        }

        // And the rest
        Constraint[]    constraints = getConstraints();
        for (int i=0; i<constraints.length; i++)
        {
            nodes.add(constraints[i]);
        }

        // Copies the list into a typed XSNode array of exactly the collected size.
        XSNode[]   retVal = new XSNode[nodes.size()];
        nodes.toArray(retVal);
        return retVal;
    }

    /*
    * get the constraints set on this list datatype
    */
    public Constraint[] getConstraints()
    {
        // Rebuilds Constraint objects from the current facets in a fixed order: enumeration,
        // length, minLength, maxLength. The facet type numbers used here (4, 0, 1, 2) are the same
        // ones setConstraints switches on, so the output can be fed back to setConstraints.
        Vector   temp = new Vector();
        Constraint  t = null;
        String[]        strs = null;
        CanonicalValue  cv = null;


        if ( _enum != null)
        {
            strs = new String[_enum.length];
            for(int i=0; i<_enum.length;i++)
            {
                cv = _enum[i].getValue();
                // An enumeration entry without a canonical value still keeps its slot, as a null
                // string, so array positions match the _enum positions.
                if ( cv != null)
                {
                    strs[i] = cv.toString();
                }
                else
                {
                    strs[i] = null;
                }
            }
            // The enumeration constraint is always created as not fixed, unlike the length
            // constraints, which copy isFixed from their facet.
            t = Constraint.create(4,strs,false);
            temp.addElement(t);
        }
        if (_length != null)
        {
            strs = new String[1];
            cv = _length.getValue();
            // A length facet whose value is null produces no constraint at all, so it is missing
            // from both the result and edges.
            if ( cv != null)
            {
                strs[0] = cv.toString();
                t = Constraint.create(0,strs,_length.isFixed());
                temp.addElement(t);
            }
        }
        if (_minLength != null)
        {
            strs = new String[1];
            cv = _minLength.getValue();
            if ( cv != null)
            {
                strs[0] = cv.toString();
                t = Constraint.create(1,strs,_minLength.isFixed());
                temp.addElement(t);
            }
        }
        if (_maxLength != null)
        {
            strs = new String[1];
            cv = _maxLength.getValue();
            if ( cv != null)
            {
                strs[0] = cv.toString();
                t = Constraint.create(2,strs,_maxLength.isFixed());
                temp.addElement(t);
            }
        }
        // Copies the Vector into an array whose length equals the number of constraints actually
        // produced, from zero up to four.
        Constraint[] retval = new Constraint[temp.size()];
        for(int i=0; i<retval.length; i++)
        {
            retval[i] = (Constraint)temp.elementAt(i);
        }
        return retval;
    }

    /**
    * Gets the facets metadata.
    *
    * @return the facets metadata
    */
    public NSRecord getFacetsMetadata()
    {
        NSField nsf = null;
        getDatatype();

        // The record is built once per instance; later calls return the same NSRecord, so callers
        // that change it affect every later caller.
        if (_nsRecord == null)
        {
            _nsRecord = new NSRecord(null);

            // Field names match the facet names handled by setConstraints. Enumeration is an array
            // field because it can hold several allowed values; the three length fields are scalar
            // strings.
            nsf = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(nsf);

            nsf = new NSField(null, "length", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            nsf = new NSField(null, "minLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            nsf = new NSField(null, "maxLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);
        }

        return _nsRecord;
    }

    /**
    * Gets the name of the item datatype.
    *
    * @return the item type name
    */
    public QName    getItemTypeName()
    {
        // Returns null when no item datatype is available, so callers must handle an unresolved
        // item type.
        Datatype  datatype = (Datatype)getDatatype();
        if ( datatype != null)
        {
            return datatype.getQName();
        }
        else
        {
            return null;
        }
    }

    /**
    * Gets the name of the object (without namespace prefix and ':')
    *
    * @return the name
    */
    public String getName()
    {
        // Falls back to getSourceName when the local name is null or empty, so anonymous lists
        // still report some name.
        if ( _ncName != null && _ncName.length() > 0)
            return _ncName;
        else
            return getSourceName();
    }

    /**
     * Facet types this list refuses; setConstraints uses the same array to reject constraints.
     */
    public int[] getNumInValidKeys()
    {
        return _invalidFacetKeys;
    }

    /**
     * Facet types reported as valid for this list.
     */
    public int[] getNumValidKeys()
    {
        return _nFacetKeys;
    }

    /**
    * Gets the primitive type of the datatype
    *
    * @return the primitive type
    */
    public int getPrimitiveType()
    {
        // A list reports its item type's primitive type, not a list-specific one. The value -1
        // means no item type is known yet; setConstraints replaces it with 0 when it checks
        // enumeration tokens.
        Datatype    datatype = (Datatype)getDatatype();
        if ( datatype != null)
        {
            return datatype.getPrimitiveType();
        }
        else
        {
            return -1;
        }

    }

    /**
    * isListType
    *
    * @return true, this is a list type
    */
    public boolean  isListType()
    {
        // Always true, so generic code can tell lists apart from atomic datatypes without an
        // instanceof test.
        return true;
    }

    /**
     * A list built here is always a real definition, never a placeholder, so edges in other lists
     * will include it.
     */
    public boolean isProxy()
    {
        return false;
    }


    /**
    * Sets the constraints.
    *
    * @param constraints the new constraints
    * @param loc the loc
    * @throws NSException the NS exception
    */
    public void    setConstraints(Constraint[] constraints, Locale loc) throws NSException
    {
        // Facets are first built into these locals and copied to the fields only at the end, so a
        // failed call leaves the previous facets unchanged. When the call succeeds, any facet kind
        // missing from the array is cleared to null.
        FLength         length = null;
        FMinLength      minLength = null;
        FMaxLength      maxLength = null;
        FEnumeration[]  enumerations = null;

        // These flags are set when a facet type is seen but are not read later in the method.
        boolean         foundLength = false;
        boolean         foundMaxLength = false;
        boolean         foundMinLength = false;

        VDecimal        lengthDecimal = null;
        VDecimal        minLengthDecimal = null;
        VDecimal        maxLengthDecimal = null;
        String          token = null;

        // Collects localized errors so that all problems are reported together through
        // throwNSException at the end, instead of stopping at the first one.
        Vector          errors = new Vector();

        // primitive type here is primitive type for its item type)
        int     pType = getPrimitiveType();

        // Hard rejection: a forbidden facet type throws at once, before any error is collected or
        // any facet is built.
        for(int i=0; i< _invalidFacetKeys.length; i++)
        {
            for(int  j=0; j<constraints.length; j++)
            {
                int type = constraints[j].getFacetType();
                if ( type == _invalidFacetKeys[i])
                {
                    throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.SHOULD_NOT_HAVE_THIS_FACET,"");
                }

            }
        }

        // Length values are read first so that enumerations are checked against them wherever
        // they appear in the array.
        for(int i=0; i<constraints.length; i++)
        {
            // First pass: reads only the length, minLength and maxLength numbers (types 0 to 2)
            // into VDecimal values. Entries with no value, or of other types, are skipped here.
            int type = constraints[i].getFacetType();
            String[]  temp = constraints[i].getValue();
            // Skipping empty value arrays avoids reading temp[0] on a zero-length array in this
            // pass.
            if ( temp == null || temp.length == 0 || type < 0 || type > 2)
            {
                continue;
            }
            // A value that fails to parse leaves the matching decimal unchanged; the second pass
            // parses it again and records INVALID_VALUE.
            try
            {
                VDecimal  d = new VDecimal();
                d.setCanonicalValue(temp[0]);
                if ( type == 0) lengthDecimal = d;
                else if ( type == 1) minLengthDecimal = d;
                else maxLengthDecimal = d;
            }
            catch(Exception e)
            {
                // reported by the second pass
            }
        }

        // get base type (if it is set)
        Datatype    baseType = getBase();
        // Second pass: builds facets in array order. Constraints with a null value array are
        // ignored, so they neither set nor clear anything except through the final overwrite of
        // the fields.
        for(int i=0; i<constraints.length; i++)
        {
            int type = constraints[i].getFacetType();
            String[]  temp = constraints[i].getValue();
            ElementNode eNode = constraints[i].getElementNode();

            if ( temp == null)
            {
                continue;
            }
            else
            {
                Facet f = null;
                switch(type)
                {
                    // Length facet. With no base type it is always accepted. With a base type, a
                    // fixed base length is an error, otherwise the value must pass
                    // checkLengthBoundary against the base. Any exception, such as an unparsable
                    // number or an empty value array, becomes INVALID_VALUE.
                    case 0:
                    {
                        foundLength = true;
                        try
                        {
                            // store the length as VDEcimal, it may be used
                            // later by all FEnumeration
                            lengthDecimal = new VDecimal();
                            lengthDecimal.setCanonicalValue(temp[0]);
                            // The decimal is reparsed in this pass as well, because the first pass
                            // may have failed and left it unset.
                            if (baseType == null)
                            {
                                length = (FLength)Facet.create("length");
                                length.setFacetValue(temp[0], pType);
                            }
                            else if ( baseType._length != null && baseType._length.isFixed())   // length is in base type and fixed
                            {
                                // A fixed length on the base type cannot be restricted again, so
                                // the new length is refused and the facet stays null.
                                errors.addElement(new LocalizedMessage(
                                      DatatypeMessageBundle.class,
                                      DatatypeMessageBundle.LENGTH_BASE_IS_FIXED,""));
                            }
                            else if ( checkLengthBoundary(baseType, lengthDecimal))    // check boundary
                            {
                                length = (FLength)Facet.create("length");
                                length.setFacetValue(temp[0], pType);
                            }
                            else
                            {
                                errors.addElement(new LocalizedMessage(
                                      DatatypeMessageBundle.class,
                                      DatatypeMessageBundle.LENGTH_OUT_OF_BOUNDARY,""));
                            }
                        }
                        catch(Exception e)
                        {
                            // Catches parse and facet-creation failures, so a bad value is
                            // reported along with the other errors instead of ending the call.
                            errors.addElement(new LocalizedMessage(
                                  DatatypeMessageBundle.class,
                                  DatatypeMessageBundle.INVALID_VALUE,""));
                        }
                        break;
                    }
                    // minLength follows the same rules as length: accepted without a base, refused
                    // when the base minLength is fixed, otherwise checked with
                    // checkLengthBoundary.
                    case 1:
                        foundMinLength = true;
                        try
                        {
                            minLengthDecimal = new VDecimal();
                            minLengthDecimal.setCanonicalValue(temp[0]);
                            if (baseType == null)
                            {
                                minLength = (FMinLength)Facet.create("minLength");
                                minLength.setFacetValue(temp[0], pType);
                            }
                            else if ( baseType._minLength != null && baseType._minLength.isFixed())   // minLength is in base type and fixed
                            {
                                errors.addElement(new LocalizedMessage(
                                      DatatypeMessageBundle.class,
                                      DatatypeMessageBundle.MIN_LENGTH_BASE_IS_FIXED,""));
                            }
                            else if ( checkLengthBoundary(baseType, minLengthDecimal))    // check boundary
                            {
                                minLength = (FMinLength)Facet.create("minLength");
                                minLength.setFacetValue(temp[0], pType);
                            }
                            else
                            {
                                errors.addElement(new LocalizedMessage(
                                      DatatypeMessageBundle.class,
                                      DatatypeMessageBundle.MIN_LENGTH_OUT_OF_BOUNDARY,""));
                            }
                        }
                        catch(Exception e)
                        {
                            errors.addElement(new LocalizedMessage(
                                  DatatypeMessageBundle.class,
                                  DatatypeMessageBundle.INVALID_VALUE,""));
                        }
                        break;

                    // maxLength follows the same pattern, checked against a fixed base maxLength
                    // and then against the base boundary.
                    case 2:
                        foundMaxLength = true;
                        try
                        {
                            maxLengthDecimal = new VDecimal();
                            maxLengthDecimal.setCanonicalValue(temp[0]);
                            if (baseType == null)
                            {
                                maxLength = (FMaxLength)Facet.create("maxLength");
                                maxLength.setFacetValue(temp[0], pType);
                            }
                            else if ( baseType._maxLength != null && baseType._maxLength.isFixed())   // maxlength is in base type and fixed
                            {
                                errors.addElement(new LocalizedMessage(
                                      DatatypeMessageBundle.class,
                                      DatatypeMessageBundle.MAX_LENGTH_BASE_IS_FIXED,""));
                            }
                            else if ( checkLengthBoundary(baseType, maxLengthDecimal))    // check boundary
                            {
                                maxLength = (FMaxLength)Facet.create("maxLength");
                                maxLength.setFacetValue(temp[0], pType);
                            }
                            else
                            {
                                errors.addElement(new LocalizedMessage(
                                      DatatypeMessageBundle.class,
                                      DatatypeMessageBundle.MAX_LENGTH_OUT_OF_BOUNDARY,""));
                            }
                        }
                        catch(Exception e)
                        {
                            errors.addElement(new LocalizedMessage(
                                  DatatypeMessageBundle.class,
                                  DatatypeMessageBundle.INVALID_VALUE,""));
                        }
                        break;

                    // Enumerations are checked against the length, minLength and maxLength
                    // values read before this pass, wherever those constraints appear in the
                    // array.
                    case 4:
                        // Enumeration facet: each value string is a whitespace-separated list. Its
                        // token count is compared with the length numbers from the first pass, and
                        // each token must parse as the item type.
                        try
                        {
                            // The array has one slot per enumeration value and is stored in _enum
                            // only if no error occurs anywhere in the call.
                            enumerations = new FEnumeration[temp.length];
                            int itemType = getPrimitiveType();

                            for(int j=0; j < temp.length; j++)
                            {
                                // Token counting uses default whitespace delimiters. For example,
                                // "a b" has two items: with length 3 it fails NOT_EQUAL_LENGTH,
                                // with minLength 3 it fails SHORTER, with maxLength 1 it fails
                                // LONGER.
                                StringTokenizer st = new StringTokenizer(temp[j]);
                                int enumLength = st.countTokens();

                                if ( lengthDecimal != null && lengthDecimal.getIntValue() != enumLength)
                                {
                                    errors.addElement(new LocalizedMessage(
                                          DatatypeMessageBundle.class,
                                          DatatypeMessageBundle.LIST_ENUM_NOT_EQUAL_LENGTH,""));
                                }
                                if ( minLengthDecimal != null && minLengthDecimal.getIntValue() > enumLength)
                                {
                                    errors.addElement(new LocalizedMessage(
                                          DatatypeMessageBundle.class,
                                          DatatypeMessageBundle.LIST_ENUM_SHORTER_THAN_LENGTH,""));
                                }
                                if ( maxLengthDecimal != null && maxLengthDecimal.getIntValue() < enumLength)
                                {
                                    errors.addElement(new LocalizedMessage(
                                          DatatypeMessageBundle.class,
                                          DatatypeMessageBundle.LIST_ENUM_LONGER_THAN_LENGTH,""));
                                }
                                // Any collected error stops the remaining enumeration values,
                                // including errors from earlier length constraints, so at most one
                                // round of enumeration errors is added.
                                if(errors.size() != 0)
                                {
                                    break;
                                }

                                if ( itemType == -1)   // item type is not resolved yet, use type 0 for the check
                                {
                                    itemType = 0;
                                }
                                // Each token is parsed as a canonical value of the item type only
                                // to detect bad items; the result is discarded, and a failure
                                // throws NSException, which is turned into INVALID_VALUE below.
                                while( st.hasMoreTokens() )
                                {
                                    token = st.nextToken();
                                    // The element node travels with the token, which lets parsing
                                    // use the schema context it came from, for example for values
                                    // that depend on namespaces.
                                    CanonicalValue.createCanonicalValue(itemType, token, eNode);
                                }

                                // The enumeration is built with the resolved item type, or with 0
                                // when the item type was unknown; validate later rebuilds it if
                                // the item type has changed by then.
                                FEnumeration fe = (FEnumeration)Facet.create("enumeration");
                                fe.setFacetValue(temp[j], itemType, eNode, null, true);
                                enumerations[j] = fe;
                            }
                        }
                        catch(NoSuchElementException e)
                        {
                            // Unlike the other failures, a tokenizer NoSuchElementException is
                            // rethrown at once as an NSException, skipping the collected errors.
                            throw new NSException(e.toString());
                        }
                        catch(NSException e)
                        {
                            // A token or enumeration parse failure stops the remaining enumeration
                            // values, because the catch lies outside the loop.
                            errors.addElement(new LocalizedMessage(
                                  DatatypeMessageBundle.class,
                                  DatatypeMessageBundle.INVALID_VALUE,""));
                        }
                        break;
                }
            }
        }
        // All-or-nothing commit: the four facet fields are replaced together only when no error
        // was collected.
        if(errors.size() == 0)
        {
            _length = length;
            _minLength = minLength;
            _maxLength = maxLength;
            _enum = enumerations;
        }
        else
        {
            // On any collected error the fields keep their previous facets and the errors are
            // thrown together in the given locale.
            throwNSException(errors,loc);
        }
    }

    /**
    * Sets the facets; does nothing for list types.
    *
    * @param facets the facets
    */
    public void    setFacets(IData  facets)
    {
        // not supported at this time
    }

    /**
     * Like the IData overload, ignores its argument; list facets can only be changed through
     * setConstraints.
     */
    public void    setFacets(Values facets)
    {
        // not supported at this time
    }

    /**
    * Validates a whitespace-separated list value against the item type and the facets.
    *
    */
    public boolean  validate(String inValue, Object context)
    {
        // The result starts true and is lowered by each failing check. Most stages then go on, so
        // several errors can be recorded for a single value.
        VList           listValue = null;
        String          text = inValue;
        // Whitespace is normalized before tokenizing, so the same text feeds the item checks, the
        // VList and the facet checks.
        text = DTUtil.handleWhiteSpace(text, 1);
        boolean         retVal = true;
        ValidationWorkspace     workspace = (ValidationWorkspace)context;
        // Without a workspace there is nowhere to record errors, so the value fails silently.
        if ( workspace == null)
        {
            retVal = false;
            return retVal;
        }

        // [workspace != null from here on]
        if ( workspace.isCompleted())
        {
            // skip if validation is completed
            return retVal;
        }

        // text is a list of values separated by white space
        StringTokenizer     st = new StringTokenizer(text);
        st.countTokens();

        // get the item type
        Datatype  baseType = (Datatype)getDatatype();
        // A list with no item datatype cannot be checked, so it records DT-List004 and stops.
        if ( baseType == null)
        {
            retVal = false;
            workspace.addError("DT-List004", new LocalizedMessage(
                  DatatypeMessageBundle.class,
                  DatatypeMessageBundle.LIST_NO_DATATYPE_DEFINATION_MSG,""));
            return retVal;
        }
        else
        {
            // each item must be valid for the item type
            while ( st.hasMoreTokens())
            {
                // Every token is validated even after one fails, so the item type can record an
                // error for each bad item in the workspace.
                if (! baseType.validate(st.nextToken(), context))
                    retVal = false;
            }
        }

        if ( workspace.isCompleted())
        {
            // skip if validation is completed
            return retVal;
        }

        // create VList based on the value text
        boolean         no_error = false;
        // The VList is built from the normalized text for the facet checks. A conversion failure
        // is ignored here, and the facets still receive the VList that was created.
        try
        {
            listValue = new VList();
            // The item type's primitive type tells the VList how to parse each token.
            listValue.setCanonicalValue(text, baseType.getPrimitiveType());
        }
        catch (NSException e)
        {
        }

        if ( workspace.isCompleted())
        {
            // skip if validation is completed
            return retVal;
        }

        // check if length is in range
        if ( _length != null )
        {
            // When an exact length facet exists, minLength and maxLength are not checked at all.
            if (! _length.validate(text, listValue))
            {
                retVal = false;
                workspace.addError("DT-List005", new LocalizedMessage(
                      DatatypeMessageBundle.class,
                      DatatypeMessageBundle.NOT_EQUAL_LENGTH,""));
            }
        }
        else
        {
            // With no length facet, minLength and maxLength are checked on their own, and both can
            // record an error for the same value.
            if ( _minLength != null)
            {
                if (! _minLength.validate(text, listValue))
                {
                    retVal = false;
                    workspace.addError("DT-List002", new LocalizedMessage(
                          DatatypeMessageBundle.class,
                          DatatypeMessageBundle.SHORTER_THAN_LENGTH,""));
                }
            }
            if ( workspace.isCompleted())
            {
                // skip if validation is completed
                return retVal;
            }


            // maxLength is checked only if the workspace was not completed by the minLength error.
            if ( _maxLength != null)
            {
                if (! _maxLength.validate(text, listValue))
                {
                    retVal = false;
                    workspace.addError("DT-List003", new LocalizedMessage(
                          DatatypeMessageBundle.class,
                          DatatypeMessageBundle.LONGER_THAN_LENGTH,""));
                }
            }
        }

        if ( workspace.isCompleted())
        {
            // skip if validation is completed
            return retVal;
        }

        // check the value against the enumerations
        if ( _enum != null)
        {
            // Any match returns the result so far at once. Otherwise the value fails.
            for(int i=0; i<_enum.length; i++)
            {
                // Enumerations are tried in order; the first match ends the method and returns the
                // result so far, which may already be false from item or length errors.
                FEnumeration facet = _enum[i];
                if ( facet!=null && facet.getValue()!=null)
                {
                    VList   vlist = (VList)facet.getValue();
                    CanonicalValue[] cvArr = vlist.getValueArray();

                    if ( cvArr != null && cvArr.length != 0)
                    {
                        // re-create the enumeration facet when its item type differs from the list's item type
                        int type = cvArr[0].getType();
                        int pType = baseType.getPrimitiveType();

                        // An enumeration built before the item type was resolved may hold values
                        // of another type. For example, values parsed as type 0 are reparsed from
                        // their string form with the current primitive type before comparison.
                        if ( type != pType)
                        {
                            String  stringValue = facet.getValue().toString();
                            ElementNode  eNode = facet.getValue().getElementNode();
                            try
                            {
                                facet = (FEnumeration)Facet.create("enumeration");
                                facet.setFacetValue(stringValue, pType, eNode, null, true);
                            }
                            catch( Exception e )
                            {
                                // An enumeration that cannot be rebuilt for the current item type
                                // is skipped and counts as no match.
                                continue;
                            }
                        }
                    }
                }
                // A null facet is never matched, so it cannot accept a value.
                if ( facet != null && facet.validate(text, listValue))
                {
                    return retVal;   // found the match
                }
            }
            // No enumeration matched: the value fails with ERR001, and the method returns without
            // reaching the final checks.
            retVal = false;
            workspace.addError("ERR001", new LocalizedMessage(
                  DatatypeMessageBundle.class,
                  DatatypeMessageBundle.NO_MATCH_CHOICE,""));
            return retVal;
        }
        if ( workspace.isCompleted())
        {
            // skip if validation is completed
            return retVal;
        }

        return retVal;
    }

}
