/*
 * Long ordering, compared type 4, true when left is at least right.
 */
package com.wm.lang.xql;

class RelationGeLong extends RelationGe {

    Relation getClone() {
        return new RelationGeLong();
    }

    int getComparedType() {
        return 4;
    }

    boolean holds() {
        return lvalue.getLong() >= rvalue.getLong();
    }
}
