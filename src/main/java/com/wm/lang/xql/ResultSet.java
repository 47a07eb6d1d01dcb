package com.wm.lang.xql;

import com.wm.util.IntegerList;
import com.wm.util.List;

/**
 * A set of values computed from an expression.
 *
 */
public final class ResultSet {

    int valueCount;
    int dimensions;
    /**
     * values and positions are parallel lists, and entry i was taken from source position
     * positions[i].
     */
    List values;
    IntegerList positions;
    boolean pooled;

    /**
     * Create an empty result set.
     *
     */
    public ResultSet() {
        values = new List();
        positions = new IntegerList();
    }

    public ResultSet (int estimatedValueCount) {
        values = new List (estimatedValueCount);
        positions = new IntegerList (estimatedValueCount);
    }

    /**
     * An index past the end of source appends a null value with position -1, which keeps both
     * lists the same length.
     */
    public void addValue (ResultSet source, int index) {
        if (index < source.getSize()) {
            values.addElement (source.getValue (index));
            positions.addInteger (source.getPosition (index));
        } else {
            values.addElement (null);
            positions.addInteger (-1);
        }
    }

    public void addValue (Object value, int position) {
        values.addElement (value);
        positions.addInteger (position);
    }

    public void addValues (ResultSet source) {
        int size = source.getSize();
        for (int index = 0; index < size; index++) {
            values.addElement (source.getValue (index));
            positions.addInteger (source.getPosition (index));
        }
    }

/**
 * Return the position number for the value at the specified offset
 * from the beginning of the ResultSet.
 *
 */
    public int getPosition (int offset) {
        // Returns the recorded source position, not the offset, and -1 for a padded slot.
        return positions.integerAt (offset);
    }

/**
 * Return the size of the ResultSet.
 *
 */
    public int getSize() {
        return values.size();
    }

/**
 * Return the value at the specified offset from the beginning of the ResultSet.
 *
 */
    public Object getValue (int offset) {
        return values.elementAt (offset);
    }

    public boolean isPooled() {
        return pooled;
    }

/**
 * Create and return a new ResultSet containing the elements of the two
 * specified ResultSets in the same order as in the source ResultSets.
 *
 */
    static ResultSet mergeKeepDups (ResultSet source1, ResultSet source2) {
        // Both inputs must already be sorted by position. An empty input returns the other set
        // itself rather than a new one, so the caller shares that instance.
        int size1 = source1.getSize();
        if (size1 == 0)
            return source2;

        int size2 = source2.getSize();
        if (size2 == 0)
            return source1;

        ResultSet result = new ResultSet (size1 + size2 + 1);
        int index1 = 0;
        int index2 = 0;
        int position1 = source1.getPosition (0);
        int position2 = source2.getPosition (0);
        boolean allValuesAdded = false;
        while (allValuesAdded == false) {
            // Ties take source1 first and nothing is dropped. For example, positions [1,3] and
            // [1,2] merge as 1 from source1, 1 from source2, then 2, then 3.
            if (position1 <= position2) {
                result.addValue (source1.getValue (index1++), position1);
                if (index1 < size1)
                    position1 = source1.getPosition (index1);
                else
                    allValuesAdded = true;
            } else {
                result.addValue (source2.getValue (index2++), position2);
                if (index2 < size2)
                    position2 = source2.getPosition (index2);
                else
                    allValuesAdded = true;
            }
        }
        // Once one side runs out, the rest of the other side is appended in order.
        while (index1 < size1)
            result.addValue (source1, index1++);
        while (index2 < size2)
            result.addValue (source2, index2++);
        return result;
    }

    /**
     * Create and return a new ResultSet containing the elements of the two
     * specified ResultSets sorted by their respective positions.  Values
     * that occupy the same position but are not identical are included as
     * duplicates.
     *
     */
    static ResultSet mergeRemoveDups
      (ResultSet source1, ResultSet source2, boolean duplicatePositions) {

        // Same rules as mergeKeepDups: inputs are sorted by position, and an empty input returns
        // the other set itself.
        int size1 = source1.getSize();
        if (size1 == 0)
            return source2;

        int size2 = source2.getSize();
        if (size2 == 0)
            return source1;

        ResultSet result = new ResultSet (size1 + size2 + 1);
        int index1 = 0;
        int index2 = 0;
        int position1 = source1.getPosition (0);
        int position2 = source2.getPosition (0);
        boolean allValuesAdded = false;
        while (allValuesAdded == false) {
            if (position1 < position2) {
                result.addValue (source1.getValue (index1++), position1);
                if (index1 < size1)
                    position1 = source1.getPosition (index1);
                else
                    allValuesAdded = true;
            } else if (position2 < position1) {
                result.addValue (source2.getValue (index2++), position2);
                if (index2 < size2)
                    position2 = source2.getPosition (index2);
                else
                    allValuesAdded = true;
            } else if (duplicatePositions) {
                // With duplicatePositions, a shared position keeps only source1's value and skips
                // source2's without comparing the objects. For example, [2] and [2] give one entry
                // at 2.
                result.addValue (source1.getValue (index1++), position1);
                if (index1 < size1)
                    position1 = source1.getPosition (index1);
                else
                    allValuesAdded = true;
                ++index2;
                if (index2 < size2)
                    position2 = source2.getPosition (index2);
                else
                    allValuesAdded = true;
            } else  {
                //copy all source1 values sharing this position
                int position = position1;
                // All source1 values sharing this position are appended first, and then source2's
                // values at the same position are considered.
                int firstOfSubset = index1;
                do
                    result.addValue (source1.getValue (index1++), position);
                while (index1 < size1 &&
                  (position1 = source1.getPosition (index1)) == position);

                //add source2 values at this position unless the same object was found
                int endOfSubset = index1;
                while (true) {
                    Object value = source2.getValue (index2);
                    index1 = firstOfSubset;
                    boolean inResult = false;
                    // Matching uses identity (==), not equals(), so equal but distinct objects are
                    // both kept.
                    do {  // search source1 for match
                        if (source1.getValue (index1++) == value)
                            inResult = true;
                    } while (index1 != endOfSubset && inResult == false);
                    if (inResult == false)
                        result.addValue (value, position);

                    ++index2;
                    // Stops at the end of source2 or at its first entry past this position. That
                    // entry's position is left in position2 for the next round.
                    if (index2 >= size2 ||
                      (position2 = source2.getPosition (index2)) != position) {
                        if (endOfSubset == size1 || index2 == size2)
                            allValuesAdded = true;
                        break;
                    }
                }
                // Resumes source1 after the copied run, because the search loop reused index1.
                index1 = endOfSubset;
            }
        }
        while (index1 < size1)
            result.addValue (source1, index1++);
        while (index2 < size2)
            result.addValue (source2, index2++);
        return result;
    }

    /**
     * Empties both lists; the pooled flag is left unchanged.
     */
    public void reset() {
        values.reset();
        positions.reset();
    }

    public void setPooled (boolean yn) {
        pooled = yn;
    }
}
