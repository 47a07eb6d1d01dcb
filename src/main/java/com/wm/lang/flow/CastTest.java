package com.wm.lang.flow;

/**
 * Utility class to assist in testing the performance of casting
 */
public class CastTest
{
    public CastTest()
    {
    }

    /**
     * main() runs the test. The single argument defines the number of
     * iterations of each timed operation.
     */
    public static void main(String argv[])
    {
        Object a = new ClassA();
        Object b = new ClassB();

        long max_iterations;
        long start;
        long end;

        if (argv.length != 1)
        {
            System.out.println("java CastTest <number-of-iterations>");
            return ;
        }

        // Determine the number of iterations to execute.
        try
        {
            // Parsed as an int and widened, so counts above Integer.MAX_VALUE are rejected as not
            // a number.
            max_iterations = Integer.parseInt(argv[0]);
        }
        catch (NumberFormatException nfe)
        {
            System.out.println("argument must be a number");
            return ;
        }

        // Perform CastTest using an unsuccessful instanceof and a
        // successful instanceof.
        start = System.currentTimeMillis();
        // The loop bodies do nothing beyond the check and cast, so each timing covers only those
        // operations.
        for (long counter = 0; counter < max_iterations; counter++)
        {
            if (a instanceof ClassB)
            {
                ClassB bogus = (ClassB) a;
            }
        }
        end = System.currentTimeMillis();
        showResults("Unsuccessful instanceof check", start, end);

        start = System.currentTimeMillis();
        for (long l = 0; l < max_iterations; l++)
        {
            if (b instanceof ClassB)
            {
                ClassB bogus = (ClassB) b;
            }
        }
        end = System.currentTimeMillis();
        showResults("Successful instanceof check", start, end);

        start = System.currentTimeMillis();
        // Casts with no instanceof guard. The catch lets the loop continue if the cast fails.
        for (long l = 0; l < max_iterations; l++) {
            try {
                ClassB bogus = (ClassB)b;       //unchecked cast
            }
            catch (ClassCastException cce) {
            }
        }
        end = System.currentTimeMillis();
        showResults("Successful class cast", start, end);
    }

    static void showResults(String description, long start, long end)
    {
        // Uses integer division, so milliseconds are truncated to whole seconds. For example, 2999
        // ms prints "2 sec".
        System.out.println(description + ": " + ((end - start) / 1000) + " sec");
    }
}
