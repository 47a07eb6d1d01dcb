/*
 * Case-insensitive string equality, table slot 33 (IEQ row, string column). It uses
 * equalsIgnoreCase instead of upper-casing the right value.
 */
package com.wm.lang.xql;

class RelationIeqString extends Relation {

    Relation getClone() {
        return new RelationIeqString();
    }

    int getComparedType() {
        return 3;
    }

    int getRelationType() {
        return Relation.TYPE_IEQ;
    }

    boolean holds() {
        return lvalue.getString().equalsIgnoreCase (rvalue.getString());
    }
}
