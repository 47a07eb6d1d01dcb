/*
 * Holds package-level helpers; match checks that the keys of an IData fit the fields of an
 * NSRecord, and on the first kind of mismatch it finds it logs and throws
 * SoapCoderRuntimeException.
 */
package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.JournalLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Collection of methods shareable by classes in package.
 */
class SoapCoderUtil 
{

  final static boolean debug = false;

  /**
   * Returns true on a fit and throws otherwise, never returning false, and a null record accepts
   * anything. Checks run in the order duplicates, missing required fields, extra keys. For data
   * keys a, b, c and fields a required, b optional, d optional: a and b are consumed, d is skipped
   * as optional, and c remains, so an extras error naming c is thrown.
   */
  static final boolean match(IData data, NSRecord record)
  {
    if (record == null)
    {
      return true;
    }
    // form set of keys in data
    Set data_keys = new HashSet();
    // check for duplicates in data
    IDataCursor idc = data.getCursor();
    while (idc.next())
    {
      String data_key = idc.getKey();
      if (data_keys.contains(data_key) )
      {
        // The cursor is released before throwing, since the exception leaves the loop.
        idc.destroy();

        JournalLogger.log(13, JournalLogger.FAC_CODER, JournalLogger.ERROR);

        throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, 
           SoapCoderRuntimeExceptionBundle.TYPE_MISMATCH_DUPLICATES, "", data_key);
      }
      data_keys.add(data_key);
    }
    idc.destroy();

    // check the record's fields against the keys in data
    NSField[] flds = record.getFields();
    for (int i = 0; i < flds.length; i++)
    {
      String ns_key = flds[i].getName();
      if (data_keys.contains(ns_key))
      {
        data_keys.remove(ns_key);
        continue;
      }
      if (flds[i].isOptional() == false)
      {
        JournalLogger.log(13, JournalLogger.FAC_CODER, JournalLogger.ERROR);

        throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, 
           SoapCoderRuntimeExceptionBundle.TYPE_MISMATCH_MISSING, "", flds[i].getName());
      }
    }
    // Keys left over here have no matching field; they come from a HashSet, so their order in the
    // message is not fixed.
    if (data_keys.size() > 0)
    {
      StringBuffer sb = new StringBuffer();
      Object o[] = data_keys.toArray();
      for (int i = 0; i < o.length; i++)
      {
        if (i > 0)
        {
          sb.append(", ");
        }
        sb.append(o[i].toString());
      }
        JournalLogger.log(13, JournalLogger.FAC_CODER, JournalLogger.ERROR);

        throw new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class, 
           SoapCoderRuntimeExceptionBundle.TYPE_MISMATCH_EXTRAS, "", sb.toString());
    }
    return true;
  }
  }
