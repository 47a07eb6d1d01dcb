/*
 * Provides a text field for entering dates. It is backed by a DateDocument and passes value,
 * locale and show-time changes on to it. When the user presses Enter, the action listener commits
 * any pending input-method text and reads the value. If the text does not parse and the field is
 * not lenient, a modal calendar dialog lets the user pick a date. Values can also be set and read
 * as GMT or ISO 8601 strings through DateUtils.
 */
package com.wm.g11n.util;

import com.wm.g11n.text.DateUtils;

import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.im.InputContext;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class DateField extends JTextField {
  private static ResourceBundle res;
  static {
    try {
      // The bundle is loaded once for the class; a failure is rethrown, so the class cannot be
      // initialised without it.
      res = wmResourceBundleLoader.getBundle(
        "com.wm.g11n.resources.DateFieldMessages");
    } catch (MissingResourceException mre) {
      throw new MissingResourceException(mre.getLocalizedMessage(),
        mre.getClassName(), mre.getKey());
    }
  }

  private boolean lenient;
  private boolean showTime;
  protected DateDocument dd;

  public DateField() {
    super();
    // Fields start lenient, so the calendar dialog appears only after setLenient(false).
    lenient = true;
    showTime = false;
    // A null locale makes the document use the default locale.
    dd = new DateDocument(null, showTime);
    setDocument(dd);
    
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DateField source = (DateField) e.getSource();
        InputContext ctxt = source.getInputContext();
        try {
          // Ending the composition commits pending input-method text before the value is read; any
          // exception, including a missing input context, is ignored.
          ctxt.endComposition();
        } catch (Exception e2) {
          //nothing pending
        }
        // getValue re-parses the text, so null here means the text did not parse or the value was
        // cleared; lenient is this field's own flag.
        if (source.dd.getValue() == null && !lenient) {
           source.showErrorMessage();
        }
      }
    });
  }

  /**
   * Constructs a DateField with the gmtDate string passed in.
   *
   * @throws IllegalArgumentException for badly formed dates.
   */

  public DateField(String gmtDate) throws IllegalArgumentException {
    this();
    try {
      dd.setValue(DateUtils.getGmtDate(gmtDate));
    } catch (ParseException pe) {
      // Any parse failure is reported as an IllegalArgumentException with no message or cause.
      throw new IllegalArgumentException();
    }
  }

  public DateField(Date date) {
    this();
    // The date must not be null.
    dd.setValue(new Date(date.getTime()));
  }

  public DateField(Locale newLocale) {
    this();
    setLocale(newLocale);
  }

  public DateField(boolean newShowTime) {
    this();
    showTime = newShowTime;
    // Setting the flag on the document reformats the current value, keeping the text in step with
    // showTime.
    dd.setDocumentShowsTime(showTime);
  }

  public DateField(Locale newLocale, boolean newShowTime) {
    this();
    showTime = newShowTime;
    dd.setDocumentShowsTime(showTime);
    // Show-time is applied before the locale, so the final text uses both settings.
    setLocale(newLocale);
  }

  public DateField(Date date, boolean newShowTime) {
    this();
    showTime = newShowTime;
    dd.setDocumentShowsTime(showTime);
    dd.setValue(new Date(date.getTime()));
  }
  
  public DateField(String gmtDate, boolean newShowTime) {
    this();
    showTime = newShowTime;
    dd.setDocumentShowsTime(showTime);
    Date parsedDate = null;
    try {
      // The string is tried as GMT first; ISO 8601 is tried only when that parse fails, and the
      // exception is thrown only when both fail.
      parsedDate = DateUtils.getGmtDate(gmtDate);
    } catch (ParseException pe) {
      // fall back to ISO 8601 below
    }
    if (parsedDate == null) {
      try {
        parsedDate = DateUtils.get8601Date(gmtDate);
      } catch (ParseException pe) {
        throw new IllegalArgumentException();
      }
    }
    dd.setValue(parsedDate);
  }

  public void setLenient(boolean newLenient) {
    // Only the Enter-key check reads this flag; parsing itself is unaffected.
    lenient = newLenient;
  }

  public boolean getLenient() {
    return lenient;
  }

  public void setShowTime(boolean newShowTime) {
    showTime = newShowTime;
    dd.setDocumentShowsTime(showTime);
  }

  public boolean getShowTime() {
    return showTime;
  }

  protected void showErrorMessage() {
    Object[] msgArgs = new Object[1];
    Format fmt = new MessageFormat(res.getString("date_parse_error"));
    if (showTime)
      msgArgs[0] = new String(DateUtils.getLocalizedPatternWithTime(getLocale()));
    else
      msgArgs[0] = new String(DateUtils.getLocalizedPattern(getLocale()));
    fmt.format(msgArgs);
    // When called from the action listener the value is null, so the calendar opens on the current
    // date.
    Date startDate = new Date();
    if (getValue() != null) {
      startDate = getValue();
    }
    CalendarPanel calPanel = new CalendarPanel(startDate,
                                               getLocale(),
                                               TimeZone.getDefault());
    if (showTime) {
      // Date-and-time selection matches a field that shows time, so the picked value keeps its
      // time part.
      calPanel.setSelectionMode(CalendarPanel.SINGLE_DATE_AND_TIME_SELECTION);
    } else {
      calPanel.setSelectionMode(CalendarPanel.SINGLE_DATE_SELECTION);
    }
    JOptionPane pane =
        new JOptionPane(calPanel, JOptionPane.PLAIN_MESSAGE,
                        JOptionPane.OK_CANCEL_OPTION);
    pane.setLocale(getLocale());
    // Giving the pane and dialog the field's locale and orientation lays them out right-to-left
    // for right-to-left locales.
    pane.setComponentOrientation(ComponentOrientation.getOrientation(getLocale()));
    JDialog dlg = pane.createDialog(getParent(), res.getString("date_parse_error_title"));
    dlg.setLocale(getLocale());
    dlg.setComponentOrientation(ComponentOrientation.getOrientation(getLocale()));
    // The dialog created by JOptionPane is modal, so show blocks until it is closed and dispose
    // runs afterwards.
    dlg.show();
    dlg.dispose();
    Integer stat = (Integer) pane.getValue();
    // Closing the window gives null and Cancel gives a different option, and both leave the value
    // unchanged.
    if (stat != null && stat.equals(new Integer(JOptionPane.OK_OPTION))) {
      setValue(calPanel.getSelected());
    }
  }

  public void setLocale(Locale newLocale) {
    super.setLocale(newLocale);
    // JComponent's constructor calls setLocale before dd is assigned, so at that point only the
    // component's locale is set.
    if (dd != null) {
      dd.setLocale(newLocale);
    }
  }

  public Date getValue() {
    return dd.getValue();
  }

  public String getGmtText() {
    return DateUtils.getGmtDateString(dd.getValue());
  }

  public String get8601Text() {
    return DateUtils.get8601String(dd.getValue());
  }

  /**
   * The parsed date replaces the value and reformats the text in the field's own locale and
   * pattern.
   */
  public void set8601Text(String textToSet) {
    try {
      Date d = DateUtils.get8601Date(textToSet);
      dd.setValue(d);
    } catch (ParseException pe) {
      throw new IllegalArgumentException();
    }
  }
  
  public void setGmtText(String textToSet) {
    try {
      Date d = DateUtils.getGmtDate(textToSet);
      dd.setValue(d);
    } catch (ParseException pe) {
      throw new IllegalArgumentException();
    }
  }
  
  public void setValue(Date d) {
    // A null date clears the value but leaves the current text.
    dd.setValue(d);
  }
}
