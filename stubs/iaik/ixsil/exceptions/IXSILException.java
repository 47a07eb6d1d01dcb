/* Replacement for the XML-signature library's class IXSILException: base of its checked
   exceptions. An exception carries a message key (e.g. "Reference.06"), optional arguments and an
   optional cause; its message is the key followed by the arguments, numbers formatted for the
   locale set by init. */
package iaik.ixsil.exceptions;

import java.text.NumberFormat;
import java.util.Locale;

public class IXSILException extends Exception {

  private static Locale locale = Locale.getDefault();

  /** Sets the locale of the messages (both codes null: the platform's). */
  public static void init(String languageCode, String countryCode) {
    locale = locale(languageCode, countryCode);
  }

  static Locale locale(String languageCode, String countryCode) {
    if (languageCode == null) {
      return Locale.getDefault();
    }
    return countryCode == null ? new Locale(languageCode) : new Locale(languageCode, countryCode);
  }

  static String format(Locale locale, String key, Object[] args) {
    if (args == null || args.length == 0) {
      return key;
    }
    StringBuffer sb = new StringBuffer(key).append(" (");
    for (int i = 0; i < args.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(args[i] instanceof Number ? NumberFormat.getInstance(locale).format(args[i]) : String.valueOf(args[i]));
    }
    return sb.append(')').toString();
  }

  public IXSILException(String key) {
    this(key, null, null);
  }

  public IXSILException(String key, Exception cause) {
    this(key, null, cause);
  }

  public IXSILException(String key, Object[] args) {
    this(key, args, null);
  }

  public IXSILException(String key, Object[] args, Exception cause) {
    super(format(locale, key, args), cause);
  }
}
