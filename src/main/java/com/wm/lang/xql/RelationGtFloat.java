/*
 * Float ordering, compared type 2, true when left is strictly greater than right.
 */
package com.wm.lang.xql;

class RelationGtFloat extends RelationGt {

    Relation getClone() {
        return new RelationGtFloat();
    }

    int getComparedType() {
        return 2;
    }

    boolean holds() {
        return lvalue.getFloat() > rvalue.getFloat();
    }
}
