/*
 * String equality using equals, so case and every character must match.
 */
package com.wm.lang.xql;

class RelationEqString extends RelationEq {

    Relation getClone() {
        return new RelationEqString();
    }

    int getComparedType() {
        return 3;
    }

    boolean holds() {
        return lvalue.getString().equals (rvalue.getString());
    }
}
