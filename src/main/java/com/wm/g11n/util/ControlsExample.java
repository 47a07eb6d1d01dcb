/*
 * Example program that shows the globalization controls for one locale in a single window. A
 * calendar with date-and-time selection sits on the left, a two-column grid of labelled controls
 * in the centre, and a wrapping text area along the bottom. The locale comes from the first
 * argument as a language tag, or else from the default locale. The controls share the current date
 * and the default time zone.
 */
package com.wm.g11n.util;

import com.wm.g11n.text.LineBreakTextArea;
import com.wm.g11n.ui.LocaleCombo;
import com.wm.g11n.ui.NumberDocument;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Example program: opens the globalization controls in one window.
 * Usage: ControlsExample [language tag, e.g. fr-FR]
 */
public class ControlsExample {

  public static void main(String[] args) {
    final Locale locale = (args.length > 0) ? Locale.forLanguageTag(args[0]) : Locale.getDefault();
    // All the Swing components are built and shown on the event dispatch thread, not on the main
    // thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Date now = new Date();
        TimeZone tz = TimeZone.getDefault();
        JFrame frame = new JFrame("g11n controls (" + locale + ")");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        CalendarPanel calendar = new CalendarPanel(now, locale, tz);
        calendar.setSelectionMode(CalendarPanel.SINGLE_DATE_AND_TIME_SELECTION);

        TimePanel time = new TimePanel(locale);
        // This passes the wall-clock time of the default zone: UTC milliseconds plus that zone's
        // offset at this instant. For example, in a zone two hours ahead of UTC the value is
        // 7,200,000 more than now.getTime().
        time.setTime(now.getTime() + tz.getOffset(now.getTime()));

        // Zero rows lets the grid grow to any number of rows while keeping two columns, so each
        // label sits beside its control, with 5-pixel gaps.
        JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        fields.add(new JLabel("DateField"));
        DateField date = new DateField(now);
        date.setLocale(locale);
        fields.add(date);
        fields.add(new JLabel("JIntlSpinControl"));
        fields.add(new JIntlSpinControl(0, 100, 50, locale, JIntlSpinControl.SPIN_STANDARD));
        fields.add(new JLabel("NumberDocument"));
        fields.add(new JTextField(new NumberDocument(NumberDocument.TYPE_DOUBLE, locale), "", 10));
        fields.add(new JLabel("IntTextDocument"));
        fields.add(new JTextField(new IntTextDocument(), "", 10));
        fields.add(new JLabel("LocaleCombo"));
        fields.add(new LocaleCombo(locale));
        fields.add(new JLabel("TimeZonePanel"));
        fields.add(new TimeZonePanel(locale, tz));
        fields.add(new JLabel("TimePanel"));
        fields.add(time);
        LineBreakTextArea text = new LineBreakTextArea();
        text.setLocale(locale);
        text.setText("LineBreakTextArea: a long line of text that wraps at the width of the window.");

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(calendar, BorderLayout.WEST);
        frame.getContentPane().add(fields, BorderLayout.CENTER);
        frame.getContentPane().add(text, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
      }
    });
  }
}
