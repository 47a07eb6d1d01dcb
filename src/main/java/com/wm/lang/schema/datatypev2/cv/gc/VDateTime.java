/*
 * Date-time type: matches a string against its patterns and splits it by the positions of '-',
 * 'T', ':' and 'Z' into the year, month, day, hour, minute, second and zone fields that
 * CalendarValue validates and compares. Seconds keep any fraction as text.
 */
package com.wm.lang.schema.datatypev2.cv.gc;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;
import com.wm.util.Values;

public class VDateTime  extends CalendarValue {
	/**
	 * The alternatives differ in the zone: optional Z, a required offset with hours 00 to 11, or
	 * an optional ±12:00; seconds allow a fraction, or exactly 60.
	 */
	static final String[] strPatterns=  new String[] { 
				"(-)?[0-9]*\\d{4}-((0[1-9])|(1[0-2]))-((0[1-9]|[1-2][0-9])|(3[0-1]))T(([0-1][0-9])|(2[0-3])):[0-5][0-9]:(([0-5][0-9](\\.[0-9]*)?)|(60))(Z)?",
				"(-)?[0-9]*\\d{4}-((0[1-9])|(1[0-2]))-((0[1-9]|[1-2][0-9])|(3[0-1]))T(([0-1][0-9])|(2[0-3])):[0-5][0-9]:(([0-5][0-9](\\.[0-9]*)?)|(60))((\\+|-)((0[0-9])|(1[0-1])):([0-5][0-9]))",
				"(-)?[0-9]*\\d{4}-((0[1-9])|(1[0-2]))-((0[1-9]|[1-2][0-9])|(3[0-1]))T(([0-1][0-9])|(2[0-3])):[0-5][0-9]:(([0-5][0-9](\\.[0-9]*)?)|(60))((\\+|-)12:00)?", 
    }; 

    PlugableRegex _pattern = PlugableRegex.create(0, 
            strPatterns);
    PlugableRegex getPattern() { 
        return _pattern;
    }
	public int getType() {
		return 6;
	}
	
	Values toFieldValues(String s)  throws NSException 
	{
		if (s == null) return null;
		Values fields = new Values();
		boolean neg=false;
		int indexMinus = s.indexOf('-',1);
		int indexT=s.indexOf('T');
		int indexZ = s.indexOf('Z');  
		int indexColon1 = s.indexOf(':');
		// Each colon search starts after the previous hit; for 2002-10-10T12:00:00.5+05:30 the
		// colons are at 13, 16 and 24, and the third one exists only with an offset.
		int indexColon2 = s.indexOf(':',indexColon1+1);
		int indexColon3 = s.indexOf(':',indexColon2+1);
		if (s.startsWith("-")) {
			neg = true;  
		} 
		// Year zero is rejected; a negative year gives month and day a '-' prefix, and the day
		// runs up to 'T'.
		String year=s.substring(0,indexMinus);
		if (Integer.parseInt(year)==0) {
			throw new NSException(DatatypeMessageBundle.class,
				DatatypeMessageBundle.YEAR_ZERO_NOT_ALLOWED, "");
		} 
		fields.put("dateyear", year);  
		if (neg) {
			fields.put("dateMonth", "-"+s.substring(indexMinus+1,indexMinus+3)); //month                
			fields.put("dateDay",   "-"+s.substring(indexMinus+4,indexT)); //day                     
		} else {
			fields.put("dateMonth", s.substring(indexMinus+1,indexMinus+3)); //month                
			fields.put("dateDay",   s.substring(indexMinus+4,indexT)); //day                     
		}
		fields.put("dateHour",   s.substring(indexT+1,indexColon1)); // hour
		fields.put("dateMinute", s.substring(indexColon1+1,indexColon2)); // minute
		if  (indexZ != -1) {   
			fields.put("dateIsUTC","true");
			// With Z, seconds run up to it and the value is marked UTC rather than given a zone.
			fields.put("dateSecond",s.substring(indexColon2+1,indexZ)); // second
		} else if (indexColon3 != -1) {
			// The zone is the six characters ending three after the third colon, so the example
			// gives seconds 00.5 and zone +05:30.
			fields.put("dateSecond",s.substring(indexColon2+1,indexColon3-3)); // second
			fields.put("dateTimeZone", s.substring(indexColon3-3,indexColon3+3)); 
		} else { 
			// No zone: seconds run to the end of the string.
			fields.put("dateSecond",s.substring(indexColon2+1)); // second
		}  
		return fields;  
	}
}
