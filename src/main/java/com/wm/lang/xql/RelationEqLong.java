/*
 * Long equality, compared type 4, comparing the two cast longs.
 */
package com.wm.lang.xql;

class RelationEqLong extends RelationEq {

    Relation getClone() {
        return new RelationEqLong();
    }

    int getComparedType() {
        return 4;
    }

    boolean holds() {
        return lvalue.getLong() == rvalue.getLong();
    }
}
