package com.wm.shell;

import com.wm.util.sort.QuickSort;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Maintains a set of expressions that a particular console supports. Use this class 
 * to access a console&#146;s expressions or construct your own command&#151;which 
 * is just a `Expressions` with a Expression installed.</p>
 * 
 * @see		Console
 */
public class Expressions {
	
	/** A Hashtable of all console commands, indexed by keyword */
	Hashtable _expressions;	

	/** A sorted array of all keywords associated with all expressions */
	String[] _keywords;

	/** Used to flag an unknown keyword during parsing of a command expression */
	private static final String UNKNOWN = "unknown";
	
	/**
	 * This array is empty, so only getExpressionClassNames supplies expressions.
	 */
	private static String[] BASIC_EXPRESSION_CLASS_NAMES = new String[0];
	
	/**
	 * <p>Creates an `Expressions` using the specified console.
	 * 
	 * @param console			The console to load command expressions against
	 */
	protected Expressions(final Console console) {
		int size = BASIC_EXPRESSION_CLASS_NAMES.length;
		String[] expressionClassNames = getExpressionClassNames();
		
		// Initialize based on the basic expressions plus any custom expressions
		if (expressionClassNames != null)
			size += expressionClassNames.length;
		// These sizes count classes, not aliases; the Hashtable grows if there are more keys than
		// that.
		_expressions = new Hashtable(size);
		
		Vector keywords = new Vector(size);
		_keywords = new String[size];
		
		// Load expressions
		loadExpressions(BASIC_EXPRESSION_CLASS_NAMES, console, keywords);
		loadExpressions(expressionClassNames, console, keywords);
		// Only one primary keyword per loaded class is listed here; aliases are not.
		_keywords = new String[keywords.size()];
		keywords.copyInto(_keywords);
		
		// Sort keywords in alphabetical order
		_keywords = QuickSort.sort(_keywords);
	}
	
	/**
	 * <p>Creates an `Expressions` using the specified console.</p>
	 * 
	 * @param console			The console to load command expressions against
	 */
	static Expressions createExpressions(final Console console) {
		return new Expressions(console);
	}
	
	/**
	 * <p>Executes the specified command expression against the console that was specified at 
	 * construction time; the command is parsed out into a keyword and the console is 
	 * searched for that keyword.</p>
	 * 
	 * @param command		A command expression
	 * 
	 * @return boolean		True if execution was successful
	 * 
	 */
	boolean execute(final String command) {
		// The table holds every alias, so any alias reaches the same Expression instance.
		Expression exp = (Expression)_expressions.get(parse(command));
		
		if (exp != null)
			return exp.execute(command);
		
		return false;
	}
	
	/**
	 * <p>Returns a particular `Expression` that has been indexed by a specified keyword.</p>
	 * 
	 * @param keyword			A keyword
	 * 
	 * @return Expression		The expression for the keyword, or null
	 * 
	 */
	public Expression getExpression(String keyword) {
		return (Expression)_expressions.get(keyword);
	}
	
	/**
	 * <p>Returns the class names of additional expressions to load; subclasses may override this.</p>
	 * 
	 * @return String[]			An array of expression class names, or null
	 * 
	 */
	protected String[] getExpressionClassNames() {
		return null;
	}
	
	/**
	 * <p>Returns all console keywords for which a console command has been supplied.</p>
	 * 
	 * @return String[]			A sorted array of keywords
	 * 
	 */
	public String[] getKeywords() {
		return _keywords;
	}
		
	/**
	 * <p>Returns whether or not the specified command expression is supported by the console.</p>
	 * 
	 * @param command		A command expression
	 * 
	 * @return boolean		True if the command expression is supported by the console
	 */
	boolean isSupported(String command) {
		// parse never returns null; a blank command maps to "unknown", which is supported only if
		// some expression declares that alias.
		return _expressions.containsKey(parse(command));
	}
	
	/**
	 * <p>Loads the specified set of expressions against the specified console.</p>
	 * 
	 * @param classNames		The set of expression class names to be loaded
	 * @param console			A console
	 * @param keywords			A Vector of keywords associated with these expressions
	 * 
	 * 
	 */
	private void loadExpressions(final String[] classNames, final Console console, final Vector keywords) {
		if (classNames == null) {
			return;
		}
		
		for (int i = 0; i < classNames.length; i++) {
			try {
				// dynamically load the command expression class from the class name
				Class clazz = Class.forName(classNames[i]);
								
				// instantiate an instance of the command
				Expression exp = (Expression)clazz.newInstance();
									
				// associate the expression with the console
				exp.setConsole(console);
								
				// load the command into each keyword mapping
				String[] keys = exp.getKeywords();
				// The primary keyword is listed for help whether or not getKeywords contains it;
				// only the aliases go into the lookup table.
				keywords.addElement(exp.getKeyword());
								
				if (keys != null) {
					for (int j = 0; j < keys.length; j++) {
						// If a later class declares the same alias, it replaces the earlier one.
						_expressions.put(keys[j], exp);
					}
				}
			} catch (ClassNotFoundException ex) {
				console.throwException(ex);
			} catch (SecurityException ex) {
				console.throwException(ex);
			} catch (IllegalAccessException ex) {
				console.throwException(ex);
			} catch (InstantiationException ex) {
				console.throwException(ex);	
			} catch (Exception ex) {
				// Any failure for one class is reported, and loading continues with the next
				// class.
				console.throwException(ex);
			}
		}
		
		return;
	}
	
	/**
	 * <p>Parses the keyword (the first word) out of the specified command string.</p>
	 * 
	 * @param command			A console command
	 * 
	 * @return String			The keyword, or "unknown" if the command is blank
	 */
	String parse(String command) {
		// The keyword is the text before the first space after trimming, e.g. "  help  dir" gives
		// "help". Tabs do not separate, so "help\tdir" is returned whole.
		String trimmed = command.trim();
		int index = trimmed.indexOf(' ');
		
		if (index > -1)
			return trimmed.substring(0, index);
		
		// a command without arguments is its own keyword
		if (trimmed.length() > 0)
			return trimmed;
		
		return UNKNOWN;
	}
}
