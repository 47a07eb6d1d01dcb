package iaik.security.smime;

import com.solrator.toolkit.util.TransactionCounter;

import java.util.Observable;

/**
 * Reports S/MIME signing, verification, encryption and decryption to the TransactionCounter:
 * trigger(slot) passes the slot (a TransactionCounter constant, 12 to 15) to its observers. The
 * single instance registers itself with TransactionCounter when first used.
 */
public final class SMIMECounter extends Observable {

  private static SMIMECounter instance;

  private SMIMECounter() {
  }

  public static synchronized SMIMECounter getInstance() {
    if (instance == null) {
      instance = new SMIMECounter();
      TransactionCounter.getInstance().registerCounter(instance);
    }
    return instance;
  }

  public void trigger(int slot) {
    setChanged();
    notifyObservers(new Integer(slot));
  }
}
