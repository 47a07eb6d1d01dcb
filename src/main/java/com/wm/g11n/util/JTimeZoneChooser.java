/*
 * Shows the ID, GMT offset, long and short names and daylight-time use of one selected time zone,
 * and lets the user pick another zone from a tree grouped either by ID or by offset. The
 * constructor builds the panels, calls setTimeZone to fill the read-only fields, and only then
 * attaches listeners. After that, a user selection in either tree updates m_CurrentTZ and the
 * fields and fires a "timezone" property change. The synchronize checkbox drives setLinked, which
 * fires "timezonelink" when the flag actually changes. Offsets are shown through getOffsetString,
 * using the locale's digits and the bundle's sign strings and pattern.
 */
package com.wm.g11n.util;

import com.wm.g11n.ui.TimeZoneTree;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * JTimeZoneChooser class.
 * <br>
 * This class displays information about the currently selected <Locale, TimeZone> pair,
 * and provides a tree interface for the user to change this.
 * <br>
 *
 * @see java.util.TimeZone
 * @see java.util.Locale
 */
public class JTimeZoneChooser extends JPanel {

  /**
   * The String resources for the currently selected locale.
   */
  protected ResourceBundle m_Res;

  /**
   * The number formatter for the currently selected locale.
   */
  protected NumberFormat m_nf;

  /**
   * The currently selected locale.
   */
  private Locale m_Locale;

  /**
   * The currently selected TimeZone.
   */
  private TimeZone m_CurrentTZ;

  /**
   * If true then the time/date picker is synced with the
   * changes made by this class.
   */
  private boolean m_Linked = true;

  private JComboBox m_tzIDCombo;
  /**
   * These are read-only fields, filled from m_CurrentTZ by setTimeZone and by both tree selection
   * listeners; m_DayLightLb only mirrors whether the zone uses daylight time.
   */
  private JTextField m_GmtOffsetLb;
  private JTextField m_DisplayNameLb;
  private JTextField m_LongDisplayName;
  private JCheckBox m_DayLightLb;
  private JTextField m_IDLb;
  private JCheckBox m_SynchronizeCb;

  /**
   * Both trees list zones, but only the one chosen by the radio buttons sits in zoneTreePane's
   * viewport; setTimeZone selects the zone in both.
   */
  private TimeZoneTree zoneTreeID;        // Organize by IDs
  private TimeZoneTree zoneTreeOffset;    // Organize by offset
  private JScrollPane zoneTreePane;
  private ButtonGroup groupZoneStyle;
  private JRadioButton zoneStyleOffset;
  private JRadioButton zoneStyleID;

  /**
   * Creates a new JTimeZoneChooser object.
   *
   * @param l the locale to use.
   * @param tz the TimeZone to begin with, or null
   *           to use the default time zone.
   * @param linked a flag indicating if the time zone
   *               is linked to the current date and
   *               time (the date and time picker)
   */
  public JTimeZoneChooser(Locale l, TimeZone tz, boolean linked) {
    // A null locale falls back to the default locale, which is then used for the bundle, the
    // number format and component orientation.
    m_Locale = Locale.getDefault();
    if (l != null) {
      m_Locale = l;
    }
    // This is a placeholder until setTimeZone(tz) near the end of the constructor; the text fields
    // must exist first because setTimeZone writes into them.
    m_CurrentTZ = TimeZone.getDefault();

    m_Res = wmResourceBundleLoader.getBundle(
          "com.wm.g11n.resources.JTimeZoneChooserRes", m_Locale);

    m_nf = NumberFormat.getInstance(m_Locale);

    setLayout(new BorderLayout());
    zoneTreeOffset = new TimeZoneTree(2, m_Locale);
    zoneTreeID = new TimeZoneTree(1, m_Locale);
    zoneTreeID.setSelected(tz);
    zoneTreeID.setVisibleRowCount(10);
    zoneTreeOffset.setSelected(tz);
    zoneTreeOffset.setVisibleRowCount(10);
    groupZoneStyle = new ButtonGroup();
    zoneStyleID = new JRadioButton(
        m_Res.getString("styleByID_label"), true);
    zoneStyleOffset = new JRadioButton(
        m_Res.getString("styleByOffset_label"), false);
    groupZoneStyle.add(zoneStyleID);
    groupZoneStyle.add(zoneStyleOffset);
    // The radio buttons swap the scroll pane's view between the two existing trees instead of
    // rebuilding them, so each tree keeps its own selection and expansion state.
    zoneStyleID.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (((JRadioButton)e.getSource()).isSelected()) {
          zoneTreePane.setViewportView(zoneTreeID);
          repaint();
        }
      }
    });
    zoneStyleOffset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (((JRadioButton)e.getSource()).isSelected()) {
          zoneTreePane.setViewportView(zoneTreeOffset);
          repaint();
        }
      }
    });
    m_SynchronizeCb = new JCheckBox(
      m_Res.getString("UpdateDateTime_CheckBox"), linked);

    // The pane starts on zoneTreeID to match zoneStyleID being preselected; capping its maximum
    // height at the preferred height stops the Y-axis BoxLayout from stretching it vertically.
    zoneTreePane = new JScrollPane(zoneTreeID);
    zoneTreePane.setMaximumSize(new Dimension(MAXWIDTH,
        zoneTreePane.getPreferredSize().height));
    JPanel infoPanel = new JPanel();
    infoPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(
                    m_Res.getString("TimeZoneInfoPanelTitle")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
    infoPanel.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

    Container panel;
    JLabel IDLabel = new JLabel(m_Res.getString("TimeZoneIDLabel"));
    JLabel GMTLabel = new JLabel(m_Res.getString("TimeZoneOffsetLabel"));
    JLabel LongDisplayLabel = new JLabel(m_Res.getString("TimeZoneLongNameLabel"));
    JLabel displayLabel = new JLabel(m_Res.getString("TimeZoneNameLabel"));
    // The empty label keeps the daylight checkbox row indented like the labelled rows once all
    // labels share one size.
    JLabel dayLabel = new JLabel("");

    // Giving every row label the same preferred size makes the text fields in the rows below start
    // at the same horizontal position.
    setToBiggestSize(new JComponent[]{
      IDLabel, GMTLabel, LongDisplayLabel, displayLabel, dayLabel});

    panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(IDLabel);
    m_IDLb = new JTextField();
    m_IDLb.setEditable(false);
    panel.add(m_IDLb);
    infoPanel.add(panel);

    infoPanel.add(Box.createRigidArea(new Dimension(0, 5)));

    panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(GMTLabel);
    m_GmtOffsetLb = new JTextField();
    m_GmtOffsetLb.setEditable(false);
    panel.add(m_GmtOffsetLb);
    infoPanel.add(panel);

    infoPanel.add(Box.createRigidArea(new Dimension(0, 5)));

    panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(LongDisplayLabel);
    m_LongDisplayName = new JTextField();
    m_LongDisplayName.setEditable(false);
    panel.add(m_LongDisplayName);
    infoPanel.add(panel);

    infoPanel.add(Box.createRigidArea(new Dimension(0, 5)));

    panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(displayLabel);
    m_DisplayNameLb = new JTextField();
    m_DisplayNameLb.setEditable(false);
    panel.add(m_DisplayNameLb);
    infoPanel.add(panel);

    infoPanel.add(Box.createRigidArea(new Dimension(0, 5)));

    panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(dayLabel);
    m_DayLightLb = new JCheckBox(
        m_Res.getString("TimeZoneDayLightLabel"), false);
    // The daylight box only displays information: undo any user toggle
    m_DayLightLb.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
             AbstractButton cb   = (JCheckBox) event.getSource();
            if (cb.isSelected()) {
                cb.setSelected(false);
            } else {
                cb.setSelected(true);
            }
        }
    });
    panel.add(m_DayLightLb);
    infoPanel.add(panel);

    // The glue takes up spare vertical space so the rows stay packed at the top of the info panel.
    infoPanel.add(Box.createVerticalGlue());


    JPanel selectionPanel = new JPanel();
    selectionPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(
                    m_Res.getString("TimeZoneSelectionTitle")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    selectionPanel.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
    selectionPanel.setLayout(new BoxLayout(selectionPanel, BoxLayout.Y_AXIS));

    JPanel tzByPanel = new JPanel();
    tzByPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    tzByPanel.setLayout(new BoxLayout(tzByPanel, BoxLayout.X_AXIS));
    tzByPanel.setComponentOrientation(
        ComponentOrientation.getOrientation(m_Locale));
    tzByPanel.add(new JLabel(m_Res.getString("ListTZBy")));
    tzByPanel.add(zoneStyleID);
    tzByPanel.add(zoneStyleOffset);
    selectionPanel.add(m_SynchronizeCb);
    selectionPanel.add(tzByPanel);
    selectionPanel.add(zoneTreePane);
    JPanel syncPanel = new JPanel();
    syncPanel.setLayout(new BoxLayout(syncPanel, BoxLayout.X_AXIS));
    syncPanel.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
    syncPanel.add(m_SynchronizeCb);
    selectionPanel.add(syncPanel);

    selectionPanel.add(Box.createVerticalGlue());

    // The tree selection area is placed below, and the info panel takes the remaining centre
    // space.
    add(selectionPanel, BorderLayout.SOUTH);
    add(infoPanel, BorderLayout.CENTER);

    // This runs before any listener is attached, so filling the fields during construction fires
    // no "timezone" change.
    setTimeZone(tz);

    // On a user selection this updates the current zone and every info field, then fires
    // "timezone" with the old and new zone; a null selection leaves everything unchanged.
    zoneTreeID.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        TimeZone oldTZ = JTimeZoneChooser.this.m_CurrentTZ;
        TimeZone newTZ = ((TimeZoneTree)e.getSource()).getSelected();
        if (newTZ == null) {
          return;
        }
        JTimeZoneChooser.this.m_CurrentTZ = newTZ;
        JTimeZoneChooser.this.m_IDLb.setText(JTimeZoneChooser.this.m_CurrentTZ.getID());

        JTimeZoneChooser.this.m_GmtOffsetLb.setText(
            getOffsetString(JTimeZoneChooser.this.m_CurrentTZ
            .getRawOffset()));

        JTimeZoneChooser.this.m_LongDisplayName.setText(
                JTimeZoneChooser.this.m_CurrentTZ.getDisplayName(
                false, TimeZone.LONG, m_Locale));

        JTimeZoneChooser.this.m_DisplayNameLb.setText(
            JTimeZoneChooser.this.m_CurrentTZ.getDisplayName(
            false, TimeZone.SHORT, m_Locale));

        if (JTimeZoneChooser.this.m_CurrentTZ.useDaylightTime()) {
          JTimeZoneChooser.this.m_DayLightLb.setSelected(true);
        } else {
          JTimeZoneChooser.this.m_DayLightLb.setSelected(false);
        }
        JTimeZoneChooser.super.firePropertyChange("timezone", //NOI18N
            oldTZ, JTimeZoneChooser.this.m_CurrentTZ);
        JTimeZoneChooser.this.repaint();
      }
    });

    // This has the same handling as the ID tree listener; a change to one body needs the same
    // change in the other so both groupings behave alike.
    zoneTreeOffset.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        TimeZone oldTZ = JTimeZoneChooser.this.m_CurrentTZ;
        TimeZone newTZ = ((TimeZoneTree)e.getSource()).getSelected();
        if (newTZ == null) {
          return;
        }
        JTimeZoneChooser.this.m_CurrentTZ = newTZ;
        JTimeZoneChooser.this.m_IDLb.setText(JTimeZoneChooser.this.m_CurrentTZ.getID());

        JTimeZoneChooser.this.m_GmtOffsetLb.setText(
            getOffsetString(JTimeZoneChooser.this.m_CurrentTZ
            .getRawOffset()));

        JTimeZoneChooser.this.m_LongDisplayName.setText(
                JTimeZoneChooser.this.m_CurrentTZ
                .getDisplayName(false, TimeZone.LONG, m_Locale));

        JTimeZoneChooser.this.m_DisplayNameLb.setText(
            JTimeZoneChooser.this.m_CurrentTZ
            .getDisplayName(false, TimeZone.SHORT, m_Locale));

        if (JTimeZoneChooser.this.m_CurrentTZ.useDaylightTime()) {
          JTimeZoneChooser.this.m_DayLightLb.setSelected(true);
        } else {
          JTimeZoneChooser.this.m_DayLightLb.setSelected(false);
        }
        JTimeZoneChooser.super.firePropertyChange("timezone", //NOI18N
            oldTZ, JTimeZoneChooser.this.m_CurrentTZ);
        JTimeZoneChooser.this.repaint();
      }
    });

    // This keeps m_Linked in step with the checkbox; it is attached after the checkbox was created
    // with the initial value, so that value triggers nothing here.
    m_SynchronizeCb.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          JTimeZoneChooser.this.setLinked(false);
        } else if (e.getStateChange() == ItemEvent.SELECTED) {
          JTimeZoneChooser.this.setLinked(true);
        }
      }
    });
    // m_Linked starts true, so this fires "timezonelink" only when the constructor receives false.
    setLinked(linked);
  }

  /**
   * This finds the widest and tallest preferred size and applies it to all components; for
   * example, labels 60x16 and 80x18 both become 90x18.
   */
  private void setToBiggestSize(JComponent[] comps) {
    int maxW = 0;
    int maxH = 0;
    for (int i = 0; i < comps.length; ++i) {
      Dimension dim = comps[i].getPreferredSize();
      if (maxW < dim.width) {
        maxW = dim.width;
      }
      if (maxH < dim.height) {
        maxH = dim.height;
      }
    }
    // Widest label width plus 10 pixels, tallest label height.
    Dimension size = new Dimension(maxW + 10, maxH);
    for (int i = 0; i < comps.length; ++i) {
      comps[i].setPreferredSize(size);
    }
  }

  /**
   * Sets the time zone for the timeZoneChooser.
   *
   * @param tz the TimeZone to set.
   */
  public void setTimeZone(final TimeZone tz) {
      // A null zone falls back to the default zone for the fields; unlike the tree listeners, this
      // method fires no property change.
      if (tz != null) {
          m_CurrentTZ = tz;
      } else {
          m_CurrentTZ = TimeZone.getDefault();
      }
      zoneTreeID.setSelected(tz);
      zoneTreeOffset.setSelected(tz);
      m_IDLb.setText(m_CurrentTZ.getID());
      // The huge maximum width lets the Y-axis BoxLayout widen each field, while the preferred
      // height keeps the field from growing taller.
      m_IDLb.setMaximumSize(new Dimension(MAXWIDTH,
          m_IDLb.getPreferredSize().height));
      m_GmtOffsetLb.setText(getOffsetString(m_CurrentTZ.getRawOffset()));
      m_GmtOffsetLb.setMaximumSize(new Dimension(MAXWIDTH,
          m_GmtOffsetLb.getPreferredSize().height));
      m_DisplayNameLb.setText(m_CurrentTZ.getDisplayName(false,
          TimeZone.SHORT, m_Locale));
      m_DisplayNameLb.setMaximumSize(new Dimension(MAXWIDTH,
          m_GmtOffsetLb.getPreferredSize().height));
      m_LongDisplayName.setText(m_CurrentTZ.getDisplayName(false,
          TimeZone.LONG, m_Locale));
      m_LongDisplayName.setMaximumSize(new Dimension(MAXWIDTH,
          m_GmtOffsetLb.getPreferredSize().height));
      if (m_CurrentTZ.useDaylightTime()) {
        m_DayLightLb.setSelected(true);
      } else {
        m_DayLightLb.setSelected(false);
      }
      m_DayLightLb.setMaximumSize(new Dimension(MAXWIDTH,
          m_GmtOffsetLb.getPreferredSize().height));
  }

  /**
   * Gets the current time zone for the timeZoneChooser.
   *
   * @return the current TimeZone.
   */
  public TimeZone getTimeZone() {
    return m_CurrentTZ;
  }

  /**
   * Returns true if the timeZone is sync'ed to the DateTimePicker.
   * @return true if the time zone is sync'ed.
   */
  public boolean getLinked() {
    return m_Linked;
  }

  /**
   * Set if timeZone is sync'ed to the DateTimePicker.
   *
   * @param linked true if the time zone should be sync'ed.
   */
  public void setLinked(final boolean linked) {
    // An old value is passed as !m_Linked because this point is reached only when the flag has
    // just flipped.
    if (linked != m_Linked) {
      m_Linked = linked;
      firePropertyChange("timezonelink", !m_Linked, m_Linked); //NOI18N
    }
  }

  /**
   * This width limit is effectively unbounded; it is used with a preferred height so BoxLayout
   * stretches components only horizontally.
   */
  protected static final int MAXWIDTH = 9999;

  /**
   * Gets the offset description.
   *
   * @param ms the offset in milliseconds
   *
   * @return the offset description
   */
  private String getOffsetString(final int ms) {
    // The sign is taken from ms rather than hrs, so an offset under one hour still gets a minus;
    // for example, -1800000 gives hrs 0 and min 30 with the "minus" string.
    boolean unaryPlus = true;
    // Integer division truncates toward zero; for example, -19800000 gives -5, which is made
    // positive below when ms is negative.
    int hrs = ms / 3600000;
    if (ms < 0) {
      unaryPlus = false;
      hrs = -hrs;
    }
    // The whole minutes of the offset modulo 60 keep the sign of ms; for example, -19800000 gives
    // -330 % 60 = -30, which becomes 30.
    int min = ms / 60000 % 60;
    if (min < 0) {
      min = -min;
    }
    // Single digits are padded with the locale's own zero, so 5 hours and 0 minutes become "05"
    // and "00" in the locale's digits.
    String minutes = new StringBuffer()
        .append(min < 10 ? m_nf.format(0L) : "")
        .append(m_nf.format(min)).toString();
    String hours = new StringBuffer()
        .append(unaryPlus ? m_Res.getString("plus")
        : m_Res.getString("minus"))
        .append(hrs < 10 ? m_nf.format(0L) : "")
        .append(m_nf.format(hrs)).toString();

    Object[] offset = new Object[2];
    offset[0] = hours;
    offset[1] = minutes;

    // The bundle pattern places the signed hours as argument 0 and the minutes as argument 1.
    return MessageFormat.format(m_Res.getString("GMTOffsetPattern"),
                                    offset);
  }
}
