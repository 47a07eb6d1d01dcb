package com.wm.util.template;

/**
 * Closes the body of the innermost open token (%end%, %endloop%, ...).
 */
public class EndToken extends EmptyToken {

  public EndToken(String args) {
    super(args);
  }

  public void init() {
    skipNewline = true;
  }
}
