/*
 * Represents a run of character data in a document tree. Its content is held either as a String or
 * as a start/end range into the owning document's source buffer. Whenever text is null, each
 * reader (getText, appendText, appendSqueezedText, appendTextAsData) falls back to that buffer
 * range. appendSqueezedText collapses whitespace runs and passes an inSpaces flag between calls,
 * so a run spanning adjacent nodes collapses once. appendTextAsData trims the outer edges of a
 * series of consecutive text nodes, depending on whether the neighbours are text.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.EntityTable;
import com.wm.lang.xml.token.SourceBuffer;
import com.wm.lang.xml.token.Token;

import java.io.PrintStream;

public class TextNode extends SourceNode
{
	/**
	 * When non-null, this takes precedence over the index range in every accessor.
	 */
	String text;
	/**
	 * Half-open range [start, end) into document.sourceBuffer; both are -1 when the node was built
	 * from a string.
	 */
	int startTextIndex, endTextIndex;

	TextNode (Document doc, Token token)
	{
		super (doc, token);
		text = token.getText ();
		startTextIndex = token.getStartTextIndex ();
		endTextIndex = token.getEndTextIndex ();
		if (startTextIndex == -1) {
			// Some tokens only build the index version.  As such we copy the source buffer index to the text index.
			startTextIndex = token.getStartSourceIndex();
			endTextIndex = token.getEndSourceIndex();
		}
	}
	/**
	 * Indices are set to -1 so that only the string is ever read.
	 */
	TextNode (Document doc, String inputtext)
	{
		super (doc);
		text = inputtext;
		startTextIndex = endTextIndex = -1;
	}
	/**
	 * Reads through getText, so a copy of a buffer-backed node gets a String taken from the buffer
	 * as well as the original indices.
	 */
	protected TextNode (TextNode node) {
		super (node);
		text = node.getText ();
		setStartTextIndex (node.getStartTextIndex ());
		setEndTextIndex (node.getEndTextIndex ());
	}
	public void appendGeneratedMarkup (StringBuffer sb) {
		// In canonical mode getText reads buffer-backed content first. Otherwise only string
		// content goes through EntityTable.getXmlString, and buffer content is appended as it
		// stands.
		if (Document.canonicalize)
			sb.append (Document.canonicalizeText(EntityTable.getXmlString(getText (), false)));
		else if (text != null)
			sb.append (EntityTable.getXmlString (text, false));
		else
			appendText (sb, false);
	}
	/**
	 * Replaces each whitespace run with one space. The incoming inSpaces says whether earlier
	 * output ended inside a run, and the return value says whether this node did. Example: "a  b "
	 * with inSpaces false appends "a b " and returns true.
	 */
	boolean appendSqueezedText (StringBuffer sb, boolean recurse, boolean inSpaces)
	{
		if (text != null) {
			int length = text.length();
			int segmentStart = 0;
			for (int i = -1; ++i < length; ) {
				if (!inSpaces) {
					if (isSpace (text.charAt (i))) { 	// start of space run
						inSpaces = true;
						if (i != 0)
							appendSubstring (sb, text, segmentStart, i);
						sb.append(' ');
					}
				}
				else if (!isSpace (text.charAt (i))) {	// end of space run
					segmentStart = i;
					inSpaces = false;
				}
			}
			if (!inSpaces)
				appendSubstring (sb, text, segmentStart, length);
			return inSpaces;
		}
		// The buffer path mirrors the string loop, using absolute buffer indices instead of
		// offsets from 0.
		int endTextIndex = this.endTextIndex;
		int segmentStart = startTextIndex;
		SourceBuffer ib = document.sourceBuffer;
		for (int i = segmentStart - 1; ++i < endTextIndex; ) {
			if (!inSpaces) {
				if (isSpace (ib.getChar(i))) { 	// start of space run
					inSpaces = true;
					if (i != startTextIndex)
						ib.appendString(sb, segmentStart, i);
					sb.append(' ');
				}
			}
			else if (!isSpace (ib.getChar(i))) {	// end of space run
				segmentStart = i;
				inSpaces = false;
			}
		}
		if (!inSpaces)
			ib.appendString(sb, segmentStart, endTextIndex);
		return inSpaces;
	}
	/**
	 * Copies characters at positions start through end - 1.
	 */
	static void appendSubstring (StringBuffer sb, String text, int start, int end) {
		for (int i = start; i < end; )
			sb.append(text.charAt(i++));
	}
	void appendText (StringBuffer sb, boolean recurse) {
		if (text != null)
			sb.append (text);
		else
			document.sourceBuffer.appendString (sb, startTextIndex, endTextIndex);
	}
	/**
	 * Appends as text, trimming whitespace at the edges of a series of consecutive text nodes.
	 */
	boolean appendTextAsData (StringBuffer sb, boolean prevIsText, boolean nextIsText) {
		// In the middle of a series (text on both sides), the content is appended untrimmed.
		if (prevIsText) {
			if (nextIsText) {
				if (text != null)
					{ sb.append (text); return true; }
				document.sourceBuffer.appendString (sb, startTextIndex, endTextIndex);
				return true;
			}
			// we are the last in a series of text nodes - trim the trailing space
			if (text != null) {
				// trim trailing
				int charCount = text.length() - 1;
				// Scans back to the last non-whitespace character. If the text is all whitespace,
				// charCount reaches -1, nothing is appended, and false is returned so the caller
				// can omit the node.
				while (charCount >= 0 && Character.isWhitespace(text.charAt(charCount)))
					charCount--;
				if (charCount >= 0) {
					int i = 0;
					do { sb.append (text.charAt (i++)); } while (i <= charCount);
					return true;
				}
				return false;	// omit from string
			}
			{
				int i, charCount;
				i = startTextIndex;
				charCount = endTextIndex - 1;
				SourceBuffer ib = document.sourceBuffer;
				while (charCount >= i && Character.isWhitespace(ib.getChar(charCount)))
					charCount--;
				if (charCount >= i) {
					do { sb.append (ib.getChar (i++)); } while (i <= charCount);
					return true;
				}
				return false;	// omit from string
			}
		}
		// we are the 1st in a series of text nodes
		if (text != null) {
			int i, charCount;
			i = 0;
			charCount = text.length() - 1;
			// Skips leading whitespace. Example: " ab " with no text neighbours gives i = 1,
			// trailing trim brings charCount from 3 to 2, and "ab" is appended.
			while (i <= charCount && Character.isWhitespace(text.charAt(i)))
				i++;
			if (i <= charCount) {
				// Trailing whitespace is trimmed only when this node also ends the series. The
				// loop needs no lower bound because a non-whitespace character is known to exist
				// at i.
				if (!nextIsText) {
					// trim trailing
					while (Character.isWhitespace(text.charAt(charCount)))
						charCount--;
				}
				if (i <= charCount) {
					do { sb.append (text.charAt (i++)); } while (i <= charCount);
					return true;
				}
				return false;	// omit from string
			}
			return false;	// omit from string
		}
		{
			int i, charCount;
			i = startTextIndex;
			charCount = endTextIndex - 1;
			SourceBuffer ib = document.sourceBuffer;
			while (i <= charCount && Character.isWhitespace(ib.getChar(i)))
				i++;
			if (i <= charCount) {
				// Same trailing-trim rule as the string path, bounded by the non-whitespace
				// character found at i.
				if (!nextIsText) {
					// trim trailing
					while (Character.isWhitespace(ib.getChar(charCount)))
						charCount--;
				}
				if (i <= charCount) {
					do { sb.append (ib.getChar (i++)); } while (i <= charCount);
					return true;
				}
				return false;	// omit from string text
			}
		}
		return false;	// omit from string
	}
	public static final TextNode create (Document doc, String inputText) {
		return new TextNode (doc, inputText);
	}
	public Node getClone () {
		return new TextNode (this);
	}
	public int getEndTextIndex () {
		return endTextIndex;
	}
	public int getNodeType () {
		return 3;
	}
	public int getStartTextIndex () {
		return startTextIndex;
	}
	/**
	 * Buffer-backed text is read from the buffer again on each call.
	 */
	public String getText () {
		if (text != null)
			return text;
		return document.sourceBuffer.getString (startTextIndex, endTextIndex);
	}
	public char [] getTextArray () {
		return getText ().toCharArray ();
	}
	/**
	 * String content is trimmed by String.trim. Buffer content is trimmed at both ends by treating
	 * the node as a lone member of a series.
	 */
	public String getTextAsData () {
		if (text != null)
			return text.trim ();
		StringBuffer sb = new StringBuffer();
		appendTextAsData (sb, false, false);
		return sb.toString ();
	}
	/**
	 * Counts Unicode space separators, plus characters 7 through 13 (tab, newline, carriage return
	 * among them), as whitespace.
	 */
	private boolean isSpace (int ch) {
		return Character.isSpaceChar ((char)ch) || ch > 6 && ch < 14;
	}
	public boolean isTextNode () {
		return true;
	}
	public void printNode (PrintStream stream) {
		stream.println ("Number " + getPosition() + ": " + getNodeTypeString());
		stream.println (getText());
	}
	public void setEndTextIndex (int val) {
		endTextIndex = val;
	}
	public void setStartTextIndex (int val) {
		startTextIndex = val;
	}
	public String toString ()
	{
		return "Text: " + getText ();
	}
}
