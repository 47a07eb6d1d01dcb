package com.wm.util.sort;

/**
 * This class is used to wrap a <code>String</code> for sorting within
 * the <code>QuickSort</code> class.
 **/
class SString implements Sortable {
    String val;
    SString(String val) { this.val=val; }

    /**
     * This compares two SString entries.  The return value is always
     * a lexicographic comparison.  The reverse value is currently 
     * not used in the compare.  The column value is not used.
     */
    public int compare(Sortable compareTo, boolean reverse, int column) { 
	// Anything that is not an SString compares as equal. reverse and column are ignored, so the
	// order is always ascending by String.compareTo's char values.
	if (compareTo instanceof SString)
	    return val.compareTo(((SString)compareTo).getValue());
	return 0;
    }
    public String getValue() { return val; }
}
