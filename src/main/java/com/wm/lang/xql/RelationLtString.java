/*
 * String ordering by compareTo, true when left sorts strictly before right.
 */
package com.wm.lang.xql;

class RelationLtString extends RelationLt {

    Relation getClone() {
        return new RelationLtString();
    }

    int getComparedType() {
        return 3;
    }

    boolean holds() {
        return lvalue.getString().compareTo (rvalue.getString()) < 0;
    }
}
