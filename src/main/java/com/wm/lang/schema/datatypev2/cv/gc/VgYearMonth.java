/*
 * Represents a year and month written with an optional minus, a year of four or more digits, a
 * dash and MM, plus an optional Z or offset. toFieldValues splits the year at the first dash after
 * position 0, rejects year zero, and copies the sign onto the month.
 */
package com.wm.lang.schema.datatypev2.cv.gc;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;
import com.wm.util.Values;

public class VgYearMonth extends CalendarValue {
	static final String strPatterns[] = {
			"(-)?[0-9]*\\d{4}-((0[1-9])|(1[0-2]))(Z)?",
			"(-)?[0-9]*\\d{4}-((0[1-9])|(1[0-2]))((\\+|-)((0[0-9])|(1[0-1])):([0-5][0-9]))?",
			"(-)?[0-9]*\\d{4}-((0[1-9])|(1[0-2]))((\\+|-)(12:00))?"
		};

		PlugableRegex _pattern = PlugableRegex.create(0, strPatterns);

		PlugableRegex getPattern() {
			return _pattern;
		}

		public int getType() {
			return 9;
		}

		Values toFieldValues(String s) throws NSException {
			if (s == null) {
				return null;
			}

			Values fields = new Values();
			// skip a leading sign when looking for the year/month separator
			int indexDe = s.indexOf('-', 1);
			int indexZ = s.indexOf('Z');
			int indexColon = s.indexOf(':');
        	boolean neg = false;
			if (s.startsWith("-")) {
				neg = true;	
			}
			// The year keeps its sign: -2004-05Z has its separator at 5, giving year -2004 and,
			// because neg is set, month -05.
			String year = s.substring(0, indexDe);
			if (Integer.parseInt(year) == 0) {
				throw new NSException(DatatypeMessageBundle.class,
					DatatypeMessageBundle.YEAR_ZERO_NOT_ALLOWED, "");
			}
			fields.put("dateyear", s.substring(0, indexDe));
			if (neg)
				fields.put("dateMonth", "-"+s.substring(indexDe + 1, indexDe + 3));
			else
				fields.put("dateMonth", s.substring(indexDe + 1, indexDe + 3));
			if (indexZ != -1) {
				fields.put("dateIsUTC", "true"); 
          	}
			else if (indexColon != -1) {
				// The zone is the six characters around the colon, so 2004-05+02:00 gives +02:00
				// from positions 7 to 13, while 2004-05Z only sets dateIsUTC.
				fields.put("dateTimeZone", s.substring(indexColon - 3, indexColon + 3));
          	}	
			return fields;
		}
		
		
}
