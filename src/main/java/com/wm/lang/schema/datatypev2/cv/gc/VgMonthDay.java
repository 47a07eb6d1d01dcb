/*
 * Represents a recurring month and day written --MM-DD with an optional Z or offset. toFieldValues
 * slices fixed positions into month, day and zone fields. main is a driver that parses two values
 * and compares them.
 */
package com.wm.lang.schema.datatypev2.cv.gc;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.util.Values;

public class VgMonthDay extends CalendarValue {
	static final String strPatterns[] = {
			"--((0[1-9])|(1[0-2]))-(([0][1-9])|([1-2][0-9])|(3[0-1]))(Z)?",
			"--((0[1-9])|(1[0-2]))-(([0][1-9])|([1-2][0-9])|(3[0-1]))((\\+|-)((0[0-9])|(1[0-1])):([0-5][0-9]))?",
			"--((0[1-9])|(1[0-2]))-(([0][1-9])|([1-2][0-9])|(3[0-1]))((\\+|-)(12:00))?"
		};

		PlugableRegex _pattern = PlugableRegex.create(0, strPatterns);

		PlugableRegex getPattern() {
			return _pattern;
		}

		public int getType() {
			return 11;
		}

		public static void main(String args[]) {
			 String me = "--10-23Z";
			 String instance =  "--10-23-01:00";
			 
			 VgMonthDay vym = new VgMonthDay();
			  try {
				Values vi = vym.toFieldValues(instance);
				Values vs = vym.toFieldValues(me);
							
				// The UTC value is passed first, against one an hour behind UTC, and a message is
				// printed only when compareTo returns 1.
				int result = compareTo(vs, vi);
				if (result == 1)
					System.out.println("greaterThan is correct");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Example: --10-23-01:00 gives month 10 from positions 2 to 4, day 23 from 5 to 7 and zone
		 * -01:00 from 7 to 13. The colon, not a dash, signals an offset, since dashes also
		 * separate month and day.
		 */
		Values toFieldValues(String s) throws NSException {
			if (s == null) {
				return null;
			}

			Values fields = new Values();

			String temp = null;
			int indexZ = s.indexOf('Z');
			int indexColon = s.indexOf(':');
			
			temp = s.substring(2, 4);
			fields.put("dateMonth", temp);
		
			temp = s.substring(5, 7);
			fields.put("dateDay", temp);
			
			if (indexZ != -1) {
				fields.put("dateIsUTC", "true");
			}
			else if (indexColon != -1) {
				temp = s.substring(7, 13);
				fields.put("dateTimeZone", temp);
			}	
			return fields;
		}

}
