/*
 * Tests the draft simple datatypes created by name through Datatype.create and DatatypeFactory:
 * facet setting, derivation and validation of lexical values. withFacets starts from a type's
 * current facets and adds the given ones, while reset replaces them with only the given ones. Both
 * go through setFacets, which throws NSException for inconsistent facets. facetError returns that
 * exception's message and fails the test when the facets are accepted; valid checks a value with a
 * fresh dummyWorkSpace.
 */
package com.wm.lang.schema.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.dummyWorkSpace;
import com.wm.util.Name;
import com.wm.util.QName;

import org.junit.Test;

public class DatatypeTest {

    /**
     * Reads the type's existing facets, overlays each name and value pair, and sets them back, so
     * facets not named here stay in place.
     */
    static SimpleType withFacets(String type, Object[][] facets) throws NSException {
        SimpleType st = Datatype.create(type);
        IData data = st.getFacets();
        for (int i = 0; i < facets.length; i++)
            IDataUtil.put(data.getCursor(), (String) facets[i][0], facets[i][1]);
        st.setFacets(data);
        return st;
    }

    /**
     * Returns the message of the NSException that setFacets throws; the null return only follows
     * fail, which itself throws.
     */
    static String facetError(String type, Object[][] facets) {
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
        // Precision 4 with scale 1: 123.4 has four digits with one after the point and passes,
        // while 12.34 has two after the point and fails.
        SimpleType decimal = withFacets("decimal", new String[][] {{"precision", "4"}, {"scale", "1"}});
        assertTrue(decimal.validate("123.4", new dummyWorkSpace()));
        assertFalse(decimal.validate("12.34", new dummyWorkSpace()));
        assertFalse(decimal.validate("x", new dummyWorkSpace()));

        // The type derived from an integer with maxInclusive 10 keeps that bound: 10 passes and 11
        // fails.
        SimpleType small = DatatypeFactory.deriveFrom(withFacets("integer", new String[][] {{"maxInclusive", "10"}}));
        assertEquals("dtVersion1", small.getVersion());
        assertTrue(small.validate("10", new dummyWorkSpace()));
        assertFalse(small.validate("11", new dummyWorkSpace()));

        // Looked up by the older schema namespace and the name timeDuration; P1Y2M3DT4H is a
        // duration, while 1Y lacks the leading P.
        SimpleType fromFactory = DatatypeFactory.create(Name.create("http://www.w3.org/2000/10/XMLSchema"), "timeDuration");
        assertTrue(fromFactory.validate("P1Y2M3DT4H", new dummyWorkSpace()));
        assertFalse(fromFactory.validate("1Y", new dummyWorkSpace()));
    }

    @Test
    public void rejectsInconsistentFacetsWithBundleMessages() {
        // Messages carry a trailing newline, hence the endsWith check.
        assertTrue(facetError("decimal", new String[][] {{"minInclusive", "5"}, {"maxInclusive", "1"}})
            .endsWith("maxInclusive is less than minInclusive\n"));
        assertTrue(facetError("timeDuration", new String[][] {{"maxInclusive", "1Y"}})
            .contains("1Y does not match the pattern of an ISO 8601 duration"));
        // A duration facet given for time must be refused.
        assertTrue(facetError("time", new String[][] {{"duration", "P1D"}}).contains("duration value is fixed"));
    }

    static boolean valid(SimpleType st, String value) {
        return st.validate(value, new dummyWorkSpace());
    }

    /**
     * Unlike withFacets, starts from an empty IData, so setFacets sees only the facets listed
     * here.
     */
    static void reset(SimpleType st, Object[][] facets) throws NSException {
        IData data = IDataFactory.create();
        for (int i = 0; i < facets.length; i++)
            IDataUtil.put(data.getCursor(), (String) facets[i][0], facets[i][1]);
        st.setFacets(data);
    }

    @Test
    public void comparesDatesByCalendarValue() throws Exception {
        // 2000-01-31 lies before the 2000-02-01 bound.
        SimpleType feb = withFacets("recurringDuration", new String[][] {{"maxInclusive", "2000-02-01T00:00:00"}});
        assertTrue(valid(feb, "2000-01-31T00:00:00"));
        assertTrue(valid(withFacets("recurringDuration", new String[][] {{"maxInclusive", "--02-01"}}), "--01-31"));
        assertTrue(valid(withFacets("recurringDuration", new String[][] {{"maxInclusive", "2100-01-01T00:00:00"}}), "20"));

        SimpleType noon = withFacets("recurringDuration", new String[][] {{"maxInclusive", "2000-01-01T12:00:00"}});
        // 13:00+02:00 is 11:00 UTC and 12:30+01:00 is 11:30 UTC, both at or before the noon bound,
        // so offsets are applied before comparing.
        assertTrue(valid(noon, "2000-01-01T13:00:00+02:00"));
        assertTrue(valid(noon, "2000-01-01T12:30:00+01:00"));
        // 12:00+00:30 is 11:30 UTC, equal to the inclusive bound, so it passes.
        assertTrue(valid(withFacets("recurringDuration", new String[][] {{"maxInclusive", "2000-01-01T11:30:00"}}), "2000-01-01T12:00+00:30"));
        assertTrue(valid(withFacets("recurringDuration", new String[][] {{"maxInclusive", "12:00:00"}}), "13:00:00+02:00"));
    }

    @Test
    public void countsDaysOfDurationWithoutTimePart() throws Exception {
        // P2M3D is three days past the P2M bound and must be rejected even though neither value
        // has a time part.
        assertFalse(valid(withFacets("timeDuration", new String[][] {{"maxInclusive", "P2M"}}), "P2M3D"));
    }

    @Test
    public void derivedTypeMayRaiseMinLength() throws Exception {
        // The base sets minLength 2; the derived type may raise it to 5, but lowering it to 1 must
        // throw.
        SimpleType derived = DatatypeFactory.deriveFrom(withFacets("string", new String[][] {{"minLength", "2"}}));
        reset(derived, new String[][] {{"minLength", "5"}});
        try {
            reset(derived, new String[][] {{"minLength", "1"}});
            fail("minLength below the base accepted");
        } catch (NSException expected) {
        }
    }

    @Test
    public void acceptsUnsetMinLength() throws Exception {
        withFacets("binary", new String[][] {{"minLength", "-1"}});
        withFacets("string", new String[][] {{"minLength", "-1"}});
    }

    @Test
    public void rejectsNullTextAgainstEnumeration() throws Exception {
        // A null value must be reported invalid against an enumeration, for binary and string
        // alike.
        assertFalse(valid(withFacets("binary", new Object[][] {{"enumeration", new String[] {"ab"}}}), null));
        assertFalse(valid(withFacets("string", new Object[][] {{"enumeration", new String[] {"ab"}}}), null));
    }

    @Test
    public void rejectsEnumerationOutsideSingleBound() {
        String[] three = {"3"};
        // Each set is contradictory: 3 is below minInclusive 5, not below maxExclusive 2 or above
        // maxInclusive 2, and P2D exceeds P1D; facetError fails the test if any is accepted.
        facetError("double", new Object[][] {{"minInclusive", "5"}, {"enumeration", three}});
        facetError("double", new Object[][] {{"maxExclusive", "2"}, {"enumeration", three}});
        facetError("int", new Object[][] {{"minInclusive", "5"}, {"enumeration", three}});
        facetError("int", new Object[][] {{"maxInclusive", "2"}, {"enumeration", three}});
        facetError("timeDuration", new Object[][] {{"maxInclusive", "P1D"}, {"enumeration", new String[] {"P2D"}}});
    }

    @Test
    public void secondSetFacetsDropsBoundsNoLongerGiven() throws Exception {
        // After reset only maxInclusive 10 remains, so -1, below the dropped minimum of 5, now
        // passes.
        SimpleType dbl = withFacets("double", new String[][] {{"minInclusive", "5"}});
        reset(dbl, new String[][] {{"maxInclusive", "10"}});
        assertTrue(valid(dbl, "-1"));

        SimpleType flt = withFacets("float", new String[][] {{"minInclusive", "-10"}});
        reset(flt, new String[][] {{"maxInclusive", "-5"}});

        SimpleType dur = withFacets("timeDuration", new String[][] {{"maxInclusive", "P1D"}});
        // The old P1D maximum is dropped, so P2D is valid against minInclusive PT1H alone.
        reset(dur, new String[][] {{"minInclusive", "PT1H"}});
        assertTrue(valid(dur, "P2D"));
    }

    @Test
    public void listEnumerationDoesNotMatchEmptyValue() throws Exception {
        WmList list = new WmList(Datatype.create("string"));
        reset(list, new Object[][] {{"enumeration", new String[] {"a b"}}});
        // The empty value must not match the enumerated list value a b.
        assertFalse(valid(list, ""));
    }

    @Test
    public void loadKeepsCurrentFacetsBesidePattern() throws Exception {
        SimpleType st = Datatype.create("string");
        // getAsData gives the type's current data; pattern and enumeration are added to it and
        // loaded back with setFromData.
        IData data = ((WmString) st).getAsData();
        IDataUtil.put(data.getCursor(), "pattern", new String[] {"a.*"});
        IDataUtil.put(data.getCursor(), "enumeration", new String[] {"ab"});
        ((WmString) st).setFromData(data);
        // ac matches the pattern a.* but is not the enumerated ab, so its rejection shows that the
        // enumeration survived the load beside the pattern.
        assertFalse(valid(st, "ac"));
    }

    @Test
    public void badEnumerationItemIsReported() {
        // x is not a valid timePeriod, so the enumeration must be refused even though the bounds
        // are consistent.
        facetError("timePeriod", new Object[][] {{"minInclusive", "2000-01-01T00:00:00"},
                {"maxInclusive", "2001-01-01T00:00:00"}, {"enumeration", new String[] {"x"}}});
        // minInclusive equal to maxExclusive leaves no allowed time, which must be refused.
        facetError("time", new String[][] {{"minInclusive", "10:00:00"}, {"maxExclusive", "10:00:00"}});
    }

    @Test
    public void precisionErrorUsesItsCode() throws Exception {
        final String[] code = new String[1];
        // Keeps only the code of the last reported error.
        dummyWorkSpace ws = new dummyWorkSpace() {
            public void addError(String errorCode, com.wm.util.LocalizedMessage message) {
                code[0] = errorCode;
            }
        };
        // 123 has three digits, more than precision 2, so validation must report an error through
        // addError.
        withFacets("decimal", new String[][] {{"precision", "2"}}).validate("123", ws);
        assertEquals("DT-Decimal005", code[0]);
    }

    @Test
    public void referenceTakesNewNumberOfNames() {
        WmUnion union = new WmUnion(new QName[] {QName.create("urn:t", "a")});
        // Loading the data of a two-member union into a one-member union must resize it to two
        // names rather than keep the old count.
        union.setFromData(new WmUnion(new QName[] {QName.create("urn:t", "a"), QName.create("urn:t", "b")}).getAsData());
        assertEquals(2, union.size());
    }
}
