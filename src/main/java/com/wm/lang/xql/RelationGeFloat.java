/*
 * Float ordering, compared type 2, true when left is at least right.
 */
package com.wm.lang.xql;

class RelationGeFloat extends RelationGe {

    Relation getClone() {
        return new RelationGeFloat();
    }

    int getComparedType() {
        return 2;
    }

    boolean holds() {
        return lvalue.getFloat() >= rvalue.getFloat();
    }
}
