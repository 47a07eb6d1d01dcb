/*
 * Long ordering, compared type 4, true when left is strictly below right.
 */
package com.wm.lang.xql;

class RelationLtLong extends RelationLt {

    Relation getClone() {
        return new RelationLtLong();
    }

    int getComparedType() {
        return 4;
    }

    boolean holds() {
        return lvalue.getLong() < rvalue.getLong();
    }
}
