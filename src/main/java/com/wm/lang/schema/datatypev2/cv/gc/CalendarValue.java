/*
 * Base for date-like values that keeps a parsed field map (year through second, zone, UTC flag)
 * beside the accepted lexical string. setCanonicalValue checks the subclass pattern, parses with
 * the subclass parser, checks the day against the month, and only then stores the string. The
 * ordering methods parse the other operand's string with the same parser and move zoned values to
 * UTC by adding the negated offset as a duration. They then compare field by field. When one side
 * is UTC and the other has no zone, the other is tried at the extreme offsets; if that decides
 * nothing, the result is INDETERMINATE.
 */
package com.wm.lang.schema.datatypev2.cv.gc;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.Datatype2Keys;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.schema.datatypev2.resources.DatatypeMessageBundle;
import com.wm.util.Values;

import java.util.GregorianCalendar;

public abstract class CalendarValue extends CanonicalValue implements Datatype2Keys {
	Values      _value  = null;
	/**
	 * Set only after a string passes both the pattern and the day check; returned by toString and
	 * re-parsed when this value is the other operand of a comparison.
	 */
	String      _lexRep = null;
	/**
	 * Default when reading dateyear, so addDurationToDateTime can tell a missing year from year
	 * zero.
	 */
	static final int NOT_A_YEAR = -5000;
	/**
	 * Code returned by compareTo and fieldCompare when no order can be decided; the public
	 * comparison methods test only for -1, 0 or 1, so all of them give false on it.
	 */
	static final int INDETERMINATE =5000; 
	/**
	 * Order of significance for fieldCompare; index 5, seconds, is compared as a decimal.
	 */
	static final String[] fieldKeys = new String[] {"dateyear","dateMonth","dateDay","dateHour",
	                                          "dateMinute", "dateSecond"};
	private static final GregorianCalendar calendar= new GregorianCalendar();
	abstract Values toFieldValues(String s) throws NSException ;
	abstract PlugableRegex getPattern();
	/**
	 * Indexed by month number; index 0 is unused and -1 marks February, whose limit isValid works
	 * out from the year.
	 */
	private static final int[] monthToMaxDays= {0, 31, -1, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 }; 
	/**
	 * Adds from seconds upward, carrying each overflow into the next larger field; months are done
	 * first because the day limit depends on the result month. Missing start fields count as month
	 * 1, year 0 and zero elsewhere, and fields missing from dateTime are left out of the result.
	 */
	static Values addDurationToDateTime(Values dateTime, Values duration) {
		boolean hasMonth=false,hasYear=false,hasZone=false,hasSeconds=false,hasMinutes=false,hasHours=false,hasDays=false;
		boolean isUTC=false;

		int sMonth = dateTime.getInt("dateMonth", -1);
		if (sMonth != -1) {
			hasMonth=true;
		} else {
			sMonth = 1;
		}

		int dMonth = duration.getInt("dateMonth", 0);

		// Range 1..12: December plus one month gives 13, which modulo turns into 1 while fQuotient
		// carries 1 into the year.
		double dValue=modulo(sMonth+dMonth,1,13);
		Double d=new Double(dValue);
		int eMonth = d.intValue();

		int carry = fQuotient(sMonth+dMonth,1,13);

		int sYear = dateTime.getInt("dateyear", NOT_A_YEAR);
		int dYear = duration.getInt("dateyear", 0);
		if (sYear != NOT_A_YEAR) {
			hasYear = true;
		} else {
			sYear = 0;
		}
		int eYear = sYear + dYear + carry;
		String eZone = dateTime.getString("dateTimeZone");
		String t;
		double sSecond=0;
		t = dateTime.getString("dateSecond");
		if (t != null) {
			try {

				Double dd=new Double(t);
				sSecond=dd.doubleValue();
				hasSeconds = true;
			} catch (Exception e) {

			}
		}
		t = duration.getString("dateSecond");
		double dSecond=0;
		if (t != null) {
			try {

				Double dd=new Double(t);
				dSecond=dd.doubleValue();
			} catch (Exception e) {

			}
		}

		double eSecond;
		double temp=0;
		temp=sSecond+dSecond;
		// Floor-based, so negative sums wrap: -5 seconds gives 55 with a carry of -1.
		eSecond = modulo(temp,60); 
		carry = fQuotient(temp,60);

		int sMinute = dateTime.getInt("dateMinute", -1);
		if (sMinute != -1) {
			hasMinutes = true;
		} else {
			sMinute = 0;
		}
		int dMinute = duration.getInt("dateMinute", 0);

		temp = sMinute + dMinute+carry;
		int eMinute = new Double(modulo(temp, 60)).intValue();
		carry = fQuotient(temp,60);
		int sHour = dateTime.getInt("dateHour", -1);
		if (sHour != -1) {
			hasHours = true;
		} else {
			sHour = 0;
		}
		int dHour = duration.getInt("dateHour", 0);
		temp = sHour + dHour+carry;
		int eHour = new Double(modulo(temp,24)).intValue(); 
		carry = fQuotient(temp,24);
		int sDay = dateTime.getInt("dateDay", -1);
		if (sDay != -1) {
			hasDays = true;
		} else {
			sDay = 0;
		}
		int dDay = duration.getInt("dateDay", 0);
		int maxDay=maxDayInMonthFor(eYear,eMonth),
		nMaxDay=maxDayInMonthFor(eYear,eMonth-1);
		int tempDays=-1;
		// The start day is first pinned into the result month, so January 31 plus one month lands
		// on the last day of February.
		if (sDay>maxDay) {
			tempDays=maxDay;
		} else if (sDay<1) {
			tempDays=1;
		} else
			tempDays=sDay;
		temp = tempDays + dDay+carry;

		int eDay=new Double(temp).intValue();
		// Moves a whole month at a time until the day fits, e.g. day 32 in a 31-day month becomes
		// day 1 of the next month, with the year carried through fQuotient.
		while ((eDay < 1) || (eDay > maxDay)) {
			if (eDay < 1) {
				eDay = eDay + nMaxDay;
				carry = -1;
			} else {
				eDay = eDay - maxDay;
				carry = 1;
			}
			temp = eMonth + carry;
			eMonth = new Double(modulo(temp,1,13)).intValue();
			eYear = eYear + fQuotient(temp,1,13);
			maxDay  = maxDayInMonthFor(eYear, eMonth);
			nMaxDay = maxDayInMonthFor(eYear, eMonth-1);
		}
		Values finalDateTime = new Values();
		if (hasYear)
			finalDateTime.put("dateyear",eYear);
		if (hasMonth)
			finalDateTime.put("dateMonth",  eMonth);
		if (hasDays)
			finalDateTime.put("dateDay",    eDay);
		if (hasHours)
			finalDateTime.put("dateHour",   eHour);
		if (hasMinutes)
			finalDateTime.put("dateMinute", eMinute); 
		if (hasSeconds ) { 
			finalDateTime.put("dateSecond",Double.toString(eSecond));
		}
		if (hasZone)
			finalDateTime.put("dateTimeZone",eZone);
		return finalDateTime;
	}

	public boolean checkPattern(String s) throws NSException {
		PlugableRegex pattern=getPattern();
		if (pattern != null) {
			return pattern.match(s);
		} else
			return false;
	}
	/**
	 * Works on clones because normalize removes the zone key from the map it is given. With
	 * exactly one UTC side, the other is tried at -14:00 (its latest instant) and +14:00 (its
	 * earliest): the UTC side is greater if it follows the latest, smaller if it precedes the
	 * earliest, otherwise INDETERMINATE.
	 */
	protected static int  compareTo(Values a,Values b) throws NSException{
		Values p=(Values)a.clone();
		Values q=(Values)b.clone();

		try {
			p=normalize(p);
			q=normalize(q);
		} catch (NSException e)  {

			throw new NSException(e.toString());
		}

		boolean p_is_utc=p.getBoolean("dateIsUTC");
		boolean q_is_utc=q.getBoolean("dateIsUTC");

		if ((p_is_utc && q_is_utc) || (!p_is_utc && !q_is_utc)) 
			return fieldCompare(p,q);		  
		else if (p_is_utc && !q_is_utc) {
			int j=0;
			Values qClone=q;
			qClone.put("dateTimeZone", "-14:00");
			qClone=CalendarValue.normalize(qClone);
			j=fieldCompare(p,qClone);
			if (j==1)
				return j; 
			else {
				qClone=(Values)q.clone();
				qClone.put("dateTimeZone", "14:00");
				qClone=CalendarValue.normalize(qClone);
				j=fieldCompare(p,qClone);
				if (j==-1)
					return j; 
			}
			return INDETERMINATE;
		}
		else if (!p_is_utc && q_is_utc) {
			Values pClone=p;
			int j=0;
			pClone.put("dateTimeZone", "-14:00");
			pClone=CalendarValue.normalize(pClone);
			j=fieldCompare(pClone,q);
			if (j==-1)
				return j; 
			else {
				pClone=(Values)p.clone();
				pClone.put("dateTimeZone", "14:00");
				pClone=CalendarValue.normalize(pClone);
				j=fieldCompare(pClone,q);
				if (j==1)
					return j; 
			}
			return INDETERMINATE;
		}
		return INDETERMINATE;
	}
	/**
	 * Parses the other operand's string with this subclass's parser so both maps share one layout;
	 * null operands, a parse failure or an undecided order all give false.
	 */
	public boolean equals(CanonicalValue cValue) {         
		if (cValue == null || _value==null || cValue.toString()==null) return false;
		Values value=null;
		try {
			value=toFieldValues(cValue.toString());
			if (compareTo(_value,value) == 0) {
				return true;
			}
		} catch (NSException e) {
			return false;
		}
		return false;
	}

	private static int fQuotient(double a, double b) {
		Double d = new Double(Math.floor(a/b));
		return d.intValue();
	}
	/**
	 * Shifts by low before dividing, so fQuotient(13,1,13) is floor(12/12), which is 1.
	 */
	private static int fQuotient(double a, double low,double high) {
		double l=low;
		double h=high;
		if (l > h) { 
			l=high;
			h=low;
		}
		return fQuotient(a-l, h - l);
	}
	/**
	 * A field missing on just one side makes the values incomparable; missing on both, it is
	 * skipped. Seconds that do not parse as a number raise NSException.
	 */
	private static int  fieldCompare(Values p,Values q) throws NSException {
		for (int i=0;i<fieldKeys.length;i++) {
			if (p.get(fieldKeys[i])==null &&  q.get(fieldKeys[i])==null) 
				continue;
			else if (p.get(fieldKeys[i])==null && q.get(fieldKeys[i])!=null)  {
				return INDETERMINATE;
			}
			else if (p.get(fieldKeys[i])!=null && q.get(fieldKeys[i])==null)  {
				return INDETERMINATE;
			}
			else {// both p,q not null
				if (i!=5) {
					if ((p.getInt(fieldKeys[i])-q.getInt(fieldKeys[i]))<0)
						return -1;
					else if ((p.getInt(fieldKeys[i])-q.getInt(fieldKeys[i]))>0)
						return 1;
				} else {
					Double d=null;
					try {
						d=new Double(p.getString(fieldKeys[i]));
						double dp=d.doubleValue();
						d=new Double(q.getString(fieldKeys[i]));
						double dq=d.doubleValue();
						if ((dp-dq) > 0) 
							return 1;
						else if ((dp-dq) < 0) 
							return -1;
						else 
							continue;
					} catch (Exception e) {
						throw new NSException(e.toString());
					}
				}
			}
		}
		return 0;
	}
	/**
	 * True only for a result of 1; any exception from parsing or comparing gives false.
	 */
	public boolean greaterThan(CanonicalValue cValue) {
		if (cValue == null || _value==null || cValue.toString()==null) return false;
		Values value=null;
		try {
			value=toFieldValues(cValue.toString());
			if (compareTo(_value,value) == 1) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	public boolean greaterThanOrEqualTo(CanonicalValue cValue) {
		if (cValue == null || _value==null || cValue.toString()==null) return false;
		Values value=null;
		try {
			value=toFieldValues(cValue.toString());

			int result=compareTo(_value,value);
			if ((result == 1) || (result==0) ) {
				return true;
			}
		} catch (NSException e) {
			return false;
		}
		return false;
	}
	/**
	 * Month M outside 1..12 is folded into range with the year adjusted, so M of 0 in year Y is
	 * December of Y-1.
	 */
	private static int maxDayInMonthFor(int Y, int M)  {
		// it would be good to provide error checking, but OK

		double lM=modulo(M,1,13);
		int Y1 = Y + fQuotient(M,1,13);
		if ((lM==1) || (lM==3) || (lM==5) || (lM==7) || (lM==8) || (lM==10) || (lM==12))
			return 31;
		else if ((lM==4) || (lM==6) || (lM==9) || (lM==11))
			return 30;
		else if ((lM == 2 && modulo(Y1,400) == 0) || (modulo(Y1, 100) != 0 && (modulo(Y1, 4) == 0)))
			return 29;
		else
			return 28; 
	}
	/**
	 * Floor-based remainder, in [0,b) for positive b: modulo(-30,60) is -30 - (-1*60) = 30.
	 */
	private static double modulo(double a, double b) {
		return a-fQuotient(a,b)*b;
	}
	/**
	 * Result lies in low..high-1: modulo(13,1,13) is modulo(12,12)+1, which is 1.
	 */
	private static double modulo(double a, double low,double high) {
		double l=low;
		double h=high;
		if (l > h) { 
			l=high;
			h=low;
		}
		return modulo(a-l, h-l)+l;
	}

	/**
	 * Passes when month or day is missing. Signs are dropped because negative-year parsing
	 * prefixes month and day with '-'. February allows 29 only in a Gregorian leap year:
	 * 1900-02-29 fails, 2000-02-29 passes.
	 */
	private boolean isValid( Values calendarValue) {
		if (getType()==5 )
			// can always validate
			return true;
		String d = calendarValue.getString("dateDay");
		String m = calendarValue.getString("dateMonth");
		if ((m == null) || (d == null)) {
			return true;
		}
		int day = Integer.parseInt(d);
		if (day < 0) {
			day = -1 * day;
		}
		int month = Integer.parseInt(m);
		if (month < 0) {
			month = -1 * month;
		}
		int maxDays = monthToMaxDays[month];
		if (maxDays != -1) {
			if (day <= maxDays) {
				return true;
			} else {
				return false;
			}
		} else {
			if (day > 29) {
				return false;
			} else {
				String y = calendarValue.getString("dateyear");
				if (y == null) {
					return true;
				} else {
					int year = Integer.parseInt(y);
					if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
						return true;
					} else if (day <= 28) {
						return true;
					}
					return false;
				}
			}
		}
	}

	public boolean lessThan(CanonicalValue cValue) { 
		if (cValue == null || _value==null || cValue.toString()==null) return false;
		Values value=null;
		try {
			value=toFieldValues(cValue.toString());
			if (compareTo(_value,value) == -1) {
				return true;
			}
		} catch (NSException e) {
			return false;
		}
		return false;
	}
	public boolean lessThanOrEqualTo(CanonicalValue cValue) {
		if (cValue == null || _value==null || cValue.toString()==null) return false;
		Values value=null;
		try {
			value=toFieldValues(cValue.toString());

			int result=compareTo(_value,value);
			if ((result == -1) || (result==0) ) {
				return true;
			}
		} catch (NSException e) {
			return false;
		}
		return false;
	}
	/**
	 * Adds the negated offset as a duration: 10:00 at +05:30 becomes hour -5 and minute -30, and
	 * with the minute borrow the result is 04:30 UTC. Hours are the two digits before the colon,
	 * so an unsigned offset such as 14:00 also parses.
	 */
	protected static Values normalize(Values dateFields) throws NSException {
		if (dateFields != null && !dateFields.getBoolean("dateIsUTC")  && dateFields.get("dateTimeZone")!=null) {
			String tz = (String) dateFields.get("dateTimeZone");
			boolean neg = false;
			if (tz.startsWith("-")) {
				neg = true;
			} 
			int index = tz.indexOf(':');
			Values timeZone = new Values();
			try {
				int min = Integer.parseInt(tz.substring(index + 1, // minutes
						index + 3));
				int h = Integer.parseInt(tz.substring( index-2,index)); // hours
				if (!neg) {
					h = -1 * h;
					min = -1 * min;
				} 
				timeZone.put("dateHour", h);
				timeZone.put("dateMinute", min);
			} catch (NumberFormatException e) {
				throw new NSException("invalid timeZone value");
			}
			dateFields.remove("dateTimeZone");
			Values normalizedValue = addDurationToDateTime(dateFields,timeZone);
			normalizedValue.put("dateIsUTC","true");
			return normalizedValue;
		}
		return dateFields;
	} 
	public static void report(Values result,Values result2) {
		System.out.println(result.get("dateyear")+" "+result2.get("dateyear"));   
		System.out.println(result.get("dateMonth")+" "+result2.get("dateMonth"));
        System.out.println(result.get("dateDay")+" "+result2.get("dateDay"));
        System.out.println(result.get("dateHour")+" "+result2.get("dateHour"));
        System.out.println(result.get("dateMinute")+" "+result2.get("dateMinute"));
        System.out.println(result.get("dateSecond")+" " +result2.get("dateSecond"));
		System.out.println(result.getBoolean("dateIsUTC")+" "+result2.get("dateIsUTC")); 
	}
	/**
	 * The pattern check runs before parsing so the position-based parsers see only well-formed
	 * strings; any NSException is rethrown as a new one built from its text.
	 */
	public void setCanonicalValue(String s)
	throws NSException {
		if (checkPattern(s)) {
			try {
				_value=toFieldValues(s);
				boolean valid=isValid(_value);
				if (!valid) { 
					throw new NSException(
							DatatypeMessageBundle.class,
								DatatypeMessageBundle.INVALID_VALUE, "");
				} 
				_lexRep=s;
			} catch (NSException e) {
				throw new NSException(e.toString());
			}
		} else { 
			throw new NSException(
					DatatypeMessageBundle.class,
						DatatypeMessageBundle.NOT_MATCH_PATTERN_MSG, "");
		}
	}

    /**
     * Returns the lexical representation of this calendar value.
     * @return the lexical representation of this calendar value.
     */
    public String toString() {
        return _lexRep;    
    }
	
	public static void main(String[] args) {
		try {
			VDuration dt=new VDuration();
			dt.setCanonicalValue("P1Y0M2DT30M");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
