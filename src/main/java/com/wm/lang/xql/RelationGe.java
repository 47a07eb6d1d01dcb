package com.wm.lang.xql;

/**
 * Base of the typed relations for the GE operator.
 */
abstract class RelationGe extends Relation {

    int getRelationType() {
        return TYPE_GE;
    }
}
