/*
 * Lets the user pick a time of day, held in milliseconds since midnight, using hour, minute and
 * second spin controls plus AM/PM radio buttons in 12-hour mode. m_Time is the shared state:
 * drawPanel builds all controls from it, so it must be current before any rebuild. Each spinner's
 * "value" change and each AM/PM click recomputes m_Time through getTime and fires a "time"
 * property change. The locale decides between 12-hour and 24-hour display, and setUse24Hour can
 * override that choice and rebuild the panel.
 */
package com.wm.g11n.util;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class JTimeChooser extends JPanel implements PropertyChangeListener, ActionListener {
    Locale m_Locale;

    private JIntlSpinControl m_Hours;
    private JIntlSpinControl m_Minutes;
    private JIntlSpinControl m_Seconds;
    private JRadioButton m_AM;
    private JRadioButton m_PM;
       
    private boolean m_24h;

    /**
     * Milliseconds since midnight, in the range 0 to 86399999.
     */
    int m_Time;

    public JTimeChooser() {
        this(-1, Locale.getDefault());
    }

    public JTimeChooser(long timeIn, Locale locale) {
        // A negative time means the current local time: the instant plus the default zone's offset.
        if ( timeIn < 0) {
            timeIn = (new java.util.Date()).getTime();
            timeIn += java.util.TimeZone.getDefault().getOffset(timeIn);
        }
        // Only the part within one day is kept: 90000000 ms becomes 3600000, which is 01:00:00.
        m_Time = (int)(timeIn % (1000 * 60 * 60 * 24));
        if ( null != locale) {
            m_Locale = locale;
        }
        else {
            m_Locale = Locale.getDefault();
        }

        m_24h = use24h(m_Locale);
        drawPanel();
    }

    protected void drawPanel() {
        // drop the components of a previous layout before rebuilding
        removeAll();

        // Splits m_Time into fields: 45296000 ms gives 12 h, 34 min and 56 s.
        int nHour = (m_Time /(60 * 60 * 1000)) % 24;
        int nMin = (m_Time / (60 * 1000)) % 60;
        int nSec = (m_Time / 1000) % 60;

        m_Minutes = new JIntlSpinControl(0, 59, nMin, m_Locale, JIntlSpinControl.SPIN_STANDARD);
        m_Minutes.setFixDigitNb(true);
        m_Minutes.addPropertyChangeListener(this);
        m_Seconds = new JIntlSpinControl(0, 59, nSec, m_Locale, JIntlSpinControl.SPIN_STANDARD);
        m_Seconds.setFixDigitNb(true);
        m_Seconds.addPropertyChangeListener(this);

        if (m_24h) {
            m_Hours = new JIntlSpinControl(0, 23, nHour, m_Locale, JIntlSpinControl.SPIN_STANDARD);
        } else {
            // In 12-hour mode, hours 0 and 12 both show as 12 and hour 13 shows as 1.
            m_Hours = new JIntlSpinControl(0, 12, (nHour % 12) != 0 ? (nHour % 12) : 12, m_Locale, JIntlSpinControl.SPIN_STANDARD);
        }
        m_Hours.addPropertyChangeListener(this);

        // The locale's AM and PM labels are used, with index 0 for AM and index 1 for PM.
        String[] ampmSymbols = (new DateFormatSymbols(m_Locale)).getAmPmStrings();

        m_AM = new JRadioButton(ampmSymbols[0]);
        m_PM = new JRadioButton(ampmSymbols[1]);
        m_AM.setMaximumSize(m_AM.getPreferredSize());
        m_PM.setMaximumSize(m_PM.getPreferredSize());

        m_AM.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        m_PM.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

        ButtonGroup group = new ButtonGroup();
        group.add(m_AM);
        group.add(m_PM);
        
        // The selected half-day comes from the 24-hour hour, so 12:xx is PM and 00:xx is AM.
        m_AM.setSelected( (m_Time / (1000 * 60 * 60)) % 24 < 12);
        m_PM.setSelected( (m_Time / (1000 * 60 * 60)) % 24 >= 12);

        m_AM.addActionListener(this);
        m_PM.addActionListener(this);
        
        setLayout(new BorderLayout());
        setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        // Leading glue absorbs extra width so the fields stay packed together after it.
        add(Box.createHorizontalGlue());

        add(m_Hours);
        add(new JLabel(":"));
        add(m_Minutes);
        add(new JLabel(":"));
        add(m_Seconds);

        // AM/PM buttons are created and listened to in both modes but are added only in 12-hour
        // mode.
        if (!m_24h) {
            add(m_AM);
            add(m_PM);
        } 
        revalidate();
        repaint();
    }
    
    /**
     * Formats the current time in the locale's short style and reports 24-hour when neither AM/PM
     * symbol appears in it.
     */
    protected boolean use24h(Locale l) {
        String[] ampmSymbols = (new DateFormatSymbols(l)).getAmPmStrings();
        String formattedTime = DateFormat.getTimeInstance(DateFormat.SHORT, l).format(new java.util.Date());
        return (ampmSymbols.length >= 2
                && formattedTime.indexOf(ampmSymbols[0]) < 0
                && formattedTime.indexOf(ampmSymbols[1]) < 0);
    }

    public boolean getUse24Hour()
    {
        return m_24h;
    }
    
    public void setUse24Hour(boolean use24h)
    {
        // A mode change rebuilds from m_Time and fires no "time" event of its own.
        if (m_24h != use24h)
        {
            m_24h = use24h;
            drawPanel();
        }
    }

    public void setHour(int hour)
    {
        // Out-of-range hours are ignored without any error.
        if ((hour > 23) || (hour < 0))
        {
            return;
        }
        
        if (m_24h)
        {
            m_Hours.setValue(hour);
        }
        else
        {
            // Example: hour 15 becomes 3 with PM selected, and hour 0 becomes 12 with AM selected.
            int tempHour = hour % 12;
            if (tempHour == 0)
            {
                tempHour = 12;
            }
            
            // AM/PM is chosen before the spinner's change recomputes m_Time; when the spinner
            // keeps its value, the time is recomputed here.
            m_AM.setSelected(hour < 12);
            m_PM.setSelected(hour > 11);
            m_Hours.setValue(tempHour);
            actionPerformed(null);
        }
    }

    public void setMinute(int minute)
    {
        if ((minute > 59) || (minute < 0))
        {
            return;
        }
        
        m_Minutes.setValue(minute);
    }

    public void setSeconds(int sec)
    {
        if ((sec > 59) || (sec < 0))
        {
            return;
        }
        
        m_Seconds.setValue(sec);
    }
    
    public void setTime(long time)
    {
        // Each spinner update below fires "value", and propertyChange then recomputes m_Time from
        // the controls; the radio buttons are set before the hour so that recomputation sees the
        // new half-day. For example, 49530000 ms shows as 1, 45 and 30 with PM selected.
        m_Time = (int)(time % (1000 * 60 * 60 * 24));
        if (m_24h)
        {
            m_Hours.setValue((int)((time / (1000 * 60 * 60)) % 24));
        }
        else
        {
            int tempHour = (int)((time / (1000 * 60 * 60)) % 12);
            if (tempHour == 0)
            {
                tempHour = 12;
            }
            
            m_AM.setSelected(((time / (1000 * 60 * 60)) % 24) < 12);
            m_PM.setSelected(((time / (1000 * 60 * 60)) % 24) >= 12);
            m_Hours.setValue(tempHour);
        }
       
        m_Minutes.setValue((int)((time / (1000 * 60)) % 60));
        m_Seconds.setValue((int)((time / 1000) % 60));
    }

    public long getTime() {
        // Converts to a 24-hour value: 12 AM gives 0, 12 PM gives 12 and 3 PM gives 15. For
        // 15:04:05 the result is ((15*60+4)*60+5)*1000 = 54245000.
        int nH = m_Hours.getValue();
        if (!m_24h) {
            // 12 is shown for the first hour of each half-day
            if (nH == 12) {
                nH = 0;
            }
            if (m_PM.isSelected()) {
                nH += 12;
            }
        }

        // number of ms
        return ((nH * 60 + m_Minutes.getValue()) * 60 + m_Seconds.getValue()) * 1000;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Handles "value" changes from any of the three spinners; the "time" event reaches
        // listeners only when the time actually changed.
        if (evt.getPropertyName().equals("value")) {
            int nOld = m_Time;
            m_Time = (int)getTime();
            firePropertyChange("time", nOld, m_Time);
        }
    }

    //
    // implements the ActionListener interface
    //
    public void actionPerformed(ActionEvent evt) {
        // Runs on AM/PM clicks and on direct calls from setHour.
        int nOld = m_Time;
        m_Time = (int)getTime();
        if ( m_Time != nOld) {
            firePropertyChange("time", nOld, m_Time);
        }
    }

}
