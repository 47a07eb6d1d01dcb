package com.wm.shell;

import com.wm.util.EncUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Stack;
import java.util.Vector;

/**
 * <p>An Console may have one or more command expressions associated with it; each of which represent an single IS command 
 * that may be executed via the Console. Companies and users wishing to provide custom commands for use with 
 * the Console application should subclass this class and provide Expressions that represent the desired 
 * commands/operations.</p>
 * 
 * @see 		Expressions
 */
public abstract class Console {
	
	/** Reads from the console */
	BufferedReader _in;
	
	/** Writes to the console */
	BufferedWriter _out;
		
	/** Whether or not to shutdown the console */
	boolean _shutdown;
	
	/** The maximum number of lines maintained in history */
	static final int HISTORY_SIZE = 100;
	
	/** The commands that were previously issued */
	Vector _history;
	
	/**
	 * Stack of input readers; _in always refers to the top entry.
	 */
	Stack _irStack;
	
	/**
	 * Stack of output writers; _out always refers to the top entry.
	 */
	Stack _owStack;
	
	/** Supported expressions for this console */
	Expressions _expressions;
	
	/** The console banner */
	static final String BANNER = "\nIS Shell\nwebMethods, USA\n\n";
	
	/** The console command prompt */
	static final String PROMPT = "IS Shell\\>";
	
	/** The header string to pre-pend to exceptions */
	static final String EXCEPTION_HEADER = "---- Shell Exception ----";
	
	/**
	 * Each flag takes the next argument as its value, e.g. "-b /srv/is -h /home/u cmds.txt".
	 */
	static final String OPTIONAL_HOME_DIRECTORY = "-h";
	static final String BOOTSTRAP_DIRECTORY = "-b";
	
	/** The home directory */
	String _homeDirectory;
	
	/**
	 * <p>Creates an instance of `Console`. You can use this constructor from within a subclass via `super()`.</p>
	 */
	protected Console() {
		// The streams exist before createExpressions runs, so failures reported while loading
		// expressions already have a writer to go to.
		_in = new BufferedReader(new InputStreamReader(System.in));
		_out = new BufferedWriter(new OutputStreamWriter(System.out));	
		// The initial capacity equals the history limit, so the Vector never has to grow.
		_history = new Vector(getHistorySize());
		_irStack = new Stack();
		// This standard-input reader sits at the bottom of the stack; popInputReader never removes
		// it, so _in always has a source.
		_irStack.push(_in);
		_owStack = new Stack();
		_owStack.push(_out);
		// This abstract hook runs from the superclass constructor, so a subclass's own instance
		// fields are not yet initialised when it executes.
		_expressions = createExpressions();
	}
	
	/**
	 * Adds a command to the console history.
	 *
	 * @param command			A console command
	 */
	private void addToHistory(final String command) {
	
		// remove the oldest entry if the maximum number of entries has 
		// been reached.
		if (_history.size() == getHistorySize()) {
			// The oldest command is at index 0; with 100 entries stored, adding the 101st drops
			// the first.
			_history.removeElementAt(0);
		}
		
		_history.addElement(command);
	}
	
	/**
	 * <p>Bootstrapping methods.  These are the methods for reading statements to be executed.</p>
	 */
	public boolean bootstrap(String[] stmts) {
		// A null array counts as failure; an empty array runs nothing and returns true.
		if (stmts == null)
			return false;
		boolean successful = true;
		for (int i = 0; i < stmts.length; i++) {
			// A failing statement does not stop the rest; the result is true only if every
			// statement succeeded.
			if (!execute(stmts[i])) {
				successful = false;
			}
		}
		return successful;
	}


	/**
	 * <p>Creates a `Expressions` instance supported by this console.</p>
	 * 
	 * @return Expressions			A console Expressions
	 */
	protected abstract Expressions createExpressions();
		
	/**
	 * <p>Executes the specified command expression against the console.</p>
	 * 
	 * @param command			A command expression
	 * 
	 * @return boolean			True if execution was successful
	 * 
	 * 
	 */
	private boolean execute(final String command) {
		// Null input and empty lines return false without a message or a history entry.
		if (command != null && command.length() > 0) {
			// Try to find a match. If the command is supported, add it to the
			// list of commands executed
			if (_expressions.isSupported(command)) {
				// The command is recorded before it runs, so a command that fails still appears in
				// history.
				addToHistory(command);
				
				return _expressions.execute(command);
			}
			
			writeln("Unrecognized command");
		}
		
		return false;
	}
	
	
	/**
	 * <p>Finalizer.</p>
	 *
	 * @throws Throwable		Any exception encountered during finalization
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		_in.close();
		_out.close();
	}
	
	/**
	 * <p>Returns the console banner string. This is the string that is written when the console is invoked.</p>
	 * 
	 * @return String			The console banner
	 * 
	 */
	public String getBanner() {
		return BANNER;
	}
	
	/**
	 * <p>Returns the exception heading string. This is the string that is written when an exception is thrown from the console.</p>
	 * 
	 * @return String			The console exception heading
	 * 
	 */
	public String getExceptionHeader() {
		return EXCEPTION_HEADER;
	}
	
	/**
	 * <p>Returns the console <code>Expressions</code> instance.</p>
	 * 
	 * @return Expressions			A console Expressions
	 * 
	 */
	public Expressions getExpressions() {
		return _expressions;
	}
	
	/**
	 * <p>Returns the command history.</p>
	 * 
	 * @return String			A string containing the command history
	 * 
	 */
	public String getHistory() {
		StringBuffer sb = new StringBuffer();
		
		for (int index = 0; index < _history.size(); index++) {
			// Each entry is followed by '\n'; an empty history yields "".
			sb = sb.append((String)_history.elementAt(index));
			sb.append('\n');
		}
		
		return sb.toString();
	}
	
	/**
	 * <p>Returns the history size (the number of maximum commands logged to history).</p>
	 * 
	 * @return int			The maximum number of lines maintained in history
	 * 
	 */
	public int getHistorySize() {
		return HISTORY_SIZE;
	}
	
	/**
	 * <p>Returns the console command prompt.</p>
	 * 
	 * @return String			The console command prompt
	 * 
	 */
	public String getPrompt() {
		return PROMPT;
	}
	
	/**
	 * <p>Main method. Use this method to run the <code>Console</code>. A bootstrap directory must be passed with
	 * <code>-b</code>; a home directory may be passed with <code>-h</code>. If a script file name is passed, its 
	 * commands are run; otherwise you will be issued a prompt and may issue console commands manually.</p>
	 * 
	 * @param args				
	 */
	public static void main(String[] args) {
		Console console = new SampleConsole();
		String scriptFile = null;
		String homeDirectory = null; 
		String bootstrapDirectory = null; 
		boolean homeDirectorySpecified = false;
		boolean bootstrapDirectorySpecified = false;
		
		if (args.length > 0) {
			// A flag consumes the following argument in the same iteration. Any other argument
			// becomes the script file, and the last such argument wins.
			for (int index = 0; index < args.length; index++) {			
				if (args[index].equals(OPTIONAL_HOME_DIRECTORY)) {
					homeDirectorySpecified = true;
				}
				else if (args[index].equals(BOOTSTRAP_DIRECTORY)) {
					bootstrapDirectorySpecified = true;
				}
				else { 
					scriptFile = args[index];
				}
				if (homeDirectorySpecified && index + 1 < args.length) {
					homeDirectory = args[index + 1];
					index++;
					homeDirectorySpecified = false;
				}
				if (bootstrapDirectorySpecified && index + 1 < args.length) {
					bootstrapDirectory = args[index + 1];
					index++;
					bootstrapDirectorySpecified = false;
				}
			}
		}
		
		// The -b value is required. A flag given as the final argument leaves its *Specified flag
		// set, which also triggers this usage text and exit code 0.
		if (homeDirectorySpecified || bootstrapDirectorySpecified || bootstrapDirectory == null) {
			System.out.println("Usage: java com.wm.shell.Console -b <bootstrapDirectory> [-h <homeDirectory>] [script file]");
			System.out.println("\t bootstrapDirectory = a directory to boostrap from example, d:\\webMethods\\server");
			System.out.println("\t homeDirectory = user home directory");
			System.out.println("\t script file = console script file name");
			System.exit(0);
		}
		// The -h value, when given, is the home directory; otherwise the -b value is.
		if (homeDirectory != null) {
			console.setHomeDirectory(homeDirectory);
		}
		else {
			console.setHomeDirectory(bootstrapDirectory);
		}
		
		if (scriptFile != null)
			console.run(scriptFile);
		else
			console.run();
		
	}	/* @sig public static void main(String[] args) */
	/**
	 * <p>Returns the `BufferedReader` at the top of the reader stack, or null if only one reader remains.</p>
	 * 
	 * <p>Important: this pops a reader off the stack before returning it.</p>	 
	 *
	 * @return BufferedReader	
	 */
	public BufferedReader popInputReader() {
		// The bottom reader is never popped. After a pop, _in points at the new top. The returned
		// reader is not closed here.
		if (_irStack.size() < 2)
			return null;
		BufferedReader ir = (BufferedReader)_irStack.pop();
		_in = (BufferedReader)_irStack.peek();
		return ir;
	}
	
	/**
	 * <p>Returns the `BufferedWriter` at the top of the writer stack, or null if only one writer remains.</p>
	 * 
	 * <p>Important: this pops a writer off the stack before returning it.</p>
	 * 
	 * @return BufferedWriter	
	 */
	public BufferedWriter popOutputWriter() {
		// The bottom writer is never popped. After a pop, _out points at the new top. The returned
		// writer is not closed here.
		if (_owStack.size() < 2)
			return null;
		BufferedWriter ow = (BufferedWriter)_owStack.pop();
		_out = (BufferedWriter)_owStack.peek();
		return ow;
	}

	/**
	 * <p>Pushes the specified `BufferedReader` onto the reader stack.</p>
	 * 	 
	 * @param ir	
	 */
	public void pushInputReader(BufferedReader ir) {
		_irStack.push(ir);
		// The pushed reader becomes the source for waitForInput until it is popped.
		_in = ir;
	}	/* @sig public void pushInputReader(BufferedReader ir) */
	
	/**
	 * <p>Pushes the specified `BufferedWriter` onto the writer stack.</p>
	 * 	 
	 * @param ow	
	 */
	public void pushOutputWriter(BufferedWriter ow) {
		_owStack.push(ow);
		// Every write and writeln goes to this writer until it is popped.
		_out = ow;
	}

	/**
	 * <p>Runs the console interactively, in what is also referred to as "interactive mode."</p>
	 * 	 
	 */	
	public void run() {
		// write out a banner
		write(getBanner());		

		String input = null;

		// continually wait for and execute any input
		while (!_shutdown) {
			// The loop ends after setShutdown has been called, or at the end of the input (a null
			// read).
			input = waitForInput();
			if (input == null)
				setShutdown();
			else
				execute(input);
		}		
		
		// we're shutting down
		shutdown();
	}
	
	/**
	 * <p>Runs the console using a script file containing specific commands.</p>
	 * 	 @param filename	Name of text file containing commands to execute.
	 */
	public void run(String filename) {
		String command = null;
	
		// open up the script file and execute each command
		BufferedReader in = null;

		try {
			// The script is resolved against the home directory; with a null home, java.io.File
			// treats the name on its own, relative to the working directory.
			InputStreamReader isr = new InputStreamReader(new FileInputStream(new File(getHomeDirectory(), filename)), EncUtil.getFileEncoding());
			in = new BufferedReader(isr);

			// Each line is one command. Blank lines are ignored, and a failing command does not
			// stop the script.
			while ((command = in.readLine()) != null) {
				execute(command);
			}
		} catch (IOException e) {
			// An IOException abandons the lines that have not yet been read.
			write(new StringBuffer("Error occurred: while reading from file - ").append(filename).append("\n").toString());
		} finally {
			try {
				// Close errors are swallowed so that they do not replace the read-error message.
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}	/* @sig public void run(String scriptFile) */
	
	
	/**
	 * <p>Sets a console <code>Expressions</code> instance into this console.</p>
	 * 
	 * @param exps	
	 */
	public void setExpressions(Expressions exps) {
		_expressions = exps;
	}	/* @sig public void setExpressions(Expressions exps) */
	
	/**
	 * <p>Sets home directory.</p>
	 * 
	 * @param homeDirectory	
	 */
	public void setHomeDirectory(String homeDirectory) {
		_homeDirectory = homeDirectory;
	}
	
	/**
	 * <p>Sets shutdown flag in the console to true. Use this to shutdown the console.</p>
	 */
	public void setShutdown() {
		// The flag is checked only between commands, so the current command always finishes first.
		_shutdown = true;
	}
	
	/**
	 * <p>Shuts down the console. </p>
	 * 
	 */
	private void shutdown() {
		writeln("Shutting down ... ");
	}
	
	
	/**
	 * <p>Reports a general exception to the console and prints its stack trace.</p>
	 * 
	 * @param ex	 
	 */
	public void throwException(final Exception ex) {
		// The header and message go to the current writer; the stack trace goes to standard error.
		writeln(EXCEPTION_HEADER);
		writeln(ex.toString());
		ex.printStackTrace();
	}

	
	/**
	 * <p>Waits for console input to be entered.</p>
	 * 
	 * @return String			An unprocessed command expression
	 * 
	 * 
	 */
	String waitForInput() {
		try {
			// The prompt is written and flushed before readLine blocks, so it appears before the
			// user types.
			write(getPrompt());
			return _in.readLine();
		} catch (IOException e) {}
		
		// An IOException is treated like end of input and yields null.
		return null;
	}
	
	/**
	 * <p>Writes the specified console output to the console.</p>
	 * 
	 * @param s		A console string
	 */
	public void write(String s) {
		try {
			_out.write(s);
			// Flushing on every write keeps prompts and messages visible immediately.
			_out.flush();
		} catch (IOException ex) {
			// The current writer cannot be used to report its own failure, so this goes to standard error.
			System.err.println(EXCEPTION_HEADER);
			ex.printStackTrace();
		}
	}	/* @sig public void write(String s) */
	
	/**
	 * <p>Writes the specified console output to the console.</p>
	 * 
	 * @param sb		A console string
	 */
	public void write(StringBuffer sb) {
		write(sb.toString());
	}	/* @sig public void write(StringBuffer sb) */
	
	public void writeNewLine() {
		try {
			// Unlike write, this uses the platform line separator and does not flush.
			_out.newLine();
		} catch (IOException ex) {
			throwException(ex);
		}
	}
	
	/**
	 * <p>Writes the specified console output to the specified file.</p>
	 * 	
	 * @param filename			The name of the file to write to
	 * @param s					A console string
	 * @param append			If true, append the message, else overwrite		
	 */
	public void writeToFile(String filename, String s, boolean append) {
		Writer out = null;

		try {
			// The path is resolved against the home directory. With append false the file is
			// truncated; with append true the text goes at the end.
			out = new OutputStreamWriter(new FileOutputStream(new File(getHomeDirectory(), filename).getAbsolutePath(), append), EncUtil.getFileEncoding());
			out.write(s);
			out.flush();
			out.close();
		} catch (IOException e) {
			write(new StringBuffer("Error occurred: while writing to file - ").append(filename).append("\n").toString());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * <p>Writes the specified console output to the specified file.</p>
	 * 	
	 * @param filename			The name of the file to write to
	 * @param sb				A StringBuffer
	 * @param append			If true, append the message, else overwrite		
	 */
	public void writeToFile(String filename, StringBuffer sb, boolean append) {
		writeToFile(filename, sb.toString(), append);
	}
	
	/**
	 * <p>Writes the specified console output to the console. The method terminates the output with an end of 
	 * line (\n) character.</p>
	 * 
	 * @param s		A console string.
	 */
	public void writeln(String s) {
		// String.valueOf writes a null argument as "null"; the terminator is always '\n', not the
		// platform separator.
		write(new StringBuffer(String.valueOf(s)).append('\n').toString());
	}	/* @sig public void writeln(String s) */
	
	/**
	 * <p>Writes the specified console output to the console. The method terminates the output with an end of 
	 * line (\n) character.</p>
	 * 
	 * @param sb		A console string.
	 */
	public void writeln(StringBuffer sb) {
		writeln(sb.toString());
	}	/* @sig public void writeln(StringBuffer sb) */
	
	/**
	 * <p>Returns the home directory</p>
	 * 
	 * @return String		Path to Console home directory
	 * 
	 */
	public String getHomeDirectory() {
		return _homeDirectory;
	}

}
