/*
 * Tests validation of pipeline data (IData) against record definitions built in code, and how
 * validation options are derived. orderRecord builds a closed record with fields of several
 * shapes. Tests wrap rows into IData, run validate on a Validator from Validator.create, and read
 * isValid and the errors array from the returned Values, matching pathName and errorCode pairs.
 * The options test sets system properties around the cases that read them, clears them afterwards,
 * and ends by checking the default error limit.
 */
package com.wm.lang.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.sim.DNamespace;
import com.wm.util.Values;

import org.junit.Test;

public class ValidatorTest {

    /** order: a closed record with a required string id, an optional string list and a sub-record. */
    NSRecord orderRecord() throws Exception {
        // Closed, so the undeclared extra key in the failing case is expected to produce its own
        // error.
        NSRecord order = new NSRecord(DNamespace.current());
        order.setClosed(true);
        // The last argument matches the data shape the tests supply: 0 for a single string, 1 for
        // notes given as String[], 2 for grid given as String[][].
        order.addField(new NSField(DNamespace.current(), "id", NSField.FIELD_STRING, 0));
        NSField notes = new NSField(DNamespace.current(), "notes", NSField.FIELD_STRING, 1);
        notes.setOptional(true);
        order.addField(notes);
        NSRecord item = new NSRecord(DNamespace.current(), "item", 0);
        SimpleType qty = com.wm.lang.schema.datatypev2.Datatype.create("decimal");
        NSField q = new NSField(DNamespace.current(), "qty", NSField.FIELD_STRING, 0);
        // qty holds strings, but with a decimal content type its value is also checked as a
        // decimal, so "x" fails.
        q.setContentType(qty);
        item.addField(q);
        order.addField(item);
        return order;
    }

    IData data(Object[][] rows) {
        // Each row is a key and value pair; a nested IData becomes a sub-document such as item.
        return IDataFactory.create(rows);
    }

    @Test
    public void validatesPipelineAgainstRecord() throws Exception {
        NSRecord order = orderRecord();
        // Valid: id present, notes as an array, qty a decimal; the result must have no errors
        // entry at all, not an empty one.
        IData good = data(new Object[][] {{"id", "7"}, {"notes", new String[] {"a"}},
                                          {"item", data(new Object[][] {{"qty", "2.5"}})}});
        Values result = (Values)Validator.create(good, order).validate();
        assertEquals("true", result.getString("isValid"));
        assertNull(result.get("errors"));

        // Invalid in four ways: id missing, notes a plain string instead of an array, qty not a
        // decimal, and extra not declared in the closed record.
        IData bad = data(new Object[][] {{"notes", "a"}, {"item", data(new Object[][] {{"qty", "x"}})},
                                         {"extra", "y"}});
        ValidatorOptions all = new ValidatorOptions(ValidatorOptions.DEFAULT_VALIDATION);
        Validator validator = Validator.create(bad, order, all);
        // With the limit at -1 all four errors must come back; the default options stop at 1, as
        // the last test asserts.
        validator.setMaximumErrors(-1);
        result = (Values)validator.validate();
        assertEquals("false", result.getString("isValid"));
        String errors = java.util.Arrays.asList(result.getValuesArray("errors")).toString();
        assertTrue(errors, errors.contains("pathName=/id, errorCode=VV-005"));
        assertTrue(errors, errors.contains("pathName=/notes, errorCode=VV-003"));
        assertTrue(errors, errors.contains("pathName=/item/qty"));
        assertTrue(errors, errors.contains("pathName=/extra, errorCode=VV-002"));
    }

    @Test
    public void tableValidationStopsAtTheErrorLimit() throws Exception {
        NSRecord rec = new NSRecord(DNamespace.current());
        // A two-dimensional field whose cells must be decimals; the data below has three bad
        // cells, x, y and z, across two rows.
        NSField grid = new NSField(DNamespace.current(), "grid", NSField.FIELD_STRING, 2);
        grid.setContentType(com.wm.lang.schema.datatypev2.Datatype.create("decimal"));
        rec.addField(grid);
        IData bad = data(new Object[][] {{"grid", new String[][] {{"x", "y"}, {"z"}}}});
        Validator validator = Validator.create(bad, rec);
        // With a limit of 2, exactly two of the three cell errors must come back, so validation of
        // the table stops at the limit.
        validator.setMaximumErrors(2);
        Values result = (Values)validator.validate();
        assertEquals(2, result.getValuesArray("errors").length);
    }

    @Test
    public void validationOptionsComeFromTheirNameAndSystemProperties() {
        // An unrecognised option name falls back to NO_VALIDATION.
        assertEquals(ValidatorOptions.NO_VALIDATION, ValidatorOptions.createFromString("unknown").getUserOption());
        ValidatorOptions dynamic = new ValidatorOptions(ValidatorOptions.DYNAMIC_VALIDATION);
        assertEquals("none", dynamic.encodeToString());
        assertFalse(dynamic.isValidationEnabled());

        // These properties override values the options would otherwise take; the finally block
        // clears them so they do not leak into other tests.
        System.setProperty(ValidatorOptions.SYS_PROP_MAX_ERRORS, "5");
        System.setProperty(ValidatorOptions.SYS_PROP_VALIDATION_ENABLED, "false");
        try {
            // The option name default comes from the validation_option key, while the limit 5 and
            // the disabled flag come from the properties.
            ValidatorOptions options = new ValidatorOptions(data(new Object[][] {{"validation_option", "default"}}));
            assertEquals(5, options.getMaximumErrors());
            assertFalse(options.isValidationEnabled());
            assertFalse(options.getIgnoreContent());
            // Options rebuilt from getValues must encode back to the same name, default.
            assertEquals("default", new ValidatorOptions(options.getValues()).encodeToString());
        } finally {
            System.clearProperty(ValidatorOptions.SYS_PROP_MAX_ERRORS);
            System.clearProperty(ValidatorOptions.SYS_PROP_VALIDATION_ENABLED);
        }
        assertEquals(1, Validator.getDefaultOptions().getMaximumErrors());
    }
}
