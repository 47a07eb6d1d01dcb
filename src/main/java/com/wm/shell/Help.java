package com.wm.shell;

import com.wm.data.IData;

/**
 * <p>Provides help and usage information.</p>
 */
public class Help extends Expression {
	
	/**
	 * This is matched after normalisation, so "h" and "?" arrive as "help". It accepts "help"
	 * alone or "help" with one word argument; "help a b" fails.
	 */
	private static final String REG_EX = "help( \\w*)?";
	private static final String USAGE = "help [command-name]\n\ncommand-name may be one of:\n";
	private static final String DESCRIBE = "help [command-name]";
	private static final String KEYWORD = "help";
	/**
	 * The primary keyword is also an alias here, so lookup by the primary keyword works in
	 * printUsage.
	 */
	private static final String[] KEYWORDS = {"help", "h", "?"};
	
	/**
	 * <p>Returns a description for usage of this expression.</p>
	 * 
	 * @return String			A description of this expression
	 * 
	 */
	public String describe() {
		return DESCRIBE;
	}	/* @sig public String describe(); */
	
	/**
	 * <p>Executes this expression using the specified `IData` of options and values.</p>
	 * 
	 * @param options			Any options
	 * @param values			Any values
	 * 
	 * @return boolean			True if execution was successful
	 */
	protected boolean execute(final IData options, final IData values) {
		printUsage();
		return true;
	}	/* @sig protected boolean execute(final IData options, final IData values); */
		
	/**
	 * <p>Returns the primary keyword to be used when invoking this expression.</p>
	 * 
	 * @return String			The primary keyword to be used when invoking this expression
	 * 
	 */
	public String getKeyword() {
		return KEYWORD;
	}	/* @sig public String getKeyword(); */
	
	/**
	 * <p>Returns an array of keywords that signify which aliases can be used when invoking this expression.</p>
	 * 
	 * @return String[]			A string array of valid keywords
	 * 
	 */
	public String[] getKeywords() {
		return KEYWORDS;
	}	/* @sig public String[] getKeywords(); */

	
	/**
	 * <p>Returns a regular expression represented by a string to be used to validate this expression.</p>
	 * 
	 * @return String			The expression's regular expression
	 * 
	 */
	protected String getRegularExpression() {
		return REG_EX;
	}	/* @sig protected String getRegularExpression(); */
	
	/**
	 * <p>Returns the schema which describes the `IData` for the options of this expression.</p>
	 * 
	 * @return Object[][]			String describing the schema to use for this expression's options
	 * 
	 */
	protected Object[][] getSchemaForOptions() {
		return null;
	}	/* @sig protected Object[][] getSchemaForOptions(); */
	
	/**
	 * <p>Returns the schema which describes the `IData` for the values of this expression.</p>
	 * 
	 * @return Object[][]			String describing the schema to use for this expression's values
	 * 
	 */
	protected Object[][] getSchemaForValues() {
		return null;
	}	/* @sig protected Object[][] getSchemaForValues(); */
	
	/**
	 * <p>Prints a usage statement to the console.</p>
	 */
	protected void printUsage() {
		Console console = getConsole();
		
		// USAGE already ends in '\n', so writeln leaves a blank line before the list.
		console.writeln(USAGE);
		
		Expressions exps = console.getExpressions();
		String[] keywords = exps.getKeywords();
		StringBuffer sb = new StringBuffer();
		
		// Keywords arrive sorted. Each line is keyword, two tabs, then the description; the last
		// line gets no '\n' here because writeln adds it.
		for (int i = 0; i < keywords.length; i++) {
			// The lookup uses the primary keyword, so each expression must include its primary
			// keyword among its aliases.
			sb.append(new StringBuffer(String.valueOf(keywords[i])).append("\t\t").append(exps.getExpression(keywords[i]).describe()).toString());
			if (i + 1 != keywords.length) {
				sb.append('\n');
			}
		}
		
		console.writeln(sb);
	}
}
