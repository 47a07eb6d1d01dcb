/*
 * Case-insensitive string inequality, true when equalsIgnoreCase fails. Unlike the ordering
 * relations, it does not upper-case the right value when set.
 */
package com.wm.lang.xql;

class RelationIneString extends Relation {

    Relation getClone() {
        return new RelationIneString();
    }

    int getComparedType() {
        return 3;
    }

    int getRelationType() {
        return Relation.TYPE_INE;
    }

    boolean holds() {
        return lvalue.getString()
          .equalsIgnoreCase (rvalue.getString()) == false;
    }
}
