/*
 * Shows or picks a time zone, labelling each one with resource patterns that combine its raw GMT
 * offset, its ID and an optional localized display name. The mode is fixed at construction. CHOOSE
 * fills a combo with every available ID, and its listener tracks the selection in m_CurrentTZ.
 * DISPLAY shows a label and a button that opens a modal dialog holding a nested CHOOSE panel, and
 * copies that panel's zone back when OK is pressed. Other modes, including DISPLAY_SINGLE_LINE,
 * add no components in the constructor. getTimeZone returns m_CurrentTZ, the state both modes
 * share.
 */
package com.wm.g11n.util;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
* TimeZonePanel is the GUI control for the time zone selection.
* It is language and direction sensitive.
*/

public class TimeZonePanel extends JPanel
{
  /**
   * Loaded once for the class with the default locale. A missing bundle makes class initialization
   * fail.
   */
  protected static ResourceBundle m_res;

  static
  {
    try
    {
      m_res = ResourceBundle.getBundle("com.wm.g11n.resources.TimeZonePanelMessages");
    }
    catch (MissingResourceException mre)
    {
      throw new MissingResourceException(mre.getLocalizedMessage(),
                                         mre.getClassName(), mre.getKey());
    }
  }

  /**
   * Static, so each constructor replaces it. Offsets are formatted with a format for the panel's
   * own locale.
   */
  protected static NumberFormat m_nf;
  /**
   * Always overwritten by the constructor.
   */
  protected int m_mode = DISPLAY;

  /**
  * A mode to put the panel into a read only mode. This mode must be set using the constructor and can not be changed later.
  */
  public static final int DISPLAY = 100;
  /**
   * The constructor has no branch for this value, so it adds no components or layout.
   */
  public static final int DISPLAY_SINGLE_LINE = 102;
  /**
  * This mode must be set using the constructor and can not be changed later.
  */
  public static final int CHOOSE = 101;

  /**
   * Used when the constructor receives a null locale.
   */
  private Locale m_Locale = Locale.getDefault();
  private JComboBox tzNameCombo;
  /**
   * Starts as a detached label, so setTimeZone on a panel without a combo still has a label to
   * write. DISPLAY replaces it with the label it adds.
   */
  private JLabel FullNameAndOffset = new JLabel();
  private TimeZone m_CurrentTZ = TimeZone.getDefault();
  private JButton m_ChangeTz;
  /**
  * This constructor creates a TimeZonePanel based on the supplied locale and time zone with DISPLAY mode.
  */
  public TimeZonePanel(Locale m_Locale, TimeZone m_TimeZone)
  {
    this(m_Locale, m_TimeZone, DISPLAY);

  }
  /**
  * This constructor creates a TimeZonePanel based on the Locale you provide. Mode CHOOSE will display a drop down list of TimeZones to select from.
  * Mode DISPLAY will display the chosen TimeZone with a button that allows choosing a different TimeZone.
  */
  public TimeZonePanel(Locale m_Locale, TimeZone m_TimeZone, int pMode)
  {
      m_mode = pMode;
      m_nf = NumberFormat.getInstance(m_Locale != null ? m_Locale : this.m_Locale);
      if(m_Locale != null)
          this.m_Locale = m_Locale;
      if(m_mode == CHOOSE)
      {
          tzNameCombo = new JComboBox();
          setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(
                                  m_res.getString("TimeZomePanel_Title")),
                                  BorderFactory.createEmptyBorder(5, 5, 5, 5)));

          // Item i must stay the zone whose ID is getAvailableIDs()[i], because the listener and
          // setTimeZone map indexes back through that same list.
          for (int i = 0; i < TimeZone.getAvailableIDs().length; i++)
          {
             tzNameCombo.addItem(makeTZName(TimeZone.getAvailableIDs()[i]));
          }
          // Runs before the listener is added, so m_CurrentTZ comes from setTimeZone itself. If
          // the ID is not listed, the combo keeps its first item while m_CurrentTZ holds the
          // argument.
          setTimeZone(m_TimeZone);

          tzNameCombo.addItemListener(new ItemListener()
          {
              public void itemStateChanged(ItemEvent e)
              {
                  TimeZone tz = TimeZone.getTimeZone(TimeZone.getAvailableIDs()[tzNameCombo.getSelectedIndex()]);
                  m_CurrentTZ = tz;
                  repaint();
              }
          });
          setLayout(new GridLayout(0,1));
          add(tzNameCombo);
      }
      else if(m_mode == DISPLAY)
      {
          // getID is called on this zone just below, so DISPLAY mode needs a non-null zone.
          m_CurrentTZ = m_TimeZone;
          setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(
                                  m_res.getString("TimeZomePanel_Title")),
                                  BorderFactory.createEmptyBorder(5, 5, 5, 5)));

          setLayout(new BorderLayout());
          FullNameAndOffset = new JLabel(makeTZName(m_TimeZone.getID()));
          add(FullNameAndOffset,BorderLayout.WEST);
          m_ChangeTz = new JButton( m_res.getString("ChangeButton"));
          m_ChangeTz.addActionListener(new ActionListener()
          {
              public void actionPerformed(ActionEvent e)
              {
                  Locale locale = TimeZonePanel.this.m_Locale;
                  // The nested panel starts at the zone currently shown.
                  TimeZonePanel tzpnl = new TimeZonePanel(locale, m_CurrentTZ, CHOOSE);
                  JOptionPane tzSelectDlg = new JOptionPane(tzpnl, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                  tzSelectDlg.setLocale(locale);
                  tzSelectDlg.setComponentOrientation(ComponentOrientation.getOrientation(locale));

                  JDialog tzDialog = tzSelectDlg.createDialog(null, m_res.getString("DialogTitle"));
                  tzDialog.setLocale(locale);
                  tzDialog.setComponentOrientation(ComponentOrientation.getOrientation(locale));
                  // The dialog from createDialog is modal, so the lines below run only after it
                  // closes.
                  tzDialog.show();
                  tzDialog.dispose();
                  Integer okay_or_cancel = (Integer)tzSelectDlg.getValue();
                  // Only an OK result changes the zone and the label. Any other outcome leaves
                  // both as they were.
                  if(okay_or_cancel != null && okay_or_cancel.equals(new Integer(JOptionPane.OK_OPTION)))
                  {
                      TimeZone selectedtz = tzpnl.getTimeZone();
                      m_CurrentTZ = selectedtz;
                      FullNameAndOffset.setText(makeTZName(m_CurrentTZ.getID()));
                  }
              }
          });
          add(m_ChangeTz, BorderLayout.EAST);
      }

  }
  /**
  * Set the currently selected TimeZone.
  */
  public void setTimeZone(TimeZone m_TimeZone)
    {
        // Stored first, so getTimeZone returns the argument even when the combo has no matching
        // ID.
        m_CurrentTZ = m_TimeZone;
        // Panels without a combo only refresh the label text.
        if (tzNameCombo == null)
        {
          FullNameAndOffset.setText(makeTZName(m_TimeZone.getID()));
          return;
        }
        for (int i = 0; i < TimeZone.getAvailableIDs().length; i++)
        {
          if (m_TimeZone.getID().compareTo(TimeZone.getAvailableIDs()[i]) == 0)
          {
            // After construction this fires the listener, which sets m_CurrentTZ to the zone
            // looked up by the same ID.
            tzNameCombo.setSelectedIndex(i);
            return;
          }
        }
    }
  /**
  * Get the currently selected TimeZone.
  */
  public TimeZone getTimeZone()
  {
    return m_CurrentTZ;
  }

    /**
     * The display name is dropped when it equals the ID, starts with "GMT" or is empty, so the
     * label does not repeat the ID. Otherwise it is wrapped by DisplayNamePattern. TimeZonePattern
     * then receives the offset as {0}, the ID as {1} and the name part, possibly empty, as {2}.
     */
    protected String makeTZName(String pID)
    {
        TimeZone tz = TimeZone.getTimeZone(pID);
        // The raw offset leaves out daylight saving time, so a zone's label stays the same all
        // year.
        String gmt = getOffsetString(tz.getRawOffset());
        String stzname = tz.getDisplayName(m_Locale);
        if (stzname.compareTo(pID) == 0 ||
            stzname.startsWith("GMT") ||
            stzname.length() <= 0)
            stzname = "";
        else
        {
            Object[] arguments = {stzname};
            String pattern = m_res.getString("DisplayNamePattern");
            stzname = MessageFormat.format(pattern, arguments);
        }

        Object[] arguments = {gmt, tz.getID(), stzname};
        String pattern =  m_res.getString("TimeZonePattern");
        String name = MessageFormat.format(pattern, arguments);
        return name;
    }

    private String getOffsetString(int pOffsetMillis)
    {
        // Example: -12,600,000 ms gives i = -3, then 3, with pos false. m = -210 % 60 = -30, then
        // 30, giving "-03" and "30". The sign comes from the milliseconds, not the hours, so
        // -1,800,000 still gives "-00".
        int i = (pOffsetMillis / (1000 * 60 * 60));
        boolean pos = (pOffsetMillis >= 0);
        i = (i >= 0) ? i : -i;
        int m = (pOffsetMillis / (1000 * 60)) % 60;
        m = (m >= 0) ? m : -m;
        NumberFormat nf = NumberFormat.getInstance(m_Locale);
        // Values below 10 get a formatted zero in front, so both parts have two digits in the
        // locale's numerals before GMTOffsetPattern joins them.
        String smin = (new StringBuffer(String.valueOf((m < 10 ? nf.format(0) : ""))).append(nf.format(m))).toString();
        String shr = (new StringBuffer(String.valueOf((pos ? "+":"-")))).append(
    		(i < 10 ? nf.format(0) : "")).append(nf.format(i)).toString();
        Object[] arguments = {shr ,smin};
        String pattern =  m_res.getString("GMTOffsetPattern");
        String offset = MessageFormat.format(pattern, arguments);
        return offset;
    }

}
