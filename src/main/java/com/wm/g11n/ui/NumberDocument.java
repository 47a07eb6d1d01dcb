package com.wm.g11n.ui;

import com.wm.g11n.text.NumberUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A PlainDocument that validates content as a localized number. 
 *
 */
public class NumberDocument extends PlainDocument {

	/**
	 * Always one of the TYPE_ constants once constructed; the constructor rejects any other value.
	 */
	private int documentNumericType = 0;
	// helper constants for numeric type
	public static final int TYPE_BYTE = 101;
	public static final int TYPE_DOUBLE = 103;
	public static final int TYPE_FLOAT = 104;
	public static final int TYPE_INTEGER = 105;
	public static final int TYPE_LONG = 106;
	public static final int TYPE_SHORT = 107;
	
	private NumberFormat nf = NumberFormat.getInstance();
	protected Locale locale;
	protected Number contentValue;

	/**
	 * Public constructor; gives us a new NumberDocument with the specified type.
	 * The constructor assumes the default locale until you tell it differently.
	 *
	 * @param numericType we need to know what type of number we are representing;
	 * need to specify with one of our constants
	 */
	public NumberDocument(int numericType) {
		this(numericType, Locale.getDefault());
	}

	public NumberDocument(int numericType, Locale inputLocale) {
		// Grouping is off so formatted output has no separators. nf uses the default locale; the
		// locale field only affects parsing.
		nf.setGroupingUsed(false);
		locale = inputLocale;
      
		switch (numericType) {
			case TYPE_BYTE:
			case TYPE_DOUBLE:
			case TYPE_FLOAT:
			case TYPE_INTEGER:
			case TYPE_LONG:
			case TYPE_SHORT:
	        
				documentNumericType = numericType;
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * Returns the document content as a String, after first checking
	 * that the document holds a valid number; if it does, the number
	 * comes out formatted without grouping; if it doesn't, a
	 * NumberFormatException is thrown. An empty document gives an empty String.
	 *
	 * @return a String with the actual text of the document content
	 * @throws NumberFormatException any problem with the content
	 */
	public String getValidatedText() throws NumberFormatException {
		// An empty document is valid and yields "" without touching contentValue.
		if (getLength() == 0) {
			return new String("");
		} else if (isValid()) {
	        return nf.format(contentValue);
		}
		throw new NumberFormatException();
	}

	public boolean isIntegerType() {
		switch (documentNumericType) {
				case TYPE_BYTE:
				case TYPE_INTEGER:
				case TYPE_LONG:
				case TYPE_SHORT:
					return true;
		}
		return false;
	}

	public boolean isValid() {
		if (getLength() == 0) {
			return true;
		}
		try {
			// Side effect: caches the parsed value that getValidatedText formats. Any failure
			// clears it to null.
			contentValue = NumberUtils.parse(getText(0, getLength()), locale, documentNumericType, isIntegerType());
		} catch (ParseException e) {
			contentValue = null;
			return false;
		} catch (BadLocationException e) {
			contentValue = null;
			return false;
		}
		return true;
	}

	/**
	 * Applies to later parsing only; a cached value is not reparsed.
	 */
	public void setLocale(Locale l) {
		locale = l;
  	}
}
