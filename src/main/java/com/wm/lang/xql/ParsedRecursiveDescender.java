package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.List;

////////////////////////////////////////////////////////////////////////
// This is an abstract base class for the two recursive descenders:
// falling down on the stack (children) and falling down in the results
// (descendants).  Each of the two recursive descenders falls down the
// left operand to get a start node, and then once it has that node
// must descend.  That's the descentOperand.
//<p>
////////////////////////////////////////////////////////////////////////
abstract class ParsedRecursiveDescender extends ParsedExpression
    {
        int resultType;
        ParsedExpression descentOperand;

        ParsedRecursiveDescender(ParsedExpression descentOperand)
            {
            this.descentOperand = descentOperand;
            // This calls the subclass override. In ParsedRelativeDescendantPath it reads
            // descentOperand, so descentOperand must be assigned first.
            this.resultType = getResultType();
            }

        ////////////////////////////////////////////////////////////////////////
        // Falls recursively through the hierarchy below refNode and answers
        // true as soon as the descentOperand is true for some descendant.
        // <p>
        ////////////////////////////////////////////////////////////////////////
        boolean descendForBoolean(QueryContext cx, ReferenceNode refNode)
                throws WattEvaluationException, WMDocumentException
            {
            // Depth-first and pre-order: the operand is tested on each child before that child's
            // subtree. The borrowed children set is returned to cx on every exit, and refNode is
            // left on the last node visited.
            ObjectModel model = cx.getModel();
            ResultSet children = cx.getResultSet();

            model.addChildren(refNode.getNode(), children);
            if (children == null)
                return false;
            ParsedExpression operand = descentOperand;
            int childCount = children.getSize();
            for (int index=0; index < childCount; index++)
                {
                refNode.assign(children, index);
                if (operand.getBoolean(cx, refNode))
                    {
                    cx.putResultSet(children);
                    return true;
                    }
                if (descendForBoolean(cx, refNode))
                    {
                    cx.putResultSet(children);
                    return true;
                    }
                }

            cx.putResultSet(children);
            return false;
            }

        ////////////////////////////////////////////////////////////////////////
        // This is the internal routine that does the recursive add to results,
        // creating a list of ResultSets and collecting their results for the
        // caller to merge and cleanup.  Beware not to combine the membership
        // and subscript annotations of the multiple ResultSets - they're for
        // this level, not the immediate children level.
        // <p>
        // @param   cx - The given QueryContext used to allocate tmp objects.
        // @param   refNode - The starting place for this search
        // @param   subsets - A List of ResultSets valid only inside this routine
        // @param   depthOfRefNode - The identifier of the refNode in the stack
        // @throws  WattEvaluationException
        // @throws  WMDocumentException
        ////////////////////////////////////////////////////////////////////////
        void descendForSubsets(QueryContext cx, ReferenceNode refNode,
                List subsets, int depthOfRefNode)
                throws WattEvaluationException, WMDocumentException
            {
            // The children set is borrowed from cx and returned at the end. The subsets are owned
            // by the caller and are not freed here.
            ObjectModel model = cx.getModel();
            ResultSet children = cx.getResultSet();

            model.addChildren(refNode.getNode(), children);
            int childCount = children.getSize();
            if (children == null || childCount <= 0)
                {
                cx.putResultSet(children);
                return;
                }

            ParsedExpression operand = descentOperand;

            ResultSet subset;
            // subsets holds one ResultSet per depth, shared by all siblings and all starting nodes
            // at that depth. Depth never exceeds the list size, because a level is added before
            // recursing one deeper.
            if (depthOfRefNode == subsets.size())
                {
                subset = cx.getResultSet();
                subsets.addElement(subset);
                }
            else
                subset = (ResultSet) subsets.elementAt(depthOfRefNode);
            ReferenceNode saveRefNode = cx.getReferenceNode();
            for (int index=0; index < childCount; index++)
                {
                refNode.assign(children, index);
                refNode.getMembers(saveRefNode);

                operand.addToResults(cx, refNode, subset);
                // refNode is reset from saveRefNode after each call that is handed refNode, so
                // evaluation and recursion start from the same state.
                refNode.setMembers(saveRefNode);
                descendForSubsets(cx, refNode, subsets, depthOfRefNode + 1);
                refNode.setMembers(saveRefNode);
                }
            cx.putReferenceNode(saveRefNode);
            cx.putResultSet(children);
            }

        ////////////////////////////////////////////////////////////////////////
        // Free each of the ResultSets stored in the List.  Do not worry about
        // reference node alias effects here.  There's no way we can know if the
        // results being stored are immutable or not.
        // <p>
        // @param   cx - The given QueryContext used to free the resultSets.
        // @param   subsets - A List of ResultSets to free.
        ////////////////////////////////////////////////////////////////////////
        void freeSubsets(QueryContext cx, List subsets)
            {
            // Releases from last to first. mergeSubsets removes its returned set from the list
            // beforehand, so that set is not handed back to the context.
            int index = subsets.size();
            while (index-- != 0)
                {
                ResultSet subset = (ResultSet) subsets.elementAt(index);
                cx.putResultSet(subset);
                }
            }

        ////////////////////////////////////////////////////////////////////////
        // Merge all of the ResultSets stored in the List.  Do not worry about
        // reference node alias effects here.  They were already hammered with
        // concrete results in each of these ResultSets.
        // <p>
        // @param   resultSubsets - A List of ResultSets
        // @return  An uncloned merger of the list of sets.
        ////////////////////////////////////////////////////////////////////////
        ResultSet mergeSubsets(List resultSubsets)
            {
            // An empty list yields the shared emptySet. Otherwise sets are merged from the last
            // level to the first, keeping duplicates.
            int listIndex = resultSubsets.size();
            if (listIndex == 0)
                return emptySet;

            listIndex--;
            ResultSet results = (ResultSet) resultSubsets.elementAt(listIndex);
            while (--listIndex >= 0)
                {
                results = ResultSet.mergeKeepDups(results,
                        (ResultSet) resultSubsets.elementAt(listIndex));
                }

            // The merged set is taken out of the list so that freeSubsets does not return it to
            // the context.
            resultSubsets.removeElement(results);
            return results;
            }
    }
