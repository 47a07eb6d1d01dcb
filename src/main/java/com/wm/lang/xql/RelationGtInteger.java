/*
 * Integer ordering, compared type 1, true when left is strictly greater than right.
 */
package com.wm.lang.xql;

class RelationGtInteger extends RelationGt {

    Relation getClone() {
        return new RelationGtInteger();
    }

    int getComparedType() {
        return 1;
    }

    boolean holds() {
        return lvalue.getInteger() > rvalue.getInteger();
    }
}
