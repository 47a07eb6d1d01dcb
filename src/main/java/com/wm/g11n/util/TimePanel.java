/*
 * Builds a Swing panel that picks an hour and a minute. It uses either a 24-hour list or a 1–12
 * list with AM/PM, depending on whether the locale's short time format shows AM/PM strings.
 * m_Hours and m_Minutes hold the state. The first setTime fills them and builds the combos through
 * drawPanel, and later calls only move the selections. Item listeners write the fields back when
 * the user changes a combo, and getTime turns them into milliseconds since midnight. Numbers are
 * formatted with the locale's NumberFormat, and orientation follows the locale.
 */
package com.wm.g11n.util;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
* TimePanel is the GUI control for the HH:MM selection.
* It is language and direction sensitive.
*/

public class TimePanel extends JPanel 
{
  Locale m_Locale;

  protected JComboBox tzHoursCombo = new JComboBox();
  protected JComboBox tzMinutesCombo = new JComboBox();
  protected JComboBox tzAMPMCombo = new JComboBox();


  /**
   * Hour of day from 0 to 23 in both modes. m_Minutes runs from 0 to 59.
   */
  protected int m_Hours;
  protected int m_Minutes;
  protected boolean m_24h;

  protected static ResourceBundle m_res;
  /**
   * Loaded once for the class with the default locale. Rethrowing inside a static initializer
   * makes class initialization fail.
   */
  static
  {
	try
	{
	m_res = ResourceBundle.
	        getBundle("com.wm.g11n.resources.TimePanelMessages");
	}
	catch (java.util.MissingResourceException mre)
	{
	throw new MissingResourceException(mre.getLocalizedMessage(),
						   mre.getClassName(), mre.getKey());
	}
  }


  protected NumberFormat m_nf;
  /**
  * Creates a new TimePanel based upon the default Locale.
  */
  public TimePanel()
  {
    this(Locale.getDefault());
  }
  /**
  * Creates a new TimePanel based upon the supplied Locale.
  */
  public TimePanel(Locale locale)
  {
    m_Locale = locale;
    m_24h = use24h(m_Locale);
    m_nf = NumberFormat.getInstance(locale);
    // Formatted hours and minutes never get grouping separators.
    m_nf.setGroupingUsed(false);
  }

  /**
   * Adds items and listeners on every call, so it is called only once, from the first setTime.
   */
  private void drawPanel()
  {
    setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(m_res.getString("TimePanel_Title")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    if (m_24h)
    {
      for (int i = 0; i < 24; i++)   // hours in 24 hour day
      {
        // The 24-hour items are Integer objects, not strings formatted with m_nf, so item index
        // equals hour.
        tzHoursCombo.addItem(new Integer(i));
      }
      tzHoursCombo.setSelectedIndex(m_Hours);

    }
    else // 12 hours
    {
      for (int i = 1; i < 13; i++)   //  hours 1-12
      {
        tzHoursCombo.addItem(m_nf.format(i));
       }
      // Maps the hour to an index in the 1–12 list. For example, 0 and 12 give index 11 ("12"), 13
      // gives 0 ("1"), and 9 gives 8.
      tzHoursCombo.setSelectedIndex((m_Hours % 12 != 0) ? (m_Hours % 12) - 1 : 11);

      // Add the AM/PM
      String[] ampm = (new DateFormatSymbols(m_Locale)).getAmPmStrings();
      for (int i = 0; i < ampm.length; i++)
      {
        tzAMPMCombo.addItem(ampm[i]);
      }
      // getAmPmStrings lists AM first and PM second, so index 0 covers hours 0–11.
      if ( m_Hours < 12)
      {
        tzAMPMCombo.setSelectedIndex(0);
      }
      else
      {
        tzAMPMCombo.setSelectedIndex(1);
      }
      // These listeners are added after the initial selections, so those selections do not trigger
      // them. Changing AM/PM recomputes m_Hours the same way the hour listener does.
      tzAMPMCombo.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          m_Hours = tzHoursCombo.getSelectedIndex();
          if (!m_24h)
          {
            // index 0 is hour 1, index 11 is hour 12
            m_Hours = ((m_Hours + 1) % 12) + (tzAMPMCombo.getSelectedIndex() * 12);
          }
        }
      });
    }
    //
    // Fill up minutes
    //
    for (int i = 0; i < 60; i++)
    {
      // Minutes below 10 get a formatted zero in front. For example, 5 becomes "05" in the
      // locale's digits.
      tzMinutesCombo.addItem(
        (new StringBuffer(String.valueOf(i < 10 ? m_nf.format(0) : "")))
        .append(m_nf.format(i)).toString());
    }
    // Item index equals the minute, and the minute listener reads it back the same way.
    tzMinutesCombo.setSelectedIndex(m_Minutes);
    //
    // Layout the combos
    //
    tzMinutesCombo.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        m_Minutes = tzMinutesCombo.getSelectedIndex();
      }
    });

    tzHoursCombo.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        m_Hours = tzHoursCombo.getSelectedIndex();
        // Example: index 11 with PM gives (12 % 12) + 12 = 12, index 11 with AM gives 0, and index
        // 0 with PM gives 13.
        if (!m_24h)
        {
          // index 0 is hour 1, index 11 is hour 12
          m_Hours = ((m_Hours + 1) % 12) + (tzAMPMCombo.getSelectedIndex() * 12);
        }
      }
    });
    setLayout(new BorderLayout());
    setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

    tzHoursCombo.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
    tzMinutesCombo.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
    tzAMPMCombo.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
    
    panel.add(Box.createHorizontalGlue());
    panel.add(tzHoursCombo);
    panel.add(new JLabel(":"));
    panel.add(tzMinutesCombo);
    // The AM/PM combo is added only in 12-hour mode. In 24-hour mode it stays empty and unused.
    if (!m_24h)
    {
      panel.add(Box.createRigidArea(new Dimension(10,0)));
      panel.add(tzAMPMCombo);
    }
    this.add(panel, BorderLayout.WEST);
  }


  /**
  * Return time in milliseconds based upon the user's selection.
  */

  public long getTime()
  {
    // Example: 13:05 gives (780 + 5) * 60000 = 47,100,000 ms. The largest value, 23:59, is
    // 86,340,000, which fits in int arithmetic.
    long time = ((m_Hours * 60)+m_Minutes) * 1000 * 60;
    return time;
  }
  
  /**
  * Set the time in milliseconds.
  * This method <B>must</B> be called before the TimePanel will draw itself.
  */

  public void setTime(long pTime)
  {
    // Only the time of day is kept. For example, 90,000,000 ms gives hours 25 % 24 = 1 and minutes
    // 1500 % 60 = 0.
    m_Hours = (int)((pTime/(1000 * 60 * 60)) % 24);
    m_Minutes = (int)((pTime/(1000 * 60)) % 60);
    // An empty minutes combo means the panel has not been drawn yet, so this first call builds it
    // from the fields just set.
    if (tzMinutesCombo.getItemCount() == 0)
    {
      drawPanel();
      return;
    }
    // Already drawn: only change the selections. The listeners rewrite the fields, so restore them.
    int hours = m_Hours;
    int minutes = m_Minutes;
    if (m_24h)
    {
      tzHoursCombo.setSelectedIndex(hours);
    }
    else
    {
      tzHoursCombo.setSelectedIndex((hours % 12 != 0) ? (hours % 12) - 1 : 11);
      tzAMPMCombo.setSelectedIndex(hours < 12 ? 0 : 1);
    }
    tzMinutesCombo.setSelectedIndex(minutes);
    m_Hours = hours;
    m_Minutes = minutes;
  }


  protected boolean use24h(Locale pLocale)
  {
    String[] t = (new DateFormatSymbols(pLocale)).getAmPmStrings();
    String s2 = DateFormat.getTimeInstance(DateFormat.SHORT, pLocale).
            format(new Date());
    // Uses 24-hour mode only when the locale has at least two AM/PM strings and neither appears in
    // a short-format current time. A locale with fewer strings gets 12-hour mode.
    return t.length >= 2 &&
      s2.indexOf(t[0]) < 0 && s2.indexOf(t[1]) < 0;
  }

}
