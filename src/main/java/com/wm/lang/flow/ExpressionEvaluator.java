package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.resources.ExpressionEvaluatorExceptionBundle;
import com.wm.util.SimpleDateFormatPool;
import com.wm.util.Trace;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * ExpressionEvaluator takes an expression and an IData and evaluates the expression,
 * using values in the IData to substitute for the fields in the expression.
 * The following operations are supported:
 * <ul><li>equal (=, ==)
 * <li>not equal (!=, <>)
 * <li>greater than (>)
 * <li>greater than or equal (>=)
 * <li>less than (<)
 * <li>less than or equal (<=)
 * <li>and (&, &&, and)
 * <li>or (|, ||, or)
 * <li>not (!, not) 
 * <li>defined ($null)
 * <li>pattern matching operator (/.. /)
 * </ul>
 */
public class ExpressionEvaluator {
	public static final boolean CASE_SENSITIVE = true;
	public static final boolean CASE_INSENSITIVE = false;

 /***
  * The default date format used to convert a date into a number for comparision.
  * @see SimpleDateFormat
  */
  static final String DefaultDateFormat = Trace.DEFAULT_DATE_FORMAT;
  static final SimpleDateFormatPool sdfPool = new SimpleDateFormatPool(DefaultDateFormat);

	// function table
	private static Hashtable gFunctions = new Hashtable();

	// valid delimiters:  =, !, >, <, &, |, (, ), ", ', \, /, %, white space, comma
	// valid symbolic delimiters: ==, !=, >=, <=, <>, &&, ||
	private static final String DELIMITERS = "=!><&|()\"'\\/% \t\n\r,";

	// valid quote delimiters:
	private static final String QUOTE_DELIMITERS = "\"'%/";
	/**
	 * "%" quotes a field path and "/" a regular expression; '"' and "'" give plain strings.
	 */
	private static final String QUOTE_FIELD = "%";
	private static final String QUOTE_REGEXP = "/";
	private static final String ESCAPE = "\\";

	// how many chars can be in a number before it's a string
	private static final int MAX_NUMBER_LENGTH = 20;

	// valid chars in a number
	private static final String NUMBER_CHARS = "0123456789.eE+-";

	// types
	protected static final int TYPE_STRING = 0;
	protected static final int TYPE_FIELD = 1;
	protected static final int TYPE_REGEXP = 2;
	protected static final int TYPE_UNQUOTED = 3;
	protected static final int TYPE_COMPARATOR = 4;
	protected static final int TYPE_BUILTIN = 5;

	/**
	 * Builtin tokens are singletons with a null value, and the parser tests them with ==, so each
	 * operator must be this exact instance and never a copy.
	 */
	protected static final Token TOKEN_AND = new Token(TYPE_BUILTIN, null);
	protected static final Token TOKEN_OR = new Token(TYPE_BUILTIN, null);
	protected static final Token TOKEN_EQUALS = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_NOT_EQUALS = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_GREATER_THAN = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_GREATER_OR_EQUAL = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_LESS_THAN = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_LESS_OR_EQUAL = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_NOT = new Token(TYPE_BUILTIN, null);
	protected static final Token TOKEN_NULL = new Token(TYPE_BUILTIN, null);
	protected static final Token TOKEN_OPEN_PAREN = new Token(TYPE_BUILTIN, null);
	protected static final Token TOKEN_CLOSE_PAREN = new Token(TYPE_BUILTIN, null);
	protected static final Token TOKEN_COMMA = new Token(TYPE_BUILTIN, null);
	protected static final Token TOKEN_L_EQUALS = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_L_NOT_EQUALS = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_L_GREATER_THAN = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_L_GREATER_OR_EQUAL = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_L_LESS_THAN = new Token(TYPE_COMPARATOR, null);
	protected static final Token TOKEN_L_LESS_OR_EQUAL = new Token(TYPE_COMPARATOR, null);

	/**
	 * "and", "or" and "not" match only as whole lowercase words; "AND" becomes an unquoted field
	 * name.
	 */
	private static final Object[][] TOKEN_TABLE = {
			{ "=", TOKEN_EQUALS }, 
			{ "==", TOKEN_EQUALS },
			{ "!=", TOKEN_NOT_EQUALS },
			{ "<>", TOKEN_NOT_EQUALS },
			{ ">", TOKEN_GREATER_THAN },
			{ ">=", TOKEN_GREATER_OR_EQUAL },
			{ "<", TOKEN_LESS_THAN },
			{ "<=", TOKEN_LESS_OR_EQUAL },
			{ "&", TOKEN_AND },
			{ "&&", TOKEN_AND },
			{ "and", TOKEN_AND },
			{ "|", TOKEN_OR },
			{ "||", TOKEN_OR },
			{ "or", TOKEN_OR },
			{ "!", TOKEN_NOT },
			{ "not", TOKEN_NOT },
			{ "(", TOKEN_OPEN_PAREN },
			{ ")", TOKEN_CLOSE_PAREN },
			{ "$null", TOKEN_NULL },
			{ ",", TOKEN_COMMA },
			{ "L_EQUALS", TOKEN_L_EQUALS },
			{ "L_NOT_EQUALS", TOKEN_L_NOT_EQUALS },
			{ "L_GREATER_THAN", TOKEN_L_GREATER_THAN },
			{ "L_GREATER_OR_EQUAL", TOKEN_L_GREATER_OR_EQUAL },
            { "L_LESS_THAN", TOKEN_L_LESS_THAN },
            { "L_LESS_OR_EQUAL", TOKEN_L_LESS_OR_EQUAL } };

	/**
	 * Identity sentinels for results, tested only by == in getBoolean and parse.
	 */
	private static final int TABLE_LENGTH = TOKEN_TABLE.length;
	private static final Object NULL_OBJECT = new Object();
	private static final Object TRUE_OBJECT = new Object();
	private static final Object FALSE_OBJECT = new Object();
	private static final int STATE_NORMAL = 0;
	private static final int STATE_QUOTE = 1;
	private static final int STATE_ESCAPE = 2;
	/**
	 * Tokenizer state and gStack are per-instance and mutated while parsing, so one instance must
	 * not be used by two threads at once.
	 */
	private int gState = STATE_NORMAL;
	/**
	 * The state to resume after an escaped token.
	 */
	private int gNextState;
	/**
	 * The opening quote char, which must also close the quote.
	 */
	private String gQuoteStr;

	// this stack holds the values, symbols and lists, used during parsing
	protected Stack gStack = new Stack();

	// This IData contains the fields of the document.
	private IData gData;
	private IDataCursor gDataCursor;
	private boolean gCaseSensitive = CASE_SENSITIVE;
	private Locale gLocale = null;
	/**
	 * Shared across instances and threads; compare initialises it once.
	 */
	protected static Collator gCollator = null;
	private static Object gLock = new Object();
	private static boolean gColInitialized = false;
	private static int gCount = 0;
 /**
  * Construct an ExpressionEvaluator using an IData Document.
  * @param data The IData object to which expressions will be applied.
  * @param caseSensitive TRUE if case is important.
  * @param useNumbers TRUE if numbers should be used if possible.
  */
	public ExpressionEvaluator(IData data, boolean caseSensitive,
			boolean useNumbers) {
		this(data, caseSensitive, useNumbers, null);
	}

	public ExpressionEvaluator(IData data, boolean caseSensitive,
			boolean useNumbers, Locale loc) {
		gData = data;
		// data must not be null, since getCursor is called on it. The cursor is used only to test
		// whether a name is a key.
		gDataCursor = data.getCursor();
		gCaseSensitive = caseSensitive;
		gLocale = loc;
	}

	/**
	 * Add a token to the token vector.
	 * @param tokens The token vector.
	 * @param token The current token to be added.
	 * @param nextToken The next token.
	 * @return boolean Whether next token should be skipped.
	 */
	private boolean addToken(Vector tokens, String token, String nextToken)
			throws MalformedExpressionException {
		int type;

		switch (gState) {
		case STATE_NORMAL:
			// StringTokenizer returns each delimiter as its own one-char token, so ">=" arrives as
			// ">" then "=". They are joined here; for "a>=1" the pair matches ">=" and returning
			// true makes getTokens skip the "=".
			if (token.length() == 1 && nextToken != null
					&& nextToken.length() == 1) {
				// is the token a two-char delimiter?
				Token builtIn = matchToken(new StringBuffer(token).append(
						nextToken).toString());
				if (builtIn != null) {
					addTokenToVector(tokens, builtIn);
					return true;
				}

			}

			// a delimiter?
			if (token.length() == 1) {
				char tokenChar = token.charAt(0);
				if (QUOTE_DELIMITERS.indexOf(tokenChar) >= 0) {
					// delimiter is the quote string
					gState = STATE_QUOTE;
					gQuoteStr = token;
					return false;
				} else if (Character.isWhitespace(tokenChar)) {
					// eat it
					return false;
				}
			}

			Token builtIn = matchToken(token);
			if (builtIn != null) {
				addTokenToVector(tokens, builtIn);
			} else {
				addTokenToVector(tokens, new Token(TYPE_UNQUOTED, token));
			}
			return false;

		case STATE_QUOTE:
			// convert quote string to a type
			type = stringToTokenType(gQuoteStr);

			// next char is an escape?
			if ((type != TYPE_REGEXP) && token.equals(ESCAPE)) {
				// Inside a non-regexp quote, a backslash makes the next token literal, even a
				// quote char; inside /.../ it is kept for the regex compiler.
				gNextState = gState;
				gState = STATE_ESCAPE;
				return false;
			}

			// is the next token the close quote char? If so, don't collect.
			if (nextToken != null && nextToken.equals(gQuoteStr)) {
				Token t = new Token(type, token);
				addTokenToVector(tokens, t);
				gState = STATE_NORMAL;
				return true;
			}

			// handle empty strings
			if (token.equals(gQuoteStr)) {
				Token t = new Token(type, "");
				addTokenToVector(tokens, t);
				gState = STATE_NORMAL;
				return false;
			}

			// Text inside quotes is added piece by piece; addTokenToVector merges consecutive
			// tokens of the same collectible type back into one value.
			Token t = new Token(type, token);
			addTokenToVector(tokens, t);
			return false;

		case STATE_ESCAPE:
			gState = gNextState;

			// convert quote string to a type
			type = stringToTokenType(gQuoteStr);

			// add this token to the vector
			addTokenToVector(tokens, new Token(type, token));

			return false;
		default:
			break;
		}
		return false;
	}

	/**
	 * Add a token to the Token vector. This method will collect tokens of contiguous
	 * symbol constants into a single token.
	 */
	private void addTokenToVector(Vector tokens, Token token) {
		int size = tokens.size();

		// Because whitespace between quotes is dropped, two quoted strings of the same kind next
		// to each other merge too, e.g. 'a' 'b' gives one string token "ab".
		if (collectibleTokenType(token.type) && (size > 0)) {
			// get prior token
			Token tok = (Token) tokens.elementAt(size - 1);

			// if same type, collect them
			if (tok.type == token.type) {
				// collect it and do not add new token
				tok.value = new StringBuffer((String) tok.value)
						.append((String) token.value).toString();
				return;
			}
		}

		// add to the end
		tokens.addElement(token);
	}

	/**
	 * Check if the stream is done.
	 */
	private void checkPosition(Token[] tokens, Position p)
			throws MalformedExpressionException {
		if (p.get() >= tokens.length) {
			throwException(ExpressionEvaluatorExceptionBundle.UNEXPECTED_END);
		}
	}

	/**
	 * Check if token type is one that collectible.
	 */
	private boolean collectibleTokenType(int type) {
		return ((type == TYPE_STRING) || (type == TYPE_FIELD) || (type == TYPE_REGEXP));
	}

	private void comparator(Token[] tokens, Position p)
			throws MalformedExpressionException {
		int savePos;

		element(tokens, p);

		if ((p.get() < tokens.length)
				&& (tokens[p.get()].type == TYPE_COMPARATOR)) {
			savePos = p.get();
			p.incr();
			checkPosition(tokens, p);
			element(tokens, p);
			// Comparators do not chain: "a = b = c" leaves "= c" unconsumed and parse reports too
			// many parts.
			evalSymComparator(tokens[savePos]);
		}
	}

	protected int compare(String lhs, String rhs) {
		// The collator is shared by all instances and built once, under gLock, from the locale of
		// the first instance that calls this. A null locale or an empty language means plain
		// String.compareTo.
		synchronized (gLock) {
			if (!gColInitialized) {
				if (gLocale != null && !gLocale.getLanguage().equals("")) {
					gCollator = Collator.getInstance(gLocale);
					// TERTIARY strength keeps case and accent differences significant.
					gCollator.setStrength(Collator.TERTIARY);
					gCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
				} else {
					gCollator = null;
				}
				gColInitialized = true;
			}
		} // synchronized
		if (gCollator == null) {// default, if null locale.
			return lhs.compareTo(rhs);
		} else {
			return gCollator.compare(lhs, rhs);
		}
	}

	private void element(Token[] tokens, Position p)
			throws MalformedExpressionException {
		// Callers guarantee p is in range, via checkPosition or parse's length check.
		Token token = tokens[p.get()];
		if (token.type == TYPE_UNQUOTED) {
			// an unquoted string -- inserted into record
			gStack.push(token);
			p.incr();
			// A name followed by "(" calls the function registered under it; the name token stays
			// on the stack below the arguments as evalFunction's marker.
			if (p.get() < tokens.length && tokens[p.get()] == TOKEN_OPEN_PAREN) {
				p.incr();
				list(tokens, p);
				if (p.get() >= tokens.length || tokens[p.get()] != TOKEN_CLOSE_PAREN) {
					throwException(ExpressionEvaluatorExceptionBundle.UNMATCHED_PARENS);
				}
				p.incr();
				evalSymFunction(token);
			} else
				evalSymElement(token);
		} else if (token.type == TYPE_FIELD || token.type == TYPE_STRING
				|| token.type == TYPE_REGEXP || token == TOKEN_NULL) {
			// Tokens are pushed unresolved; popValue or evalComparator turns them into values
			// later, so comparators can inspect token types.
			gStack.push(token);
			p.incr();
			evalSymElement(token);
		} else if (token == TOKEN_OPEN_PAREN) {
			p.incr();
			checkPosition(tokens, p);
			expression(tokens, p);

			if (p.get() >= tokens.length
					|| tokens[p.get()] != TOKEN_CLOSE_PAREN) {
				throwException(ExpressionEvaluatorExceptionBundle.UNMATCHED_PARENS);
			}
			p.incr();
		} else if (token == TOKEN_NOT) {

			p.incr();
			checkPosition(tokens, p);
			element(tokens, p);
			// NOT applies to a single element, so "not a = b" compares the result of "not a" with
			// b.
			evalSymNot();
		} else {
			throwException(ExpressionEvaluatorExceptionBundle.EXPECTED_EXPR);
		}
	}

	/**
	 * Evaluate an AND opertion: the top two entries of the stack are binary
	 * values -- an AND operation is performed on them and the result is placed
	 * back on the stack.
	 */
	protected void evalAnd() {
		boolean result = false;

		// The right operand was pushed last, so it is popped first.
		boolean rhs = getBoolean(popValue());
		boolean lhs = getBoolean(popValue());

		result = (lhs && rhs);
		gStack.push(result ? TRUE_OBJECT : FALSE_OBJECT);
	}

	/**
	 * Evaluate a comparator opertion.
	 */
	protected void evalComparator(Token comp) {
		Object rhs = gStack.pop();
		Object lhs = gStack.pop();

		Double lhsDouble = null;
		Double rhsDouble = null;
		Long lhsLong = null;
		Long rhsLong = null;

		boolean result = false;
		boolean useNumbers = false;

		// When both sides are tokens, decide from the tokens whether to
		// compare as numbers.
		if (lhs instanceof Token && rhs instanceof Token) {
			// Both operands are still raw tokens here, so their types can decide numeric
			// comparison before they are resolved to values.
			useNumbers = useNumbers((Token) lhs, (Token) rhs);
			// remove token object
			lhs = getValue((Token) lhs);
			rhs = getValue((Token) rhs);
		}
		// Handles one side already being a computed result, such as the sentinel from a
		// parenthesised sub-expression, while the other is still a token.
		if (lhs instanceof Token)
			lhs = getValue((Token) lhs);
		if (rhs instanceof Token)
			rhs = getValue((Token) rhs);

		// Figure out if we should compare using numbers.
		if (lhs instanceof Number || rhs instanceof Number) {
			useNumbers = true;
		}
		if (useNumbers) {
			lhsDouble = getDouble(lhs);
			rhsDouble = getDouble(rhs);
		}

		// Dates are tried only when neither side parsed as a number; Date objects and strings in
		// the default date format become epoch milliseconds.
		if (lhsDouble == null && rhsDouble == null) {
			lhsLong = getDate(lhs);
			rhsLong = getDate(rhs);
		}
		// set up for differences in data types
		if (lhs instanceof Character)
			lhs = lhs.toString();
		if ((rhs instanceof Character))
			rhs = rhs.toString();

		// Deal with misc compares
		if (lhs instanceof Boolean && rhs instanceof String || rhs instanceof Boolean && lhs instanceof String) {
			// A Boolean against a String compares by upper-cased text, so Boolean.TRUE equals
			// "true".
			lhs = lhs.toString().toUpperCase();
			rhs = rhs.toString().toUpperCase();
		}
		if (comp == TOKEN_EQUALS) {
			result = evalEquals(lhs, rhs, lhsDouble, rhsDouble, lhsLong, rhsLong);
		} else if (comp == TOKEN_NOT_EQUALS) {
			result = !evalEquals(lhs, rhs, lhsDouble, rhsDouble, lhsLong, rhsLong);
		} else if (comp == TOKEN_GREATER_THAN) {
			// When no numeric, date or string pair applies, for example a number against a
			// non-numeric string, the ordered comparators stay false. Their string branch uses
			// String.compareTo, ignoring the case flag and the collator.
			if (lhsLong != null && rhsLong != null) {
				result = lhsLong.longValue() > rhsLong.longValue();
			}
			// Do we need to compare using number or string or boolean or THE LONG
			if (lhsDouble != null && rhsDouble != null) {
				result = lhsDouble.doubleValue() > rhsDouble.doubleValue();
			} else if (lhs instanceof String && rhs instanceof String) {
				result = ((String) lhs).compareTo((String) rhs) > 0;
			}
		} else if (comp == TOKEN_GREATER_OR_EQUAL) {
			if (lhsLong != null && rhsLong != null) {
				result = lhsLong.longValue() >= rhsLong.longValue();
			}
			// Do we need to compare using number or string or boolean
			if (lhsDouble != null && rhsDouble != null) {
				result = lhsDouble.doubleValue() >= rhsDouble.doubleValue();
			} else if (lhs instanceof String && rhs instanceof String) {
				result = ((String) lhs).compareTo((String) rhs) >= 0;
			}
		} else if (comp == TOKEN_LESS_THAN) {
			if (lhsLong != null && rhsLong != null) {
				result = lhsLong.longValue() < rhsLong.longValue();
			}
			// Do we need to compare using number or string or boolean
			if (lhsDouble != null && rhsDouble != null) {
				result = lhsDouble.doubleValue() < rhsDouble.doubleValue();
			} else if (lhs instanceof String && rhs instanceof String) {
				result = ((String) lhs).compareTo((String) rhs) < 0;
			}
		} else if (comp == TOKEN_LESS_OR_EQUAL) {
			if (lhsLong != null && rhsLong != null) {
				result = lhsLong.longValue() <= rhsLong.longValue();
			}
			// Do we need to compare using number or string or boolean
			if (lhsDouble != null && rhsDouble != null) {
				result = lhsDouble.doubleValue() <= rhsDouble.doubleValue();
			} else if (lhs instanceof String && rhs instanceof String) {
				result = ((String) lhs).compareTo((String) rhs) <= 0;
			}
		} else {
			// locale specific comparisons; non-string values compare as ""
			if (!(lhs instanceof String)) {
				lhs = "";
			}
			if (!(rhs instanceof String)) {
				rhs = "";
			}
			if (comp == TOKEN_L_EQUALS) {
				result = compare((String) lhs, (String) rhs) == 0;
			} else if (comp == TOKEN_L_NOT_EQUALS) {
				result = compare((String) lhs, (String) rhs) != 0;
			} else if (comp == TOKEN_L_GREATER_THAN) {
				result = compare((String) lhs, (String) rhs) > 0;
			} else if (comp == TOKEN_L_GREATER_OR_EQUAL) {
				result = compare((String) lhs, (String) rhs) >= 0;
			} else if (comp == TOKEN_L_LESS_THAN) {
				result = compare((String) lhs, (String) rhs) < 0;
			} else if (comp == TOKEN_L_LESS_OR_EQUAL) {
				result = compare((String) lhs, (String) rhs) <= 0;
			}
		}
		gStack.push(result ? TRUE_OBJECT : FALSE_OBJECT);
	}

	/**
	 * Evaluate an element operation: identifier, string, num.
	 * This is used primarily for subclasses to override.
	 * 
	 */
	protected void evalElement(Token token) {
	}

	protected boolean evalEquals(Object lhs, Object rhs, Double lhsDouble,
			Double rhsDouble, Long lhsLong, Long rhsLong) {
		// Do we need to compare using number or string or boolean or THE
		// LONG
		if (lhsLong != null && rhsLong != null) {
			return (lhsLong.longValue() == rhsLong.longValue());
		}
		if (lhsDouble != null && rhsDouble != null) {
			return (lhsDouble.doubleValue() == rhsDouble.doubleValue());
		}
		// lhs is a string to be compared with a regexp
		if (lhs instanceof String && rhs instanceof Pattern) {

			return regExpMatch((String) lhs, (Pattern) rhs);
		}
		// lhs, rhs are strings compared without regard to case
		else if (lhs instanceof String && rhs instanceof String
			&& gCaseSensitive == CASE_INSENSITIVE) {
	
			return ((String) lhs).equalsIgnoreCase((String) rhs);
		}
		// documents
		else if (lhs instanceof IData && rhs instanceof IData) {
			return IDataUtil.equals((IData) lhs, (IData) rhs);
		}
		// none of above, compare strings with regard to case
		else { 
			// A missing field and $null both become NULL_OBJECT and compare equal here, so x =
			// $null is true when x is absent.
			return lhs.toString().equals(rhs.toString());
		}
	}

	protected void evalFunction(Token token) throws MalformedExpressionException {
		// Counts the entries pushed after the function's own marker token; the marker is found by
		// identity and must be pushed before the arguments.
		int idx = gStack.size();
		int numArgs = 0;
		while (--idx >= 0 && gStack.elementAt(idx) != token) {
			numArgs += 1;
		}
		Object[] args = new Object[numArgs];
		for (int i = numArgs - 1; i >= 0; i--) {
			args[i] = popValue();
		}
		gStack.pop(); // marker we were using to figure out how many args
		String function = (String) token.value;
		ExpressionFunctionIf func = (ExpressionFunctionIf) gFunctions
				.get(function);
		if (func == null)
			throw new MalformedExpressionException("No such function "
					+ function);
		// An unknown function is reported after its arguments were already popped.
		// IllegalArgumentException becomes a malformed expression; any other exception pushes
		// false.
		try {
			gStack.push(func.function(args));
		} catch (IllegalArgumentException e) {
			throw new MalformedExpressionException(
					"Illegal arguments to function " + function);
		} catch (Exception e) {
			gStack.push(FALSE_OBJECT);
		}
	}

	/**
	 * Evaluate a Not operation: the top entry of the stack is a binary value --
	 * a Not operation is performed on it and the result is placed back on the
	 * stack.
	 */
	protected void evalNot() {
		boolean result = false;
		boolean nrhs = getBoolean(popValue());
		result = !nrhs;
		gStack.push(result ? TRUE_OBJECT : FALSE_OBJECT);
	}
	/**
	 * Evaluate an OR opertion: the top two entries of the stack are binary
	 * values -- an OR operation is performed on them and the result is placed
	 * back on the stack.
	 */
	protected void evalOr() {
		boolean result = false;
		boolean rhs = getBoolean(popValue());
		boolean lhs = getBoolean(popValue());

		result = (lhs || rhs);
		gStack.push(result ? TRUE_OBJECT : FALSE_OBJECT);
	}

	/**
	 * Sym-evaluate an AND opertion.
	 * This is used primarily for subclasses to override.
	 */
	protected void evalSymAnd() throws MalformedExpressionException {
		evalAnd();
	}

	/**
	 * Sym-evaluate a comparator opertion.
	 * This is used primarily for subclasses to override.
	 */
	protected void evalSymComparator(Token tok)
			throws MalformedExpressionException {
		evalComparator(tok);
	}

	/**
	 * Sym-evaluate an element operation (identifier, string, num).
	 * This is used primarily for subclasses to override.
	 */
	protected void evalSymElement(Token token)
			throws MalformedExpressionException {
		evalElement(token);
	}

	/**
	 * Sym-evaluate a function.
	 * This is used primarily for subclasses to override.
	 */
	protected void evalSymFunction(Token token) throws MalformedExpressionException {
		evalFunction(token);
	}

	/**
	 * Sym-evaluate a Not operation:
	 * This is used primarily for subclasses to override.
	 */
	protected void evalSymNot() throws MalformedExpressionException {
		evalNot();
	}

	/**
	 * Sym-evaluate an OR opertion:
	 * This is used primarily for subclasses to override.
	 */
	protected void evalSymOr() throws MalformedExpressionException {
		evalOr();
	}

	/***
	 * Parse and evaluate an expression to a boolean value
	 * @param expression The expression to be evaluated.
	 * @param data The IData object to which the expression will be applied.
	 * @return Boolean valued result from evaluting the expression.
	 * @usage eval ("a = b & c >= 1 | numProcessed > 100 & fiscalMonth = summer ") 
	 */
	public static boolean evalToBoolean(String expression, IData data)
			throws MalformedExpressionException {
		return evalToBoolean(expression, data, true, true);
	}

	public static boolean evalToBoolean(String expression, IData data, Locale loc)
			throws MalformedExpressionException {
		return evalToBoolean(expression, data, true, true, loc);
	}

	public static boolean evalToBoolean(String expression, IData data,
			boolean caseSensitive, boolean useNumbers)
			throws MalformedExpressionException {
		return evalToBoolean(expression, data, caseSensitive, useNumbers, null);
	}

 /***
  * Parse and evaluate an expression to a boolean value
  * @param expression The expression to be evaluated.
  * @param data The IData object to which the expression will be applied.
  * @param caseSensitive TRUE if case matters in the expression.
  * @param useNumbers TRUE if numbers should be used if possible.
  * @param loc The locale used for locale-specific comparisons.
  * @return Boolean valued result from evaluating the expression.
  */
	public static boolean evalToBoolean(String expression, IData data,
			boolean caseSensitive, boolean useNumbers, Locale loc)
			throws MalformedExpressionException {

		ExpressionEvaluator eval = new ExpressionEvaluator(data, caseSensitive,
				useNumbers, loc);

		// A fresh evaluator per call shares only the static collator and the function table with
		// other calls.
		return getBoolean(eval.evaluate(expression));
	}

 /**
  * Parse and evaluate an expression.
  * @param expression The expression to be evaluated.
  * @return Result of expression.
  * @usage ExpressionEvaluator ee;
  * ee = new ExpressionEvaluator(idata, true, true);
	* Object result = ee.evaluate("a%/a.% & a%/i.%=1) | a%/x.% != a%/y.%");
  */
	public Object evaluate(String expression) throws MalformedExpressionException {
		if (expression == null)
			return null;

		Token[] tokens = getTokens(expression);
		return parse(tokens);
	}

	private void expression(Token[] tokens, Position p) throws MalformedExpressionException {
		logicalAnd(tokens, p);
		// OR binds loosest and is left-associative; "a | b & c" is a | (b & c). Both sides are
		// always evaluated.
		while (p.get() < tokens.length && tokens[p.get()] == TOKEN_OR) {
			p.incr();
			checkPosition(tokens, p);
			logicalAnd(tokens, p);
			evalSymOr();
		}
	}

 /***
	* Convert an Object to a native boolean type.
  * @param o The object to be converted.
  * @return TRUE/FALSE depending on validity of object type.
  */
	public static boolean getBoolean(Object o) {
		// Only the false and null sentinels and Java null are false; any other object, including a
		// field holding a Boolean, counts as true.
		return !(o == FALSE_OBJECT || o == NULL_OBJECT || o == null);
	}

	private Long getDate(Object o) {
		// (1)if input is a date
		if (o instanceof Date) {
			return new Long(((Date) o).getTime());
		}
		// (2)attempt to parse a string with the default date format and map it to a long
		else if (o instanceof String) {
			return string2Date((String) o);
		} else
			return null;
	}

	private Double getDouble(Object o) {
		if (o instanceof String) {
			String str = (String) o;
			int len = str.length();
			// if too big, don't even try
			if (len < MAX_NUMBER_LENGTH) {
				for (int i = 0; i < len; i++) {
					if (NUMBER_CHARS.indexOf(str.charAt(i)) < 0) {
						return null;
					}
				}

				try {
					return Double.valueOf((String) o);
				} catch (NumberFormatException nfe) {
				}
			}
		}

		if (o instanceof Double) {
			return (Double) o;
		} else if (o instanceof Float) {
			// Going through the decimal text keeps what was written: 0.1f becomes 0.1, not the
			// widened 0.10000000149011612.
			return new Double(((Float) o).toString());
		} else if (o instanceof Number) {
			return new Double(((Number) o).doubleValue());
		}

		return null;
	}

	/**
	 * Return the field referenced by <b>field</b>
	 * @param field path expression like "variable[0].value"
	 * @return Object for the referenced field in the IData or NULL_OBJECT if the field is not found.
	 */
	private Object getField(String field) {
		// A bad path or a null value gives NULL_OBJECT, so a lookup never yields Java null.
		Object result = NULL_OBJECT;
		MapWmPathInfo pathInfo = MapWmPathInfo.create(field);
		if(gData != null && pathInfo != null) {
			// Get last element.
			result = IDataWmPathProcessor.getNode(gData, pathInfo.getPathItems());
		}
		return ( (result != null)  ? result : NULL_OBJECT );
	}
	public static ExpressionFunctionIf getFunction(String fName) {
		return (ExpressionFunctionIf) gFunctions.get(fName);
	}

	/**
	 * Convert the reg exp string into a Pattern.
	 */
	protected Object getRegExp(String regExp) {
		try {
			PatternCompiler compiler = new Perl5Compiler();

			// An invalid pattern is returned as its text, so evalEquals then compares it as a
			// plain string.
			return compiler.compile(regExp);
		} catch (MalformedPatternException mpe) {
		}

		// just return the string
		return regExp;
	}

	/**
	 * Break up the string into tokens, delimited by delim chars above. Handle
	 * the issue of quoted strings and symbolic delimiters.
	 */
	protected Token[] getTokens(String str) throws MalformedExpressionException {
	
		// Delimiters are returned as tokens so operators and quotes can be recognised; one token
		// of lookahead is kept in nextToken.
		StringTokenizer tokenizer = new StringTokenizer(str, DELIMITERS, true);
		Vector tokens = new Vector();

		String token = null;
		String nextToken = null;
		boolean skip = false;

		// Reset so that an unclosed quote from an earlier failed call does not leak into this one.
		gState = STATE_NORMAL;

		// get first token
		if (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
		}
		while (tokenizer.hasMoreTokens()) {
			nextToken = tokenizer.nextToken();

			// process this token
			skip = addToken(tokens, token, nextToken);
			if (skip) {
				// get another token if possible
				if (tokenizer.hasMoreTokens()) {
					token = tokenizer.nextToken();
				} else {
					// The lookahead was consumed as a closing quote or second operator char, so
					// nothing is left to handle after the loop.
					token = null;
				}
			} else {
				token = nextToken;
			}
		}

		// handle the last one
		if (token != null) {
			addToken(tokens, token, null);
		}

		// check if all delimiters were closed
		if (gState != STATE_NORMAL) {
			throwException(ExpressionEvaluatorExceptionBundle.NO_CLOSING_DELIMITER);
		}

		// An empty or whitespace-only expression gives no tokens, and parse then returns null.
		Token[] tokenArray = new Token[tokens.size()];
		tokens.copyInto(tokenArray);
		return tokenArray;
	}

	/**
	 * Given a token, return the value it represents.
	 */
	protected Object getValue(Token token) {
		String str = (String) token.value;

		// Don't evaluate any thing if the string looks like a number
		if (token.type == TYPE_UNQUOTED && !gDataCursor.first(str) && getDouble(str) != null) {
			return str;
		}
		// Other unquoted words are field lookups, so status = active compares two fields; a
		// literal needs quotes, as in status = 'active'. A name absent from the IData yields
		// NULL_OBJECT.
		if (token.type == TYPE_UNQUOTED || token.type == TYPE_FIELD) {
			return getField(str);
		} else if (token.type == TYPE_STRING) {
			return str;
		} else if (token.type == TYPE_REGEXP) {
			return getRegExp(str);
		} else if (token == TOKEN_NULL) {
			return NULL_OBJECT;
		} else {
			return str;
		}
	}
	private boolean isConstantNumber(Token token) {
		String str = (String) token.value;
		return token.type == TYPE_UNQUOTED && !gDataCursor.first(str)
				&& getDouble(str) != null;
	}

	private void list(Token[] tokens, Position p)
			throws MalformedExpressionException {
		// An empty list ends at the closing paren
		if (p.get() < tokens.length && tokens[p.get()] == TOKEN_CLOSE_PAREN) {
			return;
		}
		checkPosition(tokens, p);
		listElement(tokens, p);
		while (p.get() < tokens.length && tokens[p.get()] != TOKEN_CLOSE_PAREN) {
			if (tokens[p.get()] != TOKEN_COMMA) {
				throwException(ExpressionEvaluatorExceptionBundle.UNMATCHED_PARENS);
			}
			p.incr();
			checkPosition(tokens, p);
			listElement(tokens, p);
		}
	}

	private void listElement(Token[] tokens, Position p) throws MalformedExpressionException {
		Token token = tokens[p.get()];
		if (token.type == TYPE_UNQUOTED || token.type == TYPE_FIELD
				|| token.type == TYPE_STRING) {
			gStack.push(token);
			p.incr();
			evalSymElement(token);
		} else {
			throwException(ExpressionEvaluatorExceptionBundle.EXPECTED_EXPR);
		}
	}

	private void logicalAnd(Token[] tokens, Position p) throws MalformedExpressionException {
		comparator(tokens, p);
		// AND binds tighter than OR; both operands are always evaluated.
		while (p.get() < tokens.length && tokens[p.get()] == TOKEN_AND) {
			p.incr();
			checkPosition(tokens, p);
			comparator(tokens, p);
			evalSymAnd();
		}
	}

	/**
    * Simple test of evaluation.
    */
   public static void main(String[] args) throws Exception {
		ExpressionEvaluator.registerFunction("strcmp",
				new ExpressionFunctionIf() {
					public Object function(Object[] o) {
						return new Integer(((Comparable) (String) o[0]).compareTo(o[1]));
					}
				});

		ExpressionEvaluator.registerFunction("strcat",
				new ExpressionFunctionIf() {
					public Object function(Object[] o) {
						return ((String) o[0]) + ((String) o[1]);
					}
				});
		String expression = args[0];

		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();

		c.insertAfter("s1", "string1");
		c.insertAfter("s2", "String2");
		c.insertAfter("s3", "string3");
		c.insertAfter("n1", new Integer(123));
		c.insertAfter("n2", new Float(123.0));
		c.insertAfter("b1", Boolean.TRUE);
		c.insertAfter("b2", Boolean.FALSE);
		c.insertAfter("b3", null);
		c.insertAfter("b4", new Boolean(true));
		c.insertAfter("b5", new Boolean(false));
		c.insertAfter("c1", new Character('A'));

		// test some doc stuff
		IData sd = IDataFactory.create();
		IDataCursor sdc = sd.getCursor();
		sdc.insertAfter("s", "abc");
		sdc.insertAfter("n", new Integer(5555));
		sdc.destroy();
		c.insertAfter("d", sd);

		c.destroy();
		ExpressionEvaluator e = new ExpressionEvaluator(data, true, false);
		Token[] tokens = e.getTokens(expression);
		Object result = e.parse(tokens);
		System.out.println(result);
		System.out.println(getBoolean(result));

		System.out.println(evalToBoolean(expression, data));
		System.out.println(Boolean.TRUE.getClass().getName());
    }

	/**
	 * Create a token from a string.
	 */
	private Token matchToken(String str) {
		for (int i = 0; i < TABLE_LENGTH; i++) {
			if (TOKEN_TABLE[i][0].equals(str)) {
				return (Token) TOKEN_TABLE[i][1];
			}
		}
		return null;
	}

 /***
  * Parse an expression created by getTokens.
  * @param expression The infix token expression given in terms of objects in the IData
  * @return The result of the expression.
  * parse is used in conjunction with getTokens. e.g.,
  * <i>ExpressionEvaluator eval;<br>
  * eval = new ExpressionEvaluator(idata, true, true);<br>
  * eval.parse(eval.getTokens ("a%/a.% & a%/i.%=1) | a%/x.% != a%/y.%"));
  */
	public Object parse(String expression) throws MalformedExpressionException {
		if (expression == null)
			return null;

		Token[] tokens = getTokens(expression);
		return parse(tokens);
	}

	protected Object parse(Token[] tokens) throws MalformedExpressionException {
		try {
			// The whole token array must be consumed and exactly one value left on the stack;
			// otherwise the expression is rejected.
			Position pos = new Position(0);

			if (tokens != null && tokens.length > 0) {
				expression(tokens, pos);

				if (pos.get() != tokens.length) {
					throwException(ExpressionEvaluatorExceptionBundle.TOO_MANY_PARTS);
				}

				if (gStack.isEmpty()) {
					throwException(ExpressionEvaluatorExceptionBundle.NOT_EXPRESSION);
				}

				Object result = popValue();
				if (!gStack.isEmpty()) {
					throwException(ExpressionEvaluatorExceptionBundle.TOO_MANY_PARTS);
				}
				// A missing value or a bare regex yields null, which getBoolean treats as false.
				return (result == NULL_OBJECT || (result instanceof Pattern) ? null
						: result);
			}
			return null;
		} finally {
			// to release memory eagerly
			gStack.removeAllElements();
		}
	}

	/**
	 * Return the value of the object from the stack. If the object is a token,
	 * return its actual value. If not, just return the object.
	 */
	protected Object popValue() {
		Object o = gStack.pop();

		if (o instanceof Token) {
			return getValue((Token) o);
		}
		return o;
	}

	/**
	 * Return true if the str is matched by the regExp.
	 * The PatternMatcher is not threadsafe -- must get a new one each time.
	 */
	private boolean regExpMatch(String str, Pattern regExp) {
		PatternMatcher matcher = new Perl5Matcher();
		// contains matches anywhere in the string, so /b/ matches "abc"; anchor with ^ and $ to
		// match the whole value.
		return matcher.contains(str, regExp);
	}

 /***
  * This method registers an expression function.
  * @param fName String containing the name of the function to be added.
  * @param fif The definition of the behavior of the function.
  * The function must implement the ExpressionFunctionIf interface.
  */
	public static void registerFunction(String fName, ExpressionFunctionIf fif) {
		// The table is static and shared by all evaluators; registering an existing name replaces
		// the earlier function.
		gFunctions.put(fName, fif);
	}

	/**
	 * Attempt to parse using the default date format.
	 */
	Long string2Date(String dtstr) {

		// The instance goes back to the pool on both paths; any parse failure yields null.
		SimpleDateFormat sdf = sdfPool.getInstance();

    try {
      Date dt = sdf.parse(dtstr);
			sdfPool.returnInstance(sdf);
			return new Long(dt.getTime());
    } catch (Throwable e) {
			sdfPool.returnInstance(sdf);
    }
    return null;
  }

	/**
	 * Determine if the token is a string, field, or regexp.
	 */
	private int stringToTokenType(String str) {
		if (str.equals(QUOTE_FIELD)) {
			return TYPE_FIELD;
		} else if (str.equals(QUOTE_REGEXP)) {
			return TYPE_REGEXP;
		} else {
			return TYPE_STRING;
		}
	}

 /***
  * Check to see if the expression is syntactically correct.
  * @param expression The expression to check.
  * @return void
  * @exception MalformedExpressionException is thrown if there is a problem.
  */
	public static void syntaxCheck(String expression) throws MalformedExpressionException {
		// With an empty IData every field resolves to NULL_OBJECT, so only structural errors throw
		// here.
		ExpressionEvaluator e = new ExpressionEvaluator(
				IDataFactory.create(), true, false);
		e.parse(expression);
	}

	private static void throwException(String code)
			throws MalformedExpressionException {
		throw new MalformedExpressionException(ExpressionEvaluatorExceptionBundle.class,
				code,"");
	}
 /***
 * Remove a function from the expression evaluator
 * @param fName The name of the function to remove
 */
	public static void unregisterFunction(String fName) {
		gFunctions.remove(fName);
	}

	/**
	 * Return true if either token is a numeric constant, or both are fields or unquoted strings.
	 */
	private boolean useNumbers(Token lhs, Token rhs) {
		// Example: count > 10 compares numerically when no key "10" exists; a = 'b' does not,
		// unless a value is a Number.
		if (isConstantNumber(lhs) || isConstantNumber(rhs)) {
			return true;
		}
		if ((lhs.type == TYPE_UNQUOTED || lhs.type == TYPE_FIELD)
				&& (rhs.type == TYPE_UNQUOTED || rhs.type == TYPE_FIELD)) {
			return true;
		}
		return false;
	}
 /***
  * An ExpressionEvaluator token has a type and a value.
  * @see getTokens
  */
  public static class Token {
		protected int type;
		protected Object value;

  /**
   * Constructor.
   * @param type The type of the token.
   * @param value The value of the token.
   */
		public Token(int type, Object value) {
			this.type = type;
			this.value = value;
		}

  /**
   * Object comparison.
   * @param t Token that should be compared to this one.
   * @return TRUE if the values match.
   */
  public boolean equals(Token t) {
			// This overloads rather than overrides Object.equals(Object), so Vector, Hashtable and
			// any equals(Object) call still compare tokens by identity.
			if (type != t.type) {
				return false;
			}
			// Every builtin has a null value and shares its type with others, so only identity
			// tells them apart; comparing values would make every AND equal every OR.
			if (type == TYPE_BUILTIN) {
				return this == t;
			} else if (value != null && t.value != null) {
				return value.equals(t.value);
			} else {
				return value == t.value;
			}
		}

  /**
   * Return the type.
   * @return The type of the token.
   */
  public int getType() {
			return type;
		}

  /**
   * Return the value.
   * @return The value of the token.
   */
  public Object getValue() {
      return value;
    }

  /**
   * toString().
   * @return A String representation of this Object.
   */
  public String toString() {
			return new StringBuffer().append("type: ").append(type).append(
					", value: ").append(value).toString();
		}
	}

	/**
	 * This class keeps track of how far we've parsed.
	 */
	static class Position {
		/**
		 * A mutable cursor passed through the recursive descent, so a callee's advance is seen by
		 * its callers.
		 */
		private int pos;

		public Position(int pos) {
			this.pos = pos;
		}

		public int get() {
			return pos;
		}

		public void incr() {
			pos++;
		}
	}
}
