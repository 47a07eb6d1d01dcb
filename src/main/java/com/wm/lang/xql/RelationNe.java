package com.wm.lang.xql;

/**
 * Base of the typed relations for the NE operator.
 */
abstract class RelationNe extends Relation {

    int getRelationType() {
        return TYPE_NE;
    }
}
