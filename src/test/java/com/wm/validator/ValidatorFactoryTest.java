/*
 * Checks every validator type the factory offers against one good and one bad value. It also
 * checks that unknown type codes are refused and that the locale passed in, not the default,
 * governs number parsing. The table-driven test pins the default locale to US for its run and
 * restores it in finally, so later tests see the locale they started with.
 */
package com.wm.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.Test;

public class ValidatorFactoryTest {

  @Test
  public void eachTypeValidates() throws Exception {
    Locale saved = Locale.getDefault();
    // Sets the default locale as well as passing Locale.US, so any parsing that reads the default
    // also sees US formats for the date and time strings.
    Locale.setDefault(Locale.US);
    // Notable rows in the table: byte reads 7f as hexadecimal, giving 127. Short rejects 70000
    // because it exceeds 32767. A null string is reported as the wrong value class, and an Integer
    // given to the boolean validator as not the correct type.
    try {
      // type, good value, its result, bad value, its error type
      Object[][] cases = {
          { ValidatorFactory.VALIDATOR_TYPE_BYTE, "7f", new Byte((byte) 127), "x", AbstractValidator.VALIDATION_ERROR_DATA_NOT_A_NUMBER },
          { ValidatorFactory.VALIDATOR_TYPE_CHARACTER, "A", new Character('A'), "AB", AbstractValidator.VALIDATION_ERROR_DATA_NOT_CORRECT_TYPE },
          { ValidatorFactory.VALIDATOR_TYPE_DOUBLE, "1.5", new Double(1.5), "abc", AbstractValidator.VALIDATION_ERROR_DATA_NOT_A_NUMBER },
          { ValidatorFactory.VALIDATOR_TYPE_FLOAT, "2.5", new Float(2.5f), "z", AbstractValidator.VALIDATION_ERROR_DATA_NOT_A_NUMBER },
          { ValidatorFactory.VALIDATOR_TYPE_INTEGER, "42", new Integer(42), "4x2", AbstractValidator.VALIDATION_ERROR_DATA_NOT_A_NUMBER },
          { ValidatorFactory.VALIDATOR_TYPE_LONG, "9000000000", new Long(9000000000L), "q", AbstractValidator.VALIDATION_ERROR_DATA_NOT_A_NUMBER },
          { ValidatorFactory.VALIDATOR_TYPE_SHORT, "300", new Short((short) 300), "70000", AbstractValidator.VALIDATION_ERROR_DATA_NOT_A_NUMBER },
          { ValidatorFactory.VALIDATOR_TYPE_DATE, "1/2/2020", null, "zz", AbstractValidator.VALIDATION_ERROR_DATA_NOT_A_DATE },
          { ValidatorFactory.VALIDATOR_TYPE_TIME, "10:11:12 AM", null, "x", AbstractValidator.VALIDATION_ERROR_DATA_NOT_A_DATE },
          { ValidatorFactory.VALIDATOR_TYPE_DATETIME, "1/2/2020 10:11 AM", null, "x", AbstractValidator.VALIDATION_ERROR_DATA_NOT_A_DATE },
          { ValidatorFactory.VALIDATOR_TYPE_STRING, "hello", "hello", null, AbstractValidator.VALIDATION_ERROR_VALUE_CLASS_WRONG },
          { ValidatorFactory.VALIDATOR_TYPE_BOOLEAN, "TRUE", Boolean.TRUE, new Integer(1), AbstractValidator.VALIDATION_ERROR_DATA_NOT_CORRECT_TYPE } };
      // Each case validates its good value through a Validatable wrapper and its bad value
      // directly, so both input forms are covered. A null expected result skips the value
      // comparison, as for the three date types.
      for (int i = 0; i < cases.length; i++) {
        final Object[] c = cases[i];
        Validator v = ValidatorFactory.getValidatorInstance((Integer) c[0], Locale.US);
        ValidationResults good = v.validate(new Validatable() {
          public Object getValueToValidate() {
            return c[1];
          }
        });
        assertTrue(c[0] + " " + c[1], good.didPass());
        if (c[2] != null)
          assertEquals(c[0].toString(), c[2], good.getResultsValue());
        ValidationResults bad = v.validate(c[3]);
        assertFalse(c[0] + " " + c[3], bad.didPass());
        assertEquals(c[0] + " " + c[3], c[4], bad.getValidationErrorType());
      }
    } finally {
      Locale.setDefault(saved);
    }
  }

  @Test
  public void unknownTypeIsReported() {
    Integer unknown = new Integer(999);
    try {
      // Both the instance check and the static getValidatorInstance throw for code 999, but only
      // the first message is pinned.
      ValidatorFactory.getInstance().checkIfValidatorInstanceIsNumeric(unknown, Locale.ENGLISH);
      fail("unknown type");
    } catch (Exception e) {
      assertEquals("No validator found for this type", e.getMessage());
    }
    try {
      ValidatorFactory.getValidatorInstance(unknown, Locale.ENGLISH);
      fail("unknown type");
    } catch (Exception expected) {
    }
  }

  @Test
  public void requestedLocaleReadsTheNumber() throws Exception {
    // Under German formatting the dot groups thousands, so 1.234 is 1234. Under US formatting the
    // comma groups, giving the same value from 1,234.
    Validator v = ValidatorFactory.getValidatorInstance(ValidatorFactory.VALIDATOR_TYPE_LONG, Locale.GERMANY);
    ValidationResults r = v.validate("1.234");
    assertTrue(r.didPass());
    assertEquals(new Long(1234L), r.getResultsValue());
    r = ValidatorFactory.getValidatorInstance(ValidatorFactory.VALIDATOR_TYPE_LONG, Locale.US).validate("1,234");
    assertEquals(new Long(1234L), r.getResultsValue());
  }
}
