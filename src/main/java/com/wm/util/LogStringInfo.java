package com.wm.util;

/**
 * One message of the Trace dictionary: its severity and (MessageFormat) text.
 */
class LogStringInfo
{
	int gSeverity;
	String gLogString;

	LogStringInfo()
	{
	}
}
