package com.wm.lang.schema.datatypev2;

/**
 * Abstract class that provides access to any regular expression syntax.
 *
 **/
public abstract class PlugableRegex implements Datatype2Keys{

    /**
     * Returns an instance of PlugableRegex class for the given regular expression syntax and pattern
     * @param nRegexSyntax -> integer value representing the regular expression syntax
     * @param strPattern -> pattern in regular expression format
     * @return PlugableRegex instance
     */
    public static PlugableRegex create(int nRegexSyntax, String strPattern) {

        // Any syntax value other than 0 yields null, so callers must handle a null result.
        PlugableRegex pRegex = null;

        //0 selects the Perl syntax
        if(nRegexSyntax == 0) {
            // A null pattern also yields null here.
            pRegex = PerlRegex.create(strPattern);
        }
        //no implementation exists for syntax 1
        else if(nRegexSyntax == 1) {
            // Syntax 1 gives the same null result as an unknown value.
            pRegex = null;
        }

        return pRegex;
    }

    /**
     * Returns an instance of PlugableRegex class for the given regular expression syntax and patterns
     * @param nRegexSyntax -> integer value representing the regular expression syntax
     * @param strPatterns -> patterns in regular expression format
     * @return PlugableRegex instance
     */
    public static PlugableRegex create(int nRegexSyntax, String[] strPatterns) {

        PlugableRegex pRegex = null;

        //0 selects the Perl syntax
        if(nRegexSyntax == 0) {
            // Unlike the single-pattern form, a null array still yields an instance, and that
            // instance accepts every value.
            pRegex = PerlRegex.create(strPatterns);
        }
        //no implementation exists for syntax 1
        else if(nRegexSyntax == 1) {
            pRegex = null;
        }

        return pRegex;
    }

    /**
     * Allows user to set patterns on the currently instantiated class
     * @param strPatterns
     */
     public abstract void setPatterns(String[] strPatterns);

    /**
     * Allows you to check for the presence of regular expression in a string
     * @param value  -> The value to evaluate against
     * @return boolean true if a matching pattern is found
     *                 false if matching pattern is not found
     */
    public abstract boolean match(String value);

    /**
     * Returns the pattern that is currently set on the Regex object
     */

    public abstract String[] getStrPatterns();
}
