/*
 * Long ordering, compared type 4, true when left is at most right.
 */
package com.wm.lang.xql;

class RelationLeLong extends RelationLe {

    Relation getClone() {
        return new RelationLeLong();
    }

    int getComparedType() {
        return 4;
    }

    boolean holds() {
        return lvalue.getLong() <= rvalue.getLong();
    }
}
