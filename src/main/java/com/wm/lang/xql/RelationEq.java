package com.wm.lang.xql;

/**
 * Base of the typed relations for the EQ operator.
 */
abstract class RelationEq extends Relation {

    int getRelationType() {
        return TYPE_EQ;
    }
}
