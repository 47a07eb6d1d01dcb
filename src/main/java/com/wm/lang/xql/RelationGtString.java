/*
 * String ordering by compareTo, true when left sorts strictly after right.
 */
package com.wm.lang.xql;

class RelationGtString extends RelationGt {

    Relation getClone() {
        return new RelationGtString();
    }

    int getComparedType() {
        return 3;
    }

    boolean holds() {
        return lvalue.getString().compareTo (rvalue.getString()) > 0;
    }
}
