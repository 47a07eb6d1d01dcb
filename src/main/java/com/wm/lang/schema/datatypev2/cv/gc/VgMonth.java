/*
 * Represents a recurring month written --MM with an optional Z or offset, sliced by fixed
 * positions into month and zone fields.
 */
package com.wm.lang.schema.datatypev2.cv.gc;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.util.Values;

public class VgMonth extends CalendarValue {
	static final String strPatterns[] = {
		"--((0[1-9])|(1[0-2]))(Z)?",
        "--((0[1-9])|(1[0-2]))((\\+|-)((0[0-9])|(1[0-1])):([0-5][0-9]))?",
		"--((0[1-9])|(1[0-2]))((\\+|-)(12:00))?"
	};

	PlugableRegex _pattern = PlugableRegex.create(0, strPatterns);

	PlugableRegex getPattern() {
		return _pattern;
	}

	public int getType() {
		return 13;
	}

	/**
	 * Example: --12-05:00 gives dateMonth 12 from positions 2 to 4 and dateTimeZone -05:00 from 4
	 * to 10. With Z, only dateIsUTC is added.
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
		
		if (indexZ != -1) {
			fields.put("dateIsUTC", "true");
		}
		else if (indexColon != -1) {
			temp = s.substring(4, 10);
			fields.put("dateTimeZone", temp);
		}	
		return fields;
	}
}
