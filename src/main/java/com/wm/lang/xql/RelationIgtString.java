/*
 * Case-insensitive greater-than: the left string is upper-cased and compared with the right, which
 * setRValue already upper-cased.
 */
package com.wm.lang.xql;

class RelationIgtString extends RelationI {

    Relation getClone() {
        return new RelationIgtString();
    }

    int getRelationType() {
        return Relation.TYPE_IGT;
    }

    boolean holds() {
        return lvalue.getString().toUpperCase()
          .compareTo (rvalue.getString()) > 0;
    }
}
