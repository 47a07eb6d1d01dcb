package com.wm.lang.xql;

/**
 * Describes a single subscript index value.
 *
 */
class SingleIndex implements SubscriptArgument {

    int index;

    SingleIndex (int i) {
        index = i;
    }

/**
 * Add the value in the passed ResultSet at the index identified by the
 * index field to the passed "results" ResultSet.  Return the actual
 * index of the successfully added value if successful and the passed
 * previous maximum index otherwise.
 *
 */
    public int addToResults (int prevMaxIndex, ResultSet subscriptValues,
      ResultSet results) {

        int targetIndex;

        // A negative index counts from the end, so -1 with 5 values targets 4.
        if (index >= 0)
            targetIndex = index;
        else
            targetIndex = index + subscriptValues.getSize(); //count from end

        // An index too far below zero is skipped; for example, -7 with 5 values gives -2.
        if (targetIndex >= 0) {  //discard underflows
            // Only strictly increasing targets are added, so repeated or earlier targets are
            // dropped. A target past the end still adds a null at position -1 through addValue.
            if (targetIndex > prevMaxIndex) {  //discard dups and dup position
                results.addValue (subscriptValues, targetIndex);
                prevMaxIndex = targetIndex;
            }
        }
        return prevMaxIndex;
    }

/**
 * Return true if the index field is in range for the passed "left"
 * ResultSet.
 *
 */
    public boolean getBoolean (ResultSet list) {
        int targetIndex;

        if (index >= 0)
            targetIndex = index;
        else
            targetIndex = index + list.getSize(); //count from end

        // Uses the same end-relative rule, but here the upper bound is checked as well.
        return targetIndex >= 0 && targetIndex < list.getSize();
    }

/**
 * Return the integer index.
 *
 */
    public int getFirstIndex() {
        // Returns the raw index, which may be negative and is not resolved against any size.
        return index;
    }

/**
 * Return an XML document serialization of the index.
 *
 */
    public String toXmlString() {
        StringBuffer documentBuffer = new StringBuffer ("<index>");
        documentBuffer.append (index);
        documentBuffer.append ("</index>\n");
        return documentBuffer.toString();
    }

    /**
     * Return an XQL document serialization of the index.
     *
     */
    public String toXqlString() {
        return String.valueOf( index );
    }
}
