package com.wm.g11n.ui;

import com.wm.g11n.util.wmResourceBundleLoader;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree of all time zones, grouped by the region part of their IDs ("America/New_York" under
 * "America") or by their GMT offset. Each leaf holds a TimeZoneInfo.
 */
public class TimeZoneTree extends JTree {

    /** Groups the zones by region. */
    public static final int BY_ID = 1;

    /** Groups the zones by raw GMT offset. */
    public static final int BY_OFFSET = 2;

    /**
     * @param mode BY_ID or BY_OFFSET
     * @param locale the locale of the zone names
     */
    public TimeZoneTree(int mode, Locale locale) {
        if (locale == null)
            locale = Locale.getDefault();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        // IDs without a region go under the bundle's "other" group.
        String other = wmResourceBundleLoader.getBundle(
                "com.wm.g11n.resources.CalendarPanelMessages", locale)
                .getString("timeZoneTree.OtherKey");
        TreeMap groups = new TreeMap();
        String[] ids = TimeZone.getAvailableIDs();
        for (int i = 0; i < ids.length; i++) {
            TimeZoneInfo info = new TimeZoneInfo(ids[i], TimeZone.getTimeZone(ids[i]), locale);
            Object key;
            if (mode == BY_OFFSET) {
                // The negated offset sorts the eastern groups first, as TimeZoneInfo does.
                key = Integer.valueOf(-info.getOffset());
            } else {
                int slash = ids[i].indexOf('/');
                key = (slash > 0) ? ids[i].substring(0, slash) : other;
            }
            Vector members = (Vector) groups.get(key);
            if (members == null) {
                members = new Vector();
                groups.put(key, members);
            }
            members.addElement(info);
        }
        java.util.Iterator it = groups.values().iterator();
        while (it.hasNext()) {
            Object[] members = ((Vector) it.next()).toArray();
            Arrays.sort(members);
            TimeZoneInfo head = (TimeZoneInfo) members[0];
            String label;
            if (mode == BY_OFFSET) {
                label = "GMT" + (head.getOffset() < 0 ? "-" : "+")
                        + two(Math.abs(head.getOffsetHoursPortion())) + ":"
                        + two(head.getOffsetMinutesPortion());
            } else {
                int slash = head.getID().indexOf('/');
                label = (slash > 0) ? head.getID().substring(0, slash) : other;
            }
            DefaultMutableTreeNode group = new DefaultMutableTreeNode(label);
            for (int i = 0; i < members.length; i++)
                group.add(new DefaultMutableTreeNode(members[i], false));
            root.add(group);
        }
        setModel(new DefaultTreeModel(root));
        setRootVisible(false);
        setShowsRootHandles(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    private static String two(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    /**
     * Selects and shows the leaf of the zone with the ID of tz; null clears the selection.
     */
    public void setSelected(TimeZone tz) {
        if (tz == null) {
            clearSelection();
            return;
        }
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        Enumeration e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            Object o = node.getUserObject();
            if (o instanceof TimeZoneInfo && ((TimeZoneInfo) o).zoneEquals(tz)) {
                TreePath path = new TreePath(node.getPath());
                setSelectionPath(path);
                scrollPathToVisible(path);
                return;
            }
        }
        clearSelection();
    }

    /**
     * The zone of the selected leaf, or null when no zone is selected.
     */
    public TimeZone getSelected() {
        TreePath path = getSelectionPath();
        if (path == null)
            return null;
        Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        return (o instanceof TimeZoneInfo) ? ((TimeZoneInfo) o).getTimeZone() : null;
    }
}
