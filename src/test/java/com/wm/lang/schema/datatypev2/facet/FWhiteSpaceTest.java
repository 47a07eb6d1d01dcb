/*
 * Checks that this whiteSpace facet accepts only numeric text: a keyword throws
 * IllegalArgumentException, while a digit is stored and reads back unchanged.
 */
package com.wm.lang.schema.datatypev2.facet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FWhiteSpaceTest {

    @Test
    public void keywordThatIsNotANumberIsReportedToTheCaller() {
        FWhiteSpace ws = new FWhiteSpace();
        assertThrows(IllegalArgumentException.class, () -> ws.setFacetValue("collapse", 0));

        FWhiteSpace numeric = new FWhiteSpace();
        numeric.setFacetValue("1", 0);
        assertEquals("1", numeric.getValue().toString());
    }
}
