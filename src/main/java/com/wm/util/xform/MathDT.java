package com.wm.util.xform;

/**
 * <p> A collection of pre-built math transformers working on numbers
 * given as strings.
 */
public class MathDT
{

    /** Returns the sum of the "double" values in an input list.
     *
     * @param   numList   List of values to add.
     * @return String     Sum of the new list.
     * @exception NumberFormatException if cannot convert the values to floats
     */

    static public String addFloatList(final String[] numList)
	throws NumberFormatException
    {
	double	sum=0;

	for (int i = 0; i < numList.length; i++) {
	    // Null entries are skipped and an empty list gives "0.0"; a null list throws
	    // NullPointerException.
	    if (numList[i] != null)
		sum = sum + (new Double(numList[i])).doubleValue();
	}

	// Double.toString switches to exponent form from 10^7 on, so 12345678 comes out as
	// "1.2345678E7".
	return Double.toString(sum);
    }

    /** Returns the sum of 2 "double" values.
     *
     * @param   num1  First operand.
     * @param   num2  Second operand.
     * @return String  Sum.
     * @exception NumberFormatException if cannot convert the values to a float
     */

    static public String addFloats(final String num1, final String num2)
	throws NumberFormatException
    {
	double	number1, number2;

	// A null operand throws NullPointerException rather than NumberFormatException; surrounding
	// spaces are accepted.
	number1 = (new Double(num1)).doubleValue();
	number2 = (new Double(num2)).doubleValue();
	return Double.toString(number1+number2);
    }

    /** Returns the sum of the "long" values.
     *
     * @param   numList  List of values to add.
     * @return String    Sum of the new list.
     * @exception NumberFormatException if cannot convert values to longs
     */

    static public String addIntList(final String[] numList)
	throws NumberFormatException
    {
	long	sum=0;

	for (int i = 0; i < numList.length; i++) {
	    // Null entries are skipped and an empty list gives "0". Overflow wraps without error:
	    // Long.MAX_VALUE plus 1 yields Long.MIN_VALUE.
	    if (numList[i] != null)
		sum = sum + Long.parseLong(numList[i]);
	}

	return Long.toString(sum);
    }

    /** Returns the sum of 2 "long" values.
     *
     * @param   num1            First operand.
     * @param   num2		Second operand.
     * @return String           Sum.
     * @exception NumberFormatException if cannot convert values to longs
     */

    static public String addInts(final String num1, final String num2)
	throws NumberFormatException
    {
	long	number1, number2;

	// Long.parseLong rejects null, decimals such as "1.5" and surrounding spaces, all with
	// NumberFormatException.
	number1 = Long.parseLong(num1);
	number2 = Long.parseLong(num2);
	return Long.toString(number1+number2);
    }

    /** Returns quotient of 2 "double" values.
     *
     * @param   num1	Numerator.
     * @param   num2	Denominator.
     * @return String  Quotient.
     * @exception NumberFormatException if cannot convert values to doubles
     */

    static public String divideFloats(final String num1, final String num2)
	throws NumberFormatException
    {
	double	number1, number2;

	number1 = (new Double(num1)).doubleValue();
	number2 = (new Double(num2)).doubleValue();
	// A zero denominator gives "Infinity", "-Infinity" or "NaN" instead of an exception.
	return Double.toString(number1/number2);
    }

    /** Returns quotient of 2 longs.
     *
     * @param   num1  Numerator.
     * @param   num2  Denominator.
     * @return String Quotient.
     * @exception NumberFormatException if cannot convert values to longs
     * @exception ArithmeticException if the denominator is zero
     */

    static public String divideInts(final String num1, final String num2)
	throws NumberFormatException
    {
	long	number1, number2;

	number1 = Long.parseLong(num1);
	number2 = Long.parseLong(num2);
	// Division truncates toward zero, so "-7" by "2" gives "-3". A zero denominator throws
	// ArithmeticException; Long.MIN_VALUE divided by -1 wraps back to Long.MIN_VALUE.
	return Long.toString(number1/number2);
    }

    /** Returns the product of the "double" values in an input list.
     *
     * @param   numList   List of values to multiply.
     * @return String     Product of the new list.
     * @exception NumberFormatException if cannot convert the values to doubles.
     */

    static public String multiplyFloatList(final String[] numList)
	throws NumberFormatException
    {
	double	product=1;

	for (int i = 0; i < numList.length; i++) {
	    // Null entries are skipped and an empty list gives "1.0".
	    if (numList[i] != null)
		product = product * (new Double(numList[i])).doubleValue();
	}

	return Double.toString(product);
    }

    /** Returns the product of 2 "double" values.
     *
     * @param   num1    First operand.
     * @param   num2    Second operand.
     * @return String   Product.
     * @exception NumberFormatException if cannot convert values to doubles
     */

    static public String multiplyFloats(final String num1, final String num2)
	throws NumberFormatException
    {
	double	number1, number2;

	number1 = (new Double(num1)).doubleValue();
	number2 = (new Double(num2)).doubleValue();
	return Double.toString(number1*number2);
    }

    /** Returns the product of the "long" values in an input list.
     *
     * @param   numList   List of values to multiply.
     * @return String     Product of the new list.
     * @exception NumberFormatException if cannot convert the values to longs
     */

    static public String multiplyIntList(final String[] numList)
	throws NumberFormatException
    {
	long	product=1;

	for (int i = 0; i < numList.length; i++) {
	    // Null entries are skipped and an empty list gives "1"; the product wraps on overflow
	    // without error.
	    if (numList[i] != null)
		product = product * Long.parseLong(numList[i]);
	}

	return Long.toString(product);
    }

    /** Returns product of 2 "long" values.
     *
     * @param   num1    First operand.
     * @param   num2    Second operand.
     * @return String   Product.
     * @exception NumberFormatException if cannot convert values to longs
     */

    static public String multiplyInts(final String num1, final String num2)
	throws NumberFormatException
    {
	long	number1, number2;

	number1 = Long.parseLong(num1);
	number2 = Long.parseLong(num2);
	// The product wraps on overflow without error.
	return Long.toString(number1*number2);
    }

    /** Returns the difference of 2 "double" values.
     *
     * @param   num1    Minuend.
     * @param   num2    Subtrahend.
     * @return String   Difference.
     * @exception NumberFormatException if cannot convert values to doubles
     */

    static public String subtractFloats(final String num1, final String num2)
	throws NumberFormatException
    {
	double	number1, number2;

	number1 = (new Double(num1)).doubleValue();
	number2 = (new Double(num2)).doubleValue();
	return Double.toString(number1-number2);
    }

    /** Returns difference of 2 "long" values.
     *
     * @param   num1  Minuend.
     * @param   num2  Subtrahend.
     * @return String   Difference.
     * @exception NumberFormatException if cannot convert values to longs
     */

    static public String subtractInts(final String num1, final String num2)
	throws NumberFormatException
    {
	long	number1, number2;

	number1 = Long.parseLong(num1);
	number2 = Long.parseLong(num2);
	// Overflow wraps: Long.MIN_VALUE minus 1 gives Long.MAX_VALUE.
	return Long.toString(number1-number2);
    }
}
