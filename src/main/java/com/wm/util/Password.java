package com.wm.util;

/**
 *
 * <br>This class converts a clear text password into a Base64 encoded password.
 * <br>An example of how to convert a clear-text password to Base64 is:
 * <code>
 * <br>com.wm.util.Password passwd = new com.wm.util.Password("mypassword");
 * <br>System.err.println(passwd.getClearPasswd());
 * <br>System.err.println(passwd.getPasswd());
 * </code>
**/
public class Password 
{
  // The encoding defaults to the system property watt.password.encrypt, else Base64.

  public static final int PASSWORD_BASE64 = 1; // Base64 encoding, can be decoded
  
  String gStrPasswd;
  byte[] gPasswd; 

  int gEncoding;
  byte[] gKey;

  public Password(String passwd) {
    this(passwd, Integer.parseInt(System.getProperty("watt.password.encrypt", Integer.toString(PASSWORD_BASE64))));
  }

  public Password(String passwd, int encoding) {
    gStrPasswd = passwd;
    gEncoding = encoding;
    encode(gStrPasswd);
  }

  protected void decode(String passwd) 
  {  
    if (passwd == null || (passwd.length() == 0)) 
    {
      gStrPasswd = "";
      gPasswd = null;
    }
    switch (gEncoding)
    {
      case PASSWORD_BASE64:
      default:
        gStrPasswd = Base64.decode(passwd);
        gPasswd = EncUtil.getNetBytes(passwd);
    }
  }

  protected void encode(String passwd) 
  {
    if (passwd == null || (passwd.length() == 0)) 
    {
      gPasswd = null;
    }
    switch (gEncoding)
    {
      case PASSWORD_BASE64:
      default:
        String temp = Base64.encode(passwd);
        if (temp != null && temp.length() != 0) 
        {
          gPasswd = EncUtil.getNetBytes(temp);
        }
    }
  }

  public String getClearPasswd() {
    return gStrPasswd;
  }

  public String getPasswd() {
	if (gPasswd == null)
		return "";
      return new String(gPasswd);
  }

  public static void main(String[] args) {
    Password p = new Password("Sample");
    System.err.println(p.getClearPasswd() + ":" + p.getPasswd());
    p.setClearPasswd("demo");
    System.err.println(p.getClearPasswd() + ":" + p.getPasswd());
  }

  public void setClearPasswd(String passwd) {
    gStrPasswd = passwd;
    encode(gStrPasswd);
  }

  public void setPasswd(String passwd) {
    decode(passwd);
  }

}
