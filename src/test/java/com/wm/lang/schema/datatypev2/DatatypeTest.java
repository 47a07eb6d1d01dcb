/*
 * Tests the newer datatype implementation: creation of calendar types by name, comparison of
 * canonical values, and constraint handling. Constraints are built with Constraint.create and
 * applied with setConstraints, which throws NSException when they conflict or go beyond a base.
 * validate checks a lexical value with a fresh dummyWorkSpace. equals on a Datatype compares two
 * lexical values by value, so date-times written with different offsets can be equal.
 */
package com.wm.lang.schema.datatypev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.dummyWorkSpace;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.schema.datatypev2.cv.gc.VTime;

import org.junit.Test;

public class DatatypeTest {

    @Test
    public void createsCalendarTypesByNameAndComparesCanonicalValues() throws Exception {
        // Both main methods run with no arguments and must not throw.
        Datatype.main(new String[0]);
        VTime.main(new String[0]);
        // The order matters: the loop expects primitive type codes 6 through 13 in exactly this
        // sequence.
        String[][] samples = {{"dateTime", "2001-12-01T10:00:00Z"}, {"time", "10:00:00"}, {"date", "2001-02-03"},
            {"gYearMonth", "2001-02"}, {"gYear", "2001"}, {"gMonthDay", "--02-03"}, {"gDay", "---03"}, {"gMonth", "--02"}};
        for (int i = 0; i < samples.length; i++) {
            Datatype type = Datatype.create(samples[i][0]);
            assertEquals(samples[i][0], 6 + i, type.getPrimitiveType());
            assertTrue(samples[i][0], type.validate(samples[i][1], new dummyWorkSpace()));
            // Prefixing x makes each sample invalid, and deepClone must keep the concrete class.
            assertFalse(samples[i][0], type.validate("x" + samples[i][1], new dummyWorkSpace()));
            assertEquals(type.getClass(), ((Datatype)type.deepClone()).getClass());
        }
        Datatype dateTime = Datatype.create("dateTime");
        // 10:00Z and 12:00+02:00 are the same instant, while 10:00+02:00 is 08:00Z and differs.
        assertTrue(dateTime.equals("2001-01-01T10:00:00Z", "2001-01-01T12:00:00+02:00"));
        assertFalse(dateTime.equals("2001-01-01T10:00:00Z", "2001-01-01T10:00:00+02:00"));
        // 6 is the code the loop expects for dateTime; 11:00+01:00 has the same canonical value as
        // 10:00Z.
        assertTrue(CanonicalValue.createCanonicalValue(6, "2001-01-01T10:00:00Z")
            .equals(CanonicalValue.createCanonicalValue(6, "2001-01-01T11:00:00+01:00")));
    }

    @Test
    public void appliesConstraintsAndRejectsConflictingOnes() throws Exception {
        Datatype year = Datatype.create("gYear");
        year.setConstraints(new Constraint[] {Constraint.create("maxInclusive", new String[] {"2000"}, false)});
        assertTrue(year.validate("1999", new dummyWorkSpace()));
        assertFalse(year.validate("2001", new dummyWorkSpace()));

        Datatype string = Datatype.create("string");
        try {
            // minLength 5 above maxLength 2 conflicts; the test passes only by returning from the
            // catch block.
            string.setConstraints(new Constraint[] {Constraint.create("minLength", new String[] {"5"}, false),
                                                    Constraint.create("maxLength", new String[] {"2"}, false)});
        } catch (NSException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("maxLength is less than minLength"));
            return;
        }
        throw new AssertionError("conflicting constraints accepted");
    }

    @Test
    public void patternMismatchFailsValidation() throws Exception {
        Datatype upper = Datatype.create("string");
        upper.setConstraints(new Constraint[] {Constraint.create("pattern", new String[] {"[A-Z]+"}, false)});
        assertFalse(upper.validate("abc", new dummyWorkSpace()));
        assertTrue(upper.validate("ABC", new dummyWorkSpace()));
    }

    @Test
    public void calendarValuesFollowTheGregorianRulesAndFullOffsets() throws Exception {
        // 15:30+05:30 minus five and a half hours is 10:00Z, so half-hour offsets must be applied
        // in full.
        assertTrue(Datatype.create("dateTime").equals("2001-01-01T10:00:00Z", "2001-01-01T15:30:00+05:30"));
        // 1500 is divisible by 100 but not 400, so under Gregorian rules it has no February 29;
        // day 00 is also out of range.
        assertFalse(Datatype.create("date").validate("1500-02-29", new dummyWorkSpace()));
        assertFalse(Datatype.create("dateTime").validate("2001-01-00T10:00:00Z", new dummyWorkSpace()));
    }

    @Test
    public void derivedListKeepsALengthFacetWithinItsBase() throws Exception {
        WmList list = new WmList(Datatype.create("string"));
        // After maxLength 5 is set and getBaseConstraints is called, the test expects a later
        // maxLength of 10 to be refused and 3 to be accepted.
        list.setConstraints(new Constraint[] {Constraint.create("maxLength", new String[] {"5"}, false)});
        list.getBaseConstraints();
        try {
            list.setConstraints(new Constraint[] {Constraint.create("maxLength", new String[] {"10"}, false)});
            throw new AssertionError("a wider maxLength than the base accepted");
        } catch (NSException expected) {
        }
        list.setConstraints(new Constraint[] {Constraint.create("maxLength", new String[] {"3"}, false)});
        // The list length counts items: four items exceed maxLength 3, while three fit.
        assertFalse(list.validate("a b c d", new dummyWorkSpace()));
        assertTrue(list.validate("a b c", new dummyWorkSpace()));
    }
}
