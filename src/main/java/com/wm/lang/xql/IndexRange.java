package com.wm.lang.xql;

class IndexRange implements SubscriptArgument  {
    int start;
    int end;

    IndexRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * addToResults
     */
    public int addToResults(int prevMaxIndex, ResultSet leftSet,ResultSet results) {
        int leftSetSize = leftSet.getSize();
        // Negative bounds count back from the end: start -2 with 5 results gives 3.
        int actualStart =  (start>=0) ? start : start+leftSetSize;/* because negative numbers backtrack from end */
        int actualEnd = (end>=0) ? end : end+leftSetSize;/* because negative numbers backtrack from end */
        if (actualStart<0) { actualStart = 0; }
        // Indices up to prevMaxIndex were already added by an earlier subscript argument, so they
        // are skipped rather than added twice.
        if (actualStart<=prevMaxIndex) { actualStart = prevMaxIndex+1; }
        // Clamped to the last index. If the range then ends before it starts, nothing is added.
        if (actualEnd>=leftSetSize) { actualEnd = leftSetSize-1; }
        int ix;
        if (actualStart<=actualEnd) {
            for(ix=actualStart;ix<=actualEnd;ix++) {
                results.addValue(leftSet, ix);
            }
            // The returned value lets the next argument of the same subscript skip what this range
            // added. It is unchanged when nothing was added.
            prevMaxIndex = actualEnd;
        }
        return prevMaxIndex;
    }

    /**
     * getBoolean
     */
    public boolean getBoolean(ResultSet leftSet) {
        int leftSetSize = leftSet.getSize();
        int actualStart =  (start >= 0) ? start : start+leftSetSize;/* because negative numbers backtrack from end */
        int actualEnd = (end >= 0) ? end : end+leftSetSize;/* because negative numbers backtrack from end */
        // Tests the range before clamping and ignores earlier arguments. With size 3, the range 1
        // to -1 becomes 1..2 and is true. The range 5 to 7 is false.
        return (
        (actualStart <= actualEnd && // start must be before or equal to end
        actualStart < leftSetSize &&
        actualEnd >= 0)
        );/* the range must not include zero elements. */
    }

    /**
     * getFirstIndex
     */
    public int getFirstIndex() { return start; }

    public String toXmlString()  {
        return new StringBuffer ("<range><start>")
            .append(start)
            .append("</start><end>")
            .append(end)
            .append("</end></range>\n")
            .toString();
    }

    /**
     * toXqlString
     * Prints out this range as "start $to$ end"
     */
    public String toXqlString()  {
        return String.valueOf(start) + " $to$ " + end;
    }
}
