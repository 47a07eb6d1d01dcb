/*
 * Integer inequality, compared type 1, true when the cast integers are different.
 */
package com.wm.lang.xql;

class RelationNeInteger extends RelationNe {

    Relation getClone() {
        return new RelationNeInteger();
    }

    int getComparedType() {
        return 1;
    }

    boolean holds() {
        return lvalue.getInteger() != rvalue.getInteger();
    }
}
