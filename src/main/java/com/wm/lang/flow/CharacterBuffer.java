/*
 * Walks a fixed string with a cursor that stays between 0 and the string length, where the length
 * means end of input and reads as -1; a separate mark lets callers return to a position or take
 * the text from it.
 */
package com.wm.lang.flow;

public class CharacterBuffer {

  int currentIndex = 0;

  int length = 0;

  String s = null;

  int mark = 0;


  public CharacterBuffer(String inString) {
    s = inString;
    length = inString.length();
  }

  public void advance() {
     if (currentIndex < length) {
       currentIndex++;
     }
  }


  public void advanceTo(int val) {
    int index = s.indexOf(val, currentIndex);

    if (index == -1) {
      currentIndex = length;
    }
    else {
      currentIndex = index;
    }
  }

  public int getCurrent() {
    if (currentIndex == length) {
      return -1;
    }
    return (int)s.charAt(currentIndex);
  }


  /**
   * Returns the text from the mark through currentIndex+increment inclusive, clamped to the end:
   * mark 2, index 4, increment 0 gives substring(2,5).
   */
  public String getSelection(int increment) {
    int c1 = currentIndex + increment + 1;

    if (c1 > length) {
      c1 = length;
    }

    return s.substring(mark, c1);

  }

  public void gotoMark() {
    currentIndex = mark;
  }

  public void mark() {
    mark = currentIndex;
  }


  public int next() {
    currentIndex++;

    if (currentIndex >= length) {
      currentIndex = length;
      return -1;
    }

    return (int)s.charAt(currentIndex);
  }

  public void reset() {
    currentIndex = 0;
  }

  public void retreat() {
    if (currentIndex == 0) {
      return;
    }
    currentIndex--;
  }
}
