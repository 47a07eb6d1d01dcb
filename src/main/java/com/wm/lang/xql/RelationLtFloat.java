/*
 * Float ordering, compared type 2, true when left is strictly less than right.
 */
package com.wm.lang.xql;

class RelationLtFloat extends RelationLt {

    Relation getClone() {
        return new RelationLtFloat();
    }

    int getComparedType() {
        return 2;
    }

    boolean holds() {
        return lvalue.getFloat() < rvalue.getFloat();
    }
}
