package com.wm.g11n.util;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A month grid of day buttons under a row of weekday names, in the week layout of the locale.
 * Choosing a day fires a "day" property change with the day of the month as an Integer. Colours,
 * weekend days and size come from the JDayChooserRes bundle.
 */
public class JDayChooser extends JPanel implements ActionListener {

    /** Colour kinds for setBackgroundColor and setForegroundColor. */
    public static final int WEEKDAYS = 0;
    public static final int WEEKEND = 1;
    public static final int WEEKDAY_NAMES = 2;
    public static final int WEEKEND_NAMES = 3;
    public static final int SELECTED = 4;
    public static final int ORIGINAL_SELECTED = 5;

    private static final String[] BCKG_KEYS = { "WeekDaysBckgColor",
            "WeekEndBckgColor", "WeekDaysDayNameBckgColor",
            "WeekEndDayNameBckgColor", "SelectedBckgColor",
            "OrigSelectedBckgColor" };

    private static final String[] FONT_KEYS = { "WeekDaysFontColor",
            "WeekEndFontColor", "WeekDaysDayNameFontColor",
            "WeekEndDayNameFontColor", "SelectedFontColor",
            "OrigSelectedFontColor" };

    private Calendar m_Calendar;

    /** The date given to the constructor, shown in its own colours. */
    private int m_OrigDay, m_OrigMonth, m_OrigYear;

    private Color[] m_Bckg = new Color[6];

    private Color[] m_Font = new Color[6];

    /** Calendar day-of-week digits of the weekend, e.g. "17" for Sunday and Saturday. */
    private String m_WeekendDays;

    private String[] m_DayNames;

    private NumberFormat m_nf;

    private JLabel[] m_Names;

    private JButton[] m_Days;

    /**
     * @param cal the calendar whose year, month and day are shown; it is copied
     * @param locale the locale of the names, digits and week layout
     */
    public JDayChooser(Calendar cal, Locale locale) {
        if (locale == null)
            locale = Locale.getDefault();
        m_Calendar = (Calendar) cal.clone();
        m_OrigDay = m_Calendar.get(Calendar.DAY_OF_MONTH);
        m_OrigMonth = m_Calendar.get(Calendar.MONTH);
        m_OrigYear = m_Calendar.get(Calendar.YEAR);

        ResourceBundle res = wmResourceBundleLoader.getBundle(
                "com.wm.g11n.resources.JDayChooserRes", locale);
        for (int i = 0; i < BCKG_KEYS.length; i++) {
            m_Bckg[i] = (Color) res.getObject(BCKG_KEYS[i]);
            m_Font[i] = (Color) res.getObject(FONT_KEYS[i]);
        }
        m_WeekendDays = res.getString("HighlightedDays");
        setPreferredSize((Dimension) res.getObject("PreferredPanelSize"));

        m_DayNames = new DateFormatSymbols(locale).getShortWeekdays();
        m_nf = NumberFormat.getInstance(locale);
        m_nf.setGroupingUsed(false);

        setLayout(new GridLayout(7, 7));
        setComponentOrientation(ComponentOrientation.getOrientation(locale));
        m_Names = new JLabel[7];
        for (int i = 0; i < 7; i++) {
            m_Names[i] = new JLabel("", SwingConstants.CENTER);
            m_Names[i].setOpaque(true);
            add(m_Names[i]);
        }
        m_Days = new JButton[42];
        for (int i = 0; i < 42; i++) {
            m_Days[i] = new JButton();
            m_Days[i].setMargin(new Insets(0, 0, 0, 0));
            m_Days[i].addActionListener(this);
            add(m_Days[i]);
        }
        drawDays();
    }

    /**
     * Lays the current month out: weekday names from the locale's first day of the week, then the
     * days, each in the colours of its kind.
     */
    private void drawDays() {
        int first = m_Calendar.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            int dow = (first - 1 + i) % 7 + 1;
            boolean weekend = isWeekend(dow);
            m_Names[i].setText(m_DayNames[dow]);
            m_Names[i].setBackground(m_Bckg[weekend ? WEEKEND_NAMES : WEEKDAY_NAMES]);
            m_Names[i].setForeground(m_Font[weekend ? WEEKEND_NAMES : WEEKDAY_NAMES]);
        }
        Calendar tmp = (Calendar) m_Calendar.clone();
        tmp.set(Calendar.DAY_OF_MONTH, 1);
        int offset = (tmp.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        int max = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = getDay();
        boolean origMonth = (m_Calendar.get(Calendar.MONTH) == m_OrigMonth)
                && (m_Calendar.get(Calendar.YEAR) == m_OrigYear);
        for (int i = 0; i < 42; i++) {
            int d = i - offset + 1;
            JButton b = m_Days[i];
            if (d < 1 || d > max) {
                b.setVisible(false);
                continue;
            }
            int kind = isWeekend((first - 1 + i) % 7 + 1) ? WEEKEND : WEEKDAYS;
            if (d == day)
                kind = SELECTED;
            else if (origMonth && d == m_OrigDay)
                kind = ORIGINAL_SELECTED;
            b.setText(m_nf.format(d));
            b.setActionCommand(String.valueOf(d));
            b.setBackground(m_Bckg[kind]);
            b.setForeground(m_Font[kind]);
            b.setVisible(true);
        }
        revalidate();
        repaint();
    }

    private boolean isWeekend(int dayOfWeek) {
        return m_WeekendDays != null
                && m_WeekendDays.indexOf(Character.forDigit(dayOfWeek, 10)) >= 0;
    }

    public int getDay() {
        return m_Calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Selects a day of the shown month; a day past its end becomes the last day. Fires "day" when
     * it changes.
     */
    public void setDay(int day) {
        int max = m_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day > max)
            day = max;
        if (day < 1)
            day = 1;
        int old = getDay();
        m_Calendar.set(Calendar.DAY_OF_MONTH, day);
        drawDays();
        firePropertyChange("day", old, day);
    }

    /**
     * Shows another month, January = 0, keeping the day where the month has it.
     */
    public void setMonth(int month) {
        int day = getDay();
        m_Calendar.set(Calendar.DAY_OF_MONTH, 1);
        m_Calendar.set(Calendar.MONTH, month);
        m_Calendar.set(Calendar.DAY_OF_MONTH,
                Math.min(day, m_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        drawDays();
    }

    /**
     * Shows the month of another year, keeping the day where the month has it.
     */
    public void setYear(int year) {
        int day = getDay();
        m_Calendar.set(Calendar.DAY_OF_MONTH, 1);
        m_Calendar.set(Calendar.YEAR, year);
        m_Calendar.set(Calendar.DAY_OF_MONTH,
                Math.min(day, m_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        drawDays();
    }

    /**
     * A click on a day button.
     */
    public void actionPerformed(ActionEvent e) {
        setDay(Integer.parseInt(e.getActionCommand()));
    }

    public void setBackgroundColor(int what, Color c) {
        m_Bckg[what] = c;
        drawDays();
    }

    public Color getBackgroundColor(int what) {
        return m_Bckg[what];
    }

    public void setForegroundColor(int what, Color c) {
        m_Font[what] = c;
        drawDays();
    }

    public Color getForegroundColor(int what) {
        return m_Font[what];
    }

    /**
     * @param weekend Calendar day-of-week digits, e.g. "67" for Friday and Saturday
     */
    public void setWeekendDays(String weekend) {
        m_WeekendDays = weekend;
        drawDays();
    }

    public String getWeekendDays() {
        return m_WeekendDays;
    }

    /**
     * The font goes to the names and the day buttons too.
     */
    public void setFont(Font f) {
        super.setFont(f);
        // JPanel's constructor sets the font before the children exist.
        if (m_Days == null)
            return;
        for (int i = 0; i < m_Names.length; i++)
            m_Names[i].setFont(f);
        for (int i = 0; i < m_Days.length; i++)
            m_Days[i].setFont(f);
    }
}
