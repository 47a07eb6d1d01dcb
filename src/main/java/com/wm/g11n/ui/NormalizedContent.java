package com.wm.g11n.ui;

import com.wm.g11n.util.RangedNormalizer;

import java.util.Vector;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Class used to back a document with normalized
 * text.  Adds an undo/redo that includes normalization
 * of the text.
 */
public class NormalizedContent implements AbstractDocument.Content {

    /**
     * Holds all of the markers that are set on the content.
     */
    private Vector positions;
    /**
     * The normalizer.
     */
    private RangedNormalizer normalizer;
    /**
     * The normalized content
     */
    private StringBuffer backingStore;

    /**
     * Creates a new AbstractDocument.Content implementation
     */
    public NormalizedContent() {
        normalizer = new RangedNormalizer();
        // Starts with one newline, as Swing content implementations do, so a new instance has
        // length 1.
        backingStore = new StringBuffer("\n");
        positions = new Vector();
    }

    /**
     * Create a Position within the content that will
     * track change as the Content is mutated and also maintain
     * sticky bias. " crating a position with this method
     * can be quite expensive. Consider using only the characer position
     * where feasible, or try to keep the range of possible offsets as
     * small as possible.
     *
     * @param offset a <code>int</code> value
     * @throws BadLocationException if the requested offset is not a valid
     *                              position within the content
     */
    public Position createPosition(int offset) throws BadLocationException {
        // check for a valid offset
        if (offset < 0 || offset > this.length()) {
            // offset == length() is accepted so a position can mark the end of the content.
            throw new BadLocationException("", offset);
        }
        // create the position and return

        Marker m = new Marker(offset);
        // Tracked until its StickyPosition is finalized; updateMarkers then drops it.
        positions.add(m);
        return new StickyPosition(m);
    }

    /**
     * Retrieves a portion of the content.  There is an
     * assumption that the content is a character array.
     * If this is not the case, the resulting behavior
     * is unpredicatable.  The desired portion of the content
     * is placed in the provided Segment object:
     * <code>s.array</code> = the array containing the
     * requested portion of the document.
     * <code>s.offset</code> = the index in <code>s.array</code>
     * where thre request data begins.
     * <code>s.count</code> = the length of the requested data.
     *
     * @param where The position in the content to grab
     * @param len   The length of the portion of the content to grab
     * @param txt   The segment in which to put the requested portion
     *              of the document
     * @throws BadLocationException If the position and len refer to
     *                              a position in the document that does not exist.
     */
    public void getChars(int where, int len, Segment txt) throws BadLocationException {
        // Make sure that where can fit into this content
        if (where > this.length()) {
            throw new BadLocationException("", where);
        }

        // Make sure that len num characters can fit after where and into this content
        if ((where + len) > this.length()) {
            throw new BadLocationException("", where + len);
        }
        // Fill the sent segment with the correct information
        txt.array = this.backingStore.toString().toCharArray();
        txt.offset = where;
        txt.count = len;
    }

    /**
     * Retrieves a portion of the content as a <code>String</code>.
     *
     * @param where a <code>int</code> value
     * @param len   a <code>int</code> value
     * @throws BadLocationException if the requested position is
     *                              not a valid position within the content.
     */
    public String getString(int where, int len) throws BadLocationException {
        // Make sure that we can start at where, and retrieve
        // len characters from the buffer
        if (where > this.length() || (where + len) > this.length()) {
            throw new BadLocationException("", where);
        }

        if (where < 0 || len < 0) {
            throw new BadLocationException("", where);
        }
        // return the string
        return this.backingStore.substring(where, where + len);
    }

    /**
     * Inserts a string into the content.
     *
     * @param where a <code>int</code> value
     * @param str   a <code>String</code> value
     * @throws BadLocationException if the given position does
     *                              not represent a valid location in the associated document.
     * @return UndoableEdit
     */
    public UndoableEdit insertString(int where, String str)
            throws BadLocationException {
        // Check to see if we can insert at Where, the > is to make sure that you can add a
        // character after the array size, same as append
        if (where > this.length() || where < 0) {
            throw new BadLocationException("", where);
        }

        // Insert it
        this.backingStore.insert(where, str);

        //assume unchanged by normalization
        boolean normalized = false;
        int actualLength = str.length();

        // The entire buffer is normalized after each insert, not just the inserted range.
        String oldString = this.backingStore.toString();
        String newString = normalizer.normalize(oldString);
        if (newString.equals(oldString)) {
            // Unchanged by normalization: markers after where shift by the inserted length.
            updateMarkers(where, str.length());
        } else {
            normalized = true;
            this.backingStore = new StringBuffer(newString);
            // While the number of changed characters is the sum of
            // the  actual and possible normalized characters changed,
            // lengths *only* changes by the actual length.  Subtle but
            // very important difference.
            actualLength += newString.length() - oldString.length();
            // actualLength is the net growth of the content. For example, inserting 2 characters
            // that normalization then shortens by 1 gives 1.
            updateMarkers(where, actualLength);
        }
        return new NormalizingInsertEdit(this, where, str, !normalized, actualLength);
    }

    /**
     * Returns the length of the content.
     *
     * @return the length
     */
    public int length() {
        return this.backingStore.length();
    }


    /**
     * Removes part of the content.
     *
     * @param where a  <code>int</code> value
     * @param nitems a <code>int</code> value
     * @throws BadLocationException if the area covered by
     *                              <code>where</code> and <code>nitems</code> is not a valid
     *                              area within the content of the document.
     * @return UndoableEdit
     */
    public UndoableEdit remove(int where, int nitems) throws BadLocationException {
        // Ensure that we are working on a valid where
        if (where < 0 || where > this.length()) {
            throw new BadLocationException("", where);
        }
        // Ensure that we can read nitems from where
        if ((where + nitems) > this.length()) {
            throw new BadLocationException("", (where + nitems));
        }
        // Get the text that will be removed so that we can undo
        // this operation if neccessary
        String removed = this.backingStore.substring(where, nitems + where);
        // Delete the portion of the array
        this.backingStore.delete(where, where + nitems);
        //assume unchanged by normalization
        boolean normalized = false;
        int actualLength = nitems;

        // As with insert, the whole remaining buffer is normalized.
        String oldString = this.backingStore.toString();
        String newString = normalizer.normalize(oldString);
        if (newString.equals(oldString)) {
            updateMarkers(where, -nitems);
        } else {
            normalized = true;
            // actualLength is the net shrink. For example, removing 1 character when normalization
            // then shortens the buffer by 1 more gives 2.
            actualLength -= newString.length() - oldString.length();
            this.backingStore = new StringBuffer(newString);
            updateMarkers(where, -actualLength);
        }
        return new NormalizingRemoveEdit(this, where, removed, normalized);
    }

    /**
     * Applies from the next insert or remove; the current content is not renormalized.
     */
    public void setNormalizer(RangedNormalizer r) {
        this.normalizer = r;
    }

    /**
     * Rebuilds positions, shifting markers strictly after where by length and dropping those
     * marked deleted.
     */
    private void updateMarkers(int where, int length) {
        // copy the current entries
        Marker[] copy = new Marker[positions.size()];
        positions.copyInto(copy);
        positions = new Vector();
        // scan the positions, updating those that
        // occur after location.
        for (int i = 0; i < copy.length; i++) {
            Marker mark = copy[i];
            if (!mark.isDeleted()) {
                if (mark.needsUpdate(where)) {
                    mark.update(length);
                    if (mark.offset < where) {
                        mark.offset = where;
                    }
                }
                positions.add(mark);
            }
        }
    }

    /**
     * Edit returned by insertString. length is the inserted string's length and actualLength is
     * the net change after normalization.
     */
    public static class NormalizingInsertEdit extends AbstractUndoableEdit {
        private final NormalizedContent owner;

        private boolean canUndo;
        public int offset;
        public int length;
        public int actualLength;
        private String string;

        protected NormalizingInsertEdit(NormalizedContent owner, int where, String content, boolean canUndo, int actualLength) {
            this.owner = owner;
            this.canUndo = false;
            //Do we need to remove the entire hit or do we just need to remove the selection??
            // I think that if we need to normalize, the extra chars that the normalizer brought
            // with should be UNTOUCHABLE, as then we are constantly revomving characters that
            // were not normalized.  That being said, which is a good question here...
            this.canUndo = canUndo;
            this.offset = where;
            this.string = content;
            this.length = content.length();
            this.actualLength = actualLength;
        }

        public int getActualLength() {
            return actualLength;
        }


        /**
         * Redo the change by inserting the string again.
         *
         * @throws CannotRedoException if the edit cannot be redone
         */
        public void redo() throws CannotRedoException {
            if (canUndo) {
                try {
                    // Reinserts the original string, so insertString normalizes it again and
                    // returns a new edit that is discarded.
                    owner.insertString(offset, string);
                } catch (BadLocationException ble) {
                    throw new CannotRedoException();
                }
            } else {
                throw new CannotRedoException();
            }

        }

        /**
         * Undo the change by removing the inserted string.
         *
         * @throws javax.swing.undo.CannotUndoException if the edit cannot be undone
         */
        public void undo() throws CannotUndoException {
            if (canUndo) {
                try {
                    // Removes the original string's length at offset, not actualLength.
                    owner.remove(offset, length);
                } catch (BadLocationException ble) {
                    throw new CannotUndoException();
                }
            } else {
                throw new CannotUndoException();
            }
        }
    }

    /**
     * Edit returned by remove. It holds the removed text as it was before normalization.
     */
    static class NormalizingRemoveEdit extends AbstractUndoableEdit {
        private final NormalizedContent owner;
        private int offset;
        private int length;
        private String string;
        private boolean cannotUndo;

        protected NormalizingRemoveEdit(NormalizedContent owner, int where, String content, boolean cannotUndo) {
            this.owner = owner;
            offset = where;
            string = content;
            length = content.length();
            this.cannotUndo = cannotUndo;

        }

        /**
         * Redo the change by removing the string again.
         *
         * @throws CannotRedoException if the edit cannot be redone
         */
        public void redo() throws CannotRedoException {
            if (cannotUndo) {
                throw new CannotRedoException();
            }
            try {
                owner.remove(offset, length);
            } catch (BadLocationException e) {
                throw new CannotRedoException();
            }
        }

        /**
         * Undo the change by inserting the removed string.
         *
         * @throws javax.swing.undo.CannotUndoException if the edit cannot be undone
         */
        public void undo() throws CannotUndoException {
            if (cannotUndo) {
                throw new CannotUndoException();
            }
            try {
                // Reinserts the removed text, which insertString normalizes again.
                owner.insertString(offset, string);
            } catch (BadLocationException e) {
                throw new CannotUndoException();
            }
        }
    }

    /**
     * Offset shared with a StickyPosition. deleted is set once that position is finalized.
     */
    class Marker {
        int offset = 0;
        boolean deleted = false;

        public Marker(int where) {
            offset = where;
        }

        public int getOffset() {
            return offset;
        }

        public boolean isDeleted() {
            return deleted;
        }

        /**
         * If the offset exceeds where then update
         */
        public boolean needsUpdate(int where) {

            // Strictly greater: a marker exactly at where stays put, so text inserted at its
            // offset goes after it.
            if (where < offset) {
                return true;
            }
            return false;
        }

        public void setDeleted() {
            this.deleted = true;
        }

        public void update(int length) {
            // Offsets are clamped at 0; e.g. offset 2 moved by -5 becomes 0.
            if ((length + offset) < 0) {
                // if the change would move this offset below zero,
                // collapse the position to the start of the content.
                offset = 0;
            } else {
                offset += length;
            }
        }
    }

    /**
     * Position handed to callers. Its offset follows edits through the shared Marker.
     */
    final class StickyPosition implements Position {

        StickyPosition(Marker mark) {
            this.mark = mark;
        }

        /**
         * Marks the marker deleted once this position is collected, so the next updateMarkers
         * stops tracking it.
         */
        protected void finalize() throws Throwable {
            mark.setDeleted();
        }

        public final int getOffset() {
            return mark.getOffset();
        }

        public String toString() {
            return Integer.toString(getOffset());
        }

        Marker mark;
    }
}
