package com.wm.lang.schema.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.dummyWorkSpace;
import com.wm.util.Name;

import org.junit.Test;

public class DatatypeTest {

    static SimpleType withFacets(String type, String[][] facets) throws NSException {
        SimpleType st = Datatype.create(type);
        IData data = st.getFacets();
        for (int i = 0; i < facets.length; i++)
            IDataUtil.put(data.getCursor(), facets[i][0], facets[i][1]);
        st.setFacets(data);
        return st;
    }

    static String facetError(String type, String[][] facets) {
        try {
            withFacets(type, facets);
        } catch (NSException e) {
            return e.getMessage();
        }
        fail("facets accepted");
        return null;
    }

    @Test
    public void createsDerivesAndValidatesDraftDatatypes() throws Exception {
        Datatype.main(new String[0]);
        SimpleType decimal = withFacets("decimal", new String[][] {{"precision", "4"}, {"scale", "1"}});
        assertTrue(decimal.validate("123.4", new dummyWorkSpace()));
        assertFalse(decimal.validate("12.34", new dummyWorkSpace()));
        assertFalse(decimal.validate("x", new dummyWorkSpace()));

        SimpleType small = DatatypeFactory.deriveFrom(withFacets("integer", new String[][] {{"maxInclusive", "10"}}));
        assertEquals("dtVersion1", small.getVersion());
        assertTrue(small.validate("10", new dummyWorkSpace()));
        assertFalse(small.validate("11", new dummyWorkSpace()));

        SimpleType fromFactory = DatatypeFactory.create(Name.create("http://www.w3.org/2000/10/XMLSchema"), "timeDuration");
        assertTrue(fromFactory.validate("P1Y2M3DT4H", new dummyWorkSpace()));
        assertFalse(fromFactory.validate("1Y", new dummyWorkSpace()));
    }

    @Test
    public void rejectsInconsistentFacetsWithBundleMessages() {
        assertTrue(facetError("decimal", new String[][] {{"minInclusive", "5"}, {"maxInclusive", "1"}})
            .endsWith("maxInclusive is less than minInclusive\n"));
        assertTrue(facetError("timeDuration", new String[][] {{"maxInclusive", "1Y"}})
            .contains("1Y does not match the pattern of an ISO 8601 duration"));
        assertTrue(facetError("time", new String[][] {{"duration", "P1D"}}).contains("duration value is fixed"));
    }
}
