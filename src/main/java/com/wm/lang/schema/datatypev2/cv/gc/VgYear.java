/*
 * Represents a year with an optional minus, four or more digits and an optional Z or offset.
 * toFieldValues splits off the zone, rejects year zero with an NSException, and stores the signed
 * year under dateyear.
 */
package com.wm.lang.schema.datatypev2.cv.gc;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;
import com.wm.util.Values;

public class VgYear extends CalendarValue {
	static final String strPatterns[] = {
		"(-)?[0-9]*\\d{4}(Z)?",
		"(-)?[0-9]*\\d{4}((\\+|-)((0[0-9])|(1[0-1])):([0-5][0-9]))?",
		"(-)?[0-9]*\\d{4}((\\+|-)(12:00))?"
	};

	PlugableRegex _pattern = PlugableRegex.create(0, strPatterns);

	PlugableRegex getPattern() {
		return _pattern;
	}

	public int getType() {
		return 10;
	}


	Values toFieldValues(String s) throws NSException {
		if (s == null) {
			return null;
		}
			Values fields = new Values();
        	int indexZ = s.indexOf('Z');
			int indexColon = s.indexOf(':');
        	boolean neg = false;
        	String temp = null;
			String year = null;
        	if (s.startsWith("-")) {
				neg = true;
        		temp = s.substring(1);
        	}
			else
				temp = s;
			// indexZ and indexColon are positions in s, temp lacks the leading sign
			int signLength = neg ? 1 : 0;
			// Example: -2004Z is stripped to 2004Z with Z at 5 in s, so the year is temp from 0 to
			// 4, 2004, stored as -2004.
			if (indexZ != -1) {
         		fields.put("dateIsUTC", "true"); 
             	year = temp.substring(0, indexZ - signLength);
				if (Integer.parseInt(year) == 0) {
					throw new NSException(DatatypeMessageBundle.class,
						DatatypeMessageBundle.YEAR_ZERO_NOT_ALLOWED, "");
				}
				if (neg)
					fields.put("dateyear", "-" + year);
				else
					fields.put("dateyear", year);
          	}
        	else if (indexColon != -1) {
             	// Example: 2004+05:00 has its colon at 7, so the year ends at 4 and the zone is s
             	// from 4 to 10. A leading minus shifts both by one, which signLength removes for
             	// temp.
             	year = temp.substring(0, indexColon - 3 - signLength);
				if (Integer.parseInt(year) == 0) {
					throw new NSException(DatatypeMessageBundle.class,
						DatatypeMessageBundle.YEAR_ZERO_NOT_ALLOWED, "");
				}
				if (neg)
					fields.put("dateyear", "-" + year);
				else
					fields.put("dateyear", year);
            	fields.put("dateTimeZone", s.substring(indexColon - 3, indexColon + 3));
          	}
        	else  {
				// With no zone, the whole string is parsed with its sign, so -0000 is rejected
				// too. Years beyond the int range make parseInt throw NumberFormatException rather
				// than NSException.
				if (Integer.parseInt(s) == 0) {
					throw new NSException(DatatypeMessageBundle.class,
						DatatypeMessageBundle.YEAR_ZERO_NOT_ALLOWED, "");
				}
				fields.put("dateyear", s);
			}
		return fields;
	}
}
