package com.wm.util.template;

/**
 * A token without a body: the tag stands alone and parse consumes nothing. Unlike the tags that
 * open a body, it keeps the newline that follows it unless told otherwise.
 */
public class EmptyToken extends TemplateToken {

  public EmptyToken() {
  }

  public EmptyToken(String args) {
    super(args);
  }

  public void init() {
    skipNewline = false;
  }

  public void parse(TemplateTokenizer tt) {
  }
}
