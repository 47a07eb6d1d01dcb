/*
 * Integer equality, compared type 1, true when both cast integers are equal.
 */
package com.wm.lang.xql;

class RelationEqInteger extends RelationEq {

    Relation getClone() {
        return new RelationEqInteger();
    }

    int getComparedType() {
        return 1;
    }

    boolean holds() {
        return lvalue.getInteger() == rvalue.getInteger();
    }
}
