package com.wm.app.b2b.util;

import com.wm.app.b2b.util.resources.ClientExceptionBundle;
import com.wm.util.ExtBitSet;
import com.wm.util.LocalizedException;

import java.util.Calendar;
import java.util.Date;

//-----------------------------------------------------------------------------
// PackageKeyInfo
//
//-----------------------------------------------------------------------------
public class PackageKeyInfo extends KeyInfo
{
	/**
	 * The customer id encoded in the package key.
	 */
	protected		int		cust_id = -1;

	/**
	 * The sequence number encoded in the package key.
	 */
	protected		int		seq_id = -1;

	/**
	 * The license type encoded in the package key.
	 */
	protected		int		type  = KeyInfo.NO_KEY;

	/**
	 * The number of licenses encoded in the package key.
	 */
	protected 		int		licenses = 2;

    /**
	 * The expiration date of the license.
	 */
	protected		Date	expires;

	/**
	 * The package name 
	 */
	protected		String	pkgName;

	protected		String		keyString;

public PackageKeyInfo(String keyString) throws Exception
{
	// Pause before parsing the key
	try
	{
		Thread.currentThread().sleep(1000);
	}
	catch (Exception e)
	{
		// Ignore
	}

	if (keyString == null || keyString.length() < 12)
	{
		cust_id = -1;
		seq_id = -1;
		type = KeyInfo.NO_KEY;
		licenses = 2;
		expires = null;
		pkgName = null;
	}

	this.keyString = keyString;
	
	try
	{
		byte keyBytes[] = getKeyBytes2(keyString);


		if (keyBytes == null)
		{
			throw new LocalizedException(ClientExceptionBundle.class, ClientExceptionBundle.KEYINFO_INVALID_KEY, "");
		}

		byte[] custIdBytes  = new byte[2];
		byte[] seqIdBytes   = new byte[2];

		byte[] typeBytes    = new byte[2];
		byte[] licenseBytes = new byte[2];
		byte[] dateBytes    = new byte[3];

		System.arraycopy(keyBytes, 0, custIdBytes, 0, 2);
		System.arraycopy(keyBytes, 2, seqIdBytes,  0, 2);

		System.arraycopy(keyBytes, 4, typeBytes,    0, 2);
		System.arraycopy(keyBytes, 6, licenseBytes, 0, 2);
		System.arraycopy(keyBytes, 8, dateBytes,    0, 3);


		cust_id = KeyInfo.byteToInt2(custIdBytes);
		seq_id  = KeyInfo.byteToInt2(seqIdBytes);

		type = KeyInfo.byteToInt2(typeBytes);			
		licenses = KeyInfo.byteToInt2(licenseBytes);

		// Treat the year byte as unsigned
		short year = dateBytes[2];
		if (year < 0) year = (short) (year + 256);
		int month = dateBytes[1];
		int day   = dateBytes[0];

		Calendar c = Calendar.getInstance();
		c.set(year + 1900, month, day, 0, 0, 0);
		expires = c.getTime();
	}
	catch (Exception ex)
	{
		cust_id = -1;
		seq_id = -1;
		type  = KeyInfo.NO_KEY;
		licenses = 2;
		expires = null;		
	}
}

public Date getExpireDate()
{
	return expires;
}

///////////////////////////////////////////////////////////////////////////////
// private getKeyBytes2

private byte[] getKeyBytes2(String key)
{
	if ( key == null )
		return null;

	StringBuffer sb = new StringBuffer();
	
	key = key.toUpperCase();
	for(int i=0; i < key.length(); i++)
	{
		if ( key.charAt(i) != ' ' ) {
			sb.append(key.charAt(i));
		}
	}

	key = new String(byteUnMap(sb.toString().getBytes()));
	
	if ( key.length() < 26 )
		return null;

	// first 4 characters are the rs1
	byte[] rs1 = key.substring(0, 4).getBytes();

	// next 18 characters are the key (i.e. custom id, seq id, type id, num licenses, exp_date)
	byte[] keyBytes = key.substring(4, 22).getBytes();
	
	//next 4 characters are the checksum	
	byte[] ncbs = key.substring(22, 26).getBytes();
	byte[] pkgNameBytes = key.substring(28, key.length()).getBytes();
		
	ExtBitSet rs1bs   = new ExtBitSet(rs1, 5, 8);
	ExtBitSet keyBS   = new ExtBitSet(keyBytes, 5, 8);

	keyBS.xor(rs1bs);

	byte[] kbytes = keyBS.getBytes(8);

	//set the package bytes
	ExtBitSet pkgBS   = new ExtBitSet(pkgNameBytes, 5, 8);
	pkgBS.xor(rs1bs);	
	pkgName = new String (pkgBS.getBytes(8));		

	ExtBitSet ncbs_bs = new ExtBitSet(ncbs, 5, 8);
	
	int checksum = KeyInfo.byteToInt2(ncbs_bs.getBytes(8));

	if((checksum != KeyInfo.checksum(kbytes)) && (checksum != KeyInfo.checksum2(kbytes)))
	{
		return null;
	}
	
	return kbytes;
}


///////////////////////////////////////////////////////////////////////////////
// getKeyString

public String getKeyString()
{
	return keyString;
}

public String getPackageName()
{
	return pkgName;
}

///////////////////////////////////////////////////////////////////////////////
// hasExpired

public boolean hasExpired()
{
	return expires == null || (new Date()).after(expires);
}

public boolean isPackage(){
    return ((type & KeyInfo.PACKAGE) > 0);
}

///////////////////////////////////////////////////////////////////////////////
// to String

public String toString()
{
	return new StringBuffer("key: ").append(cust_id)
									.append(", ")
									.append(seq_id)
									.append(", ")
									.append(type)
									.append(", ")
									.append(licenses)
									.append(", ")
									.append(expires)
									.append(",")
									.append(pkgName).toString();
}
}
