/*
 * Stand-in for the outside JDBC driver interface com.merant.SlExtensionInterface (an OEM
 * extension of that driver's connections). No driver used here implements it, so the
 * instanceof check in com.wm.util.pool.JDBCConnectionPool is false and the call is skipped.
 */
package com.merant;

public interface SlExtensionInterface
{
    public void setOemId(String oemId);
}
