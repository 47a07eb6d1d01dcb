/*
 * Represents a recurring day of the month written ---DD with an optional Z or ±hh:mm offset.
 * toFieldValues reads the day and zone from fixed positions that match the layout the patterns
 * accept.
 */
package com.wm.lang.schema.datatypev2.cv.gc;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.util.Values;

public class VgDay extends CalendarValue {
	static final String strPatterns[] = {
			"---(([0][1-9])|([1-2][0-9])|(3[0-1]))(Z)?",
			"---(([0][1-9])|([1-2][0-9])|(3[0-1]))((\\+|-)((0[0-9])|(1[0-1])):([0-5][0-9]))?",
			"---(([0][1-9])|([1-2][0-9])|(3[0-1]))((\\+|-)(12:00))?"
		};

		PlugableRegex _pattern = PlugableRegex.create(0, strPatterns);

		PlugableRegex getPattern() {
			return _pattern;
		}

		public int getType() {
			return 12;
		}

		/**
		 * Example: ---05+02:00 gives dateDay 05 from positions 3 to 5 and dateTimeZone +02:00 from
		 * 5 to 11. ---05Z sets dateIsUTC and stores no zone.
		 */
		Values toFieldValues(String s) throws NSException {
			if (s == null) {
				return null;
			}

			Values fields = new Values();

			String temp = null;
			int indexZ = s.indexOf('Z');
			int indexColon = s.indexOf(':');
			
			temp = s.substring(3, 5);
			fields.put("dateDay", temp);
			
			if (indexZ != -1) {
				fields.put("dateIsUTC", "true");
			}
			else if (indexColon != -1) {
				temp = s.substring(5, 11);
				fields.put("dateTimeZone", temp);
			}	
			return fields;
		}
		
		
}
