package com.wm.g11n.text;

import java.awt.FontMetrics;
import java.text.BreakIterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.StyleConstants;

/**
 * A document whose root element holds one leaf per displayed line, the
 * text being wrapped to a width with a line BreakIterator.
 */
public class LineWrappedDocument extends AbstractDocument
{
    /**
     * A switch for debug printouts
     */
    protected boolean debug = false;

    /**
     * The locale used for line breaking, or null for the default
     */
    protected Locale m_Locale = null;

    /**
     * The width for this LineWrappedDocument
     */
    protected int m_nWidth;

    /**
     * The FontMetrics for this LineWrappedDocument
     */
    protected FontMetrics m_FontMetrics;

    /**
     * A tab size for this LineWrappedDocument
     */
    protected int m_nTabSize = 0;

    /**
     * Pixel position that tab stops are counted from; nextTabStop adds multiples of m_nTabSize to
     * it.
     */
    protected int m_nTabBase = 0;

    /**
     * A flag for forcing the truncation of words longer than the
     * LineWrappedDocument's size
     */
    protected boolean m_bForceTrimLongStrings = true;

    private AbstractElement defaultRoot;
    /**
     * Scratch lists shared by the update methods. Each use clears them first, so nothing carries
     * over between calls.
     */
    private Vector added = new Vector();
    private Vector removed = new Vector();


    /**
     * Creates a LineWrappedDocument whose data is stored in a GapContent.
     */
    public LineWrappedDocument()
    {
        this(new GapContent());
    }




    /**
     * Creates a LineWrappedDocument. This constructor requires
     * a Swing content object which supplies the data-storage for this
     * LineWrappedDocument
     *
     * @param content The content object for this LineWrappedDocument
     */
    public LineWrappedDocument(Content content)
    {
        super(content);
        // Tab size in characters; setWrappingParams converts it to pixels.
        putProperty("tabSize", new Integer(8));
        defaultRoot = createDefaultRoot();
    }



    /**
     * Splits s[index1, index) at newlines, and each newline ends its own leaf. offset shifts
     * positions into document coordinates. For example, "ab\ncd" at offset 10 gives [10,13) and
     * [13,15). Text that ends in a newline gets no empty trailing leaf.
     */
    protected void addLines(String s, BranchElement rowElement, int index1, int index, int offset)
    {
        int i = index1;
        for(int ixxxx = index1; ixxxx < index; ixxxx++)
        {
            if(s.charAt(ixxxx) == '\n')
            {
                int j = ixxxx + 1;
                Element leaf = createLeafElement(rowElement, null, i + offset, j + offset);

                added.addElement(leaf);
                i = j;
            }
        }

        if(i < index)
        {
            Element leaf = createLeafElement(rowElement, null, i + offset, index + offset);
            added.addElement(leaf);
        }
    }




    /**
     * Create the default root element holding a single leaf
     */
    protected AbstractElement createDefaultRoot()
    {
        BranchElement branchRoot = (BranchElement)createBranchElement(null, null);
        // AbstractDocument content always holds one implicit trailing newline, so the first leaf
        // covers [0,1).
        Element leaf = createLeafElement(branchRoot, null, 0, 1);
        Element elems[] = {leaf};
        branchRoot.replace(0, 0, elems);

        return branchRoot;
    }




    public Element getDefaultRootElement()
    {
        return defaultRoot;
    }




    /**
     * Returns the index just past the last character that keeps the summed width within maxWidth,
     * counting from the character at startIndex, as the callers measure; the line keeps at least
     * one character. Expects the text from startIndex to be wider than maxWidth, since the loop
     * stops only on width.
     */
    private int getForcePosition(FontMetrics fontMetrics, String s, int startIndex, int maxWidth)
    {
        int width = 0;
        int currentPositionInMasterString = startIndex;

        // Add chars up to the max width and return the position reached
        while(width < maxWidth)
        {
            String measure = s;

            if(measure.charAt(currentPositionInMasterString) == '\t')
            {
                width = (int)nextTabStop(width, currentPositionInMasterString);
            }
            else if(measure.charAt(currentPositionInMasterString) == '\n')
            {
                // line breaks take no width
            }
            else
            {
                width += fontMetrics.charWidth(measure.charAt(currentPositionInMasterString));
            }

            currentPositionInMasterString++;
        }

        // The character that carried the width past maxWidth starts the next line.
        if((width > maxWidth) && (currentPositionInMasterString - 1 > startIndex))
        {
            currentPositionInMasterString--;
        }

        return currentPositionInMasterString;
    }




    public Locale getLocale()
    {
        return m_Locale;
    }




    /**
     * Returns a new leaf that is not part of the tree, spanning the paragraph that holds
     * ownerOffset: from just after the newline before it to just after the newline that ends it.
     */
    public Element getParagraphElement(int ownerOffset)
    {
        if(debug)
        {
            System.out.println("called");
        }
        Element rootElement = getDefaultRootElement();

        Content content = getContent();

        String masterString = null;

        try
        {
            masterString = content.getString(0, content.length());
        }
        catch(Exception ex)
        {
            ;
        }

        int paragraphStart = masterString.lastIndexOf('\n', ownerOffset - 1) + 1;

        int paragraphEnd = masterString.indexOf('\n', ownerOffset) + 1;

        if(paragraphEnd == 0)
        {
            paragraphEnd = masterString.length();
        }

        return createLeafElement(rootElement, null, paragraphStart, paragraphEnd);
    }




    /**
     * Return the width of the text between startIndex and endIndex,
     * with tabs expanded
     */
    public final int getTabbedTextWidth(String s, FontMetrics fontMetrics, int startWidth, int startIndex, int endIndex)
    {
        int width = startWidth;

        for(int ixxxx = startIndex; ixxxx < endIndex; ixxxx++)
        {
            if(s.charAt(ixxxx) == '\t')
            {
                width = (int)nextTabStop(width, startIndex + ixxxx);
            }
            else if(s.charAt(ixxxx) == '\n')
            {
                // line breaks take no width
            }
            else
            {
                width += fontMetrics.charWidth(s.charAt(ixxxx));
            }
        }
        // startWidth only seeds tab-stop positions; the result is the span's own width.
        return width - startWidth;
    }




    // Splits the row holding the composed text into separate leaves.
    private void insertComposedTextUpdate(DefaultDocumentEvent defaultDocumentEvent, AttributeSet attributeSet)
    {
        added.removeAllElements();

        BranchElement bRow = (BranchElement)getDefaultRootElement();

        int startOffset = defaultDocumentEvent.getOffset();
        int thisLength = defaultDocumentEvent.getLength();

        BranchElement paragraph = bRow;
        int firstRow = paragraph.getElementIndex(startOffset);
        Element first = paragraph.getElement(firstRow);
        int fStart = first.getStartOffset();
        int fEnd = first.getEndOffset();
        // Composed text wider than the width runs on into the next rows; its leaf here ends with
        // this row.
        thisLength = Math.min(thisLength, fEnd - startOffset);

        // create the updated split elements
        BranchElement paragraphsBranchElement[] = new BranchElement[1];

        Element paragraphs[] = new Element[1];

        paragraphsBranchElement[0] = (BranchElement)createBranchElement(paragraph, null);
        paragraphs[0] = first;

        // A leaf for the text before the composed text exists only when the composition does not
        // start at the row start. The same holds for the text after it.
        if(fStart != startOffset)
        {
            Element l1 = createLeafElement(paragraphsBranchElement[0], null, fStart, startOffset);
            added.addElement(l1);
        }

        Element thisLeaf = createLeafElement(paragraphsBranchElement[0], attributeSet, startOffset, startOffset + thisLength);
        added.addElement(thisLeaf);

        if(fEnd != startOffset + thisLength)
        {
            Element l3 = createLeafElement(paragraphsBranchElement[0], null, startOffset + thisLength, fEnd);
            added.addElement(l3);
        }

        Element finishedParagraphs[] = new Element[added.size()];
        added.copyInto(finishedParagraphs);

        // The edit is recorded before the tree changes, so undo can swap the new branch back for
        // the original row.
        ElementEdit lineEdits = new ElementEdit(paragraph, firstRow, paragraphs, paragraphsBranchElement);

        defaultDocumentEvent.addEdit(lineEdits);

        paragraphsBranchElement[0].replace(0, 0, finishedParagraphs);
        paragraph.replace(firstRow, 1, paragraphsBranchElement);
    }




    public void insertString(int offset, String text, AttributeSet attributes)
        throws BadLocationException
    {
        super.insertString(offset, text, attributes);
    }




    /**
     * An insert has occured into this document. The lines are remapped
     * from the row where the insert happened, and composed text is split
     * into its own leaf.
     *
     * @param defaultDocumentEvent the insert event
     * @param attributeSet the attributes of the inserted text
     */
    protected void insertUpdate(DefaultDocumentEvent defaultDocumentEvent, AttributeSet attributeSet)
    {
        removed.removeAllElements();
        added.removeAllElements();

        BranchElement branchElement = (BranchElement)getDefaultRootElement();

        int offset = defaultDocumentEvent.getOffset();

        // By the time insertUpdate runs, the text is already in the content. Remapping from the
        // row holding the offset picks it up, and earlier rows stay as they are.
        int row = branchElement.getElementIndex(offset);

        remapLines(row, defaultDocumentEvent, false);

        // The composed text is split after the remap, so it works on the freshly built rows.
        if(isComposedTextAttributeDefined(attributeSet))
        {
            insertComposedTextUpdate(defaultDocumentEvent, attributeSet);
        }

        super.insertUpdate(defaultDocumentEvent, attributeSet);
    }





    static boolean isComposedTextAttributeDefined(AttributeSet attributeSet)
    {
        return ((attributeSet != null) && (attributeSet.isDefined(StyleConstants.ComposedTextAttribute)));
    }




    static boolean isComposedTextElement(Element element)
    {
        return isComposedTextAttributeDefined(element.getAttributes());
    }




    /**
     * Returns the next stop strictly past currentWidth: with 56 px stops, both 56 and 60 give 112.
     * setWrappingParams must run first, because a size of 0 divides by zero.
     */
    public float nextTabStop(float currentWidth, int startIndex)
    {
        int tabWidth = (int)currentWidth - m_nTabBase;
        int numberOfTabs = ((tabWidth / m_nTabSize));

        return m_nTabBase + ((numberOfTabs + 1) * m_nTabSize);
    }



    public void remapLines()
    {
        try
        {
            // The element tree is mutated under the write lock. Exceptions are swallowed, and the
            // lock is always released.
            writeLock();
            DefaultDocumentEvent defaultDocumentEvent = new DefaultDocumentEvent(0, getContent().length(), DocumentEvent.EventType.CHANGE);

            remapLines(0, defaultDocumentEvent, false);
        }
        catch(Exception ex)
        {

        }
        finally
        {
            writeUnlock();
        }
    }




    /**
     * Reestablishes the lines for this text area owned by this
     * LineWrappedDocument.
     *
     * @param row the first row to remap
     * @param defaultDocumentEvent the event the element edit is added to
     * @param bDeelete whether the event's range is being removed
     */
    public void remapLines(int row, DefaultDocumentEvent defaultDocumentEvent, boolean bDeelete)
    {
        added.removeAllElements();
        removed.removeAllElements();

        int startIndex = 0;

        BranchElement branchElement = (BranchElement)getDefaultRootElement();

        Element firstParagraphElement = branchElement.getElement(row);

        startIndex = firstParagraphElement.getStartOffset();

        Content content = getContent();

        String masterString = null;

        try
        {
            // Only text from the start of row onward is rewrapped; rows before it keep their
            // elements.
            masterString = content.getString(startIndex, content.length() - startIndex);

            // removeUpdate runs before AbstractDocument removes the content. The removed range is
            // therefore still present here and must be cut out by hand.
            if(bDeelete)
            {
                masterString = masterString.substring(0, defaultDocumentEvent.getOffset() - startIndex) + masterString.substring(defaultDocumentEvent.getOffset() - startIndex + defaultDocumentEvent.getLength());
            }
        }
        catch(Exception ex)
        {
            ;
        }

        int paragraphStart = 0;
        int paragraphEnd = 0;

        // A width of 0 breaks only at newlines; a negative width is rejected.
        if(m_nWidth == 0)
        {
            addLines(masterString, branchElement, 0, masterString.length(), startIndex);
        }
        else if(m_nWidth < 0)
        {
            throw new IllegalArgumentException();
        }
        else if(m_FontMetrics.stringWidth(masterString) >= m_nWidth)
        {
            BreakIterator breakIterator = null;

            if(m_Locale == null)
            {
                breakIterator = BreakIterator.getLineInstance();
            }
            else
            {
                breakIterator = BreakIterator.getLineInstance(m_Locale);
            }

            breakIterator.setText(masterString);

            int start = breakIterator.first();
            int end = breakIterator.next();
            int ptemp = start;

            while(end != BreakIterator.DONE)
            {
                paragraphStart = start;

                // ptemp is the last break that still fit. lastWidth measures the line up to it,
                // and nextWidth measures up to the candidate break end.
                int lastWidth = getTabbedTextWidth(masterString, m_FontMetrics, 0, start, ptemp);

                int nextWidth = getTabbedTextWidth(masterString, m_FontMetrics, 0, start, end);

                if(nextWidth > m_nWidth)
                {
                    // When no break fits yet, the first word alone makes the line, rather than an
                    // empty line before it.
                    if(ptemp == start)
                    {
                        ptemp = end;
                        lastWidth = nextWidth;
                    }

                    paragraphEnd = ptemp;

                    // Only when even the text up to the last fitting break is too wide, and
                    // forcing is on, is the line cut by character width.
                    if((lastWidth > m_nWidth) && (m_bForceTrimLongStrings))
                    {
                        // The text up to the last break is already too wide,
                        // so break inside it.
                        paragraphEnd = getForcePosition(m_FontMetrics, masterString, paragraphStart, m_nWidth);
                    }

                    // A hard newline before the cut ends the line just after that newline.
                    int nret = masterString.indexOf('\n', start);

                    if((nret >= 0) && (nret < paragraphEnd))
                    {
                        // End the line after the newline so the newline
                        // belongs to this line.
                        nret = nret + 1;
                        paragraphEnd = nret;
                        // The breaks past the newline were measured from the old line start, so
                        // they are walked again from the first one after it.
                        end = breakIterator.following(paragraphEnd);

                        Element leaf = createLeafElement(branchElement, null, paragraphStart + startIndex, paragraphEnd + startIndex);

                        added.addElement(leaf);
                    }
                    else
                    {
                        Element leaf = createLeafElement(branchElement, null, paragraphStart + startIndex, paragraphEnd + startIndex);

                        added.addElement(leaf);
                    }

                    // Unless a newline ended the line, end is not advanced, so the same candidate
                    // break is tested again against the new line.
                    start = paragraphEnd;
                    ptemp = end;
                    continue;
                } // if nextSize > m_nWidth

                ptemp = end;
                end = breakIterator.next();
            } // while loop

            paragraphStart = start;
            paragraphEnd = paragraphStart;

            // The tail after the last break gets at most one forced cut; what remains is split
            // only at newlines.
            if(m_FontMetrics.stringWidth(masterString.substring(paragraphStart)) > m_nWidth)
            {
                if(m_bForceTrimLongStrings)
                {
                    paragraphEnd = getForcePosition(m_FontMetrics, masterString, paragraphStart, m_nWidth);

                    addLines(masterString, branchElement, paragraphStart, paragraphEnd, startIndex);

                    paragraphStart = paragraphEnd;
                }
            }

            addLines(masterString, branchElement, paragraphStart, masterString.length(), startIndex);
        }
        else
        {
            // The whole text fits in the width.
            addLines(masterString, branchElement, 0, masterString.length(), startIndex);
        }

        // The leaves were laid out on the text without the removed range, but their positions
        // live in the content that still holds it: offsets past the removal point move up by the
        // removed length, so they come back to the laid-out offsets once the range is removed.
        int removeOffset = defaultDocumentEvent.getOffset();
        int removeLength = defaultDocumentEvent.getLength();
        for(int ixxxx = 0; bDeelete && ixxxx < added.size(); ixxxx++)
        {
            Element leaf = (Element)added.elementAt(ixxxx);
            added.setElementAt(createLeafElement(branchElement, null, leaf.getStartOffset() > removeOffset ? leaf.getStartOffset() + removeLength : leaf.getStartOffset(), leaf.getEndOffset() > removeOffset ? leaf.getEndOffset() + removeLength : leaf.getEndOffset()), ixxxx);
        }

        // now we've got to construct the element change edits for this
        // section of elements

        Element paragraphs[];

        if(added.size() > 0)
        {
            paragraphs = new Element[added.size()];
            added.copyInto(paragraphs);
        }
        else
        {
            // create a default, empty element in this special case
            paragraphs = new Element[1];
            paragraphs[1] = createLeafElement(branchElement, null, 0, masterString.length());
        }

        // Every row from row to the end is replaced, since the text from there was rewrapped as
        // one piece.
        for(int ixxxx = row; ixxxx < branchElement.getElementCount(); ixxxx++)
        {
            removed.add(branchElement.getElement(ixxxx));
        }

        Element finishedParagraphs[] = new Element[removed.size()];
        removed.copyInto(finishedParagraphs);

        // The edit goes on the event before the replace, so undo can restore the removed rows.
        ElementEdit elementEdit = new ElementEdit(branchElement, row, finishedParagraphs, paragraphs);

        defaultDocumentEvent.addEdit(elementEdit);
        branchElement.replace(row, finishedParagraphs.length, paragraphs);
    }




    /**
     * Remaps the lines from the row containing the start of the removed
     * range, leaving the removed text out.
     */
    protected void removeUpdate(DefaultDocumentEvent defaultDocumentEvent)
    {
        removed.removeAllElements();

        BranchElement branchElement = (BranchElement)getDefaultRootElement();
        // Remapping starts at the row holding the start of the removed range.
        remapLines(branchElement.getElementIndex(defaultDocumentEvent.getOffset()), defaultDocumentEvent, true);

        super.removeUpdate(defaultDocumentEvent);
    }




    public void setLocale(Locale locale)
    {
        m_Locale = locale;
    }




    public void setWrappingParams(int wrappingWidth, FontMetrics fontMetrics, boolean bForceNewLine)
    {
        m_nWidth = wrappingWidth;

        m_FontMetrics = fontMetrics;

        // bForceNewLine is the force-trim flag used for over-wide words.
        m_bForceTrimLongStrings = bForceNewLine;

        Integer tabSize = (Integer)getProperty("tabSize");

        if(tabSize != null)
        {
            m_nTabSize = tabSize.intValue();
        }
        else
        {
            m_nTabSize = 8;
        }


        // For example, 8 characters with 'm' 7 px wide gives tab stops every 56 px.
        m_nTabSize = m_nTabSize * fontMetrics.charWidth('m');
    }
}
