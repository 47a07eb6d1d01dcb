package com.wm.lang.xql;

import com.wm.lang.flow.CharacterBuffer;
import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.FloatToken;
import com.wm.lang.flow.IntegerToken;
import com.wm.lang.flow.StringToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;

class XqlTokenBuffer extends TokenBuffer {

    static final String MSG_FLOAT_DOT_ERROR =
	"Floating point numbers must begin with a digit";

    /**
     * A backslash escapes only the quote character that opened the literal.
     */
    static final int TEXT_ESCAPE_CHAR = '\\';

    // XQL tokens.
    //
    static final int TOKEN_ALL		= 100;
    static final int TOKEN_ANY		= 101;
    static final int TOKEN_AT		= 102;
    static final int TOKEN_COMMA	= 103;
    static final int TOKEN_NAME		= 104;
    static final int TOKEN_WILDCARD	= 105;
    static final int TOKEN_TO		= 106;
    static final int TOKEN_DOT		= 200;
    static final int TOKEN_FLOAT	= 201;
    static final int TOKEN_INTEGER	= 202;
    static final int TOKEN_TEXT		= 203;
    static final int TOKEN_OR		= 301;
    static final int TOKEN_AND		= 302;
    static final int TOKEN_NOT		= 303;
    static final int TOKEN_UNION	= 304;
    static final int TOKEN_INTERSECT	= 305;
    static final int TOKEN_BANG		= 306;
    static final int TOKEN_SLASH	= 307;
    static final int TOKEN_SLASH_SLASH	= 308;
    static final int TOKEN_L_PAREN	= 309;
    static final int TOKEN_R_PAREN	= 310;
    static final int TOKEN_L_BRACKET	= 311;
    static final int TOKEN_R_BRACKET	= 312;
    static final int TOKEN_COLON	= 313;
    /**
     * This and TOKEN_LAST_COMP mark the first and last comparison tokens, 400 to 411 inclusive.
     * Adding or removing a comparison token must keep these two bounds in step.
     */
    static final int TOKEN_1ST_COMP	= 400;	// To assist in query handling.
    static final int TOKEN_EQ		= 400;
    static final int TOKEN_NE		= 401;
    static final int TOKEN_LT		= 402;
    static final int TOKEN_LE		= 403;
    static final int TOKEN_GT		= 404;
    static final int TOKEN_GE		= 405;
    static final int TOKEN_IEQ		= 406;
    static final int TOKEN_INE		= 407;
    static final int TOKEN_ILT		= 408;
    static final int TOKEN_ILE		= 409;
    static final int TOKEN_IGT		= 410;
    static final int TOKEN_IGE		= 411;
    static final int TOKEN_LAST_COMP	= 411;	// To assist in query handling.

    CharacterBuffer buf;

    //_____ C'tors ______________________________________________________________

    // Name: XqlTokenBuffer
    //
    // Description: This constructor is a tokenizer for an XQL expression
    //  string.
    //
    //  Its procedure is to take a given expression and split it into
    //  individual tokens.  These tokens are represented by instances of the
    //  ExpressionToken class.
    //
    // Input: [IN]  The string XQL expression to split into tokens.
    //
    // Effects: Splits the given expression string into individual tokens,
    //  which are obtained via the list of ExpressionToken instances stored
    //  within this XqlTokenBuffer.
    //
    // Exceptions: WattExpressionException if the expression contains an
    //  invalid character or token.
    //
    public XqlTokenBuffer(String expression) throws WattExpressionException
    {
	// Carve out an internal buffer.
	//
	buf = new CharacterBuffer(expression);
	int ch;

	// Go on until out of input chars.
	//
	while((ch = buf.getCurrent()) != -1){

	    switch(ch) {
	    // Whitespace.
	    //
	    case ' ':		// common
	    case '\t':
	    case '\n':
	    case '\r':
		buf.advance();
		break;

	    // Text literals surrounded by quotes.
	    //
	    case '\'':		// common
	    case '\"':		// less common
		readTextToken();
		break;

	    // Start left and right parentheses.
	    //
	    case '(':		// common
		readToken(TOKEN_L_PAREN);
		break;
	    case ')':		// common
		readToken(TOKEN_R_PAREN);
		break;

	    // Start 1 or 2 character operators.
	    //
	    case '!':		// common
		readBangOrNeToken();
		break;
	    case '/':		// common
		readSlashToken();
		break;
	    case '<':		// less common
		readLtOrLeToken();
		break;
	    case '>':		// less common
		readGtOrGeToken();
		break;
	    case '$':		// less common
		readOperatorToken();
		break;

	    // Start all other tokens.
		//
		case '.':		// common
			readDotToken();
			break;
		case ',':		// common
			readToken(TOKEN_COMMA);
			break;
		case '@':		// less common
			readToken(TOKEN_AT);
			break;
		case '|':		// less common
			readToken(TOKEN_UNION);
			break;
		case '*':		// less common
			readToken(TOKEN_WILDCARD);
			break;
		case '[':		// less common
			readToken(TOKEN_L_BRACKET);
			break;
		case ']':		// less common
			readToken(TOKEN_R_BRACKET);
			break;
		case ':':		// less common
			readToken(TOKEN_COLON);
			break;
		case '=':		// less common
			readToken(TOKEN_EQ);
			break;
		// '-' always starts a number, so there is no minus operator. -3 becomes the integer -3.
		case '-':		// less common
			readNumberToken();
			break;
		
		// Letters and '_' start names and digits start numbers. Any other character, such as '#',
		// ends tokenizing with an exception.
		default:
			if(isXmlNameStartChar(ch))
				readNameToken();
			else if(Character.isDigit((char)ch))
				readNumberToken();
			else
				throwCharacterException("Character not valid in XQL", ch);
			break;
		}
	}	// End of while.
    }

    //_____ Stat ________________________________________________________________

    /**
     * Return <code>true</code> if the given string is a valid XQL name.
     */
    static boolean isValidName(String name) {

	int ch, len;

	// First char must be alpha or '_'.
	//
	if(!isXqlNameStartChar(name.charAt(0)))
	    return false;

	// Scan through the string and return false if we find any invalid char.
	//
	len = name.length();
	// Starts at 1, since the first character was already held to the stricter start rule.
	for (int i = 1; i < len; i++) {
	    if(!isXqlNameChar(ch = name.charAt(i)))
		return false;
	}
	return true;
    }

    //_____ Methods ____________________________________________________________

    /**
     * Return true if the given character is whitespace and false
     * otherwise.
     *
     * <p>This method is used to identify whitespace in an XQL expression text
     * stream.</p>
     *
     * @param	ch {@link int} character to test.
     *
     * @return <code>true</code> if character is whitespace; else
     *  <code>false</code>.
     */
    boolean isWhitespace(int ch)
    {
	// These are the same four characters the constructor skips as whitespace; keep both lists
	// alike.
	return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t';
    }

    //_____ Priv Static _________________________________________________________

    /**
     * Return <code>true</code> if the character is a valid character within
     * an XML name and <code>false</code> otherwise.
     *
     * <p>This function identifies characters that are allowed to appear inside
     * of an XML name for an element or attribute.  There are other
     * restrictions on the syntax of a name that are checked on a per-character
     * basis outside of this method.</p>
     *
     * <p>An XML name character may be a letter, digit, a dot, a hyphen, or an
     * underscore.</p>
     *
     * @param   ch {@link int} character to test.
     *
     * @return <code>true</code> if character is a valid character inside an
     *  XML name.
     *
     */
    static boolean isXmlNameChar(int ch)
    {
	return Character.isLetterOrDigit((char)ch)
	    || ch == '.' || ch == '-' || ch == '_';
    }

    /**
     * Return <code>true</code> if the character is a valid first character of
     * an XML name and <code>false</code> otherwise.
     *
     * @param	ch {@link int} character to test.
     *
     * @return <code>true</code> if character is a valid first character of an
     *  XML name.
     */
    static boolean isXmlNameStartChar(int ch)
    {
	return Character.isLetter((char)ch) || ch == '_';
    }

    /**
     * Return <code>true</code> if the Unicode character is a valid
     * within an XML Query Language name and <code>false</code> otherwise.
     *
     * @param	ch {@link int} character to test.
     *
     * @return <code>true</code> character is a valid character inside an XML
     *  Query Language name.
     */
    static boolean isXqlNameChar(int ch)
    {
	return isXmlNameChar(ch);
    }

    /**
     * Return <code>true</code> if the Unicode character is a valid first
     * character of an XML Query Language name and <code>false</code>
     * otherwise.
     * 
     * @param	ch {@link int} character to test.
     * @return <code>true</code> if character is a valid first character of an
     *  XML Query Language name.
     */
    static boolean isXqlNameStartChar(int ch)
    {
	return isXmlNameStartChar(ch);
    }

    /**
     * A test driver.
     */
    public static void main(String[] argv)
	throws IOException, FileNotFoundException, WattExpressionException
    {
	if (argv.length != 1) {
	    XqlTokenBuffer.usage();
	} else {
	    BufferedReader rdr =
		new BufferedReader(new FileReader(argv[0]));
	    XqlTokenBuffer tBuf;
	    String expr;
	    // Each line is a separate expression. An invalid line throws out of main and stops the
	    // run.
	    try {
		while ((expr = rdr.readLine()) != null) {
		    tBuf = new XqlTokenBuffer(expr);
		    System.out.println("========");
		    System.out.println("Source: " + expr);
		    System.out.println("Tokens: " + tBuf.toString());
		}
	    } finally {
		rdr.close();
	    }
	}
    }

    //_____ Priv Methods ________________________________________________________

    // Name: readBangOrNeToken
    //
    // Description: The reference point should be at the leading '!' of a
    //  possible "!=".  Process according to the character that follows.
    //  Advance the CharacterBuffer by positive or inplace according to
    //  the token type.
    //
    void readBangOrNeToken()
    {
	// next() has already stepped past '!', so a lone '!' needs no further move. For != the extra
	// advance steps past '='.
	if (buf.next() == '=') {
	    addToken(new ExpressionToken(TOKEN_NE));
	    buf.advance();
	} else {
	    addToken(new ExpressionToken(TOKEN_BANG));
	}
    }

    // Name: readDotToken
    //
    // Description: The reference point should be at a '.'.  A digit
    //  following it is an error, since floating point numbers must begin
    //  with a digit.
    //
    void readDotToken() throws WattExpressionException
    {
	// next() steps past the '.'. A digit after it, as in .5, is rejected, so the number must be
	// written 0.5.
	if (Character.isDigit((char)buf.next())) {
	    throw new WattExpressionException(XqlExceptionBundle.class,
					      XqlExceptionBundle.MSG_FLOAT_DOT_ERROR, "");

	} else {
	    addToken(new ExpressionToken(TOKEN_DOT));
	}
    }

    // Name: readGtOrGeToken
    //
    // Description: The reference point should be at the leading '>' of a
    //  possible ">=".  Process according to the character that follows.
    //  Advance the CharacterBuffer by positive or inplace according to
    //  the token type.
    //
    void readGtOrGeToken()
    {
	// Same stepping as readBangOrNeToken, for > and >=.
	if (buf.next() == '=') {
	    addToken(new ExpressionToken(TOKEN_GE));
	    buf.advance();
	} else {
	    addToken(new ExpressionToken(TOKEN_GT));
	}
    }

    // Name: readLtOrLeToken
    //
    // Description: The reference point should be at the leading '<' of a
    //  possible "<=".  Process according to the character that follows.
    //  Advance the CharacterBuffer by positive or inplace according to
    //  the token type.
    //
    void readLtOrLeToken()
    {
	// Same stepping as readBangOrNeToken, for < and <=.
	if (buf.next() == '=') {
	    addToken(new ExpressionToken(TOKEN_LE));
	    buf.advance();
	} else {
	    addToken(new ExpressionToken(TOKEN_LT));
	}
    }

    //________________________________________________________________________
    //________________________________________________________________________

    // Name: readNameToken
    //
    // Description: Read an XML name starting at the current character.
    //
    void readNameToken()
    {
	int ch;
	buf.mark();

	// We already have a name start character, just get the remaining chars.
	//
	ch = buf.next();
	// '.' and '-' are name characters, so a.b and a-b each form one NAME token. The scan stops on
	// the first other character and leaves it current for the main loop.
	while(ch != -1 && isXmlNameChar(ch))
	    ch = buf.next();
        addToken(new StringToken(TOKEN_NAME, buf.getSelection(-1)));
    }

    // Name: readNumberToken
    //
    //    Description: There are two states to process: Integer, Float.
    //  The grammar:
    // 	  Integer --> [-] {0-9}*
    // 	  Float   --> [Integer] '.' [Integer]
    //                    || Integer 'E' [+|-] Integer
    //
    //    Advance the CharacterBuffer by positive or inplace according to
    //  the input.
    //
    void readNumberToken() throws WattExpressionException
    {
	int ch = buf.getCurrent();
	buf.mark();

	// Skip up to the first digit; a '.' before any digit is an error.
	//
	while(ch != -1 && !Character.isDigit((char)ch)){
	    if(ch == '.'){
		throw new WattExpressionException(XqlExceptionBundle.class,
						  XqlExceptionBundle.MSG_FLOAT_DOT_ERROR, "");
	    }
	    ch = buf.next();
	}

	// Gather remaining number.  Need to check for float dig chars.
	//
	boolean isFloat, finished;
	isFloat = false;
	for(finished = false;!finished;) {
	    // e, E, +, - and . are accepted anywhere after the first digit and only mark the number as
	    // a float. Float.valueOf then checks the form. 1.5e-3 gives 0.0015, but 3-4 is collected
	    // whole, fails to parse and raises TB_INVALID_NUMBER.
	    switch(ch = buf.next()) {
	    case 'e':
	    case 'E':
	    case '+':
	    case '-':
	    case '.':
		isFloat = true;
		break;
	    default:
		// The number ends at the first other character, which stays current. So 12abc gives the
		// integer 12 and then the name abc.
		if(!Character.isDigit((char)ch)){
		    finished = true;
		    break;
		}
	    }
	}

	// Since cursor just now stepped off number, can take from buf.
	String num = buf.getSelection(-1);
	try{
	    // Add result to list.
	    if (isFloat)
		addToken(new FloatToken(TOKEN_FLOAT, Float.valueOf(num)));
	    else
		addToken(new IntegerToken(TOKEN_INTEGER, Integer.parseInt(num)));
	}catch(NumberFormatException nfx){
	    throw new WattExpressionException(XqlExceptionBundle.class,
					      XqlExceptionBundle.TB_INVALID_NUMBER, "", num);
	}
    }

    // Name: readOperatorToken
    //
    // Description: The reference point must be at a leading '$' and a valid
    //  XML name with a trailing '$' (ie, $operator$).  Advance the CharacterBuffer
    //  by positive or inplace according to the token type.
    //
    void readOperatorToken() throws WattExpressionException
    {
        // next() steps past the opening '$' before the mark, so the selection holds only the name:
        // $and$ yields "and". The name must start like an XQL name and end in '$'. Spaces, as in $
        // and $, are rejected.
        int ch = buf.next();
        buf.mark();

        if (isXqlNameStartChar(ch)) {
	    ch = buf.next();
            while (ch != -1 && isXqlNameChar(ch)) {
		ch = buf.next();
            }
            if (ch == '$') {
		final String opName;

		opName = buf.getSelection(-1);
		int opType = stringToOperatorToken(opName);
		if (opType == -1) {
                    throwInvalidOperatorException();
		} else {
                    addToken(new ExpressionToken(opType));

                    // Advance only if an operator name was detected.
                    //
            	    buf.advance();
		}
            } else {
            	throwInvalidOperatorException();
            }
        } else {
            throwInvalidOperatorException();
        }
    }

    // Name: readSlashToken
    //
    // Description: The reference point should be at the leading '/' of a
    //  possible "//".  Advance the CharacterBuffer by positive or inplace
    //  according to the token type.
    //
    void readSlashToken()
    {
	// Same stepping as readBangOrNeToken, for / and //.
	if (buf.next() == '/') {
	    addToken(new ExpressionToken(TOKEN_SLASH_SLASH));
	    buf.advance();
	} else {
	    addToken(new ExpressionToken(TOKEN_SLASH));
	}
    }

    // Name: readTextToken
    //
    // Description: This token is in the form of Text string quoted by double
    //  or single quote.  Advance the CharacterBuffer by positive or inplace
    //  according to the input.
    //
    void readTextToken() throws WattExpressionException
    {

	// Read up to, but not including, single or double quote char delimiter.
	//
	int ch, quoteChar;
	ch = quoteChar = buf.getCurrent();	// A single or double quote.
	
	boolean hasEscapedQuote = false;
	ch = buf.next();
	// Two adjacent quotes give an empty TEXT token. The advance at the end then steps past the
	// second quote.
	if (ch == quoteChar) {		// Empty string?
    	    addToken(new StringToken(TOKEN_TEXT, ""));
	}
	else {
	    buf.mark();				// Mark the beginning.

	    // A backslash consumes the character after it. The literal stays open only when that
	    // character is the opening quote. Any other quote, such as " inside '...', is plain text.
	    // Every content character, the first one included, is tested for an escape.
	    do {
	       if (ch == TEXT_ESCAPE_CHAR
		   && buf.next() == quoteChar) {
		   hasEscapedQuote = true;
               }
	    } while ((ch = buf.next()) != -1
		   && ch != quoteChar);

	    // -1 means the input ended before a matching closing quote.
	    if (ch == -1) {

		Character quoteCharObj = new Character((char)quoteChar);
		String[] patternValues = new String[] {
		    quoteCharObj.toString(),
		    buf.getSelection(0)
		};
	
		throw new WattExpressionException(XqlExceptionBundle.class,
						  XqlExceptionBundle.TB_MISSING_TERMINAL_QUOTE, "", patternValues);
	    }

	    if (hasEscapedQuote) {
		StringBuffer sb = new StringBuffer();
		String txt = buf.getSelection(-1);
		int startPos = 0;
		int pos = 0;
		// Preprocess text to handle any escaped quote chars;
		// these appear as token text in the above form: \"
		int txtLen = txt.length();
		// Collapses each backslash-quote pair into a bare quote. pos moves two places per test, so
		// a backslash followed by any other character keeps both characters. With quote ', it\'s
		// becomes it's, while it\"s stays it\"s.
		while (pos < txtLen) {
		    if (txt.charAt(pos++) == TEXT_ESCAPE_CHAR
			&& txt.charAt(pos++) == quoteChar)
		    {
			if (startPos != pos) {
			    // pos is now just past the pair, so pos - 2 drops the backslash and the quote
			    // before the bare quote is appended. For it\'s, startPos 0 and pos 4 append "it"
			    // and then '.
			    sb.append(txt.substring(startPos, pos - 2)
				      + (char)quoteChar);
			} else {
			    sb.append((char)quoteChar);
			}
			startPos = pos;
		    }
		}
		// Keep the text following the last escaped quote.
		sb.append(txt.substring(startPos));
        	addToken(new StringToken(TOKEN_TEXT, sb.toString()));
	    } else {
        	addToken(new StringToken(TOKEN_TEXT, buf.getSelection(-1)));
	    }
	}
	// Advance cursor past the terminal quote in preparation for the next
	// token request.
	//
	buf.advance();
    }

    // Name: readToken
    //
    // Description: Read a one char token (ex: '(' or '[').  Advance the
    //  CharacterBuffer by positive or inplace according to the token type.
    //
    void readToken(int type)
    {
	addToken(new ExpressionToken(type));

	// Advance so that next call to CharacterBuffer.next&c returns the
	// char following this token.
	//
	buf.advance();
    }

    /**
     * Matching ignores case, so $AND$ and $and$ both give TOKEN_AND, and -1 means unrecognized.
     * $union$, $eq$, $ne$, $lt$, $le$, $gt$ and $ge$ give the same tokens as |, =, !=, <, <=, >
     * and >=. $not$ gives TOKEN_NOT, which differs from the TOKEN_BANG of '!'.
     */
    static int stringToOperatorToken(String opName) {
    	int opType = -1; // unrecognized

    	if(opName.equalsIgnoreCase("OR")) {
            opType = TOKEN_OR;
    	} else if(opName.equalsIgnoreCase("AND")) {
            opType = TOKEN_AND;
    	} else if(opName.equalsIgnoreCase("NOT")) {
            opType = TOKEN_NOT;
        } else if(opName.equalsIgnoreCase("UNION")) {
            opType = TOKEN_UNION;
        } else if(opName.equalsIgnoreCase("INTERSECT")) {
            opType = TOKEN_INTERSECT;
        } else if(opName.equalsIgnoreCase("ANY")) {
            opType = TOKEN_ANY;
        } else if(opName.equalsIgnoreCase("ALL")) {
            opType = TOKEN_ALL;
        } else if(opName.equalsIgnoreCase("EQ")) {
            opType = TOKEN_EQ;
        } else if(opName.equalsIgnoreCase("NE")) {
            opType = TOKEN_NE;
        } else if(opName.equalsIgnoreCase("LT")) {
            opType = TOKEN_LT;
        } else if(opName.equalsIgnoreCase("LE")) {
            opType = TOKEN_LE;
        } else if(opName.equalsIgnoreCase("GT")) {
            opType = TOKEN_GT;
        } else if(opName.equalsIgnoreCase("GE")) {
            opType = TOKEN_GE;
        } else if(opName.equalsIgnoreCase("IEQ")) {
            opType = TOKEN_IEQ;
        } else if(opName.equalsIgnoreCase("INE")) {
            opType = TOKEN_INE;
        } else if(opName.equalsIgnoreCase("ILT")) {
            opType = TOKEN_ILT;
        } else if(opName.equalsIgnoreCase("ILE")) {
            opType = TOKEN_ILE;
        } else if(opName.equalsIgnoreCase("IGT")) {
            opType = TOKEN_IGT;
        } else if(opName.equalsIgnoreCase("IGE")) {
            opType = TOKEN_IGE;
        } else if(opName.equalsIgnoreCase("TO")) {
            opType = TOKEN_TO;
    	}

    	return opType;
    }

    void throwInvalidOperatorException()
        throws WattExpressionException
    {
        buf.advanceTo('$');
        throw new WattExpressionException(XqlExceptionBundle.class,
						  XqlExceptionBundle.TB_UNRECOGNIZED_OPERATOR, "", buf.getSelection(0));
    }

    //_____ Priv Overrides ______________________________________________________

    // Name: toString
    //
    // Description:  For debug purposes only.
    //
    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	List tokens = getTokens();
	// An expression with no tokens, such as a blank line, prints as #EMPTY#. Otherwise each token
	// is followed by a space.
	if(tokens.size() == 0)
	    return "#EMPTY#";

	Enumeration enumeration = tokens.elements();
	while (enumeration.hasMoreElements()) {
	    ExpressionToken token = (ExpressionToken) enumeration.nextElement();		    
	    sb.append(toString(token) + " ");
	}
	return sb.toString();
    }

    /**
     * Return a friendly display format for the given token, i.e. an
     * XQL token or variable string form.
     *
     * <p>This method is used primarily during debugging to display either
     * XQL query expression or variable tokens as strings.  Unrecognized
     * tokens are displayed numerically.</p>
     *
     * @param	token {@link ExpressionToken} expression token representation.
     *
     * @return <code>String</code> value.
     *
     */
    static String toString(ExpressionToken token)
    {
	String s;
	// Report token access failures in the output rather than throwing.
	//
	try{
	    switch(token.getType()) {
	    case TOKEN_ALL:
		s = "$all$";
		break;
	    case TOKEN_ANY:
		s = "$any$";
		break;
	    case TOKEN_AT:
		s = "@";
		break;
	    case TOKEN_COMMA:
		s = ",";
		break;
	    case TOKEN_NAME:
		s = token.getString();
		break;
	    case TOKEN_WILDCARD:
		s = "*";
		break;
	    case TOKEN_TO:
		s = "$to$";
		break;
	    case TOKEN_DOT:
		s = ".";
		break;
	    case TOKEN_FLOAT:
		s = String.valueOf(token.getFloat());
		break;
	    case TOKEN_INTEGER:
		s = String.valueOf(token.getInteger());
		break;
	    case TOKEN_TEXT:
		// Text is always shown in double quotes, whatever quote opened it, and with escaped quotes
		// already collapsed.
		s = "\"" + token.getString() + "\"";
		break;
	    case TOKEN_OR:
		s = "$or$";
		break;
	    case TOKEN_AND:
		s = "$and$";
		break;
	    case TOKEN_NOT:
		s = "$not$";
		break;
	    case TOKEN_UNION:
		s = "$union$";
		break;
	    case TOKEN_INTERSECT:
		s = "$intersect$";
		break;
	    case TOKEN_BANG:
		s = "!";
		break;
	    case TOKEN_SLASH:
		s = "/";
		break;
	    case TOKEN_SLASH_SLASH:
		s = "//";
		break;
	    case TOKEN_L_PAREN:
		s = "(";
		break;
	    case TOKEN_R_PAREN:
		s = ")";
		break;
	    case TOKEN_L_BRACKET:
		s = "[";
		break;
	    case TOKEN_R_BRACKET:
		s = "]";
		break;
	    case TOKEN_COLON:
		s = ":";
		break;
	    case TOKEN_EQ:
		s = "=";
		break;
	    case TOKEN_NE:
		s = "!=";
		break;
	    case TOKEN_LT:
		s = "<";
		break;
	    case TOKEN_LE:
		s = "<=";
		break;
	    case TOKEN_GT:
		s = ">";
		break;
	    case TOKEN_GE:
		s = ">=";
		break;
	    case TOKEN_IEQ:
		s = "$ieq$";
		break;
	    case TOKEN_INE:
		s = "$ine$";
		break;
	    case TOKEN_ILT:
		s = "$ilt$";
		break;
	    case TOKEN_ILE:
		s = "$ile$";
		break;
	    case TOKEN_IGT:
		s = "$igt$";
		break;
	    case TOKEN_IGE:
		s = "$ige$";
		break;
	    default:
		s = "#UNKNOWN(" + token.getType() + ")#";
		break;
	    }
        } catch (WattExpressionException x) {
            // An accessor that throws is shown as a marker with its message and type, so the rest
            // of the token list still prints.
            s = "#EXCEPTION(\"" + x.getMessage() + "\", " + token.getType() + ")#";
        }
	return s;
    }

    //_____ other Priv routines for test as static main.
    //
    static void usage() {
	System.out.println("XqlTokenBuffer requires the following arguments:");
	System.out.println();
	System.out.println("  <filename> name of file containing XQL expressions");
	System.out.println("      to tokenize at one expression per line");
    }

}
