/*
 * Holds the six ur-type QNames so that callers can recognise and skip them: anyType and
 * anySimpleType in the 2001 and 2000/10 schema namespaces, and urType and urSimpleType in the 1999
 * one.
 */
package com.wm.xsd.util;

import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Vector;

class URTypes {

    static final Name SCHEMA_REC_NS = Name.create( "http://www.w3.org/2001/XMLSchema" );
    static final Name SCHEMA_CR_NS = Name.create( "http://www.w3.org/2000/10/XMLSchema" );
    static final Name SCHEMA_LC_NS = Name.create( "http://www.w3.org/1999/XMLSchema" );


    URTypes()
    {
        final Name anyType = Name.create( "anyType" );
        final Name anySimpleType = Name.create( "anySimpleType" );
        final Name urType = Name.create( "urType" );
        final Name urSimpleType = Name.create( "urSimpleType" );

        _urTypes.addElement( QName.create( SCHEMA_REC_NS, anyType ) );
        _urTypes.addElement( QName.create( SCHEMA_REC_NS, anySimpleType ) );
        _urTypes.addElement( QName.create( SCHEMA_CR_NS, anyType ) );
        _urTypes.addElement( QName.create( SCHEMA_CR_NS, anySimpleType ) );
        _urTypes.addElement( QName.create( SCHEMA_LC_NS, urType ) );
        _urTypes.addElement( QName.create( SCHEMA_LC_NS, urSimpleType ) );
    }

    /**
     * Field initializers run before the constructor body, so this vector exists when the
     * constructor fills it.
     */
    Vector _urTypes = new Vector( 6 );

    /**
     * Matching relies on QName equality.
     */
    boolean contains( Object o )
    { return _urTypes.contains( o ); }
}
