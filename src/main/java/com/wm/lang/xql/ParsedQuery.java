package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Values;

////////////////////////////////////////////////////////////////////////
// The ParsedQuery class is the top-level ParsedExpression.  It is
// constructed with a query string (that is, one in which all of the
// macros and plug-ins have already been resolved away).  This instance
// behaves the same as the one "top" expression that other
// ParsedExpressions have.  It maintains switch hashes, and answers the
// top-level question (retrieve some results or retrieve a boolean).
// <p>
////////////////////////////////////////////////////////////////////////
final class ParsedQuery extends ParsedExpression
    {
        /**
         * The List fields are filled by the add* methods while sub-parsers run inside the
         * constructor. They are copied into the arrays at its end and then set to null, so an add*
         * call after construction throws NullPointerException.
         */
        ParsedExpression operand;
        int[] integerArraySizes;
        RelationSpec[] relationSpecArray;
        int[] subscriptArgArraySizes;
        List integerArraySizeList = new List();  // n$(Integer)
        List relationSpecList = new List();   // n$(RelationSpec)
        List subscriptArgArraySizeList = new List(); // n$(Integer)
        int resultType;  // same value as operand's resultType
        boolean needNodePositions;

        ////////////////////////////////////////////////////////////////////////
        // Construct a ParsedQuery with a query string that has all references
        // to macros/plugins resolved away.  The QueryString shall have a
        // query type to initialize the query cleanly.
        // <p>
        // @param   queryType - The type of query that this is.
        // @param   query - The actual preprocessed query string
        // @throws  WattExpressionException - A parse error occurred.
        ////////////////////////////////////////////////////////////////////////
        ParsedQuery(String queryType, String query, Values namespaceHash)
                throws WattExpressionException
            {
            // Any other query type is rejected with PQ_INVALID_TYPE.
            if (queryType == "XQL")
                {
                XqlTokenBuffer tokens = new XqlTokenBuffer(query);

                // Sub-parsers receive this instance before the constructor finishes and register
                // sizes and relation specs on it. This works only because the List fields are
                // initialized by their declarations, which run before this body.
                operand = ParsedDisjunction.createXql(tokens, this,
                        5, namespaceHash);

                // A token left over after a complete parse is trailing input and is rejected
                // rather than ignored.
                if (tokens.getCurrent() != null)
                    throw new WattExpressionException(XqlExceptionBundle.class,
                            XqlExceptionBundle.PQ_CONTAIN_EX_TERMS, "");

                resultType = operand.getResultType();

                // Copy the integerArraySizes and relationSpecs out of the
                // object and into fixed-sized arrays - then get rid of the
                // object form.
                integerArraySizes = new int[integerArraySizeList.size()];
                // Array position equals the index the add* call returned. For example, if the
                // third addRelationSpec call returned 2, relationSpecArray[2] is that spec.
                int length = integerArraySizes.length;
                for (int i=0; i<length; i++)
                    integerArraySizes[i] =
                            ((Integer) integerArraySizeList.elementAt(i)).intValue();
                integerArraySizeList = null;

                relationSpecArray = new RelationSpec[relationSpecList.size()];
                length = relationSpecArray.length;
                for (int i=0; i<length; i++)
                    relationSpecArray[i] = (RelationSpec) relationSpecList.elementAt(i);
                relationSpecList = null;

                subscriptArgArraySizes =
                        new int[subscriptArgArraySizeList.size()];
                length = subscriptArgArraySizes.length;
                for (int i=0; i<length; i++)
                    subscriptArgArraySizes[i] =
                            ((Integer) subscriptArgArraySizeList.elementAt(i)).intValue();
                subscriptArgArraySizeList = null;
                }
            else
                throw new WattExpressionException(XqlExceptionBundle.class,
                        XqlExceptionBundle.PQ_INVALID_TYPE, "", queryType);
            }

        /**
         * Returns the index this size will have in getIntegerArraySizes(). Indices start at 0 and
         * grow by one per call, and the method is usable only during parsing.
         */
        int addIntegerArray(int arraySize)
            {
            integerArraySizeList.addElement(new Integer(arraySize));
            return integerArraySizeList.size() - 1;
            }

        int addRelationSpec(RelationSpec relationSpec)
            {
            relationSpecList.addElement(relationSpec);
            return relationSpecList.size() - 1;
            }

        int addSubscriptArgumentArray(int arraySize)
            {
            subscriptArgArraySizeList.addElement(new Integer(arraySize));
            return subscriptArgArraySizeList.size() - 1;
            }

        ////////////////////////////////////////////////////////////////////////
        // Add the Values result or Booleans answering the query to the given
        // ResultSet.  This runs through all of the expressions that compose
        // the query, perhaps constructing new ResultSets inside of the various
        // parsed expressions.  This routine starts things off.
        // <p>
        // @param   cx - The given QueryContext used to alloc new objects and get switches.
        // @param   refNode - The starting place for the search
        // @param   results - The resultant ResultSet to populate
        // @throws  WattEvaluationException
        // @throws  WMDocumentException
        ////////////////////////////////////////////////////////////////////////
        void addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results)
                throws WattEvaluationException, WMDocumentException
            {
            // The flag is set during parsing by descendant paths. The model is told before
            // evaluation starts.
            if (needNodePositions)
                cx.getModel().needNodePositions();
            operand.addToResults(cx, refNode, results);
            }

        boolean getBoolean(QueryContext cx, ReferenceNode refNode)
                throws WattEvaluationException, WMDocumentException
            {
            if (needNodePositions)
                cx.getModel().needNodePositions();
            return operand.getBoolean(cx, refNode);
            }

        /**
         * Returns the internal array itself, so callers share it.
         */
        int[] getIntegerArraySizes()
            {
            return integerArraySizes;
            }

        RelationSpec[] getRelationSpecs()
            {
            return relationSpecArray;
            }

        int getResultType()
            {
            return resultType;
            }

        int[] getSubscriptArgArraySizes()
            {
            return subscriptArgArraySizes;
            }

        boolean isRelative()
            {
            return operand.isRelative();
            }

        /**
         * Called by sub-parsers during construction, for example when a descendant path is built.
         */
        void needNodePositions()
            {
            needNodePositions = true;
            }

        ////////////////////////////////////////////////////////////////////////
        // Used for debugging.  Outputs the parsed expression as an XML tree.
        // <p>
        // @return  A String containing this expression in XML form (not infinitely tabbed)
        // @see     #tab
        ////////////////////////////////////////////////////////////////////////
        public String toXmlString()
            {
            return toXmlString(0);
            }

        String toXmlString(int t)
            {
            return operand.toXmlString(t);
            }

        ////////////////////////////////////////////////////////////////////////
        // Convert this object into an XQL string.  We should always be able to
        // generate an XQL string from the parsed and otherwise reduced query.
        // <p>
        // @return  An XQL Query that represents this expression.
        ////////////////////////////////////////////////////////////////////////
        String toXqlString()
            {
            return operand.toXqlString();
            }
    }
