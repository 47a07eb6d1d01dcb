/*
 * Represents a duration value. toFieldValues splits a string such as P1Y2M3DT4H5M6S into named
 * string fields. Each comparison method parses its argument the same way and adds both that result
 * and the inherited _value to each of four reference date-times from getStandardDateTime. It then
 * compares the two sums with compareTo. A relation holds only if it holds from every reference
 * date-time, so two durations can be neither equal, greater nor less. Comparisons return false
 * instead of throwing when either side is null or parsing fails.
 */
package com.wm.lang.schema.datatypev2.cv.gc;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;
import com.wm.util.Values;

public class VDuration extends CalendarValue {
    /**
     * One pattern covers the whole form: an optional minus, P, optional year, month and day parts,
     * then an optional T section with hours, minutes and seconds. Every digit run may be empty, so
     * bare P or P1YT also match here; toFieldValues rejects those.
     */
    static final String strPatterns[] = {
        "(-)?P([0-9]*Y)?([0-9]*M)?([0-9]*D)?(T([0-9]*H)?([0-9]*M)?([0-9]*([0-9]\\.[0-9][0-9]*)?S)?)?"};

	PlugableRegex _pattern = PlugableRegex.create(0, strPatterns);
	
	public boolean equals(CanonicalValue cValue) {
		if (cValue == null || _value == null || cValue.toString() == null) {
			return false;

		}
		else
		try {
			// The argument is reparsed from its string form, so any CanonicalValue whose toString
			// is a duration string can be compared.
			Values value = this.toFieldValues(cValue.toString()); 
		   // both durations must compare equal when added to every reference date-time
		   Values[] vArray = getStandardDateTime();
		   for (int i = 0; i< vArray.length; i++) {
               Values addedValue
                        = addDurationToDateTime(vArray[i], value );
			    Values added_Value
       					= addDurationToDateTime(vArray[i], _value );
			    // The sum for this value is passed first, so a result of 0 at every reference is
			    // needed for equality.
			    int compareResult= compareTo(added_Value, addedValue);
			    if (compareResult!=0)
			    	return false;	        
		   }		
		   return true;
		} 
		
		catch (NSException e) {
			System.out.println("exception in vDuraion: "+e.toString());
			
			return false;
		}
	}
	
	PlugableRegex getPattern() {
		return _pattern;
	}
	
	/**
	 * The reference date-times are built fresh on each call. They span the leap year 1996 and the
	 * common year 1903, and start on the first of February, March, July and September, so
	 * durations that mix months and days are added across different month lengths. If a parse
	 * throws, the stack trace is printed and that entry and the later ones stay null.
	 */
	Values[] getStandardDateTime() {
        Values[] vArray = new Values[4];
        VDateTime dt = new VDateTime();
        try {
            vArray[0] = dt.toFieldValues("1996-09-01T00:00:00Z");
            vArray[1] = dt.toFieldValues("1996-02-01T00:00:00Z");
            vArray[2] = dt.toFieldValues("1903-03-01T00:00:00Z");
            vArray[3] = dt.toFieldValues("1903-07-01T00:00:00Z");

		} catch (NSException e) {
			e.printStackTrace();
		}
        return vArray;
	}	

	public int getType() {
		return 5;
	}
	
	/**
	 * compareTo must return exactly 1 from every reference. Any other result, including a mix of 1
	 * and -1, yields false, as does any exception.
	 */
	public boolean greaterThan(CanonicalValue cValue) {
		if (cValue == null || _value == null || cValue.toString() == null) {
			return false;

		}
		else
		try {
			Values value = this.toFieldValues(cValue.toString()); 
			
			Values[] vArray=getStandardDateTime();
			for (int i = 0; i< vArray.length; i++) {
				Values added = addDurationToDateTime(vArray[i], value);
				Values addedi = addDurationToDateTime(vArray[i], _value);
				if (compareTo(addedi, added)!= 1)
					return false;
			} 
			return true;
		} 
		
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each reference must give 1 or 0, so a mix of equal and greater results still passes.
	 */
	public boolean greaterThanOrEqualTo(CanonicalValue cValue) {
		if (cValue == null || _value == null || cValue.toString() == null) {
			return false;

		}
		else
		try {
			Values value = this.toFieldValues(cValue.toString()); 
			int compareResult = -2;
			Values[] vArray=getStandardDateTime();
			for (int i = 0; i< vArray.length; i++) {
				Values added = addDurationToDateTime(vArray[i], value);
				Values addedi = addDurationToDateTime(vArray[i], _value);
				compareResult= compareTo(addedi, added);
				if (compareResult != 1 && compareResult !=0)
					return false;
			} 
			return true;
		} 
		
		catch (NSException e) {
			return false;
		}
	}
	
	/**
	 * Each reference must give exactly -1, the mirror of greaterThan.
	 */
	public boolean lessThan(CanonicalValue cValue) {
		if (cValue == null || _value == null || cValue.toString() == null) {
			return false;

		}
		else
		try {
			Values value = this.toFieldValues(cValue.toString()); 
			Values[] vArray=getStandardDateTime();
			for (int i = 0; i< vArray.length; i++) {
				Values added = addDurationToDateTime(vArray[i], value);
				Values addedi = addDurationToDateTime(vArray[i], _value);
				if (compareTo(addedi, added)!= -1)
					return false;
			} 
			return true;
		} 
		
		catch (NSException e) {
			return false;
		}
	}

	/**
	 * Each reference must give -1 or 0.
	 */
	public boolean lessThanOrEqualTo(CanonicalValue cValue) {
		if (cValue == null || _value == null || cValue.toString() == null) {
			return false;

		}
		else
		try {
			Values value = this.toFieldValues(cValue.toString()); 
			int compareResult = -2;
			Values[] vArray=getStandardDateTime();
			for (int i = 0; i< vArray.length; i++) {
				Values added = addDurationToDateTime(vArray[i], value);
				Values addedi = addDurationToDateTime(vArray[i], _value);
				compareResult= compareTo(addedi, added);
				if (compareResult != -1 && compareResult !=0)
					return false;
			} 
			return true;
		} 
		
		catch (NSException e) {
			return false;
		}
	}

	/**
	 * Each designator letter is found by its first occurrence, and the digits are taken between it
	 * and the nearest preceding present designator, or P or T. Absent parts are simply not put.
	 * Example: in P1Y2M3DT4H5M6S, Y is at 2, the month M at 4, D at 6, T at 7, H at 9, the minute
	 * M at 11 and S at 13, giving year 1, month 2, day 3, hour 4, minute 5 and second 6.
	 */
	Values toFieldValues(String s) throws NSException {
		boolean neg = false;
		int indexP = s.indexOf('P');
		int indexY = s.indexOf('Y');
		int indexD = s.indexOf('D');
		int indexH = s.indexOf('H');
		int indexS = s.indexOf('S');
		int indexT = s.indexOf('T');
		int indexM = -1;
		int indexMin = -1;
		int tempIndex = -1;
		String temp = null;

		if (s == null) {
			return null;
		}
		// A trailing P or T means a designator with no part after it, such as P or P1YT, which the
		// pattern alone would accept.
		if (s.endsWith("T") || s.endsWith("P")) {
			throw new NSException(DatatypeMessageBundle.class,
				DatatypeMessageBundle.NOT_MATCH_PATTERN_MSG, "");
		}
		// an 'M' before 'T' is months, one after 'T' is minutes
		if (indexT == -1) {
			indexM = s.indexOf('M');
		} else {
			indexMin = s.indexOf('M', indexT);
			tempIndex = s.indexOf('M');
			if (tempIndex < indexT) {
				indexM = tempIndex;	
			}
				
		}

		Values fields = new Values();
		
		// The sign is not stored as its own field; it is prefixed to every field, so -P1Y2M yields
		// dateyear -1 and dateMonth -2.
		if (s.startsWith("-")) {
			neg = true;
		}
		if (indexY != -1) {
			temp = s.substring(indexP + 1, indexY);
			if (neg)
				temp = '-' +temp;
			fields.put("dateyear", temp);
		}
		if (indexM != -1) {
			if (indexY != -1) {
				temp = s.substring(indexY + 1, indexM);
				if (neg)
					temp = '-' +temp;
				fields.put("dateMonth", temp);
			}
			else {
				temp = s.substring(indexP + 1, indexM);
				if (neg)
					temp = '-' +temp;
				fields.put("dateMonth", temp);
			}	
		}
		// The day digits start after whichever of month, year or P is present, checked in that
		// order.
		if (indexD != -1) {
			if (indexM != - 1) {
				temp = s.substring(indexM + 1, indexD);
				if (neg)
					temp = '-' +temp;
				fields.put("dateDay", temp);
			}
			else if (indexY != -1) {
				temp = s.substring(indexY + 1, indexD);
				if (neg)
					temp = '-' +temp;
				fields.put("dateDay", temp);
			}
			else {
				temp = s.substring(indexP + 1, indexD);
				if (neg)
					temp = '-' +temp;
				fields.put("dateDay", temp);
			}
		}
		
		if (indexH != -1) {
			temp = s.substring(indexT + 1, indexH);
			if (neg)
				temp = '-' +temp;
			fields.put("dateHour", temp);
		}
		if (indexMin != -1) {
			if (indexH != -1) {
				temp = s.substring(indexH + 1, indexMin);
				if (neg)
					temp = '-' +temp;
				fields.put("dateMinute", temp);
			}
			else {
				temp = s.substring(indexT + 1, indexMin);
				if (neg)
					temp = '-' +temp;
				fields.put("dateMinute", temp);
			}		
		}
		// Seconds may carry a fraction such as 6.5, kept as text. They start after minutes, hours
		// or T, checked in that order.
		if (indexS != -1) {
			if (indexMin != -1) {
				temp =  s.substring(indexMin + 1, indexS);
				if (neg)
					temp = '-' +temp;
				fields.put("dateSecond", temp);
			}
			else if (indexH != -1) {
				temp =	s.substring(indexH + 1, indexS);
				if (neg)
					temp = '-' +temp;
				fields.put("dateSecond", temp);
			}
			else {
				temp =	s.substring(indexT + 1, indexS);
				if (neg)
					temp = '-' +temp;
				fields.put("dateSecond", temp);
			}
		}
		return fields;
	}		
}
