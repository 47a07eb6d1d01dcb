/*
 * Pairs a name and locale with an optional TimeZone so that zones can be sorted and labelled in a
 * list. compare and compareTo order zones by raw offset, largest first, and break ties by name;
 * any argument that is not a TimeZoneInfo falls back to string comparison. When no TimeZone is
 * held, the accessors return the name, zero or false instead. toString and getDisplayString fill
 * the shared pattern with the signed hour part and the unsigned minute part of the offset.
 */
package com.wm.g11n.ui;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A simple wrapper around a <code>TimeZone</code> and a
 * <code>Locale</code> to manage comparisons, display, etc.
 *
 */
public class TimeZoneInfo implements Comparator, Comparable {

	// puts the name and the offset in hours plus minutes between parens 
	private static final String pattern = "{0} (GMT{1,number,+00;-00}:{2,number,00})";
	/**
	 * May be null; every method that reads it checks for null first.
	 */
	private TimeZone tz;
	private Locale locale;
	private String name;

    public TimeZoneInfo(String name, TimeZone tz) {
        this( name, tz, Locale.getDefault());
    }

    public TimeZoneInfo(String name, TimeZone tz, Locale locale) {
        super();
        this.name = name;
        this.tz = tz;
        this.locale = locale;
    }
    
    public int compare(Object o1, Object o2) {
        TimeZoneInfo info1 = null;
        TimeZoneInfo info2 = null;
        if ((o1 instanceof TimeZoneInfo) && (o2 instanceof TimeZoneInfo)) {
            info1 = (TimeZoneInfo)o1;
            info2 = (TimeZoneInfo)o2;
        } else {
            return o1.toString().compareTo(o2.toString());
        }
        int off1 = info1.getOffset();
        int off2 = info2.getOffset();
        if (off1 == off2) {
            return info1.getName().compareTo(info2.getName());
        } else if (off1 > off2) {
            // Zones further east sort first, so a +9h zone comes before a +1h zone.
            return -1;
        } else {
            return 1; 
        }
    }
    
    public int compareTo(Object other) {
        if (other instanceof TimeZoneInfo) {
            return this.compare(this, (TimeZoneInfo)other);
        } else {
            return getName().compareTo(other.toString());
            }
    }
    
    public boolean getDaylightTime() {
        if (tz == null) {
            return false;
        }
        return tz.useDaylightTime();
    }
    
    public String getDisplayName() {
        return getDisplayName(Locale.getDefault());
    }

    public String getDisplayName(Locale l) {
        if (tz == null) {
            return name;
        }
        // Gives the long standard-time name in the given locale, never the daylight name.
        return tz.getDisplayName(false, TimeZone.LONG, l);
    }
    
    public String getDisplayString(Locale l) {
        if (tz == null) {
            return name;
        }
        String trailer = "";
        int idx = -1;
        // A trailer is added only when the ID has a slash after its first character, and it holds
        // everything after the first slash.
        if ((idx = tz.getID().indexOf("/")) > 0){
             trailer = " - " + tz.getID().substring(idx + 1);
        }
        return MessageFormat.format(pattern, new Object[] {getDisplayName(l) + trailer, new Integer(getOffsetHoursPortion()), new Integer(getOffsetMinutesPortion())});
    }
    
    public String getID() {
        if (tz == null) {
            return name;
        }
        return tz.getID();
    }    
    
    public Locale getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }

    /**
     * Raw offset in milliseconds, which leaves out daylight saving.
     */
    public int getOffset() {
        if (tz == null) {
            return 0;
        }
        return tz.getRawOffset();
    }
    
    public int getOffsetHoursPortion() {
        // Integer division truncates toward zero: an offset of -19,800,000 ms (-5.5h) gives -5
        // here.
        int hours = getOffset() / (60 * 60 * 1000);
        return hours;
    }
    
    public int getOffsetMinutesPortion() {
        // The same offset gives -330 minutes, and -330 % 60 is -30, which becomes 30, so the label
        // reads GMT-05:30.
        int minutes = getOffset() / (60 * 1000) % 60;
        return (minutes < 0? -minutes: minutes);
    }

    public TimeZone getTimeZone() {
        return tz;
    }
    
    public String toString() {
        if (tz == null) {
            return name;
        }
        return MessageFormat.format(pattern, new Object[] {name, new Integer(getOffsetHoursPortion()), new Integer(getOffsetMinutesPortion())});
    }
    
    public boolean zoneEquals(TimeZone atz) {
        if (tz == null) {
            return false;
        }
        // Zones are matched by ID alone.
        if (tz.getID().equals(atz.getID())){
            return true;
        }
        return false;
    }
    
}
