package com.wm.g11n.ui;

import com.ibm.icu.lang.UCharacter;
import com.wm.g11n.util.RangedNormalizer;

import java.awt.font.TextAttribute;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoableEdit;

/**
 * A Swing document whose inserted text is passed through a
 * <code>RangedNormalizer</code>. The text is kept as one leaf
 * element per line under a single root element.
 */
public class NormalizedDocument extends AbstractDocument {

	
	public RangedNormalizer normalizer;
	private boolean foldDigits;
	public final static int COMPOSED = 1;
    public final static int DECOMPOSED = 2;
    public final static int COMPAT = 3;
    public final static int NO_OP = 0;
    
	NormalizedContent content;

    private AbstractElement defaultRoot;
    /**
     * Scratch lists reused by each update and cleared on entry. insertUpdate has copied 'added'
     * before insertComposedTextUpdate clears it.
     */
    private Vector added = new Vector();
    private Vector removed = new Vector();

	
	public NormalizedDocument() {
		this(new NormalizedContent());
	}
	

    /**
     * Constructs a document with the given storage system
     * and a single element that maps all of the text that
     * it models to the default root element.  This
     * is a convenience method to supply the initial
     * element structure that a document of this type
     * must have.
     *
     * @param c the storage to store the document data in
     */
	protected NormalizedDocument(Content c) {
		super(c);
		normalizer = new RangedNormalizer();
		normalizer.setMode(NormalizedDocument.COMPOSED);
		normalizer.setFoldDigits(false);
		normalizer.addCompatClassByName("final");
		normalizer.addCompatClassByName("medial");
		normalizer.addCompatClassByName("initial");
		normalizer.addCompatClassByName("font");
		normalizer.addCompatClassByName("isolated");
		normalizer.addCompatClassByName("vertical");
		// c must be a NormalizedContent or this cast throws.
		content = (NormalizedContent)c;
		content.setNormalizer(normalizer);
		defaultRoot = createDefaultRoot();
	}


	
    /**
     * Creates the root element to be used to represent the
     * default document structure.
     *
     * @return the element base
     */
    protected AbstractElement createDefaultRoot() {
        BranchElement map = (BranchElement) createBranchElement(null, null);
        // One leaf spanning offsets 0 to 1, so lookups by offset always find a line.
        Element paragraph = createLeafElement(map, null, 0, 1);
        Element[] p = new Element[]{paragraph};
        map.replace(0, 0, p);
        return map;
    }

    /**
     * Gets the root element from which all text elements are
     * descended.
     *
     * @return the root element
     */
    public Element getDefaultRootElement() {
        return defaultRoot;
    }

    public boolean getFoldDigits() {
		return this.foldDigits;
	}
    
    
    /**
     * Get the paragraph element at the offset <code>pos</code>.
     *
     * @param pos the starting offset >= 0.
     * @return the element
     */
    public Element getParagraphElement(int pos) {
        // The result may be a branch when the line holds composed text.
        Element root = getDefaultRootElement();
        return root.getElement(root.getElementIndex(pos));
    }
    
    
    /**
     * Replaces the line holding the composed text with a branch of up to three leaves: text
     * before, the composed run carrying attr, and text after. For a line 0..10 with 3 chars at
     * offset 4, the leaves are 0..4, 4..7 and 7..10.
     */
    private void insertComposedTextUpdate(DefaultDocumentEvent chng, 
            AttributeSet attr) {
		added.removeAllElements();
		BranchElement root = (BranchElement) getDefaultRootElement();
		int offset = chng.getOffset();
		int length = chng.getLength();
		int index0 = root.getElementIndex(offset);
		Element e0 = root.getElement(index0);
		int p0 = e0.getStartOffset();
		int p1 = e0.getEndOffset();
		
		BranchElement[] branch = new BranchElement[1];
		branch[0] = (BranchElement) createBranchElement(root, null);
		Element[] removed = new Element[1];
		removed[0] = e0;

		if (p0 != offset) {
		    added.addElement(createLeafElement(branch[0], null, p0, offset));
		}   

		added.addElement(createLeafElement(branch[0], attr, offset, offset+length));
		if (p1 != (offset+length)) {
		    added.addElement(createLeafElement(branch[0], null, offset+length, p1));
		}   

		Element[] leaves = new Element[added.size()];
		added.copyInto(leaves);

		// The edit is recorded before the tree changes, so undo puts the single original leaf back
		// at index0.
		chng.addEdit(new ElementEdit(root, index0, 
		   removed, branch));

		branch[0].replace(0, 0, leaves);   
		root.replace(index0, 1, branch);
    }


    /**
     * Inserts some content into the document.
     * Inserting content causes a write lock to be held while the
     * actual changes are taking place, followed by notification
     * to the observers on the thread that grabbed the write lock.
     *
     * @param offs the starting offset >= 0
     * @param str the string to insert
     * @param a the attributes for the inserted content, may be null
     * @exception BadLocationException the given insert position is not a valid 
     *   position within the document
     * @see Document#insertString
     */
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

		// pass the insertString down to the Normalized Content in case any Normalization is needed

		if ((str == null) || (str.length() == 0)) {
			// Null or empty input changes nothing and fires no event.
			return;
		    }

		writeLock();
		try {
			// The content may normalize the string, so the stored length can differ from
			// str.length(). The event must carry the stored length or element offsets drift.
			UndoableEdit u = getContent().insertString(offs, str);
			int nstr = str.length();
			if (u instanceof NormalizedContent.NormalizingInsertEdit) {
				nstr = ((NormalizedContent.NormalizingInsertEdit)u).getActualLength();
			}

			DefaultDocumentEvent e = new DefaultDocumentEvent(offs, nstr, DocumentEvent.EventType.INSERT);
			if (u != null) {
				e.addEdit(u);
			}

			// see if complex glyph layout support is needed
			if (getProperty("i18n").equals(Boolean.FALSE)) {
				// if a default run direction of RTL was install, 
				// we need to check for RTL characters.
				Object o = getProperty(TextAttribute.RUN_DIRECTION);
				if ((o != null) && o.equals(TextAttribute.RUN_DIRECTION_RTL)) {
					putProperty( "i18n", Boolean.TRUE);
				} else {
					// look for RTL characters
					char[] chars = str.toCharArray();
					int n = chars.length;
					for(int i = 0; i < n; i++) {
						char ch = chars[i];
						// Only chars in this range are looked up, and the scan stops at the first
						// RTL char. Once set, the property is not reset here.
						if ((ch >= '\u0591') && 
							(ch <= '\u202e')) {

							// ICU directions: right-to-left, right-to-left Arabic, right-to-left override
							int d = UCharacter.getDirection(ch);
							if (d == 1 ||
								d == 13 ||
								d == 15) {
              
									putProperty("i18n", Boolean.TRUE);
									break;
								}
						}
					}
				}
			}

			insertUpdate(e, a);

			// notify listeners but don't fire the undoable edit if the content is a composed text attribute 
			// which has not yet been converted to a composed text element in the DOM tree

			e.end();
			fireInsertUpdate(e);

			// Composed text still reaches document listeners but is never offered to undo
			// listeners.
			if ((u != null) && ((a == null) || !a.isDefined(StyleConstants.ComposedTextAttribute))) {
				fireUndoableEditUpdate(new UndoableEditEvent(this, e));
			}
		} finally {
			// Released in finally so a failed insert never leaves the write lock held.
			writeUnlock();
		}
    }


    /**
     * Updates document structure as a result of text insertion.  This
     * will happen within a write lock.  The affected line element is
     * split at every inserted line break, and composed text gets its
     * own element.
     *
     * @param chng a description of the change
     * @param attr the attributes for the change
    */
    protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr) {

		removed.removeAllElements();
		added.removeAllElements();
		BranchElement root = (BranchElement) getDefaultRootElement();
		int offset = chng.getOffset();
		int length = chng.getLength();

		// Step back one character so the scan includes the character before the insert point and
		// the line that owns it is the one split. Inserting 3 chars at offset 5 scans offsets
		// 4..7.
		if (offset > 0) {
		    offset -= 1;
		    length += 1;
		}

		int index0 = root.getElementIndex(offset);
		Element e0 = root.getElement(index0);
		int offset0 = e0.getStartOffset();
		int offset1 = e0.getEndOffset();
		int lastOffset = offset0;
		try {
			String s = getText(offset, length);
			boolean hasBreaks = false;
			for (int i = 0; i < length; i++) {
				if (s.charAt(i) == '\n') {
				    hasBreaks = true;

					// Each new leaf ends just past its newline. With the line at 0..15 after
					// inserting "ab\ncd" at 4, the newline sits at 7, giving leaves 0..8 and
					// 8..15.
					int breakOffset = offset+i+1;
					added.addElement(createLeafElement(root, null, lastOffset, breakOffset));
					lastOffset = breakOffset;
				    }
				}
		    if (hasBreaks) {
				// Preserve original element
				removed.addElement(e0);

				// If the original offset is the end of the line
				// don't consider one past the end as part of the
				// element being modified.
				int endOffset;
				int rmCount = 1;
				// When the scan ends exactly at the line end and the last new piece does not, the
				// next line, if any, is removed as well and merged into the final leaf.
				if (((offset + length) == offset1) && (lastOffset != offset1) && ((index0 + 1) < root.getElementCount())) {
				    rmCount++;
				    Element e1 = root.getElement(index0+1);
				    removed.addElement(e1);
				    endOffset = e1.getEndOffset();
				} else {
				    endOffset = offset1;
				}
				if (lastOffset < endOffset) {
				    added.addElement(createLeafElement(root, null, lastOffset, endOffset));
				}

				Element[] added1 = new Element[added.size()];
				added.copyInto(added1);
				Element[] removed1 = new Element[removed.size()];
				removed.copyInto(removed1);
					chng.addEdit(new ElementEdit(root, index0, removed1, added1));
				root.replace(index0, removed1.length, added1);
		    }

			if ((attr != null) && attr.isDefined(StyleConstants.ComposedTextAttribute)) {
				insertComposedTextUpdate(chng, attr);
			}
		} catch (BadLocationException ble) {
		    // The range comes from the event just applied, so it always lies inside the document;
		    // a failure here is treated as unrecoverable.
		    throw new Error("Internal error: " + ble.toString());
		}
		// AbstractDocument's own update runs only after the lines are rebuilt.
		super.insertUpdate(chng, attr);
    }


    /**
     * Updates any document structure as a result of text removal.
     * This will happen within a write lock.  If the removal
     * crosses multiple lines, the ranged elements are considered
     * to have been removed.  This is implemented in the simplest way,
     * scanning the ranged elements to find the ranged elements.
     *
     * @param chng a description of the change
     */
    protected void removeUpdate(DefaultDocumentEvent chng) {
		// Swing calls this before the text is removed, so offsets still refer to the old text.
		removed.removeAllElements();
		BranchElement root = (BranchElement) getDefaultRootElement();
		int offset = chng.getOffset();
		int length = chng.getLength();
		int index0 = root.getElementIndex(offset);
		int index1 = root.getElementIndex(offset + length);

		// A removal across lines merges every line from index0 to index1 into one leaf. For lines
		// 0..5, 5..9 and 9..14, removing 4 chars at 3 gives the leaf 0..9, which then shrinks with
		// the text.
		if (index0 != index1) {
		    for (int i = index0; i <= index1; i++) { 
				removed.addElement( root.getElement(i) );
		    }

			int start = root.getElement(index0).getStartOffset();
			int end = root.getElement(index1).getEndOffset();
			Element[] added1 = new Element[1];
			added1[0] = createLeafElement(root, null, start, end);

			Element[] removed1 = new Element[removed.size()];
			removed.copyInto(removed1);
			chng.addEdit(new ElementEdit(root, index0, removed1, added1));
			root.replace(index0, removed1.length, added1);
		} else {
			Element remTarget = root.getElement(index0);   // first para
			// A branch line only comes from composed text; removing inside its composed run
			// collapses it back to a plain leaf.
			if (!remTarget.isLeaf()) {
				Element lineElement = remTarget.getElement(remTarget.getElementIndex(offset));
				if (lineElement.getAttributes().isDefined(StyleConstants.ComposedTextAttribute)) {
					Element[] added1 = new Element[1];
					added1[0] = createLeafElement(root, null, remTarget.getStartOffset(), remTarget.getEndOffset());
					Element[] removed1 = new Element[1];
					removed1[0] = remTarget;
					chng.addEdit(new ElementEdit(root, index0, removed1, added1));
					root.replace(index0, 1, added1);
				}
			} 
		}

		super.removeUpdate(chng);
    }


    public void setFoldDigits(boolean foldDigits) {
		this.foldDigits = foldDigits;
		normalizer.setFoldDigits(this.foldDigits);
		content.setNormalizer(normalizer);
	}

    
    /**
     * Only the four mode constants are accepted; any other value throws before the normalizer
     * changes.
     */
    public void setMode (int mode) throws IllegalArgumentException {
        switch (mode) {
            case NO_OP:
            case COMPOSED:
            case DECOMPOSED:
            case COMPAT:
                normalizer.setMode(mode);
                content.setNormalizer(normalizer);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

        
    public void setNormalizer(RangedNormalizer theNormalizer) {
		this.normalizer = theNormalizer;
		// Keeps the field in step with the new normalizer so getFoldDigits reports its setting.
		this.foldDigits = normalizer.getFoldDigits();
		this.content.setNormalizer(this.normalizer);
    }

}
