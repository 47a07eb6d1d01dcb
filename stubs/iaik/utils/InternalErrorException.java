// Replacement for the outside crypto library's class iaik.utils.InternalErrorException: an
// unchecked wrapper for a failure that should not happen.
package iaik.utils;

public class InternalErrorException extends RuntimeException {

  public InternalErrorException(String message) {
    super(message);
  }

  public InternalErrorException(Throwable cause) {
    super(cause.toString(), cause);
  }

  public InternalErrorException(String message, Throwable cause) {
    super(message, cause);
  }
}
