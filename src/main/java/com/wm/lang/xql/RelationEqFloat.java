/*
 * Float equality, compared type 2, using ==, so NaN never equals anything.
 */
package com.wm.lang.xql;

class RelationEqFloat extends RelationEq {

    Relation getClone() {
        return new RelationEqFloat();
    }

    int getComparedType() {
        return 2;
    }

    boolean holds() {
        return lvalue.getFloat() == rvalue.getFloat();
    }
}
