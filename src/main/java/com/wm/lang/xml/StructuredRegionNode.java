/*
 * Builds a region node that covers the source from a first node to a last node, including when the
 * two sit at different depths. The four-argument constructor finds the deepest node the two
 * ancestor chains share and makes it the reference node. It then creates children in order: a
 * recursive head region for the first node's branch, the whole siblings between the two branches,
 * and a recursive tail region for the last node's branch. Each recursive region repeats this
 * pattern one ancestor lower.
 */
package com.wm.lang.xml;

import com.wm.util.List;

class StructuredRegionNode extends DerivedRegionNode {

    StructuredRegionNode(StructuredRegionNode node) {
        super(node);
    }

    // Builds the head (headElseTail = true) or tail region below ancestors[ancestorIndex].
    StructuredRegionNode(List ancestors, int ancestorIndex, Node lastNode, boolean headElseTail) throws WMDocumentException {
        super(lastNode.getDocument());
        referenceNode = (Node) ancestors.elementAt(ancestorIndex);
        Node child;
        // head section
        if (headElseTail) {
            // A head region covers the source from the inner node to the end of this ancestor.
            startSourceIndex = lastNode.getStartSourceIndex();
            endSourceIndex = referenceNode.getEndSourceIndex();
            child = lastNode;
            // Example, ancestors [R, A, B] with index 0: the children are a head region under A,
            // then the siblings of A that follow it. At B, the last index, the children are
            // lastNode and its following siblings.
            if (ancestorIndex + 1 < ancestors.size()) {
                children.addElement(new StructuredRegionNode(ancestors, ancestorIndex + 1, lastNode, true));
                child = referenceNode.getNextSiblingOfChild((Node) ancestors.elementAt(ancestorIndex + 1));
            }
            for (; child != null; child = referenceNode.getNextSiblingOfChild(child)) {
                children.addElement(child);
            }
        } else {
            // tail section
            startSourceIndex = referenceNode.getStartSourceIndex();
            endSourceIndex = lastNode.getEndSourceIndex();
            child = lastNode;
            // At the deepest level child stays lastNode. At higher levels it is the sibling just
            // before the next ancestor, or null when that ancestor comes first.
            if (ancestorIndex + 1 < ancestors.size()) {
                child = referenceNode.getPreviousSiblingOfChild((Node) ancestors.elementAt(ancestorIndex + 1));
            }
            // Copies every sibling from the first child through child, so a tail region covers the
            // source from this ancestor's start to lastNode's end.
            if (child != null) {
                Node firstChild = referenceNode.getFirstChild();
                while (firstChild != child) {
                    children.addElement(firstChild);
                    firstChild = referenceNode.getNextSiblingOfChild(firstChild);
                }
                children.addElement(child);
            }
            if (ancestorIndex + 1 < ancestors.size()) {
                children.addElement(new StructuredRegionNode(ancestors, ancestorIndex + 1, lastNode, false));
            }
        }
    }

    /**
     * Both ancestor lists run from the root downward and end with the parent. parent1 stays null
     * when ancestors1 is empty.
     */
    StructuredRegionNode(List ancestors1, Node firstNode, List ancestors2, Node lastNode) throws WMDocumentException {
        super(firstNode.getDocument());
        startSourceIndex = firstNode.getStartSourceIndex();
        endSourceIndex = lastNode.getEndSourceIndex();
        int index1 = ancestors1.size() - 1;
        Node parent1 = null;
        if (index1 >= 0) {
            parent1 = (Node) ancestors1.elementAt(index1);
        }
        int index2 = ancestors2.size() - 1;
        Node parent2 = (Node) ancestors2.elementAt(index2);
        // See if the first and last nodes share the same parent.
        if (parent1 == parent2) {
            referenceNode = parent1;
            Node child = firstNode;
            for (; child != lastNode; child = parent1.getNextSiblingOfChild(child)) {
                children.addElement(child);
            }
            children.addElement(lastNode);
            // There may be some common ancestors.
        } else {
            int ancestorCount = ancestors1.size();
            index1 = 0;
            index2 = 0;
            // firstNode is appended for a moment so that it can match an entry of ancestors2 when
            // it is itself an ancestor of lastNode. It is removed again after the common prefix is
            // found, leaving the caller's list unchanged.
            ancestors1.addElement(firstNode);
            // Advances while both chains hold the same node. Example: [R, A, firstNode] against
            // [R, C] stops at index 1, so R becomes the reference node.
            while (index1 <= ancestorCount && ancestors1.elementAt(index1) == ancestors2.elementAt(index2)) {
                ++index1;
                ++index2;
            }
            referenceNode = (Node) ancestors1.elementAt(index1 - 1);
            ancestors1.removeLastElement();
            Node head = null;
            Node tail1 = firstNode;
            Node tail2 = lastNode;
            Node tail = null;
            // firstNode contains lastNode. In that case the span starts at the first child of
            // firstNode, and parent1 is set so that the tail check below does not treat this side
            // as a nested branch.
            if (firstNode == referenceNode) {
                tail1 = firstNode.getFirstChild();
                parent1 = firstNode;
                firstNode = tail1;
            } else if (parent1 != referenceNode) {
                // Builds a head region from the branch that holds firstNode. tail1 is the sibling
                // after that branch. It is cleared when that sibling is lastNode or lastNode's
                // branch, because then nothing lies between the two sides.
                head = new StructuredRegionNode(ancestors1, index1, firstNode, true);
                tail1 = referenceNode.getNextSiblingOfChild((Node) ancestors1.elementAt(index1));
                if (tail1 == lastNode || (parent2 != referenceNode && tail1 == (Node) ancestors2.elementAt(index2))) {
                    tail1 = null;
                }
            }
            // Mirror image for the last node: a tail region for its branch, and tail2 is the
            // sibling before that branch. tail2 is cleared when nothing lies between the two
            // sides.
            if (parent2 != referenceNode) {
                tail = new StructuredRegionNode(ancestors2, index2, lastNode, false);
                tail2 = referenceNode.getPreviousSiblingOfChild((Node) ancestors2.elementAt(index2));
                if (tail2 == firstNode || (parent1 != referenceNode && tail2 == (Node) ancestors1.elementAt(index1))) {
                    tail2 = null;
                }
            }
            // Now put it all together.
            if (head != null) {
                children.addElement(head);
            }
            // Whole siblings between the two branches are added from tail1 forward to tail2. When
            // a side needed no nested region, tail1 or tail2 stays firstNode or lastNode.
            if (tail1 != null) {
                children.addElement(tail1);
                if (tail2 != null) {
                    Node child = tail1;
                    while (child != tail2) {
                        child = referenceNode.getNextSiblingOfChild(child);
                        children.addElement(child);
                    }
                }
            }
            if (tail != null) {
                children.addElement(tail);
            }
        }
    }

    public Node getClone() {
        return new StructuredRegionNode(this);
    }
}
