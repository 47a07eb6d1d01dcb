/*
 * Inequality relation for booleans, compared type 0, true when the cast values differ.
 */
package com.wm.lang.xql;

class RelationNeBoolean extends RelationNe {

    Relation getClone() {
        return new RelationNeBoolean();
    }

    int getComparedType() {
        return 0;
    }

    boolean holds() {
        return lvalue.getBoolean() != rvalue.getBoolean();
    }
}
