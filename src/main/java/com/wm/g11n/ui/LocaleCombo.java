package com.wm.g11n.ui;

import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JComboBox;

/**
 * Component that presents a comboBox of Locales. They are displayed according to
 * [Display Name] ([ISO 639 Language]_[ISO 3166 Region] ).
 */
public class LocaleCombo extends JComboBox {

    private Locale currentLocale;
    private final Locale[] available = Locale.getAvailableLocales();
    int selection = -1;
    /**
     * Set by the constructor; getLocalizeEntries reports how this combo's entries were built.
     */
    private boolean localizeEntries = true;
    private static final String pattern = "{0} ({1})";
    private final MessageFormat messageFormat = new MessageFormat(pattern);
    /**
     * Static and never reset: once any combo sees a locale with an empty language, no later combo
     * adds the extra "null" entry.
     */
    private static boolean foundNullLocale = false;

    /**
     * Construct a newly allocated <code>LocaleCombo</code> containing the
     * available Locales according to the runtime environment.
     */
    public LocaleCombo() {
        this(Locale.getDefault(), true);
    }

    /**
     * Construct a newly allocated <code>LocaleCombo</code> containing the
     * available Locales according to the runtime environment.
     *
     * @param displayLocale the Locale that is selected initially, if it is available.
     */
    public LocaleCombo(Locale displayLocale) {
        this(displayLocale, true);
    }

    /**
     * Construct a newly allocated <code>LocaleCombo</code> containing the
     * available Locales according to the runtime environment.
     *
     * @param displayLocale    the Locale that is selected initially, if it is available.
     * @param localizeEntries, indicate if each entry is shown in its own locale or in the default locale.
     * @see java.util.Locale#getDisplayName(Locale)
     */
    public LocaleCombo(Locale displayLocale, boolean localizeEntries) {
        super();

        // Throws NullPointerException when displayLocale is null.
        currentLocale = (Locale) displayLocale.clone();

        this.localizeEntries = localizeEntries;

        for (int ii = 0; ii < available.length; ii++) {
            Object[] messageArguments = new Object[2];
            // The item text is "{0} ({1})", e.g. Locale.US shows "English (United States) (en_US)"
            // with localized entries.
            messageArguments[1] = available[ii].toString();

            if (this.localizeEntries) {
                messageArguments[0] = available[ii].getDisplayName(available[ii]);
            } else {
                messageArguments[0] = available[ii].getDisplayName(Locale.getDefault());
            }

            // Locales with an empty language show "null" instead of their code.
            if (available[ii].getLanguage().equals("")) {
                messageArguments[1] = "null";
                foundNullLocale = true;
            }

            // Using the pattern above, format the message and insert the item
            insertItemAt(messageFormat.format(messageArguments), ii);

            // Set to the current locale
            if (available[ii].equals(currentLocale)) {
                // Item indexes equal available[] indexes, which getValueAt relies on. With no
                // match, selection stays -1 and nothing is selected.
                selection = ii;
                currentLocale = available[ii];
            }
        }

        // If a null Locale was not found in the available[] array, add it.
        if (!foundNullLocale) {
            // Extra entry at index available.length; getValueAt maps it to new Locale("", "").
            insertItemAt("null", available.length);
        }

        setSelectedIndex(selection);
        setEditable(false);
    }

    /**
     * Construct a newly allocated <code>LocaleCombo</code> containing the
     * available Locales according to the runtime environment.
     *
     * @param localizeEntries, indicate if each entry is shown in its own locale or in the default locale.
     */
    public LocaleCombo(boolean localizeEntries) {
        this(Locale.getDefault(), localizeEntries);
    }

    /**
     * Check if the Locale entries are localized.
     *
     * @return true if each entry is displayed in its own locale.
     * @see java.util.Locale
     */
    public boolean getLocalizeEntries() {
        return localizeEntries;
    }

    /**
     * Retrieve the selected Locale.
     *
     * @return the selected Locale.
     * @throws IllegalArgumentException if no Locale is selected.
     */
    public Locale getSelectedLocale() {
        // With no selection the index is -1, so getValueAt throws IllegalArgumentException.
        return getValueAt(getSelectedIndex());
    }


    /**
     * Retrieve the Locale at a specific index
     *
     * @param index of the desired Locale
     * @return the Locale at the index, if the index is legal.
     * @throws IllegalArgumentException on illegal index.
     */
    public Locale getValueAt(int index) {
        if (index < available.length && index >= 0) {
            return available[index];
        } else if (index == available.length && !foundNullLocale) {
            return new Locale("", "");
        } else {
            throw new IllegalArgumentException();
        }
    }
}
