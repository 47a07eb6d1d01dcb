/*
 * String ordering by compareTo, true when left sorts at or before right.
 */
package com.wm.lang.xql;

class RelationLeString extends RelationLe {

    Relation getClone() {
        return new RelationLeString();
    }

    int getComparedType() {
        return 3;
    }

    boolean holds() {
        return lvalue.getString().compareTo (rvalue.getString()) <= 0;
    }
}
