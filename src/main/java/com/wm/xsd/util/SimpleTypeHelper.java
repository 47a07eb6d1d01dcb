/*
 * Resolves a simple type to the QName of the built-in XML Schema type it derives from, lists its
 * facet names and renames facets to XML Schema names. The one-argument getBaseTypeQName scans the
 * type's hierarchy from the end of its array form. It skips ur-types held in a shared URTypes
 * instance and returns the mapped first built-in it meets.
 */
package com.wm.xsd.util;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.QName;

public class SimpleTypeHelper {

    final static String SCHEMA_REC_NS_STR = "http://www.w3.org/2001/XMLSchema";
    final static String SCHEMA_CR_NS_STR  = "http://www.w3.org/2000/10/XMLSchema";

    private final static URTypes UR_TYPES = new URTypes();

    public static final QName getBaseTypeQName( SimpleType st )
    {
        final HashSet heirarchy = st.getTypeHeirarchy();
        if( heirarchy == null )
        {
            final String version = st.getVersion();
            // Only "dtVersion2" selects the 2001 namespace; any other version string gets the
            // 2000/10 one.
            if( version.equals( "dtVersion2" ) )
                return QName.create( SCHEMA_REC_NS_STR, st.getName() );
            else
                return QName.create( SCHEMA_CR_NS_STR, st.getName() );

        }

        final Object[] o = heirarchy.toArray();

        for( int q=o.length-1; q>-1; q-- )
        {
            final QName n = (QName)o[q];

            if( UR_TYPES.contains( n ) )
                continue;

            if( BuiltInSimpleTypes.isBuiltIn( n ) )
                return BuiltInSimpleTypes.map( n );
        }

        // Reached when every hierarchy entry is a ur-type or not built in; the source name is then
        // placed in the 2001 namespace.
        return QName.create( SCHEMA_REC_NS_STR, st.getSourceName() );
    }

    public static final QName getBaseTypeQName( SimpleType st, SimpleType base )
    {
        final HashSet heirarchy = base.getTypeHeirarchy();
        // The base is resolved only when it has a hierarchy of its own; otherwise st itself is
        // resolved.
        if( heirarchy == null )
            return getBaseTypeQName( st );
        else
            return getBaseTypeQName( base );
    }

    public static String[] getFacetKeys( SimpleType st )
    {
        final NSRecord r = st.getFacetsMetadata();

        final NSField[] f = r.getFields();

        final String[] ret = new String[ f.length ];

        for( int q=0; q<ret.length; q++ )
            ret[q] = f[q].getName();

        return ret;
    }

    public static final QName map(QName builtin)
    {
        return BuiltInSimpleTypes.map( builtin );
    }

    /**
     * Maps the facet's name.
     *
     * precision maps to totalDigits
     * scale maps to fractionDigits
     * encoding, duration and period map to null
     * any other name is returned unchanged
     *
     * @param type
     * @return String
     */

    public static final String mapFacets( String type )
    {
       // For example, "scale" yields "fractionDigits", "encoding" yields null and "length" falls
       // through unchanged.
       final String[][] simpleKeys = { {"precision", "totalDigits"}, {"scale", "fractionDigits"}, {"encoding", null}, {"duration", null}, {"period", null} };

       for( int q=0; q<simpleKeys.length; q++ )
         if( simpleKeys[q][0].equals( type ) )
             return simpleKeys[q][1];

         return type;
    }
}
