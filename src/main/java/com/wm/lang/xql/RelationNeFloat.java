/*
 * Float inequality, compared type 2, using !=, so NaN differs from everything.
 */
package com.wm.lang.xql;

class RelationNeFloat extends RelationNe {

    Relation getClone() {
        return new RelationNeFloat();
    }

    int getComparedType() {
        return 2;
    }

    boolean holds() {
        return lvalue.getFloat() != rvalue.getFloat();
    }
}
