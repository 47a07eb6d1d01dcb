/*
 * Lets the user enter an integer in a range through a right-aligned text field paired with a
 * vertical scroll bar that acts as spin buttons, with both kept in step with one value, m_Value.
 * Typing, or moving the caret, parses the text with the locale's NumberFormat and moves the scroll
 * bar. Scroll bar adjustments are mapped back through an inverted scale and written into the text
 * field, and the Up and Down keys step the value by one. Every change goes through the protected
 * setValue, which clamps the value, refreshes whichever views its flags select and fires a "value"
 * property change. The flags keep an update from being written back into the view that caused it.
 */
package com.wm.g11n.util;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * A locale-aware spin control for entering an integer within a range.
 */
public class JIntlSpinControl extends JPanel implements CaretListener, AdjustmentListener, 
														ActionListener,	KeyListener {
    
    private int     m_Value;
    int             m_Min;
    int             m_Max;
    private Locale  m_Locale;
    private boolean m_bFill;
    JTextField      m_TextField;
    private JScrollBar     m_ScrollBar;
    
	public static int SPIN_STANDARD = 0;
	public static int SPIN_LEFT     = 1;
	public static int SPIN_RIGHT    = 2;
	public static int NO_SPIN       = 3;
    
    /** Decimal format for the range */
    NumberFormat m_Snf;

    /**
     * Constructs a new <code>JIntlSpinControl</code> object.
     *
     * @param nMin  the lowest possible value
     * @param nMax  the highest possible value
     * @param nInit  the initial value for the spin control
     * @param  locale the locale of the <code>JIntlSpinControl</code>
     * @param nDisplaySpin where to place the spin buttons, or NO_SPIN to hide them
     */
    public JIntlSpinControl(int nMin, int nMax, int nInit, Locale locale, int nDisplaySpin) {
        
        // A null locale falls back to the default locale, which then drives number formatting and
        // component orientation.
        if ( null == locale) {
            locale = Locale.getDefault();
        }
        // Reversed bounds are swapped, so (10, 1) gives the range 1..10.
        if (nMax < nMin) {
            int nTemp = nMin;
            nMin = nMax;
            nMax = nTemp;
        }
        m_Min = nMin;
        m_Max = nMax;
        // An out-of-range initial value is replaced by the midpoint, using integer division: min
        // 0, max 59 and init 75 give 29.
        if ((nInit > nMax) || (nInit < nMin)) {
            m_Value = (m_Max + m_Min) / 2;
        }
        else {
            m_Value = nInit;
        }
        m_Locale = locale;
        m_Snf = NumberFormat.getInstance(locale);
        // Grouping is off so large values format as plain digits, the only characters keyTyped
        // lets through.
        m_Snf.setGroupingUsed(false);
        setLayout(new BorderLayout());
        m_TextField = new JTextField(m_Snf.format(m_Value));
        m_TextField.addCaretListener(this);
        m_TextField.addActionListener(this);
        m_TextField.addKeyListener(this);
        m_TextField.setHorizontalAlignment(JTextField.RIGHT);
        // Focus cannot leave the field while its text fails to parse or parses outside
        // m_Min..m_Max.
        m_TextField.setInputVerifier (new InputVerifier() {
            public boolean verify(JComponent component) {
                try {
                    int nInput = m_Snf.parse(m_TextField.getText()).intValue();
                    if ( nInput < m_Min || nInput > m_Max) {
                        return false;
                    }
                } 
                catch(Exception error) {
                    return false;
                }
                return true;
            }
        });
        add(m_TextField, BorderLayout.CENTER);
        // The range passed here is replaced just below by m_Min..m_Max, and the height is matched
        // to the text field so the arrows line up beside it.
        m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 100);
		m_ScrollBar.setPreferredSize(new Dimension(
			m_ScrollBar.getPreferredSize().width, 
			m_TextField.getPreferredSize().height
		));
        // Bar positions are the value mirrored within the range: in 0..59 a value of 10 puts the
        // bar at 49.
        m_ScrollBar.setMinimum(m_Min);
        m_ScrollBar.setMaximum(m_Max);
        // the scroll bar runs inverted so that "up" increases the value
        m_ScrollBar.setValue(m_Max + m_Min - m_Value);
        // With a visible amount of zero, the bar can reach both ends of the range.
        m_ScrollBar.setVisibleAmount(0);
		ComponentOrientation orientation = ComponentOrientation.getOrientation(m_Locale);
        m_ScrollBar.setComponentOrientation(orientation);
        m_TextField.setComponentOrientation(orientation);
		// process spin mode here ...
		if (nDisplaySpin != NO_SPIN) {
			// SPIN_STANDARD puts the arrows on the east side for left-to-right locales and on the
			// west side otherwise, and SPIN_LEFT always puts them on the west side; with NO_SPIN
			// the bar is still created and wired but never added.
			if (nDisplaySpin == SPIN_RIGHT || (
				nDisplaySpin == SPIN_STANDARD && orientation.isLeftToRight()
			)) {
				add(m_ScrollBar, BorderLayout.EAST);
			} else {
				add(m_ScrollBar, BorderLayout.WEST);
			}
		}  
        // Width is the length of the formatted maximum plus one leading space: max 59 gives " 59",
        // which is 3 columns.
        String sTmp = " " + m_Snf.format(m_Max);
        m_TextField.setColumns(sTmp.length());
        // The listener is added only after the bar's initial value is set, so construction
        // triggers no adjustment callback.
        m_ScrollBar.addAdjustmentListener(this);
        // Preferred and maximum sizes are both field width plus bar width, so a BoxLayout parent
        // will not stretch the control.
        setPreferredSize(new Dimension(m_TextField.getPreferredSize().width + m_ScrollBar.getPreferredSize().width, 
									   m_TextField.getPreferredSize().height));
        setMaximumSize(new Dimension(m_TextField.getPreferredSize().width + m_ScrollBar.getPreferredSize().width, 
									   m_TextField.getPreferredSize().height));
    }

	public JIntlSpinControl(int nMin, int nMax, int value) {
		this(nMin, nMax, value, Locale.getDefault(), SPIN_STANDARD);
	}

    /**
	 * Override setFont
	 */
    public void setFont(Font font) {
		// JPanel construction can call setFont before m_TextField exists, hence the null check;
		// the combined size is then recomputed for the new font.
		if(this.m_TextField!=null) {
			this.m_TextField.setFont(font);
			setPreferredSize(new Dimension(m_TextField.getPreferredSize().width + m_ScrollBar.getPreferredSize().width, 
										   m_TextField.getPreferredSize().height));
			setMaximumSize(new Dimension(m_TextField.getPreferredSize().width + m_ScrollBar.getPreferredSize().width, 
										   m_TextField.getPreferredSize().height));
		}
    }

    /**
	 * Number of column
	 */
    public void setColumns(int number) {
		// Column counts of zero or below are ignored.
		if(this.m_TextField != null && number > 0) {
			this.m_TextField.setColumns(number);
		}
    }

    /**
	 * set fixed digital number
	 */
    public void setFixDigitNb(boolean bFill) {
        m_bFill = bFill;
        // Filling pads with leading zeros up to the digit count of the formatted maximum: with max
        // 59, 5 shows as "05". Turning it off removes padding, and the text is reformatted either
        // way.
        if (bFill) {
            String sTmp = m_Snf.format(m_Max);
            m_Snf.setMinimumIntegerDigits(sTmp.length());
        }
        else {
            m_Snf.setMinimumIntegerDigits(0);
        }
        m_TextField.setText(m_Snf.format(m_Value));
    }
    
    /**
	 * Set input value
	 */
    public void setValue(int nInitInt) {
        setValue(nInitInt,true,true);
    }
    
    /**
	 * Get input value
	 */
    public int getValue() {
        return (m_Value);
    }
    
    protected void setValue(int nInitInt, boolean displayBox, boolean displayScrollbar) {
        int oldValue = this.m_Value;
        
        // Clamping example: in 0..59, 75 becomes 59 and -3 becomes 0.
        if (nInitInt < m_Min) {
            m_Value = m_Min;
        } else if (nInitInt > m_Max) {
            m_Value = m_Max;
        } else {
            m_Value = nInitInt;
        }
        
        if (displayBox) {
            m_TextField.setText(m_Snf.format(m_Value));
        }
        
        if (displayScrollbar) {
            m_ScrollBar.setValue(m_Max + m_Min - m_Value);
        }
        repaint();
        // The "value" event reaches listeners only when the old and new values differ.
        this.firePropertyChange("value", oldValue, m_Value);
    }

    /**
     * Runs on each edit and caret move; an in-range number updates the value and the bar but
     * leaves the text as typed, while unparseable or out-of-range text leaves the value unchanged.
     */
    public void caretUpdate(CaretEvent event) {
        try {
            int nInput = m_Snf.parse(m_TextField.getText()).intValue();
            if ( nInput >= m_Min && nInput <= m_Max) {
                setValue(nInput, false, true);
            }
        }
        catch(Exception error) {
        }
        m_TextField.repaint();
    }

    /**
     * On Enter, parse failures are ignored and out-of-range numbers are clamped by setValue, but
     * the text field is not rewritten.
     */
    public void actionPerformed(ActionEvent event) {
        try {
            setValue(m_Snf.parse(m_TextField.getText()).intValue(), false, true);
        }
        catch(Exception error) {
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent event) {
        // Notify the text field to display the new value.
        int nValue = m_Max + m_Min - event.getValue();
        // Reverses the mirroring, so a bar position of 49 in 0..59 gives 10; the equality check
        // skips the event produced by setValue's own bar update.
        if (nValue != m_Value) {
            setValue(nValue, true,false);
        }
    }

    public void keyPressed(KeyEvent event) {
        int nCode = event.getKeyCode();
        
        // Arrow keys step by one within the range, and the public setValue refreshes both the text
        // and the bar.
        if (nCode==KeyEvent.VK_UP && m_Value < m_Max) {
            setValue(m_Value + 1);
        }
        if (nCode==KeyEvent.VK_DOWN && m_Value > m_Min) {
            setValue(m_Value - 1);
        }
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
        char c = event.getKeyChar();
        
        // Any typed character other than a digit, backspace or delete beeps and is consumed before
        // it reaches the field.
        if (!Character.isDigit(c) && c != KeyEvent.VK_BACK_SPACE && c != KeyEvent.VK_DELETE) {
            getToolkit().beep();
            event.consume();
        }
    }
}
