package com.wm.util.template;

/**
 * Inside an %invoke% body, separates what is output on success from what is output on failure.
 */
public class OnErrorToken extends EmptyToken {

  public OnErrorToken(String args) {
    super(args);
  }

  public void init() {
    skipNewline = true;
  }
}
