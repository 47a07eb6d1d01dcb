/*
 * Models an XML Schema simple datatype as a set of facet objects, creates instances by type name,
 * class name or serialized data, and checks strings against those facets. The static create and
 * createDatatype factories look names up in two parallel tables to instantiate a subclass, while
 * setFromData and setValues rebuild facets, base type and ancestor set from the forms that
 * getAsData and getValues write. setConstraints turns Constraint arrays into facets, checks them
 * against each other and against the base type held in _base, and replaces the facet fields only
 * when no check fails. deriveFrom merges a type's own constraints with its base's onto the base.
 * validate checks the base first, normalizes white space, builds a canonical value and then tests
 * each facet in turn, reporting failures to a ValidationWorkspace.
 */
package com.wm.lang.schema.datatypev2;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Keys;
import com.wm.lang.schema.NodeWorkspace;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.W3CKeys;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.schema.datatypev2.cv.VDecimal;
import com.wm.lang.schema.datatypev2.facet.FEnumeration;
import com.wm.lang.schema.datatypev2.facet.FFractionDigits;
import com.wm.lang.schema.datatypev2.facet.FLength;
import com.wm.lang.schema.datatypev2.facet.FMaxExclusive;
import com.wm.lang.schema.datatypev2.facet.FMaxInclusive;
import com.wm.lang.schema.datatypev2.facet.FMaxLength;
import com.wm.lang.schema.datatypev2.facet.FMinExclusive;
import com.wm.lang.schema.datatypev2.facet.FMinInclusive;
import com.wm.lang.schema.datatypev2.facet.FMinLength;
import com.wm.lang.schema.datatypev2.facet.FPattern;
import com.wm.lang.schema.datatypev2.facet.FTotalDigits;
import com.wm.lang.schema.datatypev2.facet.FWhiteSpace;
import com.wm.lang.schema.datatypev2.facet.Facet;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;
import com.wm.lang.schema.util.Entry;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Destroyable;
import com.wm.util.IntEnum;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;
import com.wm.xsd.graph.XSNode;
import com.wm.xsd.graph.XSNonTerminal;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * <code>Datatype</code> is the base of the simple datatypes. It holds the facets of a type
 * and validates values against them.
 */
public abstract class Datatype implements SimpleType, Errors, W3CKeys, Keys, 
		Datatype2Keys, Entry, Destroyable, ValuesCodable, Sortable, 
		XSNonTerminal{
	private static NSRecord _nsRecord = null;
	private int _type;
	/**
	 * Facet fields; each is null when the facet is absent. setConstraints replaces all of them
	 * together, while setFromData and setValues overwrite only those whose keys are present in the
	 * data.
	 */
	FLength _length = null;
	FMinLength _minLength = null;
	FMaxLength _maxLength = null;
	FTotalDigits _totalDigits = null;
	FFractionDigits _fractionDigits = null;
	FWhiteSpace _whiteSpace = null;
	FMinInclusive _minI = null;
	FMinExclusive _minE = null;
	FMaxInclusive _maxI = null;
	FMaxExclusive _maxE = null;
	/**
	 * Enumeration entries in declaration order; an entry may be null when the serialized array
	 * held a null element.
	 */
	FEnumeration[] _enum = null;
	FPattern _pattern = null;
	String _name;
	QName _baseName;
	/**
	 * Base type whose facets this type restricts. setConstraints checks new facets against it and
	 * validate checks it first. getBaseConstraints and getFixedFacets create it on demand as a
	 * deep clone of this type.
	 */
	Datatype _base;
	
	/**
	 * Written under the dataTypeVersion key by getAsData and getValues; getVersion returns the
	 * same literal without reading this field.
	 */
	String _version = "dtVersion2";
	/**
	 * Serialized as the string true under isExpanded when set, and absent otherwise.
	 */
	boolean _isExpanded;

	/**
	 * Type names accepted by create(String). This array and _classNames are parallel: the name at
	 * an index is built by the class at the same index, so a new entry must go into both at the
	 * same position. The order differs from primitiveTypeNames.
	 */
	private static String[] _typeNames = 
        	new String[] {
        		"string",
        		"boolean",
        		"decimal",
        		"float",
        		"double",
        		"duration",
        		"dateTime",
        		"time",
        		"date",
        		"gYearMonth",
        		"gMonth",
        		"gYear",
        		"gMonthDay",
        		"gDay",
        		"hexBinary",
        		"base64Binary",
        		"QName",
        		"NOTATION",
        		"anyURI",
        		"urSimpleType",
        		"anySimpleType",
        		"list",
        		"union"
        	};
	
    /**
     * Subclass names matched by createDatatype and deepClone. WmString appears more than once, so
     * a search by class name stops at the first entry, the one for string.
     */
    private static String[] _classNames =
        	new String[] {
	 		"com.wm.lang.schema.datatypev2.WmString",
        	"com.wm.lang.schema.datatypev2.WmBoolean",
        	"com.wm.lang.schema.datatypev2.WmDecimal",
        	"com.wm.lang.schema.datatypev2.WmFloat",
        	"com.wm.lang.schema.datatypev2.WmDouble",
        	"com.wm.lang.schema.datatypev2.gcType.WmDuration",
        	"com.wm.lang.schema.datatypev2.gcType.WmDateTime",
        	"com.wm.lang.schema.datatypev2.gcType.WmTime",
        	"com.wm.lang.schema.datatypev2.gcType.WmDate",
        	"com.wm.lang.schema.datatypev2.gcType.WmgYearMonth",
        	"com.wm.lang.schema.datatypev2.gcType.WmgMonth",
        	"com.wm.lang.schema.datatypev2.gcType.WmgYear",
        	"com.wm.lang.schema.datatypev2.gcType.WmgMonthDay",
        	"com.wm.lang.schema.datatypev2.gcType.WmgDay",
        	"com.wm.lang.schema.datatypev2.WmHexBinary",
        	"com.wm.lang.schema.datatypev2.WmBase64Binary",
        	"com.wm.lang.schema.datatypev2.WmQName",
        	"com.wm.lang.schema.datatypev2.WmNotation",
        	"com.wm.lang.schema.datatypev2.WmAnyUri",
        	"com.wm.lang.schema.datatypev2.WmString",
        	"com.wm.lang.schema.datatypev2.WmString",
        	"com.wm.lang.schema.datatypev2.WmList",
        	"com.wm.lang.schema.datatypev2.WmUnion",
        	};
    /**
     * Index into _typeNames and _classNames set by the factories; getSourceName reads the type
     * name from it and serialization the class name. It is not a primitive type code: decimal is 2
     * here but sits at position 4 of primitiveTypeNames.
     */
    private int _typeIndex;
    /**
     * Local name set by setName or read from the name key; getName falls back to the built-in type
     * name when it is null or empty.
     */
    String _ncName;
    /**
     * One of the DATATYPE_ constants, serialized by name through internalTypeEnum.
     */
    int _internalType;
    /**
     * Schema holding this type; supplies the target namespace for getQName and the namespace when
     * none was set directly.
     */
    Schema _owner;

	/**
	 * Internal kinds that create(IData) dispatches on: an instance is rebuilt from its class name,
	 * a reference becomes a DatatypeRef, and list and union become WmList and WmUnion.
	 */
	final static int DATATYPE_INSTANCE	= 1;
	final static int DATATYPE_REFERENCE	= 2;
	final static int DATATYPE_LIST = 3;
	final static int DATATYPE_UNION = 4;
	final static int DATATYPE_UNKNOWN = 10;
	/**
	 * Maps the kind names stored under internalType to the constants above and back; each lookup
	 * passes its own fallback for an unknown name or number.
	 */
	final static IntEnum internalTypeEnum = new IntEnum(0);
	static {
		internalTypeEnum.addInt("instance", DATATYPE_INSTANCE);
		internalTypeEnum.addInt("reference", DATATYPE_REFERENCE);
		internalTypeEnum.addInt("list", DATATYPE_LIST);
		internalTypeEnum.addInt("union", DATATYPE_UNION);
		internalTypeEnum.addInt("unknown", DATATYPE_UNKNOWN);
	}
	
	/**
	 * constant to represent attribute "ct_class" for data type
	 */
	public static final String KEY_DT_CLASS = "ct_class";
	/**
	 * constant to represent attribute "internalType" for data type
	 */
	public static final String KEY_DT_INTERNALTYPE = "internalType";
	/**
	 * constant to represent attribute "contentType" for data type
	 */
	public static final String KEY_DT_CONTENTTYPE = "contentType";
	/**
	 * constant to represent attribute "isExpanded" for data type
	 */
	public static final String KEY_DT_IS_EXPANDED="isExpanded";

	/**
	 * a refined Entry implementation to indicate if the object is destroyed.
	 */
	boolean _isDestroyed = false;
	static final String VALUE_DT_CONTENTTYPE = "simple";
	
    /**
     * Qualified names of the types this one derives from, filled from the parent-ancestors key and
     * queried by isValidlyDerivedFrom; null when there is no such list.
     */
    HashSet _typeHeirarchy;

	/**
	 * abstact which specifies whether this Simple type can be instantiated or not. by default its value is false, we can provide value to true in derived classes
	 */
	boolean _isAbstract;
	/**
	 * The constant to represent attribute "parent-ancestors" for data type
	 */
	public static final String KEY_DT_PARENT_ANCESTORS_HEIRARCHY = "parent-ancestors";

	/**
	 * Namespace given to setNamespace; getNamespace uses it only while _namespaceIsAvailable is
	 * true.
	 */
	Namespace _ns;
	
	/**
	 * whether the namespace of this Object is available or not
	 */
	boolean _namespaceIsAvailable;

	// names of the primitive types, indexed by getPrimitiveType()
	private static String[] primitiveTypeNames =
			new String[] {
				"string",
				"boolean",
				"float",
				"double",
				"decimal",
				"duration",
				"dateTime",
				"time",
				"date",
				"gYearMonth",
				"gYear",
				"gMonthDay",
				"gDay",
				"gMonth",
				"hexBinary",
				"base64Binary",
				"anyURI",
				"QName",
				"NOTATION"
			};

    /**
     * Registers this type under getName(), which falls back to the built-in type name, so an
     * unnamed decimal is stored under decimal; an empty name registers nothing.
     */
    public void addTo(Hashtable ht) { if (getName() != null && getName().length() > 0) ht.put(getName(), this); }

    private boolean checkBoundary(){
    return false;
    }

	/**
	 * Checks a proposed length value against the base type's minLength and maxLength, inclusive at
	 * both ends. A null base passes and a null value fails; a bound that cannot be read as a
	 * VDecimal is treated as absent. For example, with base minLength 2 and maxLength 8, a value
	 * of 10 returns false and 8 returns true.
	 */
	boolean checkLengthBoundary(Datatype baseType, VDecimal lenValue){
		if ( baseType == null) return true;
		if (lenValue == null) return false;
		boolean withinBoundary = true;

    	VDecimal minL = null;
    	VDecimal maxL = null;
    	try {
	    	if ( baseType._minLength != null){
	    		minL = (VDecimal) baseType._minLength.getValue();
	    		
	    	}
	    	if (baseType._maxLength != null){
	    		maxL = (VDecimal) baseType._maxLength.getValue();
	    	}
    	}catch(Exception e){}
    	
    	if ((minL != null)&&(lenValue.lessThan(minL))) withinBoundary = false;
    	if ((maxL !=null)&&(lenValue.greaterThan(maxL))) withinBoundary = false;
		return withinBoundary;
	}

    /**
     * Orders types by name ignoring case; reverse and column are not used, and anything that is
     * not a TypeDef compares as equal.
     */
    public int compare(Sortable compareTo, boolean reverse, int column) {
        if (compareTo instanceof TypeDef) {
            return (getName().toLowerCase()).compareTo(((TypeDef)compareTo).getName().toLowerCase());
        } // end of if ()
        return 0;
    }

    /** 
     * Creates a datatype from its data form, according to its internal type.
     *
     * @param values the data form of the datatype
     */
 	public static final Datatype create(IData values) 
    throws NSException{
    // Reads the internalType key; a missing or unrecognized value maps to DATATYPE_UNKNOWN and so
    // to a null result.
    IDataCursor ic = values.getCursor();
    int internalType = internalTypeEnum.getInt(IDataUtil.getString(ic, KEY_DT_INTERNALTYPE), DATATYPE_UNKNOWN);
    // The cursor is released before the builders below, which open their own cursors on the same
    // data.
    ic.destroy();
    switch (internalType) {
 		// Instances need the ct_class key; createDatatype returns null without it.
 		case DATATYPE_INSTANCE: return createDatatype(values);
 		case DATATYPE_REFERENCE: return new DatatypeRef(values);
 		// List and union types are built empty and then filled from the same data through
 		// setFromData.
 		case DATATYPE_LIST: 
 			WmList wl = new WmList();
 			wl.setFromData(values);
 			return wl;
 		case DATATYPE_UNION:
 			WmUnion wu = new WmUnion();
 			wu.setFromData(values);
 			return wu;
 		default: return null;
 		} // end of switch ()
 }
 
 /**
  * sets the namespace for the returned datatype
  */
  public static final Datatype create(Namespace ns, IData values) 
  throws NSException {
  // A null result from create, meaning an unknown internal kind, is passed through without a
  // namespace.
  Datatype dt = create(values);
  if (dt != null) dt.setNamespace(ns);
  return dt;  
  }  


 
  /**
   * return a Data type reference
   */
  public static final Datatype create(Namespace ns, QName targetName) {
      // References are built from a target name only; the referenced type itself is held by
      // DatatypeRef.
      Datatype dt = new DatatypeRef(targetName);
      dt.setNamespace(ns);
      return dt;
  }  

  /**
   * creates a datatype from a type name and sets its namespace
   */
  public static Datatype create(Namespace ns, String type)
  throws NSException {
  // Unknown names throw from create(String) before any namespace is set.
  Datatype dt = create(type);
  if (dt != null) dt.setNamespace(ns);
  return dt;
  }

  /**
   * Values is passed on as IData, so it follows the same internalType dispatch.
   */
  public static final Datatype create(Values values)
  throws NSException {
  return create((IData) values);
  }
    
  /** 
   * Factory for the user like this:
   * WmType ct = (WmType)Datatype.create("gYearMonth");
   *
   * @param type the type name of the content type
   * @return the data type
   */
  public static Datatype create(String type)
  throws NSException {
      Datatype ret = null;
      // Linear, case-sensitive search for the name; when nothing matches, index ends equal to
      // size.
      int size = _typeNames.length, index = 0;
        for ( ; index < size; ++index) {
            if (type.equals(_typeNames[index])) break; // exit for() loop
        } // end of for ()
        if (index == size)
        	{throw new NSException("Unknown content type: " + type);}
        try {
            // Instantiates through the no-argument constructor; each reflective failure is
            // rethrown as NSException carrying the exception's string form.
            Class clazz = Class.forName(_classNames[index]);
            ret = (Datatype)clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new NSException(e.toString());
        } catch (SecurityException e) {
            throw new NSException(e.toString());
        } catch (IllegalAccessException e) {
            throw new NSException(e.toString());
        } catch (InstantiationException e) {
            throw new NSException(e.toString());
        }
        // Records which table entry built the instance, so getSourceName reports the requested
        // name, e.g. urSimpleType rather than string although both build WmString. List and union
        // names get their own internal kind; every other name becomes an instance.
        ret._typeIndex = index;
        // handle list and union type
        if (type.equalsIgnoreCase("list")) ret._internalType = DATATYPE_LIST;
        else if (type.equalsIgnoreCase("union")) ret._internalType = DATATYPE_UNION;
        else ret._internalType = DATATYPE_INSTANCE;
        return ret;
        } 
    
    /** 
     * Factory for the user like this:
     * WmType ct = (WmType)Datatype.createDatatype(values);
     *
     * @param val the data holding the class name and the facets of the type
     */
     public static Datatype createDatatype(IData val)
     throws NSException {
         // Rebuilds an instance type from the class name under ct_class; returns null when that
         // key is missing and throws for a class not in _classNames.
         Datatype ret = null;
         IDataCursor ic = val.getCursor();
         // get the class name of the type
         String clazzName = IDataUtil.getString(ic, KEY_DT_CLASS);
         ic.destroy();
         if (clazzName == null){return null;}
         // Recovers _typeIndex from the class name; because WmString is listed first under string,
         // a WmString rebuilt this way reports string as its source name even if it was first
         // created as anySimpleType.
         int size = _classNames.length, index = 0;
         for ( ; index < size; ++index) {
             if (clazzName.equals(_classNames[index])) break; // exit for() loop
         } // end of for ()
         if (index == size)
         	{throw new NSException("Unknown content type class: " + clazzName);}
         try {
             Class clazz = Class.forName(clazzName);
             ret = (Datatype)clazz.newInstance();
         } catch (ClassNotFoundException e) {
             throw new NSException(e.toString());
         } catch (SecurityException e) {
             throw new NSException(e.toString());
         } catch (IllegalAccessException e) {
             throw new NSException(e.toString());
         } catch (InstantiationException e) {
             throw new NSException(e.toString());
         }
         ret._typeIndex = index;
         // setFromData then restores facets, name, internal kind, base and ancestors from the same
         // data.
         ret.setFromData(val);
         return ret;
    }


    public static Datatype createDatatype (Values val)
    throws NSException {
    return createDatatype((IData) val);
    }
    
    /**
	 * method to clone the datatype object.
	 * @return Deep cloned copy of Schema Object.
	 */
	public Object deepClone() {
		// Clones by serializing to Values, creating a fresh instance of the same type by name and
		// loading the Values into it, so new facet objects and a new base are built. The type name
		// comes from the first _classNames entry matching this runtime class.
		Values values = this.getValues();
		Datatype clone = null;
		String type = null;
		String className = this.getClass().getName();
        int size = _classNames.length, index = 0;
        
        for ( ; index < size; ++index) {
            if (className.equals(_classNames[index])) {
            	type = _typeNames[index];
                break; 
            }
        }
        
        // If create throws, the exception is swallowed and the method returns null.
        try {
        	clone = Datatype.create(type);
        	clone.setValues(values);
        } catch (NSException e) { }
        
		return clone;
	}


/**
* derive from the specifed SimpleType. The result is another SimpleType
* deriving from this simple type.
* @return the SimpleType derived from this type
* @throws NSException
*/
public static final SimpleType deriveFrom(SimpleType datatype) 
                throws NSException {
    // Works on a deep clone, so the argument itself is not changed. Child facets are the clone's
    // own constraints and base facets those of its _base, which getBaseConstraints creates from a
    // clone when absent.
    Datatype customizedObject = (Datatype) datatype.deepClone();
    Constraint baseFacets[] = customizedObject.getBaseConstraints();
    Constraint facets[] = customizedObject.getConstraints();
    Constraint childEnum = null;
    Constraint finalEnum = null;
    Constraint childPattern = null;
    Constraint finalPattern = null;
    boolean foundLen = false;
    boolean foundMinLen = false;
    boolean foundMaxLen = false;
    boolean foundMinI = false;
    boolean foundMinE = false;
    boolean foundMaxI = false;
    boolean foundMaxE = false;
    boolean foundTD = false;
    boolean foundFD = false;
    boolean foundEnum = false;
    boolean foundBaseEnum = false;
    boolean foundPattern = false;
    boolean foundBasePattern = false;
    boolean foundWS = false;
    Vector bholder = new Vector();
    if (facets == null) return customizedObject;
    // First pass: keep every child facet except pattern, which is held back for merging, and note
    // which kinds are present.
    for (int i=0; i<facets.length; i++){
    	int type = -1;
    	if (facets[i]==null) continue;
    	type = facets[i].getFacetType();
    	if (type == 3){ // pattern
    		foundPattern = true;
    		childPattern = facets[i];
    		continue;
    	}
    	bholder.addElement(facets[i]);
    	switch (type){
		case 0: // length
			foundLen = true;
			break;
		case 1: // minLength
			foundMinLen= true;
			break;
		case 2: // maxLength
			foundMaxLen = true;
			break;
		case 4: // enumeration
			foundEnum = true;
			break;
		case 5: // minInclusive
			foundMinI = true;
			break;
		case 6: // minExclusive
			foundMinE = true;
			break;
		case 7: // maxInclusive
			foundMaxI = true;
			break;
		case 8: // maxExclusive
			foundMaxE = true;
			break;
		case 9: // totalDigits
			foundTD = true;
			break;
		case 10: // fractionDigits
			foundFD = true;
			break;
		case 11: // whiteSpace
			foundWS = true;
			break;
		}
    }
    // Second pass: a base facet is kept only when the child has neither the same kind nor one that
    // conflicts with it. For example, child maxLength 10 over base length 5 and minLength 2 keeps
    // maxLength 10 and minLength 2, since base length yields to any child length facet. Base
    // facets of other kinds fall to the default branch and are dropped.
    if (baseFacets != null){
	    for (int i=0; i<baseFacets.length; i++){
	    	int type = -1;
	    	if (baseFacets[i]==null) continue;
	    	type = baseFacets[i].getFacetType();
	    	// Patterns merge into one constraint holding the child's patterns first and then the
	    	// base's, so child [P1] and base [P2, P3] give [P1, P2, P3]; when one side has no
	    	// values, the other side's pattern is used alone.
	    	if (type == 3){ // pattern
	    		foundBasePattern = true;
	    		String childValue[] = (childPattern != null) ? childPattern.getValue() : null;
	    		String baseValue[] = baseFacets[i].getValue();
	    		if (!foundPattern || childValue == null){
	    			finalPattern = baseFacets[i];
	    		} else if (baseValue == null){
	    			finalPattern = childPattern;
	    		} else {
	    			int alen = childValue.length+baseValue.length;
	    			String[] tArray = new String[alen];
	    			System.arraycopy(childValue, 0, tArray, 0, childValue.length);
	    			System.arraycopy(baseValue, 0, tArray, childValue.length, baseValue.length);
	    			finalPattern = Constraint.create(3, tArray, false);
	    		}
	    		bholder.addElement(finalPattern);
	    		continue;
	    	}
	    	switch (type){
			case 0: // length
				if (foundLen || foundMinLen || foundMaxLen ) {
					continue;
				}
				break;
			case 1: // minLength
				if (foundMinLen || foundLen ) {
					continue;
				}
				break;
			case 2: // maxLength
				if (foundLen || foundMaxLen) {
					continue;
				}
				break;
			case 4: // enumeration
				if (foundEnum ) {
					continue;
				}
				break;
			case 5: // minInclusive
				if (foundMinI || foundMinE ) {
					continue;
				}
				break;
			case 6: // minExclusive
				if (foundMinE || foundMinI ) {
					continue;
				}
				break;
			case 7: // maxInclusive
				if (foundMaxI || foundMaxE ) {
					continue;
				}
				break;
			case 8: // maxExclusive
				if (foundMaxE || foundMaxI ) {
					continue;
				}
				break;
			case 9: // totalDigits
				if (foundTD) {
					continue;
				}
				break;
			case 10: // fractionDigits
				if (foundFD) {
					continue;
				}
				break;
			case 11: // whiteSpace
				if (foundWS) {
					continue;
				}
				break;
			default:
				continue;
			}
			bholder.addElement(baseFacets[i]);
	    }
	    // A child pattern with no base pattern to merge into is appended by itself.
	    if (foundPattern && !foundBasePattern){
	    	bholder.addElement(childPattern);
	    }
    }
    Constraint[] cumtomizedFacets = new Constraint[bholder.size()];
    Constraint[] emptyFacets = new Constraint[0];
    for (int i=0; i<bholder.size(); i++){
    	cumtomizedFacets[i] = (Constraint) bholder.elementAt(i);
    }
    // The merged facets go onto the base and the clone's own facets are cleared, because
    // setConstraints on an empty array passes every check and sets each facet field to null. The
    // merged set is checked against the base's own _base, if any, and an NSException from that
    // check propagates.
    customizedObject.setBaseConstraints(cumtomizedFacets);
    customizedObject.setConstraints(emptyFacets);
    return customizedObject;
}

/**
 * returns the edge nodes of this type: its base type and its constraints.
 *
 * @return XSNode array
 */
public XSNode[] edges()
{
    // Lists the base type first, when there is one, then a Constraint for each facet as built by
    // getConstraints; each Constraint is stored into an XSNode array, so it must be an XSNode.
    List nodes = new ArrayList();
    Datatype baseType = getBase();
    if (baseType != null)
        nodes.add(baseType);
    Constraint[] constraints = getConstraints();
    for(int i=0;i<constraints.length;i++)
        nodes.add(constraints[i]);
    XSNode[] edges = new XSNode[nodes.size()];
    nodes.toArray(edges);
    return edges;
}


     public abstract boolean equals(String val1, String val2);


    /**
     * Serializes each facet to its Values form, keeping positions; a null array gives null.
     */
    static final Values[] facetsToValueArray(Facet[] facets) {
        if (facets == null) return null;
        Values[] valArray = new Values[facets.length];
        for (int i=0; i<facets.length; i++) valArray[i] = facets[i].getValues();
        return valArray;
    }

    // user exposed getters
    public IData getAsData() {
        // Same key layout as getValues except that the pattern is written in its IData form. The
        // base type is serialized recursively through getValues, contentType is the string 1, and
        // ct_class is written only for instance types.
        Object transducedFrom[][] = new Object[][] {
		{ "enumeration", facetsToValueArray(_enum)}, // array of Values
		{ "pattern", (_pattern != null)?_pattern.getAsData():null},
		{ "minInclusive", (_minI != null)?_minI.getValues():null },
		{ "minExclusive", (_minE != null)?_minE.getValues():null },
		{ "maxInclusive", (_maxI != null)?_maxI.getValues():null },
		{ "maxExclusive", (_maxE != null)?_maxE.getValues():null },
		{ "totalDigits", (_totalDigits != null)?_totalDigits.getValues():null },
		{ "fractionDigits", (_fractionDigits != null)?_fractionDigits.getValues():null },
		{ "length", (_length != null)?_length.getValues():null },
		{ "minLength", (_minLength != null)?_minLength.getValues():null },
		{ "maxLength", (_maxLength != null)?_maxLength.getValues():null },
		{ "whiteSpace", (_whiteSpace != null)?_whiteSpace.getValues():null },
		{ KEY_DT_CONTENTTYPE, Integer.toString(1) }, // string
		{ KEY_DT_INTERNALTYPE, internalTypeEnum.getString(_internalType, "unknown") }, // string
		{ KEY_DT_CLASS, (_internalType == DATATYPE_INSTANCE)?_classNames[_typeIndex]:null }, // string
		{ "name", _ncName }, // string
		{ KEY_DT_PARENT_ANCESTORS_HEIRARCHY, toArray(_typeHeirarchy) }, // array of Values
		{ "abstract", _isAbstract?"true":null }, // string
		{ "baseType", (_base != null)?_base.getValues():null},
	    { "dataTypeVersion", _version }, // string
	    { KEY_DT_IS_EXPANDED,_isExpanded?"true":null} // string
        	};
        return new Values(transducedFrom);
    }

	public Datatype getBase(){
		return _base;
	}

	/**
	 * Creates the base on first call as a deep clone of this type with its ancestor set cleared,
	 * so calling this on a type with no base gives it one and changes what getValues writes
	 * afterwards.
	 */
	public Constraint[] getBaseConstraints(){
		if (_base == null){
			_base = (Datatype)this.deepClone();
			_base._typeHeirarchy = null;
		}
		return _base.getConstraints();		
	}

	/**
	 * Converts each present facet back to a Constraint, using the facet type numbers labelled in
	 * deriveFrom, 0 for length through 11 for whiteSpace, and carrying each facet's fixed flag.
	 * Enumeration and pattern constraints are never fixed, and single-valued facets whose value is
	 * null are left out.
	 */
	public Constraint[] getConstraints(){
		Vector holder = new Vector();
		Constraint temp = null;
		String tArray[] = null;
		QName[] qnArray = null;
		CanonicalValue cValue = null;
		ElementNode eNode = null;
		boolean hasQNameType = false;
		// All enumeration entries become one constraint; an entry with no value keeps a null slot
		// so positions line up with _enum.
		if (_enum != null){
			tArray = new String[_enum.length];			
			qnArray = new QName[_enum.length];
			for (int i=0; i<_enum.length; i++){
				cValue = _enum[i].getValue(); 
				if (cValue != null){
					tArray[i] = cValue.toString();
					// QName and NOTATION values also keep their QName
	    			if (cValue != null && (cValue.getType()==17 || cValue.getType()==18)){
	    				qnArray[i] = cValue.getQName();
	    				hasQNameType = true;
	    			}
				} else {
					tArray[i] = null;
				}
			}
			// The QName array is passed only when some entry is a QName or NOTATION value; its
			// other slots stay null.
			if (hasQNameType){
				temp = Constraint.create(4, tArray, false, qnArray);
			} else {
				temp = Constraint.create(4, tArray, false);
			}
			holder.addElement(temp);
		}
		// All pattern strings become one multi-valued constraint.
		if (_pattern != null){
			tArray = _pattern.getStringPatterns();
			temp = Constraint.create(3, tArray, false);
			holder.addElement(temp);
		}
		if (_length != null){
			tArray = new String[1];
			cValue = _length.getValue();
			if (cValue != null){
				tArray[0] = cValue.toString();
				temp = Constraint.create(0, tArray, _length.isFixed());
				holder.addElement(temp);
			}
		}
		if (_minLength != null){
			tArray = new String[1];
			cValue = _minLength.getValue();
			if (cValue != null){
				tArray[0] = cValue.toString();
				temp = Constraint.create(1, tArray, _minLength.isFixed());
				holder.addElement(temp);
			}
		}
		if (_maxLength != null){
			tArray = new String[1];
			cValue = _maxLength.getValue();
			if (cValue != null){
				tArray[0] = cValue.toString();
				temp = Constraint.create(2, tArray, _maxLength.isFixed());
				holder.addElement(temp);
			}
		}
		if (_totalDigits != null){
			tArray = new String[1];
			cValue = _totalDigits.getValue();
			if (cValue != null){
				tArray[0] = cValue.toString();
				temp = Constraint.create(9, tArray, _totalDigits.isFixed());
				holder.addElement(temp);
			}
		}
		if (_fractionDigits != null){
			tArray = new String[1];
			cValue = _fractionDigits.getValue();
			if (cValue != null){
				tArray[0] = cValue.toString();
				temp = Constraint.create(10, tArray, _fractionDigits.isFixed());
				holder.addElement(temp);
			}
		}
		if (_minI != null){
			tArray = new String[1];
			cValue = _minI.getValue();
			if (cValue != null){
				tArray[0] = cValue.toString();
				temp = Constraint.create(5, tArray, _minI.isFixed());
				holder.addElement(temp);
			}
		}
		if (_minE != null){
			tArray = new String[1];
			cValue = _minE.getValue();
			if (cValue != null){
				tArray[0] = cValue.toString();
				temp = Constraint.create(6, tArray, _minE.isFixed());
				holder.addElement(temp);
			}
		}
		if (_maxI != null){
			tArray = new String[1];
			cValue = _maxI.getValue();
			if (cValue != null){
				tArray[0] = cValue.toString();
				temp = Constraint.create(7, tArray, _maxI.isFixed());
				holder.addElement(temp);
			}
		}
		if (_maxE != null){
			tArray = new String[1];
			cValue = _maxE.getValue();
			if (cValue != null){
				tArray[0] = cValue.toString();
				temp = Constraint.create(8, tArray, _maxE.isFixed());
				holder.addElement(temp);
			}
		}
		if (_whiteSpace != null){
			tArray = new String[1];
			cValue = _whiteSpace.getValue();
			if (cValue != null){
				tArray[0] = cValue.toString();
				temp = Constraint.create(11, tArray, _whiteSpace.isFixed());
				holder.addElement(temp);
			}
		}
		Constraint[] cArray = new Constraint[holder.size()];
		for (int i=0; i<cArray.length; i++) cArray[i] = (Constraint)holder.elementAt(i);
		return cArray;
	}

    /**
     * Returns null here; getFixedFacets reads this from the base.
     */
    public IData getFacets() {
    	return null;
    }

	public abstract 	NSRecord getFacetsMetadata();

	/**
	 * Creates the base on demand as getBaseConstraints does and returns the base's getFacets
	 * result.
	 */
	public IData getFixedFacets(){
		if (_base == null){
			_base = (Datatype)this.deepClone();
			_base._typeHeirarchy = null;			
		}
		return _base.getFacets();
	}

    /**
     * Prefers the local name and falls back to the built-in type name, e.g. decimal for an unnamed
     * type made by create("decimal").
     */
    public String getName() {
    if ((_ncName != null)&&(_ncName.length() > 0)) return _ncName;
    return getSourceName();
    }

	/**
	 * Uses the directly set namespace when there is one, otherwise the owner's, so a type with no
	 * namespace set needs an owner.
	 */
	protected Namespace getNamespace() {
		if (isNamespaceAvailable()) return _ns;
		else	return	_owner.getNamespace();
	}
   public abstract int[] getNumInValidKeys();
   public abstract int[] getNumValidKeys();


   public Schema getOwner(){
		return _owner;
	}

	/**
	 * Maps getPrimitiveType to a name through primitiveTypeNames; -1 or an index past the table
	 * yields null.
	 */
	public String getPrimitiveName(){
		int type = getPrimitiveType();
		if ((type!=-1) && (type<primitiveTypeNames.length)) {
			return primitiveTypeNames[type];
		}
		return null;
	}
	/**
	 * Places the primitive name in the W3C XML Schema namespace, or returns null when there is no
	 * primitive name.
	 */
	public QName getPrimitiveQName(){
		String name = getPrimitiveName();
		QName qName = null;
		if (name != null){
			qName = QName.create("http://www.w3.org/2001/XMLSchema", name);
		}
		return qName;
	}
	/**
	 * Wraps the single primitive QName in a one-element array, or returns null when there is none.
	 */
	public QName[] getPrimitiveQNames(){
		QName qName = getPrimitiveQName();
		if (qName == null) return null;
		QName[] qnArray = new QName[1];
		qnArray[0] = qName;
		return qnArray;	
	}
	public abstract int getPrimitiveType();
    /**
     * Returns null for an unnamed type; otherwise qualifies the local name with the owner's target
     * namespace, or with no namespace when there is no owner.
     */
    public QName getQName ()
    	{if (_ncName == null) return null;
    	if (getOwner() == null) return QName.create(null, _ncName);
    	else return QName.create(getOwner().getTargetNamespace(), _ncName); }

    /**
     * Reads the name from _typeNames at _typeIndex, so it reflects which factory entry built the
     * instance.
     */
    public String getSourceName() {
        return _typeNames[_typeIndex];
    }

    public NSName getTargetOwnerName() {
        return null;
    }


    public int getType() {
        return SIMPLE;
        }

	public HashSet getTypeHeirarchy(){
		return _typeHeirarchy;
	}

    public String getTypeName() {
        return null;
        }
 
    // value getter/setter
    public Values getValues() {
        Object transducedFrom[][] = new Object[][] {
		{ "enumeration", facetsToValueArray(_enum)}, // array of Values
		{ "pattern", (_pattern != null)?_pattern.getValues():null},
		{ "minInclusive", (_minI != null)?_minI.getValues():null },
		{ "minExclusive", (_minE != null)?_minE.getValues():null },
		{ "maxInclusive", (_maxI != null)?_maxI.getValues():null },
		{ "maxExclusive", (_maxE != null)?_maxE.getValues():null },
		{ "totalDigits", (_totalDigits != null)?_totalDigits.getValues():null },
		{ "fractionDigits", (_fractionDigits != null)?_fractionDigits.getValues():null },
		{ "length", (_length != null)?_length.getValues():null },
		{ "minLength", (_minLength != null)?_minLength.getValues():null },
		{ "maxLength", (_maxLength != null)?_maxLength.getValues():null },
		{ "whiteSpace", (_whiteSpace != null)?_whiteSpace.getValues():null },
		{ KEY_DT_CONTENTTYPE, Integer.toString(1) }, // string
		{ KEY_DT_INTERNALTYPE, internalTypeEnum.getString(_internalType, "unknown") }, // string
		{ KEY_DT_CLASS, (_internalType == DATATYPE_INSTANCE)?_classNames[_typeIndex]:null }, // string
		{ "name", _ncName }, // string
		{ KEY_DT_PARENT_ANCESTORS_HEIRARCHY, toArray(_typeHeirarchy) }, // array of Values
		{ "abstract", _isAbstract?"true":null }, // string
		{ "baseType", (_base != null)?_base.getValues():null},
	    { "dataTypeVersion", _version }, // string
	    { KEY_DT_IS_EXPANDED,_isExpanded?"true":null} // string
     	};
        return new Values(transducedFrom);
    }

	public String getVersion(){
		return "dtVersion2";
	}


    public boolean isAbstract() {
        return _isAbstract;
    }

    public boolean isDestroyed() {
        return _isDestroyed;
    }

	public boolean isExpanded(){
    	return _isExpanded;
    }

	public boolean isListType(){
		return false;
	}
    /**
	 * checks if namespace is available for this object instance
	 */
	protected boolean isNamespaceAvailable() {
		return _namespaceIsAvailable;
	}
	public boolean 	isProxy(){
		return false;
	}

	public boolean	isTerminal(){
		return false;
	}

	public boolean isUnionType(){
		return false;
	}

	/**
	 * True only when the ancestor set contains the given name; a type with no ancestor set matches
	 * nothing.
	 */
	public boolean isValidlyDerivedFrom(QName qName){
		if (_typeHeirarchy == null) return false;
		else return _typeHeirarchy.contains(qName);
	}
    /**
     * Creates a decimal type, deep-clones it and prints both, the original first and the clone
     * after a separator line.
     */
    public static void main(String[] args) {
    SimpleType st = null;
    try {
    st = Datatype.create("decimal");
    }catch (Exception e) {}
    SimpleType stclone = (SimpleType)st.deepClone();
    System.out.println(st);
    System.out.println("------");    
    System.out.println(stclone);
    }

    public void setAbstract(boolean val) {
        _isAbstract = val;
    }


    /**
     * Applies the constraints to the base only; without a base the call does nothing.
     */
    public void setBaseConstraints(Constraint[] c)
    throws NSException{
        if (_base != null) _base.setConstraints(c);
    }

    public void setConstraints(Constraint constraints[])
    throws NSException{
        // Error messages are localized for the default locale.
        setConstraints(constraints, Locale.getDefault());
    }

    /**
     * Builds every facet into locals and commits them to the fields only if no error was
     * collected, so a failed call leaves the type unchanged and all errors are joined into one
     * NSException. A null array does nothing; an empty array passes and clears every facet.
     * Single-valued constraints use only their first string, and a later constraint of the same
     * kind replaces an earlier one.
     */
    public void setConstraints(Constraint constraints[], Locale locale)
    throws NSException{
	if (constraints == null) return;
	FLength length = null;
	FMinLength minLength = null;
	FMaxLength maxLength = null;
	FTotalDigits totalDigits = null;
	FFractionDigits fractionDigits = null;
	FWhiteSpace whiteSpace = null;
	FMinInclusive minI = null;
	FMinExclusive minE = null;
	FMaxInclusive maxI = null;
	FMaxExclusive maxE = null;
	FEnumeration[] enumerations = null;
	FPattern pattern = null;
	CanonicalValue vMinI = null;
	CanonicalValue vMinE = null;
	CanonicalValue vMaxI = null;
	CanonicalValue vMaxE = null;
	CanonicalValue pvminI = null; // base value for minI
	CanonicalValue pvminE = null; // base value for minE
	CanonicalValue pvmaxI = null; // base value for maxI
	CanonicalValue pvmaxE = null; // base value for maxE
	VDecimal len = null;
	VDecimal minLen = null;
	VDecimal maxLen = null;
	VDecimal td = null;
	VDecimal fd = null;
	boolean foundLen = false;
	boolean foundMinLen = false;
	boolean foundMaxLen = false;
	boolean foundMinI = false;
	boolean foundMinE = false;
	boolean foundMaxI = false;
	boolean foundMaxE = false;
	Vector errors = new Vector();
	// Primitive type code of this type, used to parse each facet value.
	int pType = this.getPrimitiveType();
	
	// Pre-validation Schema Representation Constraint 
	String[] enumArray = null;
	QName[] enumQNameArray = null;
	ElementNode enumEnode = null;
	// Facet kinds the subclass forbids; any constraint of such a kind throws at once, before any
	// facet is built.
	int[] inValidKeys = getNumInValidKeys();
	if (inValidKeys != null){
		for (int i=0; i<inValidKeys.length; i++){
			for (int j=0; j<constraints.length; j++){
				int type = constraints[j].getFacetType();
				if (type == inValidKeys[i]) throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.SHOULD_NOT_HAVE_THIS_FACET, "");					
			}
		}
	}
	for (int i=0; i<constraints.length; i++){
		int facetType = constraints[i].getFacetType();
		String temp[] = constraints[i].getValue();
		ElementNode eNode = constraints[i].getElementNode();
		QName[] tempQNarray = constraints[i].getQNameArray();
		boolean fixed = constraints[i].getFixed();
		// Constraints whose value list is null are skipped entirely and set no found flag.
		if (temp == null) continue;
		Facet facet = null;
		switch (facetType){
		case 0: // length
			foundLen = true;
			try {
				// A non-integer length is reported but parsing continues, so the VDecimal parse
				// below may fail and add a second message.
				if (!DTUtil.isNonNegInteger(temp[0])) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_LENGTH, ""));
				}
				len = new VDecimal();
				len.setCanonicalValue(temp[0]);
				// With no base, the facet is built without cross-checks against a base.
				if (_base == null){
					length = (FLength) Facet.create("length");
					length.setFacetValue(temp[0], pType);
					length.setFixed(fixed);
					break;
				}
				// A base that already has length rejects a new length, and the value must also
				// fall within the base's minLength and maxLength.
				if (_base._length != null){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LENGTH_BASE_EXISTS, ""));
				}
				if (checkLengthBoundary(_base, len) == false){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LENGTH_OUT_OF_BOUNDARY, ""));
					break;
				}
				length = (FLength) Facet.create("length");
				length.setFacetValue(temp[0], pType);
				length.setFixed(fixed);
			} catch (Exception e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_LENGTH, ""));
			}
			break;
		case 1: // minLength
			foundMinLen = true;
			try {
				if (!DTUtil.isNonNegInteger(temp[0])) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_LENGTH, ""));
				}
				minLen = new VDecimal();
				minLen.setCanonicalValue(temp[0]);
				if (_base == null){
					minLength = (FMinLength) Facet.create("minLength");
					minLength.setFacetValue(temp[0], pType);
					minLength.setFixed(fixed);
					break;
				}
				if (_base._length != null){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LEN_BASE_MIN_CANNOT_CO_EXIST, ""));
				}
				// A fixed base minLength allows only the same value; a base length rules out
				// minLength altogether.
				if (_base._minLength != null && _base._minLength.isFixed()){
					if (!(minLen.equals(_base._minLength.getValue()))){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MIN_LENGTH_BASE_IS_FIXED, ""));						
					}
				}
				if (checkLengthBoundary(_base, minLen) == false){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MIN_LENGTH_OUT_OF_BOUNDARY, ""));
					break;
				}
				minLength = (FMinLength) Facet.create("minLength");
				minLength.setFacetValue(temp[0], pType);
				minLength.setFixed(fixed);
			} catch (Exception e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_LENGTH, ""));
			}
			break;
		case 2: // maxLength
			foundMaxLen = true;
			try {
				if (!DTUtil.isNonNegInteger(temp[0])) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_LENGTH, ""));
				}
				maxLen = new VDecimal();
				maxLen.setCanonicalValue(temp[0]);
				if (_base == null){
					maxLength = (FMaxLength) Facet.create("maxLength");
					maxLength.setFacetValue(temp[0], pType);
					maxLength.setFixed(fixed);
					break;
				}
				if (_base._length != null){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LEN_BASE_MAX_CANNOT_CO_EXIST, ""));
				}
				// maxLength follows the same fixed-value, base length and boundary rules as
				// minLength.
				if (_base._maxLength != null && _base._maxLength.isFixed()){
					if (!(maxLen.equals(_base._maxLength.getValue()))){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAX_LENGTH_BASE_IS_FIXED, ""));						
					}
				}

				if (checkLengthBoundary(_base, maxLen) == false){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAX_LENGTH_OUT_OF_BOUNDARY, ""));
					break;
				}

				maxLength = (FMaxLength) Facet.create("maxLength");
				maxLength.setFacetValue(temp[0], pType);
				maxLength.setFixed(fixed);
			} catch (Exception e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_LENGTH, ""));
			}
			break;
		// All pattern strings go into one facet; a value the facet rejects is reported as
		// INVALID_VALUE.
		case 3: // pattern
			try {
				pattern = (FPattern) Facet.create("pattern");
				pattern.setFacetValue(temp, pType);
			} catch (NSException e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
			}
			break;
		case 4: // enumeration, checked after all the other facets are known
			// A later enumeration constraint replaces an earlier one together with its element
			// node and QNames.
			enumArray = temp;
			enumEnode = eNode;
			enumQNameArray = tempQNarray;
			break;
		case 5: // minInclusive
			foundMinI = true;
			try {
				// Range values are parsed with the base's primitive type only when a base exists,
				// so for a type without a base vMinI and the other v values stay null and the
				// range cross-checks after the loop do not run.
				if (_base == null){
					minI = (FMinInclusive) Facet.create("minInclusive");
					minI.setFacetValue(temp[0], pType, eNode);
					minI.setFixed(fixed);
					break;
				}
				vMinI = CanonicalValue.createCanonicalValue(_base.getPrimitiveType(), temp[0], eNode);
				// A fixed bound on the base allows only an equal value; otherwise the facet is
				// built the same way whether or not the base has this bound.
				if (_base._minI != null){
					if (_base._minI.isFixed() && !(vMinI.equals(_base._minI.getValue()))){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MINI_BASE_IS_FIXED, ""));
						break;
					}
					minI = (FMinInclusive) Facet.create("minInclusive");
					minI.setFacetValue(temp[0], pType, eNode);
					minI.setFixed(fixed);
					break;
				}
				minI = (FMinInclusive) Facet.create("minInclusive");
				minI.setFacetValue(temp[0], pType, eNode);
				minI.setFixed(fixed);
			} catch (NSException e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
			}
			break;
		case 6: // minExclusive
			foundMinE = true;
			try {
				if (_base == null){
					minE = (FMinExclusive) Facet.create("minExclusive");
					minE.setFacetValue(temp[0], pType, eNode);
					minE.setFixed(fixed);
					break;
				}
				vMinE = CanonicalValue.createCanonicalValue(_base.getPrimitiveType(), temp[0], eNode);
				if (_base._minE != null){
					if (_base._minE.isFixed() && !(vMinE.equals(_base._minE.getValue()))){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MINE_BASE_IS_FIXED, ""));
						break;
					}
					minE = (FMinExclusive) Facet.create("minExclusive");
					minE.setFacetValue(temp[0], pType, eNode);
					minE.setFixed(fixed);
					break;
				}
				minE = (FMinExclusive) Facet.create("minExclusive");
				minE.setFacetValue(temp[0], pType, eNode);
				minE.setFixed(fixed);
			} catch (NSException e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
			}
			break;
		case 7: // maxInclusive
			foundMaxI = true;
			try {
				if (_base == null){
					maxI = (FMaxInclusive) Facet.create("maxInclusive");
					maxI.setFacetValue(temp[0], pType, eNode);
					maxI.setFixed(fixed);
					break;
				}
				vMaxI = CanonicalValue.createCanonicalValue(_base.getPrimitiveType(), temp[0]);
				if (_base._maxI != null){
					if (_base._maxI.isFixed() && !(vMaxI.equals(_base._maxI.getValue()))){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_BASE_IS_FIXED, ""));
						break;
					}
					maxI = (FMaxInclusive) Facet.create("maxInclusive");
					maxI.setFacetValue(temp[0], pType, eNode);
					maxI.setFixed(fixed);
					break;
				}
				maxI = (FMaxInclusive) Facet.create("maxInclusive");
				maxI.setFacetValue(temp[0], pType, eNode);
				maxI.setFixed(fixed);
			} catch (NSException e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
			}
			break;
		case 8: // maxExclusive
			foundMaxE = true;
			try {
				if (_base == null){
					maxE = (FMaxExclusive) Facet.create("maxExclusive");
					maxE.setFacetValue(temp[0], pType, eNode);
					maxE.setFixed(fixed);
					break;
				}
				vMaxE = CanonicalValue.createCanonicalValue(_base.getPrimitiveType(), temp[0]);
				if (_base._maxE != null){
					if (_base._maxE.isFixed() && !(vMaxE.equals(_base._maxE.getValue()))){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_BASE_IS_FIXED, ""));
						break;
					}
					maxE = (FMaxExclusive) Facet.create("maxExclusive");
					maxE.setFacetValue(temp[0], pType, eNode);
					maxE.setFixed(fixed);
					break;
				}
				maxE = (FMaxExclusive) Facet.create("maxExclusive");
				maxE.setFacetValue(temp[0], pType, eNode);
				maxE.setFixed(fixed);
			} catch (NSException e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
			}
			break;
		case 9: // totalDigits
			try {
				// totalDigits must be a positive integer, not merely a non-negative one.
				if (!DTUtil.isPosInteger(temp[0])) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_TOTAL_DIGIT, ""));
				}
				td = new VDecimal();
				td.setCanonicalValue(temp[0]);
				if (_base == null){
					totalDigits = (FTotalDigits) Facet.create("totalDigits");
					totalDigits.setFacetValue(temp[0], pType);
					totalDigits.setFixed(fixed);
					break;
				}
				// A derived totalDigits may not exceed the base's: base 5 with derived 7 is
				// reported, derived 3 is accepted, and a fixed base value must be matched exactly.
				if (_base._totalDigits != null){
					if (_base._totalDigits.isFixed() && !(td.equals(_base._totalDigits.getValue()))){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.TOTAL_DIGIT_BASE_IS_FIXED, ""));
						break;
					}
					VDecimal btd = (VDecimal) _base._totalDigits.getValue();
					if (btd != null && td.greaterThan(btd)){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.TOTAL_DIGIT_OUT_OF_BOUNDARY, ""));						
						break;
					}
					totalDigits = (FTotalDigits) Facet.create("totalDigits");
					totalDigits.setFacetValue(temp[0], pType);
					totalDigits.setFixed(fixed);
					break;
				}

				totalDigits = (FTotalDigits) Facet.create("totalDigits");
				totalDigits.setFacetValue(temp[0], pType);
				totalDigits.setFixed(fixed);
			} catch (Exception e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_TOTAL_DIGIT, ""));
			}
			break;
		case 10: // fractionDigits
			try {
				if (!DTUtil.isNonNegInteger(temp[0])) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_FRACTION_DIGIT, ""));
				}
				
				fd = new VDecimal();
				fd.setCanonicalValue(temp[0]);
				if (_base == null){
					fractionDigits = (FFractionDigits) Facet.create("fractionDigits");
					fractionDigits.setFacetValue(temp[0], pType);
					fractionDigits.setFixed(fixed);
					break;
				}
				// fractionDigits follows the same rules as totalDigits: a fixed base value must be
				// matched and a value above the base's is reported.
				if (_base._fractionDigits != null){
					if (_base._fractionDigits.isFixed() && !(fd.equals(_base._fractionDigits.getValue()))){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.FRACTION_DIGIT_BASE_IS_FIXED, ""));
						break;
					}
					VDecimal bfd = (VDecimal) _base._fractionDigits.getValue();
					if (bfd !=null && fd.greaterThan(bfd)){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.FRACTION_DIGIT_OUT_OF_BOUNDARY, ""));						
						break;
					}
					fractionDigits = (FFractionDigits) Facet.create("fractionDigits");
					fractionDigits.setFacetValue(temp[0], pType);
					fractionDigits.setFixed(fixed);
					break;
				}
				fractionDigits = (FFractionDigits) Facet.create("fractionDigits");
				fractionDigits.setFacetValue(temp[0], pType);
				fractionDigits.setFixed(fixed);
			} catch (Exception e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_FRACTION_DIGIT, ""));
			}
			break;
		case 11: // whiteSpace
			try {
				VDecimal ws = new VDecimal();
				String wsValue = null;
				// whiteSpace is stored as a number: 1 collapse, 2 replace, 3 preserve
				if (temp[0].equals("collapse")) {
					wsValue = Integer.toString(1);
				} else if (temp[0].equals("replace")) {
					wsValue = Integer.toString(2);
				} else if (temp[0].equals("preserve")) {
					wsValue = Integer.toString(3);
				} else wsValue = temp[0];
				ws.setCanonicalValue(wsValue);
				if (_base == null){
					whiteSpace = (FWhiteSpace) Facet.create("whiteSpace");
					whiteSpace.setFacetValue(wsValue, pType);
					whiteSpace.setFixed(fixed);
					break;
				}
				if (_base._whiteSpace != null){
					VDecimal bws = (VDecimal) _base._whiteSpace.getValue();
					if (_base._whiteSpace.isFixed() && !(ws.equals(bws))){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.WHITE_SPACE_BASE_IS_FIXED, ""));
						break;
					}
					// A derived whiteSpace number above the base's is reported, e.g. preserve (3)
					// over a base collapse (1); restricting replace (2) to collapse (1) passes.
					if (bws != null && ws.greaterThan(bws)){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.WHITE_SPACE_OUT_OF_BOUNDARY, ""));
						break;
					}
					whiteSpace = (FWhiteSpace) Facet.create("whiteSpace");
					whiteSpace.setFacetValue(wsValue, pType);
					whiteSpace.setFixed(fixed);
					break;
				}

				whiteSpace = (FWhiteSpace) Facet.create("whiteSpace");
				whiteSpace.setFacetValue(wsValue, pType);
				whiteSpace.setFixed(fixed);
			} catch (Exception e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
			}
			break;
		// Unknown facet kinds are collected as errors rather than thrown at once.
		default:
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_FACET_TYPE, ""));
			break;
		}
	}

	// Rules among the new facets: length excludes minLength and maxLength, inclusive and exclusive
	// forms of one bound exclude each other, maxLength may not be below minLength, and totalDigits
	// may not be below fractionDigits. E.g. minLength 5 with maxLength 3 is reported.
	if (foundLen && (foundMinLen||foundMaxLen)){
		errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LEN_CANNOT_CO_EXIST, "" ));
	}
	if (foundMinI && foundMinE){
		String sa[] = new String[] {"minInclusive", "minExclusive"};
		errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.CANNOT_CO_EXIST, "", sa));
	}
	if (foundMaxI && foundMaxE){
		String sa[] = new String[] {"maxInclusive", "maxExclusive"};
		errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.CANNOT_CO_EXIST, "", sa));
	}
	if (minLen != null && maxLen != null && maxLen.lessThan(minLen)){
		errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXLENGTH_LESS_THAN_MIN, "" ));		
	}	
	if (td != null && fd != null && td.lessThan(fd)){
		errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.TOTAL_D_LESS_THAN_FRACTION_D, "" ));		
	}
	// Base bounds, used below to check that each new bound lies inside the base's range.
	if (_base != null){
		if (_base._minI != null) pvminI = _base._minI.getValue();
		if (_base._minE != null) pvminE = _base._minE.getValue();
		if (_base._maxI != null) pvmaxI = _base._maxI.getValue();
		if (_base._maxE != null) pvmaxE = _base._maxE.getValue();
	}
	
	// A new minInclusive may not be above a new maxInclusive or maxExclusive, must be at or above
	// a base minInclusive and strictly above a base minExclusive, and must be at or below a base
	// maxInclusive and strictly below a base maxExclusive. E.g. with base minInclusive 0 and
	// maxExclusive 100, a derived minInclusive of 100 is reported since 100 >= 100.
	if (vMinI != null){

		if (vMaxI != null && vMaxI.lessThan(vMinI)){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_LESS_THAN_MINI, ""));
		}

		if (vMaxE != null && vMaxE.lessThan(vMinI)){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINI, ""));
		}
	
		boolean belowBaseMinI = pvminI != null && vMinI.lessThan(pvminI);
		boolean aboveBaseMaxI = pvmaxI != null && vMinI.greaterThan(pvmaxI);
		boolean belowBaseMinE = pvminE != null && vMinI.lessThanOrEqualTo(pvminE);
		boolean aboveBaseMaxE = pvmaxE != null && vMinI.greaterThanOrEqualTo(pvmaxE);
		if (belowBaseMinI || aboveBaseMaxI || belowBaseMinE || aboveBaseMaxE){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MINI_OUT_OF_BOUNDARY, ""));
		}

		// The bound value itself must also satisfy any new totalDigits and fractionDigits, checked
		// through the facets' own validate with no lexical string.
		boolean digitsInvalid = totalDigits != null && !(totalDigits.validate(null, vMinI));
		boolean fractionInvalid = fractionDigits != null && !(fractionDigits.validate(null, vMinI));
		if (digitsInvalid || fractionInvalid){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_I, ""));			
		}
	}
	// A new minExclusive follows the same rules except that it may equal a base minExclusive.
	if (vMinE != null){

		if (vMaxI != null && vMaxI.lessThan(vMinE)){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_LESS_THAN_MINE, ""));
		}

		if (vMaxE != null && vMaxE.lessThan(vMinE)){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINE, ""));
		}

		boolean belowBaseMinI = pvminI != null && vMinE.lessThan(pvminI);
		boolean aboveBaseMaxI = pvmaxI != null && vMinE.greaterThan(pvmaxI);
		boolean belowBaseMinE = pvminE != null && vMinE.lessThan(pvminE);
		boolean aboveBaseMaxE = pvmaxE != null && vMinE.greaterThanOrEqualTo(pvmaxE);
		if (belowBaseMinI || aboveBaseMaxI || belowBaseMinE || aboveBaseMaxE){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MINE_OUT_OF_BOUNDARY, ""));
		}

		boolean digitsInvalid = totalDigits != null && !(totalDigits.validate(null, vMinE));
		boolean fractionInvalid = fractionDigits != null && !(fractionDigits.validate(null, vMinE));
		if (digitsInvalid || fractionInvalid){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_E, ""));
		}
	}
	// A new maxInclusive must be at or above a base minInclusive, strictly above a base
	// minExclusive, at or below a base maxInclusive and strictly below a base maxExclusive.
	if (vMaxI != null){

		boolean belowBaseMinI = pvminI != null && vMaxI.lessThan(pvminI);
		boolean aboveBaseMaxI = pvmaxI != null && vMaxI.greaterThan(pvmaxI);
		boolean belowBaseMinE = pvminE != null && vMaxI.lessThanOrEqualTo(pvminE);
		boolean aboveBaseMaxE = pvmaxE != null && vMaxI.greaterThanOrEqualTo(pvmaxE);
		if (belowBaseMinI || aboveBaseMaxI || belowBaseMinE || aboveBaseMaxE){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_OUT_OF_BOUNDARY, ""));
		}

		boolean digitsInvalid = totalDigits != null && !(totalDigits.validate(null, vMaxI));
		boolean fractionInvalid = fractionDigits != null && !(fractionDigits.validate(null, vMaxI));
		if (digitsInvalid || fractionInvalid){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_I, ""));
		}
	}
	// A new maxExclusive must be strictly above a base minInclusive or minExclusive and at or
	// below a base maxInclusive or maxExclusive; over a base maxInclusive 10, maxExclusive 10
	// passes and 11 is reported.
	if (vMaxE != null){

		boolean belowBaseMinI = pvminI != null && vMaxE.lessThanOrEqualTo(pvminI);
		boolean aboveBaseMaxI = pvmaxI != null && vMaxE.greaterThan(pvmaxI);
		boolean belowBaseMinE = pvminE != null && vMaxE.lessThanOrEqualTo(pvminE);
		boolean aboveBaseMaxE = pvmaxE != null && vMaxE.greaterThan(pvmaxE);
		if (belowBaseMinI || aboveBaseMaxI || belowBaseMinE || aboveBaseMaxE){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_OUT_OF_BOUNDARY, ""));
		}

		boolean digitsInvalid = totalDigits != null && !(totalDigits.validate(null, vMaxE));
		boolean fractionInvalid = fractionDigits != null && !(fractionDigits.validate(null, vMaxE));
		if (digitsInvalid || fractionInvalid){
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_E, ""));
		}
	}
	// Each enumeration value is parsed with this type's primitive type and checked against every
	// new facet; the first failing value stops the loop with a single error. For a derived type
	// the value is also parsed with the base's primitive type, and an NSException from that parse
	// is reported as INVALID_VALUE.
	if (enumArray != null){
		try {
			CanonicalValue cValue = null;
			enumerations = new FEnumeration[enumArray.length];
			String tempS = null;
			QName tempQ = null;
			for (int i=0; i<enumArray.length; i++){
				tempS = enumArray[i];
				tempQ = (enumQNameArray!=null)?enumQNameArray[i]:null;
				cValue = CanonicalValue.createCanonicalValue(pType, tempS, enumEnode, tempQ);
				// A value that does not parse stops the check; the errors vector is then
				// non-empty, so the partly filled array is never committed.
				if (cValue == null){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM, "", enumArray[i]));
					break;
				}
				// Checks run length, minLength, maxLength, digits, range bounds and pattern in
				// that order, so only the first rule a value breaks is reported.
				if (length != null && !length.validate(enumArray[i], cValue)){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.ENUM_NOT_EQUAL_LENGTH, "", enumArray[i]));
					break;
				}
				if (minLength != null && !minLength.validate(enumArray[i], cValue)){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.ENUM_SHORTER_THAN_LENGTH, "", enumArray[i]));
					break;
				}
				if (maxLength != null && !maxLength.validate(enumArray[i], cValue)){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.ENUM_LONGER_THAN_LENGTH, "", enumArray[i]));
					break;
				}
				if (totalDigits != null && !totalDigits.validate(enumArray[i], cValue)){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.ENUM_INVALID_TOTAL_DIGIT, "", enumArray[i]));
					break;					
				}
				if (fractionDigits != null && !fractionDigits.validate(enumArray[i], cValue)){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.ENUM_INVALID_FRACTION_DIGIT, "", enumArray[i]));
					break;										
				}
				if (minI != null && !minI.validate(enumArray[i], cValue)) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", enumArray[i]));
					break;
				}
				if (minE != null && !minE.validate(enumArray[i], cValue)) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", enumArray[i]));
					break;
				}
				if (maxI != null && !maxI.validate(enumArray[i], cValue)) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", enumArray[i]));
					break;
				}
				if (maxE != null && !maxE.validate(enumArray[i], cValue)) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", enumArray[i]));
					break;
				}
				if (pattern != null && !pattern.validate(enumArray[i], cValue)) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_NOT_MATCH_PATTERN, "", enumArray[i]));
					break;
				}
				if (_base == null){

					FEnumeration fe = (FEnumeration) Facet.create("enumeration");
					fe.setFacetValue(enumArray[i], pType, enumEnode, tempQ);
					enumerations[i] = fe;
				} else {
					// the value must also be valid for the base type
					cValue = CanonicalValue.createCanonicalValue(_base.getPrimitiveType(), enumArray[i], enumEnode, tempQ);
					
					FEnumeration fe = (FEnumeration) Facet.create("enumeration");
					fe.setFacetValue(enumArray[i], pType, enumEnode, tempQ);
					enumerations[i] = fe;
				}
			}

		} catch (NSException e) {
			// Any NSException from parsing or facet creation in the enumeration pass adds one
			// generic error.
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
		}
	}

	// Commits every facet field at once; a kind absent from the constraints becomes null.
	if (errors.size() == 0){
		_length = length;
		_minLength = minLength;
		_maxLength = maxLength;
		_totalDigits = totalDigits;
		_fractionDigits = fractionDigits;
		_whiteSpace = whiteSpace;
		_minI = minI;
		_minE = minE;
		_maxI = maxI;
		_maxE = maxE;
		_enum = enumerations;
		_pattern = pattern;
	} else {
	    throwNSException(errors, locale);
	}
    }
    
    // set and remove
    public void setDestroyed() {
        _isDestroyed = true;
    }

    public void setExpanded(boolean isExpanded) {
        _isExpanded = isExpanded;
    }
    
    /**
     * Does nothing here; facets are changed through setConstraints.
     */
    public void setFacets(IData facets)
    throws NSException{
    // none.
    }

    public void setFacets(IData facets, Locale locale)
    throws NSException{
    // none.
    }

    public void setFixedFacets(IData facets)
    throws NSException{
        // Forwards to the base's setFacets, which does nothing in this class unless a subclass
        // overrides it.
        if (_base != null)    _base.setFacets(facets);
    }

    /**
     * Loads the form written by getAsData. A facet field is replaced only when its key is present,
     * so facets already set and missing from the data are kept, while name, internal kind and the
     * abstract and expanded flags are reset from the data even when their keys are missing.
     */
    public void setFromData(IData val) {
        IData temp = null;
    	IDataCursor ic = val.getCursor();
		temp = (IData) IDataUtil.get(ic, "length");
		if (temp !=null) {
			_length = new FLength();
			_length.setFromData(temp);
		}
		temp = (IData) IDataUtil.get(ic, "minLength");
		if (temp !=null) {
			_minLength = new FMinLength();
			_minLength.setFromData(temp);
		}
		temp = (IData) IDataUtil.get(ic, "maxLength");
		if (temp !=null) {
			_maxLength = new FMaxLength();
			_maxLength.setFromData(temp);
		}
		temp = (IData) IDataUtil.get(ic, "totalDigits");
		if (temp !=null) {
			_totalDigits = new FTotalDigits();
			_totalDigits.setFromData(temp);
		}
		temp = (IData) IDataUtil.get(ic, "fractionDigits");
		if (temp !=null) {
			_fractionDigits = new FFractionDigits();
			_fractionDigits.setFromData(temp);
		}
		temp = (IData) IDataUtil.get(ic, "whiteSpace");
		if (temp !=null) {
			_whiteSpace = new FWhiteSpace();
			_whiteSpace.setFromData(temp);
		}
		temp = (IData) IDataUtil.get(ic, "minInclusive");
		if (temp !=null) {
			_minI = new FMinInclusive();
			_minI.setFromData(temp);
		}
		temp = (IData) IDataUtil.get(ic, "minExclusive");
		if (temp !=null) {
			_minE = new FMinExclusive();
			_minE.setFromData(temp);
		}
		temp = (IData) IDataUtil.get(ic, "maxInclusive");
		if (temp !=null) {
			_maxI = new FMaxInclusive();
			_maxI.setFromData(temp);
		}
		temp = (IData) IDataUtil.get(ic, "maxExclusive");
		if (temp !=null) {
			_maxE = new FMaxExclusive();
			_maxE.setFromData(temp);
		}
		temp = (IData) IDataUtil.get(ic, "pattern");
		if (temp !=null) {
			_pattern = new FPattern();
			_pattern.setFromData(temp);
		}
		// Enumeration entries keep their positions; null elements stay null.
		IData[] tempArray = (IData[]) IDataUtil.get(ic, "enumeration");
		if (tempArray !=null) {
			_enum = new FEnumeration[tempArray.length];
			for (int i=0; i<tempArray.length; i++){
				FEnumeration fe = new FEnumeration();
				if (tempArray[i] != null){
					fe.setFromData(tempArray[i]);
					_enum[i] = fe;
				} else {
					_enum[i] = null;
				}				
			}
		}

    _ncName = IDataUtil.getString(ic, "name");
    _internalType = internalTypeEnum.getInt(IDataUtil.getString(ic, Datatype.KEY_DT_INTERNALTYPE), DATATYPE_UNKNOWN);
    // The base is rebuilt through create(IData), which dispatches on its own internalType; if that
    // throws, the previous base is kept, and a missing key clears it.
    Object values = IDataUtil.get(ic, "baseType");
    if (values != null && values instanceof IData) {
        try {
            _base = Datatype.create((IData)values);
        } catch (NSException e) {}
    } else _base =  null;
	// Ancestor names are added to any existing set rather than replacing it; a missing key clears
	// the set.
	Object in[] = (Object[]) IDataUtil.get(ic, KEY_DT_PARENT_ANCESTORS_HEIRARCHY);
	if (in != null){
		if (_typeHeirarchy == null) _typeHeirarchy = new HashSet();
        for (int i=0; i<in.length; i++)  {
            Object obj = in[i];
            _typeHeirarchy.add(QName.create((IData)obj));
        }
	} else {
		_typeHeirarchy = null;
	}
	_isAbstract = false;
	// abstract is read only when the key is present, so a missing key means false.
	if (ic.first("abstract")) _isAbstract = IDataUtil.getBoolean(ic);
	String isExpanded = IDataUtil.getString(ic, KEY_DT_IS_EXPANDED);
	// Any casing of true sets the flag; getAsData writes either the string true or nothing.
	_isExpanded = (isExpanded!=null && isExpanded.equalsIgnoreCase("true"));
    ic.destroy();
    }

	public void setName(String name) {_ncName = name;}

	/**
	 * initialize the namespace for this object instance during parsing
	 */
	public void setNamespace(Namespace ns) {
		// set namespace
		_ns = ns;
		// set namespace availability
		if (_ns != null)	_namespaceIsAvailable = true;
		else	_namespaceIsAvailable = false;
	}

   public void setOwner(Schema owner){
		_owner = owner;
	}
    public void setTargetOwnerName(NSName name)
    { return; }
    
    public void setTypeHeirarchy(HashSet typeHeirarchy){
    	_typeHeirarchy = typeHeirarchy;
    }
    
    /**
     * Counterpart of setFromData for the Values form written by getValues, and the loader
     * deepClone relies on; abstract and isExpanded are read with getBoolean.
     */
    public void setValues(Values val) {
        Values temp = null;
		temp = (Values) val.get("length");
		if (temp !=null) {
			_length = new FLength();
			_length.setValues(temp);
		}
		temp = (Values) val.get("minLength");
		if (temp !=null) {
			_minLength = new FMinLength();
			_minLength.setValues(temp);
		}
		temp = (Values) val.get("maxLength");
		if (temp !=null) {
			_maxLength = new FMaxLength();
			_maxLength.setValues(temp);
		}
		temp = (Values) val.get("totalDigits");
		if (temp !=null) {
			_totalDigits = new FTotalDigits();
			_totalDigits.setValues(temp);
		}
		temp = (Values) val.get("fractionDigits");
		if (temp !=null) {
			_fractionDigits = new FFractionDigits();
			_fractionDigits.setValues(temp);
		}
		temp = (Values) val.get("whiteSpace");
		if (temp !=null) {
			_whiteSpace = new FWhiteSpace();
			_whiteSpace.setValues(temp);
		}
		temp = (Values) val.get("minInclusive");
		if (temp !=null) {
			_minI = new FMinInclusive();
			_minI.setValues(temp);
		}
		temp = (Values) val.get("minExclusive");
		if (temp !=null) {
			_minE = new FMinExclusive();
			_minE.setValues(temp);
		}
		temp = (Values) val.get("maxInclusive");
		if (temp !=null) {
			_maxI = new FMaxInclusive();
			_maxI.setValues(temp);
		}
		temp = (Values) val.get("maxExclusive");
		if (temp !=null) {
			_maxE = new FMaxExclusive();
			_maxE.setValues(temp);
		}
		temp = (Values) val.get("pattern");
		if (temp !=null) {
			_pattern = new FPattern();
			_pattern.setValues(temp);
		}
		Values[] tempArray = (Values[]) val.get("enumeration");
		if (tempArray !=null) {
			_enum = new FEnumeration[tempArray.length];
			for (int i=0; i<tempArray.length; i++){
				FEnumeration fe = new FEnumeration();
				if (tempArray[i] != null){
					fe.setValues(tempArray[i]);
					_enum[i] = fe;
				} else {
					_enum[i] = null;
				}				
			}
		}

    _ncName = val.getString("name");
    _internalType = internalTypeEnum.getInt(val.getString(Datatype.KEY_DT_INTERNALTYPE), DATATYPE_UNKNOWN);
    Object values = val.get("baseType");
    if (values != null && values instanceof Values) {
        try {
            // As in setFromData, the base is rebuilt recursively and left unchanged when creation
            // throws.
            _base = Datatype.create((Values)values);
        } catch (NSException e) {}
    } else _base =  null;
	Object in[] = (Object[]) val.get(KEY_DT_PARENT_ANCESTORS_HEIRARCHY);
	if (in != null){
		if (_typeHeirarchy == null) _typeHeirarchy = new HashSet();
        for (int i=0; i<in.length; i++)  {
            Object obj = in[i];
            _typeHeirarchy.add(QName.create((Values)obj));
        }
	} else {
		_typeHeirarchy = null;
	}
	_isAbstract = val.getBoolean("abstract");
	_isExpanded = val.getBoolean(KEY_DT_IS_EXPANDED);

    }
    
     public boolean targetExists()
     { return true; }  // end of targetExists ()
     
     
	/**
	 * Joins each message localized for the given locale, one per line, and always throws, even for
	 * an empty list.
	 */
	public static void throwNSException(Vector errors, Locale locale)
    throws NSException {
       StringBuffer sb = new StringBuffer();
       for (int i=0, size = errors.size(); i<size; i++) {
           sb.append(((LocalizedMessage)errors.elementAt(i)).getLocalizedMessage(locale));
           sb.append('\n');
       }
       throw new NSException(sb.toString());
   }
   
   /**
    * Serializes the ancestor set in the set's iteration order; each element must implement
    * ValuesCodable.
    */
   private static final Values[] toArray(HashSet set) {
       if (set == null) return null;
       Values[] valArray = new Values[set.size()];
       int i = 0;
       for (Iterator it = set.iterator(); it.hasNext(); ) {
           valArray[i] = ((ValuesCodable)it.next()).getValues();
           ++i;
       }
       return valArray;
   }
   
    /**
     * validate whether the inString is a valid value for the
     * Content Type
     * @param inString to be validated
     * @param context the schema validation context
     * @return   boolean value
     */
    public boolean validate(String inString, Object context) {
       // Returns false without recording an error when there is no workspace.
       ValidationWorkspace workspace = (ValidationWorkspace)context;
       if (workspace == null)
           return false;

       int pType = getPrimitiveType();
       // QName and NOTATION values are not checked in workspace type 1
       if ((pType==17 || pType==18) &&
       	workspace.getWorkspaceType()==1) return true;
	   // The base is validated first and a base failure returns at once, so only the base's errors
	   // are recorded in that case.
	   if (_base != null){
	   	if (!_base.validate(inString, context)) return false;
	   }
       // handle white space
       String value = inString;
   	   // White space handling uses this type's own whiteSpace, else the base's; when neither
   	   // yields a value, non-string types use collapse (1) and a string value is left as it is.
   	   int ws = -1;
       VDecimal vd = null;
	   if (_whiteSpace != null){
	   	try {
	 	  vd = (VDecimal) _whiteSpace.getValue();
	   	  if (vd != null) ws = vd.getIntValue();
	   	} catch (Exception e) {
			// An unreadable whiteSpace value is reported as DT-013 and validation goes on with the
			// default.
			workspace.addError("DT-013", 
				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_WHITE_SPACE_VALUE, ""));	   		 
	    }
	   } else if (_base != null && _base._whiteSpace != null){
	   	try {
	 	  vd = (VDecimal) _base._whiteSpace.getValue();
	   	  if (vd != null) ws = vd.getIntValue();
	   	} catch (Exception e) {
	   		e.printStackTrace();
	    }
	   }
	   // types other than string collapse white space by default
	   if (ws == -1){
	   	if (pType != 0){
	   		ws = 1;
	   	}
	   }
       if (ws != -1){
       	value = DTUtil.handleWhiteSpace(value, ws);
       }
	   // Validation starts from here.	
		boolean valid = true;
		// A pattern mismatch records DT-012 and clears valid but does not return; the value is
		// still parsed and checked against the other facets.
		if (_pattern != null){
			if ((_pattern.validate(value, null)) == false){
				valid = false;
				workspace.addError("DT-012", 
	   				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_MATCH_PATTERN_MSG, ""));
			}
		}
	   	// try to create canonical value
	    CanonicalValue cValue = null;
		ElementNode eNode = null;
		// Only a workspace of type 2 is cast to NodeWorkspace, supplying the current element node
		// to the parse of QName and NOTATION values.
		if ((pType==17 || pType==18) && workspace.getWorkspaceType()==2){
			eNode = ((NodeWorkspace)workspace).getCurrentNode();
		}
	  // A value that cannot be parsed for the primitive type fails at once with DT-001, whether
	  // the parse throws or returns null.
	  try {
	        	cValue =  CanonicalValue.createCanonicalValue(pType, value, eNode);
	   } catch (Exception e) {
	    	workspace.addError("DT-001", 
	   			new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
		    return false;
	   }
	   if (cValue == null) {
	    	workspace.addError("DT-001", 
	   			new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
		    return false;
	   }

	   // enum validation 
       if (_enum != null){
       	   for (int i=0; i<_enum.length; i++) {
       	   	FEnumeration enumeration = _enum[i];
       	   	if (enumeration != null) valid = enumeration.validate(value, cValue);
       	   	if (valid) return valid;
       	   }
			workspace.addError("DT-002", 
   				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NO_MATCH_CHOICE, ""));
       	   return valid;   
       } 
       
       // length validation
       if (_length != null) {
       	if (_length.validate(value, cValue) == false){
       		valid = false;
			workspace.addError("DT-003", 
	   			new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_EQUAL_LENGTH, ""));
       	} 
       }
       if (workspace.isCompleted()) return valid;
       
       // minLength validation
       if (_minLength != null){
       	    if (_minLength.validate(value, cValue) == false){
       	    	valid = false;
				workspace.addError("DT-004", 
   					new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.SHORTER_THAN_LENGTH, ""));

       		}
       	
       }
       if (workspace.isCompleted()) return valid;

       // maxLength validation
       if (_maxLength != null){
       	    if (_maxLength.validate(value, cValue) == false){
       	    	valid = false;
				workspace.addError("DT-005", 
   					new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LONGER_THAN_LENGTH, ""));
       	    }
       }
       if (workspace.isCompleted()) return valid;      
       
       // totalDigits validation
       if (_totalDigits != null){
       	    if (_totalDigits.validate(value, cValue) == false){
       	    	valid = false;
				workspace.addError("DT-006", 
   					new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.EXCEEDS_TOTAL_DIGIT, ""));
       	    }	
       }
       if (workspace.isCompleted()) return valid;

       // fractionDigits validation
       if (_fractionDigits != null){
       	    if (_fractionDigits.validate(value, cValue) == false){
       	    	valid = false;
				workspace.addError("DT-007", 
	   				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.EXCEEDS_FRACTION_DIGIT, ""));
       	    }
       }
       if (workspace.isCompleted()) return valid;
 
       // minInclusive validation
       if (_minI != null){
       	    if (_minI.validate(value, cValue) == false){
       	    	valid = false;
				workspace.addError("DT-008", 
	   				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LESS_THAN_MIN_I, ""));
       	    }	
       }
       if (workspace.isCompleted()) return valid;

       // minExclusive validation
       if (_minE != null){
       	    if (_minE.validate(value, cValue) == false){
       	    	valid = false;
				workspace.addError("DT-009",
	   				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LESS_THAN_MIN_E, ""));
       	    }	
       }
       if (workspace.isCompleted()) return valid;

       // maxInclusive validation
       if (_maxI != null){
       	    if (_maxI.validate(value, cValue) == false){
       	    	valid = false;
				workspace.addError("DT-010", 
   					new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.GREATER_THAN_MAX_I, ""));
       	    }	
       }
       if (workspace.isCompleted()) return valid;

       // maxExclusive validation
       if (_maxE != null){
       	    if (_maxE.validate(value, cValue) == false){
       	    	valid = false;
				workspace.addError("DT-011",
	   				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.GREATER_THAN_MAX_E, ""));
       	    }	
       }
       
       // Reached after every facet was checked; valid is false if any of them, or the pattern,
       // failed.
       return valid;
   }
   
   
	/**
	 * Node and base location path are not used; the result depends only on the data and the
	 * workspace.
	 */
	public boolean validate(String data, Object node, Object context, String baseLocationPath){
		return validate(data, context);
	}
	
	/**
	 * Same conversion as toArray for a Vector; a null vector gives null.
	 */
	private static final Values[] vectorToArray(Vector vec) {
        if (vec == null) return null;
        Values[] valArray = new Values[vec.size()];
        int i = 0;
        for (Enumeration enumeration = vec.elements(); enumeration.hasMoreElements(); ) {
            valArray[i] = ((ValuesCodable)enumeration.nextElement()).getValues();
            ++i;
        }
        return valArray;
    }
}
