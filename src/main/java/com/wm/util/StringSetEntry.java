package com.wm.util;

/**
 * One entry of a StringSet bucket chain.
 */
class StringSetEntry
{
	Name name;
	StringSetEntry next;

	StringSetEntry()
	{
	}
}
