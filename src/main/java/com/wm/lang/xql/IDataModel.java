package com.wm.lang.xql;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.FastHash;
import com.wm.util.List;
import com.wm.util.Name;

/**
 * IDataModel
 * Instance handles queries from within the pipeline.
 *
 * IData's nodes are mapped to the nodes of a document with children and leaves.
 * The mapping is:
 *
 *  IData node           -->   XML Node equivalent (approximate)
 *  ----------           --    --------------------------------
 *  parent being looked at     the document element
 *  a child                    a child element
 *  IData[] of child ID        a sequence of child elements
 *  String value of child      a child text node
 *
 * IData has no attributes, comments, processing instructions or regions.
 */
public class IDataModel implements ObjectModel {
    IData tree;
    // Maps each IData / IData[] parent to the document positions of its children.
    // These are created by "needNodePositions"
    boolean needNodePositions = false;
    /**
     * Maps each IData or IData[] parent to an int[] with one position per entry or element, in
     * that parent's order. It stays null until needNodePositions() runs.
     */
    FastHash childPositionsHash = null;

    // id's in the IData need sequential node positions as assigned by
    // a depth-first pre-order traversal starting from the root and
    // from left to right at each level.
    static final int INITIAL_PARENT_ESTIMATE = 20;

    private static final boolean DEBUG = false;

    /**
     * Instances are created through getObjectModel; tree is the root whose entries are numbered
     * from 0.
     */
    private IDataModel(IData tree) {
        this.tree = tree;
    }

    /**
     * addAttributes - IDataModel.  IData has no attributes, so nothing is added.
     * 
     * @param node - Object, a node in this IData
     * @param prefixType - int, prefix type
     * @param prefixName - Name,  the prefix const or name definition
     * @param nameType - int, name type
     * @param name - Name, the attribute's name
     * @param results - ResultSet, for the OUT value
     * 
     */
    public void addAttributes(Object node, int prefixType, Name prefixName, int nameType, Name name, ResultSet results) {}

    /**
     * addAttributes - IDataModel.  IData has no attributes, so nothing is added.
     * 
     * @param node - Object, a node in this IData
     *  @param results - ResultSet, for the OUT value
     * 
     */
    public void addAttributes(Object node, ResultSet results) { }

    /**
     * addChildren - IDataModel.  Previous step yielded a array element.  This is its' children.
     * @param objFrom - Object, array element yielded by prior steps
     * @param results - ResultSet to get the values
     */
    public void addChildren(Object objFrom, ResultSet results) throws WMDocumentException {
        addElementChildren(objFrom, results);
    }

    /**
     * addCommentChildren with IDataModel.  Not supported.
     * @param node - Object, the IData node
     * @param results - ResultSet,the results of this step will be added to this object
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public void addCommentChildren(Object node, ResultSet results) throws WMDocumentException {
    }

    /*
     * addElementChildren
     * Parent was a component of an IData.  Add to results every non-null
     * component whose key equals the name we're looking for.
     */
    public void addElementChildren(Object parent, int prefixType, Name prefixName, int nameType, Name name, ResultSet results) throws WMDocumentException {
        // Only prefix types 1 and 2 can match IData keys.
        if(prefixType != TYPE_ASTERISK && prefixType != TYPE_NULL) {
            // Any other prefix type matches no IData key, so nothing is added.
            return;
        }

        // name type 6 matches any name
        if(nameType == TYPE_NULL_OR_ASTERISK) {
            // This form also accepts an IData[] parent, unlike the named search below.
            addElementChildren(parent, results);
            return;
        }
        // The parent has to be a single IData item.
        if(!(parent instanceof IData)) {
            // An IData[] or a leaf value has no named children, so a named step on it yields
            // nothing.
            return;
        }

        IDataCursor idataCursor = ((IData)parent).getCursor();
        if(needNodePositions) {
            // Null when this parent had no entries or was not reached from tree during numbering.
            // Matches then get position 0.
            int[] childPositions = (int[])childPositionsHash.get(parent);
            // i must advance for every entry, including non-matching and null-valued ones, because
            // childPositions holds one slot per entry in cursor order.
            for(int i=0; idataCursor.next(); i++) {
                // i is the index of the current entry among all of the
                // parent's entries, matching the layout of childPositions.
                String title = idataCursor.getKey();
                // Keys are compared with String.equals, so matching is case-sensitive. Null keys
                // never match.
                if((title != null) && (title.equals(name.toString()))) {
                    Object value = idataCursor.getValue();
                    if(value != null) {
                        // A null value is skipped, but its slot in childPositions still counts.
                        results.addValue(value, (childPositions != null) ? childPositions[i] : 0);
                    }
                }
            }
        }
        else {
            while(idataCursor.next()) {
                String title = idataCursor.getKey();
                if((title != null) && (title.equals(name.toString()))) {
                    Object value = idataCursor.getValue();
                    if(value != null) {
                        results.addValue(value, 0);
                    }
                }
            }
        }
        idataCursor.destroy();
    }

    /*
     * addElementChildren
     * Parent is either a single IData or an array of IData.  Add to results all of the
     * non-null values, noting that each is a component and noting the component's
     * position within the parent's children.
     */
    public void addElementChildren(Object parent, ResultSet results) throws WMDocumentException {
        // Strings, String[] and other leaf values have no element children, so nothing is added
        // for them.
        if(parent instanceof IData) {
            IDataCursor idataCursor = ((IData)parent).getCursor();
            if(needNodePositions) {
                int[] childPositions = (int[])childPositionsHash.get(parent);
                for(int i=0; idataCursor.next(); i++) {
                    Object value = idataCursor.getValue();
                    if(value != null) {
                        results.addValue(value, (childPositions != null) ? childPositions[i] : 0);
                    }
                }
            }
            else {
                while(idataCursor.next()) {
                    Object value = idataCursor.getValue();
                    if(value != null) {
                        results.addValue(value, 0);
                    }
                }
            }
            idataCursor.destroy();
        }
        else if(parent instanceof IData[]) {
            IData[] array = (IData[])parent;
            int length = array.length;
            if(needNodePositions) {
                // For an array, element i takes childPositions[i] directly, since numbering gives
                // every element a slot, null or not.
                int[] childPositions = (int[])childPositionsHash.get(parent);
                for(int i=0; i<length; i++) {
                    Object value = array[i];
                    if(value != null) {
                        results.addValue(value, (childPositions != null) ? childPositions[i] : 0);
                    }
                }
            }
            else {
                for(int i=0; i<length; i++) {
                    Object value = array[i];
                    if(value != null) {
                        results.addValue(value, 0);
                    }
                }
            }
        }
    }

    /**
     * addPIChildren with IDataModel.  Not supported.
     * @param node - Object, the IData node
     * @param results - ResultSet,the results of this step will be added to this object
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public void addPIChildren(Object node, ResultSet results) throws WMDocumentException {
    }

    /**
     * addRegionNode with IDataModel.  Not supported.
     * @param containingNode - Object, combo e.g. component yielded by previous step
     * @param startNode - Object, e.g. a starting element
     * @param includeStart - boolean,setting indicating whether the extents include startNode
     * @param endNode - Object, e.g. an ending element
     * @param includeEnd - boolean,setting indicating whether the extents include endNode
     * @param results - ResultSet, to receive the results
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public void addRegionNode(Object containingNode, Object startNode, boolean includeStart, Object endNode, boolean includeEnd, ResultSet results) throws WMDocumentException {
        throw new WMDocumentException(XqlExceptionBundle.class,
                                                                  XqlExceptionBundle.IDATA_REGION_UNSUPPORTED
                                     , "");
    }

    /*
     * addTextChildren
     * Adds every String value of an IData parent to results.
     */
    public void addTextChildren(Object node, ResultSet results) throws WMDocumentException {
        // Only an IData parent can have text children. An array or leaf value adds nothing.
        if (node instanceof IData) {
            if (results == null)
                throw new RuntimeException("IDataModel.addTextChildren got IData and results is null");
            
            IDataCursor idc = ((IData)node).getCursor();
            // if the elements positions don't need to be stored, then
            // we don't create childPositionsHash, and this is quicker
            if (!needNodePositions) {
                for (; idc.next(); ) {
                    Object value = idc.getValue();
                    // Only String values count as text. String[] and other leaf types do not.
                    if (value != null && value instanceof String) { 
                        results.addValue(value, 0);                        
                    }
                }
            } 
            // childPositionHash is about node positions, and should be non-null
            // if we got here
            else {
                // Reached only if the flag is set without needNodePositions() having built the
                // map.
                if (childPositionsHash == null) 
                   throw new RuntimeException("IDataModel.addTextChildren needNodePositions and childPositionsHash is null");
                
                // need the positions, so we pass each value's
                // position on to the result set
                int[] childPositions = (int[])childPositionsHash.get(node);
                // Unlike the element searches, a parent with no recorded positions adds no text
                // children at all here, rather than adding them at position 0.
                if (childPositions!=null) {
                   for (int i=0; idc.next(); i++) {
                       Object value = idc.getValue();
                       if (value != null && value instanceof String) { 
                           results.addValue(value, childPositions[i]);
                       }
                   }
                }
            }
            
            idc.destroy();
        }
    }

    /*
     * appendTrimmedText
     * Add text trimmed of leading and trailing white space, preceded by one
     * space if alreadyHaveSpace is set.
     * Return true if text had stuff to it.  E.g. "  \n" will return false.
     */
    static boolean appendTrimmedText(StringBuffer buf, String txt, boolean alreadyHaveSpace) {
        // Example: buf "a", txt "  b c \n", alreadyHaveSpace true gives "a b c" and returns true.
        // An empty txt gives last = -1 and returns false.
        int first = 0;
        int last = txt.length() - 1;
        // skip lead white space
        while((first <= last) && (Character.isWhitespace(txt.charAt(first)))) {
            ++first;
        }
        if(first <= last) {
            // have leading non-white-space.  Skip trailing white space.
            while(Character.isWhitespace(txt.charAt(last))) {
                --last;
            }
            if(first <= last) {
                // have non-white-space.  Separate it from the preceding
                // text with a single blank.
                if(alreadyHaveSpace) {
                    buf.append(' ');
                }
                do {
                    buf.append(txt.charAt(first++));
                } while(first <= last);
                return true;
            }
        }
        // A whitespace-only value returns false. A caller that feeds this result back as
        // alreadyHaveSpace therefore adds no blank before the next text.
        return false;
    }

    /*
     * assignChildPositions
     *
     * returns next child position
     */
    int assignChildPositions(List ancestors, IData parent, int thisPosition) throws WattEvaluationException {
        // Beware of cycles in the data!  When they occur, XQL will recurse infinitely.
        // Keep a list of ancestors.
        ancestors.addElement(parent);
        IDataCursor idataCursor = parent.getCursor();
        int size = IDataUtil.size(idataCursor);
        if(size > 0) {
            // Numbering is pre-order: an entry takes its position before its own children are
            // numbered. For root {a:{x,y}, b}, a=0, x=1, y=2, b=3. The root itself gets no
            // position.
            int[] childNums = new int[size];
            for(int idx=0; idataCursor.next(); ) {
                // every entry gets a position, including those with null values
                childNums[idx++] = thisPosition++;
                Object value = idataCursor.getValue();
                if(value != null) {
                    // Beware of cycles in the data!  When they occur, XQL will recurse infinitely.
                    // Keep a list of ancestors.
                    if(ancestors.contains(value)) {
                        // Always throws, so numbering stops at the first cycle.
                        failDueToRecursion(ancestors, value);
                    }
                    if(value instanceof IData) {
                        thisPosition = assignChildPositions(ancestors, (IData)value, thisPosition);
                    }
                    else if(value instanceof IData[]) {
                        thisPosition = assignChildPositions(ancestors, (IData[])value, thisPosition);
                    }
                }
            }
            // Only non-empty parents are stored. Readers treat a missing entry as "no positions".
            childPositionsHash.put(parent, childNums);
        }
        idataCursor.destroy(); // IDataCursor.destroy
        // Popping here keeps siblings from seeing this parent as their ancestor.
        ancestors.removeLastElement();
        return thisPosition;
    }

    /*
     * assignChildPositions
     *
     * returns next child position
     */
    int assignChildPositions(List ancestors, IData[] parent, int thisPosition) throws WattEvaluationException {
        // Beware of cycles in the data!  When they occur, XQL will recurse infinitely.
        // Keep a list of ancestors.
        ancestors.addElement(parent);
        int length = parent.length;
        if(length > 0) {
            int[] childNums = new int[length];
            // i advances inside the assignment below, after the element has been read.
            for(int i=0; i<length; ) {
                IData value = parent[i];
                childNums[i++] = thisPosition++;
                if(value != null) {
                    // Beware of cycles in the data!  When they occur, XQL will recurse infinitely.
                    // Keep a list of ancestors.
                    if(ancestors.contains(value)) {
                        failDueToRecursion(ancestors, value);
                    }
                    // An array element is always an IData, so it is numbered as a parent with its
                    // own entries.
                    thisPosition = assignChildPositions(ancestors, value, thisPosition);
                }
            }
            childPositionsHash.put(parent, childNums);
        }
        ancestors.removeLastElement();
        return thisPosition;
    }

    public static String buildQueryFromList(List list) {
        return buildQueryFromList(list, true);
    }

    public static String buildQueryFromList(List list, boolean isForward) {
        StringBuffer buf = new StringBuffer();
        // Each neighbouring pair in list is one step of the path. With isForward the list runs
        // parent first; otherwise the child comes first in each pair.
        for(int i=0; i<list.size() - 1; ++i) {
            Object value;
            Object parent;
            if(isForward) {
                parent = list.elementAt(i);
                value = list.elementAt(i + 1);
            }
            else {
                parent = list.elementAt(i + 1);
                value = list.elementAt(i);
            }
            if(parent instanceof IData[]) {
                IData[] array = (IData[])parent;
                int index=0;
                while(array[index] != value)++index;
                buf.append(new StringBuffer("/*[").append(index).append("]").toString());
            }
            else {
                IDataCursor idataCursor = ((IData)parent).getCursor();
                // find the entry of the parent that holds the value
                while(idataCursor.next() && idataCursor.getValue() != value);
                // this is the key name of the value
                String keyName = idataCursor.getKey();
                // now, start from beginning, counting the entries with
                // keyName up to the one holding the value
                idataCursor.first();
                // Starts at -1 so the first entry with keyName counts as 0. Keys a, b, a (holding
                // value) give "/a[1]".
                int index = -1;
                for(; ; ) {
                    String key = idataCursor.getKey();
                    // The == test also covers two identical references, including two null keys.
                    if(keyName == key || keyName.equals(key)) {++index;
                    }
                    // Stops right after counting the entry that holds value, so later same-named
                    // entries are not counted.
                    if(idataCursor.getValue() == value || !idataCursor.next()) {
                        break;
                    }
                }
                buf.append(new StringBuffer("/").append(keyName).append("[").append(index).append("]").toString());
                idataCursor.destroy();
            }
        }
        return buf.toString();
    }

    /**
     * containsRegion with IDataModel.  Not supported.
     * @param containingNode - Object, combo e.g. component yielded by previous step
     * @param startNode - Object, e.g. a starting element
     * @param includeStart - boolean,setting indicating whether the extents include startNode
     * @param endNode - Object, e.g. an ending element
     * @param includeEnd - boolean,setting indicating whether the extents include endNode
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public boolean containsRegion(Object containingNode, Object startNode, boolean includeStart, Object endNode, boolean includeEnd) throws WMDocumentException {
        throw new WMDocumentException(XqlExceptionBundle.class,
                                                                  XqlExceptionBundle.IDATA_REGION_UNSUPPORTED
                                     , "");
    }

    void failDueToRecursion(List list, Object value) throws WattEvaluationException {
        // Appending the repeated object closes the loop, so the reported query runs from the root
        // to the object seen again. This method always throws.
        list.addElement(value);
        throw new WattEvaluationException(XqlExceptionBundle.class,
                                          XqlExceptionBundle.IDATA_HAS_RECURSION,
                                          "",
                                          buildQueryFromList(list));
    }

    public String getAttributeName(Object attribute) {
        return null;
    }

    /**
     * getAttributeNameBase with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     */
    public String getAttributeNameBase(Object node) {
        return null;
    }

    /**
     * getAttributeNamePrefix with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     */
    public String getAttributeNamePrefix(Object node) {
        return null;
    }

    /**
     * getAttributeNamespaceUri with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     * */
    public String getAttributeNamespaceUri(Object node) {
        return null;
    }

    /**
     * getAttributeRawText with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     */
    public String getAttributeRawText(Object node) {
        return null;
    }

    /**
     * getAttributeText with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     */
    public String getAttributeText(Object node) {
        return null;
    }

    /**
     * getAttributeValue with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     */
    public Object getAttributeValue(Object node) {
        return null;
    }

    /**
     * getCommentText with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public String getCommentText(Object node) throws WMDocumentException {
        return null;
    }

    /**
     * getNodeById with IDataModel.  Not permitted.
     * @param qcx - queryContext
     * @param id - String, the id string
     * @exception com.wm.lang.xml.WMDocumentException, WattEvaluationException
     */
    public Node getNodeById(QueryContext qcx, String id) throws WattEvaluationException, WMDocumentException {
        return null;
    }

    /**
     * getNodeName with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     */
    public String getNodeName(Object node) {
        return null;
    }

    /**
     * getNodeNameBase with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     */
    public String getNodeNameBase(Object node) {
        return null;
    }

    /**
     * getNodeNamePrefix with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     */
    public String getNodeNamePrefix(Object node) {
        return null;
    }

    /**
     * getNodeNamespaceUri with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     */
    public String getNodeNamespaceUri(Object node) {
        return null;
    }
    /**
     * getNodeRawText with IDataModel.  This is used for functions where text isn't masticated
     * by removing redundant white space.
     * @param node - Object, the queried IData node
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public String getNodeRawText(Object node) throws WMDocumentException {
        // Raw text keeps white space as it is. Nested values are concatenated with no separator in
        // cursor order. A null node throws NullPointerException at toString.
        if(node instanceof IData) {
            StringBuffer buf = new StringBuffer();
            recurseAppendRawText(buf, (IData)node);
            return buf.toString();
        }
        if(node instanceof IData[]) {
            StringBuffer buf = new StringBuffer();
            IData[] array = (IData[])node;
            for(int i=0, length=array.length; i<length; i++) {
                IData subElem = array[i];
                if(subElem != null) {
                    recurseAppendRawText(buf, subElem);
                }
            }
            return buf.toString();
        }
        if(node instanceof String[]) {
            StringBuffer buf = new StringBuffer();
            String[] array = (String[])node;
            for(int i=0, length=array.length; i<length; i++) {
                buf.append(array[i]);
            }
            return buf.toString();
        }
        return node.toString();
    }

    /**
     * getNodeSource with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public String getNodeSource(Object node) throws WMDocumentException {
        throw new WMDocumentException(XqlExceptionBundle.class,
                                                 XqlExceptionBundle.IDATA_SOURCE_UNAVAILABLE, "");
    }

    /**
     * getNodeText with IDataModel.
     * @param node - Object, the queried IData node
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public String getNodeText(Object node) throws WMDocumentException {
        if(node instanceof IData) {
            StringBuffer buf = new StringBuffer();
            // Normalised text: each leaf value is trimmed, and non-empty pieces are joined with
            // single blanks.
            recurseAppendTextAsData(buf, (IData)node, false);
            return buf.toString();
        }
        if(node instanceof IData[]) {
            StringBuffer buf = new StringBuffer();
            boolean alreadyHaveSpace = false;
            IData[] array = (IData[])node;
            for(int i=0, length=array.length; i<length; i++) {
                IData subElem = array[i];
                if(subElem != null) {
                    // The flag is carried across elements, so the text of consecutive elements is
                    // separated by one blank.
                    alreadyHaveSpace = recurseAppendTextAsData(buf, subElem, alreadyHaveSpace);
                }
            }
            return buf.toString();
        }
        if(node instanceof String[]) {
            StringBuffer buf = new StringBuffer();
            // String[] elements are appended untrimmed and without separators, unlike other leaf
            // values.
            String[] array = (String[])node;
            for(int i=0, length=array.length; i<length; i++) {
                buf.append(array[i]);
            }
            return buf.toString();
        }
        return node.toString();
    }

    /**
     * getNodeTypeInteger with IDataModel.
     * @param node - Object, the queried IData node
     */
    public Integer getNodeTypeInteger(Object node) {
        if(node instanceof IData) {
            return TYPE_INT_IDATA;
        }
        if(node instanceof IData[]) {
            return TYPE_INT_IDATA_ARRAY;
        }
        else {
            return TYPE_INT_UNKNOWN;
        }
    }

    /**
     * getNodeTypeString with IDataModel.
     * @param node - Object, the queried IData node
     */
    public String getNodeTypeString(Object node) {
        if(node instanceof IData) {
            return "IData";
        }
        if(node instanceof IData[]) {
            return "IData[]";
        }
        return "unknown";
    }

    /**
     * getNodeValue with IDataModel.
     * @param node - Object, the queried IData node
     */
    public Object getNodeValue(Object node) throws WMDocumentException {
        // A node's value is its normalised text, never the underlying object.
        return getNodeText(node);
    }

    /**
     * getObjectModel - IDataModel
     * Return a IDataModel instance
     * @param tree - IData
     * 
     * return ObjectModel
     *  
     */
    static ObjectModel getObjectModel(IData tree) {
        return new IDataModel(tree);
    }

    /**
     * getRelation with IData document.
     * Return a relation instances.
     * @param relationSpec - RelationSpec
     * */
    public Relation getRelation(RelationSpec relationSpec) {
        // Works on a clone so the relation held by relationSpec is not changed by the casters set
        // here.
        Relation r = relationSpec.sourceRelation.getClone();
        if(relationSpec.leftType == TypedValue.TYPE_NODE) {
            // Type 5 wraps the given caster so that IData nodes are first turned into strings
            // through this model. Type 6 makes any use of the operand fail at cast time.
            r.setLCaster(new CastIDataNodeToString(relationSpec.leftCaster, this));
        } else if(relationSpec.leftType == TypedValue.TYPE_ATTRIBUTE) {
            r.setLCaster(new IllegalCast());
        } else {
            r.setLCaster(relationSpec.leftCaster);
        }
        if(relationSpec.rightType == TypedValue.TYPE_NODE) {
            r.setRCaster(new CastIDataNodeToString(relationSpec.rightCaster, this));
        } else if(relationSpec.rightType == TypedValue.TYPE_ATTRIBUTE) {
            r.setRCaster(new IllegalCast());
        } else {
            r.setRCaster(relationSpec.rightCaster);
        }
        return r;
    }

    /**
     * hasAttributes with IDataModel.
     * @param node - Object, the queried IData node
     */
    public boolean hasAttributes(Object node) {
        return false;
    }

    /**
     * hasAttributes with IDataModel.
     * @param node - Object, the queried IData node
     */
    public boolean hasAttributes(Object node, int prefixType, Name prefix, int nameType, Name name) throws WMDocumentException {
        return false;
    }

    /**
     * hasChildren with IDataModel.
     * @param node - Object, the queried IData node
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public boolean hasChildren(Object node) throws WMDocumentException {
        // Every non-null value counts as a child, Strings included, since hasElementChildren does
        // not look at the value's type.
        return hasElementChildren(node);
    }

    /**
     * hasCommentChildren with IDataModel.  Not permitted
     * @param node - Object, the queried IData node
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public boolean hasCommentChildren(Object parent) throws WMDocumentException {
        return false;
    }

    /**
     * hasElementChildren with IDataModel.
     * @param node - Object, the queried IData node
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public boolean hasElementChildren(Object parent) throws WMDocumentException {
        if(parent instanceof IData) {
            IDataCursor idataCursor = ((IData)parent).getCursor();
            for(; ; ) {
                // looking for edges
                if(!idataCursor.next()) { 
                    idataCursor.destroy();
                    return false; 
                }
                // IDataCursor.getValue and null check
                if (idataCursor.getValue()!=null) break;
            }
            idataCursor.destroy(); // IDataCursor.destroy
            return true;
        }
        if(parent instanceof IData[]) {
            IData[] array = (IData[])parent;
            for(int i=0, length=array.length; i<length; i++) {
                if(array[i] != null) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public boolean hasElementChildren(Object parent, int prefixType, Name prefixName, int nameType, Name name) throws WMDocumentException {
        if(!(prefixType == TYPE_ASTERISK || prefixType == TYPE_NULL)) {
            return false;
        }

        // name type 6 matches any name
        if(nameType == TYPE_NULL_OR_ASTERISK) {
            return hasElementChildren(parent);
        }

        // A named test on an IData[] or leaf value always answers false, in line with the named
        // addElementChildren.
        if(parent instanceof IData) {
            IDataCursor idataCursor = ((IData)parent).getCursor();

            while(true) {
                if(!idataCursor.next()) {
                    idataCursor.destroy();
                    return false;
                }
                String key = idataCursor.getKey();
                if(key.equals(name.toString())) {
                    if(idataCursor.getValue() != null) {
                        break;
                    }
                }
            }
            idataCursor.destroy();
            return true;
        }
        return false;
    }

    /**
     * hasPIChildren with IDataModel.  Not permitted.
     * @param node - Object, the queried IData node
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public boolean hasPIChildren(Object parent) throws WMDocumentException {
        return false;
    }

    /**
     * hasTextChildren with IDataModel.
     * @param node - Object, the queried IData node
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public boolean hasTextChildren(Object parent) throws WMDocumentException {
        if (parent instanceof IData) {
            IDataCursor idc = ((IData)parent).getCursor();
            for(; ; ) {
                if(!idc.next()) { break; }
                Object value = idc.getValue();
                // The first String value is enough. String[] values are not text children.
                if(value != null && value instanceof String) { 
                    idc.destroy();
                    return true; 
                    }
            }
            idc.destroy();
        }
        return false;
    }

    /**
     * isHtml with IDataModel.  An IData node is never HTML.
     * @param node - Object, the queried IData node
     * @exception com.wm.lang.xml.WMDocumentException
     */
    public boolean isHtml(Object node) throws WMDocumentException {
        return false;
    }

    /*
    * needNodePositions with IDataModel
    * Assigns the child positions of the whole tree on first use.
    */
    public void needNodePositions() throws WattEvaluationException {
        // Numbering happens once for the whole tree. The flag is set before the walk, so if the
        // walk throws on a cycle, later calls do not retry it.
        if(!needNodePositions) {
            needNodePositions = true;
            childPositionsHash = new FastHash(INITIAL_PARENT_ESTIMATE);
            // A fresh ancestor list per walk. The root's entries start at position 0.
            assignChildPositions(new List(), tree, 0);
        }
    }

    static void recurseAppendRawText(StringBuffer buf, IData parent) {
        IDataCursor idataCursor = parent.getCursor();
        while(idataCursor.next()) {
            Object value = idataCursor.getValue();
            if(value != null) {
                if(value instanceof IData) {
                    recurseAppendRawText(buf, (IData)value);
                }
                else if(value instanceof IData[]) {
                    IData[] data = (IData[])value;
                    for(int i=0, length=data.length; i<length; i++) {
                        IData subData = data[i];
                        if(subData != null) {
                            recurseAppendRawText(buf, subData);
                        }
                    }
                }
                else if(value instanceof String[]) {
                    String[] data = (String[])value;
                    for(int i=0, length=data.length; i<length; i++) {
                        String datum = data[i];
                        buf.append(datum);
                    }
                }
                else {
                    // Leaf values other than String[] are appended through toString, untrimmed.
                    buf.append(value.toString());
                }
            }
        }
        idataCursor.destroy();
    }

    /**
     * Returns the separator flag for the caller to pass on. It is true when the last trimmed piece
     * appended had text.
     */
    static boolean recurseAppendTextAsData(StringBuffer buf, IData parent, boolean alreadyHaveSpace) {
        IDataCursor idataCursor = parent.getCursor();
        while(idataCursor.next()) {
            Object value = idataCursor.getValue();
            if(value != null) {
                if(value instanceof IData) {
                    alreadyHaveSpace = recurseAppendTextAsData(buf, (IData)value, alreadyHaveSpace);
                }
                else if(value instanceof IData[]) {
                    IData[] data = (IData[])value;
                    for(int i=0, length=data.length; i<length; i++) {
                        IData subData = data[i];
                        if(subData != null) {
                            alreadyHaveSpace = recurseAppendTextAsData(buf, subData, alreadyHaveSpace);
                        }
                    }
                }
                else if(value instanceof String[]) {
                    String[] data = (String[])value;
                    for(int i=0, length=data.length; i<length; i++) {
                        String datum = data[i];
                        // String[] elements are appended as they are and leave alreadyHaveSpace
                        // unchanged.
                        buf.append(datum);
                    }
                }
                else {
                    alreadyHaveSpace = appendTrimmedText(buf, value.toString(), alreadyHaveSpace);
                }
            }
        }
        idataCursor.destroy();
        return alreadyHaveSpace;
    }

}
