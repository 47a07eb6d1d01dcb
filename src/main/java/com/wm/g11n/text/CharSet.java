package com.wm.g11n.text;

import java.text.StringCharacterIterator;

/**
 *  A set of chars used by the ACE classes, for example for the characters a coder leaves
 *  unencoded. Each char is either in the set or not; the set is kept as one String with the
 *  characters in the order they were added.
 */
public class CharSet {

    /**
     * this contains all the chars in the set
     */
    String contents;

    /**
     *Construct an empty CharSet
     */
    public CharSet() {
        contents = new String();
    }

    /**
     * Construct a CharSet initialized with all the characters in the string
     */
    public CharSet(String s) {
        contents = new String();

        if ((s == "") || (s == null)) {
            return;
        }

        // Repeated characters are stored once, so "aab" yields "ab". A supplementary character is
        // stored as its two surrogate chars.
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            add(chars[i]);
        }
    }

    /**
     * Add the char (if it isn't there already)
     *
     *@param  c  The character to be added to the set
     *@return    True if the character wasn't in the set already
     */
    public boolean add(char c) {
        // This is a linear search, so adding slows as the set grows. Each char appears at most
        // once, which keeps size() equal to the number of members.
        if (contents.indexOf(c) == -1) {
            contents = contents + c;
            return true;
        } else {
            return false;
        }
    }

    /**
     *  Adds all of the characters in the args to the contents
     *
     *@param  c  String of characters to be added to the set
     *@return    True if none of the characters were in the set already
     */
    public boolean addAll(String c) {
        // Every new character is added even when the result is false. An empty string returns
        // true.
        char[] chars = c.toCharArray();
        boolean allNew = true;

        for (int i = 0; i < chars.length; i++) {
            if (add(chars[i]) == false) {
                allNew = false;
            }
        }
        return allNew;
    }

    /**
     *  Clears the set
     */
    public void clear() {
        contents = new String();
    }

    /**
     * Does the collection contain the character?
     *
     *@param c  char to search for
     * @return   true if found
     */
    public boolean contains(char c) {
        if (contents.indexOf(c) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does the collection contain all of the characters in a string?
     *
     *@param  c  String of characters to search on
     *@return    True if all chars in the string are in the set
     */
    public boolean containsAll(String c) {
        // An empty string returns true.
        char[] chars = c.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            if (contains(chars[i]) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Is the set empty?
     *
     *@return    True if empty
     */
    public boolean isEmpty() {
        if (contents.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Method to return iterator over this collection
     *
     * @return an iterator over this collection
     */
    public StringCharacterIterator iterator() {
        // Strings are immutable and later changes assign a new one, so an iterator keeps the
        // contents as they were when it was made.
        return new StringCharacterIterator(contents);
    }

    /**
     *@param  c  Character to remove from the set
     *@return    True if character was found and removed
     */
    public boolean remove(char c) {
        boolean removedYet = false;

        StringBuffer temp = new StringBuffer();
        char[] chars = contents.toCharArray();

        // Removes every match. add never stores duplicates, so there is at most one.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != c) {
                temp.append(chars[i]);
            } else {
                removedYet = true;
            }
        }
        contents = temp.toString();
        return removedYet;
    }

    /**
     * Return number of elements in this collection
     *
     *@return    number of elements in this collection
     */
    public int size() {
        return contents.length();
    }

    /**
     *  Return the contents as a char[]
     *
     *@return    The char array
     */
    public char[] toArray() {
        // toCharArray returns a new array, so changes to it do not touch the set.
        return contents.toCharArray();
    }

    /**
     *
     *@return contents
     */
    public String toString() {
        return contents;
    }

}
