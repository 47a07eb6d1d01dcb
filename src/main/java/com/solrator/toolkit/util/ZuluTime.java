package com.solrator.toolkit.util;

import java.util.Date;
import java.util.TimeZone;

public final class ZuluTime
{
  long millis;

  public long getTime()
  {
    return millis;
  }

  /**
   * Shifts by the default zone's raw offset plus one fixed hour during daylight time. For example,
   * a raw offset of +1h in summer subtracts 7,200,000 ms.
   */
  public ZuluTime(Date localTime)
  {
    millis = localTime.getTime();        // local time
    millis -= TimeZone.getDefault().getRawOffset(); // - offset
    if (TimeZone.getDefault().inDaylightTime(localTime)) {
      millis -= (60 * 60 * 1000); // - one hour... this is a heuristic!
    }
    // NOTES: this corrects for timezone, but not for diffs from exact zulu time
    // further, this is a heuristic in that it does not tell us how much ahead of/behind
    // Zulu we really are.
  }
}
