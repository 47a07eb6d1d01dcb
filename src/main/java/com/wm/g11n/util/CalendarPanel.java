package com.wm.g11n.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A panel for selecting a date, and optionally a time and time zone.
 */
public class CalendarPanel extends JPanel implements PropertyChangeListener,
        ActionListener {

    /** The Calendar we control. */
    private Calendar m_Calendar;

    /**
     * Zone given to the constructor. setTimeZone changes only the calendar's zone, so this field
     * keeps the initial zone and is read only for debug output.
     */
    private TimeZone m_TimeZone;

    /**
     * When true, a zone change keeps the instant and the shown clock time moves. When false, the
     * shown clock time is kept and the instant moves. See setTimeZone.
     */
    private boolean m_Linked = true;

    /**
     * Read only while drawPanel builds the zone panel, so a change takes effect at the next
     * redraw, such as a call to setSelectionMode or setLocale.
     */
    private boolean allowChangeTZ = true;

    private Locale m_Locale;

    private Vector selected = new Vector();

    /** Localized messages and resources for the panel. */
    private ResourceBundle m_Res;

    /** Selection modes */
    public static final int SINGLE_DATE_SELECTION = 0;

    /**
     * Same value as SINGLE_DATE_SELECTION, so setSelectionMode treats the two alike.
     */
    public static final int SINGLE_SELECTION = 0;

    /**
     * setSelectionMode accepts only this value and 0.
     */
    public static final int SINGLE_DATE_AND_TIME_SELECTION = 4;

    /**
     * The time and zone panels are added only in SINGLE_DATE_AND_TIME_SELECTION, so a new panel
     * shows the date choosers alone.
     */
    private int m_SelectionMode = SINGLE_DATE_SELECTION;

    /** Chooser components. */
    private JYearChooser m_YearChooser;

    private JMonthChooser m_MonthChooser;

    private JDayChooser m_DayChooser;

    private JTimeChooser m_TimeChooser;

    /**
     * Created on the first click of the zone edit button and reused afterwards, so its selection
     * persists between dialog openings.
     */
    private JTimeZoneChooser m_TimeZoneChooser;

    private ImageIcon m_WorldIcon;

    private ImageIcon m_EditIcon;

    private JLabel m_tzDisplayLabel;

    private JButton m_tzSetButton;

    /**
     * Create a CalendarPanel showing the current date in the default locale
     * and time zone.
     */
    public CalendarPanel() {
        this(new Date(), Locale.getDefault(), TimeZone.getDefault());
    }

    /**
     * Create a CalendarPanel showing the given date in the default locale and
     * time zone.
     * 
     * @param year
     *            the year
     * @param month
     *            the month with January = 0
     * @param day
     *            the day of the month
     */
    public CalendarPanel(int year, int month, int day) {
        // The midnight instant is computed in the default zone, which is also the zone the panel
        // uses, so the given day is the one displayed.
        this(new GregorianCalendar(year, month, day).getTime(), Locale
                .getDefault(), TimeZone.getDefault());
    }

    /**
     * Create a CalendarPanel showing the given date in the given locale and
     * the default time zone.
     * 
     * @param year
     *            the year
     * @param month
     *            the month with January = 0
     * @param day
     *            the day of the month
     * @param dLocale
     *            the Locale the panel is to display objects for.
     */
    public CalendarPanel(int year, int month, int day, Locale dLocale) {
        // The midnight instant is computed in the default zone, which is also the zone the panel
        // uses, so the given day is the one displayed.
        this(new GregorianCalendar(year, month, day).getTime(), dLocale,
                TimeZone.getDefault());
    }

    /**
     * Create a CalendarPanel showing the given date in the default locale and
     * time zone.
     * 
     * @param date
     *            the Date displayed when the panel is created.
     */
    public CalendarPanel(Date date) {
        this(date, Locale.getDefault(), TimeZone.getDefault());
    }

    /**
     * Create a CalendarPanel showing the given date in the given locale and
     * the default time zone.
     * 
     * @param date
     *            the Date displayed when the panel is created.
     * @param dLocale
     *            the Locale the panel is to display objects for.
     */
    public CalendarPanel(Date date, Locale dLocale) {
        this(date, dLocale, TimeZone.getDefault());
    }

    /**
     * Create a CalendarPanel that contains a JDayChooser, JTimeChooser, and
     * JYearChoser.
     * 
     * @param date
     *            the Date displayed when the panel is created.
     * @param dLocale
     *            the Locale the panel is to display objects for.
     * @param tz
     *            the TimeZone for the locale.
     */
    public CalendarPanel(Date date, Locale dLocale, TimeZone tz) {

        URL tempURL;

        // Built with the given zone and locale so that fields and week layout follow them. The
        // time is set only after the resources are loaded.
        m_Calendar = new GregorianCalendar(tz, dLocale);

        /** Initialize the resources */
        m_Res = wmResourceBundleLoader.getBundle(
                "com.wm.g11n.resources.CalendarPanelMessages", dLocale);
        // The icon path comes from the bundle. If the resource is not found, the icon stays null
        // and the edit button is created without one.
        tempURL = ClassLoader.getSystemResource(m_Res.getString("std_world_icon"));
        if (tempURL != null)
            m_WorldIcon = new ImageIcon(tempURL);
        else
            m_WorldIcon = null;
        tempURL = ClassLoader.getSystemResource(m_Res.getString("std_edit_icon"));
        if (tempURL != null)
            m_EditIcon = new ImageIcon(tempURL);
        else
            m_EditIcon = null;

        m_Calendar.setTime(date);
        m_TimeZone = tz;
        m_Locale = (Locale) dLocale.clone();

        setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        selected = new Vector();
        // The mode is always SINGLE_DATE_SELECTION at this point, so the date-only size set next
        // is the one that stays.
        this.setMaximumSize((Dimension) m_Res.getObject("dateTimeMaxDimension"));
        if (getSelectionMode() == SINGLE_DATE_SELECTION)
            this.setMaximumSize((Dimension) m_Res.getObject("dateMaxDimension"));
        drawPanel();

    }

    /**
     * Set the type of selection from the choosers for this panel. The possible
     * choices are:
     * <ul>
     * CalendarPanel.SINGLE_DATE_SELECTION<br>
     * CalendarPanel.SINGLE_DATE_AND_TIME_SELECTION
     * </ul>
     * 
     * @param newMode
     *            the type of selection mode for this panel
     */
    public void setSelectionMode(int newMode) {
        Dimension newDim = null;

        switch (newMode) {
        case SINGLE_DATE_SELECTION:
            newDim = (Dimension) m_Res.getObject("dateMaxDimension");
            m_SelectionMode = newMode;
            break;
        case SINGLE_DATE_AND_TIME_SELECTION:
            newDim = (Dimension) m_Res.getObject("dateTimeMaxDimension");
            m_SelectionMode = newMode;
            break;
        default:
            // Any other mode is rejected before any state changes, so the panel keeps its previous
            // mode and size.
            throw new IllegalArgumentException();
        }

        if (newDim != null)
            this.setMaximumSize(newDim);
        if (m_Calendar != null)
            drawPanel();
    }

    /**
     * Get the selection mode.
     */
    public int getSelectionMode() {
        return m_SelectionMode;
    }

    /**
     * Set the locale for the panel, redraw it if necessary.
     */
    public void setLocale(Locale NewLocale) {
        // Only the choosers and formats pick up the new locale. The message bundle loaded in the
        // constructor is kept, and Component.setLocale is not called.
        m_Locale = (Locale) NewLocale.clone();
        if (m_Calendar != null)
            drawPanel();
    }

    /**
     * Draw the panel using the current state variables
     */
    private void drawPanel() {

        // Every call builds new choosers from m_Calendar and m_Locale, registers this panel on
        // each, and replaces the chooser fields. It runs from the constructor and on mode or
        // locale changes.
        this.removeAll();
        this.setLayout(new BorderLayout());

        // Create the top of the panel - month & year choosers.

        JPanel upperPanel = new JPanel();
        upperPanel.setLayout(new GridLayout(1, 2));

        m_MonthChooser = new JMonthChooser(m_Calendar.get(Calendar.MONTH),
                m_Locale);
        m_MonthChooser.addPropertyChangeListener(this);
        upperPanel.add(m_MonthChooser);

        m_YearChooser = new JYearChooser(m_Calendar.get(Calendar.YEAR),
                m_Locale);
        m_YearChooser.addPropertyChangeListener(this);
        upperPanel.add(m_YearChooser);

        // Create the Day chooser panel.
        JPanel dayPanel = new JPanel();
        dayPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder(m_Res.getString("DatePanel_Title")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        dayPanel.setLayout(new BorderLayout());
        dayPanel.setComponentOrientation(ComponentOrientation
                        .getOrientation(m_Locale));
        dayPanel.add(upperPanel, BorderLayout.NORTH);

        m_DayChooser = new JDayChooser(m_Calendar, m_Locale);
        m_DayChooser.addPropertyChangeListener(this);
        dayPanel.add(m_DayChooser, BorderLayout.CENTER);

        // The day choosers go at SOUTH, the time panel at CENTER and the zone panel at NORTH; the
        // last two appear only with time selection.
        this.add(dayPanel, BorderLayout.SOUTH);

        // Create the "Current Time Zone" panel with its display label and
        // edit button
        JPanel timeZonePanel = new JPanel();
        timeZonePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder(m_Res.getString("CurrentTZPanel_Title")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        timeZonePanel.setLayout(new BorderLayout());
        timeZonePanel.setComponentOrientation(ComponentOrientation
                .getOrientation(m_Locale));

        m_tzDisplayLabel = new JLabel();
        m_tzSetButton = new JButton(m_EditIcon);
        // The bundle must hold an Integer for this key, otherwise the cast throws
        // ClassCastException.
        m_tzSetButton.setMnemonic((char) ((Integer) m_Res
                .getObject("TZSetButton_Mnemonic")).intValue());
        m_tzSetButton.setToolTipText(m_Res.getString("TZSetButton_ToolTip"));
        m_tzSetButton.setActionCommand("timezone");
        m_tzSetButton.addActionListener(this);
        m_tzSetButton.addPropertyChangeListener(this);
        timeZonePanel.add(m_tzDisplayLabel, BorderLayout.CENTER);
        if (allowChangeTZ)
            timeZonePanel.add(m_tzSetButton, BorderLayout.EAST);

        // The chooser receives local wall-clock milliseconds, that is, the instant plus the zone
        // and DST offsets. For 12:00 UTC in a zone at UTC+2 without DST, it gets the instant plus
        // 7,200,000 ms, i.e. 14:00. The time of day is taken here, so a date before 1970 does not
        // reach the chooser as a negative time, which it reads as the current time. It is built in
        // every mode so that setCalendar can always update it.
        m_TimeChooser = new JTimeChooser(Math.floorMod(m_Calendar.getTime().getTime()
                + m_Calendar.get(Calendar.ZONE_OFFSET)
                + m_Calendar.get(Calendar.DST_OFFSET), 24 * 60 * 60 * 1000L), m_Locale);

        m_TimeChooser.addPropertyChangeListener(this);

        if (m_SelectionMode == SINGLE_DATE_AND_TIME_SELECTION) {

            new JPanel();

            // Create the "Select Time" panel
            JPanel timePanel = new JPanel();
            timePanel.setLayout(new BoxLayout(timePanel, BoxLayout.Y_AXIS));
            timePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                    .createTitledBorder(m_Res.getString("TimePanel_Title")),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            timePanel.setComponentOrientation(ComponentOrientation
                    .getOrientation(m_Locale));

            timePanel.add(m_TimeChooser);
            timePanel.add(Box.createVerticalGlue());

            this.add(timePanel, BorderLayout.CENTER);

            // Pattern argument {0} is the zone ID and {1} its display name in the panel locale.
            Object[] tzArgs = {
                m_Calendar.getTimeZone().getID(),
                m_Calendar.getTimeZone().getDisplayName(m_Locale) };
            m_tzDisplayLabel.setText(
                    MessageFormat.format(m_Res.getString("TZName_pattern"), tzArgs));

            this.add(timeZonePanel, BorderLayout.NORTH);

        }

        // Components were replaced, possibly on a visible panel, so layout and painting must be
        // redone.
        this.revalidate();
        this.repaint();

    }

    /**
     * Set the year, month, and day.
     * 
     * @param year
     *            the year (e.g. 2000)
     * @param month
     *            the month with January = 0
     * @param day
     *            the day with the first day = 1
     */
    public void setDate(int year, int month, int day) {
        // A scratch calendar checks the arguments, so m_Calendar stays untouched when one is out
        // of range.
        Calendar ccal = new GregorianCalendar();
        if (year > ccal.getActualMaximum(Calendar.YEAR))
            throw new IllegalArgumentException();
        if (year < ccal.getActualMinimum(Calendar.YEAR))
            throw new IllegalArgumentException();
        if (month > ccal.getActualMaximum(Calendar.MONTH))
            throw new IllegalArgumentException();
        if (month < ccal.getActualMinimum(Calendar.MONTH))
            throw new IllegalArgumentException();
        // Day 1 of the target month gives that month's length. For example, month 1 in a non-leap
        // year allows days 1 to 28, so day 29 is rejected.
        ccal.set(year, month, 1);
        if (day > ccal.getActualMaximum(Calendar.DATE))
            throw new IllegalArgumentException();
        if (day < ccal.getActualMinimum(Calendar.DATE))
            throw new IllegalArgumentException();
        // Only year, month and day change; the time of day and zone of m_Calendar are kept.
        Calendar nCal = (Calendar) m_Calendar.clone();
        nCal.set(year, month, day);
        setCalendar(nCal, true);
    }

    /**
     * Set the year, month, and day to the date provided.
     */
    public void setDate(Date d) {
        // The calendar's zone is kept; only the instant changes.
        Calendar nCal = (Calendar) m_Calendar.clone();
        nCal.setTime(d);
        setCalendar(nCal, true);
    }

    /**
     * Set the Calendar to the provided one.
     * 
     * @param nc
     *            Calendar coinciding with the new calendar
     */
    public void setCalendar(Calendar nc) {
        // The caller's Calendar becomes the panel's state without a copy, so later changes made to
        // it show up in getSelected.
        setCalendar(nc, true);
    }

    /**
     * Calendar.getTime returns a new Date, so adjusting r leaves m_Calendar unchanged. In
     * date-only mode the time is cut back to midnight: 10:00 UTC in a UTC+2 zone without DST is
     * 12:00 local, which loses 43,200,000 ms to reach local 00:00, then the 7,200,000 ms offset is
     * removed to reach 22:00 UTC the day before, which is local midnight.
     */
    public Date getSelected() {
        Date r = m_Calendar.getTime();
        if (m_SelectionMode == CalendarPanel.SINGLE_DATE_SELECTION) {
            long offset = m_Calendar.get(Calendar.ZONE_OFFSET)
                    + m_Calendar.get(Calendar.DST_OFFSET);
            long local = r.getTime() + offset;
            r.setTime(local - Math.floorMod(local, 24 * 60 * 60 * 1000L) - offset);
        }
        return r;
    }

    public Calendar getSelectedCalendar() {
        // Returns a clone, so callers can change the result without touching the panel. Date-only
        // mode zeroes the local time fields.
        Calendar r = (Calendar) m_Calendar.clone();
        if (m_SelectionMode == CalendarPanel.SINGLE_DATE_SELECTION) {
            r.set(Calendar.HOUR_OF_DAY, 0);
            r.set(Calendar.MINUTE, 0);
            r.set(Calendar.SECOND, 0);
            r.set(Calendar.MILLISECOND, 0);
        }
        return r;
    }

    /**
     * Get the time zone selected in the time zone chooser.
     */
    public TimeZone getTimeZone() {
        // The chooser exists only after the zone dialog has been opened once; until then it would
        // start from the calendar's zone, which is returned instead.
        if (m_TimeZoneChooser == null)
            return m_Calendar.getTimeZone();
        return m_TimeZoneChooser.getTimeZone();
    }

    /**
     * Set the Calendar to represent a new timezone, sets the time too if Link
     * flag is set
     */
    public void setTimeZone(TimeZone nz) {
        if (m_Calendar != null) {
            Calendar cal = (Calendar) m_Calendar.clone();
            if (m_Linked) {
                if (debug)
                    System.out.println("changing TZ and time changes too!");
                cal.setTimeZone(nz);
            } else {
                // get time change from old TZ
                if (debug)
                    System.out.println("change TZ only");

                // In the unlinked case the instant shifts by the offset difference so that the
                // clock time stays. From UTC+1 to UTC+3, tDelta is 7,200,000 ms and the instant
                // moves back two hours, so 10:00 stays 10:00.
                long oDelta = cal.get(Calendar.ZONE_OFFSET)
                        + cal.get(Calendar.DST_OFFSET);
                cal.setTimeZone(nz);
                long nDelta = cal.get(Calendar.ZONE_OFFSET)
                        + cal.get(Calendar.DST_OFFSET);
                long tDelta = nDelta - oDelta;
                // apply it to new one
                cal.setTime(new Date(cal.getTime().getTime() - tDelta));
            }

            // Choosers are updated because the displayed fields can change in either branch.
            setCalendar(cal, true);
        }
    }

    /**
     * Map a PropertyChangeEvent to calendar changes to allow only selection of
     * the new values.
     * 
     * @param evt
     *            the property change event
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (debug)
            System.out.println("event: " + evt.getPropertyName());
        if (m_Calendar != null) {
            // Changes go to a clone, so m_Calendar is replaced only through setCalendar and the
            // "calendar" event gets distinct old and new values. Choosers are not updated because
            // the event came from one of them.
            Calendar nCal = (Calendar) m_Calendar.clone();
            if (evt.getPropertyName().equals("day")) {
                nCal.set(Calendar.DAY_OF_MONTH,
                        ((Integer) evt.getNewValue()).intValue());
                setCalendar(nCal, false);
            } else if (evt.getPropertyName().equals("month")) {
                int month = ((Integer) evt.getNewValue()).intValue();
                int oldDay = nCal.get(Calendar.DAY_OF_MONTH);
                // The day is set to 1 before the month so that a day beyond the new month's length
                // does not roll into the following month. It is then clamped, so day 31 moved to a
                // 30-day month becomes 30.
                nCal.set(Calendar.DAY_OF_MONTH, 1);
                nCal.set(Calendar.MONTH, month);
                int maxDay = nCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (maxDay < oldDay)
                    oldDay = maxDay;
                nCal.set(Calendar.DAY_OF_MONTH, oldDay);
                // setCalendar is told not to update choosers, so the day grid is moved to the new
                // month here.
                m_DayChooser.setMonth(month);
                setCalendar(nCal, false);

            } else if (evt.getPropertyName().equals("year")) {
                int year = ((Integer) evt.getNewValue()).intValue();
                int oldDay = nCal.get(Calendar.DAY_OF_MONTH);
                // Same clamping for years: day 29 of a leap-year February becomes 28 in a non-leap
                // year.
                nCal.set(Calendar.DAY_OF_MONTH, 1);
                nCal.set(Calendar.YEAR, year);
                int maxDay = nCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (maxDay < oldDay)
                    oldDay = maxDay;
                nCal.set(Calendar.DAY_OF_MONTH, oldDay);
                m_DayChooser.setYear(((Integer) evt.getNewValue()).intValue());
                setCalendar(nCal, false);
            } else if (evt.getPropertyName().equals("time")) {
                // The value is milliseconds since midnight, so 45,296,000 gives 12:34:56. The
                // milliseconds of m_Calendar are kept.
                int mTime = ((Integer) evt.getNewValue()).intValue();
                nCal.set(Calendar.HOUR_OF_DAY, (mTime / (60 * 60 * 1000))
                        % 24);
                nCal.set(Calendar.MINUTE, (mTime / (60 * 1000)) % 60);
                nCal.set(Calendar.SECOND, (mTime / 1000) % 60);
                setCalendar(nCal, false);
            }

            else if (evt.getPropertyName().equals("timezoneokay")) {
                setTimeZone((TimeZone) evt.getNewValue());
            } else if (evt.getPropertyName().equals("timezonelinkokay")) {
                setTZChangeLinked(((Boolean) evt.getNewValue()).booleanValue());
            }
            else if (evt.getPropertyName().equals("timezone")
                    || evt.getPropertyName().equals("timezonelink")) {
                // Not yet implemented
            }
        }
    }

    /**
     * Change the color of the specified components in the JDayChooser part of
     * the panel.
     */
    public void setDayPanelBackgroundColor(int what, Color c) {
        m_DayChooser.setBackgroundColor(what, c);
    }

    /**
     * Change the color of the specified components in the JDayChooser part of
     * the panel.
     */
    public void setDayPanelForegroundColor(int what, Color c) {
        m_DayChooser.setForegroundColor(what, c);
    }

    /**
     * Set the weekend days of the JDayChooser part of the panel.
     */
    public void setWeekendDays(String weekend) {
        m_DayChooser.setWeekendDays(weekend);
    }

    public String getWeekendDays() {
        return m_DayChooser.getWeekendDays();
    }

    public Color getDayPanelForegroundColor(int what) {
        return m_DayChooser.getForegroundColor(what);
    }

    /**
     * Get the color of the specified components in the JDayChooser part of
     * the panel.
     */
    public Color getDayPanelBackgroundColor(int what) {
        return m_DayChooser.getBackgroundColor(what);
    }

    /**
     * Change the font for the low-level panel widget of the panel.
     */
    public void setDayPanelFont(Font f) {
        m_DayChooser.setFont(f);
    }

    /**
     * Get the font for the low-level panel widget of the panel.
     */
    public Font getDayPanelFont() {
        return m_DayChooser.getFont();
    }

    /**
     * Set the Calendar to the one provided and update the choosers if
     * necessary.
     * 
     * @param ncal
     *            the new Calendar
     * @param updateChoosers
     *            a flag denoting if the Choosers are to be updated (e.g. the
     *            month and year chooser)
     */
    private void setCalendar(Calendar ncal, boolean updateChoosers) {
        // ncal is stored as is, with no copy.
        Calendar oldcal = m_Calendar;
        m_Calendar = ncal;

        // Callers pass false when the change came from a chooser, which already shows the value.
        if (updateChoosers) {
            m_YearChooser.setYear(ncal.get(Calendar.YEAR));
            m_MonthChooser.setMonth(ncal.get(Calendar.MONTH));
            m_DayChooser.setDay(ncal.get(Calendar.DAY_OF_MONTH));

            m_TimeChooser.setHour(ncal.get(Calendar.HOUR_OF_DAY));
            m_TimeChooser.setMinute(ncal.get(Calendar.MINUTE));
            m_TimeChooser.setSeconds(ncal.get(Calendar.SECOND));
            // the time zone chooser only exists once its dialog was opened
            if (m_TimeZoneChooser != null)
                m_TimeZoneChooser.setTimeZone(ncal.getTimeZone());

            Object[] tzArgs = {
                ncal.getTimeZone().getID(),
                ncal.getTimeZone().getDisplayName(m_Locale) };
            m_tzDisplayLabel.setText(
                    MessageFormat.format(m_Res.getString("TZName_pattern"), tzArgs));

        }
        // Fired after the state is replaced, so listeners that read the panel see the new
        // calendar.
        firePropertyChange("calendar", oldcal, m_Calendar);
    }

    public void setAllowChangeTZ(boolean o) {
        allowChangeTZ = o;
    }

    public boolean getTZChangeLinked() {
        return m_Linked;
    }

    public void setTZChangeLinked(boolean linked) {
        if (linked != m_Linked)
            m_Linked = linked;
    }

    /**
     * The dialog is modal, so show returns only after it closes. 0 is JOptionPane.OK_OPTION, and
     * closing the window leaves the value null.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("timezone")) {
            if (m_TimeZoneChooser == null) {
                m_TimeZoneChooser = new JTimeZoneChooser(m_Locale, m_Calendar
                        .getTimeZone(), m_Linked);
                m_TimeZoneChooser.addPropertyChangeListener(this);
            }

            JOptionPane tzPane = new JOptionPane(m_TimeZoneChooser,
                    JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            tzPane.setLocale(m_Locale);
            tzPane.setComponentOrientation(ComponentOrientation
                    .getOrientation(m_Locale));

            JDialog tzDialog = tzPane.createDialog(this, m_Res
                    .getString("TimeZone_Panel_Title"));
            tzDialog.setLocale(m_Locale);
            tzDialog.setComponentOrientation(ComponentOrientation
                    .getOrientation(m_Locale));
            tzDialog.show();
            tzDialog.dispose();
            Integer result = (Integer) tzPane.getValue();
            if (result != null && result.equals(new Integer(0))) {
                // set linked to the value of that edit item in the chooser
                if (debug)
                    System.out.println(m_Linked + " -> "
                            + m_TimeZoneChooser.getLinked());
                if (debug)
                    System.out.println(m_TimeZone.getID() + " -> "
                            + m_TimeZoneChooser.getTimeZone().getID());
                // Linked must be set first because setTimeZone reads it to choose between keeping
                // the instant and keeping the clock time.
                setTZChangeLinked(m_TimeZoneChooser.getLinked());
                setTimeZone(m_TimeZoneChooser.getTimeZone());
            }

        }
    }
    
    /** debug flag for diagnostic output */
    protected boolean debug = false;

}
