/*
 * Counts transactions by type in one static array of 16 slots that every instance shares. An
 * Observable registered with registerCounter reports a transaction by passing an Integer slot
 * number to update. Counting stays off until setCountingMode(true) is called, because the static
 * flag starts false. getInstance hands out one lazily created instance, and toString reports the
 * Java version, the OS name and each count.
 */
package com.solrator.toolkit.util;

import java.util.Observable;
import java.util.Observer;

public class TransactionCounter implements Observer

{
  private static TransactionCounter instance;
  private static boolean countingMode;
  /**
   * Indexed by the integer constants below and sized by SLOT_COUNT, which must not exceed the
   * length of TRANSACTION_TYPE because toString labels slots through it.
   */
  private static int counts[];
  private static final int SLOT_COUNT = 16;
  public static final String TRANSACTION_TYPE[] = {
      "LOGIN",
      "PKCS7_SIGNING",
      "PKCS7_VERIFICATION",
      "PKCS7_ENCRYPTION",
      "PKCS7_DECRYPTION",
      "SSL_MUTUAL_AUTHENTICATION",
      "SSL_SERVER_AUTHENTICATION",
      "UNKNOWN_TRANSACTION",
      "XML_SIGNING",
      "XML_VERIFICATION",
      "XML_ENCRYPTION",
      "XML_DECRYPTION",
      "SMIME_SIGNING",
      "SMIME_VERIFICATION",
      "SMIME_ENCRYPTION",
      "SMIME_DECRYPTION"
  };
  // Integer identifiers representing transaction type.
  //(Place these in order or else the batch loading of TRANSACTION_TYPE won't make sense)
  public static final int SMIME_DECRYPTION = 15;
  public static final int SMIME_ENCRYPTION = 14;
  public static final int SMIME_VERIFICATION = 13;
  public static final int SMIME_SIGNING = 12;
  public static final int XML_DECRYPTION = 11;
  public static final int XML_ENCRYPTION = 10;
  public static final int XML_VERIFICATION = 9;
  public static final int XML_SIGNING = 8;
  public static final int UNKNOWN_TRANSACTION = 7;
  public static final int SSL_SERVER_AUTHENTICATION = 6;
  public static final int SSL_MUTUAL_AUTHENTICATION = 5;
  public static final int PKCS7_DECRYPTION = 4;
  public static final int PKCS7_ENCRYPTION = 3;
  public static final int PKCS7_VERIFICATION = 2;
  public static final int PKCS7_SIGNING = 1;
  public static final int LOGIN = 0;

  static
  {
    counts = new int[SLOT_COUNT];
    instance = null;
  }

  /**
   * The counts are static, so constructing any instance clears the totals that earlier instances
   * gathered.
   */
  private void resetCounts()
  {
    for(int i=0; i<SLOT_COUNT; i++)
      counts[i] = 0;
  }

  public void registerCounter(Observable obs)
  {
    obs.addObserver(this);
  }

  public String toString()
  {
    String str = new String("<transaction counting>\n");
    str = str + "JDK version = " + this.getJDKVersion() + "\n";
    str = str + "OS name = " + this.getOSName() + "\n";
    for(int i=0; i<SLOT_COUNT; i++)
    {
      if(i == UNKNOWN_TRANSACTION)  //Only display 'UNKNOWN' if it's worth it.
      {
        if(getCount(i)>0)
          str = str + TRANSACTION_TYPE[i]+" = " + getCount(i) + "\n";
      }
      else  //All other counters are useful so display them.
        str = str + TRANSACTION_TYPE[i]+" = " + getCount(i) + "\n";
    }

    return str;
  }

  public boolean isOn()
  {
    return TransactionCounter.countingMode;
  }

  public String getOSName()
  {
    return System.getProperty("os.name");
  }

  public String getJDKVersion()
  {
    return System.getProperty("java.version");
  }

  public int getCount(int i)
  {
    // An out-of-range index reads the UNKNOWN_TRANSACTION slot; for example, getCount(-1) and
    // getCount(16) both return counts[7].
    if(i<0 || i>=SLOT_COUNT) i=UNKNOWN_TRANSACTION;
    return TransactionCounter.counts[i];
  }

  public void update(Observable o, Object arg)
  {
    // Updates are ignored while counting is off, and so are arguments that are not Integer.
    if(countingMode && arg instanceof Integer)
    {
      int slot = ((Integer)arg).intValue();
      // A slot outside the range is tallied as unknown: an update carrying 20 increments
      // counts[7].
      if(slot<0 || slot>=SLOT_COUNT) slot = UNKNOWN_TRANSACTION;
      TransactionCounter.counts[slot]++;
    }
  }

  public void setCountingMode(boolean countingMode)
  {
    // The flag is static, so switching it on one instance switches it for every instance.
    TransactionCounter.countingMode = countingMode;
  }

  public static TransactionCounter getInstance()
  {
    // Created on the first call; later calls return the same object.
    if( instance == null )
      instance = new TransactionCounter();

    return instance;
  }

    // Constructor, sorry singleton ;)

  protected TransactionCounter()
  {
    super();
    resetCounts();
  }
}
