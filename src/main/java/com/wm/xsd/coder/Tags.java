/*
 * Holds an ordered list of tag strings plus one flag that, when set, tells XSDCoder to skip the
 * end tags for the node. XSDCoder writes the strings in the order they were added, and clear()
 * resets both the list and the flag so one instance can be reused.
 */
package com.wm.xsd.coder;

import java.util.ArrayList;
import java.util.List;

class Tags implements ITags, CoderConstants {

    private List _tags;
    /**
     * Stays false unless setEmptyTag is called, and is reset to false by clear().
     */
    private boolean _isEmptyTag;

    private static final int CAPACITY = 3;

    Tags() {
        _tags = new ArrayList(CAPACITY);
    }

    public void add(String tag) {
        _tags.add(tag);
    }

    public void clear() {
        _tags.clear();
        _isEmptyTag = false;
    }

    public String get(int index) {
        return(String)_tags.get(index);
    }

    public boolean isEmptyTag() {
        return _isEmptyTag;
    }

    public void setEmptyTag(boolean isEmptyTag) {
        _isEmptyTag = isEmptyTag;
    }

    public int size() {
        return _tags.size();
    }

    /**
     * Joins the tags in order, ending each one with a newline, including the last; with no tags it
     * returns an empty string.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        int size = size();
        for (int i = 0; i < size; i++) {
            sb.append(_tags.get(i));
            sb.append('\n');
        }
        return sb.toString();
    }
}
