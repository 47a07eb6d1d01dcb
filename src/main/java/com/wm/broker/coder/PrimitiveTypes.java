/*
 * Maps schema primitive type names to the qualified names the coder uses for them. The constructor
 * seeds a table of exceptions that belong to older schema namespaces, and
 * composeCoderPrimitiveType consults it before falling back to SCHEMA_10_NS.
 */
package com.wm.broker.coder;

import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Hashtable;

class PrimitiveTypes {

    /**
     * Runs after the _primitiveTypes initializer despite that field's later position, so the table
     * already exists; each instance builds its own copy.
     */
    PrimitiveTypes() {
        Name nameTimeDuration = Name.create("timeDuration");
        Name nameRecurringDuration = Name.create("recurringDuration");
        Name nameBinary = Name.create("binary");
        Name nameURIReference = Name.create("uriReference");
        Name nameID = Name.create("ID");
        Name nameIDREF = Name.create("IDREF");
        Name nameENTITY = Name.create("ENTITY");
        Name nameList = Name.create("list");
        Name nameUnion = Name.create("union");
        Name nameString = Name.create("string");
        _primitiveTypes.put(nameTimeDuration,QName.create(BrokerConstants.SCHEMA_OCTOBER_2000_NS,nameTimeDuration));
        _primitiveTypes.put(nameRecurringDuration,QName.create(BrokerConstants.SCHEMA_OCTOBER_2000_NS,nameRecurringDuration));
        _primitiveTypes.put(nameBinary,QName.create(BrokerConstants.SCHEMA_OCTOBER_2000_NS,nameBinary));
        _primitiveTypes.put(nameURIReference,QName.create(BrokerConstants.SCHEMA_OCTOBER_2000_NS,nameURIReference));
        _primitiveTypes.put(nameID,QName.create(BrokerConstants.SCHEMA_APRIL_2000_NS,nameID));
        _primitiveTypes.put(nameIDREF,QName.create(BrokerConstants.SCHEMA_APRIL_2000_NS,nameIDREF));
        _primitiveTypes.put(nameENTITY,QName.create(BrokerConstants.SCHEMA_APRIL_2000_NS,nameENTITY));
        // list and union get no type of their own here; both map to string in SCHEMA_10_NS.
        _primitiveTypes.put(nameList,QName.create(BrokerConstants.SCHEMA_10_NS,nameString));
        _primitiveTypes.put(nameUnion,QName.create(BrokerConstants.SCHEMA_10_NS,nameString));
    }

    Hashtable _primitiveTypes= new Hashtable();


    QName composeCoderPrimitiveType(Name sourceName) {
        QName coderPrimitiveType= (QName) _primitiveTypes.get(sourceName);
        // Names absent from the table, such as int, are qualified with SCHEMA_10_NS; binary
        // instead yields the October 2000 name. A null name throws NullPointerException from
        // Hashtable.get.
        if (coderPrimitiveType == null) {
            coderPrimitiveType= QName.create(BrokerConstants.SCHEMA_10_NS,sourceName);
        }
        return coderPrimitiveType;
    }

}
