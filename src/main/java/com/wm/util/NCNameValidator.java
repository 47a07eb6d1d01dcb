package com.wm.util;

/**
 * Tells whether a string is an NCName that needs no encoding: a letter or '_' first, name
 * characters after, and no leading "xml" in any case (reserved, and encoded by NCNameCoder).
 */
class NCNameValidator implements XML10Constants
{
	private CharacterClassChecker _charChecker;

	NCNameValidator(CharacterClassChecker checker)
	{
		_charChecker = checker;
	}

	boolean validate(String name)
	{
		if (name == null || name.length() == 0)
			return false;
		if (!_charChecker.firstChar(name.charAt(0)))
			return false;
		for (int i = 1; i < name.length(); i++)
			if (!_charChecker.NCNameChar(name.charAt(i)))
				return false;
		return !name.regionMatches(true, 0, "xml", 0, 3);
	}
}
