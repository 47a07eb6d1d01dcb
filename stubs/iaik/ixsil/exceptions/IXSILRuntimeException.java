/* Replacement for the XML-signature library's class IXSILRuntimeException: its unchecked
   exception, with message key, arguments and cause as IXSILException. */
package iaik.ixsil.exceptions;

import java.util.Locale;

public class IXSILRuntimeException extends RuntimeException {

  private static Locale locale = Locale.getDefault();

  /** Sets the locale of the messages (both codes null: the platform's). */
  public static void init(String languageCode, String countryCode) {
    locale = IXSILException.locale(languageCode, countryCode);
  }

  public IXSILRuntimeException(String key) {
    this(key, null, null);
  }

  public IXSILRuntimeException(String key, Exception cause) {
    this(key, null, cause);
  }

  public IXSILRuntimeException(String key, Object[] args) {
    this(key, args, null);
  }

  public IXSILRuntimeException(String key, Object[] args, Exception cause) {
    super(IXSILException.format(locale, key, args), cause);
  }
}
