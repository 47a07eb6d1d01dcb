package com.wm.lang.schema;

import com.wm.lang.schema.util.HashSet;
import com.wm.util.QName;

/**
 * A <code>Reserve</code> object is a set of reserved QNames. It holds the reserved QNames as opposed to attribute,
 * element or type QNames. It contains the QNames relating to namespace, base and schemas.
 */
class Reserve extends HashSet {
    /**
     * The <code>Reserve</code> of all reserved QNames
     */
    static final Reserve _reserve = new Reserve();

    /**
     * Convenience <code>Reserve</code> constructor - pregenerates all the reserved qnames.
     */
    private Reserve() {
        // These qualified names are protected for XML Schema Vocabulary.

	// XML namespace
	add(QName.create("http://www.w3.org/XML/1998/namespace", "base"));

        // XML Schema-instance namespace http://www.w3.org/1999/XMLSchema-instance

	// xsi
	add(QName.create("http://www.w3.org/1999/XMLSchema-instance", "type"));
	// xsi nil
	add(QName.create("http://www.w3.org/1999/XMLSchema-instance", "null"));
	// schemaLocation
	add(QName.create("http://www.w3.org/1999/XMLSchema-instance", "schemaLocation"));
	// noNamespaceSchemaLocation
	add(QName.create("http://www.w3.org/1999/XMLSchema-instance", "noNamespaceSchemaLocation"));

        // XML Schema-instance namespace http://www.w3.org/2000/10/XMLSchema-instance

	// xsi
	add(QName.create("http://www.w3.org/2000/10/XMLSchema-instance", "type"));
	// xsi nil
	add(QName.create("http://www.w3.org/2000/10/XMLSchema-instance", "null"));
	// schemaLocation
	add(QName.create("http://www.w3.org/2000/10/XMLSchema-instance", "schemaLocation"));
	// noNamespaceSchemaLocation
	add(QName.create("http://www.w3.org/2000/10/XMLSchema-instance", "noNamespaceSchemaLocation"));

        // XML Schema-instance namespace http://www.w3.org/2001/XMLSchema-instance

	// xsi
	add(QName.create("http://www.w3.org/2001/XMLSchema-instance", "type"));
	// xsi nil
	add(QName.create("http://www.w3.org/2001/XMLSchema-instance", "nil"));
	// schemaLocation
	add(QName.create("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation"));
	// noNamespaceSchemaLocation
	add(QName.create("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation"));


    }

    /**
     * Retrieve the <code>Reserve</code> loaded with QNames.
     *
     * @return _reserve - the set of all reserved qualified names
     * @see #_reserve
     */
    static final Reserve current() {
	// Always the same shared set, built once when the class loads. It holds xml:base, plus type,
	// schemaLocation and noNamespaceSchemaLocation for the 1999, 2000/10 and 2001
	// XMLSchema-instance namespaces. The nil attribute is named "null" in the two older namespaces
	// and "nil" in 2001. The set is mutable, so any addition affects every caller.
	return _reserve;
    }

}
