/*
 * Equality relation for booleans, compared type 0, true when both cast values match.
 */
package com.wm.lang.xql;

class RelationEqBoolean extends RelationEq {

    Relation getClone() {
        return new RelationEqBoolean();
    }

    int getComparedType() {
        return 0;
    }

    boolean holds() {
        return lvalue.getBoolean() == rvalue.getBoolean();
    }
}
