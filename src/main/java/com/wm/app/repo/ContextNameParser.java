package com.wm.app.repo;

import com.wm.app.repo.jndi.wmrepo.wmrepoNameParser;
import com.wm.util.queue.ValuesHashException;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Turns a context name into the key the local repository stores it under: the name is read with
 * the repository name syntax and its components are joined by '/', so an escaped name such as
 * "SYSTEM\/SERVER\/orders" and the component "SYSTEM/SERVER/orders" a JNDI lookup yields name
 * the same context.
 */
public class ContextNameParser
{
	private wmrepoNameParser _parser = new wmrepoNameParser();

	public ContextNameParser()
	{
	}

	public String parse(String context) throws ValuesHashException
	{
		try {
			Name n = _parser.parse(context);
			StringBuffer key = new StringBuffer();
			for (int i = 0; i < n.size(); i++) {
				if (i > 0)
					key.append('/');
				key.append(n.get(i));
			}
			return key.toString();
		}
		catch (NamingException e) {
			throw new ValuesHashException(e);
		}
	}
}
