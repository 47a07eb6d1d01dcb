package com.wm.g11n.util;

import com.wm.g11n.util.data.CCIData;

import java.text.CharacterIterator;

/**
 * <P>
 * The class <code>CompositionCharacterIterator</code> implements a character
 * iterator over text that also allows searching for composition and
 * compatibility sequences, using the combining and normalization values
 * provided by <code>CCIData</code>.
 * </P>
 */

public class CompositionCharacterIterator implements CharacterIterator {

    /**
     * instance of the CCI data object
     */
    private final static CCIData cci = new CCIData();

    /** the text being examined. **/
    private String text;

    /**
     * The start index of the text range.
     */
    private int begin;

    /**
     * The end index of the text range.
     */
    private int end;

    /** the current index in the text. */
    private int pos;

    /** index of the first composition character in the string */
    private int firstCompIndex;

    /** index of the first compatibility character in the string */
    private int firstCompatIndex;

    /**
     * Constructs an iterator with an iteration range of the whole input string,
     * positioned at the beginning.
     * 
     * @param text
     *            the input string to be iterated
     */
    public CompositionCharacterIterator(String text) {
        this(text, 0);
    }

    /**
     * Constructs an iterator with an iteration range of the whole input string
     * and the given iteration start position.
     * 
     * @param text
     *            the input string to be iterated
     * @param pos
     *            the start position of the iteration.
     */
    public CompositionCharacterIterator(String text, int pos) {
        // text.length() is evaluated first, so a null text throws NullPointerException here rather
        // than at the explicit check.
        this(text, 0, text.length(), pos);
    }

    /**
     * Constructs an iterator with an iteration range of a substring of the
     * input string and the given iteration start position.
     * 
     * @param text
     *            the input string to be iterated
     * @param begin
     *            the start index of the string to be iterated
     * @param end
     *            the end index of the string to be iterated
     * @param pos
     *            the start position of the iteration
     */
    public CompositionCharacterIterator(String text, int begin, int end,
            int pos) {
        if (text == null)
            throw new NullPointerException();
        this.text = text;
        // The range must satisfy 0 <= begin <= end <= text.length() and begin <= pos <= end. A pos
        // equal to end is allowed and makes current() return DONE.
        if (begin < 0 || begin > end || end > text.length())
            throw new IllegalArgumentException("Invalid substring range");
        if (pos < begin || pos > end)
            throw new IllegalArgumentException("Invalid position");
        this.begin = begin;
        this.end = end;
        this.pos = pos;
    }

    /**
     * Creates a copy of this iterator.
     * 
     * @see Object#clone
     */
    public Object clone() {
        try {
            // Shallow copy: the copy shares the text and range but moves its own position
            // independently.
            return (CompositionCharacterIterator) super.clone();
        } catch (CloneNotSupportedException e) { // never happens
            throw new InternalError();
        }
    }

    /**
     * Returns the character at the current position
     * 
     * @return the current character
     */
    public char current() {
        return (pos >= begin && pos < end) ? text.charAt(pos)
                : CharacterIterator.DONE;
    }

    /**
     * Compares the equality of two iterators. Two CompositionCharacterIterators
     * are equal if they are iterating over the same text, the current iteration
     * positions are the same and the iteration range is the same.
     * 
     * @param obj
     *            the object to be compared
     * @return true if the given Object is equal to this object
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof CompositionCharacterIterator))
            return false;
        CompositionCharacterIterator other = (CompositionCharacterIterator) obj;
        // Equal iterators always have equal hash codes, so a mismatch rejects early before the
        // text is compared.
        if (this.hashCode() != other.hashCode())
            return false;
        if (!text.equals(other.text))
            return false;
        if (pos != other.pos || begin != other.begin || end != other.end)
            return false;
        return true;
    }

    /**
     * Sets the iteration position to the beginning of the text, and returns the
     * character at the start
     * 
     * @return the character at the start of the text
     * @see #current
     */
    public char first() {
        pos = begin;
        return current();
    }

    /**
     * Sets the iteration position to the first compatibility character and
     * returns that character
     * 
     * @return the first compatibility character, or DONE if there is none
     * @see #current
     */
    public char firstCompat() {
        // When no character qualifies, the position is left unchanged.
        if (getFirstCompatIndex() < 0)
            return DONE;
        setIndex(getFirstCompatIndex());
        return current();
    }

    /**
     * Returns an array of Strings of the available class types for the
     * full-class representation
     * 
     * @return an array of all the class types
     */
    public String[] getAvailableClassTypes() {
        return cci.getAvailableClassTypes();
    }

    /**
     * Gets the start index of the text range.
     * 
     * @return the begin index of the text range.
     */
    public int getBeginIndex() {
        return begin;
    }

    /**
     * Get the class string corresponding to the input character
     */
    public String getClassString(int c) {
        return cci.getClass(c);
    }

    /**
     * Returns the class string corresponding to the input type
     * 
     * @return the class for the given character class type
     */
    public String getClassType(int character_type) {
        return cci.getClassType(character_type);
    }

    /**
     * Return the end index of the composition sequence at the current index
     */
    public int getCurrentCompEnd() {
        int savedPos = getIndex();
        char currentValue;

        // Scanning starts after the current character, so the current character is always
        // included. The position is restored on every exit.
        currentValue = next();
        // iterate
        for (int i = savedPos + 1; i < end; i++, currentValue = next()) {
            // means there are no more characters
            if (currentValue == DONE) {
                setIndex(savedPos);
                return end;
            } else if (cci.getCombValue(currentValue) == 0) {
                setIndex(savedPos);
                return i;
            }
        }
        setIndex(savedPos);
        return getEndIndex();
    }

    /**
     * Return the start index of the composition sequence at the current index
     */
    public int getCurrentCompStart() {
        int savedPos = getIndex();
        char currentValue;

        currentValue = current();
        // Scans backward, current character included, to the nearest character with combining
        // value 0. The character at begin is never examined, and begin is returned when no match
        // is found before it.
        for (int i = savedPos; i > begin; i--, currentValue = previous()) {
            // means there are no more characters
            if (currentValue == CharacterIterator.DONE) {
                setIndex(savedPos);
                return begin;
            } else if (cci.getCombValue(currentValue) == 0) {
                setIndex(savedPos);
                return i;
            }
        }
        setIndex(savedPos);
        return getBeginIndex();
    }

    /**
     * Gets the compatibility class value of the current character
     * 
     * @return the value of the current character compatibility
     */
    public int getCurrentCompatClass() {
        return cci.getNormValue(current());
    }

    /**
     * Gets the end index of the text range.
     * 
     * @return the end index of the text range.
     */
    public int getEndIndex() {
        return end;
    }

    /**
     * Returns the index of the first compatibility character after the start
     * of the text, i.e. the first following character with an NDC > 1
     * 
     * @return index
     */
    public int getFirstCompIndex() {
        int savedPos = getIndex();
        // nextCompatIndex advances before testing, so a qualifying character at begin is skipped.
        // When none is found the result is DONE widened to int, not -1. Either way it is also
        // stored in firstCompIndex.
        first();
        firstCompIndex = nextCompatIndex();
        setIndex(savedPos);
        return firstCompIndex;
    }

    /**
     * Returns the index of the first character composition compat class value,
     * i.e. the index of the first character with an NDC > 1
     * 
     * @return compat index, -1 if there is none
     */
    public int getFirstCompatIndex() {
        int savedPos = pos;
        firstCompatIndex = -1;
        // Scanning starts at 0, not at begin, and indices before begin read DONE through
        // current(). The position is set directly and restored afterwards.
        for (int i = 0; i < end; ++i) {
            pos = i;
            if (cci.getNormValue(current()) > 1) {
                firstCompatIndex = i;
                break;
            }
        }
        pos = savedPos;
        return firstCompatIndex;
    }

    /**
     * Returns the current index.
     * 
     * @return the current index.
     */
    public int getIndex() {
        return pos;
    }

    /**
     * Returns the text being iterated.
     * 
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Generates a hash code for this iterator.
     * 
     * @return the hash code
     */
    public int hashCode() {
        // XOR of the text hash with the three indices, which are the same fields equals compares.
        return text.hashCode() ^ pos ^ begin ^ end;
    }

    /**
     * Sets the iteration position to the last character, and returns the
     * character at the end
     * 
     * @return the character at the end of the text
     * @see #current
     */
    public char last() {
        // An empty range leaves pos at end, so DONE is returned.
        if (end != begin) {
            pos = end - 1;
        } else {
            pos = end;
        }
        return current();
    }

    /**
     * Increments the iterator's index by one and returns the character at the
     * new index. If the end of the text is reached, the index is set to the
     * end index and <code>DONE</code> is returned.
     * 
     * @return the next character if any, else DONE.
     * @see #setIndex
     */
    public char next() {
        // Moving past the last character sets pos to end, as CharacterIterator requires, and
        // further calls keep it there.
        if (pos < end - 1) {
            pos++;
            return text.charAt(pos);
        } else {
            pos = end;
            return CharacterIterator.DONE;
        }
    }

    /**
     * Starts a search for the next compatibility character and moves to it.
     * 
     * @return the next compatibility character, DONE if no sequence found.
     */
    public char nextCompat() {
        int nextCompatIndex = nextCompatIndex();
        // DONE is compared as an int here, matching the value nextCompatIndex returns when nothing
        // is found.
        if (nextCompatIndex != CharacterIterator.DONE) { // found a new
                                                         // sequence
            setIndex(nextCompatIndex);
            return current();
        }
        return DONE; // no next sequence found
    }

    /**
     * Starts a search for the next compatibility sequence and returns the
     * new index.
     * 
     * @return the next compatibility index, DONE if no sequence found.
     */
    public int nextCompatIndex() {
        int savedPosition = getIndex();
        char currentValue = current();
        // The first step advances, so a character at the current position is never reported. The
        // position is restored before returning.
        while (pos < end) {
            currentValue = next();
            // in which case there are no more "sequences"
            if (currentValue == CharacterIterator.DONE) {
                setIndex(savedPosition);
                return CharacterIterator.DONE;
            } else if (cci.getNormValue(currentValue) > 1) {
                int compatIndex = pos;
                this.setIndex(savedPosition);
                return compatIndex;
            }
        }
        this.setIndex(savedPosition);
        return CharacterIterator.DONE;
    }

    /**
     * Moves to the next compatibility sequence and returns it.
     * 
     * @return the next compat sequence, null if no sequence found.
     */
    public String nextCompatSequence() {
        int nextCompatIndex = nextCompatIndex();
        if (nextCompatIndex == CharacterIterator.DONE)
            return null; // no next sequence found, the position is left unchanged
        this.setIndex(nextCompatIndex);
        // Local start and end shadow the fields. The substring runs from the sequence start to the
        // first character after the found index with combining value 0.
        int start = getCurrentCompStart();
        int end = getCurrentCompEnd();
        String compatSequence = this.getText().substring(start, end);
        return compatSequence;
    }

    /**
     * Decrements the iterator's index by one and returns the character at the
     * new index. If the current index is the begin/start index, the index
     * remains at the begin/start index, and [DONE] is returned.
     * 
     * @return the current character
     * @see #setIndex
     */
    public char previous() {
        // Unlike next, at begin the position stays where it is and DONE is returned.
        if (pos > begin) {
            pos--;
            return text.charAt(pos);
        } else {
            return CharacterIterator.DONE;
        }
    }

    /**
     * Sets the iterator to the given index and returns the character
     * 
     * @return the current character
     * @see #current
     */
    public char setIndex(int position) {
        // end itself is a valid position.
        if (position < begin || position > end)
            throw new IllegalArgumentException("Invalid index");
        pos = position;
        return current();
    }

    /**
     * Sets the backing text being iterated over and resets the
     * offsets/indices
     * 
     * @param text
     *            the new text value
     */
    public void setText(String text) {
        if (text == null)
            throw new NullPointerException();
        this.text = text;
        // The range resets to the whole new text and the position to 0.
        this.begin = 0;
        this.end = text.length();
        this.pos = 0;
    }

}
