package com.wm.lang.schema.datatypev2.facet;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.datatypev2.PlugableRegex;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.util.Values;

/**
 * Class FPattern represents the pattern facet.
 */
public class FPattern extends Facet {

	PlugableRegex _pattern = null; // built from _strPatterns

	/**
	 * Source strings kept next to the compiled form. Every setter assigns both so they stay in
	 * step.
	 */
	String[] _strPatterns = null;

	/**
	 * The strings written out come from the compiled pattern, not from _strPatterns.
	 */
	public IData getAsData() {
		Object[][] o =
			{
				{ "pattern", (_pattern != null ? _pattern.getStrPatterns() : null)}
		};
		return IDataFactory.create(o);
	}

	public String[] getStringPatterns() {
		return _strPatterns;
	}

	public Values getValues() {
		Object[][] o =
			{
				{ "pattern", (_pattern != null ? _pattern.getStrPatterns() : null)}
		};
		return new Values(o);
	}

	/**
	 * Checks if the facet is fixed.
	 * 
	 * @return always <code>false</code>; a pattern facet is never fixed
	 */
	public boolean isFixed() {
		return false;
	}

	/**
	 * Should never be used.  Pattern facets can be comprised
	 * of multiple strings, so use
	 * <code>setFacetValue(String [], int)</code>.
	 * 
	 * @param pattern not used
	 * @param pType not used
	 */
	public void setFacetValue(String pattern, int pType) {
		// we don't take a pattern string, use the String [] interface
	}

	/**
	 * Sets the facet value from an array of pattern strings.
	 * The int is not used.
	 * 
	 * @param patterns the pattern strings of the facet
	 * @param ignore not used
	 */
	public void setFacetValue(String[] patterns, int ignore) {
		// The caller's array is kept by reference. Later changes to it show up in
		// getStringPatterns but not in the compiled pattern.
		_pattern = PlugableRegex.create(0, patterns);
		_strPatterns = patterns;
	}

	public void setFixed(boolean fixed) {
		// pattern cannot be fixed, so this has no effect
	}

	public void setFromData(IData value) {
		IDataCursor ic = value.getCursor();
		// The strings are read before the cursor is destroyed, and the pattern is compiled from
		// them afterwards.
		_strPatterns = (String[])IDataUtil.get(ic, "pattern");
		ic.destroy();
		_pattern = PlugableRegex.create(0, _strPatterns);
	}

	public void setValues(Values value) {
		_strPatterns = value.getStringArray("pattern");
		_pattern = PlugableRegex.create(0, _strPatterns);
	}

	/**
	 * Validates if the given lexical representation
	 * satisfies the pattern facet's constraint. It
	 * takes the lexical representation, which helps if the
	 * derivation is purely by lexical representations which is
	 * closer to the XSD Schema spec, and the CanonicalValue
	 * object, which is closer to what we've actually
	 * parsed.  In the case of the pattern, the lexicalRep
	 * is used in the validation.
	 * 
	 * @param lexicalRep the actual value input
	 *          by the user, in String form
	 * @param cValue the CanonicalValue that
	 *          represents the lexical representation.  The
	 *          base type actually did the parsing.
	 * @return <code>true</code> if the validation succeeded or no
	 *         pattern is set, <code>false</code> otherwise
	 */
	public boolean validate(String lexicalRep, CanonicalValue cValue) {
		// Matching uses the raw lexical form and ignores the canonical value. With no pattern set,
		// every value passes.
		if (_pattern != null) {
			return _pattern.match(lexicalRep);
		} else {
			return true;
		}

	}

}
