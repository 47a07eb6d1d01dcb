/*
 * Models an XML Schema element declaration on top of WmTag. It holds the element's kind (instance
 * or reference), its abstract, nullable and nillable flags and its substitution set, and saves
 * them to and loads them from IData and Values maps. During schema-to-record conversion,
 * createRecord walks the complex type's attributes and flattened content model and recurses into
 * child elements; it switches to createSoapArrayRecord when useSoapArray detects a SOAP-encoded
 * array. During instance validation, validate checks abstractness and xsi:nil and then hands off
 * to the simple-type path or to the complex type. The nil check writes _validatNillValue, which
 * the simple-type path reads later, so the nil check has to run first.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.conv.FieldBuilder;
import com.wm.lang.schema.conv.ObjectBuilder;
import com.wm.lang.schema.conv.Profiler;
import com.wm.lang.schema.conv.resources.ConverterMessageBundle;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.TextNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Destroyable;
import com.wm.util.IntEnum;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;

public class WmElement
  extends WmTag
  implements ValuesCodable, Destroyable
{
  /**
   * Kind code that _internalTypeEnum translates: 1 is instance, 2 is reference and 10 is unknown.
   * The no-argument and name constructors set it to 1.
   */
  int _internalType;
  boolean _isAbstract;
  /**
   * QNames stored under the "equivClass" key. It is null when no such entry was loaded, and then
   * the key is written out as null.
   */
  HashSet _substitutableFor;
  /**
   * Read through isNullable. It drives validateNillable and the nillable flag of generated fields;
   * _nillable below is only stored and written back out.
   */
  boolean _nullable;

  boolean _nillable;
  /**
   * Instance state shared between the two validation steps. validateNillable resets it to true on
   * every call and clears it when xsi:nil is true. While it is false, an element with no text is
   * not checked against its simple type.
   */
  boolean _validatNillValue = true;

  static final boolean DEBUG = false;

  /**
   * Kept in step by setType. It is true only for a SIMPLE content type, selects the simple branch
   * of validate and marks the profile in createID.
   */
  boolean _isSimpleType;

  static final int ELEMENT_INSTANCE = 1;
  static final int ELEMENT_REFERENCE = 2;
  static final int ELEMENT_UNKNOWN = 10;

  /**
   * Translates between the names stored under "internalType" and the kind codes. Lookups fall back
   * to 10 and "unknown" when the other side is missing.
   */
  static final IntEnum _internalTypeEnum = new IntEnum(0);

  public static final String KEY_ELEMENT_INTERNALTYPE = "internalType";

  /**
   * anyType in the 2001 and 2000/10 schema namespaces. createSoapArrayRecord uses them to turn
   * array items into untyped object fields.
   */
  static final QName ANYTYPE_2001;
  static final QName ANYTYPE_2000;

  /**
   * SOAP encoding names. useSoapArray matches the Array type against a type hierarchy and the
   * arrayType attribute against a type's attributes.
   */
  static final QName SOAP_ARRAY = QName.create("http://schemas.xmlsoap.org/soap/encoding/", "Array");
  static final QName SOAP_ARRAY_TYPE = QName.create("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");


  static
  {
    _internalTypeEnum.addInt("instance", 1);
    _internalTypeEnum.addInt("reference", 2);
    _internalTypeEnum.addInt("unknown", 10);

    ANYTYPE_2001 = QName.create("http://www.w3.org/2001/XMLSchema", "anyType");
    ANYTYPE_2000 = QName.create("http://www.w3.org/2000/10/XMLSchema", "anyType");
  }

  public WmElement()
  {
    _internalType = 1;
  }

  public WmElement(Schema owner, IData values)
  {
    super(owner, values);
  }

  public WmElement(String ncName)
  {
    super(ncName);
    _internalType = 1;
  }

  /**
   * Lets a subclass fix the kind code. The kind code is set after the name constructor runs, so it
   * overrides the 1 set there.
   */
  protected WmElement(String ncName, int internalType)
  {
    this(ncName);
    _internalType = internalType;
  }

  /**
   * Removes the first text chunk of the node and appends a new text node built from _CII. Only the
   * first chunk is replaced; any other chunks remain. It is reached from the simple-type path when
   * the combined text is empty and the element is augmentable.
   */
  public void augment(ElementNode node, NodeWorkspace workspace)
  {
    TextNode[] tNodes = workspace.tNodes;
    if (tNodes != null && tNodes.length > 0)
    {
      TextNode tNode = tNodes[0];
      node.removeChild(tNode);

      tNode = TextNode.create(node.getDocument(), _CII);
      node.addChild(tNode);
    }
  }

  /**
   * Walks this element and, recursively, the elements of its complex type. A top-level name seen a
   * second time is added to repeatingQNames and ends the descent at that point, so a repeated
   * subtree is walked once. repeatableCTypes holds the named complex types on the current path
   * only, because each name is removed again on the way back out.
   */
  public void collectRepeatingQNames(HashSet repeatableQNames, HashSet repeatingQNames, Schema[] schemas, HashSet repeatableCTypes)
    throws LocalizedException
  {
    if (isInTopSymbolSpace())
    {
      QName name = getQName();

      if (repeatableQNames.contains(name))
      {
        repeatingQNames.add(name);
        return;
      } 
      // First sighting: recorded so that a later visit to the same name marks it as repeating.
      repeatableQNames.add(getQName());
    } 


    ContentType type = getType();
    ComplexType complexType = null;

    if (type != null && type.getType() == ContentType.COMPLEX)
    {
      complexType = (ComplexType)type;

      if (complexType instanceof WmComplexTypeRef)
      {
        // A type reference has no elements of its own, so it is resolved against the given schemas
        // before descending.
        complexType = ((WmComplexTypeRef)complexType).getComplexType(schemas);
      }


      QName name = complexType.getQName();

      // Example: type A has a child of type A. A is still on the path when the child is visited,
      // so the walk throws CONTENT_TYPE_RECURSION instead of recursing without end.
      if (name != null && repeatableCTypes.contains(name))
      {
        throw new LocalizedException(ConverterMessageBundle.class, ConverterMessageBundle.CONTENT_TYPE_RECURSION, "", name.toDisplayString());
      }



      if (name != null)
      {
        repeatableCTypes.add(name);
      }

      Enumeration elements = complexType.elements();

      if (elements != null)
      {
        while (elements.hasMoreElements())
        {
          WmElement el = (WmElement)elements.nextElement();
          el.collectRepeatingQNames(repeatableQNames, repeatingQNames, schemas, repeatableCTypes);
        } 

        repeatableCTypes.remove(name);
        return;
      } 
      repeatableCTypes.remove(name);
    } 
  } public static final WmElement create(Schema owner, IData values) {
    // Picks the class from the "internalType" entry: "instance" gives WmElement and "reference"
    // gives WmElementRef. A missing or unrecognised name maps to 10, and then the method returns
    // null. The cursor is destroyed right away because only that one entry is read here.
    IDataCursor ic = values.getCursor();
    int internalType = _internalTypeEnum.getInt(IDataUtil.getString(ic, "internalType"), 10);
    

    ic.destroy();
    
    switch (internalType)
    {
      case 1:
        return new WmElement(owner, values);

      case 2:
        return new WmElementRef(owner, values);
    } 
    
    return null;
  }

  public static final WmElement create(String ncName)
  {
    return new WmElement(ncName);
  }

  /**
   * Builds a reference to a global element, named by namespace and local name, rather than a local
   * declaration.
   */
  public static final WmElement create(String targetNS, String targetNCName)
  {
    return new WmElementRef(QName.create(targetNS, targetNCName));
  }

  /**
   * Combines a simple-type marker with the complex type's own profile, when there is one, and
   * returns the Profiler's ID for that combination. Elements with equal profiles therefore share
   * an ID.
   */
  public Integer createID()
  {
    Profiler profiler = Profiler.create();
    
    if (_isSimpleType)
    {
      profiler.setHasSimpleType();
    }

    ContentType type = getType();



    if (type != null && type.getType() == ContentType.COMPLEX)
    {
      WmComplexType complexType = (WmComplexType)type;
      Profiler p = complexType.createProfile();

      if (p != null)
      {
        profiler.combine(p);
      }
    } 
    
    return profiler.createID();
  }

  /**
   * Converts this element to an NSField using the caller's builder. When the result is a record
   * and the type is complex, it appends one field per attribute and then one field per
   * non-wildcard particle of the flattened content model, in model order. A child with no type
   * becomes a string field, a simple-typed child becomes a string field that carries a cloned
   * simple type, and a complex child recurses. The particle's repeatable and required flags set
   * the array dimension and optionality.
   */
  public NSField createRecord(Builder builder, Context context)
  {
    setSchemas(context.getSchemas());
    // SOAP-encoded arrays bypass the normal builder path completely.
    if (useSoapArray())
    {

      return createSoapArrayRecord(builder, context);
    } 


    NSField nsf = builder.build(this, context);


    
    if (nsf != null && nsf.getType() == NSField.FIELD_RECORD)
    {
      NSRecord nsr = (NSRecord)nsf;

      
      ContentType type = getType();


      if (type != null && type.getType() == ContentType.COMPLEX)
      {
        ComplexType complexType = (ComplexType)type;


        Enumeration attributes = complexType.attributes();

        while (attributes.hasMoreElements())
        {
          WmAttribute oneAttr = (WmAttribute)attributes.nextElement();
          nsr.addField(oneAttr.createRecord(builder, context));
        } 


        Model model = complexType.getContentModel();

        if (model != null)
        {
          Flat[] flatModel = model.getFlattenedModel();

          if (flatModel != null)
          {

            for (int i = 0; i < flatModel.length; i++)
            {

              // Wildcard particles have no declaration behind them and produce no field.
              if (!flatModel[i].isAny()) {

                WmElement element = complexType.getElement(flatModel[i].getSymbol());



                if (element != null)
                {




                  // Set before each child is built, so that the context holds the particle of the
                  // child currently being converted.
                  context.setCurrentFlatModel(flatModel[i]);


                  ContentType ct = element.getType();

                  if (ct == null)
                  {
                    NSField fld = new NSField(nsr.getNamespace(), NSRecord.TYPE, element.getName(), NSField.FIELD_STRING, NSField.DIM_SCALAR);



                    // A repeatable particle becomes an array, and an optional particle becomes an
                    // optional field. Otherwise the field stays a required scalar.
                    if (flatModel[i].isRepeatable())
                    {
                      fld.setDimensions(NSField.DIM_ARRAY);
                    }
                    
                    if (!flatModel[i].isRequired())
                    {
                      fld.setOptional(true);
                    }

                    nsr.addField(fld);
                  }
                  else if (ct.getType() == ContentType.SIMPLE)
                  {
                    // Example: if the context maps the element's namespace to prefix "ns" and the
                    // name is "item", the field is named "ns:item" and the pair is recorded as
                    // used. The prefixed form is built from the raw name, not the decoded one.
                    String fn = (context.useNCNameDecoder()) ? NCName.decode(element.getName()) : element.getName();
                    

                    Name tns = element.getQName().getNamespaceName();

                    if (tns != null)
                    {

                      String prefix = context.resolveURIReferenceToPrefix(tns.toString());
                      
                      if (prefix != null)
                      {
                        fn = new StringBuffer(String.valueOf(prefix)).append(":").append(element.getName()).toString();
                        

                        context.addUsedPrefixURIPair(prefix, tns.toString());
                      } 
                    } 
                    
                    NSField fld = new NSField(nsr.getNamespace(), NSRecord.TYPE, fn, NSField.FIELD_STRING, NSField.DIM_SCALAR);

                    SimpleType st = null;
                    try
                    {
                      // If cloning throws, st stays null and the field is added without a content
                      // type.
                      st = SimpleTypeUtil.cloneSmartly(context.getNamespace(), (SimpleType)ct);
                    } catch (Exception e)
                    {}

                    if (flatModel[i].isRepeatable())
                    {
                      
                      fld.setDimensions(NSField.DIM_ARRAY);
                    }



                    // Optionality is set in both directions, so the field reflects only this
                    // particle.
                    if (!flatModel[i].isRequired())
                    {
                      fld.setOptional(true);
                    }
                    else
                    {
                      fld.setOptional(false);
                    } 

                    fld.setNillable(element.isNullable());

                    fld.setContentType(st);

                    Util.setXmlNamespace(fld, tns);

                    nsr.addField(fld);
                  }
                  else
                  {
                    nsr.addField(element.createRecord(builder, context));
                  }
                } 
              } 
            } 
          }


        }

      }

    } 




    return nsf;
  }

  /**
   * Builds the field for a SOAP-encoded array. The dimension comes from the default value of the
   * first proxy attribute that has one. Then each item element decides the field: a simple type
   * gives a typed string field, anyType gives an object field, and any other complex type gives a
   * record filled much like createRecord.
   */
  public NSField createSoapArrayRecord(Builder builder, Context context) {
    NSField nsf = null;
    NSRecord nsr = null;

    ContentType type = null;
    ComplexType complexType = (ComplexType)getType();
    WmAttribute attr = null;
    
    int dim = 1;
    int count = 1;
    int bracketCount = 0;
    Enumeration attributes = complexType.attributes();
    String defaultValue = null;

    // derive the array dimension from the arrayType attribute value
    while (attributes.hasMoreElements()) {
      attr = (WmAttribute)attributes.nextElement();

      if (attr != null && attr.isProxy()) {
        defaultValue = attr.getDefaultValue();
        if (defaultValue != null) {
          char[] ca = defaultValue.toCharArray();

          for (int i = 0; i < ca.length; i++) {
            if (ca[i] == ',') {
              count++;
            } else if (ca[i] == ']') {
              bracketCount++;
            }  }

          break;
        } 
      } } 
    // Example: "xsd:string[,]" gives count 2 and bracketCount 1, so dim is 2. "xsd:string[]" keeps
    // dim at 1. "x[,,]" gives count 3, which adds DIMENSION_OVER_FLOW and leaves dim at 1.
    if (count > 2 || bracketCount > 2) {
      context.addError(ConverterMessageBundle.DIMENSION_OVER_FLOW, new LocalizedMessage(ConverterMessageBundle.class, ConverterMessageBundle.DIMENSION_OVER_FLOW, "", defaultValue));



    }
    else if (count == 2 || bracketCount == 2) {
      dim = 2;
    } 




    char[] ca = null;

    Enumeration elements = complexType.elements();
    
    // With no arrayType default and no item elements, an untyped object field with the computed
    // dimension is built.
    if (defaultValue == null && !elements.hasMoreElements()) {


      ObjectBuilder obuilder = new ObjectBuilder();

      nsf = obuilder.build(this, context);
      nsf.setDimensions(dim);
    } 


    // nsf is reassigned for each item element, so the last element processed decides the result,
    // unless an anyType complex item stops the loop first.
    while (elements.hasMoreElements()) {
      WmElement element = (WmElement)elements.nextElement();
      
      type = element.getType();

      if (type.getType() != ContentType.COMPLEX) {


        if (type.getType() == ContentType.SIMPLE) {


          builder = new FieldBuilder();

          nsf = builder.build(this, context);

          QName qName = ((SimpleType)type).getQName();

          // An anyType item becomes an object field, and a two-dimensional object array is reduced
          // to one dimension.
          if (qName == ANYTYPE_2001 || qName == ANYTYPE_2000) {


            nsf.setType(NSField.FIELD_OBJECT);



            if (dim == 2)
            {

              dim = 1;
            }

            nsf.setDimensions(dim);
          }
          else {
            

            nsf.setContentType(type);

            nsf.setDimensions(dim);
          } 
        }  continue;
      } 



      ComplexType cType = (ComplexType)type;

      String tagTypeName = null;
      if (cType.getQName() != null)
      {
        tagTypeName = cType.getQName().getNCName();
      }
      // A complex anyType item ends the scan at once with an object field.
      if (tagTypeName != null && tagTypeName.equals("anyType")) {


        ObjectBuilder obuilder = new ObjectBuilder();

        nsf = obuilder.build(this, context);
        nsf.setDimensions(dim);
        
        break;
      } 
      
      nsf = builder.build(this, context);
      nsf.setDimensions(dim);
      nsr = (NSRecord)nsf;
      attributes = cType.attributes();
      
      while (attributes.hasMoreElements()) {
        WmAttribute oneAttr = (WmAttribute)attributes.nextElement();
        nsr.addField(oneAttr.createRecord(builder, context));
      } 
      
      Model model = cType.getContentModel();




      if (model != null) {
        Flat[] flatModel = model.getFlattenedModel();


        if (flatModel != null) {
          
          for (int i = 0; i < flatModel.length; i++) {

            if (!flatModel[i].isAny()) {
              WmElement we = cType.getElement(flatModel[i].getSymbol());
            

              if (we != null) {

                context.setCurrentFlatModel(flatModel[i]);


                ContentType ct = we.getType();
                // Simple children here are named without a namespace prefix and stay scalar
                // whatever the particle's repeat flag says.
                if (ct.getType() == ContentType.SIMPLE) {


                  String fieldName = we.getName();

                  if (context.useNCNameDecoder()) {
                    fieldName = NCName.decode(fieldName);
                  }
                  NSField fld = new NSField(nsr.getNamespace(), NSRecord.TYPE, fieldName, NSField.FIELD_STRING, NSField.DIM_SCALAR);



                  
                  SimpleType st = null;
                  try {
                    st = SimpleTypeUtil.cloneSmartly(context.getNamespace(), (SimpleType)ct);
                  } catch (Exception e) {}


                  Util.setXmlNamespace(fld, we.getQName().getNamespaceName());
                  fld.setContentType(st);
                  
                  if (!flatModel[i].isRequired()) {
                    fld.setOptional(true);
                  } else {
                    fld.setOptional(false);
                  }  fld.setNillable(we.isNullable());
                  nsr.addField(fld);
                } else {
                  nsr.addField(we.createRecord(builder, context));
                }  } 
            } 
          } 
        }
      }  }  return nsf;
  }
  
  /**
   * Closes the verbose trace. It lists the attribute QNames, then the errors from
   * retrieveErrorSnapshot (validate bookmarks the workspace before the trace starts), then a
   * verdict that is INVALID exactly when that snapshot is non-null.
   */
  private static final void finishSpittingOut(NodeWorkspace workspace) {
    StringBuffer sb = workspace.sb;
    
    if (workspace.attrNames != null) {
      sb.append("QNames of AIIs in [attributes]: ");
      
      for (int i = 0; i < workspace.attrNames.length; i++) {
        sb.append(new StringBuffer("[").append(i).append("] {").append(workspace.attrNames[i].getNamespace()).append("} ").append(workspace.attrNames[i].getNCName()).append(' ').toString());
      }
      


      sb.append('\n');
      sb.append('\n');
    } 

    boolean valid = true;

    IData[] errors = workspace.retrieveErrorSnapshot();
    
    if (errors != null) {
      valid = false;
      
      sb.append("x-x-x-x-x-x-errors\n");




      for (int i = 0; i < errors.length; i++) {
        sb.append(new StringBuffer(String.valueOf(errors[i].toString())).append('\n').toString());
      }
      
      sb.append('\n');
      sb.append('\n');
    } 

    
    sb.append(new StringBuffer("=== ").append(valid ? "VALID" : "INVALID").append('\n').toString());
    sb.append("### -- END EII Visit -- \n\n\n");
  }


  public IData getAsData()
  {
    // Adds this class's keys to the WmTag map. The kind name is always written, the abstract,
    // nullable and nillable flags only when true, and equivClass as an IData array or null.
    // setFromData reads the same keys back.
    IData val = super.getAsData();
    IDataCursor ic = val.getCursor();

    
    ic.insertAfter("internalType", _internalTypeEnum.getString(_internalType, "unknown"));

    if (_isAbstract)
    {
      ic.insertAfter("abstract", "true");
    }

    ic.insertAfter("equivClass", toIDataArray(_substitutableFor));

    if (_nullable)
    {
      ic.insertAfter("nullable", "true");
    }

    if (_nillable)
    {
      ic.insertAfter("nillable", "true");
    }

    ic.destroy();

    return val;
  }

  public HashSet getSubstitutableFor()
  {
    return _substitutableFor;
  }

  public Values getValues()
  {
    // Values counterpart of getAsData. A false flag becomes null, and these entries are merged
    // onto the WmTag values.
    Object[][] o = {
      { "internalType", _internalTypeEnum.getString(_internalType, "unknown") }, 
      { "abstract", _isAbstract ? "true" : null }, 
      { "equivClass", toArray(_substitutableFor) }, 
      { "nullable", _nullable ? "true" : null }, 
      { "nillable", _nillable ? "true" : null } };


    return super.getValues().copyFrom(new Values(o));
  }

  public boolean isAbstract()
  {
    return _isAbstract;
  }

  public boolean isNullable()
  {
    return _nullable;
  }

  /**
   * Adds the complex type's attribute fields and particle fields to a record that already exists.
   * Every child element recurses through createRecord, without the string-field shortcuts that
   * createRecord applies to untyped and simple children.
   */
  protected void populate(NSRecord nsr, Builder builder, Context context)
  {
    ContentType type = getType();


    if (type != null && type.getType() == ContentType.COMPLEX) {
      ComplexType complexType = (ComplexType)type;


      Enumeration attributes = complexType.attributes();

      while (attributes.hasMoreElements()) {
        WmAttribute oneAttr = (WmAttribute)attributes.nextElement();
        nsr.addField(oneAttr.createRecord(builder, context));
      } 


      Model model = complexType.getContentModel();

      if (model != null) {
        Flat[] flatModel = model.getFlattenedModel();
        if (flatModel != null) {

          for (int i = 0; i < flatModel.length; i++) {
            if (!flatModel[i].isAny()) {
              WmElement element = complexType.getElement(flatModel[i].getSymbol());



              if (element != null) {

                context.setCurrentFlatModel(flatModel[i]);
 
                nsr.addField(element.createRecord(builder, context));
              } 
            } 
          } 
        }
      } 
    } 
  }

  public void setAbstract(boolean isAbstract)
  {
    _isAbstract = isAbstract;
  }

  /**
   * Restores state from an IData map. A missing flag resets to false and a missing equivClass
   * clears the set, so reloading replaces the old flags. An equivClass that is present, either one
   * IData or an array of them, is added to any existing set rather than replacing it. An
   * unrecognised kind name becomes 10.
   */
  public void setFromData(IData values)
  {
    super.setFromData(values);

    IDataCursor ic = values.getCursor();

    _internalType = _internalTypeEnum.getInt(IDataUtil.getString(ic, "internalType"), 10);


    if (ic.first("abstract"))
    {
      _isAbstract = IDataUtil.getBoolean(ic);
    }
    else
    {
      _isAbstract = false;
    }

    if (ic.first("nullable"))
    {
      _nullable = IDataUtil.getBoolean(ic);
    }
    else
    {
      _nullable = false;
    }

    if (ic.first("nillable"))
    {
      _nillable = IDataUtil.getBoolean(ic);
    }
    else
    {
      _nillable = false;
    }

    Object in = IDataUtil.get(ic, "equivClass");

    if (in != null)
    {
      if (_substitutableFor == null)
      {
        _substitutableFor = new HashSet();
      }

      if (in instanceof Object[])
      {
        Object[] inArray = (Object[])in;

        for (int i = 0; i < inArray.length; i++)
        {
          _substitutableFor.add(QName.create((IData)inArray[i]));
        }
      }
      else
      {
        _substitutableFor.add(QName.create((IData)in));
      }

    }
    else
    {
      _substitutableFor = null;
    }

    ic.destroy();
  }

  public void setNullable(boolean nullable)
  {
    _nullable = nullable;
  }

  public void setSubstitutableFor(HashSet substitutableFor)
  {
    _substitutableFor = substitutableFor;
  }

  /**
   * The only place here that updates _isSimpleType. Assigning _type directly leaves the flag
   * unchanged.
   */
  public void setType(ContentType type)
  {
    super.setType(type);

    if (_type != null && _type.getType() == ContentType.SIMPLE)
    {
      _isSimpleType = true;
    }
    else
    {
      _isSimpleType = false;
    }
  }

  /**
   * Values counterpart of setFromData. The flags are read with getBoolean whether or not they are
   * present, and equivClass entries are decoded from Values instead of IData.
   */
  public void setValues(Values values)
  {
    super.setValues(values);

    _internalType = _internalTypeEnum.getInt(values.getString("internalType"), 10);



    _isAbstract = values.getBoolean("abstract");
    _nullable = values.getBoolean("nullable");
    _nillable = values.getBoolean("nillable");

    Object in = values.get("equivClass");

    if (in != null)
    {
      if (_substitutableFor == null)
      {
        _substitutableFor = new HashSet();
      }

      if (in instanceof Object[])
      {
        Object[] inArray = (Object[])in;

        for (int i = 0; i < inArray.length; i++)
        {
          _substitutableFor.add(QName.create((Values)inArray[i]));
        }
      }
      else
      {
        _substitutableFor.add(QName.create((Values)in));
      }
    }
    else
    {
      _substitutableFor = null;
    }
  }
  /**
   * Opens the verbose trace for one element. It writes the element's namespace and local name, the
   * child element QNames and each text chunk, all taken from the workspace.
   */
  private static final void startSpittingOut(ElementNode node, NodeWorkspace workspace) {
    StringBuffer sb = workspace.sb;
    
    sb.append("### -- EII Visit -- \n");
    sb.append(new StringBuffer("{").append(node.getNamespaceUri()).append("} ").append(node.getLocalName()).append('\n').toString());
    
    sb.append('\n');
    
    if (workspace.childNames != null) {
      sb.append("QNames of EIIs in [children]: ");




      for (int i = 0; i < workspace.childNames.length; i++) {
        sb.append(new StringBuffer("[").append(i).append("] {").append(workspace.childNames[i].getNamespace()).append("} ").append(workspace.childNames[i].getNCName()).append(' ').toString());
      }
      


      sb.append('\n');
      sb.append('\n');
    } 


    if (workspace.tNodes != null) {

      sb.append("Chunks of CII: ");

      for (int j = 0; j < workspace.tNodes.length; j++)
      {
        sb.append(new StringBuffer("[").append(j).append("]").append(workspace.tNodes[j].getText()).append(' ').toString());
      }


      sb.append('\n');
      sb.append('\n');
    } 
  }
  
  /**
   * Encodes each member through ValuesCodable, in the set's iteration order. Every member must
   * implement it or the cast fails. A null set gives null.
   */
  private static final Values[] toArray(HashSet set) {
    if (set == null) {
      return null;
    }
    
    Values[] valArray = new Values[set.size()];
    
    Iterator it = set.iterator();
    int i = 0;
    
    while (it.hasNext())
    {
      valArray[i] = ((ValuesCodable)it.next()).getValues();
      
      i++;
    } 
    
    return valArray;
  }

  /**
   * IData version of toArray. Members must implement IDataPortable, and a null set gives null.
   */
  private static final IData[] toIDataArray(HashSet set)
  {
    if (set == null)
    {
      return null;
    }

    IData[] valArray = new IData[set.size()];

    Iterator it = set.iterator();
    int i = 0;

    while (it.hasNext())
    {
      valArray[i] = ((IDataPortable)it.next()).getAsData();

      i++;
    }

    return valArray;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append(new StringBuffer(" internalType = ").append(_internalTypeEnum.getString(_internalType, "unknown")).append(';').toString());

    return sb.toString();
  }

  /**
   * Returns true when the element's complex type derives from the SOAP encoding Array type. If the
   * type records no hierarchy, it instead checks whether the type declares the arrayType
   * attribute. Simple and absent types always give false.
   */
  public final boolean useSoapArray() {

    ContentType type = getType();

    if (type != null && type.getType() == ContentType.COMPLEX) {


      ComplexType ct = (ComplexType)type;

      HashSet typeHeirarchy = ct.getTypeHeirarchy();

      if (typeHeirarchy == null)
      {

        return (ct.getAttribute(SOAP_ARRAY_TYPE) != null);
      }



      Object[] heirarchy = typeHeirarchy.toArray();



      // Scans from the last entry back. Any match returns at once, so the direction does not
      // change the result.
      for (int i = heirarchy.length - 1; i > -1; i--) {


        QName baseType = (QName)heirarchy[i];

        if (baseType == SOAP_ARRAY)
        {
          return true;
        }
      } 



      return false;
    } 



    return false;
  }

  
  /**
   * Attribute visits need no element-level check, so this does nothing.
   */
  public void validate(Attribute attr, NodeWorkspace workspace, String baseLocationPath) {}
  
  /**
   * Validates one element instance. It returns at once if the workspace is already complete. An
   * abstract declaration reports NV-016 and stops. Otherwise it checks xsi:nil and then the
   * content, bracketed by the verbose trace when that is on. A complex type receives the location
   * path extended by this element, so "/order" becomes "/order/item", while the simple path keeps
   * the base path.
   */
  public void validate(ElementNode node, NodeWorkspace workspace, String baseLocationPath) {
    if (workspace.completed) {
      return;
    }
    
    if (isAbstract()) {
      workspace.addError(baseLocationPath, _ncName, "NV-016", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_ABSTRACT_ELEMENT, null, getName()));
      







      return;
    } 
    
    if (workspace.verbose) {
      workspace.bookmark();
      
      startSpittingOut(node, workspace);
    } 
    

    // Must run before the content check, because it sets _validatNillValue, which the simple-type
    // path reads.
    validateNillable(node, workspace, baseLocationPath);
    
    if (_isSimpleType) {
      validateUsingSimpleType(node, workspace, baseLocationPath);
    } else if (_type != null) {
      ((ComplexType)_type).validate(node, workspace, new StringBuffer(String.valueOf(baseLocationPath)).append("/").append(_ncName).toString());
    } 
    
    if (workspace.verbose) {
      finishSpittingOut(workspace);
    }
  }
  
  /**
   * Reads xsi:nil. On a nullable element, "true" or "1" marks the element nil and reports NV-021
   * if it has text; any value other than those and "false" or "0" reports NV-020. On a
   * non-nullable element, any xsi:nil, even "false", reports NV-019.
   */
  private void validateNillable(ElementNode node, NodeWorkspace workspace, String baseLocationPath) {
    String nil = node.getAttributeValue(com.wm.util.Name.create("http://www.w3.org/2001/XMLSchema-instance"), com.wm.util.Name.create("nil"));

    _validatNillValue = true;
    
    if (isNullable()) {
      if (nil != null) {
        if (nil.equals("true") || nil.equals("1"))
        {
          String text = null;
          try {
            // If the text cannot be read, it counts as absent and NV-021 is not raised.
            text = node.getText();
          } catch (WMDocumentException e) {}


          if (text != null && !text.equals(""))
          {
            workspace.addError(baseLocationPath, _ncName, "NV-021", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_NO_CHAR_OR_CHILD, null, getName()));
          }





          _validatNillValue = false;
        } else if (!nil.equals("false") && !nil.equals("0"))
        {
          workspace.addError(baseLocationPath, _ncName, "NV-020", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_INVALID_NIL_VALUE, null, getName()));
        } 
      } 
    } else if (nil != null) {
      workspace.addError(baseLocationPath, _ncName, "NV-019", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_NIL_SHOULD_NOT_EXIST, null, getName()));
      






    } 
  }
  
  /**
   * Applies xsi:type, when present, before simple validation. It is accepted only if the declared
   * type is a proxy (NV-017 otherwise), and an unresolvable name gives NV-013. A name equal to the
   * declared one validates as declared. Otherwise the named type is looked up as a simple type and
   * then as a complex type (NV-011 if neither exists). It is used only when validly derived from
   * the declared type (NV-014 otherwise).
   */
  private void validateUsingSimpleType(ElementNode node, NodeWorkspace workspace, String baseLocationPath) {
    String typeRef = Util.retrieveXSIType(node);
    TypeDef nominatedType = null;
    SimpleType declaredType = (SimpleType)getType();
    
    if (typeRef != null) {

      if (!declaredType.isProxy()) {
        workspace.addError(baseLocationPath, getName(), "NV-017", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_INCORRECT_XSITYPE, null, typeRef));






        return;
      } 
      
      QName typeName = null;
      
      try {
        typeName = QName.computeQName(typeRef, node);
      }
      catch (Exception e) {
        workspace.addError(baseLocationPath, getName(), "NV-013", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_UNABLE_TO_RESOLVE, null, typeRef));






        return;
      } 
      
      QName declaredTypeName = declaredType.getQName();
      
      if (declaredTypeName.equals(typeName)) {

        validateUsingSimpleType(node, workspace, baseLocationPath, declaredType);


        return;
      } 

      
      // The element's namespace is passed to the reference factory. An unqualified element falls
      // back to the type's own namespace.
      Name nsuri = node.getNamespaceUri();
      
      if (nsuri == null) {
        nsuri = typeName.getNamespaceName();
      }
      
      // try a simple type first, then fall back to a complex type reference
      nominatedType = DatatypeFactory.createReference(nsuri, typeName);
      // The owner must be set before targetExists, so that the lookup searches this element's
      // schema.
      nominatedType.setOwner(_owner);
      
      if (!nominatedType.targetExists()) {
        nominatedType = WmComplexType.create(typeName);

        nominatedType.setOwner(getOwner());
        
        if (!((WmComplexTypeRef)nominatedType).targetExists()) {
          workspace.addError(baseLocationPath, getName(), "NV-011", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_LOST_TYPE_DEF, null));






          return;
        } 

      } 




      
      if (nominatedType.isValidlyDerivedFrom(declaredTypeName)) {
        
        if (nominatedType.getType() == ContentType.SIMPLE) {
          validateUsingSimpleType(node, workspace, baseLocationPath, (SimpleType)nominatedType);
        } else {

          ((ComplexType)nominatedType).validate(node, workspace, new StringBuffer(String.valueOf(baseLocationPath)).append("/").append(_ncName).toString());
        } 
      } else {

        // The message shows both names as local name followed by the namespace in braces, such as
        // "price {ns}", with the nominated type first.
        String sub1 = new StringBuffer(String.valueOf(typeName.getNCName())).append(" {").append(typeName.getNamespace()).append("}").toString();
        
        String sub2 = new StringBuffer(String.valueOf(declaredTypeName.getNCName())).append(" {").append(declaredTypeName.getNamespace()).append("}").toString();
        
        Object[] subs = new Object[2];
        subs[0] = sub1;
        subs[1] = sub2;
        
        workspace.addError(baseLocationPath, getName(), "NV-014", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_TYPE_DERIVATION_NOK, null, subs));
      } 
    } else
    {

      validateUsingSimpleType(node, workspace, baseLocationPath, declaredType);
    } 
  }
  
  /**
   * Checks content against the given simple type. Child elements give NV-005. No text at all
   * validates the empty string unless xsi:nil made the element nil. Non-empty text must equal
   * _fixed when that is set (NV-008) before the type check runs. Empty text on an augmentable
   * element is filled by augment. ignoreContent skips only the type checks.
   */
  private void validateUsingSimpleType(ElementNode node, NodeWorkspace workspace, String baseLocationPath, SimpleType type) {
    if (workspace.childNames != null) {
      workspace.addError(baseLocationPath, getName(), "NV-005", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_EIIS_FOUND, null));






    } 
    





    TextNode[] tNodes = workspace.tNodes;
    
    if (tNodes == null) {
      if (_validatNillValue)
      {






        if (!workspace.ignoreContent) {
          // The type validator reads the location from the workspace, so both fields are set
          // immediately before each call.
          workspace.baseLocationPath = baseLocationPath;
          workspace.relativeLocationPath = getName();
          type.validate("", workspace);
        } 
      }
      
    } else {
      // All text chunks are combined, so the fixed value and the type check see the whole content,
      // not only the first chunk.
      String data = Util.compose(tNodes);
      
      if (data.length() > 0) {
        if (_fixed != null && !data.equals(_fixed)) {
          workspace.addError(baseLocationPath, getName(), "NV-008", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_INVALID_CII, null));







        } else if (!workspace.ignoreContent) {
          workspace.baseLocationPath = baseLocationPath;
          workspace.relativeLocationPath = getName();
          type.validate(data, workspace);
        } 
      } else if (isAugmentable()) {
        augment(node, workspace);
      } 
    } 
    
    if (workspace.completed) {
      return;
    }
    

    





    if (workspace.completed) {
      return;
    }
    
    // only reserved attributes are allowed on a simple-typed element
    for (Attribute attribute = node.getFirstAttribute(); attribute != null && !workspace.completed; attribute = attribute.getNext()) {
      QName name = QName.create(attribute.getNamespaceUri(), attribute.getLocalName());
      
      if (!Reserve.current().contains(name)) {
        // Stops at the first offending attribute, so at most one NV-004 is added per element.
        workspace.addError(baseLocationPath, _ncName, "NV-004", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_AIIS_FOUND, null));

        break;
      }
    } 
  }
}
