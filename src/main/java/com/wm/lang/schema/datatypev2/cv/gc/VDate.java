/*
 * Date type: accepts a year of four or more digits with an optional leading minus, then month, day
 * and an optional zone, and splits the string by character positions into the field map that
 * CalendarValue validates and compares.
 */
package com.wm.lang.schema.datatypev2.cv.gc;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;
import com.wm.util.Values;

public class VDate extends CalendarValue {
	/**
	 * The alternatives differ only in the zone: optional Z, optional offset with hours 00 to 11,
	 * or optional ±12:00.
	 */
	static final String[] strPatterns= new String[]{
				"(-)?[0-9]*\\d{4}-((0[1-9])|(1[0-2]))-(([0][1-9])|([1-2][0-9])|(3[0-1]))(Z)?",
				"(-)?[0-9]*\\d{4}-((0[1-9])|(1[0-2]))-(([0][1-9])|([1-2][0-9])|(3[0-1]))((\\+|-)((0[0-9])|(1[0-1])):([0-5][0-9]))?",
				"(-)?[0-9]*\\d{4}-((0[1-9])|(1[0-2]))-(([0][1-9])|([1-2][0-9])|(3[0-1]))((\\+|-)(12:00))?",
	}; 
    PlugableRegex _pattern = PlugableRegex.create(0, 
            strPatterns);
    PlugableRegex getPattern() { 
        return _pattern;
    }
	public int getType() {
		return 8;
	}
	
	/**
	 * Searching for '-' from index 1 skips a leading sign, so the first hit ends the year. For
	 * 2002-10-10+05:30 the zone is the six characters around the colon, +05:30. Year zero is
	 * rejected, and a negative year such as -0044-03-15 stores month -03 and day -15.
	 */
	Values toFieldValues(String s)  throws NSException {
		if (s == null) return null;
		Values fields = new Values(); 
		int indexDe = s.indexOf('-',1);  
		int indexZ  = s.indexOf('Z');  
		int indexColon = s.indexOf(':');
		
		boolean neg = false;
		if (s.startsWith("-")) {  
			neg = true; 
		} 
		String year=s.substring(0,indexDe);
		if (Integer.parseInt(year)==0) {
			throw new NSException(
					DatatypeMessageBundle.class,
						DatatypeMessageBundle.YEAR_ZERO_NOT_ALLOWED, "");
		} 
		fields.put("dateyear", s.substring(0,indexDe));
		if (neg) {
			fields.put("dateMonth", "-"+s.substring(indexDe+1,indexDe+3)); //month
			fields.put("dateDay",   "-"+s.substring(indexDe+4,indexDe+6)); //day
		} else {
			fields.put("dateMonth", s.substring(indexDe+1,indexDe+3)); //month
			fields.put("dateDay",   s.substring(indexDe+4,indexDe+6)); //day
		}
		if (indexZ != -1) {
			fields.put("dateIsUTC","true");
		} else if (indexColon != -1) {
			fields.put("dateTimeZone", s.substring(indexColon-3,indexColon+3));
		}
		return fields;  
	}  
}
