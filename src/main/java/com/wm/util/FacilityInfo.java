package com.wm.util;

/**
 * What Trace knows of one facility: its printed code, description and product group/component.
 */
class FacilityInfo
{
	String facilityStr;
	String facilityDesc;
	String facilityGroup;
	String facilityComp;

	FacilityInfo(String str, String desc)
	{
		this(str, desc, null, null);
	}

	FacilityInfo(String str, String desc, String group, String comp)
	{
		facilityStr = str;
		facilityDesc = desc;
		facilityGroup = group;
		facilityComp = comp;
	}
}
