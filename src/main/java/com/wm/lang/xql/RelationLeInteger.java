/*
 * Integer ordering, compared type 1, true when left is at most right.
 */
package com.wm.lang.xql;

class RelationLeInteger extends RelationLe {

    Relation getClone() {
        return new RelationLeInteger();
    }

    int getComparedType() {
        return 1;
    }

    boolean holds() {
        return lvalue.getInteger() <= rvalue.getInteger();
    }
}
