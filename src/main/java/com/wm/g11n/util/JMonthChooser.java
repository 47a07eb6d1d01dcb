package com.wm.g11n.util;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A combo box of the month names of a locale. A change fires a "month" property change with the
 * month as an Integer, January = 0.
 */
public class JMonthChooser extends JPanel implements ActionListener {

    private JComboBox m_Combo;

    private int m_Month;

    /**
     * @param month the month shown first, January = 0
     * @param locale the locale of the month names
     */
    public JMonthChooser(int month, Locale locale) {
        if (locale == null)
            locale = Locale.getDefault();
        // getMonths has a 13th entry, empty in the Gregorian calendar.
        String[] names = new DateFormatSymbols(locale).getMonths();
        m_Combo = new JComboBox();
        for (int i = 0; i < 12; i++)
            m_Combo.addItem(names[i]);
        m_Month = month;
        m_Combo.setSelectedIndex(month);
        m_Combo.addActionListener(this);
        setLayout(new BorderLayout());
        setComponentOrientation(ComponentOrientation.getOrientation(locale));
        add(m_Combo, BorderLayout.CENTER);
    }

    /**
     * Selects the month, January = 0, and fires "month" when it changes.
     */
    public void setMonth(int month) {
        if (month < 0 || month > 11)
            throw new IllegalArgumentException();
        int old = m_Month;
        m_Month = month;
        if (m_Combo.getSelectedIndex() != month)
            m_Combo.setSelectedIndex(month);
        firePropertyChange("month", old, month);
    }

    public int getMonth() {
        return m_Month;
    }

    /**
     * A choice in the combo box.
     */
    public void actionPerformed(ActionEvent e) {
        int month = m_Combo.getSelectedIndex();
        if (month >= 0 && month != m_Month)
            setMonth(month);
    }
}
