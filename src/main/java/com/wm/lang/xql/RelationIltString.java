/*
 * Case-insensitive less-than: the left string is upper-cased and compared with the right, which
 * setRValue already upper-cased.
 */
package com.wm.lang.xql;

class RelationIltString extends RelationI {

    Relation getClone() {
        return new RelationIltString();
    }

    int getRelationType() {
        return Relation.TYPE_ILT;
    }

    boolean holds() {
        return lvalue.getString().toUpperCase()
          .compareTo (rvalue.getString()) < 0;
    }
}
