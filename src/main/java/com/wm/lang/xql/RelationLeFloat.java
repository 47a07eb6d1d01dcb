/*
 * Float ordering, compared type 2, true when left is at most right.
 */
package com.wm.lang.xql;

class RelationLeFloat extends RelationLe {

    Relation getClone() {
        return new RelationLeFloat();
    }

    int getComparedType() {
        return 2;
    }

    boolean holds() {
        return lvalue.getFloat() <= rvalue.getFloat();
    }
}
