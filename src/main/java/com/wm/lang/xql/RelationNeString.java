/*
 * String inequality using equals, so strings differing only in case count as unequal.
 */
package com.wm.lang.xql;

class RelationNeString extends RelationNe {

    Relation getClone() {
        return new RelationNeString();
    }

    int getComparedType() {
        return 3;
    }

    boolean holds() {
        return lvalue.getString().equals (rvalue.getString()) == false;
    }
}
