package com.wm.shell;

import com.wm.data.IData;

import java.util.StringTokenizer;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * <p>Represents a command to be issued via the Console.</p>
 */
public abstract class Expression {
		
	/** A regular expression compiler */
	private static PatternCompiler _compiler = 
		new Perl5Compiler();
		
	/** A regular expression matcher */
	private PatternMatcher _matcher = new Perl5Matcher();
	
	/** A regular expression pattern associated with this expression */
	private Pattern _pattern;
	
	/** The console to which this expression has been initialized against */
	Console _console;
	
	/** 
	 * <p>Reported when unable to obtain a regular expression</p>
	 */	
	private static final String UNABLE_TO_RETRIEVE_REG_EX = 
		"Unable to retrieve a regular expression for this command";
	
	/** 
	 * <p>Written when an expression has incorrect syntax</p>
	 */	
	private static final String SYNTAX_IS_INCORRECT =
		"Syntax is incorrect";
	
	/**
	 * <p>Creates an instance of `Expression`.</p>
	 */
	protected Expression() {}
	
	/**
	 * <p>Returns a description for usage of this expression.</p>
	 * 
	 * @return String			A description of this expression
	 * 
	 */
	public abstract String describe();
	
	/**
	 * <p>Executes this expression using the specified options and values.</p>
	 * 
	 * @param options			Any options
	 * @param values			Any values
	 * 
	 * @return boolean			True if execution was successful
	 */
	protected abstract boolean execute(IData options, IData values);
	
	/**
	 * <p>Executes the specified expression.</p>
	 * 
	 * @param input				A command expression
	 * 
	 * @return boolean			True if execution was successful
	 * 
	 */
	boolean execute(String input) {
		// The first token is replaced by the primary keyword and the tokens are rejoined with
		// single spaces, so "?   foo" becomes "help foo". The regular expression then only has to
		// match the primary keyword.
		String normalizedInput = normalize(input);
		
		// Validate the input to ensure that it is syntactically correct
		if (!validate(normalizedInput)) {
			getConsole().writeln(SYNTAX_IS_INCORRECT);
			printUsage();
			
			return false;
		}
		// Parse the input into an array of `IData`; the first index holds the IData for the options. The second holds the IData for the values
		IData[] dataArray = parse(normalizedInput);
		
		// Index 0 holds the options and index 1 holds the values.
		return execute(dataArray[0], dataArray[1]);
	}
	
	/**
	 * <p>Returns the console that this expression was created against.</p>
	 * 
	 * @return Console			The console to which this expression was created against
	 * 
	 */
	protected Console getConsole() {
		return _console;
	}
	
	/**
	 * <p>Returns the primary keyword to be used when invoking this expression.</p>
	 * 
	 * @return String			The primary keyword to be used when invoking this expression
	 * 
	 */
	public abstract String getKeyword();
	
	/**
	 * <p>Returns an array of keywords that signify which aliases can be used when invoking this expression.</p>
	 * 
	 * @return String[]			A string array of valid keywords
	 * 
	 */
	public abstract String[] getKeywords();
	
	/**
	 * <p>Returns a regular expression represented by a string to be used to validate this expression.</p>
	 * 
	 * @return String			The expression's regular expression
	 * 
	 */
	protected abstract String getRegularExpression();
	
	/**
	 * <p>Returns the schema which describes the `IData` for the options of this expression.</p>
	 * 
	 * @return Object[][]			String describing the schema to use for this expression's options
	 * 
	 */
	protected abstract Object[][] getSchemaForOptions();

	/**
	 * <p>Returns the schema which describes the `IData` for the values of this expression.</p>
	 * 
	 * @return Object[][]			String describing the schema to use for this expression's values
	 * 
	 */
	protected abstract Object[][] getSchemaForValues();
	
	/**
	 * <p>Normalizes expressions.</p>
	 * 
	 * @param input				A command expression
	 * 
	 * @return String			An string that represents the normalized form of the input.
	 * 
	 */
	private String normalize(final String input) {
		// Blank input yields no tokens, so normalize returns "".
		String[] tokens = tokenize(input);
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < tokens.length; i++) {
			if (i == 0) {
				// set the primary keyword.
				tokens[0] = getKeyword();
			}
			sb.append(tokens[i]);
			if (i + 1 != tokens.length) {
				sb.append(' ');
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * <p>Parses the user input into expression options and values.</p>
	 * 
	 * @param input				A command expression
	 * 
	 * @return IData[]			An array of `IData` that represents the command expression as parsed 
	 * 							into expression options and values
	 * 
	 */
	private IData[] parse(final String input) {
		return new IData[2];
	}
	
	/**
	 * <p>Prints a usage statement to the console.
	 * 
	 * 
	 */
	protected abstract void printUsage();	
	
	/**
	 * <p>Associates the specified `Console` instance with this expression.</p>
	 * 
	 * @param console	Console
	 * 
	 */
	void setConsole(final Console console) {
		_console = console;
	}
	
	/**
	 * <p>Tokenizes a command expression by whitespaces.</p>
	 * 
	 * @param input				A command expression
	 * 
	 * @return String[]			An array of tokens
	 * 
	 */
	private String[] tokenize(final String input) {
		// Only spaces separate tokens; tabs stay inside a token.
		StringTokenizer tokenizer = new StringTokenizer(input, " ");
		String[] tokens = new String[tokenizer.countTokens()];
		
		for (int index = 0; index < tokens.length && tokenizer.hasMoreTokens(); index++) {
			tokens[index] = tokenizer.nextToken();
		}
		
		return tokens;
	}
	
	/**
	 * <p>Validates the specified command expression.</p>
	 * 
	 * @param input				A command expression
	 * 
	 * @return boolean			True if the pattern is valid for an expression
	 * 
	 */
	private boolean validate(final String input) {
		// The pattern is compiled once and cached. A null or malformed regular expression leaves
		// _pattern null, so the error is reported again on every call.
		if (_pattern == null) {
			String regExp = getRegularExpression();

			if (regExp == null) {
				Exception ex = new RuntimeException(
						UNABLE_TO_RETRIEVE_REG_EX);
				getConsole().throwException(ex);
				
				return false;
			}
			
			try {
				_pattern = _compiler.compile(regExp);
			} catch (MalformedPatternException mpe) {
				getConsole().throwException(mpe);
				
				return false;
			}
		}
		
		// attempt to match the input
		boolean returnValue = false;

		// The matcher keeps state between calls, so concurrent validations on the same expression
		// are serialised.
		synchronized (_matcher) { 
			// matches() requires the whole input to match, not just a prefix.
			returnValue = _matcher.matches(input, _pattern);
		}
		
		return returnValue;
	}
}
