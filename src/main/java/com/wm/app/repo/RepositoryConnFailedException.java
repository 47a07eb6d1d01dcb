/*
 * Repository exception type with exception-wrapping and message constructors, both passed straight
 * to the parent.
 */
package com.wm.app.repo;

public class RepositoryConnFailedException extends RepositoryException {

  public RepositoryConnFailedException(java.lang.Exception ex) {
    super(ex);
  }

  public RepositoryConnFailedException(java.lang.String msg) {
    super(msg);
  }
}
