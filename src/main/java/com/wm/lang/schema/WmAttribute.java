/*
 * Models an attribute declaration in a schema as a tag of tag type 2. It carries a required flag,
 * a usage-specified flag, a WSDL array-type flag and an internal kind: instance, reference, any or
 * unknown. The static create reads that kind from IData and builds the matching subclass.
 * getAsData, getValues and setFromData, setValues carry the required flag and kind between IData
 * and Values. validate checks an XML attribute's value against the fixed value or the simple type
 * and reports to a NodeWorkspace.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.conv.Profiler;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.ElementNode;
import com.wm.util.IntEnum;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class WmAttribute extends WmTag implements ValuesCodable, Showable
{
   private static final boolean debug = false;
   
   boolean _required, _usageSpecified;
   int     _internalType;
   boolean _wsdlArrayType;
   static final int ATTRIBUTE_INSTANCE = 1;
   static final int ATTRIBUTE_REFERENCE = 2;
   static final int ATTRIBUTE_ANY = 3;   
   static final int ATTRIBUTE_UNKNOWN = 10;

   /**
    * Maps the kind names to their int codes in both directions. Reads fall back to
    * ATTRIBUTE_UNKNOWN when a name is missing or not recognized, and writes fall back to
    * "unknown".
    */
   final static IntEnum _internalTypeEnum = new IntEnum(0);
   static {
      _internalTypeEnum.addInt("instance", ATTRIBUTE_INSTANCE);  // default
      _internalTypeEnum.addInt("reference", ATTRIBUTE_REFERENCE);
      _internalTypeEnum.addInt("any", ATTRIBUTE_ANY);
      _internalTypeEnum.addInt("unknown", ATTRIBUTE_UNKNOWN);
   };

   public static final String KEY_ATTR_REQUIRED     = "required";
   public static final String KEY_ATTR_INTERNALTYPE = "internalType";

   public WmAttribute()
   {
      super();
      // Tag type 2 marks this tag as an attribute, and a new attribute starts out as a plain
      // instance.
      setTagType(2);
      _internalType = ATTRIBUTE_INSTANCE;
   }

   public WmAttribute(Schema schema, IData values)
   {
      super(schema, values);
   }

   public WmAttribute(String name)
   {
      super(name);
      setTagType(2);
      _internalType = ATTRIBUTE_INSTANCE;
   }
   
   protected WmAttribute(String name, int type)
   {
      this(name);
      _internalType = type;
   }

   public WmAttribute(String name, boolean required, String def, String fixed, ContentType ct)
   {
      super(name, 2, def, fixed, ct);
      _required = required;
      _internalType = ATTRIBUTE_INSTANCE;
   }
   
   public void augment(ElementNode dom, NodeWorkspace ws)
   {      
      QName q = getQName();
         
      try
      {
         // Adds the attribute to the DOM node under its qualified name, with the value from
         // getCII(). Any exception is caught and dropped, so augment never throws.
         dom.assignAttribute(Name.create(q.getNamespace()), Name.create(q.getNCName()), getCII());
      } 
      catch (Exception e)
      {
         
      }
   }
    
   /**
    * Chooses the class from the internalType key. A missing or unrecognized kind maps to
    * ATTRIBUTE_UNKNOWN, which falls to the default case and returns null, so callers must handle
    * null.
    */
   public static final WmAttribute create(Schema schema, IData values)
   {      
      IDataCursor idc = values.getCursor();
      int type = _internalTypeEnum.getInt(IDataUtil.getString(idc, KEY_ATTR_INTERNALTYPE), ATTRIBUTE_UNKNOWN);
      idc.destroy();
      
      switch(type)
      {
         case ATTRIBUTE_INSTANCE:
            return new WmAttribute(schema, values);
         case ATTRIBUTE_REFERENCE:
            return new WmAttributeRef(schema, values);
         case ATTRIBUTE_ANY:
            return new AnyAttribute(schema, values);
         default:
            return null;
      }
   }
   
   public static final WmAttribute create(String name)
   {
      return new WmAttribute(name);
   }

   /**
    * The profile always marks an attribute and adds the simple-type flag only when a type is set.
    */
   public Integer createID()
   {
      Profiler p =  Profiler.create();
      p.setAttributeFlag();
      if (getType() != null)
         p.setHasSimpleType();
      return p.createID();
   }
   
   public NSField createRecord(Builder builder, Context context)
   {
      // The context's schemas are stored on this attribute before the builder turns it into an
      // NSField.
      setSchemas(context.getSchemas());
      return builder.build(this, context);      
   }

   /**
    * Delegates to the one-argument equals, so the fixed argument does not change the result.
    */
   boolean equals(Object that, boolean fixed)
   {
      return super.equals(that); 
   }
   
   public IData getAsData()
   {
      IData values = super.getAsData();     
      IDataCursor idc = values.getCursor();
      // The required flag is written as the string "true" or "false", and the kind by name, which
      // is the form setFromData reads back.
      idc.insertAfter(KEY_ATTR_REQUIRED, _required ? "true" : "false");
      idc.insertAfter(KEY_ATTR_INTERNALTYPE, _internalTypeEnum.getString(_internalType, "unknown"));
      idc.destroy();      
      return values;
   }

   public int getInternalType()
   {
      return _internalType;
   }
   
   public Values getValues()
   {
      Object[][] o = {{KEY_ATTR_REQUIRED, _required ? "true" : "false"},
                      {KEY_ATTR_INTERNALTYPE, _internalTypeEnum.getString(_internalType, "unknown")}};
      // Overlays the required and internalType keys on the parent's Values. getView below adds
      // only required.
      return super.getValues().copyFrom(new Values(o));
   }

   public Values getView()
   {
      Object[][] o = {{KEY_ATTR_REQUIRED, _required ? "true" : "false"}};
      return super.getView().copyFrom(new Values(o));
   }

   public boolean isRequired()
   {
      return _required;
   }
   
   public boolean isUsageSpecified()
   {
      return _usageSpecified;
   }

   boolean isWildCard()
   {
      return false;
   }
   
   public void setFromData(IData values)
   {
      super.setFromData(values);
      
      IDataCursor idc = values.getCursor();
      String required = IDataUtil.getString(idc, KEY_ATTR_REQUIRED);
      // Only a case-insensitive "true" sets required; a missing or other value clears it.
      _required = (required != null && required.equalsIgnoreCase("true"));
      _internalType = _internalTypeEnum.getInt(IDataUtil.getString(idc, KEY_ATTR_INTERNALTYPE), ATTRIBUTE_UNKNOWN);
      idc.destroy();      
   }
   
   public void setRequired(boolean required)
   {
      _required = required;
   }

   public void setType(ContentType type)
   {
      // Complex types are ignored without an error, so an attribute keeps whatever simple type it
      // had.
      if (type.getType() == ContentType.COMPLEX)
         return;
      super.setType(type);
   }

   public void setUsageSpecified()
   {
      _usageSpecified = true;
   }
   
   public void setUseWsdlArrayType(boolean tf)
   {
      _wsdlArrayType = tf;
   }
   
   public void setValues(Values values)
   {
      super.setValues(values);
          
      String s;
      s = values.getString(KEY_ATTR_REQUIRED);
      _required = (s == null ? false : s.equalsIgnoreCase("true"));
      s = values.getString(KEY_ATTR_INTERNALTYPE);
      _internalType = _internalTypeEnum.getInt(s, ATTRIBUTE_UNKNOWN);
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer(super.toString());
      sb.append(new StringBuffer(" required = ").append(_required).toString());
      sb.append(new StringBuffer(" internalType = ").append(_internalTypeEnum.getString(_internalType, "unknown")).append(';').toString());
      
      return sb.toString();
   }
   
   public boolean useWsdlArrayType()
   {
      return _wsdlArrayType;
   }

   public void validate(Attribute attr, NodeWorkspace ws, String baseLocationPath)
   {
      if (ws.completed)
         return;
                  
      String fixed = getFixedValue();
      SimpleType st = (SimpleType) getType();
       
      if (fixed != null)
      {
         if (!attr.getValue().equals(fixed))
         {
            ws.addError(baseLocationPath, new StringBuffer("@").append(getName()).toString(), "NV-008", 
                        new LocalizedMessage(ValidationMessageBundle.class, 
                              ValidationMessageBundle.MESSAGE_INVALID_CII, null));
         }
      }
      else if (!ws.ignoreContent && st != null)
      {
         // The location is passed to the simple type's check through shared workspace fields, as
         // the values validator also does.
         ws.baseLocationPath = baseLocationPath;
         ws.relativeLocationPath = new StringBuffer("@").append(getName()).toString();
         st.validate(attr.getValue(), ws);
      }
   }

   public void validate(ElementNode node, NodeWorkspace ws, String relativeLocationPath)
   {
   }
   
}
