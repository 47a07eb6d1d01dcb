/*
 * Turns a tag, possibly written prefix:local, into a QName. In SOAP RPC style the whole tag goes
 * to NCName.encode with no namespace; otherwise the prefix is dropped, a prefix requires a
 * namespace name, and the local part must pass NCName.validate.
 */
package com.wm.util;

import com.wm.util.resources.UtilExceptionBundle;

public 	class	QNameComposer				{

public static final QName
compose(String tag, String namespaceName, boolean useSoapRPCStyle)
	throws LocalizedException
	{
		if (useSoapRPCStyle)
			{
				// The colon is not split off here; the whole tag, prefix included, is handed to
				// the encoder.
				return QName.create(null, NCName.encode(tag));
			}

		String localName = tag;

		int indexOfColon = tag.indexOf(QNameComposer.COLON);
		String prefix = null;

		if (indexOfColon > -1) //there is a colon
			{
				prefix = tag.substring(0, indexOfColon);
				// A tag ending in a colon, such as "oag:", leaves an empty local name for the
				// checks below.
				if (indexOfColon + 1 < tag.length())
					localName = tag.substring(indexOfColon + 1);
				else
					localName = "";
			}

		// The prefix is never looked up; it only requires that some namespace name was supplied.
		if ((namespaceName == null) && (prefix != null))
			{
				throw new LocalizedException(UtilExceptionBundle.class, UtilExceptionBundle.PREFIX_WO_NAMESPACE, null, tag);
			}
		else if (! NCName.validate(localName)) //malformed name
			{
				throw new LocalizedException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_NC_NAME, null, tag);
			}

		return QName.create(namespaceName, localName);
	}

	static final char COLON = ':';

	public static void
	main(String[] args)
		{
			test("oag:po", "http://www.oag.org/", true);
			test("oag:po", "http://www.oag.org/", false);

			test("oag:", "http://www.oag.org/", true);
			test("oag:", "http://www.oag.org/", false);

			test("oag:po", null, true);
			test("oag:po", null, false);

			test("oag:59", "http://www.oag.org/", true);
			test("oag:59", "http://www.oag.org/", false);

			test("oag:5<", "http://www.oag.org/", true);
			test("oag:5<", "http://www.oag.org/", false);

		}
	private static void
	test(String tag, String namespaceName, boolean useSoapRPCStyle)
		{
			try
				{
					QName q = compose(tag, namespaceName, useSoapRPCStyle);
					System.out.println("tag="+tag + "; namespaceName="+namespaceName+"; useSoapRPCStyle="+useSoapRPCStyle +"; QName="+q.toDisplayString());
				}
			catch (Exception ex)
				{
					ex.printStackTrace();
				}
		}

}
