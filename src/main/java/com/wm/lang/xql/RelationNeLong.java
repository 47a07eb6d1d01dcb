/*
 * Long inequality, compared type 4, true when the cast longs differ.
 */
package com.wm.lang.xql;

class RelationNeLong extends RelationNe {

    Relation getClone() {
        return new RelationNeLong();
    }

    int getComparedType() {
        return 4;
    }

    boolean holds() {
        return lvalue.getLong() != rvalue.getLong();
    }
}
