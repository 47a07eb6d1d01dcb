/*
 * Matches strings against a pattern compiled once at construction: '*' spans any run, '?' one
 * character, '%' one whitespace-delimited word, and with tokens enabled '$' and '&' capture text
 * that getTokens returns. parsePattern turns the pattern into the parallel arrays components and
 * substrings, or into one explicit string when nothing special appears. match walks those arrays
 * left to right with a cursor into the input. Each call to match overwrites tokenString, which
 * getTokens reads right after its own match call.
 */
package com.wm.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class StringMatcher implements Serializable
{
  // the pattern we'll match on
  private String pattern;

  // for non-pattern cases, the explicit string we will compare
  private String explicit = null;

  /**
   * Set by any of $, %, *, ? or &, even when $ or & stay literal, so that such a pattern is never
   * collapsed into explicit.
   */
  boolean isPattern = false;

  // the parsed version of the pattern
  private int[] components;
  /**
   * Parallel to components: it holds the literal text at each SUBSTRING slot and null elsewhere.
   */
  private String[] substrings;

  /**
   * Read only during parsing, so it takes effect only through the constructor; when false, $ and &
   * are plain characters.
   */
  private boolean allowTokens = false;

  private boolean ignoreCase = false;

  private StringBuffer tokenString;

  // ways we chop up the pattern
  private static final int MULTI_WILDCARD = 1;
  private static final int SINGLE_WILDCARD = 2;
  private static final int TOKEN = 3;
  private static final int DELIMTOKEN = 4;
  private static final int SUBSTRING = 5;
  private static final int WORD = 6;

  public StringMatcher(String pattern)
  {
    parsePattern(pattern);
  }

  public StringMatcher(String pattern, boolean allowTokens)
  {
    this.allowTokens = allowTokens;
    parsePattern(pattern);
  }

  public String getTokens(String s) {
    // For an explicit pattern match never builds tokenString, so a matching input returns the
    // explicit string itself; null or non-matching input gives null.
    return (allowTokens && s != null && match(s)) ? (tokenString != null) ? tokenString.toString() : explicit : null;
  }

  /**
   * returns whether the given string matches the pattern
   */
  public boolean match(String s)
  {
    boolean wildcard = false;

    // An explicit pattern is compared exactly, and setIgnoreCase has no effect on it.
    if (explicit != null) {
      return explicit.equals(s);
    }
    // else
    if (s == null || components == null)
      return false;
    tokenString = new StringBuffer();

    int sLength = s.length();
    int i = 0;
    int curIndex = 0;

    // loop till we run out of components, or pass the end of the string.
    outer:
    while ( curIndex <= sLength && i < components.length) {

      switch( components[i]) {

	// A '*' does not move the cursor; it makes the next SUBSTRING search forward instead of
	// matching at the cursor.
	case MULTI_WILDCARD:
	   wildcard = true;
	   break;

	// A '?' consumes one character without checking it, and may step one past the end, which then
	// fails the final length test.
	case SINGLE_WILDCARD:
	  wildcard = false;
	  curIndex++;
	  break;

	// '$' skips leading spaces and captures the next run of non-space characters, with a single
	// space between captures; if nothing is captured the loop ends early, i stays short, and the
	// match fails.
	case TOKEN:
	  {
	    boolean gotToken = false;
	    while (curIndex < sLength && Character.isSpaceChar(s.charAt(curIndex))) {
	      curIndex++;
	    }
	    while (curIndex < sLength && !Character.isSpaceChar(s.charAt(curIndex))) {
	      if (!gotToken) {
		gotToken = true;
		if (tokenString.length() != 0)
		  tokenString.append(' ');
	      }
	      tokenString.append(s.charAt(curIndex++));
	    }
	    if (!gotToken)
	      break outer;
	    break;
	  }

	// '&' captures up to where the next component's literal text begins, or to the end; pattern
	// "&,x" on "a b,x" captures "a b".
	case DELIMTOKEN:
	  {
	    boolean gotToken = false;
	    while (curIndex < sLength && Character.isSpaceChar(s.charAt(curIndex))) {
	      curIndex++;
	    }
	    while (curIndex < sLength && ( i == components.length - 1 ||
		   substrings[i+1] == null ||
		   !s.regionMatches(curIndex, substrings[i+1], 0, substrings[i+1].length()))) {
	      if (!gotToken) {
		gotToken = true;
		if (tokenString.length() != 0)
		  tokenString.append(' ');
	      }
	      tokenString.append(s.charAt(curIndex++));
	    }
	    if (!gotToken)
	      break outer;
	    break;
	  }

	// '%' consumes one word in the same way as '$' but records nothing.
	case WORD:
	  {
	    boolean gotWord = false;
	    while (curIndex < sLength && Character.isSpaceChar(s.charAt(curIndex))) {
	      curIndex++;
	    }
	    while (curIndex < sLength && !Character.isSpaceChar(s.charAt(curIndex))) {
	      curIndex++;
	      if (!gotWord)
		gotWord = true;
	    }
	    if (!gotWord)
	      break outer;
	    break;
	  }

	case SUBSTRING:
	  // This takes the first occurrence from the cursor and tries no later one.
	  if (wildcard) {
		// find this substring in the rest of our string
	    	curIndex = s.indexOf(substrings[i], curIndex);
		if (curIndex != -1) {
		  curIndex += substrings[i].length();
		  wildcard = false;
		  break;
		}
		else {
		  break outer;
		}
	  }

	  // Without a preceding '*', the literal must sit exactly at the cursor and is compared with
	  // or without case according to ignoreCase.
	  if ((curIndex + substrings[i].length()) <= sLength) {
	    String subs = s.substring(curIndex, curIndex+substrings[i].length());
	    if (!ignoreCase && substrings[i].equals(subs) ||
		ignoreCase && substrings[i].equalsIgnoreCase(subs)) {
		    curIndex += substrings[i].length();
	    } else {
		  break outer;
	    }
	  } else {
	    break outer;
	  }
	  break;
	  
	default: break;
      }  // end switch
      i++;
    }    // end while loop

    // With tokens on, any unconsumed tail becomes one more token, with a space added unless the
    // tail starts with one.
    if (allowTokens && !wildcard && curIndex < sLength) {
      if (tokenString.length() != 0 && !s.regionMatches(curIndex, " ", 0, 1)) {
	tokenString.append(' ');
      }
      tokenString.append(s.substring(curIndex));
    }

    // Every component must be consumed, and the input used up unless a trailing '*' is still
    // pending or tokens are on; "a*" matches "abc" because wildcard stays true.
    return ((i == components.length)    &&
	     (wildcard || curIndex == sLength || (allowTokens && curIndex < sLength)));
  }

  /**
   * parse the pattern apart into chunks split by wildcards
   */
  private void parsePattern(String pattern)
  {
    // A null pattern leaves both explicit and components null, so match returns false for every
    // input.
    if (pattern == null)
      return;

    int len;
    Vector v = new Vector();
    StringBuffer tmp = new StringBuffer();
    int i;

    // Literal characters gather in tmp and are flushed as one chunk when a special character
    // appears or the pattern ends.
    for (len = pattern.length(), i = 0; i < len; i++) {
      char ch;
      switch(ch = pattern.charAt(i)) {
      case '$':
	  if (!allowTokens) {
	    tmp.append(pattern.charAt(i));
	    if ( i == len - 1 ) {
	      v.addElement(tmp.toString());
	    }
	  } else {
	    if (tmp.length() > 0) {
	      v.addElement(tmp.toString());
	    }
	    v.addElement(new Integer(TOKEN));
	    tmp = new StringBuffer(len);
	  }
	  isPattern = true;
	  break;
	
      case '%':
	  if (tmp.length() > 0) {
	    v.addElement(tmp.toString());
	  }
	  v.addElement(new Integer(WORD));
	  tmp = new StringBuffer(len);
	  isPattern = true;
	  break;
      case '*':
          if (tmp.length() > 0) {
            v.addElement(tmp.toString());
	  }
	  v.addElement(new Integer(MULTI_WILDCARD));
	  tmp = new StringBuffer(len);
	  isPattern = true;
          break;

      case '?':
          if (tmp.length() > 0) {
            v.addElement(tmp.toString());
	  }
	  v.addElement(new Integer(SINGLE_WILDCARD));
	  tmp = new StringBuffer(len);
	  isPattern = true;
          break;

      case '&':
	  if (!allowTokens) {
	    tmp.append(pattern.charAt(i));
	    if ( i == len - 1 ) {
	      v.addElement(tmp.toString());
	    }
	  } else {
	    if (tmp.length() > 0) {
	      v.addElement(tmp.toString());
	    }
            v.addElement(new Integer(DELIMTOKEN));
	    tmp = new StringBuffer(len);
	  }
	  isPattern = true;
          break;

      // A backslash makes the next character literal; a lone trailing backslash only flushes the
      // pending text.
      case '\\':
	  if (++i != len) {
	    tmp.append(pattern.charAt(i));
	    // an escaped final character still ends the pattern text
	    if ( i == len - 1 ) {
	      v.addElement(tmp.toString());
	    }
	  } else if (tmp.length() > 0) {
	    v.addElement(tmp.toString());
	  }
	  break;

      default:
	  tmp.append(pattern.charAt(i));
          if ( i == len - 1 ) {
            v.addElement(tmp.toString());
	  }
	  break;
      }
    }

    // A plain or fully escaped pattern such as "a\*" becomes the explicit string "a*".
    if (v.size() == 1 && !isPattern) {
      explicit = v.elementAt(0).toString();
      return;
    }
    //else
    Enumeration enum_ = v.elements();
    // An empty pattern yields empty arrays, so match then accepts only the empty string.
    components = new int[v.size()];
    substrings = new String[v.size()];

    for (i=0; enum_.hasMoreElements(); ) {
      Object o = enum_.nextElement();
      if (o instanceof String) {
	components[i] = SUBSTRING;
	substrings[i] = (String)o;
	i++;
      } else {
	components[i] = ((Integer)o).intValue();
	substrings[i] = null;
	i++;
      }
    }
  }

  /**
   * It affects only literal comparisons made at the cursor.
   */
  public void setIgnoreCase(boolean newValue) {
    ignoreCase = newValue;
  }
}
