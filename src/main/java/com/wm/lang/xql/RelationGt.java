package com.wm.lang.xql;

/**
 * Base of the typed relations for the GT operator.
 */
abstract class RelationGt extends Relation {

    int getRelationType() {
        return TYPE_GT;
    }
}
