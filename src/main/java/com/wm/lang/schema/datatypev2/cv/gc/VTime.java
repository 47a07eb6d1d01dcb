/*
 * Represents a time of day. The three patterns accept hh:mm:ss with an optional fraction, or a
 * second of 60, followed by Z, an offset up to ±11:59, or ±12:00. toFieldValues splits such a
 * string by its colon positions into hour, minute, second and zone fields. main is a driver that
 * parses two times and compares them.
 */
package com.wm.lang.schema.datatypev2.cv.gc;

import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.util.Values;

public class VTime extends CalendarValue {
	static final String strPatterns[] = {
		"(([0-1][0-9])|(2[0-3])):[0-5][0-9]:(([0-5][0-9](\\.[0-9]*)?)|(60))(Z)?",
		"(([0-1][0-9])|(2[0-3])):[0-5][0-9]:(([0-5][0-9](\\.[0-9]*)?)|(60))((\\+|-)((0[0-9])|(1[0-1])):([0-5][0-9]))",
		"(([0-1][0-9])|(2[0-3])):[0-5][0-9]:(([0-5][0-9](\\.[0-9]*)?)|(60))((\\+|-)12:00)?"
	};

	PlugableRegex _pattern = PlugableRegex.create(0, strPatterns);

	PlugableRegex getPattern() {
		return _pattern;
	}

	public int getType() {
		return 7;
	}

	public static void main(String args[]) {
		 String si = "22:23:21";
		 String ss =  "22:23:22";
		 
		 VTime vym = new VTime();
		  try {
			Values vi = vym.toFieldValues(si);
			Values vs = vym.toFieldValues(ss);
						
			// The later time is passed first, and a message is printed only when compareTo returns
			// 1.
			int result = compareTo(vs, vi);
			if (result == 1)
				System.out.println("greaterThan is correct");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hours and minutes come from before the first and second colons. Example: 22:23:21.5+05:30
	 * has colons at 2, 5 and 13, giving second 21.5 from positions 6 to 10 and zone +05:30 from 10
	 * to 16. With neither Z nor a third colon, the rest of the string is the second.
	 */
	Values toFieldValues(String s) {
		if (s == null) {
			return null;
		}
	
		Values fields = new Values();
		
		int indexZ = s.indexOf('Z');
		int indexColon1 = s.indexOf(':');
		int indexColon2 = s.indexOf(':', indexColon1 + 1);
		int indexColon3 = s.indexOf(':', indexColon2 + 1);
		
		
		fields.put("dateHour", s.substring(0, indexColon1));
		fields.put("dateMinute", s.substring(indexColon1 + 1, indexColon2));
		if (indexZ != -1) {
			fields.put("dateIsUTC", "true");
			fields.put("dateSecond", s.substring(indexColon2 + 1, indexZ));
		}
		else if (indexColon3 != -1 ) {
			// a third colon belongs to a "+hh:mm" time zone offset
			fields.put("dateSecond", s.substring(indexColon2 + 1, indexColon3 - 3));
			fields.put("dateTimeZone", s.substring(indexColon3 - 3, indexColon3 + 3));
		} 
		else {
			fields.put("dateSecond", s.substring(indexColon2 + 1));
		}
		
		return fields;
	}
	
}
