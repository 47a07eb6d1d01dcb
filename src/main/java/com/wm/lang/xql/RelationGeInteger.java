/*
 * Integer ordering, compared type 1, true when left is at least right.
 */
package com.wm.lang.xql;

class RelationGeInteger extends RelationGe {

    Relation getClone() {
        return new RelationGeInteger();
    }

    int getComparedType() {
        return 1;
    }

    boolean holds() {
        return lvalue.getInteger() >= rvalue.getInteger();
    }
}
