// Replacement for the outside crypto library's class iaik.security.random.RandomException: an
// unchecked failure of a random number or seed generator.
package iaik.security.random;

public class RandomException extends RuntimeException {

  public RandomException(String message) {
    super(message);
  }
}
