/*
 * Maps numeric message identifiers, kept as decimal strings, to English message texts for
 * transaction-manager and transaction-job errors. Each public constant is a key, and the static
 * contents table pairs every key with its text. getContents hands that table to the
 * B2BListResourceBundle base, while getFacility and getProdComponent supply fixed values that
 * identify the bundle to that base. Some texts carry a {0} placeholder that expects one argument
 * when the message is formatted.
 */
package com.wm.app.b2b.util.tx.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for the TXJobExceptions
 *
 */
public class TXJobExceptionBundle extends B2BListResourceBundle
{
  /**
   * Keys are built with String.valueOf, so lookups use the plain decimal text; for example, 9101
   * becomes "9101". The keys run consecutively from 9101 to 9147 with no gaps or repeats, so a new
   * key should take the next free number to stay unique.
   */
  public static final String TXJOB_SERVER_UNREACHABLE = String.valueOf(9101);
  public static final String TXJOB_TXMGR_SERVER_UNREACHABLE = String.valueOf(9102);
  public static final String TXJOB_TXMGR_INVOKE_ERROR = String.valueOf(9103);
  public static final String TXJOB_TXMGR_INVALID_TRANSID = String.valueOf(9104);
  public static final String TXJOB_TXMGR_UNABLE_RESTART = String.valueOf(9105);
  public static final String TXJOB_TXMGR_UNABLE_START = String.valueOf(9106);
  public static final String TXJOB_TXMGR_SVC_DISABLED = String.valueOf(9107);
  public static final String TXJOB_TXMGR_CREATE = String.valueOf(9108);
  public static final String TXJOB_TXMGR_RESET = String.valueOf(9109);
  public static final String TXJOB_TXMGR_USER_STREAM = String.valueOf(9110);
  public static final String TXJOB_TXMGR_RESET_LOGFILE = String.valueOf(9111);
  public static final String TXJOB_TXMGR_NOT_CUSTOM_STREAM = String.valueOf(9112);
  public static final String TXJOB_TXMGR_NOT_CUSTOM_WRITER = String.valueOf(9113);
  public static final String TXJOB_TXMGR_WRITE = String.valueOf(9114);
  /**
   * Its text includes {0}, so a caller is expected to pass the duplicate transaction id as the
   * first argument.
   */
  public static final String TXJOB_TXMGR_CREATE_DUPTRANSID = String.valueOf(9115);
  public static final String TXJOB_TXMGR_DUP_REQ = String.valueOf(9116);
  public static final String TXJOB_TXMGR_RESTART_ACTIVEJOB = String.valueOf(9117);
  public static final String TXJOB_TXMGR_CLEANUP = String.valueOf(9118);
  public static final String TXJOB_TXMGR_CLEAN_RESTART = String.valueOf(9119);
  /**
   * This key and the three after it each take the directory path as argument {0} in their texts.
   */
  public static final String TXJOB_TXMGR_DIR_NOT_EXIST = String.valueOf(9120);
  public static final String TXJOB_TXMGR_NO_READ_ACCESS = String.valueOf(9121);
  public static final String TXJOB_TXMGR_NO_WRITE_ACCESS = String.valueOf(9122);
  public static final String TXJOB_TXMGR_NOT_DIR = String.valueOf(9123);
  public static final String TXJOB_TXMGR_OPEN_JOBSTORE = String.valueOf(9124);
  public static final String TXJOB_TXMGR_LOAD_NULL_DATA = String.valueOf(9125);
  public static final String TXJOB_TXMGR_LOAD_DATA = String.valueOf(9126);
  public static final String TXJOB_TXMGR_UPDATE = String.valueOf(9127);
  public static final String TXJOB_TXMGR_REMOVE_JOB = String.valueOf(9128);
  public static final String TXJOB_TXMGR_JOB_NOT_LOCKED = String.valueOf(9129);
  /**
   * Its text takes the lock's tid as {0}, while the neighbouring TXJOB_UNABLE_REMOVE_LOCK text has
   * no placeholder.
   */
  public static final String TXJOB_UNABLE_REMOVE_LOCK = String.valueOf(9130);
  public static final String TXJOB_UNABLE_REMOVE_LOCKTID = String.valueOf(9131);
  public static final String TXJOB_OUT_MGR_DISABLE = String.valueOf(9132);
  public static final String TXJOB_ALREADY_INITED = String.valueOf(9133);
  public static final String TXJOB_TXMGR_JOBS_SHUTDOWN = String.valueOf(9134);

  /**
   * From here on, the "[Tx]" or "[TxMgr]" prefix comes from the contents table, not from the
   * constant name. The three NO_*_SPECIFIED keys use "[TxMgr]" although their names carry TX_.
   */
  public static final String TXJOB_TX_FAILED_TRANS = String.valueOf(9135);
  /**
   * Shares the text "[Tx] Expired transaction" with TXJOB_TX_EXPIRED_TRANSACTION (9142), so only
   * the key tells the two apart.
   */
  public static final String TXJOB_TX_EXPIRED_TRANS = String.valueOf(9136);
  public static final String TXJOB_TX_EXPIRED_RETR = String.valueOf(9137);
  public static final String TXJOB_TX_NO_STREAM_SPECIFIED = String.valueOf(9138);
  public static final String TXJOB_TX_NO_OUTPUT_WRITER = String.valueOf(9139);
  public static final String TXJOB_TX_NO_PATH_SPECIFIED = String.valueOf(9140);

  /**
   * These last seven keys, 9141 to 9147, all map to "[Tx]" texts that name a transaction state or
   * condition.
   */
  public static final String TXJOB_TX_UNKNOWN_TRANSACTION = String.valueOf(9141);
  public static final String TXJOB_TX_EXPIRED_TRANSACTION = String.valueOf(9142);
  public static final String TXJOB_TX_DUPLICATE_TRANSACTION = String.valueOf(9143);
  public static final String TXJOB_TX_ENDED_TRANSACTION = String.valueOf(9144);
  public static final String TXJOB_TX_NEW_TRANSACTION = String.valueOf(9145);
  public static final String TXJOB_TX_ACTIVE_TRANSACTION = String.valueOf(9146);
  public static final String TXJOB_TX_NON_PENDING_TRANSACTION = String.valueOf(9147);

  /**
   * @see com.wm.util.B2BListResourceBundle#getFacility()
   */
  public int getFacility()
  {
    // Fixed facility number reported to the base bundle; it is the same for every key in this
    // table.
    return 63;
  }

  /**
   * @see com.wm.util.B2BListResourceBundle#getProdComponent()
   */
  public String getProdComponent()
  {
    // Fixed product-component code returned to the base bundle alongside the facility.
    return "C";
  }

  /**
   * Supplies the key-to-text table from which the base bundle resolves lookups.
   */
  public Object[][] getContents()
  {
    // Returns the shared static array itself, so every instance sees the same table, and a change
    // made through the returned reference would affect all lookups.
    return contents;
  }


  /**
   * Contents that holds the TXMGR exception id and the message.
   */
  static final Object[][] contents =
  {
    { TXJOB_SERVER_UNREACHABLE, "Server Unreachable" },
    { TXJOB_TXMGR_SERVER_UNREACHABLE, "[TXMgr] Server Unreachable" },
    { TXJOB_TXMGR_INVOKE_ERROR, "[TXMgr] Invoke Error" },
    { TXJOB_TXMGR_INVALID_TRANSID, "[TxMgr] Invalid Transaction Id" },
    { TXJOB_TXMGR_UNABLE_RESTART, "[TxMgr] Unable to restart transaction" },

    { TXJOB_TXMGR_UNABLE_START, "[TxMgr] Unable to start transaction" },
    { TXJOB_TXMGR_SVC_DISABLED, "[TxMgr] Service Disabled" },
    { TXJOB_TXMGR_CREATE, "[TxMgr] Create" },
    { TXJOB_TXMGR_RESET, "[TxMgr] Reset - use file" },
    { TXJOB_TXMGR_USER_STREAM, "[TxMgr] User stream" },
    { TXJOB_TXMGR_RESET_LOGFILE, "[TxMgr] Reset log file" },
    { TXJOB_TXMGR_NOT_CUSTOM_STREAM, "[TxMgr] Not a custom stream" },
    { TXJOB_TXMGR_NOT_CUSTOM_WRITER, "[TxMgr] Not a custom Output Writer" },
    { TXJOB_TXMGR_WRITE, "[TxMgr] Write" },
    { TXJOB_TXMGR_CREATE_DUPTRANSID, "[TxMgr] Created duplicate transaction id={0}" },
    { TXJOB_TXMGR_DUP_REQ, "[TxMgr] Duplicate request" },
    { TXJOB_TXMGR_RESTART_ACTIVEJOB, "[TxMgr] Restart active job" },
    { TXJOB_TXMGR_CLEANUP, "[TxMgr] Cleanup" },
    { TXJOB_TXMGR_CLEAN_RESTART, "[TxMgr] CleanRestart" },

    { TXJOB_TXMGR_DIR_NOT_EXIST, "[TxMgr] No such directory: {0}" },
    { TXJOB_TXMGR_NO_READ_ACCESS, "[TxMgr] No read access to: {0}" },
    { TXJOB_TXMGR_NO_WRITE_ACCESS, "[TxMgr] No write access to: {0}" },
    { TXJOB_TXMGR_NOT_DIR, "[TxMgr] Not a directory: {0}" },
    { TXJOB_TXMGR_OPEN_JOBSTORE, "[TxMgr] Open/Load JobStore" },
    { TXJOB_TXMGR_LOAD_NULL_DATA, "[TxMgr] load null data" },
    { TXJOB_TXMGR_LOAD_DATA, "[TxMgr] loadData" },
    { TXJOB_TXMGR_UPDATE, "[TxMgr] Update" },
    { TXJOB_TXMGR_REMOVE_JOB, "[TxMgr] RemoveJob" },
    { TXJOB_TXMGR_JOB_NOT_LOCKED, "[TxMgr] Job not locked on sweep" },

    { TXJOB_UNABLE_REMOVE_LOCK, "Unable to remove sweeper lock" },
    { TXJOB_UNABLE_REMOVE_LOCKTID, "Unable to remove lock tid={0}" },
    { TXJOB_OUT_MGR_DISABLE, "Outbound job manager is disabled" },
    { TXJOB_ALREADY_INITED, "Already initialized" },
    { TXJOB_TXMGR_JOBS_SHUTDOWN, "[TxMgr] Active jobs on shutdown" },
    { TXJOB_TX_FAILED_TRANS, "[Tx] Failed transaction (heuristic)" },

    { TXJOB_TX_EXPIRED_TRANS, "[Tx] Expired transaction" },
    { TXJOB_TX_EXPIRED_RETR, "[Tx] Expired retrieval" },
    { TXJOB_TX_NO_STREAM_SPECIFIED, "[TxMgr] No stream specified" },
    { TXJOB_TX_NO_OUTPUT_WRITER, "[TxMgr] No Output Writer specified" },
    { TXJOB_TX_NO_PATH_SPECIFIED, "[TxMgr] No path specified" },
    { TXJOB_TX_UNKNOWN_TRANSACTION, "[Tx] Unknown transaction" },
    { TXJOB_TX_EXPIRED_TRANSACTION, "[Tx] Expired transaction" },
    { TXJOB_TX_DUPLICATE_TRANSACTION, "[Tx] Duplicate transaction" },
    { TXJOB_TX_ENDED_TRANSACTION, "[Tx] Ended transaction" },
    { TXJOB_TX_NEW_TRANSACTION, "[Tx] New transaction" },
    { TXJOB_TX_ACTIVE_TRANSACTION, "[Tx] Active transaction" },
    { TXJOB_TX_NON_PENDING_TRANSACTION, "[Tx] Non-pending transaction" }
  };
}
