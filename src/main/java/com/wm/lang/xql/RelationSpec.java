package com.wm.lang.xql;

import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xql.resources.XqlExceptionBundle;

/**
 * Describes a node relation specification.
 *
 */
final class RelationSpec {

    boolean isModelSpecific;
    int leftType;
    Typecaster leftCaster;
    int relationType;
    Relation sourceRelation;
    int rightType;
    Typecaster rightCaster;


    /**
     * Bind the relation specification to the specified left type,
     * relation type, and right type.
     *
     */
    RelationSpec (int left, int relation, int right)
      throws WattExpressionException {

        // The types are stored as given, before 5 and 6 are mapped to string (3) for caster lookup
        // below.
        leftType = left;
        relationType = relation;
        rightType = right;

        // model-specific string types are compared as plain strings
        if (left == 5 || left == 6) {
            isModelSpecific = true;
            left = 3;
        }
        if (right == 5 || right == 6) {
            isModelSpecific = true;
            right = 3;
        }

        // A null caster for either side is reported below as a type-not-comparable error.
        leftCaster = Typecaster.getTypecaster (left, right);
        rightCaster = Typecaster.getTypecaster (right, left);

        if (leftCaster != null && rightCaster != null) {
            // Only the left caster's result type selects the relationTable column.
            sourceRelation =
              Relation.getRelation (relation, leftCaster.getResultType());

            if (sourceRelation == null) {  //relation could not be found
                String[] param = {
                  Relation.getTypeString (relation),
                  TypedValue.getTypeString (leftCaster.getResultType())
                };
                throw new WattExpressionException
		      (XqlExceptionBundle.class,
                  XqlExceptionBundle.RSPEC_RELATION_NOT_DEFINED,
                  "", param);
            }
        } else {  //one or both casters could not be found
            String[] param = {
              TypedValue.getTypeString (left),
              TypedValue.getTypeString (right)
            };
            throw new WattExpressionException
            (XqlExceptionBundle.class,
            XqlExceptionBundle.RSPEC_TYPE_NOT_COMPARABLE,
            "", param);
        }
    }

  /**
   * Return the variant of the sourceRelation specific to the specified
   * document object model.
   *
   */
    Relation getRelation (ObjectModel model) {
        // Model-specific specs are resolved by the model. Otherwise a fresh clone receives the
        // casters, because a Relation holds per-use operand state.
        if (isModelSpecific)
            return model.getRelation (this);

        Relation r = sourceRelation.getClone();

        r.setLCaster (leftCaster);
        r.setRCaster (rightCaster);

        return r;
    }
}
