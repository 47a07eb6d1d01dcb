package com.wm.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 <code>StringParser</code> may be used to split a string into tokens
 based on a set of delimiters and quote characters.  The set of delimiter
 and quote characters may be specified as parameters at construction
 time.
 <p>
 <code>StringParser</code> is different than the Java java.util.StringTokenizer
 class because it allows the caller greater control over the tokenizing
 process.  A character string such as "a,b,c,,d,e," will be split into
 {"a", "b", "c", "", "d", "e" }. This has six tokens.  Whereas the
 java.util.StringTokenizer would split them into (a, b, c, d, e)
  */

public class StringParser {
  private String s;
  private String qCh;
  private String dCh;
  private List tokens;
  private Enumeration enum_;

  char curToken[] = new char[50];
  int tokPos = 0;

  public StringParser(String s, char delimCh, char quoteCh) {
    parse(s, (new Character(delimCh)).toString(),
          (new Character(quoteCh)).toString(), true);
  }

  public StringParser(String s,
		      String delimCh,
		      String quoteCh,
		      boolean inclQuoteCh) {
    parse(s, delimCh, quoteCh, inclQuoteCh);
  }

  public void addTokChar(char ch) {
    if (tokPos >= curToken.length) {
      char newTok[] = new char[curToken.length * 2];
      System.arraycopy(curToken, 0, newTok, 0, curToken.length);
      curToken = newTok;
    }
    curToken[tokPos++] = ch;
  }

  public int countTokens() {
    return tokens.size();
  }

  public String getTokString() {
    return new String(curToken, 0, tokPos);
  }

  public String[] getTokens() {
    String[] a = new String[tokens.size()];
    tokens.copyInto(a);
    return a;
  }

  public boolean hasMoreTokens() {
    return enum_.hasMoreElements();
  }

  public static void main(String args[]) {
    System.err.println("a0 = (" + args[0] + ")");
    if (args[0].equals("-e")) {
      StringParser sp = new StringParser(args[1], ',', '\'');
      System.out.print(args[1] + ":");
      while (sp.hasMoreTokens()) {
	System.out.print(" " + sp.nextToken());
      }
      System.out.println();
    } else if (args[0].equals("-r")) {
      StringParser sp = new StringParser(args[1], '-', '\'');
      System.out.print(args[1] + ":");
      while (sp.hasMoreTokens()) {
	System.out.print(" " + sp.nextToken());
      }
      System.out.println();
    } else if (args[0].equals("-t")) {
      long start = System.currentTimeMillis();
      for (int j = 0; j < 50; j++) {
	System.gc();
	for (int i = 0; i < 1000; i++) {
	  StringParser sp = new StringParser("this is, really, a test dude",
					     " ,", "'", false);
	}
      }
      System.err.println(">> time: " + (System.currentTimeMillis()-start));
    } else {
      StringParser sp = new StringParser(args[0], '.', '\'');
      System.out.print(args[0] + ":");
      while (sp.hasMoreTokens()) {
	System.out.print(" " + sp.nextToken());
      }
      System.out.println();
    }
  }

  public String nextToken() throws NoSuchElementException {
    return (String) enum_.nextElement();
  }

  private void parse(String s,
                     String dCh,
                     String qCh,
                     boolean inclQuoteCh) {
    this.s = s;
    this.dCh = dCh;
    this.qCh = qCh;
    this.tokens = new List();
    boolean inLiteral = false;
    char quoteChar = 0;

    int i;
    for (i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == quoteChar) {
        inLiteral = false;
        quoteChar = 0;
        if (inclQuoteCh)
          addTokChar(ch);
      } else if (quoteChar == '\u0000' && qCh.indexOf(ch) != -1) {
        quoteChar = ch;
        inLiteral = true;
        if (inclQuoteCh)
          addTokChar(ch);
      } else if (dCh.indexOf(ch) != -1) {
        if (i > 0 ) {
	  if (inLiteral) {
	    addTokChar(ch);
	  } else {
	    tokens.addElement(getTokString());
	    tokPos = 0;
	  }
        }
      } else if (ch == '\\') {
        if (i < s.length() - 1 &&
            ((inLiteral == false &&
              dCh.indexOf(s.charAt(i + 1)) >= 0) ||
             qCh.indexOf(s.charAt(i + 1)) >= 0)) {
          i++;
          addTokChar(s.charAt(i));
        } else {
          addTokChar(ch);
        }
      } else {
	addTokChar(ch);
      }
    }

    if (tokPos > 0) {
      tokens.addElement(getTokString());
    }

    enum_ = tokens.elements();
  }
}
