/*
 * String ordering by compareTo, true when left sorts at or after right.
 */
package com.wm.lang.xql;

class RelationGeString extends RelationGe {

    Relation getClone() {
        return new RelationGeString();
    }

    int getComparedType() {
        return 3;
    }

    boolean holds() {
        return lvalue.getString().compareTo (rvalue.getString()) >= 0;
    }
}
