/*
 * Compares a developer version number with a server version number and builds localized text
 * listing the features the higher side offers that the lower lacks. The constructor copies the
 * feature text for each version up to dev and up to server from two static arrays into
 * per-instance tables. getFeatureInfo first checks compatibility against static maps, then joins
 * the table entries for the versions above the lower number and puts a title in front. All text
 * comes from one resource bundle loaded when the class initializes.
 */
package com.wm.app.b2b.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Describes the features that differ between a developer version
 * and a server version.
 *
 */
public class VersionInfo
{
	/**
	 * Keyed by String.valueOf(version), the same form getFeatureInfo uses to look entries up;
	 * devInfo holds versions 0..dev and serverInfo holds 0..server.
	 */
	Hashtable devInfo = new Hashtable(),
			  serverInfo = new Hashtable();

	int dev,
	    server,
	    startIndex=0;
	/**
	 * Loaded once during class initialization, so a missing bundle or key makes the class fail to
	 * initialize rather than failing a single call.
	 */
	static final ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.util.resources.B2BClientResourceBundle");

	static final String DEV_TITLE = bundle.getString("OlderServer") + "\n\n";
	static final String SVR_TITLE = bundle.getString("NewerServer") + "\n\n";

	/**
	 * Indexed by version number; entry i lists the developer features added in version i. Its 10
	 * entries limit dev to 0..9.
	 */
	static final String[] DEV_FEATURE_LIST =
	{
		"", //0
		"  - " + bundle.getString("CreateTransformers") + "\n" + //1
		"  - " + bundle.getString("StepIntoFlowoperations") + "\n" +
		"  - " + bundle.getString("TraceIntoFlowoperations") + "\n" +
		"  - " + bundle.getString("SetBreakpoints") + "\n" +
		"  - " + bundle.getString("DisableFlowoperations") + "\n" +
		"  - " + bundle.getString("ChangePasswords") + "\n" +
		"  - " + bundle.getString("CreateSchemas") + "\n" +
		"  - " + bundle.getString("ManagePackages") + "\n" +
		"  - " + bundle.getString("SaveandRestorePipelinevalues") + "\n" +
		"  - " + bundle.getString("SetService-specificAuditLevels") + "\n" +
		"  - " + bundle.getString("ViewtheCallStack") + "\n",
		"  - " + bundle.getString("ReferenceContentTypesinSchemas") + "\n", //2
		"  - " + bundle.getString("SaveLayoutofFlowDiagrams") + "\n", //3
		"",
		"",
		"",
		"  - " + bundle.getString("Locking") + "\n" + //7
		"  - " + bundle.getString("webservices") + "\n" +
		"  - " + bundle.getString("wsdl") + "\n" +
		"  - " + bundle.getString("SchemaDetails") + "\n" +
		"  - " + bundle.getString("ViewPropertyConstraints") + "\n",
		"",
		""
	};
	/**
	 * Indexed by server version like DEV_FEATURE_LIST; its 10 entries mean storeFeatureList can
	 * only index server values 0..9.
	 */
	static final String[] SERVER_FEATURE_LIST =
	{
		"", //0
		"", //1
		"  - " + bundle.getString("ReferenceContentTypesinSchemas") + "\n", //2
		"  - " + bundle.getString("UseFlowDiagramView") + "\n", //3
		"  - " + bundle.getString("ManageServiceandRecordDependencies") + "\n" + //4
		"  - " + bundle.getString("ReceiveNotificationofServerShutdown") + "\n" +
		"  - " + bundle.getString("DisableTransformersandMapConditions") + "\n" +
		"  - " + bundle.getString("SetBreakpointsonTransformers") + "\n" +
		"  - " + bundle.getString("ViewPipelineorRecordasHTML") + "\n" +
		"  - " + bundle.getString("ModifyPipelineDuringTraceorStep") + "\n" +
		"  - " + bundle.getString("SetEventsinEventManager") + "\n",
		"",
		"", //6
		"  - " + bundle.getString("Locking") + "\n" +  //7
		"  - " + bundle.getString("webservices") + "\n" +
		"  - " + bundle.getString("wsdl") + "\n" +
		"  - " + bundle.getString("MultipleServers") + "\n" +
		"  - " + bundle.getString("SchemaDetails") + "\n" +
		"  - " + bundle.getString("ViewPropertyConstraints") + "\n\n" +
		bundle.getString("LockWarning") + "\n",
		"",
		""
	};
	/**
	 * Maps a higher version, as a decimal string, to the lower versions it accepts.
	 */
	final static HashMap developerCompatibilityHashMap;
	final static HashMap serverCompatibilityHashMap;

    static
    {
		//hash maps that represent backwards compatibility
		developerCompatibilityHashMap = new HashMap();
		serverCompatibilityHashMap = new HashMap();

		// With only these entries, differing versions never pass the check: dev 9 and server 7
		// look up {9}, find no 7 and fail, and a dev of 8 has no entry at all.
		developerCompatibilityHashMap.put("9", new int[]{9});
		serverCompatibilityHashMap.put("9", new int[]{9});
    } 

	public VersionInfo(int dev, int server)
	{
		this.dev = dev;
		this.server = server;

		// Must run before getFeatureInfo, which reads only these tables.
		storeFeatureList();
	}

	public String getFeatureInfo()
	{
		String msg = "";
		int i = 0;

		if (dev > server)
		{
			if (isBackwardsCompatible())
			{
				// For dev 9 and server 7 this would add the entries for versions 8 and 9.
				for (i=server+1;i<=dev;i++)
					msg += (String)devInfo.get(String.valueOf(i));

				if (msg != null && msg.length() > 0)
				{
					// The title is added only when some text was collected, so an empty result
					// stays empty.
					if (msg.indexOf(DEV_TITLE) < 0)
						msg = DEV_TITLE + msg;
				}
				return msg;
			}
			else
				msg = bundle.getString("BackwardsCompatiblityNotSupported");
		}
		else
		{
			if (isBackwardsCompatible())
			{
				// When dev equals server the loop runs zero times, and an empty string comes back
				// with no title.
				for (i=dev+1;i<=server;i++)
					msg += (String)serverInfo.get(String.valueOf(i));

				if (msg != null && msg.length() > 0)
				{
					if (msg.indexOf(SVR_TITLE) < 0)
						msg = SVR_TITLE + msg;
				}
				return msg;
			}
			else
				msg = bundle.getString("BackwardsCompatiblityNotSupported");
		}

		return msg;
	}

	private boolean isBackwardsCompatible()
	{
		// Equal versions always count as compatible, whatever the maps hold.
		if (dev == server)
			return true;
		else if (dev > server)
		{
			int[] list = (int[])developerCompatibilityHashMap.get(Integer.toString(dev));
			boolean found = false;
			// versions without an entry are not compatible
			if (list == null)
				return found;
			for (int i=0; i<list.length; i++)
			{
				int value = list[i];
				if (value == server)
				{
					found = true;
					break;
				}
			}
			return found;
		}
		else
		{
			int[] list = (int[])serverCompatibilityHashMap.get(Integer.toString(server));
			boolean found = false;
			// versions without an entry are not compatible
			if (list == null)
				return found;
			for (int i=0; i<list.length; i++)
			{
				int value = list[i];
				if (value == dev)
				{
					found = true;
					break;
				}
			}
			return found;
		}
	}

	private void storeFeatureList()
	{
		// The loop starts at startIndex, which is 0 here, so both tables cover every version up to
		// their own number.
		for (int i=startIndex;i<=dev;i++)
			 devInfo.put(String.valueOf(i),DEV_FEATURE_LIST[i]);

		for (int i=startIndex;i<=server;i++)
			 serverInfo.put(String.valueOf(i),SERVER_FEATURE_LIST[i]);
	}
}
