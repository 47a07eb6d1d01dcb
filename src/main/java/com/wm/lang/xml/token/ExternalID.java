package com.wm.lang.xml.token;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The PUBLIC and SYSTEM identifiers of a DOCTYPE or an external entity declaration.
 */
public class ExternalID
{
	public String publicID;
	public String systemID;

	public ExternalID()
	{
	}

	public ExternalID(String publicID, String systemID)
	{
		this.publicID = publicID;
		this.systemID = systemID;
	}

	/**
	 * Resolves a relative system ID against the URL or file path of the stream that declared it.
	 */
	public void qualifyPath(String baseStreamUrl)
	{
		if (systemID == null || baseStreamUrl == null || baseStreamUrl.length() == 0)
			return;

		try
		{
			systemID = new URL(new URL(baseStreamUrl), systemID).toString();
			return;
		}
		catch (MalformedURLException e)
		{
			// the base is not a URL; treat it as a file path
		}

		try
		{
			new URL(systemID);
			return;		// already an absolute URL
		}
		catch (MalformedURLException e)
		{
		}

		if (!new File(systemID).isAbsolute())
		{
			File dir = new File(baseStreamUrl).getParentFile();
			if (dir != null)
				systemID = new File(dir, systemID).getPath();
		}
	}
}
