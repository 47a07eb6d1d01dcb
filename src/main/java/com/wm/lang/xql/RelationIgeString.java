/*
 * Case-insensitive greater-or-equal: the left string is upper-cased and compared with the right,
 * which setRValue already upper-cased.
 */
package com.wm.lang.xql;

class RelationIgeString extends RelationI {

    Relation getClone() {
        return new RelationIgeString();
    }

    int getRelationType() {
        return Relation.TYPE_IGE;
    }

    boolean holds() {
        return lvalue.getString().toUpperCase()
          .compareTo (rvalue.getString()) >= 0;
    }
}
