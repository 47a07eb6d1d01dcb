package com.wm.app.repo.jndi.wmrepo;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses repository names: components are separated by '/', read left to right, and a '\'
 * escapes the next character, so "SYSTEM\/SERVER\/orders" is the single component
 * "SYSTEM/SERVER/orders".
 */
public class wmrepoNameParser implements NameParser
{
	static Properties syntax = new Properties();

	static
	{
		syntax.put("jndi.syntax.direction", "left_to_right");
		syntax.put("jndi.syntax.separator", "/");
		syntax.put("jndi.syntax.escape", "\\");
	}

	public Name parse(String name) throws NamingException
	{
		return new CompoundName(name, syntax);
	}
}
