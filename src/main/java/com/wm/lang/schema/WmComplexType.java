/*
 * Models an XML Schema complex type. It holds ordered lists of element and attribute declarations,
 * an optional content model and an optional simple type for text content, and converts itself to
 * and from IData and Values maps. The static create factory reads the serialized internal-type
 * string and picks this class, WmComplexTypeRef or PolyComplexType, whose constructors load the
 * map back through setFromData; deepClone reuses that round trip. createRecord turns the
 * declarations into a closed NSRecord whose fields follow the flattened content model, and
 * validate checks an element node's children, attributes and text against the declarations. Owner,
 * abstract flag, expansion flag and derivation set are shared state that the setters, serializers
 * and validator all read.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.conv.Profiler;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.schema.util.Entry;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.TextNode;
import com.wm.util.Destroyable;
import com.wm.util.IntEnum;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Concrete implementation of the ComplexType interface.
 */
public class WmComplexType implements ComplexType, Entry, Destroyable, IDataPortable, Sortable, Showable, W3CKeys {
    
 private static final boolean debug = false;
    
  /** Non-Colonized name of this complex type */
  String _ncName;

  /** List of attributes of this complex type */  
  Vector _attributes;

  /** List of elements of this complex type */  
  Vector _elements;

  /** Content model of this complex type */  
  Model _model;

  /** The simple typedef for this complex type, if any */
  SimpleType _simpleType;
  
  /** Whether this is abstract or not. */
  boolean _isAbstract;
  
  /** Internal type of this complex type - such as instance, ref, or polymorphic */
  int _internalType;

  /** The owner of this complex type */  
  Schema _owner;
  
  /** The schemas this type is dependent on */ 
  Schema[] _schemas;

  /** Inheritance hierarchy */
  HashSet _typeHeirarchy;
  
  /** Whether this type has been expanded */ 
  boolean _isExpanded;
  
  /** Whether a typedef definition is based on a simple type */ 
  boolean _hasSimpleType;
  static final boolean DEBUG = false;
  
  /**
   * Codes for the internal type. _internalTypeEnum maps each one to the string stored under
   * KEY_CT_INTERNALTYPE, and create uses the code to choose which class to build.
   */
  public static final int CT_INSTANCE = 1;
  public static final int CT_REFERENCE = 2;
  public static final int CT_POLYMORPHIC = 3;
  public static final int CT_UNKNOWN = 10;
  /**
   * Two-way map between internal-type names and codes. Lookups pass CT_UNKNOWN or "unknown" as the
   * fallback, so a missing or unrecognized string reads back as CT_UNKNOWN, which create turns
   * into null.
   */
  static final IntEnum _internalTypeEnum = new IntEnum(0);
  static {
      _internalTypeEnum.addInt("instance", CT_INSTANCE);
      _internalTypeEnum.addInt("reference", CT_REFERENCE);
      _internalTypeEnum.addInt("polymorphic", CT_POLYMORPHIC);
      _internalTypeEnum.addInt("unknown", CT_UNKNOWN);
  }
  /**
   * Keys of the serialized map written by getAsData and getValues and read back by setFromData and
   * setValues; renaming one means maps written with the old key no longer load that entry.
   */
  public static final String KEY_CT_ELEMENTS = "elements";
  public static final String KEY_CT_ATTRIBUTES = "attributes";
  public static final String KEY_CT_CONTENTMODEL = "contentModel";
  public static final String KEY_CT_CONTENTTYPE = "contentType";
  public static final String KEY_CT_INTERNALTYPE = "internalType";
  public static final String KEY_CT_SIMPLETYPE = "simpleType";
  public static final String KEY_CT_PARENT_ANCESTOR_HEIRARCHY = "parent-ancestors";
  public static final String KEY_CT_IS_EXPANDED = "isExpanded";
  
  /**
   * Set by setDestroyed and reported by isDestroyed; no other method in this class reads it.
   */
  boolean _isDestroyed = false;

  /**
   * Fixed content-type label used only by getView, whereas getAsData and getValues write a numeric
   * string under the same key.
   */
  static final String VALUE_CT_CONTENTTYPE = "complex";
  
  /**
   * Default constructor.
   */
  public WmComplexType() {
      // Start with empty lists so that addElement, addAttribute and the enumerations work before
      // any data is loaded; new types default to CT_INSTANCE.
      _attributes = new Vector();
      _elements = new Vector();
      _internalType = CT_INSTANCE;
  }

  /**
   * Constructor with the owner and a serialized form of the complex type.
   * 
   * @param owner the owner
   * @param values the IData document containing a serialized form of the complex type
   */
  public WmComplexType(Schema owner, IData values) {
    // The owner must be set before setFromData runs, because createElements and createAttributes
    // pass _owner to every child they build and addElement/addAttribute stamp it on them.
    this();
    _owner = owner;
    setFromData(values);
  }

  /**
   * Constructor with simple name.
   * 
   * @param ncName the non-colonized name of this complex type
   */
  public WmComplexType(String ncName) {
      _ncName = ncName;
      _attributes = new Vector();
      _elements = new Vector();
      _internalType = CT_INSTANCE;
  }
  
  /**
   * Both lists stay null here. setOwner, getView, lookup and lookupAttributes test for null lists,
   * and setFromData/setValues allocate a list when the serialized form supplies one.
   */
  protected WmComplexType(String ncName, int internalType) {
      _ncName = ncName;
      _internalType = internalType;
      _attributes = null;
      _elements = null;
  }
  
  /**
   * Add an attribute.
   * 
   * @param attr the attribute
   */
  public void addAttribute(WmAttribute attr) {
      // Null is ignored. The attribute takes this type's owner and is appended with no duplicate
      // check, so the order of addition is the order that validation and record building walk.
      if (attr != null) {
          attr.setOwner(_owner);
          _attributes.addElement(attr);
      }
  }

  /**
   * Add an element.
   * 
   * @param element the element
   */
  public void addElement(WmElement element) {
      // Null is ignored. The element inherits this type's owner and is appended, with no check for
      // an existing element of the same name.
      if (element != null) {
          element.setOwner(_owner);
          _elements.addElement(element);
      }
  }

  public void addTag(WmTag tag) {
      if (tag != null) {
          // Routes a generic tag by its tag type, matching the casts: 1 goes to the element list
          // and 2 to the attribute list. A null tag or any other type is dropped silently.
          if (tag.getTagType() == 1)
              addElement((WmElement)tag);
          else if (tag.getTagType() == 2)
              addAttribute((WmAttribute)tag);
      }
  }

  /**
   * @see com.wm.lang.schema.util.Entry#addTo(java.util.Hashtable)
   */
  public void addTo(Hashtable ht) {
      // Registers this type under its name only when the name is non-empty, so unnamed types never
      // enter the table.
      if (_ncName != null && _ncName.length() > 0)
          ht.put(getName(), this);
  }

  /**
   * Get an enumeration of all attributes in this complex type.
   * 
   * @return an enumeration of the attributes
   */
  public Enumeration attributes() {
    return _attributes.elements();
  }

  /**
   * Traverse this instance and collect repeating tags, and updating the specified
   * repeatingQNames with all repeating tags
   * 
   * @param repeatingQNames the collector for all repeating tags so far encountered
   * @param schemas the schemas
   */ 
  public void collectRepeatingQNames(com.wm.lang.schema.util.HashSet repeatingQNames, Schema[] schemas) throws LocalizedException {
      // Each element gets fresh scratch sets for the first and last arguments, while all of them
      // add into the shared repeatingQNames collector.
      Enumeration elements = elements();
      while (elements.hasMoreElements()) {
          ((WmElement)elements.nextElement()).collectRepeatingQNames(new com.wm.lang.schema.util.HashSet(), repeatingQNames, schemas, new com.wm.lang.schema.util.HashSet());
      }
  }

  /* (non-Javadoc)
   * @see com.wm.util.sort.Sortable#compare(com.wm.util.sort.Sortable, boolean, int)
   */
  public int compare(Sortable compareTo, boolean reverse, int column) {
      // Orders type definitions by name, ignoring case; reverse and column are not used, and
      // anything that is not a TypeDef compares as equal (0). Example: "Order" against "address"
      // compares "order" with "address" and returns a positive value.
      if (compareTo instanceof TypeDef)
          return getName().toLowerCase().compareTo(((TypeDef)compareTo).getName().toLowerCase());
      return 0;
  }

  public static WmComplexType create(Schema owner, IData values) {
      IDataCursor cursor = values.getCursor();
      // Example: "reference" maps to CT_REFERENCE and builds a WmComplexTypeRef, while a missing
      // or unknown string gives CT_UNKNOWN and the method returns null. The cursor is destroyed
      // before the chosen constructor reads the same map again through setFromData.
      int internalType = _internalTypeEnum.getInt(IDataUtil.getString(cursor, KEY_CT_INTERNALTYPE), CT_UNKNOWN);
      cursor.destroy();
      switch (internalType) {
          case CT_INSTANCE:
              return new WmComplexType(owner, values);
          case CT_REFERENCE:
              return new WmComplexTypeRef(owner, values);
          case CT_POLYMORPHIC:
              return new PolyComplexType(owner, values);
          default:
              return null;
      }
  }

  /**
   * Factory method to create a complex type reference.
   * 
   * @param targetName the qualified name of the target type
   * @return a new complex type reference
   */
  public static WmComplexType create(QName targetName) {
      // The reference gets a null name and no owner; only the target name is recorded.
      return new WmComplexTypeRef(null, targetName);
  }

  /**
   * Factory method to create a new complex type with simple name.
   * 
   * @param ncName the non-colonized name of this complex type
   */
  public static WmComplexType create(String ncName) {
      return new WmComplexType(ncName);
  }

  /**
   * Factory method to create a complex type reference.
   * 
   * @param ncName the non-colonized name of the reference
   * @param targetNS the target namespace
   * @param targetNCName the non-colonized name of the target schema component
   * @return a new complex type reference
   */
  public static WmComplexType create(String ncName, String targetNS, String targetNCName) {
      // Builds the target QName from the namespace and local name, then wraps it in a named
      // reference that has no owner.
      return new WmComplexTypeRef(ncName, QName.create(targetNS, targetNCName));
  }

  /**
   * Accepts either serialized attributes (IData) or live tags. A live tag is serialized first, so
   * both kinds go through WmAttribute.create with this type's owner. An item that is neither type
   * fails the WmTag cast.
   */
  private void createAttributes(Vector vec) {
      int size = vec.size();
      for (int i=0; i<size; i++) {
          Object vecItem = vec.elementAt(i);	
          if (vecItem instanceof IData)
              addAttribute(WmAttribute.create(_owner, (IData)vecItem));
          else {
              // convert the tag to its serialized form
              IData val = ((WmTag)vecItem).getAsData();
              addAttribute(WmAttribute.create(_owner, val));
          }
      }
  }

  /**
   * Same handling as createAttributes, but for elements: live tags are serialized and both kinds
   * are rebuilt through WmElement.create.
   */
  private void createElements(Vector vec) {
      int size = vec.size();
      for (int i=0; i<size; i++) {
          Object vecItem = vec.elementAt(i);	
          if (vecItem instanceof IData)
              addElement(WmElement.create(_owner, (IData)vecItem));
          else {
              // convert the tag to its serialized form
              IData val = ((WmTag)vecItem).getAsData();
              addElement(WmElement.create(_owner, val));
          }
      }
  }

  /**
   * Summarizes this type's shape into a Profiler: whether it has a simple type, the kind of
   * content model, any wildcards, attributes and child elements.
   */
  public Profiler createProfile() {
      Profiler profiler = Profiler.create();

      profiler.setHasComplexType();
      
      int noOfAttributes = _attributes.size();
      if (_hasSimpleType)
          profiler.setHasSimpleType();
      if (_model != null) {
          profiler.setHasModel();
          int modelType = _model.getType();
          // The declared model type sets one kind flag. For example, a mixed model whose flattened
          // particles include an any wildcard ends up with both the mixed flag and the any flag.
          switch (modelType) {
              case Model.MODEL_ANY:
                  profiler.setAnyModelFlag();
                  break;
              case Model.MODEL_MIXED:
                  profiler.setMixedModelFlag();
                  break;
              case Model.MODEL_EMPTY:
                  profiler.setEmptyModelFlag();
                  break;
              default:
                  profiler.setOtherModelFlag();
                  break;
          }
          // A wildcard particle anywhere in the flattened model also marks the profile as any,
          // whatever the declared model type is.
          Flat[] flatModel = _model.getFlattenedModel();
          if (flatModel != null) {
              for (int i=0; i<flatModel.length; i++) {
                  if (flatModel[i].isAny()) {
                      profiler.setAnyModelFlag();
                      break;
                  }
              }
          }
      }
      // A wildcard attribute also counts as an any model, and it sets the has-model flag even when
      // _model is null.
      if (!profiler.getAnyModelFlag()) {
          for (int i=0; i<noOfAttributes; i++) {
              WmAttribute attr = (WmAttribute)_attributes.elementAt(i);
              if (attr.isWildCard()) {
                  profiler.setHasModel();
                  profiler.setAnyModelFlag();
                  break;
              }
          }
      }
      // The any and empty flags are kept exclusive: an empty model that gained the any flag from a
      // wildcard attribute loses its empty flag.
      if (profiler.getAnyModelFlag())
          profiler.unsetEmptyModelFlag();
      if (_attributes.size() > 0)
          profiler.setHasAttributes();
      if (_elements.size() > 0)
          profiler.setHasChildElements();
      return profiler;
  }

  /**
   * Builds a closed NSRecord in three steps: attribute fields first, then an optional *body string
   * for mixed content, then one field per flattened particle. As a side effect, it stores the
   * context's schemas on this type.
   */
  public NSField createRecord(Builder builder, Context context) {
      setSchemas(context.getSchemas());
      Namespace ns = context.getNamespace();
      String name = getName();
      NSRecord nsr = new NSRecord(ns);
      nsr.setName(name);
      nsr.setClosed(true);
      Enumeration attributes = attributes();
      while (attributes.hasMoreElements()) {
          WmAttribute oneAttr = (WmAttribute)attributes.nextElement();
          nsr.addField(oneAttr.createRecord(builder, context));
      }
      // mixed content gets an optional *body field
      Model model = getContentModel();
      if (model != null && model.getType() == Model.MODEL_MIXED) {
          NSField nsf = new NSField(nsr.getNamespace(), "*body", NSField.FIELD_STRING, NSField.DIM_SCALAR);
          nsf.setOptional(true);
          nsr.addField(nsf);
      }
      if (model != null) {
          Flat[] flatModel = model.getFlattenedModel();
          if (flatModel != null) {
              for (int i=0; i<flatModel.length; i++) {
                  // An any particle reopens the record so that extra fields are accepted. A
                  // particle whose symbol matches no declared element is skipped.
                  if (flatModel[i].isAny()) {
                      nsr.setClosed(false);
                  }
                  else {
                      WmElement element = getElement(flatModel[i].getSymbol());
                      if (element != null) {
                          // The particle is set on the context before any field for it is built,
                          // including the nested createRecord call for complex elements.
                          context.setCurrentFlatModel(flatModel[i]);
                          ContentType ct = element.getType();
                          if (ct.getType() == ContentType.SIMPLE) {
                              // Simple-typed elements become string fields, with the name
                              // NCName-decoded when the context asks for it. When the element's
                              // namespace resolves to a prefix, the field is renamed to
                              // prefix:name using the undecoded name, and the pair is recorded as
                              // used. Example: prefix ns1 and element qty give ns1:qty.
                              String fn = context.useNCNameDecoder() ? NCName.decode(element.getName()) : element.getName();
                              Name tns = element.getQName().getNamespaceName();
                              if (tns != null) {
                                  String prefix = context.resolveURIReferenceToPrefix(tns.toString());
                                  if (prefix != null) {
                                      context.addUsedPrefixURIPair(prefix, tns.toString());
                                      fn = new StringBuffer(prefix).append(":").append(element.getName()).toString();
                                  }
                              }
                              NSField fld = new NSField(nsr.getNamespace(), NSRecord.TYPE, fn, NSField.FIELD_STRING, NSField.DIM_SCALAR);
                              SimpleType st = null;
                              try {
                                  // A clone of the simple type, made against the context's
                                  // namespace, becomes the field's content type; if cloning
                                  // throws, the field is added with a null content type.
                                  st = SimpleTypeUtil.cloneSmartly(context.getNamespace(), (SimpleType)ct);
                              }
                              catch (Exception e) {
                              }
                              // Occurrence comes from the particle, not the element: a repeatable
                              // particle gives an array field, and a non-required particle gives
                              // an optional field.
                              if (flatModel[i].isRepeatable())
                                  fld.setDimensions(NSField.DIM_ARRAY);
                              if (!flatModel[i].isRequired())
                                  fld.setOptional(true);
                              else
                                  fld.setOptional(false);
                              fld.setNillable(element.isNullable());
                              fld.setContentType(st);
                              Util.setXmlNamespace(fld, tns);
                              nsr.addField(fld);
                          }
                          else {
                              // Complex-typed elements build their own nested record, which is
                              // added as one field.
                              NSField aField = element.createRecord(builder, context);
                              nsr.addField(aField);
                          }
                      }
                  }
              }
              return nsr;
          }
      }
      return nsr;
  }

  /**
   * Returns null, not an empty array, for an empty list; every item must be Showable.
   */
  private static Values[] createView(Vector vec) {
      Values[] valuesArray;
      int size = vec.size();
      if (size < 1)
          return null;
      valuesArray = new Values[size];
      Enumeration enumeration = vec.elements();
      int i = 0;	
      while (enumeration.hasMoreElements())
          valuesArray[i++] = ((Showable)enumeration.nextElement()).getView();
      return valuesArray;
  }

 /**
  * Copies by serializing to IData and rebuilding through create, so the copy's class follows the
  * internal type and it shares this type's owner.
  */
 public Object deepClone() {
     IData values = getAsData();
     WmComplexType clone = WmComplexType.create(getOwner(), values);
     return clone;
 }

  /**
   * Get an enumeration of all elements in this complex type.
   * 
   * @return an enumeration of the elements
   */
  public Enumeration elements() {
    return _elements.elements();
  }

  /* (non-Javadoc)
   * @see com.wm.lang.schema.TypeDef#getAsData()
   */
  public IData getAsData() {
      // The element, attribute, model and simple-type objects go into the map as they are.
      // abstract and isExpanded are written only when true and as null otherwise, and toArray
      // turns the derivation set into an array of Values.
      Object[][] pairs = {
                   {KEY_CT_CONTENTTYPE, Integer.toString(2)},
                   {KEY_CT_INTERNALTYPE, _internalTypeEnum.getString(_internalType, "unknown")},
                   {"name", _ncName},
                   {KEY_CT_ELEMENTS, _elements},
                   {KEY_CT_ATTRIBUTES, _attributes},
                   {KEY_CT_CONTENTMODEL, _model},
                   {KEY_CT_SIMPLETYPE, _simpleType},                   
                   {"abstract", _isAbstract ? "true" : null},
                   { KEY_CT_PARENT_ANCESTOR_HEIRARCHY, toArray(_typeHeirarchy)},
                   { KEY_CT_IS_EXPANDED, _isExpanded ? "true" : null }
      };
      return IDataFactory.create(pairs);
  }

  /**
   * Get attribute with the specified qualified name
   * 
   * @param name the qualified attribute name
   * @return the attribute, or null if such an attribute does not exist
   */
  public WmAttribute getAttribute(QName name) {
      // Linear search by qualified name through lookup; a null name returns null without
      // searching.
      WmAttribute attr = null;
      if (name != null) {
          int index = lookup(_attributes, name);
          if (index > -1)
              attr = (WmAttribute)_attributes.elementAt(index);
      }
      return attr;
  }

  /**
   * @see com.wm.lang.schema.ComplexType#getContentModel()
   */
  public Model getContentModel() {
      return _model;
  }

  public int getContentModelType() {
      // Returns 20 when no content model is set, otherwise the model's own type code.
      return (_model != null) ? _model.getType() : 20;
  }

  /**
   * Get element with the specified qualified name.
   * 
   * @param name the qualified element name
   * @return the element, or null if such an element does not exist
   */
  public WmElement getElement(QName name) {
      // Linear search by qualified name through lookup; a null name returns null without
      // searching.
      WmElement element = null;
      if (name != null) {
          int index = lookup(_elements, name);
          if (index > -1)
              element = (WmElement)_elements.elementAt(index);
      }
      return element;
  }

  public int getInternalType() {
      return _internalType;
  }

  /* (non-Javadoc)
   * @see com.wm.lang.schema.TypeDef#getName()
   */
  public String getName() {
      return _ncName;
  }

  /**
   * @see com.wm.lang.schema.SchemaComponent#getOwner()
   */
  public Schema getOwner() {
      return _owner;
  }

  /**
   * @see com.wm.lang.schema.TypeDef#getQName()
   */
  public QName getQName() {
      // Qualifies the name with the owner's target namespace, so a named type needs a non-null
      // owner here; an unnamed type yields null.
      return getName() == null ? null : QName.create(getOwner().getTargetNamespace(), getName());
  }
  
  /**
   * @see com.wm.lang.schema.TypeDef#getSchemas()
   */
  public Schema[] getSchemas() {
      return _schemas;
  }

  /* (non-Javadoc)
   * @see com.wm.lang.schema.ComplexType#getSimpleType()
   */
  public SimpleType getSimpleType() {
      return _simpleType;
  }

  /**
   * @see com.wm.lang.schema.TypeDef#getType()
   */
  public int getType() {
      return COMPLEX;
  }

  /* (non-Javadoc)
   * @see com.wm.lang.schema.TypeDef#getTypeHeirarchy()
   */
  public HashSet getTypeHeirarchy() {
      return _typeHeirarchy;
  }

  /* (non-Javadoc)
   * @see com.wm.util.coder.ValuesCodable#getValues()
   */
  public Values getValues() {
      // Holds the same pairs as getAsData but wrapped as Values for the ValuesCodable path; both
      // must stay in step with setFromData and setValues.
      Object[][] pairs = {
                   {KEY_CT_CONTENTTYPE, Integer.toString(2)},
                   {KEY_CT_INTERNALTYPE, _internalTypeEnum.getString(_internalType, "unknown")},
                   {"name", _ncName},
                   {KEY_CT_ELEMENTS, _elements},
                   {KEY_CT_ATTRIBUTES, _attributes},
                   {KEY_CT_CONTENTMODEL, _model},
                   {KEY_CT_SIMPLETYPE, _simpleType},                   
                   {"abstract", _isAbstract ? "true" : null},
                   { KEY_CT_PARENT_ANCESTOR_HEIRARCHY, toArray(_typeHeirarchy)},
                   { KEY_CT_IS_EXPANDED, _isExpanded ? "true" : null }
      };
      return new Values(pairs);
  }

  /* (non-Javadoc)
   * @see com.wm.util.Showable#getView()
   */
  public Values getView() {
      // Display form: labels the content type "complex" and replaces nested objects with their own
      // views. Empty lists become null through createView.
      Object[][] pairs = {
              { KEY_CT_CONTENTTYPE, VALUE_CT_CONTENTTYPE },
              { "name", _ncName },
              { KEY_CT_ELEMENTS, (_elements != null) ? createView(_elements) : null },
              { KEY_CT_ATTRIBUTES, (_attributes != null) ? createView(_attributes) : null },
              { KEY_CT_CONTENTMODEL, (_model != null) ? _model.getView() : null },
              { KEY_CT_SIMPLETYPE, (_simpleType != null) ? ((Showable)_simpleType).getView() : null }
      };
      return new Values(pairs);
  }

  /* (non-Javadoc)
   * @see com.wm.lang.schema.ComplexType#isAbstract()
   */
  public boolean isAbstract() {
      return _isAbstract;
  }

  /* (non-Javadoc)
   * @see com.wm.util.Destroyable#isDestroyed()
   */
  public boolean isDestroyed() {
      return _isDestroyed;
  }

  public boolean isExpanded() {
      return _isExpanded;
  }

  public boolean isProxy() {
      return false;
  }
  
  /* (non-Javadoc)
   * @see com.wm.lang.schema.TypeDef#isValidlyDerivedFrom(com.wm.util.QName)
   */
  public boolean isValidlyDerivedFrom(QName name) {
      // Membership test against the stored derivation set. With no set, every name gives false,
      // including this type's own name.
      if (_typeHeirarchy == null)
          return false;
      return _typeHeirarchy.contains(name);
  }

  /**
   * Returns the index of the first stored tag whose equals accepts the QName key, or -1 when
   * nothing matches or the list is null.
   */
  private static final int lookup(Vector container, QName key) {
      int index = -1;
      if (container == null)
          return index;
      int size = container.size();
      for (int i=0; i<size; i++) {
          if (container.elementAt(i).equals(key)) {
              index = i;
              break;
          }
      }
      return index;
  }

  /**
   * Like lookup, but calls the attribute's two-argument equals with true; validate uses it to
   * match the node's attributes. Returns -1 when nothing matches or the list is null.
   */
  private int lookupAttributes(QName key) {
      int index = -1;
      if (_attributes == null)
          return index;
      int size = _attributes.size();
      for (int i=0; i<size; i++) {
          WmAttribute attr = (WmAttribute)_attributes.elementAt(i);
          if (attr.equals(key, true)) {
              index = i;
              break;
          }
      }
      return index;
  }

  /**
   * Re-arrange the attributes so wildcards are at the end of the list.
   */
  public void rearrageAttributes() {
      // Moves wildcard attributes to the end and keeps the relative order within both groups. For
      // example, [a, *1, b, *2] becomes [a, b, *1, *2]. validate depends on this order.
      int size = _attributes.size();
      if (size > 0) {
          boolean[] wildcards = new boolean[size];
          Vector temp = new Vector();
          WmAttribute attr;
          for (int i=0; i<size; i++) {
              attr = (WmAttribute)_attributes.elementAt(i);
              wildcards[i] = attr.isWildCard();
              if (wildcards[i])
                  temp.addElement(attr);
          }
          // Removal runs from the back so that the indices still to be removed stay valid as the
          // vector shrinks.
          for (int i=size-1; i>-1; i--)
              if (wildcards[i]) {
                  _attributes.removeElementAt(i);
              }
          int wildcardSize = temp.size();
          for (int i=0; i<wildcardSize; i++)
              _attributes.addElement(temp.elementAt(i));
      }
  }

  /**
   * Remove all elements, detaching and destroying each of them.
   */
  public void removeAllElements() {
      // Each element is detached from the owner and marked destroyed before the list is cleared.
      int size = _elements.size();
      for (int i=0; i<size; i++) {
          WmElement element = (WmElement)_elements.elementAt(i);
          element.setOwner(null);
          element.setDestroyed();
      }
      _elements.removeAllElements();
  }

  /**
   * Remove attribute with the specified qualified name.
   * 
   * @param name the qualified attribute name
   * @return the attribute removed, or null if such an attribute does not exist
   */
  public WmAttribute removeAttribute(QName name) {
      WmAttribute attr = null;
      if (name != null) {
          // Finds the attribute by name and removes it from the list, then detaches it and marks
          // it destroyed before returning it.
          int index = lookup(_attributes, name);
          if (index > -1) {
              attr = (WmAttribute)_attributes.elementAt(index);
              _attributes.removeElement(attr);
          }
      }
      if (attr != null) {
          attr.setOwner(null);
          attr.setDestroyed();
      }
      return attr;
  }

  /**
   * Remove element with the specified qualified name. Not supported here.
   * 
   * @param name the qualified element name
   * @return always null
   */
  public WmElement removeElement(QName name) {
      return null;
  }

  public void setAbstract(boolean isAbstract) {
      _isAbstract = isAbstract;
  }

  /* (non-Javadoc)
   * @see com.wm.util.Destroyable#setDestroyed()
   */
  public void setDestroyed() {
      _isDestroyed = true;
  }

  public void setExpanded(boolean isExpanded) {
      _isExpanded = isExpanded;
  }

  /* (non-Javadoc)
   * @see com.wm.util.coder.IDataCodable#setFromData(com.wm.data.IData)
   */
  public void setFromData(IData values) {
      // Replaces this type's state from the serialized map in a fixed order: name and internal
      // type, then elements and attributes, then the model, simple type, abstract flag, derivation
      // set and expansion flag.
      IDataCursor cursor = values.getCursor();
      _ncName = IDataUtil.getString(cursor, "name");
      _internalType = _internalTypeEnum.getInt(IDataUtil.getString(cursor, KEY_CT_INTERNALTYPE), CT_UNKNOWN);

      // The element and attribute lists are rebuilt only when the map holds a Vector; otherwise
      // the current lists are kept unchanged.
      Object in = IDataUtil.get(cursor, KEY_CT_ELEMENTS);
      if (in != null && in instanceof Vector) {				
          if (_elements != null)
              _elements.removeAllElements();
          else
              _elements = new Vector();
          createElements((Vector)in);
      }
      in = IDataUtil.get(cursor, KEY_CT_ATTRIBUTES);
      if (in != null && in instanceof Vector) {				
          if (_attributes != null)
              _attributes.removeAllElements();
          else
              _attributes = new Vector();
          createAttributes((Vector)in);
      }
      IData inVal = (IData)IDataUtil.get(cursor, KEY_CT_CONTENTMODEL);
      // The model is created with this type as its owner; a missing model clears any earlier one.
      if (inVal != null)
          _model = Model.create(inVal, this);
      else
          _model = null;
      inVal = (IData)IDataUtil.get(cursor, KEY_CT_SIMPLETYPE);
      if (inVal != null) {
          // A simple type that the factory rejects with NSException is dropped, which also clears
          // _hasSimpleType through setSimpleType.
          try {
              setSimpleType(DatatypeFactory.create(inVal));
          } catch (NSException e) {
              setSimpleType(null);
          }
      }
      else
          setSimpleType(null);
      // A missing abstract key resets the flag to false rather than keeping the old value.
      if (cursor.first("abstract"))
          _isAbstract = IDataUtil.getBoolean(cursor);
      else
          _isAbstract = false;	
      Object[] inArray = (Object[])IDataUtil.get(cursor, KEY_CT_PARENT_ANCESTOR_HEIRARCHY);
      // Entries are added to an existing derivation set, so repeated loads merge; a missing key
      // clears the set.
      if (inArray != null) {
          if (_typeHeirarchy == null)
              _typeHeirarchy = new HashSet();
          for (int i=0; i<inArray.length; i++)
              _typeHeirarchy.add(QName.create((IData)inArray[i]));
      }
      else
          _typeHeirarchy = null;
      String isExpanded = IDataUtil.getString(cursor, KEY_CT_IS_EXPANDED);
      // Only the string "true", in any letter case, marks the type as expanded.
      _isExpanded = isExpanded != null && isExpanded.equalsIgnoreCase("true") ? true : false;
      cursor.destroy();
  }

  public void setInternalType(int itype) {
      _internalType = itype;
  }

  /**
   * Set the content model for this complex type
   * 
   * @param model the content model
   */
  public void setModel(Model model) {
      // Makes this type the model's owner. The model must not be null, since setOwner is called on
      // it.
      _model = model;
      _model.setOwner(this);
  }

  /* (non-Javadoc)
   * @see com.wm.lang.schema.TypeDef#setName(java.lang.String)
   */
  public void setName(String ncName) {
      _ncName = ncName;
  }
  
  /* (non-Javadoc)
   * @see com.wm.lang.schema.SchemaComponent#setOwner(com.wm.lang.schema.Schema)
   */
  public void setOwner(Schema owner) {
      // Passes the owner down to the simple type and to every element and attribute tag; null
      // lists are skipped.
      _owner = owner;
      if (_simpleType != null)
          _simpleType.setOwner(_owner);
      if (_elements != null) {
          Enumeration enumeration = _elements.elements();
          while (enumeration.hasMoreElements()) {
              WmTag tag = (WmTag)enumeration.nextElement();
              tag.setOwner(_owner);
          }
      }
      if (_attributes != null) {
          Enumeration enumeration = _attributes.elements();
          while (enumeration.hasMoreElements()) {
              WmTag tag = (WmTag)enumeration.nextElement();
              tag.setOwner(_owner);
          }
      }
  }

  /* (non-Javadoc)
   * @see com.wm.lang.schema.TypeDef#setSchemas(com.wm.lang.schema.Schema[])
   */
  public void setSchemas(Schema[] schemas) {
      _schemas = schemas;
  }
  
  /* (non-Javadoc)
   * @see com.wm.lang.schema.ComplexType#setSimpleType(com.wm.lang.schema.SimpleType)
   */
  public void setSimpleType(SimpleType simpleType) {
      // The simple type gets this type's owner before it is stored. _hasSimpleType always tracks
      // whether one is set, and createProfile and validate read that flag.
      if (simpleType != null)
          simpleType.setOwner(_owner);
      _simpleType = simpleType;
      _hasSimpleType = (_simpleType != null) ? true : false;
  }
  
  /* (non-Javadoc)
   * @see com.wm.lang.schema.TypeDef#setTypeHeirarchy(com.wm.lang.schema.util.HashSet)
   */
  public void setTypeHeirarchy(HashSet typeHeirarchy) {
      _typeHeirarchy = typeHeirarchy;
  }

  /* (non-Javadoc)
   * @see com.wm.util.coder.ValuesCodable#setValues(com.wm.util.Values)
   */
  public void setValues(Values values) {
      // Values counterpart of setFromData, with the same order and rules, except that abstract and
      // isExpanded are read with getBoolean.
      _ncName = values.getString("name");
      _internalType = _internalTypeEnum.getInt(values.getString(KEY_CT_INTERNALTYPE), CT_UNKNOWN);

      Object in = values.get(KEY_CT_ELEMENTS);
      if (in != null && in instanceof Vector) {				
          if (_elements != null)
              _elements.removeAllElements();
          else
              _elements = new Vector();					
          createElements((Vector)in);
      }
      in = values.get(KEY_CT_ATTRIBUTES);
      if (in != null && in instanceof Vector) {				
          if (_attributes != null)
              _attributes.removeAllElements();
          else
              _attributes = new Vector();					
          createAttributes((Vector)in);
      }
      Values inVal = values.getValues(KEY_CT_CONTENTMODEL);
      if (inVal != null)
          _model = Model.create(inVal, this);
      else
          _model = null;
      inVal = values.getValues(KEY_CT_SIMPLETYPE);
      if (inVal != null) {
          try {
              setSimpleType(DatatypeFactory.create(inVal));
          } catch (NSException e) {
              setSimpleType(null);
          }
      }
      else
          setSimpleType(null);
      _isAbstract = values.getBoolean("abstract");
      Object[] inArray = (Object[])values.get(KEY_CT_PARENT_ANCESTOR_HEIRARCHY);
      if (inArray != null) {
          if (_typeHeirarchy == null)
              _typeHeirarchy = new HashSet();
          for (int i=0; i<inArray.length; i++)
              _typeHeirarchy.add(QName.create((Values)inArray[i]));
      }
      else
          _typeHeirarchy = null;
      _isExpanded = values.getBoolean(KEY_CT_IS_EXPANDED);
  }

  /**
   * @see com.wm.lang.schema.TypeDef#targetExists()
   */
  public boolean targetExists() {
      return true;
  }

  /**
   * Converts each QName in the set to Values for storage; a null set gives null and an empty set
   * gives an empty array. Every item must be ValuesCodable.
   */
  private static final Values[] toArray(HashSet set) {
      if (set == null)
          return null;
      Values[] valArray = new Values[set.size()];
      Iterator it = set.iterator();
      int i = 0;
      while (it.hasNext())
          valArray[i++] = ((ValuesCodable)it.next()).getValues();
      return valArray;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
      // Debug text covering the name, internal type, simple type, attributes, model and elements;
      // the flags and derivation set are left out.
      StringBuffer sb = new StringBuffer(":");
      sb.append(" ncName = " + _ncName + ';');
      sb.append(" contentType = COMPLEX;");
      sb.append(" internalType = " + _internalTypeEnum.getString(_internalType, "unknown") + ';');
      sb.append(" simpleType = [" + _simpleType  + "];");
      sb.append(" attributes = " + _attributes + ';');
      sb.append(" model = [" + _model + "];");
      sb.append(" elements = " + _elements);
      return sb.toString();
  }

  /**
   * @see com.wm.lang.schema.ContentType#validate(com.wm.lang.xml.ElementNode, com.wm.lang.schema.NodeWorkspace, java.lang.String)
   */
  public void validate(ElementNode node, NodeWorkspace workspace, String baseLocationPath) {
      // An abstract type reports NV-015 and skips every other check.
      if (isAbstract()) {
          workspace.addError(baseLocationPath, "", "NV-015",
              new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_ABSTRACT_TYPE, null, getName()));
          return;
      }
      
      // validate subelements
      validateContentModel(node, workspace, baseLocationPath);
      
      // validate attributes
      // !!!NOTE:	the order of attributes that are specified as wildcard should already be re-arranged 
      //			so wildcards can be checked last - because this will allow an enforced attribute to 
      //			be re-insterted into the attribute list even if a wildcard exists in the tag
      WmAttribute currentAttributeDecl = null;
      Vector names = null; 	// names have to be allocated only if verbose is true
      // flags[i] records whether declared attribute i matched one of the node's attributes; the
      // later pass uses it to find augmentable and required declarations that were not seen.
      boolean[] flags = new boolean[_attributes.size()];
      // The loop stops early once the workspace marks validation as completed.
      for (Attribute attribute=node.getFirstAttribute(); attribute!=null&&workspace.completed==false; attribute=attribute.getNext()) {
          QName name = QName.create(attribute.getNamespaceUri(), attribute.getLocalName());
          if (workspace.verbose) {
              if (names == null)
                  names = new Vector();
              names.addElement(name);
              System.out.println(new StringBuffer("WmComplexType.validate @@ Current AII is ").append(name).toString());
          }
          // Each attribute on the node is matched against the declarations. A match validates the
          // attribute's value. No match is reported as an NV-006 orphan error, unless the name is
          // in Reserve.current().
          int index = lookupAttributes(name);
          if (index > -1) {
              currentAttributeDecl = (WmAttribute)_attributes.elementAt(index);
              flags[index] = true;
              currentAttributeDecl.validate(attribute, workspace, baseLocationPath);
          }
          else if (!Reserve.current().contains(name))
              workspace.addError(baseLocationPath, new StringBuffer("@").append(name.getNCName()).toString(), 
                  "NV-006", 
                  new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_OPRHAN_AII, null));
      }
      // Each unmatched declaration is handled in one of three ways: an augmentable one is
      // contributed to the node, a required one is reported missing with NV-007, and any other is
      // ignored.
      for (int i=0; i<flags.length&&workspace.completed==false; i++) {
          if (!flags[i]) {
              currentAttributeDecl = (WmAttribute)_attributes.elementAt(i);
              if (currentAttributeDecl.isAugmentable()) {
                  // indirect contribution
                  currentAttributeDecl.augment(node, workspace);
                  if (workspace.verbose) {
                      QName name = currentAttributeDecl.getQName();
                      workspace.sb.append(new StringBuffer("\t[Contribution]AII  ").append(name).append('\n').toString());
                      if (names == null)
                          names = new Vector();
                      names.addElement(name);
                  }
              }
              else if (currentAttributeDecl.isRequired()) { // did not encounter required AII 
                  workspace.addError(baseLocationPath, new StringBuffer("@").append(currentAttributeDecl.getName()).toString(), 
                      "NV-007", 
                      new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_MISSING_AII, null));
              }
          }
      }
      if (workspace.completed)
          return;

      // validate simpletype based content
      if (_hasSimpleType && !workspace.ignoreContent && workspace.tNodes != null) { // simple type
          TextNode[] tNodes = workspace.tNodes;
          String data = Util.compose(tNodes);
          if (data.length() > 0) {
              // The location paths on the workspace are reset so that the simple type's checks run
              // against this element's base path with an empty relative path.
              workspace.baseLocationPath = baseLocationPath; // set it up correctly
              workspace.relativeLocationPath = "";
              _simpleType.validate(data, workspace);
          }
          // elements not allowed
          if (workspace.childNames != null)
              workspace.addError(baseLocationPath, getName(), 
                  "NV-005", 
                  new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_EIIS_FOUND, null));
      }
      // In verbose mode, the names of matched and augmented attributes are handed back on the
      // workspace as an array, or as null when none were seen.
      if (workspace.verbose) {
        QName[] attrNames = null;
        if (names != null) {
            attrNames = new QName[names.size()];
            names.copyInto(attrNames);
        }
        workspace.attrNames = attrNames;
      }
  }
  
  /* (non-Javadoc)
   * @see com.wm.lang.schema.TypeDef#validate(java.lang.String, java.lang.Object)
   */
  public boolean validate(String data, Object context) {
      // The string form of validation does not apply to complex types and always returns false.
      return false;
  }
  
  private void validateContentModel(ElementNode node, NodeWorkspace workspace, String baseLocationPath) {
      // Content-model validation runs only when both a model and child names exist. A
      // RuntimeException from the model is reported as an ambiguous content model (NV-009), with a
      // stack trace printed in verbose mode.
      if (_model != null && workspace.childNames != null) {
          try {
              _model.validate(workspace.childNames, workspace, baseLocationPath);
          } catch (RuntimeException exception) {
              workspace.addError(baseLocationPath, "", "NV-009", 
                  new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_AMBIGUOUS_CONTENT_MODEL, null));
              if (workspace.verbose)
                  exception.printStackTrace();
          }
      }
  }
}
