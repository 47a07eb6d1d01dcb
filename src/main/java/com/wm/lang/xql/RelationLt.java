package com.wm.lang.xql;

/**
 * Base of the typed relations for the LT operator.
 */
abstract class RelationLt extends Relation {

    int getRelationType() {
        return TYPE_LT;
    }
}
