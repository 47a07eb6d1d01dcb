/*
 * Long ordering, compared type 4, true when left strictly exceeds right.
 */
package com.wm.lang.xql;

class RelationGtLong extends RelationGt {

    Relation getClone() {
        return new RelationGtLong();
    }

    int getComparedType() {
        return 4;
    }

    boolean holds() {
        return lvalue.getLong() > rvalue.getLong();
    }
}
