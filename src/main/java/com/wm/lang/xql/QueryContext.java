/*
 * Holds the per-evaluation state of one parsed query over one root node: the object model, the
 * root wrapped in a one-entry result set, relations resolved against the model, and pools of
 * ResultSet and ReferenceNode objects. It also holds scratch arrays whose count and sizes the
 * ParsedQuery recorded during parsing. Expressions fetch those arrays by the handles they got at
 * parse time, and borrow and return pooled objects through the get and put methods.
 */
package com.wm.lang.xql;

import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

final class QueryContext
{
    ObjectModel model;
    Object rootNode;
    boolean rootNodeIsHtml;
    ResultSet rootResultSet;
    
    int[][] integerArrays;
    Relation[] relations;
    SubscriptArgument[][] subscriptArgArrays;
    List resultSets = new List();
    List referenceNodes = new List();
    
    QueryContext(ObjectModel model, ParsedQuery parse, Object rootNode)
        throws WMDocumentException
    {
        this.model = model;

        int[] arraySizes = parse.getIntegerArraySizes();
        int index;
        // The arrays stay null when the parse reserved none, so getIntegerArray, getRelation and
        // getSubscriptArgumentArray may only be called with handles the parse handed out.
        if ((index = arraySizes.length) > 0)
        {
            integerArrays = new int[index][];
            while (index-- != 0)
            {
                integerArrays[index] = new int[arraySizes[index]];
            }
        }

        RelationSpec[] relationSpecs = parse.getRelationSpecs();
        if ((index = relationSpecs.length) > 0)
        {
            relations = new Relation[index];
            while (index-- != 0)
            {
                // Each relation spec is resolved once per context, against this model.
                relations[index] = relationSpecs[index].getRelation(model);
            }
        }

        arraySizes = parse.getSubscriptArgArraySizes();
        if ((index = arraySizes.length) > 0)
        {
            subscriptArgArrays = new SubscriptArgument[index][];
            while (index-- != 0)
            {
                subscriptArgArrays[index] = new SubscriptArgument[arraySizes[index]];
            }
        }

        this.rootNode = rootNode;
        rootResultSet = new ResultSet( 2 );
        rootResultSet.addValue(rootNode, 0);
        rootNodeIsHtml = model.isHtml(rootNode);
    }

    int[] getIntegerArray(int arrayIndex)
    {
        return(integerArrays[arrayIndex]);
    }

    ObjectModel getModel()
    {
        return(model);
    }

    ReferenceNode getReferenceNode()
    {
        ReferenceNode refNode;
        // The pool is last-in first-out; a fresh node is marked pooled so that putReferenceNode
        // will accept it later.
        if (referenceNodes.size() == 0)
        {
            refNode = new ReferenceNode();
            refNode.setPooled(true);
        }
        else
        {
            refNode = (ReferenceNode)referenceNodes.removeLastElement();
        }
        return(refNode);
    }

    Relation getRelation(int relationIndex)
    {
        return(relations[relationIndex]);
    }

    ResultSet getResultSet()
    {
        ResultSet resultSet;
        if (resultSets.size() == 0)
        {
            resultSet = new ResultSet();
            resultSet.setPooled(true);
        }
        else
        {
            resultSet = (ResultSet)resultSets.removeLastElement();
            // Reused sets are reset before being handed out again.
            resultSet.reset();
        }
        return(resultSet);
    }

    Object getRootNode()
    {
        return(rootNode);
    }

    ReferenceNode getRootReferenceNode()
    {
        ReferenceNode rootRefNode = getReferenceNode();
        // Each call borrows a separate node pointing at position 0 of the shared root set.
        rootRefNode.assign(rootResultSet, 0);
        return(rootRefNode);
    }

    SubscriptArgument[] getSubscriptArgumentArray(int arrayIndex)
    {
        return(subscriptArgArrays[arrayIndex]);
    }

    void putReferenceNode(ReferenceNode refNode)
    {
        // Only pooled objects are kept, so nodes built directly with the public constructors never
        // enter the pool; putResultSet applies the same rule.
        if (refNode.isPooled())
        {
            referenceNodes.addElement(refNode);
        }
    }

    void putResultSet(ResultSet resultSet)
    {
        if (resultSet.isPooled())
        {
            resultSets.addElement(resultSet);
        }
    }

    boolean queryingHtml()
    {
        return(rootNodeIsHtml);
    }

}
