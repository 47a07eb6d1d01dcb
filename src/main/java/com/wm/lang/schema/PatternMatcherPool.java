package com.wm.lang.schema;

import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;

/**
 * The <code>PatternMatcherPool</code> class provides an object pool of pooled [PatternMatcher] objects. By default,
 * the pool size will start with 10 Objects and will grow up to 50 Objects. On startup, the size of the pool can
 * be modified by the following system properties :
 *
 * <ul>
 * <li><b>watt.core.datatype.patternMatcherPool.minSize</b> - default is 10</li>
 * <li><b>watt.core.datatype.patternMatcherPool.maxSize</b> - default is 50</li>
 * <li><b>watt.core.datatype.patternMatcherPool.delayFill</b> - default is false</li>
 * </ul>
 *
 * The <code>minSize</code> and <code>maxSize</code> properties must be Integer values
 * greater than and equal to zero.  Example:
 *
 * <pre>
 * <code>
 * watt.core.datatype.patternMatcherPool.minSize=25
 * watt.core.datatype.patternMatcherPool.maxSize=100
 * </code>
 * </pre>
 *
 * The <code>delayFill</code> property must be Boolean.  Example:
 *
 * <pre>
 * <code>
 * watt.core.datatype.patternMatcherPool.delayFill=true
 * </code>
 * </pre>
 *
 * @see org.apache.oro.text.regex.Perl5Matcher
 */
public class PatternMatcherPool extends ObjectPool {

    /** System Property used to modify minimum size of pool */
    static final String SYS_PROP_MIN_SIZE = "watt.core.datatype.patternMatcherPool.minSize";

    /** System Property used to modify maximum size of pool */
    static final String SYS_PROP_MAX_SIZE = "watt.core.datatype.patternMatcherPool.maxSize";

    /** System Property used to modify the delay fill setting of the pool */
    static final String SYS_PROP_DELAY_FILL = "watt.core.datatype.patternMatcherPool.delayFill";

    /** Name of the pattern matcher pool */
    static final String POOL_NAME = "Pattern Matcher Pool";

    /** Default minimum size of the pool */
    static final int DEFAULT_MIN_POOL = 10;

    /** Default maximum size of the pool */
    static final int DEFAULT_MAX_POOL = 50;

    /** Default delay fill setting of the pool */
    static final boolean DEFAULT_DELAY_FILL = false;

    /** The current [PatternMatcherPool] object for this package */
    private static PatternMatcherPool _pmPool;


    /**
     * @param minPool the minimum size of the pool
     * @param maxPool the maximum size of the pool
     * @see ObjectPool
     */
    private PatternMatcherPool(int minPool, int maxPool, boolean delayFill) {
        super(minPool, maxPool, POOL_NAME, delayFill);
    }


    /**
     * Create a [PatternMatcherPool] object based on the system properties.
     *
     * @return a newly created [PatternMatcherPool] object
     */
    private static final PatternMatcherPool create() {
        int minPoolSize = DEFAULT_MIN_POOL;
        int maxPoolSize = DEFAULT_MAX_POOL;
        boolean delayFill = DEFAULT_DELAY_FILL;

        String prop = System.getProperty(SYS_PROP_MIN_SIZE);
        if (prop != null) {
            // A non-numeric value keeps the default, so minSize=abc leaves 10. Negative numbers
            // are passed on unchanged.
            try { minPoolSize = Integer.parseInt(prop); }
            catch (NumberFormatException nfe) { } // Use default

        }

        prop = System.getProperty(SYS_PROP_MAX_SIZE);
        if (prop != null) {
            try { maxPoolSize = Integer.parseInt(prop); }
            catch (NumberFormatException nfe) { } // Use default
        }

        prop = System.getProperty(SYS_PROP_DELAY_FILL);
        if (prop != null) {
            // new Boolean(String) is true only for "true", ignoring case; "yes" or "1" give false.
            delayFill = new Boolean(prop).booleanValue();
        }

        // No check here that minPoolSize is at most maxPoolSize; both reach ObjectPool exactly as
        // parsed.
        return new PatternMatcherPool(minPoolSize, maxPoolSize, delayFill);
    }


    public PooledObject createObject() {
        // Each pooled entry gets its own Perl5Matcher instance.
        return new PooledPatternMatcher(this);
    }


    /**
     * Provide access to the current [PatternMatcherPool] object for this package.
     * The pool is created on first access and the same object is returned afterwards.
     *
     * @return the currently defined [PatternMatcherPool] object
     */
    public static final synchronized PatternMatcherPool current() {
        // Created on the first call. The system properties are read only then, so later changes to
        // them have no effect on the pool.
        if(_pmPool == null) _pmPool = create();
        return _pmPool;
    }

}
