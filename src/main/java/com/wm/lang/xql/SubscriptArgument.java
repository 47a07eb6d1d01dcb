package com.wm.lang.xql;

/**
 * One argument of a subscript: a single index or an index range.
 */
interface SubscriptArgument {

    /**
     * Adds the selected values of src to out, skipping indexes up to prevMaxIndex, and returns
     * the highest index added (prevMaxIndex when none was).
     */
    int addToResults(int prevMaxIndex, ResultSet src, ResultSet out);

    /**
     * Returns whether the argument selects anything of the given set.
     */
    boolean getBoolean(ResultSet src);

    int getFirstIndex();

    String toXmlString();

    String toXqlString();
}
