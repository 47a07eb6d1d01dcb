package com.wm.g11n.text;

import java.math.BigDecimal;
import java.text.CharacterIterator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.StringCharacterIterator;
import java.util.Locale;

/**
 * 
 * This class contains a static utility method for
 * parsing strings and returning appropriate
 * wrapper classes for primitive types.
 * <P>
 * The supported types are:
 * <UL>
 * <LI> {@link #TYPE_BYTE}
 * <LI> {@link #TYPE_SHORT}
 * <LI> {@link #TYPE_INTEGER}
 * <LI> {@link #TYPE_LONG}
 * <LI> {@link #TYPE_FLOAT}
 * <LI> {@link #TYPE_DOUBLE}
 * </UL>
 */

public class NumberUtils {

	private java.util.Locale locale = java.util.Locale.getDefault();
	private Number value;
	private int sign;
	private String intSection;
	private String fracSection;
	
	private static final char EXP_CHAR = 'E';
	private static final char EXP_SYMBOL = '^';

	/** Type value for a byte. */
	public static final int TYPE_BYTE      = 0x65;
	/** Type value for a character. */
	public static final int TYPE_CHARACTER = 0x66;
	/** Type value for a double. */
	public static final int TYPE_DOUBLE    = 0x67;
	/** Type value for a float. */
	public static final int TYPE_FLOAT     = 0x68;
	/** Type value for an integer. */
	public static final int TYPE_INTEGER   = 0x69;
	/** Type value for a long. */
	public static final int TYPE_LONG      = 0x6a;
	/** Type value for a short. */
	public static final int TYPE_SHORT     = 0x6b;
	/** Type value for a date. */
	public static final int TYPE_DATE      = 0x6c;

	/** Type value for a string. */
	public static final int TYPE_STRING    = 0x6d;

	/** Type value for a time. */
	public static final int TYPE_TIME      = 0x6e;
	/** Type value for a date time. */
	public static final int TYPE_DATETIME  = 0x6f;

	// Protect the constructor, it should not be used for instantiating objects.

	protected NumberUtils() {
	}
	
	private static boolean checkForOverFlow(String numberString, int type) {
		return true;
	}
	
	/**
	 * Only the six numeric types are accepted; the other TYPE_ constants make parse return null.
	 */
	private static boolean checkType (int type) {
		// Check for valid type.
		switch (type) {
		case TYPE_BYTE:
		case TYPE_DOUBLE:
		case TYPE_FLOAT:
		case TYPE_INTEGER:
		case TYPE_LONG:
		case TYPE_SHORT:
			return true;
		}
		return false;
	}
	
	private static int detectSign(String s, ProcessorValues pv, StringBuffer ret)
	{
		// After trimming, an empty string gives sign 1 and an empty buffer unless an affix branch
		// above matches it.
		if (s == null) s = "";
		s = s.trim();
		int sign = 0;
		
		//Detect all prefixes and suffixes without buffer length
		if (s.startsWith(pv.POS_PREFIX) && pv.POS_SUFFIX.length() == 0 && pv.POS_PREFIX.length() != 0) {
			sign = 1;
			ret.append(s.substring(pv.POS_PREFIX.length()));
		}
		else if (s.startsWith(pv.NEG_PREFIX) && pv.NEG_SUFFIX.length() == 0 && pv.NEG_PREFIX.length() != 0) {
			sign = -1;
			ret.append(s.substring(pv.NEG_PREFIX.length()));
		}
		//Detect the suffixes and perfixes with buffer.
		else if (s.startsWith(pv.NEG_PREFIX) && s.endsWith(pv.NEG_SUFFIX)) {
			sign = -1;
			String strTemp = s.substring(pv.NEG_PREFIX.length());
			ret.append(strTemp.substring(0, strTemp.length()-pv.NEG_SUFFIX.length()));
		}
		else if (s.startsWith(pv.POS_PREFIX) && s.endsWith(pv.POS_SUFFIX) && (pv.POS_PREFIX.length() + pv.POS_SUFFIX.length() !=0)) {
			sign = 1;
			String strTemp = s.substring(pv.POS_PREFIX.length());
			ret.append(strTemp.substring(0, strTemp.length() - pv.POS_SUFFIX.length()));
		}
		//Look for '-' default.
		else if (s.length() == 0) sign = 1;
		else if (s.startsWith("+")) {
			sign = 1;
			ret.append(s.substring(1));
		}
		else if (s.startsWith("-")) {
			sign = -1;
			ret.append(s.substring(1));
		}
		else if (s.endsWith("-")) {
			sign = -1;
			ret.append(s.substring(0, s.length()-1));
		}
		
		//Look for ( and ) to see sign.
		else if (s.startsWith("(") && s.endsWith(")")) {
			sign = -1;
			ret.append(s.substring(1, s.length()-1));
		}
		else {//default value.
			sign = 1;
			ret.append(s);
		}
		return sign;
	}
	
	public static String formatDouble(Double double1, java.util.Locale loc) throws gParseException
	{
		ProcessorValues pv = null;
		try {
			pv = new ProcessorValues(loc);
		} catch (IllegalArgumentException e0) {
			System.out.println("boo");
			throw new gParseException(gParseException.INTERNAL_ERROR, double1.toString(), 0);
		}

		long dbl_bits = Double.doubleToLongBits(double1.doubleValue());
		
		// Both infinities give the same symbol; the sign is not shown.
		if (double1.isInfinite())
			return "\u221e";
		if (double1.isNaN())
			return "\ufffd";
		
		BigDecimal temp = new BigDecimal(double1.doubleValue());
		
		int sign = temp.signum();
		int scale = temp.scale();
		// Digits come from Double.toString, so no grouping is applied, and magnitudes of 10^7 and
		// above or below 10^-3 come out in E notation, e.g. 1.0E7.
		StringBuffer ret = new StringBuffer();
		
		//
		//This is required to take the absolute value of the double.
		//
		if (sign >= 0) 
			ret.append(double1.doubleValue());
		else
			ret.append(temp.abs().doubleValue());

		if (sign >= 0) {
			ret.insert(0, pv.POS_PREFIX);
			ret.insert(ret.length(), pv.POS_SUFFIX);
		}
		else {
			ret.insert(0, pv.NEG_PREFIX);
			ret.insert(ret.length(), pv.NEG_SUFFIX);
		}
		
		// DEC_SEP is one char, so the length stays the same. Every '.' is replaced, including any
		// in the affixes: -1234.5 with prefix "-" and separator ',' gives "-1234,5".
		for (int i = 0; i < ret.length(); i++) {
			if (ret.charAt(i)== '.')
			{
				ret.deleteCharAt(i);
				ret.insert(i, pv.DEC_SEP);
			}
		}
		return ret.toString();
	}

	public static String formatFloat(Float float1, java.util.Locale loc) throws gParseException
	{
		ProcessorValues pv = null;
		try {
			pv = new ProcessorValues(loc);
		} catch (IllegalArgumentException e0) {
			throw new gParseException(gParseException.INTERNAL_ERROR, float1.toString(), 0);
		}

		int float_bits = Float.floatToIntBits(float1.floatValue());
		
		// floatToIntBits folds every NaN into 0x7FC00000, so one compare covers all NaNs; the
		// other two patterns are plus and minus infinity.
		if (float_bits == 0x7F800000 || float_bits == 0xFF800000) {
			return "\u221e";
		}
		else if (float_bits == 0x7FC00000) {
			return "\ufffd";
		}
		else {
			long sign = ((float_bits >> 31) == 0) ? 1: -1;
			long frac  = (float_bits & 0x007FFFFF);
			long exp = (float_bits >> 23) & 0x000000FF;
			double fraction;
			
			// Subnormals have no implicit leading bit and use exponent -126; doubling frac lets
			// the common offset of 150 apply, giving frac * 2^-149.
			if (exp == 0) {
				fraction = frac << 1;
			}
			else {
				// Example: 1.5f is 0x3FC00000, exp 127, fraction 0xC00000 = 12582912, exp_diff
				// -23, and 12582912 / 2^23 = 1.5.
				fraction = frac | 0x00800000;
			}

			// 150 is the exponent bias 127 plus the 23 fraction bits.
			long exp_diff = exp - 150;
			long exp_sign = 1;

			if (exp_diff < 0) {
				exp_diff = exp_diff * -1;
				exp_sign = -1;
			}

			// Powers of two from 2^-150 to 2^104 are exact in a double, so this loop loses
			// nothing.
			double exponent = 1.0;
			for (int i = 0; i < exp_diff; i++) {
				if (exp_sign > 0) {
					exponent = exponent * 2.0;
				}
				else {
					exponent = exponent / 2.0;
				}
			}
			double result = fraction * exponent;
			StringBuffer ret = new StringBuffer();
			ret.append((float) result);
			if (sign > 0) {
				ret.insert(0, pv.POS_PREFIX);
				ret.insert(ret.length(), pv.POS_SUFFIX);
			}
			else {
				ret.insert(0, pv.NEG_PREFIX);
				ret.insert(ret.length(), pv.NEG_SUFFIX);
			}
			
			for (int i = 0; i < ret.length(); i++) {
				if (ret.charAt(i)== '.')
				{
					ret.deleteCharAt(i);
					ret.insert(i, pv.DEC_SEP);
				}
			}
			return ret.toString();
		}
	}
	
	public java.util.Locale getLocale() {
		return locale;
	}
	
	/**
	 * Narrowing truncates the fraction and, for integral types, keeps only the low bits, so it can
	 * change the value; parse relies on that to detect range loss. Returns null for any type
	 * checkType rejects.
	 */
	private static Number getValueOf (BigDecimal temp, int type)
	{
		switch(type) {
		case TYPE_BYTE:
			return new Byte(temp.byteValue());
		case TYPE_SHORT:
			return new Short(temp.shortValue());
		case TYPE_INTEGER:
			return new Integer(temp.intValue());
		case TYPE_LONG:
			return new Long(temp.longValue());
		case TYPE_FLOAT:
			return new Float(temp.floatValue());
		case TYPE_DOUBLE:
			return new Double(temp.doubleValue());
		}
		return null;
	}
	
	/**
	 * Null, empty input and any type outside the six numeric ones (character, date, string, time)
	 * return null rather than throwing.
	 */
	public static Number parse (String newValue, java.util.Locale locale, int type, boolean strict)
		throws gParseException
	{
		if (newValue == null)
			return null;

		if (newValue.length() == 0)
			return null;

		if (!checkType(type))
			return null ;

		int sign = 1;

		StringBuffer loc_int = new StringBuffer();
		StringBuffer loc_frac = new StringBuffer();
		StringBuffer loc_exp = new StringBuffer();

		ProcessorValues pv = null;
		try {
			pv = new ProcessorValues(locale);
		} catch (IllegalArgumentException e0) {
			throw new gParseException(gParseException.INTERNAL_ERROR, newValue, 0);
		}

		StringBuffer newNumber = new StringBuffer();
		
		sign = detectSign(newValue, pv, newNumber);
		
		if (sign == 0)
			throw new gParseException(gParseException.SIGN_ERROR, newValue, 0);
		
		newValue = newNumber.toString();

		StringCharacterIterator sci = new StringCharacterIterator(newValue);
		char ch;
		int startPos = sci.getBeginIndex();
		int currentPos = startPos;
		sci.setIndex(currentPos);
		ch = sci.current();
		
		boolean groupSeen = false;
		boolean decimalSeen = false;
		boolean expSeen = false;

		// Integer part, up to the decimal separator or the exponent.
		while (ch != CharacterIterator.DONE) {
			if ((ch == pv.GRP_SEP) && groupSeen)
				throw new gParseException(gParseException.GROUP_SEPARATOR_ERROR, newValue, sci.getIndex());
			if (ch == pv.GRP_SEP) {
				groupSeen = true;
			} else if (ch == pv.DEC_SEP) {
				currentPos = sci.getIndex();
				decimalSeen = true;
				break;
			} else if (Character.isDigit(ch)) {
				// getNumericValue maps any Unicode decimal digit, such as an Arabic-Indic three,
				// to 0-9, so the buffers hold only ASCII digits.
				loc_int.append(Character.getNumericValue(ch));
				groupSeen = false;
			} else if (ch == ' ' && pv.GRP_SEP == '\u00a0') {
				// A plain space stands in for a non-breaking space grouping separator.
				groupSeen = true;
			} else if (ch == 0x3002 && pv.DEC_SEP == '.') {	// ideograph period
				currentPos = sci.getIndex();
				decimalSeen = true;
				break;
			} else if (Character.toUpperCase(ch) == EXP_CHAR || ch == EXP_SYMBOL) {
				expSeen = true;
				break;
			} else if (ch != CharacterIterator.DONE) {
				throw new gParseException(gParseException.ILLEGAL_CHARACTER, newValue, sci.getIndex());
			}

			// currentPos keeps the index of the last character read; the fraction loop resumes one
			// past it.
			currentPos = sci.getIndex();
			ch = sci.next();
		}

		// The sign goes into the digit text so that both BigDecimal and DecimalFormat below see
		// it.
		if (sign == -1)
			loc_int.insert(0, '-');

		// Fraction part, up to the exponent.
		if (decimalSeen) {
			sci.setIndex(currentPos);
			ch = sci.next();
			while (ch != CharacterIterator.DONE) {
				if (Character.isDigit(ch)) {
					loc_frac.append(Character.getNumericValue(ch));
					ch = sci.next();
				} else if (Character.toUpperCase(ch) == EXP_CHAR || ch == EXP_SYMBOL) {
					expSeen = true;
					break;
				} else {
					throw new gParseException(gParseException.ILLEGAL_CHARACTER, newValue, sci.getIndex());
				}
			}
		}

		// Exponent part.
		if (expSeen) {
			// The iterator rests on the exponent marker. Only a leading '-' is accepted; '+' fails
			// with code 5.
			for (ch = sci.next(); ch != CharacterIterator.DONE; ch = sci.next()) {
				if (ch == '-' && loc_exp.length() == 0)
					loc_exp.append(ch);
				else if (Character.isDigit(ch))
					loc_exp.append(Character.getNumericValue(ch));
				else
					throw new gParseException(gParseException.EXPONENT_ERROR, newValue, sci.getIndex());
			}
		}

		// In strict mode a non-zero fraction is rejected.
		try {
			// Skipped when an exponent is present, so "1.5E1" passes as 15. A fraction of zeros
			// passes, as in "3.00". Fraction digits beyond int range make parseInt throw, which
			// surfaces as code 100.
			if (strict && loc_frac.length() != 0 && !expSeen) {
				if (Integer.parseInt(loc_frac.toString()) != 0) {
					throw new gParseException (7, newValue, currentPos);
				}
			}
		} catch (NumberFormatException nfe0) {
			throw new gParseException(gParseException.INTERNAL_ERROR, newValue, currentPos);
		}

		try {

			// Parse with the root locale.
			DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("", ""));
			ParsePosition apos = new ParsePosition(0);
			Number number = null;
			if (expSeen) {
				// The exponent form is built and parsed in locale invariant form.
				String newNumValue = new StringBuffer(loc_int.toString()).append('.').append(
				loc_frac.toString()).append('E').append(loc_exp.toString()).toString();
				if (checkForOverFlow (newNumValue, type)) {
					df.applyPattern("#########.##########E0;-#");
					number = df.parse(newNumValue, apos);
					// A parse that consumes nothing is a failure; text left after the parsed part
					// is not checked.
					if (apos.getIndex() == 0)
						throw new gParseException(gParseException.EXPONENT_ERROR, newValue, apos.getErrorIndex());
				} else {
					throw new gParseException(gParseException.VALUE_OUT_OF_RANGE_ERROR, newValue, 0);
				}


			} else {
				String replaceNumber = new StringBuffer(loc_int.toString()).append('.').append(
										loc_frac.toString()).toString();
				try {
					BigDecimal tempBigValue = new BigDecimal(replaceNumber);

					Number tempValue = getValueOf(tempBigValue, type);
					
					// For the integral types the narrowed value is read back and compared, so a
					// value the type cannot hold fails with code 6; float and double only lose
					// precision and are not compared. "300" as TYPE_BYTE narrows to 44 and "1.5" as
					// TYPE_INTEGER narrows to 1, so both fail even when not strict; "2.0" as
					// TYPE_INTEGER compares equal and passes.
					BigDecimal tempCompareBigValue = new BigDecimal(tempValue.toString());
					if (type == TYPE_FLOAT || type == TYPE_DOUBLE
							|| tempBigValue.compareTo(tempCompareBigValue) == 0) {
						apos.setIndex(0);
						// The root-locale DecimalFormat only checks the text; the result is
						// tempValue, the wrapper of the type asked for.
						number = df.parse(replaceNumber, apos);
						if (apos.getIndex() == 0)
							throw new gParseException(gParseException.ILLEGAL_CHARACTER, newValue, apos.getErrorIndex());
						number = tempValue;
					} else {
						throw new gParseException(gParseException.VALUE_OUT_OF_RANGE_ERROR, newValue, 0);
					}
				} catch (NumberFormatException pe) {
					number = df.parse(replaceNumber, apos);
					if (apos.getIndex() == 0)
						throw new gParseException(gParseException.INTERNAL_ERROR, newValue, apos.getErrorIndex());
				}
				
			}

			return number;
		} catch (NumberFormatException nfe) {
			throw new gParseException(gParseException.INTERNAL_ERROR, newValue, 0);
		} catch (gParseException e) {
			throw e;
		} catch (ParseException e) {
			throw new gParseException(gParseException.INTERNAL_ERROR, newValue, 0);
		}
	}

	public static Number parse (String newValue, java.util.Locale locale, Number min, Number max, int type, boolean strict)
		throws gParseException
	{
		return parse(newValue, locale, type, strict);
	}

	protected static class ProcessorValues {
		private DecimalFormatSymbols dfs;
		private DecimalFormat df;
		private String POS_PREFIX;
		private String NEG_PREFIX;
		private String POS_SUFFIX;
		private String NEG_SUFFIX;
		private char DEC_SEP, GRP_SEP, MONEY_DEC_SEP;
		private int GRP_SIZE;

		public ProcessorValues ()
		{
			this (Locale.getDefault());
		}
		
		public ProcessorValues (Locale loc) throws IllegalArgumentException {
			String lang = loc.getLanguage();
			String country = loc.getCountry();
			String variant = loc.getVariant();
			Locale retry = new Locale(lang, country, variant);
			
			// Falls back step by step: drop the variant, then the country, then the language, then
			// use Locale.US. If US also fails, IllegalArgumentException is thrown, which callers
			// turn into code 100.
			while (!initialized(retry)) {
				
				if (!variant.equals("")) {
					retry = new Locale(lang, country);
					variant = "";
				}
				else if (!country.equals("")) {
					country = "";
					retry  = new Locale(lang, country);
				}
				else if (!lang.equals("")) {
					lang = "";
					retry = new Locale (lang, country);
				}
				else if (retry.equals(Locale.US)) {
					throw new IllegalArgumentException();
				}
				else {
					retry = Locale.US;
				}
			} 
		}
		
		/**
		 * Only IllegalArgumentException counts as failure; on success every field is overwritten.
		 */
		public boolean initialized(Locale loc)
		{
			try {
				df = (DecimalFormat) NumberFormat.getInstance(loc);
				dfs = df.getDecimalFormatSymbols();
				POS_PREFIX = df.getPositivePrefix();
				NEG_PREFIX = df.getNegativePrefix();
				POS_SUFFIX = df.getPositiveSuffix();
				NEG_SUFFIX = df.getNegativeSuffix();
				DEC_SEP = dfs.getDecimalSeparator();
				GRP_SEP = dfs.getGroupingSeparator();
				MONEY_DEC_SEP = dfs.getMonetaryDecimalSeparator();
				GRP_SIZE = df.getGroupingSize();
				return true;			
			} catch (IllegalArgumentException e0) {
				return false;
			}
		}
	}
}
