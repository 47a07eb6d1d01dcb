package com.wm.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A checked exception identified by a message id (such as "BAL.0001.0001") whose text is looked
 * up under that id in a named resource bundle. In the text, {0} is the id, {1} the cause and
 * {2}, {3}, ... the parameters. Without a bundle entry the default text is used, else the id and
 * the parameters.
 */
public class BasisException extends Exception
{
	protected String id;
	protected String bundleName;
	protected String[] parms;
	protected String defaultText;

	public BasisException()
	{
		super();
	}

	public BasisException(String id, String bundleName, String parm)
	{
		this(id, bundleName, new String[] { parm }, null);
	}

	public BasisException(String id, String bundleName, String[] parms)
	{
		this(id, bundleName, parms, null);
	}

	public BasisException(String id, String bundleName, String[] parms, String defaultText)
	{
		super(id);
		this.id = id;
		this.bundleName = bundleName;
		this.parms = parms;
		this.defaultText = defaultText;
	}

	public BasisException(String id, String bundleName, Throwable cause)
	{
		super(id, cause);
		this.id = id;
		this.bundleName = bundleName;
	}

	public String getId()
	{
		return id;
	}

	public String[] getParms()
	{
		return parms;
	}

	public String getMessage()
	{
		if (id == null)
			return super.getMessage();
		return format(id, bundleName, parms, defaultText, getCause());
	}

	/**
	 * "[id] text", the text formatted as the class comment says; a cause the text does not
	 * place ({1}) is appended.
	 */
	static String format(String id, String bundleName, String[] parms, String defaultText, Throwable cause)
	{
		String text = null;
		if (bundleName != null)
		{
			try
			{
				text = ResourceBundle.getBundle(bundleName).getString(id);
			}
			catch (MissingResourceException e)
			{
			}
		}
		if (text == null)
			text = defaultText;
		int n = (parms == null) ? 0 : parms.length;
		StringBuffer sb = new StringBuffer("[").append(id).append("]");
		if (text == null)
		{
			for (int i = 0; i < n; i++)
				sb.append(' ').append(parms[i]);
		}
		else
		{
			Object[] args = new Object[n + 2];
			args[0] = id;
			args[1] = (cause == null) ? "" : cause.toString();
			for (int i = 0; i < n; i++)
				args[i + 2] = parms[i];
			sb.append(' ').append(MessageFormat.format(text, args));
			if (text.indexOf("{1}") >= 0)
				cause = null;
		}
		if (cause != null)
			sb.append(' ').append(cause);
		return sb.toString();
	}
}
