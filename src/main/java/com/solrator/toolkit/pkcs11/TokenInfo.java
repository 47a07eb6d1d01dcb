package com.solrator.toolkit.pkcs11;

/**
 * What a token tells about itself; the toolkit reads the PIN length limits.
 */
public class TokenInfo
{
  private final String label;
  private final long minPinLen;
  private final long maxPinLen;

  public TokenInfo(String label, long minPinLen, long maxPinLen)
  {
    this.label = label;
    this.minPinLen = minPinLen;
    this.maxPinLen = maxPinLen;
  }

  public String getLabel()
  {
    return label;
  }

  public long getMinPinLen()
  {
    return minPinLen;
  }

  public long getMaxPinLen()
  {
    return maxPinLen;
  }
}
