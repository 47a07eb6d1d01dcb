/*
 * Checks that the enumeration, length and bound facets throw IllegalArgumentException on facet
 * text they cannot parse, and that an enumeration built from parsable text still validates.
 */
package com.wm.lang.schema.datatypev2.facet;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wm.lang.schema.datatypev2.cv.CanonicalValue;

import org.junit.Test;

public class FEnumerationTest {

    @Test
    public void enumerationTextThatDoesNotParseIsReportedToTheCaller() throws Exception {
        FEnumeration single = new FEnumeration();
        assertThrows(IllegalArgumentException.class, () -> single.setFacetValue("abc", 4));
        FEnumeration list = new FEnumeration();
        // The list form gets a space-separated value whose second entry does not parse, so one bad
        // entry fails the whole call.
        assertThrows(IllegalArgumentException.class, () -> list.setFacetValue("1 abc", 4, null, null, true));

        FEnumeration good = new FEnumeration();
        good.setFacetValue("1.5", 4);
        // The stored 1.5 is expected to match a canonical value built from 1.50, so the comparison
        // goes by value and not by text.
        assertTrue(good.validate("1.5", CanonicalValue.createCanonicalValue(4, "1.50")));
    }

    @Test
    public void lengthAndBoundTextThatDoesNotParseIsReportedToTheCaller() throws Exception {
        for (String name : new String[] {"length", "minLength", "maxLength",
                "minInclusive", "minExclusive", "maxInclusive", "maxExclusive"}) {
            Facet facet = Facet.create(name);
            // The facet name is also the assertion message, so a failure says which facet accepted
            // the bad text.
            assertThrows(name, IllegalArgumentException.class, () -> facet.setFacetValue("abc", 4));
        }
    }
}
