package com.wm.lang.schema.datatypev2;

import com.wm.lang.schema.PatternMatcherPool;
import com.wm.lang.schema.PooledPatternMatcher;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;

/**
 * PerlRegex class to provide access to Perl style regular expression matching. Currently it uses
 * jakarta ORO apis to do this
 *
 **/
public class PerlRegex extends PlugableRegex {

    //Internal static pattern compiler
    public static PatternCompiler _compiler = new Perl5Compiler();

     /**
     * Private constructor
     */
     private PerlRegex (){
    }

    /**
     *Constructor
     */
    private PerlRegex (String[] strPatterns){

        this();
        setPatterns(strPatterns);
    }

    /**
     * Returns an instance of PerlRegex class for the given pattern
     * @param strPattern -> pattern in Perl regular expression format
     * @return PerlRegex instance
     */
    public static PerlRegex create(String strPattern) {

        // A null pattern gives null rather than an instance with no patterns.
        if(strPattern == null)
            return null;
        else{
            String[] strPatterns = new String[1];
            strPatterns[0] = strPattern;
            return new PerlRegex(strPatterns);
        }
    }

    /**
     * Returns an instance of PerlRegex class for the given array of patterns
     * @param strPatterns -> patterns in Perl regular expression format
     * @return PerlRegex instance
     */
    public static PerlRegex create(String[] strPatterns) {
        // A null array still gives an instance. Its pattern slots stay unset, so match accepts
        // every value.
        return new PerlRegex(strPatterns);
    }

    /**
     * Method to return the pattern associated with the regex class
     * @return The regex pattern string
     */
    public String[] getStrPatterns(){
          // This is the stored array itself, as handed to setPatterns, not a copy.
          return  _strPatterns;
    }

    /**
     * Allows you to check for the presence of regular expression in a string
     * @param value  -> The value to evaluate against
     * @return boolean true if a matching pattern is found
     *                 false if matching pattern is not found
     */
    public boolean match(String value){
        boolean isValid;
        
        // With no patterns set, every value is accepted.
        if(_patterns != null){
            //Assume valid is false if any patterns are set
            isValid = (_patterns.length == 0) ? true : false;
            //Asert pattern match and get return value
            
            PooledPatternMatcher pPatternMatcher = (PooledPatternMatcher) PatternMatcherPool.current().allocate();
            
            PatternMatcher patternMatcher = pPatternMatcher.getPatternMatcher();
            
            // An empty pattern array accepts every value. Otherwise at least one compiled pattern
            // must match the whole value. Null slots are skipped, so they never match.
            for (int i=0; i< _patterns.length; i++){
                if(_patterns[i] != null && patternMatcher.matches(value, _patterns[i])){
                    isValid = true;
                    break;
                }
            }
            
            // The matcher goes back to the pool once the loop has finished.
            pPatternMatcher.poolReturn();
        }else{
            isValid = true;
        }
		
        return isValid;
    }
    /**
     * Allows user to set pattern on the currently instantiated class
     * @param strPatterns
     */
     public void setPatterns(String[] strPatterns){
         if(strPatterns != null){
            //Initialize pattern array
            _patterns = new Pattern[strPatterns.length];
            // The caller's array is kept by reference, so later changes to it show through
            // getStrPatterns but not in the compiled patterns.
            _strPatterns = strPatterns;
            //Set pattern
            for(int i=0; i < strPatterns.length; i++){
                // Elements must be non-null. An empty string leaves its slot null, so that slot
                // never matches.
                if(strPatterns[i].length() > 0){
                    try{
                        //The shared compiler is used by all instances,
                        //so access to it is synchronized.
                        synchronized(_compiler){
                            _patterns[i] = _compiler.compile(strPatterns[i]);
                        }
                    }catch(MalformedPatternException ime){
                        // A malformed pattern does not fail the call. Its slot stays null and
                        // match skips it, so a set made only of bad patterns rejects every value.
                        _patterns[i] = null;
                    }
                }
            }
        }
    }
	
    //Local variable to store the instance of Pattern objects
    public Pattern[] _patterns = null;
    //Local variable to store the instance of String patterns
    public String[] _strPatterns;
}
