/*
 * Integer ordering, compared type 1, true when left is strictly less than right.
 */
package com.wm.lang.xql;

class RelationLtInteger extends RelationLt {

    Relation getClone() {
        return new RelationLtInteger();
    }

    int getComparedType() {
        return 1;
    }

    boolean holds() {
        return lvalue.getInteger() < rvalue.getInteger();
    }
}
