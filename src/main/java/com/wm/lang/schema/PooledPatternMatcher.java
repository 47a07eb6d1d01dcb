package com.wm.lang.schema;

import com.wm.util.pool.PooledObject;

import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * The <code>PooledPatternMatcher</code> class is a wrapper class around the
 * [org.apache.oro.text.regex.Perl5Matcher] class to make it a pooled object.
 *
 * There is no pre-allocation needed when the pool is filled. Also, no object
 * cleanup is needed when the Object is freed.
 *
 * @see org.apache.oro.text.regex.Perl5Matcher
 */
public class PooledPatternMatcher extends PooledObject {

    /** Wrapped instance of a Perl5Matcher*/
    private PatternMatcher _matcher;


   /**
    * Create a [PooledPatternMatcher] object
    *
    * @param parentPool the [PatternMatcherPool] this object will reside in
    */
    public PooledPatternMatcher(PatternMatcherPool parentPool) {
        super(parentPool);
        // Create a new [Perl5Matcher] object
        _matcher = new Perl5Matcher();
    }


    /**
     * Returns the same Perl5Matcher for the life of this pooled object.
     */
    public PatternMatcher getPatternMatcher() {
        return _matcher;
    }


    /**
     * Nothing is reset on release, so the matcher is handed out again in whatever state the
     * previous user left it.
     */
    public void poolFree() {
    }


    public void poolInit() {
    }

}
