/*
 * Checks an IData instance against an NSRecord schema and gathers every error into a shared
 * ValuesWorkspace, stopping early once the workspace reports completed. The public validate walks
 * the record's field nodes and finds each field's value by name, reusing the cursor to reach the
 * right occurrence when a name is declared more than once. Nested records are checked by recursion
 * with a growing slash-separated location path. The value is then checked for nulls, dimension,
 * type and Java wrapper class, and strings have their content checked. For closed records, any key
 * that no field declares is reported at the end.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.JavaWrapperType;
import com.wm.util.LocalizedMessage;
import com.wm.util.coder.IDataCodable;
import com.wm.util.pluggable.WmIDataList;

public class ValuesValidator extends Validator
{
   /**
    * Value categories returned by findType; validate compares them directly with the field's type
    * code from nsf.getType(), and TYPE_NULL returns before that comparison.
    */
   final static int TYPE_UNKNOWN          = 3; 
   final static int TYPE_NULL             = -1; 
   final static int TYPE_STRING           = 1; 
   final static int TYPE_VALUES           = 2; 

   /**
    * Array nesting depth from findDim, compared directly with nsf.getDimensions(), so scalar, list
    * and table share one numbering with the schema.
    */
   final static int DIM_SCALAR            = 0;
   final static int DIM_ARRAY             = 1;
   final static int DIM_TABLE             = 2;

   /**
    * Error codes passed to _workspace.addError next to each localized message.
    */
   private static final String CODE_MISSING_OBJECT = "VV-001";
   private static final String CODE_ORPHAN_OBJECT = "VV-002";
   private static final String CODE_DIMENSION_MISMATCH = "VV-003";
   private static final String CODE_TYPE_MISMATCH = "VV-004";
   private static final String CODE_TAG_IS_ABSENT = "VV-005";
   private static final String CODE_VALUE_IS_NULL = "VV-006";   
   
   private static final String MESSAGE_MISSING_OBJECT = "Missing Object";
   private static final String MESSAGE_ORPHAN_OBJECT = "Undefined Object found";
   private static final String MESSAGE_DIMENSION_MISMATCH = "Dimension mismatch";
   private static final String MESSAGE_TYPE_MISMATCH = "Type mismatch";
   private static final String MESSAGE_TAG_IS_ABSENT = "Field is absent, field must exist";
   private static final String MESSAGE_VALUE_IS_NULL = "Value cannot be null, allow null value=false";
   private static final String MESSAGE_ARRAY_EXPECTED = ", List expected";
   private static final String MESSAGE_SCALAR_EXPECTED = ", Single item expected";
   private static final String MESSAGE_TABLE_EXPECTED = ", Table expected";
   private static final String MESSAGE_STRING_EXPECTED = ", String expected";
   private static final String MESSAGE_VALUES_EXPECTED = ", Record expected";
   private static final String MESSAGE_OBJECT_EXPECTED = ", Object expected";

   /**
    * Schema record that the public validate() checks the workspace's top IData against.
    */
   NSRecord _nsr;
   public ValuesValidator(IData rtObject, NSRecord nsr)
   {
      // The workspace holds the instance, the error list and the valid, completed and
      // ignoreContent flags that every method here reads.
      _workspace = new ValuesWorkspace(rtObject);
      _nsr = nsr;
   }

   
   private static int findDim(Object v)
   {
      // Object[][] is tested first because a two-dimensional array is also an Object[]; primitive
      // arrays such as byte[] are neither, so they count as scalars.
      if (v instanceof Object[][])
         return DIM_TABLE;
      else if (v instanceof Object[])
         return DIM_ARRAY;
      else
         return DIM_SCALAR;
   }
   private static int findType(Object v)
   {
      // String[] and String[][] both map to TYPE_STRING, and IData[] maps to TYPE_VALUES, so the
      // category ignores dimension; findDim supplies that separately.
      if (v == null)
         return TYPE_NULL;
      else if (v instanceof String || v instanceof String[] || v instanceof String[][])
         return TYPE_STRING;
      else if (v instanceof IData || v instanceof IData[])
         return TYPE_VALUES;
      else
         return TYPE_UNKNOWN;
   }
   
   /**
    * Gives the class that a wrapper type is compared against: the element class for arrays, found
    * by recursing into the first non-null element. For example, an Integer[][] whose first row is
    * null but whose second row holds an Integer yields Integer.class.
    */
   private static Class getObjectClass(Object obj)
   {
      Class cls = obj.getClass();
      // byte[] is returned as it is rather than being looked into element by element.
      if (cls == byte[].class)
         return cls;
      
      if (cls.isArray())
      {
         // for an Object[], return the class of the first non null
         // element (arrays are homogeneous)
         Object[] arr = (Object[]) obj;            
         for (int n = 0; n < arr.length; n++)
         {
            if (arr[n] != null)
               return getObjectClass(arr[n]);
         }
         // return empty array class
         return cls.getComponentType();
      }
      return cls;
   }
   
   /**
    * Casts by dim, which the caller passes as the value's own dimension, and gives each string its
    * own relative path, such as zip for a scalar, zip[3] for a list item or grid[1][2] for a table
    * cell.
    */
   private void requestContentValidation(Object v, int dim, NSField nsf, String baseLocationPath)
   {
      if (dim == DIM_SCALAR)
         validateContent((String)v, nsf, baseLocationPath, nsf.getName());
      else if (dim == DIM_ARRAY)
      {
         String[] strs = (String[])v;
         String name = nsf.getName();
         for (int n = 0; n < strs.length; n++)
         {
            // Stops as soon as the workspace marks itself completed, so no more content errors are
            // added after that point.
            if (_workspace.completed)
               break;
            validateContent(strs[n], nsf, baseLocationPath, new StringBuffer(String.valueOf(name)).append("[").append(n).append("]").toString());
         }
      }
      else if (dim == DIM_TABLE)
      {
         String[][] ss = (String[][])v;
         String name = nsf.getName();
         for (int n = 0; n < ss.length && !_workspace.completed; n++)
         {
            for (int m = 0; m < ss[n].length && !_workspace.completed; m++)
            {
               validateContent(ss[n][m], nsf, baseLocationPath, new StringBuffer(String.valueOf(name)).append("[").append(n).append("][").append(m).append("]").toString());
            }
         }         
      }
   }
   
   /**
    * Entry point. It checks the instance recursively from the top with an empty base path, then
    * packs the workspace's valid flag and errors into the result IData.
    */
   public IData validate()
   {
      validate( ((ValuesWorkspace) _workspace).top, _nsr, "");
      return Validator.createResult(_workspace.valid, _workspace.getErrors(), null);
   }
   
   private void validate(IData top, NSRecord nsr, String baseLocationPath)
   {
      if (_workspace.completed)
         return;
   
      // Each field node is looked up in the instance by its name. Names seen here are collected in
      // set so that validateOpenness can flag the undeclared keys of a closed record.
      NSField[] nsfs = nsr.getFieldNodes();
      
      HashSet set = null;
      boolean isClosed = nsr.isClosed();
      boolean found = false;

      if (isClosed)
      {  
         // An empty closed record still gets a set, so validateOpenness reports every key it
         // holds.
         if (nsfs.length > 0)
            set = new HashSet(nsfs.length);
         else
            set = new HashSet(1);
      }
      
      IDataCursor idc = top.getCursor();
      for (int n = 0; n < nsfs.length && !_workspace.completed; n++)
      {
         boolean continueLoop = false;

         NSField nsf = nsfs[n];
         String nodeName = nsf.getName();
   
         found = idc.first(nodeName);
         if (found)
         {
            // The cursor is reset and then stepped forward to the count-th key with this name. For
            // fields [a, b, a] at n = 2, count is 2, so the second "a" key is read and its path
            // suffix is "(2)".
            idc.home();
   
            int count = 0;
            for (int m = 0; m <= n; m++)   // need to advance to position of n
               if (nsfs[m].getName().equals(nodeName))
                  count++;
   
            String countString;
            if (count > 1)
            {
               countString = new StringBuffer("(").append(Integer.toString(count)).append(")").toString();
            }
            else
               countString = "";
            
            // If the instance has fewer keys with this name than the schema declares, a required
            // field gets VV-005 and is skipped. An optional field only leaves the loop.
            while (count > 0)
            {
               if (idc.next(nodeName))
                  count--;
               else
               {   // count could be > 0 here (if it had 2 local element refs, only 1 in top)
               // could be optional
                  if (!nsf.isOptional())
                  {
                     _workspace.addError(baseLocationPath, nsf.getName(), CODE_TAG_IS_ABSENT,
                                      new LocalizedMessage(ValidationMessageBundle.class, 
                                            ValidationMessageBundle.MESSAGE_TAG_IS_ABSENT, null));
                     continueLoop = true;
                  }
                  break;
               }
            }
            
            if (continueLoop)
               continue;
            
            Object v = idc.getValue();
            // List and codable wrappers are unwrapped to their IData form first, so findType and
            // findDim see plain IData or arrays.
            if (v instanceof WmIDataList)
               v = ((WmIDataList)v).getItems();
            else if (v instanceof IDataCodable)
               v = ((IDataCodable)v).getIData();
            else if (v instanceof IDataPortable)
               v = ((IDataPortable)v).getAsData();
            
            int valueType = findType(v);
            int valueDim = findDim(v);
            
            // A record field that holds a single IData or an IData[] has its contents checked
            // recursively. The field's own type and dimension are then checked by validate below.
            if (valueType != TYPE_NULL)            
            {
               // field types 2 and 4 hold nested records
               if (nsf.getType() == NSField.FIELD_RECORD || nsf.getType() == NSField.FIELD_RECORDREF)
               {
                  // A scalar IData is checked against the nested record at path base/name, and an
                  // IData[] is checked element by element. Other values get no recursion, and
                  // validate below reports their type.
                  if (valueType == TYPE_VALUES && valueDim == DIM_SCALAR)
                     validate((IData)v, (NSRecord) nsf, new StringBuffer(String.valueOf(baseLocationPath)).append("/").append(nodeName).append(countString).toString());
                  else if (valueType == TYPE_VALUES && valueDim == DIM_ARRAY)
                     validate((IData[])v, (NSRecord) nsf, new StringBuffer(String.valueOf(baseLocationPath)).append("/").append(nodeName).append(countString).toString()); 
               }
            }
            
            validate(v, valueType, valueDim, nsf, baseLocationPath, countString);
         }
         else
         {
            // A key that is not there at all is an error only for a required field.
            if (!nsf.isOptional())
            {
               _workspace.addError(baseLocationPath, nsf.getName(), CODE_TAG_IS_ABSENT,
                                new LocalizedMessage(ValidationMessageBundle.class,
                                      ValidationMessageBundle.MESSAGE_TAG_IS_ABSENT, null));
            }
         }
   
         // Every declared name is added, even one that errored, so it is never reported again as
         // an orphan.
         if (isClosed)
            set.add(nodeName);
      }
      // The cursor is released before validateOpenness opens its own.
      idc.destroy();
   
      
      // Openness is checked only after all declared fields, and only when the record is closed.
      if (isClosed && !_workspace.completed)
         validateOpenness(top, set, baseLocationPath);
   }
   
   private void validate(Object v, int valueType, int valueDim, NSField nsf, String baseLocationPath, String countString)
   {
      if (_workspace.completed)
         return;

      boolean nillable = nsf.isNillable();

      // A null value is checked only against nillable, and returns before any dimension or type
      // check.
      if (valueType == TYPE_NULL)
      {
         if (!nsf.isNillable())
            _workspace.addError(baseLocationPath, new StringBuffer(String.valueOf(nsf.getName())).append(countString).toString(), CODE_VALUE_IS_NULL,
                  new LocalizedMessage(
                        ValidationMessageBundle.class,
                        ValidationMessageBundle.MESSAGE_VALUE_IS_NULL, null));            
         return;
      }
      
      // wrapperType is an index into JavaWrapperType.getClasses(). A value of 0 sets no wrapper class.
      int fieldType = nsf.getType();
      int fieldDim = nsf.getDimensions();
      int wrapperType = nsf.getJavaWrapperType();
      
      // an unwrapped object field accepts anything
      if (fieldType == NSField.FIELD_OBJECT && fieldDim == DIM_SCALAR && wrapperType == JavaWrapperType.JAVA_TYPE_UNKNOWN)
         return;
      // an unwrapped object list accepts any array or table
      if (fieldType == NSField.FIELD_OBJECT && fieldDim == DIM_ARRAY && wrapperType == JavaWrapperType.JAVA_TYPE_UNKNOWN && valueDim >= DIM_ARRAY)
         return;
      
      // A dimension mismatch adds VV-003 but does not return, so the type check still runs. For
      // example, a String[] in a scalar string field gets "Single item expected", then passes the
      // type check, then has both items checked as name[0] and name[1].
      if (fieldDim != valueDim)  // check dimension first
      {
         if (fieldDim == DIM_SCALAR)
            _workspace.addError(baseLocationPath, new StringBuffer(String.valueOf(nsf.getName())).append(countString).toString(), CODE_DIMENSION_MISMATCH,
                             new LocalizedMessage(ValidationMessageBundle.class,
                                   ValidationMessageBundle.MESSAGE_SCALAR_EXPECTED, null));
         else if (fieldDim == DIM_ARRAY)
            _workspace.addError(baseLocationPath, new StringBuffer(String.valueOf(nsf.getName())).append(countString).toString(), CODE_DIMENSION_MISMATCH,
                             new LocalizedMessage(ValidationMessageBundle.class, 
                                   ValidationMessageBundle.MESSAGE_ARRAY_EXPECTED, null));
         else if (fieldDim == DIM_TABLE)
            _workspace.addError(baseLocationPath, new StringBuffer(String.valueOf(nsf.getName())).append(countString).toString(), CODE_DIMENSION_MISMATCH,
                             new LocalizedMessage(ValidationMessageBundle.class,
                                   ValidationMessageBundle.MESSAGE_TABLE_EXPECTED, null));
      }

      if (_workspace.completed)
         return;

      // convert the schema type to something similar to the instance type
      
      if (fieldType == NSField.FIELD_RECORDREF)
         fieldType = NSField.FIELD_RECORD;
      
      // valueType could be unknown

      if (valueType != fieldType)
      {
         // Record and string fields get VV-004 when the categories differ. Object fields fail only
         // on the wrapper class, so a value that findType calls unknown can still pass.
         if (fieldType == NSField.FIELD_RECORD)
            _workspace.addError(baseLocationPath, new StringBuffer(String.valueOf(nsf.getName())).append(countString).toString(), CODE_TYPE_MISMATCH,
                                new LocalizedMessage(
                                      ValidationMessageBundle.class,
                                      ValidationMessageBundle.MESSAGE_VALUES_EXPECTED, null));
         else if (fieldType == NSField.FIELD_STRING)
            _workspace.addError(baseLocationPath, new StringBuffer(String.valueOf(nsf.getName())).append(countString).toString(), CODE_TYPE_MISMATCH,
                                new LocalizedMessage(
                                      ValidationMessageBundle.class,
                                      ValidationMessageBundle.MESSAGE_STRING_EXPECTED, null));
                                
         else if (fieldType == NSField.FIELD_OBJECT)
         {
            Class[] cs = JavaWrapperType.getClasses();
            Class c = getObjectClass(v);
            // The wrapper index selects the expected class from JavaWrapperType.getClasses().
            // Because getObjectClass looks into arrays, an Integer[] in an Integer-wrapped list is
            // compared as Integer.
            if (wrapperType != JavaWrapperType.JAVA_TYPE_UNKNOWN && c != cs[wrapperType])
            {
               _workspace.addError( baseLocationPath, new StringBuffer(String.valueOf(nsf.getName())).append(countString).toString(), CODE_TYPE_MISMATCH,
                                 new LocalizedMessage( 
                                       ValidationMessageBundle.class, 
                                   		ValidationMessageBundle.MESSAGE_WRAPPER_TYPE_EXPECTED, "", new Object[] {nsf.getJavaWrapperTypeString(), c.getName()}));
            }
         }
      }
      else 
      {
         // Categories that match can still clash on an object field's wrapper class, so the same
         // class check runs here too.
         if (fieldType == NSField.FIELD_OBJECT)
         {
            Class[] cs = JavaWrapperType.getClasses();
            Class c = getObjectClass(v);
            if (wrapperType != JavaWrapperType.JAVA_TYPE_UNKNOWN && c != cs[wrapperType])
            {
               _workspace.addError(baseLocationPath, new StringBuffer(String.valueOf(nsf.getName())).append(countString).toString(), CODE_TYPE_MISMATCH,
                                 new LocalizedMessage( 
                                       ValidationMessageBundle.class, 
                                   		   ValidationMessageBundle.MESSAGE_WRAPPER_TYPE_EXPECTED, 
                                   		   "", new Object[] {nsf.getJavaWrapperTypeString(), c.getName()}));
            }
         }
      }

      if (_workspace.completed)
         return;
      
      // requestContentValidation casts by the value's own dimension valueDim, not the field's, so the
      // casts still hold after a dimension mismatch.
      if (valueType == TYPE_STRING && !_workspace.ignoreContent)
         requestContentValidation(v, valueDim, nsf, baseLocationPath);
   }
   
   /**
    * Each non-null record in the array is checked at base[n], for example /items[2]. Null entries
    * are skipped without an error.
    */
   private void validate(IData[] values, NSRecord nsr, String baseLocationPath)
   {
      if (_workspace.completed)
         return;

      for (int n = 0; n < values.length && !_workspace.completed; n++)
         if (values[n] != null)
            validate(values[n], nsr, new StringBuffer(String.valueOf(baseLocationPath)).append("[").append(n).append("]").toString());
   }
   
   /**
    * The location goes to the field's content check through the shared workspace fields, not as
    * arguments, so they are overwritten before each item is checked.
    */
   private void validateContent(String data, NSField nsf, String baseLocationPath, String relativeLocationPath)
   {                
      _workspace.baseLocationPath = baseLocationPath;
      _workspace.relativeLocationPath = relativeLocationPath;
      nsf.validateContent(data, _workspace);
   }

   /**
    * Every key of a closed record that no field declares gets VV-002. A key that appears several
    * times is reported once for each time it appears.
    */
   private void validateOpenness(IData values, HashSet set, String baseLocationPath)
   {      
      IDataCursor idc = values.getCursor();
      while(idc.next() && !_workspace.completed) 
      {
         String key = idc.getKey();
         
         if (!set.contains(key))
            _workspace.addError(baseLocationPath, key, CODE_ORPHAN_OBJECT, 
                                                new LocalizedMessage(ValidationMessageBundle.class, 
                                                      ValidationMessageBundle.MESSAGE_ORPHAN_OBJECT, null));
      }
      idc.destroy();
   }
}
