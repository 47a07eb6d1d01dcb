package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.Values;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This class is for representing a content type node (i.e., a simple or
 * class type).  It is a subclass of NSNode
 */
public abstract class NSContentType extends NSNode {
    public static final String TYPE_KEY = "contenttype";
    public static final NSType TYPE = NSType.create(TYPE_KEY);

    /**
     * Parallel arrays: a type name and its implementing class share an index, and m_typeIndex
     * indexes both.
     */
    private static String _typeNames[] = { "string", "integer", "decimal", "real" };
    private static String _classNames[] = {
                                    "com.wm.lang.schema.datatype.WmString",
                                    "com.wm.lang.schema.datatype.WmInteger",
                                    "com.wm.lang.schema.datatype.WmDecimal",
                                    "com.wm.lang.schema.datatype.WmReal"
                                   };

    private int m_typeIndex;

    /**
     * Instances are normally created through the public create methods.
     *
     */
    public NSContentType(Namespace ns, IData val) {
      super(ns, val);
    }

    /**
     * Instances are normally created through the public create methods.
     *
    */
    public NSContentType(Namespace ns, NSPackage pkg, NSName nsn) {
      super(ns, pkg, nsn, TYPE);
    }

    /**
     * Returns null when the data has no ct_class entry. The class must be one of the four listed
     * names, and it is built through its (Namespace, IData) constructor.
     */
    public static NSContentType create(Namespace ns, IData val)
      throws NSException
    {
        NSContentType ret = null;
        Constructor constr;
        Class clazz;
        Class conParmTypes[] = new Class[2];
        Object conParms[] = new Object[2];

        IDataCursor ic = val.getCursor();
        String clazzName = IDataUtil.getString(ic, KEY_NSCT_CLASS);
        ic.destroy();
        if( clazzName == null ) return null;

        int i;
        int size = _classNames.length;
        // The loop body is empty; i ends at the matching index, or at size when nothing matches.
        for ( i = 0; i < size && !clazzName.equals(_classNames[i]); ++i )
          ;
        if ( i == size )
          throw new NSException(NSExceptionBundle.class, NSExceptionBundle.UNKNOWN_CONTENT_CLASS,
              "", clazzName);
        // Every reflective failure becomes an NSException carrying only the original exception's
        // text.
        try {
            clazz = Class.forName(clazzName);
            conParmTypes[0] = Class.forName("com.wm.lang.ns.Namespace");
            conParmTypes[1] = Class.forName("com.wm.data.IData");
            constr = clazz.getConstructor(conParmTypes);
            conParms[0] = ns;
            conParms[1] = val;
            ret = (NSContentType)constr.newInstance(conParms);
        } catch (ClassNotFoundException e) {
          throw new NSException(e.toString());
        } catch (NoSuchMethodException e) {
          throw new NSException(e.toString());
        } catch (SecurityException e) {
          throw new NSException(e.toString());
        } catch (IllegalAccessException e) {
          throw new NSException(e.toString());
        } catch (InvocationTargetException e) {
          throw new NSException(e.toString());
        } catch (InstantiationException e) {
          throw new NSException(e.toString());
        }

        // m_typeIndex is set only after construction, so while a constructor runs it is still 0
        // and getTypeName gives "string".
        ret.m_typeIndex = i;
        return ret;
    }

        /**
         * Create a NSContentType object from the contents of an IData. Compliments
         * the method getValues(), making it possible to create a ContentType object
         * from a ContentType object previously stored in Values form.
         *
         * @exception NSException
         */
        public static NSContentType create(Namespace ns, Values val)
                throws NSException
        {
                return create(ns, (IData) val);
        }

        /**
         * Create a simple type node (no class).  Valid values for the type
         * name are string, integer, decimal, and real.  If the type name
         * provided does not match any of the valid values, then an exception
         * is thrown.
         *
         */
        public static NSContentType create(String typeName, Namespace ns)
                throws NSException
        {
                return create(typeName, ns, null, null);
        }

        /**
         * Create a simple type node (no class).  Valid values for the type
         * name are string, integer, decimal, and real.  If the type name
         * provided does not match any of the valid values, then an exception
         * is thrown.
         *
        */
        public static NSContentType create(String typeName, Namespace ns,
                NSPackage pkg, NSName nsn) throws NSException
        {
                NSContentType ret = null;
                Constructor constr;
                Class clazz;
                Class conParmTypes[] = new Class[3];
                Object conParms[] = new Object[3];

                int i;      
                int size = _typeNames.length;
                // Case-sensitive exact match; a null typeName throws NullPointerException here.
                for( i = 0; i < size && !typeName.equals(_typeNames[i]); ++i );
                if ( i == size )
                  throw new NSException(NSExceptionBundle.class, NSExceptionBundle.UNKNOWN_CONTENT_TYPE,
                      "", typeName);
                try {
                      // The class is taken from the same index, so "decimal" (index 2) builds the
                      // WmDecimal class.
                      clazz = Class.forName( _classNames[i] );
                      conParmTypes[0] = Class.forName("com.wm.lang.ns.Namespace");
                      conParmTypes[1] = Class.forName("com.wm.lang.ns.NSPackage");
                      conParmTypes[2] = Class.forName("com.wm.lang.ns.NSName");
                      constr = clazz.getConstructor(conParmTypes);
                      conParms[0] = ns;
                      conParms[1] = pkg;
                      conParms[2] = nsn;
                      ret = (NSContentType)constr.newInstance(conParms);     
                    } catch (ClassNotFoundException e) {
                      throw new NSException(e.toString());
                    } catch (NoSuchMethodException e) {
                      throw new NSException(e.toString());
                    } catch (SecurityException e) {
                      throw new NSException(e.toString());
                    } catch (IllegalAccessException e) {
                      throw new NSException(e.toString());
                    } catch (InvocationTargetException e) {
                      throw new NSException(e.toString());
                    } catch (InstantiationException e) {
                      throw new NSException(e.toString());
                    }

                ret.m_typeIndex = i;
                return ret;
        }

        /**
         * Return an array of content type names
         * 
         */
        public static String[] getAllTypeNames() {
            // Returns the internal array itself, not a copy; changing an element changes the name
            // lookup for every caller.
            return _typeNames;
        }

        /**
         * Gets the IData object for this ContentType.  Stuffs the name of the
         * class that this object is instantiated from into the content map, in case
         * users later want to use the create( IData ) method to recreate the object.
         *
         * @return IData object
         */
        public IData getAsData() {
            IData val = super.getAsData();
            IDataCursor ic = val.getCursor();
            // The class name stored here is what create(Namespace, IData) matches to rebuild the
            // object.
            ic.insertAfter(KEY_NSCT_CLASS, _classNames[m_typeIndex]);
            ic.destroy();
            return val;
        }

        /**
         * Access the default facet map for this content type
         *
         * @return IData The default facet map for this node
         */
        public abstract IData getFacets();

        /**
         * Gets the metadata for the facets associated with this content type.
         * The returned NSRecord contains a field entry for each supported facet.
         *
         */
        public abstract NSRecord getFacetsMetadata();

        /**
         * Accessor method which returns the type name of this content type.
         */
        public String getTypeName() {
            return _typeNames[m_typeIndex];
        }

        public Values getValues() {
            // Adds the same class key as getAsData, in Values form.
            Object[][] o = { {KEY_NSCT_CLASS, _classNames[m_typeIndex] } };
            return super.getValues().copyFrom(new Values(o));
        }

        /**
         * Set the facet map for this content type node.
         */
        public abstract void setFacets(IData map) throws NSException;

        /**
         * Inspects the contents of an IData object and builds the corresponding
         * NSContentType structure from that.
         */
        public void setFromData(IData val) {
            super.setFromData(val);
        }

        /**
         * Sets this node from a Values object.
         */
        public void setValues(Values val) {
            super.setValues(val);
        }

        /**
         * Validate the specified object against the currently set facets for this node
         */
        public abstract boolean validate(String name, Object val);

    public final static String KEY_NSCT_CLASS = "ct_class";

}
