/*
 * Case-insensitive less-or-equal: the left string is upper-cased and compared with the right,
 * which setRValue already upper-cased.
 */
package com.wm.lang.xql;

class RelationIleString extends RelationI {

    Relation getClone() {
        return new RelationIleString();
    }

    int getRelationType() {
        return Relation.TYPE_ILE;
    }

    boolean holds() {
        return lvalue.getString().toUpperCase()
          .compareTo (rvalue.getString()) <= 0;
    }
}
