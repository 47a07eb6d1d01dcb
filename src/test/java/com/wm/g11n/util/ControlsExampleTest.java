/*
 * Exercises Swing date and time controls. These are ControlsExample's window with its DateField
 * and CalendarPanel choosers, JIntlSpinControl and JTimeChooser events and values, and
 * CalendarPanel zones and pre-1970 dates. TimeZonePanel zone names are covered too. Tests that
 * change the JVM-wide default TimeZone restore it in finally. find searches a container tree depth
 * first for the first component of a class.
 */
package com.wm.g11n.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ControlsExampleTest {

  /**
   * The search is depth first, checking each child before its descendants, and returns null when
   * nothing matches.
   */
  private static Component find(Container c, Class k) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (k.isInstance(children[i]))
        return children[i];
      if (children[i] instanceof Container) {
        Component found = find((Container) children[i], k);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /** Needs a display: .ci/run starts Xvfb and sets DISPLAY. */
  @Test
  public void exampleWindowDateFieldAndCalendarChoosers() throws Exception {
    // Without a display the test is skipped rather than failed.
    assumeFalse("no display", GraphicsEnvironment.isHeadless());
    TimeZone zone = TimeZone.getDefault();
    // With UTC as default, the field's "UTC" texts and midnight values below come out as asserted.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    try {
      runExample();
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  private void runExample() throws Exception {
    ControlsExample.main(new String[] {"fr-FR"});
    // Values are copied off the event-dispatch thread into this array and asserted after
    // invokeAndWait returns.
    final Object[] result = new Object[5];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        Frame[] frames = Frame.getFrames();
        JFrame frame = null;
        // The last visible JFrame found is kept.
        for (int i = 0; i < frames.length; i++)
          if (frames[i].isVisible() && frames[i] instanceof JFrame)
            frame = (JFrame) frames[i];
        assertNotNull(frame);
        try {
          DateField field = (DateField) find(frame, DateField.class);
          field.set8601Text("2003-05-17T10:20:30.00Z");
          result[0] = field.getText();
          // French day-month order makes "31/01/2003UTC" the 31st of January.
          field.setText("31/01/2003UTC");
          result[1] = field.get8601Text();

          CalendarPanel panel = (CalendarPanel) find(frame, CalendarPanel.class);
          panel.setDate(2024, Calendar.JANUARY, 31);
          ((JDayChooser) find(panel, JDayChooser.class)).setDay(30);
          // Starting from 31 January, choosing day 30 gives 2024-01-30. The later changes then
          // clamp that day to the new month's length.
          result[2] = String.format("%tF", panel.getSelectedCalendar());
          // February 2024 has 29 days, and 2025's February 28
          ((JMonthChooser) find(panel, JMonthChooser.class)).setMonth(Calendar.FEBRUARY);
          result[3] = String.format("%tF", panel.getSelectedCalendar());
          ((JYearChooser) find(panel, JYearChooser.class)).setYear(2025);
          result[4] = String.format("%tF", panel.getSelectedCalendar());
        } finally {
          // The window is disposed even if a step throws.
          frame.dispose();
        }
      }
    });
    assertEquals("17/05/2003UTC", result[0]);
    assertEquals("2003-01-31T00:00:00.00Z", result[1]);
    assertEquals("2024-01-30", result[2]);
    assertEquals("2024-02-29", result[3]);
    assertEquals("2025-02-28", result[4]);
  }

  @Test
  public void timeControlsReportEveryChange() {
    JIntlSpinControl spin = new JIntlSpinControl(0, 59, 10, Locale.US, JIntlSpinControl.SPIN_STANDARD);
    final Vector values = new Vector();
    spin.addPropertyChangeListener("value", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        values.add(e.getNewValue());
      }
    });
    // Two UP presses and one DOWN press must each fire one "value" event, giving 11, 12, 11.
    spin.keyPressed(new KeyEvent(spin, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
    spin.keyPressed(new KeyEvent(spin, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
    spin.keyPressed(new KeyEvent(spin, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
    assertEquals("[11, 12, 11]", values.toString());

    JTimeChooser chooser = new JTimeChooser(0, Locale.US);
    chooser.setUse24Hour(false);
    // 01:02:03 on the day after the epoch
    chooser.setTime(86400000L + 3723000L);
    // getTime keeps only the time of day: 86400000 + 3723000 gives 3723000, which is 1 h 2 min 3
    // s.
    assertEquals(3723000L, chooser.getTime());
  }

  @Test
  public void timeChooserTakesTheAfternoonHour() {
    JTimeChooser chooser = new JTimeChooser(36000000L, Locale.US); // 10 AM
    chooser.setUse24Hour(false);
    final Vector times = new Vector();
    chooser.addPropertyChangeListener("time", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        times.add(e.getNewValue());
      }
    });
    // 14 h is 50400000 ms.
    chooser.setHour(14);
    chooser.setTime(7200000L); // 2 AM, set without an event; the hour shown stays 2
    chooser.setHour(14);
    // setHour(14) fires one event each time it is called, including after setTime, which fires
    // none. So two equal events arrive.
    assertEquals("[50400000, 50400000]", times.toString());
    assertEquals(50400000, chooser.m_Time);
    chooser.setTime(36000000L); // back to 10 AM from 2 PM
    // Setting 10 AM after 2 PM gives 36000000, not the afternoon value.
    assertEquals(36000000, chooser.m_Time);
  }

  @Test
  public void timeChooserStartsAtTheLocalTimeOfDay() {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
    try {
      long day = 24 * 60 * 60 * 1000L;
      // The local time of day at GMT+05:00 is the current time plus five hours, mod one day.
      long expected = (System.currentTimeMillis() + 5 * 60 * 60 * 1000L) % day;
      long diff = Math.abs(new JTimeChooser().getTime() - expected);
      // Taking the smaller of diff and day minus diff handles a wrap at midnight. The tolerance is
      // one minute.
      assertTrue("off by " + diff + " ms", Math.min(diff, day - diff) < 60000);
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void calendarPanelGivesItsZoneBeforeTheZoneDialog() {
    TimeZone plusTwo = TimeZone.getTimeZone("GMT+02:00");
    CalendarPanel panel = new CalendarPanel(new Date(1706655600000L), Locale.US, plusTwo);
    assertEquals(plusTwo, panel.getTimeZone());
  }

  @Test
  public void calendarPanelSelectsTheDayOfADateBefore1970() {
    // 10:20:30 UTC on 31 December 1969
    CalendarPanel panel = new CalendarPanel(new Date(-49170000L), Locale.US, TimeZone.getTimeZone("UTC"));
    // The selected day is the start of 31 December 1969 UTC, one day before the epoch.
    assertEquals(-86400000L, panel.getSelected().getTime());
  }

  @Test
  public void calendarPanelShowsTheTimeOfADateBefore1970() {
    CalendarPanel panel = new CalendarPanel(new Date(-49170000L), Locale.US, TimeZone.getTimeZone("UTC"));
    panel.setSelectionMode(CalendarPanel.SINGLE_DATE_AND_TIME_SELECTION);
    // The time chooser shows 10 h 20 min 30 s, which is 36000000 + 1200000 + 30000 = 37230000 ms.
    assertEquals(37230000L, ((JTimeChooser) find(panel, JTimeChooser.class)).getTime());
  }

  @Test
  public void spinControlReportsTypedValues() throws Exception {
    final JIntlSpinControl spin = new JIntlSpinControl(0, 59, 10, Locale.US, JIntlSpinControl.SPIN_STANDARD);
    final Vector values = new Vector();
    spin.addPropertyChangeListener("value", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        values.add(e.getNewValue());
      }
    });
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // The text is set on the event-dispatch thread, and the typed value must be reported
        // exactly once.
        spin.m_TextField.setText("15");
      }
    });
    assertEquals("[15]", values.toString());
  }

  @Test
  public void calendarPanelSelectsTheLocalDayAndReportsANewDate() {
    // 23:00 UTC on 30 January is 01:00 on the 31st at GMT+02:00
    CalendarPanel panel = new CalendarPanel(new Date(1706655600000L), Locale.US, TimeZone.getTimeZone("GMT+02:00"));
    assertEquals(1706652000000L, panel.getSelected().getTime()); // 22:00 UTC on the 30th
    final Vector events = new Vector();
    panel.addPropertyChangeListener("calendar", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        events.add(e.getNewValue());
      }
    });
    panel.setDate(2024, Calendar.FEBRUARY, 2);
    // Changing the date fires a single "calendar" event.
    assertEquals(1, events.size());
  }

  @Test
  public void timeZonePanelKeepsItsZoneDigitsAndSign() {
    TimeZone minusHalf = TimeZone.getTimeZone("GMT-00:30");
    TimeZonePanel panel = new TimeZonePanel(Locale.US, minusHalf);
    // The panel for the ar-EG locale is only built, so its constructor is exercised with a
    // negative half-hour zone.
    new TimeZonePanel(new Locale("ar", "EG"), minusHalf);
    assertEquals(minusHalf, panel.getTimeZone());
    panel.setTimeZone(minusHalf);
    // makeTZName gives the bracketed zone id followed by its display name and a trailing space.
    assertEquals("[GMT-00:30] GMT-00:30 ", panel.makeTZName("GMT-00:30"));
  }
}
