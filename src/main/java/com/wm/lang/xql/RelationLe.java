package com.wm.lang.xql;

/**
 * Base of the typed relations for the LE operator.
 */
abstract class RelationLe extends Relation {

    int getRelationType() {
        return TYPE_LE;
    }
}
