package com.wm.util;

/**
 * An object that can describe itself as Values for a report to the journal log.
 */
public interface Reportable
{
	public Values getReportable();
}
