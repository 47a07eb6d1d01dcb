package com.wm.g11n.util;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * A spin control for the year, within the limits of the JYearChooserRes bundle. A change fires a
 * "year" property change with the year as an Integer.
 */
public class JYearChooser extends JPanel implements PropertyChangeListener {

    private JIntlSpinControl m_Spin;

    private int m_Year;

    /**
     * @param year the year shown first; one outside the limits shows the nearest limit
     * @param locale the locale of the digits
     */
    public JYearChooser(int year, Locale locale) {
        if (locale == null)
            locale = Locale.getDefault();
        ResourceBundle res = wmResourceBundleLoader.getBundle(
                "com.wm.g11n.resources.JYearChooserRes", locale);
        int lower = Integer.parseInt(res.getString("LowerLimit"));
        int upper = Integer.parseInt(res.getString("UpperLimit"));
        year = Math.max(lower, Math.min(upper, year));
        m_Year = year;
        m_Spin = new JIntlSpinControl(lower, upper, year, locale,
                JIntlSpinControl.SPIN_STANDARD);
        m_Spin.addPropertyChangeListener("value", this);
        setLayout(new BorderLayout());
        add(m_Spin, BorderLayout.CENTER);
    }

    /**
     * Sets the year; one outside the limits becomes the nearest limit. Fires "year" when it
     * changes.
     */
    public void setYear(int year) {
        m_Spin.setValue(year);
    }

    public int getYear() {
        return m_Year;
    }

    /**
     * Every change of the spin control's value, typed, spun or set.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        int old = m_Year;
        m_Year = m_Spin.getValue();
        firePropertyChange("year", old, m_Year);
    }
}
