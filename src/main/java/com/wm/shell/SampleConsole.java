package com.wm.shell;

/**
 * <p>The console that <code>Console.main</code> starts: it offers the expressions of this
 * package (<code>Help</code>).</p>
 */
public class SampleConsole extends Console {

	/** The expression classes this console loads */
	private static final String[] EXPRESSION_CLASS_NAMES = {"com.wm.shell.Help"};

	public SampleConsole() {
		super();
	}

	protected Expressions createExpressions() {
		return new SampleExpressions(this);
	}

	static class SampleExpressions extends Expressions {

		SampleExpressions(Console console) {
			super(console);
		}

		protected String[] getExpressionClassNames() {
			return EXPRESSION_CLASS_NAMES;
		}
	}
}
